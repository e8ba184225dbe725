package com.cysalix.app.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.cysalix.app.R;
import com.cysalix.app.adapter.SettingsListAdapter;
import com.cysalix.app.utils.SessionManager;

/**
 * Settings: the two actions no other screen offers, sending feedback and logging out.
 */
public class SettingsActivity extends ActionBarActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ListView listView = new ListView(this);
        setContentView(listView);

        // Parallel arrays: row n shows labels[n] with image_id[n].
        String[] labels = {getString(R.string.settings_feedback), getString(R.string.settings_logout)};
        Integer[] image_id = {R.mipmap.ic_action_send, R.mipmap.logout};
        listView.setAdapter(new SettingsListAdapter(this, image_id, labels));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> a, View v, int i, long l) {
                if (i == 0) {
                    startActivity(new Intent(SettingsActivity.this, FeedbackActivity.class));
                } else {
                    // Wipes the session and restarts the app at HomeScreenActivity.
                    SessionManager.clearSharedPreference(SettingsActivity.this);
                }
            }
        });
    }
}
