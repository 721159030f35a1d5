/*
 * Turns a pending push-notification target stored on the app instance into an Intent for the
 * caller to start, or returns null when nothing is pending. Checks run in a fixed order: category,
 * then book, then end of subscription. Only the first match is handled.
 */
package com.solrerex.books.notification;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.solrerex.books.BookDetailsActivity;
import com.solrerex.books.BookListActivity;
import com.solrerex.books.BuyManuiActivity;
import com.solrerex.books.utils.BooksApp;
import com.solrerex.books.utils.Const;
import com.solrerex.books.utils.DEBUG;

public class PushNotificationHandler {

    public static final String TAG = "Dana";

    public static Intent handlePushNotificationEntry(Activity activity) {
        Intent intent;

        // Each branch clears the value it uses, so a target opens once; lower-priority targets
        // stay stored for a later call.
        if (BooksApp.getInstance().openCategoryNum != null) {

            DEBUG.e("stage 3 -> putExtra category = " + BooksApp.getInstance().openCategoryNum);
            intent = new Intent(activity, BookListActivity.class);
            intent.putExtra("list_ype", Const.ListType.GENRE);
            intent.putExtra("genre_id", BooksApp.getInstance().openCategoryNum);
            BooksApp.getInstance().openCategoryNum = null;
            return intent;

        } else if (BooksApp.getInstance().bookId != null) {

            DEBUG.e("stage 3 -> putExtra EXTRA_BOOK_ID = " + BooksApp.getInstance().bookId);
            intent = new Intent(activity, BookDetailsActivity.class);
            intent.putExtra("book_id", BooksApp.getInstance().bookId);
            // SINGLE_TOP reuses the book details screen when it is already on top instead of
            // stacking another.
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            BooksApp.getInstance().bookId = null;
            return intent;

        } else if (BooksApp.getInstance().subscriptionEnd) {
            Log.d(TAG, "subscriptionEnd: ");

            BooksApp.getInstance().subscriptionEnd = false;

            intent = new Intent(activity, BuyManuiActivity.class);
            // REORDER_TO_FRONT brings an existing BuyManuiActivity forward rather than starting a
            // second one.
            intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            return intent;
        }
        return null;
    }
}
