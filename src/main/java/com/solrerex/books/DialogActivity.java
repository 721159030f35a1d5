/*
 * Shows a one-time prompt about the last-played book, then closes itself. It loads the last-played
 * book and prefers the database copy found by its product id. It finishes at once if there is no
 * book or its download is complete. Otherwise it shows an alert whose message depends on whether
 * the book was bought and includes the book's name. The positive button opens the book details
 * screen in a new task, and every path out of the dialog calls finish.
 */
package com.solrerex.books;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.solrerex.books.models.OfflineBook;
import com.solrerex.books.utils.OfflineUtils;

public class DialogActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		OfflineBook book = OfflineUtils.getLastPlayedBook(this);
		// If the database lookup returns null, the saved last-played record is kept and used for
		// the checks below.
		OfflineBook bookFromDB = null;
		if (book != null) {
			bookFromDB = OfflineUtils.getBookFromId(book.mProductId);
		}
		if (bookFromDB != null) {
			book = bookFromDB;
		}
		
		// Nothing to offer, so the activity closes before any UI is shown.
		if (book == null || book.isDownloadComplete) {
			finish();
		} else {
			String dialogString = "";
			// The opening part of the message is chosen by purchase state, and the book-name part
			// is appended after it.
			if (!book.isBought()) {
				dialogString += "\u05d1\u05e8\u05d5\u05da \u05d4\u05d1\u05d0\u05d4 \u05dc\u05d1\u05df \u05d2\u05d5\u05e8\u05d9\u05d5\u05df, \u05d4\u05d0\u05dd \u05d1\u05e8\u05e6\u05d5\u05e0\u05da \u05dc\u05e8\u05db\u05d5\u05e9 \u05d5";
			} else {
				dialogString += "\u05d1\u05e8\u05d5\u05da \u05d4\u05d1\u05d0\u05d4 \u05dc\u05d1\u05df \u05d2\u05d5\u05e8\u05d9\u05d5\u05df, \u05d4\u05d0\u05dd \u05d1\u05e8\u05e6\u05d5\u05e0\u05da ";
			}
			if (!book.isDownloadComplete) {
				dialogString += "\u05dc\u05d4\u05d5\u05e8\u05d9\u05d3 \u05d0\u05ea \u05d4\u05e1\u05e4\u05e8 \"" + book.mName + "\" \u05d1\u05db\u05d3\u05d9 \u05dc\u05e9\u05de\u05d5\u05e2 \u05d0\u05d5\u05ea\u05d5 \u05d1\u05d6\u05de\u05df \u05d8\u05d9\u05e1\u05d4?";
			}
			
			// Copied into a final local so the anonymous click listener can capture it.
			final String BookId = book.mProductId;
			
			AlertDialog alertDialog = new AlertDialog.Builder(this).create();
			alertDialog.setIcon(R.drawable.ic_launcher);
			alertDialog.setTitle("iCast");
			alertDialog.setMessage(dialogString);
			
			alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "\u05dc\u05e2\u05de\u05d5\u05d3 \u05d4\u05e1\u05e4\u05e8", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
			         dialog.dismiss();
				  	 Intent bookIntent = new Intent(DialogActivity.this, BookDetailsActivity.class);
			    	 // CLEAR_TASK only takes effect together with NEW_TASK; the existing task is
			    	 // cleared, so the details screen becomes its root.
			    	 bookIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
				     bookIntent.putExtra("book_id", BookId);
				     startActivity(bookIntent);
				     finish();
			     }
			 });
	
			
			// Dismissing without opening anything, by the button or by Back, also closes the
			// activity, so no blank screen is left behind.
			alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "\u05d1\u05d8\u05dc", new DialogInterface.OnClickListener() {
			      public void onClick(DialogInterface dialog, int which) {
			         dialog.dismiss();
			         finish();
			      }
			});
			
			alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					finish();
				}
			});

			alertDialog.show();
		}
	}
}
