// Stand-in for FCM RemoteMessage: a data message built from a map; it carries no notification part.
package com.google.firebase.messaging;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {
    private final Map<String, String> mData;

    public RemoteMessage(Map<String, String> data) {
        mData = Collections.unmodifiableMap(new HashMap<>(data));
    }

    public Map<String, String> getData() {
        return mData;
    }

    public Notification getNotification() {
        return null;
    }

    public static class Notification {
        private Notification() {
        }

        public String getBody() {
            return null;
        }

        public String getClickAction() {
            return null;
        }
    }
}
