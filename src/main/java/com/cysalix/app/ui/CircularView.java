/*
 * Draws a filled background circle with a stroked arc over it, whose sweep shows a value as a
 * share of a configured range. The fluent setters only store fields. Paints and bounds are built
 * from them when the view attaches to a window, so they must be set before attachment. Detaching
 * drops the paints, bounds and handler. setValues turns a value into degrees and posts a message
 * whose handler invalidates the view, which redraws through onDraw. A static helper builds a
 * repeating scale animation for callers to apply.
 */
package com.cysalix.app.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;

import com.cysalix.app.R;

import java.util.Random;

public class CircularView extends View {
    private RectF mOneBounds;
    private Paint mOnePaint;
    private static final float START_DEGREES = 0f;
    private int mOneDegrees;
    private int mRange;
    private int mOneValue = 0;
    private float mOneWidth;
    private int mOneColor;
    private int mBackgroundColor;
    private int mBackgroundCenter;
    private int mBackgroundRadius;
    private Paint mBackgroundPaint;
    private SpeedHandler mSpinHandler;


    @SuppressLint("Recycle")
    public CircularView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        mSpinHandler = new SpeedHandler(this);
        setupBounds();
        setupPaints();

    }

    /**
     * With the handler null, setValues skips posting redraws while detached; the next attach
     * rebuilds paints and bounds from the current fields.
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        mSpinHandler = null;
        mOnePaint = null;
        mOneBounds = null;
        mBackgroundPaint = null;
    }

    private void setupPaints() {
        mOnePaint = new Paint();
        mOnePaint.setColor(mOneColor);
        mOnePaint.setAntiAlias(true);
        mOnePaint.setStyle(Paint.Style.STROKE);
        mOnePaint.setStrokeWidth(mOneWidth);

        mBackgroundPaint = new Paint();
        mBackgroundPaint.setColor(mBackgroundColor);
        mBackgroundPaint.setAntiAlias(true);
        mBackgroundPaint.setStyle(Paint.Style.FILL);
    }

    /**
     * Needs layout params with an explicit pixel width and height, and the circle uses width/2 for
     * both x and y, so a square view is expected. Example: width 200, padding 10, stroke 8 gives
     * center 100, radius 90, and an arc rect from 14 to 186, insetting by half the stroke so the
     * stroke stays inside the padding.
     */
    private void setupBounds() {
        mBackgroundCenter = getLayoutParams().width / 2;
        mBackgroundRadius = mBackgroundCenter - getPaddingTop();

        mOneBounds = new RectF(
                getPaddingTop() + mOneWidth / 2f,
                getPaddingLeft() + mOneWidth / 2f,
                getLayoutParams().width - getPaddingRight() - (mOneWidth / 2f),
                getLayoutParams().height - getPaddingBottom() - (mOneWidth / 2f));
    }

    private void init(TypedArray attributes) {
        mOneWidth = getResources().getDimension(R.dimen.width);
        // Orange
        mOneColor = 0xFFED7C5A; // default

        mOneDegrees = 0; // default
    }

    /**
     * The circle is drawn first so the arc lies on top; the arc starts at 0 degrees (3 o'clock)
     * and sweeps clockwise without lines to the center.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawCircle(mBackgroundCenter, mBackgroundCenter, mBackgroundRadius, mBackgroundPaint);
        canvas.drawArc(mOneBounds, START_DEGREES, mOneDegrees, false, mOnePaint);
    }


    /**
     * Only the first value is used, and values above the range clamp to a full circle. Example:
     * range 200, value 50 gives round(50*360/200) = 90 degrees; value 250 gives 360.
     */
    public void setValues(int newOneValue, int secondValue, int thirdValue) {
        if (newOneValue <= mRange) {
            mOneDegrees = Math.round((newOneValue * 360f) / mRange);
        } else {
            mOneDegrees = 360;
        }
        mOneValue = newOneValue;

        // The redraw is posted to the handler, which runs on the looper of the thread that
        // attached the view; a view not attached draws the new sweep when it is attached.
        if (mSpinHandler != null) {
            mSpinHandler.sendEmptyMessage(0);
        }
    }


    /**
     * The range is the value that maps to a full 360-degree sweep, read when setValues computes
     * the sweep.
     */
    public CircularView setRange(int range) {
        mRange = range;
        return this;
    }

    public CircularView setFirstWidth(float width) {
        mOneWidth = width;
        return this;
    }

    public CircularView setFirstColor(int color) {
        mOneColor = color;
        return this;
    }

    /**
     * Does not call the superclass, so the platform background is unchanged; the color only fills
     * the drawn circle once paints are built on attach.
     */
    @Override
    public void setBackgroundColor(int color) {
        mBackgroundColor = color;
    }

    private static class SpeedHandler extends Handler {
        private CircularView view;

        public SpeedHandler(CircularView view) {
            this.view = view;
        }

        @Override
        public void handleMessage(Message msg) {
            view.invalidate();
            super.handleMessage(msg);
        }
    }

    /**
     * Returns, without starting it, an animation scaling from 1.0 to 1.1 on both axes over one
     * second, pivoting at 20% of the parent's width and 10% of its height, repeating indefinitely.
     */
    public static Animation startAnimation() {
        long duration = 1000;
        int repeatCount = Animation.INFINITE;

        float pivotX;
        float pivotY;

        Random r = new Random(System.nanoTime());

        pivotX = 0.2f; // fraction of the parent size
        Log.d("RESPONSE", "X" + pivotX);
        pivotY = 0.1f; // fraction of the parent size
        Log.d("RESPONSE", "Y" + pivotY);
        float scaleFactor = (r.nextFloat()) / 4;
        scaleFactor = 1 + scaleFactor;
        Log.d("RESPONSE", "--scaleFactor--" + scaleFactor);
        scaleFactor = 1.1f;
        Animation scaleAnimation = new ScaleAnimation(1.0f,
                scaleFactor,
                1.0f,
                scaleFactor,
                Animation.RELATIVE_TO_PARENT, pivotX,
                Animation.RELATIVE_TO_PARENT, pivotY);

        scaleAnimation.setDuration(duration);
        scaleAnimation.setFillAfter(false);
        scaleAnimation.setFillBefore(false);
        scaleAnimation.setRepeatCount(repeatCount);
        scaleAnimation.setRepeatMode(Animation.INFINITE);
        return scaleAnimation;
    }
}
