/*
 * Welcome screen whose one button leads to StartRegisterActivity; Back leads to
 * TwitterLoginActivity.
 */
package com.cysalix.app.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;

import com.cysalix.app.R;

public class GetStartedActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_get_started);
		ImageButton btnRegister = (ImageButton) findViewById(R.id.get_started);
		btnRegister.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(GetStartedActivity.this, StartRegisterActivity.class));
				overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
				// finish removes this screen from the back stack, so Back from registration does
				// not return here.
				finish();
			}
		});
	}

	/**
	 * Back does not simply close this screen: it opens TwitterLoginActivity with a right slide,
	 * then finishes.
	 */
	@Override
	public void onBackPressed() {
		startActivity(new Intent(GetStartedActivity.this, TwitterLoginActivity.class));
		overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
		finish();
	}
}
