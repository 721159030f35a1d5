/*
 * Builds media-style notifications from whatever metadata a MediaSessionCompat currently holds.
 * from reads the title, text, subtitle and icon from the session's metadata. It opens the
 * session's activity on tap and sends the stop action on swipe or cancel. It then returns the
 * builder so the caller can add its buttons before building. On Android O and later it first
 * registers the notification channel and uses that channel's id.
 */
package com.solrerex.books.notification;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import androidx.core.app.NotificationCompat;
import androidx.media.session.MediaButtonReceiver;

import com.solrerex.books.R;

public class MediaStyleHelper {

    public static final String CHANNEL_ID = "player_service";

    /**
     * The session must already carry metadata, since getDescription is called on it without a
     * check; NotificationHelper sets it in setNewData before calling here.
     */
    public static NotificationCompat.Builder from(Context context, MediaSessionCompat mediaSession) {

        MediaControllerCompat controller = mediaSession.getController();

        MediaMetadataCompat mediaMetadata = controller.getMetadata();

        String channelId;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            channelId = createNotificationChannel(context);
        }else{
            // Before O, channel ids have no effect, so the constant only satisfies the builder's
            // constructor.
            channelId = CHANNEL_ID;
        }

        // Always be sure to pull from the Media Session's metadata to get the correct data.
        MediaDescriptionCompat description = mediaMetadata.getDescription();

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId);
        // The indices in setShowActionsInCompactView refer to actions the caller adds later:
        // NotificationHelper adds previous, play/pause and next in that order, so the compact view
        // shows play/pause (1) and next (2).
        builder
                .setLargeIcon(description.getIconBitmap())
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(description.getTitle())
                .setContentText(description.getDescription())
                .setSubText(description.getSubtitle())
                .setContentInfo("")
                // Enable launching the player by clicking the notification
                .setContentIntent(controller.getSessionActivity())
                // Stop the service when the notification is swiped away
                .setDeleteIntent(MediaButtonReceiver.buildMediaButtonPendingIntent(context, PlaybackStateCompat.ACTION_STOP))
                .setDeleteIntent(MediaButtonReceiver.buildMediaButtonPendingIntent(context, PlaybackStateCompat.ACTION_STOP))
                .setStyle(new androidx.media.app.NotificationCompat.MediaStyle()
                    .setShowActionsInCompactView(1, 2)
                    .setMediaSession(mediaSession.getSessionToken())
                    .setShowCancelButton(true)
                    .setCancelButtonIntent(MediaButtonReceiver.buildMediaButtonPendingIntent(context, PlaybackStateCompat.ACTION_STOP)))
                // Make the transport controls visible on the lockscreen
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC);

        return builder;
    }

    /**
     * Creates a channel with default importance, a blue light and public lock-screen visibility,
     * and returns its id for the builder.
     */
    @TargetApi(Build.VERSION_CODES.O)
    public static String createNotificationChannel(Context context) {
        String NOTIFICATION_CHANNEL_ID = "my_service";

        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // The user-visible name of the channel.
        CharSequence name = "ניגון ספר - iCast";
        // The user-visible description of the channel.
        String description = "icast player";
        int importance = NotificationManager.IMPORTANCE_DEFAULT;

        NotificationChannel mChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, name, importance);

        mChannel.setDescription(description);
        mChannel.enableLights(true);
        // Set the notification light color for notifications posted to this channel, if the device supports this feature.
        mChannel.setLightColor(Color.BLUE);
        mChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);

        // Passing null for the sound makes posts on this channel silent, although default
        // importance would otherwise play the default sound.
        mChannel.setSound(null,null);

        // If no NotificationManager is available the channel is not created, yet its id is still
        // returned.
        if (notificationManager != null) {
            notificationManager.createNotificationChannel(mChannel);
        }
        return NOTIFICATION_CHANNEL_ID;
    }
}
