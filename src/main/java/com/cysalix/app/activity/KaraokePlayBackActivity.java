/*
 * Replays a recorded karaoke take and posts it as a new orb, with an optional caption and photo.
 * onCreate wires the views and reads the take's file path and ids from the launching intent. A tap
 * on the progress area toggles play and stop, which drives a MediaPlayer and a CountDownTimer that
 * fills the circular progress bar. A photo comes from the camera or the gallery through
 * onActivityResult; decodeUri downscales it and doEncodeImage stores it as Base64 JPEG. The accept
 * button Base64-encodes the voice file, and doSendPostToServer sends one Volley form POST, then
 * opens the share screen or the home screen depending on the reply.
 */
package com.cysalix.app.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.TaskStackBuilder;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.app.NavUtils;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.MultiAutoCompleteTextView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.cysalix.app.R;
import com.cysalix.app.app.AppController;
import com.cysalix.app.model.api.RestApiManager;
import com.cysalix.app.ui.CircularView;
import com.cysalix.app.utils.CommonUtils;
import com.cysalix.app.utils.SessionManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the MediaPlayer buffering and completion callbacks itself, so the take's player
 * reports back to onBufferingUpdate and onCompletion on this instance.
 */
public class KaraokePlayBackActivity extends Activity implements MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnCompletionListener {

    /**
     * Suggestion list for the caption box, built from the comma-separated followers preference.
     */
    private ArrayAdapter<String> adapter;
    private String[] colors;

    private CircularView circularView;

    private float max = 1;
    private float update = 0;

    private ProgressBar mProgressBar;
    private ProgressBar mProgressBarBackground;
    private boolean isPlaying = false;
    private boolean repeat = true;

    private int mediaFileLengthInMilliseconds; // this value contains the song duration in milliseconds
    private boolean threadRunning = false;

    private MediaPlayer myPlayer;
    private MultiAutoCompleteTextView captionText;

    private RestApiManager mApiManager;
    /**
     * Filled from the session in onCreate; the request headers read the session again rather than
     * this field.
     */
    String authorisationHeader = " ";

    private Handler handler = new Handler();
    Runnable notification;
    /**
     * Set from the server's success reply and forwarded to the share screen together with slug.
     */
    String videoOrb;
    String slug = "";

    private ImageButton ibNavigationAccept;

    private ToggleButton timelinetoprivate;
    private ImageView picView;
    private RelativeLayout layoutProgressBar;
    private FrameLayout caption_layout;
    private boolean isToggleChecked = false;
    private AlertDialog dialog;
    /**
     * Sent as the post's "type": "voice_orb" when an orb id arrived, "photo_orb" once a photo was
     * chosen, otherwise still null.
     */
    private String type;
    private String orbId = "";
    private String instrumentalFilename = "";
    private String instrumentalId = "";
    File voiceFile;
    /**
     * Absolute path of the recorded take; used both as the MediaPlayer data source and as the file
     * that gets uploaded.
     */
    private String voiceFilename;
    String msg;
    private String TAG = KaraokePlayBackActivity.class.getSimpleName();
    /**
     * Request codes that let onActivityResult tell a gallery pick from a camera shot.
     */
    private final int PICK_IMAGE = 1;
    private final int CAMERA_CAPTURE = 2;
    /**
     * Base64 JPEG of the chosen photo, null until one is picked; it is only added to the post for
     * photo orbs.
     */
    private String encodedImage = null;
    /**
     * Gallery entry created before the camera starts, so the full-size shot can be read back
     * afterwards.
     */
    private Uri cameraUri;
    private String encodedVoice;
    private int duration;

    CountDownTimer countDownTimer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_voice_orb);

        colors = getResources().getStringArray(R.array.colors);
        mApiManager = new RestApiManager();
        // Session id read once at start-up.
        authorisationHeader = SessionManager.getSessionID(getApplicationContext());

        mProgressBar = (ProgressBar) findViewById(R.id.circle_progress_bar);
        mProgressBarBackground = (ProgressBar) findViewById(R.id.circle_progress_bar_background);

        circularView = (CircularView) findViewById(R.id.circular_view);
        // Styles the ring around the progress bar; each setter returns the view, so the calls
        // chain.
        circularView.setFirstWidth(getResources().getDimension(R.dimen.third))
                .setFirstColor(getResources().getColor(R.color.followyellow))
                .setBackgroundColor(getResources().getColor(R.color.app_white));


        // Builds the photo source dialog now, because the image's click listener shows it without
        // checking for it.
        captureImageInitialization();

        String availableFollowers = SessionManager.getSharedPreference(getApplicationContext(), SessionManager.FOLLOWERSLIST, "");

        // An empty preference still splits into one empty entry, so the adapter always holds at
        // least one item.
        String[] data = availableFollowers.split(",");
        adapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_list_item_1,data);

        caption_layout = (FrameLayout) findViewById(R.id.caption_layout);

        captionText = (MultiAutoCompleteTextView) findViewById(R.id.captionTextview);
        captionText.setAdapter(adapter);
        // The threshold counts characters inside the token that the tokenizer finds, so
        // suggestions appear after two letters following an '@'.
        captionText.setThreshold(2);
        captionText.setTokenizer(new MultiAutoCompleteTextView.Tokenizer() {
            // Walks back from the cursor to the nearest '@'. For "hi @an" with the cursor at 6, i
            // stops at 4 and the token is "an".
            public int findTokenStart(CharSequence text, int cursor) {
                int i = cursor;

                while (i > 0 && text.charAt(i - 1) != '@') {
                    i--;
                }
                //Check if token really started with @, else we don't have a valid token
                if (i < 1 || text.charAt(i - 1) != '@') {
                    // Without an '@' the token is empty, so plain words get no suggestions.
                    return cursor;
                }

                return i;
            }

            // A token ends at the first space at or after the cursor, or at the end of the text.
            public int findTokenEnd(CharSequence text, int cursor) {
                int i = cursor;
                int len = text.length();

                while (i < len) {
                    if (text.charAt(i) == ' ') {
                        return i;
                    } else {
                        i++;
                    }
                }

                return len;
            }

            public CharSequence terminateToken(CharSequence text) {
                int i = text.length();

                // Skips trailing spaces. After this loop the character before i is never a space,
                // so the branch below always appends one space.
                while (i > 0 && text.charAt(i - 1) == ' ') {
                    i--;
                }

            if (i > 0 && text.charAt(i - 1) == ' ') {
                return text;
            } else {
                // When the text carries spans, for example the chosen suggestion's styling, they
                // are copied onto the new string so they survive the added space.
                if (text instanceof Spanned) {
                    SpannableString sp = new SpannableString(text + " ");
                    TextUtils.copySpansFrom((Spanned) text, 0, text.length(),
                            Object.class, sp, 0);
                    return sp;
                } else {
                    return text + " ";
                }
            }

        }});

        timelinetoprivate = (ToggleButton) findViewById(R.id.timelinetoprivate);
        // Keeps isToggleChecked in step with the toggle; getParams reads it to add private=1.
        timelinetoprivate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(timelinetoprivate.isChecked()){
                    isToggleChecked = true;
                }else{
                    isToggleChecked = false;
                }
            }
        });

        picView = (ImageView)findViewById(R.id.image);
        picView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.show();
            }
        });

        layoutProgressBar = (RelativeLayout)findViewById(R.id.layoutProgressBar);
        layoutProgressBar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Shows the caption area on the first tap. Each tap then stops playback if it is
                // running or starts it again from the beginning.
                caption_layout.setVisibility(View.VISIBLE);
                if(isPlaying) {
                    stopPlay();
                } else {
                    play(v);
                }
            }
        });

        ImageButton btnContentRemove = (ImageButton) findViewById(R.id.ib_cancel);
        btnContentRemove.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Playback stops before leaving so the take's player is released.
                stopPlay();

                Intent i = new Intent(getApplicationContext(), KaraokeRecordActivity.class);
                // The record screen gets CommonUtils.KARAOKE_ORB as its orb id and the
                // instrumental file under "voice".
                orbId = getIntent().getStringExtra("orb_id");
                instrumentalId = getIntent().getStringExtra("instrumental_id");
                instrumentalFilename = getIntent().getStringExtra("instrumentalFilename");
                duration = getIntent().getIntExtra("duration", 0);

                i.putExtra("orb_id", CommonUtils.KARAOKE_ORB);
                i.putExtra("instrumental_id", instrumentalId);
                i.putExtra("voice", instrumentalFilename);
                i.putExtra("duration", duration);

                // This activity is not finished, so it stays on the back stack under the record
                // screen.
                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
                startActivity(i);
            }
        });

        ibNavigationAccept = (ImageButton) findViewById(R.id.ib_navigation_accept);
        ibNavigationAccept.setImageResource(R.mipmap.navigation_accept);

        // An orb id marks a voice orb; without one, type stays null until a photo is picked.
        if(getIntent().getStringExtra("orb_id") != null){
            orbId = getIntent().getStringExtra("orb_id");
            if(orbId != null){
                type = "voice_orb";
                voiceFilename = getIntent().getStringExtra("voice");
                duration = getIntent().getIntExtra("duration", 0);
                instrumentalId = getIntent().getStringExtra("instrumental_id");
            }
        }

        // Read on every path, because both playback and the upload need the take's path.
        voiceFilename = getIntent().getStringExtra("voice");
        ibNavigationAccept.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                doPostOrb();
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled or failed pick changes nothing, and any earlier photo is kept.
        if (resultCode == RESULT_OK) {
            if (requestCode == CAMERA_CAPTURE) {
                // The camera wrote the photo to cameraUri; its result intent may carry no data.
                Bitmap myImage = null;
                try {
                    myImage = decodeUri(cameraUri);
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }
                // A picture that cannot be opened or decoded is left out.
                if (myImage != null) {
                    doEncodeImage(myImage);
                    type = "photo_orb";
                    picView.setImageBitmap(myImage);
                }
            }

            if (requestCode == PICK_IMAGE) {
                // For a gallery pick the image arrives as the result intent's data Uri.
                Uri imageUri = data.getData();
                Bitmap myImage = null;
                try {
                    myImage = decodeUri(imageUri);
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }
                if (myImage != null) {
                    doEncodeImage(myImage);
                    type = "photo_orb";
                    picView.setImageBitmap(myImage);
                }
            }

        }

        super.onActivityResult(requestCode, resultCode, data);
    }


    /**
     * Encodes the bitmap as JPEG at quality 100. Base64.DEFAULT breaks the output into lines; the
     * result becomes encodedImage for the photo_orb field.
     */
    private void doEncodeImage(Bitmap myImage) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        myImage.compress(Bitmap.CompressFormat.JPEG, 100, baos);
        encodedImage = Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT);

    }

    /**
     * Reads the stream twice: once to get only the bounds, and once to decode with a power-of-two
     * sample size. This keeps both sides at or above 512 px. For 2000x1500, one halving gives
     * 1000x750 and the next would give 500, so the scale is 2. An unreadable image reports
     * negative bounds, so the scale stays 1 and the decode returns null.
     */
    private Bitmap decodeUri(Uri selectedImage) throws FileNotFoundException {

        // Decode image size
        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inJustDecodeBounds = true;
        BitmapFactory.decodeStream(getContentResolver().openInputStream(selectedImage), null, o);// Find the correct scale value.

        // It should be a power of 2.
        final int REQUIRED_SIZE = 512;
        int width_tmp = o.outWidth, height_tmp = o.outHeight;
        int scale = 1;
        while (true) {
            if (width_tmp / 2 < REQUIRED_SIZE || height_tmp / 2 < REQUIRED_SIZE) {
                break;
            }
            width_tmp /= 2;
            height_tmp /= 2;
            scale *= 2;
        }

        // Decode with inSampleSize
        BitmapFactory.Options o2 = new BitmapFactory.Options();
        o2.inSampleSize = scale;
        return BitmapFactory.decodeStream(getContentResolver().openInputStream(selectedImage), null, o2);
    }

    private void captureImageInitialization() {

        // Position 0 launches the camera and any other position opens the gallery chooser; the
        // click handler depends on this order.
        final String[] items = new String[]{"Take from camera", "Select from gallery"};
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.select_dialog_item, items);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Select Image");
        builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                if (item == 0) {
                    Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    // The camera takes its output as a Uri: a new image in the gallery.
                    cameraUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new ContentValues());
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, cameraUri);
                    // The shot is read back from cameraUri in onActivityResult, not from this
                    // extra.
                    intent.putExtra("return-data", true);
                    startActivityForResult(intent, CAMERA_CAPTURE);
                } else {
                    Intent intent = new Intent();
                    // Show only images, no videos or anything else
                    intent.setType("image/*");
                    intent.setAction(Intent.ACTION_GET_CONTENT);
                    // Always show the chooser (if there are multiple options available)
                    startActivityForResult(Intent.createChooser(intent, "Complete action using"), PICK_IMAGE);
                }
            }
        });
        dialog = builder.create();
    }


    private void doPostOrb() {

        // The caption is trimmed; @-mentions completed by the tokenizer stay in the text.
        String captionString = captionText.getText().toString().trim();

        // Reset errors.
        captionText.setError(null);


        boolean cancel = false;
        View focusView = null;

        // An empty caption is sent as a single space.
        if (TextUtils.isEmpty(captionString)) {
            captionText.setError(null);
            captionString = " ";
            cancel = false;
        }
        try {
            // The whole file is read into memory and Base64-encoded. If reading fails,
            // encodedVoice keeps its previous value, which is null on the first attempt.
            voiceFile = new File(voiceFilename);
            encodedVoice = Base64.encodeToString(FileUtils.readFileToByteArray(voiceFile), Base64.DEFAULT);
        } catch (IOException e) {
            e.printStackTrace();
        }

        if (cancel) {
            focusView.requestFocus();
        } else {
            // Without a network, only a toast is shown and nothing is queued.
            if (CommonUtils.isNetworkAvailable(getApplicationContext())) {
                doSendPostToServer(encodedVoice, encodedImage, captionString);
            } else {
                Toast.makeText(getApplicationContext(), "Network Unavailable!", Toast.LENGTH_LONG).show();
            }
        }
    }

    private void doSendPostToServer(final String encodedVoice, final String encodedImage, final String captionString) {

        // The dialog cannot be cancelled, which blocks further taps until a reply or error
        // dismisses it or the activity finishes.
        final ProgressDialog pDialog = new ProgressDialog(this);
        pDialog.setMessage("Creating your Karaoke Orb");
        pDialog.setIndeterminate(false);
        pDialog.setCancelable(false);
        pDialog.show();

        StringRequest strReq = new StringRequest(Request.Method.POST, "https://api.sample-host.example/orb/new", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    // Every reply must carry the status field; a body without it, or one that is
                    // not JSON, ends in the JSONException branch.
                    String responseCode = jsonObject.getString(CommonUtils.STATUS_RESPONSE);
                    Log.d("ORD RESPONSE : ", response);

                    if (responseCode.equals(CommonUtils.SUCCESS_RESPONSE)) {
                        JSONObject jsonData = jsonObject.getJSONObject("data");
                        // The reply's data object must hold both slug and video_orb; they are
                        // passed on to ShareOrbActivity as voice_url and video_url.
                        slug = jsonData.getString("slug");
                        videoOrb = jsonData.getString("video_orb");
                        Toast.makeText(getApplicationContext(), "Orb Post Successful!", Toast.LENGTH_LONG).show();
                        Intent intent = new Intent(getApplicationContext(), ShareOrbActivity.class);
                        intent.putExtra("voice_url", slug);
                        intent.putExtra("video_url", videoOrb);

                        startActivity(intent);
                        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
                        finish();
                    } else {
                        pDialog.dismiss();
                        // A refused post shows the server's message and also stores it in msg,
                        // then returns to the home screen.
                        msg = jsonObject.getString("message");
                        Toast.makeText(KaraokePlayBackActivity.this.getBaseContext(), msg, Toast.LENGTH_LONG).show();
                        KaraokePlayBackActivity.this.startActivity(new Intent(KaraokePlayBackActivity.this, HomeScreenActivity.class));
                        KaraokePlayBackActivity.this.overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
                        KaraokePlayBackActivity.this.finish();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    pDialog.dismiss();
                    Toast.makeText(getApplicationContext(), "Something went wrong while posting", Toast.LENGTH_LONG).show();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                pDialog.dismiss();

                if (getApplicationContext() != null) {
                    // msg is only assigned in the non-success branch above, so it is still null
                    // before any refused post.
                    Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG).show();
                }
            }
        }
        ) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<>();
                // The session id is sent as the raw cookie header value.
                headers.put("cookie", SessionManager.getSessionID(getApplicationContext()));

                return headers;
            }

            /**
             * Passing the post's form parameters
             */
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();
                params.put("source", "Android");
                // Volley form-encodes these values. The voice and photo travel as Base64 text
                // fields, so the body grows with the recording and photo size.
                params.put("type", type);
                params.put("text", captionString);
                params.put("voice_orb", encodedVoice);
                params.put("instrumental_id", instrumentalId);
                if (isToggleChecked) {
                    params.put("private", "1");
                }
                // The photo is attached only when a picked picture set type to "photo_orb".
                if(type == "photo_orb") {
                    params.put("photo_orb", encodedImage);
                }
                return params;
            }
        };
        // Adding request to request queue
        strReq.setRetryPolicy(new DefaultRetryPolicy(10000,
                -1,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // The tag lets the queue find and cancel this post by CommonUtils.POST_ORB_NETWORK_TAG.
        AppController.getInstance().addToRequestQueue(strReq, CommonUtils.POST_ORB_NETWORK_TAG);
    }


    /**
     * Plays a short start cue and, in parallel, a new player for the take; the cue releases itself
     * through releaseCue. prepare() runs synchronously on the calling thread, so getDuration is
     * valid right after it. Any failure, such as a missing file, is only printed.
     */
    public void play(View view){
        try{
            MediaPlayer cue;
            cue = MediaPlayer.create(this, R.raw.play1);
            cue.setOnCompletionListener(releaseCue);
            cue.start();
            myPlayer = new MediaPlayer();
            myPlayer.setDataSource (voiceFilename);
            myPlayer.prepare();

            myPlayer.setVolume(1.0f, 1.0f);

            myPlayer.setOnBufferingUpdateListener(this);
            myPlayer.setOnCompletionListener(this);

            // Set before the start so the next tap on the progress area calls stopPlay.
            isPlaying = true;
            mediaFileLengthInMilliseconds = myPlayer.getDuration();
            // A freshly prepared player is not yet playing, so this branch starts the take and the
            // progress timer.
            if(!myPlayer.isPlaying())
            {
                myPlayer.start();
                startTimer(view);
            }
            else
            {
                myPlayer.stop();
                myPlayer.reset();
                myPlayer.setOnCompletionListener(this);
            }
        }
        catch(Exception e){e.printStackTrace();}
    }

    /**
     * Stops and releases the take's player and cancels the progress timer. After a take has
     * completed, onCompletion has already released and cleared the player, so this call does
     * nothing.
     */
    public void stopPlay()
    {
            try{
                if (myPlayer != null)
                {
                    myPlayer.stop();
                    myPlayer.release();
                    myPlayer = null;
                    circularView.setAnimation(null);
                    // countDownTimer exists only once startTimer has run; if it is null, the
                    // exception is caught below and isPlaying is not cleared.
                    countDownTimer.cancel();
                    isPlaying = false;
                }
            }
            catch(Exception e){e.printStackTrace();}
    }

    /**
     * Fills the progress bar by elapsed time rather than player position, ticking every 10 ms for
     * the take's length. For a 30000 ms take, a tick with 18000 ms left sets progress to 12000.
     * The max is 100 below the length, so the bar reads full just before the last tick.
     */
    private void startTimer(View v) {
        mProgressBar.setMax(mediaFileLengthInMilliseconds-100);

        countDownTimer = new CountDownTimer(mediaFileLengthInMilliseconds,10) {
            @Override
            public void onTick(long leftTimeInMilliseconds) {
                int currentVal = mediaFileLengthInMilliseconds-(int)leftTimeInMilliseconds;
                mProgressBar.setProgress(currentVal);

            }

            @Override
            public void onFinish() {

            }
        }.start();
    }
    @Override
    public void onCompletion(MediaPlayer mp) {
        MediaPlayer cue;
        // A closing cue plays when the take ends, and the take's player is released. Clearing
        // isPlaying makes the next tap start playback again.
        cue = MediaPlayer.create(this, R.raw.play2);
        cue.setOnCompletionListener(releaseCue);
        cue.start();
        isPlaying = false;
        // Releases the take's player; the progress timer is not cancelled here and ends on its own
        // after the take's length.
        mp.release();
        myPlayer = null;

    }

    /** Releases a cue player once its sound has played. */
    private final MediaPlayer.OnCompletionListener releaseCue = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mp) {
            mp.release();
        }
    };

    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent) {
        // The player's buffering percentage goes to the bar's secondary progress.
        mProgressBar.setSecondaryProgress(percent);
    }


    /**
     * super is not called; this screen is left through up navigation to its declared parent.
     */
    @Override
    public void onBackPressed() {
        // Playback stops first so no player outlives the screen.
        stopPlay();
        Intent upIntent = NavUtils.getParentActivityIntent(this);

        if (NavUtils.shouldUpRecreateTask(this, upIntent)) {
            // This activity is NOT part of this app's task, so create a new task
            // when navigating up, with a synthesized back stack.
            TaskStackBuilder.create(this)
                    // Add all of this activity's parents to the back stack
                    .addNextIntentWithParentStack(upIntent)
                            // Navigate up to the closest parent
                    .startActivities();
        } else {
            // Passing the orb id back to the parent.
            upIntent.putExtra("orb_id", orbId);
            // This activity is part of this app's task, so simply
            // navigate up to the logical parent activity.
            NavUtils.navigateUpTo(this, upIntent);
            overridePendingTransition(R.anim.abc_fade_out, R.anim.abc_fade_in);
            // This repeats the stop already done above; it is harmless because stopPlay returns
            // early once the player is null.
            stopPlay();
            handler.removeCallbacks(notification, 0);
        }

        // Runs on both branches, so any pending notification callback is dropped whichever way the
        // screen is left.
        handler.removeCallbacks(notification, 0);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle presses on the action bar items
        switch (item.getItemId()) {

            case android.R.id.home:
                // The home button mirrors back navigation, but it passes no orb id, and playback
                // is stopped only in the in-task branch.
                Intent upIntent = NavUtils.getParentActivityIntent(this);

                if (NavUtils.shouldUpRecreateTask(this, upIntent)) {
                    // This activity is NOT part of this app's task, so create a new task
                    // when navigating up, with a synthesized back stack.
                    TaskStackBuilder.create(this)
                            // Add all of this activity's parents to the back stack
                            .addNextIntentWithParentStack(upIntent)
                                    // Navigate up to the closest parent
                            .startActivities();
                } else {
                    // This activity is part of this app's task, so simply
                    // navigate up to the logical parent activity.
                    NavUtils.navigateUpTo(this, upIntent);
                    overridePendingTransition(R.anim.abc_fade_out, R.anim.abc_fade_in);
                    stopPlay();
                    handler.removeCallbacks(notification, 0);
                }
                // Returning true marks the home press as handled, so the framework takes no
                // further action.
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
