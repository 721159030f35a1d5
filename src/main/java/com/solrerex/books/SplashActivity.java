/*
 * Decides which screen follows the splash and opens it once at least three seconds have passed.
 * onCreate first refreshes a remembered login in the background, or clears stored logins when none
 * is remembered or the last is over thirty days old. It also records on the BooksApp singleton
 * what a push notification asked for. If a book is playing, it asks the server for that book's
 * using status before calling resumeOnCreate; otherwise it calls resumeOnCreate at once with -1.
 * resumeOnCreate sets mNextActivity and posts startNextActivity, or first runs GetTopTen, while
 * errorRunnable, posted as a fifteen-second timeout on the shared mHandler, shows an error dialog
 * that closes the splash.
 */
package com.solrerex.books;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;

import androidx.core.app.TaskStackBuilder;

import com.solrerex.books.db.DbHelper;
import com.solrerex.books.models.Book;
import com.solrerex.books.models.Login;
import com.solrerex.books.models.OfflineBook;
import com.solrerex.books.models.SpecialSubscription;
import com.solrerex.books.network.GetBookUsingStatus;
import com.solrerex.books.network.SpecialSubscriptionTask;
import com.solrerex.books.network.UserCheck;
import com.solrerex.books.utils.BooksApp;
import com.solrerex.books.utils.Const;
import com.solrerex.books.utils.DEBUG;
import com.solrerex.books.utils.NumberUtils;
import com.solrerex.books.utils.OfflineUtils;
import com.solrerex.books.utils.PrefsUtils;

import java.util.ArrayList;

public class SplashActivity extends Activity {

    /**
     * startNextActivity holds back the launch until this many milliseconds have passed since
     * mStartTime.
     */
    private static final int MIN_SPLASH_DURATION = 3000;
    /**
     * Timeout for the status request and the subscription fetch, after which errorRunnable shows
     * its dialog.
     */
    private static final int MAX_SPLASH_DURATION = 15000;
    public static final String TAG = "Dvir";

    /**
     * Set by resumeOnCreate before startNextActivity runs; startNextActivity builds its intent and
     * extras from this class.
     */
    private Class<?> mNextActivity;
    private Handler mHandler;
    private long mStartTime;
    private DbHelper myDbAdapter;
    /**
     * Set only when offline with neither local nor database books, so errorRunnable picks the
     * empty-list message; errorRunnable resets it after use.
     */
    private boolean isBookListEmpty = false;
    protected PrefsUtils mPrefsUtils;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.splash);
        mPrefsUtils = new PrefsUtils(this);

        mStartTime = System.currentTimeMillis();

        myDbAdapter = new DbHelper(this);

        // A value of -1 means no login time is stored, which leaves loginExpired true.
        long timeStemp = mPrefsUtils.getLoginTimeStemp();
        boolean loginExpired = true;
        if (timeStemp != -1) {
            // Thirty days in milliseconds: 30*24*3600 = 2,592,000 fits in an int, and multiplying
            // by 1000L widens the product to long, giving 2,592,000,000, which is past the int
            // range.
            long timeout = 30 * 24 * 3600 * 1000L;
            // The login is still valid when its stored time plus 30 days is at or after now; a
            // login 29 days old passes, and one 31 days old does not.
            if (timeStemp + timeout >= mStartTime) {
                loginExpired = false;
            }
        }

        if (mPrefsUtils.getRememberUser() && !loginExpired) {
            Login login = mPrefsUtils.getLogin();
            // The app's versionName is sent with the check; if the lookup fails, the login goes
            // out without it.
            try {
                login.appVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }

            // The result arrives through onDone while onCreate carries on, so the navigation below
            // is decided from the preferences as they stand before the check answers.
            new UserCheck(new UserCheck.Result() {
                @Override
                public void onDone(Login login) {
                    // On a failed check carrying the one description matched here, both stored
                    // logins are cleared; in every case the returned login, with its token, is
                    // then saved.
                    if (login.isSuccess == 0) {
                        if (login.mDesc.equals("מייל או סיסמא שגויים")){
                            mPrefsUtils.clearFbLogin();
                            mPrefsUtils.clearNormalLogin();
                        }
                    }
                    DEBUG.e("NEW TOKEN: " + login.mToken);
                    mPrefsUtils.setLogin(login);
                }
            }, this, mPrefsUtils).execute(login);

        } else {
            // When the user is not remembered or the login has expired, both stored logins are
            // wiped.
            mPrefsUtils.clearFbLogin();
            mPrefsUtils.clearNormalLogin();
        }

        BooksApp app = BooksApp.getInstance();
        Intent i = getIntent();
        // Without a launch intent nothing is scheduled and the splash stays on screen.
        if (i == null) {
            return;
        }

        if (i.hasExtra("cameFromPushNotification")) {
            boolean cameFromNotification = getIntent().getBooleanExtra("cameFromPushNotification", false);
            if (cameFromNotification) {
                // Resets the extra on this intent so any later read of it sees false.
                i.putExtra("cameFromPushNotification", false);
                DEBUG.e("came from push notification");
                handleNotificationIntent(i);
                // An opened link has finished the splash; no next screen follows.
                if (isFinishing()) {
                    return;
                }
            }
        }

        // With a book playing, the choice of screen waits for the server's using status;
        // errorRunnable fires if no answer comes within 15 s.
        if (app.getPlayingBook() != null) {
            String bookId = app.getPlayingBook().mProductId;
            String userId = mPrefsUtils.getUserId();
            getBookUsingStatus(userId, bookId);

            mHandler = new Handler();
            mHandler.postDelayed(errorRunnable, MAX_SPLASH_DURATION);
        } else {
            // -1 means no status is known; of the status values, only 1 changes resumeOnCreate's
            // decision.
            resumeOnCreate(-1);
        }
    }

    /**
     * Copies what the notification asked for onto BooksApp fields that later screens read. An
     * OpenLink opens its url and finishes the task's activities, yet the remaining extras are
     * still checked. After that only the first match applies, in this order: category, book id,
     * version update, subscription end.
     */
    private void handleNotificationIntent(Intent i) {

        if (i.getBooleanExtra("OpenLink",false)) {
            String openLink = i.getStringExtra("url_to_open");
            DEBUG.d("stage 3 -> getStringExtra -> " + openLink);
            openWebPage(openLink);
            finishAffinity();
        }
        String bookId = i.getStringExtra("bookId");
        if (i.getBooleanExtra("Category",false))
            {
            BooksApp.getInstance().openCategoryNum = i.getStringExtra("category");
            DEBUG.e("handleNotificationIntent get category header = "+i.getStringExtra("category_header"));
            BooksApp.getInstance().openCategoryHeader = i.getStringExtra("category_header");
            BooksApp.getInstance().shouldOpenCategory = true;

        } else if (bookId != null) {
            BooksApp.getInstance().bookId = bookId;

        } else if (i.getBooleanExtra("shouldUpdateVersion",false)) {
            DEBUG.e("came from push notification -> shouldUpdateVersion");
            BooksApp.getInstance().shouldUpdateVersion = true;
        } else if (i.getBooleanExtra("SubscriptionEnd",false)) {
            DEBUG.e("came from push notification -> SubscriptionEnd");
            BooksApp.getInstance().subscriptionEnd = true;
        }
    }

    private void openWebPage(String url) {
        Uri webpage = Uri.parse(url);
        Intent intent = new Intent(Intent.ACTION_VIEW, webpage);
        startActivity(intent);
    }

    /**
     * Chooses mNextActivity and schedules the launch. usingStatus is the server's value for the
     * playing book, or -1 when none was fetched. Offline with a remembered user, the choice rests
     * on local data only; otherwise it walks the online cases from the strictest to the loosest.
     */
    private void resumeOnCreate(int usingStatus) {

        if (mPrefsUtils == null) {
            mPrefsUtils = new PrefsUtils(this);
        }

        BooksApp app = BooksApp.getInstance();
        boolean resumeAllowed = false;
        boolean isOnPlayer;

        // Compares the stored name of the last top activity; a null value gives false.
        isOnPlayer =  "PlayerActivity".equals(mPrefsUtils.getActivityOnTop());

        boolean hasPlayingBook = false; // there is a playing book
        if (app.getPlayingBook() != null) {
            hasPlayingBook = true;
            if(isOnPlayer) {
                resumeAllowed = true;
            }
        }

        // After this, resumeAllowed is true whenever a book is playing or the player was on top,
        // whatever the lines above set.
        if (!isOnPlayer && !hasPlayingBook) {
            resumeAllowed = false;
        } else {
            resumeAllowed = true;
        }

        // A borrowed book whose borrow has expired is not resumed.
        if(app.getPlayingBook() != null)
        {
            if(app.getPlayingBook().isBorrow && !app.getPlayingBook().checkIfBorrowBookValid()){
                resumeAllowed=false;
            }
        }

        // Status 1 blocks resume unless the playing book is bought; status 1 on an unbought book,
        // for example, sends the user to another screen.
        if (usingStatus == 1 && app.getPlayingBook().isBought() == false) {
           resumeAllowed = false;
        }

        mHandler = new Handler();
        // Offline handling applies only to remembered users; everyone else falls through to the
        // online checks.
        if (!Const.isOnline(this) && mPrefsUtils.getRememberUser()) {
            DEBUG.d("offline mode -> entrance point");
            Runnable runnable = startNextActivity;

            ArrayList<Book> dbDetails = myDbAdapter.getData();

            // With no books in local storage or in the database there is nothing to open, so
            // errorRunnable runs with the empty-list message.
            if (OfflineUtils.getLocalBooks().mBooksList.isEmpty() && dbDetails.isEmpty()) {
                runnable = errorRunnable;
                isBookListEmpty = true;

            } else {

                // True when the book needn't be bought, or must be bought and is either bought or
                // free.
                boolean bookMustBuyOrFree = false;
                if (app.getPlayingBook() != null) {
                    if (app.getPlayingBook().mBookMustBuy) {
                        if (app.getPlayingBook().isBought() || app.getPlayingBook().isBookFree()) {
                            bookMustBuyOrFree = true;
                        }
                    } else {
                        bookMustBuyOrFree = true;
                    }
                }

                // Offline, the player opens when resume is allowed and the book last read isn't an
                // e-book, as in the online checks below.
                if (app.getPlayingBook() != null && resumeAllowed && bookMustBuyOrFree && !app.getPlayingBook().mIsLastEbookExists) {
                    DEBUG.i("splash -> player activity 1");
                    mNextActivity = PlayerActivity.class;
                } else {
                    DEBUG.i("splash -> book list activity");
                    mNextActivity = BookListActivity.class;
                }
            }

            // Posted rather than run directly, so the launch happens after onCreate returns;
            // startNextActivity then waits out the minimum duration.
            mHandler.post(runnable);
            return;
        }

        boolean bookMustBuyOrFree = false;
        if (app.getPlayingBook() != null) {
            if (app.getPlayingBook().mBookMustBuy) {
                if (app.getPlayingBook().isBought() || app.getPlayingBook().isBookFree()) {
                    bookMustBuyOrFree = true;
                }
            } else {
                bookMustBuyOrFree = true;
            }
        }

        // First online case: the user is remembered and logged in, a playing book is stored,
        // resume is allowed, the book is accessible, and the last item read is not an e-book.
        if (mPrefsUtils.getRememberUser() && resumeAllowed&& mPrefsUtils.isPlayingBookExists() && mPrefsUtils.isLogged() &&
                app.getPlayingBook() != null && bookMustBuyOrFree && !app.getPlayingBook().mIsLastEbookExists) {
            DEBUG.i("splash -> player activity 2");
            mNextActivity = PlayerActivity.class;
            mHandler.post(startNextActivity);
            return;
        } else {
            // Looser case without the login or purchase checks: a remembered user resumes a
            // non-e-book straight into the player.
            if (app.getPlayingBook() != null && resumeAllowed && mPrefsUtils.getRememberUser() && (
                    !app.getPlayingBook().mIsLastEbookExists)) {
                DEBUG.i("splash -> player activity 3");
                mNextActivity = PlayerActivity.class;
                mHandler.post(startNextActivity);
                return;
            } else if (app.getPlayingBook() != null && app.getPlayingBook().mIsLastEbookExists &&
                    mPrefsUtils.isLogged()) {
                DEBUG.i("splash -> book details activity");
                mNextActivity = BookDetailsActivity.class;
                mHandler.post(startNextActivity);
                return;
            } else {
                // Remembered users go to the shop and others to the main screen; either way
                // GetTopTen fetches the special subscription first and then posts
                // startNextActivity itself.
                if (mPrefsUtils.getRememberUser()) {
                    DEBUG.i("splash -> shop main activity");
                    mNextActivity = ShopMainActivity.class;
                    new GetTopTen(mPrefsUtils.getDeviceUUID()).start();
                } else {
                    DEBUG.i("splash -> main activity");
                    mNextActivity = MainActivity.class;
                    new GetTopTen(mPrefsUtils.getDeviceUUID()).start();
                }
            }
        }
        // Only the GetTopTen branch gets here; if that thread has not launched the next screen
        // within 15 s, the error dialog shows.
        mHandler.postDelayed(errorRunnable, MAX_SPLASH_DURATION);
    }

    /**
     * Requests the server's info for the book. The callback cancels the timeout set in onCreate,
     * then passes the parsed status to resumeOnCreate, or -1 when no book came back.
     */
    private void getBookUsingStatus(String userId, String bookId) {
        GetBookUsingStatus getUserStatus = new GetBookUsingStatus(new GetBookUsingStatus.AsyncResponse() {
            @Override
            public void processFinish(Book book) {

                mHandler.removeCallbacks(errorRunnable);
                if (book == null) {
                    resumeOnCreate(-1);
                } else {
                    String status = book.mBookUsingStatus;
                    DEBUG.d("niso using status = " + status);
                    // A missing or non-numeric status counts as 0.
                    resumeOnCreate(NumberUtils.getIntegerNumber(status));
                }
            }
        });

        // Kept so errorRunnable can cancel the request on timeout.
        getBookUsingStatusBoTask = getUserStatus;
        getUserStatus.execute("/BookGetBookInfo.aspx?userid=" + userId + "&bookid=" + bookId);

    }

    private GetBookUsingStatus getBookUsingStatusBoTask;

    /**
     * Launches mNextActivity once MIN_SPLASH_DURATION has passed, re-posting itself until then.
     * For the player it builds a back stack of shop, book details, then player, so Back walks
     * through them; other targets start alone. Each launch finishes the splash.
     */
    private Runnable startNextActivity = new Runnable() {
        @Override
        public void run() {
            DEBUG.e("startNextActivity");
            // For example, run at mStartTime+1200 ms: remainingTime = 3000 - 1200 = 1800, so it
            // re-posts itself after 1850 ms.
            long remainingTime = mStartTime + MIN_SPLASH_DURATION - System.currentTimeMillis();
            if (remainingTime <= 0) {
                Intent i = new Intent(SplashActivity.this, mNextActivity);
                String className = mNextActivity.getSimpleName();
                if (className.equals("BookListActivity")) {
                    DEBUG.e("startNextActivity0 class name = " + className);
                    // Tells the list screen to show the user's own books.
                    i.putExtra("list_ype", Const.ListType.MY_BOOKS);
                } else if (className.equals("BookDetailsActivity")) {
                    DEBUG.e("startNextActivity1 class name = " + className);
                    OfflineBook nextBook = BooksApp.getInstance().getPlayingBook();
                    String bookId = nextBook.mProductId;
                    DEBUG.e("startNextActivity2 with book id = " + bookId);
                    i.putExtra("book_id", bookId);
                } else if (className.equals("PlayerActivity")){
                    DEBUG.e("startNextActivity3 class name = " + className);
                    OfflineBook nextBook = BooksApp.getInstance().getPlayingBook();
                    OfflineBook storedBook = null;
                    if (nextBook != null) {
                        // Prefers the stored offline copy with the same id when one exists,
                        // falling back to the in-memory playing book.
                        storedBook = OfflineUtils.getBookFromId(nextBook.mProductId);
                    }
                    if (storedBook != null) {
                        nextBook = storedBook;
                    }
                    i.putExtra("book", nextBook);
                    i.putExtra("play_auto", true);
                    i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

                    try {
                        try {
                            // Stack order: the shop at the bottom, then the book's details, then
                            // the player on top.
                            TaskStackBuilder taskStackBuilder = TaskStackBuilder.create(SplashActivity.this);
                            taskStackBuilder.addNextIntent(
                                    new Intent(SplashActivity.this, ShopMainActivity.class)
                                            .addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
                            );
                            taskStackBuilder.addNextIntent(
                                    new Intent(SplashActivity.this, BookDetailsActivity.class)
                                            .putExtra("book_id", (nextBook != null) ? nextBook.mProductId : null)
                                            .addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
                            );
                            taskStackBuilder.addNextIntent(i);
                            taskStackBuilder.startActivities();
                            finish();
                            return;
                        } catch (Exception e) {
                            // If starting the stack throws, the same three intents are sent
                            // through a PendingIntent; from Android 12 (S) on, a mutability flag
                            // is required, so FLAG_IMMUTABLE is used there and FLAG_ONE_SHOT
                            // before it.
                            e.printStackTrace();
                            // fall back to launching the same stack through a pending intent
                            Intent[] tmpIntents = new Intent[]{
                                    new Intent(SplashActivity.this, ShopMainActivity.class)
                                    .addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT),
                                    new Intent(SplashActivity.this, BookDetailsActivity.class)
                                            .putExtra("book_id", nextBook.mProductId)
                                            .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                                    i
                            };

                            PendingIntent pendingIntent =
                                    (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) ?
                                            PendingIntent.getActivities(SplashActivity.this, 0, tmpIntents, PendingIntent.FLAG_IMMUTABLE)
                                            : PendingIntent.getActivities(SplashActivity.this, 0, tmpIntents, PendingIntent.FLAG_ONE_SHOT);
                            pendingIntent.send();
                            finish();
                            return;
                        }
                    } catch (Throwable e) {
                    }
                    return;
                }

                startActivity(i);
                DEBUG.e("startNextActivity from splash2");
                finish();
            } else {
                // The extra 50 ms makes the next run land past the minimum, so it launches instead
                // of re-posting again.
                mHandler.postDelayed(startNextActivity, remainingTime + 50);
            }
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops every pending runnable, including the timeout and any startNextActivity re-post,
        // so none of them runs after the activity is destroyed.
        if (mHandler != null) {
            mHandler.removeCallbacksAndMessages(null);
        }
    }

    @Override
    public void onBackPressed() {
        // Do nothing
    }

    /**
     * Shows the error dialog after a timeout or a failure; closing or cancelling it finishes the
     * splash. First it cancels any running status request and removes itself from the queue.
     */
    private Runnable errorRunnable = new Runnable() {

        @Override
        public void run() {
            if (getBookUsingStatusBoTask != null) {
                getBookUsingStatusBoTask.cancel(true);
            }

            mHandler.removeCallbacks(this);
            // Online gives the server-error message and offline the splash-error message; the
            // empty-list case overrides both.
            int errorText = Const.isOnline(SplashActivity.this) ? R.string.dialog_server_error_message : R.string.dialog_splash_error_message;
            if (isBookListEmpty) {
                isBookListEmpty = false;
                errorText = R.string.dialog_splash_book_list_empty_error_message;
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(SplashActivity.this)
                    .setTitle(R.string.dialog_error_title)
                    .setMessage(errorText)
                    .setNeutralButton(R.string.dialog_close, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            SplashActivity.this.finish();
                        }
                    });
            // show can throw when the activity's window is gone; the exception is only logged.
            try {
                builder.create().show();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Background thread that fetches the special subscription for this device and stores it on
     * BooksApp, then posts startNextActivity to the UI thread. Any exception posts errorRunnable
     * instead.
     */
    private class GetTopTen extends Thread {

        private String deviceUuid;

        private GetTopTen(String deviceUUID)
        {
            this.deviceUuid = deviceUUID;
        }
        @Override
        public void run() {
            try {
                SpecialSubscriptionTask task = new SpecialSubscriptionTask(deviceUuid);
                BooksApp.getInstance().setSpecialSubscription((SpecialSubscription) task.getResult(SplashActivity.this));
                runOnUiThread(startNextActivity);
            } catch (Exception e) {
                e.printStackTrace();
                runOnUiThread(errorRunnable);
            }
        }
    }
}
