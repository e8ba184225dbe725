/*
 * Reviews a recorded voice reply to an ask and posts it. onCreate reads the recording path from
 * the "voice" extra and the ask id from "orb_id", and Base64-encodes the whole file once into
 * encodedVoice. It then wires three controls: tapping the progress area toggles between play and
 * stopPlay, cancel or back returns to AskReplyOrbActivity to record again, and send stops playback
 * and calls doSendReplyAskOrb. Playback state is shared through myPlayer, isPlaying and
 * countDownTimer; play sets all three and stopPlay clears them. The POST carries type "ask_reply",
 * the ask id and the encoded audio, and success opens HomeScreenActivity.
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

public class AskEditOrbActivity extends Activity implements MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnCompletionListener
{

    private String type;
    private String voiceFilename;
    private RelativeLayout layoutProgressBar;
    private ProgressBar mProgressBar;
    private ProgressBar mProgressBarBackground;
    private ImageButton ibNavigationAccept;
    private float max = 1;
    private float update = 0;
    private boolean threadRunning = false;
    private Handler handler = new Handler();
    /**
     * True from play until stopPlay, and the tap handler uses it to choose between the two.
     * onCompletion leaves it set, so the first tap after playback ends runs stopPlay, which
     * releases the finished player, and the tap after that plays again.
     */
    private boolean isPlaying = false;
    private int duration = 10000;
    private String orbId;
    private FrameLayout caption_layout;
    ToggleButton timelinetoprivate;
    TextView privatetv;
    TextView timelinetv;

    private CircularView circularView;

    private MediaPlayer myPlayer;
    /**
     * Playback length in ms, read in play after prepare; startTimer uses it as both the countdown
     * length and the progress scale.
     */
    private int mediaFileLengthInMilliseconds;
    CountDownTimer countDownTimer;
    Runnable notification;
    File voiceFile;
    /**
     * Base64 text of the whole recording, set once in onCreate; it stays null if reading the file
     * throws.
     */
    private String encodedVoice = null;
    private String[] colors;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_voice_orb);
        voiceFilename = getIntent().getStringExtra("voice");


        colors = getResources().getStringArray(R.array.colors);

        try {

            voiceFile = new File(voiceFilename);
            // Reads the entire file into memory before encoding it; Base64.DEFAULT inserts line
            // breaks into the output, and the result is sent as the voice_orb form field.
            encodedVoice = Base64.encodeToString(FileUtils.readFileToByteArray(voiceFile), Base64.DEFAULT);

        } catch (IOException e) {
            e.printStackTrace();
        }

        // The ask being answered, later sent as ask_id.
        orbId = getIntent().getStringExtra("orb_id");
        type = "ask_reply";


        caption_layout = (FrameLayout) findViewById(R.id.caption_layout);
        // Hides the caption, the timeline/private toggle and its two labels from the shared
        // layout; the reply request sends no caption or privacy value.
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
        circularView.setFirstWidth(getResources().getDimension(R.dimen.third))
                .setFirstColor(getResources().getColor(R.color.followyellow))
                .setBackgroundColor(getResources().getColor(R.color.app_white));

        layoutProgressBar = (RelativeLayout) findViewById(R.id.layoutProgressBar);

        layoutProgressBar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isPlaying) {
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
                stopPlay();
                Intent i = new Intent(getApplicationContext(), AskReplyOrbActivity.class);
                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
                // The ask id passed back comes from the static Timeline.Builder.askId, not from
                // orbId.
                i.putExtra("orb_id", Timeline.Builder.askId);
                startActivity(i);
                finish();
            }
        });


        ibNavigationAccept = (ImageButton) findViewById(R.id.ib_navigation_accept);
        ibNavigationAccept.setImageResource(R.mipmap.ic_action_send);
        ibNavigationAccept.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                stopPlay();
                // Playback is stopped first so the player and timer are released before the upload
                // begins.
                doSendReplyAskOrb();
            }
        });
    }

    private void doSendReplyAskOrb()
    {

        // setCancelable(false) keeps back from closing the dialog; both the success and the error
        // listener dismiss it.
        final ProgressDialog pDialog = new ProgressDialog(this);
        pDialog.setMessage("postings...");
        pDialog.setCancelable(false);
        pDialog.show();

        StringRequest stringObjReq = new StringRequest(Request.Method.POST, "https://api.voice-posts.example/orb/new",
                new Response.Listener<String>() {

                    @Override
                    public void onResponse(String response) {

                        pDialog.dismiss();

                        try {
                            JSONObject jsonObject = new JSONObject(response);

                            String status = jsonObject.getString(CommonUtils.STATUS_RESPONSE);

                            // Any other status shows the server's "message". A response without
                            // status or message throws JSONException, which is only logged.
                            if (status.equals(CommonUtils.SUCCESS_RESPONSE)) {

                                Toast.makeText(getApplicationContext(),"Posted Successfully!",Toast.LENGTH_LONG).show();
                                startActivity(new Intent(AskEditOrbActivity.this, HomeScreenActivity.class));
                                AskEditOrbActivity.this.finish();


                            } else {
                                String msg = jsonObject.getString("message");
                                Toast.makeText(AskEditOrbActivity.this.getBaseContext(),msg,Toast.LENGTH_LONG).show();

                            }

                        } catch (JSONException e) {
                            e.printStackTrace(); }
                    }

                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                pDialog.dismiss();

                if (getApplicationContext() != null)
                {
                    Toast.makeText(getApplicationContext(),"Couldn't complete action. Please try again.",Toast.LENGTH_LONG).show();

                }else {
                    Toast.makeText(getApplicationContext(),"Couldn't complete action. Please try again.",Toast.LENGTH_LONG).show();
                }
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("source", "Android");
                params.put("type", type);
                params.put("ask_id", orbId);
                params.put("voice_orb", encodedVoice);
                return params;
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<String, String>();
                // The session cookie from SessionManager authenticates the post.
                headers.put("cookie", SessionManager.getSessionID(getApplicationContext()));
                return headers;
            }
        };

        // 10-second timeout. With a retry count below zero Volley allows no retry, so the first
        // timeout or failure goes straight to the error listener.
        stringObjReq.setRetryPolicy(new DefaultRetryPolicy(10000, -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        AppController.getInstance().addToRequestQueue(stringObjReq);

    }

    public void play(View view)
    {
        try {
            // Plays the play1 cue sound on its own player before the recording starts.
            MediaPlayer.create(AskEditOrbActivity.this, R.raw.play1).start();
            myPlayer = new MediaPlayer();
            // prepare is synchronous here, so getDuration below already returns the recording
            // length.
            myPlayer.setDataSource(voiceFilename);
            myPlayer.prepare();
            myPlayer.setOnBufferingUpdateListener(this);
            myPlayer.setOnCompletionListener(this);
            isPlaying = true;
            mediaFileLengthInMilliseconds = myPlayer.getDuration(); // length of the recording in milliseconds

            // A freshly prepared player is not playing, so this takes the start branch and starts
            // the progress timer.
            if(!myPlayer.isPlaying()){
                myPlayer.start();
                startTimer(view);
            }else {
                myPlayer.pause();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    public void stopPlay() {
        try {
            // Does nothing when no player exists, so cancel, send and back can call it whether or
            // not play ran. Nulling the player makes the next play build a new one.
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

    private void startTimer(View v)
    {
        // The timer counts the recording length down in 10 ms ticks, and progress is elapsed time:
        // for a 5000 ms recording, 3000 ms left gives 2000. The maximum sits 100 ms below the
        // length, so the bar fills during the last 100 ms. The final tick comes before zero, and
        // larger values are clamped to the maximum.
        mProgressBar.setMax(mediaFileLengthInMilliseconds - 100);
        countDownTimer = new CountDownTimer(mediaFileLengthInMilliseconds, 10) {

            @Override
            public void onTick(long leftTimeInMilliseconds)
            {
                int currentVal = mediaFileLengthInMilliseconds - (int) leftTimeInMilliseconds;
                mProgressBar.setProgress(currentVal);
            }

            @Override
            public void onFinish()
            {

            }
        }.start();
    }

    @Override public void onBackPressed() {
        // Same as the cancel button: stops playback and returns to recording with
        // Timeline.Builder.askId.
        stopPlay();
        Intent i = new Intent(getApplicationContext(), AskReplyOrbActivity.class);
        overridePendingTransition(R.anim.slide_in_right,R.anim.slide_out_right);
        i.putExtra("orb_id",Timeline.Builder.askId);
        startActivity(i);
        AskEditOrbActivity.this.finish();
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        // Plays the play2 cue when the recording ends; isPlaying and the timer are left as they
        // are.
        MediaPlayer.create(this,R.raw.play2).start();
    }

    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent) {
        mProgressBar.setSecondaryProgress(percent);
    }
}
