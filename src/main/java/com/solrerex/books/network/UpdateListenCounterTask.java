/*
 * Reports listening time for one audit ID by adding AuditID and TimeSpan, the latter as a decimal
 * string such as "90", to the UserDetailsTask parameters. The reply is parsed by SuccessParser.
 */
package com.solrerex.books.network;

import android.content.Context;

import com.solrerex.books.parsers.SuccessParser;

public class UpdateListenCounterTask extends UserDetailsTask {
    public UpdateListenCounterTask(Context context, String auditID, int timeSpan) {
        super(context);
        mRelativeUrl = "/BookUpdateListenCounter.aspx";
        addParam("AuditID", auditID);
        addParam("TimeSpan", String.valueOf(timeSpan));
        mParser = new SuccessParser();
    }
}
