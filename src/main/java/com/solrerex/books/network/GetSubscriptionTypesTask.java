/*
 * Requests the subscription types, sending only the default DeviceType parameter, and parses the
 * reply with SubscriptionParser.
 */
package com.solrerex.books.network;

import com.solrerex.books.parsers.SubscriptionParser;

public class GetSubscriptionTypesTask extends NetworkTask2 {
    public GetSubscriptionTypesTask() {
        mRelativeUrl = "/BookGetSubscriptionTypes.aspx";
        mParser = new SubscriptionParser();
    }
}
