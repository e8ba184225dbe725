/*
 * Gives a target's position as the center of a view in window coordinates. When only an id was
 * given, the view is looked up in the activity on first use.
 */
package co.hashtap.showcaseview.targets;

import android.app.Activity;
import android.graphics.Point;
import android.view.View;

public class ViewTarget implements Target {
    private View mView;
    private int mViewId;
    private Activity mActivity;

    public ViewTarget(View view) {
        this.mView = view;
    }

    public ViewTarget(int viewId, Activity activity) {
        this.mActivity = activity;
        this.mViewId = viewId;
    }

    @Override
    public Point getPoint() {
        // The found view is cached, so an id not yet in the layout is looked up again on later
        // calls until it resolves.
        if (mView == null && mActivity != null) {
            mView = mActivity.findViewById(mViewId);
        }
        if (mView == null) {
            return NONE.getPoint();
        }

        final int[] location = new int[2];
        mView.getLocationInWindow(location);
        final int x = location[0] + mView.getWidth() / 2;
        final int y = location[1] + mView.getHeight() / 2;
        return new Point(x, y);
    }

    public View getView() {
        return mView;
    }
}
