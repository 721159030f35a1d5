/*
 * Fetches the chapter URLs of a book by BookID with ChapterListParser, as GetChaptersTask does,
 * but sends no page number.
 */
package com.solrerex.books.network;

import android.content.Context;

import com.solrerex.books.parsers.ChapterListParser;

public class GetChapterUrlsTask extends UserDetailsTask {
    public GetChapterUrlsTask(Context context, String bookId) {
        super(context);
        mRelativeUrl = "/BookGetChapterUrls.aspx";
        addParam("BookID", bookId);
        mParser = new ChapterListParser();
    }
}
