package co.hashtap.showcaseview;

import android.app.Activity;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cysalix.app.R;
import co.hashtap.showcaseview.targets.Target;

/**
 * A tour card over an activity's whole window: a dimmed backdrop with a ringed hole on the
 * target's point, a title, a text, a next button and a close button. show() puts it on the
 * activity's decor view, hide() and the close button take it off.
 */
public class ShowcaseView extends RelativeLayout implements ShowcaseViewApi {
    private final Activity mActivity;
    private final TextView mTitle;
    private final TextView mText;
    private final Button mNext;
    private final Button mClose;
    private final float mRadius;
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path mPath = new Path();
    private int mBackgroundColor = 0xB3000000;
    private Target mTarget = Target.NONE;
    private boolean mBlocksTouches = true;
    private boolean mHideOnTouchOutside;
    private boolean mHighlightTarget = true;

    public ShowcaseView(Activity activity) {
        super(activity);
        mActivity = activity;
        inflate(activity, R.layout.showcase_view, this);
        mTitle = (TextView) findViewById(R.id.sv_title);
        mText = (TextView) findViewById(R.id.sv_text);
        mNext = (Button) findViewById(R.id.sv_next);
        mClose = (Button) findViewById(R.id.sv_close);
        mClose.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                hide();
            }
        });
        mRadius = 48 * getResources().getDisplayMetrics().density;
        mPaint.setStrokeWidth(mRadius / 16);
        mPath.setFillType(Path.FillType.EVEN_ODD);
    }

    public void setTarget(Target target) {
        mTarget = target;
        invalidate();
    }

    public void setNextButtonClick(View.OnClickListener listener) {
        mNext.setOnClickListener(listener);
    }

    /**
     * Does what a click on the next button does.
     */
    public void goNext() {
        mNext.performClick();
    }

    /**
     * @param style a style resource: its android:textColor colours the texts and its
     *              android:background the backdrop
     */
    @Override
    public void setStyle(int style) {
        // obtainStyledAttributes wants the attributes in ascending order.
        TypedArray a = getContext().obtainStyledAttributes(style,
                new int[]{android.R.attr.textColor, android.R.attr.background});
        mTitle.setTextColor(a.getColor(0, mTitle.getCurrentTextColor()));
        mText.setTextColor(a.getColor(0, mText.getCurrentTextColor()));
        mBackgroundColor = a.getColor(1, mBackgroundColor);
        a.recycle();
        invalidate();
    }

    @Override
    public void setBlocksTouches(boolean blockTouches) {
        mBlocksTouches = blockTouches;
    }

    @Override
    public void setContentTitle(CharSequence contentTitle) {
        mTitle.setText(contentTitle);
    }

    @Override
    public void setContentText(CharSequence detailsText) {
        mText.setText(detailsText);
    }

    @Override
    public void setNextButtonPosition(RelativeLayout.LayoutParams layoutParams) {
        mNext.setLayoutParams(layoutParams);
    }

    @Override
    public void setCloseButtonPosition(RelativeLayout.LayoutParams layoutParams) {
        mClose.setLayoutParams(layoutParams);
    }

    @Override
    public void setHideOnTouchOutside(boolean hideOnTouchOutside) {
        mHideOnTouchOutside = hideOnTouchOutside;
    }

    @Override
    public void setHighlightTarget(boolean onTarget) {
        mHighlightTarget = onTarget;
        invalidate();
    }

    @Override
    public boolean isHighlightTarget() {
        return mHighlightTarget;
    }

    @Override
    public void show() {
        if (getParent() == null) {
            ((ViewGroup) mActivity.getWindow().getDecorView()).addView(this,
                    new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        }
    }

    @Override
    public void hide() {
        if (getParent() != null) {
            ((ViewGroup) getParent()).removeView(this);
        }
    }

    @Override
    public boolean isShowing() {
        return getParent() != null;
    }

    /**
     * The target's point, or off target the point on the nearer of the top and bottom edges
     * straight above or below it. This view covers the window, so window coordinates are its own.
     */
    private Point highlightPoint() {
        Point point = mTarget.getPoint();
        if (!mHighlightTarget) {
            point.y = point.y < getHeight() / 2 ? 0 : getHeight();
        }
        return point;
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        Point point = highlightPoint();
        mPath.reset();
        mPath.addRect(0, 0, getWidth(), getHeight(), Path.Direction.CW);
        mPath.addCircle(point.x, point.y, mRadius, Path.Direction.CW);
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setColor(mBackgroundColor);
        canvas.drawPath(mPath, mPaint);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setColor(Color.WHITE);
        canvas.drawCircle(point.x, point.y, mRadius, mPaint);
        super.dispatchDraw(canvas);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mHideOnTouchOutside && event.getAction() == MotionEvent.ACTION_DOWN) {
            Point point = highlightPoint();
            if (Math.hypot(event.getX() - point.x, event.getY() - point.y) > mRadius) {
                hide();
            }
        }
        return mBlocksTouches;
    }
}
