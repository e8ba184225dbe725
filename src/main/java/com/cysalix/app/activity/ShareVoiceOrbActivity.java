package com.cysalix.app.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.BounceInterpolator;
import android.view.animation.ScaleAnimation;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cysalix.app.R;
import com.cysalix.app.ui.CircularView;
import com.cysalix.app.utils.CommonUtils;
import com.cysalix.app.utils.ProgressIndicator;
import com.cysalix.app.utils.WaveDrawable;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Records a voice clip while the user holds the progress layout, for at most 10 seconds, then
 * passes the file path and orb id to EditVoiceOrbActivity. Audio shared from another app is passed
 * on as the clip; a shared picture goes along with the recorded clip as the orb's photo.
 */
public class ShareVoiceOrbActivity extends Activity{


    private CircularView circularView;

    private ImageButton ibContentRemove;
    private Button startBtn,stopBtn,playBtn,stopPlayBtn;
    private MediaRecorder myRecorder;
    private MediaPlayer myPlayer;
    private String outputFile=null;
    private Uri imageUri;

    private String[] colors;
    private String orbId = CommonUtils.VOICE_ORB;

    RelativeLayout layoutProgressBar;
    CountDownTimer countDownTimer;
    private ProgressIndicator mProgressIndicator;
    private ProgressBar mProgressBar;
    private Handler mProgressBarHandler;
    private ProgressBar mProgressBarBackground;
    float max = 1, update = 0;
    boolean threadRunning = false;
    private WaveDrawable waveDrawable, waveDrawableBackground;
    BounceInterpolator interpolator = new BounceInterpolator();
    private TextView text;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_voice_orb);

        // The same path is used for every recording, so each new clip overwrites the previous
        // file.
        outputFile= Environment.getExternalStorageDirectory().getAbsolutePath() + "/"+"voiceorb.mp3";

        Intent intent = getIntent();
        String action = intent.getAction();
        String type = intent.getType();

        if (Intent.ACTION_SEND.equals(action) && type != null) {
            if (type.startsWith("audio/")) {
                handleSendAudio(intent); // Handle single audio being sent
            } else if (type.startsWith("image/")) {
                handleSendImage(intent); // Handle single image being sent
            }
        }

        colors = getResources().getStringArray(R.array.colors);
        mProgressBarHandler = new Handler();
        circularView = (CircularView) findViewById(R.id.circular_view);
        circularView.setFirstWidth(getResources().getDimension(R.dimen.third)).setFirstColor(getResources().getColor(R.color.followyellow)).setBackgroundColor(getResources().getColor(R.color.app_white));

        ImageView iv = (ImageView) findViewById(R.id.micImage);

        mProgressBar = (ProgressBar) findViewById(R.id.circle_progress_bar);
        mProgressBarBackground = (ProgressBar) findViewById(R.id.circle_progress_bar_background);
        waveDrawable = new WaveDrawable(getResources().getColor(R.color.app_white), 200);
        waveDrawableBackground = new WaveDrawable(Color.parseColor("#0097D6"), 500);

        // The "orb_id" extra is optional; without it (a share from another app) the take is
        // posted as a voice orb, as from the record button.
        if (getIntent().getStringExtra("orb_id") != null) {
            orbId=getIntent().getStringExtra("orb_id");
        }

        layoutProgressBar=(RelativeLayout)findViewById(R.id.layoutProgressBar);
        layoutProgressBar.setOnLongClickListener(new View.OnLongClickListener(){
            public boolean  onLongClick(View v) {

                start(v);
                // Recording stops as soon as the finger is lifted
                layoutProgressBar.setOnTouchListener(new View.OnTouchListener() {
                    public boolean onTouch(View v, MotionEvent event) {
                        if (event.getAction() == MotionEvent.ACTION_UP) {
                            stop(v);
                        }
                        // Returning true consumes every touch on the layout once the first long
                        // press has installed this listener, until a failed stop removes it; the
                        // next long press then installs a new listener.
                        return true;
                    }
                });

                return true;

            }
        });

        text=(TextView)findViewById(R.id.text1);

    }

    private void handleSendAudio(Intent intent) {
        Uri songUri = (Uri) intent.getParcelableExtra(Intent.EXTRA_STREAM);
        if (songUri != null) {
            // The shared file becomes the take, and the edit screen opens with it as stop() opens it.
            try {
                InputStream in = getContentResolver().openInputStream(songUri);
                OutputStream out = new FileOutputStream(outputFile);
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                }
                in.close();
                out.close();
                Intent i = new Intent(getApplicationContext(), EditVoiceOrbActivity.class);
                i.putExtra("voice", outputFile);
                i.putExtra("orb_id",orbId);
                startActivity(i);
                finish();
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            Toast.makeText(this, "Error occured, Image is invalid", Toast.LENGTH_LONG).show();
        }

    }

    private void handleSendImage(Intent intent) {
        // The picture goes with the take to the edit screen, which makes it the orb's photo.
        imageUri = (Uri) intent.getParcelableExtra(Intent.EXTRA_STREAM);

        if (imageUri == null) {
            Toast.makeText(this, "Error occured, Image is invalid", Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Plays the cue sound, then sets up the recorder. Source, format and encoder are set in this
     * order, and the output file is set before prepare(), because MediaRecorder requires it. If
     * any step throws, the error is only logged and the countdown never starts.
     */
    public void start(View view){
        try {

            MediaPlayer mp = MediaPlayer.create(ShareVoiceOrbActivity.this, R.raw.stop_recording);
            mp.start();

            myRecorder=new MediaRecorder();
            myRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            myRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            myRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
            myRecorder.setAudioEncodingBitRate(16);
            myRecorder.setAudioSamplingRate(44100);

            myRecorder.setOutputFile(outputFile);
            myRecorder.prepare();
            myRecorder.start();

            startTimer(view);
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    /**
     * Releases the recorder and opens the edit screen. If stop is called a second time, from
     * onFinish after ACTION_UP or the other way round, myRecorder is null. The
     * NullPointerException that follows is a RuntimeException and is only logged. If stop fails
     * (a press too short to capture audio), the finally block frees the recorder.
     */
    public void stop(View view){
        try {
            myRecorder.stop();
            myRecorder.release();
            myRecorder  = null;
            Intent i = new Intent(getApplicationContext(), EditVoiceOrbActivity.class);
            i.putExtra("voice", outputFile);
            i.putExtra("orb_id",orbId);
            i.setData(imageUri);
            i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(i);
            finish();

        } catch (IllegalStateException e) {
            e.printStackTrace();
        }catch (RuntimeException e) {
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



    private void startTimer(final View v) {
        mProgressBar.setMax(10000);

        // 1000 = 1 second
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
                // Reaching the full 10 seconds stops the recording exactly as lifting the finger
                // does.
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
        finish();
        startActivity(new Intent(this, HomeScreenActivity.class));
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
        finish();
    }

    private void animate(View view) {
        ScaleAnimation scaleAnim = new ScaleAnimation(1, 1.5f, 1, 1.5f);
        scaleAnim.setFillAfter(true);
        scaleAnim.setDuration(500);
        view.startAnimation(scaleAnim);
    }

}
