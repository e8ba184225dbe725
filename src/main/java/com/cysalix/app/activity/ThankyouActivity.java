package com.cysalix.app.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.cysalix.app.R;

/**
 * The thank-you screen TimeLineFragment.parseJsonFeed opens in place of the home when the home
 * timeline comes back empty; nothing calls that method, so no path reaches it yet. It thanks the
 * user and leads back home.
 */
public class ThankyouActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_thankyou);
        findViewById(R.id.btn_continue).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(ThankyouActivity.this, HomeScreenActivity.class));
                finish();
            }
        });
    }
}
