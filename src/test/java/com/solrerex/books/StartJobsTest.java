package com.solrerex.books;

import static com.solrerex.books.TestSupport.call;
import static com.solrerex.books.TestSupport.logIn;
import static com.solrerex.books.TestSupport.startServer;
import static com.solrerex.books.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.solrerex.books.adapters.ShopGalleryRecycalerAdapter;
import com.solrerex.books.models.AccountManager;
import com.solrerex.books.models.Book;
import com.solrerex.books.models.Login;
import com.solrerex.books.models.OfflineBook;
import com.solrerex.books.models.PurchaseData;
import com.solrerex.books.models.SpecialSubscription;
import com.solrerex.books.network.AddNewPurchaseTask;
import com.solrerex.books.network.GetBookInfoTask;
import com.solrerex.books.utils.BooksApp;
import com.solrerex.books.utils.Const;
import com.solrerex.books.utils.OfflineUtils;
import com.solrerex.books.utils.PrefsUtils;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * The startup, home and shop jobs and the two dialog screens, from the app's start against the
 * backend stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class StartJobsTest {

    /**
     * Fixed credentials for logIn, which registers the user or logs in when the user already
     * exists.
     */
    private static final String EMAIL = "start@mail.example";
    private static final String PASS = "secret1";

    /**
     * Created fresh in each setUp and stopped in tearDown, so no test reuses another test's
     * server.
     */
    private HttpServer mServer;
    private Context mContext;
    private PrefsUtils mPrefs;
    /**
     * The intent started by the most recent splash() run. fromSplash builds its screen from it,
     * and some tests read its extras, until the next splash() call replaces it.
     */
    private Intent mLast;

    @Before
    public void setUp() throws Exception {
        // startServer also sets the JVM proxy properties to this server's port, so it must run
        // before any screen sends a request.
        mServer = startServer();
        mContext = RuntimeEnvironment.getApplication();
        mPrefs = new PrefsUtils(mContext);
    }

    @After
    public void tearDown() {
        // A delay of 0 stops the server without waiting for exchanges still in progress.
        mServer.stop(0);
    }

    @Test
    public void firstStartOpensMainWithTheOffer() throws Exception {
        assertEquals(MainActivity.class, splash());
        SpecialSubscription offer = BooksApp.getInstance().getSpecialSubscription();
        assertEquals("manui_special_offer", offer.getProductId());
        assertTrue(offer.isEligible());
    }

    @Test
    public void rememberedLoginRefreshesAndOpensShop() throws Exception {
        // The password holds +, & and a space, which form encoding treats specially. The
        // remembered login then has to pass the splash's refresh with it.
        Login login = logIn(EMAIL, "a+b&c d");
        assertEquals(ShopMainActivity.class, splash());
        // The refresh reply can arrive after the splash has already moved on, so the stored token
        // is polled until it differs from the first one.
        waitFor(() -> !login.mToken.equals(mPrefs.getToken()));
        assertNotEquals(login.mToken, mPrefs.getToken());
        assertTrue(mPrefs.isLogged());
    }

    @Test
    public void expiredLoginIsCleared() throws Exception {
        logIn(EMAIL, PASS);
        // 31 * 24 * 3600 = 2,678,400 as an int, and multiplying by 1000L gives 2,678,400,000 as a
        // long. Done in int, the product would pass Integer.MAX_VALUE (2,147,483,647) and wrap.
        mPrefs.setLoginTimeStamp(System.currentTimeMillis() - 31 * 24 * 3600 * 1000L);
        assertEquals(MainActivity.class, splash());
        assertFalse(mPrefs.isLogged());
        assertEquals("1", mPrefs.getUserId());
    }

    @Test
    public void playingBookResumesPlayerOrEbookDetails() throws Exception {
        Login login = logIn(EMAIL, PASS);
        // call runs GetBookInfoTask off the main thread. Its Book for id 103 is wrapped so it can
        // be stored as the playing book.
        OfflineBook book = new OfflineBook((Book) call(new GetBookInfoTask(login.mUserId, "103")));
        BooksApp.getInstance().setPlayingBook(book);
        mPrefs.setPlayingBookExists(true);
        // A playing book, together with PlayerActivity as the last top screen, is what leads the
        // splash to resume the player.
        mPrefs.setActivityOnTop("PlayerActivity");

        assertEquals(PlayerActivity.class, splash());
        // Kept aside because the next() calls below consume the queue, and the later splash()
        // calls overwrite mLast.
        Intent player = mLast;
        // After the player intent, the splash also queued BookDetailsActivity for book 103 and
        // then ShopMainActivity. next() takes them in that order.
        assertEquals("103", next(BookDetailsActivity.class).getStringExtra("book_id"));
        next(ShopMainActivity.class);
        assertEquals("103", ((Book) player.getSerializableExtra("book")).mProductId);
        assertTrue(player.getBooleanExtra("play_auto", false));

        // With an e-book flagged, the same playing book sends the splash to the book's details
        // instead of the player.
        book.mIsLastEbookExists = true;
        BooksApp.getInstance().setPlayingBook(book);
        assertEquals(BookDetailsActivity.class, splash());

        // A playing book the server no longer has comes back with no using status.
        book.mIsLastEbookExists = false;
        book.mProductId = "999";
        BooksApp.getInstance().setPlayingBook(book);
        assertEquals(PlayerActivity.class, splash());
    }

    @Test
    public void offlineOpensThePlayingBookOrStoredBooksOrTheError() throws Exception {
        Login login = logIn(EMAIL, PASS);
        // A null active network makes the app treat the device as offline. With nothing stored
        // yet, the splash shows the empty-list error dialog.
        shadowOf((ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(mContext.getString(R.string.dialog_splash_book_list_empty_error_message),
                shadowOf(error).getMessage().toString());
        // The neutral button is the error dialog's only way on, and it finishes the splash without
        // starting a screen.
        click(error, AlertDialog.BUTTON_NEUTRAL);
        assertTrue(splash.isFinishing());

        OfflineBook book = new OfflineBook((Book) call(new GetBookInfoTask(login.mUserId, "103")));
        // The complete-download flag and a folder named after the book id are set up before the
        // book is saved, so the offline list finds the book on the device. saveToFile reports
        // success with true.
        book.isDownloadComplete = true;
        new File(OfflineUtils.getBooksFolder(mContext), "103").mkdirs();
        assertTrue(OfflineUtils.saveToFile(book, true));
        // Offline, with a stored book but no playing book, the splash opens the book list.
        assertEquals(BookListActivity.class, splash());

        BooksApp.getInstance().setPlayingBook(book);
        assertEquals(PlayerActivity.class, splash());
        assertEquals("103", ((Book) mLast.getSerializableExtra("book")).mProductId);

        call(new AddNewPurchaseTask(mContext, new PurchaseData("{\"productId\":\"book_106\"}"), "3"));
        OfflineBook ebook = new OfflineBook((Book) call(new GetBookInfoTask(login.mUserId, "106")));
        ebook.mIsLastEbookExists = true;
        // Offline, a playing book flagged as an e-book leads to the stored list rather than to the
        // player.
        BooksApp.getInstance().setPlayingBook(ebook);
        assertEquals(BookListActivity.class, splash());
    }

    @Test
    public void firstRunTutorialThenOffer() throws Exception {
        MainActivity main = fromSplash(MainActivity.class);
        Intent request = next(TutorialActivity.class);
        TutorialActivity tutorial = Robolectric.buildActivity(TutorialActivity.class, request).setup().get();
        ViewPager pager = tutorial.findViewById(R.id.pager);
        // Five pages. page() finds each page's view by its Integer position tag.
        assertEquals(5, pager.getAdapter().getCount());
        // A click on a page moves the pager one page on, here from 0 to 1, and the matching bullet
        // follows.
        page(pager, 0).performClick();
        assertEquals(1, pager.getCurrentItem());
        assertBullets(tutorial, 1);
        pager.setCurrentItem(4);
        assertBullets(tutorial, 4);
        // A click on the last page (index 4) finishes the tutorial instead of moving on.
        page(pager, 4).performClick();
        assertTrue(tutorial.isFinishing());

        // A cancelled result from the tutorial makes MainActivity show the first-run offer dialog.
        shadowOf(main).receiveResult(request, Activity.RESULT_CANCELED, null);
        assertEquals(main.getString(R.string.dialog_samsung_first_message),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // A second MainActivity starts no screen, so the tutorial is not shown again.
        Robolectric.buildActivity(MainActivity.class).setup();
        assertNull(nextIntent());
    }

    @Test
    public void mainLoggedOut() throws Exception {
        MainActivity main = fromSplash(MainActivity.class);
        RecyclerView shelf = main.findViewById(R.id.main_gallery).findViewById(R.id.view_gallery_list);
        // The shelf gets children only once the bestseller reply has been handled. waitFor keeps
        // the main looper running until then.
        waitFor(() -> shelf.getChildCount() > 0);
        assertEquals(8, shelf.getAdapter().getItemCount());
        // The shelf's 8 covers match the 8 books BooksApp keeps as best sellers.
        assertEquals(8, BooksApp.getInstance().getBestSellers().mBooksList.size());
        shelf.getChildAt(0).findViewById(R.id.gallery_image_layout).performClick();
        assertEquals("102", next(BookDetailsActivity.class).getStringExtra("book_id"));

        main.findViewById(R.id.main_btnLogin).performClick();
        // Logged out, the login button opens FacebookActivity. An OK result from it then opens the
        // shop.
        shadowOf(main).receiveResult(next(FacebookActivity.class), Activity.RESULT_OK, null);
        next(ShopMainActivity.class);

        // My Books needs a login, so a logged-out user gets a dialog whose positive button opens
        // the login screen.
        main.myBooksOnClick(null);
        AlertDialog login = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(R.string.dialog_need_login_message), shadowOf(login).getMessage().toString());
        click(login, AlertDialog.BUTTON_POSITIVE);
        next(FacebookActivity.class);

        main.findViewById(R.id.main_button_manui).performClick();
        // The ad link starts an implicit VIEW intent, with no component, and closes the dialog.
        ShadowDialog.getLatestDialog().findViewById(R.id.adLink).performClick();
        Intent link = nextIntent();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals("https://www.storytel.com/il/he/c/switchtostorytel", link.getDataString());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        main.findViewById(R.id.main_button_manui).performClick();
        // Closing the dialog leads to the login screen. Once the user logs in and the result comes
        // back OK, BuyManuiActivity opens.
        ShadowDialog.getLatestDialog().findViewById(R.id.closeBtn).performClick();
        Intent request = next(FacebookActivity.class);
        logIn(EMAIL, PASS);
        shadowOf(main).receiveResult(request, Activity.RESULT_OK, null);
        next(BuyManuiActivity.class);
    }

    @Test
    public void mainLoggedIn() throws Exception {
        logIn(EMAIL, PASS);
        ShopMainActivity shop = fromSplash(ShopMainActivity.class);
        // The home footer button starts MainActivity, and open() builds it from that queued
        // intent.
        shop.findViewById(R.id.footer_button_home).performClick();
        MainActivity main = open(MainActivity.class);
        // When logged in, the login button goes straight to the shop.
        main.findViewById(R.id.main_btnLogin).performClick();
        next(ShopMainActivity.class);
        main.myBooksOnClick(null);
        // The extra key is spelled "list_ype", as the app writes it.
        assertEquals(Const.ListType.MY_BOOKS, next(BookListActivity.class).getSerializableExtra("list_ype"));
    }

    @Test
    public void shopShelvesDrawerAndCovers() throws Exception {
        logIn(EMAIL, PASS);
        ShopMainActivity shop = fromSplash(ShopMainActivity.class);
        ListView shelves = shop.findViewById(R.id.shop_gallery_list);
        waitFor(() -> shelves.getChildCount() > 0);
        assertEquals(4, shelves.getAdapter().getCount());
        ListView genres = shop.findViewById(R.id.shop_genres_list);
        assertEquals("עיון", genres.getAdapter().getItem(3).toString());
        assertEquals(9, ((ViewGroup) shop.findViewById(R.id.menu_footer_layout)).getChildCount());
        assertEquals(View.VISIBLE, shop.findViewById(R.id.menu_footer_layout).getVisibility());

        DrawerLayout drawer = shop.findViewById(R.id.shop_drawer_layout);
        // The toggle opens the drawer and switches its own icon to drawer_focus. settle() runs the
        // slide so isDrawerOpen can report the end state.
        shop.findViewById(R.id.shop_drawer_toggle).performClick();
        settle(drawer);
        assertTrue(drawer.isDrawerOpen(genres));
        ImageView toggle = shop.findViewById(R.id.shop_drawer_toggle);
        assertEquals(R.drawable.drawer_focus, shadowOf(toggle.getDrawable()).getCreatedFromResId());
        genres.performItemClick(genres.getChildAt(2), 2, 0);
        assertGenre(next(BookListActivity.class), "3", "ילדים");
        // Picking a genre also closes the drawer, which again needs the slide run.
        settle(drawer);
        assertFalse(drawer.isDrawerOpen(genres));

        shelves.performItemClick(shelves.getChildAt(0), 0, 0);
        assertGenre(next(BookListActivity.class), "1", "מתח");
        // The second cover on the first shelf is book 104.
        RecyclerView covers = shelves.getChildAt(0).findViewById(R.id.view_gallery_list);
        covers.getChildAt(1).findViewById(R.id.gallery_image_layout).performClick();
        assertEquals("104", next(BookDetailsActivity.class).getStringExtra("book_id"));
    }

    @Test
    public void footerGoesWhereBaseActivitySends() throws Exception {
        MainActivity main = fromSplash(MainActivity.class);
        main.findViewById(R.id.footer_button_shop).performClick();
        ShopMainActivity shop = open(ShopMainActivity.class);
        shop.findViewById(R.id.footer_button_settings).performClick();
        next(FacebookActivity.class);
        // The wish list asks for a login. After the OK result, the wish list opens.
        shop.findViewById(R.id.footer_button_wish).performClick();
        click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
        Intent request = next(FacebookActivity.class);
        logIn(EMAIL, PASS);
        shadowOf(shop).receiveResult(request, Activity.RESULT_OK, null);
        assertEquals(Const.ListType.WISH, next(BookListActivity.class).getSerializableExtra("list_ype"));

        shop.findViewById(R.id.footer_button_my).performClick();
        assertEquals(Const.ListType.MY_BOOKS, next(BookListActivity.class).getSerializableExtra("list_ype"));
        shop.findViewById(R.id.footer_button_settings).performClick();
        next(PreferencesActivity.class);
        shop.findViewById(R.id.footer_button_home).performClick();
        next(MainActivity.class);
    }

    @Test
    public void timeLimitEndsSubscriptionToManuiOrBook() throws Exception {
        // The subscription is set first so the test can see the time-limit dialog clear it.
        AccountManager.getInstance().setSubscription(true);
        // Id 3: the positive button opens BuyManuiActivity and then the shop, ends the
        // subscription and finishes the dialog screen.
        TimeLimitDialogActivity limit = TestSupport.start(TimeLimitDialogActivity.class, timeLimit(3));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("הגעת למכסת ההאזנה", shadowOf(dialog).getMessage().toString());
        click(dialog, AlertDialog.BUTTON_POSITIVE);
        next(BuyManuiActivity.class);
        next(ShopMainActivity.class);
        assertFalse(AccountManager.getInstance().getAccount().isSubscribed());
        assertTrue(limit.isFinishing());

        // Id 4: the negative button opens the details of the intent's bookId, 104, and then the
        // shop.
        TestSupport.start(TimeLimitDialogActivity.class, timeLimit(4));
        click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_NEGATIVE);
        assertEquals("104", next(BookDetailsActivity.class).getStringExtra("book_id"));
        next(ShopMainActivity.class);

        // Id 1: the negative button is hidden, and the positive button only finishes the screen.
        limit = TestSupport.start(TimeLimitDialogActivity.class, timeLimit(1));
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(View.GONE, dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility());
        click(dialog, AlertDialog.BUTTON_POSITIVE);
        assertTrue(limit.isFinishing());
        assertNull(nextIntent());
    }

    @Test
    public void dialogActivityOffersUnfinishedBook() throws Exception {
        // With no saved playing book, DialogActivity finishes at once without asking.
        assertTrue(TestSupport.start(DialogActivity.class, new Intent()).isFinishing());

        Login login = logIn(EMAIL, PASS);
        OfflineBook book = new OfflineBook((Book) call(new GetBookInfoTask(login.mUserId, "103")));
        // Saving a playing book makes the next DialogActivity ask about it, with the book's title
        // in quotes in the message.
        assertTrue(OfflineUtils.savePlayingBook(mContext, book));
        DialogActivity ask = TestSupport.start(DialogActivity.class, new Intent());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(dialog).getMessage().toString().contains("\"האריה שלא שאג\""));
        click(dialog, AlertDialog.BUTTON_POSITIVE);
        Intent details = next(BookDetailsActivity.class);
        assertEquals("103", details.getStringExtra("book_id"));
        assertTrue(ask.isFinishing());

        ask = TestSupport.start(DialogActivity.class, new Intent());
        // The negative button finishes the screen and starts nothing.
        click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_NEGATIVE);
        assertTrue(ask.isFinishing());
        assertNull(nextIntent());
    }

    /** Clicks a dialog button; the dialog hands the click on through its handler. */
    private static void click(AlertDialog dialog, int button) {
        // The button posts its click to the dialog's handler, so the looper has to be idled before
        // the click's effects can be seen.
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the drawer's slide, which a device steps frame by frame while drawing. */
    private static void settle(DrawerLayout drawer) throws Exception {
        // 50 steps of 16 ms advance the clock 800 ms. computeScroll moves the drawer's drag helper
        // one frame per step.
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(16, TimeUnit.MILLISECONDS);
            drawer.computeScroll();
        }
    }

    private static Intent timeLimit(int id) {
        // The new-task flag matches a start from a non-activity context. Id picks which buttons
        // the dialog offers, as the tests above show for 1, 3 and 4.
        return new Intent().addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).putExtra("Title", "הגעת למכסת ההאזנה")
                .putExtra("Id", id).putExtra("bookId", "104");
    }

    private static void assertGenre(Intent list, String id, String name) {
        assertEquals(Const.ListType.GENRE, list.getSerializableExtra("list_ype"));
        assertEquals(id, list.getStringExtra("genre_id"));
        assertEquals(name, list.getStringExtra("genre_name"));
    }

    private static View page(ViewPager pager, int position) {
        // A ViewPager attaches only the current page and those within its offscreen limit. So
        // page() can find only pages near the current item, and it fails otherwise.
        for (int i = 0; i < pager.getChildCount(); i++) {
            if (Integer.valueOf(position).equals(pager.getChildAt(i).getTag())) return pager.getChildAt(i);
        }
        throw new AssertionError("no page " + position);
    }

    private static void assertBullets(Activity tutorial, int selected) {
        // One bullet per tutorial page. Only the bullet whose index equals the selected page uses
        // the selected drawable.
        int[] bullets = {R.id.bullet1, R.id.bullet2, R.id.bullet3, R.id.bullet4, R.id.bullet5};
        for (int i = 0; i < bullets.length; i++) {
            ImageView bullet = tutorial.findViewById(bullets[i]);
            assertEquals(i == selected ? R.drawable.main_bullet_shelf_selected : R.drawable.main_bullet_shelf,
                    shadowOf(bullet.getDrawable()).getCreatedFromResId());
        }
    }

    /** Runs the launcher's splash until it moves on and opens the screen it started. */
    private <T extends Activity> T fromSplash(Class<T> screen) throws Exception {
        assertEquals(screen, splash());
        return Robolectric.buildActivity(screen, mLast).setup().get();
    }

    private <T extends Activity> T open(Class<T> screen) {
        // next(screen) consumes intents up to and including the first one for that class.
        return Robolectric.buildActivity(screen, next(screen)).setup().get();
    }

    /** The next started screen of that class, skipping others started before it. */
    private Intent next(Class<?> screen) {
        // Intents for other classes are dropped on the way and cannot be read by a later next()
        // call.
        for (Intent i = nextIntent(); i != null; i = nextIntent()) {
            // Implicit intents such as the ad's VIEW intent have no component and are skipped.
            if (i.getComponent() != null && screen.getName().equals(i.getComponent().getClassName())) return i;
        }
        throw new AssertionError("not started: " + screen.getSimpleName());
    }

    private Class<?> splash() throws Exception {
        // Built with the launcher intent the system would send at app start.
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        // waitFor gives up after about 10 s without failing, so this assert reports a splash that
        // never moved on.
        waitFor(splash::isFinishing);
        assertTrue(splash.isFinishing());
        // Only the first started intent is taken as the splash's target. Any later ones stay
        // queued for next().
        mLast = nextIntent();
        return Class.forName(mLast.getComponent().getClassName());
    }

    private Intent nextIntent() {
        // The application's queue collects starts from every activity, so intents from all screens
        // are read in one order.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void galleryKeepsItsBooksWhenTheCallerAddsAPage() {
        List<Book> books = new ArrayList<>(List.of(new Book()));
        ShopGalleryRecycalerAdapter gallery = new ShopGalleryRecycalerAdapter(mContext, null);
        // The first call adds 1 book, and the caller then grows its own list to 2. The counts
        // expected are 2 and 2, not 3 and 3: the adapter must not append the whole list again or
        // add to the caller's list.
        gallery.addBooks(books);
        books.add(new Book());
        gallery.addBooks(books);
        assertEquals(2, gallery.getItemCount());
        assertEquals(2, books.size());
    }
}
