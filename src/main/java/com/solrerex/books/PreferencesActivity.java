/*
 * Settings screen that shows login state, notification toggles, a subscription button and the app
 * version, and that drives coupon redemption and login refresh. Network work goes through the
 * inherited mTask and mPostExecute pair, started by ExecuteTask. Coupon redemption ends in
 * getCouponRunnable, which starts a login refresh through refreshUserData and then picks a dialog
 * by the coupon's successType; the login refresh ends in loginRunnable. The ShouldOpenNewActivity
 * flag is shared between the coupon dialogs and loginRunnable and decides whether a successful
 * refresh jumps to the shop. Views are set up in onCreate and resynced from preferences and the
 * account on each onResume.
 */
package com.solrerex.books;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.solrerex.books.lazylist.ImageLoader;
import com.solrerex.books.models.AccountManager;
import com.solrerex.books.models.Coupon;
import com.solrerex.books.models.Login;
import com.solrerex.books.models.PurchaseData;
import com.solrerex.books.network.AddNewPurchaseTask;
import com.solrerex.books.network.CouponRedeem;
import com.solrerex.books.network.UserLoginTask;
import com.solrerex.books.utils.BooksApp;
import com.solrerex.books.utils.CustomDialogsCreator;
import com.solrerex.books.utils.OfflineUtils;
import com.solrerex.books.utils.PrefsUtils;
import com.solrerex.books.views.CouponInputEditTextStyler;

import java.io.File;
import java.util.ArrayList;

public class PreferencesActivity extends BaseBillingActivity {

	private TextView mEmail;
	private TextView mLoginTV;
	private FrameLayout mLogin;
	private FrameLayout mFbLogin;
	private TextView mFbLoginTV;
	private boolean mIsFbLogin;
	private ViewGroup mLoggedUserData;
	private Button mSubScription;
	/**
	 * Read by loginRunnable: true lets a successful login refresh open the shop and finish. The
	 * coupon flows clear it before refreshing so the user stays on the coupon dialog.
	 */
	private boolean ShouldOpenNewActivity = true;
	/**
	 * Request code passed to showLoginDialog when a logged-out user taps the purchase entry.
	 */
	private static final int REQ_LOGIN = 745;
	private CheckBox mNewBookNotification, mGeneralNotification;
	String logo = "http://vendor.example/site/images/logo.png";
	String text = "hello this is test";

	// Saves the refreshed login and, unless suppressed, returns to the shop
	private Runnable loginRunnable = new Runnable() {

		@Override
		public void run() {
			// mBaseModel is read as the Login produced by the UserLoginTask installed in
			// refreshUserData, the only place that sets this runnable as the follow-up.
			Login login = (Login) mBaseModel;
			// Only isSuccess == 1 stores the login and may navigate; any other value skips both.
			if (login.isSuccess == 1) {
				mPrefsUtils.setLogin(login);
				mPrefsUtils.setIsLogged();
				if (ShouldOpenNewActivity) {
					Intent intent = new Intent(PreferencesActivity.this, ShopMainActivity.class);
					startActivity(intent);
					finish();
				}
			}
			// Runs on success and failure alike, so the Facebook button is clickable again after
			// each refresh.
			mFbLogin.setClickable(true);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.preferences);
		initViews();
		initMenu(R.drawable.footer_settings_focus);

		// The long press on the powered-by area that mails the log files is wired only when debug
		// logging is on, and only after storage permission is granted.
		if (BooksApp.DEBUG_LOG) {
			findViewById(R.id.powered_wrapper).setOnLongClickListener( new View.OnLongClickListener() {

				@Override
				public boolean onLongClick(final View v) {

					isStoragePermissionGranted(new StoragePermissionResult()
					{
						@Override
						public void result(boolean result) {

							if (result)
								sendEmail();
						}
					});
					// Returning false leaves the long press unconsumed.
					return false;
				}
			});

		}
	}

	/**
	 * Builds a send intent for the two log files in the Logs folder on external storage. A file
	 * that does not exist is skipped, so zero, one or two attachments may go out.
	 */
	private void sendEmail()
	{
		Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND_MULTIPLE);
		emailIntent.setType("vnd.android.cursor.dir/email");
		String to[] = {""};
		emailIntent.putExtra(Intent.EXTRA_EMAIL, to);

		ArrayList<Uri> uris = new ArrayList<Uri>();

		File folder = new File(Environment.getExternalStorageDirectory(), "Logs");
		File file = new File(folder, "log.txt");
		File file2 = new File(folder, "log2.txt");

		if (file.exists())
			uris.add(FileProvider.getUriForFile(this, "com.solrerex.books.file.provider", file));
		if (file2.exists())
			uris.add(FileProvider.getUriForFile(this, "com.solrerex.books.file.provider", file2));

		emailIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
		// Granting read permission on the content URIs lets the chosen mail app open the
		// attachments served by the FileProvider.
		emailIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Subject");
		startActivity(Intent.createChooser(emailIntent, "Send email..."));
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	private void initViews() {
		mLogin = findViewById(R.id.preferences_normal_login);
		mFbLogin = findViewById(R.id.preferences_fb_login);
		mLoginTV = findViewById(R.id.preferences_normal_login_text);
		mFbLoginTV = findViewById(R.id.preferences_fb_login_text);
		mLoggedUserData = findViewById(R.id.logged_user_info_wrapper);
		mSubScription = findViewById(R.id.preferences_subscription);

		// Subscribed accounts get INVISIBLE, which keeps the button's space in the layout.
		// updateViews repeats this check on each resume.
		if(AccountManager.getInstance().getAccount().isSubscribed())
			mSubScription.setVisibility(View.INVISIBLE);
		else
			mSubScription.setVisibility(View.VISIBLE);


		mEmail = findViewById(R.id.login_et_email);

		mNewBookNotification = findViewById(R.id.preferences_new_book_notification);
		// Each checkbox starts from the stored preference, and its listener writes every later
		// change back, including toggles made by the row click handlers below.
		mNewBookNotification.setChecked(mPrefsUtils.showNewestBookNotification());
		mNewBookNotification.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				setNewBookNotification(isChecked);
			}
		});

		mGeneralNotification = findViewById(R.id.preferences_general_notification);
		mGeneralNotification.setChecked(mPrefsUtils.showGeneralNotification());
		mGeneralNotification.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				setGeneralNotification(isChecked);
			}
		});

		TextView version = findViewById(R.id.version);
		String versionStr = null;
		// If the package lookup fails, versionStr stays null and the version label ends up empty.
		try {
			versionStr = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
			versionStr = getString(R.string.preferences_version, versionStr);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		version.setText(versionStr);
	}

	/**
	 * Flipping the checkbox fires its change listener, which persists the value, so no direct
	 * preference write is needed here.
	 */
	public void onNewBookNotificationClick(View v)
	{
		mNewBookNotification.setChecked(!mNewBookNotification.isChecked());
	}

	public void onGeneralNotificationClick(View v)
	{
		mGeneralNotification.setChecked(!mGeneralNotification.isChecked());
	}

	private void setNewBookNotification(boolean enabled)
	{
		mPrefsUtils.setShowNewestBookNotification(enabled);
	}

	private void setGeneralNotification(boolean enabled)
	{
		mPrefsUtils.setShowGeneralNotification(enabled);
	}

	@Override
	protected void doAfterPurchase() {

	}

	/**
	 * Message id used by the inherited purchase-success dialog.
	 */
	@Override
	protected int getSuccessDialogMessageId() {
		return R.string.dialog_purchase_time_bank_success_message;
	}

	@Override
	protected void onResume() {
		super.onResume();
		updateViews();
	}

	/**
	 * The label reads as logged in when either a normal or a Facebook login is stored. The
	 * Facebook button is hidden in every case, and the user info block follows isLogged.
	 */
	private void updateViews() {
		boolean isNormalLogin = mPrefsUtils.isNormalLogin();
		// Cached in a field because login() reads it to choose between logout and login.
		mIsFbLogin = mPrefsUtils.isFbLogin();
		setLoginText(isNormalLogin || mIsFbLogin);
		mFbLogin.setVisibility(View.GONE);
		mLoggedUserData.setVisibility(mPrefsUtils.isLogged() ? View.VISIBLE : View.GONE);

		if(AccountManager.getInstance().getAccount().isSubscribed())
			mSubScription.setVisibility(View.INVISIBLE);
		else
			mSubScription.setVisibility(View.VISIBLE);

		if (isNormalLogin) {
			if (!TextUtils.isEmpty(mPrefsUtils.getUserMail())) {
				mLoginTV.setText(mLoginTV.getText().toString());
			}
		}
	}

	/**
	 * Logged-in users open the purchase screen; others are asked to log in with REQ_LOGIN.
	 */
	public void manuiOnClick(View v) {
		if (mPrefsUtils.isLogged()) {
			Intent intent = new Intent(this, BuyManuiActivity.class);
			startActivity(intent);
		} else
			showLoginDialog(REQ_LOGIN);
	}
	
	/**
	 * Asks for a coupon code. Confirming sends the raw text, an empty string included, to
	 * getRedeemCoupon; cancelling only closes the dialog.
	 */
	public void couponOnClick(View v) {
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setMessage("ממש קופון");

		final EditText input = new EditText(this);
		new CouponInputEditTextStyler(input).style();

        LinearLayout layout = new LinearLayout(this);
        layout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        layout.setPadding(30, 0, 30, 0);
        input.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        layout.addView(input);
        alert.setView(layout);
		alert.setPositiveButton("אשר", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				getRedeemCoupon(input.getText().toString());
			}
		});
		
		alert.setNegativeButton("בטל", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.cancel();
			}
		});

		Dialog dialog = alert.create();
		// A visible soft-input state, plus the explicit showSoftInput after focusing, brings the
		// keyboard up as the dialog appears.
		dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

		dialog.show();

		input.requestFocus();
		InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.showSoftInput(input, InputMethodManager.SHOW_IMPLICIT);

	}
	
	/**
	 * The task and follow-up fields are shared, so both are set together right before ExecuteTask
	 * starts; getCouponRunnable handles the CouponRedeem result.
	 */
	private void getRedeemCoupon(String couponNum){
		mTask = new CouponRedeem(mPrefsUtils.getUserId(), couponNum);
		mPostExecute = getCouponRunnable;
		new ExecuteTask().start();
	}
	
	/**
	 * The dialog itself is built by CustomDialogsCreator. However it is dismissed, the activity
	 * opens the shop and finishes.
	 */
	private void openTLDialog(final Coupon coupon) {
		CustomDialogsCreator.createCustomDialog(PreferencesActivity.this, coupon, new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				Intent intent = new Intent(PreferencesActivity.this, ShopMainActivity.class);
				startActivity(intent);
				finish();
			}
		});
	}
	
	/**
	 * Shows the coupon's description and optional logo. Its dismiss listener then decides the next
	 * screen from mProductType.
	 */
	private void openSimpleCouponDialog(final Coupon coupon) {
		
		final Dialog dialog = new Dialog(PreferencesActivity.this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.coupon_custom_dialog);
		
		TextView textSuccess =  dialog.findViewById(R.id.coupon_custom_msg);
		ImageView logo =  dialog.findViewById(R.id.coupon_custom_logo);
		// An empty logo address is skipped.
		if (coupon.logoUrl != null && !coupon.logoUrl.isEmpty())
			ImageLoader.displayImage(coupon.logoUrl, logo);
		
		textSuccess.setText(coupon.mDesc);

		View approve = dialog.findViewById(R.id.coupon_custom_btn);
		approve.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				// Product types 3 and 8 open the coupon's book with the coupon_redeem extra. Type
				// 4 refreshes the login and opens the shop. Any other type leaves the user on this
				// screen.
				if(coupon.mProductType == 3 || coupon.mProductType == 8){
					Intent intent = new Intent(PreferencesActivity.this, BookDetailsActivity.class);
					intent.putExtra("book_id", coupon.mBookId);
					intent.putExtra("coupon_redeem", true);
					startActivity(intent);
					finish();
				}
				else if(coupon.mProductType == 4){
					refreshUserData(mPrefsUtils.getLogin());
					ShouldOpenNewActivity= false;
					Intent intent = new Intent(PreferencesActivity.this, ShopMainActivity.class);
					startActivity(intent);
					finish();
				}
				
			}
		});

		dialog.show();
	}

	private Runnable getCouponRunnable = new Runnable() {

		@Override
		public void run() {
			// mBaseModel is read as the Coupon from CouponRedeem. The flag is cleared before
			// refreshUserData, so the refresh started here does not navigate away unless a later
			// button sets the flag again.
			final Coupon coupon = (Coupon) mBaseModel;
			ShouldOpenNewActivity= false;
			// refreshUserData overwrites mTask and mPostExecute, so the shared pair now points at
			// the login refresh instead of the redemption.
			refreshUserData(mPrefsUtils.getLogin());

			// With successType 1, a landing page or a logo selects the custom dialog, and neither
			// selects the simple one. For example, a set logoUrl with an empty landingPageUrl goes
			// to openTLDialog.
			if (coupon.successType == 1) {
				if ((coupon.landingPageUrl != null && !coupon.landingPageUrl.equals("")) || (coupon.logoUrl != null && !coupon.logoUrl.equals(""))) {
					openTLDialog(coupon);
				} else
					openSimpleCouponDialog(coupon);

			} else if (coupon.successType == 4) {
				// With successType 4, a non-empty landing page selects the yes/no dialog below;
				// otherwise the simple dialog is used.
				if (coupon.landingPageUrl != null && !coupon.landingPageUrl.equals("")) {
					final Dialog dialog = new Dialog(PreferencesActivity.this);
					dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
					dialog.setContentView(R.layout.coupon_tl_dialog);
					final TextView textSuccess = dialog.findViewById(R.id.coupon_tl_msg);
					ImageView logo = dialog.findViewById(R.id.coupon_tl_logo);
					if (coupon.logoUrl != null && coupon.logoUrl != "")
						ImageLoader.displayImage(coupon.logoUrl, logo);

					textSuccess.setText(coupon.mDesc);
					// Not cancelable, so back and outside touches are ignored and only the two
					// buttons close it.
					dialog.setCancelable(false);

					View yesBtn = dialog.findViewById(R.id.coupon_tl_btn_yes);
					yesBtn.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {

							// On yes, type 3 opens the book and finishes. Type 4 sets the flag
							// again and refreshes the login, so loginRunnable opens the shop on
							// success. Other types only dismiss.
							if(coupon.mProductType == 3){
								Intent intent = new Intent(PreferencesActivity.this, BookDetailsActivity.class);
								intent.putExtra("book_id", coupon.mBookId);
								startActivity(intent);
								finish();
							}
							else if(coupon.mProductType == 4){
								ShouldOpenNewActivity = true;
								refreshUserData(mPrefsUtils.getLogin());
							}
								dialog.dismiss();

						}
					});
					
					View noBtn = dialog.findViewById(R.id.coupon_tl_btn_no);
					noBtn.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							// On no, the follow-up question about the landing page is shown, and
							// then this dialog closes.
							openTLConfirmDialog(coupon);
							dialog.dismiss();

						}
					});

					dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
						@Override
						public void onDismiss(DialogInterface dialog) {
							
						}
					});

					dialog.show();

				} else
					openSimpleCouponDialog(coupon);

			} else {
				// Any successType other than 1 or 4 only shows the server's description with an OK
				// button.
				new AlertDialog.Builder(PreferencesActivity.this).setMessage(coupon.mDesc)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {}
						}).show();
			}

		}
	};	

	/**
	 * On the positive answer, the login is refreshed without navigating and the landing page opens
	 * in a browser. On the negative answer, the book opens for types 3 and 8, or the login is
	 * refreshed for type 4.
	 */
	private void openTLConfirmDialog(final Coupon coupon) {
		AlertDialog.Builder alert = new AlertDialog.Builder(PreferencesActivity.this);
		alert.setMessage("האם תרצה להרשם לספריה?");
		alert.setPositiveButton("כן", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				ShouldOpenNewActivity = false;
				refreshUserData(mPrefsUtils.getLogin());
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(coupon.landingPageUrl));
				startActivity(intent);
				dialog.dismiss();
			}
		});
		alert.setNegativeButton("פעם אחרת", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				if(coupon.mProductType == 3 || coupon.mProductType == 8){
					Intent intent = new Intent(PreferencesActivity.this, BookDetailsActivity.class);
					intent.putExtra("book_id", coupon.mBookId);
					startActivity(intent);
					finish();
				}
				else if(coupon.mProductType == 4){
					refreshUserData(mPrefsUtils.getLogin());
				}
				
				dialog.dismiss();
			}
		});

		AlertDialog alertDialog = alert.create();
		alertDialog.show();

	}

	/**
	 * Stamps the current app version on the stored login and reruns UserLoginTask with it, leaving
	 * loginRunnable to handle the result. If the version lookup fails, appVersion keeps its
	 * previous value.
	 */
	private void refreshUserData(Login login) {
		try {
			login.appVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		mTask = new UserLoginTask(PreferencesActivity.this,mPrefsUtils, login, false);
		mPostExecute = loginRunnable;
		new ExecuteTask().start();
	}

	/**
	 * When logged in, the account line is shown only if a mail address is stored; with no stored
	 * mail, its visibility is left as it was.
	 */
	private void setLoginText(boolean isLoggedIn) {
		if (isLoggedIn) {
			mLoginTV.setText(R.string.preferences_logout);
			String email = mPrefsUtils.getUserMail();
			if (email != null) {
				mEmail.setText("הינך מחובר לחשבון " + email);
				mEmail.setVisibility(View.VISIBLE);
			}
		} else {
			mLoginTV.setText(R.string.preferences_login);
			mEmail.setVisibility(View.GONE);
		}
	}

	public void loginOnClick(View view) {
		final int id = view.getId();
		BooksApp app = BooksApp.getInstance();
		// While audio plays or downloads, a login change needs confirmation. Answering yes
		// broadcasts stop requests for both before continuing.
		if (app.isPlaying() || app.isDownloading()) {
			// If building or showing the dialog throws, the error is printed and no login or
			// logout happens.
			try {
				new AlertDialog.Builder(this).setTitle(R.string.dialog_notice).setMessage(R.string.dialog_prefs_stop_playing)
						.setPositiveButton(R.string.dialog_yes, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								sendBroadcast(new Intent("com.solrerex.books.STOP_PLAY"));
								sendBroadcast(new Intent("com.solrerex.books.STOP_DOWNLOAD"));
								login(id);
							}
						}).setNegativeButton(R.string.dialog_no, null).create().show();
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else
			login(id);
	}

	private void login(int id) {
		// Logout applies when the normal-login button is pressed while a normal login is stored,
		// or for any button while updateViews has cached a Facebook login. Every other case opens
		// the login screen.
		if ((id == mLogin.getId() && mPrefsUtils.isNormalLogin()) || mIsFbLogin) {// logout
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.dialog_prefs_logout_title);
			// The extra warning text is added only when locally stored books exist.
			if (!OfflineUtils.getLocalBooks(false).mBooksList.isEmpty())
				builder.setMessage(R.string.dialog_prefs_logout_message);
			builder.setPositiveButton(R.string.dialog_yes, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					logout();
				}
			});
			builder.setNegativeButton(R.string.dialog_no, null);
			builder.create();
			builder.show();
		} else
			startLoginActivity(true);
	}

	public void emailOnClick(View view) {
		// Pre-fills a support mail with the device UUID, SDK level, app version and the user's
		// mail. If the version lookup fails, the version is left as an empty string.
		Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", getString(R.string.preferences_email_link), null));
		emailIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.preferences_email_title));
		int buildVer = Build.VERSION.SDK_INT;
		String vers = "";
		try {
			vers = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		PrefsUtils pu = new PrefsUtils();
		String text = " Device UID: " + pu.getDeviceUUID() + "\n Android SDK version: " + buildVer + "\n iCast Version: " + vers + "\n Mail: "
				+ pu.getUserMail() + "\n\n\n";

		emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, text);
		startActivity(Intent.createChooser(emailIntent, "שלח דואר"));
	}

	public void linksOnClick(View view) {
		// Conditions open in an in-app web dialog and the social page opens in an external
		// browser. Other ids do nothing.
		switch (view.getId()) {
		case R.id.preferences_conditions:
			showConditionsDialog(getString(R.string.preferences_conditions_link));
			break;
		case R.id.preferences_fb_icast:
			openLink(R.string.preferences_fb_icast_link);
			break;
		}
	}

	public void contactOnClick(View view) {
		Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
		Uri uri = Uri.parse("http://www.vendor.example/site/");
		intent.setData(uri);
		startActivity(intent);
	}

	private void openLink(int resId) {
		openLink(getString(resId));
	}

	private void openLink(String url) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		Uri uri = Uri.parse(url);
		intent.setData(uri);
		startActivity(intent);
	}

	/**
	 * The progress indicator shows while the page loads, and the dialog appears only from
	 * onPageFinished. The isShowing check keeps later page loads, such as followed links, from
	 * showing it again or hiding progress a second time.
	 */
	private void showConditionsDialog(String url) {
		showProgressDialog();
		WebView webView = new WebView(this);
		webView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
		webView.loadUrl(url);
		final AlertDialog dialog = new AlertDialog.Builder(this).setView(webView).setNeutralButton(R.string.dialog_close, null).create();
		dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				if (!dialog.isShowing()) {
					hideProgressDialog();
					try {
						dialog.show();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String href) {
				// Returning true after loading the link keeps navigation inside this WebView
				// instead of handing it to another app.
				view.loadUrl(href);
				return true;
			}
		});
	}

	/*************** purchase ************************/
	private static final String ITEM_TYPE = "4";

	@Override
	protected void managePurchaseData(PurchaseData data) {
		// The purchase is recorded with ITEM_TYPE, and the inherited finishPurchase runs as the
		// follow-up.
		mTask = new AddNewPurchaseTask(this, data, ITEM_TYPE);
		mPostExecute = finishPurchase;
		new ExecuteTask().start();
	}

	private void purchaseItem(int quantity, String signedData) {
	}

}
