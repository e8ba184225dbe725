package com.cysalix.app.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBarActivity;

import com.cysalix.app.fragment.ProfileFragment;
import com.cysalix.app.fragment.UnauthProfileFragment;
import com.cysalix.app.utils.SessionManager;

/**
 * Profile of the user named by the "username" extra: the signed-in user's own profile
 * (ProfileFragment) or anyone else's (UnauthProfileFragment). Activity results are not
 * overridden here, so FragmentActivity hands ProfileFragment the results of its photo picker.
 */
public class ProfileActivity extends ActionBarActivity {

    private UnauthProfileFragment unauthProfileFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String username = getIntent().getStringExtra("username");
        Fragment fragment;
        if (username.equals(SessionManager.getUsername(this).trim())) {
            fragment = new ProfileFragment();
        } else {
            fragment = UnauthProfileFragment.newInstance(username);
            unauthProfileFragment = (UnauthProfileFragment) fragment;
        }
        getSupportFragmentManager().beginTransaction().replace(android.R.id.content, fragment).commit();
    }

    /**
     * The avatar popup is not focusable, so the back key arrives here. The fragment closes the
     * popup before the screen finishes, so the popup's window does not outlive the activity.
     */
    @Override
    public void onBackPressed() {
        if (unauthProfileFragment != null) {
            unauthProfileFragment.onBackPressed();
        }
        super.onBackPressed();
    }
}
