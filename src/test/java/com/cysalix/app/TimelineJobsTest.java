package com.cysalix.app;

import static com.cysalix.app.testing.Ui.pull;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.ListView;
import android.widget.TextView;

import com.cysalix.app.activity.HomeScreenActivity;
import com.cysalix.app.activity.SingleOrbActivity;
import com.cysalix.app.testing.Device;
import com.cysalix.app.testing.HomeFeed;
import com.cysalix.app.utils.SessionManager;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.File;
import java.io.IOException;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The home timeline, a single orb, push registration and the update check, from the app's start. */
public class TimelineJobsTest extends HomeFeed {

    /**
     * With twelve orbs, the first page shows ten, newest first. Reaching the end loads the other
     * two. Reaching the end again gets an empty page, and the footer row is taken away.
     */
    @Test
    public void feedLoadsOlderPagesAtItsEndUntilAnEmptyPage() throws Exception {
        for (int k = 1; k <= 12; k++) server.addOrb("bob", "orb " + k);
        startHome(10);
        assertEquals("orb 12", orb(list, 0).status);
        // orbs() leaves the footer out, so selecting position orbs() selects the footer, which is
        // the list's end.
        list.setSelection(orbs());
        Device.await(() -> orbs() == 12);
        assertEquals("orb 1", orb(list, 11).status);
        list.setSelection(orbs());
        // The footer leaving is the sign that the empty page ended the paging; the count must
        // still be 12.
        Device.await(() -> list.getFooterViewsCount() == 0);
        assertEquals(12, orbs());
    }

    /**
     * Eleven orbs leave one for the older page. The first request for it fails, and the await
     * re-selects the end on every round until the retry brings the count to 11.
     */
    @Test
    public void aFailedOlderPageLoadsWhenTheEndIsReachedAgain() throws Exception {
        for (int k = 1; k <= 11; k++) server.addOrb("bob", "orb " + k);
        startHome(10);
        server.failNext("/i/home_timeline");
        Device.await(() -> {
            list.setSelection(orbs());
            return orbs() == 11;
        });
    }

    /**
     * The reorb of carol's orb is made before the ten newer orbs, so it lands on the second page
     * as row 10. There it must name carol as the original author.
     */
    @Test
    public void aReorbOnAnOlderPageNamesTheOriginalAuthor() throws Exception {
        server.session("carol");
        server.call("bob", "GET", "/orb/" + server.addOrb("carol", "carol's song") + "?q=reorb", null);
        for (int k = 1; k <= 10; k++) server.addOrb("bob", "orb " + k);
        startHome(10);
        list.setSelection(orbs());
        Device.await(() -> orbs() == 11);
        assertEquals("carol", orb(list, 10).reorb_receiver_name);
    }

    /**
     * The cached TIMELINE_JSON is taken before "fresh news" exists. Offline, the start shows only
     * the cached orb and toasts the no-connection message; back online, a pull fetches both orbs,
     * newest first.
     */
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

    /**
     * Every timestamp in the cached feed is rewritten to end in .654321. The row is then read
     * offline, so its age text comes from that cache and must still read as "N second(s) ago".
     */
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

    /**
     * There is no assertion: the test passes if two seconds of main-loop work after the destroy
     * run without an exception.
     */
    @Test
    public void aRefreshThatEndsAfterTheHomeIsClosedIsLeftAlone() throws Exception {
        ActivityController<HomeScreenActivity> screen = Robolectric.buildActivity(HomeScreenActivity.class).setup();
        server.addOrb("bob", "late news");
        pull(screen.get().findViewById(R.id.swiperefresh));
        screen.pause().stop().destroy(); // backed out before the reply
        Device.settle();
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

    /**
     * "who sings?" is added last, so it is row 0. Its orb screen lists the reply above the orb,
     * and after a second reply a pull shows three rows. Back reorders the home screen to the front
     * rather than starting a new one.
     */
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

    /**
     * Clicking position 1 of a two-row feed, its last row, must start SingleOrbActivity with that
     * row's id as orbId.
     */
    @Test
    public void theLastRowOfAShortFeedOpensItsOrb() throws Exception {
        server.addOrb("bob", "first");
        server.addOrb("bob", "last");
        startHome(2);
        shadowOf(list).performItemClick(1);
        assertEquals(orb(list, 1).id, started(SingleOrbActivity.class, "orbId"));
    }

    /**
     * The reg_id must match what GoogleCloudMessaging returns in this host for the same sender
     * string. It is sent along with alice's name, the action "register" and the device's default
     * time zone id.
     */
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

    /**
     * Twenty-six mp3 files are put in the orb folder and the store reports 1.1. The await needs
     * both the folder to be deleted and the update toast to be shown.
     */
    @Test
    public void aFreshFeedEmptiesAFullOrbFolderAndSaysAnUpdateExists() throws Exception {
        File folder = new File(Environment.getExternalStorageDirectory(), "Android/data/orbi");
        folder.mkdirs();
        for (int k = 0; k < 26; k++) new File(folder, k + ".mp3").createNewFile();
        server.setStoreVersion("1.1");
        startHome(0);
        Device.await(() -> !folder.exists() && "There is a new Update".equals(ShadowToast.getTextOfLatestToast()));
    }

    /**
     * start is taken before the home screen starts, so awaitUpdateSet can tell when the dialog
     * task is due an hour later. At 59 minutes no dialog shows; one more minute brings it. Its
     * positive button opens the app's Play Store page.
     */
    @Test
    public void aNewerStoreVersionOffersTheUpdateAfterAnHour() throws Exception {
        server.setStoreVersion("1.1");
        long start = SystemClock.uptimeMillis();
        startHome(0);
        awaitUpdateSet(start);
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

    /**
     * The swapped-in ProxySelector notes the thread behind each connection to play.google.com. The
     * first thread that does so must not be the main looper's.
     */
    @Test
    public void theStorePageIsReadOffTheMainThread() throws Exception {
        List<Thread> readers = new CopyOnWriteArrayList<Thread>();
        ProxySelector proxies = ProxySelector.getDefault();
        // Notes which thread opens the store page, as a device's StrictMode watches the main one.
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                if (uri.getHost().equals("play.google.com")) readers.add(Thread.currentThread());
                return proxies.select(uri);
            }

            @Override
            public void connectFailed(URI uri, SocketAddress address, IOException e) {
            }
        });
        // The finally block puts the default selector back, so a failed assertion does not leave
        // later tests routed through this one.
        try {
            startHome(0);
            Device.await(() -> !readers.isEmpty());
            assertNotSame(Looper.getMainLooper().getThread(), readers.get(0));
        } finally {
            ProxySelector.setDefault(proxies);
        }
    }

    /**
     * The home screen is destroyed after the update dialog is scheduled but before the hour ends.
     * Idling past the hour must then show no dialog.
     */
    @Test
    public void aHomeClosedWithinTheHourOffersNoUpdate() throws Exception {
        server.setStoreVersion("1.1");
        long start = SystemClock.uptimeMillis();
        ActivityController<HomeScreenActivity> screen = Robolectric.buildActivity(HomeScreenActivity.class).setup();
        awaitUpdateSet(start);
        screen.pause().stop().destroy();
        idleFor(Duration.ofHours(1));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    /**
     * Without setStoreVersion, two hours of idling bring no update dialog.
     */
    @Test
    public void theSameStoreVersionOffersNothing() throws Exception {
        startHome(0);
        idleFor(Duration.ofHours(2));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    /** Waits until the update check, which reads the store page off the main thread, has set its dialog an hour on. */
    private static void awaitUpdateSet(long start) throws Exception {
        // getLastScheduledTaskTime is the uptime at which the main looper's latest posted task is
        // due. 3600000 ms is one hour, so with start at 1000 this waits for a task due at 3601000
        // or later.
        Device.await(() -> shadowOf(Looper.getMainLooper()).getLastScheduledTaskTime().toMillis() >= start + 3600000);
    }
}
