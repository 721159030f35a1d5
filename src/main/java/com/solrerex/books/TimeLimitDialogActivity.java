/*
 * Shows one alert carrying the intent's Title text and finishes the activity when the alert is
 * dismissed. For Id 3 or 4, both buttons call cleanBookData, set the subscription off and start a
 * new stack with the shop at the bottom: OK leads to BuyManuiActivity and Cancel to the details of
 * bookId. Any other Id gets only an OK button, which just dismisses.
 */
package com.solrerex.books;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import androidx.core.app.TaskStackBuilder;

import com.solrerex.books.models.AccountManager;
import com.solrerex.books.utils.DEBUG;

public class TimeLimitDialogActivity extends BaseActivity {

    String chapterText = "";

    int id = 1;
    String bookId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        chapterText = getIntent().getStringExtra("Title");
        // A missing Id reads as 0, replacing the field's initial 1, and 0 matches neither 3 nor 4.
        id = getIntent().getIntExtra("Id", 0);
        bookId = getIntent().getStringExtra("bookId");
        DEBUG.d(bookId + "sad");

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("iCast");
        builder.setMessage(chapterText);
        builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

                // Only ids 3 and 4 reach the purchase flow; for any other id OK just closes the
                // dialog.
                if (id != 5 && (id == 4 || id == 3)) {
                    cleanBookData();
                    AccountManager.getInstance().setSubscription(false);
                    TaskStackBuilder taskStackBuilder = TaskStackBuilder.create(TimeLimitDialogActivity.this);
                    taskStackBuilder.addNextIntent(
                            new Intent(TimeLimitDialogActivity.this, ShopMainActivity.class)
                                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    );
                    Intent buySubscription = new Intent(TimeLimitDialogActivity.this, BuyManuiActivity.class);
                    buySubscription.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    taskStackBuilder.addNextIntent(buySubscription);
                    taskStackBuilder.startActivities();
                }
                // Dismissing triggers the listener below, which finishes this activity.
                dialog.dismiss();
            }
        });

        // The Cancel button exists only for ids 3 and 4; AlertDialog buttons dismiss the dialog on
        // click, so this path also ends in finish().
        if (id == 4 || id == 3) {
            builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialog, int which) {
                    cleanBookData();
                    AccountManager.getInstance().setSubscription(false);
                    TaskStackBuilder taskStackBuilder = TaskStackBuilder.create(TimeLimitDialogActivity.this);
                    taskStackBuilder.addNextIntent(
                            new Intent(TimeLimitDialogActivity.this, ShopMainActivity.class)
                                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    );
                    Intent bookDetails = new Intent(TimeLimitDialogActivity.this, BookDetailsActivity.class);
                    bookDetails.putExtra("book_id", bookId);
                    bookDetails.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    taskStackBuilder.addNextIntent(bookDetails);
                    taskStackBuilder.startActivities();
                }
            });
        }
        Dialog dialog = builder.create();
        // Finishing on dismiss keeps this activity from staying open without its dialog.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                finish();

            }
        });
        dialog.show();

    }
}
