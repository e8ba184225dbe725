package com.cysalix.app.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.cysalix.app.R;

/**
 * Opened after an orb is posted, with its slug in "voice_url" (and its video in "video_url",
 * which this screen does not use): share the orb's link, or go home.
 */
public class ShareOrbActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share_orb);
        final String slug = getIntent().getStringExtra("voice_url");

        findViewById(R.id.btn_share).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The same link form as the timeline's share.
                Intent sharedIntent = new Intent(Intent.ACTION_SEND);
                sharedIntent.setType("text/plain");
                sharedIntent.putExtra(Intent.EXTRA_TEXT, "www.audioposts.example/o/" + slug);
                startActivity(Intent.createChooser(sharedIntent, getResources().getString(R.string.share)));
            }
        });
        findViewById(R.id.btn_home).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(ShareOrbActivity.this, HomeScreenActivity.class));
                finish();
            }
        });
    }
}
