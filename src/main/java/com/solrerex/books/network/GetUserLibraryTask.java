/*
 * Requests the user's library in the given sort order by adding SortCode and SortDir to the
 * UserDetailsTask parameters; a null value drops that key, and the reply is parsed as a book list.
 */
package com.solrerex.books.network;

import android.content.Context;

import com.solrerex.books.parsers.BookListParser;

public class GetUserLibraryTask extends UserDetailsTask {
    public GetUserLibraryTask(Context context, String sortCode, String sortDir) {
        super(context);
        mRelativeUrl = "/BookGetUserLibrary.aspx";
        addParam("SortCode", sortCode);
        addParam("SortDir", sortDir);
        mParser = new BookListParser();
    }
}
