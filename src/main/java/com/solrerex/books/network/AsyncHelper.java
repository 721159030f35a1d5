/*
 * Base for helpers that run AsyncTasks: tasks are kept in a synchronized list so cancel() can stop
 * and drop each one still tracked. AsyncListener offers one failure callback carrying an error
 * code and a Bundle.
 */
package com.solrerex.books.network;

import android.os.AsyncTask;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public abstract class AsyncHelper {
    private static final String TAG = AsyncHelper.class.getSimpleName();
    /**
     * Package-private so classes in this package can register tasks.
     */
    final List<AsyncTask> mAsyncTasks = Collections.synchronizedList(new ArrayList<AsyncTask>());

    public void cancel() {
        Iterator<AsyncTask> iterator = mAsyncTasks.iterator();
        while (iterator.hasNext()) {
            // cancel(true) also allows interrupting a task already running; removing through the
            // iterator, not the list, avoids a ConcurrentModificationException during the loop.
            iterator.next().cancel(true);
            iterator.remove();
        }
    }

    public interface AsyncListener {
        void onFailed(int errorCode, Bundle bundle);
    }
}
