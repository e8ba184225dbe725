/*
 * Tests push notifications and the first-start tour in Robolectric against a stub backend. A push
 * is delivered by broadcasting the C2DM receive intent and idling the main looper so the receiver
 * starts GCMMessegeHandler. The service is then built from the recorded start and run. Tests read
 * the notification left in the shadow NotificationManager and the intent its content PendingIntent
 * would start. The tour test steps a ShowcaseView card by card and records which view each card
 * points at.
 */
package com.cysalix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.cysalix.app.activity.HomeScreenActivity;
import com.cysalix.app.activity.ProfileActivity;
import com.cysalix.app.activity.SingleOrbActivity;
import com.cysalix.app.gcm.GCMMessegeHandler;
import co.hashtap.showcaseview.ShowcaseView;
import co.hashtap.showcaseview.targets.ViewTarget;
import com.cysalix.app.testing.Backend;
import com.cysalix.app.testing.Device;
import com.cysalix.app.utils.TourGuide;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class PushAndTourJobsTest {
    @Rule
    public final Backend backend = new Backend();
    private final Application app = RuntimeEnvironment.getApplication();
    private NotificationManager notifications;

    @Before
    public void setUp() throws Exception {
        notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // A second user's session exists before alice signs in.
        backend.server().session("bob");
        Device.signIn(backend.server(), "alice");
    }

    /** Delivers a push as the device does and returns the notification it leaves. */
    private Notification push(String type, String msg) throws Exception {
        // Earlier notifications are cleared, so a count of one means the notification came from
        // this push.
        notifications.cancelAll();
        deliver(type, msg, "orb1");
        Device.await(() -> shadowOf(notifications).size() == 1);
        return shadowOf(notifications).getAllNotifications().get(0);
    }

    /** Delivers a push about that orb as the device does; returns the id of its notification. */
    private int deliver(String type, String msg, String orb) throws Exception {
        app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory("com.cysalix.app")
                .putExtra("_id", orb).putExtra("type", type).putExtra("msg", msg)
                .putExtra("sender_name", "Bob B").putExtra("sender_username", "bob")
                .putExtra("sender_image", "http://api.voicefeed.example/media/avatar/bob.png"));
        // Idling the main looper runs the broadcast receiver, which records a service start rather
        // than running it.
        shadowOf(Looper.getMainLooper()).idle();
        // The service is built from that recorded start, then created and sent one start command.
        Robolectric.buildIntentService(GCMMessegeHandler.class, shadowOf(app).getNextStartedService())
                .create().startCommand(0, 1);
        // Read after the service has run, so it holds the id the handler used for this
        // notification.
        return GCMMessegeHandler.NOTIFICATION_ID;
    }

    @Test
    public void eachOfTwoOrbNotificationsOpensItsOwnOrb() throws Exception {
        int first, second;
        do {
            first = deliver("reply", null, "orb1");
            second = deliver("fav", null, "orb2");
        } while (first == second); // an id drawn twice replaces the first notification
        // Each notification is looked up by its own id, and its content intent must carry its own
        // orb.
        assertEquals("orb1 orb2", opens(first) + " " + opens(second));
    }

    private String opens(int notification) {
        // The saved intent is the one the PendingIntent would start when the notification is
        // tapped.
        return shadowOf(shadowOf(notifications).getNotification(notification).contentIntent).getSavedIntent()
                .getStringExtra("orbId");
    }

    @Test
    public void eachOfTwoFollowNotificationsOpensItsSendersProfile() throws Exception {
        int first, second;
        do {
            // A follow push carries only its type and the sender's username.
            first = deliver(new Intent().putExtra("type", "follow").putExtra("sender_username", "bob"));
            second = deliver(new Intent().putExtra("type", "follow").putExtra("sender_username", "carol"));
        } while (first == second);
        assertEquals("bob carol", profile(first) + " " + profile(second));
    }

    private String profile(int notification) {
        return shadowOf(shadowOf(notifications).getNotification(notification).contentIntent).getSavedIntent()
                .getStringExtra("username");
    }

    /** Delivers that push as the device does; returns the id its notification would take. */
    private int deliver(Intent push) {
        app.sendBroadcast(push.setAction("com.google.android.c2dm.intent.RECEIVE").addCategory("com.cysalix.app"));
        shadowOf(Looper.getMainLooper()).idle();
        Robolectric.buildIntentService(GCMMessegeHandler.class, shadowOf(app).getNextStartedService())
                .create().startCommand(0, 1);
        return GCMMessegeHandler.NOTIFICATION_ID;
    }

    @Test
    public void aFollowPushShowsTheSenderAndOpensTheirProfile() throws Exception {
        Notification n = push("follow", null);
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals("Bob B (@bob) started following you, picture true",
                shadowOf(n).getContentText() + ", picture " + (n.getLargeIcon() != null));
        assertEquals(ProfileActivity.class.getName() + " bob",
                open.getComponent().getClassName() + " " + open.getStringExtra("username"));
    }

    @Test
    public void aPromotionShowsItsTextAndOpensHomeOtherTypesOpenTheOrb() throws Exception {
        // A promotional push shows its msg text and opens home. A reply push builds text from the
        // sender and opens the single orb.
        Notification promo = push("promotional", "Karaoke night!");
        Intent home = shadowOf(promo.contentIntent).getSavedIntent();
        Notification other = push("reply", null);
        Intent orb = shadowOf(other.contentIntent).getSavedIntent();
        assertEquals("Karaoke night! " + HomeScreenActivity.class.getName(),
                shadowOf(promo).getContentText() + " " + home.getComponent().getClassName());
        assertEquals("Bob B (@bob) replied your orb " + SingleOrbActivity.class.getName() + " orb1",
                shadowOf(other).getContentText() + " " + orb.getComponent().getClassName() + " "
                        + orb.getStringExtra("orbId"));
    }

    @Test
    public void aDeletedMessagesNoticeWithNoTypeShowsNoNotification() throws Exception {
        // A deleted-messages notice has no type, and it must leave no notification.
        deliver(new Intent().putExtra("message_type", "deleted_messages").putExtra("total_deleted", "3"));
        assertEquals(0, shadowOf(notifications).size());
    }

    @Test
    public void theTourWalksItsCardsOnTheFirstSignedInStartOnly() throws Exception {
        backend.server().addOrb("alice", "hello");
        HomeScreenActivity home = Robolectric.buildActivity(HomeScreenActivity.class).setup().get();
        // The tour starts only once the mic view exists.
        Device.await(() -> home.findViewById(R.id.micImage) != null);
        ShowcaseView tour = TourGuide.MainActivity.getShowcaseView();
        // The walk starts with the first card's title, or "not shown" if the tour never appeared.
        StringBuilder walk = new StringBuilder(tour.isShowing() ? ((TextView) tour.findViewById(R.id.sv_title)).getText() : "not shown");
        for (int card = 1; card <= 6; card++) {
            tour.findViewById(R.id.sv_next).performClick();
            // The card's target is read from the ShowcaseView's private field mTarget.
            Object target = ReflectionHelpers.getField(tour, "mTarget");
            ((ViewTarget) target).getPoint();
            View at = ((ViewTarget) target).getView();
            // Each step records "hidden" once the tour has closed, "none" for a target without a
            // view, or else the target view's resource name.
            walk.append(!tour.isShowing() ? ", hidden" : at == null ? ", none" : ", " + home.getResources().getResourceEntryName(at.getId()));
        }
        Robolectric.buildActivity(HomeScreenActivity.class).setup();
        // The later start set up no new tour.
        assertSame(tour, TourGuide.MainActivity.getShowcaseView());
        // The title plus six steps: the last card targets no view, and the next click hides the
        // tour.
        assertEquals(home.getString(R.string.orbi_header) + ", btnVoiceOrb, btnVoiceOrb, action_search, micImage, none, hidden",
                walk.toString());
    }
}
