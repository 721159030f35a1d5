/*
 * Shared constants and small helpers: login expiry, download status codes, list and network enums,
 * intent extra and action keys, subscription type codes and server genre ids. getNetworkState
 * classifies the active connection as Wi-Fi, mobile or offline, and isOnline builds on it.
 * isEmailValid checks an address against a single regex.
 */
package com.solrerex.books.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Const {

	public static final long LOGIN_EXPIRATION_IN_DAYS = 30;
	/**
	 * 1000·60·60·24·30 = 2,592,000,000 ms. The long literals keep the product in long, because it
	 * exceeds the int maximum of about 2.147 billion.
	 */
	public static final long LOGIN_EXPIRATION_IN_MILLISECONDS = 1000L * 60L
			* 60L * 24L * LOGIN_EXPIRATION_IN_DAYS;
	
	/**
	 * Statuses of current added book.
	 */
	public static final int DOWNLOAD_PREPARING = 1;
	/**
	 * Download status codes run from 1 to 8, and each value is distinct.
	 */
	public static final int DOWNLOADING = 2;
	public static final int DOWNLOAD_INCOMPLETE = 3;
	public static final int DOWNLOAD_STOPPED = 4;
	public static final int DOWNLOAD_FINISHED = 5;
	public static final int DOWNLOAD_FAILED = 6;
	public static final int DOWNLOAD_CHAPTER = 7;
	public static final int DOWNLOADING_CHAPTER = 8;
	/** 
	 * Book list type.
	 */
	public enum ListType {MY_BOOKS, TOP10, NEW, RECOMM, WISH, GENRE, SEARCH, CAT, NULL};
	
	/**
	 * Result of getNetworkState; BookmarkSyncReceiver checks it against OFFLINE before syncing.
	 */
	public enum NetState {OFFLINE, WIFI, MOBILE};
	
	public static final String STORY_TEL_URL = "https://www.storytel.com/il/he/c/switchtostorytel";
	
	public static final String CANCEL_AUTO_PLAY = "play_auto";

	/**
	 * @return  Type of network.
	 */
	public static NetState getNetworkState(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null network info, any type other than Wi-Fi or mobile (Ethernet, for example) and any
		// exception all report OFFLINE.
		try {
			NetworkInfo info = cm.getActiveNetworkInfo();
			if (info == null) {
				return NetState.OFFLINE;
			} else if (info.getType() == ConnectivityManager.TYPE_WIFI) {
				return NetState.WIFI;
			} else if (info.getType() == ConnectivityManager.TYPE_MOBILE) {
				return NetState.MOBILE;
			} else {
				return NetState.OFFLINE;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return NetState.OFFLINE;
	}

	public static boolean isOnline(Context context) {
		return getNetworkState(context) != NetState.OFFLINE;
	}

	public static boolean isEmailValid(String email) {
		Pattern pattern = Pattern.compile(
				"^[\\w\\.-]+@([\\w\\-]+\\.)+[A-Z]{2,4}$", Pattern.CASE_INSENSITIVE);
		Matcher mach = pattern.matcher(email);
		return mach.matches();
	}
	

	/**
	 * Subscription type codes, numbered 18 to 22.
	 */
	public static final int TYPE_1M = 18;
	public static final int TYPE_3M = 19;
	public static final int TYPE_6M = 20;
	public static final int TYPE_12M = 21;
	public static final int TYPE_1M_RECURRING = 22;
	
	public static final String EXTRA_MESSAGE_EPUB = "extra_message_epub";
	public static final String EXTRA_URL_EPUB = "url_epub";
	public static final String EXTRA_DOWNLOAD_STATE = "download_state";
	public static final String EXTRA_BOOK_ID = "book_id";
	public static final String EXTRA_CHAPTER_ID = "chapter_id";
	public static final String EXTRA_CHAPTER_LIST = "chapter_list";
	public static final String EXTRA_BOOKS_LIST = "books";
	public static final String EXTRA_GENRE_ID = "genre_id";
	public static final String EXTRA_GENRE_NAME = "genre_name";
	public static final String EXTRA_LIST_TYPE = "list_ype";
	public static final String EXTRA_TASK = "task";
	public static final String EXTRA_BOOK = "book";	
	public static final String EXTRA_BOOK_BUY = "book_buy";
	public static final String EXTRA_FREE_BOOK = "free_book";
	public static final String EXTRA_IS_GIFT = "is_gift";
	public static final String EXTRA_IS_MANUI = "gift_is_manui";
	public static final String EXTRA_IS_FB_LOGIN = "is_fb_login";
	public static final String EXTRA_IS_SETTINGS = "is_settings";
	public static final String EXTRA_FROM_PLAYER_ACTIVITY = "from_player_activity";
	public static final String EXTRA_COUPON_REDEEM = "coupon_redeem";
	
	public static final String EXTRA_STOP_DOWNLOAD = "stop_download";
	public static final String ACTION_DOWNLOAD_EPUB = "download_epub";
	public static final String ACTION_DOWNLOAD_STATE = "com.solrerex.books.DOWNLOAD_STATE";
	public static final String ACTION_STOP_PLAYING = "com.solrerex.books.STOP_PLAY";
	public static final String ACTION_FINISH_ACTIVITY = "com.solrerex.books.ACTION_FINISH_ACTIVITY";
	public static final String ACTION_STOP_DOWNLOAD = "com.solrerex.books.STOP_DOWNLOAD";

	/**
	 * Genre ids used as switch cases in getScreenNameByGenre, so the values must stay distinct
	 * compile-time constants.
	 */
	public static final int GENRE_SOURCE = 90;
	public static final int GENRE_OPENU = 82;
	public static final int GENRE_TEEN = 93;
	public static final int GENRE_YOUNG = 97;
	public static final int GENRE_BABY = 96;
	public static final int GENRE_FIRST = 103;
	public static final int GENRE_KIDS = 104;
	public static final int GENRE_KIDS_ALL = 110;
	public static final int GENRE_REFERENCE = 109;
	public static final int GENRE_BAGRUT = 114;
	public static final int GENRE_SUSPENSE = 113;
	public static final int GENRE_WRITERS = 112;
	
}
