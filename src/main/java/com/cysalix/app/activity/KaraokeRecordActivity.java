package com.cysalix.app.activity;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.view.View;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.cysalix.app.R;
import com.cysalix.app.ui.CircularView;

import java.io.IOException;

/**
 * Karaoke recorder on the voice orb screen's layout. A tap plays the beat in "voice" and records
 * the singer over it for the beat's "duration" (ms); then the take goes to
 * KaraokePlayBackActivity with the beat's "orb_id", "duration", "instrumental_id" and file
 * ("instrumentalFilename", which its Cancel sends back here as "voice").
 */
public class KaraokeRecordActivity extends Activity {

	private MediaPlayer myPlayer;
	private MediaRecorder myRecorder;
	private CountDownTimer countDownTimer;
	private ProgressBar mProgressBar;
	private TextView text;
	private String instrumentalFilename;
	private String outputFile;
	private int duration;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_voice_orb);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		instrumentalFilename = getIntent().getStringExtra("voice");
		duration = getIntent().getIntExtra("duration", 0);

		CircularView circularView = (CircularView) findViewById(R.id.circular_view);
		circularView.setFirstWidth(getResources().getDimension(R.dimen.third))
				.setFirstColor(getResources().getColor(R.color.followyellow)).setBackgroundColor(getResources().getColor(R.color.app_white));
		mProgressBar = (ProgressBar) findViewById(R.id.circle_progress_bar);
		text = (TextView) findViewById(R.id.text1);
		((TextView) findViewById(R.id.display_text)).setText(R.string.karaoke_tap);
		// The layout's "Up to 10 seconds" note is the voice orb's limit, not the beat's.
		findViewById(R.id.timer).setVisibility(View.GONE);

		// Every take goes to this one path and overwrites the previous one, as voice orbs do.
		outputFile = Environment.getExternalStorageDirectory()
				.getAbsolutePath() + "/karaokeorb.mp3";

		findViewById(R.id.layoutProgressBar).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (myRecorder == null) {
					start();
				}
			}
		});
	}

	private void start() {
		try {
			myPlayer = new MediaPlayer();
			myPlayer.setDataSource(instrumentalFilename);
			myPlayer.prepare();

			myRecorder = new MediaRecorder();
			myRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
			myRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
			myRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
			myRecorder.setOutputFile(outputFile);
			myRecorder.prepare();
			myRecorder.start();
			myPlayer.start();

			mProgressBar.setMax(duration);
			countDownTimer = new CountDownTimer(duration, 10) {
				@Override
				public void onTick(long leftTimeInMilliseconds) {
					text.setText("" + leftTimeInMilliseconds / 1000);
					mProgressBar.setProgress(duration - (int) leftTimeInMilliseconds);
				}

				@Override
				public void onFinish() {
					stop();
				}
			}.start();
		} catch (IOException e) {
			e.printStackTrace();
			release();
		} catch (IllegalStateException e) {
			e.printStackTrace();
			release();
		}
	}

	private void stop() {
		release();
		Intent i = new Intent(this, KaraokePlayBackActivity.class);
		i.putExtra("orb_id", getIntent().getStringExtra("orb_id"));
		i.putExtra("voice", outputFile);
		i.putExtra("duration", duration);
		i.putExtra("instrumental_id", getIntent().getStringExtra("instrumental_id"));
		i.putExtra("instrumentalFilename", instrumentalFilename);
		startActivity(i);
		finish();
	}

	private void release() {
		if (countDownTimer != null) {
			countDownTimer.cancel();
		}
		if (myRecorder != null) {
			try {
				myRecorder.stop();
			} catch (RuntimeException e) {
				// Thrown when no audio was captured yet.
				e.printStackTrace();
			}
			myRecorder.release();
			myRecorder = null;
		}
		if (myPlayer != null) {
			myPlayer.release();
			myPlayer = null;
		}
	}

	@Override
	public void onBackPressed() {
		release();
		super.onBackPressed();
	}
}
