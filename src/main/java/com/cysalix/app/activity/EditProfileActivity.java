package com.cysalix.app.activity;

import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.cysalix.app.R;
import com.cysalix.app.model.api.OrbiApi;
import com.cysalix.app.model.api.RestApiManager;
import com.cysalix.app.utils.CommonUtils;
import com.cysalix.app.utils.SessionManager;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Edits the signed-in user's details. The fields come from GET /i/get_user (as MoreFragment
 * reads them); Save posts them to /settings/general under the same keys and, once the server
 * answers "success", stores them in the session and closes the screen.
 */
public class EditProfileActivity extends ActionBarActivity {

    private String TAG = getClass().getSimpleName();
    // KEYS[n] is shown and edited in fields[n].
    private static final String[] KEYS = {"first_name", "last_name", "phone", "dob", "gender", "location"};
    private EditText[] fields;
    private RestApiManager mApiManager = new RestApiManager();
    String authorisationHeader = " ";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_profile);
        fields = new EditText[]{(EditText) findViewById(R.id.first_name), (EditText) findViewById(R.id.last_name),
                (EditText) findViewById(R.id.phone), (EditText) findViewById(R.id.dob),
                (EditText) findViewById(R.id.gender), (EditText) findViewById(R.id.location)};
        authorisationHeader = SessionManager.getSessionID(getApplicationContext());

        OrbiApi orbiApi = mApiManager.getOrbiAPI(authorisationHeader);
        orbiApi.getUser(SessionManager.getUsername(getApplicationContext()), new Callback<String>() {
            @Override
            public void success(String s, Response response) {
                try {
                    JSONObject data = new JSONObject(s).getJSONObject("data");
                    for (int i = 0; i < KEYS.length; i++) {
                        fields[i].setText(data.isNull(KEYS[i]) ? "" : data.getString(KEYS[i]));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void failure(RetrofitError error) {
                Log.e(TAG, "ERROR USER" + error.getMessage());
            }
        });

        findViewById(R.id.btn_save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doSave();
            }
        });
    }

    private void doSave() {
        final Map<String, String> params = new HashMap<String, String>();
        for (int i = 0; i < KEYS.length; i++) {
            params.put(KEYS[i], fields[i].getText().toString().trim());
        }
        OrbiApi orbiApi = mApiManager.getOrbiAPI(authorisationHeader);
        orbiApi.updateGeneralSettings(params, new Callback<String>() {
            @Override
            public void success(String s, Response response) {
                try {
                    JSONObject obj = new JSONObject(s);
                    if (obj.getString(CommonUtils.STATUS_RESPONSE).equals(CommonUtils.SUCCESS_RESPONSE)) {
                        SessionManager.updateUserdetails(getApplicationContext(),
                                params.get("first_name") + " " + params.get("last_name"), params.get("phone"),
                                params.get("dob"), params.get("gender"), params.get("location"));
                        finish();
                    } else {
                        Toast.makeText(getApplicationContext(), obj.getString("message"), Toast.LENGTH_LONG).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void failure(RetrofitError error) {
                Toast.makeText(getApplicationContext(), "Couldn't complete action. Please try again!", Toast.LENGTH_LONG).show();
            }
        });
    }
}
