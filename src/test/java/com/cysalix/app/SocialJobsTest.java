/*
 * Robolectric tests for the signed-in home screen's social tabs (discover, search, notifications,
 * more, settings and feedback), each run against the server that the Backend rule provides. Every
 * test starts from the same setup, where the user "me" is signed in, "bob" exists and the home
 * screen has been built. The tests then tap views, wait on the server's replies and check the
 * rows, toasts, stored preferences or started activities that result. Helpers at the bottom switch
 * tabs, open the More list or Settings, submit a toolbar search and read users back from the
 * server as "me".
 */
package com.cysalix.app;

import static com.cysalix.app.testing.Ui.await;
import static com.cysalix.app.testing.Ui.next;
import static com.cysalix.app.testing.Ui.pull;
import static com.cysalix.app.testing.Ui.row;
import static com.cysalix.app.testing.Ui.rows;
import static com.cysalix.app.testing.Ui.tapRow;
import static com.cysalix.app.testing.Ui.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.cysalix.app.activity.AskOrbActivity;
import com.cysalix.app.activity.EditProfileActivity;
import com.cysalix.app.activity.FeedbackActivity;
import com.cysalix.app.activity.HomeScreenActivity;
import com.cysalix.app.activity.NearbyActivity;
import com.cysalix.app.activity.ProfileActivity;
import com.cysalix.app.activity.SettingsActivity;
import com.cysalix.app.activity.SingleOrbActivity;
import com.cysalix.app.activity.TwitterLoginActivity;
import com.cysalix.app.fragment.DiscoverFragment;
import com.cysalix.app.fragment.MoreFragment;
import com.cysalix.app.fragment.NotificationsFragment;
import com.cysalix.app.testing.Backend;
import com.cysalix.app.testing.Device;
import com.cysalix.app.utils.MyToolbar;
import com.cysalix.app.utils.SessionManager;
import com.cysalix.stub.server.BackendServer;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SocialJobsTest {

    /**
     * Supplies the server that every test and helper reaches through the server field.
     */
    @Rule
    public final Backend backend = new Backend();

    private final Context app = RuntimeEnvironment.getApplication();
    private BackendServer server;
    private HomeScreenActivity home;

    @Before
    public void signIn() throws Exception {
        // Setup order matters: the user is signed in and the preference is stored before the
        // activity is built, so the home screen's first start already finds both.
        server = backend.server();
        Device.signIn(server, "me");
        SessionManager.save(app, "tour_shown", "yes");
        // A finger on the screen: touch mode, where the timeline's voice button takes no focus.
        ShadowInstrumentation.getInstrumentation().setInTouchMode(true);
        // bob has to exist before the home screen sends its first requests, because the tests find
        // him in user lists and post orbs as him.
        server.session("bob");
        // setup() brings the activity up to resumed, so its tabs can be tapped right away; several
        // tests reassign this field to a fresh start.
        home = Robolectric.buildActivity(HomeScreenActivity.class).setup().get();
    }

    @Test
    public void discoverShowsTopOrbsAndUsersKeepsTheTabFollowsAndOpensAProfile() throws Exception {
        server.addOrb("bob", "top orb");
        ListView list = tab(R.id.tab_discover, DiscoverFragment.class, R.id.timeLineListView);
        await(() -> rows(list) == 1);
        assertTrue(texts(row(list, 1)).contains("top orb"));
        home.findViewById(R.id.topusers).performClick();
        View bob = row(list, 1);
        // Discover rows are read from index 1, while the search lists below are read from index 0;
        // keep each index with its own list.
        assertTrue(rows(list) == 1 && texts(bob).startsWith("bob ") && texts(bob).contains(" Orbs "));
        bob.findViewById(R.id.btn_follow).performClick();
        // user() asks the server as "me", so "following" here tells whether me follows bob.
        await(() -> user("bob").getString("following").equals("yes"));
        bob.performClick();
        assertEquals("bob", next(home, ProfileActivity.class).getIntent().getStringExtra("username"));

        // The top users tab is kept for the next start.
        home = Robolectric.buildActivity(HomeScreenActivity.class).setup().get();
        ListView again = tab(R.id.tab_discover, DiscoverFragment.class, R.id.timeLineListView);
        await(() -> rows(again) == 1 && texts(row(again, 1)).contains(" Orbs "));
    }

    @Test
    public void discoverWithNoReplyOrNoTopOrbsStillShowsItsTabs() throws Exception {
        // The first start's request fails, nothing is stored: the tabs show over an empty list.
        server.failNext("/discover");
        ListView list = tab(R.id.tab_discover, DiscoverFragment.class, R.id.timeLineListView);
        // The test only waits for the list to be shown; with the failed request no row is checked.
        await(list::isShown);

        // A reply with no top orbs: the tabs show, and the top users tab lists bob.
        home = Robolectric.buildActivity(HomeScreenActivity.class).setup().get();
        ListView again = tab(R.id.tab_discover, DiscoverFragment.class, R.id.timeLineListView);
        await(again::isShown);
        home.findViewById(R.id.topusers).performClick();
        assertTrue(rows(again) == 1 && texts(row(again, 1)).startsWith("bob "));
    }

    @Test
    public void discoverLeftBeforeItsReplyStillStoresItForAnOfflineStart() throws Exception {
        server.addOrb("bob", "top orb");
        ActivityController<HomeScreenActivity> left = Robolectric.buildActivity(HomeScreenActivity.class).setup();
        home = left.get();
        synchronized (server) { // the stand-in answers once the screen is gone
            tab(R.id.tab_discover, DiscoverFragment.class, R.id.timeLineListView);
            // The tab is tapped and the activity torn down inside one block, so the discover
            // request is already out before the screen is destroyed.
            left.pause().stop().destroy();
        }
        // Passes once the late reply has been written to the DISCOVER_ORB_JSON preference, even
        // though its fragment is gone.
        await(() -> !SessionManager.getSharedPreference(app, "DISCOVER_ORB_JSON", "").isEmpty());

        // With no active network the next start can't fetch anything, so its one row has to come
        // from the preference stored above.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        home = Robolectric.buildActivity(HomeScreenActivity.class).setup().get();
        ListView list = tab(R.id.tab_discover, DiscoverFragment.class, R.id.timeLineListView);
        assertTrue(rows(list) == 1 && texts(row(list, 1)).contains("top orb"));
    }

    @Test
    public void searchFromTheHomeToolbarListsUsersAndOrbsOrSaysNothingMatched() throws Exception {
        server.addOrb("bob", "hello from bob");
        search("bob");
        // The search submit commits fragment transactions; running them now puts the users and
        // orbs lists into the view tree.
        home.getSupportFragmentManager().executePendingTransactions();
        // Each result container is searched separately, because the users and orbs pages each
        // carry their own copies of the shared ids.
        ListView users = (ListView) home.findViewById(R.id.users).findViewById(R.id.users_search_list_view);
        ListView orbs = (ListView) home.findViewById(R.id.orbs).findViewById(R.id.timeLineListView);
        await(() -> rows(users) == 1 && rows(orbs) == 1);
        assertTrue(texts(row(users, 0)).startsWith("bob ") && texts(row(orbs, 0)).contains("hello from bob"));

        search("nobody");
        await(() -> home.findViewById(R.id.users).findViewById(R.id.no_user_result).getVisibility() == View.VISIBLE
                && home.findViewById(R.id.orbs).findViewById(R.id.no_result).getVisibility() == View.VISIBLE);
    }

    @Test
    public void searchThatFailsStopsLoadingAndARefreshThatFailsKeepsTheResults() throws Exception {
        server.addOrb("bob", "hello from bob");
        // Two failures are queued because the users page and the orbs page each send their own
        // /search request.
        server.failNext("/search");
        server.failNext("/search");
        search("bob");
        home.getSupportFragmentManager().executePendingTransactions();
        View users = home.findViewById(R.id.users), orbs = home.findViewById(R.id.orbs);
        await(() -> users.findViewById(R.id.progresspanel1).getVisibility() == View.GONE
                && orbs.findViewById(R.id.progresspanel).getVisibility() == View.GONE);
        // The shared error toast is shown once both spinners have stopped.
        assertEquals("Something went wrong", ShadowToast.getTextOfLatestToast());

        SwipeRefreshLayout userSwipe = users.findViewById(R.id.swiperefresh), orbSwipe = orbs.findViewById(R.id.swiperefresh);
        ListView userList = users.findViewById(R.id.users_search_list_view), orbList = orbs.findViewById(R.id.timeLineListView);
        // Pulling both pages after the failures fills them, so the second round of failures below
        // starts from one row in each.
        pull(userSwipe);
        pull(orbSwipe);
        await(() -> rows(userList) == 1 && rows(orbList) == 1);

        // Clearing the log means the check below can only match an error logged during this second
        // refresh.
        ShadowLog.clear();
        server.failNext("/search");
        server.failNext("/search");
        pull(userSwipe);
        pull(orbSwipe);
        // Both failures answered (the orbs' one is logged): the spinner stops, the rows stay.
        await(() -> !userSwipe.isRefreshing() && ShadowLog.getLogsForTag("SearchOrbsResultFragment").stream()
                .anyMatch(log -> log.msg.startsWith("ERROR")));
        assertTrue(rows(userList) == 1 && rows(orbList) == 1);
    }

    @Test
    public void searchRefreshStopsItsSpinnerWithNoMatchOrOfflineAndShowsNewMatches() throws Exception {
        // No user or orb matches "carol" yet, so both pages show their no-match views.
        search("carol");
        home.getSupportFragmentManager().executePendingTransactions();
        View users = home.findViewById(R.id.users), orbs = home.findViewById(R.id.orbs);
        await(() -> users.findViewById(R.id.no_user_result).getVisibility() == View.VISIBLE
                && orbs.findViewById(R.id.no_result).getVisibility() == View.VISIBLE);
        SwipeRefreshLayout swipe = users.findViewById(R.id.swiperefresh);
        pull(swipe);
        // The spinner is checked right after the pull, before the reply comes in, and then again
        // once it has stopped.
        assertTrue(swipe.isRefreshing());
        await(() -> !swipe.isRefreshing());

        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The current network is kept so it can be put back after the offline pull.
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        pull(swipe);
        // Offline, the pull shows a toast and stops the spinner at once without waiting for a
        // reply.
        assertEquals("Can't refresh Feed! Sorry there is no internet connection", ShadowToast.getTextOfLatestToast());
        assertFalse(swipe.isRefreshing());
        // The network is restored so that the pulls below reach the server.
        shadowOf(connectivity).setActiveNetworkInfo(network);

        // Now carol and an orb naming her match: the lists show them and the no-match texts go.
        server.session("carol");
        server.addOrb("bob", "hi carol");
        pull(swipe);
        pull(orbs.findViewById(R.id.swiperefresh));
        await(() -> rows((ListView) users.findViewById(R.id.users_search_list_view)) == 1
                && rows((ListView) orbs.findViewById(R.id.timeLineListView)) == 1);
        assertEquals(View.GONE, users.findViewById(R.id.no_user_result).getVisibility());
        assertEquals(View.GONE, orbs.findViewById(R.id.no_result).getVisibility());
    }

    @Test
    public void searchListsTheUserThemselvesWithAnEditProfileButton() throws Exception {
        search("me");
        home.getSupportFragmentManager().executePendingTransactions();
        ListView users = (ListView) home.findViewById(R.id.users).findViewById(R.id.users_search_list_view);
        await(() -> rows(users) == 1);
        ImageButton button = (ImageButton) row(users, 0).findViewById(R.id.btn_follow);
        assertEquals(R.mipmap.edit_profile, shadowOf(button.getDrawable()).getCreatedFromResId());
        button.performClick();
        assertEquals(EditProfileActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void notificationsListOtherUsersActionsOpenTheOrbOrProfileAndFollowBack() throws Exception {
        // addOrb returns the new orb's id; the favorite, reorb and reply calls below refer to it.
        String mine = server.addOrb("me", "my orb");
        server.follow("bob", "me");
        server.call("bob", "GET", "/i/fav?id=" + mine + "&q=fav", null);
        server.call("bob", "GET", "/orb/" + mine + "?q=reorb", null);
        // form() builds the POST body from key/value pairs: a reply orb to mine, then below it an
        // ask orb that names @me.
        server.call("bob", "POST", "/orb/new", form("type", "reply_orb", "replied_orb", mine, "reply_type", "text", "text", "nice"));
        server.addOrb("bob", "hi @me");
        server.call("bob", "POST", "/orb/new", form("type", "ask_orb", "ask_text", "@me what?"));
        ListView list = tab(R.id.tab_notifications, NotificationsFragment.class, R.id.notificationListView);
        // Six rows: the follow plus the five actions bob takes above. They are listed newest
        // first, which the expected text checks.
        await(() -> rows(list) == 6);
        StringBuilder all = new StringBuilder();
        for (int i = 0; i < 6; i++) all.append(((TextView) row(list, i).findViewById(R.id.activity)).getText()).append(", ");
        assertEquals("asked you a question, mentioned you in an orb, replied your orb, reorbed your orb, "
                + "favorited your orb, started following you, ", all.toString());

        // Row 4 is the favorite, so its text opens the favorited orb by id.
        row(list, 4).findViewById(R.id.activity).performClick();
        assertEquals(mine, next(home, SingleOrbActivity.class).getIntent().getStringExtra("orbId"));
        View follow = row(list, 5);
        follow.findViewById(R.id.username).performClick();
        assertEquals("bob", next(home, ProfileActivity.class).getIntent().getStringExtra("username"));
        // The first tap follows bob back. The second tap asks for confirmation in a dialog, and
        // its positive button unfollows.
        follow.findViewById(R.id.button1).performClick();
        await(() -> user("bob").getString("following").equals("yes"));
        follow.findViewById(R.id.button1).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.posbtn).performClick();
        await(() -> user("bob").getString("following").equals("no"));
    }

    @Test
    public void notificationsTabWithNoneShowsTheEmptyTextUntilOneArrives() throws Exception {
        // The tab helper returns the empty-text view here instead of the list, so its visibility
        // can be watched.
        View empty = tab(R.id.tab_notifications, NotificationsFragment.class, R.id.txt_empty_notifications);
        await(() -> empty.getVisibility() == View.VISIBLE);
        server.follow("bob", "me");
        // The empty text's parent holds the swipe layout and the list, so both are found through
        // it.
        View page = (View) empty.getParent();
        pull(page.findViewById(R.id.swiperefresh));
        ListView list = (ListView) page.findViewById(R.id.notificationListView);
        // The follow only arrives through a pull; the empty text then has to be hidden.
        await(() -> rows(list) == 1);
        assertEquals(View.GONE, empty.getVisibility());
    }

    @Test
    public void notificationsLeftBeforeTheirReplyArrivesAreStillCached() throws Exception {
        server.follow("bob", "me");
        ActivityController<HomeScreenActivity> screen = Robolectric.buildActivity(HomeScreenActivity.class).setup();
        home = screen.get();
        tab(R.id.tab_notifications, NotificationsFragment.class, R.id.notificationListView);
        // The reply to the notifications request comes in after the activity is destroyed.
        screen.pause().stop().destroy(); // back out of the app
        // Passes once the cached NOTIFY_JSON preference holds bob's follow.
        await(() -> SessionManager.getSharedPreference(app, "NOTIFY_JSON", "").contains("bob"));
    }

    @Test
    public void moreTabOpensProfileNearbyAskInviteUploadAndSettings() throws Exception {
        ListView list = more();
        // The header opens me's own profile, and rows 1 to 5 are then tapped in list order.
        home.findViewById(R.id.layout).performClick();
        assertEquals("me", next(home, ProfileActivity.class).getIntent().getStringExtra("username"));
        tapRow(list, 1);
        next(home, NearbyActivity.class);
        tapRow(list, 2);
        // Asking from the More tab passes an empty username, not a missing one.
        assertEquals("", next(home, AskOrbActivity.class).getIntent().getStringExtra("username"));
        tapRow(list, 3);
        // The invite row starts a chooser; the send intent sits inside it under EXTRA_INTENT and
        // its text includes the username.
        Intent invite = shadowOf(home).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, invite.getAction());
        assertTrue(invite.getStringExtra(Intent.EXTRA_TEXT).contains("me"));
        tapRow(list, 4);
        Intent browser = shadowOf(home).getNextStartedActivity();
        // Row 4 opens a web page with ACTION_VIEW, so action and data are compared together as one
        // string.
        assertEquals(Intent.ACTION_VIEW + " https://www.orbiapp.com/", browser.getAction() + " " + browser.getDataString());
        tapRow(list, 5);
        next(home, SettingsActivity.class);
    }

    @Test
    public void moreRowsThatNeedTheNetworkSayItIsMissing() throws Exception {
        ListView list = more();
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        tapRow(list, 1);
        tapRow(list, 2);
        // Offline, the nearby and ask rows only show the network toast; the assert after this one
        // confirms that neither started an activity.
        assertEquals(app.getString(R.string.toast_network), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(home).getNextStartedActivity());
    }

    @Test
    public void settingsSendsFeedbackThenLogsOutAndANewStartStaysSignedOut() throws Exception {
        SettingsActivity settings = settings();
        // The settings list is the first child of the content view.
        ListView list = (ListView) ((ViewGroup) settings.findViewById(android.R.id.content)).getChildAt(0);
        tapRow(list, 0);
        FeedbackActivity feedback = next(settings, FeedbackActivity.class);
        // Posting with an empty text puts the error on the field, and nothing finishes.
        shadowOf(feedback).clickMenuItem(R.id.action_post);
        EditText text = (EditText) feedback.findViewById(R.id.ask_text);
        assertEquals(app.getString(R.string.error_fields), text.getError().toString());
        text.setText("love it");
        shadowOf(feedback).clickMenuItem(R.id.action_post);
        // After a successful post the feedback screen finishes and starts the home screen, which
        // next() consumes.
        await(feedback::isFinishing);
        next(feedback, HomeScreenActivity.class);
        // The server records each feedback with the sender's username and text; only the first
        // entry is checked.
        assertEquals("me love it", server.feedback().get(0).get("username") + " " + server.feedback().get(0).get("text"));

        // Log out: the restarted home, then a new start, each hand over to the landing screen.
        tapRow(list, 1);
        // Both the home screen started by the logout and a later fresh start must finish and start
        // the landing screen.
        for (HomeScreenActivity start : new HomeScreenActivity[]{next(settings, HomeScreenActivity.class),
                Robolectric.buildActivity(HomeScreenActivity.class).setup().get()}) {
            assertTrue(start.isFinishing());
            assertEquals(TwitterLoginActivity.class.getName(), shadowOf(start).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void feedbackOpensBeforeTheMoreTabHasStoredThePicture() throws Exception {
        // Failing the first /i/get_user request means the More tab hasn't stored the profile data
        // when Settings and then Feedback open; the picture still has to appear.
        server.failNext("/i/get_user");
        SettingsActivity settings = settings();
        tapRow((ListView) ((ViewGroup) settings.findViewById(android.R.id.content)).getChildAt(0), 0);
        ImageView picture = (ImageView) next(settings, FeedbackActivity.class).findViewById(R.id.profilePicAsk);
        await(() -> picture.getDrawable() != null);
    }

    /** Taps the home tab; returns the view with that id in the fragment the tab shows. */
    private <T extends View> T tab(int tab, Class<?> fragment, int id) {
        home.findViewById(tab).performClick();
        // The tap commits the fragment change without running it; running it here lets
        // findFragmentByTag, which looks up the class name, find the fragment.
        home.getSupportFragmentManager().executePendingTransactions();
        return (T) home.getSupportFragmentManager().findFragmentByTag(fragment.getName()).getView().findViewById(id);
    }

    /** The More tab's list, its profile header first. */
    private ListView more() throws Exception {
        ListView list = tab(R.id.tab_more, MoreFragment.class, R.id.orblist);
        // The profile header is added later than the list, so this waits for it before callers tap
        // it.
        await(() -> home.findViewById(R.id.layout) != null);
        return list;
    }

    private SettingsActivity settings() throws Exception {
        // Row 5 of the More list opens Settings, as the More tab test also shows.
        tapRow(more(), 5);
        return next(home, SettingsActivity.class);
    }

    private void search(String query) {
        // Setting the query with submit true fires the search view's submit listener, just as
        // pressing search on the keyboard would.
        MyToolbar toolbar = (MyToolbar) home.findViewById(R.id.toolbar);
        ((SearchView) MenuItemCompat.getActionView(toolbar.getSearchItem())).setQuery(query, true);
    }

    private JSONObject user(String name) throws Exception {
        // The request is made as "me" and only its "data" object is returned, so fields like
        // "following" are from me's point of view.
        return new JSONObject(server.call("me", "GET", "/i/get_user?username=" + name, null)).getJSONObject("data");
    }

    private static Map<String, String> form(String... kv) {
        Map<String, String> m = new HashMap<String, String>();
        // kv holds alternating keys and values, for example ("a","1","b","2") gives {a=1, b=2}; an
        // odd count throws on the last key, and a repeated key keeps its later value.
        for (int i = 0; i < kv.length; i += 2) m.put(kv[i], kv[i + 1]);
        return m;
    }
}
