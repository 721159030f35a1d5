/*
 * Requests the book list for one product, sent as ProductID, and parses it with BookListParser.
 */
package com.solrerex.books.network;

import com.solrerex.books.parsers.BookListParser;

public class OtherBuysTask extends NetworkTask2 {
    public OtherBuysTask(String productId) {
        mRelativeUrl = "/BookOtherBuys.aspx";
        addParam("ProductID", productId);
        mParser = new BookListParser();
    }
}
