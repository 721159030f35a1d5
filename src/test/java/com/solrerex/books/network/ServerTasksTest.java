/*
 * Drives the app's network tasks end to end against StubServer. The server is started once for the
 * whole class on a free loopback port and reached through the JDK proxy properties, so its users,
 * tokens and lists build up across tests. Each test therefore registers a new user with an e-mail
 * made unique by System.nanoTime and relies on nothing an earlier test left. Every task goes
 * through call, which blocks the test thread while still pumping the main looper. Tests that need
 * a signed-in user store the registered login in PrefsUtils first, and the stale-token test shows
 * the tasks take their token from there.
 */
package com.solrerex.books.network;

import android.content.Context;
import android.os.Looper;

import com.solrerex.books.models.Book;
import com.solrerex.books.models.BookList;
import com.solrerex.books.models.Login;
import com.solrerex.books.models.PurchaseData;
import com.solrerex.books.utils.PrefsUtils;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The app's own network tasks against the backend stand-in, reached through the JVM proxy setting.
 */
@RunWith(RobolectricTestRunner.class)
public class ServerTasksTest {

    @BeforeClass
    public static void startServer() throws Exception {
        // Port 0 picks a free port. The server is never stopped here, so it lives for the rest of
        // the JVM.
        int port = StubServer.start(0).getAddress().getPort();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(port));
    }

    @Test
    public void createUserThenLogIn() throws Exception {
        Login created = register("secret1");
        assertEquals(1, created.isSuccess);
        Login login = logIn(created.mEmail, "secret1");
        assertEquals(1, login.isSuccess);
        assertEquals(created.mUserId, login.mUserId);
        // tokenTimeOut is an absolute time in milliseconds, so a fresh login must expire in the
        // future.
        assertTrue(login.tokenTimeOut > System.currentTimeMillis());
    }

    @Test
    public void wrongPassword() throws Exception {
        Login created = register("secret1");
        Login login = logIn(created.mEmail, "wrong-pass");
        assertEquals(0, login.isSuccess);
        // A failed login gives isSuccess 0, and the server's description reaches mDesc unchanged.
        assertEquals("מייל או סיסמא שגויים", login.mDesc);
    }

    @Test
    public void search() throws Exception {
        final Context context = RuntimeEnvironment.getApplication();
        // Expects exactly books 102 and 104, in that order, so the test depends on the catalogue
        // data and on the order the list reply comes back in.
        BookList found = call(() -> (BookList) new SearchTask(context, 0, "יואב ברק").getResult(context));
        assertTrue(found.mIsSuccess);
        assertEquals(List.of("102", "104"), ids(found));
    }

    @Test
    public void addFavoriteThenReadFavorites() throws Exception {
        final Context context = signIn();
        // Here false adds the book, as the favourites read right after shows.
        assertTrue(call(() -> new AddDeleteUserFavoriteTask(context, "104", false).getResult(context)).mIsSuccess);
        BookList favorites = call(() -> (BookList) new GetUserFavoritesTask(context, "1", "0").getResult(context));
        assertEquals(List.of("104"), ids(favorites));
        // The favourites reply marks each book as being in the wish list, and the parser carries
        // that into mIsInWishList.
        assertTrue(favorites.mBooksList.get(0).mIsInWishList);
    }

    @Test
    public void buyBookThenSeeItInLibrary() throws Exception {
        final Context context = signIn();
        // book_102 must be the store product id that the server maps to book 102, since the
        // library read below expects 102.
        final PurchaseData purchase = new PurchaseData(
                "{\"orderId\":\"GPA.1\",\"productId\":\"book_102\",\"purchaseToken\":\"tok\"}");
        assertTrue(call(() -> new AddNewPurchaseTask(context, purchase, "3").getResult(context)).mIsSuccess);
        BookList library = call(() -> (BookList) new GetUserLibraryTask(context, "1", "0").getResult(context));
        assertEquals(List.of("102"), ids(library));
        assertTrue(library.mBooksList.get(0).isBought());
    }

    @Test
    public void staleTokenLogsInAgain() throws Exception {
        final Context context = signIn();
        PrefsUtils prefs = new PrefsUtils(context);
        // Puts book 101 in the library first, so there is something to read back after the new
        // login.
        assertTrue(call(() -> new AddDeleteUserLibraryTask(context, "101", false).getResult(context)).mIsSuccess);
        Login stale = prefs.getLogin();
        // Only the stored token changes. The server then rejects it, and the library read is
        // expected to succeed anyway after logging in again, leaving a new token in the
        // preferences.
        stale.mToken = "stale-token";
        prefs.setLogin(stale);
        BookList library = call(() -> (BookList) new GetUserLibraryTask(context, "1", "0").getResult(context));
        assertTrue(library.mIsSuccess);
        assertEquals(List.of("101"), ids(library));
        assertNotEquals("stale-token", prefs.getToken());
    }

    private static Login register(String pass) throws Exception {
        final Context context = RuntimeEnvironment.getApplication();
        final Login login = new Login();
        login.mDeviceUUID = "test-device";
        // The server keeps users for the whole run, and creating a user with an e-mail that
        // already exists under another password fails, so each call needs a new address.
        login.mEmail = "user" + System.nanoTime() + "@test.example";
        login.mPassword = pass;
        // true creates the account, while logIn passes false to sign in to an existing one.
        return call(() -> (Login) new UserLoginTask(context, new PrefsUtils(context), login, true).getResult(context));
    }

    private static Login logIn(String email, String pass) throws Exception {
        final Context context = RuntimeEnvironment.getApplication();
        final Login login = new Login();
        login.mDeviceUUID = "test-device";
        login.mEmail = email;
        login.mPassword = pass;
        return call(() -> (Login) new UserLoginTask(context, new PrefsUtils(context), login, false).getResult(context));
    }

    /** A new user, stored as the login screen stores it. */
    private static Context signIn() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        PrefsUtils prefs = new PrefsUtils(context);
        Login login = register("secret1");
        // A non-empty token proves registration succeeded before the login is stored.
        assertFalse(login.mToken.isEmpty());
        prefs.setLogin(login);
        prefs.setIsLogged();
        return context;
    }

    private static List<String> ids(BookList list) {
        List<String> ids = new ArrayList<>();
        // Collects the ProductID of each parsed book in reply order, so tests can compare whole
        // lists.
        for (Book book : list.mBooksList) ids.add(book.mProductId);
        return ids;
    }

    /** Runs a task off the main thread, as the screens do, while the main looper delivers Volley's replies. */
    private static <T> T call(Callable<T> work) throws Exception {
        // Worked flow: the callable runs on a new thread. The test thread polls isDone every 10 ms
        // and runs pending main-looper tasks on each pass, then get returns the value or throws
        // the worker's exception wrapped in ExecutionException. There is no timeout, so a task
        // that never finishes hangs the test.
        FutureTask<T> task = new FutureTask<>(work);
        new Thread(task).start();
        while (!task.isDone()) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return task.get();
    }
}
