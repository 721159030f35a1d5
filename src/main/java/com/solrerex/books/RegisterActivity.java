/*
 * Runs a registration screen that checks the entered email, password and confirmation locally,
 * then sends a Login through UserLoginTask on the base class's ExecuteTask. registerRunnable reads
 * the returned Login from mBaseModel and acts on isSuccess. A value of 1 stores the login and the
 * remember flag, then shows a welcome dialog that finishes with RESULT_OK. A value of -1 asks for
 * a password in a dialog and resends through requestRegister. Any other value shows a failure
 * toast. Pressing Enter in either password field follows the same path as tapping its button.
 */
package com.solrerex.books;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import com.solrerex.books.models.Login;
import com.solrerex.books.network.UserLoginTask;
import com.solrerex.books.utils.Const;

public class RegisterActivity extends BaseActivity {

	private EditText mEmail;
	private EditText mPass;
	private EditText mPassConf;
	private CheckBox mRememberMe;
	private View mFbLogin;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.register);
		mEmail = findViewById(R.id.register_et_email);
		mPass = findViewById(R.id.register_et_pass);
		mPassConf = findViewById(R.id.register_et_pass_conf);
		// Only ACTION_DOWN is handled, so one Enter press, which sends a down and an up event,
		// submits once; createOnClick ignores its View, so null is passed.
		mPassConf.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
					createOnClick(null);
					return true;
				}
				return false;
			}
		});

		mRememberMe = findViewById(R.id.register_checkbox);
		// Tapping the label text toggles the checkbox, which makes the label a second touch
		// target.
		findViewById(R.id.register_checkbox_text).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mRememberMe.setChecked(!mRememberMe.isChecked());
			}
		});

		initMenu(R.drawable.footer_settings_focus);
	}

	/**
	 * Checks run in order and only the first failure is reported: an empty email with mismatched
	 * passwords shows only the empty-email toast. Both password fields are cleared only on the
	 * rule and mismatch failures. The confirmation is tested for emptiness untrimmed, so a value
	 * of "   " passes here but then fails isPassMatch, because the trimmed password cannot be
	 * empty at that point.
	 */
	public void createOnClick(View v) {

		Login login = new Login();
		login.mEmail = mEmail.getText().toString().trim();
		login.mPassword = mPass.getText().toString().trim();

		if (TextUtils.isEmpty(login.mEmail)) {
			showToast(R.string.login_empty_email);
		} else if (!Const.isEmailValid(login.mEmail)) {
			showToast(R.string.login_email_incorrect_toast);
		} else if (TextUtils.isEmpty(login.mPassword)) {
			showToast(R.string.login_empty_pass);
		} else if (TextUtils.isEmpty(mPassConf.getText())) {
			showToast(R.string.login_empty_pass);
		} else if (!isPasswordValid(login.mPassword)) {
			showToast(R.string.register_pass_incorrect_toast);
			clearPasswords();

		} else if (!isPassMatch()) {
			showToast(R.string.register_pass_no_match_toast);
			clearPasswords();

		} else {
			login.mDeviceUUID = mPrefsUtils.getDeviceUUID();
			requestRegister(login, true);
		}
	}

	private void clearPasswords() {
		mPass.setText(null);
		mPassConf.setText(null);
	}

	private void requestRegister(Login loginUser, boolean newUser) {

		// Fills the UUID when the caller did not, as on the existing-user dialog path, which
		// resends the Login object returned by the server.
		if (loginUser.mDeviceUUID == null) {
			loginUser.mDeviceUUID = mPrefsUtils.getDeviceUUID();
		}
		try {
			// If the package lookup fails, appVersion keeps its current value and the request is
			// still sent.
			loginUser.appVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		mTask = new UserLoginTask(this, mPrefsUtils, loginUser, newUser);
		// The result handler is stored before the task thread starts, so it is already set when
		// ExecuteTask begins.
		mPostExecute = registerRunnable;
		new ExecuteTask().start();

	}

	private Runnable registerRunnable = new Runnable() {
		@Override
		public void run() {
			// The cast assumes UserLoginTask left a Login in mBaseModel; both password fields are
			// cleared on every outcome.
			Login loginResult = (Login) mBaseModel;
			clearPasswords();
			switch (loginResult.isSuccess) {
			case 1:
				mPrefsUtils.setLogin(loginResult);
				mPrefsUtils.setIsLogged();
				// A non-null fbId keeps the user remembered even when the checkbox is unchecked.
				mPrefsUtils.setRememberUser(mRememberMe.isChecked() || loginResult.fbId != null);
				long timeMillis = System.currentTimeMillis();
				mPrefsUtils.setLoginTimeStamp(timeMillis);
				showWelcomeDialog();
				break;
			case -1: // email already registered
				showUserExistDialog(loginResult);
				break;
			default:
				// The server's description is matched against one fixed message text so that a
				// distinct toast can be shown.
				if (loginResult.mDesc.equals("מייל זה קיים במערכת")) {
					showToast(R.string.register_failed_exist);
				} else {
					showToast(R.string.register_failed);
				}

			}

			if (mFbLogin != null) {
				mFbLogin.setClickable(true);
			}
		}
	};

	private Boolean isPassMatch() {
		String pass = mPass.getText().toString().trim();
		String passConf = mPassConf.getText().toString().trim();
		return pass.equals(passConf);
	}

	/**
	 * welcome user upon successful registration
	 */
	private void showWelcomeDialog() {

		// The dismiss listener is attached to the dialog that is shown, so any way of closing it,
		// whether by button or Back, sets RESULT_OK and finishes.
		new AlertDialog.Builder(this).setMessage(R.string.dialog_welcome_msg)
				.setNeutralButton(R.string.dialog_continue, null).show()
				.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
						setResult(RESULT_OK);
						finish();
					}
				});
	}

	/**
	 * email exists - user should enter password to login to existing
	 * registration
	 */
	private void showUserExistDialog(final Login login) {

		final EditText pass = new EditText(this);
		pass.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);

		final AlertDialog d = new AlertDialog.Builder(this).setTitle(getString(R.string.dialog_notice))
				.setMessage(getString(R.string.dialog_login_email_exist, login.mEmail)).setView(pass)
				.setPositiveButton(R.string.dialog_ok, null).create();

		// The positive button's listener is replaced once the dialog is shown, so that a password
		// that is too short keeps the dialog open instead of letting the default click close it.
		d.setOnShowListener(new DialogInterface.OnShowListener() {

			@Override
			public void onShow(DialogInterface dialog) {
				final Button positiveButton = d.getButton(AlertDialog.BUTTON_POSITIVE);
				positiveButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						// A minimum of six trimmed characters applies here: "abc12" shows the
						// toast and the dialog stays open.
						if (pass.getText().toString().trim().length() >= 6) {
							login.mPassword = pass.getText().toString().trim();
							// The same Login is resent with the new password and its result
							// returns through registerRunnable, so another -1 opens this dialog
							// again.
							requestRegister(login, true);
							d.dismiss();
						} else {
							showToast(R.string.register_pass_incorrect_toast);
						}
					}
				});
				pass.setOnKeyListener(new View.OnKeyListener() {
					@Override
					public boolean onKey(View v, int keyCode, KeyEvent event) {
						if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
							positiveButton.performClick();
							return true;
						}
						return false;
					}
				});
			}
		});
		// If show throws, the exception is only printed and no dialog appears.
		try {
			d.show();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

}
