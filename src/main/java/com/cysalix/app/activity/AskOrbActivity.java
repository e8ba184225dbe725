/*
 * Composes a text ask and posts it. onCreate loads the user's picture, colors the action bar and
 * sets up the text field to suggest follower names from a comma-separated preference whenever the
 * user types after an "@". If the "username" extra is non-empty, the field starts with that
 * mention. The post menu item runs doCheckDetails, which rejects blank text and the offline state
 * before doAsk sends the POST with type "ask_orb"; success opens HomeScreenActivity. Both the home
 * button and back navigate up to the declared parent activity, and back first asks for
 * confirmation.
 */
package com.cysalix.app.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.TaskStackBuilder;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.MultiAutoCompleteTextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.cysalix.app.R;
import com.cysalix.app.app.AppController;
import com.cysalix.app.ui.RoundedTransformation;
import com.cysalix.app.utils.CommonUtils;
import com.cysalix.app.utils.SessionManager;
import com.squareup.picasso.Picasso;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AskOrbActivity extends ActionBarActivity {

    /**
     * Follower names for the autocomplete drop-down, built once in onCreate from FOLLOWERSLIST.
     */
    private ArrayAdapter<String> adapter;
    MultiAutoCompleteTextView textField;
    String type;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ask);

        String fontPath = "fonts/FreigSanProMed.otf";
        // createFromAsset throws if the font asset is missing from the APK.
        Typeface tf = Typeface.createFromAsset(getAssets(), fontPath);

        EditText askText = (EditText) findViewById(R.id.ask_text);
        askText.setTypeface(tf);

        ImageView profilePic = (ImageView) findViewById(R.id.profilePicAsk);
        // Until the More tab stores USER_PIC, the picture the sign-in stored stands in.
        String profilePicUrl = SessionManager.getSharedPreference(getApplicationContext(), "USER_PIC",
                SessionManager.getProfilePicNormal(getApplicationContext()));

        ActionBar actionBar = getSupportActionBar();
        ColorDrawable cd = new ColorDrawable(Color.parseColor("#03A9F4"));
        actionBar.setBackgroundDrawable(cd);

        String followersList = SessionManager.getSharedPreference(getApplicationContext(), SessionManager.FOLLOWERSLIST, "");
        // Splits on commas: "ann,bob" gives two suggestions, trailing empty entries are dropped,
        // and an empty preference gives a single empty entry.
        String[] followers = followersList.split(",");

        adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, followers);

        type = "ask_orb";

        // Same view as askText above; here it also gets the follower adapter and the @-tokenizer.
        textField = (MultiAutoCompleteTextView) findViewById(R.id.ask_text);
        textField.setTypeface(tf);
        textField.setAdapter(adapter);
        // Suggestions appear once the current token has two characters, e.g. after "@an" but not
        // after "@a".
        textField.setThreshold(2);


        // Picasso loads the URL in the background, resizes the image to 100x100, center-crops it
        // and applies RoundedTransformation before setting it.
        Picasso.with(getApplicationContext())
                .load(profilePicUrl)
                .resize(100, 100)
                .centerCrop()
                .transform(new RoundedTransformation(100, 4))
                .into(profilePic);


        textField.setTokenizer(new MultiAutoCompleteTextView.Tokenizer() {

            // Scans back from the cursor to the nearest "@" and returns the index just after it.
            // Spaces do not stop the scan, so with "@ann hi" and the cursor at the end the token
            // is "ann hi". With no "@" before the cursor it returns the cursor itself, giving an
            // empty token and no suggestions.
            public int findTokenStart(CharSequence text, int cursor) {

                int i = cursor;

                while (i > 0 && text.charAt(i - 1) != '@') {
                    i--;
                }
                //Check if token really started with @, else we don't have a valid token
                if (i < 1 || text.charAt(i - 1) != '@') {
                    return cursor;
                }

                return i;
            }

            // The token ends at the first space at or after the cursor, or else at the end of the
            // text: in "@an x" with the cursor at 3 it returns 3.
            public int findTokenEnd(CharSequence text, int cursor) {

                int i = cursor;
                int len = text.length();

                while (i < len) {
                    if (text.charAt(i) == ' ') {
                        return i;
                    } else {
                        i++;
                    }
                }

                return len;
            }

            // Receives the chosen suggestion and returns it with one space appended, so the cursor
            // lands past the name.
            public CharSequence terminateToken(CharSequence text) {

                int i = text.length();

                while (i > 0 && text.charAt(i - 1) == ' ') {
                    i--;
                }

                if (i > 0 && text.charAt(i - 1) == ' ') {
                    return text;
                } else {
                    // For styled text the spans are copied onto the longer SpannableString so the
                    // styling is kept.
                    if (text instanceof Spanned) {
                        SpannableString sp = new SpannableString(text + " ");
                        TextUtils.copySpansFrom((Spanned) text, 0, text.length(),
                                Object.class, sp, 0);
                        return sp;
                    } else {
                        return text + " ";

                    }
                }
            }

        });

        // The "username" extra is required: if it is missing, getString returns null and equals
        // throws. An empty value leaves the field blank. Otherwise the field starts as "@name "
        // with the cursor at the end, so typing continues after the mention.
        Bundle bundle = getIntent().getExtras();

        if (bundle.getString("username").equals("")) {
            textField.setText("");

        } else {

            String user = (String) bundle.get("username");
            textField.setText("@" + user + " ");
            textField.setSelection(textField.getText().length());
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_reply_text_orb, menu);
        return true;
    }

    private void doCheckDetails() {
        textField.setError(null);
        // The text is trimmed first, so text of only spaces counts as empty and gets the field
        // error.
        String textOrb = textField.getText().toString().trim();

        boolean cancel = false;
        View focusView = null;

        if (TextUtils.isEmpty(textOrb)) {
            textField.setError(getString(R.string.error_fields));
            focusView = textField;
            cancel = true;
        }

        if (cancel) {
            focusView.requestFocus();
        } else {

            // The network is checked only after the text passes; when offline a toast is shown and
            // nothing is sent.
            if (CommonUtils.isNetworkAvailable(getApplicationContext())) {
                doAsk(textOrb);
            } else {
                Toast.makeText(getApplicationContext(), "No Network Connectivity", Toast.LENGTH_SHORT).show();
            }
        }
    }

    private void doAsk(final String textOrb) {
        final ProgressDialog pDialog = new ProgressDialog(this);
        pDialog.setMessage("posting...");
        pDialog.show();
        StringRequest stringObjReq = new StringRequest(Request.Method.POST, "https://api.voice-posts.example/orb/new",
                new Response.Listener<String>() {

                    @Override
                    public void onResponse(String response) {

                        pDialog.hide();

                        try {
                            JSONObject jsonObject = new JSONObject(response);

                            // A status other than the success value shows the server's "message";
                            // JSON errors are only logged.
                            String status = jsonObject.getString(CommonUtils.STATUS_RESPONSE);

                            if (status.equals(CommonUtils.SUCCESS_RESPONSE)) {

                                startActivity(new Intent(AskOrbActivity.this, HomeScreenActivity.class));
                                AskOrbActivity.this.finish();

                            } else {
                                String msg = jsonObject.getString("message");
                                Toast.makeText(AskOrbActivity.this.getBaseContext(),msg,Toast.LENGTH_LONG).show();

                            }

                        } catch (JSONException e) {
                            e.printStackTrace(); }

                    }

                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                pDialog.dismiss();
                if (getApplicationContext() != null) {

                    Toast.makeText(getApplicationContext(), "Couldn't complete action. Please try again!", Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(getApplicationContext(), "Couldn't complete action. Please try again!", Toast.LENGTH_LONG).show();
                }
            }
        }

        ) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("source", "Android");
                // The type is the literal "ask_orb", and the ask text is sent as typed after
                // trimming.
                params.put("type", "ask_orb");
                params.put("ask_text", textOrb);

                return params;
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<String, String>();
                // The session cookie from SessionManager authenticates the request.
                headers.put("cookie", SessionManager.getSessionID(AskOrbActivity.this.getApplicationContext()));
                return headers;
            }
        };
        // 10-second timeout with a negative retry count, so Volley does not retry and the first
        // failure reaches the error listener.
        stringObjReq.setRetryPolicy(new DefaultRetryPolicy(10000, -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        AppController.getInstance().addToRequestQueue(stringObjReq);

    }

    /**
     * Asks for confirmation before leaving.
     */
    @Override
    public void onBackPressed() {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        AlertDialog alertDialog = builder.create();
        alertDialog.setMessage("Are you sure you want to Close?");

        alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "Yes", new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int whichButton) {

                // getParentActivityIntent uses the parent declared for this activity in the
                // manifest. If that parent is not in the current task, a fresh back stack is
                // built; otherwise the existing parent is brought back. This screen finishes in
                // both cases.
                Intent upIntent = NavUtils.getParentActivityIntent(AskOrbActivity.this);
                if (NavUtils.shouldUpRecreateTask(AskOrbActivity.this, upIntent)) {
                    TaskStackBuilder.create(AskOrbActivity.this)
                            .addNextIntentWithParentStack(upIntent)
                            .startActivities();
                } else {
                    NavUtils.navigateUpTo(AskOrbActivity.this, upIntent);
                    AskOrbActivity.this.overridePendingTransition(R.anim.abc_fade_out, R.anim.abc_fade_in);

                }

                AskOrbActivity.this.finish();


            }
        });

        alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "No", new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int whichButton) {
                // No only closes the dialog, and the draft stays in the field.
                return;

            }
        });

        alertDialog.show();


    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // The home button runs the same up navigation as back's Yes, but with no
                // confirmation and with a slide animation.
                Intent upIntent = NavUtils.getParentActivityIntent(this);
                if (NavUtils.shouldUpRecreateTask(this, upIntent)) {
                    TaskStackBuilder.create(this)
                            .addNextIntentWithParentStack(upIntent)
                            .startActivities();
                } else {
                    NavUtils.navigateUpTo(this, upIntent);
                    this.overridePendingTransition(R.anim.slide_in_right,R.anim.slide_out_right);

                }

                return true;
            case R.id.action_post:
                // The post item validates the text and, if it passes, sends the ask.
                doCheckDetails();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
