package com.cysalix.app.testing;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import com.cysalix.app.R;
import com.cysalix.app.activity.HomeScreenActivity;
import com.cysalix.app.activity.SingleOrbActivity;
import com.cysalix.app.model.pojo.Timeline;
import com.cysalix.app.utils.SessionManager;
import com.cysalix.stub.server.BackendServer;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowInstrumentation;

/**
 * What the timeline and orb row tests share: alice, signed in and following bob, starts the app
 * on a tall screen.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1600dp")
public abstract class HomeFeed {
    @Rule public final Backend backend = new Backend();
    protected final Context app = RuntimeEnvironment.getApplication();
    protected BackendServer server;
    protected HomeScreenActivity home;
    protected ListView list;
    private final ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
    private final NetworkInfo network = connectivity.getActiveNetworkInfo();

    @Before
    public void signIn() throws Exception {
        server = backend.server();
        Device.signIn(server, "alice");
        SessionManager.save(app, "tour_shown", "yes");
        ShadowInstrumentation.getInstrumentation().setInTouchMode(true); // a finger works the screen
        server.session("bob");
        server.follow("alice", "bob");
    }

    /** Starts the app and waits until its feed shows that many orbs. */
    protected void startHome(int orbs) throws Exception {
        home = Robolectric.buildActivity(HomeScreenActivity.class).setup().get();
        list = (ListView) home.findViewById(R.id.timeLineListView);
        Device.await(() -> orbs() == orbs);
    }

    protected int orbs() {
        return list.getCount() - list.getFooterViewsCount();
    }

    protected static Timeline.Builder orb(ListView list, int position) {
        return (Timeline.Builder) list.getItemAtPosition(position);
    }

    protected View row(int position) {
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    /** Taps the feed's row and starts the screen it asks for, as the system would. */
    protected SingleOrbActivity openOrb(int position) {
        shadowOf(list).performItemClick(position);
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals(orb(list, position).id, intent.getStringExtra("orbId"));
        return Robolectric.buildActivity(SingleOrbActivity.class, intent).setup().get();
    }

    /** Checks the screen the last tap started and returns that extra of it. */
    protected String started(Class<?> screen, String extra) {
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return intent.getStringExtra(extra);
    }

    protected void setOnline(boolean online) {
        shadowOf(connectivity).setActiveNetworkInfo(online ? network : null);
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static void idleFor(Duration time) {
        shadowOf(Looper.getMainLooper()).idleFor(time);
    }

    /** The orb as the stand-in shows it to alice now. */
    protected JSONObject stored(String id) throws Exception {
        return new JSONObject(server.call("alice", "GET", "/o/" + id, null)).getJSONObject("data");
    }

    /** Posts an orb (form fields name, value, ...) as that user; returns its _id. */
    protected String post(String user, String... fields) throws Exception {
        Map<String, String> form = new HashMap<String, String>();
        for (int k = 0; k < fields.length; k += 2) form.put(fields[k], fields[k + 1]);
        return new JSONObject(server.call(user, "POST", "/orb/new", form)).getJSONObject("data").getString("_id");
    }

    protected String reply(String user, String orbId, String text) throws Exception {
        return post(user, "type", "reply_orb", "replied_orb", orbId, "reply_type", "text", "text", text);
    }
}
