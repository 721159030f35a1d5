/*
 * Fetches one chapter's details by ChapterID and reads the reply with ChapterParser.
 */
package com.solrerex.books.network;

import android.content.Context;

import com.solrerex.books.parsers.ChapterParser;

public class GetChapterInfoTask extends UserDetailsTask {
    public GetChapterInfoTask(Context context, String chapterId) {
        super(context);
        mRelativeUrl = "/BookGetChapterInfo.aspx";
        addParam("ChapterID", chapterId);
        mParser = new ChapterParser();
    }
}
