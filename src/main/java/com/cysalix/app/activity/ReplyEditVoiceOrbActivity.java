/*
 * Plays back a recorded voice reply and posts it to the server as a reply to an orb. The launching
 * Intent supplies a local audio path under "voice" and the target orb under "orb_id". onCreate
 * reads the whole file once and keeps it Base64-encoded in encodedVoice. Taps on the progress area
 * switch between play and stopPlay, which share myPlayer, isPlaying and countDownTimer, while
 * startTimer moves the circular bar over the clip's length. The send button stops playback and
 * calls doSendReplyOrb, whose POST body carries that Base64 text; cancel and Back return to the
 * recording screen.
 */
package com.cysalix.app.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.util.Base64;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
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
import com.cysalix.app.model.pojo.Timeline;
import com.cysalix.app.ui.CircularView;
import com.cysalix.app.utils.CommonUtils;
import com.cysalix.app.utils.SessionManager;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class ReplyEditVoiceOrbActivity extends Activity implements
        MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnCompletionListener {
    private ProgressBar mProgressBar, mProgressBarBackground;

    private float max = 1.0f;
    private float update = 0;
    private MediaPlayer myPlayer;

    CountDownTimer countDownTimer;
    /**
     * Clip length that play takes from the prepared player; startTimer uses it as both the
     * countdown length and the bar scale.
     */
    private int mediaFileLengthInMilliseconds;
    private String voiceFilename;
    private boolean threadRunning = false;
    private Handler handler = new Handler();
    /**
     * True from a successful prepare in play until stopPlay, and the progress-area click uses it
     * to choose between them. onCompletion leaves it true, so after a clip ends the next tap only
     * releases the player and the tap after that plays again.
     */
    private boolean isPlaying = false;

    private RelativeLayout layoutProgressBar;
    private String orbId;
    private int duration = 10000;
    /**
     * Stays null if reading the file fails, and is sent as voice_orb either way.
     */
    private String encodedVoice = null;
    String type, replyType;
    File voiceFile;
    Runnable notification;
    FrameLayout caption_layout;
    ToggleButton timelinetoprivate;
    TextView privatetv, timelinetv;
    private ImageButton ibNavigationAccept;
    private String[] colors;
    private CircularView circularView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_voice_orb);
        voiceFilename = getIntent().getStringExtra("voice");
        colors = getResources().getStringArray(R.array.colors);
        try {
            voiceFile = new File(voiceFilename);
            // The whole recording is loaded into memory and encoded here, once, so the upload
            // holds the file as it was at this moment. An IOException is only logged.
            encodedVoice = Base64.encodeToString(FileUtils.readFileToByteArray(voiceFile), Base64.DEFAULT);
        } catch (IOException e) {
            e.printStackTrace();
        }
        orbId = getIntent().getStringExtra("orb_id");

        type = "reply_orb";
        replyType = "voice";
        caption_layout = (FrameLayout) findViewById(R.id.caption_layout);
        // The caption, the timeline/private toggle and its two labels are hidden; getParams sends
        // no caption or visibility field.
        caption_layout.setVisibility(View.GONE);
        timelinetoprivate = (ToggleButton) findViewById(R.id.timelinetoprivate);
        timelinetoprivate.setVisibility(View.GONE);
        privatetv = (TextView) findViewById(R.id.privatetv);
        timelinetv = (TextView) findViewById(R.id.timelinetv);
        timelinetv.setVisibility(View.GONE);
        privatetv.setVisibility(View.GONE);
        mProgressBar = (ProgressBar) findViewById(R.id.circle_progress_bar);
        mProgressBarBackground = (ProgressBar) findViewById(R.id.circle_progress_bar_background);

        circularView = (CircularView) findViewById(R.id.circular_view);
        circularView
                .setFirstWidth(getResources().getDimension(R.dimen.third))
                .setFirstColor(getResources().getColor(R.color.followyellow))
                .setBackgroundColor(getResources().getColor(R.color.app_white));

        layoutProgressBar = (RelativeLayout) findViewById(R.id.layoutProgressBar);
        layoutProgressBar.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (isPlaying) {
                    stopPlay();
                } else {
                    // playing voice
                    play(v);
                }

            }
        });

        ImageButton btnContentRemove = (ImageButton) findViewById(R.id.ib_cancel);
        btnContentRemove.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                stopPlay();
                Intent i = new Intent(getApplicationContext(), ReplyVoiceOrbActivity.class);
                overridePendingTransition(R.anim.slide_in_right,
                        R.anim.slide_out_right);
                // Going back to recording uses Timeline.Builder.replyId, not orbId.
                i.putExtra("orb_id", Timeline.Builder.replyId);
                startActivity(i);
                finish();
            }
        });

        ibNavigationAccept = (ImageButton) findViewById(R.id.ib_navigation_accept);
        ibNavigationAccept.setImageResource(R.mipmap.ic_action_send);
        ibNavigationAccept.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Playback stops before the upload starts; the activity stays open until the
                // server reports success.
                stopPlay();
                doSendReplyOrb();

            }
        });

    }

    // send reply orb
    private void doSendReplyOrb() {
        // The dialog cannot be cancelled, so the screen stays blocked until one of the two
        // listeners below dismisses it.
        final ProgressDialog pDialog = new ProgressDialog(
                ReplyEditVoiceOrbActivity.this);
        pDialog.setMessage("posting...");
        pDialog.setCancelable(false);
        pDialog.show();
        StringRequest stringObjReq = new StringRequest(Request.Method.POST,
                "https://api.replyhub.example/orb/new",
                new Response.Listener<String>() {

                    @Override
                    public void onResponse(String response) {
                        pDialog.dismiss();
                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            String status = jsonObject
                                    .getString(CommonUtils.STATUS_RESPONSE);
                            // Only a status equal to CommonUtils.SUCCESS_RESPONSE counts as
                            // posted, which opens the home screen and finishes this one. Any other
                            // status shows the server's "message" text and keeps the screen, so
                            // the user can send again. A body that is not JSON or lacks these keys
                            // throws JSONException, which is only logged, after the dialog has
                            // already closed.
                            if (status.equals(CommonUtils.SUCCESS_RESPONSE)) {
                                Toast.makeText(getApplicationContext(), "Reply Posted Successfully!",
                                        Toast.LENGTH_LONG).show();
                                startActivity(new Intent(
                                        ReplyEditVoiceOrbActivity.this,
                                        HomeScreenActivity.class));
                                finish();
                            } else {
                                // error
                                String msg = jsonObject.getString("message");
                                Toast.makeText(getBaseContext(), msg,
                                        Toast.LENGTH_LONG).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // Network errors, timeouts and HTTP error codes land here: the dialog closes, a
                // generic toast appears and the recording stays ready for another try.
                pDialog.dismiss();
                if (getApplicationContext() != null)
                    Toast.makeText(getApplicationContext(),
                            "Sorry something went wrong. Please update again.",
                            Toast.LENGTH_LONG).show();
                else
                    Toast.makeText(getApplicationContext(),
                            "Sorry something went wrong. Please update again.",
                            Toast.LENGTH_LONG).show();
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                // Form fields: type and reply_type were fixed in onCreate to "reply_orb" and
                // "voice", replied_orb is the orb from the Intent and voice_orb is the Base64 text
                // of the file.
                Map<String, String> params = new HashMap<>();
                params.put("source", "Android");
                params.put("type", type);
                params.put("reply_type", replyType);
                params.put("replied_orb", orbId);
                params.put("voice_orb", encodedVoice);
                return params;
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<>();
                headers.put("cookie",
                        SessionManager
                                .getSessionID(getApplicationContext()));
                return headers;
            }

        };
        // Adding request to request queue
        stringObjReq.setRetryPolicy(new DefaultRetryPolicy(10000,
                -1,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // The policy above sets a 10,000 ms timeout. With a negative retry count Volley never
        // makes a second attempt, so a slow upload of a large Base64 body fails after one timeout.
        AppController.getInstance().addToRequestQueue(stringObjReq);

    }

    /**
     * Each call builds and synchronously prepares a new MediaPlayer for the recorded file on the
     * UI thread. The short R.raw.play1 clip is started first, through its own player. Any
     * exception, such as an unreadable path, is only logged; because isPlaying is set after
     * prepare, a failed prepare leaves the next tap on play.
     */
    public void play(View view) {
        try {
            MediaPlayer.create(ReplyEditVoiceOrbActivity.this, R.raw.play1)
                    .start();
            myPlayer = new MediaPlayer();
            myPlayer.setDataSource(voiceFilename);
            myPlayer.prepare();
            myPlayer.setOnBufferingUpdateListener(this);
            myPlayer.setOnCompletionListener(this);
            isPlaying = true;
            mediaFileLengthInMilliseconds = myPlayer.getDuration(); // gets the
            // recording length
            // in milliseconds

            if (!myPlayer.isPlaying()) {

                // A player that was just prepared is not playing yet, so after every successful
                // prepare the audio and the progress countdown start together.
                myPlayer.start();
                startTimer(view);

            } else {
                myPlayer.pause();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Does nothing while no player exists, so cancel, send and Back can call it even when nothing
     * was played. Otherwise it stops and releases the player, clears the view animation, cancels
     * the countdown and resets isPlaying.
     */
    public void stopPlay() {
        try {

            if (myPlayer != null) {
                myPlayer.stop();
                myPlayer.release();
                myPlayer = null;
                circularView.setAnimation(null);
                countDownTimer.cancel();
                isPlaying = false;

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Counts the clip length down in 10 ms ticks and writes the elapsed time into mProgressBar.
     * The max is 100 ms short of the length, and ProgressBar clamps larger values, so the bar is
     * full for the last 100 ms. For a 5,000 ms clip the max is 4,900, and a tick with 3,000 ms
     * left sets progress to 2,000.
     */
    private void startTimer(final View v) {

        mProgressBar.setMax(mediaFileLengthInMilliseconds - 100);
        countDownTimer = new CountDownTimer(mediaFileLengthInMilliseconds, 10) {
            @Override
            public void onTick(long leftTimeInMilliseconds) {
                final int currentVal = mediaFileLengthInMilliseconds
                        - (int) leftTimeInMilliseconds;
                mProgressBar.setProgress(currentVal);
            }

            // Nothing happens when the countdown ends; onCompletion handles the end of the audio.
            @Override
            public void onFinish() {

            }
        }.start();

    }

    /**
     * Same path as the cancel button: playback stops and the recording screen reopens for
     * Timeline.Builder.replyId without posting anything.
     */
    @Override
    public void onBackPressed() {
        stopPlay();
        Intent i = new Intent(getApplicationContext(), ReplyVoiceOrbActivity.class);
        overridePendingTransition(R.anim.slide_in_right,
                R.anim.slide_out_right);
        i.putExtra("orb_id", Timeline.Builder.replyId);
        startActivity(i);
        finish();

    }

    /**
     * The 0–100 percent is stored as secondary progress unscaled, on the millisecond max set in
     * startTimer.
     */
    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent) {
        mProgressBar.setSecondaryProgress(percent);

    }

    /**
     * Plays the R.raw.play2 clip at the end. The finished player is neither released nor cleared
     * here, so stopPlay does that on the next tap.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        MediaPlayer.create(ReplyEditVoiceOrbActivity.this, R.raw.play2).start();
    }
}
