/*
 * Builds a vertical, horizontally centred, button-like panel from an inflated layout that shows a
 * price, a period and renewal labels. Every constructor calls init, which inflates the layout into
 * this view, gives it a square minimum size and caches the child text views. When XML attributes
 * are present, init then applies the renew flag, the highlight and the period. The public setters
 * only change those cached children, so they work only after init has run.
 */
package com.solrerex.books.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.solrerex.books.R;

public class BuyManuiView extends LinearLayout {

	/**
	 * A custom view for the MANUI in buy dialogs.
	 * 
	 * @param context
	 * @param attrs
	 */
	public BuyManuiView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs);
	}

	public BuyManuiView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context, attrs);
	}

	public BuyManuiView(Context context) {
		super(context);
		init(context, null);
	}

	/**
	 * Inflating with this view as parent and attaching it puts the layout's children straight
	 * inside the panel, which lets findViewById below find them.
	 */
	private void init(Context context, AttributeSet attrs) {
		
		LayoutInflater inflater = LayoutInflater.from(context);
		inflater.inflate(R.layout.buy_manui_button, this, // we are the parent
				true);

		
		this.setOrientation(LinearLayout.VERTICAL);
		
		this.setBackgroundResource(R.drawable.buy_manui_btn_selector);
		this.setGravity(Gravity.CENTER_HORIZONTAL);
		
		// One dimension sets both minimum width and minimum height, so the panel is never smaller
		// than a square of that size.
		int dimen = getResources().getDimensionPixelSize(R.dimen.manui_minWidth);
		this.setMinimumWidth(dimen);
		this.setMinimumHeight(dimen);
		
		mPrice = findViewById(R.id.buy_manui_btn_price);
		mRenew = findViewById(R.id.buy_manui_btn_renew);
		mRenewSub = findViewById(R.id.buy_manui_btn_renew_sub);
		mPeriod = findViewById(R.id.buy_manui_btn_period);

		// Attributes are null only from the one-argument constructor, and then the labels keep
		// whatever the inflated layout gives them.
		if (attrs != null) {
			TypedArray a = context
					.obtainStyledAttributes(attrs, R.styleable.BuyManuiView, 0, 0);

			// Styleable indexes are positional: 1 is the renew flag, 0 the highlight and 2 the
			// period.
			boolean isRenew = a.getBoolean(1, false);
			setRenew(isRenew);
			if (isRenew) {
				// The renew sub view is only ever made visible here and is never hidden again;
				// setRenew changes only the renew label.
				mRenewSub.setVisibility(View.VISIBLE);
			}
			setHighlighted(a.getBoolean(0, false));
			setPeriod(a.getString(2));

			a.recycle();
		}
	}

	/**
	 * Should the manui be styled for renewal. Changes the 'renew' sub button on
	 * manui
	 * 
	 * @param isRenew
	 */
	public void setRenew(boolean isRenew) {
		// INVISIBLE keeps the label's space in the layout, so switching renew on or off does not
		// change the panel's size.
		final int visibility = isRenew ? View.VISIBLE : View.INVISIBLE;
		mRenew.setVisibility(visibility);
	}

	public void setPrice(String price) {
		mPrice.setText(price);
	}

	public void setPeriod(String period) {
		mPeriod.setText(period);
	}

	/**
	 * Toggle the highlight, green background when true
	 * 
	 * @param enabled
	 */
	public void setHighlighted(boolean enabled) {
		if (enabled) {
			mPrice.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.manui_green));
		} else {
			// Resource id 0 removes the background that the highlighted state set.
			mPrice.setBackgroundResource(0);
		}
	}

	// ////////////// Members ///////////////

	private TextView mPrice;
	private TextView mRenew;
	private TextView mPeriod;
	View mRenewSub;
}
