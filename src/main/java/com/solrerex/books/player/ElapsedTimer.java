/*
 * Calls a listener once as soon as the timer starts and then about once a second until it is
 * stopped. It does this with a Handler, bound to the looper of the thread that created the timer,
 * that posts a delayed message to itself. start and stop only change the requested state, and
 * updateRunning turns that request into posting or removing the pending tick.
 */
package com.solrerex.books.player;

import android.os.Handler;
import android.os.Message;
import android.text.format.DateUtils;

public class ElapsedTimer {

    private static final int TICK_WHAT = 2;
    private boolean mStarted;
    private boolean mRunning;
    private OnElapsedListener mOnElapsedListener;

    public void setOnElapsedListener(OnElapsedListener listener) {
        mOnElapsedListener = listener;
    }

    public void start() {
        mStarted = true;
        updateRunning();
    }

    public void stop() {
        mStarted = false;
        updateRunning();
    }

    /**
     * Acts only when the requested state differs from the current one, so a second start queues no
     * second chain of ticks and stop on a stopped timer does nothing.
     */
    private void updateRunning() {
        boolean running = mStarted;
        if (running != mRunning) {
            if (running) {
                dispatchElapsed();
                mHandler.sendMessageDelayed(Message.obtain(mHandler, TICK_WHAT), DateUtils.SECOND_IN_MILLIS);
            } else
                mHandler.removeMessages(TICK_WHAT);

            mRunning = mStarted;
        }
    }

    private void dispatchElapsed() {
        if (mOnElapsedListener != null)
            mOnElapsedListener.onElapsedTick();
    }

    private Handler mHandler = new Handler() {
        public void handleMessage(Message m) {

            // A tick that arrives after stop finds mRunning false, so it neither fires nor
            // re-posts, and the chain ends.
            if (mRunning) {
                dispatchElapsed();
                sendMessageDelayed(Message.obtain(this, TICK_WHAT), DateUtils.SECOND_IN_MILLIS);
            }
        }
    };

    public interface OnElapsedListener {
        public abstract void onElapsedTick();
    }

}
