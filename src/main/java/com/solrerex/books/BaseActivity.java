/*
 * Base screen that the app's activities extend. On creation it registers two broadcast receivers,
 * builds a transparent spinner dialog, and works out from stored prefs and the app object whether
 * a book is playing; onDestroy unregisters those receivers. A subclass calls initMenu with a focus
 * drawable to build the footer, and setMenuDrawable and setMenuHome then show either the text home
 * button or a cover thumbnail held in static fields, so the cover and playing state carry across
 * screens. Network work runs through ExecuteTask: the subclass sets mTask and mPostExecute, starts
 * the thread, and one of mPostExecute, serverError or networkError then runs on the UI thread.
 */
package com.solrerex.books;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.Window;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.solrerex.books.models.BaseModel;
import com.solrerex.books.models.Book;
import com.solrerex.books.models.Login;
import com.solrerex.books.network.NetworkTask2;
import com.solrerex.books.network.ServerException;
import com.solrerex.books.notification.PushNotificationHandler;
import com.solrerex.books.player.PlayerService;
import com.solrerex.books.utils.AnalyticsUtils;
import com.solrerex.books.utils.BooksApp;
import com.solrerex.books.utils.Const;
import com.solrerex.books.utils.Const.ListType;
import com.solrerex.books.utils.DEBUG;
import com.solrerex.books.utils.OfflineUtils;
import com.solrerex.books.utils.PrefsUtils;
import com.solrerex.firebase.PushTokenRegister;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.util.List;

public class BaseActivity extends Activity {

    /**
     * Stripped from the package name in startGooglePlayStroeAndFinish, so a debug build opens the
     * store page of the package without the suffix.
     */
    public static final String DEBUG_SUFFIX = ".debug";
    /**
     * Literal text that showSimpleDialog treats like a null line and leaves out of the message.
     */
    public static final String NULL = "null";
    private static final String EMAIL = "";
    public static final String ROEI = "Noam";
    /**
     * Slide duration in milliseconds that completeAnimation applies to both the show and the hide
     * animation of the footer.
     */
    private static final int MENU_ANIM_TIME = 300;
    /**
     * Delay in milliseconds before hideMenuDelayed hides the footer, so 6000 gives six seconds.
     */
    private static final int MENU_AUTOHIDE_TIME = 6000;
    /**
     * Request codes that showLoginDialog passes to FacebookActivity; on RESULT_OK,
     * onActivityResult turns 5 into the my-books list and 6 into the wish list.
     */
    private static final int REQUEST_MYBOOKS = 5;
    private static final int REQUEST_WISH = 6;
    
    private FirebaseAnalytics mFirebaseAnalytics;
    
    /**
     * Assigned by a subclass before an ExecuteTask starts; the task calls getResult on it from the
     * worker thread.
     */
    protected NetworkTask2 mTask;
    /**
     * Written by ExecuteTask on the worker thread and read by the runnable it then posts to the UI
     * thread; if getResult throws, the previous value stays.
     */
    protected BaseModel mBaseModel;
    /**
     * Captured by the ExecuteTask constructor, so it must be assigned before the task object is
     * created, not merely before start.
     */
    protected Runnable mPostExecute;
    /**
     * Built once in onCreate with the progress_spinner layout; showProgressDialog only sets its
     * text and shows it.
     */
    protected Dialog mProgressDialog;
    protected PrefsUtils mPrefsUtils;
    
    /**
     * Gates the dialog in onNetworkError; initMenu sets it to true.
     */
    protected boolean mShowNetworkError;
    protected boolean mHasMenuButton;
    /**
     * Whether the footer counts as shown; onPrepareOptionsMenu uses it to choose between hiding
     * and showing, and hideMenuThread clears it.
     */
    protected boolean mIsMenuShown;
    
    protected View mMenu;
    private TextView mMainHomeImageBufferLeft;
    private ImageView mMainHomeImage;
    private ImageView mMainHomeImageFocus;
    
    protected TextView mMenuHome;
    protected TextView mMenuWishes;
    protected TextView mMenuMyBooks;
    protected TextView mMenuShop;
    protected TextView mMenuSettings;
    private  Handler mHideMenuHandler;
    private Toast       mToast;
    /**
     * One flag shared by every ExecuteTask: each constructor overwrites it, and the retry button
     * in onServerError reuses whatever value was last written.
     */
    private boolean     mShowDialog;
    /**
     * Static, so a cover thumbnail set on one screen is used by the footer of every later screen;
     * non-null makes setMenuHome show the cover instead of the text home button. cleanBookData,
     * closePlayer and logout set it to null.
     */
    private static Bitmap mBookImage;
    /**
     * Set only by setMenuDrawable, true just when the focus drawable is footer_book_action; it
     * picks the focused cover view over the plain one.
     */
    private static boolean isBookOnFocus;
    /**
     * Static playing flag recomputed in each onCreate; footer home clicks use it to pick
     * PlayerActivity over MainActivity.
     */
    private static boolean isPlaying;
    protected GoogleApiClient mGoogleApiClient;
    private TextView mMainHomeImageBufferRight;
    /**
     * When true, searchOnClick opens search for a result and onPrepareOptionsMenu leaves the
     * footer untouched.
     */
    protected boolean mIsgift;

    /**
     * getLocalClassName of the concrete activity, used for screen tracking and saved as the
     * activity on top in onResume.
     */
    protected String                TAG;
    //tells us to if app is in background or foreground
    protected volatile boolean      isInBackaground;

    /**
     * Callback for isStoragePermissionGranted; on the request path it can be called with false and
     * later with true for the same request.
     */
    public interface StoragePermissionResult {
        void result(boolean isGranted);
    }

    /**
     * Pending callback, kept only between a permission request and onRequestPermissionsResult.
     */
    private StoragePermissionResult storagePermissionResult;

    /**
     * Handles the "iCast.CloseApp" broadcast: it relaunches PlayerActivity in a cleared task with
     * the EXIT extra, stops PlayerService and finishes this activity, so each live screen that
     * registered it finishes.
     */
    private final BroadcastReceiver AppCloseBroadcast = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            Intent i = new Intent(getApplicationContext(), PlayerActivity.class);
            // CLEAR_TASK together with NEW_TASK removes the existing back stack, and NO_HISTORY
            // keeps PlayerActivity out of the new one.
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK|Intent.FLAG_ACTIVITY_NEW_TASK);
            i.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
            i.putExtra("EXIT", true );
            startActivity(i);
            Intent intentService = new Intent(getApplicationContext(), PlayerService.class);
            stopService(intentService);
            finish();
        }
    };
    /**
     * When true, showProgressDialog returns at once; hideProgressDialog is not affected.
     */
    public boolean isBlockProgress = false;


    /**
     * Drops the static playing state and the saved playing book without sending anything to
     * PlayerService, unlike closePlayer.
     */
    public  void cleanBookData() {
        isPlaying = false;
        mBookImage = null;
        OfflineUtils.savePlayingBook(this, null);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        DEBUG.e("onCreate BaseActivity");
        addExceptionsLogs(getApplicationContext());

        // The tracker name drops "Activity", so for example BookListActivity is tracked as
        // "icast/android/BookList".
        TAG = getLocalClassName();
        String trackerName = TAG.replace("Activity", "");
        AnalyticsUtils.trackScreen("icast/android/" + trackerName);
        mPrefsUtils = new PrefsUtils(this);

        // From API 33 the flag form is used with RECEIVER_NOT_EXPORTED, so only broadcasts from
        // this app reach the receiver; older versions use the two-argument call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(AppCloseBroadcast, new IntentFilter("iCast.CloseApp"), Context.RECEIVER_NOT_EXPORTED);
        }
        else {
            registerReceiver(AppCloseBroadcast, new IntentFilter("iCast.CloseApp"));
        }

        mHasMenuButton = hasMenuButton();

        // PreferencesActivity does not register for the finish broadcast, so startLoginActivity
        // leaves it open; onDestroy skips unregistering it for the same reason.
        if (!(this instanceof PreferencesActivity)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                registerReceiver(finishReceiver, new IntentFilter("com.solrerex.books.ACTION_FINISH_ACTIVITY"), Context.RECEIVER_NOT_EXPORTED);
            }
            else {
                registerReceiver(finishReceiver, new IntentFilter("com.solrerex.books.ACTION_FINISH_ACTIVITY"));
            }
        }

        mProgressDialog = new Dialog(this);
        mProgressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        Window window = mProgressDialog.getWindow();
        window.setBackgroundDrawableResource(android.R.color.transparent);
        mProgressDialog.setContentView(R.layout.progress_spinner);

        mPrefsUtils = new PrefsUtils(this);
        BooksApp app = BooksApp.getInstance();
        String activityOnTop = mPrefsUtils.getActivityOnTop();
        // A book counts as playing when PlayerActivity was the last resumed screen or the app
        // holds a playing book, and then only if the user is remembered or logged in.
        isPlaying = "PlayerActivity".equals(activityOnTop) || (app.getPlayingBook() != null);

        isPlaying = isPlaying  && (mPrefsUtils.getRememberUser() || mPrefsUtils.isLogged());
        Login login = mPrefsUtils.getLogin();

        // For user id "1" onCreate returns before token registration; otherwise the push token is
        // refreshed whenever BooksApp.tokenSent is false.
        if ("1".equals(login.mUserId)) {
            return;
        }
        if (!BooksApp.getInstance().tokenSent) {
            PushTokenRegister.refreshToken(this, login, mPrefsUtils);
        }
    }

    /**
     * Clears the playing state, then sends PlayerService the REMOVE action when forced or STOP
     * otherwise; from Android O the service is started as a foreground service. setMenuHome runs
     * last so the footer goes back to the text home button.
     */
    public void closePlayer(boolean isForceClose) {
        isPlaying = false;
        mBookImage = null;
        BooksApp.getInstance().setPlayingBook(null);
        Intent service = new Intent(getApplicationContext(), PlayerService.class);
        service.setAction(isForceClose ? "com.solrerex.books.player.action.REMOVE" : "com.solrerex.books.player.action.STOP");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(service);
        } else {
            startService(service);
        }
        setMenuHome();
    }
    public void closePlayer() {
       closePlayer(false);
    }

    /**
     * Below API 23, or when the permission is already granted, the callback gets true at once and
     * is released. Otherwise the system prompt is requested with code 1 and the callback gets
     * false now, then true later from onRequestPermissionsResult if the user grants it.
     */
    public void isStoragePermissionGranted(StoragePermissionResult storagePermissionResult) {
        this.storagePermissionResult = storagePermissionResult;
        if (Build.VERSION.SDK_INT >= 23) {
            if (PlatformApiHelper.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == android.content.pm.PackageManager.PERMISSION_GRANTED) {
                storagePermissionResult.result(true);
                this.storagePermissionResult = null;
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
                storagePermissionResult.result(false);
            }
        }
        else {
            storagePermissionResult.result(true);
            this.storagePermissionResult = null;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Only request code 1 is handled: on a grant the logger is initialised and the pending
        // callback told true. The callback is cleared in every case, so a denial produces no
        // second call.
        if (requestCode == 1) {
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                BooksApp.getInstance().initLogger();
                if (storagePermissionResult != null) {
                    storagePermissionResult.result(true);
                }
            }
        }
        storagePermissionResult = null;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Puts one fixed entry into the bundle before the platform saves its own state, so
        // outState is never empty.
        outState.putString("WORKAROUND_FOR_BUG_19917_KEY", "WORKAROUND_FOR_BUG_19917_VALUE");
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A re-delivered intent is tracked as a new screen view, under the bare name without the
        // "icast/android/" prefix used in onCreate.
        String trackerName = TAG.replace("Activity", "");
        AnalyticsUtils.trackScreen(trackerName);
    }

    public static void addExceptionsLogs(Context context) {
    }
    
    private boolean hasMenuButton() {
        final ViewConfiguration config = ViewConfiguration.get(this);
        // True on devices with a hardware menu key.
        return config.hasPermanentMenuKey() ? true : false;
    }

    /**
     * Handles ACTION_FINISH_ACTIVITY, which startLoginActivity sends to finish every registered
     * screen before the login screen opens.
     */
    private final BroadcastReceiver finishReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            finish();
        }
    };

    protected void showProgressDialog() {
        showProgressDialog(R.string.loading);
    }

    /**
     * Sets the label to resId and shows the spinner; any exception while doing so is printed and
     * not thrown.
     */
    protected void showProgressDialog(int resId) {
        if (isBlockProgress) {
            return;
        }
        try {
            TextView textView = mProgressDialog.findViewById(R.id.progressDialog_text);
            textView.setText(resId);
            mProgressDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected void hideProgressDialog() {
        try {
            mProgressDialog.dismiss();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The message is the resource text followed by each extra line on its own line, skipping null
     * entries and the text "null"; for example extras "a", null, "b" give the text, then "a", then
     * "b".
     */
    protected void showSimpleDialog(int resId, String... message) {
        AlertDialog alertDialog = new AlertDialog.Builder(this).create();
        StringBuilder builder = new StringBuilder(getString(resId));
        if (message != null && message.length > 0) {
            for (String line : message) {
                if (line != null && !NULL.equals(line)) {
                    builder.append("\n");
                    builder.append(line);
                }
            }
        }
        alertDialog.setMessage(builder.toString());
        alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, getString(R.string.dialog_close), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        alertDialog.show();
    }
    
    /**
     * Posted to the UI thread by ExecuteTask when getResult throws anything other than
     * ServerException.
     */
    protected Runnable networkError = new Runnable() {

        @Override
        public void run() {
            onNetworkError();
        }
    };
    
    /**
     * Inflates footer_buttons into menu_footer_layout after removing any previous footer, gives
     * every button and the cover view one shared listener, and marks the menu shown. It also
     * creates mHideMenuHandler, so the show and hide methods must not run before it.
     */
    protected void initMenu(final int draw) {
        mHideMenuHandler = new Handler();
        final LinearLayout footer = findViewById(R.id.menu_footer_layout);
        footer.removeAllViews();
        mMenu = LayoutInflater.from(this).inflate(R.layout.footer_buttons,footer);
        mIsMenuShown = true;
        mShowNetworkError = true;
        MenuOnClickListener clickListener = new MenuOnClickListener();
        
        mMenuHome = mMenu.findViewById(R.id.footer_button_home);
        mMenuHome.setOnClickListener(clickListener);
        mMenuSettings = mMenu.findViewById(R.id.footer_button_settings);
        mMenuSettings.setOnClickListener(clickListener);
        mMenuWishes = mMenu.findViewById(R.id.footer_button_wish);
        mMenuWishes.setOnClickListener(clickListener);
        mMenuMyBooks = mMenu.findViewById(R.id.footer_button_my);
        mMenuMyBooks.setOnClickListener(clickListener);
        mMenuShop= mMenu.findViewById(R.id.footer_button_shop);
        mMenuShop.setOnClickListener(clickListener);
        mMainHomeImage = findViewById(R.id.footer_button_home_iv);
        mMainHomeImage.setTag(target);
        mMainHomeImage.setOnClickListener(clickListener);
        mMainHomeImageFocus = findViewById(R.id.footer_button_home_iv_focus);
        mMainHomeImageBufferLeft = mMenu.findViewById(R.id.footer_button_home_iv_buffer_left);
        mMainHomeImageBufferRight = mMenu.findViewById(R.id.footer_button_home_iv_buffer_right);


        setMenuDrawable(draw);
    }
    
    /**
     * With a cover set, shows the focused or plain cover view plus its two spacers and hides the
     * text button; without one, hides those views and restores the text home button with a new
     * listener.
     */
    public void setMenuHome() {
        if (mBookImage != null) {
            mMenu.clearAnimation();
            mMenuHome.setVisibility(View.GONE);
            mMenuHome.invalidate();
            setBookImage(mBookImage);
            if (isBookOnFocus) {
                mMainHomeImage.setVisibility(View.GONE);
                mMainHomeImageFocus.setVisibility(View.VISIBLE);
            }
            else {
                mMainHomeImageFocus.setVisibility(View.GONE);
                mMainHomeImage.setVisibility(View.VISIBLE);
            }
            mMenuHome.setVisibility(View.GONE);
            mMainHomeImageBufferLeft.setVisibility(View.VISIBLE);
            mMainHomeImageBufferRight.setVisibility(View.VISIBLE);
        }
        else {
            mMainHomeImage.setVisibility(View.GONE);
            mMainHomeImageFocus.setVisibility(View.GONE);
            mMainHomeImageBufferLeft.setVisibility(View.GONE);
            mMainHomeImageBufferRight.setVisibility(View.GONE);
            mMenuHome = mMenu.findViewById(R.id.footer_button_home);
            MenuOnClickListener clickListener = new MenuOnClickListener();
            mMenuHome.setOnClickListener(clickListener);
            mMenuHome.setVisibility(View.VISIBLE);
        }
        mMainHomeImage.invalidate();
        mMainHomeImageFocus.invalidate();
    }

    /**
     * Routes footer clicks: each branch either builds an intent, leaving start true, or handles
     * the click itself and sets start false; setMenuHome runs afterwards either way.
     */
    private class MenuOnClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            boolean start = true;
            Intent intent = null;
            
            switch (v.getId()) {
                case R.id.footer_button_home_iv :
                    // The cover view opens the player whenever isPlaying is true, with no
                    // connectivity check.
                    if (isPlaying ){
                        intent = new Intent(BaseActivity.this, PlayerActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    }
                    else {
                        intent = new Intent(BaseActivity.this, MainActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    }
                    break;
                case R.id.footer_button_home :
                    // The text home button needs a connection, and goes to the player only when a
                    // cover image is also set.
                    if (Const.isOnline(BaseActivity.this)) {
                        if (isPlaying && mBookImage != null) {
                            intent = new Intent(BaseActivity.this, PlayerActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                        }
                        else {
                            intent = new Intent(BaseActivity.this, MainActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                        }
                    } else {
                        start = false;
                        serverError.run();
                    }
                    break;
                    
                case R.id.footer_button_my:
                    if (mPrefsUtils.isLogged()) {
                       
                        // Already inside BookListActivity: the list is reloaded in place through
                        // refreshList instead of starting another screen.
                        if (getLocalClassName().contains("BookListActivity")) {
                            refreshList(ListType.MY_BOOKS);
                            start = false;
                        } else {
                            intent = new Intent(BaseActivity.this, BookListActivity.class);
                            DEBUG.e("footer_button_my -> start activity");
                            // Every list launch here uses the same "list_ype" extra key, so the
                            // key must stay identical across them.
                            intent.putExtra("list_ype", ListType.MY_BOOKS);
                            intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                        }
                    } else {
                        start = false;
                        // A guest gets the login dialog; after a successful login,
                        // onActivityResult opens this list.
                        showLoginDialog(REQUEST_MYBOOKS);
                    }
                    break;
                    
                case R.id.footer_button_wish:
                    if (mPrefsUtils.isLogged()) {
                        if (Const.isOnline(BaseActivity.this)) {
                            if (getLocalClassName().contains("BookListActivity")) {
                                refreshList(ListType.WISH);
                                start = false;
                            } else {
                                intent = new Intent(BaseActivity.this, BookListActivity.class);
                                DEBUG.e("footer_button_wish -> start activity");
                                intent.putExtra("list_ype", ListType.WISH);
                                intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                            }
                        } else {
                            start = false;
                            serverError.run();
                        }
                    } else {
                        start = false;
                        showLoginDialog(REQUEST_WISH);
                    }
                    break;
                    
                case R.id.footer_button_shop:
                    if (Const.isOnline(BaseActivity.this)) {
                        intent = new Intent(BaseActivity.this, ShopMainActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    } else {
                        start = false;
                        serverError.run();
                    }
                    break;
                // Settings go to preferences for a logged-in user and to FacebookActivity
                // otherwise; neither path checks connectivity.
                case R.id.footer_button_settings:
                    if (mPrefsUtils.isLogged()) {
                        intent = new Intent(BaseActivity.this, PreferencesActivity.class);
                    }
                    else {
                        intent = new Intent(BaseActivity.this, FacebookActivity.class);
                    }
                    intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    break;

                // Clicks from any other view only refresh the home slot.
                default:
                    start = false;
                    break;
            }
            
            if (start) {
                startActivity(intent);
            }
            setMenuHome();
        }
    }
    
    protected void showLoginDialog(final int requestCode) {
        showLoginDialog(requestCode, R.string.dialog_need_login_message);
    }
    
    protected void showPurchaseLoginDialog(int requestCode) {
        showLoginDialog(requestCode, R.string.dialog_need_login_purchase_message);
    }
    
    /**
     * The positive button starts FacebookActivity for a result with requestCode; the negative
     * button only closes the dialog, and errors while showing are printed.
     */
    protected void showLoginDialog(final int requestCode, int message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this) //
                .setTitle(R.string.dialog_login) //
                .setMessage(message) //
                .setPositiveButton(R.string.dialog_login, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        startActivityForResult(new Intent(BaseActivity.this, FacebookActivity.class), requestCode);
                    }
                }) //
                .setNegativeButton(R.string.dialog_cancel, null);
        try {
            builder.create().show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Starts from the action drawables of all five buttons and swaps the given focus drawable into
     * the one matching button. footer_book_action focuses no button and marks the cover as focused
     * instead; any other value leaves every button plain.
     */
    protected void setMenuDrawable(int draw) {
        isBookOnFocus = false;
        int home = R.drawable.footer_home_action;
        int settings = R.drawable.footer_settings_action;
        int wish = R.drawable.footer_wish_action;
        int myBooks = R.drawable.footer_my_action;
        int shop = R.drawable.footer_shop_action;
        
        switch (draw) {
            case R.drawable.footer_settings_focus:
                settings = draw;
                break;
            case R.drawable.footer_wishlist_focus:
                wish = draw;
                break;
            case R.drawable.footer_books_focus:
                myBooks = draw;
                break;
            case R.drawable.footer_cart_focus:
                shop = draw;
                break;
            case R.drawable.footer_icast_focus:
                home = draw;
                break;
            case R.drawable.footer_book_action:
                isBookOnFocus = true;
                break;
            default:
                isBookOnFocus = false;

        }
        
        // The home icon is set only when there is neither a cover nor playback.
        if (mBookImage == null && !isPlaying) {
        mMenuHome.setCompoundDrawablesWithIntrinsicBounds(0, home, 0, 0);
        }
        mMenuSettings.setCompoundDrawablesWithIntrinsicBounds(0, settings, 0, 0);
        mMenuWishes.setCompoundDrawablesWithIntrinsicBounds(0, wish, 0, 0);
        mMenuMyBooks.setCompoundDrawablesWithIntrinsicBounds(0, myBooks, 0, 0);
        mMenuShop.setCompoundDrawablesWithIntrinsicBounds(0, shop, 0, 0);

        setMenuHome();
    }
    
    /**
     * Picasso target. A square image is scaled to app_book_height on both sides and becomes the
     * cover; then the whole footer is rebuilt with the cover focused.
     */
    protected Target target = new Target() {
        
        @Override
        public void onPrepareLoad(Drawable arg0) {
        }
        
        @Override
        public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom arg1) {
            Resources resources = getResources();
            int height = (int) resources.getDimension(R.dimen.app_book_height);
            int width = (int) resources.getDimension(R.dimen.app_book_height);
            if (bitmap != null) {
                Bitmap thumb = Bitmap.createScaledBitmap(bitmap, width, height, false);
                // A non-square bitmap is scaled but never used; the footer is rebuilt either way.
                if (bitmap.getHeight() == bitmap.getWidth()) {
                    setBookImage(thumb);
                }
            }
            // Rebuilding the footer with footer_book_action runs setMenuDrawable and setMenuHome,
            // which show the focused cover if mBookImage is set.
            initMenu(R.drawable.footer_book_action);
        }
        
        @Override
        public void onBitmapFailed(Exception arg0, Drawable arg1) {
        }
    };


    /**
     * Stores the thumbnail in the static field, so setMenuHome on later screens picks it up, and
     * shows it here at once.
     */
    public void setBookImage(Bitmap bookImage ) {
        mBookImage = bookImage;
        mMainHomeImage.setImageBitmap(mBookImage);
        mMainHomeImageFocus.setImageBitmap(mBookImage);
        if (isBookOnFocus) {
            mMainHomeImageFocus.setVisibility(View.VISIBLE);
            mMainHomeImage.setVisibility(View.GONE);
        }
        else {
            mMainHomeImageFocus.setVisibility(View.GONE);
            mMainHomeImage.setVisibility(View.VISIBLE);
        }
        mMenuHome.setVisibility(View.GONE);
        mMenuHome.invalidate();
        mMainHomeImageBufferLeft.setVisibility(View.VISIBLE);
        mMainHomeImageBufferRight.setVisibility(View.VISIBLE);
    }
    
    /**
     * Runs the 300 ms accelerating slide on the whole footer, then refreshes the home slot.
     */
    private void completeAnimation(TranslateAnimation animation) {
        animation.setDuration(MENU_ANIM_TIME);
        animation.setInterpolator(new AccelerateInterpolator(1f));
        mMenu.startAnimation(animation);
        setMenuHome();
    }
    
    /**
     * Posts the hide at once through the handler created in initMenu.
     */
    protected void hideMenuNoDelay() {
        mHideMenuHandler.post(hideMenuThread);
    }
    
    protected void hideMenuDelayed() {
        mHideMenuHandler.postDelayed(hideMenuThread, MENU_AUTOHIDE_TIME);
    }
    
    /**
     * Slides the footer up from its own height only when it is GONE. Any pending hide is cancelled
     * first, and with autoHide a new one is scheduled 6000 ms later.
     */
    protected void showMenu(Boolean autoHide) {
        mIsMenuShown = true;
        if (mMenu.getVisibility() == View.GONE) {
            TranslateAnimation slide = new TranslateAnimation(0, 0, mMenu.getHeight(), 0);
            slide.setAnimationListener(shownListener);
            completeAnimation(slide);
        }
        mHideMenuHandler.removeCallbacks(hideMenuThread);
        if (autoHide) {
            hideMenuDelayed();
        }
    }
    
    /**
     * Ending the hide slide sets the footer to GONE, which is the state showMenu checks before
     * sliding it back.
     */
    Animation.AnimationListener collapseListener = new Animation.AnimationListener() {
        
        @Override
        public void onAnimationStart(Animation animation) {
        }
        
        @Override
        public void onAnimationRepeat(Animation animation) {
        }
        
        @Override
        public void onAnimationEnd(Animation animation) {
            mMenu.setVisibility(View.GONE);
        }
    };
    
    /**
     * Ending the show slide makes the footer visible.
     */
    Animation.AnimationListener shownListener = new Animation.AnimationListener() {
        
        @Override
        public void onAnimationStart(Animation animation) {
        }
        
        @Override
        public void onAnimationRepeat(Animation animation) {
        }
        
        @Override
        public void onAnimationEnd(Animation animation) {
            mMenu.setVisibility(View.VISIBLE);
        }
    };
    
    /**
     * Skips when the menu is already hidden, so repeated posts do not replay the slide.
     */
    private Runnable hideMenuThread = new Runnable() {
        
        @Override
        public void run() {
            if (mIsMenuShown) {
                mIsMenuShown = false;
                TranslateAnimation slide = new TranslateAnimation(0, 0, 0, mMenu.getHeight());
                slide.setAnimationListener(collapseListener);
                completeAnimation(slide);
            }
        }
    };
    
    /**
     * In gift mode the search list is opened for a result with request code 1; otherwise an
     * existing BookListActivity is brought to the front.
     */
    public void searchOnClick(View view) {
        Intent intent = new Intent(BaseActivity.this, BookListActivity.class);
        intent.putExtra("list_ype", ListType.SEARCH);
        if (mIsgift) {
            intent.putExtra("is_gift", true);
            startActivityForResult(intent, 1);
        }
        else {
            intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            startActivity(intent);
        }
    }

    /**
     * Only length is checked, six or more characters; password must not be null.
     */
    protected boolean isPasswordValid(String password) {
        return password.length() >= 6;
    }
    
    protected void showToast(int resId) {
        showToast(getString(resId));
    }
    
    /**
     * The previous toast is cancelled, so quick calls replace each other instead of queueing.
     */
    protected void showToast(String message) {
        if (mToast != null) {
            mToast.cancel();
        }
        mToast = Toast.makeText(this, message, Toast.LENGTH_SHORT);
        mToast.show();
    }
    
    /**
     * Worker thread for one network call: it shows the spinner, calls mTask.getResult, hides the
     * spinner and posts one runnable. ServerException selects serverError, any other exception
     * selects networkError, and otherwise the mPostExecute captured at construction runs.
     */
    protected class ExecuteTask extends Thread {

        Runnable mUiRunnable;

        public ExecuteTask() {
            this(true);
        }
        
        public ExecuteTask(boolean showDialog) {
            mUiRunnable = mPostExecute;
            // Writes the flag shared by the outer activity, not a field of this task.
            mShowDialog = showDialog;
        }

        @Override
        public void run() {
            if (mShowDialog) {
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        showProgressDialog();
                    }
                });
            }
            
            try {
                // Blocking call, so it runs here off the UI thread.
                mBaseModel = mTask.getResult(BaseActivity.this);
            } catch (ServerException e) {
                e.printStackTrace();
                mUiRunnable = serverError;
            } catch (Exception e) {
                e.printStackTrace();
                mUiRunnable = networkError;
            }
            
            if (mShowDialog) {
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        hideProgressDialog();
                    }
                });
            }

            // A failed response carrying that exact description, outside FacebookActivity and
            // RegisterActivity, shows the login-fail dialog; the return then skips mPostExecute.
            if (mBaseModel != null && !mBaseModel.mIsSuccess) {
                if (!TextUtils.isEmpty(mBaseModel.mDesc)) {
                    if (mBaseModel.mDesc.equals("מייל או סיסמא שגויים")) {
                        if (!(BaseActivity.this instanceof FacebookActivity) &&
                                !(BaseActivity.this instanceof RegisterActivity)) {
                            runOnUiThread(new Runnable() {

                                @Override
                                public void run() {
                                    showLoginFailDialog();
                                }
                            });
                            return;
                        }
                    }
                }
            }

            runOnUiThread(mUiRunnable);
        }
    }
    
    private Runnable serverError = new Runnable() {
        
        @Override
        public void run() {
            onServerError();
        }
    };

    protected void onServerError() {

        // Online gives the server-error text, offline the splash error text.
        int message = Const.isOnline(this) ? R.string.dialog_server_error_message : R.string.dialog_splash_error_message;
        AlertDialog.Builder builder = new AlertDialog.Builder(this) //
                .setTitle(R.string.dialog_error_title) //
                .setMessage(message) //
                .setPositiveButton(R.string.dialog_try_again, new DialogInterface.OnClickListener() {
                    
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Retry starts a new task with the current mTask and mPostExecute and the
                        // last written mShowDialog.
                        new ExecuteTask(mShowDialog).start();
                    }
                }) //
                .setNegativeButton(R.string.dialog_close, null);
        try {
            builder.create().show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Shown only when mShowNetworkError is set; its single button opens the my-books list.
     */
    protected void onNetworkError() {
        if (mShowNetworkError) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this) //
                    .setTitle(R.string.dialog_network_error_title) //
                    .setMessage(R.string.dialog_network_error_message) //
                    .setNeutralButton(R.string.dialog_go, new DialogInterface.OnClickListener() {
                        
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            DEBUG.e("onNetworkError start activity");
                            Intent intent = new Intent(  BaseActivity.this,  BookListActivity.class);
                            intent.putExtra("list_ype", ListType.MY_BOOKS);
                            intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                            startActivity(intent);
                        }
                    });
            try {
                builder.create().show();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
    
    protected void refreshList(ListType listType) {
        
    }
    
    /**
     * Not cancelable, so the only way out is the continue button, which logs out.
     */
    private void showLoginFailDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this) //
                .setCancelable(false)
                .setTitle(R.string.dialog_error_title) //
                .setIcon(android.R.drawable.ic_dialog_alert) //
                .setMessage(R.string.dialog_login_fail_message) //
                .setNeutralButton(R.string.dialog_continue, new DialogInterface.OnClickListener() {
                    
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        logout();        
                    }
                });
        try {
            builder.create().show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Deletes every local book, clears the normal login and any Facebook login, and drops the
     * playing state. It then finishes registered screens and opens login, then opens the shop.
     */
    protected void logout() {
        List<Book> localBooks = OfflineUtils.getLocalBooks(false).mBooksList;
        for (Book book : localBooks) {
            OfflineUtils.deleteBook(book.mProductId);
        }
        
        mPrefsUtils.clearNormalLogin();
        if (mPrefsUtils.isFbLogin()) {
            mPrefsUtils.clearFbLogin();
        }
        isPlaying = false;
        mBookImage = null;
        startLoginActivity(false);
        Intent openShop = new Intent(this, ShopMainActivity.class);
        openShop.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivity(openShop);
    }
    
    /**
     * The broadcast first finishes every registered screen; FacebookActivity then opens with
     * is_settings always true and is_fb_login from the argument.
     */
    protected void startLoginActivity(boolean inSettingsMenu) {
        sendBroadcast(new Intent("com.solrerex.books.ACTION_FINISH_ACTIVITY"));
        startActivity(new Intent(this, FacebookActivity.class).putExtra("is_fb_login", inSettingsMenu)
                .putExtra("is_settings", true));
    }
    
    /**
     * Ignores results other than RESULT_OK and acts only on request codes 5 and 6.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode != RESULT_OK) {
            return;
        }
        
        if (requestCode == REQUEST_MYBOOKS || requestCode == REQUEST_WISH) {
            Intent intent = new Intent(this, BookListActivity.class);
            DEBUG.e("onActivityResult start activity");
            intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            if (requestCode == REQUEST_MYBOOKS) {
                intent.putExtra("list_ype", ListType.MY_BOOKS);
            }
            else if (requestCode == REQUEST_WISH) {
                intent.putExtra("list_ype", ListType.WISH);
            }

            startActivity(intent);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Connects only when a subclass has set the client; onStop disconnects it again.
        if (mGoogleApiClient != null) {
            mGoogleApiClient.connect();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (mGoogleApiClient != null) {
            mGoogleApiClient.disconnect();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        isInBackaground = true;
        // The spinner is dismissed whenever the screen pauses.
        hideProgressDialog();
        BooksApp.activityPaused();//On Pause notify the Application
    }

    @Override
    protected void onResume() {
        super.onResume();
        isInBackaground = false;
        // Saves this screen as the one on top; onCreate reads it to tell whether the player was
        // last.
        mPrefsUtils.setActivityOnTop(TAG);
        BooksApp.activityResumed();//On Resume notify the Application

        // The update flag is used once: the store opens and this activity finishes before push
        // handling.
        if (BooksApp.getInstance().shouldUpdateVersion) {
            BooksApp.getInstance().shouldUpdateVersion = false;
            startGooglePlayStroeAndFinish();
            return;
        }
        else if (BooksApp.getInstance().openCategoryNum != null && BooksApp.getInstance().shouldOpenCategory) {
            BooksApp.getInstance().shouldOpenCategory = false;

        }
        // A pending push notification can produce an intent, which is started here.
        Intent intent = PushNotificationHandler.handlePushNotificationEntry(this);
        if (intent != null) {
            startActivity(intent);
        }

    }

    /**
     * A debug package name loses its suffix, for example "pkg.debug" becomes "pkg". The market URI
     * is tried first, the web store page if no app handles it; the activity then finishes.
     */
    private void startGooglePlayStroeAndFinish() {
        String packageName = getPackageName();
        if (packageName.contains(DEBUG_SUFFIX)) {
            packageName = packageName.replace(DEBUG_SUFFIX, "");
        }

        try {
        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
        startActivity(i);
        } catch (ActivityNotFoundException anfe) {
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName));
            startActivity(i);
        }

        finish();
    }

    @Override
    protected void onDestroy() {
        // Unregisters the receivers from onCreate; an IllegalArgumentException for finishReceiver
        // is printed, not thrown.
        unregisterReceiver(AppCloseBroadcast);
        if (!(this instanceof PreferencesActivity)) {
            try {
                unregisterReceiver(finishReceiver);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
        }
        super.onDestroy();
    }

    /**
     * The menu key toggles the footer except in gift mode; returning false means no options menu
     * is shown.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (!mIsgift) {
            if (mIsMenuShown) {
                hideMenuNoDelay();
            } else {
                if (mMenu != null) {
                    showMenu(false);
                }
            }
        }
        return false;
    }
}
