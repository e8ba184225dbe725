package com.cysalix.app;

import static com.cysalix.app.testing.Ui.pull;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.cysalix.app.activity.HomeScreenActivity;
import com.cysalix.app.activity.SingleOrbActivity;
import com.cysalix.app.testing.Device;
import com.cysalix.app.testing.HomeFeed;
import com.cysalix.app.utils.SessionManager;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.time.Duration;
import java.util.Map;
import java.util.TimeZone;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The home timeline, a single orb, push registration and the update check, from the app's start. */
public class TimelineJobsTest extends HomeFeed {

    @Test
    public void feedLoadsOlderPagesAtItsEndUntilAnEmptyPage() throws Exception {
        for (int k = 1; k <= 12; k++) server.addOrb("bob", "orb " + k);
        startHome(10);
        assertEquals("orb 12", orb(list, 0).status);
        list.setSelection(orbs());
        Device.await(() -> orbs() == 12);
        assertEquals("orb 1", orb(list, 11).status);
        list.setSelection(orbs());
        Device.await(() -> list.getFooterViewsCount() == 0);
        assertEquals(12, orbs());
    }

    @Test
    public void offlineShowsTheCachedFeedThenPullingRefreshesIt() throws Exception {
        server.addOrb("bob", "old news");
        SessionManager.putSharedPreference(app, "TIMELINE_JSON", server.call("alice", "GET", "/i/home_timeline", null));
        server.addOrb("bob", "fresh news");
        setOnline(false);
        startHome(1);
        assertEquals("old news", orb(list, 0).status);
        assertEquals("Can't refresh Feed! Sorry there is no internet connection", ShadowToast.getTextOfLatestToast());
        setOnline(true);
        pull(home.findViewById(R.id.swiperefresh));
        Device.await(() -> orbs() == 2);
        assertEquals("fresh news", orb(list, 0).status);
    }

    @Test
    public void aRowsAgeLeavesTheMicrosecondsOfItsTimestampOut() throws Exception {
        server.addOrb("bob", "just said");
        // a server's timestamps carry microseconds, e.g. "2016-03-01 09:30:00.654321"
        String feed = server.call("alice", "GET", "/i/home_timeline", null).replace(".000000\"", ".654321\"");
        SessionManager.putSharedPreference(app, "TIMELINE_JSON", feed);
        setOnline(false);
        startHome(1);
        String age = ((TextView) list.getChildAt(0).findViewById(R.id.timestamp)).getText().toString();
        assertTrue(age, age.matches("\\d+ seconds? ago"));
    }

    @Test
    public void aFeedReplyOtherThanSuccessShowsItsMessageAndSignsOut() throws Exception {
        server.reset(); // the stand-in forgets alice's session
        startHome(0);
        Device.await(() -> "Please sign in first".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(SessionManager.isLoggedIn(app));
        Intent restart = shadowOf(home).getNextStartedActivity();
        assertEquals(HomeScreenActivity.class.getName(), restart.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, restart.getFlags());
    }

    @Test
    public void aRowOpensItsOrbWithTheResponsesAndBackGoesHome() throws Exception {
        server.addOrb("bob", "older");
        server.addOrb("bob", "old");
        String id = server.addOrb("bob", "who sings?");
        server.session("carol");
        reply("carol", id, "me");
        startHome(3);
        SingleOrbActivity single = openOrb(0);
        ListView orbs = (ListView) single.findViewById(R.id.singleOrbs);
        Device.await(() -> orbs.getCount() == 2);
        assertEquals("me", orb(orbs, 0).status);
        assertEquals("who sings?", orb(orbs, 1).status);
        reply("carol", id, "me too");
        pull(single.findViewById(R.id.swiperefresh));
        Device.await(() -> orbs.getCount() == 3);
        single.onBackPressed();
        Intent back = shadowOf(single).getNextStartedActivity();
        assertEquals(HomeScreenActivity.class.getName(), back.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT, back.getFlags());
    }

    @Test
    public void aFreshFeedRegistersThePushIdWithTheBackend() throws Exception {
        startHome(0);
        Device.await(() -> server.pushRegistrations().size() == 1);
        Map<String, String> push = server.pushRegistrations().get(0);
        assertEquals("alice", push.get("username"));
        assertEquals(GoogleCloudMessaging.getInstance(app).register("YOUR_GCM_SENDER_ID"), push.get("reg_id"));
        assertEquals("register", push.get("action"));
        assertEquals(TimeZone.getDefault().getID(), push.get("timezone"));
    }

    @Test
    public void aNewerStoreVersionOffersTheUpdateAfterAnHour() throws Exception {
        server.setStoreVersion("1.1");
        startHome(0);
        idleFor(Duration.ofMinutes(59));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        idleFor(Duration.ofMinutes(1));
        AlertDialog update = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Update available", shadowOf(update).getTitle());
        update.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        Intent store = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("https://play.google.com/store/apps/details?id=com.cysalix.app", store.getDataString());
    }

    @Test
    public void theSameStoreVersionOffersNothing() throws Exception {
        startHome(0);
        idleFor(Duration.ofHours(2));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }
}
