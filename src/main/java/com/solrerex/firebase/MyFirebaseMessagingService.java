/*
 * Receives Firebase Cloud Messaging pushes, turns data messages that carry a click_action into a
 * system notification, and saves refreshed registration tokens in preferences. onMessageReceived
 * splits click_action into an action and an optional id such as "NewBook.42". It turns them into
 * the flags passed to sendNotification. sendNotification builds an Intent to SplashActivity with
 * matching extras, wraps it in a PendingIntent and posts it on the BookPlayer channel, fetching a
 * large icon through getThumbnail when the message names a picture_url. The catNum field carries
 * the category number from onMessageReceived to sendNotification, so it must be set before the
 * call that reads it.
 */
package com.solrerex.firebase;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.solrerex.books.R;
import com.solrerex.books.SplashActivity;
import com.solrerex.books.utils.DEBUG;
import com.solrerex.books.utils.PrefsUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;

public class MyFirebaseMessagingService extends FirebaseMessagingService {
    private static final String TAG = "Noam";
    public static final String CATEGORY_NAME = "data";
    public static final String TITLE = "title";
    public static final String BODY = "body";
    public static final String CLICK_ACTION = "click_action";
    public static final String BOOK_ID = "bookId";
    public static final String SHOULD_OPEN_CATEGORY = "Category";
    public static final String PIC_BASE_URL = "http://books.example/bookspic/";

    /**
     * Action names click_action may carry, alone or before the first dot; NEW_BOOK picks the
     * new-books preference, and SubscriptionEnd, VersionUpdate and Link each pick their own flag
     * in sendNotification.
     */
    public static final String GIFT_BOOK = "GiftBook";
    public static final String NEW_BOOK = "NewBook";
    public static final String LINK = "Link";
    public static final String VERSION_UPDATE = "VersionUpdate";
    public static final String GENERAL = "General";
    public static final String SUBSCRIPTION_END = "SubscriptionEnd";

    /**
     * PICTURE_URL is a key of the data payload; the other three are names of extras put on the
     * SplashActivity intent.
     */
    public static final String PICTURE_URL = "picture_url";
    public static final String CAME_FROM_PUSH_NOTIFICATION = "cameFromPushNotification";
    public static final String SHOULD_OPEN_LINK = "OpenLink";
    public static final String SHOULD_UPDATE_VERSION = "shouldUpdateVersion";

    /**
     * Category number from the latest "Category.<n>" action, read by sendNotification as the
     * category extra; as an instance field it keeps its last value between messages.
     */
    public String catNum;

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        if (remoteMessage == null) return;
        // Check if message contains a data payload.
        if (remoteMessage.getData().size() > 0) {
            HashMap<String, String> data = new HashMap<>(remoteMessage.getData());
            String action;

            Log.d(TAG, "Message data payload: " + remoteMessage.getData());

            // Only data messages that carry click_action produce a notification; everything else
            // is just logged further down. A NewBook.<id> message follows the new-books toggle in
            // preferences, every other message the general one.
            PrefsUtils prefs = new PrefsUtils(this);
            // For click_action "NewBook.42" the prefix test passes, so showNewestBookNotification
            // decides; for "Link" or "Category.7" showGeneralNotification decides.
            if ((action = data.get(CLICK_ACTION)) != null && (action.startsWith(NEW_BOOK + ".")
                    ? prefs.showNewestBookNotification() : prefs.showGeneralNotification())) {
                String title = data.get(TITLE);
                String body = data.get(BODY);
                // The same "data" entry serves both as the link URL and as the category header;
                // which meaning counts depends on the action.
                String linkUrl = data.get(CATEGORY_NAME);  // actual url to open
                String categoryHeader;

                try {
                    categoryHeader = data.get(CATEGORY_NAME);
                } catch (Exception ignored) {
                    categoryHeader = "";
                    ignored.printStackTrace();
                }

                String[] s;

                // split takes a regular expression, so the dot is escaped; "Category.7" gives
                // ["Category", "7"], while "Link" gives a single element and goes to the else
                // branch.
                s = action.split("\\.");

                if (s.length > 1) {
                    DEBUG.d("Action = " + s[0]);
                    boolean shouldOpenCategory = false;

                    // Only the Category prefix is special; any other prefix such as NewBook leaves
                    // shouldOpenCategory false and s[1] acts as a book id.
                    switch (s[0]) {
                        case SHOULD_OPEN_CATEGORY:
                            catNum = s[1];
                            shouldOpenCategory = true;
                    }

                    // For a Category action this is the category number as well, but
                    // sendNotification tests shouldOpenCategory before bookId, so no book extra is
                    // added.
                    String bookId = s[1];
                    String pictureUrl = data.get(PICTURE_URL);

                    // Book and category notifications set none of the version, subscription or
                    // link flags and pass an empty url.
                    sendNotification(categoryHeader, title, body, bookId, pictureUrl, false, false, shouldOpenCategory, false, "");
                } else {
                    // Actions without a dot set at most one flag; the boolean arguments are, in
                    // order, shouldUpdateVersion, subscriptionEnd, shouldOpenCategory and
                    // shouldOpenLink.
                    switch (action) {
                        case SUBSCRIPTION_END:
                            sendNotification(
                                    categoryHeader,
                                    title,
                                    body,
                                    null,
                                    null,
                                    false,
                                    true,
                                    false,
                                    false,
                                    linkUrl);
                            break;

                        case VERSION_UPDATE:
                            sendNotification(
                                    categoryHeader,
                                    title,
                                    body,
                                    null,
                                    null,
                                    true,
                                    false,
                                    false,
                                    false,
                                    linkUrl);
                            break;

                        case LINK:
                            DEBUG.d("stage 1 -> shouldOpenLink -> true");
                            sendNotification(
                                    categoryHeader,
                                    title,
                                    body,
                                    null,
                                    null,
                                    false,
                                    false,
                                    false,
                                    true,
                                    linkUrl);
                            break;

                        // Any other action, General included, still posts a notification that only
                        // opens SplashActivity.
                        default:
                            sendNotification(
                                    categoryHeader,
                                    title,
                                    body,
                                    null,
                                    null,
                                    false,
                                    false,
                                    false,
                                    false,
                                    linkUrl);
                    }
                }
            }
        }

        // Check if message contains a notification payload.
        if (remoteMessage.getNotification() != null) {
            // Notification payloads are only logged; this method builds no notification from them.
            Log.d(TAG, "Message Notification Body: " + remoteMessage.getNotification().getBody());
            Log.d(TAG, "onMessageReceived: " + remoteMessage.getNotification().getClickAction());
        }
    }

    /**
     * Runs when Firebase issues a new registration token; here it is only saved locally, not sent
     * to the server.
     */
    @Override
    public void onNewToken(String token) {
        Log.d(TAG, "Refreshed token: " + token);
        storeToken(token);
    }

    /**
     * Stores the new token in the preferences.
     *
     * @param token The new token.
     */
    private void storeToken(String token) {
        new PrefsUtils(this).setFirebaseToken(token);
    }

    /**
     * Create and show a simple notification containing the received FCM message.
     */

    private void sendNotification(String categoryHeader, String title, String messageBody, String bookId, String pictureUrl,
                                  boolean shouldUpdateVersion, boolean subscriptionEnd, boolean shouldOpenCategory, boolean shouldOpenLink, String url) {
        DEBUG.e("sendNotification -> shouldOpenLink = " + shouldOpenLink);
        Intent intent = new Intent(this, SplashActivity.class);
        // CLEAR_TOP reuses a SplashActivity already in the task, dropping the activities above it,
        // instead of stacking another copy.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra(CAME_FROM_PUSH_NOTIFICATION, true);

        // Opening a link in the notification
        if (shouldOpenLink) {
            DEBUG.d("stage 2 -> putExtra -> " + url);
            intent.putExtra(SHOULD_OPEN_LINK, true);
            intent.putExtra("url_to_open", url);
        }

        // At most one target extra is set, in priority order category, book, version update,
        // subscription end; the link extras above are added independently of this chain.
        if (shouldOpenCategory) {
            DEBUG.e("stage 1 -> putExtra SHOULD_OPEN_CATEGORY = true");
            intent.putExtra(SHOULD_OPEN_CATEGORY, true);
            intent.putExtra("category", catNum);
            intent.putExtra("category_header", categoryHeader);
        } else if (bookId != null) {
            DEBUG.e("bookId!=null -> " + bookId);
            intent.putExtra(BOOK_ID, bookId);
        } else if (shouldUpdateVersion) {
            intent.putExtra(SHOULD_UPDATE_VERSION, true);
        } else if (subscriptionEnd) {
            intent.putExtra("SubscriptionEnd", true);
        }

        PendingIntent pendingIntent;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // Request code 0 makes every notification share one PendingIntent identity;
            // FLAG_UPDATE_CURRENT gives it this message's extras.
            pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        } else {
            // Before Android 12 no mutability flag is required; FLAG_ONE_SHOT lets the
            // PendingIntent be sent only once.
            pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);
        }

        // The launcher icon is the fallback large icon, kept when there is no picture URL or the
        // download throws IOException.
        Bitmap bitmap = BitmapFactory.decodeResource(this.getResources(), R.drawable.ic_launcher);

        if (pictureUrl != null) {
            try {
                bitmap = getThumbnail(pictureUrl);
            } catch (IOException ignored) {
            }
        }

        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(this, "BookPlayer")
                        .setSmallIcon(R.drawable.main_books_idle)
                        .setLargeIcon(bitmap)
                        .setContentTitle(title)
                        .setContentText(messageBody)
                        .setAutoCancel(true)
                        .setSound(defaultSoundUri)
                        .setContentIntent(pendingIntent);


        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Since android Oreo notification channel is needed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel whose id already exists only updates its name, so this can run
            // for every notification.
            notificationManager.createNotificationChannel(new NotificationChannel("BookPlayer",
                    "BookPlayer",
                    NotificationManager.IMPORTANCE_DEFAULT));
        }

        // The fixed id 0 makes each new push replace the notification still showing instead of
        // adding another.
        notificationManager.notify(0, notificationBuilder.build());
    }

    /**
     * Downloads on the calling thread, giving up after 7 seconds to connect or 5 seconds with no
     * data; network errors surface as IOException and an undecodable body yields null. The finally
     * block closes the stream and disconnects even when decoding throws.
     */
    public Bitmap getThumbnail(String url) throws IOException {
        URL imageUrl = new URL(url);
        HttpURLConnection conn = (HttpURLConnection) imageUrl.openConnection();
        conn.setReadTimeout(5000);
        conn.setConnectTimeout(7000);
        conn.setRequestMethod("GET");
        conn.setDoInput(true);
        conn.connect();

        InputStream is = conn.getInputStream();
        try {
            return BitmapFactory.decodeStream(is);
        } finally {
            is.close();
            conn.disconnect();
        }
    }
}
