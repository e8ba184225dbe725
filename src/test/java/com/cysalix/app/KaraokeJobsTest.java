/*
 * Drives the karaoke flow under Robolectric against the test backend. The home menu opens the beat
 * list, filled from the backend's catalogue, and the tests then preview beats through MediaPlayer,
 * search, record a take over a cached beat and post it as an orb. Before every test alice is
 * signed in. The helpers chain the screens: openKaraoke reaches the list, beats waits for an exact
 * row count, row binds a fresh row view, and recorder and sing build the record and playback
 * screens. The beat file at cache is shared with the app, so a test can seed it before the app
 * looks for it.
 */
package com.cysalix.app;

import static com.cysalix.app.PostingJobsTest.VOICE;
import static com.cysalix.app.PostingJobsTest.firstOrb;
import static com.cysalix.app.PostingJobsTest.next;
import static com.cysalix.app.PostingJobsTest.writeTake;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.cysalix.app.activity.HomeScreenActivity;
import com.cysalix.app.activity.KaraokeActivity;
import com.cysalix.app.activity.KaraokePlayBackActivity;
import com.cysalix.app.activity.KaraokeRecordActivity;
import com.cysalix.app.activity.ShareOrbActivity;
import com.cysalix.app.model.pojo.Timeline;
import com.cysalix.app.testing.Backend;
import com.cysalix.app.testing.Device;
import com.cysalix.app.utils.CommonUtils;
import com.cysalix.app.utils.SessionManager;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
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
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/** Issue 10: karaoke, from the home's menu against the stand-in's beat catalogue. */
@RunWith(RobolectricTestRunner.class)
public class KaraokeJobsTest {

    /**
     * JUnit makes a new test instance for each test, so each test gets its own Backend rule and
     * server.
     */
    @Rule
    public final Backend backend = new Backend();

    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Where the app keeps the downloaded beat beat01; tests read it to check a download, or write
     * it first so that row 0's beat already counts as cached.
     */
    private final File cache = new File(Environment.getExternalStorageDirectory(), "Android/data/orbi/beat01.mp3");

    /**
     * Runs before every test. It turns touch mode on, stores "yes" under tour_shown and signs
     * alice in. It also makes every media source report a 1000 ms duration with no preparation
     * delay, so players prepare at once.
     */
    @Before
    public void signIn() throws Exception {
        ShadowInstrumentation.getInstrumentation().setInTouchMode(true);
        SessionManager.save(app, "tour_shown", "yes");
        Device.signIn(backend.server(), "alice");
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
    }

    @Test
    public void beatsAreListedUnderStickyCategoryHeaders() throws Exception {
        // Waits until the adapter holds exactly four beats; any other catalogue size keeps the
        // wait from succeeding.
        StickyListHeadersListView list = beats(openKaraoke(), 4);
        StickyListHeadersAdapter beats = list.getAdapter();
        String headers = "";
        // Each header id is cast to a char and appended, so the expected "HHPR" says rows 0 and 1
        // share one header id while rows 2 and 3 each have another.
        for (int i = 0; i < 4; i++) {
            headers += (char) beats.getHeaderId(i);
        }
        // Row 2's header is built with no recycled view, and its header text must read "Pop".
        View header = beats.getHeaderView(2, null, list.getWrappedList());
        assertEquals("HHPR Pop", headers + " " + text(header, R.id.header));
        // Row 0's title, artist and length are joined with single spaces, so a change in any one
        // of them fails the whole assertion.
        View row = row(list, 0);
        assertEquals("Night Drive Stand-in Beats 00:02",
                text(row, R.id.item_title) + " " + text(row, R.id.artistname) + " " + text(row, R.id.item_counter));
    }

    /**
     * Asia/Kolkata sits half an hour off UTC, so a length formatted as a time of day in the
     * default zone would move by 30 minutes; the test checks it still reads 00:02. The old default
     * is put back in finally so later tests are unaffected.
     */
    @Test
    public void beatLengthsReadTheSameInAHalfHourTimeZone() throws Exception {
        TimeZone zone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
        try {
            assertEquals("00:02", text(row(beats(openKaraoke(), 4), 0), R.id.item_counter));
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void previewDownloadsTheBeatIntoTheCacheAndASecondTapStops() throws Exception {
        KaraokeActivity karaoke = openKaraoke();
        // The same row view is kept for both taps, so the second tap goes to the row that is
        // playing.
        View row = row(beats(karaoke, 4), 0);
        row.findViewById(R.id.item_icon).performClick();
        // The spinner shows from the tap until the player plays. By then the cached file must
        // match the server's beats/night-drive.wav byte for byte.
        assertEquals(View.VISIBLE, row.findViewById(R.id.loadingProgress).getVisibility());
        Device.await(() -> karaoke.myPlayer != null && karaoke.myPlayer.isPlaying());
        assertEquals(View.GONE, row.findViewById(R.id.loadingProgress).getVisibility());
        assertArrayEquals(Files.readAllBytes(new File(System.getProperty("stub.server.dir"), "beats/night-drive.wav").toPath()),
                Files.readAllBytes(cache.toPath()));
        // A second tap on the playing beat stops it, and myPlayer goes back to null.
        row.findViewById(R.id.item_icon).performClick();
        assertNull(karaoke.myPlayer);
    }

    @Test
    public void aBeatDownloadedWhileACachedOnePlaysTakesItsPlaceAndEachCueIsReleased() throws Exception {
        List<MediaPlayer> players = new ArrayList<MediaPlayer>();
        // Every MediaPlayer the app creates from here on is collected, so the cue players can be
        // checked after the swap.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        cache.getParentFile().mkdirs();
        // Copying the beat in first makes row 0 cached, while row 1's beat must still be
        // downloaded.
        Files.copy(new File(System.getProperty("stub.server.dir"), "beats/night-drive.wav").toPath(), cache.toPath());
        KaraokeActivity karaoke = openKaraoke();
        StickyListHeadersListView list = beats(karaoke, 4);
        View cached = row(list, 0), other = row(list, 1);
        // Row 1 is tapped first so its download is under way while row 0's cached beat starts
        // playing at once as first.
        other.findViewById(R.id.item_icon).performClick();
        cached.findViewById(R.id.item_icon).performClick();
        MediaPlayer first = karaoke.myPlayer;
        row(list, 2); // the list binds a row that is not playing, as when it scrolls
        // When row 1's download lands, its player takes first's place, and first must by then be
        // released to END.
        Device.await(() -> karaoke.myPlayer != first && karaoke.myPlayer != null && karaoke.myPlayer.isPlaying());
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(first).getState());
        // 1100 ms lets the short cues finish. Every player built from R.raw.play1 adds its state,
        // so "END END " means exactly two cues were made and both were released.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        String cues = "";
        for (MediaPlayer player : players) {
            if (shadowOf(player).getSourceResId() == R.raw.play1) {
                cues += shadowOf(player).getState() + " ";
            }
        }
        assertEquals("END END ", cues);
    }

    @Test
    public void searchAsksTheStandInForTheQuery() throws Exception {
        KaraokeActivity karaoke = openKaraoke();
        beats(karaoke, 4);
        // Submitting a query starts a fresh KaraokeActivity, whose list must hold the one match.
        karaoke.onQueryTextSubmit("sunny");
        View row = row(beats(next(karaoke, KaraokeActivity.class), 1), 0);
        assertEquals("Sunny Side", text(row, R.id.item_title));
    }

    @Test
    public void singingOverACachedBeatPostsAKaraokeOrbShownAtHome() throws Exception {
        KaraokeActivity karaoke = openKaraoke();
        View row = row(beats(karaoke, 4), 0);
        // As over a real network, the beat's download gets going only after the tap is handled.
        List<Runnable> download = new ArrayList<Runnable>();
        // Tasks are collected instead of run, so the click returns before the download starts.
        // overrideExecutor(null) restores the normal executor, and the captured tasks are then
        // handed to the thread pool.
        ShadowPausedAsyncTask.overrideExecutor(download::add);
        row.performClick();
        ShadowPausedAsyncTask.overrideExecutor(null);
        download.forEach(AsyncTask.THREAD_POOL_EXECUTOR::execute);
        Device.await(() -> karaoke.myPlayer != null && karaoke.myPlayer.isPlaying());
        // The first tap only fetches and previews the beat and opens no screen; the second tap, on
        // the now cached row, starts the record screen.
        assertNull(shadowOf(karaoke).peekNextStartedActivity());
        row.performClick();
        KaraokePlayBackActivity playback = sing(next(karaoke, KaraokeRecordActivity.class), VOICE);
        // Tapping the progress layout plays the take, and the circle's maximum must be 900.
        playback.findViewById(R.id.layoutProgressBar).performClick();
        assertEquals(900, ((ProgressBar) playback.findViewById(R.id.circle_progress_bar)).getMax());
        ((EditText) playback.findViewById(R.id.captionTextview)).setText("my karaoke");
        // Accepting posts the caption with the take, opens the share screen and toasts the success
        // text.
        playback.findViewById(R.id.ib_navigation_accept).performClick();
        ShareOrbActivity share = next(playback, ShareOrbActivity.class);
        assertEquals("Orb Post Successful!", ShadowToast.getTextOfLatestToast());
        share.findViewById(R.id.btn_home).performClick();
        Timeline.Builder orb = firstOrb(next(share, HomeScreenActivity.class));
        assertEquals("my karaoke karaoke", orb.status + " " + orb.orbType);
        // The orb is read back from the server as alice, and its data must name beat01 as
        // instrumental_id.
        JSONObject posted = new JSONObject(backend.server().call("alice", "GET", "/o/" + orb.id, null));
        assertEquals("beat01", posted.getJSONObject("data").getString("instrumental_id"));
    }

    @Test
    public void playingTheTakeAgainReleasesTheEndedTakeAndEachCue() throws Exception {
        KaraokePlayBackActivity playback = sing(recorder(), VOICE);
        List<MediaPlayer> players = new ArrayList<MediaPlayer>();
        // The listener is set after sing, so only players made by the two playback taps are
        // counted.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        for (int i = 0; i < 2; i++) {
            playback.findViewById(R.id.layoutProgressBar).performClick();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        }
        // A last 1100 ms lets the second play end. The two plays must have made six players, and
        // every one must reach END, so none is left unreleased.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertEquals(6, players.size());
        for (MediaPlayer player : players) {
            assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
        }
    }

    @Test
    public void karaokeOrbTakesItsPhotoFromTheCameraAndLeavesOutAPictureThatCannotBeOpened() throws Exception {
        KaraokePlayBackActivity playback = sing(recorder(), VOICE);
        playback.findViewById(R.id.image).performClick();
        // List item 1 is answered with a file, gone.png, that does not exist in the cache
        // directory, so that picture cannot be opened.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        shadowOf(playback).receiveResult(shadowOf(playback).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(new File(app.getCacheDir(), "gone.png"))));
        playback.findViewById(R.id.image).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        // List item 0 must start an image-capture intent, and the answer is later given for that
        // same intent.
        Intent camera = shadowOf(playback).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // The camera writes its photo where it was asked to and answers with no data.
        ByteArrayOutputStream photo = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(600, 400, BufferedImage.TYPE_INT_RGB), "png", photo);
        // The content resolver serves a 600x400 PNG for the URI the app put in EXTRA_OUTPUT, as if
        // the camera had written it there.
        shadowOf(app.getContentResolver()).registerInputStreamSupplier(camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT),
                () -> new ByteArrayInputStream(photo.toByteArray()));
        shadowOf(playback).receiveResult(camera, Activity.RESULT_OK, null);
        playback.findViewById(R.id.ib_navigation_accept).performClick();
        ShareOrbActivity share = next(playback, ShareOrbActivity.class);
        share.findViewById(R.id.btn_home).performClick();
        Timeline.Builder orb = firstOrb(next(share, HomeScreenActivity.class));
        // The posted image is fetched from its URL. It must be 600x400 and the orb a photo_orb,
        // which shows the camera photo was used and gone.png was left out.
        BufferedImage posted = ImageIO.read(new URL(orb.image));
        assertEquals("photo_orb karaoke 600x400", orb.type + " " + orb.orbType + " " + posted.getWidth() + "x" + posted.getHeight());
    }

    @Test
    public void cancelRecordsAgainOverTheSameBeat() throws Exception {
        KaraokePlayBackActivity playback = sing(recorder(), VOICE);
        // Cancel starts a new record screen, and tapping record there must load the same cached
        // beat file into the player.
        playback.findViewById(R.id.ib_cancel).performClick();
        KaraokeRecordActivity again = next(playback, KaraokeRecordActivity.class);
        again.findViewById(R.id.layoutProgressBar).performClick();
        MediaPlayer beat = ReflectionHelpers.getField(again, "myPlayer");
        assertEquals(DataSource.toDataSource(cache.getPath()), shadowOf(beat).getDataSource());
        // The new screen's intent carries the same beat id and 2000 ms duration as recorder()
        // gave.
        assertEquals("beat01 2000", again.getIntent().getStringExtra("instrumental_id") + " "
                + again.getIntent().getIntExtra("duration", 0));
    }

    @Test
    public void refusedKaraokePostShowsTheServersMessageAndGoesHome() throws Exception {
        // An empty take is posted. The server's refusal message shows as a toast, and the app
        // returns to the home screen.
        KaraokePlayBackActivity playback = sing(recorder(), new byte[0]);
        playback.findViewById(R.id.ib_navigation_accept).performClick();
        next(playback, HomeScreenActivity.class);
        assertEquals("The voice recording is missing", ShadowToast.getTextOfLatestToast());
    }

    private KaraokeActivity openKaraoke() throws Exception {
        // setup() takes the home screen through create, start and resume before the karaoke menu
        // item is clicked.
        HomeScreenActivity home = Robolectric.buildActivity(HomeScreenActivity.class).setup().get();
        shadowOf(home).clickMenuItem(R.id.action_karaoke);
        return next(home, KaraokeActivity.class);
    }

    /** The record screen as a cached beat's row opens it. */
    private KaraokeRecordActivity recorder() {
        // Extras as a cached beat's row passes them: "voice" holds the beat's cached path, the orb
        // type is the karaoke one, and the duration is 2000 ms.
        Intent beat = new Intent(app, KaraokeRecordActivity.class).putExtra("voice", cache.getPath())
                .putExtra("orb_id", CommonUtils.KARAOKE_ORB).putExtra("duration", 2000).putExtra("instrumental_id", "beat01");
        return Robolectric.buildActivity(KaraokeRecordActivity.class, beat).setup().get();
    }

    /** Taps to sing, records over the whole beat; returns the playback screen. */
    private static KaraokePlayBackActivity sing(KaraokeRecordActivity record, byte[] voice) throws Exception {
        // The tap starts recording, and writeTake supplies the voice bytes. 2100 ms is past
        // recorder()'s 2000 ms beat, so the recording runs to its end and the playback screen
        // opens.
        record.findViewById(R.id.layoutProgressBar).performClick();
        writeTake(record, voice);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        return next(record, KaraokePlayBackActivity.class);
    }

    private static StickyListHeadersListView beats(KaraokeActivity karaoke, int count) throws Exception {
        StickyListHeadersListView list = (StickyListHeadersListView) karaoke.findViewById(R.id.list);
        // The count must match exactly; a list that never reaches it keeps the wait from ending.
        Device.await(() -> list.getAdapter().getCount() == count);
        return list;
    }

    private static View row(StickyListHeadersListView list, int position) {
        // No recycled view is passed, so each call inflates and binds a new row. Two calls for the
        // same position give two different views.
        return list.getAdapter().getView(position, null, list.getWrappedList());
    }

    private static String text(View view, int id) {
        // The view under id must be a TextView, or the cast throws ClassCastException.
        return ((TextView) view.findViewById(id)).getText().toString();
    }
}
