/*
 * Drives the login, registration and preferences screens under Robolectric against an HTTP server
 * that setUp starts and tearDown stops, checking toasts, dialog messages, started intents and
 * stored preferences. Each test opens its screens through the shared start helper, fills fields
 * with type, calls click handlers directly and reads results from the latest shadowed toast or
 * alert dialog. The private helpers at the end all read Robolectric's global dialog and toast
 * state, so they see whatever was shown last. enterCoupon clears that dialog list before each
 * redemption. The WebView shadow keeps the view whose client was set, so a test can finish the
 * terms page load itself.
 */
package com.solrerex.books;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solrerex.books.models.OfflineBook;
import com.solrerex.books.utils.BooksApp;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.util.List;
import java.util.stream.Collectors;

import static com.solrerex.books.TestSupport.logIn;
import static com.solrerex.books.TestSupport.start;
import static com.solrerex.books.TestSupport.startServer;
import static com.solrerex.books.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The login, register and preferences jobs of issue 7 against the backend stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AccountJobsTest.ShadowTermsWebView.class)
public class AccountJobsTest {

    /**
     * The account logIn creates before a test, and the credentials typed into the login forms.
     */
    private static final String EMAIL = "reader@example.com";
    private static final String PASS = "secret1";

    /**
     * A new server for each test; stop(0) in tearDown shuts it down without waiting for open
     * exchanges.
     */
    private HttpServer mServer;
    private PrefsUtils mPrefs;

    @Before
    public void setUp() throws Exception {
        // Preferences are read through the Robolectric application, which is the application the
        // activities under test run in.
        mServer = startServer();
        Application app = RuntimeEnvironment.getApplication();
        mPrefs = new PrefsUtils(app);
    }

    @After
    public void tearDown() {
        mServer.stop(0);
    }

    @Test
    public void loginForCaller() throws Exception {
        logIn(EMAIL, PASS);
        // Clears the stored login after logIn, so the screen opens logged out while the account
        // still exists for the server to accept.
        mPrefs.clearNormalLogin();
        FacebookActivity login = start(FacebookActivity.class, new Intent());

        // Local checks come first: an empty email gives its toast, and a malformed email gives a
        // different toast even with a valid password.
        type(login, R.id.login_et_email, "");
        login.connectOnClick(null);
        assertEquals(login.getString(R.string.login_empty_email), ShadowToast.getTextOfLatestToast());
        type(login, R.id.login_et_email, "reader.mail.example");
        type(login, R.id.login_et_pass, PASS);
        login.connectOnClick(null);
        assertEquals(login.getString(R.string.login_email_incorrect_toast), ShadowToast.getTextOfLatestToast());

        type(login, R.id.login_et_email, EMAIL);
        type(login, R.id.login_et_pass, "wrong1");
        login.connectOnClick(null);
        // The wrong-password reply arrives asynchronously, so the test waits for an alert message
        // before checking its text and that nothing was stored.
        waitFor(() -> message() != null);
        assertTrue(message().startsWith("מייל או סיסמא שגויים"));
        assertFalse(mPrefs.isLogged());

        type(login, R.id.login_et_pass, PASS);
        // Clicking the checkbox label turns the remember option off, so after this login
        // getRememberUser is false; compare the settings login below, where it stays true.
        login.findViewById(R.id.login_checkbox_text).performClick();
        login.connectOnClick(null);
        // On success the screen finishes with RESULT_OK instead of starting another screen,
        // because it was opened with an empty intent.
        waitFor(login::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        assertTrue(mPrefs.isLogged());
        assertFalse(mPrefs.getRememberUser());
    }

    @Test
    public void forgotPasswordAndRegisterLinks() throws Exception {
        logIn(EMAIL, PASS);
        FacebookActivity login = start(FacebookActivity.class, new Intent());

        // The lost-password dialog sends the typed email, and the success toast only appears once
        // the server has answered.
        login.passLostOnClick(null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        type(dialog.findViewById(R.id.pass_lost_email), EMAIL);
        dialog.findViewById(R.id.pass_lost_send).performClick();
        String sent = login.getString(R.string.login_pass_lost_success);
        waitFor(() -> sent.equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(sent, ShadowToast.getTextOfLatestToast());

        login.createUserOnClick(null);
        Intent register = shadowOf(login).getNextStartedActivity();
        assertEquals(RegisterActivity.class.getName(), register.getComponent().getClassName());
        // Feeding RESULT_OK back from the register screen makes the login screen open the shop
        // screen and finish.
        shadowOf(login).receiveResult(register, Activity.RESULT_OK, null);
        assertEquals(ShopMainActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        assertTrue(login.isFinishing());
    }

    @Test
    public void registerNewUser() throws Exception {
        RegisterActivity register = start(RegisterActivity.class, new Intent());
        type(register, R.id.register_et_email, "new@example.com");
        // A five-character password is refused before the mismatch check, which needs a valid
        // password and a different confirmation.
        type(register, R.id.register_et_pass, "12345");
        type(register, R.id.register_et_pass_conf, "12345");
        register.createOnClick(null);
        assertEquals(register.getString(R.string.register_pass_incorrect_toast), ShadowToast.getTextOfLatestToast());
        type(register, R.id.register_et_pass, PASS);
        type(register, R.id.register_et_pass_conf, "secret2");
        register.createOnClick(null);
        assertEquals(register.getString(R.string.register_pass_no_match_toast), ShadowToast.getTextOfLatestToast());

        type(register, R.id.register_et_pass, PASS);
        type(register, R.id.register_et_pass_conf, PASS);
        register.createOnClick(null);
        String welcome = register.getString(R.string.dialog_welcome_msg);
        waitFor(() -> welcome.equals(message()));
        // The neutral button of the welcome dialog finishes the register screen with RESULT_OK.
        press(AlertDialog.BUTTON_NEUTRAL);
        assertTrue(register.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(register).getResultCode());
        // Storing the login sends the push token, whose reply stores the login again.
        waitFor(() -> BooksApp.getInstance().tokenSent);
        assertEquals("new@example.com", mPrefs.getUserMail());
        assertTrue(mPrefs.isLogged());
    }

    @Test
    public void registerExistingEmailAsksForPassword() throws Exception {
        // The server already knows the email, so registering with another password has to fall
        // back to asking for the existing password.
        logIn(EMAIL, PASS);
        mPrefs.clearNormalLogin();
        RegisterActivity register = start(RegisterActivity.class, new Intent());
        type(register, R.id.register_et_email, EMAIL);
        type(register, R.id.register_et_pass, "other12");
        type(register, R.id.register_et_pass_conf, "other12");
        register.createOnClick(null);
        String ask = register.getString(R.string.dialog_login_email_exist, EMAIL);
        waitFor(() -> ask.equals(message()));

        AlertDialog exists = ShadowAlertDialog.getLatestAlertDialog();
        // The dialog's custom view is the password field itself; the positive button logs in with
        // whatever it holds.
        EditText pass = (EditText) shadowOf(exists).getView();
        pass.setText(PASS);
        exists.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        String welcome = register.getString(R.string.dialog_welcome_msg);
        waitFor(() -> welcome.equals(message()));
        assertEquals(welcome, message());
        assertTrue(mPrefs.isLogged());
    }

    @Test
    public void notificationTogglesPersist() throws Exception {
        logIn(EMAIL, PASS);
        PreferencesActivity prefs = start(PreferencesActivity.class, new Intent());
        // New-book notifications are toggled once and general ones twice, so a second screen must
        // show the first off and the second back on, read from storage.
        prefs.onNewBookNotificationClick(null);
        prefs.onGeneralNotificationClick(null);
        prefs.onGeneralNotificationClick(null);

        PreferencesActivity again = start(PreferencesActivity.class, new Intent());
        assertFalse(((CheckBox) again.findViewById(R.id.preferences_new_book_notification)).isChecked());
        assertTrue(((CheckBox) again.findViewById(R.id.preferences_general_notification)).isChecked());
    }

    @Test
    public void logoutThenLoginFromSettings() throws Exception {
        logIn(EMAIL, PASS);
        OfflineBook book = new OfflineBook();
        book.mProductId = "101";
        // Creates the book's folder and saves an offline entry, so the logout can be seen to
        // remove the book from storage.
        new File(OfflineUtils.getBooksFolder(RuntimeEnvironment.getApplication()), "101").mkdirs();
        OfflineUtils.saveToFile(book, true);
        // While playback is flagged, the logout button first asks to stop playing.
        BooksApp.getInstance().setIsPlaying(true);
        // Built through a controller instead of start so the same screen can be paused and resumed
        // below.
        ActivityController<PreferencesActivity> screen = Robolectric.buildActivity(PreferencesActivity.class).setup();
        PreferencesActivity prefs = screen.get();

        prefs.findViewById(R.id.preferences_normal_login).performClick();
        assertEquals(prefs.getString(R.string.dialog_prefs_stop_playing), message());
        press(AlertDialog.BUTTON_POSITIVE);
        // Collects the action of every broadcast the application has sent, to check the stop-play
        // and stop-download broadcasts.
        List<String> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .map(Intent::getAction).collect(Collectors.toList());
        assertTrue(sent.containsAll(List.of("com.solrerex.books.STOP_PLAY", "com.solrerex.books.STOP_DOWNLOAD")));
        assertEquals(prefs.getString(R.string.dialog_prefs_logout_message), message());
        // Confirming the logout clears the login and the offline book, opens the shop screen and
        // then a login screen marked as coming from settings.
        press(AlertDialog.BUTTON_POSITIVE);

        assertFalse(mPrefs.isLogged());
        assertFalse(OfflineUtils.isBookOnStorage("101"));
        assertEquals(ShopMainActivity.class.getName(), shadowOf(prefs).getNextStartedActivity().getComponent().getClassName());
        Intent login = shadowOf(prefs).getNextStartedActivity();
        assertEquals(FacebookActivity.class.getName(), login.getComponent().getClassName());
        assertTrue(login.getBooleanExtra("is_settings", false));

        // With playback off and the earlier intents cleared, the next click goes straight to a
        // login intent without the stop-playing dialog.
        BooksApp.getInstance().setIsPlaying(false);
        shadowOf(prefs).clearNextStartedActivities();
        screen.pause().resume();
        prefs.findViewById(R.id.preferences_normal_login).performClick();
        login = shadowOf(prefs).getNextStartedActivity();
        assertEquals(FacebookActivity.class.getName(), login.getComponent().getClassName());

        FacebookActivity loginScreen = start(FacebookActivity.class, login);
        // The settings login screen arrives with the stored email filled in, and this login keeps
        // the remember option on.
        assertEquals(EMAIL, ((EditText) loginScreen.findViewById(R.id.login_et_email)).getText().toString());
        type(loginScreen, R.id.login_et_pass, PASS);
        loginScreen.connectOnClick(null);
        waitFor(loginScreen::isFinishing);
        assertEquals(ShopMainActivity.class.getName(), shadowOf(loginScreen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(mPrefs.isLogged());
        assertTrue(mPrefs.getRememberUser());
    }

    @Test
    public void couponsOfEachKind() throws Exception {
        logIn(EMAIL, PASS);
        // Each code opens a dialog with its own message; the first two lead to book details for
        // books 101 and 104, the third to the shop screen.
        Intent book = redeem("101101", "הספר נוסף לספריה שלך");
        assertEquals(BookDetailsActivity.class.getName(), book.getComponent().getClassName());
        assertEquals("101", book.getStringExtra("book_id"));
        assertTrue(book.getBooleanExtra("coupon_redeem", false));
        assertEquals("104", redeem("104104", "הספר הושאל לך לשבוע").getStringExtra("book_id"));
        assertEquals(ShopMainActivity.class.getName(), redeem("181818", "המנוי הופעל").getComponent().getClassName());

        PreferencesActivity prefs = start(PreferencesActivity.class, new Intent());
        // An unknown code produces an alert message instead of the custom coupon dialog.
        enterCoupon(prefs, "999");
        waitFor(() -> "קוד הקופון אינו תקין".equals(message()));
        assertEquals("קוד הקופון אינו תקין", message());
    }

    @Test
    public void supportMailTermsAndSubscription() throws Exception {
        logIn(EMAIL, PASS);
        PreferencesActivity prefs = start(PreferencesActivity.class, new Intent());

        prefs.emailOnClick(null);
        // The started intent wraps the mail intent in EXTRA_INTENT; the scheme-specific part of
        // its data is compared with the configured email link.
        Intent mail = shadowOf(prefs).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(prefs.getString(R.string.preferences_email_link), mail.getData().getSchemeSpecificPart());
        String body = mail.getStringExtra(Intent.EXTRA_TEXT);
        // The mail body must carry the device's ANDROID_ID, the SDK version and the logged-in
        // email.
        assertTrue(body.contains("Device UID: " + Settings.Secure.getString(prefs.getContentResolver(), Settings.Secure.ANDROID_ID)));
        assertTrue(body.contains("Android SDK version: 35"));
        assertTrue(body.contains("Mail: " + EMAIL));

        prefs.findViewById(R.id.preferences_conditions).performClick();
        // sLast is the WebView the conditions click gave a client to, recorded by the shadow
        // below.
        ShadowWebView terms = Shadow.extract(ShadowTermsWebView.sLast);
        assertEquals(prefs.getString(R.string.preferences_conditions_link), terms.getLastLoadedUrl());
        // No page ever loads here, so the test calls onPageFinished itself; only then is the
        // dialog holding that WebView shown.
        terms.getWebViewClient().onPageFinished(ShadowTermsWebView.sLast, terms.getLastLoadedUrl());
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertEquals(ShadowTermsWebView.sLast, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView());

        prefs.findViewById(R.id.preferences_subscription).performClick();
        // The subscription button opens the subscription purchase screen.
        assertEquals(BuyManuiActivity.class.getName(), shadowOf(prefs).getNextStartedActivity().getComponent().getClassName());
    }

    /** Redeems a code on a fresh preferences screen and returns the screen its dialog opens. */
    private static Intent redeem(String code, String message) throws Exception {
        PreferencesActivity prefs = start(PreferencesActivity.class, new Intent());
        enterCoupon(prefs, code);
        // The coupon dialog appears only after the server replies, so the test waits until
        // couponDialog finds it.
        waitFor(() -> couponDialog() != null);
        Dialog dialog = couponDialog();
        assertEquals(message, ((TextView) dialog.findViewById(R.id.coupon_custom_msg)).getText().toString());
        // Pressing the dialog button finishes the preferences screen, and its next started intent
        // is returned to the caller.
        dialog.findViewById(R.id.coupon_custom_btn).performClick();
        waitFor(prefs::isFinishing);
        return shadowOf(prefs).getNextStartedActivity();
    }

    private static void enterCoupon(PreferencesActivity prefs, String code) {
        // Clears the shown-dialog list, so a dialog from an earlier redemption that is still
        // showing cannot be the first match in couponDialog.
        ShadowDialog.reset();
        prefs.couponOnClick(null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The code field is the first child of the LinearLayout set as the alert dialog's view.
        type(((LinearLayout) shadowOf(dialog).getView()).getChildAt(0), code);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    private static Dialog couponDialog() {
        // Returns null until a showing dialog holds the coupon button, so it can serve as a
        // waitFor condition.
        return ShadowDialog.getShownDialogs().stream()
                .filter(d -> d.isShowing() && d.findViewById(R.id.coupon_custom_btn) != null).findFirst().orElse(null);
    }

    /**
     * Sets text directly on the EditText with the given id; nothing is typed key by key.
     */
    private static void type(Activity screen, int id, String text) {
        type(screen.findViewById(id), text);
    }

    private static void type(View field, String text) {
        ((EditText) field).setText(text);
    }

    private static void press(int button) {
        // Idling the main looper runs the work posted by the click before the caller checks the
        // next dialog or intent.
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Gives null when no alert dialog exists or it has no message, so wait conditions can compare
     * it without a null check.
     */
    private static String message() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        CharSequence message = dialog == null ? null : shadowOf(dialog).getMessage();
        return message == null ? null : message.toString();
    }

    /** Keeps the last WebView given a client: no page loads under Robolectric, so the test finishes it. */
    @Implements(WebView.class)
    public static class ShadowTermsWebView extends ShadowWebView {
        /**
         * Static, so it stays set from one test to the next until another client is set.
         */
        static WebView sLast;

        @Implementation
        protected void setWebViewClient(WebViewClient client) {
            super.setWebViewClient(client);
            // realView is the WebView this shadow belongs to, recorded after the client is stored.
            sLast = (WebView) realView;
        }
    }
}
