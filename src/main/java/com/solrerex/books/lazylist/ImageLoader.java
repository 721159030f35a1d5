/*
 * Shows a book cover in an ImageView. The stub cover is set at once, then Picasso loads the URL
 * into the view with the same stub as its placeholder.
 */
package com.solrerex.books.lazylist;

import android.widget.ImageView;

import androidx.core.content.ContextCompat;

import com.solrerex.books.R;
import com.squareup.picasso.Picasso;

public class ImageLoader
{
    final static int stub_id = R.drawable.books_cover_stub;

    public static void displayImage(String url, ImageView imageView)
    {
        if(imageView == null)
            return;

        imageView.setImageDrawable(ContextCompat.getDrawable(imageView.getContext(), R.drawable.books_cover_stub));

        // A null, empty or all-whitespace URL leaves the stub in place.
        if(url == null)
            return;
        url = url.trim();
        if (url.length() == 0)
            return;

        Picasso picasso = Picasso.get();
        if (picasso != null)
        {
            picasso.load(url).placeholder(R.drawable.books_cover_stub).into(imageView);
        }
    }

}
