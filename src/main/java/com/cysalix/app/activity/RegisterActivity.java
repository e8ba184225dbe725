package com.cysalix.app.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.cysalix.app.R;
import com.cysalix.app.model.api.RestApiManager;
import com.cysalix.app.model.pojo.User;
import com.cysalix.app.utils.CommonUtils;
import com.cysalix.app.utils.SessionManager;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Header;
import retrofit.client.Response;

/**
 * Second registration step, after StartRegisterActivity found the email free: takes the rest of
 * the account, signs it up with the stored email and country code, saves the session and goes on
 * to the first orb.
 */
public class RegisterActivity extends ActionBarActivity {

    private EditText username, firstName, lastName, dob, phone;
    private RadioGroup gender;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);
        username = (EditText) findViewById(R.id.username);
        firstName = (EditText) findViewById(R.id.first_name);
        lastName = (EditText) findViewById(R.id.last_name);
        dob = (EditText) findViewById(R.id.dob);
        phone = (EditText) findViewById(R.id.phone);
        gender = (RadioGroup) findViewById(R.id.gender);
        findViewById(R.id.btn_register).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                attemptRegister();
            }
        });
    }

    private void attemptRegister() {
        for (EditText field : new EditText[]{username, firstName, lastName}) {
            if (TextUtils.isEmpty(field.getText().toString().trim())) {
                field.setError(getString(R.string.error_fields));
                field.requestFocus();
                return;
            }
        }
        if (!CommonUtils.isNetworkAvailable(getApplicationContext())) {
            Toast.makeText(getApplicationContext(), "Network Unavailable!", Toast.LENGTH_SHORT).show();
            return;
        }
        // The email and country code were stored by StartRegisterActivity.
        User user = new User();
        user.setEmail(SessionManager.getSharedPreference(getApplicationContext(), SessionManager.EMAIL, ""));
        user.setCountry(SessionManager.getSharedPreference(getApplicationContext(), SessionManager.CODE, ""));
        user.setUsername(username.getText().toString().trim());
        user.setFirstName(firstName.getText().toString().trim());
        user.setLastName(lastName.getText().toString().trim());
        user.setGender(gender.getCheckedRadioButtonId() == R.id.male ? "M"
                : gender.getCheckedRadioButtonId() == R.id.female ? "F" : "Not Specified");
        user.setDob(dob.getText().toString().trim());
        user.setPhone(phone.getText().toString().trim());
        new RestApiManager().getOrbiAPI(SessionManager.getSessionID(getApplicationContext()))
                .signUp(user, new Callback<String>() {
                    @Override
                    public void success(String s, Response response) {
                        try {
                            JSONObject object = new JSONObject(s);
                            if (!object.getString(CommonUtils.STATUS_RESPONSE).equals(CommonUtils.SUCCESS_RESPONSE)) {
                                Toast.makeText(getApplicationContext(), object.getString("message"), Toast.LENGTH_LONG).show();
                                return;
                            }
                            String sessionId = "";
                            for (Header header : response.getHeaders()) {
                                if (CommonUtils.SET_COOKIE.equalsIgnoreCase(header.getName())) {
                                    sessionId = header.getValue();
                                }
                            }
                            JSONObject u = object.getJSONObject(CommonUtils.USER_OBJECT);
                            SessionManager.createUserRegister(getApplicationContext(), u.getString(CommonUtils.ID),
                                    u.getString(CommonUtils.USERNAME), u.getString(CommonUtils.SCREEN_NAME),
                                    u.getString(CommonUtils.FIRST_NAME) + " " + u.getString(CommonUtils.LAST_NAME),
                                    u.getString(CommonUtils.DOB), u.getString(CommonUtils.EMAIL),
                                    u.getString(CommonUtils.PHONE_NO), u.getString(CommonUtils.COUNTRY),
                                    u.getString(CommonUtils.LOCATION), u.getString(CommonUtils.GENDER), sessionId,
                                    u.getString(CommonUtils.PROFILE_PIC_NORMAL), u.getString(CommonUtils.PROFILE_BANNER));
                            Intent intent = new Intent(RegisterActivity.this, FirstVoiceOrbActivity.class);
                            intent.putExtra("orb_id", CommonUtils.VOICE_ORB);
                            startActivity(intent);
                            overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
                            finish();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        Toast.makeText(getApplicationContext(), "Check your Network! Please try again.", Toast.LENGTH_LONG).show();
                    }
                });
    }
}
