package com.cysalix.app.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBarActivity;

import com.cysalix.app.fragment.SearchOrbsResultFragment;

/**
 * The orbs holding the tag in the "hash_tag" extra (given without its "#"), listed by
 * SearchOrbsResultFragment. Its "query" is "#tag", which /search reads as that tag only.
 */
public class HashTagActivity extends ActionBarActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String hashTag = "#" + getIntent().getStringExtra("hash_tag");
        setTitle(hashTag);
        if (savedInstanceState == null) {
            Bundle args = new Bundle();
            args.putString("query", hashTag);
            Fragment fragment = new SearchOrbsResultFragment();
            fragment.setArguments(args);
            getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commit();
        }
    }
}
