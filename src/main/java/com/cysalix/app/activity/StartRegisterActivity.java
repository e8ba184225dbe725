/*
 * Collects an email and a country for sign-up, then either completes a Twitter-based registration
 * on the server or checks whether the email is already taken before opening the full registration
 * screen. onCreate reads the one-shot registration mode and the stored Twitter credentials from
 * SessionManager, and the register button runs attemptLogin only while the network is available.
 * attemptLogin validates the inputs, keeps the email and country code in fields, and calls doLogin
 * when the mode is "twitter" or doValidateEmail otherwise. Both send Volley requests whose
 * callbacks save session data and open the next activity, while back and up navigation return to
 * TwitterLoginActivity.
 */
package com.cysalix.app.activity;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.NoConnectionError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.cysalix.app.R;
import com.cysalix.app.app.AppController;
import com.cysalix.app.utils.CommonUtils;
import com.cysalix.app.utils.SessionManager;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class StartRegisterActivity extends ActionBarActivity {

    /**
     * Rebuilt from the email field on each doValidateEmail call.
     */
    private String EMAIL_URL;
    private String registerMode;
    private AutoCompleteTextView email_;
    /**
     * emailString and code are written by attemptLogin before any request is sent and are read
     * later by the request parameters and callbacks; sessionId is filled from the response cookie
     * before the doLogin success callback stores it.
     */
    String serverMessage,countryName,emailString,token,user_id,secret,
            twitter_username,twitter_connect,sessionId,signup,code,username;
    String countryString = null;
    private  ImageButton registerButton,select_location;
    private Spinner location;
    HashMap<String,String> userDetails;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_start_registeration);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        ColorDrawable cd = new ColorDrawable(
                Color.parseColor("#03A9F4"));
        actionBar.setBackgroundDrawable(cd);
        String fontPath = "fonts/HelveticaNeue_Lt.ttf";
        Typeface tf = Typeface.createFromAsset(getAssets(), fontPath);
        registerButton=(ImageButton)findViewById(R.id.btn_register);
        email_=(AutoCompleteTextView)findViewById(R.id.email_);
        email_.setTypeface(tf);
        location=(Spinner)findViewById(R.id.spinner_location);
        // The mode is read once and then reset to an empty string, so a later launch takes the
        // email-check path unless something sets the mode again before it.
        registerMode= SessionManager.getRegistrationMode(getApplicationContext()).trim();
        SessionManager.createRegistrationMode(getApplicationContext(),"");
        // These Twitter credentials default to empty strings when nothing is stored, and doLogin
        // sends them unchanged as form parameters.
        token = SessionManager.getSharedPreference(getApplicationContext(), SessionManager.TOKEN, "");
        user_id = SessionManager.getSharedPreference(getApplicationContext(), SessionManager.USER_ID, "");
        secret = SessionManager.getSharedPreference(getApplicationContext(), SessionManager.SECRET, "");
        twitter_username = SessionManager.getSharedPreference(getApplicationContext(),SessionManager.TWITTER_USERNAME,"");
        registerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (CommonUtils.isNetworkAvailable(getApplicationContext())) {
                    attemptLogin();
                } else {
                    Toast.makeText(getApplicationContext(), "Network Unavailable!", Toast.LENGTH_SHORT).show();
                }
            }
        });

    }

    private void attemptLogin() {
        email_.setError(null);
        emailString = email_.getText().toString().trim();
        // Entries after the first placeholder are expected to have the form name-code, and the
        // part after the first dash becomes the country code, so an entry "A-B" yields code "B";
        // position 0 leaves code unchanged.
        countryString = location.getSelectedItem().toString();
        if(location.getSelectedItemPosition() != 0) {
           code = countryString.split("-")[1];
        }
        boolean cancel = false;
        View focusView = null;
        // The checks do not stop at the first failure: each later failure overwrites focusView, so
        // when the country is also unset the spinner receives focus even though the email error
        // stays on the field.
        if (TextUtils.isEmpty(emailString)) {
            email_.setError(getString(R.string.error_fields));
            focusView = email_;
            cancel = true;
        }
        if (!CommonUtils.isEmailValid(emailString)) {
            email_.setError(getString(R.string.error_invalid_email));
            focusView = email_;
            cancel = true;
        }
        if(location.getSelectedItemPosition() == 0){
            focusView = location;
            Toast.makeText(getApplicationContext(),"Please Select a Country",Toast.LENGTH_SHORT).show();
            cancel = true;
        }
        if (cancel) {
            focusView.requestFocus();
        } else {     if(registerMode!= null && registerMode.equals("twitter")){
                    doLogin();
                    }
                    else{
                    doValidateEmail(emailString);}
        }
    }
    /**
     * Posts the Twitter tokens, email and country code as form parameters, and on a success status
     * stores both the Twitter sign-up session and the returned user profile, marks Twitter as
     * connected, and replaces this screen with HomeScreenActivity.
     */
    private void doLogin() {
        StringRequest strReq = new StringRequest(Request.Method.POST,
                "https://api.service.example/auth/twitter", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    String status = jsonObject.getString(CommonUtils.STATUS_RESPONSE);
                    // Any missing key in the returned user object throws JSONException, which is
                    // caught below, so no session is saved and no navigation happens.
                    if (status.equals(CommonUtils.SUCCESS_RESPONSE)) {
                        JSONObject userObject = (JSONObject) jsonObject.get(CommonUtils.USER_OBJECT);
                        String fullname = userObject.getString(CommonUtils.FIRST_NAME) + " " + userObject.getString(CommonUtils.LAST_NAME);
                        String screenName = userObject.getString(CommonUtils.SCREEN_NAME);
                        String username = userObject.getString(CommonUtils.USERNAME);
                        String phoneno = userObject.getString(CommonUtils.PHONE_NO);
                        String email = userObject.getString(CommonUtils.EMAIL);
                        String country = userObject.getString(CommonUtils.COUNTRY);
                        String location = userObject.getString(CommonUtils.LOCATION);
                        String dob = userObject.getString(CommonUtils.DOB);
                        String id = userObject.getString(CommonUtils.ID);
                        String gender = userObject.getString(CommonUtils.GENDER);
                        String profile_pic = userObject.getString(CommonUtils.PROFILE_PIC_NORMAL);
                        String profile_banner = userObject.getString(CommonUtils.PROFILE_BANNER);
                        // sessionId here is the cookie captured in parseNetworkResponse, which
                        // Volley runs before delivering the response to this listener.
                        SessionManager.createTwitterSignUpSession(getApplicationContext(), twitter_username, token, secret, user_id, emailString, code,sessionId);
                        SessionManager.createUserRegister(getApplicationContext(), id, username, screenName, fullname, dob, email, phoneno, country, location, gender, sessionId, profile_pic, profile_banner);
                        SessionManager.setIsTwitterConnect(getApplicationContext(),true);
                        Intent intent = new Intent(getApplicationContext(), HomeScreenActivity.class);
                        startActivity(intent);
                        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
                        finish();
                    } else if (status.equals("error")) {
                        // serverMessage keeps the last server message, and the error listener shows
                        // it again.
                        serverMessage = jsonObject.getString("message");
                        Toast.makeText(getBaseContext(), serverMessage, Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();

                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Timeout, server and no-connection failures show the same network message; other
                // error types fall straight through to the message toast below.
                if (error instanceof TimeoutError) {
                    Toast.makeText(getApplicationContext(),
                            getResources().getString(R.string.toast_network), Toast.LENGTH_LONG).show();
                }
                 else if (error instanceof ServerError) {
                        Toast.makeText(getApplicationContext(),
                                getResources().getString(R.string.toast_network), Toast.LENGTH_LONG).show(); // 5xx - server error
                }

                 else if (error instanceof NoConnectionError) {
                            Toast.makeText(getApplicationContext(),
                                    getResources().getString(R.string.toast_network), Toast.LENGTH_LONG).show();
                        }
                if(getApplicationContext()!=null) {
                    Toast.makeText(getApplicationContext(), serverMessage, Toast.LENGTH_LONG).show();
                }
            }
        }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                // Any of these values can still be null, for example code when no country was ever
                // chosen, so the map passes through checkParams.
                Map<String, String> params = new HashMap<String, String>();
                params.put("twitter", "yes");
                params.put("oauth_token_secret", secret);
                params.put("user_id", user_id);
                params.put("oauth_token", token);
                params.put("screen_name", twitter_username);
                params.put("email", emailString);
                params.put("country", code);
                return checkParams(params);
            }

            // Replaces null values with empty strings so form encoding never receives a null; put
            // on an existing key changes only the value, so it does not disturb the running
            // iterator.
            private Map<String, String> checkParams(Map<String, String> map) {
                Iterator<Map.Entry<String, String>> it = map.entrySet().iterator();
                while (it.hasNext()) {
                    Map.Entry<String, String> pairs = it.next();
                    if (pairs.getValue() == null) {
                        map.put(pairs.getKey(), "");
                    }
                }
                return map;
            }

            // Runs on Volley's worker thread before the listener, saving the raw Set-Cookie header
            // as sessionId; the capitalized key is tried first and the lowercase one second,
            // because header key case depends on the HTTP stack.
            protected com.android.volley.Response<String> parseNetworkResponse(NetworkResponse response) {
                if (response.headers.get(CommonUtils.SET_COOKIE) != null) {
                    sessionId = response.headers.get(CommonUtils.SET_COOKIE);
                }
                else if (response.headers.get("set-cookie") != null) {
                    sessionId = response.headers.get("set-cookie");
                }
                return super.parseNetworkResponse(response);
            }
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<String, String>();
                // Sends the session id stored in SessionManager, not the one captured from this
                // request's response.
                headers.put(CommonUtils.COOKIE, SessionManager.getSessionID(getApplicationContext()));
                return headers;
            }
        };
        // A 10000 ms timeout with a maximum retry count of -1 means Volley makes no retry after
        // the first failed attempt.
        strReq.setRetryPolicy(new DefaultRetryPolicy(10000,-1,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        AppController.getInstance().addToRequestQueue(strReq, CommonUtils.LOGIN_NETWORK_TAG);
    }
    private void doValidateEmail(final String email){
        // The address uses the trimmed field text, URL-encoded so characters such as "@" and "+"
        // become %40 and %2B; the email argument itself is not read here.
        EMAIL_URL = "https://api.service.example/i/get_user?email="+Uri.encode(email_.getText().toString().trim());
        JsonObjectRequest jsonReq = new JsonObjectRequest(Request.Method.GET,EMAIL_URL, null, new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {
                try {
                    String status = response.getString(CommonUtils.STATUS_RESPONSE);
                    // A success status means a user with this email already exists, so the user
                    // stays on this screen; an error status means the email is free.
                    if(status.equals("success")){
                        Toast.makeText(getApplicationContext(),
                                getResources().getString(R.string.error_email_exist), Toast.LENGTH_LONG).show();
                    }
                    else if(status.equals(CommonUtils.ERROR_RESPONSE)){
                        // Saves the email and country code for RegisterActivity to read, then
                        // replaces this screen with it.
                        SessionManager.createUserStartRegister(getApplicationContext(),emailString,code);
                        Intent start = new Intent(StartRegisterActivity.this, RegisterActivity.class);
                        start.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        if ((start.getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) == 0) {
                            startActivity(start);
                            overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
                            finish();
                        }


                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                if(getApplicationContext()!=null) {
                    Toast.makeText(getApplicationContext(), "Check your Network! Please try again.", Toast.LENGTH_LONG).show();
                }
                else{
                    Toast.makeText(getApplicationContext(), "Network Unavailable! Please try again.", Toast.LENGTH_LONG).show();
                }
            }
        });
        // Same single-attempt, 10 second policy as the Twitter sign-up request.
        jsonReq.setRetryPolicy(new DefaultRetryPolicy(10000, -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(jsonReq,CommonUtils.PROFILE_NETWORK_TAG);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item){
        boolean result;
        // The action bar up arrow returns to TwitterLoginActivity with the reverse slide animation
        // instead of the default up behavior; other items go to the superclass.
        switch(item.getItemId()) {
            case android.R.id.home:
                startActivity(new Intent(StartRegisterActivity.this,TwitterLoginActivity.class));
                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
                finish();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }
    @Override
    public void onBackPressed() {
        startActivity(new Intent(StartRegisterActivity.this,TwitterLoginActivity.class));
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
        finish();
    }

    /**
     * Lets the email field offer the given addresses as it is typed into, each shown as a one-line
     * dropdown row.
     */
    private void addEmailsToAutoComplete(List<String> emailAddressCollection) {

        //Create adapter to tell the AutoCompleteTextView what to show in its dropdown list.
        ArrayAdapter<String> adapter =
                new ArrayAdapter<String>(StartRegisterActivity.this,
                        android.R.layout.simple_dropdown_item_1line, emailAddressCollection);
        email_.setAdapter(adapter);
    }
    @Override
    protected void onStop() {
        super.onStop();

        // Cancels queued requests carrying the register tag when the screen is no longer visible.
        AppController.getInstance().getRequestQueue().cancelAll(CommonUtils.REGISTER_NETWORK_TAG);

    }
}
