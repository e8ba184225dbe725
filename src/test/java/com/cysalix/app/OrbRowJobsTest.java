/*
 * Exercises the buttons of a home feed row against the test backend, using the server, screen and
 * list helpers that HomeFeed provides. The ring tests record, in order, every source a player
 * opens. From that list they check the start and end cues, the cached media file, the reported
 * play count, and retrying a cached file that cannot play. ShadowDevicePlayer stands in as a
 * stricter MediaPlayer shadow for the retry test. Further tests cover likes with their rollback on
 * failure, reorbing, following from a response row, reply routing, the row's popup menu, and
 * mention and hashtag links.
 */
package com.cysalix.app;

import static com.cysalix.app.testing.Ui.pull;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.os.Environment;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.cysalix.app.activity.AskReplyOrbActivity;
import com.cysalix.app.activity.HashTagActivity;
import com.cysalix.app.activity.ProfileActivity;
import com.cysalix.app.activity.ReplyVoiceOrbActivity;
import com.cysalix.app.activity.SingleOrbActivity;
import com.cysalix.app.testing.Device;
import com.cysalix.app.testing.HomeFeed;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** The actions of a feed row (TimelineListAdapter), from the app's start against the stand-in. */
public class OrbRowJobsTest extends HomeFeed {

    private static DataSource sound(int raw) {
        // Builds the data source a player gets for a raw resource of this package, so it can be
        // compared with the recorded sources.
        return DataSource.toDataSource("android.resource://com.cysalix.app/" + raw);
    }

    /** The resource of the button's image, or of its background when it has no image. */
    private static int icon(View button) {
        // Reads back the resource id the drawable was made from through its shadow, falling back
        // to the background when the button has no image.
        Drawable image = ((ImageButton) button).getDrawable();
        return shadowOf(image != null ? image : button.getBackground()).getCreatedFromResId();
    }

    private String text(int position, int id) {
        return ((TextView) row(position).findViewById(id)).getText().toString();
    }

    private PopupMenu menu(int position) {
        // Opens the row's overflow button and returns the popup that opened.
        row(position).findViewById(R.id.btn_more).performClick();
        return ShadowPopupMenu.getLatestPopupMenu();
    }

    private static void choose(PopupMenu menu, int item) {
        // Calls the menu's click listener directly with the item, so the same menu can be chosen
        // from more than once without reopening it.
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(item));
    }

    private static File cached(String id) {
        // Path of the cached media for an orb id, where the app writes downloaded orbs.
        return new File(Environment.getExternalStorageDirectory(), "Android/data/orbi/" + id + ".mp4");
    }

    /** Records what the players open, in order. */
    private static List<DataSource> recordPlays() {
        // Each source a player opens is added in order, and each reports a 1500 ms duration with
        // no preparation delay.
        List<DataSource> played = new ArrayList<DataSource>();
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            played.add(source);
            return new ShadowMediaPlayer.MediaInfo(1500, 0);
        });
        return played;
    }

    /**
     * A device's player: from its prepare on it throws on a call its state does not allow (after a
     * failed prepare or a release), and it fails to prepare a cached file too short to hold sound.
     */
    @Implements(MediaPlayer.class)
    public static class ShadowDevicePlayer extends ShadowMediaPlayer {
        /**
         * Runs instead of MediaPlayer.prepare for the test that installs this shadow.
         */
        @Implementation
        @Override
        protected void prepare() {
            // From this call on, a call the player's state does not allow throws instead of being
            // ignored.
            setInvalidStateBehavior(InvalidStateBehavior.ASSERT);
            // listFiles gives null when the cache directory does not exist yet; an empty array
            // then skips the check.
            File[] files = new File(Environment.getExternalStorageDirectory(), "Android/data/orbi").listFiles();
            for (File f : files != null ? files : new File[0]) {
                // A cached file under 1000 bytes, such as a saved error reply, cannot hold sound,
                // so prepare fails with an IOException.
                if (getDataSource().equals(DataSource.toDataSource(f.getPath())) && f.length() < 1000) {
                    OrbRowJobsTest.<RuntimeException>raise(new IOException("Prepare failed.: status=0x1"));
                }
            }
            super.prepare();
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> void raise(Throwable e) throws T {
        throw (T) e;
    }

    @Test
    public void theRingDownloadsPlaysWithCuesReportsThePlayAndASecondTapStops() throws Exception {
        String id = server.addOrb("bob", "listen");
        File cached = new File(Environment.getExternalStorageDirectory(), "Android/data/orbi/" + id + ".mp4");
        List<DataSource> played = new ArrayList<DataSource>(); // what the players open, in order
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            played.add(source);
            return new ShadowMediaPlayer.MediaInfo(1500, 0);
        });
        startHome(1);
        ProgressBar ring = (ProgressBar) row(0).findViewById(R.id.circle_progress_bar);
        ring.performClick();
        // The first tap opens two sources: the play1 start cue, then the downloaded file, which
        // must be over 1000 bytes.
        Device.await(() -> played.size() == 2);
        assertEquals(Arrays.asList(sound(R.raw.play1), DataSource.toDataSource(cached.getPath())), played);
        assertTrue(cached.length() > 1000);
        // 700 ms into the 1500 ms play, the ring's progress must lie strictly between 0 and its
        // 1500 maximum, and the mic image must be hidden.
        idleFor(Duration.ofMillis(700));
        assertEquals(1500, ring.getMax());
        assertTrue(ring.getProgress() > 0 && ring.getProgress() < 1500);
        assertEquals(View.GONE, row(0).findViewById(R.id.micImage).getVisibility());
        // 700 + 900 = 1600 ms is past the end, so the play2 end cue is the third source and one
        // play is reported to the server.
        idleFor(Duration.ofMillis(900));
        assertEquals(sound(R.raw.play2), played.get(2));
        Device.await(() -> stored(id).getInt("plays") == 1);
        ring.performClick(); // plays the cached file again
        ring.performClick(); // and stops it
        // Replaying and stopping bring the sources to five. The stopped ring shows full progress
        // and the mic comes back.
        assertEquals(5, played.size());
        assertEquals(ring.getMax(), ring.getProgress());
        assertEquals(View.VISIBLE, row(0).findViewById(R.id.micImage).getVisibility());
        idleFor(Duration.ofSeconds(2));
        // Over the next 2 s no source is added, because a stopped play never reaches its end.
        assertEquals(5, played.size()); // no end cue: the stopped play never completes
    }

    @Test
    @Config(shadows = ShadowDevicePlayer.class)
    public void aCachedFileThatWontPlayIsFetchedAgainOnTheNextTap() throws Exception {
        String id = server.addOrb("bob", "listen");
        List<DataSource> played = recordPlays();
        startHome(1);
        // The next media request fails, so the cached file holds the error reply, is under 1000
        // bytes, and ShadowDevicePlayer's prepare fails.
        server.failNext("/media/" + id); // the cached file holds the error reply
        View ring = row(0).findViewById(R.id.circle_progress_bar);
        ring.performClick();
        Device.await(() -> played.size() == 2);
        // The second tap fetches the file again and records two more sources. The file must now be
        // over 1000 bytes, and after 1600 ms the play is reported once.
        ring.performClick();
        Device.await(() -> played.size() == 4);
        assertTrue(cached(id).length() > 1000);
        idleFor(Duration.ofMillis(1600));
        Device.await(() -> stored(id).getInt("plays") == 1);
    }

    @Test
    public void reportingPlaysStartsNoNewRequestQueues() throws Exception {
        String id = server.addOrb("bob", "listen");
        List<DataSource> played = recordPlays();
        startHome(1);
        View ring = row(0).findViewById(R.id.circle_progress_bar);
        ring.performClick();
        Device.await(() -> played.size() == 2);
        idleFor(Duration.ofMillis(1600));
        Device.await(() -> stored(id).getInt("plays") == 1);
        // Volley threads are counted after the first report. The second report must leave the
        // count unchanged, so it reuses the existing request queue.
        long threads = volleyThreads();
        ring.performClick();
        idleFor(Duration.ofMillis(1600));
        Device.await(() -> stored(id).getInt("plays") == 2);
        assertEquals(threads, volleyThreads());
    }

    private static long volleyThreads() {
        // Counts live threads whose class lies in the com.android.volley package.
        return Thread.getAllStackTraces().keySet().stream()
                .filter(t -> t.getClass().getName().startsWith("com.android.volley.")).count();
    }

    @Test
    public void offlineTheRingWithoutItsFileSaysSo() throws Exception {
        server.addOrb("bob", "listen");
        startHome(1);
        // Offline, tapping a ring whose file has not been downloaded must toast the network
        // message.
        setOnline(false);
        row(0).findViewById(R.id.circle_progress_bar).performClick();
        assertEquals("No network connectivity, Please Check !", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void likeAndUnlikeFollowTheStandIn() throws Exception {
        String id = server.addOrb("bob", "like me");
        // Carol likes the orb first, so the row opens at "1 Like".
        server.session("carol");
        server.call("carol", "GET", "/i/fav?q=fav&id=" + id, null);
        startHome(1);
        assertEquals("1 Like", text(0, R.id.txt_fav_count));
        row(0).findViewById(R.id.btn_like).performClick();
        // The count rises as soon as the tap is handled, before the server answers; the server
        // must then reach 2.
        assertEquals("2 Likes", text(0, R.id.txt_fav_count));
        Device.await(() -> stored(id).getInt("fav_count") == 2);
        // Pulling to refresh reloads from the server, and the orb must come back marked faved with
        // the active icon.
        pull(home.findViewById(R.id.swiperefresh));
        Device.await(() -> orb(list, 0).isFaved);
        assertEquals(R.mipmap.like, icon(row(0).findViewById(R.id.btn_like)));
        row(0).findViewById(R.id.btn_like).performClick();
        assertEquals("1 Like", text(0, R.id.txt_fav_count));
        assertEquals(R.mipmap.like_inactive, icon(row(0).findViewById(R.id.btn_like)));
        Device.await(() -> stored(id).getInt("faved") == 0 && stored(id).getInt("fav_count") == 1);
    }

    @Test
    public void aLikeOrUnlikeThatFailsIsTakenBackAndTheNextOneHolds() throws Exception {
        String id = server.addOrb("bob", "like me");
        startHome(1);
        // The next like request fails. The row shows "1 Like" at once, then reverts to not faved,
        // with an empty count text for zero likes.
        server.failNext("/i/fav");
        row(0).findViewById(R.id.btn_like).performClick();
        assertEquals("1 Like", text(0, R.id.txt_fav_count));
        Device.await(() -> !orb(list, 0).isFaved);
        assertEquals("", text(0, R.id.txt_fav_count));
        assertEquals(R.mipmap.like_inactive, icon(row(0).findViewById(R.id.btn_like)));
        row(0).findViewById(R.id.btn_like).performClick();
        Device.await(() -> stored(id).getInt("fav_count") == 1);
        // Idling lets the reply be applied, so the row shows the like the server now holds.
        idle();
        assertTrue(orb(list, 0).isFaved);
        assertEquals("1 Like", text(0, R.id.txt_fav_count));
        // A failed unlike first shows the empty count, then restores the faved state, "1 Like" and
        // the active icon, and the server keeps its count of 1.
        server.failNext("/i/fav");
        row(0).findViewById(R.id.btn_like).performClick();
        assertEquals("", text(0, R.id.txt_fav_count));
        Device.await(() -> orb(list, 0).isFaved);
        assertEquals("1 Like", text(0, R.id.txt_fav_count));
        assertEquals(R.mipmap.like, icon(row(0).findViewById(R.id.btn_like)));
        assertEquals(1, stored(id).getInt("fav_count"));
    }

    @Test
    public void reorbAsksFirstAndAnOrbAlreadyReorbedSaysSo() throws Exception {
        String id = server.addOrb("bob", "spread me");
        startHome(1);
        View reorb = row(0).findViewById(R.id.btn_reorb);
        reorb.performClick();
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        // Reorbing first asks, with the prompt text as its message.
        assertEquals(app.getString(R.string.toast_reorb_prompt), shadowOf(prompt).getMessage());
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // After the positive button, idling lets the row update its count and icon before they are
        // read.
        idle();
        assertEquals("1 Reorb", text(0, R.id.txt_reorb_count));
        assertEquals(R.mipmap.re_orb, icon(reorb));
        Device.await(() -> stored(id).getInt("reorb_count") == 1 && stored(id).getInt("reorbed") == 1);
        // A second tap on an already reorbed orb only toasts that it was reorbed.
        reorb.performClick();
        assertEquals(app.getString(R.string.toast_reorb_already), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void followingTheAuthorOfAResponseRow() throws Exception {
        // Two older orbs come first, so the asked orb is the newest and opens from row 0.
        server.addOrb("bob", "older");
        server.addOrb("bob", "old");
        String id = server.addOrb("bob", "who sings?");
        server.session("carol");
        reply("carol", id, "me");
        startHome(3);
        SingleOrbActivity single = openOrb(0);
        ListView orbs = (ListView) single.findViewById(R.id.singleOrbs);
        // The single-orb screen must show two rows before child 0's follow button is read.
        Device.await(() -> orbs.getChildCount() == 2);
        View follow = orbs.getChildAt(0).findViewById(R.id.profile_follow);
        assertEquals(View.VISIBLE, follow.getVisibility());
        follow.performClick();
        // The follow icon changes at the tap, before the server's success toast arrives.
        assertEquals(R.drawable.followed1_icn, icon(follow));
        Device.await(() -> "success".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(server.call("alice", "GET", "/i/get_user?username=carol", null).contains("\"following\":\"yes\""));
    }

    @Test
    public void replyOpensTheAnswerScreenForAnAskAndTheVoiceReplyOtherwise() throws Exception {
        String voice = server.addOrb("bob", "sing");
        // The ask orb is posted after the voice orb, so it is row 0 and the voice orb row 1.
        String ask = post("bob", "type", "ask_orb", "ask_text", "why?");
        startHome(2);
        row(0).findViewById(R.id.btn_comment).performClick();
        assertEquals(ask, started(AskReplyOrbActivity.class, "orb_id"));
        row(1).findViewById(R.id.btn_comment).performClick();
        assertEquals(voice, started(ReplyVoiceOrbActivity.class, "orb_id"));
    }

    @Test
    public void theMenuOfAnothersOrbFlagsSharesAndViewsIt() throws Exception {
        String id = server.addOrb("bob", "rude");
        startHome(1);
        PopupMenu menu = menu(0);
        // Another user's orb offers no delete item.
        assertNull(menu.getMenu().findItem(R.id.delete));
        choose(menu, R.id.flag);
        // Flagging must store one flag on the server, with the orb's _id and the content_flag
        // action.
        Device.await(() -> server.flags().size() == 1);
        assertEquals(id, server.flags().get(0).get("_id"));
        assertEquals("content_flag", server.flags().get(0).get("action"));
        choose(menu, R.id.share_orb);
        // Sharing starts a chooser whose EXTRA_INTENT is a SEND intent carrying the orb's link
        // built from its slug.
        Intent share = (Intent) shadowOf(home).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("www.audioposts.example/o/" + stored(id).getString("slug"), share.getStringExtra(Intent.EXTRA_TEXT));
        choose(menu, R.id.view_orb);
        assertEquals(id, started(SingleOrbActivity.class, "orbId"));
    }

    @Test
    public void deletingOnesOwnOrbAfterTheConfirmRemovesIt() throws Exception {
        server.addOrb("bob", "theirs");
        // Alice's orb is the newer one, so it sits in row 0; her own orb has no flag item.
        String id = server.addOrb("alice", "mine");
        startHome(2);
        PopupMenu menu = menu(0);
        assertNull(menu.getMenu().findItem(R.id.flag));
        choose(menu, R.id.delete);
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertEquals("Delete this Orb?", ((TextView) confirm.findViewById(R.id.title)).getText().toString());
        // Confirming removes the orb: one row stays, the "success" toast shows, and the home
        // timeline no longer holds its id.
        confirm.findViewById(R.id.posbtn).performClick();
        Device.await(() -> orbs() == 1);
        assertEquals("theirs", orb(list, 0).status);
        assertEquals("success", ShadowToast.getTextOfLatestToast());
        assertFalse(server.call("alice", "GET", "/i/home_timeline", null).contains(id));
    }

    @Test
    public void aMentionOpensTheProfileAndATagListsTheOrbsHoldingIt() throws Exception {
        server.session("carol");
        // Carol's tagged orb is posted first, so bob's orb with the mention and tag is row 0.
        server.addOrb("carol", "more #fun");
        server.addOrb("bob", "hi @carol, #fun");
        startHome(1);
        TextView text = (TextView) row(0).findViewById(R.id.txtStatusMsg);
        // The spans follow the text's order: the @carol mention first, the #fun tag second.
        ClickableSpan[] links = ((Spanned) text.getText()).getSpans(0, text.length(), ClickableSpan.class);
        links[0].onClick(text);
        assertEquals("carol", started(ProfileActivity.class, "username"));
        links[1].onClick(text);
        Intent tag = shadowOf(home).getNextStartedActivity();
        assertEquals("fun", tag.getStringExtra("hash_tag"));
        // The tag screen is built from the started intent, as the system would start it.
        HashTagActivity tagged = Robolectric.buildActivity(HashTagActivity.class, tag).setup().get();
        ListView found = (ListView) tagged.findViewById(R.id.timeLineListView);
        Device.await(() -> found.getCount() == 2);
        // Both orbs holding #fun are listed, newest first.
        assertEquals("hi @carol, #fun", orb(found, 0).status);
        assertEquals("more #fun", orb(found, 1).status);
    }
}
