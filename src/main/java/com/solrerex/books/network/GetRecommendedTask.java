/*
 * Fetches one page of recommended books; ListTask supplies the user, sort and page parameters, and
 * the reply is parsed as a book list.
 */
package com.solrerex.books.network;

import android.content.Context;

import com.solrerex.books.parsers.BookListParser;

public class GetRecommendedTask extends ListTask {
    public GetRecommendedTask(Context context, int pageNum) {
        super(context, pageNum);
        mRelativeUrl = "/BookGetRecommended.aspx";
        mParser = new BookListParser();
    }
}
