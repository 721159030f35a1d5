/*
 * Builds a request that adds a book to the user's favorites, or removes it when isDelete is true,
 * with the reply read by SuccessParser.
 */
package com.solrerex.books.network;

import android.content.Context;

import com.solrerex.books.parsers.SuccessParser;

public class AddDeleteUserFavoriteTask extends UserDetailsTask {

    public AddDeleteUserFavoriteTask(Context context, String bookId, boolean isDelete) {
        // The superclass constructor runs first; the endpoint, parser and BookID are set after it.
        super(context);
        if (isDelete)
            mRelativeUrl = "/BookDeleteUserFavorite.aspx";
        else
            mRelativeUrl = "/BookAddUserFavorite.aspx";
        mParser = new SuccessParser();
        addParam("BookID", bookId);
    }
}
