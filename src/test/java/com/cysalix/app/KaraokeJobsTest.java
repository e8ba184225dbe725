package com.cysalix.app;

import static com.cysalix.app.PostingJobsTest.VOICE;
import static com.cysalix.app.PostingJobsTest.firstOrb;
import static com.cysalix.app.PostingJobsTest.next;
import static com.cysalix.app.PostingJobsTest.writeTake;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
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

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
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

    @Rule
    public final Backend backend = new Backend();

    private final Context app = RuntimeEnvironment.getApplication();
    private final File cache = new File(Environment.getExternalStorageDirectory(), "Android/data/orbi/beat01.mp3");

    @Before
    public void signIn() throws Exception {
        ShadowInstrumentation.getInstrumentation().setInTouchMode(true);
        SessionManager.save(app, "tour_shown", "yes");
        Device.signIn(backend.server(), "alice");
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
    }

    @Test
    public void beatsAreListedUnderStickyCategoryHeaders() throws Exception {
        StickyListHeadersListView list = beats(openKaraoke(), 4);
        StickyListHeadersAdapter beats = list.getAdapter();
        String headers = "";
        for (int i = 0; i < 4; i++) {
            headers += (char) beats.getHeaderId(i);
        }
        View header = beats.getHeaderView(2, null, list.getWrappedList());
        assertEquals("HHPR Pop", headers + " " + text(header, R.id.header));
        View row = row(list, 0);
        assertEquals("Night Drive Stand-in Beats 00:02",
                text(row, R.id.item_title) + " " + text(row, R.id.artistname) + " " + text(row, R.id.item_counter));
    }

    @Test
    public void previewDownloadsTheBeatIntoTheCacheAndASecondTapStops() throws Exception {
        KaraokeActivity karaoke = openKaraoke();
        View row = row(beats(karaoke, 4), 0);
        row.findViewById(R.id.item_icon).performClick();
        assertEquals(View.VISIBLE, row.findViewById(R.id.loadingProgress).getVisibility());
        Device.await(() -> karaoke.myPlayer != null && karaoke.myPlayer.isPlaying());
        assertEquals(View.GONE, row.findViewById(R.id.loadingProgress).getVisibility());
        assertArrayEquals(Files.readAllBytes(new File(System.getProperty("stub.server.dir"), "beats/night-drive.wav").toPath()),
                Files.readAllBytes(cache.toPath()));
        row.findViewById(R.id.item_icon).performClick();
        assertNull(karaoke.myPlayer);
    }

    @Test
    public void searchAsksTheStandInForTheQuery() throws Exception {
        KaraokeActivity karaoke = openKaraoke();
        beats(karaoke, 4);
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
        ShadowPausedAsyncTask.overrideExecutor(download::add);
        row.performClick();
        ShadowPausedAsyncTask.overrideExecutor(null);
        download.forEach(AsyncTask.THREAD_POOL_EXECUTOR::execute);
        Device.await(() -> karaoke.myPlayer != null && karaoke.myPlayer.isPlaying());
        assertNull(shadowOf(karaoke).peekNextStartedActivity());
        row.performClick();
        KaraokePlayBackActivity playback = sing(next(karaoke, KaraokeRecordActivity.class), VOICE);
        playback.findViewById(R.id.layoutProgressBar).performClick();
        assertEquals(900, ((ProgressBar) playback.findViewById(R.id.circle_progress_bar)).getMax());
        ((EditText) playback.findViewById(R.id.captionTextview)).setText("my karaoke");
        playback.findViewById(R.id.ib_navigation_accept).performClick();
        ShareOrbActivity share = next(playback, ShareOrbActivity.class);
        assertEquals("Orb Post Successful!", ShadowToast.getTextOfLatestToast());
        share.findViewById(R.id.btn_home).performClick();
        Timeline.Builder orb = firstOrb(next(share, HomeScreenActivity.class));
        assertEquals("my karaoke karaoke", orb.status + " " + orb.orbType);
        JSONObject posted = new JSONObject(backend.server().call("alice", "GET", "/o/" + orb.id, null));
        assertEquals("beat01", posted.getJSONObject("data").getString("instrumental_id"));
    }

    @Test
    public void cancelRecordsAgainOverTheSameBeat() throws Exception {
        KaraokePlayBackActivity playback = sing(recorder(), VOICE);
        playback.findViewById(R.id.ib_cancel).performClick();
        KaraokeRecordActivity again = next(playback, KaraokeRecordActivity.class);
        again.findViewById(R.id.layoutProgressBar).performClick();
        MediaPlayer beat = ReflectionHelpers.getField(again, "myPlayer");
        assertEquals(DataSource.toDataSource(cache.getPath()), shadowOf(beat).getDataSource());
        assertEquals("beat01 2000", again.getIntent().getStringExtra("instrumental_id") + " "
                + again.getIntent().getIntExtra("duration", 0));
    }

    @Test
    public void refusedKaraokePostShowsTheServersMessageAndGoesHome() throws Exception {
        KaraokePlayBackActivity playback = sing(recorder(), new byte[0]);
        playback.findViewById(R.id.ib_navigation_accept).performClick();
        next(playback, HomeScreenActivity.class);
        assertEquals("The voice recording is missing", ShadowToast.getTextOfLatestToast());
    }

    private KaraokeActivity openKaraoke() throws Exception {
        HomeScreenActivity home = Robolectric.buildActivity(HomeScreenActivity.class).setup().get();
        shadowOf(home).clickMenuItem(R.id.action_karaoke);
        return next(home, KaraokeActivity.class);
    }

    /** The record screen as a cached beat's row opens it. */
    private KaraokeRecordActivity recorder() {
        Intent beat = new Intent(app, KaraokeRecordActivity.class).putExtra("voice", cache.getPath())
                .putExtra("orb_id", CommonUtils.KARAOKE_ORB).putExtra("duration", 2000).putExtra("instrumental_id", "beat01");
        return Robolectric.buildActivity(KaraokeRecordActivity.class, beat).setup().get();
    }

    /** Taps to sing, records over the whole beat; returns the playback screen. */
    private static KaraokePlayBackActivity sing(KaraokeRecordActivity record, byte[] voice) throws Exception {
        record.findViewById(R.id.layoutProgressBar).performClick();
        writeTake(record, voice);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        return next(record, KaraokePlayBackActivity.class);
    }

    private static StickyListHeadersListView beats(KaraokeActivity karaoke, int count) throws Exception {
        StickyListHeadersListView list = (StickyListHeadersListView) karaoke.findViewById(R.id.list);
        Device.await(() -> list.getAdapter().getCount() == count);
        return list;
    }

    private static View row(StickyListHeadersListView list, int position) {
        return list.getAdapter().getView(position, null, list.getWrappedList());
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }
}
