/*
 * Robolectric tests drive the app's screens as a user would, from recording and posting orbs to
 * asking and replying. Each test builds a screen, clicks its views, then opens whatever screen it
 * started through next(). Each test then checks either the home timeline or what the Backend
 * rule's server holds. Recording is simulated by record(): a long click on the progress circle
 * starts it, writeTake() writes bytes where the screen's MediaRecorder was pointed, and an
 * ACTION_UP ends it. Posting ends in postAndGoHome(), which returns the newest timeline orb.
 * signIn() runs before every test, so each one acts as alice.
 */
package com.cysalix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListPopupWindow;
import android.widget.ListView;
import android.widget.MultiAutoCompleteTextView;
import android.widget.ProgressBar;

import com.cysalix.app.activity.AskEditOrbActivity;
import com.cysalix.app.activity.AskOrbActivity;
import com.cysalix.app.activity.AskReplyOrbActivity;
import com.cysalix.app.activity.EditVoiceOrbActivity;
import com.cysalix.app.activity.HomeScreenActivity;
import com.cysalix.app.activity.ProfileActivity;
import com.cysalix.app.activity.ReplyEditVoiceOrbActivity;
import com.cysalix.app.activity.ReplyTextOrbActivity;
import com.cysalix.app.activity.ReplyVoiceOrbActivity;
import com.cysalix.app.activity.ShareOrbActivity;
import com.cysalix.app.activity.ShareVoiceOrbActivity;
import com.cysalix.app.activity.SingleOrbActivity;
import com.cysalix.app.activity.VoiceOrbActivity;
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
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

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
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Issue 7: recording and posting orbs, asks and replies, from the home against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PostingJobsTest {

    /**
     * Bytes written as the recorded take by most tests; the refused-post test writes an empty
     * array instead to get the server's message back.
     */
    static final byte[] VOICE = "recorded voice".getBytes();

    /**
     * As a JUnit rule it wraps each test, and backend.server() is how tests create sessions,
     * follows, orbs and raw calls on that server.
     */
    @Rule
    public final Backend backend = new Backend();

    /**
     * Robolectric's application context, used for preferences, cache files, the package manager
     * and the content resolver.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void signIn() throws Exception {
        // Puts the instrumentation into touch mode before any screen is built, so views take focus
        // as they would after a real tap.
        ShadowInstrumentation.getInstrumentation().setInTouchMode(true);
        // Saved before any activity is built, so the home screen reads it when it is created.
        SessionManager.save(app, "tour_shown", "yes");
        // Signs alice in, so every post in these tests is hers unless a test calls the server as
        // bob.
        Device.signIn(backend.server(), "alice");
        // Every source a media player opens reports a length of 1000 ms and prepares with no
        // delay, so edit screens can play the take without real audio.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
    }

    @Test
    public void voiceOrbIsRecordedCaptionedWithAFollowedUsersMentionPostedAndShown() throws Exception {
        // Gives alice a followed user, bob, whose name the caption's @mention list can offer.
        friendsOrb();
        HomeScreenActivity home = Robolectric.buildActivity(HomeScreenActivity.class).setup().get();
        // A fresh install: the home's feed reply brings the @mention list.
        Device.await(() -> !SessionManager.getSharedPreference(app, SessionManager.FOLLOWERSLIST, "").isEmpty());
        // The home's record button starts the recorder screen, which record() then drives through
        // a whole take.
        home.findViewById(R.id.btnVoiceOrb).performClick();
        EditVoiceOrbActivity edit = record(next(home, VoiceOrbActivity.class), EditVoiceOrbActivity.class, VOICE);
        // Taps the circle on the edit screen; the check after it expects the circle bar's maximum
        // to be 900.
        edit.findViewById(R.id.layoutProgressBar).performClick();
        assertEquals(900, ((ProgressBar) edit.findViewById(R.id.circle_progress_bar)).getMax());
        MultiAutoCompleteTextView caption = edit.findViewById(R.id.captionTextview);
        // AutoCompleteTextView only applies filter results while it has focus and its window has
        // window focus; next() supplies the window focus through windowFocusChanged(true).
        caption.requestFocus();
        // Appending rather than setting text runs the tokenizer on the text after the @, so the
        // filter sees "bo".
        caption.getText().append("hi @bo");
        // Filtering runs off the main thread, so the test waits until exactly one entry, bob,
        // matches.
        Device.await(() -> caption.getAdapter().getCount() == 1);
        caption.showDropDown();
        Device.await(caption::isPopupShowing);
        ((ListPopupWindow) ReflectionHelpers.getField(caption, "mPopup")).performItemClick(0);
        // Picking the entry replaces "@bo" with "@bob" and adds a trailing space, which makes 8
        // characters.
        assertEquals("hi @bob ", caption.getText().toString());
        Timeline.Builder orb = postAndGoHome(edit);
        // The posted status keeps the caption as typed, without the trailing space, and the type
        // stays voice_orb because no picture was chosen.
        assertEquals("hi @bob voice_orb", orb.status + " " + orb.type);
    }

    @Test
    public void photoOrbTakesItsPictureFromTheGallery() throws Exception {
        // A picture orb starts as an ordinary voice take; the picture is added later on the edit
        // screen.
        EditVoiceOrbActivity edit = record(recordButton(), EditVoiceOrbActivity.class, VOICE);
        edit.findViewById(R.id.image).performClick();
        // Item 1 of the image dialog is the gallery, as the GET_CONTENT check below confirms.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        // The started activity is a chooser, which carries the real request in EXTRA_INTENT.
        Intent chooser = shadowOf(edit).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        File photo = new File(app.getCacheDir(), "photo.png");
        // Writes a real 600x600 PNG so the app can decode what the picker returns.
        ImageIO.write(new BufferedImage(600, 600, BufferedImage.TYPE_INT_RGB), "png", photo);
        // Delivers the picker's answer as a file Uri, as if the user had chosen that image.
        shadowOf(edit).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        Timeline.Builder orb = postAndGoHome(edit);
        assertEquals("photo_orb", orb.type);
        assertNotNull(orb.image);
    }

    @Test
    public void galleryPictureThatCannotBeOpenedLeavesTheOrbAVoiceOrb() throws Exception {
        EditVoiceOrbActivity edit = record(recordButton(), EditVoiceOrbActivity.class, VOICE);
        edit.findViewById(R.id.image).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        Intent chooser = shadowOf(edit).getNextStartedActivity();
        // Points at a file that is never written, so opening it fails and the orb must fall back
        // to a voice orb.
        Uri gone = Uri.fromFile(new File(app.getCacheDir(), "deleted.png"));
        shadowOf(edit).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(gone));
        assertEquals("voice_orb", postAndGoHome(edit).type);
    }

    @Test
    public void cameraPhotoIsReadFromWhereTheCameraWasToldToWriteIt() throws Exception {
        EditVoiceOrbActivity edit = record(recordButton(), EditVoiceOrbActivity.class, VOICE);
        edit.findViewById(R.id.image).performClick();
        // Item 0 of the same dialog is the camera.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Intent camera = shadowOf(edit).getNextStartedActivity();
        // The camera writes its photo where it was asked to and answers with no data.
        ByteArrayOutputStream photo = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(600, 400, BufferedImage.TYPE_INT_RGB), "png", photo);
        // Serves the photo bytes at the Uri the app put in EXTRA_OUTPUT, so reading that Uri
        // yields a 600x400 PNG.
        shadowOf(app.getContentResolver()).registerInputStreamSupplier(camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT),
                () -> new ByteArrayInputStream(photo.toByteArray()));
        // A null result intent means the app has to read the photo from its own output Uri, not
        // from the result data.
        shadowOf(edit).receiveResult(camera, Activity.RESULT_OK, null);
        Timeline.Builder orb = postAndGoHome(edit);
        // Downloads the image the server stored, so the check covers the real size of the posted
        // picture.
        BufferedImage posted = ImageIO.read(new URL(orb.image));
        assertEquals("photo_orb 600x400", orb.type + " " + posted.getWidth() + "x" + posted.getHeight());
    }

    @Test
    public void audioSharedFromAnotherAppIsPostedWithItsOwnBytes() throws Exception {
        // The shared file's bytes are a plain string, so the posted voice can be compared byte for
        // byte.
        File song = new File(app.getCacheDir(), "song.mp3");
        Files.write(song.toPath(), "shared song".getBytes());
        // Sharing audio skips recording: the share screen goes straight to the edit screen with
        // the shared file as the take.
        Timeline.Builder orb = postAndGoHome(next(shareIn("audio/mpeg", song), EditVoiceOrbActivity.class));
        assertEquals("voice_orb shared song", orb.type + " " + new String(new URL(orb.voice).openStream().readAllBytes()));
    }

    @Test
    public void pictureSharedFromAnotherAppIsThePhotoOfTheRecordedOrb() throws Exception {
        File photo = new File(app.getCacheDir(), "shared.png");
        ImageIO.write(new BufferedImage(600, 400, BufferedImage.TYPE_INT_RGB), "png", photo);
        // With an image shared in, the share screen still records a voice take, and the picture
        // becomes that orb's photo.
        Timeline.Builder orb = postAndGoHome(record(shareIn("image/png", photo), EditVoiceOrbActivity.class, VOICE));
        BufferedImage posted = ImageIO.read(new URL(orb.image));
        assertEquals("photo_orb 600x400", orb.type + " " + posted.getWidth() + "x" + posted.getHeight());
    }

    /** Another app shares the file: the share intent resolves to the share screen, which opens. */
    private ShareVoiceOrbActivity shareIn(String type, File file) {
        // setPackage limits resolution to this app, so the check below tests this manifest's share
        // filter alone.
        Intent send = new Intent(Intent.ACTION_SEND).setType(type).setPackage(app.getPackageName())
                .putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
        assertEquals(ShareVoiceOrbActivity.class.getName(),
                app.getPackageManager().resolveActivity(send, 0).activityInfo.name);
        // Builds the screen from the same send intent that was resolved.
        return Robolectric.buildActivity(ShareVoiceOrbActivity.class, send).setup().get();
    }

    @Test
    public void questionIsAskedFromMoreAndAnEmptyOneIsRefused() throws Exception {
        HomeScreenActivity home = Robolectric.buildActivity(HomeScreenActivity.class).setup().get();
        // Opens the More tab, whose list holds the ask entry.
        home.findViewById(R.id.tab_more).performClick();
        // Waits for USER_PIC to be saved, taken here as the sign that the More tab has loaded.
        Device.await(() -> !SessionManager.getSharedPreference(app, "USER_PIC", "").isEmpty());
        ((ListView) home.findViewById(R.id.orblist)).performItemClick(null, 2, 0);
        AskOrbActivity ask = next(home, AskOrbActivity.class);
        // Posting with no text must set an error on the field instead of posting.
        shadowOf(ask).clickMenuItem(R.id.action_post);
        EditText text = (EditText) ask.findViewById(R.id.ask_text);
        assertEquals(app.getString(R.string.error_fields), String.valueOf(text.getError()));
        text.setText("who sings tonight?");
        shadowOf(ask).clickMenuItem(R.id.action_post);
        // A successful ask goes back home, where it appears as the newest orb.
        Timeline.Builder orb = firstOrb(next(ask, HomeScreenActivity.class));
        assertEquals("who sings tonight? ask_orb", orb.status + " " + orb.type);
    }

    @Test
    public void askFromAUsersProfileStartsWithTheirNameAndIsPosted() throws Exception {
        friendsOrb();
        HomeScreenActivity home = Robolectric.buildActivity(HomeScreenActivity.class).setup().get();
        // Waits for bob's orb to load before a row view is built from the adapter.
        firstOrb(home);
        ListView timeline = (ListView) home.findViewById(R.id.timeLineListView);
        // Builds row 0 through the adapter and taps its username to open that user's profile.
        timeline.getAdapter().getView(0, null, timeline).findViewById(R.id.username).performClick();
        ProfileActivity bob = next(home, ProfileActivity.class);
        bob.findViewById(R.id.ib_ask).performClick();
        AskOrbActivity ask = next(bob, AskOrbActivity.class);
        EditText text = (EditText) ask.findViewById(R.id.ask_text);
        // The ask field starts with "@bob " and its cursor at 5, the end of those five characters,
        // so typing continues after the space.
        assertEquals("@bob |5", text.getText() + "|" + text.getSelectionEnd());
        text.append("sing?");
        shadowOf(ask).clickMenuItem(R.id.action_post);
        Timeline.Builder orb = firstOrb(next(ask, HomeScreenActivity.class));
        assertEquals("@bob sing? ask_orb", orb.status + " " + orb.type);
    }

    @Test
    public void askIsAnsweredWithAVoiceReplyAndTheAskerIsNotified() throws Exception {
        // Sets up bob on the server and has alice follow him, so bob's ask reaches alice's feed.
        backend.server().session("bob");
        backend.server().follow("alice", "bob");
        // Bob posts the ask through a raw server call; form() turns the pairs into the request
        // fields.
        backend.server().call("bob", "POST", "/orb/new", form("type", "ask_orb", "ask_text", "sing for me?"));
        // The comment button on an ask opens the ask reply recorder, not the ordinary voice reply.
        AskReplyOrbActivity reply = commentOnFirstOrb(AskReplyOrbActivity.class);
        AskEditOrbActivity edit = record(reply, AskEditOrbActivity.class, VOICE);
        edit.findViewById(R.id.ib_navigation_accept).performClick();
        next(edit, HomeScreenActivity.class);
        assertEquals("Posted Successfully!", ShadowToast.getTextOfLatestToast());
        // Reads bob's notifications; the newest one must be an ask_reply sent by alice.
        JSONObject note = get("bob", "/i/notifications").getJSONArray("data").getJSONObject(0);
        assertEquals("ask_reply alice", note.getString("type") + " " + note.getJSONObject("sender").getString("username"));
    }

    @Test
    public void backDuringARecordingGoesHomeAndNoEditScreenOpensLater() throws Exception {
        // The same back-press check runs on the three recorder screens that reach home this way.
        for (Class<? extends Activity> type : Arrays.asList(AskReplyOrbActivity.class, VoiceOrbActivity.class,
                ReplyVoiceOrbActivity.class)) {
            // Each screen gets orb_id o1 so that reply screens have an orb to answer.
            Activity screen = Robolectric.buildActivity(type, new Intent(app, type).putExtra("orb_id", "o1")).setup().get();
            screen.findViewById(R.id.layoutProgressBar).performLongClick();
            screen.onBackPressed();
            // Idles 11 seconds, beyond the 10-second auto-stop, so any late timer that would open
            // an edit screen has fired.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
            // The first started activity has to be home, and the assertion below fails with the
            // screen's name if anything else was started after it.
            assertEquals(HomeScreenActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
            assertEquals(type.getSimpleName(), null, shadowOf(screen).peekNextStartedActivity());
        }
    }

    @Test
    public void voiceReplyIsPostedAndShownUnderTheOrb() throws Exception {
        // Keeps bob's orb id so its single-orb screen can be opened afterwards.
        String orbId = friendsOrb();
        ReplyEditVoiceOrbActivity edit = record(commentOnFirstOrb(ReplyVoiceOrbActivity.class),
                ReplyEditVoiceOrbActivity.class, VOICE);
        // The reply edit screen posts on accept and returns home with its own toast text.
        edit.findViewById(R.id.ib_navigation_accept).performClick();
        next(edit, HomeScreenActivity.class);
        assertEquals("Reply Posted Successfully!", ShadowToast.getTextOfLatestToast());
        SingleOrbActivity single = Robolectric.buildActivity(SingleOrbActivity.class,
                new Intent(app, SingleOrbActivity.class).putExtra("orbId", orbId)).setup().get();
        ListView orbs = (ListView) single.findViewById(R.id.singleOrbs);
        // Waits until the screen lists two rows before reading row 0.
        Device.await(() -> orbs.getAdapter().getCount() == 2);
        // Row 0 has to be alice's reply_orb.
        Timeline.Builder response = (Timeline.Builder) orbs.getItemAtPosition(0);
        assertEquals("reply_orb alice", response.type + " " + response.name);
    }

    @Test
    public void textReplyOpensBesideTheVoiceReplyAndAnEmptyOneIsRefused() throws Exception {
        String orbId = friendsOrb();
        ReplyVoiceOrbActivity voice = commentOnFirstOrb(ReplyVoiceOrbActivity.class);
        // The text reply button sits on the voice reply screen and opens the text reply screen.
        voice.findViewById(R.id.btn_text_reply).performClick();
        ReplyTextOrbActivity text = next(voice, ReplyTextOrbActivity.class);
        // Posting an empty reply sets the same error_fields message as an empty ask.
        shadowOf(text).clickMenuItem(R.id.action_post);
        EditText field = (EditText) text.findViewById(R.id.reply_text);
        assertEquals(app.getString(R.string.error_fields), String.valueOf(field.getError()));
        field.setText("nice one");
        shadowOf(text).clickMenuItem(R.id.action_post);
        next(text, HomeScreenActivity.class);
        // Checks the stored reply through the server's orb endpoint, not through the UI.
        JSONObject reply = get("alice", "/o/" + orbId).getJSONObject("data").getJSONArray("responses").getJSONObject(0);
        assertEquals("nice one alice", reply.getString("text") + " " + reply.getJSONObject("author").getString("username"));
    }

    @Test
    public void recordingStopsByItselfAfterTenSeconds() throws Exception {
        VoiceOrbActivity voice = Robolectric.buildActivity(VoiceOrbActivity.class,
                new Intent(app, VoiceOrbActivity.class).putExtra("orb_id", CommonUtils.VOICE_ORB)).setup().get();
        voice.findViewById(R.id.layoutProgressBar).performLongClick();
        // At 9900 ms nothing has started yet, and after 200 ms more, 10100 ms in all, the edit
        // screen has started, so the stop falls between those two times.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(9900));
        assertEquals(null, shadowOf(voice).peekNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(EditVoiceOrbActivity.class.getName(), shadowOf(voice).getNextStartedActivity().getComponent().getClassName());
        // The finger lifted after that stop opens no second edit screen.
        voice.findViewById(R.id.layoutProgressBar).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        assertEquals(null, shadowOf(voice).peekNextStartedActivity());
    }

    @Test
    public void privateOrbGoesToTheVaultNotTheTimeline() throws Exception {
        EditVoiceOrbActivity edit = record(recordButton(), EditVoiceOrbActivity.class, VOICE);
        // Switches the orb from timeline to private before posting.
        edit.findViewById(R.id.timelinetoprivate).performClick();
        edit.findViewById(R.id.ib_navigation_accept).performClick();
        // A private post still ends on the share screen.
        next(edit, ShareOrbActivity.class);
        JSONObject profile = get("alice", "/alice");
        // Alice's profile must show no public orbs and one private orb.
        assertEquals("0 1", profile.getJSONArray("data").length() + " " + profile.getJSONArray("private_orbs").length());
    }

    @Test
    public void refusedPostShowsTheServersMessageAndGoesHome() throws Exception {
        // An empty take is posted so the server refuses it; the toast shows the server's text and
        // the app goes home instead of to the share screen.
        EditVoiceOrbActivity edit = record(recordButton(), EditVoiceOrbActivity.class, new byte[0]);
        edit.findViewById(R.id.ib_navigation_accept).performClick();
        next(edit, HomeScreenActivity.class);
        assertEquals("The voice recording is missing", ShadowToast.getTextOfLatestToast());
    }

    /** The home's record button: opens the recorder. */
    private VoiceOrbActivity recordButton() throws Exception {
        // Every call builds a fresh home screen, so its started activity queue holds only the
        // recorder.
        HomeScreenActivity home = Robolectric.buildActivity(HomeScreenActivity.class).setup().get();
        home.findViewById(R.id.btnVoiceOrb).performClick();
        return next(home, VoiceOrbActivity.class);
    }

    /** Posts, checks the share screen, and goes home; returns the timeline's newest orb. */
    private static Timeline.Builder postAndGoHome(EditVoiceOrbActivity edit) throws Exception {
        // Accept posts the orb, and the share screen opens only after a successful post.
        edit.findViewById(R.id.ib_navigation_accept).performClick();
        ShareOrbActivity share = next(edit, ShareOrbActivity.class);
        assertEquals("Orb Post Successful!", ShadowToast.getTextOfLatestToast());
        share.findViewById(R.id.btn_home).performClick();
        Timeline.Builder orb = firstOrb(next(share, HomeScreenActivity.class));
        // The share screen's voice_url extra has to match the slug of the newest timeline orb,
        // which ties the shared link to the posted orb.
        assertEquals(share.getIntent().getStringExtra("voice_url"), orb.slug);
        return orb;
    }

    /** Alice follows bob, who posted an orb; returns its id. */
    private String friendsOrb() {
        // Sets up bob on the server, has alice follow him, then adds his orb and returns its id.
        backend.server().session("bob");
        backend.server().follow("alice", "bob");
        return backend.server().addOrb("bob", "listen to this");
    }

    /** The home timeline's first row: its reply button. */
    private <T extends Activity> T commentOnFirstOrb(Class<T> type) throws Exception {
        HomeScreenActivity home = Robolectric.buildActivity(HomeScreenActivity.class).setup().get();
        // Waits for the first row to exist; otherwise getView(0) would have no item to build.
        firstOrb(home);
        ListView timeline = (ListView) home.findViewById(R.id.timeLineListView);
        // Taps the comment button on row 0; the screen it opens depends on the orb's type, so
        // callers name the class they expect.
        timeline.getAdapter().getView(0, null, timeline).findViewById(R.id.btn_comment).performClick();
        return next(home, type);
    }

    /** Holds the circle, writes the take where the screen told the recorder to, releases. */
    static <T extends Activity> T record(Activity screen, Class<T> type, byte[] voice) throws Exception {
        // The order matters: the long click starts the recorder and sets its output path,
        // writeTake() needs that path, and ACTION_UP stops the take and opens the next screen.
        View circle = screen.findViewById(R.id.layoutProgressBar);
        circle.performLongClick();
        writeTake(screen, voice);
        circle.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        // Returns the screen opened by the release, checked to be of the given class.
        return next(screen, type);
    }

    /** The device's part of recording: the file at the path the screen gave its MediaRecorder. */
    static void writeTake(Activity screen, byte[] voice) throws Exception {
        // Reads the screen's recorder from the field named myRecorder, so renaming that field
        // breaks every recording test.
        MediaRecorder recorder = ReflectionHelpers.getField(screen, "myRecorder");
        // The shadow keeps the output path the screen set, so the take lands where the screen will
        // look for it.
        File file = new File(shadowOf(recorder).getOutputPath());
        // Creates missing parent folders, since the recorder itself writes nothing under
        // Robolectric.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), voice);
    }

    /** Opens the screen the given one started, as the system would. */
    static <T extends Activity> T next(Activity from, Class<T> type) throws Exception {
        // Screens can start the next activity after background work, so this waits for it;
        // getNextStartedActivity() then takes it off the queue.
        Device.await(() -> shadowOf(from).peekNextStartedActivity() != null);
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // Window focus is given after setup, which focus-dependent views such as the caption
        // dropdown need.
        return Robolectric.buildActivity(type, intent).setup().windowFocusChanged(true).get();
    }

    static Timeline.Builder firstOrb(Activity home) throws Exception {
        ListView timeline = home.findViewById(R.id.timeLineListView);
        // Waits for both a row count and a non-null row 0, because the list can report rows before
        // row 0 holds an orb.
        Device.await(() -> timeline.getCount() > 0 && timeline.getItemAtPosition(0) != null);
        // Row 0 is the newest orb, and its item is the Timeline.Builder the adapter shows.
        return (Timeline.Builder) timeline.getItemAtPosition(0);
    }

    private JSONObject get(String user, String path) throws Exception {
        // Makes a GET as the given user with no body and parses the reply as one JSON object.
        return new JSONObject(backend.server().call(user, "GET", path, null));
    }

    /**
     * Turns alternating key and value arguments into a map; for example ("type", "ask_orb",
     * "ask_text", "sing for me?") gives two entries.
     */
    private static Map<String, String> form(String... kv) {
        Map<String, String> m = new HashMap<String, String>();
        // Steps two at a time, so an odd argument count throws on the missing value, and a
        // repeated key keeps its last value.
        for (int i = 0; i < kv.length; i += 2) {
            m.put(kv[i], kv[i + 1]);
        }
        return m;
    }
}
