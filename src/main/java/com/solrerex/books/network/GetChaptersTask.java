/*
 * Fetches one page of a book's chapters, reading the reply with ChapterListParser.
 */
package com.solrerex.books.network;

import android.content.Context;

import com.solrerex.books.parsers.ChapterListParser;

public class GetChaptersTask extends UserDetailsTask {
    public GetChaptersTask(Context context, String bookId, int num) {
        super(context);
        mRelativeUrl = "/BookGetChapters.aspx";
        addParam("BookID", bookId);
        // The page number is sent as decimal text, so page 2 goes out as "2".
        addParam("PageNum", String.valueOf(num));
        mParser = new ChapterListParser();
    }
}
