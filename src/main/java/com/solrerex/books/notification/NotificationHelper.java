/*
 * Connects a MediaSessionCompat to the media-style playback notification and to other media
 * controllers. Callers must call from first, which creates and activates the session, and then
 * setCallback before any play or pause, since every path reads the NotificationActions. buildPlay
 * and buildPause, and the session's own play and pause callbacks for media buttons, all follow the
 * same steps. Each sets the playback state, asks the callback for NotificationData and writes it
 * into session metadata. It then builds the notification with previous, play/pause and next
 * buttons and hands it back to the callback. Skip and stop commands are only forwarded.
 */
package com.solrerex.books.notification;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.RemoteControlClient;
import android.media.session.PlaybackState;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import androidx.core.app.NotificationCompat;
import androidx.media.session.MediaButtonReceiver;

import com.solrerex.books.models.Chapter;

public class NotificationHelper {

    private Context context;
    private NotificationActions notificationActions;
    private MediaSessionCompat mMediaSessionCompat;
    private RemoteControlClient mRemoteControlClient;
    private AudioManager mAudioManager;

    /**
     * Optional; when set, the metadata from setNewData is replaced by one that also carries the
     * chapter's name, writer, book, number and duration.
     */
    private Chapter mPlayingChapter;

    /**
     * Each call creates and activates a new session in place of the stored one, and returns this
     * for chaining.
     */
    public NotificationHelper from(Context context){
        this.context = context;
        initMediaSessions();

        return this;
    }

    public NotificationHelper setCallback(NotificationActions notificationActions){
        this.notificationActions = notificationActions;
        return this;
    }

    /**
     * callback is true when the session itself changed state and false for an explicit buildPlay.
     * The first case reports through onPlay, the second through buildNotification with prepared
     * set to true. If setData returns null, no notification is built and no callback runs.
     */
    private void buildPlayNotification(boolean callback){
        if(!setNewData()){
            return;
        }

        NotificationCompat.Builder builder = MediaStyleHelper.from(context, mMediaSessionCompat);

        if(builder == null){
            return;
        }

        // While playing, the middle button shows pause but sends the play/pause toggle; the
        // session then picks onPause from the current playback state.
        NotificationCompat.Action pausePlay = new NotificationCompat.Action(android.R.drawable.ic_media_pause,
                "Pause",
                MediaButtonReceiver.buildMediaButtonPendingIntent(
                        context,
                        PlaybackStateCompat.ACTION_PLAY_PAUSE));

        buildActions(builder, pausePlay);

        if (callback) {
            notificationActions.onPlay(builder.build());
        }else{
            notificationActions.buildNotification(builder.build(), true);
        }

    }

    /**
     * Paused counterpart of buildPlayNotification: the middle button shows play, and the result
     * goes to onPause or to buildNotification with prepared false.
     */
    private void buildPausedNotification(boolean callback) {
        if(!setNewData()){
            return;
        }

        NotificationCompat.Builder builder = MediaStyleHelper.from(context, mMediaSessionCompat);

        if(builder == null){
            return;
        }

        NotificationCompat.Action playPause = new NotificationCompat.Action(android.R.drawable.ic_media_play,
                "Play",
                MediaButtonReceiver.buildMediaButtonPendingIntent(
                        context,
                        PlaybackStateCompat.ACTION_PLAY_PAUSE));

        buildActions(builder, playPause);

        if (callback) {
            notificationActions.onPause(builder.build());
        }else{
            notificationActions.buildNotification(builder.build(), false);
        }
    }

    /**
     * Order matters: previous, play/pause and next become actions 0, 1 and 2, which the compact
     * view in MediaStyleHelper refers to by index.
     */
    private void buildActions(NotificationCompat.Builder builder, NotificationCompat.Action playPause){
        NotificationCompat.Action prev;
        prev = new NotificationCompat.Action(android.R.drawable.ic_media_previous,
                "Prev",
                MediaButtonReceiver.buildMediaButtonPendingIntent(
                        context,
                        PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS));

        NotificationCompat.Action next;
        next = new NotificationCompat.Action(android.R.drawable.ic_media_next,
                "Next",
                MediaButtonReceiver.buildMediaButtonPendingIntent(
                        context,
                        PlaybackStateCompat.ACTION_SKIP_TO_NEXT));

        builder.addAction(prev);

        builder.addAction(playPause);

        builder.addAction(next);
    }

    private void initMediaSessions() {
        mMediaSessionCompat = new MediaSessionCompat(context, "Tag");

        Intent mediaButtonIntent = new Intent(Intent.ACTION_MEDIA_BUTTON);
        PendingIntent mediaPendingIntent;

        // From Android 12 a PendingIntent must state its mutability, so FLAG_IMMUTABLE is passed
        // there; older versions get no flag.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            mediaPendingIntent = PendingIntent.getBroadcast(context, 0, mediaButtonIntent, PendingIntent.FLAG_IMMUTABLE);
        } else {
            mediaPendingIntent = PendingIntent.getBroadcast(context, 0, mediaButtonIntent, 0);
        }

        mMediaSessionCompat.setMediaButtonReceiver(mediaPendingIntent);

        mMediaSessionCompat.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS |
                MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);

        mMediaSessionCompat.setCallback(mMediaSessionCallback);

        // The session must be active to receive media button events and transport controls.
        mMediaSessionCompat.setActive(true);
    }

    /**
     * Passes an ACTION_MEDIA_BUTTON intent to the session; MediaButtonReceiver extracts the key
     * event and the session dispatches it to mMediaSessionCallback below.
     */
    public void handleIntent(Intent intent){
        MediaButtonReceiver.handleIntent(mMediaSessionCompat, intent);
    }

    /**
     * After release the session cannot be used, so from must be called again before building more
     * notifications.
     */
    public void closeSession(){
        mMediaSessionCompat.release();
    }

    /**
     * Handles commands arriving through the session. Play and pause update the state and rebuild
     * the notification through the callback's onPlay and onPause; next, previous and stop go
     * straight to the callback.
     */
    private MediaSessionCompat.Callback mMediaSessionCallback = new MediaSessionCompat.Callback() {

        @Override
        public void onPlayFromMediaId(String mediaId, Bundle extras) {
            super.onPlayFromMediaId(mediaId, extras);
        }

        @Override
        public void onPlay() {
            super.onPlay();

            setMediaPlaybackState(PlaybackState.STATE_PLAYING);

            buildPlayNotification(true);
        }

        @Override
        public void onPause() {
            super.onPause();

            setMediaPlaybackState(PlaybackState.STATE_PAUSED);

            buildPausedNotification(true);
        }

        @Override
        public void onSkipToNext() {
            super.onSkipToNext();
            notificationActions.onNext();
        }

        @Override
        public void onSkipToPrevious() {
            super.onSkipToPrevious();
            notificationActions.onPrev();
        }

        @Override
        public void onStop() {
            super.onStop();
            notificationActions.onClose();
        }

        // The default handling turns a play/pause key into onPlay or onPause depending on the
        // current playback state, which is why that state is updated on every change.
        @Override
        public boolean onMediaButtonEvent(Intent mediaButtonEvent) {
            return super.onMediaButtonEvent(mediaButtonEvent);
        }
    };

    /**
     * Returns false when the callback has no data, which makes both notification builders stop
     * early. The large icon goes under both art keys, and the action intent becomes the session
     * activity, which MediaStyleHelper uses as the notification's tap target.
     */
    private boolean setNewData(){
        NotificationData notificationData = notificationActions.setData();

        if(notificationData == null){
            return false;
        }

        MediaMetadataCompat.Builder metadataBuilder = new MediaMetadataCompat.Builder();

        metadataBuilder.putBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART, notificationData.getLargeIcon());
        metadataBuilder.putBitmap(MediaMetadataCompat.METADATA_KEY_ART, notificationData.getLargeIcon());

        metadataBuilder.putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE, notificationData.getmContentTitle());

        metadataBuilder.putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE, notificationData.getmContentText());

        mMediaSessionCompat.setSessionActivity(notificationData.getmActionIntent());

        mMediaSessionCompat.setMetadata(metadataBuilder.build());

        // Runs after setMetadata and may replace that metadata with a fuller set when a chapter is
        // playing.
        sendDataToBluetoothDevice(notificationData);

        return true;
    }

    /**
     * The position is reported as unknown with speed 0, so controllers get the state but no
     * position.
     */
    private void setMediaPlaybackState(int state) {
        PlaybackStateCompat.Builder playbackstateBuilder = new PlaybackStateCompat.Builder();
        long actions = getAvailableActions(state);
        playbackstateBuilder.setActions(actions);
        playbackstateBuilder.setState(state, PlaybackStateCompat.PLAYBACK_POSITION_UNKNOWN, 0.0f);
        mMediaSessionCompat.setPlaybackState(playbackstateBuilder.build());
    }

    // the same actions are offered in every state
    private long getAvailableActions(int state) {
        long actions = PlaybackStateCompat.ACTION_PLAY
                | PlaybackStateCompat.ACTION_PAUSE;

        actions |= PlaybackStateCompat.ACTION_PLAY_PAUSE
                | PlaybackStateCompat.ACTION_STOP
                | PlaybackStateCompat.ACTION_SKIP_TO_NEXT
                | PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS;

        return actions;
    }

    private void sendDataToBluetoothDevice(NotificationData notificationData) {
        // Without a chapter, the metadata from setNewData is left as it is.
        if(mPlayingChapter == null) {
            return;
        }

        if(mAudioManager == null) {
            mAudioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
        }

        if(mMediaSessionCompat == null) {
            initMediaSessions();
        }

        String bookTitle = mPlayingChapter.bookName;
        String chapterWriter = mPlayingChapter.writerName;
        String chapterName = mPlayingChapter.chapterName;
        int chapterNumber = mPlayingChapter.chapterNum;

        String[] splitDuration;
        long convertedDuration = 0;

        // Durations are read as h:mm:ss, m:ss or plain seconds and sent in milliseconds. For
        // example, 1:02:03 gives 3600 + 120 + 3 = 3723 seconds, so 3723000; 45:10 gives 2710000; a
        // null duration becomes 00, so 0.
        if(mPlayingChapter.duration != null) {
            splitDuration = mPlayingChapter.duration.split(":");
        }else {
            splitDuration = new String[]{"00"};
        }

        try {
            if (splitDuration.length == 3) {
                long durationHour = Long.parseLong(splitDuration[0]);
                long durationInMinutes = Long.parseLong(splitDuration[1]);
                long durationInSeconds = Long.parseLong(splitDuration[2]);
                durationHour *= 3600;
                durationInMinutes *= 60;
                convertedDuration = durationHour + durationInMinutes + durationInSeconds;
            } else if (splitDuration.length == 2) {
                long durationInMinutes = Long.parseLong(splitDuration[0]);
                long durationInSeconds = Long.parseLong(splitDuration[1]);
                durationInMinutes *= 60;
                convertedDuration = durationInMinutes + durationInSeconds;
            } else if (splitDuration.length == 1) {
                convertedDuration = Long.parseLong(splitDuration[0]);
            }
            // A duration with four or more parts matches no branch and is sent as 0.
            convertedDuration *= 1000;
        } catch (NumberFormatException ex) {
            // an unparsable duration is reported as 0
        }
        sendDataForPostLollipop(notificationData, bookTitle, chapterWriter, chapterName, chapterNumber, convertedDuration);
    }

    /**
     * Replaces the whole session metadata, so any key the notification reads must be set here too;
     * the icon is kept only under the art key.
     */
    private void sendDataForPostLollipop(NotificationData notificationData, String bookName, String author, String title, int trackNumber, long duration) {

        // The notification's own title and text stay, as setNewData put them.
        MediaMetadataCompat metadata = new MediaMetadataCompat.Builder()
                .putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE, notificationData.getmContentTitle())
                .putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE, notificationData.getmContentText())
                .putString(MediaMetadataCompat.METADATA_KEY_TITLE, title)
                .putString(MediaMetadataCompat.METADATA_KEY_ARTIST, author)
                .putString(MediaMetadataCompat.METADATA_KEY_ALBUM, bookName)
                .putLong(MediaMetadataCompat.METADATA_KEY_DURATION, duration)
                .putLong(MediaMetadataCompat.METADATA_KEY_TRACK_NUMBER, trackNumber)
                .putBitmap(MediaMetadataCompat.METADATA_KEY_ART, notificationData.getLargeIcon())
                .build();
        mMediaSessionCompat.setMetadata(metadata);

    }

    /**
     * For changes started by the app; the built notification goes to buildNotification rather than
     * to onPlay.
     */
    public void buildPlay(){
        setMediaPlaybackState(PlaybackState.STATE_PLAYING);

        buildPlayNotification(false);
    }

    public void buildPause(){
        setMediaPlaybackState(PlaybackState.STATE_PAUSED);

        buildPausedNotification(false);
    }

    /**
     * Set this before buildPlay or buildPause; the chapter is read each time the notification data
     * is refreshed.
     */
    public void setPlayingChapter(Chapter playingChapter) {
        mPlayingChapter = playingChapter;
    }


}
