/*
 * Callbacks NotificationHelper uses to fetch notification content, hand over built notifications,
 * and forward next, previous and stop commands.
 */
package com.solrerex.books.notification;

import android.app.Notification;

public interface NotificationActions {
    NotificationData setData();
    void buildNotification(Notification notification, boolean prepared);
    void onPlay(Notification notification);
    void onPause(Notification notification);
    void onNext();
    void onPrev();
    void onClose();
}
