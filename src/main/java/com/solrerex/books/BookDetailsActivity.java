/*
 * Shows one book's details screen and handles everything a user can do from it: play a streamed
 * sample, buy, download or delete the audiobook, redeem a coupon, toggle the wish list, and buy,
 * download or read the e-book in FolioReader. getBookInfo loads the book, and its result runnable
 * getBookRunnable either jumps straight to PlayerActivity or fills the screen through
 * updateDetails and setDynamicViews, then loads recommended covers on a background thread. Server
 * calls share the mTask, mPostExecute and mBaseModel fields, so each call sets a task and its
 * result runnable before starting ExecuteTask. Two broadcast receivers update the screen,
 * mDownloadReceiver for audiobook download states and mDownloadEpubReceiver for the e-book file.
 * The e-book read position is kept on the server when online and in preferences otherwise, and the
 * newer of the two is used when the reader opens.
 */
package com.solrerex.books;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.Chronometer;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.folioreader.Config;
import com.folioreader.FolioReader;
import com.folioreader.model.HighLight;
import com.folioreader.model.ReadPosition;
import com.folioreader.model.ReadPositionImpl;
import com.folioreader.util.AppUtil;
import com.folioreader.util.OnHighlightListener;
import com.folioreader.util.ReadPositionListener;
import com.google.gson.Gson;
import com.solrerex.books.adapters.ChaptersAdapter;
import com.solrerex.books.db.DbHelper;
import com.solrerex.books.lazylist.ImageLoader;
import com.solrerex.books.models.AccountManager;
import com.solrerex.books.models.Book;
import com.solrerex.books.models.BookList;
import com.solrerex.books.models.Coupon;
import com.solrerex.books.models.Ebook;
import com.solrerex.books.models.OfflineBook;
import com.solrerex.books.models.PurchaseData;
import com.solrerex.books.network.AddDeleteUserFavoriteTask;
import com.solrerex.books.network.AddNewPurchaseTask;
import com.solrerex.books.network.CheckDownloadsTask;
import com.solrerex.books.network.CouponRedeem;
import com.solrerex.books.network.EpubManager;
import com.solrerex.books.network.GetBookInfoTask;
import com.solrerex.books.network.HttpPostFetcher;
import com.solrerex.books.network.OtherBuysTask;
import com.solrerex.books.network.ServerException;
import com.solrerex.books.parsers.EpubXmlParser;
import com.solrerex.books.services.DownloadEpubService;
import com.solrerex.books.services.DownloadService;
import com.solrerex.books.utils.AnalyticsUtils;
import com.solrerex.books.utils.BooksApp;
import com.solrerex.books.utils.Const;
import com.solrerex.books.utils.CustomDialogsCreator;
import com.solrerex.books.utils.DEBUG;
import com.solrerex.books.utils.OfflineUtils;
import com.solrerex.books.views.CouponInputEditTextStyler;

import java.io.File;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Serves as FolioReader's highlight, read-position and close listener; only saveReadPosition does
 * any work, and the highlight and close callbacks are empty.
 */
public class BookDetailsActivity extends BaseBillingActivity implements
        OnHighlightListener, ReadPositionListener, FolioReader.OnClosedListener {

    /**
     * Selects what buyBookOnClick does: buy, start or resume a download, stop a download, return
     * the book to the caller, or offer to delete the local copy. setDynamicViews picks the state,
     * and mDownloadReceiver, doAfterPurchase and the delete dialog move it as downloads and
     * purchases progress.
     */
    private enum BuyButtonState {
        NOT_BOUGHT,
        NOT_DOWNLOADED,
        PARTIALLY_DOWNLOADED,
        DOWNLOADING,
        DOWNLOADED,
        GIFT
    }

    private static final String FREE_BOOK = "חינם";
    /**
     * Request code for the activities this screen starts for a result.
     */
    private static final int REQUEST_CODE = 1;
    public static final String TAG = "Dana";
    /**
     * Item-type code sent with each book purchase in managePurchaseData.
     */
    private static final String ITEM_TYPE_BOOK = "3";

    /**
     * Book currently shown; null until the first getBookRunnable, and replaced when a recommended
     * book or a new intent is loaded.
     */
    private Book mBook;
    private TextView mTitle;
    private TextView mWriter;
    private TextView mYear;
    private TextView mLength;
    private TextView mNarrator;
    private TextView mGenre;
    private TextView mPrice;
    private Button mListen;
    private Button mLogin;
    private Button mBuyBook;

    private ScrollView mScrollView;
    private ChaptersAdapter mChaptersAdapter;
    private ImageView mPlayPause;
    private ImageView mCover;
    private ImageView mCoverFlag;
    private TextView mSynopsis;
    private TextView mMore;
    private TextView mBorrowBook;
    private TextView mAddWishList;
    /**
     * True while the full synopsis is shown; moreOnClick flips it.
     */
    private boolean mIsMoreShown;
    private ImageView mOthersBuyPic1;
    private ImageView mOthersBuyPic2;
    private ImageView mOthersBuyPic3;
    private View mOthersBuyContainer;
    private View mOthersBuyTitle;

    private SeekBar mSeekbar;
    private MediaPlayer mMediaPlayer;
    /**
     * Set while the user drags the seek bar, so chronoTick does not move the thumb under the
     * finger.
     */
    private boolean mIsSeeking;
    /**
     * Sample length in milliseconds, set in mediaPrepared; onCreate sets it to 1, so a buffering
     * update before preparation yields a secondary progress of only 0 or 1.
     */
    private int mSampleDuration;
    private ProgressBar mProgress;
    private Chronometer mChrono;

    /**
     * Subscription flag from AccountManager's isSubscribed, refreshed in onResume and
     * getBookRunnable.
     */
    private boolean mIsManui;
    private boolean mIsLogged;
    /**
     * Null until setDynamicViews sets it for a paid book; buyBookOnClick ignores taps while it is
     * null.
     */
    private BuyButtonState mBuyButtonState;
    private DrawerLayout mDrawerLayout;
    /**
     * Written on the GetOthersBuy thread and read by othersBuyOnClick on the UI thread.
     */
    private List<Book> mOthersBuyList;

    /**
     * Set after a coupon is redeemed, or read from the "coupon_redeem" extra in onResume, so that
     * the next getBookRunnable opens the player when the borrow is valid.
     */
    private boolean mCouponRedeem = false;
    private Button mBuyReadEpubBtn;
    private Button mBuyManui;
    /**
     * Local file of the owned e-book, derived in setDynamicViews from the last path segment of
     * mEbookFileName.
     */
    private File epubFile;
    private FolioReader folioReader;
    /**
     * Whether the server reports the e-book as owned, as decided by checkIfEpubIsOwned.
     */
    private boolean mEpubIsOwned = false;
    /**
     * True once the server returned a read-position record. It decides whether saveReadPosition
     * updates or creates the server record, and whether initReaderAndOpenBook compares the server
     * position against the local one.
     */
    private boolean mIsLastPosExists = false;
    /**
     * Whether epubFile exists on storage; a failed open or download resets it, so the next tap
     * downloads the file again.
     */
    private boolean isEpubDownloaded = false;
    /**
     * Server read-position record from getLastEbookPos; null until that call succeeds.
     */
    private Ebook mEbook;
    /**
     * Local database of downloaded e-books, looked up and filled by product id.
     */
    private DbHelper myDbAdapter;
    private boolean isStartedFromPlayerActivity;
    private boolean openEpubFromPlayerActivity;
    private boolean mListenBebopDialogAction;
    private ImageView drawerToggle;

    /**
     * Ensures getLastEbookPos opens the reader automatically at most once per activity instance.
     */
    private boolean isAutoOpening = false;
    private ProgressBar mDownEpubProgress;
    private BooksApp mBooksApp;

    /**
     * Request code checked in onRequestPermissionsResult.
     */
    private int requestCodeNotification = 1;

    @Override
    public void onHighlight(HighLight highLight, HighLight.HighLightAction type) {

    }

    @Override
    public void onFolioReaderClosed() {

    }


    /**
     * Parses HTML in legacy mode on API 24 and later, and with the single-argument form on older
     * versions.
     */
    public static Spanned fromHtml(String html){
        Spanned result;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            result = Html.fromHtml(html,Html.FROM_HTML_MODE_LEGACY);
        } else {
            result = Html.fromHtml(html);
        }
        return result;
    }

    /**
     * Shows a generic server error with a close button; an IllegalStateException from building or
     * showing the dialog is only logged.
     */
    public void downEpubErrorAlert() {
        try {
            new AlertDialog.Builder(BookDetailsActivity.this)
                    .setTitle(R.string.dialog_error_title)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setMessage(R.string.dialog_server_error_message)
                    .setNeutralButton(R.string.dialog_close, null).create().show();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sets up only the static parts; the book itself is loaded in onResume, which follows every
     * onCreate.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.book_details);

        mBooksApp = BooksApp.getInstance();

        mSampleDuration = 1;
        initViews();
        myDbAdapter = new DbHelper(this);

        // Gift mode skips the footer menu here, and setDynamicViews uses it to hide the listen
        // button and the subscription buy button.
        mIsgift = getIntent().getBooleanExtra("is_gift", false);
        isStartedFromPlayerActivity = getIntent().getBooleanExtra("isStartedFromPlayerActivity", false);
        openEpubFromPlayerActivity = getIntent().getBooleanExtra("openEpubFromPlayerActivity", false);
        if (!mIsgift) {
            initMenu(R.drawable.footer_cart_focus);
        }

        // The e-book button has three outcomes: open the local file, download it first, or open
        // the purchase link when the e-book is not owned. setDynamicViews and
        // mDownloadEpubReceiver keep mEpubIsOwned and isEpubDownloaded up to date.
        mBuyReadEpubBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DEBUG.e("mBuyReadEpubBtn onClick");
                if (mEpubIsOwned) {
                    if (isEpubDownloaded) {
                        DEBUG.d("open epub from storage");
                        initReaderAndOpenBook();
                    } else {
                        DEBUG.d("down epub -> not exists in storage");
                        downloadEpubFile();
                    }
                } else {
                    purchaseFromIcastWebsite();
                }
            }
        });
    }

    /**
     * Starts DownloadEpubService with the "download_epub" action and the e-book URL. The spinner
     * stays visible until mDownloadEpubReceiver handles the outcome: success opens the reader, and
     * failure hides the spinner and shows an error.
     */
    private void downloadEpubFile() {
        mProgress.setVisibility(View.VISIBLE);
        String url_epub = mBook.mEbookFileName;
        DEBUG.d("mEbookFileName = " + mBook.mEbookFileName);
        Intent i = new Intent(BookDetailsActivity.this, DownloadEpubService.class);
        i.setAction("download_epub");
        i.putExtra("url_epub", url_epub);
        startService(i);
    }

    /**
     * Opens mEbookPurchaseLink in whatever app handles ACTION_VIEW; does nothing before a book is
     * loaded.
     */
    private void purchaseFromIcastWebsite() {
        if (mBook != null) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(mBook.mEbookPurchaseLink)));
        }
    }

    /**
     * Marks the current book as the playing book with mIsLastEbookExists set, picks a start
     * position and opens epubFile in FolioReader. Because of that flag, getLastEbookPos reopens
     * the reader on its own the next time the details load.
     */
    private void initReaderAndOpenBook() {

        OfflineBook offlineBook = new OfflineBook(mBook);
        offlineBook.mIsLastEbookExists = true;
        BooksApp.getInstance().setPlayingBook(offlineBook);

        // Registers this activity for highlights, position saves and close events; each new
        // position reaches saveReadPosition.
        folioReader = FolioReader.get()
                .setOnHighlightListener(this)
                .setReadPositionListener(this)
                .setOnClosedListener(this);

        // Default empty position, which the reader gets when no stored position applies.
        ReadPosition readPosition = new ReadPositionImpl();
        // The server record exists only after getLastEbookPos succeeded. In that case the newer of
        // server and local position is used. Otherwise only the locally saved position is
        // available, stored under the book id when no server record was ever read and a place was
        // kept on the device for it.
        if (mIsLastPosExists) {
            // Rebuilds the server record as a position so it can be compared with the local one by
            // timestamp.
            ReadPositionImpl serverReadPosition = new ReadPositionImpl(mEbook.getmEbookId(), mEbook.getmEbookChapter(), mEbook.ismUsingId(), mEbook.getmEbookValue());
            readPosition = checkIfServerIsUpdated(serverReadPosition, new Date(mEbook.getmAudiDate().getTime()));
        } else {
            if (mEbook != null) {
                readPosition = mPrefsUtils.getLastPositionFromSp(mEbook.getmEbookId());
            } else if (mPrefsUtils.getLastPosDateFromSp(mBook.mProductId) != 0) {
                readPosition = mPrefsUtils.getLastPositionFromSp(mBook.mProductId);
            }
        }
        // Reuses the reader's saved display settings, or the defaults, and always forces
        // vertical-only paging.
        Config config = AppUtil.getSavedConfig(getApplicationContext());
        if (config == null)
            config = new Config();

        config.setAllowedDirection(Config.AllowedDirection.ONLY_VERTICAL);

        // The spinner is hidden 200 ms later on this thread's looper rather than at once.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                mProgress.setVisibility(View.GONE);
            }
        }, 200);

        // A failure while opening the epub shows the error, and the next tap downloads the file
        // again.
        try {
            folioReader.setReadPosition(readPosition)
                    .setConfig(config, true)
                    .openBook(epubFile.getPath());
        } catch (Exception e) {
            e.printStackTrace();
            isEpubDownloaded = false;
            downEpubErrorAlert();
        }
    }

    /**
     * Returns a copy of whichever position is newer. The local date must be strictly later to win:
     * a local 1,000 ms against a server 900 ms picks local, while equal times pick the server. A
     * local date of 0 is the epoch, so the server wins then.
     */
    private ReadPosition checkIfServerIsUpdated(ReadPosition serverReadPosition, Date serverDate) {
        DEBUG.d("testtttttttttttttttttttttt ebook id = " + mEbook.getmEbookId());

        ReadPositionImpl spReadPosition = mPrefsUtils.getLastPositionFromSp(mEbook.getmEbookId());
        Date spDate = new Date(mPrefsUtils.getLastPosDateFromSp(mEbook.getmEbookId()));

        DEBUG.d("sp time = " + spDate.toString());
        DEBUG.d("server time = " + serverDate.toString());

        if (spDate.after(serverDate)) {
            DEBUG.d("sp time is the latest");
            return new ReadPositionImpl(
                    spReadPosition.getBookId(),
                    spReadPosition.getChapterHref(),
                    spReadPosition.isUsingId(),
                    spReadPosition.getValue());
        } else {
            DEBUG.d("server time is the latest");
            return new ReadPositionImpl(
                    serverReadPosition.getBookId(),
                    serverReadPosition.getChapterHref(),
                    serverReadPosition.isUsingId(),
                    serverReadPosition.getValue());

        }

    }

    /**
     * Loads one book from the server; getBookRunnable, set as mPostExecute, handles the result in
     * mBaseModel. It is called on every resume, on a new intent, on a recommendation tap and after
     * a coupon is redeemed.
     */
    private void getBookInfo(String bookId) {
        mTask = new GetBookInfoTask(mPrefsUtils.getUserId(), bookId);
        mPostExecute = getBookRunnable;
        new ExecuteTask().start();
    }

    /**
     * Styles the e-book button and reports ownership. A blank mEbookFileName hides the button and
     * returns false. An mEbookIsOwned of "1" gives the read style and true, and any other value
     * gives the buy style and false. A null book returns false without touching the button.
     */
    private boolean checkIfEpubIsOwned() {
        if (mBook != null) {
            if (mBook.mEbookFileName.trim().isEmpty()) {
                mBuyReadEpubBtn.setVisibility(View.GONE);
                return false;
            }
            if (mBook.mEbookIsOwned.equals("1")) {
                mBuyReadEpubBtn.setBackground(getResources().getDrawable(R.drawable.app_lightblue_bg_selector));
                mBuyReadEpubBtn.setText(getString(R.string.t_read_epub));
                return true;
            } else {
                mBuyReadEpubBtn.setBackground(getResources().getDrawable(R.drawable.app_grey_bg_selector));
                mBuyReadEpubBtn.setText(getString(R.string.t_buy_epub));
            }

        }
        return false;
    }

    /**
     * Receives each new position from FolioReader and ignores a null one. Online, it updates the
     * server record when one is known and creates one otherwise. Offline, it stores the position
     * and the current time in preferences: under the e-book id when a server record is known, and
     * under the product id when not. These are the same keys initReaderAndOpenBook reads.
     */
    @Override
    public void saveReadPosition(ReadPosition readPosition) {
        if (readPosition != null) {
            if (mIsLastPosExists) {
                if (Const.isOnline(this)) {//lastPosExist and theres internet -> update to server
                    DEBUG.d("alex update lastPos to server");
                    // The server reply is only logged; a failed update is neither retried nor
                    // saved locally.
                    EpubManager.updateLastReadPosition(mPrefsUtils.getUserId(), mBook.mProductId,
                            readPosition, new HttpPostFetcher.StatusListener() {
                                @Override
                                public void onCompleted(String result) {
                                    DEBUG.e("updateLastReadPosition -> onCompleted -> content = " + result);
                                }
                                @Override
                                public void onFailed(int errorCode, Bundle data) {
                                    DEBUG.e("updateLastReadPosition -> onFailed -> errorCode = " + errorCode);
                                }
                            });
                } else {//lastPosExist but theres no internet -> update to sp
                    DEBUG.d("alex set new lastPos to sp");
                    mPrefsUtils.saveLastPositionToSp(readPosition, mEbook.getmEbookId());
                    mPrefsUtils.saveLastPosDateToSp(mEbook.getmEbookId(), Calendar.getInstance().getTime().getTime());
                }
            } else {
                if (Const.isOnline(this)) {//theres no lastPos and theres internet -> create new lastPos on server
                    DEBUG.d("alex set new lastPos to server");
                    EpubManager.setNewLastReadPosition(mPrefsUtils.getUserId(), mBook.mProductId,
                            readPosition, new HttpPostFetcher.StatusListener() {
                                @Override
                                public void onCompleted(String result) {
                                    DEBUG.e("saveReadPosition -> onCompleted -> content = " + result);
                                }
                                @Override
                                public void onFailed(int errorCode, Bundle data) {
                                    DEBUG.e("saveReadPosition -> onFailed -> errorCode = " + errorCode);
                                }
                            });
                } else {//theres no lastPos and theres no internet -> update to sp
                    DEBUG.d("alex set new lastPos to sp");
                    mPrefsUtils.saveLastPositionToSp(readPosition, mBook.mProductId);
                    mPrefsUtils.saveLastPosDateToSp(mBook.mProductId, Calendar.getInstance().getTime().getTime());
                }
            }
        }
    }

    /**
     * Releases the sample player and clears the play button's keep-screen-on flag before the
     * default back handling.
     */
    @Override
    public void onBackPressed() {
        if (mMediaPlayer != null) {
            mMediaPlayer.release();
            mPlayPause.setKeepScreenOn(false);
        }
        super.onBackPressed();
    }

    /**
     * Binds views and installs the listeners that don't depend on book data; the seek bar stays
     * disabled until a sample is prepared.
     */
    private void initViews() {
        mScrollView = findViewById(R.id.book_details_scrollView);
        mCover = findViewById(R.id.book_details_cover);
        mCoverFlag = findViewById(R.id.book_details_cover_flag);
        mTitle = findViewById(R.id.book_details_title);
        mWriter = findViewById(R.id.book_details_writer);
        mYear = findViewById(R.id.book_details_year);
        mLength = findViewById(R.id.book_details_length);
        mNarrator = findViewById(R.id.book_details_narrator);
        mGenre = findViewById(R.id.book_details_genre);
        mPrice = findViewById(R.id.book_details_price);
        mListen = findViewById(R.id.book_details_button_listen);
        mLogin = findViewById(R.id.book_details_button_login);
        mBuyManui = findViewById(R.id.book_details_button_buy_manui);
        mBuyBook = findViewById(R.id.book_details_button_buy_book);
        mBuyReadEpubBtn = findViewById(R.id.book_details_read_buy_epub_btn);
        mDownEpubProgress = findViewById(R.id.download_epub_progress);
        mSynopsis = findViewById(R.id.book_details_synopsis);
        mMore = findViewById(R.id.book_details_more);
        mBorrowBook = findViewById(R.id.book_details_borrow);
        mIsMoreShown = false;
        mAddWishList = findViewById(R.id.book_details_add_whishlist);

        mOthersBuyPic1 = findViewById(R.id.book_details_recommended1);
        mOthersBuyPic2 = findViewById(R.id.book_details_recommended2);
        mOthersBuyPic3 = findViewById(R.id.book_details_recommended3);
        mOthersBuyContainer = findViewById(R.id.book_details_layout_recomm);
        mOthersBuyTitle = findViewById(R.id.book_details_layout_recomm_title);

        mSeekbar = findViewById(R.id.book_details_seekbar);
        mSeekbar.setOnSeekBarChangeListener(mSeekBarListener);
        mSeekbar.setEnabled(false);
        mChrono = findViewById(R.id.book_details_chrono);
        mChrono.setOnChronometerTickListener(chronoTick);

        mPlayPause = findViewById(R.id.book_details_button_play);
        mProgress = findViewById(R.id.details_progressbar);
        mDrawerLayout = findViewById(R.id.book_details_drawer_layout);
        drawerToggle = findViewById(R.id.book_details_drawer_toggle);
        // Only swaps the toggle icon to match whether the drawer is open.
        mDrawerLayout.addDrawerListener(new DrawerLayout.DrawerListener() {

            @Override
            public void onDrawerStateChanged(int newState) {
            }

            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                drawerToggle.setImageResource(R.drawable.drawer_focus);
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                drawerToggle.setImageResource(R.drawable.drawer_idle);
            }
        });
        // The chapter drawer opens from the right edge; the toggle closes it when it is open and
        // opens it otherwise.
        drawerToggle.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (mDrawerLayout.isDrawerOpen(Gravity.RIGHT))
                    mDrawerLayout.closeDrawer(Gravity.RIGHT);
                else
                    mDrawerLayout.openDrawer(Gravity.RIGHT);
            }
        });

        ListView chaptersList = findViewById(R.id.book_details_chapter_list);
        View emptyList = findViewById(R.id.book_details_chapter_list_spinner);
        View btnView = findViewById(R.id.book_details_chapter_list_btn);

        // The spinner view is shown whenever the adapter holds no chapters.
        chaptersList.setEmptyView(emptyList);
        chaptersList.setAdapter(mChaptersAdapter = new ChaptersAdapter(this, chaptersList, btnView));
        chaptersList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> list, View rowView, int position, long id) {
                String chapterId;
                OfflineBook book;
                Intent playIntent;
                // Playback is allowed when the listen button would show or the user is subscribed,
                // and the book either need not be bought or is bought. For example, a must-buy
                // book not yet bought shows the dialog below even for a subscriber.
                if ((mBook.showPlayButton() || mIsManui) && (!mBook.mBookMustBuy || mBook.isBought())) {
                    chapterId = mChaptersAdapter.getItem(position).chapterId;
                    // A row without a chapter id starts nothing, but the drawer still closes
                    // below.
                    if (chapterId != null) {
                        book = OfflineUtils.getBookFromStorageOrNew(mBook);
                        playIntent = new Intent(BookDetailsActivity.this, PlayerActivity.class);
                        playIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                        playIntent.putExtra("book", book).putExtra("chapter_id", chapterId);
                        // The player replaces this screen only when the chapter can play;
                        // otherwise networkError runs.
                        if (checkIfCanPlay(chapterId)) {
                            startActivity(playIntent);
                            finish();
                        } else {
                            networkError.run();
                        }
                    }
                } else {
                    new AlertDialog.Builder(BookDetailsActivity.this)
                            .setTitle(getString(R.string.dialog_error_title))
                            .setMessage(getString(R.string.should_buy_before_listen))
                            .setNeutralButton(getString(R.string.dialog_close), new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            }).create().show();
                    // Returning here keeps the drawer open behind the dialog.
                    return;
                }
                mDrawerLayout.closeDrawer(Gravity.RIGHT);
            }
        });
    }

    /**
     * Decides whether a chapter can play now. A book neither bought nor borrowed streams, so it
     * needs a network. An owned or borrowed book plays offline when the file <books
     * folder>/<product id>/<chapter id> exists, and needs a network otherwise. Without a loaded
     * book the result is false.
     */
    public boolean checkIfCanPlay(String chapterId) {
        if (mBook != null) {
            if (!mBook.isBought() && !mBook.isBorrow) {
                return Const.isOnline(this);
            } else {
                File chapter = new File(OfflineUtils.getBooksFolder(this), mBook.mProductId + '/' + chapterId);
                return chapter.exists() ? true : Const.isOnline(this);
            }
        }
        return false;
    }

    /**
     * Fills the fixed fields of the details screen and shows it, or runs networkError when the
     * book's current chapter cannot play. It runs only from getBookRunnable, after mBook is set.
     */
    private void updateDetails() {
        if (!checkIfCanPlay(mBook.mChapterID)) {
            networkError.run();
        } else {
            mScrollView.fullScroll(ScrollView.FOCUS_UP);
            ImageLoader.displayImage(mBook.mPictureURL, mCover);
            mTitle.setText(mBook.mName);
            // Each label is a format string holding HTML markup, so the value is inserted first
            // and the result is then parsed by fromHtml.
            mWriter.setText(fromHtml(String.format(getString(R.string.book_details_writer), mBook.mWriterName)));
            mYear.setText(fromHtml(String.format(getString(R.string.book_details_year), mBook.mPublishYear)));
            mLength.setText(fromHtml(String.format(getString(R.string.book_details_length), mBook.mBookDuration)));
            mNarrator.setText(fromHtml(String.format(getString(R.string.book_details_narrator), mBook.mNarratorName)));
            mGenre.setText(fromHtml(String.format(getString(R.string.book_details_genre), mBook.mCategory)));
            String price;
            try {
                // Numeric prices get the currency prefix, and parsing normalizes them to a float
                // string. For example "29.9" becomes "29.9" and "30" becomes "30.0". Any
                // non-numeric price, or none, is shown as given.
                price = getString(R.string.price_nis) + Float.parseFloat(mBook.mPrice);
            } catch (NumberFormatException | NullPointerException e) {
                price = mBook.mPrice;
            }
            mPrice.setText(fromHtml(getString(R.string.book_details_price, price)));
            mSynopsis.setText(mBook.mDescription);
            setDynamicViews();
            mScrollView.setVisibility(View.VISIBLE);
            // While any download is running, the receiver listens only if that download is this
            // book; for another book it is unregistered, and an IllegalArgumentException from a
            // receiver that was never registered is only logged.
            if (mBooksApp.isDownloading()) {
                if (mBooksApp.isDownloadingBook(mBook.mProductId)) {
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
                        registerReceiver(mDownloadReceiver, new IntentFilter("com.solrerex.books.DOWNLOAD_STATE"));
                    } else {
                        registerReceiver(mDownloadReceiver, new IntentFilter("com.solrerex.books.DOWNLOAD_STATE"), Context.RECEIVER_NOT_EXPORTED);
                    }
                } else {
                    try {
                        unregisterReceiver(mDownloadReceiver);
                    } catch (IllegalArgumentException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Sets every button whose visibility depends on login, subscription, gift mode, purchase,
     * borrow or download state, and picks mBuyButtonState. It runs after each load, and again from
     * onResume when the details are already on screen, so it repeats the read-position lookup and
     * any pending purchase each time.
     */
    private void setDynamicViews() {
        OfflineBook book;
        int downJumpBtnState = 0;

        LinearLayout demoView = findViewById(R.id.book_details_layout_demo);
        // Java binds && before ||, so the demo player hides for a subscriber outside gift mode, or
        // for a free book when the user is not subscribed.
        if (!mIsgift && mIsManui || mBook.isBookFree() && !mIsManui) {
            demoView.setVisibility(View.GONE);
        } else {
            demoView.setVisibility(View.VISIBLE);
        }
        if (mBook.checkIfBorrowBookValid()) {
            // borrow book is borrowed so you can't borrow it again
            mBorrowBook.setVisibility(View.GONE);
        }

        // Listen shows only for a logged-in user outside gift mode who is subscribed or may play
        // the book. Login shows only to a logged-out user on a book that need not be bought. The
        // next check hides listen again for an unbought must-buy book.
        if (!mIsgift && mIsLogged && (mIsManui || mBook.showPlayButton())) {
            mListen.setVisibility(View.VISIBLE);
            mLogin.setVisibility(View.GONE);
        } else {
            mListen.setVisibility(View.GONE);
            if (!mBook.mBookMustBuy && !mIsLogged) {
                mLogin.setVisibility(View.VISIBLE);
            } else {
                mLogin.setVisibility(View.GONE);
            }
        }
        if (mBook.mBookMustBuy && !mBook.isBought()) {
            mListen.setVisibility(View.GONE);
        }
        if (!mIsManui && !mIsgift && !mBook.mBookMustBuy) {
            mBuyManui.setVisibility(View.VISIBLE);
        } else {
            mBuyManui.setVisibility(View.GONE);
        }
        // moreOnClick flips mIsMoreShown, so this call collapses an expanded synopsis back to five
        // lines whenever the views are refreshed.
        if (mIsMoreShown) {
            moreOnClick(null);
        }
        if (mBook.mIsInWishList) {
            mAddWishList.setText(R.string.book_details_remove_wishlist);
        } else {
            mAddWishList.setText(R.string.book_details_add_wishlist);
        }

        // A downloaded borrowed book whose borrow is no longer valid is deleted from storage and
        // treated as not downloaded.
        boolean isDownloaded = OfflineUtils.isBookOnStorage(mBook.mProductId);
        if (isDownloaded && !mBook.checkIfBorrowBookValid() && mBook.isBorrow) {
            OfflineUtils.deleteBook(mBook.mProductId);
            isDownloaded = false;
        }
        // downJumpBtnState becomes 1 only when the stored copy is marked complete.
        if (isDownloaded && (book = OfflineUtils.getBookFromId(mBook.mProductId)) != null && book.isDownloadComplete) {
            downJumpBtnState = 1;
        }
        // Free and listen-only books get no buy button. For all other books the checks below run
        // in order and the last match wins. A bought book stored but incomplete ends as
        // PARTIALLY_DOWNLOADED, and the same book complete ends as DOWNLOADED. If nothing matches,
        // resId stays -1 and the button stays hidden.
        if (mBook.isBookFree() || mBook.isListenOnly) {
            mBuyBook.setVisibility(View.GONE);
        } else {
            int resId = -1;
            mBuyBook.setVisibility(View.GONE);
            if (mIsManui && !mBook.isBought()) {
                resId = R.string.book_details_btn_buy_book;
                mBuyButtonState = BuyButtonState.NOT_BOUGHT;
            }
            if (mBook.isBought()) {
                resId = R.string.book_details_btn_download_book;
                mBuyButtonState = BuyButtonState.NOT_DOWNLOADED;
            }
            if (mBook.checkIfBorrowBookValid()) {
                resId = R.string.book_details_btn_download_book;
                mBuyButtonState = BuyButtonState.NOT_DOWNLOADED;
            }
            if (mBook.mBookMustBuy && !mBook.isBought()) {
                resId = R.string.book_details_btn_buy_book;
                mBuyButtonState = BuyButtonState.NOT_BOUGHT;
            }
            if (!mBook.mBookMustBuy && !mBook.isBought() && !mIsManui) {
                resId = R.string.book_details_btn_buy_book;
                mBuyButtonState = BuyButtonState.NOT_BOUGHT;
            }
            if (mBooksApp.isDownloadingBook(mBook.mProductId)) {
                resId = R.string.book_details_btn_stop_download_book;
                mBuyButtonState = BuyButtonState.DOWNLOADING;
            }
            if (isDownloaded) {
                resId = R.string.book_details_btn_continue_download_book;
                mBuyButtonState = BuyButtonState.PARTIALLY_DOWNLOADED;
            }
            if (downJumpBtnState == 1) {
                resId = R.string.book_details_btn_delete_book;
                mBuyButtonState = BuyButtonState.DOWNLOADED;
            }
            if (resId != -1) {
                mBuyBook.setText(resId);
                mBuyBook.setVisibility(View.VISIBLE);
            }
        }

        // The file name is the text after the last '/' of mEbookFileName, so "books/abc.epub"
        // gives "abc.epub". Whether that file exists in e-book storage sets isEpubDownloaded.
        mEpubIsOwned = checkIfEpubIsOwned();
        if (mEpubIsOwned) {
            String bookName = mBook.mEbookFileName.substring(mBook.mEbookFileName.lastIndexOf('/') + 1);
            epubFile = OfflineUtils.getEbookFromStorage(BookDetailsActivity.this, bookName);
            DEBUG.d("epubFile path = " + epubFile.getPath());
            isEpubDownloaded = epubFile.exists();
            DEBUG.d("epubFile exists = " + isEpubDownloaded);
        }

        // Runs on every refresh, but it only calls the server when the e-book is owned.
        getLastEbookPos();

        // The extra is cleared before purchasing, so a later refresh such as the one in onResume
        // does not start the purchase again.
        if (getIntent().getBooleanExtra("book_buy", false)) {
            getIntent().putExtra("book_buy", false);
            purchaseBook();
        }
        mCoverFlag.setVisibility(mBook.isBookFree() ? View.VISIBLE : View.GONE);
        initChapters();
    }

    /**
     * Asks the server for a stored read position for this book. A parsed success value of "1"
     * keeps the record in mEbook and sets mIsLastPosExists. Any other success value, or a failed
     * call, clears the flag, while a parse error leaves it unchanged.
     */
    private void getLastEbookPos() {
        if (mEpubIsOwned) {
            EpubManager.checkIfLastReadPositionExists(mPrefsUtils.getUserId(), mBook.mProductId, new HttpPostFetcher.StatusListener() {
                @Override
                public void onCompleted(String result) {
                    DEBUG.e("checkIfLastReadPositionExists -> onCompleted -> content = " + result);
                    Ebook ebook = null;
                    try {
                        ebook = new EpubXmlParser().parseEbook(result);
                    } catch (ServerException e) {
                        e.printStackTrace();
                    }
                    if (ebook != null) {
                        if (ebook.getmIsSuccess().equals("1")) {
                            mIsLastPosExists = true;
                            mEbook = ebook;
                            try {
                                // When the playing book was last opened in the reader, the read
                                // button is clicked once to reopen it, and isAutoOpening blocks
                                // repeats. Exceptions here, such as one from a missing playing
                                // book, are only logged.
                                if (BooksApp.getInstance().getPlayingBook().mIsLastEbookExists && !isAutoOpening) {
                                    DEBUG.e("calling on clickkkkkkk");
                                    mBuyReadEpubBtn.callOnClick();
                                    isAutoOpening = true;
                                } else {
                                    DEBUG.e("not calling on clickkkkkkk");
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } else {
                            mIsLastPosExists = false;
                        }
                    }
                }

                @Override
                public void onFailed(int errorCode, Bundle data) {
                    DEBUG.e("checkIfLastReadPositionExists -> onFailed -> errorCode = " + errorCode);
                    mIsLastPosExists = false;
                }
            });
        }
    }

    /**
     * Resets the chapter list for this book, then highlights a chapter. It uses the playing book's
     * bookmark when the playing book is this one, otherwise this book's own bookmark when it is in
     * the library, and highlights nothing when neither applies.
     */
    public void initChapters() {

        if (mChaptersAdapter != null) {
            mChaptersAdapter.setChapters(null, mBook.mProductId);

            String playingChapterId = null;
            OfflineBook offlineBook = BooksApp.getInstance().getPlayingBook();
            if (offlineBook != null && offlineBook.mProductId.equals(mBook.mProductId) && offlineBook.bookmark != null) {
                playingChapterId = offlineBook.bookmark.chapterId;
            } else if (mBook.mInLibrary) {
                playingChapterId = mBook.bookmark.chapterId;
            }
            if (playingChapterId != null) {
                mChaptersAdapter.setPlayingChapter(playingChapterId);
            }
        }

    }

    /**
     * Coupon entry. A logged-out user is offered the same activity loginOnClick starts, for a
     * result. A logged-in user gets a text field, and its code is sent by getRedeemCoupon together
     * with the book's product id.
     */
    public void borrowBook(View view) {

        if (!mIsLogged) {

            final AlertDialog.Builder alert = new AlertDialog.Builder(BookDetailsActivity.this);

            alert.setMessage("היינך חייב להיות מחובר כדי לממש קופון");

            alert.setPositiveButton("התחבר", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    Intent intent = new Intent(BookDetailsActivity.this, FacebookActivity.class);
                    startActivityForResult(intent, REQUEST_CODE);
                }
            });

            alert.setNegativeButton("בטל", null);

            alert.create().show();

        } else {

            final AlertDialog.Builder alert = new AlertDialog.Builder(BookDetailsActivity.this);

            alert.setMessage("ממש קופון");

            final EditText input = new EditText(BookDetailsActivity.this);
            new CouponInputEditTextStyler(input).style();


            LinearLayout layout = new LinearLayout(this);
            layout.setLayoutParams(new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
            layout.setPadding(30,0,30,0);

            input.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
            layout.addView(input);

            alert.setView(layout);

            alert.setPositiveButton("אשר", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    // A null book at confirmation time sends nothing.
                    if (mBook == null) return;
                    getRedeemCoupon(input.getText().toString(), mBook.mProductId);


                }
            });

            alert.setNegativeButton("בטל",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog,
                                            int whichButton) {
                            dialog.cancel();
                        }
                    });

            // The soft-input mode is set on the dialog window before show so the keyboard opens
            // with the dialog; focus and showSoftInput then target the coupon field.
            AlertDialog dialog = alert.create();
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
            dialog.show();
            input.requestFocus();
            InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            inputMethodManager.showSoftInput(input, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    /**
     * Sends the coupon with the user id and product id; getCouponRunnable handles the reply.
     */
    private void getRedeemCoupon(String couponCode,String appStoreId) {
        mTask = new CouponRedeem(mPrefsUtils.getUserId(), couponCode,appStoreId);
        mPostExecute = getCouponRunnable;
        new ExecuteTask().start();
    }


    /**
     * Toggles the synopsis between full height and five lines ending in an ellipsis. It reads no
     * view, so setDynamicViews can call it with null.
     */
    public void moreOnClick(View view) {
        mIsMoreShown = !mIsMoreShown;
        if (mIsMoreShown) {
            mSynopsis.setMaxLines(Integer.MAX_VALUE);
            mSynopsis.setEllipsize(null);
            mMore.setText(R.string.book_details_less);
        } else {
            mSynopsis.setMaxLines(5);
            mSynopsis.setEllipsize(TextUtils.TruncateAt.END);
            mMore.setText(R.string.book_details_more);

        }
    }

    /**
     * A logged-out user gets the login dialog, and a missing book gets a dialog that leads back to
     * the shop. Otherwise the add or remove request is sent with the current wish-list flag, and
     * addWishRunnable hides the spinner and flips the flag on success.
     */
    public void addWishOnClick(View view) {
        if (!mIsLogged) {
            //show dialog
            showLoginDialog(REQUEST_CODE);
        } else if (mBook == null) {
            //show dialog
            showErrorDialog();
        } else {
            mTask = new AddDeleteUserFavoriteTask(this, mBook.mProductId, mBook.mIsInWishList);
            mPostExecute = addWishRunnable;
            new ExecuteTask(false).start();
            mProgress.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Non-cancelable error dialog whose only button returns to ShopMainActivity and finishes this
     * screen.
     */
    private void showErrorDialog(){
        TextView title = new TextView(this);
        title.setText(getString(R.string.dialog_error_title));
        title.setBackgroundColor(ContextCompat.getColor(this,android.R.color.background_light));
        title.setPadding(10, 10, 20, 10);
        title.setGravity(Gravity.START);
        title.setTextColor(Color.BLACK);
        title.setTextSize(20);

        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this)
                .setCustomTitle(title)
                .setMessage(getString(R.string.book_details_add_wishlist_failed))
                .setNeutralButton(getString(R.string.dialog_close), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        startActivity(new Intent(BookDetailsActivity.this,ShopMainActivity.class));
                        BookDetailsActivity.this.finish();
                    }
                }).setCancelable(false);
        // The title's margins are set after show, once the dialog has attached the title view and
        // it has layout parameters.
        alertDialog.create().show();
        ((ViewGroup.MarginLayoutParams) title.getLayoutParams()).setMargins(0, 30, 40, 0);
    }

    /**
     * Acts on mBuyButtonState. A not-downloaded or partly downloaded book starts a download unless
     * one is already running, and only a first download is checked with the server through
     * CheckDownloadsTask. On a mobile network, a warning receives the same start as
     * StartDownloadingRunnable.
     */
    public void buyBookOnClick(View v) {
        if (mBuyButtonState == null) return;

        switch (mBuyButtonState) {
            case NOT_DOWNLOADED:
            case PARTIALLY_DOWNLOADED:
                if (mBooksApp.isDownloading()) {
                    showSimpleDialog(R.string.dl_already_downloading);
                    return;
                }
                boolean checkDownloads = mBuyButtonState == BuyButtonState.NOT_DOWNLOADED;
                if (Const.getNetworkState(this) == Const.NetState.MOBILE) {
                    BooksApp.showMobileNetWarning(this, new StartDownloadingRunnable(checkDownloads));
                } else {
                    startDownloading(checkDownloads);
                }
                break;
            case DOWNLOADING:
                // The stop request goes out as a broadcast; mDownloadReceiver switches the button
                // when a stopped state arrives.
                sendBroadcast(new Intent("com.solrerex.books.STOP_DOWNLOAD"));
                break;
            case NOT_BOUGHT:
                purchaseBook();
                break;
            // Returns the book to the caller with RESULT_OK and closes this screen.
            case GIFT:
                Intent intent = new Intent();
                intent.putExtra("book", mBook);
                setResult(Activity.RESULT_OK, intent);
                finish();
                break;
            // After confirmation, the local files are deleted and the button and chapter list
            // return to the not-downloaded state.
            case DOWNLOADED:
                new AlertDialog.Builder(this)
                        .setTitle(getString(R.string.dialog_list_delete_my_local_neutral))
                        .setMessage(getString(R.string.dialog_list_delete_my_local_book_message))
                        .setPositiveButton(getString(R.string.dialog_list_delete_my_local_neutral), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                OfflineUtils.deleteBook(mBook.mProductId);
                                mBuyButtonState = BuyButtonState.NOT_DOWNLOADED;
                                mBuyBook.setText(R.string.book_details_btn_download_book);
                                mChaptersAdapter.deleteDownloadedBook(mBook.mProductId);
                            }
                        })
                        .setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                        .create().show();
                break;
            default:
                break;
        }
    }

    /**
     * Carries the checkDownloads flag into the mobile-network warning, so the chosen path runs
     * when the warning calls it.
     */
    private class StartDownloadingRunnable implements Runnable {
        boolean checkDownloads;

        private StartDownloadingRunnable(boolean checkDownloads) {
            this.checkDownloads = checkDownloads;
        }

        @Override
        public void run() {
            startDownloading(checkDownloads);
        }
    }

    /**
     * With checkDownloads, the server is asked first and checkDownloadsRunnable calls back here
     * with false. Without it, the download receiver is registered before the service starts so the
     * first states are received, and the service is started in the foreground on API 26 and later.
     */
    private void startDownloading(boolean checkDownloads) {
        if (checkDownloads) {
            mTask = new CheckDownloadsTask(this, mBook.mProductId);
            mPostExecute = checkDownloadsRunnable;
            new ExecuteTask().start();
        } else {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
                registerReceiver(mDownloadReceiver, new IntentFilter("com.solrerex.books.DOWNLOAD_STATE"));
            } else {
                registerReceiver(mDownloadReceiver, new IntentFilter("com.solrerex.books.DOWNLOAD_STATE"), Context.RECEIVER_NOT_EXPORTED);
            }

            OfflineBook book = OfflineUtils.getBookFromStorageOrNew(mBook);
            Intent intent = new Intent(this, DownloadService.class);
            intent.putExtra("book", book);
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                startForegroundService(intent);
            } else {
                startService(intent);
            }
        }
    }

    /**
     * A logged-out user gets the login dialog and nothing is bought. Otherwise the event is
     * tracked and the in-app purchase starts with the store product id and the price.
     */
    private void purchaseBook() {
        Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        dialog.dismiss();

        if (!mPrefsUtils.isLogged()) {
            showPurchaseLoginDialog(REQUEST_CODE);
            return;
        }
        AnalyticsUtils.trackEvent("book_info", "button_clicked", "buy_book");

        purchase(mBook.mAppStoreProductID, "inapp", mBook.mPrice);
    }

    @Override
    protected void managePurchaseData(PurchaseData data) {
        mTask = new AddNewPurchaseTask(this, data, ITEM_TYPE_BOOK);
        mPostExecute = finishPurchase;
        new ExecuteTask().start();
    }

    @Override
    protected int getSuccessDialogMessageId() {
        return R.string.dialog_purchase_book_success_message;
    }

    /**
     * After a purchase, the store product id is cleared, the button moves to the download state,
     * and the player opens with the stored or new offline copy; this screen is not finished.
     */
    @Override
    protected void doAfterPurchase() {
        mBook.mAppStoreProductID = null;
        mBuyBook.setText(R.string.book_details_btn_download_book);
        mBuyButtonState = BuyButtonState.NOT_DOWNLOADED;
        OfflineBook book = OfflineUtils.getBookFromStorageOrNew(mBook);
        Intent playIntent = new Intent(this, PlayerActivity.class);
        playIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        playIntent.putExtra("book", book);
        startActivity(playIntent);
    }

    /**
     * Shows a centered popup: closing it opens BuyManuiActivity for a result, while tapping the
     * image opens an external web page.
     */
    public void buyManuiOnClick(View view) {
        final Dialog popupBuilder = new Dialog(BookDetailsActivity.this);
        popupBuilder.requestWindowFeature(Window.FEATURE_NO_TITLE);
        WindowManager.LayoutParams WMLP = popupBuilder.getWindow().getAttributes();
        popupBuilder.setContentView(R.layout.ad_storytel);
        WMLP.gravity = Gravity.CENTER;
        popupBuilder.show();

        ImageView closeBtn = popupBuilder.findViewById(R.id.closeBtn);
        ImageView adLink = popupBuilder.findViewById(R.id.adLink);

        closeBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                popupBuilder.dismiss();
                Intent buyManui = new Intent(getApplicationContext(), BuyManuiActivity.class);
                buyManui.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                startActivityForResult(buyManui, REQUEST_CODE);
            }
        });

        adLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupBuilder.dismiss();
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.storytel.com/il/he/c/switchtostorytel")));
            }
        });
    }

    /**
     * On API levels above 33 with the notification permission denied, a popup offers the app's
     * notification settings and the player does not start. Otherwise the player replaces this
     * screen when the book's current chapter can play, and networkError runs when it cannot.
     */
    public void listenOnClick(View view) {
        AnalyticsUtils.trackEvent("book_info", "button_clicked", "listen_book");
        OfflineBook book = OfflineUtils.getBookFromStorageOrNew(mBook);
        Intent playIntent;
        if (ContextCompat.checkSelfPermission(BookDetailsActivity.this, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_DENIED
                && Build.VERSION.SDK_INT>Build.VERSION_CODES.TIRAMISU) {
            final Dialog popupBuilder = new Dialog(BookDetailsActivity.this);
            popupBuilder.requestWindowFeature(Window.FEATURE_NO_TITLE);
            WindowManager.LayoutParams WMLP = popupBuilder.getWindow().getAttributes();
            popupBuilder.setContentView(R.layout.permission_layout);
            WMLP.gravity = Gravity.CENTER;
            popupBuilder.show();

            DisplayMetrics displayMetrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics( displayMetrics );
            int height = displayMetrics.heightPixels;

            Button skipBtn = popupBuilder.findViewById(R.id.main_btnLogin);

            skipBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    popupBuilder.dismiss();
                    startActivity(new Intent("android.settings.APP_NOTIFICATION_SETTINGS")
                            .putExtra("android.provider.extra.APP_PACKAGE", getBaseContext().getPackageName())
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                }
            });
        }else {
            playIntent = new Intent(this, PlayerActivity.class);
            playIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            playIntent.putExtra("book", book);
            if (checkIfCanPlay(book.mChapterID)) {
                startActivity(playIntent);
                finish();
            } else {
                networkError.run();
            }
        }
    }

    /**
     * If notifications are still disabled after the request with requestCodeNotification, the
     * app's details settings open; on API 26 and later the package and the "player_service"
     * channel id are added as extras.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if(requestCode == requestCodeNotification) {
            if (!NotificationManagerCompat.from(BookDetailsActivity.this).areNotificationsEnabled()){
                Intent intent = new Intent();
                intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                    intent.putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName());
                    intent.putExtra(Settings.EXTRA_CHANNEL_ID, "player_service");
                }
                intent.setData(Uri.fromParts("package", getPackageName(), null));
                startActivity(intent);
            }
        }
    }

    public void loginOnClick(View view) {
        Intent intent = new Intent(this, FacebookActivity.class);
        startActivityForResult(intent, REQUEST_CODE);
    }

    /**
     * Releases the sample player and returns the controls to their idle state; if a preparation is
     * still in progress, its spinner is hidden and the play button re-enabled. Does nothing when
     * no player exists.
     */
    private void resetMediaPlayer() {
        if (mMediaPlayer != null) {
            mPlayPause.setImageResource(R.drawable.book_details_button_play);
            mMediaPlayer.release();
            mMediaPlayer = null;
            mChrono.stop();
            mChrono.setText(R.string.player_time_zero);
            mSeekbar.setProgress(0);
            mSeekbar.setSecondaryProgress(0);
            mSeekbar.setEnabled(false);
            if (mProgress.getVisibility() == View.VISIBLE) {
                mPlayPause.setClickable(true);
                mProgress.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Handles three cases. With no player, it creates one and prepares the sample asynchronously,
     * and mediaPrepared starts playback. A playing sample pauses, and a paused one resumes. Other
     * playback is stopped by broadcast first, and the screen stays on while a sample loads or
     * plays.
     */
    public void playOnClick(View view) {
        boolean keepScreenOn = false;
        if (mMediaPlayer == null) {
            if (mBooksApp.isPlaying()) {
                sendBroadcast(new Intent("com.solrerex.books.STOP_PLAY"));
            }
            mMediaPlayer = new MediaPlayer();
            mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mMediaPlayer.setOnPreparedListener(mediaPrepared);
            mMediaPlayer.setOnCompletionListener(mediaComplete);
            mMediaPlayer.setOnBufferingUpdateListener(mediaBuffer);
            try {
                mMediaPlayer.setDataSource(mBook.mSampleFile);
                // prepareAsync returns at once, so the spinner shows and the button stays disabled
                // until mediaPrepared runs.
                mMediaPlayer.prepareAsync();
                mProgress.setVisibility(View.VISIBLE);
                mPlayPause.setClickable(false);
            } catch (Exception e) {
                e.printStackTrace();
                showToast(R.string.book_details_player_failed);
                // A failed setup leaves no player, so the next tap starts over.
                mMediaPlayer = null;
            }
            keepScreenOn = true;
        } else if (mMediaPlayer.isPlaying()) {
            mMediaPlayer.pause();
            mChrono.stop();
            mPlayPause.setImageResource(R.drawable.book_details_button_play);
        } else {
            mMediaPlayer.start();
            // The base is now minus the position, so the chronometer shows the position: at 12,000
            // ms it reads 00:12.
            mChrono.setBase(SystemClock.elapsedRealtime() - getMediaPlayerPosition());
            mChrono.start();
            mPlayPause.setImageResource(R.drawable.book_details_button_pause);
            keepScreenOn = true;
        }
        mPlayPause.setKeepScreenOn(keepScreenOn);
    }

    /**
     * Falls back to 0 when the player is in a state where its position can't be read.
     */
    private int getMediaPlayerPosition() {
        try {
            return mMediaPlayer.getCurrentPosition();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * Maps the tapped cover to an index from 0 to 2 and loads that recommended book on this same
     * screen, hiding the details until getBookRunnable fills them again. All three covers return
     * to the placeholder first. An index beyond the list loads nothing.
     */
    public void othersBuyOnClick(View view) {
        int i;
        switch (view.getId()) {
            case R.id.book_details_recommended2:
                i = 1;
                break;
            case R.id.book_details_recommended3:
                i = 2;
                break;
            default:
                i = 0;
                break;
        }

        mOthersBuyPic1.setImageResource(R.drawable.books_cover_stub);
        mOthersBuyPic2.setImageResource(R.drawable.books_cover_stub);
        mOthersBuyPic3.setImageResource(R.drawable.books_cover_stub);
        if (mOthersBuyList != null && mOthersBuyList.size() > i) {
            Book book = mOthersBuyList.get(i);
            if (book != null) {
                String id = book.mProductId;
                Log.e("ERR", new Gson().toJson(mOthersBuyList));
                if (id != null) {
                    getBookInfo(id);
                    mScrollView.setVisibility(View.GONE);
                    resetMediaPlayer();
                }
            }
        }
    }

    /**
     * Stops and releases the sample whenever the screen is no longer visible.
     */
    @Override
    protected void onStop() {
        resetMediaPlayer();
        super.onStop();
    }

    @Override
    protected void onPause() {
        // The e-book receiver listens only while this screen is in front, so a screen left in the
        // back stack doesn't handle another screen's download.
        unregisterReceiver(mDownloadEpubReceiver);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // The download receiver may never have been registered; unregistering it then throws
        // IllegalArgumentException, which is only logged.
        FolioReader.clear();
        try {
            unregisterReceiver(mDownloadReceiver);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }

    /**
     * Stores the new intent so onResume reads its extras. A missing book id opens the shop and
     * finishes; a different book id hides the details and reloads.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        DEBUG.e("alexTest -> onNewIntent");
        setIntent(intent);
        String id = getIntent().getStringExtra("book_id");
        DEBUG.e("alexTest -> book id = " + id);

        if (id == null) {
            startActivity(new Intent(this, ShopMainActivity.class)
                    .setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
            finish();
        }
        if ((mBook == null) || (!mBook.mProductId.equals(id))) {
            mScrollView.setVisibility(View.GONE);
            getBookInfo(id);
        }
    }

    /**
     * Registers the e-book receiver, paired with the unregister in onPause, then reloads the book
     * from the "book_id" extra each time the screen returns to the front. Login and subscription
     * are read again, and if a book is already shown the dynamic views are refreshed with them
     * right away.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(mDownloadEpubReceiver, new IntentFilter("download_epub"));
        } else {
            registerReceiver(mDownloadEpubReceiver, new IntentFilter("download_epub"), Context.RECEIVER_NOT_EXPORTED);
        }
        String id = getIntent().getStringExtra("book_id");
        mCouponRedeem = getIntent().getBooleanExtra("coupon_redeem", false);
        mListenBebopDialogAction = getIntent().getBooleanExtra("from_player_activity", false);

        // Without a book id the activity redirects to the shop.
        if (id == null) {
            startActivity(new Intent(this, ShopMainActivity.class)
                    .setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
            finish();
            return;
        }
        getBookInfo(id);
        mIsManui = AccountManager.getInstance().getAccount().isSubscribed();
        mIsLogged = mPrefsUtils.isLogged();
        if ((mBook != null) && (mScrollView.getVisibility() == View.VISIBLE)) {
            setDynamicViews();
        }
    }

    /**
     * Handles the e-book download result in "extra_message_epub". A value of "1" stores the book
     * in the local database if it is absent and opens the reader. Any other value clears
     * isEpubDownloaded, hides the spinner and shows the error. Broadcasts without the extra are
     * ignored.
     */
    private BroadcastReceiver mDownloadEpubReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                Bundle bundle = intent.getExtras();
                if (bundle != null) {
                    String msg = bundle.getString("extra_message_epub");
                    if (msg != null) {
                        if (msg.equals("1")) {//epub file downloaded success!
                            // One record per product id; an existing record is left as it is.
                            if (!myDbAdapter.isEbookExists(mBook.mProductId)){
                                myDbAdapter.insertData(mBook.mProductId, EpubManager.conToJson(mBook));
                            }else{
                                DEBUG.e("ebook already exists in db");
                            }
                            isEpubDownloaded = true;
                            initReaderAndOpenBook();
                        } else {
                            isEpubDownloaded = false;
                            mProgress.setVisibility(View.GONE);
                            downEpubErrorAlert();
                        }
                    }
                }
            }
        }
    };

    /**
     * Chooses between opening the player at once and showing the details; a failed load finishes
     * the screen. After a coupon, a valid borrow goes straight to the player. A book not opened
     * from PlayerActivity, with a bookmark time above zero and playable, also goes to the player
     * when the borrow is valid, or when the user is subscribed and mListenBebopDialogAction is
     * false, or when showPlayButton is true. Every other case shows the details and loads
     * recommendations.
     */
    private Runnable getBookRunnable = new Runnable() {

        @Override
        public void run() {
            mBook = (Book) mBaseModel;
            mIsManui = AccountManager.getInstance().getAccount().isSubscribed();
            if (mBook.mIsSuccess) {
                if (mBook.checkIfBorrowBookValid() && mCouponRedeem) {
                    //on view book after coupon redeem
                    mCouponRedeem = false;
                    listenOnClick(null);
                }
                else if (!isStartedFromPlayerActivity &&
                        mBook.bookmark != null &&
                        mBook.bookmark.timeSpan > 0 &&
                        (mBook.isBought() || !mBook.mBookMustBuy || mBook.isBorrow)) {
                    // A borrowed book opens the player only while its borrow is valid; an expired
                    // one shows the details.
                    if (mBook.isBorrow) {
                        if (mBook.checkIfBorrowBookValid()) {
                            listenOnClick(null);
                        } else {
                            updateDetails();
                            new GetOthersBuy().start();
                        }
                    } else {//non borrow book
                        if ((!mListenBebopDialogAction && mIsManui) || (mBook.showPlayButton())) { //manui listen without seeing dialog OR bebop listen
                            listenOnClick(null);
                        } else {
                            updateDetails();
                            new GetOthersBuy().start();
                        }
                    }
                } else {
                    updateDetails();
                    new GetOthersBuy().start();
                }
            } else {
                BookDetailsActivity.this.finish();
            }
        }
    };

    /**
     * Fetches recommendations off the UI thread, then on the UI thread shows up to three covers,
     * or hides the section for an empty or missing list. A failed fetch or a null result is only
     * logged.
     */
    private class GetOthersBuy extends Thread {

        @Override
        public void run() {
            OtherBuysTask task = new OtherBuysTask(mBook.mProductId);
            try {
                BookList list = (BookList) task.getResult(BookDetailsActivity.this);
                mOthersBuyList = list.mBooksList;
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        if ((mOthersBuyList != null) && (!mOthersBuyList.isEmpty())) {
                            mOthersBuyContainer.setVisibility(View.VISIBLE);
                            mOthersBuyTitle.setVisibility(View.VISIBLE);
                            ImageLoader.displayImage(mOthersBuyList.get(0).mPictureURL, mOthersBuyPic1);
                            if (mOthersBuyList.size() > 1) {
                                ImageLoader.displayImage(mOthersBuyList.get(1).mPictureURL, mOthersBuyPic2);
                            }
                            if (mOthersBuyList.size() > 2) {
                                ImageLoader.displayImage(mOthersBuyList.get(2).mPictureURL, mOthersBuyPic3);
                            }
                        } else {
                            mOthersBuyContainer.setVisibility(View.GONE);
                            mOthersBuyTitle.setVisibility(View.GONE);
                        }
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Runs after the wish-list request and hides the spinner. On success it shows the message for
     * the action just done, sets the label to the opposite action, and flips mIsInWishList last. A
     * failure leaves the flag and the label as they were.
     */
    private Runnable addWishRunnable = new Runnable() {

        @Override
        public void run() {
            if (mProgress.getVisibility() == View.VISIBLE) {
                mProgress.setVisibility(View.GONE);
            }
            if (mBaseModel.mIsSuccess) {
                if (mBook.mIsInWishList) {
                    showToast(R.string.book_details_remove_wishlist_success);
                    mAddWishList.setText(R.string.book_details_add_wishlist);
                } else {
                    AnalyticsUtils.trackEvent("book_info", "button_clicked", "add_wish");
                    showToast(R.string.book_details_add_wishlist_success);
                    mAddWishList.setText(R.string.book_details_remove_wishlist);
                }
                mBook.mIsInWishList = !mBook.mIsInWishList;
            } else {
                if (mBook.mIsInWishList) {
                    showToast(R.string.book_details_remove_wishlist_failed);
                } else {
                    showToast(R.string.book_details_add_wishlist_failed);
                }
            }

        }
    };

    /**
     * Maps download-state broadcasts to the buy button and the chapter list. Preparing blocks taps
     * and failure unblocks them. Stopped or incomplete offers to continue, downloading offers to
     * stop, and finished offers deletion. Chapter events update single rows.
     */
    private BroadcastReceiver mDownloadReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {

            int state = intent.getIntExtra("download_state", -1);

            switch (state) {
                case Const.DOWNLOAD_PREPARING:
                    mBuyBook.setClickable(false);
                    break;
                case Const.DOWNLOAD_FAILED:
                    mBuyBook.setClickable(true);
                    break;
                case Const.DOWNLOAD_INCOMPLETE:
                case Const.DOWNLOAD_STOPPED: {
                    mBuyBook.setText(R.string.book_details_btn_continue_download_book);
                    mBuyButtonState = BuyButtonState.PARTIALLY_DOWNLOADED;
                    break;
                }
                case Const.DOWNLOADING:
                    mBuyBook.setClickable(true);
                    mBuyBook.setText(R.string.book_details_btn_stop_download_book);
                    mBuyButtonState = BuyButtonState.DOWNLOADING;
                    showToast(R.string.dl_started_toast);
                    break;
                case Const.DOWNLOAD_CHAPTER:
                case Const.DOWNLOADING_CHAPTER: {
                    String chapterId = intent.getStringExtra("chapter_id");
                    String bookId = intent.getStringExtra("book_id");
                    // Both chapter events carry the book and chapter id; DOWNLOAD_CHAPTER is
                    // passed to onChapterDownloaded and DOWNLOADING_CHAPTER to
                    // onChapterDownloading.
                    if (state == Const.DOWNLOAD_CHAPTER) {
                        mChaptersAdapter.onChapterDownloaded(bookId, chapterId);
                    } else {
                        mChaptersAdapter.onChapterDownloading(bookId, chapterId);
                    }
                    break;
                }
                case Const.DOWNLOAD_FINISHED:
                    mBuyBook.setText(R.string.book_details_btn_delete_book);
                    mBuyButtonState = BuyButtonState.DOWNLOADED;
                    // A borrowed book gets the listen button once its download finishes.
                    if (mBook.isBorrow) {
                        mListen.setVisibility(View.VISIBLE);
                    }
                    break;

                default:
                    break;
            }

        }
    };

    /**
     * Runs after CheckDownloadsTask. Success starts the actual download. A refusal hides the buy
     * button and shows the not-allowed dialog, logging any IllegalStateException from it.
     */
    private Runnable checkDownloadsRunnable = new Runnable() {
        public void run() {
            if (mBaseModel.mIsSuccess) {
                startDownloading(false);
            } else {
                mBuyBook.setVisibility(View.GONE);
                try {
                    new AlertDialog.Builder(BookDetailsActivity.this)
                            .setTitle(R.string.dialog_error_title)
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
     * A successType of 1 takes the success path. A custom dialog shows when a landing page or logo
     * URL is non-empty, and a plain non-cancelable message shows otherwise. Closing either sets
     * mCouponRedeem and reloads the coupon's book, so getBookRunnable can open the player. Any
     * other type only shows the message.
     */
    private Runnable getCouponRunnable = new Runnable() {
        @Override
        public void run() {
            final Coupon coupon = (Coupon) mBaseModel;

            if (coupon.successType == 1) {
                if ((coupon.landingPageUrl != null && !coupon.landingPageUrl.equals("")) ||
                        (coupon.logoUrl != null && !coupon.logoUrl.equals(""))) { //show the custom dialog only when a landing page or a logo is given

                    CustomDialogsCreator.createCustomDialog(
                            BookDetailsActivity.this,
                            coupon,
                            new DialogInterface.OnDismissListener() {
                                @Override
                                public void onDismiss(DialogInterface dialog) {
                                    mCouponRedeem = true; // on view book dataReceived this is relevant
                                    getBookInfo(coupon.mBookId);
                                }
                            });
                } else {
                    new AlertDialog.Builder(BookDetailsActivity.this)
                            .setMessage(coupon.mDesc)
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    mCouponRedeem = true; // on view book dataReceived this is relevant
                                    getBookInfo(coupon.mBookId);
                                }
                            })
                            .setCancelable(false)
                            .show();
                }
            } else {
                new AlertDialog.Builder(BookDetailsActivity.this)
                        .setMessage(coupon.mDesc)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        })
                        .show();
            }
        }
    };

    /**
     * Maps the buffer percent to the seek bar's millisecond scale: 50% of a 60,000 ms sample sets
     * the secondary progress to 30,000.
     */
    private MediaPlayer.OnBufferingUpdateListener mediaBuffer = new MediaPlayer.OnBufferingUpdateListener() {

        @Override
        public void onBufferingUpdate(MediaPlayer mp, int percent) {
            mSeekbar.setSecondaryProgress((int) (mSampleDuration * (percent / 100f)));
        }
    };

    /**
     * At the end of the sample the controls show play and the screen may sleep; the player is
     * kept, so the next tap calls start on it again.
     */
    private MediaPlayer.OnCompletionListener mediaComplete = new MediaPlayer.OnCompletionListener() {

        @Override
        public void onCompletion(MediaPlayer mp) {
            mPlayPause.setImageResource(R.drawable.book_details_button_play);
            mChrono.stop();
            mPlayPause.setKeepScreenOn(false);
        }
    };

    /**
     * A seek is applied only when the finger lifts. The bar is enabled only between mediaPrepared
     * and resetMediaPlayer, so a player exists whenever it can be dragged.
     */
    private SeekBar.OnSeekBarChangeListener mSeekBarListener = new SeekBar.OnSeekBarChangeListener() {

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            mIsSeeking = true;
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            mMediaPlayer.seekTo(mSeekbar.getProgress());
            mChrono.setBase(SystemClock.elapsedRealtime() - getMediaPlayerPosition());
            mIsSeeking = false;
        }
    };

    /**
     * Each tick moves the thumb to the player's position unless the user is dragging it.
     */
    private Chronometer.OnChronometerTickListener chronoTick = new Chronometer.OnChronometerTickListener() {

        @Override
        public void onChronometerTick(Chronometer chronometer) {
            if (!mIsSeeking) {
                mSeekbar.setProgress(getMediaPlayerPosition());
            }
        }
    };

    /**
     * Set in mediaPrepared. When buffering starts, the chronometer pauses and the spinner shows;
     * when it ends, the chronometer is rebased on the player position. Returns false in every
     * case.
     */
    private MediaPlayer.OnInfoListener infoListener = new MediaPlayer.OnInfoListener() {

        @Override
        public boolean onInfo(MediaPlayer mp, int what, int extra) {
            switch (what) {
                case MediaPlayer.MEDIA_INFO_BUFFERING_START:
                    mChrono.stop();
                    mProgress.setVisibility(View.VISIBLE);
                    break;
                case MediaPlayer.MEDIA_INFO_BUFFERING_END:
                    mChrono.setBase(SystemClock.elapsedRealtime() - mp.getCurrentPosition());
                    mChrono.start();
                    mProgress.setVisibility(View.GONE);
                    break;
            }
            return false;
        }
    };

    /**
     * Stores the real duration as the seek bar maximum so bar values are milliseconds, then starts
     * playback and the chronometer together and re-enables the play button.
     */
    private MediaPlayer.OnPreparedListener mediaPrepared = new MediaPlayer.OnPreparedListener() {

        @Override
        public void onPrepared(MediaPlayer mp) {
            mProgress.setVisibility(View.GONE);
            mSampleDuration = mp.getDuration();
            mSeekbar.setMax(mSampleDuration);
            mSeekbar.setEnabled(true);
            mChrono.setBase(SystemClock.elapsedRealtime() - mp.getCurrentPosition());
            mChrono.start();
            mMediaPlayer.start();
            mPlayPause.setImageResource(R.drawable.book_details_button_pause);
            mPlayPause.setClickable(true);
            mMediaPlayer.setOnInfoListener(infoListener);
        }
    };

    /**
     * Returning false keeps the options menu from being shown.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return false;
    }

}
