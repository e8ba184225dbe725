/*
 * Shows the onboarding pages and two ways in. The Twitter button needs a typed name: it signs in
 * through TwitterSignIn, stores that session and the "twitter" registration mode with
 * SessionManager, then moves on. The email button goes straight to GetStartedActivity. Both routes
 * go through next, which closes this screen so that Back does not return to it.
 */
package com.cysalix.app.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBarActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.cysalix.app.R;
import com.cysalix.app.adapter.OnboardingPagerAdapter;
import com.cysalix.app.utils.SessionManager;
import com.cysalix.stub.twitter.TwitterSignIn;

/**
 * The signed-out landing screen: the onboarding pages, the Twitter sign-in, which stores the
 * Twitter session and goes on to StartRegisterActivity for the email and country, and the way to
 * the email registration through GetStartedActivity.
 */
public class TwitterLoginActivity extends ActionBarActivity {

    private EditText twitterName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_twitter_login);
        ViewPager pager = (ViewPager) findViewById(R.id.pager);
        pager.setAdapter(new OnboardingPagerAdapter(getSupportFragmentManager()));
        twitterName = (EditText) findViewById(R.id.twitter_name);
        findViewById(R.id.btn_twitter).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Trimming first makes a name of only spaces count as empty: "  " becomes "",
                // which shows the error and stops before any sign-in.
                String name = twitterName.getText().toString().trim();
                if (TextUtils.isEmpty(name)) {
                    twitterName.setError(getString(R.string.error_fields));
                    return;
                }
                TwitterSignIn twitter = TwitterSignIn.signIn(name);
                // The session is stored before the next screen starts, because that screen reads
                // it from SessionManager and does not take it from the Intent.
                SessionManager.createTwitterLoginSession(getApplicationContext(), twitter.screenName,
                        twitter.token, twitter.secret, twitter.userId);
                // StartRegisterActivity reads the mode once and posts the session to /auth/twitter.
                SessionManager.createRegistrationMode(getApplicationContext(), "twitter");
                next(StartRegisterActivity.class);
            }
        });
        findViewById(R.id.btn_email).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                next(GetStartedActivity.class);
            }
        });
    }

    /**
     * overridePendingTransition must come right after startActivity to apply to that launch.
     * finish removes this screen from the back stack.
     */
    private void next(Class<?> screen) {
        startActivity(new Intent(this, screen));
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
        finish();
    }
}
