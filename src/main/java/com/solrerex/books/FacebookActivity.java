/*
 * Signs a user in with email and password, or starts registration or password recovery, and stores
 * a successful login in the shared preferences. Click handlers such as connectOnClick build a
 * Login, requestLogin wraps it in a UserLoginTask, and loginRunnable, installed as mPostExecute,
 * reads the reply from mBaseModel. Because mTask and mPostExecute are shared inherited fields,
 * each request sets both before starting a new ExecuteTask so the task and its handler stay
 * paired. A reply saying the email already exists opens a password prompt that sends the same
 * Login through requestLogin again. Where the screen goes after success depends on the is_settings
 * extra read in onCreate.
 */
package com.solrerex.books;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.solrerex.books.models.Login;
import com.solrerex.books.network.ForgotPassTask;
import com.solrerex.books.network.UserLoginTask;
import com.solrerex.books.utils.Const;
import com.solrerex.books.utils.DEBUG;
import com.solrerex.books.views.PassLostDialog;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class FacebookActivity extends BaseActivity {

    /**
     * Request code for RegisterActivity; onActivityResult matches it together with RESULT_OK.
     */
    public static final int REGISTER_REQUEST = 1;

    private View mFbLogin;

    private EditText mEmail;

    private EditText mPass;

    private CheckBox mRememberMe;

    private TextView mRememberMeText;

    /**
     * True when the launching intent carried is_settings; on success it picks between opening
     * ShopMainActivity and returning RESULT_OK, and on back it also reopens MainActivity.
     */
    private boolean mIsSettings;

    /**
     * Runs after a ForgotPassTask and only reports the outcome through mBaseModel.mIsSuccess as
     * one of two toasts.
     */
    private Runnable passLostRunnable = new Runnable() {

        @Override
        public void run() {
            if (mBaseModel.mIsSuccess) {
                showToast(R.string.login_pass_lost_success);
            } else {
                showToast(R.string.login_pass_lost_failed);
            }
        }
    };

    /**
     * Handles a UserLoginTask reply; it casts mBaseModel to Login, so it must only be installed as
     * mPostExecute next to a login task.
     */
    private Runnable loginRunnable = new Runnable() {

        @Override
        public void run() {
            Login login = (Login) mBaseModel;
            // The password field is cleared on every reply, success or failure, before branching
            // on isSuccess.
            mPass.setText(null);
            switch (login.isSuccess) {
                case 1:
                    mPrefsUtils.setLogin(login);
                    mPrefsUtils.setIsLogged();
                    // Remember-user is stored as true if the checkbox is ticked or the reply
                    // carries a non-null fbId, even when the box is unticked.
                    mPrefsUtils.setRememberUser(mRememberMe.isChecked() || login.fbId != null);
                    mPrefsUtils.setLoginTimeStamp(System.currentTimeMillis());
                    // Without is_settings the caller gets RESULT_OK; MainActivity's REQ_SHOP
                    // branch relies on that to open the shop.
                    if (mIsSettings) {
                        startActivity(new Intent(FacebookActivity.this, ShopMainActivity.class));
                    } else {
                        setResult(RESULT_OK);
                    }
                    finish();

                    break;
                // -1 means the email is already registered; the user is asked for a password and
                // the same Login is retried.
                case -1:
                    showUserExistDialog(login);
                    break;
                // Any other isSuccess value shows the server's mDesc with a fixed contact line
                // appended; a failure building or showing the dialog is caught and printed.
                default:
                    try {
                        DEBUG.e("5555");
                        String msg = login.mDesc.concat("\n").concat("יש ליצור קשר עם  info@mailhost.example");
                        new AlertDialog.Builder(FacebookActivity.this)
                                .setTitle(getString(R.string.dialog_error_title))
                                .setMessage(msg)
                                .setNeutralButton(getString(R.string.dialog_close), null)
                                .create().show();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
            }
        };
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Logs a Base64 SHA digest of each signing certificate of this package under the tag
        // "KeyHash:"; lookup or digest errors are ignored and onCreate goes on.
        try {
            PackageInfo info = getPackageManager().getPackageInfo(
                    "com.solrerex.books",
                    PackageManager.GET_SIGNATURES);
            for (Signature signature : info.signatures) {
                MessageDigest md = MessageDigest.getInstance("SHA");
                md.update(signature.toByteArray());
                Log.d("KeyHash:", Base64.encodeToString(md.digest(), Base64.DEFAULT));
            }
        } catch (PackageManager.NameNotFoundException e) {

        } catch (NoSuchAlgorithmException e) {

        }
        // The layout must be set before initViews, which looks up its views with findViewById.
        setContentView(R.layout.login);
        initMenu(R.drawable.footer_settings_focus);
        initViews();
        mIsSettings = getIntent().getBooleanExtra("is_settings", false);
    }

    private void initViews() {
        mEmail = findViewById(R.id.login_et_email);
        mPass = findViewById(R.id.login_et_pass);
        // Enter pressed down in the password field submits like the connect button, passing a null
        // view.
        mPass.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
                    connectOnClick(null);
                    return true;
                } else {
                    return false;
                }
            }
        });
        mRememberMe = findViewById(R.id.login_checkbox);
        mRememberMeText = findViewById(R.id.login_checkbox_text);
        // Tapping the label beside the checkbox toggles it, so the label acts as part of the
        // checkbox.
        mRememberMeText.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                mRememberMe.setChecked(!mRememberMe.isChecked());
            }
        });
        TextView version = findViewById(R.id.version);
        // If the package lookup fails, versionName stays null and that null is passed to setText.
        String versionName = null;
        try {
            versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            versionName = getString(R.string.preferences_version, versionName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        version.setText(versionName);
    }

    public void connectOnClick(View view) {
        if (TextUtils.isEmpty(mEmail.getText().toString().trim())) {
            showToast(R.string.login_empty_email);
            return;
        } else if (TextUtils.isEmpty(mPass.getText().toString().trim())) {
            showToast(R.string.login_empty_pass);
            return;
        } else if (!Const.isEmailValid(mEmail.getText().toString().trim())) {
            showToast(R.string.login_email_incorrect_toast);
            return;
        }
        Login login = new Login();
        login.mEmail = mEmail.getText().toString().trim();
        login.mPassword = mPass.getText().toString().trim();
        requestLogin(login);
    }

    public void contactOnClick(View view) {
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.appmaker.example/appmaker/")));
    }

    /**
     * The app version is attached to every login; if the lookup fails, appVersion keeps whatever
     * value the Login already had.
     */
    private void requestLogin(Login login) {
        try {
            login.appVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        mTask = new UserLoginTask(this, mPrefsUtils,
                login, false);
        mPostExecute = loginRunnable;
        new ExecuteTask().start();
    }

    public void passLostOnClick(View view) {
        final PassLostDialog dialog = new PassLostDialog(this, R.style.MyDialog);
        dialog.show();
        // The request is sent when the dialog is dismissed; a null email from the dialog means no
        // ForgotPassTask is started.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface dlg) {
                String email = dialog.getEmail();
                if (email == null) {
                    return;
                }

                mTask = new ForgotPassTask(email,
                        mPrefsUtils.getDeviceUUID());
                mPostExecute = passLostRunnable;
                new ExecuteTask().start();
            }
        });
    }

    public void createUserOnClick(View view) {
        startActivityForResult(new Intent(this, RegisterActivity.class), REGISTER_REQUEST);
    }

    /**
     * Prompts for a password when the server reports the email as taken, then retries the login
     * with the same Login object.
     */
    private void showUserExistDialog(final Login login) {
        final EditText pass = new EditText(this);
        pass.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        final AlertDialog d = new AlertDialog.Builder(this)
                .setTitle(getString(R.string.dialog_notice))
                .setMessage(getString(R.string.dialog_login_email_exist, login.mEmail))
                .setView(pass)
                .setPositiveButton(R.string.dialog_ok, null)
                .create();
        d.setOnShowListener(new DialogInterface.OnShowListener() {

            @Override
            public void onShow(final DialogInterface dialog) {
                // The button can only be fetched once the dialog is showing, which is why this is
                // done in onShow.
                final Button b = d.getButton(AlertDialog.BUTTON_POSITIVE);
                b.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // A trimmed password of at least 6 characters is sent and the dialog
                        // closed; "abc12" (5 characters) only shows a toast and keeps the dialog
                        // open.
                        if (pass.getText().toString().trim().length() >= 6) {
                            login.mPassword = pass.getText().toString().trim();
                            requestLogin(login);
                            d.dismiss();
                        } else {
                            showToast(R.string.register_pass_incorrect_toast);
                        }
                    }
                });
                // Enter in the password box runs the same check as tapping the positive button.
                pass.setOnKeyListener(new View.OnKeyListener() {

                    @Override
                    public boolean onKey(View v, int keyCode, KeyEvent event) {
                        if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
                            b.performClick();
                            return true;
                        } else {
                            return false;
                        }
                    }
                });
            }
        });
        // A failure while showing the dialog is caught and printed rather than ending the
        // activity.
        try {
            d.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode,
            final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // After a successful registration the shop is brought to the front and this login screen
        // closed; other results leave it open.
        if (requestCode == REGISTER_REQUEST && resultCode == RESULT_OK) {
            startActivity(new Intent(this, ShopMainActivity.class)
                    .setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
            finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Prefills the email from preferences on every resume, so a stored address replaces
        // whatever was typed before leaving.
        String email = mPrefsUtils.getUserMail();
        if (email != null) {
            mEmail.setText(email);
        }
    }

    @Override
    public void onBackPressed() {
        // super runs first and closes this screen; when opened from settings, MainActivity is then
        // brought to the front.
        super.onBackPressed();
        if (mIsSettings) {
            startActivity(new Intent(this, MainActivity.class).setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
        }
    }
}
