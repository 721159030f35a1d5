/*
 * Same pattern for the user library: isDelete picks the move-from endpoint, otherwise the add-to
 * endpoint, with BookID as the only added parameter and a SuccessParser.
 */
package com.solrerex.books.network;

import android.content.Context;

import com.solrerex.books.parsers.SuccessParser;

public class AddDeleteUserLibraryTask extends UserDetailsTask {
    public AddDeleteUserLibraryTask(Context context, String bookId, boolean isDelete) {
        super(context);
        if(isDelete)
            mRelativeUrl = "/BookMoveFromUserLibrary.aspx";
        else
            mRelativeUrl = "/BookAddToUserLibrary.aspx";
        addParam("BookID", bookId);
        mParser = new SuccessParser();
    }
}
