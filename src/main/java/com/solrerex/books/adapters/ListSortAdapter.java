/*
 * Lists sort options for a chooser, highlighting the chosen one and showing its direction as an
 * arrow. Rows are recycled, and each call resets the text, color and arrow visibility, so a row
 * does not carry highlight or arrow over from another option.
 */
package com.solrerex.books.adapters;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.solrerex.books.R;
import com.solrerex.books.SortOption;

import java.util.ArrayList;

public class ListSortAdapter extends BaseAdapter {

    private final Context context;
    private final ArrayList<SortOption> sortOptions;

    public ListSortAdapter(Context context, ArrayList<SortOption> data) {
        this.context = context;
        this.sortOptions = data;
    }

    @Override
    public int getCount() {
        return sortOptions.size();
    }

    @Override
    public SortOption getItem(int i) {
        return  sortOptions.get(i);

    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewgroup) {
        View rowView = view;
        if (rowView == null) {
            LayoutInflater inflater = LayoutInflater.from(context);
            // With no parent given, the layout params of the row's root from the XML are dropped.
            rowView = inflater.inflate(R.layout.item_sort, null);
        }

        TextView dataTxt = rowView.findViewById(R.id.dataTxt);
        ImageView sortDirIcon = rowView.findViewById(R.id.sortDirIcon);
        SortOption item = getItem(i);
        dataTxt.setText(item.getTextToShow());

        boolean isChosen = item.isChosen();
        // The chosen option uses the highlight color and every other one plain black.
        int color = isChosen ? ContextCompat.getColor(context ,R.color.icast_lightblue) : Color.BLACK;
        dataTxt.setTextColor(color);
        dataTxt.setContentDescription(item.getContentDescreptionText());

        // Unchosen rows keep the arrow's space as INVISIBLE, so the text lines up across rows.
        sortDirIcon.setVisibility( isChosen ? View.VISIBLE : View.INVISIBLE);
        if(isChosen) {
            // DESC shows the down arrow; any other direction shows the up arrow.
            sortDirIcon.setImageResource(item.getSortDirection() == SortOption.SortDirection.DESC ?
                    R.drawable.sort_arrow_down : R.drawable.sort_arrow_up);
        }

        return rowView;
    }

}
