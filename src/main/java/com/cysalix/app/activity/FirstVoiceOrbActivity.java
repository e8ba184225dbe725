package com.cysalix.app.activity;

import android.content.Intent;

/**
 * The first orb's recording, after registration: VoiceOrbActivity's screen, whose recording goes
 * on to FirstEditVoiceOrbActivity (with the same "voice" and "orb_id") instead of
 * EditVoiceOrbActivity.
 */
public class FirstVoiceOrbActivity extends VoiceOrbActivity {

	@Override
	public void startActivity(Intent intent) {
		if (intent.getComponent().getClassName().equals(EditVoiceOrbActivity.class.getName())) {
			intent.setClass(this, FirstEditVoiceOrbActivity.class);
		}
		super.startActivity(intent);
	}
}
