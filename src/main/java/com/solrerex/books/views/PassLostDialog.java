package com.solrerex.books.views;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.solrerex.books.R;

import java.util.regex.Pattern;

public class PassLostDialog extends Dialog implements android.view.View.OnClickListener {
	public PassLostDialog(Context context, int theme) {
		super(context, theme);
		mContext = context;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Dialog#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Make background completely transparent
		getWindow().getDecorView().setBackgroundColor(00000000);

		setContentView(R.layout.login_pass_lost_dialog);
		mEmail = findViewById(R.id.pass_lost_email);
		findViewById(R.id.pass_lost_send).setOnClickListener(this);
		findViewById(R.id.pass_lost_cancel).setOnClickListener(this);
	}

	/**
	 * Check if the given email is in a valid format to be sent to password
	 * retriever.
	 * 
	 * @param email
	 * @return true if the string is email format, false if not.
	 */
	protected boolean isEmailValid(String email) {
		// Check if username matches an email
		Pattern pattern = Pattern.compile("^[\\w\\.-]+@([\\w\\-]+\\.)+[A-Z]{2,4}$", Pattern.CASE_INSENSITIVE);
		return pattern.matcher(email).matches();
	}

	/**
	 * @return the email which was inserted, or null if send was not pressed
	 */
	public String getEmail() {
		// Gives null when the dialog was cancelled or closed without a valid send, so callers can
		// tell the two cases apart.
		if (mIsSendPressed) {
			return mEmail.getText().toString().trim();
		}
		return null;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.view.View.OnClickListener#onClick(android.view.View)
	 */
	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.pass_lost_cancel) {
			dismiss();
		} else {
			// Every click that is not cancel is handled as send. The dialog stays open until the
			// email is both non-empty and valid.
			String email = mEmail.getText().toString().trim();
			if (email.length() == 0) {
				Toast.makeText(mContext, R.string.login_empty_email, Toast.LENGTH_SHORT).show();
			} else if (!isEmailValid(email)) {
				Toast.makeText(mContext, R.string.login_email_incorrect_toast, Toast.LENGTH_SHORT).show();
			} else {
				mIsSendPressed = true;
				dismiss();
			}
		}
	}

	// ///////////// Members ///////////

	private boolean mIsSendPressed;

	private Context mContext;

	private EditText mEmail;
}
