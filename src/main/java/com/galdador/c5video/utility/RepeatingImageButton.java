package com.galdador.c5video.utility;

import android.content.Context;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;

/**
 * ImageButton that, while held down, calls its RepeatListener every interval; on release the listener
 * gets a last call with repcnt -1. A short press stays a plain click.
 */
public class RepeatingImageButton extends ImageButton {

    public interface RepeatListener {
        /**
         * @param howlong milliseconds since the button was first held
         * @param repcnt  number of the call, starting at 0; -1 when the button is released
         */
        void onRepeat(View v, long howlong, int repcnt);
    }

    private long mStartTime;
    private int mRepeatCount;
    private RepeatListener mListener;
    private long mInterval = 500;

    private final Runnable mRepeater = new Runnable() {
        public void run() {
            doRepeat(false);
            if (isPressed()) {
                postDelayed(this, mInterval);
            }
        }
    };

    public RepeatingImageButton(Context context) {
        this(context, null);
    }

    public RepeatingImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setFocusable(true);
        setLongClickable(true);
    }

    public void setRepeatListener(RepeatListener l, long interval) {
        mListener = l;
        mInterval = interval;
    }

    @Override
    public boolean performLongClick() {
        if (mListener == null) {
            return super.performLongClick();
        }
        mStartTime = SystemClock.elapsedRealtime();
        mRepeatCount = 0;
        post(mRepeater);
        return true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            stopRepeat();
        }
        return super.onTouchEvent(event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER) {
            stopRepeat();
        }
        return super.onKeyUp(keyCode, event);
    }

    private void stopRepeat() {
        removeCallbacks(mRepeater);
        if (mStartTime != 0) {
            doRepeat(true);
            mStartTime = 0;
        }
    }

    private void doRepeat(boolean last) {
        if (mListener != null) {
            mListener.onRepeat(this, SystemClock.elapsedRealtime() - mStartTime, last ? -1 : mRepeatCount++);
        }
    }
}
