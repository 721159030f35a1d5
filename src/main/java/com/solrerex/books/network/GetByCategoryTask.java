/*
 * Fetches one page of books in a category, sorted by the given code and direction.
 */
package com.solrerex.books.network;

import android.content.Context;

public class GetByCategoryTask extends ListTask {
    public GetByCategoryTask(Context context, int pageNum, int cat, String sortCode,
                             String sortDir) {
        super(context, pageNum);
        mRelativeUrl = "/BookGetByCategory.aspx";
        // The int category is sent as decimal text, so 12 goes out as "12".
        addParam("CategoryID", String.valueOf(cat));
        setSortCode(sortCode);
        setSortDir(sortDir);
    }
}
