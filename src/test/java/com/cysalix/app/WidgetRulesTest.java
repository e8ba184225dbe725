/*
 * Tests four custom widgets on their own, each one built directly in a Robolectric activity or on
 * the application context without the app's screens. The pager and seek bar are driven by a
 * programmatic scroll and by raw touch events. The ring is drawn into a bitmap, and the GPS
 * tracker reads Robolectric's shadow LocationManager. Each test joins its results into one string,
 * so a single assertEquals shows every value that differs.
 */
package com.cysalix.app;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import com.cysalix.app.service.GPSTracker;
import com.cysalix.app.ui.CircularView;
import com.cysalix.app.ui.RangeSeekBar;
import com.cysalix.app.widget.RecyclerViewPager;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLocationManager;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WidgetRulesTest {

    /**
     * The pager is 300 px wide and shows five 100 px items. The listener logs the position, the
     * swipe type and the item's horizontal centre for each centre snap.
     */
    @Test
    public void pagerCentresTheNearestItemWhenItStopsAndReportsIt() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerViewPager pager = new RecyclerViewPager(activity, null);
        activity.setContentView(pager, new ViewGroup.LayoutParams(300, 100));
        pager.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
                View item = new View(parent.getContext());
                item.setLayoutParams(new RecyclerView.LayoutParams(100, 100));
                return new RecyclerView.ViewHolder(item) {};
            }
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {}
            public int getItemCount() { return 5; }
        });
        StringBuilder snapped = new StringBuilder();
        pager.addSnapListener(new RecyclerViewPager.SnapRecyclerViewListener() {
            public void onCenterItemSnapped(int position, RecyclerView.ViewHolder h, RecyclerViewPager.SwipeType type) {
                snapped.append(position + " " + type + " " + (h.itemView.getLeft() + h.itemView.getRight()) / 2 + ";");
            }
            public void onLeftItemSnapped(int position, RecyclerView.ViewHolder h) {}
            public void onRightItemSnapped(int position, RecyclerView.ViewHolder h) {}
        });
        // Two seconds of idling run the first layout and snap. The pager centres item 1, logged
        // with SWIPE at x 150, the middle of 300 px.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // A tap's scroll that stops 20 px short of item 3 is finished by the pager.
        pager.setScrollType(RecyclerViewPager.SwipeType.TAP);
        // The scroll runs on the main looper. The idle that follows lets it and the pager's
        // finishing scroll complete, so item 3 is logged centred at 150 with TAP.
        pager.smoothScrollBy(170, 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals("1 SWIPE 150;3 TAP 150;", snapped.toString());
    }

    @Test
    public void rangeSeekBarThumbsStayInOrderAndReportTheRange() {
        // The bar is laid out 1000 px wide. The listener copies the min and max values it reports
        // into range.
        RangeSeekBar<Integer> bar = new RangeSeekBar<>(RuntimeEnvironment.getApplication(), null);
        bar.layout(0, 0, 1000, 50);
        int[] range = new int[2];
        bar.setOnRangeSeekBarChangeListener((b, min, max) -> { range[0] = min; range[1] = max; });
        // Each round presses at x 1000 and drags to toX. The first round drags to 0 and the second
        // drags back to 1000.
        for (float toX : new float[]{0, 1000}) {
            bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1000, 25, 0));
            bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, toX, 25, 0));
        }
        // The max thumb stopped at the min one, then (both at 13) went right again.
        assertEquals("13-80", range[0] + "-" + range[1]);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void circularViewTakesItsValueBeforeItIsAttachedAndDrawsItsSweep() {
        // setValues is called before setContentView attaches the ring, which checks that the
        // values survive being attached.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        CircularView ring = new CircularView(activity, null);
        ring.setRange(200).setFirstWidth(20).setFirstColor(Color.RED).setValues(50, 0, 0);
        activity.setContentView(ring, new ViewGroup.LayoutParams(200, 200));
        Bitmap drawn = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        ring.draw(new Canvas(drawn));
        // 50 of 200 is a quarter turn clockwise from three o'clock: the ring's lower right.
        assertEquals(Color.RED + " 0", drawn.getPixel(163, 163) + " " + drawn.getPixel(37, 163));
    }

    /**
     * The last GPS fix is set while both providers are off.
     */
    @Test
    public void gpsTrackerReadsTheLastFixAndNeedsLocationOn() {
        Context app = RuntimeEnvironment.getApplication();
        ShadowLocationManager location = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
        location.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        location.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(52.5);
        fix.setLongitude(13.4);
        location.setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        // The first tracker is built while both providers are off and must not be able to get a
        // location. The second tracker, built after GPS is switched on, must read the fix.
        boolean locationOff = new GPSTracker(app).canGetLocation();
        location.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        GPSTracker gps = new GPSTracker(app);
        assertEquals("false true 52.5 13.4", locationOff + " " + gps.canGetLocation() + " " + gps.getLatitude() + " " + gps.getLongitude());
    }
}
