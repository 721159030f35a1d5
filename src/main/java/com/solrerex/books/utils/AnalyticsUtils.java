/*
 * Maps the app's list screens and genre ids to Google Analytics screen paths, and sends
 * screen-view and event hits through one shared Tracker. init must run before trackScreen or
 * trackEvent because both use the static tracker it creates; the application's onCreate calls it.
 * getScreenName resolves the fixed list types directly and passes every other type to
 * getScreenNameByGenre, which returns null for a genre id it does not map.
 */
package com.solrerex.books.utils;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.solrerex.books.R;

public class AnalyticsUtils {

	private static final String TAG = "AnalyticsUtils";
	
	public static final String GA_EVENT_ = "";
	
	/**
	 * Action names for the subscription periods, sent under GA_CATEGORY_SUBSCRIPTION.
	 */
	public static final String GA_EVENT_SUBS12 = "subscription_12_month";
	public static final String GA_EVENT_SUBS6 = "subscription_6_month";
	public static final String GA_EVENT_SUBS3 = "subscription_3_month";
	public static final String GA_EVENT_SUBS1 = "subscription_1_month";
	public static final String GA_CATEGORY_SUBSCRIPTION = "subscriptions";
	
	/**
	 * Actions for the book detail screen, paired with GA_CATEGORY_BOOKINFO.
	 */
	public static final String GA_EVENT_LISTEN = "listen_book";
	public static final String GA_EVENT_BUYBOOK = "buy_book";
	public static final String GA_EVENT_ADDWISH = "add_wish";
	public static final String GA_EVENT_CLICK = "button_clicked";
	public static final String GA_CATEGORY_BOOKINFO = "book_info";
	
	/**
	 * Player actions, paired with GA_CATEGORY_PLAYER.
	 */
	public static final String GA_EVENT_TIMER = "sleep_timer";
	public static final String GA_EVENT_SHARE = "share";
	public static final String GA_EVENT_30SEC = "30_seconds";
	public static final String GA_CATEGORY_PLAYER = "player";
	
	/**
	 * Screen paths passed to trackScreen. Only the free-book path is public; the others are
	 * reached through getScreenName or getScreenNameByGenre.
	 */
	public static final String GA_SCREEN_FREEBOOK = "icast/android/firstpage/hearingfreebook";
	private static final String GA_SCREEN_BIG10 = "icast/android/big10";
	private static final String GA_SCREEN_SEARCH = "icast/android/search";
	private static final String GA_SCREEN_MYBOOKS = "icast/android/mybooks";
	private static final String GA_SCREEN_RECOMMENDED = "icast/android/Recommended";
	private static final String GA_SCREEN_NEW = "icast/android/newbooks";
	private static final String GA_SCREEN_WISH = "icast/android/wish ";
	
	private static final String GA_SCREEN_BABY = "icast/android/Genre/ToddlersBooks";
	private static final String GA_SCREEN_YOUNG = "icast/android/Genre/Tenderage";
	private static final String GA_SCREEN_CHILDREN = "icast/android/Genre/children";
	private static final String GA_SCREEN_TEEN = "icast/android/Genre/Youthbooks";
	private static final String GA_SCREEN_REFERENCE = "icast/android/Genre/ ReferenceBooks";
	private static final String GA_SCREEN_SUSPENSE = "icast/android/Genre/Thriller";
	private static final String GA_SCREEN_AUTHORS = "icast/android/Genre/authorsays";
	private static final String GA_SCREEN_ROOT = "icast/android/Genre/Root";
	private static final String GA_SCREEN_BAGRUT = "icast/android/Genre/examliterature";
	private static final String GA_SCREEN_UNIVERSITY = "icast/android/Genre/University";
	private static final String GA_SCREEN_FIRST = "icast/android/Genre/FirstReading";
	
	
	/**
	 * Shared by every tracking call and null until init runs, so calling trackScreen or trackEvent
	 * first throws a NullPointerException.
	 */
	private static Tracker mTracker;
	
	public static void init(BooksApp app) {
		GoogleAnalytics analytics = GoogleAnalytics.getInstance(app);
		// Tracker settings come from an XML resource rather than from code.
		mTracker = analytics.newTracker(R.xml.analitics);
	}
	

	/**
	 * Example: TOP10 returns the big10 path whatever genreId is, while GENRE, CAT and NULL fall to
	 * the default and depend on genreId alone.
	 */
	public static String getScreenName(Const.ListType type, int genreId){
		switch (type) {
		case MY_BOOKS:
			return GA_SCREEN_MYBOOKS;
		case WISH:
			return GA_SCREEN_WISH;		
		case RECOMM:
			return GA_SCREEN_RECOMMENDED;
		case NEW:
			return GA_SCREEN_NEW;
		case TOP10:
			return GA_SCREEN_BIG10;
		case SEARCH:
			return GA_SCREEN_SEARCH;
		default:
			return getScreenNameByGenre(genreId);
		}
	}
	
	/**
	 * GENRE_KIDS_ALL (110) and GENRE_KIDS (104) both map to the children path. An id not listed,
	 * such as 0, returns null.
	 */
	public static String getScreenNameByGenre(int genreId){
		switch (genreId) {
		case Const.GENRE_WRITERS:
			return GA_SCREEN_AUTHORS;
		case Const.GENRE_SOURCE:
			return GA_SCREEN_ROOT;
		case Const.GENRE_OPENU:
			return GA_SCREEN_UNIVERSITY;
		case Const.GENRE_YOUNG:
			return GA_SCREEN_YOUNG;
		case Const.GENRE_BAGRUT:
			return GA_SCREEN_BAGRUT;
		case Const.GENRE_TEEN:
			return GA_SCREEN_TEEN;
		case Const.GENRE_BABY:
			return GA_SCREEN_BABY;
		case Const.GENRE_SUSPENSE:
			return GA_SCREEN_SUSPENSE;
		case Const.GENRE_REFERENCE:
			return GA_SCREEN_REFERENCE;	
		case Const.GENRE_KIDS_ALL:
			return GA_SCREEN_CHILDREN;
		case Const.GENRE_FIRST:
			return GA_SCREEN_FIRST;
		case Const.GENRE_KIDS:
			return GA_SCREEN_CHILDREN;
		default:
			return null;
		}
	}
	
    public static void trackScreen(String screenName) {
        // The screen name is set on the tracker itself, so the hit built here carries it and it
        // stays in place for later hits until it is changed.
        mTracker.setScreenName(screenName);
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    /**
     * Sends one event hit, with category, action and label passed through as given.
     */
    public static void trackEvent(String category, String action, String label) {
        mTracker.send(new HitBuilders.EventBuilder()
            .setCategory(category)
            .setAction(action)
            .setLabel(label)
            .build());
    }


}
