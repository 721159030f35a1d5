/*
 * Fetches one book's details for a user with lowercase bookid and userid parameter names, reading
 * the reply with BookInfoParser.
 */
package com.solrerex.books.network;

import com.solrerex.books.parsers.BookInfoParser;

public class GetBookInfoTask extends NetworkTask2 {
    public GetBookInfoTask(String userId, String bookId) {
        mRelativeUrl = "/BookGetBookInfo.aspx";
        addParam("bookid", bookId);
        addParam("userid", userId);
        mParser = new BookInfoParser();
    }
}
