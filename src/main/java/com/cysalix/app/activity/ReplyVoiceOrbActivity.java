/*
 * Records a voice reply to an orb by push and hold, then hands the file to
 * ReplyEditVoiceOrbActivity. A long press on the progress area calls start, which begins
 * MediaRecorder and a 10-second countdown, and then installs a touch listener whose finger-up
 * calls stop. The countdown's own end also calls stop. stop finishes the file and opens the edit
 * screen with the file path and the orb id. Another button switches to a text reply for the same
 * orb, and Back abandons the recording.
 */
package com.cysalix.app.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cysalix.app.R;
import com.cysalix.app.ui.CircularView;

import java.io.IOException;

public class ReplyVoiceOrbActivity extends Activity {
    RelativeLayout layoutProgressBar;
    private MediaRecorder myRecorder;
    /**
     * One fixed path on the external storage root, used for every recording.
     */
    private String outputFile = null;
    private TextView text;
    private ProgressBar mProgressBar;
    CountDownTimer countDownTimer;
    private TextView display_text;
    String orbId;
    private CircularView circularView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_voice_orb);

        String fontPath = "fonts/helvetica-neue-bold.ttf";
        Typeface tf = Typeface.createFromAsset(getAssets(), fontPath);

        TextView textView1 = (TextView) findViewById(R.id.text1);
        textView1.setTypeface(tf);
        TextView textView2 = (TextView) findViewById(R.id.timer);
        textView2.setTypeface(tf);

        // The listeners, the circular view and outputFile are set up only when the Intent carries
        // orb_id; without it only the fonts are applied.
        if (getIntent().hasExtra("orb_id")) {
            orbId = getIntent().getStringExtra("orb_id");

            circularView = (CircularView) findViewById(R.id.circular_view);
            circularView
                    .setFirstWidth(getResources().getDimension(R.dimen.third))
                    .setFirstColor(getResources().getColor(R.color.followyellow))
                    .setBackgroundColor(getResources().getColor(R.color.app_white));
            mProgressBar = (ProgressBar) findViewById(R.id.circle_progress_bar);
            layoutProgressBar = (RelativeLayout) findViewById(R.id.layoutProgressBar);
            // The touch listener is installed only after the first long press, so the finger-up of
            // that same press ends the recording. It returns true, so it takes every later touch
            // and the view's own long-click detection stops running. Only the failure branch of
            // stop clears it, which makes long presses work again.
            layoutProgressBar.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    try {
                        start(v);
                        // The animation starts even when recording failed, because start logs its
                        // own IllegalStateException and IOException and does not rethrow them.
                        circularView.setAnimation(CircularView.startAnimation());
                    } catch (IOException e) {
                        e.printStackTrace();
                        Toast.makeText(getApplicationContext(), "an error occurred",
                                Toast.LENGTH_SHORT).show();
                    }

                    // stop recording when the finger is lifted
                    layoutProgressBar.setOnTouchListener(new View.OnTouchListener() {

                        @Override
                        public boolean onTouch(View v, MotionEvent event) {

                            if (event.getAction() == MotionEvent.ACTION_UP) {
                                stop(v);
                            }
                            return true;
                        }
                    });

                    return true;
                }
            });

            text = (TextView) findViewById(R.id.text1);
            display_text = (TextView) findViewById(R.id.display_text);
            display_text.setText(R.string.push_hold);
            display_text.setTypeface(tf);

            outputFile = Environment.getExternalStorageDirectory()
                    .getAbsolutePath() + "/voiceorb.mp3";

            // Beside the voice reply, a written one to the same orb.
            View textReply = findViewById(R.id.btn_text_reply);
            textReply.setVisibility(View.VISIBLE);
            textReply.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent i = new Intent(getApplicationContext(), ReplyTextOrbActivity.class);
                    i.putExtra("orb_id", orbId);
                    startActivity(i);
                    finish();
                }
            });
        }
    }

    /**
     * MediaRecorder needs this order: audio source, output format, encoder and its settings,
     * output file, prepare, then start. A failure along the way is only logged, which leaves
     * myRecorder created but not recording and the prompt text unchanged.
     */
    public void start(View view) throws IOException {
        try {
            // The R.raw.stop_recording clip plays through its own MediaPlayer as a cue before
            // recording begins.
            MediaPlayer.create(ReplyVoiceOrbActivity.this, R.raw.stop_recording)
                    .start();
            myRecorder = new MediaRecorder();
            myRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            myRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            myRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
            myRecorder.setAudioEncodingBitRate(16);
            myRecorder.setAudioChannels(2);
            myRecorder.setAudioSamplingRate(44100);
            myRecorder.setOutputFile(outputFile);

            myRecorder.prepare();

            myRecorder.start();
            // The countdown starts only after the recorder has started, so a failed start shows no
            // progress.
            startTimer(view);
            display_text.setText(R.string.release_finish);

        } catch (IllegalStateException e) {

            e.printStackTrace();
        } catch (IOException e) {

            e.printStackTrace();
        }
    }

    /**
     * After a normal stop myRecorder is already null when finally runs, so that block acts only
     * after a failure. If the countdown's onFinish stops first and the finger-up comes later, the
     * second call meets a null recorder. The NullPointerException is caught as a RuntimeException
     * and nothing more happens.
     */
    public void stop(View view) {
        try {
            // MediaRecorder.stop throws a RuntimeException if no valid audio was captured. That is
            // caught below, the finally block frees the recorder, and the screen then stays open.
            myRecorder.stop();
            myRecorder.release();
            myRecorder = null;
            countDownTimer.cancel();
            Intent i = new Intent(getApplicationContext(),
                    ReplyEditVoiceOrbActivity.class);
            i.putExtra("voice", outputFile);
            i.putExtra("orb_id", orbId);
            startActivity(i);
            finish();
        } catch (IllegalStateException e) {

            // IllegalStateException is a subclass of RuntimeException, so it must be caught before
            // the broader clause below.
            e.printStackTrace();
        } catch (RuntimeException e) {

            e.printStackTrace();
        } finally {
            // After a failed stop the microphone and the timer are freed and a new long press
            // records again.
            if (myRecorder != null) {
                myRecorder.release();
                myRecorder = null;
                if (countDownTimer != null) {
                    countDownTimer.cancel();
                }
                layoutProgressBar.setOnTouchListener(null);
            }
        }

    }

    /**
     * Caps a recording at 10,000 ms, ticking every 10 ms. The label shows whole seconds left, by
     * integer division, and the bar shows elapsed time: with 7,450 ms left it reads 7 and the
     * progress is 2,550. onFinish stops the recording just as a finger-up does.
     */
    private void startTimer(final View v) {

        mProgressBar.setMax(10000);
        countDownTimer = new CountDownTimer(10000, 10) {
            @Override
            public void onTick(long leftTimeInMilliseconds) {
                long seconds = leftTimeInMilliseconds / 1000;
                int currentVal = 10000 - (int) leftTimeInMilliseconds;
                text.setText("" + seconds);
                mProgressBar.setProgress(currentVal);
            }

            @Override
            public void onFinish() {
                stop(v);
            }
        }.start();

    }

    @Override
    public void onBackPressed() {
        // Back drops a recording in progress, so its timer cannot open the edit screen later.
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
        if (myRecorder != null) {
            myRecorder.release();
            myRecorder = null;
        }
        // Back goes to the home screen, not to the orb being replied to, and nothing recorded is
        // passed on.
        startActivity(new Intent(ReplyVoiceOrbActivity.this,
                HomeScreenActivity.class));
        overridePendingTransition(R.anim.slide_in_right,
                R.anim.slide_out_right);
        finish();

    }

}
