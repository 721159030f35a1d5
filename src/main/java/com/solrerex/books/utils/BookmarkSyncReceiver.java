/*
 * When the device has a network and no sync is running, a broadcast starts a background thread
 * that pushes each saved, unsynced bookmark position to the server. Afterwards only the ids whose
 * position update reported failure are stored back for the next try. The static isSync flag is the
 * only guard against overlapping runs: it is set before the thread is built and cleared when the
 * thread ends or when there is nothing to sync.
 */
package com.solrerex.books.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.solrerex.books.models.Bookmark;
import com.solrerex.books.models.OfflineBook;
import com.solrerex.books.network.AddListenCounterTask;
import com.solrerex.books.network.UpdateListenCounterTask;

import java.util.HashSet;
import java.util.Set;

public class BookmarkSyncReceiver extends BroadcastReceiver {

	private static final String TAG = "BookmarkSyncReceiver";

	/**
	 * True from the moment a sync starts until its thread finishes or finds an empty set.
	 */
	private static boolean isSync = false;

	@Override
	public void onReceive(Context context, Intent intent) {
		if (Const.getNetworkState(context) != Const.NetState.OFFLINE
				&& !isSync) {
			isSync = true;
			new SyncBookmarksThread(context);
		}
	}

	private class SyncBookmarksThread extends Thread {
		Context context;

		PrefsUtils prefs;

		Set<String> list;

		/**
		 * The thread starts itself from the constructor. If the id set is empty it never starts
		 * and releases the flag, so the next broadcast can try again.
		 */
		public SyncBookmarksThread(Context context) {
			this.context = context;
			this.prefs = new PrefsUtils(context);
			this.list = prefs.getBookmarksSyncIds();
			if (!list.isEmpty())
				start();
			else
				isSync = false;
		}

		@Override
		public void run() {
			Set<String> result = new HashSet<String>();
			for (String bookId : list) {
				try {
					OfflineBook book = OfflineUtils.getBookFromId(bookId);

					Bookmark bookmark = book.bookmark;
					String chapterId = book.bookmark.chapterId;
					int timeSpan = bookmark.timeSpan;

					// Registers a listen for the bookmarked chapter. The auditId it returns
					// identifies the record that is then updated with the saved timeSpan.
					Bookmark bmrk = (Bookmark) new AddListenCounterTask(context, bookId,
							chapterId).getResult(context);
					// An id is kept for retry only when an auditId came back and the update did
					// not succeed. A null auditId drops the id.
					if (bmrk.auditId != null
							&& !new UpdateListenCounterTask(context,
									bmrk.auditId, timeSpan)
									.getResult(context).mIsSuccess)
						result.add(bookId);
				} catch (Exception e) {
					// An id whose sync throws is not added to result, so it leaves the stored set.
					e.printStackTrace();
				}
			}
			// Replaces the stored id set as a whole with the retry set.
			prefs.setBookmarksSyncIds(result);
			isSync = false;
		}
	}

}
