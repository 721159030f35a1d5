/*
 * Converts dp values to pixels using the display density, and underlines every occurrence of a
 * phrase within a TextView's current text.
 */
package com.solrerex.books.utils;

import android.content.Context;
import android.content.res.Resources;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.UnderlineSpan;
import android.util.TypedValue;
import android.widget.TextView;

public class ViewUtils {

    /**
     * Converts DP to PX.
     */
    public static int getPxFromDp(Context context, float size) {
        // The result is dp times display density, truncated by the int cast: 10 dp at density 2.75
        // gives 27.5, returned as 27.
        Resources r = context.getResources();
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, size, r.getDisplayMetrics());
    }

    /**
     * Sets part of a text to be underlined.
     */
    public static void setUnderLineText(TextView tv, String phraseToUnderline) {
        String text = tv.getText().toString();
        int index = text.indexOf(phraseToUnderline, 0);
        SpannableString spannableString = new SpannableString(tv.getText());
        // The search restarts one character after each match, so overlapping matches are all
        // underlined: "aa" in "aaa" gets spans from 0 and from 1. The text is set again after each
        // new span.
        for (int from = 0; from < text.length() && index != -1; from = index + 1) {
            index = text.indexOf(phraseToUnderline, from);
            if (index == -1)
                break;
            else {
                // Each occurrence needs its own span object
                UnderlineSpan underlineSpan = new UnderlineSpan();
                spannableString.setSpan(underlineSpan, index, index + phraseToUnderline.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                tv.setText(spannableString, TextView.BufferType.SPANNABLE);
            }
        }
    }
}
