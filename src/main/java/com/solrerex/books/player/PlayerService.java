/*
 * Keeps the playback state PlayerActivity reads through the binder and the static fields. A load
 * bumps mLoadToken, resets the main player and fetches the chapter's info on a worker thread, then
 * posts it to the main thread, where onChapterInfo picks a local file or a URL and prepares it.
 * onPrepared seeks, starts or pauses, and begins preparing the next chapter on mMediaPlayer2,
 * which loadChapter swaps in when that chapter is asked for. play and pause drive audio focus, the
 * elapsed timer, the notification and savePlace, which stores the place on the device and updates
 * the server's listen counter on one background thread.
 */
package com.solrerex.books.player;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;

import com.solrerex.books.PlatformApiHelper;
import com.solrerex.books.PlayerActivity;
import com.solrerex.books.R;
import com.solrerex.books.TimeLimitDialogActivity;
import com.solrerex.books.models.Bookmark;
import com.solrerex.books.models.Chapter;
import com.solrerex.books.models.Login;
import com.solrerex.books.models.OfflineBook;
import com.solrerex.books.network.AddListenCounterTask;
import com.solrerex.books.network.GetChapterInfoTask;
import com.solrerex.books.network.UpdateListenCounterTask;
import com.solrerex.books.notification.MediaStyleHelper;
import com.solrerex.books.notification.NotificationActions;
import com.solrerex.books.notification.NotificationData;
import com.solrerex.books.notification.NotificationHelper;
import com.solrerex.books.utils.BookmarkSyncReceiver;
import com.solrerex.books.utils.BooksApp;
import com.solrerex.books.utils.Const;
import com.solrerex.books.utils.DEBUG;
import com.solrerex.books.utils.NumberUtils;
import com.solrerex.books.utils.OfflineUtils;
import com.solrerex.books.utils.PrefsUtils;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Plays the chapters of the playing book in the foreground, behind a media notification. A second
 * MediaPlayer prepares the next chapter while the current one plays. PlayerActivity starts and
 * binds it and follows it through the listeners below.
 */
public class PlayerService extends Service implements NotificationActions, ElapsedTimer.OnElapsedListener,
        MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener,
        MediaPlayer.OnInfoListener, MediaPlayer.OnBufferingUpdateListener, AudioManager.OnAudioFocusChangeListener {

    /**
     * Actions handled in onStartCommand; STOP and REMOVE both stop the player.
     */
    public static final String ACTION_PLAY = "com.solrerex.books.player.action.PLAY";
    public static final String ACTION_PAUSE = "com.solrerex.books.player.action.PAUSE";
    public static final String ACTION_STOP = "com.solrerex.books.player.action.STOP";
    public static final String ACTION_REMOVE = "com.solrerex.books.player.action.REMOVE";

    private static final int NOTI_ID = 11;
    /**
     * Ticks between places saved while playing; the tick length is ElapsedTimer's.
     */
    private static final int SAVE_EVERY_TICKS = 30;

    // Player states; PlayerActivity compares getMP2State() with 2 (preparing) and 3 (prepared).
    private static final int MP_IDLE = 0;
    /**
     * LOADING waits for the chapter's info; PREPARING has called prepareAsync.
     */
    private static final int MP_LOADING = 1;
    private static final int MP_PREPARING = 2;
    private static final int MP_PREPARED = 3;

    /** Whether the chapter being loaded starts playing once prepared. */
    public static boolean isToStartPlaying;
    /**
     * Chapter of the last load; mInitialPositionForRetry starts as that load's position and
     * follows the position on each tick.
     */
    public static String lastWorkingChapterId = "";
    public static int mInitialPositionForRetry;
    /** False from a failed chapter load until a chapter is prepared. */
    public static boolean mIsChapterFinished = true;

    /**
     * onCompletion clears it when the chapter ends, and setSleepTimer schedules nothing while it
     * is set.
     */
    public boolean isSleepTimerAtChapterEnd;
    /** Owned by PlayerActivity, which drives its sleep timer label with it. */
    public CountDownTimer countDownSleepTimer;
    public int countDownTimerTime;

    /**
     * Callbacks for the bound screen; each setter keeps one listener of its kind, and a null one
     * is skipped.
     */
    public interface OnMpCompletionListener {
        void onMpCompletion();
    }

    public interface OnMpPreparedListener {
        void onMpPrepared();
    }

    public interface OnMpInfoListener {
        void onMpInfo(int what, String whatStr);
    }

    public interface OnMpBufferingUpdateListener {
        void onMpBufferingUpdate(int percent);
    }

    public interface OnTimerFinishedListener {
        void onTimerFinished();
    }

    public interface OnElapsedTimeListener {
        void onElapsedTimeTick(int elapsedTime);
    }

    /**
     * Told true when the chapter plays from a downloaded file or has buffered to 100%.
     */
    public interface CurrentChapterDownloadListener {
        void callback(boolean isDownloadready);
    }

    public class ServiceBinder extends Binder {
        public PlayerService getService() {
            return PlayerService.this;
        }
    }

    private final IBinder mBinder = new ServiceBinder();
    /**
     * Main-thread handler: chapter info from worker threads and the sleep timer run through it, so
     * load state changes on the main thread.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * One thread, so listen-counter calls run in order and mAuditId is only changed on it.
     */
    private final ExecutorService mCounterExecutor = Executors.newSingleThreadExecutor();

    /**
     * Player of the current chapter; trades places with mMediaPlayer2 when the prepared next
     * chapter is taken.
     */
    private MediaPlayer mMediaPlayer;
    private MediaPlayer mMediaPlayer2;
    private int mState;
    /**
     * MP_* state of mMediaPlayer2, kept apart from mState.
     */
    private int mMp2State;
    /**
     * Chapter mMediaPlayer2 was set to, from the start of its load; null when it holds none.
     */
    private String mMp2ChapterId;
    /**
     * Info of the chapter prepared on mMediaPlayer2.
     */
    private Chapter mNextChapter;
    /**
     * Becomes mPlayingChapter in onPrepared.
     */
    private Chapter mLoadingChapter;
    /**
     * Start position of the load, applied in onPrepared when it falls inside the chapter.
     */
    private int mLoadingPosition;
    /** Raised on every load, so a chapter info that arrives late for an older load is dropped. */
    private int mLoadToken;
    private Chapter mPlayingChapter;
    private OfflineBook mPlayingBook;
    private boolean mPauseNextChapter;
    /**
     * Read from the prefs at start; play applies it whenever it isn't 1.
     */
    private float mSpeed;
    /**
     * Set by a short focus loss and cleared when playback starts.
     */
    private boolean mResumeOnFocus;
    private int mTicks;
    private String mAuditId;
    private String mAuditChapterId;

    private AudioManager mAudioManager;
    private AudioAttributes mAudioAttributes;
    private AudioFocusRequest mFocusRequest;
    private NotificationHelper mNotificationHelper;
    private Notification mNotification;
    private Bitmap mLargeIcon;
    private ElapsedTimer mElapsedTimer;

    private OnMpCompletionListener mCompletionListener;
    private OnMpPreparedListener mPreparedListener;
    private OnMpInfoListener mInfoListener;
    private OnMpBufferingUpdateListener mBufferingListener;
    private OnTimerFinishedListener mTimerListener;
    private OnElapsedTimeListener mElapsedListener;
    private CurrentChapterDownloadListener mDownloadListener;

    /**
     * Any ACTION_STOP_PLAYING broadcast pauses playback.
     */
    private final BroadcastReceiver mStopReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            pause();
        }
    };

    private final Runnable mSleepRunnable = new Runnable() {
        @Override
        public void run() {
            pause();
            if (mTimerListener != null) {
                mTimerListener.onTimerFinished();
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        mAudioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        mAudioAttributes = new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build();
        // Both players share these listeners; each callback tells them apart by comparing with
        // mMediaPlayer.
        mMediaPlayer = newPlayer();
        mMediaPlayer2 = newPlayer();
        mElapsedTimer = new ElapsedTimer();
        mElapsedTimer.setOnElapsedListener(this);
        mNotificationHelper = new NotificationHelper().from(this).setCallback(this);
        mLargeIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher);
        mPlayingBook = BooksApp.getInstance().getPlayingBook();
        // Speed is 1 when none is stored.
        mSpeed = getSharedPreferences(PlayerActivity.SPEED_PREFS, MODE_PRIVATE).getFloat(PlayerActivity.PREFERED_SPEED, 1f);

        IntentFilter filter = new IntentFilter(Const.ACTION_STOP_PLAYING);
        // From Android 13 the receiver is registered as not exported.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            PlatformApiHelper.registerReceiver(this, mStopReceiver, filter, RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(mStopReceiver, filter);
        }
    }

    private MediaPlayer newPlayer() {
        MediaPlayer mp = new MediaPlayer();
        mp.setAudioAttributes(mAudioAttributes);
        mp.setWakeMode(this, PowerManager.PARTIAL_WAKE_LOCK);
        mp.setOnPreparedListener(this);
        mp.setOnCompletionListener(this);
        mp.setOnErrorListener(this);
        mp.setOnInfoListener(this);
        mp.setOnBufferingUpdateListener(this);
        return mp;
    }

    /**
     * Every start goes to the foreground first, as a start through startForegroundService must.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The last notification is reused, or a loading one before there is any.
        showNotification(mNotification != null ? mNotification : loadingNotification());

        String action = intent.getAction();
        if (Intent.ACTION_MEDIA_BUTTON.equals(action)) {
            mNotificationHelper.handleIntent(intent);
        } else if (ACTION_PLAY.equals(action)) {
            play();
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action) || ACTION_REMOVE.equals(action)) {
            stopPlayer();
        }
        // Not sticky: a service the system kills is not restarted with an empty intent.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public void onDestroy() {
        // The place is saved first, while the player can still report it.
        savePlace();
        // Raising the token and clearing mMp2ChapterId makes chapter info still on its way drop
        // itself instead of touching the released players.
        mLoadToken++;
        mMp2ChapterId = null;
        mElapsedTimer.stop();
        mHandler.removeCallbacksAndMessages(null);
        abandonFocus();
        BooksApp.getInstance().setIsPlaying(false);
        unregisterReceiver(mStopReceiver);
        mNotificationHelper.closeSession();
        mMediaPlayer.release();
        mMediaPlayer2.release();
        // Counter calls already queued still run; shutdown only refuses new ones.
        mCounterExecutor.shutdown();
        super.onDestroy();
    }

    public OfflineBook getPlayingBook() {
        return mPlayingBook;
    }

    /**
     * Leaves the chapter playing now (its place is kept) and drops anything loaded for the old book.
     */
    public void setPlayingBook(OfflineBook book) {
        leaveChapter();
        mLoadToken++;
        // The second player may hold the old book's next chapter, so it is emptied.
        mMediaPlayer2.reset();
        mMp2State = MP_IDLE;
        mMp2ChapterId = null;
        mPlayingBook = book;
        BooksApp.getInstance().setPlayingBook(book);
    }

    public Chapter getPlayingChapter() {
        return mPlayingChapter;
    }

    public MediaPlayer getMediaPlayer() {
        return mMediaPlayer;
    }

    public int getPlayerPosition() {
        // Both report 0 outside the prepared state, while a load is under way.
        return mState == MP_PREPARED ? mMediaPlayer.getCurrentPosition() : 0;
    }

    public int getChapterDuration() {
        return mState == MP_PREPARED ? mMediaPlayer.getDuration() : 0;
    }

    public int getMP2State() {
        return mMp2State;
    }

    public String getMP2ChapterId() {
        return mMp2ChapterId;
    }

    /**
     * When set, playback stops at the end of each chapter: the next one is loaded but not started.
     */
    public void setPauseNextChapter(boolean pause) {
        mPauseNextChapter = pause;
    }

    /**
     * A downloaded chapter plays anywhere, any other only online.
     */
    public boolean checkIfCanPlay(String chapterId) {
        return mPlayingBook != null
                && (chapterFile(mPlayingBook.mProductId, chapterId).exists() || Const.isOnline(this));
    }

    /**
     * Setting the speed starts a paused player, so a paused one is paused again. Throws where the
     * device can't change the speed; the speed is then not kept.
     */
    public void setSpeed(float speed, boolean isPaused) {
        // Applied only to a prepared player on Android 6 and later; otherwise only stored for play
        // to apply.
        if (mState == MP_PREPARED && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            mMediaPlayer.setPlaybackParams(PlatformApiHelper.newPlaybackParams().setSpeed(speed));
            if (isPaused) {
                mMediaPlayer.pause();
            }
        }
        mSpeed = speed;
    }

    /**
     * Pauses after ms; 0 turns the timer off. The end-of-chapter option is handled at the chapter's
     * end instead.
     */
    public void setSleepTimer(int ms) {
        // Any earlier timer is dropped first, so 0 only cancels.
        mHandler.removeCallbacks(mSleepRunnable);
        if (ms > 0 && !isSleepTimerAtChapterEnd) {
            mHandler.postDelayed(mSleepRunnable, ms);
        }
    }

    public void elapsedTimeStop() {
        mElapsedTimer.stop();
    }

    public void playChapter(String chapterId, int positionMs) {
        // Asks for the chapter to start from positionMs once it is prepared.
        isToStartPlaying = true;
        loadChapter(chapterId, positionMs);
    }

    /**
     * Takes the prepared next chapter when it is the one asked for; otherwise gets the chapter's
     * info off the main thread and prepares its downloaded file, or else its URL.
     */
    private void loadChapter(final String chapterId, int positionMs) {
        // Kept before any check, so a failed load still has them.
        lastWorkingChapterId = chapterId;
        mInitialPositionForRetry = positionMs;
        if (mPlayingBook == null) {
            info(PlayerActivity.INFO_FATAL_ERROR_NO_BOOK, getString(R.string.error_on_book_load));
            return;
        }
        // The old chapter's place is saved and the main player reset before any new source is set.
        leaveChapter();
        mLoadingPosition = positionMs;
        // Compared when the info comes back; any later load, setPlayingBook or onDestroy makes
        // this one stale.
        final int token = ++mLoadToken;

        // The prepared second player becomes the main one and the reset old one becomes the spare.
        // onPrepared is called by hand, because the player already fired it while it was the
        // spare; mLoadingPosition still applies, so 0 from onCompletion starts at the top.
        if (mMp2State == MP_PREPARED && chapterId.equals(mMp2ChapterId)) {
            MediaPlayer next = mMediaPlayer2;
            mMediaPlayer2 = mMediaPlayer;
            mMediaPlayer = next;
            mMp2State = MP_IDLE;
            mMp2ChapterId = null;
            mLoadingChapter = mNextChapter;
            showUsageMessage(mNextChapter);
            onPrepared(mMediaPlayer);
            return;
        }

        // Until the info arrives, getPlayerPosition and getChapterDuration report 0.
        mState = MP_LOADING;
        final String bookId = mPlayingBook.mProductId;
        new Thread(new Runnable() {
            @Override
            public void run() {
                final Chapter online = getChapterInfo(chapterId);
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (token == mLoadToken) {
                            // A reply for an older load is dropped; offline or after a server
                            // failure the stored info is used.
                            onChapterInfo(online != null ? online : storedChapter(bookId, chapterId));
                        }
                    }
                });
            }
        }).start();
    }

    private void onChapterInfo(Chapter chapter) {
        if (chapter == null || !chapter.mIsSuccess) {
            failChapter(chapter == null ? "no chapter info" : chapter.mDesc);
            return;
        }
        boolean hasMessage = showUsageMessage(chapter);
        // A chapter that may not play leaves the player idle and starts no preparation.
        if (!chapter.canPlay) {
            mState = MP_IDLE;
            // The usage message leads on by itself.
            if (!hasMessage) {
                info(PlayerActivity.CHAPTER_UNAVAILABLE, mPlayingBook.mProductId);
            }
            return;
        }
        mLoadingChapter = chapter;
        try {
            // setDataSource needs the reset player leaveChapter left; a bad path or URL throws and
            // fails the chapter.
            mMediaPlayer.setDataSource(getSource(chapter));
            mMediaPlayer.prepareAsync();
            mState = MP_PREPARING;
        } catch (Exception e) {
            e.printStackTrace();
            failChapter(e.getMessage());
        }
    }

    /**
     * Runs off the main thread: the server's info, or null offline or when the server fails.
     */
    private Chapter getChapterInfo(String chapterId) {
        if (Const.isOnline(this)) {
            try {
                return (Chapter) new GetChapterInfoTask(this, chapterId).getResult(this);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * The info kept with a downloaded chapter, read on the main thread, where the place in the
     * book's data file is written too.
     */
    private Chapter storedChapter(String bookId, String chapterId) {
        OfflineBook stored = OfflineUtils.getBookFromId(bookId);
        // Needs the stored book, its chapter map and the chapter's file; lacking any of them gives
        // null.
        if (stored != null && stored.getChaptersMap() != null && chapterFile(bookId, chapterId).exists()) {
            return stored.getChapterFromMap(chapterId);
        }
        return null;
    }

    private File chapterFile(String bookId, String chapterId) {
        // Downloaded chapters are kept as the books folder, then the book id, then the chapter id.
        return new File(OfflineUtils.getBooksFolder(this), bookId + '/' + chapterId);
    }

    private String getSource(Chapter chapter) {
        File file = chapterFile(mPlayingBook.mProductId, chapter.chapterId);
        // A downloaded file wins over streaming.
        if (file.exists()) {
            return file.getPath();
        }
        // The same user parameters DownloadService adds to a chapter's URL.
        Login login = new PrefsUtils(this).getLogin();
        return chapter.fileUrl + "&UserID=" + login.mUserId + "&UID=" + login.mUserId
                + "&deviceuuid=" + login.mDeviceUUID + "&token=" + login.mToken;
    }

    /**
     * A SubscriptionUsageMessageID other than "0" brings the subscription usage message up.
     */
    private boolean showUsageMessage(Chapter chapter) {
        // null or "0" means there is no message.
        if (chapter.SubscriptionUsageMessageID == null || "0".equals(chapter.SubscriptionUsageMessageID)) {
            return false;
        }
        Intent intent = new Intent(this, TimeLimitDialogActivity.class);
        // A service must use NEW_TASK to start an activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("Title", chapter.SubscriptionUsageMessage);
        intent.putExtra("Id", NumberUtils.getIntegerNumber(chapter.SubscriptionUsageMessageID));
        intent.putExtra("bookId", mPlayingBook.mProductId);
        startActivity(intent);
        return true;
    }

    private void leaveChapter() {
        // Saved only when prepared, since the place is read from the player; mMediaPlayer2 is left
        // alone, so a prepared next chapter survives.
        if (mState == MP_PREPARED) {
            savePlace();
        }
        mElapsedTimer.stop();
        mMediaPlayer.reset();
        mState = MP_IDLE;
        mPlayingChapter = null;
        BooksApp.getInstance().setIsPlaying(false);
    }

    private void failChapter(String message) {
        DEBUG.e("chapter failed: " + message);
        leaveChapter();
        // Stays false until a later chapter is prepared.
        mIsChapterFinished = false;
        info(PlayerActivity.INFO_FATAL_ERROR, message);
    }

    /**
     * Prepares the next chapter on the second player, so moving on needs no wait.
     */
    private void prepareNextChapter() {
        final String nextId = mPlayingChapter.nextChapterId;
        // No next chapter, or one the second player is already set to, means nothing to do.
        if (TextUtils.isEmpty(nextId) || nextId.equals(mMp2ChapterId)) {
            return;
        }
        mMediaPlayer2.reset();
        mMp2State = MP_LOADING;
        mMp2ChapterId = nextId;
        final String bookId = mPlayingBook.mProductId;
        new Thread(new Runnable() {
            @Override
            public void run() {
                final Chapter online = getChapterInfo(nextId);
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Dropped if the second player was reset, swapped in or set to another
                        // chapter meanwhile.
                        if (mMp2State != MP_LOADING || !nextId.equals(mMp2ChapterId)) {
                            return;
                        }
                        Chapter chapter = online != null ? online : storedChapter(bookId, nextId);
                        // A chapter that can't play leaves the spare idle; loadChapter then
                        // fetches it the usual way.
                        if (chapter == null || !chapter.mIsSuccess || !chapter.canPlay) {
                            mMp2State = MP_IDLE;
                            return;
                        }
                        mNextChapter = chapter;
                        try {
                            mMediaPlayer2.setDataSource(getSource(chapter));
                            mMediaPlayer2.prepareAsync();
                            mMp2State = MP_PREPARING;
                        } catch (Exception e) {
                            e.printStackTrace();
                            mMp2State = MP_IDLE;
                        }
                    }
                });
            }
        }).start();
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // The second player only marks itself ready and waits for loadChapter to swap it in.
        if (mp != mMediaPlayer) {
            mMp2State = MP_PREPARED;
            return;
        }
        mState = MP_PREPARED;
        mIsChapterFinished = true;
        mPlayingChapter = mLoadingChapter;
        // A position beyond the chapter, such as 90000 ms in a 60000 ms chapter, is ignored and
        // play starts at 0.
        if (mLoadingPosition > 0 && mLoadingPosition < mp.getDuration()) {
            mp.seekTo(mLoadingPosition);
        }
        if (mDownloadListener != null) {
            // Tells the screen whether this chapter plays from a downloaded file.
            mDownloadListener.callback(chapterFile(mPlayingBook.mProductId, mPlayingChapter.chapterId).exists());
        }
        if (isToStartPlaying) {
            play();
        } else {
            pause();
        }
        if (mPreparedListener != null) {
            mPreparedListener.onMpPrepared();
        }
        // Once a chapter is ready the next one is prepared behind it.
        prepareNextChapter();
    }

    /**
     * Moves on to the next chapter, which is only loaded, not started, when the sleep timer is set
     * to the chapter's end or chapters must be started one by one.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        // The spare player, or a main player not fully prepared, is ignored.
        if (mp != mMediaPlayer || mState != MP_PREPARED) {
            return;
        }
        mElapsedTimer.stop();
        if (mCompletionListener != null) {
            mCompletionListener.onMpCompletion();
        }
        // A timer set to the chapter's end is used up here: cleared, its countdown cancelled and
        // the screen told.
        boolean sleep = isSleepTimerAtChapterEnd;
        if (sleep) {
            isSleepTimerAtChapterEnd = false;
            if (countDownSleepTimer != null) {
                countDownSleepTimer.cancel();
                countDownSleepTimer = null;
            }
            if (mTimerListener != null) {
                mTimerListener.onTimerFinished();
            }
        }
        String nextId = mPlayingChapter.nextChapterId;
        // The last chapter pauses, which saves the place.
        if (TextUtils.isEmpty(nextId)) {
            pause();
            return;
        }
        // With the chapter-end timer set, the next chapter loads paused.
        isToStartPlaying = !sleep && !mPauseNextChapter;
        loadChapter(nextId, 0);
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // An error on the spare drops the next chapter; the current one plays on.
        if (mp != mMediaPlayer) {
            mp.reset();
            mMp2State = MP_IDLE;
            mMp2ChapterId = null;
            return true;
        }
        // The place saved on the last tick is kept; the player can't tell it now.
        mState = MP_IDLE;
        failChapter("MediaPlayer error " + what + "/" + extra);
        return true;
    }

    @Override
    public boolean onInfo(MediaPlayer mp, int what, int extra) {
        // Only the main player's info goes to the screen; false leaves the info unhandled for
        // MediaPlayer.
        if (mp == mMediaPlayer) {
            info(what, null);
        }
        return false;
    }

    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent) {
        if (mp != mMediaPlayer) {
            return;
        }
        if (mBufferingListener != null) {
            mBufferingListener.onMpBufferingUpdate(percent);
        }
        // A stream buffered to 100% counts as ready for the download listener.
        if (percent >= 100 && mDownloadListener != null) {
            mDownloadListener.callback(true);
        }
    }

    @Override
    public void onElapsedTick() {
        int position = getPlayerPosition();
        mInitialPositionForRetry = position;
        if (mElapsedListener != null) {
            mElapsedListener.onElapsedTimeTick(position);
        }
        // Every 30th tick saves the place.
        if (++mTicks % SAVE_EVERY_TICKS == 0) {
            savePlace();
        }
    }

    /**
     * A short loss of audio focus pauses until it comes back; a lasting one just pauses.
     */
    @Override
    public void onAudioFocusChange(int focusChange) {
        // Gaining focus resumes only if a short loss paused playback.
        if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
            if (mResumeOnFocus) {
                play();
            }
        } else if (mState == MP_PREPARED && mMediaPlayer.isPlaying()) {
            pause();
            // AUDIOFOCUS_LOSS is lasting; the short kinds set mResumeOnFocus.
            mResumeOnFocus = focusChange != AudioManager.AUDIOFOCUS_LOSS;
        }
    }

    /**
     * Before the chapter is prepared, this only asks for it to start once it is.
     */
    private void play() {
        isToStartPlaying = true;
        // Nothing starts if focus is refused; isToStartPlaying stays set, so the next onPrepared
        // starts playback.
        if (mState != MP_PREPARED || mMediaPlayer.isPlaying() || !requestFocus()) {
            return;
        }
        // Speed 1 needs no change; below Android 6 the speed isn't applied.
        if (mSpeed != 1f && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            mMediaPlayer.setPlaybackParams(PlatformApiHelper.newPlaybackParams().setSpeed(mSpeed));
        }
        mMediaPlayer.start();
        mResumeOnFocus = false;
        BooksApp.getInstance().setIsPlaying(true);
        mElapsedTimer.start();
        mNotificationHelper.buildPlay();
        info(PlayerActivity.INFO_PLAY, null);
    }

    private void pause() {
        // Cleared first so a chapter still loading comes up paused.
        isToStartPlaying = false;
        if (mState == MP_PREPARED && mMediaPlayer.isPlaying()) {
            mMediaPlayer.pause();
        }
        mElapsedTimer.stop();
        BooksApp.getInstance().setIsPlaying(false);
        // Each pause saves the place, including the sleep timer's and the stop broadcast's.
        savePlace();
        mNotificationHelper.buildPause();
        info(PlayerActivity.INFO_PAUSE, null);
    }

    /**
     * Stops playing and leaves the foreground; a bound screen keeps the service until it unbinds.
     */
    private void stopPlayer() {
        isToStartPlaying = false;
        if (mState == MP_PREPARED && mMediaPlayer.isPlaying()) {
            mMediaPlayer.pause();
        }
        mElapsedTimer.stop();
        BooksApp.getInstance().setIsPlaying(false);
        savePlace();
        abandonFocus();
        // Cleared so a later start shows the loading notification.
        mNotification = null;
        // Also removes the notification.
        stopForeground(true);
        stopSelf();
    }

    /**
     * Keeps the place in the book: in the playing book, in a downloaded book's data, and on the
     * server's listen counter, or, offline, for BookmarkSyncReceiver, which is sent the places kept
     * offline once online again.
     */
    private void savePlace() {
        // Nothing is saved while no chapter is prepared.
        if (mPlayingBook == null || mPlayingChapter == null) {
            return;
        }
        final Bookmark bookmark = new Bookmark();
        bookmark.chapterId = mPlayingChapter.chapterId;
        bookmark.timeSpan = getPlayerPosition();
        mPlayingBook.bookmark = bookmark;
        OfflineUtils.saveBookmark(mPlayingBook);
        // A player closed by a screen has no playing book left to update.
        BooksApp app = BooksApp.getInstance();
        // A player closed by a screen has no playing book left in the app to update.
        if (app.getPlayingBook() != null) {
            app.setPlayingBook(mPlayingBook);
        }

        final String bookId = mPlayingBook.mProductId;
        PrefsUtils prefs = new PrefsUtils(this);
        if (!Const.isOnline(this)) {
            // Offline, the book's id is kept for BookmarkSyncReceiver and the server is skipped.
            prefs.addBookmarkSyncId(bookId);
            return;
        }
        // Online again, kept ids make the receiver send their places.
        if (!prefs.getBookmarksSyncIds().isEmpty()) {
            sendBroadcast(new Intent(this, BookmarkSyncReceiver.class));
        }
        // The server is called off the main thread, on the single counter thread.
        mCounterExecutor.execute(new Runnable() {
            @Override
            public void run() {
                sendListenCounter(bookId, bookmark);
            }
        });
    }

    /**
     * One audit a chapter, updated with the place in it (ms, as BookmarkSyncReceiver sends it too).
     */
    private void sendListenCounter(String bookId, Bookmark bookmark) {
        try {
            // A new audit is asked for on the first save and when the chapter changes; saves at 30
            // s and 60 s in one chapter update the same audit.
            if (mAuditId == null || !bookmark.chapterId.equals(mAuditChapterId)) {
                Bookmark added = (Bookmark) new AddListenCounterTask(this, bookId, bookmark.chapterId).getResult(this);
                mAuditId = added.auditId;
                mAuditChapterId = bookmark.chapterId;
            }
            // No update is sent while there is no audit id.
            if (mAuditId != null) {
                new UpdateListenCounterTask(this, mAuditId, bookmark.timeSpan).getResult(this);
            }
        } catch (Exception e) {
            // Failures are only logged; the next save tries again.
            e.printStackTrace();
        }
    }

    private boolean requestFocus() {
        int result;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Built once and kept so abandonFocus releases the same request.
            if (mFocusRequest == null) {
                mFocusRequest = PlatformApiHelper.newAudioFocusRequestBuilder(AudioManager.AUDIOFOCUS_GAIN)
                        .setAudioAttributes(mAudioAttributes).setOnAudioFocusChangeListener(this).build();
            }
            result = mAudioManager.requestAudioFocus(mFocusRequest);
        } else {
            result = mAudioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        }
        return result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    private void abandonFocus() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (mFocusRequest != null) {
                mAudioManager.abandonAudioFocusRequest(mFocusRequest);
            }
        } else {
            mAudioManager.abandonAudioFocus(this);
        }
    }

    private void info(int what, String whatStr) {
        if (mInfoListener != null) {
            mInfoListener.onMpInfo(what, whatStr);
        }
    }

    private void showNotification(Notification notification) {
        mNotification = notification;
        // Android 10 and later declare the media playback type.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            PlatformApiHelper.startForeground(this, NOTI_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
        } else {
            startForeground(NOTI_ID, notification);
        }
    }

    /**
     * Shown until a chapter is ready for the media notification.
     */
    private Notification loadingNotification() {
        // Android 8 and later need the channel made; older versions only use its id.
        String channelId = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? MediaStyleHelper.createNotificationChannel(this) : MediaStyleHelper.CHANNEL_ID;
        return new NotificationCompat.Builder(this, channelId)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(getString(R.string.player_loading))
                .build();
    }

    @Override
    public NotificationData setData() {
        // Gives NotificationHelper the media notification's content; null while no book is set.
        if (mPlayingBook == null) {
            return null;
        }
        mNotificationHelper.setPlayingChapter(mPlayingChapter);
        Intent intent = new Intent(this, PlayerActivity.class).addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        // Android 6 and later mark the intent immutable.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            flags |= PendingIntent.FLAG_IMMUTABLE;
        }
        return new NotificationData.Builder()
                .setmContentTitle(mPlayingBook.mName)
                .setmContentText(mPlayingChapter != null ? mPlayingChapter.chapterName : getString(R.string.player_loading))
                .setmActionIntent(PendingIntent.getActivity(this, 0, intent, flags))
                .setLargeIcon(mLargeIcon)
                .build();
    }

    @Override
    public void buildNotification(Notification notification, boolean prepared) {
        // Each notification the helper builds becomes the foreground one.
        showNotification(notification);
    }

    @Override
    public void onPlay(Notification notification) {
        play();
    }

    @Override
    public void onPause(Notification notification) {
        pause();
    }

    @Override
    public void onNext() {
        // Next and previous start at the chapter's beginning and play once prepared.
        if (mPlayingChapter != null && !TextUtils.isEmpty(mPlayingChapter.nextChapterId)) {
            playChapter(mPlayingChapter.nextChapterId, 0);
        }
    }

    @Override
    public void onPrev() {
        if (mPlayingChapter != null && !TextUtils.isEmpty(mPlayingChapter.prevChapterId)) {
            playChapter(mPlayingChapter.prevChapterId, 0);
        }
    }

    /**
     * The notification's close: the player screen finishes and the service stops.
     */
    @Override
    public void onClose() {
        info(PlayerActivity.INFO_FINISH, null);
        stopPlayer();
    }

    /**
     * Each setter replaces the one listener of its kind; null removes it.
     */
    public void setOnMpCompletionListener(OnMpCompletionListener listener) {
        mCompletionListener = listener;
    }

    public void setOnMpPreparedListener(OnMpPreparedListener listener) {
        mPreparedListener = listener;
    }

    public void setOnMpInfoListener(OnMpInfoListener listener) {
        mInfoListener = listener;
    }

    public void setOnMpBufferingUpdateListener(OnMpBufferingUpdateListener listener) {
        mBufferingListener = listener;
    }

    public void setOnTimerFinishedListener(OnTimerFinishedListener listener) {
        mTimerListener = listener;
    }

    public void setOnElapsedTimeListener(OnElapsedTimeListener listener) {
        mElapsedListener = listener;
    }

    public void setOnCurrentChapterDownloadListener(CurrentChapterDownloadListener listener) {
        mDownloadListener = listener;
    }
}
