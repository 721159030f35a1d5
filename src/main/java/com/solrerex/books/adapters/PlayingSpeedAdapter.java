/*
 * Lists playback speed choices for a spinner, one text row per speed, with the chosen speed in the
 * highlight color.
 */
package com.solrerex.books.adapters;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.solrerex.books.PlayerActivity;
import com.solrerex.books.R;

import java.util.ArrayList;

public class PlayingSpeedAdapter extends BaseAdapter {

    private final Context context;
    private final ArrayList<PlayerActivity.PlayingSpeedView> speeds;

    public PlayingSpeedAdapter(Context context, ArrayList<PlayerActivity.PlayingSpeedView> data) {
        this.context = context;
        this.speeds = data;
    }

    @Override
    public int getCount() {
        return speeds.size();
    }

    @Override
    public PlayerActivity.PlayingSpeedView getItem(int i) {
        return speeds.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewgroup) {
        if (view == null) {
            LayoutInflater inflater = LayoutInflater.from(context);
            // Inflated with no parent, so the layout params of the row's root from the XML are
            // dropped.
            view = inflater.inflate(R.layout.item_spinner, null);
        }

        TextView dataTxt = view.findViewById(R.id.dataTxt);
        PlayerActivity.PlayingSpeedView item = getItem(i);
        String text = item.getValue();
        // Exactly "1.0" is shortened to "1"; any other value, such as "1.5", shows as given.
        dataTxt.setText("1.0".equals(text) ? "1" : text);

        // The color is set on every call, so a recycled row does not keep another speed's
        // highlight.
        dataTxt.setTextColor(item.isChosen() ? ContextCompat.getColor(context, R.color.icast_lightblue) : Color.BLACK);

        return view;
    }

}
