/*
 * Tests the "Interesting People Nearby" screen, reached from the home screen's More tab, against
 * the test backend. setUp stores bob, carol and alice on the server with genders, birth dates and
 * positions, and gives the device a GPS location near alice's stored one. tapNearby starts the
 * home screen and taps the More item, and start then opens what that tap launched. openWithProfile
 * and openWithLocationOff prepare alice's profile or the location providers before doing so. The
 * tests cover the distance and follow state shown for the centred user, the info dialog that asks
 * for a missing birth date and gender, the filter dialog, and the flows with location or network
 * off.
 */
package com.cysalix.app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.cysalix.app.activity.HomeScreenActivity;
import com.cysalix.app.activity.NearbyActivity;
import com.cysalix.app.testing.Backend;
import com.cysalix.app.testing.Device;
import com.cysalix.app.testing.Ui;
import com.cysalix.app.ui.RangeSeekBar;
import com.cysalix.app.utils.SessionManager;
import com.cysalix.stub.server.BackendServer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.time.LocalDate;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class NearbyJobsTest {
    /**
     * JUnit builds a new instance for every test, so each test gets a fresh Backend and server.
     */
    @Rule
    public final Backend backend = new Backend();
    private final Application app = RuntimeEnvironment.getApplication();
    private BackendServer server;
    /**
     * Shadow of the system LocationManager; setUp fills it, and openWithLocationOff turns its
     * providers off.
     */
    private ShadowLocationManager location;

    @Before
    public void setUp() throws Exception {
        server = backend.server();
        // Bob is male and 30, carol female and 40, each stored with a position a few hundred
        // metres from alice's.
        person("bob", "M", born(30), 52.52, 13.405);
        person("carol", "F", born(40), 52.53, 13.41);
        // Alice was here before: the list is worked out from the position the server has.
        person("alice", "", null, 52.52, 13.4);
        // GPS is on and reports 52.52, 13.40004. That is 0.00004 degrees of longitude east of
        // alice's stored 13.4, about 2.7 m at this latitude (0.00004 × 111320 m × cos 52.52° ≈ 2.7
        // m).
        location = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
        location.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(52.52);
        fix.setLongitude(13.40004);
        location.simulateLocation(fix);
        SessionManager.save(app, "tour_shown", "yes");
    }

    /** A date of birth (as the app's date picker writes it) for someone who turned that age yesterday. */
    private static String born(int years) {
        // One day before the anniversary, so the age is exactly years on any day: born(30) gives
        // age 30, never 29. Day and month are written without zero padding, day first.
        LocalDate d = LocalDate.now().minusYears(years).minusDays(1);
        return d.getDayOfMonth() + "/" + d.getMonthValue() + "/" + d.getYear();
    }

    private void person(String name, String gender, String dob, double lat, double lng) {
        // Opens a server session, posts gender and, if given, dob to the settings route, then sets
        // the position directly on the server.
        server.session(name);
        Map<String, String> form = new HashMap<>();
        form.put("gender", gender);
        if (dob != null) form.put("dob", dob);
        server.call(name, "POST", "/settings/general", form);
        server.setPosition(name, lat, lng);
    }

    /**
     * Starts the app and taps More, starts times over (a later start's More shows the profile the
     * first one stored), then "Interesting People Nearby"; returns what that tap started.
     */
    private Intent tapNearby(int starts) throws Exception {
        // starts must be at least 1; with 0, home stays null and the calls after the loop fail.
        HomeScreenActivity home = null;
        for (int i = 0; i < starts; i++) {
            // From the second start on, each start waits until the first has stored MOREPROFILE,
            // so More shows the stored profile.
            if (i > 0) Device.await(() -> !SessionManager.getSharedPreference(app, "MOREPROFILE", "").isEmpty());
            home = Robolectric.buildActivity(HomeScreenActivity.class).setup().get();
            home.findViewById(R.id.tab_more).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }
        while (shadowOf(home).getNextStartedActivity() != null) ;
        ShadowToast.reset();
        ListView more = (ListView) home.findViewById(R.id.orblist);
        more.performItemClick(more.getChildAt(1), 1, more.getItemIdAtPosition(1));
        // Null when the tap started nothing, as with no network.
        return shadowOf(home).getNextStartedActivity();
    }

    /** Starts the screen the tap opened, as the system would. */
    private static NearbyActivity start(Intent started) {
        // Fails the test when the tap opened any screen other than NearbyActivity.
        assertEquals(NearbyActivity.class.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(NearbyActivity.class, started).setup().get();
    }

    /** Opens Nearby with alice's date of birth and gender on file and waits for the list. */
    private NearbyActivity openWithProfile(int users) throws Exception {
        // Alice is stored again as female and 25, so the info dialog has nothing to ask for.
        person("alice", "F", born(25), 52.52, 13.4);
        Device.signIn(server, "alice");
        NearbyActivity nearby = start(tapNearby(1));
        // Waits for exactly users rows and for the centred user's distance to be filled in.
        Device.await(() -> users(nearby) == users && !text(nearby, R.id.planetMass).isEmpty());
        return nearby;
    }

    /** Opens Nearby from More with the phone's location off; the location alert shows. */
    private NearbyActivity openWithLocationOff() throws Exception {
        // Both GPS and network providers are off, so no location source is enabled.
        location.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        location.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        Device.signIn(server, "alice");
        return start(tapNearby(1));
    }

    private static int users(NearbyActivity nearby) {
        RecyclerView.Adapter<?> list = ((RecyclerView) nearby.findViewById(R.id.recycleView)).getAdapter();
        // 0 while the RecyclerView has no adapter yet.
        return list == null ? 0 : list.getItemCount();
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private static String text(NearbyActivity nearby, int id) {
        // Looks up through the decor view, so the text is read from the screen's whole window.
        return text(nearby.getWindow().getDecorView(), id);
    }

    @Test
    public void openingSendsThePositionAndShowsTheCentredUser() throws Exception {
        // Carol follows bob before the screen opens.
        server.follow("carol", "bob");
        NearbyActivity nearby = openWithProfile(2);
        // The centred user must be bob: 0.34 km away, male, score 1.0, age 30 from born(30), with
        // the item layout shown.
        assertEquals("0.34 ( Km) M 1.0 30 visible", text(nearby, R.id.planetMass) + " " + text(nearby, R.id.planetDiameter)
                + " " + text(nearby, R.id.score) + " " + text(nearby, R.id.age)
                + (nearby.findViewById(R.id.layout_item).isShown() ? " visible" : ""));
        // Bob now finds Alice at the device's position, 2.7 m nearer than before.
        Device.await(() -> server.call("bob", "GET", "/people_nearby", null).contains("\"distance\":335.6"));
    }

    /** Sets a date in the info dialog through its date picker. */
    private static void pickDate(Dialog info, int yearsAgo) {
        // Tapping the date field opens a DatePickerDialog. Idling lets it show before it is taken
        // as the latest dialog.
        info.findViewById(R.id.selecteddate).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        LocalDate d = LocalDate.now().minusYears(yearsAgo);
        // DatePicker months count from 0, hence getMonthValue() - 1.
        picker.updateDate(d.getYear(), d.getMonthValue() - 1, d.getDayOfMonth());
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void withoutDateOfBirthAndGenderTheInfoDialogAsksAndSavesThem() throws Exception {
        Device.signIn(server, "alice");
        // Two starts, so More shows the stored profile. Alice has no birth date and an empty
        // gender, so the info dialog appears.
        NearbyActivity nearby = start(tapNearby(2));
        Dialog info = ShadowDialog.getLatestDialog();
        // A birth date 13 years back is refused with the too-young toast, and the same dialog is
        // used again for 20 years.
        pickDate(info, 13);
        info.findViewById(R.id.posbtn).performClick();
        assertEquals("Age is too young, Kindly update again", ShadowToast.getTextOfLatestToast());
        pickDate(info, 20);
        ((Spinner) info.findViewById(R.id.spinner_gender)).setSelection(2);
        // Saving with 20 years and spinner position 2 stores age 20 and gender F on the server and
        // loads both other users.
        info.findViewById(R.id.posbtn).performClick();
        Device.await(() -> users(nearby) == 2);
        JSONObject alice = new JSONObject(server.call("alice", "GET", "/i/get_user?username=alice", null)).getJSONObject("data");
        // isShowing() is put into the expected string, so the test passes only when the dialog has
        // closed.
        assertEquals("20 F, shown " + info.isShowing(), alice.getString("age") + " " + alice.getString("gender") + ", shown false");
    }

    @Test
    public void theInfoDialogAsksForADateAndWhenTheServerFailsTheListStillLoads() throws Exception {
        Device.signIn(server, "alice");
        NearbyActivity nearby = start(tapNearby(2));
        Dialog info = ShadowDialog.getLatestDialog();
        // Confirming with no date picked must toast and leave the dialog showing; both go into
        // noDate.
        info.findViewById(R.id.posbtn).performClick();
        String noDate = ShadowToast.getTextOfLatestToast() + ", shown " + info.isShowing();
        pickDate(info, 20);
        // The next settings post fails. The list must still load its two users, a toast must say
        // the info was not updated, and the stored DOB must read "null".
        server.failNext("/settings/general");
        info.findViewById(R.id.posbtn).performClick();
        Device.await(() -> users(nearby) == 2);
        assertEquals("Kindly select your date of birth, shown true; Info not updated, Kindly update again, dob null",
                noDate + "; " + ShadowToast.getTextOfLatestToast() + ", dob " + SessionManager.getSharedPreference(app, SessionManager.DOB, ""));
    }

    @Test
    public void cancellingTheInfoDialogLoadsTheListAndTheFilterStillWorks() throws Exception {
        Device.signIn(server, "alice");
        NearbyActivity nearby = start(tapNearby(2));
        // The negative button closes the dialog without saving, and the list still loads both
        // users.
        ShadowDialog.getLatestDialog().findViewById(R.id.negbtn).performClick();
        Device.await(() -> users(nearby) == 2);
        shadowOf(nearby).clickMenuItem(R.id.action_settings);
        Dialog filter = ShadowDialog.getLatestDialog();
        // Toggling timelinetoprivate and confirming must narrow the list from two users to one.
        filter.findViewById(R.id.timelinetoprivate).performClick();
        filter.findViewById(R.id.posbtn).performClick();
        Device.await(() -> users(nearby) == 1);
    }

    @Test
    public void followAndUnfollowTheCentredUser() throws Exception {
        NearbyActivity nearby = openWithProfile(2);
        Button follow = (Button) nearby.findViewById(R.id.btn_follow);
        follow.performClick();
        // The first tap follows at once; the wait is for the success toast, and then the button
        // text and server state are recorded.
        Device.await(() -> "success".equals(ShadowToast.getTextOfLatestToast()));
        String followed = follow.getText() + " " + server.call("alice", "GET", "/i/get_user?username=bob", null).contains("\"following\":\"yes\"");
        // Tapping a followed user asks for confirmation instead of unfollowing at once.
        follow.performClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        String asked = text(confirm.getWindow().getDecorView(), R.id.bodytv);
        ImageView photo = (ImageView) confirm.findViewById(R.id.profilePic_);
        // Picasso hands loaded pictures over in batches after 200 ms of the device's clock.
        Device.await(() -> {
            // Each poll moves the device clock by 100 ms, so the 200 ms batch can arrive and the
            // profile picture is set.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return photo.getDrawable() != null;
        });
        // Confirming unfollows on the server, and the button must read Follow again.
        confirm.findViewById(R.id.posbtn).performClick();
        Device.await(() -> server.call("alice", "GET", "/i/get_user?username=bob", null).contains("\"following\":\"no\""));
        assertEquals("Following true, Unfollow @bob?, Follow", followed + ", " + asked + ", " + follow.getText());
    }

    @Test
    public void theFollowButtonShowsTheCentredUsersState() throws Exception {
        // Alice follows carol but not bob, so the two rows must show different button texts.
        server.follow("alice", "carol");
        NearbyActivity nearby = openWithProfile(2);
        Button follow = (Button) nearby.findViewById(R.id.btn_follow);
        String first = text(nearby, R.id.planetDiameter) + " " + follow.getText();
        ((RecyclerView) nearby.findViewById(R.id.recycleView)).smoothScrollToPosition(1);
        Ui.await(() -> text(nearby, R.id.planetDiameter).equals("F"));
        assertEquals("M Follow, F Following", first + ", F " + follow.getText());
    }

    @Test
    public void theFilterAsksForOneGenderAndItsControlsMoveTheirLabels() throws Exception {
        NearbyActivity nearby = openWithProfile(2);
        shadowOf(nearby).clickMenuItem(R.id.action_settings);
        Dialog filter = ShadowDialog.getLatestDialog();
        View dialog = filter.getWindow().getDecorView();
        filter.findViewById(R.id.timelinetoprivate).performClick();
        ((SeekBar) filter.findViewById(R.id.seekBar_distance)).setProgress(120);
        RangeSeekBar<?> ages = (RangeSeekBar<?>) filter.findViewById(R.id.rangeseekbar);
        // The range bar is laid out 1000 px wide, so touch x maps across its whole range. A press
        // at the right edge dragged to x = 500 must leave the age labels at 13 and 47.
        ages.layout(0, 0, 1000, 50);
        ages.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1000, 25, 0));
        ages.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 500, 25, 0));
        String labels = text(dialog, R.id.tv_distance) + " " + text(dialog, R.id.min_distance) + "-" + text(dialog, R.id.max_distance);
        filter.findViewById(R.id.posbtn).performClick();
        Device.await(() -> users(nearby) == 1);
        // After the toggle the filter stores gender M and the list keeps only one user.
        assertEquals("120Km 13-47 M", labels + " " + SessionManager.getSharedPreference(app, "GENDERNEARBY", ""));
    }

    @Test
    public void theFilterConfirmedAsItOpensAsksForWomen() throws Exception {
        NearbyActivity nearby = openWithProfile(2);
        shadowOf(nearby).clickMenuItem(R.id.action_settings);
        // Confirming the filter as it opens stores F and narrows the list to one user.
        ShadowDialog.getLatestDialog().findViewById(R.id.posbtn).performClick();
        Device.await(() -> users(nearby) == 1);
        assertEquals("F", SessionManager.getSharedPreference(app, "GENDERNEARBY", ""));
    }

    @Test
    public void withLocationOffTheSettingsAlertOffersTheLocationSettings() throws Exception {
        NearbyActivity nearby = openWithLocationOff();
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        // The alert's positive button must start the system location settings screen.
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Location is off " + Settings.ACTION_LOCATION_SOURCE_SETTINGS,
                shadowOf(alert).getTitle() + " " + shadowOf(nearby).getNextStartedActivity().getAction());
    }

    @Test
    public void withLocationOffTheFilterConfirmedWithinSixSecondsLeavesTheListToLoad() throws Exception {
        NearbyActivity nearby = openWithLocationOff();
        // The alert is dismissed and the filter confirmed while the list may not be set up yet.
        // After six seconds the list must still load both users.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(nearby).clickMenuItem(R.id.action_settings);
        ShadowDialog.getLatestDialog().findViewById(R.id.posbtn).performClick();
        Device.settle(); // time for a reply to come back, were the filter asked for before the list is set up
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        Device.await(() -> users(nearby) == 2);
    }

    @Test
    public void withLocationOffLeavingWithinSixSecondsShowsNoProgressDialog() throws Exception {
        NearbyActivity nearby = openWithLocationOff();
        Dialog alert = ShadowDialog.getLatestDialog();
        // Leaving within six seconds and then idling six seconds must leave the location alert as
        // the latest dialog, so no progress dialog was shown.
        nearby.onBackPressed();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertEquals(alert, ShadowDialog.getLatestDialog());
    }

    @Test
    public void withoutNetworkMoreSaysSoInsteadOfOpeningNearby() throws Exception {
        Device.signIn(server, "alice");
        // With no active network the More item starts nothing, so tapNearby returns null and the
        // network toast shows.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertEquals(null, tapNearby(1));
        assertEquals(app.getString(R.string.toast_network), ShadowToast.getTextOfLatestToast());
    }
}
