/*
 * Handles a click on a coupon dialog button: it logs a "CouponBtnClick" analytics event carrying
 * the coupon's landing page address and the current user id, then dismisses the dialog it was
 * built with.
 */
package com.solrerex.books;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.solrerex.books.models.Coupon;

class CouponBtnClickListener implements View.OnClickListener {
    final PreferencesActivity activity;
    final Coupon coupon;
    final Dialog dialog;

    CouponBtnClickListener(PreferencesActivity activity, Coupon coupon, Dialog dialog) {

        this.activity = activity;
        this.coupon = coupon;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        Bundle bundle = new Bundle();
        bundle.putString("couponUrl", coupon.landingPageUrl);
        bundle.putString("user", activity.mPrefsUtils.getUserId());

        // The activity serves as the Context for the analytics instance, and the event is logged
        // before the dialog closes.
        FirebaseAnalytics.getInstance(activity).logEvent("CouponBtnClick", bundle);

        dialog.dismiss();
    }

}
