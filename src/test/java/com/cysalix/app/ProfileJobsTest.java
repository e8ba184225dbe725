/*
 * Robolectric tests drive the app's profile screens against a stub backend server. Each test
 * starts signed in as "me", with the tour preference stored and the home screen running. It
 * reaches profiles through the More tab header or a followers list, using the private helpers at
 * the end of the class. Tests seed the server with sessions, follows and orbs, click views, and
 * wait on conditions through the UI helpers. They then check what the screens show and what the
 * server or the session preferences hold afterwards. Failures injected with failNext check that a
 * failed page, download or upload does not stick, and that a later attempt succeeds.
 */
package com.cysalix.app;

import static com.cysalix.app.testing.Ui.await;
import static com.cysalix.app.testing.Ui.next;
import static com.cysalix.app.testing.Ui.pull;
import static com.cysalix.app.testing.Ui.row;
import static com.cysalix.app.testing.Ui.rows;
import static com.cysalix.app.testing.Ui.scrollToEnd;
import static com.cysalix.app.testing.Ui.text;
import static com.cysalix.app.testing.Ui.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.cysalix.app.activity.EditProfileActivity;
import com.cysalix.app.activity.FollowersActivity;
import com.cysalix.app.activity.FollowingActivity;
import com.cysalix.app.activity.HomeScreenActivity;
import com.cysalix.app.activity.ProfileActivity;
import com.cysalix.app.fragment.ProfileFragment;
import com.cysalix.app.testing.Backend;
import com.cysalix.app.testing.Device;
import com.cysalix.app.utils.SessionManager;
import com.cysalix.stub.server.BackendServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class ProfileJobsTest {

    @Rule
    public final Backend backend = new Backend();

    private final Context app = RuntimeEnvironment.getApplication();
    private BackendServer server;
    /**
     * Reassigned by the edit-profile test, which needs a fresh home start to read the saved name.
     */
    private HomeScreenActivity home;

    @Before
    public void signIn() throws Exception {
        // The session and the tour preference are stored before the home screen is built, because
        // setup() runs its create, start and resume at once and would read them then.
        server = backend.server();
        Device.signIn(server, "me");
        SessionManager.save(app, "tour_shown", "yes");
        // A finger on the screen: touch mode, where the timeline's voice button takes no focus.
        ShadowInstrumentation.getInstrumentation().setInTouchMode(true);
        // The starting point for ownProfile and for the tests that open the More tab themselves.
        home = Robolectric.buildActivity(HomeScreenActivity.class).setup().get();
    }

    @Test
    public void ownProfileShowsItsHeaderAndTabsPlaysAVaultOrbAndShares() throws Exception {
        // A second session that follows me makes the header's follower count 1 and leaves the
        // following count at 0.
        server.session("fan");
        server.follow("fan", "me");
        server.addOrb("me", "hello");
        // Eleven private voice orbs, then a twelfth whose id is kept, so the vault holds 12 rows,
        // all titled with "secret".
        Map<String, String> secret = new HashMap<String, String>();
        secret.put("type", "voice_orb");
        secret.put("private", "1");
        secret.put("voice_orb", "c2HcilG1SOCdsUSs");
        for (int i = 0; i < 11; i++) {
            secret.put("text", "secret " + i);
            server.call("me", "POST", "/orb/new", secret);
        }
        secret.put("text", "secret");
        String id = new JSONObject(server.call("me", "POST", "/orb/new", secret)).getJSONObject("data").getString("_id");

        ProfileActivity profile = ownProfile();
        // The orb count reads 1 because only the public orb is counted. The wait also covers both
        // header pictures, so later clicks meet a fully loaded header.
        await(() -> text(profile, R.id.txt_orbs_count).equals("1")
                && ((ImageView) profile.findViewById(R.id.header_imageview)).getDrawable() != null
                && ((ImageView) profile.findViewById(R.id.profilePic)).getDrawable() != null);
        // The header fields are joined into one string, so a single assertion shows every field
        // that differs.
        assertEquals("me @me followers 1 following 0 score 1", text(profile, R.id.fullname).trim() + " @"
                + text(profile, R.id.username) + " followers " + text(profile, R.id.txt_followers_count)
                + " following " + text(profile, R.id.txt_following_count) + " score " + text(profile, R.id.score_dis));
        ListView list = (ListView) profile.findViewById(R.id.orblist);
        // Row 1 is checked, as in the other list assertions here.
        assertTrue(texts(row(list, 1)).contains("hello"));

        // The vault: its orb is downloaded, played after the cue, and stopped.
        profile.findViewById(R.id.vault).performClick();
        // No wait precedes this check, so the vault's rows must be in the list as soon as the
        // click returns.
        assertEquals(12, rows(list));
        View vault = row(list, 1);
        assertTrue(texts(vault).contains("secret"));
        // The download target is named by the orb's id under the external storage directory, which
        // is why the last orb's id was kept.
        String file = Environment.getExternalStorageDirectory() + "/Android/data/orbi/" + id + ".mp3";
        // ShadowMediaPlayer needs a MediaInfo for each data source it is asked to prepare. Here it
        // gets one for the downloaded file and one for each raw cue, each 1500 ms long with no
        // preparation delay.
        for (String known : new String[]{file, "android.resource://com.cysalix.app/" + R.raw.play1,
                "android.resource://com.cysalix.app/" + R.raw.play2}) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(known), new ShadowMediaPlayer.MediaInfo(1500, 0));
        }
        // The profile's fragment is the first in the activity's manager, and its myPlayer field is
        // read directly to see the playback state.
        ProfileFragment fragment = (ProfileFragment) profile.getSupportFragmentManager().getFragments().get(0);
        vault.findViewById(R.id.item_icon).performClick();
        await(() -> fragment.myPlayer != null && fragment.myPlayer.isPlaying());
        // The bytes the app saved must be the text the server serves for this orb.
        assertEquals("secret voice", new String(Files.readAllBytes(new File(file).toPath())));
        vault.findViewById(R.id.item_icon).performClick();
        // A second tap on the same icon stops playback and clears the player before the click
        // returns.
        assertNull(fragment.myPlayer);
        profile.findViewById(R.id.timeline).performClick();
        assertTrue(texts(row(list, 1)).contains("hello"));

        profile.findViewById(R.id.ib_share).performClick();
        // The share goes through a chooser, so the ACTION_SEND intent is unwrapped from the
        // started intent's EXTRA_INTENT.
        Intent send = shadowOf(profile).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The shared text must start with the store string followed directly by the username and a
        // newline.
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).startsWith(app.getString(R.string.orbi_playstore) + "me\n"));
    }

    @Test
    public void vaultRowsReadTheirLengthAndAgeAsTheServerMeansThemInAHalfHourTimeZone() throws Exception {
        // The default zone is JVM-wide, so the finally block restores it; otherwise the half-hour
        // offset would leak into later tests.
        TimeZone zone = TimeZone.getDefault();
        // Kolkata is UTC+5:30. If the server's times were read in the local zone, the age would be
        // off by 19800 s and could not read as seconds.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
        try {
            Map<String, String> secret = new HashMap<String, String>();
            secret.put("type", "voice_orb");
            secret.put("private", "1");
            secret.put("voice_orb", "c2HcilG1SOCdsUSs");
            secret.put("text", "secret");
            server.call("me", "POST", "/orb/new", secret);
            // A server's timestamps carry microseconds; this orb is 95 s long. The profile opens offline on it.
            SessionManager.putSharedPreference(app, "USER_PROFILE_JSON", server.call("me", "GET", "/me", null)
                    .replace(".000000\"", ".654321\"").replaceAll("\"duration\":\\d+", "\"duration\":95000"));
            // With no active network, the profile has only the cached JSON stored just above to
            // show.
            shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
            ProfileActivity profile = ownProfile();
            profile.findViewById(R.id.vault).performClick();
            ListView list = (ListView) profile.findViewById(R.id.orblist);
            await(() -> rows(list) == 1);
            View vault = row(list, 1);
            assertEquals("01:35", ((TextView) vault.findViewById(R.id.item_counter)).getText().toString());
            String age = ((TextView) vault.findViewById(R.id.item_title)).getText().toString();
            // The age is passed as the failure message, so a wrong reading shows in the report.
            assertTrue(age, age.matches("\\d+ seconds? ago"));
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void aVaultOrbWhoseDownloadFailsIsDownloadedAgainOnTheNextTap() throws Exception {
        Map<String, String> secret = new HashMap<String, String>();
        secret.put("type", "voice_orb");
        secret.put("private", "1");
        secret.put("text", "secret");
        secret.put("voice_orb", "c2HcilG1SOCdsUSs");
        JSONObject orb = new JSONObject(server.call("me", "POST", "/orb/new", secret)).getJSONObject("data");
        ProfileActivity profile = ownProfile();
        ListView list = (ListView) profile.findViewById(R.id.orblist);
        profile.findViewById(R.id.vault).performClick();
        await(() -> rows(list) == 1);
        String file = Environment.getExternalStorageDirectory() + "/Android/data/orbi/" + orb.getString("_id") + ".mp3";
        for (String known : new String[]{file, "android.resource://com.cysalix.app/" + R.raw.play1,
                "android.resource://com.cysalix.app/" + R.raw.play2}) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(known), new ShadowMediaPlayer.MediaInfo(1500, 0));
        }
        ProfileFragment fragment = (ProfileFragment) profile.getSupportFragmentManager().getFragments().get(0);
        View vault = row(list, 1);
        // Only the path of the orb's voice URL is failed, so the profile and picture requests
        // still succeed.
        server.failNext(new URL(orb.getString("voice_orb")).getPath());
        vault.findViewById(R.id.item_icon).performClick();
        await(() -> fragment.myPlayer != null); // the download has ended
        // The failed download leaves no file behind; a leftover partial file could be taken as
        // already downloaded on the next tap.
        assertFalse(new File(file).exists());
        vault.findViewById(R.id.item_icon).performClick();
        // The second tap must fetch again, so the file appears and plays.
        await(() -> new File(file).exists() && fragment.myPlayer != null && fragment.myPlayer.isPlaying());
        assertEquals("secret voice", new String(Files.readAllBytes(new File(file).toPath())));
    }

    @Test
    public void ownProfileRefreshesOnPullAndPagesWithBefore() throws Exception {
        // Eleven orbs against a first page of ten leave one orb for the page before.
        for (int i = 0; i < 11; i++) server.addOrb("me", "orb " + i);
        ProfileActivity profile = ownProfile();
        ListView list = (ListView) profile.findViewById(R.id.orblist);
        // The list starts with 10 rows.
        await(() -> rows(list) == 10);
        server.addOrb("me", "fresh");
        pull((ViewGroup) profile.findViewById(R.id.swipe_refresh));
        // After the pull, the server holds 12 orbs and the newest comes first. The list reloads
        // the ten newest.
        await(() -> text(profile, R.id.txt_orbs_count).equals("12") && texts(row(list, 1)).contains("fresh"));
        scrollToEnd(list);
        // The page before the reloaded ten brings the last two of the twelve, so the list grows
        // from 10 to 12.
        await(() -> rows(list) == 12);
    }

    @Test
    public void ownProfileLoadsAFailedPageWhenItsEndIsReachedAgain() throws Exception {
        for (int i = 0; i < 11; i++) server.addOrb("me", "orb " + i);
        ProfileActivity profile = ownProfile();
        ListView list = (ListView) profile.findViewById(R.id.orblist);
        // Every picture has come, so the failure meets the page (its path /me also begins /media).
        await(() -> rows(list) == 10 && ((ImageView) profile.findViewById(R.id.header_imageview)).getDrawable() != null
                && ((ImageView) profile.findViewById(R.id.profilePic)).getDrawable() != null
                && ((ImageView) list.getChildAt(1).findViewById(R.id.circular_view)).getDrawable() != null);
        // The next request whose path begins /me fails, which is the next page's request, since
        // every picture has already loaded.
        server.failNext("/me");
        // Each poll jumps to the last row again. Reaching the end a second time must ask for the
        // failed page once more, and the 11th row comes only when it succeeds.
        await(() -> {
            list.setSelection(list.getCount() - 1);
            return rows(list) == 11;
        });
    }

    @Test
    public void ownProfileLeftBeforeItsRefreshEndsStillCachesTheReply() throws Exception {
        server.addOrb("me", "first");
        // A second screen is built from the same intent, so its lifecycle can be driven through
        // the controller.
        ActivityController<ProfileActivity> screen = Robolectric.buildActivity(ProfileActivity.class, ownProfile().getIntent()).setup();
        await(() -> text(screen.get(), R.id.txt_orbs_count).equals("1"));
        server.addOrb("me", "fresh");
        pull(screen.get().findViewById(R.id.swipe_refresh));
        screen.pause().stop().destroy(); // back before the reply comes
        // The reply to a refresh started before the screen was destroyed must still be stored as
        // the cached profile JSON.
        await(() -> SessionManager.getSharedPreference(app, "USER_PROFILE_JSON", "").contains("fresh"));
    }

    @Test
    public void coverPhotoFromTheGalleryIsUploadedAndShown() throws Exception {
        ProfileActivity profile = ownProfile();
        profile.findViewById(R.id.bannerPic).performClick();
        // The cover dialog's item 1 picks from the gallery.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        Intent picker = shadowOf(profile).getNextStartedActivity();
        // The gallery picker goes through a chooser, so the GET_CONTENT intent is unwrapped from
        // EXTRA_INTENT.
        assertEquals(Intent.ACTION_GET_CONTENT, ((Intent) picker.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        File photo = new File(app.getCacheDir(), "photo.png");
        // A 40 × 20 PNG is written, so its size can be checked on the uploaded copy.
        ImageIO.write(new BufferedImage(40, 20, BufferedImage.TYPE_INT_RGB), "png", photo);
        shadowOf(profile).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        await(() -> "Photo Updated Successfully!".equals(ShadowToast.getTextOfLatestToast()));
        String banner = user("me").getString("profile_banner");
        // The session must keep the same banner URL the server now holds.
        assertEquals(banner, SessionManager.getBannerPic(app));
        BufferedImage uploaded = ImageIO.read(new URL(banner));
        // Reading the uploaded image back from the server shows the upload kept the picture at 40
        // × 20.
        assertEquals("40x20", uploaded.getWidth() + "x" + uploaded.getHeight());
    }

    @Test
    public void coverPhotoFromTheCameraIsUploaded() throws Exception {
        ProfileActivity profile = ownProfile();
        profile.findViewById(R.id.bannerPic).performClick();
        // Item 0 of the same dialog takes a camera photo.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Intent camera = shadowOf(profile).getNextStartedActivity();
        Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertNotNull(output); // where the camera is to save the photo
        ByteArrayOutputStream photo = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(40, 20, BufferedImage.TYPE_INT_RGB), "png", photo);
        // The camera saves its photo where it was asked to, and its reply carries no data.
        shadowOf(app.getContentResolver()).registerInputStreamSupplier(output, () -> new ByteArrayInputStream(photo.toByteArray()));
        shadowOf(profile).receiveResult(camera, Activity.RESULT_OK, new Intent());
        await(() -> "Photo Updated Successfully!".equals(ShadowToast.getTextOfLatestToast()));
        BufferedImage uploaded = ImageIO.read(new URL(user("me").getString("profile_banner")));
        assertEquals("40x20", uploaded.getWidth() + "x" + uploaded.getHeight());
    }

    @Test
    public void aCoverPhotoThatCannotBeOpenedIsNotUploaded() throws Exception {
        ProfileActivity profile = ownProfile();
        profile.findViewById(R.id.bannerPic).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        Intent picker = shadowOf(profile).getNextStartedActivity();
        // The file is never created, so opening the picked URI fails.
        File gone = new File(app.getCacheDir(), "gone.png"); // picked, then deleted
        shadowOf(profile).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(gone)));
        // No progress dialog shows, which means no upload was started for a photo that could not
        // be read.
        assertFalse(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
    }

    @Test
    public void aCoverUploadThatEndsAfterThePhoneIsTurnedSaysHowItWent() throws Exception {
        home.findViewById(R.id.tab_more).performClick();
        await(() -> home.findViewById(R.id.layout) != null);
        home.findViewById(R.id.layout).performClick();
        // The profile is built through a controller from the intent the home started, so it can be
        // recreated mid-upload.
        ActivityController<ProfileActivity> screen = Robolectric.buildActivity(ProfileActivity.class,
                shadowOf(home).getNextStartedActivity()).setup();
        // The first banner upload fails on the server.
        server.failNext("/settings/profile_banner");
        pickCover(screen.get());
        // Recreating while the upload is pending checks that its outcome is still reported after
        // the screen is rebuilt.
        screen.recreate();
        await(() -> "Sorry something went wrong. Please update again.".equals(ShadowToast.getTextOfLatestToast()));
        // The second attempt succeeds after another recreation, and the session then holds the
        // server's banner.
        pickCover(screen.get());
        screen.recreate();
        await(() -> "Photo Updated Successfully!".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(user("me").getString("profile_banner"), SessionManager.getBannerPic(app));
    }

    @Test
    public void editProfileShowsSavesAndTheMoreHeaderAndSessionFollow() throws Exception {
        ProfileActivity profile = ownProfile();
        profile.findViewById(R.id.btn_edit_profile).performClick();
        EditProfileActivity edit = next(profile, EditProfileActivity.class);
        // The form is filled in only after it shows the current first name, so the server's reply
        // cannot overwrite the typed values.
        await(() -> text(edit, R.id.first_name).equals("me"));
        ((EditText) edit.findViewById(R.id.first_name)).setText("Ada");
        ((EditText) edit.findViewById(R.id.last_name)).setText("Lee");
        ((EditText) edit.findViewById(R.id.location)).setText("Lisbon");
        edit.findViewById(R.id.btn_save).performClick();
        // Saving finishes the edit screen once it is done.
        await(edit::isFinishing);
        JSONObject user = user("me");
        assertEquals("Ada Lee Lisbon", user.getString("first_name") + " " + user.getString("last_name") + " "
                + user.getString("location"));
        // The session's full name joins the new first and last name, without the location.
        assertEquals("Ada Lee", SessionManager.getUserDetails(app).get(SessionManager.FULLNAME));
        // The next start of the home shows them in the More header; the tab's reply keeps them in the session.
        home = Robolectric.buildActivity(HomeScreenActivity.class).setup().get();
        home.findViewById(R.id.tab_more).performClick();
        await(() -> home.findViewById(R.id.name) != null && text(home, R.id.name).equals("Ada Lee")
                && "Ada Lee".equals(SessionManager.getUserDetails(app).get(SessionManager.FULLNAME)));
    }

    @Test
    public void anotherUsersProfileWithNoOrbsFollowsUnfollowsAndOpensItsLists() throws Exception {
        ProfileActivity bob = bobsProfile(0);
        await(() -> text(bob, R.id.fullname).trim().equals("bob"));
        assertEquals("bob @bob followers 0 Follow", text(bob, R.id.fullname).trim() + " @" + text(bob, R.id.username)
                + " followers " + text(bob, R.id.txt_followers_count) + " " + text(bob, R.id.btn_follow));
        bob.findViewById(R.id.btn_follow).performClick();
        assertEquals("1 Following", text(bob, R.id.txt_followers_count) + " " + text(bob, R.id.btn_follow));
        // User data is fetched as me, so "following" tells whether me follows that user.
        await(() -> user("bob").getString("following").equals("yes"));

        // Tapping while following asks for confirmation first. posbtn confirms and undoes both the
        // count and the button.
        bob.findViewById(R.id.btn_follow).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Unfollow @bob?", ((TextView) dialog.findViewById(R.id.bodytv)).getText().toString());
        dialog.findViewById(R.id.posbtn).performClick();
        assertEquals("0 Follow", text(bob, R.id.txt_followers_count) + " " + text(bob, R.id.btn_follow));
        await(() -> user("bob").getString("following").equals("no"));

        bob.findViewById(R.id.followers).performClick();
        // Each list opens with the profile's own username.
        assertEquals("bob", next(bob, FollowersActivity.class).getIntent().getStringExtra("username"));
        bob.findViewById(R.id.following).performClick();
        assertEquals("bob", next(bob, FollowingActivity.class).getIntent().getStringExtra("username"));
    }

    @Test
    public void anotherUsersProfileWithNoOrbsShowsThatItIsFollowedAndATapAsksToUnfollow() throws Exception {
        server.session("bob");
        // The follow exists before the profile opens, so the followed state must come from the
        // server's profile reply.
        server.follow("me", "bob");
        ProfileActivity bob = bobsProfile(0);
        await(() -> text(bob, R.id.fullname).trim().equals("bob"));
        assertEquals("1 Following", text(bob, R.id.txt_followers_count) + " " + text(bob, R.id.btn_follow));
        bob.findViewById(R.id.btn_follow).performClick();
        assertEquals("Unfollow @bob?", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.bodytv)).getText().toString());
    }

    @Test
    public void aProfileComeBackToActsOnItsOwnUser() throws Exception {
        server.session("bob");
        server.session("cat");
        // The other user follows me (through bobsProfile) and cat, so their following list has 2
        // rows.
        server.follow("bob", "cat");
        ProfileActivity bob = bobsProfile(0);
        bob.findViewById(R.id.following).performClick();
        FollowingActivity following = next(bob, FollowingActivity.class);
        ListView rows = (ListView) following.findViewById(R.id.following_list);
        await(() -> rows(rows) == 2);
        row(rows, 1).performClick(); // cat, after me
        // After a nested profile of another user is opened and closed, the first profile's later
        // actions must still target its own user.
        next(following, ProfileActivity.class).onBackPressed();
        following.onBackPressed();
        bob.findViewById(R.id.followers).performClick();
        assertEquals("bob", next(bob, FollowersActivity.class).getIntent().getStringExtra("username"));
        bob.findViewById(R.id.btn_follow).performClick();
        // The follow goes to the first profile's user, not the one visited last.
        await(() -> user("bob").getString("following").equals("yes"));
    }

    @Test
    public void anotherUsersProfilePagesAndBackClosesTheAvatarPopup() throws Exception {
        ProfileActivity bob = bobsProfile(11);
        ListView list = (ListView) bob.findViewById(R.id.orblist);
        View avatar = bob.findViewById(R.id.profilePic);
        // Eleven orbs page as ten plus one.
        await(() -> rows(list) == 10);
        scrollToEnd(list);
        await(() -> rows(list) == 11);

        avatar.performClick();
        PopupWindow popup = shadowOf((android.app.Application) app).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        bob.onBackPressed();
        // A single back press both dismisses the avatar popup and finishes the profile.
        assertFalse(popup.isShowing());
        assertTrue(bob.isFinishing());
    }

    @Test
    public void anotherUsersProfileLoadsAFailedPageWhenItsEndIsReachedAgain() throws Exception {
        ProfileActivity bob = bobsProfile(11);
        ListView list = (ListView) bob.findViewById(R.id.orblist);
        await(() -> rows(list) == 10);
        // The next request for the other user's path fails, which is the next page. Polling at the
        // end must ask again.
        server.failNext("/bob");
        await(() -> {
            list.setSelection(list.getCount() - 1);
            return rows(list) == 11;
        });
    }

    @Test
    public void anotherUsersAvatarOpensWhenTheirProfileFailedToLoad() throws Exception {
        // The profile's first load fails. The avatar must still open its popup without the
        // profile's data.
        server.failNext("/bob");
        ProfileActivity bob = bobsProfile(0);
        bob.findViewById(R.id.profilePic).performClick();
        assertTrue(shadowOf((android.app.Application) app).getLatestPopupWindow().isShowing());
    }

    @Test
    public void anotherUsersProfileLeftBeforeItsRepliesComeTakesThemQuietly() throws Exception {
        ActivityController<ProfileActivity> screen = Robolectric.buildActivity(ProfileActivity.class, bobsProfile(0).getIntent()).setup();
        await(() -> text(screen.get(), R.id.fullname).trim().equals("bob"));
        // Both a follow and a refresh are in flight when the screen is destroyed. Their replies
        // must arrive without errors, and the follow's "success" toast still shows.
        screen.get().findViewById(R.id.btn_follow).performClick();
        pull(screen.get().findViewById(R.id.swipe_refresh));
        screen.pause().stop().destroy(); // back before the replies come
        await(() -> "success".equals(ShadowToast.getTextOfLatestToast()));
        Device.settle();
    }

    @Test
    public void followersAndFollowingListsFollowUnfollowOpenProfilesAndGoUp() throws Exception {
        server.session("bob");
        server.session("cat");
        server.follow("bob", "me");
        server.follow("cat", "me");
        server.follow("me", "cat");
        ProfileActivity profile = ownProfile();
        profile.findViewById(R.id.followers).performClick();
        FollowersActivity followers = next(profile, FollowersActivity.class);
        ListView list = (ListView) followers.findViewById(R.id.following_list);
        await(() -> rows(list) == 2);
        // The later follower's row comes first.
        View cat = row(list, 0), bob = row(list, 1);
        assertEquals("cat bob", ((TextView) cat.findViewById(R.id.username)).getText() + " "
                + ((TextView) bob.findViewById(R.id.username)).getText());
        bob.findViewById(R.id.btn_follow).performClick();
        await(() -> user("bob").getString("following").equals("yes"));
        cat.findViewById(R.id.btn_follow).performClick();
        // Confirming the unfollow dialog is needed for the server's state to change.
        ShadowDialog.getLatestDialog().findViewById(R.id.posbtn).performClick();
        await(() -> user("cat").getString("following").equals("no"));
        bob.performClick();
        assertEquals("bob", next(followers, ProfileActivity.class).getIntent().getStringExtra("username"));
        // Up from a followers list opens the list owner's profile.
        shadowOf(followers).clickMenuItem(android.R.id.home);
        assertEquals("me", next(followers, ProfileActivity.class).getIntent().getStringExtra("username"));

        profile.findViewById(R.id.following).performClick();
        FollowingActivity following = next(profile, FollowingActivity.class);
        ListView rows = (ListView) following.findViewById(R.id.following_list);
        await(() -> rows(rows) == 1);
        // Runs of spaces are collapsed, so the check does not depend on the row's spacing.
        assertEquals("bob follows you ", texts(row(rows, 0)).replaceAll(" +", " "));
    }

    @Test
    public void followersListPagesWithBefore() throws Exception {
        ListView list = followersOfMe();
        scrollToEnd(list);
        await(() -> rows(list) == 11);
    }

    @Test
    public void followersListAsksAgainForAPageThatFailed() throws Exception {
        ListView list = followersOfMe();
        server.failNext("/followers/me");
        scrollToEnd(list);
        // The finger goes on scrolling at the bottom until the page comes.
        await(() -> {
            // Scrolling up one pixel and back to the end counts as reaching the end again, which
            // must re-request the failed page.
            list.scrollListBy(-1);
            scrollToEnd(list);
            return rows(list) == 11;
        });
    }

    /** Eleven fans follow me; my followers list, opened from my profile, shows its first page of ten. */
    private ListView followersOfMe() throws Exception {
        // Each fan needs its own session before it can follow.
        for (int i = 0; i < 11; i++) {
            server.session("fan" + i);
            server.follow("fan" + i, "me");
        }
        ProfileActivity profile = ownProfile();
        profile.findViewById(R.id.followers).performClick();
        ListView list = (ListView) next(profile, FollowersActivity.class).findViewById(R.id.following_list);
        // Eleven followers show as a first page of ten, leaving one for the next page.
        await(() -> rows(list) == 10);
        return list;
    }

    /** Picks a photo from the gallery for the profile's cover. */
    private void pickCover(ProfileActivity profile) throws Exception {
        profile.findViewById(R.id.bannerPic).performClick();
        // Item 1 is the gallery, as in the gallery test.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        Intent picker = shadowOf(profile).getNextStartedActivity();
        File photo = new File(app.getCacheDir(), "photo.png");
        ImageIO.write(new BufferedImage(40, 20, BufferedImage.TYPE_INT_RGB), "png", photo);
        shadowOf(profile).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
    }

    /** Home, the More tab, its header: the signed-in user's own profile. */
    private ProfileActivity ownProfile() throws Exception {
        home.findViewById(R.id.tab_more).performClick();
        // The header view exists only after the More tab's content has been built, so the click
        // waits for it.
        await(() -> home.findViewById(R.id.layout) != null);
        home.findViewById(R.id.layout).performClick();
        return next(home, ProfileActivity.class);
    }

    /** bob, with that many orbs, follows me: his row in my followers list opens his profile. */
    private ProfileActivity bobsProfile(int orbs) throws Exception {
        server.session("bob");
        // Orbs are added before the follow, and the test bodies rely on that server state when the
        // profile loads.
        for (int i = 0; i < orbs; i++) server.addOrb("bob", "orb " + i);
        server.follow("bob", "me");
        ProfileActivity profile = ownProfile();
        profile.findViewById(R.id.followers).performClick();
        FollowersActivity followers = next(profile, FollowersActivity.class);
        ListView rows = (ListView) followers.findViewById(R.id.following_list);
        await(() -> rows(rows) > 0);
        // The other user is my only follower here, so row 0 is his.
        row(rows, 0).performClick();
        return next(followers, ProfileActivity.class);
    }

    private JSONObject user(String name) throws Exception {
        // Fetched as me, so fields such as "following" describe me's relation to that user.
        return new JSONObject(server.call("me", "GET", "/i/get_user?username=" + name, null)).getJSONObject("data");
    }
}
