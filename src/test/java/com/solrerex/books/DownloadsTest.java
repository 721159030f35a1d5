/*
 * Exercises the chapter download flow for book 101, from the details screen through
 * DownloadService to files on disk, under Robolectric with a local HTTP server. setUp logs in,
 * buys 101 and registers a receiver that appends each DOWNLOAD_STATE value to mStates. Tests
 * assert on that sequence and wait for 5 after a full download, 4 after a stop and 3 after a
 * failure. Robolectric only records a started service, so runService takes the recorded intent and
 * creates the service by hand. Some tests replace the handler for the second chapter so its body
 * stalls, comes short or completes. They also switch the active network between Wi-Fi and none.
 */
package com.solrerex.books;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.widget.Button;
import android.widget.ListView;

import com.solrerex.books.models.Book;
import com.solrerex.books.models.OfflineBook;
import com.solrerex.books.models.PurchaseData;
import com.solrerex.books.network.AddNewPurchaseTask;
import com.solrerex.books.services.DownloadService;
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
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The chapter download jobs of issue 8: the details screen's download button, DownloadService
 * writing the chapters of book 101 (bought by the user) under Books/101/, its state broadcasts and
 * notifications, stop and continue, a failing file, delete, and the downloaded book found offline.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadsTest {
    /**
     * Chapter files are saved under the book folder by their ids: 1011, 1012 and 1013, so this
     * path serves the second of the three.
     */
    private static final String CHAPTER_2 = "/audio/1012.wav";
    /**
     * With this network set, the download button starts the service directly. The first test
     * leaves the default network and gets the mobile-data warning instead.
     */
    private static final NetworkInfo WIFI = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
            ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);

    private HttpServer mServer;
    private Application mApp;
    private ConnectivityManager mConnectivity;
    /**
     * Filled by the receiver below on the main thread and polled by the waits, so a test sees
     * every state in the order it was broadcast.
     */
    private final List<Integer> mStates = new ArrayList<>();
    /**
     * Counts requests for chapter 2 across retries; it is atomic because the server's threads
     * increment it while the test thread reads it.
     */
    private final AtomicInteger mChapter2Requests = new AtomicInteger();

    @Before
    public void setUp() throws Exception {
        mServer = TestSupport.startServer();
        mApp = RuntimeEnvironment.getApplication();
        mConnectivity = (ConnectivityManager) mApp.getSystemService(Context.CONNECTIVITY_SERVICE);
        TestSupport.logIn("listener@mail.example", "secret1");
        TestSupport.call(new AddNewPurchaseTask(mApp, new PurchaseData("{\"productId\":\"book_101\"}"), "3"));
        // Registered on the application, so it hears state broadcasts whichever screen is open; -1
        // would mark a broadcast without the extra.
        mApp.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                mStates.add(intent.getIntExtra("download_state", -1));
            }
        }, new IntentFilter("com.solrerex.books.DOWNLOAD_STATE"), Context.RECEIVER_NOT_EXPORTED);
    }

    @After
    public void tearDown() {
        mServer.stop(0);
    }

    @Test
    public void downloadOnMobileDataThenFindOfflineAndDelete() throws Exception {
        BookDetailsActivity details = openDetails();
        Button button = details.findViewById(R.id.book_details_button_buy_book);
        // Book 101 is bought but not yet saved, so the button offers a download.
        assertEquals(mApp.getString(R.string.book_details_btn_download_book), button.getText().toString());
        button.performClick();
        TestSupport.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(mApp.getString(R.string.dialog_dl_3g_alert), shadowOf(warning).getMessage().toString());
        // Confirming the mobile-data warning is what makes the screen start DownloadService, which
        // runService then picks up.
        warning.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        DownloadService service = runService().get();
        // The service runs in the foreground with the book's title as its notification title.
        assertEquals("הבית ברחוב האגס", title(shadowOf(service).getLastForegroundNotification()));
        TestSupport.waitFor(() -> mStates.contains(5));
        // preparing, downloading, each chapter started and done, complete
        assertEquals(List.of(1, 2, 8, 7, 8, 7, 8, 7, 5), mStates);
        assertTrue(ShadowToast.showedToast(mApp.getString(R.string.dl_started_toast)));
        assertEquals(mApp.getString(R.string.book_details_btn_delete_book), button.getText().toString());
        // The three chapter files plus "data", the saved book record that the offline list and
        // playback read.
        assertEquals(Set.of("1011", "1012", "1013", "data"), Set.of(bookFolder().list()));
        assertEquals(mApp.getString(R.string.dl_noti_finished_title), notificationTitle());

        // Without a network, the new My books screen can only find 101 through the files just
        // written.
        setNetwork(null);
        BookListActivity offline = TestSupport.start(BookListActivity.class, new Intent().putExtra("list_ype", Const.ListType.MY_BOOKS));
        ListView books = offline.findViewById(R.id.list_books_list);
        assertEquals(1, books.getCount());
        assertEquals("101", ((Book) books.getItemAtPosition(0)).mProductId);
        // Chapter 1013 was written to disk, so the details screen can play it without a network.
        assertTrue(details.checkIfCanPlay("1013"));

        // The same button now deletes. After the confirmation, the main looper is idled so the
        // deletion and the button's reset run before the checks.
        button.performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(bookFolder().exists());
        assertEquals(mApp.getString(R.string.book_details_btn_download_book), button.getText().toString());
    }

    @Test
    public void stopThenContinue() throws Exception {
        CountDownLatch stopped = new CountDownLatch(1);
        // The first request blocks on the latch until the test has pressed stop, so chapter 2 is
        // in flight when the stop arrives; any later request gets the whole file at once.
        serveChapter2(ex -> {
            if (mChapter2Requests.incrementAndGet() == 1) stopped.await();
            byte[] wav = Files.readAllBytes(Paths.get("stubs/server/data/audio/b.wav"));
            ex.sendResponseHeaders(200, wav.length);
            ex.getResponseBody().write(wav);
        });
        setNetwork(WIFI);
        BookDetailsActivity details = openDetails();
        Button button = details.findViewById(R.id.book_details_button_buy_book);
        button.performClick();
        ServiceController<DownloadService> service = runService();
        // State 2 plus the first chapter-2 request means the download is under way and blocked, so
        // the button shows stop.
        TestSupport.waitFor(() -> mChapter2Requests.get() == 1 && mStates.contains(2));
        assertEquals(mApp.getString(R.string.book_details_btn_stop_download_book), button.getText().toString());
        button.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The stop click is handled first; only then is the blocked response let through, so the
        // service sees the stop before it can finish the chapter.
        stopped.countDown();
        TestSupport.waitFor(() -> mStates.contains(4));
        assertEquals(mApp.getString(R.string.book_details_btn_continue_download_book), button.getText().toString());
        // The chapter cut off by the stop is not kept; only the finished 1011 and the data file
        // remain.
        assertEquals(Set.of("1011", "data"), Set.of(bookFolder().list()));
        TestSupport.waitFor(() -> shadowOf(service.get()).isStoppedBySelf());
        service.destroy(); // the host ends a service that stopped itself

        // Continue starts a new service, which completes the book and leaves the same three
        // chapters as a full download.
        button.performClick();
        runService();
        TestSupport.waitFor(() -> mStates.contains(5));
        assertEquals(mApp.getString(R.string.book_details_btn_delete_book), button.getText().toString());
        assertEquals(Set.of("1011", "1012", "1013", "data"), Set.of(bookFolder().list()));
    }

    @Test
    public void failingFileIsRetriedThenFails() throws Exception {
        serveChapter2(ex -> {
            mChapter2Requests.incrementAndGet();
            // Each response declares 444 bytes but sends 100, so chapter 2 never arrives whole.
            ex.sendResponseHeaders(200, 444);
            ex.getResponseBody().write(new byte[100]);
        });
        setNetwork(WIFI);
        BookDetailsActivity details = openDetails();
        Button button = details.findViewById(R.id.book_details_button_buy_book);
        button.performClick();
        runService();
        // three retries, three seconds apart
        for (int i = 0; i < 3 && !mStates.contains(3); i++) TestSupport.waitFor(() -> mStates.contains(3));
        // Four requests: the first attempt and three retries.
        assertEquals(4, mChapter2Requests.get());
        assertEquals(mApp.getString(R.string.book_details_btn_continue_download_book), button.getText().toString());
        // The failed chapter is not kept and 1013 is never written.
        assertEquals(Set.of("1011", "data"), Set.of(bookFolder().list()));
        assertEquals(mApp.getString(R.string.dl_noti_not_finished_title), notificationTitle());
    }

    @Test
    public void fileWholeOnTheLastRetryIsKept() throws Exception {
        serveChapter2(ex -> {
            ex.sendResponseHeaders(200, 444);
            // Requests 1 to 3 get 100 of the 444 declared bytes, and request 4 gets all 444, so
            // the last retry succeeds and the download reaches state 5.
            ex.getResponseBody().write(new byte[mChapter2Requests.incrementAndGet() == 4 ? 444 : 100]);
        });
        setNetwork(WIFI);
        BookDetailsActivity details = openDetails();
        details.findViewById(R.id.book_details_button_buy_book).performClick();
        runService();
        for (int i = 0; i < 3 && !mStates.contains(5); i++) TestSupport.waitFor(() -> mStates.contains(5));
        assertEquals(4, mChapter2Requests.get());
        // A length of 444 shows the file kept is the whole one from the last retry.
        assertEquals(444, new File(bookFolder(), "1012").length());
    }

    private BookDetailsActivity openDetails() throws InterruptedException {
        BookDetailsActivity details = TestSupport.start(BookDetailsActivity.class, new Intent().putExtra("book_id", "101"));
        // The button is only shown once the details have loaded, so clicks before that would miss
        // it.
        TestSupport.waitFor(() -> details.findViewById(R.id.book_details_button_buy_book).isShown());
        return details;
    }

    /** Runs the download the screen started, as the host would. */
    private ServiceController<DownloadService> runService() throws InterruptedException {
        // The screen may start the service after asynchronous work, so the test peeks until an
        // intent is recorded. getNextStartedService then consumes it, so the next call finds the
        // next intent.
        TestSupport.waitFor(() -> shadowOf(mApp).peekNextStartedService() != null);
        Intent intent = shadowOf(mApp).getNextStartedService();
        assertEquals(DownloadService.class.getName(), intent.getComponent().getClassName());
        // Flags 0 and start id 1 stand for a single fresh start.
        return Robolectric.buildService(DownloadService.class, intent).create().startCommand(0, 1);
    }

    private interface Handler {
        void handle(com.sun.net.httpserver.HttpExchange ex) throws Exception;
    }

    /** Serves the second chapter's file in the test's own way. */
    private void serveChapter2(Handler handler) {
        // An HttpServer context matches by longest prefix, so this exact path takes the second
        // chapter over any broader context that serves the other files.
        mServer.createContext(CHAPTER_2, ex -> {
            try {
                handler.handle(ex);
                ex.close();
            } catch (Exception e) {
                // a short body ends in "insufficient bytes written"; the connection is closed
            }
        });
    }

    private void setNetwork(NetworkInfo info) {
        shadowOf(mConnectivity).setActiveNetworkInfo(info);
    }

    private File bookFolder() {
        return new File(OfflineUtils.getBooksFolder(mApp), "101");
    }

    private String notificationTitle() {
        NotificationManager nm = (NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE);
        // Id 10 is the notification id that these tests read for the finished and not-finished
        // results.
        return title(shadowOf(nm).getNotification(10));
    }

    private static String title(Notification notification) {
        return notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString();
    }

    @Test
    public void notificationsOpenTheBookDownloadedLast() throws Exception {
        // Book 104 is bought too, so the loop can download 101 and then 104 in turn.
        TestSupport.call(new AddNewPurchaseTask(mApp, new PurchaseData("{\"productId\":\"book_104\"}"), "3"));
        setNetwork(WIFI);
        for (String id : new String[]{"101", "104"}) {
            BookDetailsActivity details = TestSupport.start(BookDetailsActivity.class, new Intent().putExtra("book_id", id));
            TestSupport.waitFor(() -> details.findViewById(R.id.book_details_button_buy_book).isShown());
            details.findViewById(R.id.book_details_button_buy_book).performClick();
            ServiceController<DownloadService> service = runService();
            Notification progress = shadowOf(service.get()).getLastForegroundNotification();
            // The progress notification opens the details of the book being downloaded, by
            // "book_id".
            assertEquals(id, shadowOf(progress.contentIntent).getSavedIntent().getStringExtra("book_id"));
            // Each pass waits for completion and the service's own stop, then clears mStates so
            // the next pass waits for a fresh 5, and destroys the service as the host would.
            TestSupport.waitFor(() -> mStates.contains(5) && shadowOf(service.get()).isStoppedBySelf());
            mStates.clear();
            service.destroy();
        }
        NotificationManager nm = (NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE);
        // After both downloads, notification 10 carries the later book, 104, as an OfflineBook in
        // the "book" extra.
        Intent finished = shadowOf(shadowOf(nm).getNotification(10).contentIntent).getSavedIntent();
        assertEquals("104", ((OfflineBook) finished.getSerializableExtra("book")).mProductId);
    }
}
