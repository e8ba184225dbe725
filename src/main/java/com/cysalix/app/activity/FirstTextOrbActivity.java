package com.cysalix.app.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.util.Base64;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.cysalix.app.R;
import com.cysalix.app.app.AppController;
import com.cysalix.app.utils.CommonUtils;
import com.cysalix.app.utils.SessionManager;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The first orb's last step: takes the text for the recording in "voice" and posts them, of the
 * kind in "orb_id", as EditVoiceOrbActivity posts a voice orb; then opens the home screen.
 */
public class FirstTextOrbActivity extends ActionBarActivity {

    private EditText textField;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_first_text_orb);
        textField = (EditText) findViewById(R.id.text_orb);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_reply_text_orb, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_post) {
            doPostOrb();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void doPostOrb() {
        // As on EditVoiceOrbActivity, an empty text is sent as a single space.
        String text = textField.getText().toString().trim();
        final String caption = text.isEmpty() ? " " : text;
        final String encodedVoice;
        try {
            encodedVoice = Base64.encodeToString(FileUtils.readFileToByteArray(
                    new File(getIntent().getStringExtra("voice"))), Base64.DEFAULT);
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }
        if (!CommonUtils.isNetworkAvailable(getApplicationContext())) {
            Toast.makeText(getApplicationContext(), "Network Unavailable!", Toast.LENGTH_LONG).show();
            return;
        }
        StringRequest request = new StringRequest(Request.Method.POST, "https://api.voiceposts.example/orb/new",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            if (jsonObject.getString(CommonUtils.STATUS_RESPONSE).equals(CommonUtils.SUCCESS_RESPONSE)) {
                                Toast.makeText(getApplicationContext(), "Orb Post Successful!", Toast.LENGTH_LONG).show();
                                startActivity(new Intent(FirstTextOrbActivity.this, HomeScreenActivity.class));
                                overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
                                finish();
                            } else {
                                Toast.makeText(getBaseContext(), jsonObject.getString("message"), Toast.LENGTH_LONG).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Toast.makeText(getApplicationContext(), "Something went wrong while posting", Toast.LENGTH_LONG).show();
                    }
                }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("cookie", SessionManager.getSessionID(getApplicationContext()));
                return headers;
            }

            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();
                params.put("source", "Android");
                params.put("type", getIntent().getStringExtra("orb_id"));
                params.put("text", caption);
                params.put("voice_orb", encodedVoice);
                return params;
            }
        };
        request.setRetryPolicy(new DefaultRetryPolicy(10000, -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        AppController.getInstance().addToRequestQueue(request, CommonUtils.POST_ORB_NETWORK_TAG);
    }
}
