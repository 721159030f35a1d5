/*
 * Application class that holds app-wide state: a static self reference for getInstance, playback
 * and download flags, cached server lists, and media-button timing. onCreate sets the self
 * reference first and then sets up image loading, the logger, the books folder, the device UUID
 * and analytics, so anything that uses getInstance or AnalyticsUtils relies on onCreate having
 * run. Most getters return what the matching setter stored. getPlayingBook instead loads the last
 * played book on first use, and setPlayingBook also saves the book through OfflineUtils.
 */
package com.solrerex.books.utils;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;

import androidx.multidex.MultiDex;
import androidx.multidex.MultiDexApplication;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.solrerex.books.R;
import com.solrerex.books.models.BookList;
import com.solrerex.books.models.Login;
import com.solrerex.books.models.OfflineBook;
import com.solrerex.books.models.SpecialSubscription;
import com.squareup.picasso.Picasso;

public class BooksApp extends MultiDexApplication {

	public static boolean DEBUG_LOG = true;
	private static BooksApp self;
    /**
     * Two media-button presses closer together than this count as a short lapse.
     */
    private static final int MEDIA_BUTTON_THRESHOLD = 1000;//in ms
    private static long mLastMediaButton = 0;
	private boolean mIsPlaying;
	private String mDownloadingBook;
	private OfflineBook mPlayingBook;
	private BookList mBestSellers;
	private SpecialSubscription mSpecialSubs;
	
	/**
	 * Set by activityResumed and cleared by activityPaused, so it reflects only the last of those
	 * calls.
	 */
	private static boolean activityVisible;

	public String bookId = null;
	public boolean shouldOpenCategory, shouldUpdateVersion;
	public boolean subscriptionEnd;
	public String openCategoryNum, openCategoryHeader;

	private Logger logger;
	public boolean tokenSent = false;
	
	private static final String AF_DEV_KEY = "YOUR_APPSFLYER_DEV_KEY";

    /**
     * Each call records its own time, so the result compares this call with the previous one.
     * Example: presses at 5000 and 5600 ms give 600 < 1000, which returns true. The first call
     * compares against 0 and returns false for any real clock.
     */
    public static boolean isMediaButtonLapseShort() {
        long lastMediaButton = mLastMediaButton;
        long now = System.currentTimeMillis();
        mLastMediaButton = now;
        return (now - lastMediaButton) < MEDIA_BUTTON_THRESHOLD;
    }

    /**
	 * Get global context.
	 * 
	 * @return Context
	 */
	public static BooksApp getInstance() {
		return self;
	}

	/**
	 * Asks for confirmation before a download over mobile data. runWhenOk runs only from the yes
	 * button, and the no button just closes the dialog. Exceptions from building or showing the
	 * dialog are printed and swallowed.
	 */
	public static void showMobileNetWarning(Activity activity,
			final Runnable runWhenOk) {
		try {
			new AlertDialog.Builder(activity)
					.setTitle(R.string.dialog_notice)
					.setMessage(R.string.dialog_dl_3g_alert)
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setPositiveButton(R.string.dialog_yes,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									if (runWhenOk != null)
										runWhenOk.run();
								}
							}).setNegativeButton(R.string.dialog_no, null)
					.show();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public static boolean isActivityVisible() {
        return activityVisible;
  }

  public static void activityResumed() {
	  activityVisible = true;	  
  }

  public static void activityPaused() {
	  activityVisible = false;
  }
  
  public static void setCrashlyticsUserInfo(Login user) {
	  FirebaseCrashlytics.getInstance().setUserId(user.mUserId);
  }

	public Logger getLogger() {
		return logger;
	}

	@Override
	public void onCreate() {
		MultiDex.install(this);
		super.onCreate();
		self = this;
		// Picasso allows the singleton to be set only once per process; a second call throws
		// IllegalStateException.
		Picasso.setSingletonInstance(new Picasso.Builder(this).build());
		initLogger();
		OfflineUtils.getBooksFolder(this);
		new PrefsUtils(this).setDeviceUUID();
		AnalyticsUtils.init(this);
	}

	/**
	 * File logging turns on only on API 23 or later, with storage permission granted and DEBUG_LOG
	 * true. Below API 23 use is never called, so the new Logger stays inactive and appendLog does
	 * nothing.
	 */
	public void initLogger() {
		logger = new Logger();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
					== PackageManager.PERMISSION_GRANTED) {
				logger = logger.use(DEBUG_LOG);
			} else {
				logger = logger.use(false);
			}
		}
	}

	public boolean isAccessibilityOn() {
		return isAccessibilitySettingsOn(this);
	}

	public boolean isPlaying() {
		return mIsPlaying;
	}

	public void setIsPlaying(boolean isPlaying) {
		mIsPlaying = isPlaying;
	}

	/**
	 * When a download is active, bookId must be non-null because equals is called on it.
	 */
	public boolean isDownloadingBook(String bookId) {
		return mDownloadingBook != null && bookId.equals(mDownloadingBook);
	}
	
	public boolean isDownloading() {
		return mDownloadingBook != null;
	}
	
	
	public void setDownloadingBook(String bookId) {
		mDownloadingBook = bookId;
	}

	public OfflineBook getPlayingBook() {
		// Loaded lazily; if storage yields null, the next call tries again.
		if (mPlayingBook == null) {
			mPlayingBook = OfflineUtils.getLastPlayedBook(this);
		}
		return mPlayingBook;
	}

	public void setPlayingBook(OfflineBook playingBook) {
		mPlayingBook = playingBook;
		OfflineUtils.savePlayingBook(this, playingBook);
	}

	public BookList getBestSellers() {
		return mBestSellers;
	}

	public void setBestSellers(BookList list) {
		mBestSellers = list;
	}

	public SpecialSubscription getSpecialSubscription() {
		return mSpecialSubs;
	}

	public void setSpecialSubscription(SpecialSubscription list) {
		mSpecialSubs = list;
	}

	/**
	 * Reads ACCESSIBILITY_ENABLED, defaulting to 0 when the setting is missing, and returns true
	 * exactly when it equals 1. The result depends only on that flag.
	 */
	private boolean isAccessibilitySettingsOn(Context context) {
		int accessibilityEnabled = 0;
		try {
			accessibilityEnabled = Settings.Secure.getInt(context
					.getApplicationContext().getContentResolver(),
					Settings.Secure.ACCESSIBILITY_ENABLED);
		} catch (Settings.SettingNotFoundException e) {
			DEBUG.e("Error finding setting, default accessibility to not found: "
					+ e.getMessage());
		}
		TextUtils.SimpleStringSplitter colonSplitter = new TextUtils.SimpleStringSplitter(
				':');

		if (accessibilityEnabled == 1) {
			String settingValue = Settings.Secure.getString(context
					.getApplicationContext().getContentResolver(),
					Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
			if (settingValue != null) {
				colonSplitter.setString(settingValue);
				while (colonSplitter.hasNext()) {
					colonSplitter.next();
				}
			}

		} else {
			return false;
		}

		return true;
	}

}
