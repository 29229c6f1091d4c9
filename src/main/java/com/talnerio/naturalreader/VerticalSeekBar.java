/*
 * Turns the stock horizontal SeekBar into a vertical one by swapping width and height when it is
 * measured and sized, and by rotating the canvas before the base class draws. Touch handling is
 * replaced: the finger's y position is mapped straight to a progress value. That value goes
 * through setProgress, so the bar lays itself out again, and the listener gets start, progress and
 * stop calls in the order the touch events arrive.
 */
package com.talnerio.naturalreader;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.SeekBar;

/**
 * SeekBar drawn and dragged top to bottom: progress 0 at the top, max at the bottom. Touches are
 * reported through verticalSeekBarChangeListener.
 */
public class VerticalSeekBar extends SeekBar {

    /**
     * Optional; while it is null, touches still move the bar but nothing is notified.
     */
    public OnVerticalSeekBarChangeListener verticalSeekBarChangeListener;

    public interface OnVerticalSeekBarChangeListener {
        void onSetProgress(int progress);

        void onStartTrackingTouch();

        void onStopTrackingTouch();
    }

    public VerticalSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Passes the size on swapped, so the base class lays out its track along the view's
        // height.
        super.onSizeChanged(h, w, oldh, oldw);
    }

    @Override
    protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The base bar is measured as if it were horizontal, with the specs exchanged, and the
        // result is swapped back so the view reports a tall size.
        super.onMeasure(heightMeasureSpec, widthMeasureSpec);
        setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
    }

    @Override
    protected synchronized void onDraw(Canvas c) {
        // Rotating 90 degrees points the base class's x axis down the view, and translating by
        // minus the width shifts the drawing back into the visible area.
        c.rotate(90);
        c.translate(0, -getWidth());
        super.onDraw(c);
    }

    @Override
    public synchronized void setProgress(int progress) {
        super.setProgress(progress);
        // Runs the swapped size callback again with the current size, so the bar is laid out again
        // for the new progress.
        onSizeChanged(getWidth(), getHeight(), 0, 0);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled())
            return false;
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_UP:
                // Example: with max 100 and height 400, a touch at y 100 gives round(100*100/400)
                // = 25. Touches above the top or below the bottom are clamped to 0 and to max.
                int progress = Math.max(0, Math.min(getMax(), Math.round(getMax() * event.getY() / getHeight())));
                setProgress(progress);
                if (verticalSeekBarChangeListener == null)
                    break;
                // A down sends start and then progress, a move sends progress only, and an up
                // sends progress and then stop.
                if (event.getAction() == MotionEvent.ACTION_DOWN)
                    verticalSeekBarChangeListener.onStartTrackingTouch();
                verticalSeekBarChangeListener.onSetProgress(progress);
                if (event.getAction() == MotionEvent.ACTION_UP)
                    verticalSeekBarChangeListener.onStopTrackingTouch();
                break;
            // A cancelled gesture ends tracking without reporting a final position.
            case MotionEvent.ACTION_CANCEL:
                if (verticalSeekBarChangeListener != null)
                    verticalSeekBarChangeListener.onStopTrackingTouch();
                break;
        }
        // Every event is consumed while the bar is enabled, so the view keeps receiving the whole
        // gesture.
        return true;
    }
}
