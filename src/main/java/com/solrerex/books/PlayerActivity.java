/*
 * Runs the audiobook player screen: it starts and binds PlayerService, which owns the MediaPlayer,
 * and mirrors its state into a chapter seek bar, a whole-book seek bar, time labels, a chapter
 * drawer and a sleep-timer label. Control goes from onResume or onNewIntent through initService,
 * which starts and binds after a delay, to onServiceConnected, which calls startListeners and then
 * initPlayer. initPlayer picks the book and starting chapter, and it may block playback with a
 * dialog. Service callbacks such as onMpPrepared, onElapsedTimeTick, onMpInfo and
 * onMpBufferingUpdate then refresh the views. A book position is found by adding the durations of
 * the chapters in mChapters that come before the playing one to the position in the current
 * chapter. The same screen also offers a speed picker, sharing, full-book downloads and a
 * landing-page web view.
 */
package com.solrerex.books;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.Html;
import android.text.Spanned;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.solrerex.books.adapters.ChaptersAdapter;
import com.solrerex.books.adapters.PlayingSpeedAdapter;
import com.solrerex.books.adapters.ShareAdapter;
import com.solrerex.books.lazylist.ImageLoader;
import com.solrerex.books.models.AccountManager;
import com.solrerex.books.models.Bookmark;
import com.solrerex.books.models.Chapter;
import com.solrerex.books.models.ChapterList;
import com.solrerex.books.models.OfflineBook;
import com.solrerex.books.network.CheckDownloadsTask;
import com.solrerex.books.network.GetChaptersTask;
import com.solrerex.books.network.GetLastPlaceinBookTask;
import com.solrerex.books.network.ServerException;
import com.solrerex.books.parsers.ChapterParser;
import com.solrerex.books.player.PlayerService;
import com.solrerex.books.services.DownloadService;
import com.solrerex.books.utils.AnalyticsUtils;
import com.solrerex.books.utils.BooksApp;
import com.solrerex.books.utils.Const;
import com.solrerex.books.utils.DEBUG;
import com.solrerex.books.utils.OfflineUtils;
import com.solrerex.books.utils.ViewUtils;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * The service calls back into this activity through the listener interfaces implemented here.
 * startListeners attaches all of them and stopListeners detaches them, so callbacks only arrive
 * between onServiceConnected or onResume and the next onPause.
 */
public class PlayerActivity extends BaseActivity implements View.OnTouchListener, PlayerService.OnMpCompletionListener, PlayerService.OnMpPreparedListener,
        PlayerService.OnMpInfoListener, PlayerService.OnMpBufferingUpdateListener, View.OnLongClickListener, PlayerService.OnTimerFinishedListener, PlayerService.OnElapsedTimeListener,
        SeekBar.OnSeekBarChangeListener, PlayerService.CurrentChapterDownloadListener {

    public static final String TAG = "Gal";

    /**
     * These codes share one switch in onMpInfo with MediaPlayer.MEDIA_INFO_BUFFERING_START and
     * MEDIA_INFO_BUFFERING_END. They are negative so that no case label can equal those positive
     * platform constants.
     */
    public static final int INFO_ERROR = -1;
    public static final int INFO_FATAL_ERROR = -2;
    public static final int INFO_PLAY = -3;
    public static final int INFO_PAUSE = -4;
    public static final int INFO_FINISH = -5;
    public static final int INFO_FATAL_ERROR_2 = -6;
    public static final int INFO_FATAL_ERROR_NO_BOOK = -7;
    public static final int CHAPTER_UNAVAILABLE = -8;

    /**
     * The jump length, in milliseconds, is used both by the 30-second rewind and by the
     * skip-forward button.
     */
    private static final int REPLAY_TIME = 1000 * 30;

    /**
     * These sizes are passed to TextView.setTextSize(float), which reads them as scaled pixels.
     * onMpPrepared chooses among them by layout tag and screen density.
     */
    public static final float CHAPTER_SIZE_LARGE = 24;
    public static final float CHAPTER_SIZE_XHDPI = 16;
    public static final float CHAPTER_SIZE_HDPI = 13;

    private PlayerService mService;
    private SeekBar mSeekbarPlayer;
    private SeekBar mSeekbarPlayerBook;
    private ImageView mPlayPause;
    private ImageView mForward;
    private ImageView mBack;
    private ImageView mSkip;
    private ImageView mThirtySec;
    private OfflineBook mBook;
    private Chapter mChapterInfo;
    private TextView mChapterName;
    private TextView mTotalTime;
    private TextView mTotalTimeBook;
    private TextView mElapsedTime;
    private TextView mElapsedTimeBook;
    private View mBuyManui;
    /**
     * The list is ordered. Every book-position sum walks it from the start up to the playing
     * chapter. onMpPrepared and GetChapters.onPostExecute reassign this field to the adapter's own
     * list, so after that both refer to the same object.
     */
    private List<Chapter> mChapters = new ArrayList<Chapter>();
    /**
     * This is true while the user drags the chapter bar. It stops onElapsedTimeTick from moving
     * the bars under the user's finger.
     */
    private boolean mIsSeeking;
    private TextView mSleepTimer;
    /**
     * This is the index into the timer_spinner array, pre-checked when the sleep dialog opens. The
     * value 0 means no timer, and onMpPrepared and onResume reset the end-of-chapter index 5 back
     * to 0 once that mode is no longer active.
     */
    private int mSelectedTimer;
    private ImageView mBookCover;
    private TextView mDetailTitle;
    private TextView mDetailWriter;
    private TextView mDetailYear;
    private TextView mDetailLength;
    private TextView mDetailNarrator;
    private TextView mDetailGenre;
    private ChaptersAdapter mChaptersAdapter;
    private DrawerLayout mDrawerLayout;
    private DownloadBookRunnable mDownloadRunnable;
    /**
     * When true, the book elapsed label shows the time remaining, as total minus elapsed with a
     * leading minus sign. The toggle only takes effect on the next refresh of that label.
     */
    private boolean mIsReverseTime;
    private float density;
    /**
     * Holds the tag of the root layout, which differs between layout variants. onMpPrepared
     * compares it with "larg_layout" to choose the chapter title size.
     */
    private String mLayoutTag;

    /**
     * Keeps the last message string passed to onMpInfo.
     */
    public String whatStrGlobal = "";

    /**
     * These are values for ImageView.setImageAlpha, whose range is 0 to 255. Disabled buttons are
     * drawn at about half opacity.
     */
    public static final int ALPHA_DISABLED = 127;
    public static final int ALPHA_ENABLED = 255;

    /**
     * PREFERED_SPEED is the key and SPEED_PREFS the preference file that hold the last chosen
     * playback speed across launches. onResume reads them and setChosenSpeed writes them.
     */
    public static final String PREFERED_SPEED = "preferedSpeed";
    private static final String FB_PACKAGE = "com.facebook.katana";
    public static final String SPEED_PREFS = "SpeedPrefs";


    private WebView mWebView;
    private ConstraintLayout mWebViewLayout;
    private ImageView mCloseLandingPage;



    /**
     * Wrapped in a Runnable so that error paths in onMpInfo and onResume can trigger the retry
     * dialog through one shared entry point.
     */
    public Runnable fatalErrorRunnable = new Runnable() {
        @Override
        public void run() {
            onFatalError();
        }
    };

    /**
     * The handler is created on the main thread with that thread's looper, so handleMessage can
     * touch views. The message content is ignored. It adds the durations of the chapters before
     * the playing one, then the service's current position. If no chapter matches, it adds all
     * durations. For example, with chapters "10:00" and "05:00" and the second one at 90,000 ms,
     * the total is 600,000 + 90,000 = 690,000 ms, which is shown as "11:30".
     */
    Handler layoutHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            int elapse = 0;
            for (int i = 0; i < mChapters.size()
                    && !mChapters.get(i).equals(
                            PlayerActivity.this.mService.getPlayingChapter()); ++i) {
                elapse += getTimeMillis(mChapters.get(i).duration);
            }

            if (mService != null) {
                elapse += mService.getPlayerPosition();
            }

            String str = getTimeString(elapse);

            if (mElapsedTimeBook != null) {
                mElapsedTimeBook.setText(str);
            }

        }
    };

    /**
     * Runs as mPostExecute after GetLastPlaceinBookTask. It only acts when mBaseModel holds a
     * Bookmark. On success it resumes at the saved chapter and offset. On failure it brings
     * MainActivity to the front and closes the player.
     */
    private Runnable getLastPlace = new Runnable() {
        public void run() {

            if (!(mBaseModel instanceof Bookmark)) {
                return;
            }

            Bookmark result = (Bookmark) mBaseModel;

            if (result.mIsSuccess) {
                setNewChapter(result.chapterId, result.timeSpan);

            } else {
                startActivity(new Intent(PlayerActivity.this, MainActivity.class).setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
                finish();
            }
        }
    };

    /**
     * Runs after CheckDownloadsTask. On success it continues with isNew false, which skips the
     * server check and goes straight to the network-type check and the download. Showing the
     * refusal dialog can throw IllegalStateException if the window is no longer valid, so that
     * exception is caught.
     */
    private Runnable checkDownloadsRunnable = new Runnable() {
        public void run() {
            if (mBaseModel.mIsSuccess) {
                canDownloadCheck(false);
            } else {
                try {
                    new AlertDialog.Builder(PlayerActivity.this).setTitle(R.string.dialog_error_title)
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .setMessage(R.string.dialog_dl_not_allowed)
                            .setNeutralButton(R.string.dialog_close, null).create().show();
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                }

            }

        }

    };

    /**
     * Listeners are attached before initPlayer so that service callbacks fired by the playChapter
     * calls inside initPlayer reach this activity.
     */
    ServiceConnection connection = new ServiceConnection() {

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mService = null;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            mService = ((PlayerService.ServiceBinder) binder).getService();
            startListeners();
            initPlayer();
        }
    };

    /**
     * Registered in onStart and unregistered in onStop, so it only updates the drawer while the
     * screen is visible. Intents without download_state default to -1, which matches no case and
     * is ignored.
     */
    private BroadcastReceiver mActivityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            if (mChaptersAdapter == null) {
                return;
            }

            int state = intent.getIntExtra("download_state", -1);

            switch (state) {
                case Const.DOWNLOAD_CHAPTER: {
                    String chapterId = intent.getStringExtra("chapter_id");
                    String bookId = intent.getStringExtra("book_id");
                    mChaptersAdapter.onChapterDownloaded(bookId, chapterId);
                }
                    break;

                case Const.DOWNLOADING_CHAPTER: {
                    String chapterId = intent.getStringExtra("chapter_id");
                    String bookId = intent.getStringExtra("book_id");
                    mChaptersAdapter.onChapterDownloading(bookId, chapterId);
                }
                    break;
            }
        }
    };
    /**
     * The speed button exists only on layouts that include it. onResume looks it up and hides it
     * on systems older than API 23.
     */
    private TextView changeSpeedBtn;
    /**
     * This is the speed multiplier. onResume resets it to 1 and then replaces it with the stored
     * preference if one exists.
     */
    private float playingSpeed = 1;
    private SharedPreferences preferences;
    /**
     * The picker marks the current speed by string comparison with String.valueOf(playingSpeed).
     * These strings therefore have to match what Float.toString produces: 1f gives "1.0" and 0.85f
     * gives "0.85", so both are marked correctly.
     */
    private String[] speeds = {"0.5", "0.7", "0.8", "0.85", "0.9", "1.0", "1.1", "1.2", "1.3", "1.4", "1.5", "1.75", "2.0"};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Called before anything else so that later failures in this activity are logged.
        addExceptionsLogs(getApplicationContext());

        if (getIntent().getBooleanExtra("EXIT", false)) {
            finish();
        }

        // Used later to choose the chapter title text size in onMpPrepared.
        density = getResources().getDisplayMetrics().density;

        setContentView(R.layout.activity_player);
        // The root view must carry a tag. Calling toString on a missing tag would throw here.
        mLayoutTag = findViewById(R.id.activity_player_layout).getTag().toString();

        if (getIntent().getBooleanExtra("free_book", false)) {
            AnalyticsUtils.trackScreen("icast/android/firstpage/hearingfreebook");
        }
        mSelectedTimer = 0;

        mWebViewLayout = findViewById(R.id.landing_page_layout);
        mWebView = findViewById(R.id.landing_page_web_view);
        // mBook is still null at this point, so getChapterList sends no request. Chapters are
        // actually loaded at the end of initPlayer.
        getChapterList();
        initMenu(R.drawable.footer_book_action);
    }


    /**
     * Changing speed requires API 23 (M). On older systems no click handler is attached.
     * onMpPrepared calls this after every chapter load, and each call replaces the previous
     * listener.
     */
    private void setPlayingSpeed() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            changeSpeedBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    changeSpeed();
                }
            });
        }
    }

    /**
     * Rebuilds the option list on every opening so that exactly the entry equal to the current
     * speed string is marked as chosen. The list is a field because the item-click handler in
     * createMultipleOptionsDialog reads values from it by position.
     */
    private void changeSpeed() {

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            showSimpleDialog(R.string.dialog_not_supported);
            return;
        }

        if (mService == null) {
            return;
        }

        String currentSpeedText = String.valueOf(playingSpeed);

        if (playingSpeedViewArrayList == null) {
            playingSpeedViewArrayList = new ArrayList<>();
        }

        if (!playingSpeedViewArrayList.isEmpty()) {
            playingSpeedViewArrayList.clear();
        }

        for (String speed : speeds) {
            playingSpeedViewArrayList.add(new PlayingSpeedView(speed.equals(currentSpeedText), speed));
        }
        showSpeedsDialog(currentSpeedText);
    }

    private void showSpeedsDialog(String currentSpeedText) {
        // The dialog takes half of the screen width and 70% of its height.
        createMultipleOptionsDialog(true, playingSpeedViewArrayList, getString(R.string.readingSpeed), 0.5d, 0.7d, new MutlipleChoiseDialogListener() {
            @Override
            public void onValueChosen(String value, int whichWasChosen) {
                setChosenSpeed(value, currentSpeedText);
            }

            @Override
            public void onDialogDismiss() {

            }
        }).show();
    }

    /**
     * Choosing the speed that is already active does nothing. The new speed is stored and shown
     * only after the service accepts it. If setSpeed throws, the error text is shown and
     * playingSpeed and the preference keep their old values. The second argument passed to
     * setSpeed is true when the player is not currently playing.
     */
    private void setChosenSpeed(String value, String currentSpeedText) {
        if (currentSpeedText.equals(value)) {
            return;
        }

        if (mService != null) {

            float chosenSpeed = Float.parseFloat(value);
            try {
                mService.setSpeed(chosenSpeed, !mService.getMediaPlayer().isPlaying());
            } catch (Exception e) {
                e.printStackTrace();
                showSimpleDialog(R.string.sadly_not_supported_now, new String[]{e.getMessage()});
                return;

            }

            playingSpeed = chosenSpeed;

            setSpeedTextToBtn(value);
            // commit() writes synchronously on the main thread, so the preference is saved before
            // this method returns.
            preferences.edit().putFloat(PREFERED_SPEED, playingSpeed).commit();
        }
    }

    private void setSpeedTextToBtn(String value) {

        if (changeSpeedBtn == null) {
            return;
        }
        // Shows "1" instead of "1.0" for normal speed. Every other value is shown as its speed
        // string.
        String text = getString(R.string.playingSpeed, "1.0".equals(value) ? "1" : value);
        changeSpeedBtn.setText(text);
        ViewUtils.setUnderLineText(changeSpeedBtn, text);
    }


    /**
     * This is one row of the speed picker. It holds the speed string and whether it is the current
     * speed.
     */
    public class PlayingSpeedView {
        private boolean isChosen;
        private String value;

        public boolean isChosen() {
            return isChosen;
        }

        public void setChosen(boolean chosen) {
            isChosen = chosen;
        }

        public String getValue() {
            return value;
        }

        public void setValue(String value) {
            this.value = value;
        }

        public PlayingSpeedView(boolean isChosen, String value) {
            this.isChosen = isChosen;
            this.value = value;
        }

        /**
         * Two rows are equal when their speed strings match. The chosen flag is ignored.
         */
        @Override
        public boolean equals(Object obj) {
            if (!(obj instanceof PlayingSpeedView)) {
                return false;
            }
            return ((PlayingSpeedView) obj).getValue().equals(getValue());
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    private Handler resumingHandler;

    /**
     * The handler is created once and reused. Start and bind run after 1200 ms, and are skipped if
     * the activity has gone to the background by then. Starting the service as well as binding it
     * keeps it running after unbindService in onDestroy. On API 26 (O) and later,
     * startForegroundService is required to start a service from this context, and the service
     * must then promote itself to the foreground.
     */
    private void initService() {
        DEBUG.d("init service");
        try {
            final Intent serviceIntent = new Intent(this, PlayerService.class);

            if (resumingHandler == null) {
                resumingHandler = new Handler();
            }
            resumingHandler.postDelayed(new Runnable() {
                @Override
                public void run() {

                    if (isInBackaground) {
                        return;
                    }

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        startForegroundService(serviceIntent);
                    } else {
                        startService(serviceIntent);
                    }

                    bindService(serviceIntent, connection, Context.BIND_AUTO_CREATE);
                }
            }, 1200);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent so that initPlayer and the analytics check read the new
        // extras rather than the ones from the first launch.
        setIntent(intent);

        if (getIntent().getBooleanExtra("free_book", false)) {
            AnalyticsUtils.trackScreen("icast/android/firstpage/hearingfreebook");
        }

        // If the service is not bound yet, the whole connect sequence runs, which ends in
        // initPlayer. If it is already bound, the new book or chapter is applied straight away.
        if (mService == null) {
            initService();
        } else {
            initPlayer();
        }

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /**
     * Set in onPause and cleared in onResume. While it is true, onBackPressed ignores the back key
     * and onFatalError shows no dialog.
     */
    private boolean mIsPaused;

    @Override
    protected void onPause() {
        super.onPause();
        if (mService != null) {
            // Detaching the listeners keeps service callbacks from updating views of an activity
            // that is not in the foreground. onResume attaches them again.
            stopListeners();
        }
        mIsPaused = true;

        if (mDrawerLayout != null) {
            mDrawerLayout.closeDrawer(Gravity.RIGHT);
        }
    }

    @Override
    protected void onDestroy() {
        // Unbinds only when the connection delivered a service. Unbinding an unbound connection
        // would throw.
        if (mService != null) {
            unbindService(connection);
        }
        super.onDestroy();
    }

    public void onBackPressed() {
        DEBUG.e("onBackPressed in player activity - mIsPaused = " + mIsPaused);
        // The back key closes an open chapter drawer first. It leaves the screen only on a later
        // press, and only while the activity is not paused.
        if (mDrawerLayout != null && mDrawerLayout.isDrawerOpen(Gravity.RIGHT)) {
            mDrawerLayout.closeDrawer(Gravity.RIGHT);
        } else if (!mIsPaused) {
            super.onBackPressed();
        }
    }

    @Override
    protected void onStop() {
        DEBUG.e("onStop player activity");
        super.onStop();

        try {
            // onStart registers this receiver, but the call can throw, for example if the receiver
            // was never registered. The exception is caught so that onStop always completes.
            unregisterReceiver(mActivityReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        IntentFilter filter = new IntentFilter("com.solrerex.books.DOWNLOAD_STATE");

        // On API 33 (TIRAMISU) and later, registering a receiver for a non-system broadcast must
        // state whether it is exported.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(mActivityReceiver, filter, RECEIVER_EXPORTED);
        } else {
            registerReceiver(mActivityReceiver, filter);
        }

        // Download broadcasts sent while the screen was stopped were not received, so the
        // downloaded marks are refreshed from their source on every start.
        if (mChaptersAdapter != null) {
            mChaptersAdapter.updateDownloaded();
        }

    }

    /**
     * Called on each service connection and on each new intent once bound, so it runs more than
     * once per activity. It returns early, after showing a blocking dialog, when the book cannot
     * be played under the current account.
     */
    private void initPlayer() {

        boolean isSubscribed = AccountManager.getInstance().getAccount()
                .isSubscribed();
        // Views are created lazily on the first call because initViews reads
        // mService.countDownSleepTimer, which needs a bound service.
        if (mBuyManui == null) {
            initViews();
        }

        if (!isSubscribed) {
            mBuyManui.setVisibility(View.VISIBLE);
        } else {
            mBuyManui.setVisibility(View.GONE);
        }

        OfflineBook book = null;
        boolean isNewBook = false;

        // The intent's book counts as new when the service has no book, has no playing chapter, or
        // plays a book with a different product id. Otherwise the service's current session is
        // reused.
        if (getIntent().hasExtra("book")) {
            book = (OfflineBook) getIntent().getExtras().get("book");
            if (book != null && (mService.getPlayingBook() == null || mService.getPlayingChapter() == null
                    || !mService.getPlayingBook().mProductId.equals(book.mProductId))) {
                isNewBook = true;
            }
        } else {
            book = mService.getPlayingBook();
        }

        // if book is null
        if (book == null) {
            DEBUG.e("book is null");
            onMpInfo(INFO_FATAL_ERROR_NO_BOOK, getString(R.string.error_on_book_load));
            return;
        }


        // The service is told to pause before the next chapter for accounts without a
        // subscription. That covers borrowed books whose borrow has expired and any book that is
        // not borrowed. For borrowed books, a valid borrow or a subscription leaves the flag
        // untouched.
        if (book.isBorrow) {
            if (!book.checkIfBorrowBookValid()) {
                if (!isSubscribed) {
                    mService.setPauseNextChapter(true);
                }
            }
        } else {
            if (!isSubscribed) {
                mService.setPauseNextChapter(true);
            }
        }

        // The extra is cleared after use, so a later initPlayer for the same intent, for example
        // after a reconnect, does not apply it again.
        if (getIntent().getBooleanExtra("play_auto", false)) {
            getIntent().putExtra("play_auto", false);
            mService.setPauseNextChapter(true);
        }

        // if request had chapter id
        String chapterId = getIntent().getStringExtra("chapter_id");

        String playingChapter = null;

        // init book
        if (isNewBook) {
            mBook = book;
            mBook.mIsLastEbookExists = false;
            mService.setPlayingBook(mBook);

            setNewBook();
            setChapters();
            mChapterInfo = null;
            setButtonsEnabled(false);

            // The starting chapter is chosen in this order. Online with a chapter_id: play that
            // chapter from 0. Online without one: ask the server for the last place, which is
            // handled by getLastPlace. Offline with a stored bookmark: resume there. Offline
            // without one: fatal error.
            if (Const.isOnline(this)) {
                if (chapterId != null) {
                    setNewChapter(chapterId);
                } else {
                    // chapterId is null
                    mTask = new GetLastPlaceinBookTask(this, mBook.mProductId);
                    mPostExecute = getLastPlace;
                    showProgressDialog(R.string.player_loading);
                    new ExecuteTask(false).start();

                    // The static flag is set on the service class while the last-place request is
                    // still running.
                    PlayerService.isToStartPlaying = true;
                }
            } else if (mBook.bookmark != null) {
                setNewChapter(mBook.bookmark.chapterId, mBook.bookmark.timeSpan);
            } else {
                onMpInfo(INFO_FATAL_ERROR, "no chapter list offline");
            }

            // offer to download the book if it isn't fully downloaded
            if (!book.isListenOnly) {
                checkBookDownloaded(book);
            }
        } else {
            // This is the same book the service is already playing, so the view state is rebuilt
            // from the service's book and chapter.
            mBook = mService.getPlayingBook();

            mBook.mIsLastEbookExists = false;
            mChapterInfo = mService.getPlayingChapter();

            setNewBook();
            setChapters();

            if (mChapterInfo != null) {
                playingChapter = mChapterInfo.chapterId;
            }

            // A different chapter requested by the intent starts fresh. Otherwise onMpPrepared is
            // called directly to fill the views, because the already-prepared chapter will not
            // fire that callback again.
            if (chapterId != null && !chapterId.equals(playingChapter)) {
                setNewChapter(chapterId);
            } else {
                onMpPrepared();
            }
        }

        // A borrowed book whose borrow has expired, with no subscription, is closed and its
        // offline copy deleted. A modal dialog then offers two routes, both of which open book
        // details, the second with book_buy set. isBlockProgress is raised while the dialog is up
        // and lowered when a button finishes the activity.
        if (mBook.isBorrow && !mBook.checkIfBorrowBookValid() && !isSubscribed) {
            hideProgressDialog();

            isBlockProgress = true;
            closePlayer();
            OfflineUtils.deleteBook(book.mProductId);

            AlertDialog.Builder builder = new AlertDialog.Builder(PlayerActivity.this);
            builder.setTitle("תקופת ההשאלה הסתיימה");
            builder.setMessage("ספר זה היה זמין בהשאלה, תקופת ההשאלה הסתיימה והספר אינו זמין יותר להאזנה.");
            builder.setCancelable(false);
            builder.setPositiveButton("חזור לפרטי הספר", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    Intent intent = new Intent(PlayerActivity.this,
                            BookDetailsActivity.class);
                    intent.putExtra("book_id", mBook.mProductId);
                    startActivity(intent);
                    isBlockProgress = false;
                    finish();
                }
            });
            builder.setNeutralButton("רכישת הספר", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Intent intent = new Intent(PlayerActivity.this,
                            BookDetailsActivity.class);
                    intent.putExtra("book_id", mBook.mProductId);
                    intent.putExtra("book_buy", true);
                    startActivity(intent);
                    isBlockProgress = false;
                    finish();
                }

            });
            builder.create().show();
            return;
        }

        // This branch covers a book in the library with no subscription, not bought, not free and
        // with no valid borrow. The player is closed and the user is sent either to the
        // subscription purchase screen or back to book details.
        if (mBook.mInLibrary && !AccountManager.getInstance().getAccount().isSubscribed() && !mBook.isBought() && !mBook.isBookFree() && !mBook.checkIfBorrowBookValid()) {
            hideProgressDialog();

            isBlockProgress = true;
            closePlayer();

            AlertDialog.Builder builder = new AlertDialog.Builder(PlayerActivity.this);
            builder.setMessage("האזנת בעבר לספר זה במסגרת המינוי ויש לחדש את המינוי בכדי להמשיך להאזין. האזנה נעימה, צוות iCast");
            builder.setCancelable(false);
            builder.setPositiveButton("רכישת מינוי", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    Intent intent = new Intent(PlayerActivity.this,
                            BuyManuiActivity.class);
                    startActivity(intent);
                    isBlockProgress = false;
                    finish();
                }
            }).setNegativeButton("בטל", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    Intent intent = new Intent(PlayerActivity.this,
                            BookDetailsActivity.class);
                    intent.putExtra("book_id", mBook.mProductId);
                    intent.putExtra("from_player_activity", true);
                    startActivity(intent);
                    isBlockProgress = false;
                    finish();
                }
            });
            builder.create().show();
            return;
        }

        // A chapter that the service reports as not playable closes the player and opens book
        // details. This branch does not finish the activity.
        if (mChapterInfo != null) {
            if (!mChapterInfo.canPlay) {
                hideProgressDialog();

                isBlockProgress = true;
                closePlayer();

                Intent intent = new Intent(this, BookDetailsActivity.class);
                intent.putExtra("book_id", mBook.mProductId);
                intent.putExtra("from_player_activity", true);
                startActivity(intent);

                isBlockProgress = false;
                return;
            }
        }

        // Loads the chapter list only when mBook is now known and mChapters is still empty.
        getChapterList();

    }

    /**
     * For bought books with a stored chapter map, the local chapters are used. Otherwise mChapters
     * keeps its current contents, which may be empty until GetChapters completes. The adapter
     * receives the list either way.
     */
    private void setChapters() {
        if (mBook.isBought() && mBook.getChaptersMap() != null) {
            mChapters = ChapterList.mapToList(mBook.getChaptersMap());
        }

        mChaptersAdapter.setChapters(mChapters, mBook.mProductId);
    }

    private void checkBookDownloaded(final OfflineBook offlineBook) {
        // No offer is made while any download is running.
        if (BooksApp.getInstance().isDownloading()) {
            return;
        }

        // Books whose status description equals that fixed string are not offered for download. A
        // null description counts as not free.
        boolean isNotFreeStatus = true;
        if (offlineBook.mUsingStatusDesc != null) {
            isNotFreeStatus = !offlineBook.mUsingStatusDesc.equals("ספרים חינם");
        }

        // The dialog appears only for bought books that are not fully downloaded. With no chapter
        // map at all it offers a fresh download. Otherwise it offers to continue one.
        if (offlineBook.isBought() && !offlineBook.isDownloadComplete && isNotFreeStatus) {
            int tempMessageID;

            if (offlineBook.getChaptersMap() == null) {
                tempMessageID = R.string.dialog_message_download_book;
            } else {
                tempMessageID = R.string.dialog_message_download_book_continue;
            }

            final int messageResId = tempMessageID;
            new AlertDialog.Builder(this).setTitle(R.string.dialog_title_download_book)
                    .setMessage(tempMessageID)
                    .setPositiveButton(R.string.dialog_yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            mDownloadRunnable = new DownloadBookRunnable(offlineBook);

                            // A fresh download first asks the server whether downloading is
                            // allowed. A download being continued skips that check.
                            if (messageResId == R.string.dialog_message_download_book) {
                                canDownloadCheck(true);
                            } else {
                                canDownloadCheck(false);
                            }
                        }
                    }).setNegativeButton(R.string.dialog_cancel, null).show();
        }
    }

    /**
     * mDownloadRunnable must be set before this is called, because both branches end up running
     * it. On a mobile connection the download is deferred behind BooksApp's warning, which
     * receives the runnable.
     */
    private void canDownloadCheck(boolean isNew) {

        if (isNew) {
            mTask = new CheckDownloadsTask(this, mBook.mProductId);
            mPostExecute = checkDownloadsRunnable;
            (new ExecuteTask()).start();
        } else {
            if (Const.getNetworkState(this) == Const.NetState.MOBILE) {
                BooksApp.showMobileNetWarning(this, mDownloadRunnable);
            } else {
                mDownloadRunnable.run();
            }
        }
    }

    /**
     * The service reports through this callback whether the current chapter's download is ready,
     * and the flag is forwarded to the chapter list.
     */
    @Override
    public void callback(boolean isDownloadready) {
        mChaptersAdapter.setmCurrentChapterDownloaded(isDownloadready);
    }

    /**
     * Carries the book into DownloadService as the "book" extra. On API 26 (O) and later it has to
     * be started as a foreground service.
     */
    private class DownloadBookRunnable implements Runnable {
        OfflineBook book;

        private DownloadBookRunnable(OfflineBook book) {
            this.book = book;
        }

        @Override
        public void run() {
            Intent intent = new Intent(PlayerActivity.this, DownloadService.class);
            intent.putExtra("book", book);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForegroundService(intent);
            } else {
                startService(intent);
            }
        }
    }

    /**
     * The landing-page check reads the chapter being left, not chapterId. Any exception from it,
     * such as mChapterInfo being null, is swallowed so that the chapter change still goes ahead.
     * The new chapter always starts from position 0.
     */
    private void setNewChapter(String chapterId) {

        try {
            if (!mChapterInfo.getLandingPageUrl().isEmpty()) {
                showLandingPage();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        setNewChapter(chapterId, 0);
    }

    /**
     * The page is shown over the player. Each progress report of 100 starts a 10,000 ms countdown
     * that hides the layout again. JavaScript is enabled before the URL is loaded. The client
     * overrides hand every URL to the default handling and ignore load errors.
     */
    private void showLandingPage() {

        mWebViewLayout.setVisibility(View.VISIBLE);
        mWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                return super.onConsoleMessage(consoleMessage);
            }

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
                if (view == null) {
                    return;
                }

                if (newProgress == 100) {
                    new CountDownTimer(10000, 1000) {
                        @Override
                        public void onTick(long millisUntilFinished) {
                        }

                        @Override
                        public void onFinish() {
                            hideLandingPage();
                        }
                    }.start();
                }
            }

        });
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (url == null) {
                    return super.shouldOverrideUrlLoading(view, url);
                }

                return super.shouldOverrideUrlLoading(view, url);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            }
        });
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.loadUrl (mChapterInfo.landingPageUrl);
    }

    private void hideLandingPage() {
        mWebViewLayout.setVisibility(View.GONE);
    }


    /**
     * The requested id is stored in lastWorkingChapterId first, so that the retry button in
     * onFatalError can restart it. The UI is reset by prepareNextChapter before playChapter is
     * called. If the service is missing or refuses the chapter, the base-class networkError
     * runnable runs instead.
     */
    private void setNewChapter(String chapterId, int timeSpan) {

        if (mService != null) {
            PlayerService.lastWorkingChapterId = chapterId;
        }

        if (mService != null && mService.checkIfCanPlay(chapterId)) {
            prepareNextChapter(chapterId);
            mService.playChapter(chapterId, timeSpan);
            mChaptersAdapter.setPlayingChapter(chapterId);

            // an end-of-chapter sleep timer is cancelled when the chapter changes
            if (mService.isSleepTimerAtChapterEnd) {
                setNewSleepTimerTime(0);
                Toast.makeText(this, getString(R.string.player_toast_sleep_stopped), Toast.LENGTH_SHORT).show();
                mService.isSleepTimerAtChapterEnd = false;
                mSelectedTimer = 0;
            }

        } else {
            networkError.run();
        }
    }

    /**
     * Both bars start with a maximum of Integer.MAX_VALUE so that no progress looks complete
     * before onMpPrepared sets the real durations. The book bar is never enabled for dragging.
     */
    private void initViews() {

        mSeekbarPlayer = findViewById(R.id.player_seekbar_time);
        mSeekbarPlayer
                .setOnSeekBarChangeListener(PlayerActivity.this);
        mSeekbarPlayer.setEnabled(false);
        mSeekbarPlayer.setMax(Integer.MAX_VALUE);
        mSeekbarPlayerBook = findViewById(R.id.player_seekbar_time_all_book);
        mSeekbarPlayerBook.setEnabled(false);
        mSeekbarPlayerBook.setMax(Integer.MAX_VALUE);
        mBuyManui = findViewById(R.id.player_buy_manui);
        mPlayPause = findViewById(R.id.player_button_play);

        mForward = findViewById(R.id.player_button_fw);
        mBack = findViewById(R.id.player_button_back);
        mSkip = findViewById(R.id.player_button_skip);
        mThirtySec = findViewById(R.id.player_button_30sec);
        mChapterName = findViewById(R.id.player_chapter);

        mTotalTime = findViewById(R.id.player_time_total);
        mElapsedTime = findViewById(R.id.player_elapsed_time);

        mTotalTimeBook = findViewById(R.id.player_time_total_book);
        mElapsedTimeBook = findViewById(R.id.player_elapsed_time_book);

        mSleepTimer = findViewById(R.id.timerSleep);

        mBookCover = findViewById(R.id.player_details_cover);
        mDetailTitle = findViewById(R.id.player_details_title);
        mDetailWriter = findViewById(R.id.player_details_writer);
        mDetailYear = findViewById(R.id.player_details_year);
        mDetailLength = findViewById(R.id.player_details_length);
        mDetailNarrator = findViewById(R.id.player_details_narrator);
        mDetailGenre = findViewById(R.id.player_details_genre);

        mDrawerLayout = findViewById(R.id.player_drawer_layout);
        final ImageView drawerToggle = findViewById(R.id.player_drawer_toggle);

        // Only the drawer toggle icon follows the open and closed state. Slide and state events
        // are ignored.
        mDrawerLayout.addDrawerListener(new DrawerLayout.DrawerListener() {
            @Override
            public void onDrawerSlide(View view, float v) {
            }

            @Override
            public void onDrawerOpened(View view) {
                drawerToggle.setImageResource(R.drawable.drawer_focus);
            }

            @Override
            public void onDrawerClosed(View view) {
                drawerToggle.setImageResource(R.drawable.drawer_idle);
            }

            @Override
            public void onDrawerStateChanged(int i) {
            }
        });

        drawerToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mDrawerLayout.isDrawerOpen(Gravity.RIGHT)) {
                    mDrawerLayout.closeDrawer(Gravity.RIGHT);
                } else {
                    mDrawerLayout.openDrawer(Gravity.RIGHT);
                }
            }
        });

        final ListView chapters = findViewById(R.id.player_chapter_list);
        final View spinner = findViewById(R.id.player_chapter_list_spinner);
        View chapterListButton = findViewById(R.id.player_chapter_list_btn);
        // The spinner shows while the adapter is empty, which is until GetChapters fills the list.
        chapters.setEmptyView(spinner);

        mChaptersAdapter = new ChaptersAdapter(this, chapters, chapterListButton);
        chapters.setAdapter(mChaptersAdapter);

        chapters.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int pos, long id) {
                Chapter chapter = mChaptersAdapter.getItem(pos);
                // Tapping the chapter already playing only closes the drawer. Any other chapter
                // starts from position 0 and the list shows it as loading.
                if (mChapterInfo == null ||
                        !chapter.chapterId.equals(mChapterInfo.chapterId)) {
                    setNewChapter(chapter.chapterId);
                    //init buttons until next chapter is downloaded
                    mChaptersAdapter.setIsNexChapterReady(false);
                    mChaptersAdapter.onChapterDownloading(mBook.mProductId, "");
                }
                mDrawerLayout.closeDrawer(Gravity.RIGHT);
            }
        });

        // If the service still has a countdown from an earlier screen, it is replaced by one bound
        // to this activity's label. The new countdown resumes from the saved countDownTimerTime,
        // and each tick writes the remaining time back.
        if (mService.countDownSleepTimer != null) {
            mService.countDownSleepTimer.cancel();
            mService.countDownSleepTimer = new CountDownTimer(mService.countDownTimerTime, 1000) {
                @Override
                public void onTick(long millisUntilFinished) {
                    // Remaining time is shown as the end-of-chapter text when that mode is on, or
                    // when the whole hours exceed 5. For example, 21,600,000 ms gives 21,600,000 /
                    // 3,600,000 = 6, which is more than 5.
                    if (mService.isSleepTimerAtChapterEnd || millisUntilFinished / (3600000) > 5) {
                        mSleepTimer.setText(R.string.player_sleep_end_chapter);
                    } else {
                        mSleepTimer.setText(getTimeString((int) millisUntilFinished));
                    }
                    mSleepTimer.setVisibility(View.VISIBLE);
                    mService.countDownTimerTime = (int) millisUntilFinished;
                }

                @Override
                public void onFinish() {
                    if (mService.isSleepTimerAtChapterEnd) {
                        mSleepTimer.setText(R.string.player_sleep_end_chapter);
                    } else {
                        mSleepTimer.setText("00:00");
                    }
                    mSleepTimer.setVisibility(View.INVISIBLE);
                }
            }.start();
        }
    }

    /**
     * The previous and next buttons follow only whether the current chapter has a neighbour,
     * whatever isEnable is. Only the 30-second and skip buttons follow the flag.
     */
    private void setButtonsEnabled(boolean isEnable) {

        if (mChapterInfo != null && mChapterInfo.nextChapterId != null) {
            mForward.setEnabled(true);
            setViewAlpha(mForward, ALPHA_ENABLED);
        } else {
            mForward.setEnabled(false);
            setViewAlpha(mForward, ALPHA_DISABLED);
        }

        if (mChapterInfo != null && mChapterInfo.prevChapterId != null) {
            mBack.setEnabled(true);
            setViewAlpha(mBack, ALPHA_ENABLED);
        } else {
            mBack.setEnabled(false);
            setViewAlpha(mBack, ALPHA_DISABLED);
        }

        int alpha = isEnable ? ALPHA_ENABLED : ALPHA_DISABLED;
        mThirtySec.setEnabled(isEnable);
        setViewAlpha(mThirtySec, alpha);
        mSkip.setEnabled(isEnable);
        setViewAlpha(mSkip, alpha);

    }

    /**
     * FROM_HTML_MODE_LEGACY on API 24 (N) and later matches the behaviour of the one-argument form
     * used on older systems.
     */
    @SuppressWarnings("deprecation")
    public static Spanned fromHtml(String html) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY);
        } else {
            return Html.fromHtml(html);
        }
    }

    /**
     * Fills the drawer's details panel. Each string resource is expected to hold HTML markup
     * around the book field.
     */
    private void setNewBook() {
        if (mBook == null) {
            return;
        }

        ImageLoader.displayImage(mBook.mPictureURL, mBookCover);
        mDetailTitle.setText(mBook.mName);
        mDetailWriter.setText(fromHtml(getString(R.string.book_details_writer,
                mBook.mWriterName)));
        mDetailYear.setText(fromHtml(getString(R.string.book_details_year,
                mBook.mPublishYear)));
        mDetailLength.setText(fromHtml(getString(R.string.book_details_length,
                mBook.mBookDuration)));
        mDetailNarrator.setText(fromHtml(getString(
                R.string.book_details_narrator, mBook.mNarratorName)));
        mDetailGenre.setText(fromHtml(getString(R.string.book_details_genre,
                mBook.mCategory)));
        mDetailNarrator.setText(fromHtml(getString(
                R.string.book_details_narrator, mBook.mNarratorName)));

        setImageToFooter();
    }

    private void setImageToFooter() {
        // The book stub image stays as the placeholder until Picasso loads the cover into target.
        Picasso.get().load(mBook.mPictureURL).placeholder(R.drawable.books_cover_stub).into(target);
    }

    public void timerOnClick(View view) {
        AnalyticsUtils.trackEvent("player", "button_clicked", "sleep_timer");

        // The items and itemsValue arrays are read by the same index, so they must have the same
        // length and order. Values are in milliseconds.
        final String[] items = getResources().getStringArray(R.array.timer_spinner);
        final int[] itemsValue = getResources().getIntArray(
                R.array.timer_spinner_values);

        try {
            new AlertDialog.Builder(this)
                    .setTitle(getString(R.string.dialog_player_sleep_title))
                    .setSingleChoiceItems(items, mSelectedTimer,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int item) {
                                    // The end-of-chapter flag is cleared first, so it stays set
                                    // only when that option was chosen.
                                    mService.isSleepTimerAtChapterEnd = false;

                                    String str;
                                    if (item == 0) {
                                        str = getString(R.string.player_toast_sleep_stopped);
                                    } else if (item == 5) { // end of chapter option
                                        str = getString(R.string.player_toast_sleep_started_end_chapter);
                                        mService.isSleepTimerAtChapterEnd = true;
                                    } else {
                                        str = getString(R.string.player_toast_sleep_started) + items[item];
                                    }

                                    Toast.makeText(PlayerActivity.this, str, Toast.LENGTH_SHORT).show();

                                    mSelectedTimer = item;
                                    // The chosen duration goes both to the service, which runs the
                                    // real timer, and to the label countdown.
                                    mService.setSleepTimer(itemsValue[item]);
                                    setNewSleepTimerTime(itemsValue[item]);

                                    dialog.dismiss();
                                }
                            }).create().show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Replaces the service's label countdown with one of value milliseconds. A value of 0 finishes
     * immediately and hides the label, which is how callers clear the timer. For example, 900,000
     * shows "15:00" and counts down once per second.
     */
    private void setNewSleepTimerTime(int value) {
        if (mService.isSleepTimerAtChapterEnd) {
            mSleepTimer.setText(R.string.player_sleep_end_chapter);
        } else {
            mSleepTimer.setText(getTimeString(value));
        }

        mSleepTimer.setVisibility(View.VISIBLE);
        if (mService.countDownSleepTimer != null) {
            mService.countDownSleepTimer.cancel();
        }

        mService.countDownSleepTimer = new CountDownTimer(value, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                // mService can become null while the countdown runs. In that case only the
                // remaining time is shown and nothing is written back.
                if (mService == null || !mService.isSleepTimerAtChapterEnd) {
                    mSleepTimer.setText(getTimeString((int) millisUntilFinished));
                } else {
                    mSleepTimer.setText(R.string.player_sleep_end_chapter);
                }
                mSleepTimer.setVisibility(View.VISIBLE);
                if (mService != null) {
                    mService.countDownTimerTime = (int) millisUntilFinished;
                }
            }

            @Override
            public void onFinish() {

                if (mService != null && mService.isSleepTimerAtChapterEnd) {
                    mSleepTimer.setText(R.string.player_sleep_end_chapter);
                } else {
                    mSleepTimer.setText("00:00");
                }
                mSleepTimer.setVisibility(View.INVISIBLE);
            }
        }.start();
    }

    public void shareOnClick(View view) {
        // The coupon button shares this click handler but takes no share action.
        if (view.getId() == R.id.player_button_send_coupon) {
            return;
        }

        AnalyticsUtils.trackEvent("player", "button_clicked", "share");
        final ShareAdapter adapter = new ShareAdapter(this);
        new AlertDialog.Builder(this)
                .setTitle(R.string.player_share_using)
                .setAdapter(adapter, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        handleShare(adapter.getPackageName(which));
                        dialog.dismiss();
                    }
                }).show();
    }

    private void handleShare(String pkg) {
        if (mBook == null) {
            return;
        }

        final String title = getString(R.string.player_share_title);
        final String text = "האזנתי לספר " + mBook.mName + ". נשמע מדהים!\nבואו להוריד גם אתם את אפליקציית ספרים קוליים.";
        DEBUG.d("facebook sdk share book name = " + mBook.mName);
        final String link = "https://books.app.example/book/" + mBook.mProductId;

        // For the package in FB_PACKAGE, only the link is logged and nothing is sent. Every other
        // package receives a plain-text ACTION_SEND addressed to that package only.
        if (FB_PACKAGE.equals(pkg)) {

            DEBUG.d("facebook sdk share link = " + link);

        } else {
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");

            shareIntent.putExtra(android.content.Intent.EXTRA_TITLE, title);

            shareIntent
                    .putExtra(android.content.Intent.EXTRA_TEXT, text + "\n" + link);

            shareIntent.setPackage(pkg);

            startActivity(shareIntent);
        }
    }

    public void thirtySecOnClick(View view) {
        if (mService == null) {
            return;
        }

        AnalyticsUtils.trackEvent("player", "button_clicked", "30_seconds");

        // Moves back REPLAY_TIME and clamps at the chapter start. For example, 95,000 gives 65,000
        // and 20,000 gives 0.
        int elapsedTime = mService.getPlayerPosition() - REPLAY_TIME;

        if (elapsedTime < 0) {
            elapsedTime = 0;
        }
        int elapsedTimeOld = mService.getMediaPlayer().getCurrentPosition();


        mService.getMediaPlayer().seekTo(elapsedTime);

        mElapsedTime.setText(getTimeString(elapsedTime));
        mSeekbarPlayer.setProgress(elapsedTime);


        int bookElapsed = 0;
        int chapterElapsed = mService.getMediaPlayer().getCurrentPosition();

        // An unchanged, non-zero position after seekTo means the player did not move, so the user
        // is told that seeking is not supported on this device. At position 0 a clamped seek also
        // stays at 0, so no warning is shown then.
        if (elapsedTimeOld == chapterElapsed && elapsedTimeOld != 0) {
            Toast.makeText(this, " במכשירך לא ניתן לבצע דילוג בתוך הספר", Toast.LENGTH_LONG).show();
        }

        // The book position is the sum of the durations of earlier chapters plus the new chapter
        // position. For example, earlier chapters totalling 1,200,000 plus 65,000 give 1,265,000,
        // shown as "21:05".
        for (int i = 0; i < mChapters.size()
                && !mChapters.get(i).equals(mService.getPlayingChapter()); i++) {
            bookElapsed += getTimeMillis(mChapters.get(i).duration);
        }
        bookElapsed += elapsedTime;

        mSeekbarPlayerBook.setProgress(bookElapsed);

        String strBook;
        if (mIsReverseTime) {
            int totalDuration = getTimeMillis(mTotalTimeBook.getText().toString());
            strBook = getTimeString(totalDuration - bookElapsed);
            strBook = "-" + strBook;
        } else {
            strBook = getTimeString(bookElapsed);
        }
        mElapsedTimeBook.setText(strBook);
    }

    public void skipOnClick(View v) {
        if (mService == null) {
            return;
        }

        // Moving past the chapter's end goes to the next chapter instead. For example, with a
        // duration of 600,000, a position of 580,000 gives 610,000, which is too far, so
        // forwardOnClick runs.
        int whereToSkip = mService.getPlayerPosition() + REPLAY_TIME;

        if (whereToSkip > mService.getChapterDuration()) {
            forwardOnClick(null);
        } else {
            int bookElapsed = 0;
            int elapsedTimeOld = mService.getMediaPlayer().getCurrentPosition();
            mService.getMediaPlayer().seekTo(whereToSkip);
            int chapterElapsed = mService.getMediaPlayer().getCurrentPosition();

            if (elapsedTimeOld == chapterElapsed) {
                Toast.makeText(this, "במכשירך לא ניתן לבצע דילוג בתוך הספר", Toast.LENGTH_LONG).show();
            }

            mElapsedTime.setText(getTimeString(whereToSkip));
            mSeekbarPlayer.setProgress(whereToSkip);

            for (int i = 0; i < mChapters.size()
                    && !mChapters.get(i).equals(mService.getPlayingChapter()); i++) {
                bookElapsed += getTimeMillis(mChapters.get(i).duration);
            }
            bookElapsed += whereToSkip;

            mSeekbarPlayerBook.setProgress(bookElapsed);

            String strBook;
            if (mIsReverseTime) {
                int totalDuration = getTimeMillis(mTotalTimeBook.getText().toString());
                strBook = getTimeString(totalDuration - bookElapsed);
                strBook = "-" + strBook;
            } else {
                strBook = getTimeString(bookElapsed);
            }
            mElapsedTimeBook.setText(strBook);
        }
    }

    public void backOnClick(View v) {
        // Changing chapters is allowed when the borrow is still valid or when mBorrowValidToDate
        // is empty. In any other case the click is ignored.
        if (mBook.checkIfBorrowBookValid() || mBook.mBorrowValidToDate.equals("")) {

            if (mService == null) {
                return;
            }

            // Leaving the chapter manually cancels an end-of-chapter sleep timer, as setNewChapter
            // does.
            if (mService.isSleepTimerAtChapterEnd) {

                setNewSleepTimerTime(0);

                Toast.makeText(this, getString(R.string.player_toast_sleep_stopped), Toast.LENGTH_SHORT).show();
                mService.isSleepTimerAtChapterEnd = false;
                mSelectedTimer = 0;

            }

            if (mChapterInfo != null && mChapterInfo.prevChapterId != null) {

                setNewChapter(mChapterInfo.prevChapterId);

            } else { // chapterId is null
                showToast(R.string.player_toast_no_prev);
                hideProgressDialog();
            }
        }
    }

    /**
     * skipOnClick also calls this, with a null view.
     */
    public void forwardOnClick(View v) {
        if (mBook.checkIfBorrowBookValid() || mBook.mBorrowValidToDate.equals("")) {

            if (mService.isSleepTimerAtChapterEnd) {

                setNewSleepTimerTime(0);

                Toast.makeText(this, getString(R.string.player_toast_sleep_stopped), Toast.LENGTH_SHORT).show();
                mService.isSleepTimerAtChapterEnd = false;
                mSelectedTimer = 0;

            }

            if (mChapterInfo != null && mChapterInfo.nextChapterId != null) {
                setNewChapter(mChapterInfo.nextChapterId);
            } else {
                // With no current chapter there is nothing to report, so the no-next toast is
                // shown only when a chapter is loaded.
                if (mChapterInfo != null) {
                    showToast(R.string.player_toast_no_next);
                    hideProgressDialog();
                }
            }
        }
    }

    /**
     * Play and pause are sent to the service as action intents rather than by calling the player
     * directly. The icon changes at once, and INFO_PLAY or INFO_PAUSE from the service set it
     * again later.
     */
    public void playOnClick(View v) {
        if (mService != null) {
            if (!mService.getMediaPlayer().isPlaying()) {
                mPlayPause.setImageResource(R.drawable.player_button_pause_action);
                mPlayPause.setContentDescription(getString(R.string.accessibility_player_button_pause));
                Intent intent = new Intent(mService, PlayerService.class);
                intent.setAction("com.solrerex.books.player.action.PLAY");

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    startForegroundService(intent);
                } else {
                    startService(intent);
                }
            } else {
                mPlayPause.setImageResource(R.drawable.player_button_play_action);
                mPlayPause.setContentDescription(getString(R.string.accessibility_player_button_play));
                Intent intent = new Intent(mService, PlayerService.class);
                intent.setAction("com.solrerex.books.player.action.PAUSE");

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    startForegroundService(intent);
                } else {
                    startService(intent);
                }
            }
        }
    }

    public void buyManuiOnClick(View v) {
        startActivity(new Intent(this, BuyManuiActivity.class).setFlags(
                Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
    }

    public void coverOnClick(View v) {
        // Book details are opened only with a product id and a network connection.
        if ((mBook != null) && (mBook.mProductId != null) && Const.isOnline(this)) {
            Intent intent = new Intent(this, BookDetailsActivity.class);
            intent.putExtra("book_id", mBook.mProductId);
            intent.putExtra("isStartedFromPlayerActivity", true);
            intent.putExtra("openEpubFromPlayerActivity", true);
            startActivity(intent);
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress,
                                  boolean fromUser) {
        // During a drag only the labels and the book bar follow the thumb. The actual seek happens
        // in onStopTrackingTouch.
        if (fromUser) {
            mElapsedTime.setText(getTimeString(progress));
            int bookElapsed = 0;
            for (int i = 0; i < mChapters.size()
                    && !mChapters.get(i).equals(mService.getPlayingChapter()); i++) {
                bookElapsed += getTimeMillis(mChapters.get(i).duration);
            }
            bookElapsed += progress;
            mSeekbarPlayerBook.setProgress(bookElapsed);

            String strBook;

            if (mIsReverseTime) {
                int totalDuration = getTimeMillis(mTotalTimeBook.getText().toString());
                strBook = getTimeString(totalDuration - bookElapsed);
                strBook = "-" + strBook;
            } else {
                strBook = getTimeString(bookElapsed);
            }
            mElapsedTimeBook.setText(strBook);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        mIsSeeking = true;
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // The seek target is kept at least 1000 ms before the chapter end. For example, with a
        // duration of 300,000, a drop at 299,500 becomes 299,000.
        int progress = mSeekbarPlayer.getProgress();

        int chapterDuration = mService.getChapterDuration();
        if (chapterDuration - progress < 1000) {
            progress = chapterDuration - 1000;
        }
        int chapterElapsedTimeOld = mService.getMediaPlayer()
                .getCurrentPosition();

        mService.getMediaPlayer().seekTo(progress);
        String str = getTimeString(progress);
        mElapsedTime.setText(str);
        mIsSeeking = false;

        int chapterElapsed = mService.getMediaPlayer().getCurrentPosition();

        // An unchanged position after seekTo is taken to mean that this device cannot seek.
        if (chapterElapsedTimeOld == chapterElapsed) {
            Toast.makeText(this,
                    "במכשירך לא ניתן לבצע דילוג בתוך הספר",
                    Toast.LENGTH_LONG).show();
        }

        int bookElapsed = 0;

        for (int i = 0; i < mChapters.size()
                && !mChapters.get(i).equals(mService.getPlayingChapter()); i++) {
            bookElapsed += getTimeMillis(mChapters.get(i).duration);
        }
        bookElapsed += progress;

        str = getTimeString(bookElapsed);
        mElapsedTimeBook.setText(str);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        return false;
    }

    @Override
    public boolean onLongClick(View v) {
        return false;
    }

    @Override
    public void onMpBufferingUpdate(int percent) {
        // The bars are in milliseconds, so the percent is taken of the chapter bar's length.
        int buffered = (int) (mSeekbarPlayer.getMax() * (percent / 100f));
        mSeekbarPlayer.setSecondaryProgress(buffered);
        mSeekbarPlayer.invalidate();

        // The book bar's buffered mark is the sum of the earlier chapter durations plus the
        // buffered part of the current chapter.
        int bufferedBook = 0;

        for (int i = 0; i < mChapters.size()
                && !mChapters.get(i).equals(mService.getPlayingChapter()); i++) {
            bufferedBook += getTimeMillis(mChapters.get(i).duration);
        }
        bufferedBook += buffered;

        mSeekbarPlayerBook.setSecondaryProgress(bufferedBook);
        mSeekbarPlayerBook.invalidate();
    }

    @Override
    public void onMpInfo(int what, String whatStr) {
        // Every info message is stored before the switch, whichever case handles it.
        whatStrGlobal = whatStr;
        switch (what) {
            case MediaPlayer.MEDIA_INFO_BUFFERING_START:
                // Buffering during the first second of a chapter is ignored, so loading a new
                // chapter does not disable the play button or show a second progress dialog.
                if (mService.getPlayerPosition() < 1000) {
                    // hide buffering at start
                    return;
                }

                setViewAlpha(mPlayPause, ALPHA_DISABLED);
                mPlayPause.setImageResource(R.drawable.player_button_play_action);
                mPlayPause.setClickable(false);
                showProgressDialog(R.string.player_loading);
                break;

            case MediaPlayer.MEDIA_INFO_BUFFERING_END:
                mPlayPause.setImageResource(R.drawable.player_button_pause_action);
                mPlayPause.setClickable(true);
                setViewAlpha(mPlayPause, ALPHA_ENABLED);
                hideProgressDialog();
                break;

            case INFO_PLAY:
                mPlayPause.setImageResource(R.drawable.player_button_pause_action);
                break;

            case INFO_PAUSE:
                mPlayPause.setImageResource(R.drawable.player_button_play_action);
                break;

            case INFO_ERROR:
                hideProgressDialog();
                // With no connection, errors go to the base network handler. Online errors show a
                // generic toast, and only the case where the prepared chapter is missing also
                // opens the fatal-error dialog.
                if (!Const.isOnline(this)) {
                    onNetworkError();
                } else {
                    showErrorToast(whatStr);
                    hideProgressDialog();

                    if ("onMpPrepared chapter unavailable".equals(whatStr)) {
                        fatalErrorRunnable.run();
                    }
                }

                break;

            // For this code, whatStr carries the book id that book details is opened with.
            case CHAPTER_UNAVAILABLE:
                showErrorToast("פרק אינו זמין");
                Intent intent = new Intent(this, BookDetailsActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("book_id", whatStr);
                startActivity(intent);
                break;

            case INFO_FATAL_ERROR:
                if (!Const.isOnline(this)) {
                    onNetworkError();
                } else {
                    showErrorToast(whatStr);
                    fatalErrorRunnable.run();
                }
                break;

            // This code makes the player ask the server for the last place again and resume there
            // through getLastPlace.
            case INFO_FATAL_ERROR_2:
                if (mBook != null) {
                    mTask = new GetLastPlaceinBookTask(this, mBook.mProductId);
                    mPostExecute = getLastPlace;
                    showProgressDialog(R.string.player_loading);
                    new ExecuteTask(false).start();
                }
                break;

            // With no book to play, the user is sent to the shop screen and this activity stays
            // open behind it.
            case INFO_FATAL_ERROR_NO_BOOK:
                showErrorToast(whatStr);

                Intent intentShopMainActivity = new Intent(this, ShopMainActivity.class);
                intentShopMainActivity.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                startActivity(intentShopMainActivity);

                break;

            case INFO_FINISH:
                finish();
                break;
        }
    }

    /**
     * Shown only while the screen is in the foreground and bound. Try again restarts
     * lastWorkingChapterId at the service's saved retry position, and marks the chapter finished
     * so that onResume does not raise this dialog again. With no stored chapter it stops the
     * service and returns to MainActivity.
     */
    protected void onFatalError() {

        if (!mIsPaused && mService != null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this)
                    .setTitle(R.string.dialog_error_title)
                    .setMessage(R.string.book_details_load_failed)
                    .setCancelable(true)
                    .setNeutralButton(R.string.dialog_try_again,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    if (mService != null && !PlayerService.lastWorkingChapterId.equals("")) {

                                        PlayerService.mIsChapterFinished = true;
                                        setNewChapter(PlayerService.lastWorkingChapterId, PlayerService.mInitialPositionForRetry);
                                    } else {
                                        if(mService != null) {
                                            mService.stopSelf();
                                        }
                                        startActivity(new Intent(PlayerActivity.this, MainActivity.class).setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
                                        finish();
                                    }
                                }
                            });

            try {
                builder.create().show();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void showErrorToast(String whatStr) {
        // whatStr is not used: every error shows the same generic message.
        showToast("" + getString(R.string.player_error));
    }

    /**
     * Fills every view from the service's current chapter. It runs when the service reports a
     * prepared chapter, from initPlayer for an already-playing book, and from onResume. If the
     * service or its chapter is missing, it reports an error through onMpInfo and leaves the views
     * unchanged.
     */
    @Override
    public void onMpPrepared() {
        FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
        if (mService == null) {
            onMpInfo(INFO_FATAL_ERROR, "media service unavailable");
            return;
        }

        setPlayingSpeed();

        mChapterInfo = mService.getPlayingChapter();
        if (mChapterInfo == null) {
            onMpInfo(INFO_ERROR, "onMpPrepared chapter unavailable");
            return;
        }

        // The book duration is a time string such as "HH:MM:SS". The fallback "0" has neither
        // accepted length, so getTimeMillis turns it into 0.
        String bookTime;
        if (mBook != null) {
            bookTime = mBook.mBookDuration;
        } else {
            bookTime = "0";
        }

        boolean isReady = mChaptersAdapter.setPlayingChapter(mChapterInfo.chapterId);

        // When the adapter's setPlayingChapter returns true, any pending end-of-chapter sleep
        // timer is cleared.
        if (isReady) {
            if (mService.isSleepTimerAtChapterEnd) {
                setNewSleepTimerTime(0);

                Toast.makeText(this, getString(R.string.player_toast_sleep_stopped), Toast.LENGTH_SHORT).show();
                mService.isSleepTimerAtChapterEnd = false;
                mSelectedTimer = 0;
            }
        }

        setButtonsEnabled(true);
        mPlayPause.setClickable(true);
        setViewAlpha(mPlayPause, ALPHA_ENABLED);
        hideProgressDialog();

        // set chapter name
        String chapterName = mChapterInfo.chapterName;
        // Names without that word are wrapped in the chapter name format string. Names that
        // already contain it are shown as they are.
        if (chapterName != null && !chapterName.contains("פרק")) {
            chapterName = getString(R.string.player_chapter_name, chapterName);
        }
        // A null name is logged to Crashlytics together with the raw response. The static
        // ChapterParser.chapterXml is then parsed again and its name used. If that fails, the
        // title is left empty.
        if (chapterName == null) {
            crashlytics.log("Chapter name is null");
            crashlytics.log("Parsed response: " + mChapterInfo.toString());
            crashlytics.log("Chapter response: " + ChapterParser.chapterXml);
            Exception e = new Exception("Chapter name error");
            e.fillInStackTrace();
            crashlytics.recordException(e);
            try {
                // re-parse the last chapter response and take its name
                mChapterInfo = new ChapterParser().parse(ChapterParser.chapterXml);
                crashlytics.log("Parsed chapter after recovery: " + mChapterInfo);
                crashlytics.recordException(new Exception("Chapter null recovery"));
                chapterName = mChapterInfo.chapterName != null ? mChapterInfo.chapterName : "";
            } catch (ServerException ex) {
                ex.printStackTrace();
                chapterName = "";
            }
        }


        // Title size by layout and density: the large layout gets 24, density from 2 up to 4 gets
        // 16, and density below 2 gets 13. For example, density 3 gives 16 and 1.5 gives 13.
        // Density of 4 or more keeps the layout's own size.
        if ("larg_layout".equals(mLayoutTag)) {
            mChapterName.setTextSize(CHAPTER_SIZE_LARGE);
        } else if (density >= 2 && density < 4) {
            mChapterName.setTextSize(CHAPTER_SIZE_XHDPI);
        } else if (density < 4) {
            mChapterName.setTextSize(CHAPTER_SIZE_HDPI);
        }

        mChapterName.setText(chapterName);

        // Titles longer than 30 characters are shrunk: 16 on the large layout, 12 at density 2 or
        // more, and 10 otherwise.
        if (mChapterName.length() > 30) {
            if ("larg_layout".equals(mLayoutTag)) {
                mChapterName.setTextSize(CHAPTER_SIZE_XHDPI);
            } else if (density >= 2) {
                mChapterName.setTextSize(CHAPTER_SIZE_XHDPI - 4);
            } else {
                mChapterName.setTextSize(CHAPTER_SIZE_XHDPI - 6);
            }
        }


        if (mService != null) {
            if (!mService.isSleepTimerAtChapterEnd) {
                mSleepTimer.setVisibility(View.INVISIBLE);
                if (mSelectedTimer == 5) {
                    mSelectedTimer = 0;
                }
            }
        }

        String str;

        int elapsedTime = mService.getPlayerPosition();
        int chapterDuration = mService.getChapterDuration();

        // The chapter bar's range becomes the real chapter duration in milliseconds, replacing the
        // Integer.MAX_VALUE placeholder.
        mSeekbarPlayer.setMax(chapterDuration);
        mSeekbarPlayer.setProgress(elapsedTime);

        str = bookTime;

        // The book bar's range is the parsed book duration. For example, "01:02:03" gives
        // 3,723,000 ms.
        mSeekbarPlayerBook.setMax(getTimeMillis(str));

        // From here on mChapters is the adapter's own list, so later in-place updates by
        // GetChapters reach both.
        mChapters = mChaptersAdapter.getmChapters();

        int bookElapsed = 0;

        for (int i = 0; i < mChapters.size()
                && !mChapters.get(i).equals(mService.getPlayingChapter()); i++) {
            bookElapsed += getTimeMillis(mChapters.get(i).duration);
        }
        bookElapsed += elapsedTime;

        mSeekbarPlayerBook.setProgress(bookElapsed);

        String strBook;

        if (mIsReverseTime) {
            int totalDuration = getTimeMillis(mTotalTimeBook.getText().toString());
            strBook = getTimeString(totalDuration - bookElapsed);
            strBook = "-" + strBook;
        } else {
            strBook = getTimeString(bookElapsed);
        }
        mElapsedTimeBook.setText(strBook);

        str = getTimeString(elapsedTime);
        mElapsedTime.setText(str);

        str = getTimeString(chapterDuration);
        mTotalTime.setText(str);
        mTotalTimeBook.setText(bookTime);
        if (mService.getMediaPlayer().isPlaying()) {
            mPlayPause.setImageResource(R.drawable.player_button_pause_action);
        } else {
            mPlayPause.setImageResource(R.drawable.player_button_play_action);
        }
        // Only the chapter bar accepts dragging. The book bar only displays progress.
        mSeekbarPlayer.setEnabled(true);
        mSeekbarPlayerBook.setEnabled(false);
    }

    @Override
    public void onMpCompletion() {
        // Only the current chapter is refreshed here. No view is touched.
        mChapterInfo = mService.getPlayingChapter();
    }

    @Override
    public void onTimerFinished() {
        // Once the service's timer has fired, the sleep dialog opens with the no-timer option
        // checked.
        mSelectedTimer = 0;
    }

    private void setViewAlpha(ImageView view, int alpha) {

        // setImageAlpha fades only the drawable, not the view's background.
        view.setImageAlpha(alpha);
    }

    /**
     * Puts the player into a loading state before a chapter switch. Clearing mChapterInfo disables
     * the previous and next buttons, and stopping the elapsed-time ticks keeps the old chapter's
     * position off the reset bar.
     */
    private void prepareNextChapter(String chapterId) {

        setViewAlpha(mPlayPause, ALPHA_DISABLED);
        mPlayPause.setImageResource(R.drawable.player_button_play_action);
        mPlayPause.setClickable(false);
        mChapterInfo = null;
        setButtonsEnabled(false);

        showProgressDialog(R.string.player_loading);

        mChapterName.setText(R.string.player_loading);

        mTotalTime.setText(R.string.player_time_zero);
        mElapsedTime.setText(R.string.player_time_zero);

        mService.elapsedTimeStop();

        mSeekbarPlayer.setEnabled(false);
        mSeekbarPlayer.setMax(Integer.MAX_VALUE);
        mSeekbarPlayer.setSecondaryProgress(0);

    }


    @Override
    public void onElapsedTimeTick(int elapsedTime) {
        if (mService == null) {
            return;
        }

        // While the user is dragging, the bars and the book label keep their drag values. The
        // chapter elapsed label is updated on every tick either way.
        if (!mIsSeeking) {

            // Set player bar
            mSeekbarPlayer.setProgress(elapsedTime);

            int bookElapsed = 0;

            for (int i = 0; i < mChapters.size()
                    && !mChapters.get(i).equals(mService.getPlayingChapter()); i++) {
                bookElapsed += getTimeMillis(mChapters.get(i).duration);
            }
            bookElapsed += elapsedTime;

            mSeekbarPlayerBook.setProgress(bookElapsed);

            String strBook;

            if (mIsReverseTime) {
                int totalDuration = getTimeMillis(mTotalTimeBook.getText().toString());
                strBook = getTimeString(totalDuration - bookElapsed);
                strBook = "-" + strBook;
            } else {
                strBook = getTimeString(bookElapsed);
            }
            mElapsedTimeBook.setText(strBook);
        }

        mElapsedTime.setText(getTimeString(elapsedTime));
        // state of the second player, which preloads the next chapter
        boolean nextReady = mService.getMP2State() == 3;

        mChaptersAdapter.setIsNexChapterReady(nextReady);

        boolean currentDownloading = mService.getMP2State() == 2;
        boolean isBookDownloading = false;

        if (mBook != null) {
            isBookDownloading = BooksApp.getInstance()
                    .isDownloadingBook(mBook.mProductId);
        }

        // MP2 state 2 marks the MP2 chapter as downloading in the list, but only while the whole
        // book is not already downloading.
        if (currentDownloading && !isBookDownloading) {
            mChaptersAdapter.onChapterDownloading(mBook.mProductId, mService.getMP2ChapterId());
        }
    }

    /**
     * Formats milliseconds as MM:SS, or as HH:MM:SS when there is at least one hour. Leftover
     * milliseconds are dropped. For example, 125,000 gives "02:05" and 3,723,000 gives "01:02:03".
     */
    private String getTimeString(int duration) {
        StringBuilder builder = new StringBuilder();
        String str;
        long hours, minutes, seconds;
        hours = TimeUnit.MILLISECONDS.toHours(duration);
        duration -= TimeUnit.HOURS.toMillis(hours);
        minutes = TimeUnit.MILLISECONDS.toMinutes(duration);
        duration -= TimeUnit.MINUTES.toMillis(minutes);
        seconds = TimeUnit.MILLISECONDS.toSeconds(duration);

        if (hours > 0) {
            str = String.format("%02d", hours);
            builder.append(str).append(":");
        }
        str = String.format("%02d", minutes);
        builder.append(str).append(":");
        str = String.format("%02d", seconds);
        builder.append(str);

        return builder.toString();
    }

    /**
     * Accepts only "HH:MM:SS" (8 characters) or "MM:SS" (5 characters). Any other length gives 0.
     * Non-digit fields throw NumberFormatException. For example, "00:10:00" gives 600,000. The int
     * result overflows beyond about 596 hours.
     */
    private int getTimeMillis(String timeStr) {
        int time = 0;

        if (timeStr.length() == 8) {
            time += Integer.parseInt(timeStr.substring(0, 2)) * 1000 * 60 * 60;
            time += Integer.parseInt(timeStr.substring(3, 5)) * 1000 * 60;
            time += Integer.parseInt(timeStr.substring(6, 8)) * 1000;
        } else if (timeStr.length() == 5) {
            time += Integer.parseInt(timeStr.substring(0, 2)) * 1000 * 60;
            time += Integer.parseInt(timeStr.substring(3, 5)) * 1000;
        }

        return time;
    }

    /**
     * Attaches all seven service callbacks to this activity. Without a service it reports a fatal
     * error instead.
     */
    private void startListeners() {
        DEBUG.e("startListeners");
        if (mService != null) {
            mService.setOnMpCompletionListener(PlayerActivity.this);
            mService.setOnMpPreparedListener(PlayerActivity.this);
            mService.setOnTimerFinishedListener(PlayerActivity.this);
            mService.setOnMpInfoListener(PlayerActivity.this);
            mService.setOnElapsedTimeListener(PlayerActivity.this);
            mService.setOnMpBufferingUpdateListener(PlayerActivity.this);
            mService.setOnCurrentChapterDownloadListener(this);
        } else {
            onMpInfo(INFO_FATAL_ERROR, "onConnected service unavailable");
        }
    }

    /**
     * Detaches the same seven callbacks that startListeners attaches.
     */
    private void stopListeners() {

        if (mService != null) {
            mService.setOnMpCompletionListener(null);
            mService.setOnMpPreparedListener(null);
            mService.setOnTimerFinishedListener(null);
            mService.setOnMpInfoListener(null);
            mService.setOnMpBufferingUpdateListener(null);
            mService.setOnCurrentChapterDownloadListener(null);
            mService.setOnElapsedTimeListener(null);
        } else {
            onMpInfo(INFO_FATAL_ERROR, "onPause service unavailable");
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mService == null) {
            initService();
        }

        // playingSpeed is reset to 1 and then replaced by the stored value. The value -1 stands
        // for no saved preference.
        playingSpeed = 1f;
        preferences = getSharedPreferences(SPEED_PREFS, Context.MODE_PRIVATE);
        float foundSpeed = preferences.getFloat(PREFERED_SPEED, -1f);
        if (foundSpeed != -1f) {
            playingSpeed = foundSpeed;
        }

        changeSpeedBtn = findViewById(R.id.changeSpeedBtn);
        // The speed control is shown only on API 23 (M) and later, where changing speed is
        // supported.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            changeSpeedBtn.setVisibility(View.VISIBLE);
        } else {
            changeSpeedBtn.setVisibility(View.GONE);
        }

        setSpeedTextToBtn(String.valueOf(playingSpeed));


        // This only runs after a real pause. Listeners are attached again, the retry dialog
        // appears if the service has not marked the chapter as finished, and the views are rebuilt
        // when a chapter is loaded.
        if (mIsPaused) {
            mIsPaused = false;
            if (mService != null) {
                startListeners();
                if (!PlayerService.mIsChapterFinished) {
                    fatalErrorRunnable.run();
                }
                if (mService.getPlayingChapter() != null) {
                    onMpPrepared();
                }
            } else {
                initService();
            }
        }
        if (mService != null) {
            if (!mService.isSleepTimerAtChapterEnd) {
                mSleepTimer.setVisibility(View.INVISIBLE);
                if (mSelectedTimer == 5) {
                    mSelectedTimer = 0;
                }
            }
        }
    }

    private void getChapterList() {

        // Loads chapters only when the book is known and no chapters are held yet, so repeated
        // calls do not fetch the list again.
        if (mBook != null && (mChapters == null || mChapters.size() == 0)) {
            // Runs on the thread pool rather than the default serial executor, so other AsyncTasks
            // do not hold up the chapter load.
            new GetChapters().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * Loads every page of the book's chapter list off the main thread, then puts the result into
     * the adapter's list on the main thread.
     */
    private class GetChapters extends AsyncTask<Void, Void, List<Chapter>> {

        @Override
        protected List<Chapter> doInBackground(Void... params) {

            List<Chapter> result = new ArrayList<Chapter>();
            ChapterList chapters;
            int page = 0;
            try {
                // Pages are requested from 0 until a response is null or mIsNextPage is false.
                // Unsuccessful pages are skipped but still advance the page number. An exception
                // stops the loop and returns the chapters collected so far.
                do {
                    chapters = (ChapterList) new GetChaptersTask(PlayerActivity.this, mBook.mProductId, page)
                            .getResult(PlayerActivity.this);
                    if (chapters != null && chapters.mIsSuccess) {
                        result.addAll(chapters.mChapterList);
                    }
                    page++;
                } while (chapters != null && chapters.mIsNextPage);

            } catch (Exception e) {
                e.printStackTrace();
            }

            return result;
        }

        @Override
        protected void onPostExecute(List<Chapter> result) {
            FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
            // The adapter's list is cleared and refilled in place, so the adapter sees the new
            // chapters without a new list being handed to it.
            if (mChaptersAdapter != null) {
                mChapters = mChaptersAdapter.getmChapters();
            }
            mChapters.clear();
            mChapters.addAll(result);
            if (mChaptersAdapter != null) {
                try {
                    mChaptersAdapter.notifyDataSetChanged();
                } catch (Exception e) {
                    crashlytics.log("Tried to notifyDataSetChanged caught exception ");
                    crashlytics.recordException(e);
                }
            }
            // Sends a message so that the book elapsed label is recalculated with the new chapter
            // durations.
            layoutHandler.obtainMessage(1).sendToTarget();
        }
    }

    public void reverseElapsedTimeBook(View v) {
        // The change shows only on the next label refresh, such as the next elapsed-time tick.
        mIsReverseTime = !mIsReverseTime;
    }


    /**
     * Builds a single-choice list dialog sized as fractions of the screen's pixel size, where a
     * height fraction of 0 means wrap content. It throws a NullPointerException when the values or
     * the listener are null. The dialog is stored in the dialog field because the item-click
     * closure dismisses it through that field.
     */
    public Dialog createMultipleOptionsDialog(boolean cancelable, ArrayList<PlayingSpeedView> values, String label,
                                              double dialogWidthInLandScope, double dialogHeightInLandScope, MutlipleChoiseDialogListener dialogListener) {
        if (values == null || dialogListener == null) {
            throw (values == null) ? new NullPointerException("When creating a multiple options dialog, values can't be null") : new NullPointerException("Must pass a call back");
        }

        DisplayMetrics displaymetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        int width = displaymetrics.widthPixels;
        int height = displaymetrics.heightPixels;

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        final ListView valuesListView = new ListView(this);
        valuesListView.setDivider(null);
        PlayingSpeedAdapter adapter = new PlayingSpeedAdapter(this, values);
        valuesListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {

                // Dismissal and the callback run after 300 ms. The chosen value is read by
                // position from playingSpeedViewArrayList.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        dialog.dismiss();
                        dialogListener.onValueChosen(playingSpeedViewArrayList.get(position).value, position);
                    }
                }, 300);
            }
        });

        // Finds the first entry marked as chosen. If none is marked, the index ends at
        // values.size().
        int chosen = 0;

        for (; chosen < values.size(); chosen++) {
            if (values.get(chosen).isChosen) {
                break;
            }
        }

        Log.d(TAG, "chosenIndex: " + chosen);

        valuesListView.setAdapter(adapter);

        builder.setView(valuesListView);
        TextView titleView = new TextView(this);
        titleView.setText(label);
        titleView.setTextSize(22);
        titleView.setTypeface(null, Typeface.BOLD);

        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        titleView.setPadding(0, ViewUtils.getPxFromDp(this, 12), 0, 0);
        titleView.setLayoutParams(layoutParams);
        titleView.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER);

        builder.setCustomTitle(titleView);
        dialog = builder.create();
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface arg0) {
                if (dialogListener != null) {
                    dialogListener.onDialogDismiss();
                }
            }
        });

        Log.d(TAG, "finalChosen: " + chosen);
        int finalChosen = chosen;
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {

            @Override
            public void onShow(DialogInterface shownDialog) {
                // The scroll to the chosen entry waits for the first layout pass and then removes
                // its own listener, so it runs only once.
                valuesListView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        valuesListView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        valuesListView.setSelection(finalChosen);
                    }
                });
                dialog.getWindow().setLayout((int) (width * dialogWidthInLandScope), dialogHeightInLandScope == 0 ? WindowManager.LayoutParams.WRAP_CONTENT : (int) (height * dialogHeightInLandScope));
                dialog.getWindow()
                        .setBackgroundDrawableResource(R.drawable.dialog_bg);
            }
        });

        dialog.setCancelable(cancelable);
        return dialog;

    }

    ArrayList<PlayingSpeedView> playingSpeedViewArrayList;
    Dialog dialog;

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Returning false here means no options menu is shown on this screen.
        return false;
    }

    /**
     * changeSpeed's dialog implements this to receive the chosen value and its position, and to
     * learn when the dialog is dismissed.
     */
    public interface MutlipleChoiseDialogListener {
        void onValueChosen(String value, int position);

        void onDialogDismiss();
    }
}
