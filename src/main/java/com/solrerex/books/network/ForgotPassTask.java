/*
 * Requests a password reset for a mail address, sending the device UUID alongside and reading the
 * reply with SuccessParser.
 */
package com.solrerex.books.network;

import com.solrerex.books.parsers.SuccessParser;

public class ForgotPassTask extends NetworkTask2 {
    public ForgotPassTask(String userMail, String deviceUUID) {
        mRelativeUrl = "/BookForgotPass.aspx";
        addParam("UserMail", userMail);
        addParam("DEVICEUUID", deviceUUID);
        mParser = new SuccessParser();
    }
}
