/*
 * Searches books page by page. ListTask supplies the user, sort and page parameters and SearchText
 * carries the query; a null query drops that key.
 */
package com.solrerex.books.network;

import android.content.Context;

import com.solrerex.books.parsers.BookListParser;

public class SearchTask extends ListTask {
    public SearchTask(Context context, int pageNum, String searchStr) {
        super(context, pageNum);
        mRelativeUrl = "/BookSearch.aspx";
        mParser = new BookListParser();
        addParam("SearchText", searchStr);
    }
}
