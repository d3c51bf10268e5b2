// Stand-in for ExoPlayer's DefaultTimeBar, written from the app's calls.
package com.google.android.exoplayer2.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A plain progress bar. Touches scrub it: down, move and up are reported to the listeners with
 * the position under the finger.
 */
public class DefaultTimeBar extends View implements TimeBar {
    private final List<OnScrubListener> mListeners = new CopyOnWriteArrayList<>();
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private long mDuration;
    private long mPosition;
    private boolean mScrubbing;

    public DefaultTimeBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void addListener(OnScrubListener listener) {
        mListeners.add(listener);
    }

    public void setDuration(long duration) {
        mDuration = duration;
        invalidate();
    }

    @Override
    public void setPosition(long position) {
        mPosition = position;
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled() || mDuration <= 0 || getWidth() == 0) {
            return false;
        }
        // The position comes from x over the view width, e.g. x = 270 on a 540-pixel view with a
        // 60000 ms duration gives 30000; ExoPlayer's bar measures within its padded progress area
        // and starts a scrub only on a touch inside it.
        long position = Math.max(0, Math.min(mDuration, (long) (event.getX() * mDuration / getWidth())));
        int action = event.getActionMasked();
        for (OnScrubListener listener : mListeners) {
            if (action == MotionEvent.ACTION_DOWN) {
                listener.onScrubStart(this, position);
            } else if (action == MotionEvent.ACTION_MOVE && mScrubbing) {
                listener.onScrubMove(this, position);
            } else if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) && mScrubbing) {
                listener.onScrubStop(this, position, action == MotionEvent.ACTION_CANCEL);
            }
        }
        mScrubbing = action == MotionEvent.ACTION_DOWN || (mScrubbing && action == MotionEvent.ACTION_MOVE);
        setPosition(position);
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float barHeight = 4 * getResources().getDisplayMetrics().density;
        float top = (getHeight() - barHeight) / 2;
        float played = mDuration <= 0 ? 0 : getWidth() * Math.min(1f, (float) mPosition / mDuration);
        mPaint.setColor(0x33FFFFFF);
        canvas.drawRect(0, top, getWidth(), top + barHeight, mPaint);
        mPaint.setColor(0xFFFFFFFF);
        canvas.drawRect(0, top, played, top + barHeight, mPaint);
        canvas.drawCircle(played, getHeight() / 2f, barHeight * 1.5f, mPaint);
    }
}
