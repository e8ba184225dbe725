/*
 * Lets the user write a text reply to an orb and posts it to the same endpoint that the voice
 * reply uses. onCreate takes the orb from the "orb_id" extra. The action-bar post item runs
 * doCheckDetails, which validates the trimmed text and checks the network before doSendReply sends
 * the POST. A successful post and the Back key both lead to the home screen.
 */
package com.cysalix.app.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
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

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ReplyTextOrbActivity extends ActionBarActivity {

    /**
     * textField, orbId, type and replyType are assigned only when the launching Intent carries
     * orb_id; doCheckDetails reads textField without a null check.
     */
    EditText textField;
    String orbId, type, replyType;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reply_text_orb);
        String fontPath = "fonts/HelveticaNeue_Lt.ttf";
        Typeface tf = Typeface.createFromAsset(getAssets(), fontPath);

        // textView1 and textField refer to the same reply_text view. The font is applied whether
        // or not the extra is present.
        EditText textView1 = (EditText) findViewById(R.id.reply_text);
        textView1.setTypeface(tf);
        ActionBar actionBar = getSupportActionBar();
        ColorDrawable cd = new ColorDrawable(Color.parseColor("#03A9F4"));
        actionBar.setBackgroundDrawable(cd);
        if (getIntent().hasExtra("orb_id")) {
            orbId = getIntent().getStringExtra("orb_id");

            type = "reply_orb";
            replyType = "text";
            textField = (EditText) findViewById(R.id.reply_text);
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_reply_text_orb, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        boolean handled;
        int id = item.getItemId();

        // Only the post item is handled here; every other item goes to the superclass.
        if (id == R.id.action_post) {
            doCheckDetails();
            handled = true;
        } else {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    //  check all the fields
    private void doCheckDetails() {
        // An earlier error is cleared first, so an entry that is now valid does not keep the old
        // message.
        textField.setError(null);
        String textOrb = textField.getText().toString().trim();
        View focusView = null;
        boolean cancel = false;
        // The text is trimmed before this check, so input made only of spaces or line breaks
        // counts as empty: "   " becomes "" and gets the error, while " hi " is sent as "hi".
        if (TextUtils.isEmpty(textOrb)) {
            textField.setError(getString(R.string.error_fields));
            focusView = textField;
            cancel = true;
        }
        if (cancel) {
            // There was an error; focus the field with the error.
            focusView.requestFocus();
        } else {

            // Without a network nothing is queued; a toast appears and the text stays in the
            // field.
            if (CommonUtils.isNetworkAvailable(getApplicationContext())) {
                doSendReply(textOrb);
            } else {
                Toast.makeText(getApplicationContext(),
                        "Network Unavailable!",
                        Toast.LENGTH_LONG).show();
            }
        }
    }

    //send reply orb
    private void doSendReply(final String textOrb) {
        // Unlike the voice screen, this dialog keeps the default cancelable setting, so Back can
        // dismiss it while the request still runs.
        final ProgressDialog pDialog = new ProgressDialog(
                ReplyTextOrbActivity.this);
        pDialog.setMessage("posting...");
        pDialog.show();
        StringRequest stringObjReq = new StringRequest(Request.Method.POST,
                "https://api.replyhub.example/orb/new",
                new Response.Listener<String>() {

                    @Override
                    public void onResponse(String response) {
                        pDialog.dismiss();
                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            String status = jsonObject
                                    .getString(CommonUtils.STATUS_RESPONSE);
                            // On success the home screen opens with no confirmation toast. Any
                            // other status shows the server's message and keeps the typed text for
                            // editing. Malformed JSON is only logged.
                            if (status.equals(CommonUtils.SUCCESS_RESPONSE)) {
                                startActivity(new Intent(
                                        ReplyTextOrbActivity.this,
                                        HomeScreenActivity.class));
                                finish();
                            } else {
                                // error
                                String msg = jsonObject.getString("message");
                                Toast.makeText(getBaseContext(), msg,
                                        Toast.LENGTH_LONG).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Errors and timeouts close the dialog and show one generic message; the entered
                // text stays in place.
                pDialog.dismiss();
                if (getApplicationContext() != null)
                    Toast.makeText(getApplicationContext(),
                            "Sorry something went wrong. Please update again.",
                            Toast.LENGTH_LONG).show();
                else
                    Toast.makeText(getApplicationContext(),
                            "Sorry something went wrong. Please update again.",
                            Toast.LENGTH_LONG).show();
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("source", "Android");
                params.put("type", type);
                params.put("reply_type", replyType);
                params.put("replied_orb", orbId);
                // This is the trimmed value that doCheckDetails checked, not the raw content of
                // the field.
                params.put("text", textOrb);

                return params;
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("cookie",
                        SessionManager
                                .getSessionID(getApplicationContext()));
                return headers;
            }

        };
        // Adding request to request queue
        stringObjReq.setRetryPolicy(new DefaultRetryPolicy(500000,
                -1,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // The policy above sets a 500,000 ms timeout, over eight minutes. A negative retry count
        // makes Volley stop after the first attempt.
        AppController.getInstance().addToRequestQueue(stringObjReq);

    }

    /**
     * Back goes to the home screen and finishes this one, dropping any typed text.
     */
    @Override
    public void onBackPressed() {
        startActivity(new Intent(ReplyTextOrbActivity.this,
                HomeScreenActivity.class));
        finish();

    }
}
