package com.solrerex.books;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.MediaMetadata;
import android.media.session.MediaController;
import android.os.Looper;
import android.support.v4.media.session.MediaSessionCompat;

import com.solrerex.books.models.Login;
import com.solrerex.books.network.NetworkTask2;
import com.solrerex.books.network.UserLoginTask;
import com.solrerex.books.player.PlayerService;
import com.solrerex.books.utils.BooksApp;
import com.solrerex.books.utils.PrefsUtils;
import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import stubserver.StubServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Shared steps of the screen tests: the backend stand-in reached through the JVM proxy setting,
 * the main looper run while replies come back, and a user logged in as the login screen stores it.
 */
public final class TestSupport {

    private TestSupport() {
    }

    /** Starts the backend stand-in on a free port and points the app's requests at it. */
    public static HttpServer startServer() throws Exception {
        // Set for each test, because each server gets a new port; every plain HTTP request in this
        // JVM goes to it.
        HttpServer server = StubServer.start(0);
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
        return server;
    }

    /** Runs the clock and the main looper until done holds (10 s at most). */
    public static void waitFor(BooleanSupplier done) throws InterruptedException {
        // At most 200 rounds of 50 ms, about 10 s, and no failure when time runs out; done is
        // checked before each round, so no round runs if it already holds.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(50, TimeUnit.MILLISECONDS);
        }
        // Runs what the last round posted, even when done held from the start.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs a server call off the main thread, as the screens do, and returns its result. */
    public static Object call(NetworkTask2 task) throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Runs on its own thread, as the screens do, while the main looper keeps running so
        // anything the task posts is handled; get() rethrows a failure of the task wrapped in
        // ExecutionException.
        FutureTask<Object> future = new FutureTask<>(() -> task.getResult(context));
        new Thread(future).start();
        waitFor(future::isDone);
        return future.get();
    }

    /**
     * Registers the user (or logs in when it exists) and stores the login as FacebookActivity does;
     * storing it sends the push token, which is let finish as it would before the user goes on.
     */
    public static Login logIn(String email, String password) throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        PrefsUtils prefs = new PrefsUtils(context);
        Login login = new Login();
        login.mEmail = email;
        login.mPassword = password;
        login = (Login) call(new UserLoginTask(context, prefs, login, true));
        // Stored as the login screen stores it; a current timestamp keeps the login from counting
        // as expired.
        prefs.setLogin(login);
        prefs.setIsLogged();
        prefs.setRememberUser(true);
        prefs.setLoginTimeStamp(System.currentTimeMillis());
        // If the token is never sent, waitFor gives up after 10 s and the login is returned
        // anyway.
        waitFor(() -> BooksApp.getInstance().tokenSent);
        return login;
    }

    /**
     * The player's media session, whose controller is told what the session shows, as the
     * media session service a device has would know it.
     */
    public static MediaSessionCompat playerSession(PlayerService service) {
        // Private fields reached by name; renaming either one breaks this only at run time.
        Object helper = ReflectionHelpers.getField(service, "mNotificationHelper");
        MediaSessionCompat session = ReflectionHelpers.getField(helper, "mMediaSessionCompat");
        shadowOf((MediaController) session.getController().getMediaController()).setMetadata(
                new MediaMetadata.Builder().putString(MediaMetadata.METADATA_KEY_DISPLAY_TITLE, "").build());
        return session;
    }

    /** Starts a screen with the intent its caller gives, through its whole start-up. */
    public static <T extends Activity> T start(Class<T> type, Intent intent) {
        // setClass changes the caller's intent and replaces any component already set on it.
        intent.setClass(RuntimeEnvironment.getApplication(), type);
        return Robolectric.buildActivity(type, intent).setup().get();
    }
}
