/*
 * Keeps an EditText's text right-aligned while the field is empty and left-aligned once it holds
 * text, vertically centred in both cases.
 */
package com.solrerex.books.views;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.EditText;

public class MyEditText extends EditText implements TextWatcher {

	private boolean	isIcsOrHigher;

	public MyEditText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initVersion();
	}

	public MyEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		initVersion();
	}

	public MyEditText(Context context) {
		super(context);
		initVersion();
	}

	private void initVersion() {
		// The flag is always set to true here, so the gravity switch runs on every text change.
		isIcsOrHigher = true;
	}

	@Override
	public void afterTextChanged(Editable arg0) {
	}

	@Override
	public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
	}

	@Override
	public void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
		// For example, deleting the last character leaves a length of 0, so the gravity flips back
		// to right.
		if (isIcsOrHigher)
			if (text.length() == 0)
				setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
			else
				setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);

		super.onTextChanged(text, start, lengthBefore, lengthAfter);
	}

}
