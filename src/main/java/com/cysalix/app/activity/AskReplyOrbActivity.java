/*
 * Records a spoken reply to an ask. When an "orb_id" extra is present, onCreate wires the progress
 * area so that a long press calls start. start records from the microphone to one fixed file and
 * runs a 10-second countdown; releasing the press, or the countdown ending, calls stop. A
 * successful stop opens AskEditOrbActivity with the file path and the ask id and closes this
 * screen. Without that extra no listener is set, so the screen only shows its layout.
 */
package com.cysalix.app.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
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

public class AskReplyOrbActivity extends Activity {

    /**
     * Fixed path set in onCreate; every recording overwrites the same file.
     */
    private String outputFile = null;
    private MediaRecorder myRecorder;
    private ProgressBar mProgressBar;

    private TextView text;
    private TextView display_text;
    RelativeLayout layoutProgressBar;
    private CircularView circularView;
    CountDownTimer countDownTimer;
    String orbId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);


        setContentView(R.layout.activity_voice_orb);

        String fontPath = "fonts/helvetica-neue-bold.ttf";
        Typeface tf = Typeface.createFromAsset(getAssets(), fontPath);

        TextView text1View = (TextView) findViewById(R.id.text1);
        text1View.setTypeface(tf);
        TextView timerView = (TextView) findViewById(R.id.timer);
        timerView.setTypeface(tf);

        if (getIntent().hasExtra("orb_id"))
        {
            orbId = getIntent().getStringExtra("orb_id");

            circularView = (CircularView) findViewById(R.id.circular_view);
            circularView.setFirstWidth(getResources().getDimension(R.dimen.third))
                    .setFirstColor(getResources().getColor(R.color.followyellow))
                    .setBackgroundColor(getResources().getColor(R.color.app_white));

            mProgressBar = (ProgressBar) findViewById(R.id.circle_progress_bar);

            layoutProgressBar = (RelativeLayout) findViewById(R.id.layoutProgressBar);

            // A long press starts recording. The touch listener is installed only then, so
            // releasing that press stops it. Every later touch is consumed, until a failed stop
            // removes the listener.
            layoutProgressBar.setOnLongClickListener(new View.OnLongClickListener() {

                @Override
                public boolean onLongClick(View view) {

                    try
                    {
                        start(view);
                        circularView.setAnimation(CircularView.startAnimation());

                    } catch (IOException e) {
                        e.printStackTrace();
                        Toast.makeText(getApplicationContext(), "an error occurred", Toast.LENGTH_SHORT).show();
                    }
                    // This listener is installed even when start threw. Releasing the press then
                    // reaches stop, whose failure path frees the recorder and removes this
                    // listener.
                    layoutProgressBar.setOnTouchListener(new View.OnTouchListener() {

                        @Override
                        public boolean onTouch( View view, MotionEvent motionEvent)
                        {
                            if(motionEvent.getAction() == MotionEvent.ACTION_UP)
                            {
                                stop(view);
                            }
                            return true; }

                    });
                    return true;
                }

            });

            text = (TextView) findViewById(R.id.text1);
            display_text = (TextView) findViewById(R.id.display_text);
            // Shows the press-and-hold prompt; start replaces it with the release prompt.
            display_text.setText(R.string.push_hold);
            display_text.setTypeface(tf);


            outputFile = Environment.getExternalStorageDirectory().getAbsolutePath() + "/voiceorb.mp3";
        }

    }

    public void start(View view) throws IOException {

        // MediaRecorder needs the source, then the output format, then the encoder, all before
        // prepare; calling them in another order throws IllegalStateException.
        myRecorder = new MediaRecorder();
        myRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        myRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        myRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
        // The encoding bit rate is given in bits per second, with 44.1 kHz sampling.
        myRecorder.setAudioEncodingBitRate(256);
        myRecorder.setAudioSamplingRate(44100);
        myRecorder.setOutputFile(outputFile);
        // prepare can throw IOException, which reaches the long-press handler; in that case the
        // timer and the new prompt are not started.
        myRecorder.prepare();
        myRecorder.start();
        startTimer(view);
        display_text.setText(R.string.release_finish);

    }

    /**
     * A second call after a successful stop finds myRecorder null; the NullPointerException is
     * caught as a RuntimeException and nothing else runs.
     */
    public void stop(View view) {
        try {
            // Stopping right after start, with no audio captured, throws RuntimeException, so a
            // very short press stays on this screen, and the finally block frees the recorder.
            myRecorder.stop();
            myRecorder.release();
            myRecorder = null;

            countDownTimer.cancel();

            // Reached only after a clean stop. The edit screen gets the file path as "voice" and
            // the ask id as "orb_id".
            Intent i = new Intent(getApplicationContext(), AskEditOrbActivity.class);
            i.putExtra("voice", outputFile);
            i.putExtra("orb_id",orbId);
            startActivity(i);
            finish();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (RuntimeException e) { e.printStackTrace(); }
        finally {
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

    private void startTimer(final View v)
    {
        // Counts 10 seconds down in 10 ms ticks: with 9500 ms left the label reads 9 and the
        // progress is 500 of 10000.
        mProgressBar.setMax(10000);
        countDownTimer = new CountDownTimer(10000, 10) {

            @Override
            public void onTick(long leftTimeInMilliseconds)
            {
                long seconds = leftTimeInMilliseconds / 1000;
                int currentVal = 10000 - (int) leftTimeInMilliseconds;
                text.setText(seconds + "");
                mProgressBar.setProgress(currentVal);
            }

            @Override
            public void onFinish()
            {
                // Reaching 10 seconds stops the recording just as a release would, which opens the
                // edit screen.
                stop(v);
            }
        }.start();
    }

    /**
     * Back drops a recording in progress, so its timer cannot open the edit screen later, goes to
     * the home screen and leaves any recording file on disk unsent.
     */
    @Override public void onBackPressed() {
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
        if (myRecorder != null) {
            myRecorder.release();
            myRecorder = null;
        }
        Intent i = new Intent(this, HomeScreenActivity.class);
       startActivity(i);
       overridePendingTransition(R.anim.slide_in_right,R.anim.slide_out_right);
       finish();
    }

}
