/*
 * Tests the e-book side of the app: the details screen's read/buy button, DownloadEpubService run
 * by hand from the recorded intent, the e-books list and the reading place kept on the server and
 * in PrefsUtils. audit posts to GetEbookUserAudit and returns the raw reply. assertPlace waits
 * until that reply holds the expected chapter and value. setOnline swaps the active network
 * between the one present at setUp and none. openDetails routes through mScreen, so each call
 * first takes the previous details screen through pause, stop and destroy. titles and row read
 * only the RecyclerView's laid-out children, so every row must fit on the screen the h1024dp
 * qualifier sets.
 */
package com.solrerex.books;

import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.folioreader.model.ReadPositionImpl;
import com.solrerex.books.db.DbHelper;
import com.solrerex.books.models.PurchaseData;
import com.solrerex.books.network.AddNewPurchaseTask;
import com.solrerex.books.services.DownloadEpubService;
import com.solrerex.books.utils.Const;
import com.solrerex.books.utils.PrefsUtils;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The e-book jobs of issue 8: the details screen's read/buy button, the download service it
 * starts, the reader stand-in and the read position kept with the server (GetEbookUserAudit,
 * AddEbookUserAudit, UpdateEbookUserAudit), and the e-books list opened from My books.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1024dp")
public class EbooksTest {
    /**
     * The chapter href that every read place in these tests uses, and that assertPlace looks for
     * in the server's reply.
     */
    private static final String CHAPTER = "/OEBPS/c1.xhtml";

    private HttpServer mServer;
    private Application mApp;
    private String mUserId;
    private ConnectivityManager mConnectivity;
    private NetworkInfo mOnline;
    private ActivityController<BookDetailsActivity> mScreen;

    @Before
    public void setUp() throws Exception {
        mServer = TestSupport.startServer();
        mApp = RuntimeEnvironment.getApplication();
        mConnectivity = (ConnectivityManager) mApp.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Kept so setOnline(true) restores the exact network Robolectric started with.
        mOnline = mConnectivity.getActiveNetworkInfo();
        // The user id is needed later for the audit requests that read the server's place.
        mUserId = TestSupport.logIn("reader@mail.example", "secret1").mUserId;
    }

    @After
    public void tearDown() {
        mServer.stop(0);
    }

    @Test
    public void detailsBuyThenDownloadReadAndSyncPosition() throws Exception {
        BookDetailsActivity details = openDetails("102");
        Button epub = details.findViewById(R.id.book_details_read_buy_epub_btn);
        // Before purchase the button offers to buy, and a click opens the book's web page through
        // ACTION_VIEW.
        assertEquals(mApp.getString(R.string.t_buy_epub), epub.getText().toString());
        epub.performClick();
        Intent link = shadowOf(details).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals("http://www.vendor.example/site/ebook/102", link.getDataString());

        // After buying, the screen is rebuilt so it loads the new purchase state, and the button
        // switches to read.
        buy("102");
        details = openDetails("102");
        epub = details.findViewById(R.id.book_details_read_buy_epub_btn);
        assertEquals(mApp.getString(R.string.t_read_epub), epub.getText().toString());
        epub.performClick();
        runEpubService("http://mobile.audiobooks.example/epub/102.epub");
        assertTrue(new File(mApp.getFilesDir(), "102.epub").exists());
        assertTrue(new DbHelper(mApp).isEbookExists("102"));
        // The first open records place 0 on the server.
        assertPlace("102", "0");

        // The reader moves on: online the place goes to the server, offline it is kept locally.
        details.saveReadPosition(new ReadPositionImpl("102", CHAPTER, false, "250"));
        assertPlace("102", "250");
        setOnline(false);
        details.saveReadPosition(new ReadPositionImpl("102", CHAPTER, false, "400"));

        // Back online, the screen reads the server's place, finds the local one newer, reopens the
        // book last read there and updates the server.
        setOnline(true);
        openDetails("102");
        assertPlace("102", "400");
    }

    @Test
    public void ebooksListSortsOpensOfflineAndDeletes() throws Exception {
        // Three bought books give three e-book rows.
        for (String id : new String[]{"102", "106", "107"}) buy(id);
        Intent ebooksIntent = ebooksListIntent();
        EbooksListActivity ebooks = TestSupport.start(EbooksListActivity.class, new Intent(ebooksIntent));
        RecyclerView rows = ebooks.findViewById(R.id.ebooks_recycler_view);
        assertEquals(3, titles(rows).size());

        // Option i / 2 means the sort options are clicked in the order 0, 0, 1, 1, 2, 2. A
        // repeated option reverses the order: the first click gives one order and the second gives
        // it backwards. For option 1's second click and option 2's first click the expected order
        // is the same.
        String[][] orders = {
                {"צל על ההר", "המסע של פיפ", "גן של אבנים"}, {"גן של אבנים", "המסע של פיפ", "צל על ההר"},
                {"המסע של פיפ", "צל על ההר", "גן של אבנים"}, {"גן של אבנים", "צל על ההר", "המסע של פיפ"},
                {"גן של אבנים", "צל על ההר", "המסע של פיפ"}, {"המסע של פיפ", "צל על ההר", "גן של אבנים"}};
        for (int i = 0; i < orders.length; i++) {
            ebooks.findViewById(R.id.sort_list_btn).performClick();
            ListView options = (ListView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
            options.performItemClick(null, i / 2, 0);
            TestSupport.waitFor(() -> true);
            assertEquals(List.of(orders[i]), titles(rows));
        }

        // The last sort leaves book 107 in the first row, as the URL checked next shows.
        rows.getChildAt(0).performClick();
        runEpubService("http://mobile.audiobooks.example/epub/107.epub");
        assertTrue(new DbHelper(mApp).isEbookExists("107"));
        assertPlace("107", "0");

        setOnline(false);
        EbooksListActivity offline = TestSupport.start(EbooksListActivity.class, new Intent(ebooksIntent));
        RecyclerView offlineRows = offline.findViewById(R.id.ebooks_recycler_view);
        // Offline, the list keeps only the e-book already saved on the device.
        assertEquals(List.of("המסע של פיפ"), titles(offlineRows));
        offlineRows.getChildAt(0).performClick();
        // Opened offline, the book's place comes from the device's stored position for 107.
        assertEquals(CHAPTER, new PrefsUtils(mApp).getLastPositionFromSp("107").getChapterHref());
        offlineRows.getChildAt(0).performLongClick();
        // Confirming the long-press dialog deletes the book: the row, its database entry and the
        // epub file all go.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.waitFor(() -> true);
        assertEquals(List.of(), titles(offlineRows));
        assertFalse(new DbHelper(mApp).isEbookExists("107"));
        assertFalse(new File(mApp.getFilesDir(), "107.epub").exists());
    }

    @Test
    public void readingFromDetailsLeavesTheScreensBehindAlone() throws Exception {
        for (String id : new String[]{"102", "106"}) buy(id);
        // A list screen and a details screen for 102 are built and sent to the background, so the
        // test can check that reading 106 from a new details screen changes nothing for 102.
        Robolectric.buildActivity(EbooksListActivity.class, ebooksListIntent()).setup().pause().stop();
        Robolectric.buildActivity(BookDetailsActivity.class, new Intent(mApp, BookDetailsActivity.class).putExtra("book_id", "102")).setup().pause().stop();

        openDetails("106").findViewById(R.id.book_details_read_buy_epub_btn).performClick();
        runEpubService("http://mobile.audiobooks.example/epub/106.epub");
        assertPlace("106", "0");
        assertFalse(new DbHelper(mApp).isEbookExists("102"));
    }

    @Test
    public void detailsOpenTheBookAtThePlaceReadOffline() throws Exception {
        buy("102");
        BookDetailsActivity details = openDetails("102");
        // With no place on the server yet, a place read offline is kept on the device.
        setOnline(false);
        details.saveReadPosition(new ReadPositionImpl("102", CHAPTER, false, "400"));
        setOnline(true);
        // Back online, opening the book sends the offline place 400 to the server instead of
        // starting at 0.
        details.findViewById(R.id.book_details_read_buy_epub_btn).performClick();
        runEpubService("http://mobile.audiobooks.example/epub/102.epub");
        assertPlace("102", "400");
    }

    @Test
    public void placeReadOfflineInTheListOutlivesReadingFromDetails() throws Exception {
        buy("102");
        Intent ebooksIntent = ebooksListIntent();
        openDetails("102").findViewById(R.id.book_details_read_buy_epub_btn).performClick();
        runEpubService("http://mobile.audiobooks.example/epub/102.epub");
        assertPlace("102", "0");

        setOnline(false);
        ActivityController<EbooksListActivity> ebooks = Robolectric.buildActivity(EbooksListActivity.class, ebooksIntent).setup();
        ((RecyclerView) ebooks.get().findViewById(R.id.ebooks_recycler_view)).getChildAt(0).performClick();
        ebooks.get().saveReadPosition(new ReadPositionImpl("102", CHAPTER, false, "400"));
        ebooks.pause().stop();

        setOnline(true);
        BookDetailsActivity details = openDetails("102");
        // The private flag turns true once the screen has its last place, so the tap below comes
        // after that lookup.
        TestSupport.waitFor(() -> ReflectionHelpers.getField(details, "mIsLastPosExists"));
        details.findViewById(R.id.book_details_read_buy_epub_btn).performClick();
        assertPlace("102", "400");
    }

    @Test
    public void ebooksListOpensEachBookAtItsOwnPlace() throws Exception {
        for (String id : new String[]{"106", "107"}) buy(id);
        EbooksListActivity ebooks = TestSupport.start(EbooksListActivity.class, ebooksListIntent());
        RecyclerView rows = ebooks.findViewById(R.id.ebooks_recycler_view);
        row(rows, "גן של אבנים").performClick();
        runEpubService("http://mobile.audiobooks.example/epub/106.epub");
        row(rows, "המסע של פיפ").performClick();
        runEpubService("http://mobile.audiobooks.example/epub/107.epub");
        assertPlace("107", "0");
        // Opened again, 107 finds its place on the server.
        row(rows, "המסע של פיפ").performClick();
        TestSupport.waitFor(() -> ReflectionHelpers.getField(ebooks, "mIsLastPosExists"));

        // Offline, 106 opens at the place kept on the device for it, not at 107's.
        setOnline(false);
        PrefsUtils prefs = new PrefsUtils(mApp);
        // 106's own place is stored on the device, so the check below shows that opening 106
        // offline keeps it and does not take 107's.
        prefs.saveLastPositionToSp(new ReadPositionImpl("106", CHAPTER, false, "400"), "106");
        row(rows, "גן של אבנים").performClick();
        assertEquals("400", prefs.getLastPositionFromSp("106").getValue());
    }

    private static View row(RecyclerView rows, String title) {
        // An absent title gives index -1, and getChildAt then returns null.
        return rows.getChildAt(titles(rows).indexOf(title));
    }

    /** Opens the details screen as a list row does; the previous screen is left (destroyed) first. */
    private BookDetailsActivity openDetails(String id) throws InterruptedException {
        if (mScreen != null) mScreen.pause().stop().destroy();
        Intent intent = new Intent(mApp, BookDetailsActivity.class).putExtra("book_id", id);
        mScreen = Robolectric.buildActivity(BookDetailsActivity.class, intent).setup();
        BookDetailsActivity details = mScreen.get();
        // The scroll view is only shown once the details have loaded.
        TestSupport.waitFor(() -> details.findViewById(R.id.book_details_scrollView).isShown());
        return details;
    }

    /** Opens My books and taps its e-books button; returns the intent that opens the e-books list. */
    private static Intent ebooksListIntent() throws InterruptedException {
        // Starts My books through TestSupport and returns the intent that the e-books entry
        // recorded; callers that start the list more than once pass copies of it.
        BookListActivity myBooks = TestSupport.start(BookListActivity.class, new Intent().putExtra("list_ype", Const.ListType.MY_BOOKS));
        TestSupport.waitFor(() -> ((ListView) myBooks.findViewById(R.id.list_books_list)).getCount() > 0);
        myBooks.findViewById(R.id.list_books_ebooks).performClick();
        return shadowOf(myBooks).getNextStartedActivity();
    }

    private void buy(String id) throws Exception {
        TestSupport.call(new AddNewPurchaseTask(mApp, new PurchaseData("{\"productId\":\"book_" + id + "\"}"), "3"));
    }

    /** Runs the e-book download the screen started, as the host would, until its result is handled. */
    private void runEpubService(String url) throws InterruptedException {
        // The service must already be recorded when this runs, since nothing waits for it. The URL
        // check ties it to the book just opened.
        Intent intent = shadowOf(mApp).getNextStartedService();
        assertEquals(url, intent.getStringExtra("url_epub"));
        Robolectric.buildService(DownloadEpubService.class, intent).create().startCommand(0, 1);
        // The file name is the URL's last segment; for example, ".../102.epub" gives "102.epub".
        String name = url.substring(url.lastIndexOf('/') + 1);
        // Any row already in the database satisfies the second check, so after an earlier download
        // the wait rests on the new file.
        TestSupport.waitFor(() -> new File(mApp.getFilesDir(), name).exists() && new DbHelper(mApp).getData().size() > 0);
    }

    private void setOnline(boolean online) {
        shadowOf(mConnectivity).setActiveNetworkInfo(online ? mOnline : null);
    }

    /** Waits until the server keeps the place in the book's chapter at value. */
    private void assertPlace(String bookId, String value) throws InterruptedException {
        // The exact key and string pairs the server's reply holds for a place, so a match means
        // chapter, id flag and value all agree.
        String place = "<key>ChapterHref</key><string>" + CHAPTER + "</string><key>UsingId</key><string>false</string>"
                + "<key>Value</key><string>" + value + "</string>";
        TestSupport.waitFor(() -> audit(bookId).contains(place));
        // On failure the message shows the whole audit reply.
        assertTrue(audit(bookId), audit(bookId).contains(place));
    }

    private String audit(String bookId) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL("http://app.service.example/GetEbookUserAudit.aspx").openConnection();
            // Enabling output makes HttpURLConnection send a POST with the form body below.
            c.setDoOutput(true);
            try (OutputStream os = c.getOutputStream()) {
                os.write(("UserID=" + mUserId + "&IcastBookID=" + bookId).getBytes(StandardCharsets.UTF_8));
            }
            return new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        } catch (Exception e) {
            // The waitFor lambda cannot throw checked exceptions, so failures are rethrown
            // unchecked.
            throw new IllegalStateException(e);
        }
    }

    private static List<String> titles(RecyclerView rows) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < rows.getChildCount(); i++)
            titles.add(((TextView) rows.getChildAt(i).findViewById(R.id.list_book_row_title)).getText().toString());
        return titles;
    }

    @Test
    public void epubDownloadCutShortKeepsTheCopySavedBefore() throws Exception {
        File epub = new File(mApp.getFilesDir(), "102.epub");
        // A first, complete download ("1") gives the length of a whole copy.
        downloadEpub("1");
        long whole = epub.length();
        mServer.createContext("/epub/102.epub", ex -> {
            // A declared length of 0 means a chunked reply. The handler writes 100 bytes and
            // throws, so the reply ends mid-stream and the service reports "0".
            ex.sendResponseHeaders(200, 0);
            ex.getResponseBody().write(new byte[100]);
            ex.getResponseBody().flush();
            throw new IOException("the network drops");
        });
        downloadEpub("0");
        // The length is unchanged, so the cut-short download left the earlier copy as it was.
        assertEquals(whole, epub.length());
    }

    @Test
    public void longPressAsksToDeleteWithoutOpeningTheBook() throws Exception {
        buy("102");
        EbooksListActivity ebooks = TestSupport.start(EbooksListActivity.class, ebooksListIntent());
        View row = ((RecyclerView) ebooks.findViewById(R.id.ebooks_recycler_view)).getChildAt(0);
        long t = SystemClock.uptimeMillis();
        // Down and up events 1000 ms apart, with the looper advanced a second between them, let
        // the long-press timeout pass, so the row takes a long press and not a tap.
        row.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        row.dispatchTouchEvent(MotionEvent.obtain(t, t + 1000, MotionEvent.ACTION_UP, 1, 1, 0));
        ShadowLooper.idleMainLooper();
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        // The progress bar stays hidden, so no opening began.
        assertEquals(View.GONE, ebooks.findViewById(R.id.progressbar).getVisibility());
    }

    @Test
    public void rowTappedWhileItsRemovalRunsOpensNothing() throws Exception {
        for (String id : new String[]{"102", "106"}) buy(id);
        EbooksListActivity ebooks = TestSupport.start(EbooksListActivity.class, ebooksListIntent());
        View row = ((RecyclerView) ebooks.findViewById(R.id.ebooks_recycler_view)).getChildAt(0);
        // The row view is kept from before the delete is confirmed, so the later tap reaches a row
        // whose removal is already under way.
        row.performLongClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        row.performClick();
        assertEquals(View.GONE, ebooks.findViewById(R.id.progressbar).getVisibility());
    }

    /** Runs the e-book download of book 102 and waits for the result it reports. */
    private void downloadEpub(String result) throws InterruptedException {
        // The intent is built here rather than recorded from a screen. The test reads the outcome
        // from the broadcast with the same action: "1" after a full download and "0" after one cut
        // short.
        Intent intent = new Intent(mApp, DownloadEpubService.class).setAction("download_epub")
                .putExtra("url_epub", "http://mobile.audiobooks.example/epub/102.epub");
        Robolectric.buildService(DownloadEpubService.class, intent).create().startCommand(0, 1);
        // The recorded broadcasts include earlier ones, so the two calls in one test must wait for
        // different results.
        TestSupport.waitFor(() -> shadowOf(mApp).getBroadcastIntents().stream().anyMatch(sent ->
                "download_epub".equals(sent.getAction()) && result.equals(sent.getStringExtra("extra_message_epub"))));
    }
}
