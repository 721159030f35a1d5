/*
 * Base class for paged book-list requests. The constructor sends the user ID from preferences
 * together with a sort code, sort direction and page number, and subclasses then set the endpoint.
 */
package com.solrerex.books.network;

import android.content.Context;

import com.solrerex.books.parsers.BookListParser;
import com.solrerex.books.utils.PrefsUtils;

public class ListTask extends NetworkTask2 {

    /**
     * These defaults are sent until a subclass calls a setter.
     */
    private String sortCode = "1";
    private String sortDir = "0";

    public ListTask(Context context, int pageNum) {
        mPrefs = new PrefsUtils(context);
        addParam("UserID", mPrefs.getUserId());
        addParam("SortCode", sortCode);
        addParam("SortDir", sortDir);
        addParam("PageNum", String.valueOf(pageNum));
        mParser = new BookListParser();
    }

    /**
     * Both setters keep the field and the sent parameter in step; passing null drops the key from
     * the request.
     */
    protected void setSortCode(String sortCode) {
        this.sortCode = sortCode;
        addParam("SortCode", sortCode);
    }

    protected void setSortDir(String sortDir) {
        this.sortDir = sortDir;
        addParam("SortDir", sortDir);
    }
}
