package co.hashtap.showcaseview.targets;

import android.graphics.Point;

/**
 * Where a showcase points, in window coordinates.
 */
public interface Target {
    /**
     * No target: its point lies far offscreen, so nothing is highlighted.
     */
    Target NONE = new Target() {
        @Override
        public Point getPoint() {
            return new Point(1000000, 1000000);
        }
    };

    Point getPoint();
}
