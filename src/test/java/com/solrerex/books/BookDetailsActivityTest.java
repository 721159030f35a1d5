/*
 * Tests the book details screen against the server, mostly for a logged-in user on book 101. open
 * starts the screen with the book_id extra and waits until its scroll view shows. Checks read
 * views, alert messages and started intents, and they call the app's own network tasks through
 * call to set up or read server state. Some tests add their own page handlers to the server,
 * either to force a failure or to hold an answer on a latch. setUp grants the notification
 * permission and tearDown stops the server.
 */
package com.solrerex.books;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.solrerex.books.adapters.ChaptersAdapter;
import com.solrerex.books.models.BookList;
import com.solrerex.books.models.OfflineBook;
import com.solrerex.books.models.PurchaseData;
import com.solrerex.books.network.AddNewPurchaseTask;
import com.solrerex.books.network.GetUserFavoritesTask;
import com.solrerex.books.utils.BooksApp;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import static com.solrerex.books.TestSupport.call;
import static com.solrerex.books.TestSupport.logIn;
import static com.solrerex.books.TestSupport.start;
import static com.solrerex.books.TestSupport.startServer;
import static com.solrerex.books.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The details jobs of issue 8 against the backend stand-in, for a user registered through the app
 * (book 101: three chapters, in the subscription, not bought until a test buys it).
 */
@RunWith(RobolectricTestRunner.class)
public class BookDetailsActivityTest {

    /**
     * Stopped in tearDown, and tests may add or remove page handlers on it.
     */
    private HttpServer mServer;
    private Application mApp;

    @Before
    public void setUp() throws Exception {
        mServer = startServer();
        mApp = RuntimeEnvironment.getApplication();
        // The user allowed notifications, so Listen goes straight on.
        shadowOf(mApp).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    }

    @After
    public void tearDown() {
        mServer.stop(0);
    }

    @Test
    public void showsTheInfoAndOthersBoughtReloadsWithThatBook() throws Exception {
        // The details screen shows login-dependent controls, so the user logs in before the screen
        // opens.
        logIn("reader@example.com", "secret1");
        BookDetailsActivity details = open("101");
        // Each field is the server's value for book 101 with its label in front. The length is
        // formatted as hh:mm:ss and the price carries its currency sign.
        assertEquals("הבית ברחוב האגס", text(details, R.id.book_details_title));
        assertEquals("סופר: אורית לוי", text(details, R.id.book_details_writer));
        assertEquals("שנת הוצאה: 2019", text(details, R.id.book_details_year));
        assertEquals("משך: 00:58:45", text(details, R.id.book_details_length));
        assertEquals("קריין: דני כהן", text(details, R.id.book_details_narrator));
        assertEquals("ז'אנר: רומן", text(details, R.id.book_details_genre));
        assertEquals("מחיר: ₪39.9", text(details, R.id.book_details_price));
        assertEquals("משפחה אחת, בית אחד ושלושה דורות של סודות.", text(details, R.id.book_details_synopsis));

        // The recommendations block shows only once its list has loaded.
        View others = details.findViewById(R.id.book_details_layout_recomm);
        waitFor(() -> others.getVisibility() == View.VISIBLE);
        // The same activity instance reloads with the tapped book, which is why the wait reads
        // this screen's title.
        details.findViewById(R.id.book_details_recommended1).performClick();
        waitFor(() -> text(details, R.id.book_details_title).equals("גן של אבנים"));
        assertEquals("גן של אבנים", text(details, R.id.book_details_title));
    }

    @Test
    public void samplePlaysWithSeekBarAndChronometerAfterStoppingTheBook() throws Exception {
        // Every media source reports a 30000 ms duration and is prepared after 100 ms.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(30000, 100));
        logIn("reader@example.com", "secret1");
        // With the book marked as playing, the play tap must first broadcast STOP_PLAY, which is
        // checked below.
        BooksApp.getInstance().setIsPlaying(true);
        BookDetailsActivity details = open("101");
        // The host never reports the window shown, which the chronometer waits for.
        details.getWindow().getDecorView().dispatchWindowVisibilityChanged(View.VISIBLE);
        details.findViewById(R.id.book_details_button_play).performClick();
        assertEquals("com.solrerex.books.STOP_PLAY", shadowOf(mApp).getBroadcastIntents().get(0).getAction());

        SeekBar bar = details.findViewById(R.id.book_details_seekbar);
        // The bar's max is set from the sample's duration once it is prepared.
        waitFor(() -> bar.getMax() == 30000);
        // After 3.5 s the chronometer shows whole seconds (00:03), and the bar progress is allowed
        // within 1000 ms of 3500.
        ShadowLooper.idleMainLooper(3500, TimeUnit.MILLISECONDS);
        assertEquals("00:03", text(details, R.id.book_details_chrono));
        assertEquals(3500, bar.getProgress(), 1000);

        // The listener is driven directly as a user drag would: start tracking, move to 20000,
        // stop. The stop seeks the sample to the bar's position.
        SeekBar.OnSeekBarChangeListener seek = shadowOf(bar).getOnSeekBarChangeListener();
        seek.onStartTrackingTouch(bar);
        bar.setProgress(20000);
        seek.onStopTrackingTouch(bar);
        ShadowLooper.idleMainLooper();
        // The screen's private player, read by reflection so its position and playing state can be
        // checked.
        MediaPlayer sample = ReflectionHelpers.getField(details, "mMediaPlayer");
        assertEquals(20000, sample.getCurrentPosition(), 100);

        // A second tap on play stops the sample.
        details.findViewById(R.id.book_details_button_play).performClick();
        assertFalse(sample.isPlaying());
    }

    @Test
    public void wishListAddAndRemoveFollowTheServer() throws Exception {
        logIn("reader@example.com", "secret1");
        BookDetailsActivity details = open("101");
        String remove = details.getString(R.string.book_details_remove_wishlist);
        String add = details.getString(R.string.book_details_add_wishlist);

        details.findViewById(R.id.book_details_add_whishlist).performClick();
        waitFor(() -> text(details, R.id.book_details_add_whishlist).equals(remove));
        assertEquals(remove, text(details, R.id.book_details_add_whishlist));
        // The server's favorites list has book 101 first once the add is confirmed.
        assertEquals("101", wishes().mBooksList.get(0).mProductId);

        // The same button now removes the book, and its text and the server list both follow.
        details.findViewById(R.id.book_details_add_whishlist).performClick();
        waitFor(() -> text(details, R.id.book_details_add_whishlist).equals(add));
        assertEquals(add, text(details, R.id.book_details_add_whishlist));
        assertTrue(wishes().mBooksList.isEmpty());
    }

    @Test
    public void couponCodes() throws Exception {
        logIn("reader@example.com", "secret1");
        BookDetailsActivity details = open("101");
        // An empty code and an unknown code both get the same invalid-code message.
        for (String code : new String[]{"", "999999"}) {
            assertEquals("קוד הקופון אינו תקין", shadowOf(redeem(details, code)).getMessage().toString());
        }

        // This code adds book 101 to the library, and after OK the listen button appears.
        AlertDialog bookCoupon = redeem(details, "101101");
        assertEquals("הספר נוסף לספריה שלך", shadowOf(bookCoupon).getMessage().toString());
        bookCoupon.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        View listen = details.findViewById(R.id.book_details_button_listen);
        waitFor(() -> listen.getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, listen.getVisibility());

        // This code lends book 104, and after OK the player opens with that book.
        AlertDialog borrow = redeem(details, "104104");
        assertEquals("הספר הושאל לך לשבוע", shadowOf(borrow).getMessage().toString());
        borrow.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The player starts asynchronously, so next waits for its intent.
        Intent player = next(details);
        assertEquals(PlayerActivity.class.getName(), player.getComponent().getClassName());
        assertEquals("104", ((OfflineBook) player.getSerializableExtra("book")).mProductId);
    }

    @Test
    public void drawerChapterNeedsTheBookAndThenOpensThePlayerAtIt() throws Exception {
        logIn("reader@example.com", "secret1");
        BookDetailsActivity details = open("101");
        // Tapping the second chapter before owning the book only shows the must-buy dialog.
        chapters(details).performItemClick(null, 1, 1);
        assertEquals(details.getString(R.string.should_buy_before_listen),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        // Records the purchase through the app's own task, then reopens the screen so it loads the
        // book as owned.
        call(new AddNewPurchaseTask(mApp, new PurchaseData("{\"productId\":\"book_101\"}"), "3"));
        details = open("101");
        chapters(details).performItemClick(null, 1, 1);
        Intent player = shadowOf(details).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), player.getComponent().getClassName());
        // The second chapter of book 101 has id 1012 on this server.
        assertEquals("1012", player.getStringExtra("chapter_id"));
        assertEquals("101", ((OfflineBook) player.getSerializableExtra("book")).mProductId);
        // The details screen finishes itself after starting the player.
        assertTrue(details.isFinishing());
    }

    @Test
    public void listenOpensThePlayerAndOfflineShowsTheNetworkDialog() throws Exception {
        logIn("reader@example.com", "secret1");
        call(new AddNewPurchaseTask(mApp, new PurchaseData("{\"productId\":\"book_101\"}"), "3"));
        BookDetailsActivity details = open("101");
        details.findViewById(R.id.book_details_button_listen).performClick();
        Intent player = shadowOf(details).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), player.getComponent().getClassName());
        assertEquals("101", ((OfflineBook) player.getSerializableExtra("book")).mProductId);

        details = open("101");
        // With no active network, Listen shows the network error dialog and starts nothing.
        shadowOf((ConnectivityManager) mApp.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        details.findViewById(R.id.book_details_button_listen).performClick();
        assertEquals(details.getString(R.string.dialog_network_error_message),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals(null, shadowOf(details).getNextStartedActivity());
    }

    @Test
    public void offerPopupLeadsToTheSubscriptionOrTheAd() throws Exception {
        logIn("reader@example.com", "secret1");
        BookDetailsActivity details = open("101");
        details.findViewById(R.id.book_details_button_buy_manui).performClick();
        Dialog popup = ShadowDialog.getLatestDialog();
        popup.findViewById(R.id.closeBtn).performClick();
        assertFalse(popup.isShowing());
        // Closing the popup both dismisses it and starts the subscription screen.
        assertEquals(BuyManuiActivity.class.getName(), shadowOf(details).getNextStartedActivity().getComponent().getClassName());

        details.findViewById(R.id.book_details_button_buy_manui).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.adLink).performClick();
        // The ad link starts a view intent with a web address. peek reads it without removing it
        // from the queue.
        assertEquals("https://www.storytel.com/il/he/c/switchtostorytel", shadowOf(details).peekNextStartedActivity().getDataString());
    }

    @Test
    public void loggedOutUserIsOfferedLoginInsteadOfBuying() throws Exception {
        // No logIn here, so the screen loads for a logged-out user.
        BookDetailsActivity details = open("101");
        assertEquals(View.GONE, details.findViewById(R.id.book_details_button_listen).getVisibility());
        details.findViewById(R.id.book_details_button_buy_book).performClick();
        assertEquals(details.getString(R.string.dialog_need_login_purchase_message),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        details.findViewById(R.id.book_details_button_login).performClick();
        assertEquals(FacebookActivity.class.getName(), shadowOf(details).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void chapterDrawerOffersRetryWhenTheChaptersFailToLoad() throws Exception {
        logIn("reader@example.com", "secret1");
        // Answers the chapters page with status 500 and no body (length -1), so the drawer's load
        // fails.
        mServer.createContext("/BookGetChapters.aspx", ex -> {
            ex.sendResponseHeaders(500, -1);
            ex.close();
        });
        BookDetailsActivity details = open("101");
        View retry = details.findViewById(R.id.book_details_chapter_list_btn);
        // The retry button only appears after the chapter load has failed.
        waitFor(() -> retry.getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, retry.getVisibility());

        // Without the override, the request reaches the server's usual chapters answer again.
        mServer.removeContext("/BookGetChapters.aspx");
        retry.performClick();
        // The spinner shows right after the tap, before any answer arrives.
        assertEquals(View.VISIBLE, details.findViewById(R.id.book_details_chapter_list_spinner).getVisibility());
        assertEquals(3, chapters(details).getCount());
    }

    /** Opens the screen as the lists do, with the book's id, and waits for its info. */
    private static BookDetailsActivity open(String id) throws Exception {
        BookDetailsActivity details = start(BookDetailsActivity.class, new Intent().putExtra("book_id", id));
        View scroll = details.findViewById(R.id.book_details_scrollView);
        waitFor(() -> scroll.getVisibility() == View.VISIBLE);
        return details;
    }

    /** Types the code into the coupon dialog and returns the dialog with the server's answer. */
    private static AlertDialog redeem(BookDetailsActivity details, String code) throws Exception {
        // The borrow button opens the coupon input dialog.
        details.findViewById(R.id.book_details_borrow).performClick();
        AlertDialog input = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) ((ViewGroup) shadowOf(input).getView()).getChildAt(0)).setText(code);
        input.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The server's answer opens a new alert, which replaces the input dialog as the latest
        // one.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != input);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /**
     * Opens the drawer and waits for book 101's three chapters, so it only suits that book.
     */
    private static ListView chapters(BookDetailsActivity details) throws Exception {
        details.findViewById(R.id.book_details_drawer_toggle).performClick();
        ListView chapters = details.findViewById(R.id.book_details_chapter_list);
        waitFor(() -> chapters.getCount() == 3);
        return chapters;
    }

    private static Intent next(BookDetailsActivity details) throws Exception {
        // An array holds the intent because the lambda cannot assign a local variable. The wait
        // consumes the intent it finds.
        Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = shadowOf(details).getNextStartedActivity()) != null);
        return next[0];
    }

    private BookList wishes() throws Exception {
        // Reads the logged-in user's favorites straight from the server through the app's task.
        return (BookList) call(new GetUserFavoritesTask(mApp, "1", "0"));
    }

    private static String text(BookDetailsActivity details, int id) {
        return ((TextView) details.findViewById(id)).getText().toString();
    }

    @Test
    public void chaptersOfABookLeftWhileLoadingDoNotReplaceTheNextOnes() throws Exception {
        // Each book's answer is held until the test counts down its latch, so the test chooses the
        // order in which the answers arrive.
        Map<String, CountDownLatch> answer = Map.of("101", new CountDownLatch(1), "106", new CountDownLatch(1));
        Set<String> asked = ConcurrentHashMap.newKeySet();
        mServer.createContext("/BookGetChapters.aspx", ex -> {
            // Tells the books apart by the request body: any body without BookID=101 counts as
            // 106.
            String book = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).contains("BookID=101") ? "101" : "106";
            asked.add(book);
            try {
                answer.get(book).await();
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
            // A header dict with Success 1, then one chapter whose id is the book id plus "1", for
            // example 1061.
            byte[] xml = ("<?xml version=\"1.0\" encoding=\"utf-8\"?><plist version=\"1.0\"><array><dict><key>Success</key><string>1</string>"
                    + "<key>Description</key><string></string></dict><dict><key>ProductID</key><string>" + book + "</string>"
                    + "<key>ChapterID</key><string>" + book + "1</string></dict></array></plist>").getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, xml.length);
            ex.getResponseBody().write(xml);
            ex.close();
        });
        ChaptersAdapter chapters = new ChaptersAdapter(mApp, new ListView(mApp), null);
        // Starts the fetch for book 101, and the wait below holds until its request reaches the
        // server.
        chapters.setChapters(null, "101");
        waitFor(() -> asked.contains("101"));
        // Switches to book 106 while 101's answer is still held.
        chapters.setChapters(null, "106");
        answer.get("101").countDown();
        // The second book's request goes out once the first one's answer is in; then the first fetch ends.
        waitFor(() -> asked.contains("106") && ((ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR).getActiveCount() == 1);
        // With one task still active, book 101's answer has arrived and left the adapter empty.
        assertEquals(0, chapters.getCount());
        answer.get("106").countDown();
        waitFor(() -> chapters.getCount() == 1);
        // Only book 106's chapter is shown once its answer arrives.
        assertEquals("106", chapters.getItem(0).bookId);
    }
}
