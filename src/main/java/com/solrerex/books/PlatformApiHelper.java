/*
 * Static forwarders for platform calls from API levels above the app minimum. Most carry
 * @RequiresApi, so lint requires a Build.VERSION.SDK_INT check at each call site, and each body
 * calls the matching platform method on the given object. The overloads take concrete types such
 * as BaseActivity, PlayerActivity, PlayerService or DownloadService rather than a shared Context
 * parameter. The class keeps no state, and callers must gate each call by version.
 */
package com.solrerex.books;

import android.app.Notification;
import android.app.NotificationChannel;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioFocusRequest;
import android.media.PlaybackParams;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;

import com.solrerex.books.player.PlayerService;
import com.solrerex.books.services.DownloadService;
import com.solrerex.books.utils.BooksApp;

/**
 * Wraps platform API calls that need a newer API level than the minimum.
 */
public final class PlatformApiHelper {

    /**
     * No API-level annotation; callers guard with SDK_INT >= 23, as isStoragePermissionGranted
     * does in BaseActivity.
     */
    public static int checkSelfPermission(BaseActivity activity, String permission) {
        return activity.checkSelfPermission(permission);
    }

    /**
     * Context.checkSelfPermission exists from API 23; the result is PERMISSION_GRANTED or
     * PERMISSION_DENIED.
     */
    @RequiresApi(api = Build.VERSION_CODES.M)
    public static int checkSelfPermission(BooksApp application, String permission) {
        return application.checkSelfPermission(permission);
    }

    /**
     * NotificationChannel exists from API 26; a channel must be registered before notifications
     * that use its id are posted.
     */
    @RequiresApi(api = Build.VERSION_CODES.O)
    public static NotificationChannel newNotificationChannel(
            @NonNull String id, @NonNull CharSequence name, int importance) {
        return new NotificationChannel(id, name, importance);
    }

    /**
     * startForegroundService exists from API 26; the started service must call startForeground
     * soon after, as PlayerService does through startForeground here.
     */
    @RequiresApi(api = Build.VERSION_CODES.O)
    public static ComponentName startForegroundService(BaseActivity activity, Intent intent) {
        return activity.startForegroundService(intent);
    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    public static ComponentName startForegroundService(BookDetailsActivity activity, Intent intent) {
        return activity.startForegroundService(intent);
    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    public static ComponentName startForegroundService(PlayerActivity activity, Intent intent) {
        return activity.startForegroundService(intent);
    }

    /**
     * The three-argument registerReceiver with an export flag needs API 33; BaseActivity makes the
     * same platform call directly under that check.
     */
    @RequiresApi(api = Build.VERSION_CODES.TIRAMISU)
    public static Intent registerReceiver(BaseActivity activity, BroadcastReceiver receiver,
                                          IntentFilter filter, int flags) {
        return activity.registerReceiver(receiver, filter, flags);
    }

    @RequiresApi(api = Build.VERSION_CODES.TIRAMISU)
    public static Intent registerReceiver(BookDetailsActivity activity, BroadcastReceiver receiver,
                                          IntentFilter filter, int flags) {
        return activity.registerReceiver(receiver, filter, flags);
    }

    @RequiresApi(api = Build.VERSION_CODES.TIRAMISU)
    public static Intent registerReceiver(EbooksListActivity activity, BroadcastReceiver receiver,
                                          IntentFilter filter, int flags) {
        return activity.registerReceiver(receiver, filter, flags);
    }

    @RequiresApi(api = Build.VERSION_CODES.TIRAMISU)
    public static Intent registerReceiver(PlayerActivity activity, BroadcastReceiver receiver,
                                          IntentFilter filter, int flags) {
        return activity.registerReceiver(receiver, filter, flags);
    }

    @RequiresApi(api = Build.VERSION_CODES.TIRAMISU)
    public static Intent registerReceiver(PlayerService service, BroadcastReceiver receiver,
                                          IntentFilter filter, int flags) {
        return service.registerReceiver(receiver, filter, flags);
    }

    @RequiresApi(api = Build.VERSION_CODES.TIRAMISU)
    public static Intent registerReceiver(DownloadService service, BroadcastReceiver receiver,
                                          IntentFilter filter, int flags) {
        return service.registerReceiver(receiver, filter, flags);
    }

    /**
     * focusGain takes an AudioManager gain constant such as AUDIOFOCUS_GAIN; the builder needs API
     * 26.
     */
    @RequiresApi(api = Build.VERSION_CODES.O)
    public static AudioFocusRequest.Builder newAudioFocusRequestBuilder(int focusGain) {
        return new AudioFocusRequest.Builder(focusGain);
    }

    /**
     * PlaybackParams, which carry playback speed and pitch, need API 23.
     */
    @RequiresApi(api = Build.VERSION_CODES.M)
    public static PlaybackParams newPlaybackParams() {
        return new PlaybackParams();
    }

    /**
     * The startForeground overload with a foreground service type needs API 29; older versions
     * need the two-argument form.
     */
    @RequiresApi(api = Build.VERSION_CODES.Q)
    public static void startForeground(PlayerService service, int id, Notification notification, int foregroundServiceType) {
        service.startForeground(id, notification, foregroundServiceType);
    }

    @RequiresApi(api = Build.VERSION_CODES.Q)
    public static void startForeground(DownloadService service, int id, Notification notification, int foregroundServiceType) {
        service.startForeground(id, notification, foregroundServiceType);
    }

}
