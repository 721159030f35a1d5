/*
 * Asks the server about downloads of one book for the logged-in user, taking the user ID from the
 * login saved through PrefsUtils.
 */
package com.solrerex.books.network;

import android.content.Context;

import com.solrerex.books.models.Login;
import com.solrerex.books.parsers.SuccessParser;
import com.solrerex.books.utils.PrefsUtils;

public class CheckDownloadsTask extends NetworkTask2 {
    public CheckDownloadsTask(Context context, String bookId) {
        mRelativeUrl = "/BookCheckDownloads.aspx";
        mParser = new SuccessParser();
        mPrefs = new PrefsUtils(context);
        // Expects a saved login, since its mUserId is read without a null check.
        Login login = mPrefs.getLogin();
        addParam("BookID", bookId);
        addParam("UserID", login.mUserId);
    }
}
