/*
 * Requests special subscription data for one device, sent as the UUID parameter, and parses it
 * with SpecialSubscriptionParser.
 */
package com.solrerex.books.network;

import com.solrerex.books.parsers.SpecialSubscriptionParser;

public class SpecialSubscriptionTask extends NetworkTask2 {
    public SpecialSubscriptionTask(String uuid) {
        mRelativeUrl = "/SpecialSubscription.aspx";
        addParam("UUID", uuid);
        mParser = new SpecialSubscriptionParser();
    }
}
