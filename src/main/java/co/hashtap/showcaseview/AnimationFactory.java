/*
 * Defines how a showcase animates: fading a view in or out over a duration with start or end
 * callbacks, and moving its target to a point.
 */
package co.hashtap.showcaseview;

import android.graphics.Point;
import android.view.View;

interface AnimationFactory {

    void fadeInView(View view, long duration, AnimationStartListener listener);
    void fadeOutView(View view, long duration, AnimationEndListener listener);
    void animateTargetToPoint(ShowcaseView showcase, Point point);

    interface AnimationStartListener {
        void onAnimationStart();
    }

    interface AnimationEndListener {
        void onAnimationEnd();
    }
}
