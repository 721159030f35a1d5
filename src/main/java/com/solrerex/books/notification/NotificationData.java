/*
 * Holds the title, text, tap intent and large icon for a playback notification, set once through
 * the nested Builder and then only read. NotificationHelper copies these values into media session
 * metadata and the session activity.
 */
package com.solrerex.books.notification;

import android.app.PendingIntent;
import android.graphics.Bitmap;

public class NotificationData {

    private String mContentTitle;
    private String mContentText;
    private PendingIntent mActionIntent;
    private Bitmap LargeIcon;

    private NotificationData(String mContentTitle, String mContentText,
                            PendingIntent mActionIntent, Bitmap LargeIcon){
        this.mContentTitle = mContentTitle;
        this.mContentText = mContentText;
        this.mActionIntent = mActionIntent;
        this.LargeIcon = LargeIcon;
    }

    public String getmContentTitle() {
        return mContentTitle;
    }

    public String getmContentText() {
        return mContentText;
    }

    public PendingIntent getmActionIntent() {
        return mActionIntent;
    }

    public Bitmap getLargeIcon() {
        return LargeIcon;
    }

    /**
     * Unset values default to an empty title and text and a null intent and icon; each setter
     * returns the builder for chaining.
     */
    public static class Builder{
        private String mContentTitle = "";
        private String mContentText = "";
        private PendingIntent mActionIntent = null;
        private Bitmap LargeIcon = null;

        public Builder setmContentTitle(String mContentTitle) {
            this.mContentTitle = mContentTitle;
            return this;
        }

        public Builder setmContentText(String mContentText) {
            this.mContentText = mContentText;
            return this;
        }

        public Builder setmActionIntent(PendingIntent mActionIntent) {
            this.mActionIntent = mActionIntent;
            return this;
        }

        public Builder setLargeIcon(Bitmap largeIcon) {
            LargeIcon = largeIcon;
            return this;
        }

        /**
         * Each call creates a new instance from the current values, so one builder can produce
         * several objects.
         */
        public NotificationData build(){
            return new NotificationData(mContentTitle, mContentText, mActionIntent, LargeIcon);
        }
    }
}
