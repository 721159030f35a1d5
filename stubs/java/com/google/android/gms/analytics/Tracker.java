// Stand-in for the Google Analytics v4 Tracker: hits are logged with the current screen name, not sent.
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class Tracker {
    private String mScreenName;

    Tracker() {
    }

    public void setScreenName(String screenName) {
        mScreenName = screenName;
    }

    public void send(Map<String, String> params) {
        Map<String, String> hit = new HashMap<>(params);
        hit.put("&cd", mScreenName);
        Log.d("GoogleAnalytics", hit.toString());
    }
}
