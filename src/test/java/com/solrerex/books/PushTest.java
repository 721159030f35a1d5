/*
 * Checks the app's push handling and offline listen counters under Robolectric, against a local
 * HTTP server started before each test and stopped after it. Push messages are handed straight to
 * MyFirebaseMessagingService.onMessageReceived. tap sends the posted notification's content intent
 * and runs SplashActivity with it, then MainActivity when the splash hands on an intent with a
 * component, and returns the screen finally started. Other tests cover preference switches that
 * silence pushes, a push token kept until the server takes it, and listen counters stored offline
 * and sent when a connectivity broadcast finds a network. Shared helpers come from TestSupport.
 */
package com.solrerex.books;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.RemoteMessage;
import com.solrerex.books.models.Book;
import com.solrerex.books.models.Bookmark;
import com.solrerex.books.models.Chapter;
import com.solrerex.books.models.Login;
import com.solrerex.books.models.OfflineBook;
import com.solrerex.books.models.PurchaseData;
import com.solrerex.books.network.AddNewPurchaseTask;
import com.solrerex.books.network.GetBookInfoTask;
import com.solrerex.books.network.GetChapterInfoTask;
import com.solrerex.books.network.GetLastPlaceinBookTask;
import com.solrerex.books.network.UserLoginTask;
import com.solrerex.books.player.PlayerService;
import com.solrerex.books.utils.BooksApp;
import com.solrerex.books.utils.Const;
import com.solrerex.books.utils.OfflineUtils;
import com.solrerex.books.utils.PrefsUtils;
import com.solrerex.firebase.MyFirebaseMessagingService;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.FutureTask;
import java.util.stream.Collectors;

import static com.solrerex.books.TestSupport.call;
import static com.solrerex.books.TestSupport.logIn;
import static com.solrerex.books.TestSupport.start;
import static com.solrerex.books.TestSupport.startServer;
import static com.solrerex.books.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Issue 9: push messages handed to the messaging service as the device would, the push token sent
 * to the backend stand-in, and listen counters kept offline and sent when the network is back.
 */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

    private HttpServer mServer;
    private Application mApp;

    @Before
    public void setUp() throws Exception {
        mServer = startServer();
        mApp = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        mServer.stop(0);
    }

    @Test
    public void pushOpensItsScreenThroughSplash() throws Exception {
        MyFirebaseMessagingService service = Robolectric.setupService(MyFirebaseMessagingService.class);
        NotificationManager manager = (NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE);
        new PrefsUtils(mApp).setShowAppTutorial(false);
        // A message with no click_action posts nothing.
        service.onMessageReceived(new RemoteMessage(Map.of("title", "חדש", "body", "ספר חדש בחנות")));
        assertTrue(shadowOf(manager).getAllNotifications().isEmpty());

        // Robolectric merges the extras of an updated PendingIntent where Android replaces them,
        // so the routes go from the last the splash checks to the first.
        assertEquals(BuyManuiActivity.class.getName(), tap(service, "SubscriptionEnd", null).getComponent().getClassName());
        // A version update opens the store page of the app's own package through an implicit
        // intent, which has no component.
        assertEquals("market://details?id=com.solrerex.books", tap(service, "VersionUpdate", null).getDataString());

        // The number after the dot becomes the book_id extra.
        Intent details = tap(service, "NewBook.104", null);
        assertEquals(BookDetailsActivity.class.getName(), details.getComponent().getClassName());
        assertEquals("104", details.getStringExtra("book_id"));

        // The number after the dot becomes genre_id and the list opens as a GENRE list; the
        // message's data field is also filled.
        Intent list = tap(service, "Category.2", "רומן");
        assertEquals(BookListActivity.class.getName(), list.getComponent().getClassName());
        assertEquals(Const.ListType.GENRE, list.getSerializableExtra("list_ype"));
        assertEquals("2", list.getStringExtra("genre_id"));

        // For Link, the data field is the address opened.
        assertEquals("http://books.example/news", tap(service, "Link", "http://books.example/news").getDataString());
    }

    @Test
    public void preferenceTogglesSilenceTheirPushes() throws Exception {
        MyFirebaseMessagingService service = Robolectric.setupService(MyFirebaseMessagingService.class);
        PreferencesActivity prefs = start(PreferencesActivity.class, new Intent());
        // The switches are found by id, but each click goes to the switch's parent row, the view
        // that toggles the setting.
        View newBooks = (View) prefs.findViewById(R.id.preferences_new_book_notification).getParent();
        View general = (View) prefs.findViewById(R.id.preferences_general_notification).getParent();
        newBooks.performClick();
        // New-book pushes are now silent, while general ones still post.
        assertEquals(List.of(false, true), posted(service, "NewBook.104", "General"));
        newBooks.performClick();
        general.performClick();
        // Turning new-book pushes back on and general ones off flips both results.
        assertEquals(List.of(true, false), posted(service, "NewBook.104", "General"));
    }

    /** For each action in turn, whether its push posts a notification. */
    private List<Boolean> posted(MyFirebaseMessagingService service, String... actions) {
        NotificationManager manager = (NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE);
        List<Boolean> posted = new ArrayList<>();
        for (String action : actions) {
            // Cleared before each message, so each entry reflects only that message's
            // notification.
            manager.cancelAll();
            service.onMessageReceived(new RemoteMessage(Map.of("click_action", action, "title", "חדש", "body", "הודעה")));
            posted.add(!shadowOf(manager).getAllNotifications().isEmpty());
        }
        return posted;
    }

    /** Posts the message, taps its notification, and returns what the app opens after Splash. */
    private Intent tap(MyFirebaseMessagingService service, String action, String data) throws Exception {
        // A mutable copy, since Map.of is immutable and data is added only for some routes.
        Map<String, String> message = new HashMap<>(Map.of("click_action", action, "title", "חדש", "body", "הודעה"));
        if (data != null) {
            message.put("data", data);
        }
        service.onMessageReceived(new RemoteMessage(message));
        NotificationManager manager = (NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification is read at id 0, where each push here is expected to land.
        Notification notification = shadowOf(manager).getNotification(0);
        // Every push notification must be on the BookPlayer channel.
        assertEquals("BookPlayer", notification.getChannelId());
        notification.contentIntent.send();
        // Delivers the content intent, so its start is recorded on the application's shadow.
        shadowOf(Looper.getMainLooper()).idle();
        Intent tapped = shadowOf(mApp).getNextStartedActivity();
        // Every route first opens SplashActivity.
        assertEquals(SplashActivity.class.getName(), tapped.getComponent().getClassName());
        Intent next = nextStarted(Robolectric.buildActivity(SplashActivity.class, tapped).setup().get());
        // A link opens from the splash itself; the other routes from the screen it opens.
        return next.getComponent() == null ? next : nextStarted(start(MainActivity.class, next));
    }

    private static Intent nextStarted(Activity screen) throws InterruptedException {
        Intent[] next = new Intent[1];
        // Waits until the screen records a start; returns null if none comes within waitFor's
        // limit.
        waitFor(() -> (next[0] = shadowOf(screen).getNextStartedActivity()) != null);
        return next[0];
    }

    @Test
    public void tokenStaysUnsentUntilTheServerAnswers() throws Exception {
        PrefsUtils prefs = new PrefsUtils(mApp);
        Robolectric.setupService(MyFirebaseMessagingService.class).onNewToken("fresh-token");
        // onNewToken stores the token in preferences at once.
        assertEquals("fresh-token", prefs.getFirebasePushToken());

        // Storing the login registers the token once the main looper runs; no server answers it then.
        Login login = new Login();
        login.mEmail = "push@example.com";
        login.mPassword = "secret1";
        // A real login against the server, made before the port change so that it succeeds.
        login = (Login) call(new UserLoginTask(mApp, prefs, login, true));
        String port = System.getProperty("http.proxyPort");
        // Requests routed through the http.proxyPort system property now go to port 1, where they
        // cannot succeed; the old value is kept to restore.
        System.setProperty("http.proxyPort", "1");
        prefs.setLogin(login);
        prefs.setIsLogged();
        shadowOf(Looper.getMainLooper()).idle();
        // AsyncTask.SERIAL_EXECUTOR runs tasks one at a time in order, so once this empty task is
        // done, every task queued before it has finished.
        FutureTask<Void> tried = new FutureTask<>(() -> null);
        AsyncTask.SERIAL_EXECUTOR.execute(tried);
        waitFor(tried::isDone);
        // After the failed attempt, neither the stored sent token nor the app-wide flag is set.
        assertNull(prefs.getSentFirebaseToken());
        assertFalse(BooksApp.getInstance().tokenSent);

        System.setProperty("http.proxyPort", port);
        // Opening the shop screen after the port is restored triggers another attempt, which
        // reaches the server.
        start(ShopMainActivity.class, new Intent());
        waitFor(() -> prefs.getSentFirebaseToken() != null);
        // The sent token is the one from FirebaseInstanceId, not the string passed to onNewToken
        // above.
        String token = FirebaseInstanceId.getInstance().getInstanceId().getResult().getToken();
        assertEquals(token, prefs.getSentFirebaseToken());
        assertTrue(BooksApp.getInstance().tokenSent);
        List<String> logged = ShadowLog.getLogsForTag("FirebaseMessaging").stream().map(l -> l.msg).collect(Collectors.toList());
        // Exactly these two topic subscriptions are logged under the tag, in this order.
        assertEquals(List.of("subscribed to ALL", "subscribed to ANDROID"), logged);
    }

    @Test
    public void offlineListeningIsCountedWhenTheNetworkIsBack() throws Exception {
        Login login = logIn("listener@example.com", "secret1");
        call(new AddNewPurchaseTask(mApp, new PurchaseData("{\"productId\":\"book_101\"}"), "3"));
        OfflineBook book = new OfflineBook((Book) call(new GetBookInfoTask(login.mUserId, "101")));
        // Only chapter 1011 is stored in the book and on disk; 1012 is left to be looked up.
        book.addChapterToMap((Chapter) call(new GetChapterInfoTask(mApp, "1011")));
        File chapter = new File(OfflineUtils.getBooksFolder(mApp), "101/1011");
        chapter.getParentFile().mkdirs();
        Files.copy(Paths.get("stubs/server/data/audio/a.wav"), chapter.toPath(), StandardCopyOption.REPLACE_EXISTING);
        OfflineUtils.saveToFile(book, true);
        ConnectivityManager connectivity = (ConnectivityManager) mApp.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The current network is saved so it can be restored after the offline phase.
        NetworkInfo wifi = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);

        // Every chapter reports 1,200,000 ms, so 90,000 ms is well inside 1011.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(20 * 60 * 1000, 100));
        ServiceController<PlayerService> player = Robolectric.buildService(PlayerService.class).create();
        TestSupport.playerSession(player.get());
        player.get().setPlayingBook(book);
        // Starts 1011 at 90,000 ms with no network, so the place can only be kept locally.
        player.get().playChapter("1011", 90000);
        // Played, and the next chapter (not downloaded) looked up: that lookup reads the book's file.
        waitFor(() -> "1012".equals(player.get().getMP2ChapterId()) && player.get().getMP2State() == 0);
        player.destroy();
        PrefsUtils prefs = new PrefsUtils(mApp);
        // Book 101's id is queued in preferences, to be sent once online.
        assertEquals(Set.of("101"), prefs.getBookmarksSyncIds());

        // A connectivity broadcast while still offline must leave the queue as it is.
        mApp.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Set.of("101"), prefs.getBookmarksSyncIds());

        shadowOf(connectivity).setActiveNetworkInfo(wifi);
        mApp.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // With the network back, the queue empties once the place is sent, and the wait polls for
        // that.
        waitFor(() -> prefs.getBookmarksSyncIds().isEmpty());
        Bookmark place = (Bookmark) call(new GetLastPlaceinBookTask(mApp, "101"));
        assertEquals("1011", place.chapterId);
        // At least 90,000 ms, the offline start, since playback may have moved on.
        assertTrue(place.timeSpan >= 90000);
    }
}
