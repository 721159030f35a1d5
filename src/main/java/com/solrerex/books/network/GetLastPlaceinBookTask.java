/*
 * Asks the server for the saved reading position of one book by sending BookID on top of the
 * UserDetailsTask parameters, and parses the reply with BookmarkParser.
 */
package com.solrerex.books.network;

import android.content.Context;

import com.solrerex.books.parsers.BookmarkParser;

/**
 * Get last place in book
 */
public class GetLastPlaceinBookTask extends UserDetailsTask {
    public GetLastPlaceinBookTask(Context context, String bookId) {
        super(context);
        mRelativeUrl = "/BookGetLastPlaceinBook.aspx";
        addParam("BookID", bookId);
        mParser = new BookmarkParser();
    }
}
