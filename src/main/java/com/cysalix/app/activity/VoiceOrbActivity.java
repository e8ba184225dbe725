/*
 * Records a voice clip from the microphone while the user long-presses the progress layout, then
 * hands the clip to the edit screen. A long press calls start, which plays a short sound, sets up
 * a MediaRecorder writing to a fixed file on external storage and runs a ten-second countdown that
 * fills the progress bar. Lifting the finger or the countdown ending calls stop, which opens
 * EditVoiceOrbActivity with the file path and the orb id from the starting intent, then finishes.
 * The fields myRecorder and countDownTimer are shared by start, stop, the timer and onBackPressed,
 * and each checks them for null before use.
 */
package com.cysalix.app.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.BounceInterpolator;
import android.view.animation.ScaleAnimation;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cysalix.app.R;
import com.cysalix.app.ui.CircularView;
import com.cysalix.app.utils.ProgressIndicator;
import com.cysalix.app.utils.WaveDrawable;

import java.io.IOException;

public class VoiceOrbActivity extends Activity {

	private ImageButton ibContentRemove;

	private Button startBtn;
	private Button stopBtn;
	private Button playBtn;
	private Button stopPlayBtn;
	
	private CircularView circularView;
	
	private TextView text;
	
	private TextView display_text;

	/**
	 * Built in start before prepare and cleared by stop or onBackPressed. Stop, the timer's finish
	 * and the back key can fire in any order, so each tests this field for null first.
	 */
	private MediaRecorder myRecorder;
	private MediaPlayer myPlayer;
	/**
	 * Set once in onCreate to the same path every time, so each new recording overwrites the
	 * previous file.
	 */
	private String outputFile = null;
	
	  private Handler mProgressBarHandler;
	  private ProgressBar mProgressBar;
	  
	    private ProgressBar mProgressBarBackground;

	    
	    private WaveDrawable waveDrawable;
	    
	    private WaveDrawable waveDrawableBackground;

	    private String[] colors;
	    
	    
	    /**
	     * Taken from the "orb_id" extra and passed on unchanged to the edit screen. It stays null
	     * when the extra is missing.
	     */
	    private String orbId;
	    
	    private ProgressIndicator mProgressIndicator;
	    
	    RelativeLayout layoutProgressBar;
	    
	    /**
	     * Created by startTimer for each recording. Stop and onBackPressed cancel it so that its
	     * onFinish cannot call stop after the recording has already ended.
	     */
	    CountDownTimer countDownTimer;
	    
	    float max = 1;
	    
	    float update = 0;
	    
	    boolean threadRunning = false;
	    
	    BounceInterpolator interpolator = new BounceInterpolator();
	    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_voice_orb);
		// The flag holds for as long as this window is shown, so the display does not sleep in the
		// middle of a hold.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

	    colors = getResources().getStringArray(R.array.colors);
		
		String fontPath = "fonts/helvetica-neue-bold.ttf";
		
		String fontPath_bold = "fonts/FreigSanProSem.otf";
		
		Typeface tf = Typeface.createFromAsset(getAssets(), fontPath);
		
		Typeface tf_bold = Typeface.createFromAsset(getAssets(), fontPath_bold);
		
	    mProgressBarHandler = new Handler();
		
		circularView = (CircularView) findViewById(R.id.circular_view);
		circularView.setFirstWidth(getResources().getDimension(R.dimen.third))
		.setFirstColor(getResources().getColor(R.color.followyellow)).setBackgroundColor(getResources().getColor(R.color.app_white));
		
		final ImageView imageView = (ImageView) findViewById(R.id.micImage);

		mProgressBar = (ProgressBar) findViewById(R.id.circle_progress_bar);
		
		mProgressBarBackground = (ProgressBar) findViewById(R.id.circle_progress_bar_background);
		
	    waveDrawable = new WaveDrawable(
				getResources().getColor(R.color.app_white), 200);
	    
	    waveDrawableBackground = new WaveDrawable(
				Color.parseColor("#0097D6"), 500);

	    if( getIntent().getStringExtra("orb_id") != null){
	    	orbId = getIntent().getStringExtra("orb_id");
	    }

	    layoutProgressBar = (RelativeLayout) findViewById(R.id.layoutProgressBar);
	    
	    // Long press starts recording, releasing the finger stops it
	    layoutProgressBar.setOnLongClickListener(new View.OnLongClickListener() {
			
			@Override
			public boolean onLongClick(View v) {
				
				start(v);
				
				// The release listener is attached only once the long press has fired, so an
				// earlier ACTION_UP is ignored. Because it returns true, it consumes every touch
				// on this layout from then on (until a failed stop removes it), and the view's own
				// click and long-press handling no longer runs.
				layoutProgressBar.setOnTouchListener(new View.OnTouchListener() {
					
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						
						switch (event.getAction()) {

		                case MotionEvent.ACTION_UP:
		                    stop(v);
		                    break;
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
	}

	public void start(View view) {
		try {

			final MediaPlayer mediaPlayer = MediaPlayer.create(this, R.raw.stop_recording);
			
			mediaPlayer.start();
			
			// A fresh recorder is made on every press. MediaRecorder needs the audio source set
			// before the output format, and the format before the encoder and its settings.
			// Calling them out of this order throws IllegalStateException.
			myRecorder = new MediaRecorder();
			myRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
			myRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
			myRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
			
			 myRecorder.setAudioEncodingBitRate(16);
		        myRecorder.setAudioChannels(2);
		        myRecorder.setAudioSamplingRate(44100);
			
			myRecorder.setOutputFile(outputFile);

			// prepare needs the output file set first. If prepare or start throws, the catches
			// only print the error. In that case no timer is started and the prompt still shows
			// the push-and-hold text.
			myRecorder.prepare();
			myRecorder.start();
			 
			 startTimer(view);
		
			 display_text.setText(R.string.release_finish);

		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public void stop(View view) {
		try {
			if (countDownTimer != null) {
				countDownTimer.cancel();
			}

	        if(myRecorder != null){
	        	// stop() throws a RuntimeException if no valid audio was captured, for example on
	        	// a very short press. The catch below then skips opening the edit screen, and the
	        	// finally block frees the recorder.
	        	myRecorder.stop();
	        	myRecorder.release();
	        	// Clearing the field makes a repeated call (the finger lifted after the timer's
	        	// own stop) skip stop, release and the edit screen.
	        	myRecorder  = null;

	        	Intent i = new Intent(getApplicationContext(), EditVoiceOrbActivity.class);
	        	i.putExtra("voice", outputFile);

	        	i.putExtra("orb_id", orbId);

	        	startActivity(i);

	        	finish();
	        }

		} catch (IllegalStateException e) {
			e.printStackTrace();
		}catch(RuntimeException e){
			
			e.printStackTrace();
			
		} finally {
			// After a failed stop the microphone is freed and a new long press records again.
			if (myRecorder != null) {
				myRecorder.release();
				myRecorder = null;
				layoutProgressBar.setOnTouchListener(null);
			}
		}
	}

	/**
	 * The bar's maximum equals the countdown length in milliseconds, so its progress is the
	 * elapsed time. For example, with 7350 ms left, onTick shows 7 and sets progress to 2650. The
	 * label is the remaining seconds rounded down, so it shows 9 through the first second and 0
	 * through the last.
	 */
	private void startTimer(final View view){
		
		    mProgressBar.setMax(10000);
            
            countDownTimer = new CountDownTimer(10000, 10)
            {

                 @Override 
                 public void onTick(long leftTimeInMilliseconds) {
                       long seconds = leftTimeInMilliseconds / 1000;
                    
                       int currentVal = 10000-(int)leftTimeInMilliseconds ;

                         text.setText(""+seconds);
                         
                         mProgressBar.setProgress(currentVal);

                 }

                 @Override
                 public void onFinish() {
                      // Caps a recording at ten seconds. If the finger is lifted later, stop runs
                      // again, but because myRecorder is then null it does nothing.
                      stop(view);
                 }
            }.start();
	}

	/**
	 * The four-argument ScaleAnimation pivots on the view's top-left corner. The view grows from
	 * 1x to 1.5x over 500 ms and keeps the final size because fill-after is set.
	 */
	private void animate(View view) {
        ScaleAnimation scale = new ScaleAnimation(1, 1.5f, 1, 1.5f);
        scale.setFillAfter(true);
        scale.setDuration(500);
        view.startAnimation(scale);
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
		// The home screen is opened with a right-slide transition in place of returning to
		// whatever screen is below this one.
		startActivity(new Intent(this, HomeScreenActivity.class));
		overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
		finish();
	}

	
}
