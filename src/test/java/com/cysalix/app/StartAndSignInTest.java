/*
 * Robolectric tests for the app's first start and sign-in: a fresh install lands on the onboarding
 * screen, sign-in and email registration both end on a signed-in home screen, and a signed-in
 * start shows the timeline and its four tabs. Each screen is opened through open(), which keeps
 * its controller so that closeScreens can destroy it after the test. next() follows the intent
 * that a screen started, as the system would. awaitNext() first waits for that intent when it is
 * sent after an asynchronous reply.
 */
package com.cysalix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import com.cysalix.app.activity.FirstEditVoiceOrbActivity;
import com.cysalix.app.activity.FirstTextOrbActivity;
import com.cysalix.app.activity.FirstVoiceOrbActivity;
import com.cysalix.app.activity.HomeScreenActivity;
import com.cysalix.app.activity.RegisterActivity;
import com.cysalix.app.activity.StartRegisterActivity;
import com.cysalix.app.activity.TwitterLoginActivity;
import com.cysalix.app.fragment.DiscoverFragment;
import com.cysalix.app.fragment.MoreFragment;
import com.cysalix.app.fragment.NotificationsFragment;
import com.cysalix.app.fragment.TimeLineFragment;
import com.cysalix.app.model.pojo.Timeline;
import com.cysalix.app.testing.Backend;
import com.cysalix.app.testing.Device;
import com.cysalix.app.testing.Screen;
import com.cysalix.app.utils.SessionManager;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class StartAndSignInTest {

    @Rule
    public final Backend backend = new Backend();

    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Filled by open(); closeScreens destroys every controller in it after each test.
     */
    private final List<ActivityController<?>> screens = new ArrayList<ActivityController<?>>();

    @Test
    public void freshInstallStartsOnTheLandingScreenWithTheOnboardingPages() {
        HomeScreenActivity home = open(HomeScreenActivity.class, null);
        assertTrue(home.isFinishing());
        TwitterLoginActivity landing = next(home, TwitterLoginActivity.class);
        assertEquals(3, ((ViewPager) landing.findViewById(R.id.pager)).getAdapter().getCount());
        // Moves the main looper's clock on by one second so that posted onboarding work runs
        // before the texts are read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(Screen.texts(landing).contains(app.getString(R.string.onboarding_welcome)));
    }

    @Test
    public void twitterSignInTakesTheEmailAndCountryThenOpensTheHomeSignedIn() throws Exception {
        TwitterLoginActivity landing = open(TwitterLoginActivity.class, null);
        ((EditText) landing.findViewById(R.id.twitter_name)).setText("tweety");
        landing.findViewById(R.id.btn_twitter).performClick();
        StartRegisterActivity start = next(landing, StartRegisterActivity.class);
        ((EditText) start.findViewById(R.id.email_)).setText("tweety@mail.example");
        ((Spinner) start.findViewById(R.id.spinner_location)).setSelection(2);
        start.findViewById(R.id.btn_register).performClick();
        // Registration waits on a server reply, so the home screen is awaited rather than taken at
        // once.
        assertFalse(awaitNext(start, HomeScreenActivity.class).isFinishing());
        JSONObject user = new JSONObject(backend.server().call("tweety", "GET", "/i/get_user?username=tweety", null))
                .getJSONObject("data");
        assertEquals(user.getString("_id"), SessionManager.getUserID(app));
        assertEquals("tweety@mail.example IN", user.getString("email") + " " + user.getString("country"));
    }

    @Test
    public void emailRegistrationChecksTheEmailSignsUpAndPostsTheFirstOrb() throws Exception {
        backend.server().session("taken");
        StartRegisterActivity start = open(StartRegisterActivity.class, null);
        EditText email = (EditText) start.findViewById(R.id.email_);
        ((Spinner) start.findViewById(R.id.spinner_location)).setSelection(1);
        start.findViewById(R.id.btn_register).performClick();
        // With no email typed, the click only sets an error on the field.
        assertNotNull(email.getError());
        email.setText("taken@mail.example");
        start.findViewById(R.id.btn_register).performClick();
        Device.await(() -> app.getString(R.string.error_email_exist).equals(ShadowToast.getTextOfLatestToast()));
        email.setText("newbie@mail.example");
        start.findViewById(R.id.btn_register).performClick();

        RegisterActivity register = awaitNext(start, RegisterActivity.class);
        ((EditText) register.findViewById(R.id.username)).setText("newbie");
        ((EditText) register.findViewById(R.id.first_name)).setText("New");
        ((EditText) register.findViewById(R.id.last_name)).setText("Bie");
        register.findViewById(R.id.btn_register).performClick();

        // Record: hold the circle, release; the recorder's file is where the screen told it to write.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        FirstVoiceOrbActivity record = awaitNext(register, FirstVoiceOrbActivity.class);
        View circle = record.findViewById(R.id.layoutProgressBar);
        circle.performLongClick();
        circle.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        // peek leaves the intent in place, so next() can still consume it below.
        Intent edit = shadowOf(record).peekNextStartedActivity();
        File voice = new File(edit.getStringExtra("voice"));
        voice.getParentFile().mkdirs();
        // The file is written at the path named in the "voice" extra, so the preview screen has
        // content to play.
        Files.write(voice.toPath(), "recorded voice".getBytes());
        FirstEditVoiceOrbActivity preview = next(record, FirstEditVoiceOrbActivity.class);
        preview.findViewById(R.id.layoutProgressBar).performClick();
        preview.findViewById(R.id.ib_navigation_accept).performClick();
        FirstTextOrbActivity text = next(preview, FirstTextOrbActivity.class);
        ((EditText) text.findViewById(R.id.text_orb)).setText("my first orb");
        shadowOf(text).clickMenuItem(R.id.action_post);

        HomeScreenActivity home = awaitNext(text, HomeScreenActivity.class);
        assertEquals("newbie", SessionManager.getUsername(app));
        assertEquals("my first orb", awaitFirstOrb(home).status);
    }

    @Test
    public void anEmailWithAPlusSignIsCheckedAsTyped() throws Exception {
        Map<String, String> user = new HashMap<String, String>();
        user.put("username", "ann");
        user.put("email", "ann+orbs@mail.example");
        // The user is created directly, with no session, so that the plus-sign email is already
        // taken.
        backend.server().call(null, "POST", "/api/v1/user", user);
        StartRegisterActivity start = open(StartRegisterActivity.class, null);
        ((EditText) start.findViewById(R.id.email_)).setText("ann+orbs@mail.example");
        ((Spinner) start.findViewById(R.id.spinner_location)).setSelection(1);
        start.findViewById(R.id.btn_register).performClick();
        // Waits for whichever comes first, a toast or a started screen; if the email were let
        // through, the assert below fails instead of waiting for a toast.
        Device.await(() -> ShadowToast.getTextOfLatestToast() != null || shadowOf(start).peekNextStartedActivity() != null);
        assertEquals(app.getString(R.string.error_email_exist), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void signedInStartShowsTheTimelineAndTheFourTabs() throws Exception {
        backend.server().session("friend");
        backend.server().addOrb("friend", "hello from a friend");
        Device.signIn(backend.server(), "me");
        // me follows friend, so friend's orb is the first timeline row.
        backend.server().follow("me", "friend");
        HomeScreenActivity home = open(HomeScreenActivity.class, null);
        assertEquals("hello from a friend", awaitFirstOrb(home).status);
        // The order ends on the timeline tab, so switching back to it is checked as well.
        int[] tabs = {R.id.tab_discover, R.id.tab_notifications, R.id.tab_more, R.id.tab_timeline};
        Class<?>[] fragments = {DiscoverFragment.class, NotificationsFragment.class, MoreFragment.class, TimeLineFragment.class};
        for (int i = 0; i < tabs.length; i++) {
            home.findViewById(tabs[i]).performClick();
            home.getSupportFragmentManager().executePendingTransactions();
            List<Class<?>> shown = new ArrayList<Class<?>>();
            for (Fragment fragment : home.getSupportFragmentManager().getFragments()) {
                // getFragments can hold null slots, hence the null check.
                if (fragment != null && fragment.isVisible()) {
                    shown.add(fragment.getClass());
                }
            }
            assertEquals(Collections.singletonList(fragments[i]), shown);
        }
    }

    private <T extends Activity> T open(Class<T> type, Intent intent) {
        ActivityController<T> screen = Robolectric.buildActivity(type, intent).setup();
        screens.add(screen);
        return screen.get();
    }

    /** Opens the screen the given one started, as the system would. */
    private <T extends Activity> T next(Activity from, Class<T> type) {
        // getNextStartedActivity consumes the intent, so each started screen can be followed once
        // only.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return open(type, intent);
    }

    /** The onboarding pages are kept in static fields: no screen of one test outlives it. */
    @After
    public void closeScreens() {
        for (ActivityController<?> screen : screens) {
            screen.destroy();
        }
    }

    private <T extends Activity> T awaitNext(Activity from, Class<T> type) throws Exception {
        Device.await(() -> shadowOf(from).peekNextStartedActivity() != null);
        return next(from, type);
    }

    private static Timeline.Builder awaitFirstOrb(HomeScreenActivity home) throws Exception {
        ListView timeline = (ListView) home.findViewById(R.id.timeLineListView);
        // Both the count and the first item are checked before the cast, because the row's data
        // may arrive after the adapter exists.
        Device.await(() -> timeline.getAdapter().getCount() > 0 && timeline.getItemAtPosition(0) != null);
        return (Timeline.Builder) timeline.getItemAtPosition(0);
    }
}
