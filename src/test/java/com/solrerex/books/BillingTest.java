/*
 * Runs the app's purchase flows in Robolectric, each starting at the splash screen and moving from
 * screen to screen by taking the next started-activity intent with next. Billing gets no answer
 * here, so each buy first shows the unavailable dialog. complete then passes an OK Purchase to the
 * screen's listener and waits for that screen's success dialog. Results are checked in the app's
 * own state and by posting to the server's login and library pages. waitFor runs the main looper
 * in short steps with real sleeps between them, so network threads can answer while the looper
 * clock moves on.
 */
package com.solrerex.books;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.solrerex.books.models.Account;
import com.solrerex.books.models.AccountManager;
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
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Collections;
import java.util.function.BooleanSupplier;

/**
 * Billing jobs from the app's start against the backend stand-in. No Play Store answers here, so
 * each purchase first ends unpaid; the test then hands the screen's purchases listener a Purchase.
 */
@RunWith(RobolectricTestRunner.class)
public class BillingTest {

    /**
     * The user registered in setUp; the login form and both server queries reuse these
     * credentials.
     */
    private static final String EMAIL = "buyer@books.test";
    private static final String PASS = "secret1";

    private HttpServer mServer;
    /**
     * The intent of the screen that next most recently started. logIn must read it before any
     * later next call overwrites it.
     */
    private Intent mLastIntent;

    @Before
    public void setUp() throws Exception {
        // The server must be up before the registration post below.
        mServer = TestSupport.startServer();
        // Gives the shared account singleton a new Account before any screen starts.
        AccountManager.getInstance().setAccount(new Account());
        // Registers the user through the server's own page, so the app's login later succeeds
        // against it.
        post("BookCreateUser", "Email", EMAIL, "Pass", PASS, "UUID", "test-device");
    }

    @After
    public void tearDown() {
        mServer.stop(0);
    }

    @Test
    public void giftFromMain() throws Exception {
        MainActivity main = startMain();
        main.findViewById(R.id.main_button_gift).performClick();
        // The gift dialog's positive button sends the user to the login screen, which logIn then
        // drives.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        logIn(main);

        // After login the screen shows a terms dialog, and the purchase only goes ahead once its
        // checkbox is ticked.
        AlertDialog terms = ShadowAlertDialog.getLatestAlertDialog();
        terms.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Tapping accept with the box unticked only shows this toast, so the same dialog is tapped
        // again below.
        assertEquals(main.getString(R.string.dialog_samsung_accept), ShadowToast.getTextOfLatestToast());
        ((CheckBox) terms.findViewById(R.id.samsung_checkbox)).setChecked(true);
        terms.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertUnpaid(main);

        complete(main, "manui_special_offer", R.string.dialog_samsung_success_message);
        // The server's login answer carries the subscription flag, so it shows whether the gift
        // purchase was recorded.
        assertTrue(serverLogin().contains("<key>isSubscription</key><string>1</string>"));
        assertEquals(View.GONE, main.findViewById(R.id.main_button_gift).getVisibility());
    }

    @Test
    public void bookFromDetails() throws Exception {
        MainActivity main = startMain();
        logInFromMain(main);
        // The shelf list fills asynchronously, so the first child only exists after the wait
        // below.
        RecyclerView shelf = (RecyclerView) main.findViewById(R.id.main_gallery).findViewById(R.id.view_gallery_list);
        waitFor(() -> shelf.getChildCount() > 0);
        shelf.getChildAt(0).findViewById(R.id.gallery_image_layout).performClick();
        BookDetailsActivity details = next(BookDetailsActivity.class);
        // On this server the first shelf item is book 102, and the detail checks below rely on
        // that.
        assertEquals("102", mLastIntent.getStringExtra("book_id"));
        View buy = details.findViewById(R.id.book_details_button_buy_book);
        waitFor(() -> buy.getVisibility() == View.VISIBLE);
        buy.performClick();
        assertUnpaid(details);
        // The library must lack the book before complete, which shows the later entry comes from
        // the injected purchase.
        assertFalse(library().contains("<key>ProductID</key><string>102</string>"));

        complete(details, "book_102", R.string.dialog_purchase_book_success_message);
        assertTrue(library().contains("<key>ProductID</key><string>102</string>"));
    }

    @Test
    public void manuiFromMain() throws Exception {
        MainActivity main = startMain();
        logInFromMain(main);
        main.findViewById(R.id.main_button_manui).performClick();
        // The offer popup's close button leads on to the subscription screen.
        ShadowDialog.getLatestDialog().findViewById(R.id.closeBtn).performClick();
        BuyManuiActivity manui = next(BuyManuiActivity.class);
        buyMonth(manui);
    }

    @Test
    public void manuiFromPreferences() throws Exception {
        MainActivity main = startMain();
        logInFromMain(main);
        main.findViewById(R.id.footer_button_settings).performClick();
        PreferencesActivity prefs = next(PreferencesActivity.class);
        prefs.findViewById(R.id.preferences_subscription).performClick();
        BuyManuiActivity manui = next(BuyManuiActivity.class);
        buyMonth(manui);
    }

    @Test
    public void failedRecordShowsNoSuccess() throws Exception {
        MainActivity main = startMain();
        logInFromMain(main);
        main.findViewById(R.id.main_button_manui).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.closeBtn).performClick();
        BuyManuiActivity manui = next(BuyManuiActivity.class);
        // The screen must finish loading before the purchase is injected, and the month button
        // showing marks that point.
        waitFor(() -> manui.findViewById(R.id.buy_manui_1m).getVisibility() == View.VISIBLE);

        // No buy button is tapped. The test expects the app to fail to record this product, with
        // the server's flag left at 0.
        purchaseUpdate(manui, "manui_unknown");
        // Only the first line is compared, because the failure dialog's message can hold more
        // lines after the expected text.
        waitFor(() -> manui.getString(R.string.billing_record_failed_message).equals(firstLine(dialogMessage())));
        assertFalse(AccountManager.getInstance().getAccount().isSubscribed());
        assertTrue(serverLogin().contains("<key>isSubscription</key><string>0</string>"));
        assertNotEquals(manui.getString(R.string.billing_manui_subscribed),
                ((TextView) manui.findViewById(R.id.buy_manui_status)).getText().toString());
    }

    /**
     * Shared by both subscription tests. It waits for the month option, taps it, expects the
     * unpaid dialog, injects manui_month, then checks the local account, the status text and the
     * server's flag.
     */
    private void buyMonth(BuyManuiActivity manui) throws Exception {
        View month = manui.findViewById(R.id.buy_manui_1m);
        waitFor(() -> month.getVisibility() == View.VISIBLE);
        month.performClick();
        assertUnpaid(manui);

        complete(manui, "manui_month", R.string.billing_manui_success_message);
        assertTrue(AccountManager.getInstance().getAccount().isSubscribed());
        assertEquals(manui.getString(R.string.billing_manui_subscribed),
                ((TextView) manui.findViewById(R.id.buy_manui_status)).getText().toString());
        assertTrue(serverLogin().contains("<key>isSubscription</key><string>1</string>"));
    }

    /**
     * The splash screen finishes itself after starting the main screen, so waiting for isFinishing
     * ensures the main intent is queued for next.
     */
    private MainActivity startMain() throws Exception {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        waitFor(splash::isFinishing);
        return next(MainActivity.class);
    }

    private void logInFromMain(MainActivity main) throws Exception {
        main.findViewById(R.id.main_btnLogin).performClick();
        logIn(main);
    }

    /** Logs in on the login screen the caller just opened and hands the caller its result. */
    private void logIn(Activity caller) throws Exception {
        FacebookActivity login = next(FacebookActivity.class);
        // Saved now so that receiveResult below matches the request the caller made.
        Intent request = mLastIntent;
        ((EditText) login.findViewById(R.id.login_et_email)).setText(EMAIL);
        ((EditText) login.findViewById(R.id.login_et_pass)).setText(PASS);
        // Called directly with a null view, in place of a button tap.
        login.connectOnClick(null);
        // The login screen finishes once the server has answered.
        waitFor(login::isFinishing);
        // Robolectric does not pass the result between separately built activities. This hands the
        // caller the login's result code with no data intent.
        shadowOf(caller).receiveResult(request, shadowOf(login).getResultCode(), null);
    }

    private void assertUnpaid(Activity screen) throws Exception {
        // Every buy in these tests first lands here, because no billing service answers the
        // purchase request.
        waitFor(() -> screen.getString(R.string.billing_unavailable_message).equals(dialogMessage()));
    }

    private void complete(Activity screen, String productId, int successMessage) throws Exception {
        purchaseUpdate(screen, productId);
        waitFor(() -> screen.getString(successMessage).equals(dialogMessage()));
    }

    /**
     * Builds the JSON that Purchase parses, with orderId and token taken from the product id:
     * book_102 gives orderId GPA.0000-book_102 and token token-book_102. The screen must implement
     * PurchasesUpdatedListener, or the cast throws.
     */
    private static void purchaseUpdate(Activity screen, String productId) throws Exception {
        String json = "{\"orderId\":\"GPA.0000-" + productId + "\",\"packageName\":\"com.solrerex.books\","
                + "\"productId\":\"" + productId + "\",\"purchaseTime\":" + System.currentTimeMillis()
                + ",\"purchaseState\":0,\"purchaseToken\":\"token-" + productId + "\",\"acknowledged\":false}";
        // An OK code makes the listener handle the list as a finished purchase.
        BillingResult ok = BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.OK).build();
        ((PurchasesUpdatedListener) screen).onPurchasesUpdated(ok,
                Collections.singletonList(new Purchase(json, "test-signature")));
    }

    /**
     * Idles the main looper so pending startActivity calls are recorded, then takes queued intents
     * until one targets the wanted class. Intents for other screens are consumed and lost, and an
     * empty queue fails the test. setup runs the found screen through create, start and resume.
     */
    @SuppressWarnings("unchecked")
    private <T extends Activity> T next(Class<T> screen) throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent = null;
        while (intent == null || !screen.getName().equals(intent.getComponent().getClassName())) {
            intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (intent == null) fail("not started: " + screen.getSimpleName());
        }
        mLastIntent = intent;
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /**
     * Returns null when no alert dialog exists or it has no message. The callers'
     * expected.equals(...) checks then just stay false, so waitFor keeps polling.
     */
    private static String dialogMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        CharSequence message = dialog == null ? null : shadowOf(dialog).getMessage();
        return message == null ? null : message.toString();
    }

    private static String firstLine(String text) {
        // For example, "A\nB" gives "A", and null passes through unchanged.
        return text == null ? null : text.split("\n")[0];
    }

    /** Runs the main looper, its clock kept near real time, until the condition holds. */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // 1000 rounds of a 20 ms clock step plus a 20 ms sleep, so a condition gets about 20
        // seconds of looper time before the test fails.
        for (int i = 0; i < 1000; i++) {
            // Moves the looper clock 20 ms forward and runs any posts that fall due.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.getAsBoolean()) return;
            Thread.sleep(20);
        }
        fail("timed out");
    }

    private String library() throws Exception {
        // Uses the token the app saved at login, so it reads the library of the user the app is
        // logged in as.
        return post("BookGetUserLibrary", "Token", new PrefsUtils(RuntimeEnvironment.getApplication()).getToken());
    }

    private String serverLogin() throws Exception {
        return post("BookUserLogin", "Email", EMAIL, "Pass", PASS);
    }

    /** A form POST to the backend, through the same proxy setting the app uses. */
    private static String post(String page, String... params) throws Exception {
        StringBuilder body = new StringBuilder();
        // params alternate name and value. Only values are URL-encoded, so ("Email", "a b") gives
        // Email=a+b, and an odd count throws.
        for (int i = 0; i < params.length; i += 2) {
            body.append(i == 0 ? "" : "&").append(params[i]).append('=')
                    .append(URLEncoder.encode(params[i + 1], "UTF-8"));
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(
                "http://mobile.audiobooks.example/" + page + ".aspx").openConnection();
        // With output enabled, writing the body below sends the request as a POST.
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        // getInputStream throws on an HTTP error status, which fails the calling test.
        return new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }
}
