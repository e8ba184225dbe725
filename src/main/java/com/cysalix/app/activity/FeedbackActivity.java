/*
 * Shows a screen for typing feedback, with @-mention suggestions drawn from a comma-separated
 * followers list kept in shared preferences, and posts the text with Volley. The post action in
 * the options menu calls doCheckDetails, which checks that the trimmed text is not empty and that
 * a network is available before calling doSendFeedback. doSendFeedback sends the text as form
 * field "text" with the session ID as the cookie header. On a success status it opens
 * HomeScreenActivity and finishes; otherwise it shows the server's message.
 */
package com.cysalix.app.activity;

import android.app.ProgressDialog;
import android.app.TaskStackBuilder;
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

public class FeedbackActivity extends ActionBarActivity {

	private ArrayAdapter<String> adapter;
	String type;
	MultiAutoCompleteTextView textField;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_ask);

		String fontPath = "fonts/FreigSanProMed.otf";
		Typeface tf = Typeface.createFromAsset(getAssets(), fontPath);

		// Looks up the same ask_text view that textField later casts to MultiAutoCompleteTextView.
		EditText textView1 = (EditText) findViewById(R.id.ask_text);
		textView1.setTypeface(tf);
		
		ImageView profilePic = (ImageView) findViewById(R.id.profilePicAsk);
		
		
		// The stored USER_PIC value is used as the load path for the profile picture below; until
		// the More tab stores it, the picture the sign-in stored stands in.
		String profilePicUrl=SessionManager.getSharedPreference(
				getApplicationContext(), "USER_PIC", SessionManager.getProfilePicNormal(getApplicationContext()));

		android.support.v7.app.ActionBar actionBar = getSupportActionBar();
		ColorDrawable cd = new ColorDrawable(Color.parseColor("#03A9F4"));
		actionBar.setBackgroundDrawable(cd);

		String followersList = SessionManager.getSharedPreference(
				getApplicationContext(), SessionManager.FOLLOWERSLIST, "");
		// An empty stored list splits into a single empty entry, so the adapter then offers one
		// blank suggestion.
		String[] followers = followersList.split(",");

		adapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_list_item_1, followers);
		
		type="ask_orb";
		textField = (MultiAutoCompleteTextView) findViewById(R.id.ask_text);
		textField.setTypeface(tf);
		textField.setAdapter(adapter);

		// Suggestions appear only once the current token has at least two characters.
		textField.setThreshold(2);


		Picasso.with(getApplicationContext()).load(profilePicUrl).resize(100, 100).centerCrop()
		.transform(new RoundedTransformation(100, 4))
		.into(profilePic);


		// Tokens are the runs of text after an '@', so suggestions apply to mentions and not to
		// every word.
		textField.setTokenizer(new MultiAutoCompleteTextView.Tokenizer() {

			@Override
			public int findTokenStart(CharSequence text, int cursor) {
				// Scans back from the cursor to the character just after the nearest '@'. For "hi
				// @jo" with the cursor at 6, the scan stops at 4 because charAt(3) is '@', so "jo"
				// is the token that gets replaced.
				int i = cursor;

				while (i > 0 && text.charAt(i - 1) != '@') {
					i--;
				}
				// Check if token really started with @, else we don't have a valid token
				if (i < 1 || text.charAt(i - 1) != '@') {
					// Returning the cursor gives an empty token, which is below the threshold, so
					// no suggestions show when there is no '@'.
					return cursor;
				}

				return i;
			}

			@Override
			public int findTokenEnd(CharSequence text, int cursor) {
				// A token ends at the first space at or after the cursor, or at the end of the
				// text.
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

			@Override
			public CharSequence terminateToken(CharSequence text) {
				// Trims trailing spaces, then appends one space so typing continues as a new word.
				// Spanned input keeps its spans by copying them onto the new SpannableString.
				int i = text.length();

				while (i > 0 && text.charAt(i - 1) == ' ') {
					i--;
				}

				if (i > 0 && text.charAt(i - 1) == ' ') {
					return text;
				} else {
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
	}



	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_reply_text_orb, menu);
		return true;
	}


	private void doCheckDetails() {

		// Clears any earlier error so a valid retry is not still marked.
		textField.setError(null);


		String textOrb = textField.getText().toString().trim();


		boolean cancel = false;
		// focusView is set only when cancel is true, so requestFocus never runs on null.
		View focusView = null;


		// Check that the feedback text is not empty
		if (TextUtils.isEmpty(textOrb)) {
			textField.setError(getString(R.string.error_fields));
			focusView = textField;
			cancel = true;
		}



		if (cancel) {
			focusView.requestFocus();
		} else {

			if (CommonUtils.isNetworkAvailable(this.getApplicationContext()))
				doSendFeedback(textOrb);
			else
				Toast.makeText(getApplicationContext(),
						"No Network Connectivity", Toast.LENGTH_SHORT).show();

		}
	}

	private void doSendFeedback(final String textOrb) {

		// Both listeners dismiss this dialog first, so it closes whatever the outcome, including a
		// JSON parse failure.
		final ProgressDialog pDialog = new ProgressDialog(this);
		pDialog.setMessage("posting...");
		pDialog.show();

		StringRequest stringObjReq = new StringRequest(com.android.volley.Request.Method.POST, "https://api.sample-host.example/i/send_feedback",
				new Response.Listener<String>() {

			@Override
			public void onResponse(String response) {
				pDialog.dismiss();
				
				try {
					JSONObject jsonObject = new JSONObject(response);
					// getString throws JSONException if the key is missing; the catch only logs
					// it, and the user gets no message.
					String status = jsonObject.getString(CommonUtils.STATUS_RESPONSE);

					if (status.equals(CommonUtils.SUCCESS_RESPONSE)) {


						Intent i = new Intent(FeedbackActivity.this, HomeScreenActivity.class);
						startActivity(i);
						finish();
					}
					else {

						// A non-success reply is expected to carry a "message" field; if it is
						// absent, the JSONException is only logged.
						String msg = jsonObject.getString("message");
						Toast.makeText(getBaseContext(), msg, Toast.LENGTH_LONG).show();
					}

				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

		}, new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				pDialog.dismiss();
				if(getApplicationContext() != null)
					Toast.makeText(getApplicationContext(), "Couldn't complete action. Please try again!", Toast.LENGTH_LONG).show();
				else
					Toast.makeText(getApplicationContext(), "Couldn't complete action. Please try again!", Toast.LENGTH_LONG).show();
			}
		}) {

			@Override 
			protected Map<String, String> getParams() {
				Map<String, String> params = new HashMap<String, String>();
				params.put("text", textOrb);
				return params;
			}

			@Override
			public Map<String, String> getHeaders() throws AuthFailureError {

				HashMap<String, String> headers = new HashMap<String, String>();
				// Sends the stored session ID as the cookie so the server can link the feedback to
				// the logged-in user.
				headers.put("cookie",SessionManager.getSessionID(getApplicationContext()));
				return headers;
			}

		};

		// Sets a 10-second initial timeout for the request.
		stringObjReq.setRetryPolicy(new DefaultRetryPolicy(10000, -1, 1.0f));
		// Adding request to request queue
		AppController.getInstance().addToRequestQueue(stringObjReq);

	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// Handled items return true; other items fall through to the superclass result.
		boolean return_value = true;

		// Handle item selection
		switch (item.getItemId()) {

		case android.R.id.home:

			Intent upIntent = NavUtils.getParentActivityIntent(this);
			// When this screen was opened from outside the app's task, a new back stack is built
			// from the parent chain instead of navigating within the current one.
			if (NavUtils.shouldUpRecreateTask(this, upIntent)) {
				// This activity is NOT part of this app's task, so create a new task
				// when navigating up, with a synthesized back stack.
				TaskStackBuilder.create(this)
				// Add all of this activity's parents to the back stack
				.addNextIntentWithParentStack(upIntent)
				// Navigate up to the closest parent
				.startActivities();
			} else {
				// This activity is part of this app's task, so simply
				// navigate up to the logical parent activity.
				NavUtils.navigateUpTo(this, upIntent);
				overridePendingTransition(R.anim.slide_in_right,R.anim.slide_out_right);
			}


			break;
		case R.id.action_post:
			// Posting goes through validation first, never straight to doSendFeedback.
			doCheckDetails();
			break;

		default:
			return_value = super.onOptionsItemSelected(item);
		}

		return return_value;
	}


}
