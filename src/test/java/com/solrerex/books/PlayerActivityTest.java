/*
 * Drives the player screen end to end under Robolectric against a local HTTP server started for
 * each test, with a logged-in user who has bought book 101. Each test opens PlayerActivity with a
 * book fetched from the server. It then pumps the main looper and real time through waitFor and
 * idle until the shared PlayerService reaches the expected state, and checks that service's
 * MediaPlayer, its playing chapter or the screen's views. setUp must create and register the
 * service before any screen binds to it. idle forwards each PlayerService start the app asks for
 * to that same instance, so screen and service share one player.
 */
package com.solrerex.books;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.media.session.MediaSession;
import android.media.session.MediaSessionManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.media.session.MediaSessionCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.solrerex.books.models.AccountManager;
import com.solrerex.books.models.Book;
import com.solrerex.books.models.Bookmark;
import com.solrerex.books.models.Chapter;
import com.solrerex.books.models.Login;
import com.solrerex.books.models.OfflineBook;
import com.solrerex.books.models.PurchaseData;
import com.solrerex.books.network.AddListenCounterTask;
import com.solrerex.books.network.AddNewPurchaseTask;
import com.solrerex.books.network.GetBookInfoTask;
import com.solrerex.books.network.GetChapterInfoTask;
import com.solrerex.books.network.NetworkTask2;
import com.solrerex.books.network.UpdateListenCounterTask;
import com.solrerex.books.player.PlayerService;
import com.solrerex.books.utils.Const;
import com.solrerex.books.utils.OfflineUtils;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The player jobs of issue 6 against the backend stand-in: a registered user who bought book 101
 * (chapters 1011-1013, the first 00:16:58 long). The host plays the system's parts: it creates the
 * PlayerService the screen starts and binds, hands it the starts the app asks for, and, as a
 * device's decoder would, tells Robolectric's MediaPlayer each chapter's length.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerActivityTest {

    /**
     * Every data source the shadow MediaPlayer opens reports this length, 20 × 60 × 1000 =
     * 1,200,000 ms, whatever the chapter's own metadata says.
     */
    private static final int CHAPTER_MS = 20 * 60 * 1000;

    private HttpServer mServer;
    private Application mApp;
    private Login mLogin;
    private ServiceController<PlayerService> mServiceController;
    /**
     * The one service instance the screen binds to and idle sends starts to; every playback check
     * reads from it.
     */
    private PlayerService mService;
    /**
     * Kept so press can hand media button intents straight to the service's session.
     */
    private MediaSessionCompat mSession;

    @Before
    public void setUp() throws Exception {
        mServer = TestSupport.startServer();
        mApp = RuntimeEnvironment.getApplication();
        // Each chapter then reports 1,200,000 ms and prepares after a 100 ms delay on the looper
        // clock.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(CHAPTER_MS, 100));
        // The flag is static and outlives earlier tests in this process, so each test starts from
        // true; the load-failure test waits for it to turn false.
        PlayerService.mIsChapterFinished = true;

        mLogin = TestSupport.logIn("listener@example.com", "secret1");
        // The book is bought on the server before any screen opens, so every test plays an owned
        // book.
        call(new AddNewPurchaseTask(mApp, new PurchaseData("{\"productId\":\"book_101\"}"), "3"));

        // Created before any activity so that bindService, registered next, returns this
        // instance's binder and not that of a new service.
        mServiceController = Robolectric.buildService(PlayerService.class).create();
        mService = mServiceController.get();
        shadowOf(mApp).setComponentNameAndServiceForBindService(
                new ComponentName(mApp, PlayerService.class), mService.onBind(null));
        mSession = TestSupport.playerSession(mService);
    }

    @After
    public void tearDown() {
        mServiceController.destroy();
        mServer.stop(0);
        // Both outlive the test in this process: the books folder and the account in memory.
        OfflineUtils.deleteBook("101");
        AccountManager.getInstance().setAccount(null);
    }

    @Test
    public void boughtBookPlaysFromTheServersLastPlace() throws Exception {
        // Saved on the server before the screen opens, so the screen's resume lookup finds chapter
        // 1012 at 120,000 ms.
        keepPlace("1012", 120000);
        PlayerActivity player = play(book("101"));
        assertEquals("1012", chapterId());
        // At least, not equal, because playback keeps advancing while waitFor pumps the clock.
        assertTrue(mService.getPlayerPosition() >= 120000);
        assertEquals("פרק 2", text(player, R.id.player_chapter));

        // A playing chapter that lost its name takes one from the last chapter reply.
        mService.getPlayingChapter().chapterName = null;
        // Calling the prepared callback directly repeats the screen's title refresh without
        // loading a new chapter.
        player.onMpPrepared();
        assertTrue(text(player, R.id.player_chapter).startsWith("פרק "));
    }

    @Test
    public void playButtonPausesAndPlays() throws Exception {
        PlayerActivity player = play(book("101"));
        player.findViewById(R.id.player_button_play).performClick();
        // The state is polled, not read at once, since the change shows only after the looper
        // runs.
        waitFor(() -> !isPlaying());
        assertFalse(isPlaying());
        player.findViewById(R.id.player_button_play).performClick();
        waitFor(this::isPlaying);
        assertTrue(isPlaying());
    }

    @Test
    public void thirtySecondsBackAndForward() throws Exception {
        // Starting 120,000 ms in keeps a 30-second step back well away from 0, so the chapter
        // start cannot cut it short.
        keepPlace("1011", 120000);
        PlayerActivity player = play(book("101"));
        int start = mService.getPlayerPosition();
        player.findViewById(R.id.player_button_30sec).performClick();
        // A zero-length idle runs only what is already queued and does not move the looper clock;
        // the assertion then allows 500 ms either way.
        idle(0);
        assertEquals(start - 30000, mService.getPlayerPosition(), 500);
        player.findViewById(R.id.player_button_skip).performClick();
        idle(0);
        assertEquals(start, mService.getPlayerPosition(), 500);
    }

    @Test
    public void nextAndPreviousChapter() throws Exception {
        PlayerActivity player = play(book("101"));
        // Forward moves from the first chapter, 1011, to 1012; the wait also needs playback, so
        // the new chapter has really started.
        player.findViewById(R.id.player_button_fw).performClick();
        waitFor(() -> "1012".equals(chapterId()) && isPlaying());
        assertEquals("1012", chapterId());
        player.findViewById(R.id.player_button_back).performClick();
        waitFor(() -> "1011".equals(chapterId()) && isPlaying());
        assertEquals("1011", chapterId());
    }

    @Test
    public void seekBarMovesInTheChapter() throws Exception {
        PlayerActivity player = play(book("101"));
        // 600,000 ms is halfway into the 1,200,000 ms chapter length the shadow reports.
        seek(player, 600000);
        assertEquals(600000, mService.getPlayerPosition(), 500);
    }

    @Test
    public void bookBarCountsTheChaptersBefore() throws Exception {
        keepPlace("1012", 120000);
        PlayerActivity player = play(book("101"));
        SeekBar bookBar = player.findViewById(R.id.player_seekbar_time_all_book);
        // 1,018,000 ms is 00:16:58, the first chapter's length from the server; once the bar
        // passes it, the bar counts that chapter plus the place in 1012.
        waitFor(() -> bookBar.getProgress() > 1018000);
        // The 1,000 ms margin allows for playback moving between the bar's update and this read.
        assertEquals(1018000 + mService.getPlayerPosition(), bookBar.getProgress(), 1000);
        // The total comes from the server's chapter lengths, not the shadow's 20 minutes: 00:58:45
        // is 3,525 s, the bar's maximum below in ms.
        assertEquals("00:58:45", text(player, R.id.player_time_total_book));
        assertEquals(3525000, bookBar.getMax());
    }

    @Test
    public void sleepTimerPausesAfterItsPeriod() throws Exception {
        PlayerActivity player = play(book("101"));
        // With item 1 of the timer list, the test expects playback still on after 840,000 ms and
        // paused by 901,000 ms.
        chooseSleepTimer(player, 1);
        // 14 × 60,000 = 840,000 ms of looper time.
        idle(14 * 60000);
        assertTrue(isPlaying());
        idle(61000);
        assertFalse(isPlaying());
    }

    @Test
    public void sleepTimerAtChapterEndStopsThere() throws Exception {
        call(new AddNewPurchaseTask(mApp, new PurchaseData("{\"productId\":\"manui_month\"}"), "4"));
        PlayerActivity player = play(book("101"));
        chooseSleepTimer(player, 5);
        // Seeking to 1,198,000 ms, 2 s before the shadow's chapter end, lets the chapter finish
        // within the wait below.
        seek(player, CHAPTER_MS - 2000);
        waitFor(() -> "1012".equals(chapterId()));
        // The next chapter is loaded but not played, and the at-chapter-end flag is expected to be
        // reset once it has fired.
        assertFalse(isPlaying());
        assertFalse(mService.isSleepTimerAtChapterEnd);
    }

    @Test
    public void speedChangeIsKept() throws Exception {
        PlayerActivity player = play(book("101"));
        player.findViewById(R.id.changeSpeedBtn).performClick();
        // The speed choices are a ListView inside the latest dialog, found by a depth-first search
        // of its views.
        ListView speeds = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ListView.class);
        // Position 10 must be the 1.5 choice for the check below to pass.
        speeds.performItemClick(null, 10, 10);
        idle(400);
        // A second screen built from the same intent reads the speed from where it was kept, so
        // its button text shows the choice outlived the first screen.
        PlayerActivity again = Robolectric.buildActivity(PlayerActivity.class, player.getIntent()).setup().get();
        assertEquals(mApp.getString(R.string.playingSpeed, "1.5"), text(again, R.id.changeSpeedBtn));
    }

    @Test
    public void shareSendsTheBooksLink() throws Exception {
        // A resolvable target for plain-text ACTION_SEND, so the share list the screen builds has
        // this app at position 0.
        ResolveInfo chat = new ResolveInfo();
        chat.activityInfo = new ActivityInfo();
        chat.activityInfo.packageName = "com.example.chat";
        chat.activityInfo.name = "com.example.chat.Share";
        chat.activityInfo.applicationInfo = new ApplicationInfo();
        chat.activityInfo.applicationInfo.packageName = "com.example.chat";
        shadowOf(mApp.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("text/plain"), chat);
        PlayerActivity player = play(book("101"));
        clickText(player, R.string.layout_player_share);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        // The chosen app's launch is recorded on the activity's shadow and not run.
        Intent sent = shadowOf(player).getNextStartedActivity();
        assertEquals("com.example.chat", sent.getPackage());
        // endsWith leaves room for any text the app puts before the book's link.
        assertTrue(sent.getStringExtra(Intent.EXTRA_TEXT).endsWith("https://books.app.example/book/101"));
    }

    @Test
    public void drawerChapterPlaysIt() throws Exception {
        PlayerActivity player = play(book("101"));
        // Opening the drawer starts the chapter list; the wait covers its filling with book 101's
        // three chapters.
        player.findViewById(R.id.player_drawer_toggle).performClick();
        ListView chapters = player.findViewById(R.id.player_chapter_list);
        waitFor(() -> chapters.getCount() == 3);
        // Position 2 is the third chapter, 1013.
        chapters.performItemClick(null, 2, 2);
        waitFor(() -> "1013".equals(chapterId()) && isPlaying());
        assertEquals("1013", chapterId());
    }

    @Test
    public void downloadedBookPlaysOfflineFromItsFile() throws Exception {
        OfflineBook book = book("101");
        // The chapter metadata for 1011 is stored in the book, so it can be played without the
        // server.
        book.addChapterToMap((Chapter) call(new GetChapterInfoTask(mApp, "1011")));
        book.bookmark = new Bookmark();
        book.bookmark.chapterId = "1011";
        // A bookmark 60,000 ms into 1011, which the offline start must resume from.
        book.bookmark.timeSpan = 60000;
        book.isDownloadComplete = true;
        File chapter = new File(OfflineUtils.getBooksFolder(mApp), "101/1011");
        chapter.getParentFile().mkdirs();
        // An audio file from the server's data goes to the path the offline player reads: books
        // folder, then book id, then chapter id.
        Files.copy(Paths.get("stubs/server/data/audio/a.wav"), chapter.toPath(), StandardCopyOption.REPLACE_EXISTING);
        OfflineUtils.saveToFile(book, true);
        // Removing the active network makes the app take its offline path.
        shadowOf((ConnectivityManager) mApp.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);

        // The offline My Books list, as the splash opens it, hands its row to the player.
        BookListActivity list = TestSupport.start(BookListActivity.class, new Intent().putExtra("list_ype", Const.ListType.MY_BOOKS));
        ((ListView) list.findViewById(R.id.list_books_list)).performItemClick(null, 0, 0);
        // The player is built from the very intent the list started, so it receives the row's
        // extras.
        Robolectric.buildActivity(PlayerActivity.class, shadowOf(list).getNextStartedActivity()).setup();
        waitFor(this::isPlaying);
        // The data source must be the local file, not a server address.
        assertEquals(DataSource.toDataSource(chapter.getPath()), shadowOf(mService.getMediaPlayer()).getDataSource());
        assertTrue(mService.getPlayerPosition() >= 60000);
    }

    @Test
    public void chapterNotAllowedLeadsToTheBooksDetails() throws Exception {
        // setUp buys only book 101, so book 104 is opened unowned; no chapter id is passed, so the
        // screen picks one itself.
        PlayerActivity player = open(book("104"), null);
        Intent[] next = new Intent[1];
        // The array holds the intent found inside the lambda, which cannot assign a local
        // variable.
        waitFor(() -> (next[0] = shadowOf(player).getNextStartedActivity()) != null);
        assertEquals(BookDetailsActivity.class.getName(), next[0].getComponent().getClassName());
        assertEquals("104", next[0].getStringExtra("book_id"));
    }

    @Test
    public void subscriptionUsageMessageShowsTimeLimitDialog() throws Exception {
        call(new AddNewPurchaseTask(mApp, new PurchaseData("{\"productId\":\"manui_month\"}"), "4"));
        open(book("104"), null);
        Intent[] next = new Intent[1];
        // This start is recorded on the application's shadow, not the activity's, so the dialog
        // screen is launched from the application context.
        waitFor(() -> (next[0] = shadowOf(mApp).getNextStartedActivity()) != null);
        assertEquals(TimeLimitDialogActivity.class.getName(), next[0].getComponent().getClassName());
        assertEquals("104", next[0].getStringExtra("bookId"));
        // Id and Title come with the usage message; only their presence is checked.
        assertTrue(next[0].getIntExtra("Id", 0) > 0);
        assertFalse(next[0].getStringExtra("Title").isEmpty());
    }

    @Test
    public void chapterThatFailsToLoadOffersRetry() throws Exception {
        // Chapter 9999 is outside book 101's chapters, so loading it fails.
        open(book("101"), "9999");
        // The wait ends once the service clears the flag set in setUp.
        waitFor(() -> !PlayerService.mIsChapterFinished);
        // 100 ms more lets the failure reach the screen and its dialog show.
        idle(100);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(mApp.getString(R.string.book_details_load_failed), shadowOf(dialog).getMessage().toString());
        assertEquals(mApp.getString(R.string.dialog_try_again), dialog.getButton(AlertDialog.BUTTON_NEUTRAL).getText().toString());
    }

    @Test
    public void notificationPauseAndCloseAct() throws Exception {
        PlayerActivity player = play(book("101"));
        // The notification the service last put in the foreground; its action and delete intents
        // are pressed as a user would.
        Notification shown = shadowOf(mService).getLastForegroundNotification();
        // actions[1] is the action this test expects to pause playback.
        press(shown.actions[1].actionIntent);
        assertFalse(isPlaying());
        press(shown.deleteIntent);
        // Dismissing the notification must both stop the service and finish the screen.
        assertTrue(shadowOf(mService).isStoppedBySelf());
        assertTrue(player.isFinishing());
    }

    /**
     * Builds the screen through create, start and resume, with the book in the book extra and a
     * chapter_id extra only when one is given.
     */
    private PlayerActivity open(OfflineBook book, String chapterId) {
        Intent intent = new Intent(mApp, PlayerActivity.class).putExtra("book", book);
        if (chapterId != null) {
            intent.putExtra("chapter_id", chapterId);
        }
        return Robolectric.buildActivity(PlayerActivity.class, intent).setup().get();
    }

    /**
     * Returns once playback has started, or when waitFor gives up, in which case later assertions
     * fail.
     */
    private PlayerActivity play(OfflineBook book) throws Exception {
        PlayerActivity player = open(book, null);
        waitFor(this::isPlaying);
        return player;
    }

    private OfflineBook book(String id) throws Exception {
        // The server's book info for this user, wrapped so it can be passed to the player.
        return new OfflineBook((Book) call(new GetBookInfoTask(mLogin.mUserId, id)));
    }

    /** The place the server keeps, through the app's own listen counter calls. */
    private void keepPlace(String chapterId, int ms) throws Exception {
        // Opening a listen counter returns a bookmark whose auditId names the record the next call
        // moves to ms.
        Bookmark audit = (Bookmark) call(new AddListenCounterTask(mApp, "101", chapterId));
        call(new UpdateListenCounterTask(mApp, audit.auditId, ms));
    }

    private void seek(PlayerActivity player, int ms) {
        SeekBar bar = player.findViewById(R.id.player_seekbar_time);
        // The screen's own listener calls around setProgress mirror a user's drag, so the screen
        // seeks on release as it would on a device.
        player.onStartTrackingTouch(bar);
        bar.setProgress(ms);
        player.onStopTrackingTouch(bar);
        // Runs the queued seek without moving the clock.
        idle(0);
    }

    private void chooseSleepTimer(PlayerActivity player, int item) {
        clickText(player, R.string.layout_player_timer);
        // Item positions are those of the timer list the screen shows in an AlertDialog.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
    }

    /**
     * A notification button: its intent reaches MediaButtonReceiver, which starts the service with
     * it; the system's media session service, missing here, then hands the key to the session.
     */
    private void press(PendingIntent button) throws Exception {
        // Sending the PendingIntent only queues a broadcast; idling the looper delivers it.
        button.send();
        shadowOf(Looper.getMainLooper()).idle();
        Intent start = shadowOf(mApp).getNextStartedService();
        // The service receives the start as the system would deliver it.
        mServiceController.withIntent(start).startCommand(0, 0);
        // dispatchMediaButton is not public, so reflection calls it with a caller identity of the
        // system UI package.
        ReflectionHelpers.callInstanceMethod(mSession.getMediaSession(), "dispatchMediaButton",
                ClassParameter.from(MediaSessionManager.RemoteUserInfo.class,
                        new MediaSessionManager.RemoteUserInfo("com.android.systemui", 0, 0)),
                ClassParameter.from(Intent.class, start));
        // One second of looper time lets the session's key handling reach the player.
        idle(1000);
    }

    private boolean isPlaying() {
        return mService.getMediaPlayer().isPlaying();
    }

    private String chapterId() {
        // Null until the service has a chapter to play.
        return mService.getPlayingChapter() == null ? null : mService.getPlayingChapter().chapterId;
    }

    private static String text(PlayerActivity player, int id) {
        return ((TextView) player.findViewById(id)).getText().toString();
    }

    /** The player's buttons without an id, found by their text. */
    private static void clickText(PlayerActivity player, int textId) {
        // Throws NullPointerException if no view with that text exists, since find then returns
        // null.
        find(player.getWindow().getDecorView(), View.class, player.getString(textId)).performClick();
    }

    private static <T extends View> T find(View view, Class<T> type) {
        return find(view, type, null);
    }

    private static <T extends View> T find(View view, Class<T> type, String text) {
        // A view matches when it is of the type and, if text is given, is a TextView whose text
        // has the same characters.
        if (type.isInstance(view) && (text == null
                || view instanceof TextView && text.contentEquals(((TextView) view).getText()))) {
            return type.cast(view);
        }
        // Depth-first, children in index order; the first match wins, so a repeated text resolves
        // to the earliest view.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type, text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Runs the clock and the main looper, handing the service the starts the app asks for. */
    private void idle(long ms) {
        // Drains every queued service start before moving the clock, so handlers posted with a
        // delay of up to ms then run.
        for (Intent start; (start = shadowOf(mApp).getNextStartedService()) != null; ) {
            // Only PlayerService starts reach the controller, since it drives just that service;
            // other starts are dropped.
            if (PlayerService.class.getName().equals(start.getComponent().getClassName())) {
                mServiceController.withIntent(start).startCommand(0, 0);
            }
        }
        shadowOf(Looper.getMainLooper()).idleFor(ms, TimeUnit.MILLISECONDS);
    }

    private void waitFor(BooleanSupplier done) throws InterruptedException {
        // At most 300 rounds of 20 ms real sleep plus 50 ms of looper time, about 6 s of wall time
        // and 15 s of looper time. It returns without failing on timeout, so each use is followed
        // by an assertion.
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            // The real sleep lets background threads such as network calls progress; the looper
            // idle then runs what they posted.
            Thread.sleep(20);
            idle(50);
        }
    }

    private Object call(NetworkTask2 task) throws Exception {
        // getResult runs on a new thread, since it blocks on the network, while this thread keeps
        // the main looper running through waitFor.
        FutureTask<Object> future = new FutureTask<>(() -> task.getResult(mApp));
        new Thread(future).start();
        waitFor(future::isDone);
        // Rethrows a task failure as ExecutionException; if waitFor timed out, get blocks until
        // the task ends.
        return future.get();
    }
}
