/*
 * Fetches one page of new books; ListTask supplies the user, sort and page parameters, and the
 * reply is parsed as a book list.
 */
package com.solrerex.books.network;

import android.content.Context;

import com.solrerex.books.parsers.BookListParser;

public class GetNewBooksTask extends ListTask {
    public GetNewBooksTask(Context context, int pageNum) {
        super(context, pageNum);
        mRelativeUrl = "/BookGetNew.aspx";
        mParser = new BookListParser();
    }
}
