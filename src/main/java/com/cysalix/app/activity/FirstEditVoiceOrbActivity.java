/*
 * Plays back a recorded voice clip whose path arrives as the "voice" extra, and draws playback
 * progress on a ring progress bar. Tapping the progress area calls play, or stopPlay and then play
 * when a clip is already running. play creates and prepares a fresh MediaPlayer, stores its length
 * in mediaFileLengthInMilliseconds, and starts a CountDownTimer that moves the bar. Accept passes
 * the voice path and orb_id on to FirstTextOrbActivity. Cancel and back both return to
 * FirstVoiceOrbActivity with orb_id; back stops playback first.
 */
package com.cysalix.app.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cysalix.app.R;
import com.cysalix.app.ui.CircularView;

public class FirstEditVoiceOrbActivity extends Activity implements MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnCompletionListener{

	private CircularView circularView;
	private String[] colors;

	private MediaPlayer myPlayer;
	private MediaRecorder myRecorder;

	private TextView text, textView1, textView2;
	private ImageButton ibNavigationAccept;
	private String orbId;
	private String voiceFilename;
	private int duration=10*1000;
	private int mediaFileLengthInMilliseconds;

	private ProgressBar mProgressBarBackground, mProgressBar;
	private RelativeLayout layoutProgressBar;
	private float max=1.0f;
	private float update = 0.0f;
	private boolean threadRunning=false;
	/**
	 * The Handler is created with the activity, so it is bound to the main thread's looper.
	 */
	private Handler handler = new Handler();
	private CountDownTimer countDownTimer;
	/**
	 * Set by play and cleared by stopPlay, and decides whether a tap restarts the clip.
	 */
	private boolean isPlaying=false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_first_edit_voice_orb);

		String fontPath = "fonts/HelveticaNeue_Lt.ttf";
		Typeface tf = Typeface.createFromAsset(getAssets(), fontPath);

		textView1 = (TextView)findViewById(R.id.textView1);
		textView1.setTypeface(tf);

		textView2 = (TextView)findViewById(R.id.textView2);
		textView2.setTypeface(tf);

		colors = getResources().getStringArray(R.array.colors);

		mProgressBar = (ProgressBar) findViewById(R.id.circle_progress_bar);  

		mProgressBarBackground = (ProgressBar) findViewById(R.id.circle_progress_bar_background);  


		circularView = (CircularView) findViewById(R.id.circular_view);

		circularView.setFirstWidth(getResources().getDimension(R.dimen.third))
		.setFirstColor(getResources().getColor(R.color.followyellow))
		.setBackgroundColor(getResources().getColor(R.color.app_white));



		layoutProgressBar = (RelativeLayout) findViewById(R.id.layoutProgressBar);

		ImageButton btnContentRemove = (ImageButton) findViewById(R.id.ib_cancel);
		btnContentRemove.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				// Finishes this screen first, then reads orb_id from the starting intent again and
				// passes it back.
				FirstEditVoiceOrbActivity.this.finish();
				Intent intent = new Intent(getApplicationContext(), FirstVoiceOrbActivity.class);
				orbId = getIntent().getStringExtra("orb_id");
				intent.putExtra("orb_id", orbId);
				startActivity(intent);
			}

		});

		ibNavigationAccept = (ImageButton) findViewById(R.id.ib_navigation_accept);

		// orbId is kept only when the extra is present.
		if(getIntent().getStringExtra("orb_id")!=null) {
			orbId=getIntent().getStringExtra("orb_id");
		}

		voiceFilename = getIntent().getStringExtra("voice");
		ibNavigationAccept.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				Intent intent = new Intent(getApplicationContext(), FirstTextOrbActivity.class);
				intent.putExtra("voice", voiceFilename);
				intent.putExtra("orb_id", orbId);
				startActivity(intent);
				FirstEditVoiceOrbActivity.this.finish();
			}
		});

		layoutProgressBar.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				if(!isPlaying){
					play(v);

				}else{
					stopPlay();
					play(v);
				}
			}
		});

	}
	public void play(View view) {
		try{
			// Plays the short play1 sound before the clip itself.
			MediaPlayer.create(FirstEditVoiceOrbActivity.this, R.raw.play1).start();
				
				myPlayer = new MediaPlayer();
				
				myPlayer.setDataSource(voiceFilename);
				// Prepares synchronously, so the duration read next is known before playback
				// starts.
				myPlayer.prepare();
				
				myPlayer.setOnBufferingUpdateListener(this);
				myPlayer.setOnCompletionListener(this);
				// startTimer reads this length, so it must be stored before the timer starts.
				mediaFileLengthInMilliseconds=myPlayer.getDuration();
				
				if(!myPlayer.isPlaying()){
					myPlayer.start();
					isPlaying=true;

					startTimer(view);
				}else {
					myPlayer.pause();
				}
		}catch(Exception e){
			// Any failure, such as a missing or bad voice path, is only logged, and nothing plays.
			e.printStackTrace();
		}
	}
	public void stopPlay(){
		try{
			// The null check and the reset to null let repeated calls, from a tap or from back, do
			// nothing once the player is released.
			if(myPlayer!=null){
				myPlayer.stop();
				myPlayer.release();
				myPlayer=null;
				
				countDownTimer.cancel();
				isPlaying=false;
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}


	@Override
	public void onBackPressed() {
		stopPlay();
		Intent i = new Intent(FirstEditVoiceOrbActivity.this, FirstVoiceOrbActivity.class);
		overridePendingTransition(R.anim.slide_in_right,R.anim.slide_out_right);
		i.putExtra("orb_id", orbId);
		startActivity(i);
		finish();
	}

	private void startTimer(final View v) {
		// The max is 100 less than the clip length. For a 5000 ms clip with 2000 ms left, progress
		// is 3000 of 4900, and the bar shows full once fewer than 100 ms remain.
		mProgressBar.setMax(mediaFileLengthInMilliseconds-100);
		
		// Ticks every 10 ms over the clip's length and sets progress to the time elapsed.
		countDownTimer=new CountDownTimer(mediaFileLengthInMilliseconds, 10) {
			
			public void onTick(long leftTimeInMilliseconds) {
				int currentVal=mediaFileLengthInMilliseconds-(int)leftTimeInMilliseconds;
				
				mProgressBar.setProgress(currentVal);
			}
			
			public void onFinish() {
			}
		}.start();
		
	}

	public void onCompletion(MediaPlayer mediaPlayer) {
		// Plays the play2 sound when the clip ends.
		MediaPlayer.create(FirstEditVoiceOrbActivity.this, R.raw.play2).start();
	}

	public void onBufferingUpdate(MediaPlayer mp, int percent) {
		// Passes the buffering percentage on to the bar's secondary progress.
		mProgressBar.setSecondaryProgress(percent);
	}

}
