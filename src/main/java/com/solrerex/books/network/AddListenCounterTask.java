/*
 * Reports a listen of one chapter of a book, sending BookID and ChapterID, and reads the reply
 * with BookmarkParser rather than SuccessParser.
 */
package com.solrerex.books.network;

import android.content.Context;

import com.solrerex.books.parsers.BookmarkParser;

public class AddListenCounterTask extends UserDetailsTask {
    public AddListenCounterTask(Context context, String bookId, String chapterId) {
        super(context);
        mRelativeUrl = "/BookAddListenCounter.aspx";
        mParser = new BookmarkParser();
        addParam("BookID", bookId);
        addParam("ChapterID", chapterId);
    }
}
