/*
 * Stores login credentials and login-mode flags, per-book reading positions, the device id,
 * notification and tutorial switches, bookmark-sync ids and push tokens in the app's default
 * SharedPreferences. Every instance reads and writes that same default preferences file, so a
 * value set through one instance is seen by any other. Login state follows a fixed order: setLogin
 * writes the credentials, then setIsLogged derives the normal, fb and default flags from what was
 * stored. The clear methods fall back to the default user "1" once no login mode remains. Most
 * writes use apply, which updates the in-memory values at once and reaches disk later.
 */
package com.solrerex.books.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.TextUtils;

import com.folioreader.model.ReadPosition;
import com.folioreader.model.ReadPositionImpl;
import com.solrerex.books.models.Login;
import com.solrerex.firebase.PushTokenRegister;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;

public class PrefsUtils {
    private static final String TAG = "Roei";

    /**
     * Preference keys; renaming any of them makes values already saved under the old key
     * unreadable.
     */
    private static final String USER_ID = "user_id";
    private static final String USER_TOKEN = "user_token";
    private static final String USER_PASS = "user_pass";
    private static final String USER_ID_FB = "user_id_fb";
    private static final String USER_TOKEN_FB = "user_token_fb";
    private static final String USER_DEVICEUUID = "user_deviceuuid";
    private static final String USER_EMAIL = "user_email";
    private static final String REMEMBER_USER = "rem_user";
    private static final String IS_LOGGED = "is_logged";
    private static final String IS_LOGGED_NORMAL = "is_normal_logged";
    private static final String IS_LOGGED_FB = "is_fb_logged";
    private static final String IS_LOGGED_DEFAULT = "is_default_logged";
    private static final String SHOW_NEWEST_BOOK_NOTIFICATION = "show_newest_book_notification";
    private static final String SHOW_GENERAL_NOTIFICATION = "show_general_notification";
    private static final String SHOW_APP_TUT = "show_app_tut";
    private static final String GEOFENCES_ADDED_KEY = "is_geofence_added";
    private static final String IS_SUBSCRIPTION = "is_subscription";
    private static final String TIMEBANK_80_NOTIFY = "timebank_80_notify";
    private static final String IS_ICON_CREATED = "is_shortcut_to_homescreen_created";
    private static final String BOOKMARK_SYNC = "bookmark_sync";
    /**
     * Stored as the user id when no account is logged in, and returned by getUserId when no id is
     * stored.
     */
    private static final String DEFAULT_USER = "1";
    private static final String ACTIVITY_ON_TOP = "activity_on_top";
    private static final String IS_PLAYING_BOOK_EXISTS = "is_playing_book_exists";
    private static final String LOGIN_TIMESTAMP = "login_time_stamp";
    public static final String FIREBASE_PUSH_TOKEN = "firebasePushToken";
    public static final String SENT_FIREBASE_TOKEN = "sentFirebaseToken";

    private SharedPreferences mPrefs, mAppPrefs;
    private Context mContext;

    /**
     * The no-argument constructor below takes the application instance from BooksApp.getInstance
     * instead, so it can be used where no context is at hand.
     */
    public PrefsUtils(Context context) {
        mPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        mContext = context;
    }

    public PrefsUtils() {
        BooksApp app = BooksApp.getInstance();

        mPrefs = PreferenceManager.getDefaultSharedPreferences(app);
        mContext = app;
    }

    public String getActivityOnTop() {
        return mPrefs.getString(ACTIVITY_ON_TOP, null);
    }

    public void setActivityOnTop(String activityName) {
        mPrefs.edit().putString(ACTIVITY_ON_TOP, activityName).apply();
    }

    /**
     * Stores four values per book under keys built from a prefix plus the id, e.g.
     * "chapterHref_42" for book "42". Uses commit rather than apply, so the write finishes on the
     * calling thread before this returns.
     */
    public void saveLastPositionToSp(ReadPosition position, String bookId) {
        SharedPreferences.Editor editor = mPrefs.edit();
        editor.putString("bookId_" + bookId, bookId);
        editor.putString("chapterHref_" + bookId, position.getChapterHref());
        editor.putBoolean("usingId_" + bookId, position.isUsingId());
        editor.putString("value_" + bookId, position.getValue());
        editor.commit();
    }

    /**
     * When nothing was saved for bookId, this still returns an object rather than null: book id,
     * chapter href and value are "0" and usingId is false.
     */
    public ReadPositionImpl getLastPositionFromSp(String bookId) {
        ReadPositionImpl lastReadPosition = new ReadPositionImpl();
        lastReadPosition.setBookId(mPrefs.getString("bookId_" + bookId, "0"));
        lastReadPosition.setChapterHref(mPrefs.getString("chapterHref_" + bookId, "0"));
        lastReadPosition.setUsingId(mPrefs.getBoolean("usingId_" + bookId, false));
        lastReadPosition.setValue(mPrefs.getString("value_" + bookId, "0"));
        return lastReadPosition;
    }

    public void saveLastPosDateToSp(String bookId, long lastPosDate) {
        mPrefs.edit().putLong("lastPosDate_" + bookId, lastPosDate).apply();
    }

    /**
     * Returns 0 when no date was stored for this book.
     */
    public long getLastPosDateFromSp(String bookId) {
        return mPrefs.getLong("lastPosDate_" + bookId, 0);
    }

    /**
     * If the user id key is absent, the id becomes "1" and the default-login flag is written as a
     * side effect. After clearLogin or a clear method has run, the key holds "1" instead of being
     * absent, so the else branch runs and fills token, email and the other fields from whatever
     * remains, usually null or false.
     */
    public Login getLogin() {
        Login login = new Login();

        login.mDeviceUUID = mPrefs.getString(USER_DEVICEUUID, "unknown");
        login.mUserId = mPrefs.getString(USER_ID, null);
        // Not logged, return default login
        if (login.mUserId == null) {
            login.mUserId = DEFAULT_USER;
            setIsDefaultLogin();
        } else {
            login.mToken = mPrefs.getString(USER_TOKEN, null);
            login.mIsSubscription = mPrefs.getBoolean(IS_SUBSCRIPTION, false);

            login.mPassword = mPrefs.getString(USER_PASS, null);
            login.mEmail = mPrefs.getString(USER_EMAIL, null);

            login.fbId = mPrefs.getString(USER_ID_FB, null);
            login.fbToken = mPrefs.getString(USER_TOKEN_FB, null);

            login.setFirebaseToken(mPrefs.getString(FIREBASE_PUSH_TOKEN, null));
        }

        return login;
    }

    public void setLogin(Login login) {
        // Clearing first keeps fields that the new login leaves null from carrying over values
        // from the previous account. Both edits use apply and take effect in call order, so the
        // puts below win. Nothing here sets IS_LOGGED; setIsLogged has to follow.
        clearLogin();

        BooksApp.setCrashlyticsUserInfo(login);

        SharedPreferences.Editor editor = mPrefs.edit();
        if (login.mUserId != null) {
            editor.putString(USER_ID, login.mUserId);
        }
        if (login.mToken != null) {
            editor.putString(USER_TOKEN, login.mToken);
        }
        if (login.mEmail != null) {
            editor.putString(USER_EMAIL, login.mEmail);
        }
        if (login.mPassword != null) {
            editor.putString(USER_PASS, login.mPassword);
        }
        if (login.fbId != null) {
            editor.putString(USER_ID_FB, login.fbId);
        }
        if (login.fbToken != null) {
            editor.putString(USER_TOKEN_FB, login.fbToken);
        }
        // Written even when false, unlike the string fields, which are skipped when null.
        editor.putBoolean(IS_SUBSCRIPTION, login.mIsSubscription);

        String firebaseToken = login.getFirebaseToken();
        if (firebaseToken != null) {
            editor.putString(FIREBASE_PUSH_TOKEN, firebaseToken);
        }
        editor.apply();
    }

    /**
     * Drops the password and the normal-login flag. If no fb login is also active, the whole
     * session falls back to default user "1": not logged, not remembered, no subscription. A user
     * logged in both ways keeps IS_LOGGED and the user id.
     */
    public void clearNormalLogin() {
        SharedPreferences.Editor editor = mPrefs.edit();
        editor.putBoolean(IS_LOGGED_NORMAL, false);
        // Putting null for a key removes it from SharedPreferences.
        editor.putString(USER_PASS, null);

        // Reset all fields if it case if current account is default
        if (!mPrefs.getBoolean(IS_LOGGED_FB, false)) {
            editor.putBoolean(IS_LOGGED, false);
            editor.putBoolean(REMEMBER_USER, false);
            editor.putBoolean(IS_SUBSCRIPTION, false);
            editor.putBoolean(IS_LOGGED_DEFAULT, true);
            editor.putString(USER_ID, DEFAULT_USER);
        }

        editor.apply();
    }

    /**
     * Mirror of clearNormalLogin: the session only falls back to the default user when no normal
     * login remains.
     */
    public void clearFbLogin() {
        SharedPreferences.Editor editor = mPrefs.edit();
        editor.putBoolean(IS_LOGGED_FB, false);
        editor.putString(USER_ID_FB, null);
        editor.putString(USER_TOKEN_FB, null);

        // Reset all fields if it case if current account is default
        if (!mPrefs.getBoolean(IS_LOGGED_NORMAL, false)) {
            editor.putBoolean(IS_LOGGED, false);
            editor.putBoolean(REMEMBER_USER, false);
            editor.putBoolean(IS_SUBSCRIPTION, false);
            editor.putBoolean(IS_LOGGED_DEFAULT, true);
            editor.putString(USER_ID, DEFAULT_USER);
        }

        editor.apply();
    }

    /**
     * Leaves the login-mode flags untouched; those are set only by setIsLogged, setIsDefaultLogin
     * and the clear methods.
     */
    private void clearLogin() {
        SharedPreferences.Editor editor = mPrefs.edit();
        editor.putString(USER_ID, DEFAULT_USER);
        editor.putString(USER_TOKEN, null);
        editor.putString(USER_EMAIL, null);
        editor.putString(USER_PASS, null);
        editor.putBoolean(IS_SUBSCRIPTION, false);
        editor.putString(USER_ID_FB, null);
        editor.putString(USER_TOKEN_FB, null);
        editor.apply();
    }

    public String getUserMail() {
        return mPrefs.getString(USER_EMAIL, null);
    }

    public String getToken() {
        return mPrefs.getString(USER_TOKEN, null);
    }

    /**
     * Returns "1" when no id is stored.
     */
    public String getUserId() {
        return mPrefs.getString(USER_ID, DEFAULT_USER);
    }

    public boolean getRememberUser() {
        return mPrefs.getBoolean(REMEMBER_USER, false);
    }

    public void setRememberUser(boolean rememberMe) {
        mPrefs.edit().putBoolean(REMEMBER_USER, rememberMe).apply();
    }

    public boolean isLogged() {
        return mPrefs.getBoolean(IS_LOGGED, false);
    }

    /**
     * Data should be saved before performing this method.
     */
    public void setIsLogged() {
        // The push token refresh runs first, with a Login built from the stored fields, which is
        // why credentials must already be saved.
        PushTokenRegister.refreshToken(mContext, getLogin(), this);
        SharedPreferences.Editor editor = mPrefs.edit();

        editor.putBoolean(IS_LOGGED, true);

        // A normal login is inferred from a stored password and an fb login from a stored fb id.
        // Reading mPrefs sees values put by an earlier apply, because apply updates the in-memory
        // map immediately.
        boolean isLoggedNormal = mPrefs.getString(USER_PASS, null) != null;
        editor.putBoolean(IS_LOGGED_NORMAL, isLoggedNormal);

        boolean isLoggedFb = mPrefs.getString(USER_ID_FB, null) != null;
        editor.putBoolean(IS_LOGGED_FB, isLoggedFb);

        // If neither login is present, IS_LOGGED_DEFAULT keeps whatever value it had before.
        if (isLoggedNormal || isLoggedFb) {
            editor.putBoolean(IS_LOGGED_DEFAULT, false);
        }

        editor.apply();
    }

    public boolean isNormalLogin() {
        return mPrefs.getBoolean(IS_LOGGED_NORMAL, false);
    }

    public boolean isFbLogin() {
        return mPrefs.getBoolean(IS_LOGGED_FB, false);
    }

    public boolean isDefaultLogin() {
        return mPrefs.getBoolean(IS_LOGGED_DEFAULT, false);
    }

    public void setIsDefaultLogin() {
        mPrefs.edit().putBoolean(IS_LOGGED_DEFAULT, true).apply();
    }


    /**
     * Writes ANDROID_ID only when no id is stored yet, so the stored id stays fixed afterwards.
     * Returns true only on the call that wrote it. A null or empty id is stored as "unknown".
     */
    public boolean setDeviceUUID() {
        String oldDeviceId = mPrefs.getString(USER_DEVICEUUID, null);
        if (oldDeviceId == null) {
            String deviceId = Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID);
            deviceId = TextUtils.isEmpty(deviceId) ? "unknown" : deviceId;

            mPrefs.edit().putString(USER_DEVICEUUID, deviceId).apply();

            return true;
        }

        return false;
    }

    public String getDeviceUUID() {
        return mPrefs.getString(USER_DEVICEUUID, "unknown");
    }

    public void setShowNewestBookNotification(boolean show) {
        mPrefs.edit().putBoolean(SHOW_NEWEST_BOOK_NOTIFICATION, show).apply();
    }

    /**
     * Both notification switches default to on when never set.
     */
    public boolean showNewestBookNotification() {
        return mPrefs.getBoolean(SHOW_NEWEST_BOOK_NOTIFICATION, true);
    }

    public void setShowGeneralNotification(boolean show) {
        mPrefs.edit().putBoolean(SHOW_GENERAL_NOTIFICATION, show).apply();
    }

    public boolean showGeneralNotification() {
        return mPrefs.getBoolean(SHOW_GENERAL_NOTIFICATION, true);
    }

    /**
     * Read-and-clear: the first call returns true and stores false, so later calls return false
     * until setShowAppTutorial(true) is called.
     */
    public boolean showAppTutorial() {
        boolean show = mPrefs.getBoolean(SHOW_APP_TUT, true);
        if (show) {
            setShowAppTutorial(false);
        }
        return show;
    }

    public void setShowAppTutorial(boolean show) {
        mPrefs.edit().putBoolean(SHOW_APP_TUT, show).apply();
    }

    /**
     * Adding an id already present leaves the set, and so the stored array, unchanged.
     */
    public void addBookmarkSyncId(String bookId) {
        Set<String> ids = getBookmarksSyncIds();
        ids.add(bookId);
        setBookmarksSyncIds(ids);
    }

    /**
     * The ids are kept as one JSON array string, e.g. ["12","40"]. A missing key parses as an
     * empty array. A malformed string is logged, and the ids parsed before the error are returned.
     */
    public Set<String> getBookmarksSyncIds() {
        Set<String> bookmarkIds = new HashSet<>();
        try {
            JSONArray jsonArray = new JSONArray(mPrefs.getString(BOOKMARK_SYNC, "[]"));
            for (int i = 0; i < jsonArray.length(); i++) {
                bookmarkIds.add(jsonArray.getString(i));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return bookmarkIds;
    }

    public void setBookmarksSyncIds(Set<String> ids) {
        // The stored order follows HashSet iteration, not the order in which ids were added.
        JSONArray jsonArray = new JSONArray(ids);
        mPrefs.edit().putString(BOOKMARK_SYNC, jsonArray.toString()).apply();
    }

    public boolean isPlayingBookExists() {
        return mPrefs.getBoolean(IS_PLAYING_BOOK_EXISTS, false);
    }

    public void setPlayingBookExists(boolean exists) {
        mPrefs.edit().putBoolean(IS_PLAYING_BOOK_EXISTS, exists).apply();
    }

    public void setLoginTimeStamp(long timestamp) {
        mPrefs.edit().putLong(LOGIN_TIMESTAMP, timestamp).apply();
    }

    /**
     * Returns -1 when no timestamp was ever stored.
     */
    public long getLoginTimeStemp() {
        return mPrefs.getLong(LOGIN_TIMESTAMP, -1);
    }

    /**
     * Defaults to false when never set.
     */
    public boolean getTimeBankNotify() {
        return mPrefs.getBoolean(TIMEBANK_80_NOTIFY, false);
    }

    public void setTimeBankNotify(boolean isNotify) {
        mPrefs.edit().putBoolean(TIMEBANK_80_NOTIFY, isNotify).apply();
    }

    public void setFirebaseToken(String token) {
        mPrefs.edit().putString(FIREBASE_PUSH_TOKEN, token).apply();
    }

    public String getFirebasePushToken() {
        return mPrefs.getString(FIREBASE_PUSH_TOKEN, null);
    }

    /**
     * Kept under its own key, apart from the current push token; neither setter touches the
     * other's key.
     */
    public void setSentFirebaseToken(String token) {
        mPrefs.edit().putString(SENT_FIREBASE_TOKEN, token).apply();
    }

    public String getSentFirebaseToken() {
        return mPrefs.getString(SENT_FIREBASE_TOKEN, null);
    }

}
