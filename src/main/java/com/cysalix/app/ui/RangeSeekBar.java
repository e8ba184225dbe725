/*
 * Selected ages map to screen x through toX, and touches map back through toValue. Both use the
 * width minus one thumb radius at each end. A press picks which thumb to drag, and each move goes
 * through the clamping setters. The listener hears only moves that changed a value.
 */
package com.cysalix.app.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A bar with two thumbs that pick a range of ages, from 13 to 80. Dragging a thumb reports the
 * range to the listener; a thumb cannot pass the other one. Ages are whole years, so the values
 * handed out are Integers.
 */
public class RangeSeekBar<T extends Number> extends View {
    private static final int ABSOLUTE_MIN = 13;
    private static final int ABSOLUTE_MAX = 80;

    /**
     * The selection starts as the full range.
     */
    private int mSelectedMin = ABSOLUTE_MIN;
    private int mSelectedMax = ABSOLUTE_MAX;
    /**
     * The thumb being dragged: true for the max thumb.
     */
    private boolean mDraggingMax;
    private final float mRadius;
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private OnRangeSeekBarChangeListener<T> mListener;

    public interface OnRangeSeekBarChangeListener<T> {
        void onRangeSeekBarValuesChanged(RangeSeekBar<?> bar, T minValue, T maxValue);
    }

    public RangeSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The thumb radius is 12 dp in pixels. At density 2 that gives a radius of 24 and a line
        // width of 8. The radius also insets both track ends.
        mRadius = 12 * getResources().getDisplayMetrics().density;
        mPaint.setStrokeWidth(mRadius / 3);
    }

    public void setSelectedMinValue(T value) {
        // The value is held between 13 and the current max. With max 40, 5 becomes 13 and 50
        // becomes 40.
        mSelectedMin = Math.max(ABSOLUTE_MIN, Math.min(value.intValue(), mSelectedMax));
        invalidate();
    }

    public void setSelectedMaxValue(T value) {
        // The value is held between the current min and 80, so the max thumb can never pass the
        // min thumb.
        mSelectedMax = Math.min(ABSOLUTE_MAX, Math.max(value.intValue(), mSelectedMin));
        invalidate();
    }

    public void setOnRangeSeekBarChangeListener(OnRangeSeekBarChangeListener<T> listener) {
        mListener = listener;
    }

    private float toX(int value) {
        // With width 720 and radius 24, the track spans 672 px. Age 13 sits at 24, age 80 at 696,
        // and age 47 at about 24 + 34 × 672 / 67 ≈ 365.
        return mRadius + (value - ABSOLUTE_MIN) * (getWidth() - 2 * mRadius) / (ABSOLUTE_MAX - ABSOLUTE_MIN);
    }

    private int toValue(float x) {
        // The result is rounded to whole years. Touches off the track give values outside 13–80: x
        // 0 gives 11, which the setters clamp back to 13.
        return ABSOLUTE_MIN + Math.round((x - mRadius) * (ABSOLUTE_MAX - ABSOLUTE_MIN) / (getWidth() - 2 * mRadius));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The height is at least one thumb's diameter. The width comes from the parent.
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize((int) (2 * mRadius), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float y = getHeight() / 2f;
        mPaint.setColor(Color.LTGRAY);
        // The full track is drawn in grey first, so the blue selected stretch and the thumbs paint
        // over it.
        canvas.drawLine(mRadius, y, getWidth() - mRadius, y, mPaint);
        mPaint.setColor(Color.parseColor("#03A9F4"));
        canvas.drawLine(toX(mSelectedMin), y, toX(mSelectedMax), y, mPaint);
        canvas.drawCircle(toX(mSelectedMin), y, mRadius, mPaint);
        canvas.drawCircle(toX(mSelectedMax), y, mRadius, mPaint);
    }

    @SuppressWarnings("unchecked")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            // The nearer thumb; when both sit together, the one that can move towards the touch.
            float toMin = Math.abs(event.getX() - toX(mSelectedMin));
            float toMax = Math.abs(event.getX() - toX(mSelectedMax));
            // When both thumbs share one x, a touch to their right drags the max thumb and a touch
            // to their left drags the min thumb. Each then has room to move.
            mDraggingMax = toMax < toMin || (toMax == toMin && event.getX() > toX(mSelectedMax));
        } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
            // The old values are kept so the listener fires only when a setter actually changed
            // something.
            int min = mSelectedMin, max = mSelectedMax;
            if (mDraggingMax) {
                setSelectedMaxValue((T) Integer.valueOf(toValue(event.getX())));
            } else {
                setSelectedMinValue((T) Integer.valueOf(toValue(event.getX())));
            }
            if (mListener != null && (min != mSelectedMin || max != mSelectedMax)) {
                mListener.onRangeSeekBarValuesChanged(this, (T) Integer.valueOf(mSelectedMin),
                        (T) Integer.valueOf(mSelectedMax));
            }
        }
        // Consuming every event, including ACTION_DOWN, is what makes the following move events
        // arrive here.
        return true;
    }
}
