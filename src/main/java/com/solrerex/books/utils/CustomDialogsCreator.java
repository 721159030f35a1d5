/*
 * Builds and shows a modal, untitled coupon dialog with the coupon description and an optional
 * logo. The yes button logs a Firebase Analytics event and opens the coupon landing page through a
 * view intent; the cancel button only closes the dialog. The optional dismiss listener receives
 * each dismissal, whichever button caused it.
 */
package com.solrerex.books.utils;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.solrerex.books.R;
import com.solrerex.books.lazylist.ImageLoader;
import com.solrerex.books.models.Coupon;

public class CustomDialogsCreator {

	public static void createCustomDialog(final Activity activity, final Coupon coupon,
			DialogInterface.OnDismissListener listener) {
		final Dialog dialog = new Dialog(activity);
		
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		dialog.setContentView(R.layout.coupon_tl_dialog);
		
		TextView msg = dialog.findViewById(R.id.coupon_tl_msg);
		
		ImageView logo = dialog.findViewById(R.id.coupon_tl_logo);
		// The logo is loaded only for a non-null, non-empty URL; otherwise the layout's own image
		// stays.
		if(coupon.logoUrl != null && !coupon.logoUrl.isEmpty())
			ImageLoader.displayImage(coupon.logoUrl, logo);
		
		msg.setText(coupon.mDesc);

		// Back presses and outside touches do not close the dialog, so only the two buttons
		// dismiss it.
		dialog.setCancelable(false);
		
		String buttonText = coupon.okButtonText; 
		
		Button yesButton = dialog.findViewById(R.id.coupon_tl_btn_yes);
		// An empty okButtonText hides the yes button but keeps its space (INVISIBLE, not GONE). A
		// null text is not equal to "", so the button is still shown.
		if(!"".equals(buttonText))
		{
			yesButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The event records the landing URL and the stored user id.
					Bundle ga_open_storytel = new Bundle();
					ga_open_storytel.putString("couponUrl", coupon.landingPageUrl);
					ga_open_storytel.putString("user", new PrefsUtils(activity).getUserId());
					FirebaseAnalytics.getInstance(activity).logEvent("CouponBtnClick", ga_open_storytel);
					
					// Dismissing first also fires the dismiss listener before the landing page
					// opens.
					dialog.dismiss();
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setData(Uri.parse(coupon.landingPageUrl));
					activity.startActivity(intent);
				}
			});	
			yesButton.setText(buttonText);
		}
		else {
			yesButton.setVisibility(View.INVISIBLE);
		}
		
		Button noButton = dialog.findViewById(R.id.coupon_tl_btn_no);
		noButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		noButton.setText(coupon.cancelButtonText);
		// The listener is attached only when one is given.
		if (listener != null) {
			dialog.setOnDismissListener(listener);
		}
		dialog.show();
	}
}
