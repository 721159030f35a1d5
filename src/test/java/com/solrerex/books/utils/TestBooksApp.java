package com.solrerex.books.utils;

import android.content.pm.Signature;
import android.provider.Settings;

import com.squareup.picasso.Picasso;

import java.lang.reflect.Field;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's BooksApp for tests: Robolectric creates the Application again for every test in one
 * process, where a device creates it once, so Picasso's singleton from the previous test is
 * cleared first, as are the books folders kept in statics; as a device has, the app starts with an
 * ANDROID_ID; and, as an installed app is, the package is signed (the login screen logs its
 * signature hashes).
 */
public class TestBooksApp extends BooksApp {
    @Override
    public void onCreate() {
        try {
            Field singleton = Picasso.class.getDeclaredField("singleton");
            singleton.setAccessible(true);
            singleton.set(null, null);
        } catch (ReflectiveOperationException e) {
            // A missing field fails the run at once instead of silently keeping the previous
            // test's Picasso.
            throw new IllegalStateException(e);
        }
        OfflineUtils.BOOKS_FOLDER = null;
        OfflineUtils.EBOOKS_FOLDER = null;
        // This is set before super.onCreate so the app's startup code can already read it.
        Settings.Secure.putString(getContentResolver(), Settings.Secure.ANDROID_ID, "5f3c2a1b9d8e7f60");
        super.onCreate();
        shadowOf(getPackageManager()).getInternalMutablePackageInfo(getPackageName()).signatures =
                new Signature[]{new Signature("00")};
    }
}
