/*
 * Shows users near the device in a horizontally snapping pager, with a detail panel and a follow
 * button for whichever user is centred. onCreate reads a GPS fix and then either opens a
 * date-of-birth and gender popup or shows a progress dialog. Either way it reaches configViews,
 * which binds the views, builds the adapter over nearbyList and fetches the list. parsJSON refills
 * nearbyList from the server reply, and onCenterItemSnapped copies the centred entry into the
 * panel. The settings menu dialog picks a gender and refetches a filtered list through
 * updatedNearby. The session id in authorisationHeader, the shared list and the static date field
 * tie these steps together.
 */
package com.cysalix.app.activity;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.app.TaskStackBuilder;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.NavUtils;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextSwitcher;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.cysalix.app.R;
import com.cysalix.app.adapter.NearByViewPagerAdapter;
import com.cysalix.app.app.AppController;
import com.cysalix.app.model.api.OrbiApi;
import com.cysalix.app.model.api.RestApiManager;
import com.cysalix.app.model.pojo.TopUserItem;
import com.cysalix.app.service.GPSTracker;
import com.cysalix.app.ui.CircleTransform;
import com.cysalix.app.ui.RangeSeekBar;
import com.cysalix.app.utils.CommonUtils;
import com.cysalix.app.utils.SessionManager;
import com.cysalix.app.widget.RecyclerViewPager;
import com.squareup.picasso.Picasso;

import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Registers itself with the pager as its snap listener, so the pager's callbacks decide which user
 * the detail panel and follow button describe.
 */
public class NearbyActivity extends ActionBarActivity implements
		RecyclerViewPager.SnapRecyclerViewListener {
	private static final String TAG = NearbyActivity.class.getSimpleName();

	/**
	 * Passed to the adapter in configViews. parsJSON clears and refills this same list in place
	 * and then notifies the adapter, so the adapter is never rebuilt when new data arrives.
	 */
	private List<TopUserItem.Builder> nearbyList = new ArrayList<TopUserItem.Builder>();
	/**
	 * Replaced by a fresh manager each time configViews runs.
	 */
	private RestApiManager mApiManager = new RestApiManager();

	/**
	 * Shared by every settings dialog. On any change it sets each child checked only when its id
	 * matches the checked id, so at most one toggle stays on. Every child of the group must be a
	 * ToggleButton, or the cast throws.
	 */
	static final RadioGroup.OnCheckedChangeListener ToggleListener = new RadioGroup.OnCheckedChangeListener() {

		@Override
		public void onCheckedChanged(RadioGroup radioGroup,
				int checkedButtonId) {
			for (int i = 0; i < radioGroup.getChildCount(); i++) {
				ToggleButton view = (ToggleButton) radioGroup.getChildAt(i);
				view.setChecked(view.getId() == checkedButtonId);
			}
		}
	};

	/**
	 * Kept across openings of the settings dialog so the toggles reopen as they were left. Its
	 * starting value of false means the female toggle is shown checked the first time.
	 */
	private boolean isMale = false;
	/**
	 * item is the user last centred by onCenterItemSnapped, and the follow button reads it at
	 * click time. neabyItem is the builder being filled during parsJSON.
	 */
	TopUserItem.Builder item, neabyItem;
	/**
	 * Holds a single space until showFilterPopup, configViews or the settings dialog reads the
	 * session id into it. Every API call and the cookie header of the GPS request use whatever
	 * value it holds at that moment.
	 */
	String authorisationHeader = " ";
	String username_ = " ";
	/**
	 * Action words passed with the unfollow and follow API calls.
	 */
	String unfollow = "unfollow";
	String follow = "follow";

	private TextView mScore;
	private Drawable drawableFollow, drawableFollowing;
	ToggleButton maleToggle, femaleToggle;
	private Button btnFollow;
	/**
	 * Screen width in pixels, used by snapViewToCenter to work out how far to scroll a tapped
	 * card.
	 */
	private int mWidth;

	/**
	 * Stay 0.0 unless onCreate finds GPS available; sendGPSCoordinates sends whatever they hold.
	 */
	double latitude = 0.00;
	double longitude = 0.00;
	GPSTracker gps;
	TextView textView;
	TextView min_text, maxText;
	/**
	 * Created in both GPS branches except the info-popup path, where it stays null until parsJSON
	 * checks for that.
	 */
	ProgressDialog pDialog;
	String msg;
	TextSwitcher mSwitcher;

	private LinearLayout layout_item;
	private RecyclerViewPager mRecyclerViewPager;
	private NearByViewPagerAdapter mAdapter;
	private RelativeLayout progresspanel;

	private TextView distance, gender, age, distancetv, gendertv, scoretv,
			agetv;
	Typeface tf, tf_font, tf_bold;

	/**
	 * Result of calculateAge as whole years, months and days; only the years are read, for the
	 * minimum age check.
	 */
	static class Age {
		private int days;
		private int months;
		private int years;

		private Age() {

		}

		public Age(int days, int months, int years) {
			this.days = days;
			this.months = months;
			this.years = years;
		}

		public int getYears() {
			return years;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// configViews must run before any parse, because parsJSON notifies mAdapter, which only
		// configViews creates.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_nearby_main);

		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);

		ColorDrawable cd = new ColorDrawable(
				Color.parseColor("#03A9F4"));
		actionBar.setBackgroundDrawable(cd);

		username_ = SessionManager.getUsername(NearbyActivity.this);
		drawableFollow = getResources().getDrawable(R.mipmap.follow);
		drawableFollowing = getResources().getDrawable(R.mipmap.following);
		// canGetLocation decides the branch below. Only the branch where it is true reads
		// coordinates.
		gps = new GPSTracker(NearbyActivity.this);

		progresspanel = (RelativeLayout) findViewById(R.id.progresspanel);

		// Check if GPS enabled
		if (gps.canGetLocation()) {

			latitude = gps.getLatitude();
			longitude = gps.getLongitude();

			// The info popup appears only when the stored DOB is the literal text "null" and the
			// stored gender is empty. In that path configViews runs once the server answers the
			// update, or when the popup is cancelled.
			if (SessionManager.getSharedPreference(getApplicationContext(),
					SessionManager.DOB, "").equals("null")
					&& SessionManager.getSharedPreference(
							getApplicationContext(), SessionManager.GENDER, "")
							.equals("")) {
				// pop update date and gender info
				showFilterPopup();
			} else {
				// Cancelable, and dismissed by parsJSON once the first entry of a reply has been
				// parsed.
				pDialog = new ProgressDialog(this);
				pDialog.setMessage("Finding Interesting Users nearby...");
				pDialog.setIndeterminate(true);
				pDialog.setCancelable(true);
				pDialog.show();
				configViews();
			}

		} else {
			// here we ask to turn on gps
			gps.showSettingsAlert();
			// With GPS off, configViews is delayed by 6000 ms after the settings alert. latitude
			// and longitude are not read again in this path, so the coordinates sent stay 0.0.
			pDialog = new ProgressDialog(this);
			Handler handler = new Handler();
			handler.postDelayed(new Runnable() {
				public void run() {
					// The user may have left the screen in those six seconds.
					if (isFinishing()) {
						return;
					}
					pDialog.setMessage("Users nearby...");
					pDialog.setIndeterminate(true);
					pDialog.setCancelable(true);
					pDialog.show();
					configViews();
				}
			}, 6000);
		}
		// tf and tf_font load the same file; tf_bold uses the second one. sendGPSCoordinates is
		// queued right after, whichever branch ran above.
		String path_ = "fonts/FreigSanProSem.otf";
		String bold = "fonts/FreigSanProMed.otf";
		tf = Typeface.createFromAsset(this.getAssets(), path_);
		tf_font = Typeface.createFromAsset(this.getAssets(), path_);
		tf_bold = Typeface.createFromAsset(this.getAssets(), bold);

		// send gps coordinate once user visted screen
		sendGPSCoordinates();

	}

	/**
	 * Not closed by touches outside it, so it ends only through one of its two buttons, and both
	 * of them lead to configViews.
	 */
	private void showFilterPopup() {
		final Dialog dialog = new Dialog(NearbyActivity.this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setCanceledOnTouchOutside(false);
		dialog.setContentView(R.layout.update_info);

		// Read here because doSendInfoToServer may send its request before configViews has read
		// the session id.
		authorisationHeader = SessionManager
				.getSessionID(getApplicationContext());

		// sDate is static so DatePickerFragment.onDateSet can write the picked date into it; it
		// always points at the field of the most recently opened popup.
		sDate = (TextView) dialog.findViewById(R.id.selecteddate);
		sDate.setTypeface(tf);

		// The stored text "null" is shown as "Not Specified". That text does not parse as a date,
		// so UPDATE INFO refuses it until a date is picked.
		if (SessionManager.getSharedPreference(getApplicationContext(),
				SessionManager.DOB, "").equals("null")) {
			sDate.setText("Not Specified");
		} else {
			sDate.setText(SessionManager.getSharedPreference(
					getApplicationContext(), SessionManager.DOB, ""));
		}

		// The date text and its label both open the same picker.
		sDate.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				DialogFragment newFragment = new DatePickerFragment();
				newFragment.show(getFragmentManager(), "datePicker");

			}
		});

		doblabel = (TextView) dialog.findViewById(R.id.doblabel);
		doblabel.setTypeface(tf);
		doblabel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				DialogFragment newFragment = new DatePickerFragment();
				newFragment.show(getFragmentManager(), "datePicker");

			}
		});

		// Spinner positions map as 0 for unspecified, 1 for "M" and 2 for "F". The update click
		// below reads the same mapping back.
		genderSpinner = (Spinner) dialog.findViewById(R.id.spinner_gender);

		if (SessionManager.getSharedPreference(getApplicationContext(),
				SessionManager.GENDER, "").equals("F")) {
			genderSpinner.setSelection(2);
		} else if (SessionManager.getSharedPreference(getApplicationContext(),
				SessionManager.GENDER, "").equals("M")) {
			genderSpinner.setSelection(1);
		} else {
			genderSpinner.setSelection(0);
		}

		Button positive = (Button) dialog.findViewById(R.id.posbtn);
		positive.setTypeface(tf);
		positive.setText("UPDATE INFO");
		positive.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				if (CommonUtils.isNetworkAvailable(getApplicationContext())) {

					String birthdayString = sDate.getText().toString();
					String genderString = "";

					// Position 0 sends the text "Not Specified" instead of a gender code.
					if (genderSpinner.getSelectedItemPosition() == 1) {
						genderString = "M";
					} else if (genderSpinner.getSelectedItemPosition() == 2) {
						genderString = "F";

					} else {
						genderString = "Not Specified";
					}

					// Parsing accepts one-digit days and months and ignores trailing text. So the
					// value onDateSet writes, such as "9/10/2008 " with its trailing space,
					// parses; the string sent to the server keeps that space.
					SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy"); // 09/10/2008
					Date birthDate = null;
					try {
						birthDate = sdf.parse(birthdayString);
					} catch (ParseException e) {
						e.printStackTrace();
						// No date picked yet: the field still reads "Not Specified".
						Toast.makeText(getApplicationContext(),
								"Kindly select your date of birth",
								Toast.LENGTH_SHORT).show();
						return;
					}
					// The age is counted from the parsed date to the current time, so the check
					// depends on today's date.
					Age age = calculateAge(birthDate);

					// Rejects 13 full years or fewer, so a user needs at least 14. For example,
					// someone born 1/1/2010 is 13 on 1/6/2023 and is refused.
					if (age.getYears() <= 13) {
						Toast.makeText(getApplicationContext(),
								"Age is too young, Kindly update again",
								Toast.LENGTH_SHORT).show();
					} else {

						// The session is updated once the server accepts the info; configViews
						// loads the list whatever the server answers.
						doSendInfoToServer(birthdayString, genderString);
						dialog.dismiss();
					}

				} else {
					Toast.makeText(getApplicationContext(),
							"Sorry there is no internet connection",
							Toast.LENGTH_SHORT).show();
				}

			}
		});

		// Closes the popup without saving anything and still loads the unfiltered list.
		Button negative = (Button) dialog.findViewById(R.id.negbtn);
		negative.setTypeface(tf);
		negative.setText("CANCEL");
		negative.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				dialog.dismiss();
				configViews();
			}
		});
		dialog.show();
	}

	/**
	 * Finds and styles every panel view, then wires the pager to a new adapter over nearbyList. It
	 * ends by fetching the list, so the views must exist before any reply is parsed.
	 */
	public void configViews() {
		mWidth = getWindowManager().getDefaultDisplay().getWidth();

		mRecyclerViewPager = (RecyclerViewPager) findViewById(R.id.recycleView);
		layout_item = (LinearLayout) findViewById(R.id.layout_item);
		distance = (TextView) findViewById(R.id.planetMass);
		distance.setTypeface(tf);
		gender = (TextView) findViewById(R.id.planetDiameter);
		gender.setTypeface(tf_font);
		mScore = (TextView) findViewById(R.id.score);
		mScore.setTypeface(tf_font);
		age = (TextView) findViewById(R.id.age);
		age.setTypeface(tf);

		distancetv = (TextView) findViewById(R.id.distance);
		gendertv = (TextView) findViewById(R.id.gender);

		scoretv = (TextView) findViewById(R.id.scoretv);
		agetv = (TextView) findViewById(R.id.agetv);
		distancetv.setTypeface(tf_bold);
		gendertv.setTypeface(tf_bold);
		scoretv.setTypeface(tf_bold);
		agetv.setTypeface(tf_bold);

		btnFollow = (Button) findViewById(R.id.btn_follow);

		// set adapter to view
		mRecyclerViewPager.addSnapListener(this);

		authorisationHeader = SessionManager
				.getSessionID(getApplicationContext());

		mAdapter = new NearByViewPagerAdapter(nearbyList, mWidth) {
			@Override
			public void snapViewToCenter(View view) {
				// Scrolls by the distance between the card's centre and the screen's centre. With
				// mWidth 1080 and a card spanning 700 to 1000, that is 850 - 540 = 310 pixels to
				// the right.
				final int scrollPos = (view.getLeft() + view.getRight()) / 2
						- mWidth / 2;
				mRecyclerViewPager.setScrollType(RecyclerViewPager.SwipeType.TAP);
				mRecyclerViewPager.smoothScrollBy(scrollPos, 0);
			}
		};
		mRecyclerViewPager.setAdapter(mAdapter);
		mApiManager = new RestApiManager();

		// Without a network connection only a toast appears; the list stays empty and any progress
		// dialog stays up.
		checkConnectivity();
	}

	private void checkConnectivity() {
		if (!CommonUtils.isNetworkAvailable(getApplicationContext())) {
			Toast.makeText(getApplicationContext(),
					"Can't refresh Feed! Sorry there is no internet connection",
					Toast.LENGTH_SHORT).show();

		} else {
			manageNearby(authorisationHeader);

		}
	}

	/**
	 * Computes years, then months, then days. A month or day that falls before the birth month or
	 * day borrows one unit from the next larger field. Worked example: born 20/8/2000, today
	 * 10/3/2024 gives 23 years, 6 months and 19 days.
	 */
	private static Age calculateAge(Date birthDate) {
		Calendar birthDay = Calendar.getInstance();
		birthDay.setTimeInMillis(birthDate.getTime());
		long currentTime = System.currentTimeMillis();
		Calendar now = Calendar.getInstance();
		now.setTimeInMillis(currentTime);
		// Starts from the plain difference in calendar years and corrects it below when the
		// birthday has not yet come this year.
		int years = now.get(Calendar.YEAR) - birthDay.get(Calendar.YEAR);
		int currMonth = now.get(Calendar.MONTH) + 1;
		int birthMonth = birthDay.get(Calendar.MONTH) + 1;
		int months = currMonth - birthMonth;

		// month difference
		if (months < 0) {
			// Birth month still ahead this year, so one year is given back. Months wrap to 12 -
			// birthMonth + currMonth, which is 12 - 8 + 3 = 7 for the example, and drop to 6
			// because the 10th comes before the 20th.
			years--;
			months = 12 - birthMonth + currMonth;
			if (now.get(Calendar.DATE) < birthDay.get(Calendar.DATE))
				months--;
		} else if (months == 0 && now.get(Calendar.DATE) < birthDay
				.get(Calendar.DATE)) {
			// Same month but the birth day has not come yet, so the age is one year less plus 11
			// months; for example, born 20/3/2000 and today 10/3/2024 gives 23 years and 11
			// months.
			years--;
			months = 11;
		}

		// calculate date difference
		int days;
		if (now.get(Calendar.DATE) > birthDay.get(Calendar.DATE)) {
			days = now.get(Calendar.DATE) - birthDay.get(Calendar.DATE);
		} else if (now.get(Calendar.DATE) < birthDay.get(Calendar.DATE)) {
			// Borrows the length of the previous month. For the example, February 2024 has 29
			// days, so 29 - 20 + 10 = 19 days.
			int today = now.get(Calendar.DAY_OF_MONTH);
			now.add(Calendar.MONTH, -1);
			days = now.getActualMaximum(Calendar.DAY_OF_MONTH)
					- birthDay.get(Calendar.DAY_OF_MONTH) + today;
		} else {
			// Same day of the month means zero days; a months count of 12 is folded into one more
			// year.
			days = 0;
			if (months == 12) {
				years++;
				months = 0;
			}
		}
		return new Age(days, months, years);
	}

	/**
	 * Posts the two values as "dob" and "gender". Success stores them in the session before
	 * loading the list, and failure loads the list without storing them.
	 */
	private void doSendInfoToServer(String birthdayString, String genderString) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("dob", birthdayString);
		params.put("gender", genderString);

		OrbiApi orbiApi = mApiManager.getOrbiAPI(authorisationHeader);
		orbiApi.updateGeneralSettings(params, new Callback<String>() {
			@Override
			public void success(String s, Response response) {
				// update session here
				SessionManager.updateUserdetails(getApplicationContext(),
						birthdayString, genderString);
				configViews();
			}

			@Override
			public void failure(RetrofitError error) {
				Log.e(TAG, "ERROR NOTIFY" + error.getMessage());
				// The session keeps no info, so the popup asks again on the next visit.
				Toast.makeText(getApplicationContext(),
						"Info not updated, Kindly update again",
						Toast.LENGTH_SHORT).show();
				configViews();
			}
		});
	}

	/**
	 * The background task only builds the Volley request and hands it to the app's queue; Volley
	 * sends it on its own threads. Both listeners are empty, so a reply or an error has no effect
	 * here.
	 */
	public void sendGPSCoordinates() {

		new AsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... voids) {
				String msg = "";

				try {

					// The coordinates are appended as plain decimal text, so with GPS off the
					// query reads lat=0.0&long=0.0.
					String requrl = "https://api.nearby-service.example/i/update_gps_info?lat="
							+ String.valueOf(latitude) + "&long="
							+ String.valueOf(longitude);
					StringRequest req = new StringRequest(Request.Method.GET,
							requrl, new com.android.volley.Response.Listener<String>() {
								@Override
								public void onResponse(String response) {

								}
							}, new com.android.volley.Response.ErrorListener() {
								@Override
								public void onErrorResponse(VolleyError error) {

								}
							}) {
						@Override
						public Map<String, String> getHeaders()
								throws AuthFailureError {

							HashMap<String, String> headers = new HashMap<String, String>();

							// The session id goes out as the cookie header. Volley asks for
							// headers when it sends the request, so the field's value at that time
							// is used, not its value at creation.
							headers.put("cookie", authorisationHeader);
							return headers;
						}
					};

					AppController.getInstance().addToRequestQueue(req);
				} catch (Exception ex) {

					msg = "Error :" + ex.getMessage();
				}

				return msg;
			}

			@Override
			protected void onPostExecute(String msg) {
				super.onPostExecute(msg);
			}

		}.execute(null, null, null);
	}

	/**
	 * Fetches the unfiltered list. Failure is only logged, so any progress dialog or panel stays
	 * as it is.
	 */
	private void manageNearby(String authorisationHeader) {
		OrbiApi orbiApi = mApiManager.getOrbiAPI(authorisationHeader);
		orbiApi.getPeopleNearby(new Callback<String>() {
			@Override
			public void success(String s, Response response) {
				Log.d(TAG, "JSON_NEARBY--" + s);
				parsJSON(s);
			}

			@Override
			public void failure(RetrofitError error) {
				Log.e(TAG, "ERROR NEARBY" + error.getMessage());

			}
		});
	}

	/**
	 * Fetches the list for the given gender code, "M" or "F" from the settings dialog, and hides
	 * the progress panel before parsing.
	 */
	private void updatedNearby(String gender) {
		OrbiApi orbiApi = mApiManager.getOrbiAPI(authorisationHeader);
		orbiApi.getPeopleNearbyPref(gender, new Callback<String>() {
			@Override
			public void success(String s, Response response) {
				Log.d(TAG, "JSON_NEARBY--" + s);
				progresspanel.setVisibility(View.GONE);
				parsJSON(s);
			}

			@Override
			public void failure(RetrofitError error) {
				Log.e(TAG, "ERROR NEARBY" + error.getMessage());

			}
		});
	}

	/**
	 * Meters to kilometers; for example, 1500 m gives 1.5.
	 */
	static double calculateKilometers(double meters) {
		double kilometers = (meters * 0.001);
		return kilometers;
	}

	/**
	 * The old list is cleared and the pager notified before parsing. If the reply then fails to
	 * parse, the pager is left empty rather than showing old users.
	 */
	private void parsJSON(String json) {
		Log.d(TAG, "JSON_NOTIFY" + json);

		nearbyList.clear();
		mAdapter.notifyDataSetChanged();
		try {
			JSONObject obj = new JSONObject(json);
			JSONArray data;
			// A missing or non-array "data" key throws here and lands in the catch below, leaving
			// the list empty.
			data = obj.getJSONArray("data");

			if (obj.has("data")) {

				for (int i = 0; i < data.length(); i++) {

					neabyItem = new TopUserItem.Builder();
					JSONObject nearby_obj;
					nearby_obj = data.getJSONObject(i);
					// Each entry needs a "stats" object and every key read below. A missing key
					// throws and stops the loop, but entries added before it stay in the list.
					JSONObject stats = (JSONObject) nearby_obj.get("stats");

					neabyItem.setUsername(nearby_obj.getString("username"));
					neabyItem.setName(nearby_obj.getString("first_name") + " "
							+ nearby_obj.getString("last_name"));

					neabyItem.setScore(stats.getInt("user_score"));
					neabyItem.setDob(nearby_obj.getString("dob"));
					neabyItem.setProfilePic(nearby_obj
							.getString("profile_image_normal"));
					neabyItem.setDistance(nearby_obj.getDouble("distance"));

					neabyItem.setGender(nearby_obj.getString("gender"));
					neabyItem.setAge(nearby_obj.getString("age"));

					// Only the exact text "yes" counts as following; any other value means not
					// following.
					if (nearby_obj.getString("following").equals("yes")) {
						neabyItem.setFollowing(true);

					} else {
						neabyItem.setFollowing(false);
					}

					// The return value of build() is not kept; the list stores the builder itself,
					// whose fields such as following, distance and age onCenterItemSnapped reads.
					neabyItem.build();
					nearbyList.add(neabyItem);
					mAdapter.notifyDataSetChanged();

					// This runs for each entry, so after the loop the button shows the last parsed
					// user's state until a snap sets the centred user's.
					if (neabyItem.following) {
						btnFollow.setText(getResources().getString(
								R.string.following));
						btnFollow.setTextColor(getResources().getColor(
								R.color.app_white));
						// setBackground exists only from API 16 (Jelly Bean), so older devices use
						// setBackgroundDrawable.
						int sdk = android.os.Build.VERSION.SDK_INT;
						if (sdk < android.os.Build.VERSION_CODES.JELLY_BEAN) {
							btnFollow.setBackgroundDrawable(getResources()
									.getDrawable(
											R.drawable.bg_rounded_corner_blue));
						} else {
							btnFollow.setBackground(getResources().getDrawable(
									R.drawable.bg_rounded_corner_blue));
						}
					} else {
						btnFollow.setText(getResources()
								.getString(R.string.follow));
						btnFollow.setTextColor(getResources().getColor(
								R.color.app_blue));
						int sdk = android.os.Build.VERSION.SDK_INT;
						if (sdk < android.os.Build.VERSION_CODES.JELLY_BEAN) {
							btnFollow.setBackgroundDrawable(getResources()
									.getDrawable(
											R.drawable.bg_parent_rounded_corner));
						} else {
							btnFollow
									.setBackground(getResources()
											.getDrawable(
													R.drawable.bg_parent_rounded_corner));
						}
					}

					// Runs inside the loop, so with an empty "data" array the panel stays hidden
					// and neither the dialog nor the progress panel is closed.
					layout_item.setVisibility(View.VISIBLE);
					// no progress dialog exists when the info popup was shown first
					if (pDialog != null) {
						pDialog.dismiss();
					}
					progresspanel.setVisibility(View.GONE);
				}

			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	/**
	 * The follow button has already been flipped before this call. A failure does nothing, and a
	 * non-success status only shows the server's "message".
	 */
	public void unfollow(String username) {

		OrbiApi orbiApi = mApiManager.getOrbiAPI(authorisationHeader);
		orbiApi.unfollow(username, unfollow, new Callback<String>() {

			@Override
			public void success(String s, Response response) {
				try {
					JSONObject object = new JSONObject(s);
					String status = object.getString("status");
					// A successful reply shows the status text itself as the toast.
					if (status.equals("success")) {
						Toast.makeText(getApplicationContext(), status,
								Toast.LENGTH_LONG).show();
					} else {
						String msg = object.getString("message");
						Toast.makeText(getApplicationContext(), msg,
								Toast.LENGTH_LONG).show();

					}
				} catch (JSONException exp) {
					exp.printStackTrace();
				}

			}

			@Override
			public void failure(RetrofitError error) {

			}
		});
	}

	/**
	 * Mirror of unfollow with the follow action word; the same reply handling applies.
	 */
	public void follow(String username) {

		OrbiApi orbiApi = mApiManager.getOrbiAPI(authorisationHeader);
		orbiApi.follow(username, follow, new Callback<String>() {

			@Override
			public void success(String s, Response response) {
				try {
					JSONObject object = new JSONObject(s);
					String status = object.getString("status");
					if (status.equals("success")) {
						Toast.makeText(getApplicationContext(), status,
								Toast.LENGTH_LONG).show();
					} else {
						String msg = object.getString("message");
						Toast.makeText(getApplicationContext(), msg,
								Toast.LENGTH_LONG).show();

					}
				} catch (JSONException exp) {
					exp.printStackTrace();
				}

			}

			@Override
			public void failure(RetrofitError error) {

			}
		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_main, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle action bar item clicks here. The action bar will
		// automatically handle clicks on the Home/Up button, so long
		// as you specify a parent activity in AndroidManifest.xml.
		switch (item.getItemId()) {
			case android.R.id.home:
				// gps.turnGPSOff runs only in the branch that navigates up within the current
				// task.
				Intent upIntent = NavUtils
						.getParentActivityIntent(NearbyActivity.this);
				if (NavUtils.shouldUpRecreateTask(NearbyActivity.this, upIntent)) {
					// This activity is NOT part of this app's task, so create a
					// new task
					// when navigating up, with a synthesized back stack.
					TaskStackBuilder.create(NearbyActivity.this)
							.addNextIntentWithParentStack(upIntent)
							.startActivities();
				} else {
					// This activity is part of this app's task, so simply
					// navigate up to the logical parent activity.
					NavUtils.navigateUpTo(NearbyActivity.this, upIntent);
					gps.turnGPSOff();
					overridePendingTransition(R.anim.abc_fade_out,
							R.anim.abc_fade_in);
				}
				return true;
			// Opens the filter dialog. Only the gender choice affects the request; the distance
			// and age controls just update their labels.
			case R.id.action_settings:
				// open a dialog and allow user to specify search distance

				final Dialog dialog = new Dialog(NearbyActivity.this);
				dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				dialog.setContentView(R.layout.nearby_dialog);
				RadioGroup group = (RadioGroup) dialog
						.findViewById(R.id.toggleGroup);
				group.setOnCheckedChangeListener(ToggleListener);
				maleToggle = (ToggleButton) dialog
						.findViewById(R.id.timelinetoprivate);
				femaleToggle = (ToggleButton) dialog
						.findViewById(R.id.toggleButtonFemale);

				// Restores the toggles from isMale.
				if (isMale) {
					maleToggle.setChecked(true);
					femaleToggle.setChecked(false);
					isMale = true;
				} else {
					maleToggle.setChecked(false);
					femaleToggle.setChecked(true);
					isMale = false;
				}

				maleToggle.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// Asks the parent RadioGroup to check the clicked button, which
						// ToggleListener then applies to every toggle. The branch reads the
						// resulting state and keeps the other toggle, isMale and genderString in
						// step with it.
						onclickToggle(v);
						// Find whether it's now on or off.
						if (maleToggle.isChecked()) {
							femaleToggle.setChecked(false);
							isMale = true;
							genderString = "M";
						} else {
							isMale = false;
							femaleToggle.setChecked(true);
							genderString = "F";
						}
					}
				});

				femaleToggle.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// Same handling as the male toggle, with the roles swapped.
						onclickToggle(v);
						if (femaleToggle.isChecked()) {
							isMale = false;
							maleToggle.setChecked(false);
							genderString = "F";
						} else {
							maleToggle.setChecked(true);
							isMale = true;
							genderString = "M";
						}
					}
				});

				TextView showme = (TextView) dialog.findViewById(R.id.showme);
				showme.setTypeface(tf_font);
				TextView male = (TextView) dialog.findViewById(R.id.twitter);
				male.setTypeface(tf_bold);
				TextView female = (TextView) dialog.findViewById(R.id.twitte);
				female.setTypeface(tf_bold);

				TextView seachdistance = (TextView) dialog
						.findViewById(R.id.search_distance);
				seachdistance.setTypeface(tf_font);

				TextView age = (TextView) dialog.findViewById(R.id.age);
				age.setTypeface(tf_font);

				/**
				 * Just display the range values of SeekBar on status label and
				 * does not persist the selection
				 */
				SeekBar seekBar = (SeekBar) dialog
						.findViewById(R.id.seekBar_distance);
				// The bar runs from 0 to 300, and its position is shown as kilometers.
				seekBar.setMax(300);
				seekBar.setProgressDrawable(getResources().getDrawable(
						R.drawable.seekbar));

				textView = (TextView) dialog.findViewById(R.id.tv_distance);
				min_text = (TextView) dialog.findViewById(R.id.min_distance);
				maxText = (TextView) dialog.findViewById(R.id.max_distance);

				textView.setText(seekBar.getProgress() + "Km");
				textView.setTypeface(tf);

				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					int progress = 0;

					// Each change is shown right away as the number followed by "Km".
					@Override
					public void onProgressChanged(SeekBar seekBar,
							int progresValue, boolean fromUser) {
						progress = progresValue;
						textView.setText(progress + "Km");
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
						textView.setText(progress + "Km");
					}
				});

				authorisationHeader = SessionManager
						.getSessionID(getApplicationContext());

				RangeSeekBar rangeSeekBar = (RangeSeekBar) dialog
						.findViewById(R.id.rangeseekbar);
				// The age range starts at 13 to 80; the listener only writes the chosen ends into
				// the min and max labels.
				rangeSeekBar.setSelectedMaxValue(80);
				rangeSeekBar.setSelectedMinValue(13);
				// Set the range
				rangeSeekBar
						.setOnRangeSeekBarChangeListener(new RangeSeekBar.OnRangeSeekBarChangeListener<Integer>() {

							int max = 80;
							int min = 13;

							@Override
							public void onRangeSeekBarValuesChanged(
									RangeSeekBar<?> bar, Integer minValue,
									Integer maxValue) {
								max = maxValue;
								min = minValue;
								min_text.setText(minValue + "");
								maxText.setText(maxValue + "");

							}
						});

				Button positive = (Button) dialog.findViewById(R.id.posbtn);
				positive.setTypeface(tf);
				positive.setText("CHANGE SETTINGS");
				positive.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Closes the dialog first, then requests the filtered list and stores the
						// gender in the session. Offline, the dialog stays open behind the toast.
						if (CommonUtils
								.isNetworkAvailable(getApplicationContext())) {
							dialog.dismiss();
							// genderString follows the toggles: it starts as "F", the toggle shown
							// on first use, and each click sets it.
							// With GPS off the list is set up only after six seconds; until then
							// there is no list to filter.
							if (mAdapter != null) {
								updatedNearby(genderString);
							}
							// update session here
							SessionManager
									.updateUserdetails(getApplicationContext(),
											genderString);

						} else {
							Toast.makeText(getApplicationContext(),
									"Sorry there is no internet connection",
									Toast.LENGTH_SHORT).show();
						}

					}
				});

				Button negative = (Button) dialog.findViewById(R.id.negbtn);
				negative.setTypeface(tf);
				negative.setText("CANCEL");
				negative.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {

						dialog.dismiss();
					}
				});
				dialog.show();
				return true;

			default:
				return super.onOptionsItemSelected(item);
		}

	}

	/**
	 * Static so the static DatePickerFragment can reach them without a reference to the activity.
	 */
	private static TextView doblabel;
	private static TextView sDate;
	Spinner genderSpinner;
	/**
	 * Holds "M" or "F" from the settings toggles; the popup's update uses its own local copy
	 * instead.
	 */
	String genderString = "F";

	/**
	 * The clicked view's parent must be a RadioGroup, or the cast throws.
	 */
	private void onclickToggle(View v) {
		((RadioGroup) v.getParent()).check(v.getId());
	}

	/**
	 * A public static fragment, as the platform requires for recreating it. It writes the result
	 * into the static sDate, not into its host.
	 */
	public static class DatePickerFragment extends DialogFragment implements
			DatePickerDialog.OnDateSetListener {

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			// Use the current date as the default date in the picker
			final Calendar c = Calendar.getInstance();
			int year = c.get(Calendar.YEAR);
			int month = c.get(Calendar.MONTH);
			int day = c.get(Calendar.DAY_OF_MONTH);
			// Create a new instance of DatePickerDialog and return it
			return new DatePickerDialog(getActivity(), this, year, month,
					day);
		}

		public void onDateSet(DatePicker view, int year, int monthOfYear,
				int dayOfMonth) {
			// Writes day/month/year with no zero padding and a trailing space; for example, 5
			// March 1990 (monthOfYear 2) becomes "5/3/1990 ".
			NearbyActivity.sDate
					.setText(dayOfMonth + "/" + (monthOfYear + 1) + "/" + year + " ");
		}
	}

	/**
	 * Called when a card settles in the centre. It fills the panel from that card's entry and
	 * rebinds the follow button to it.
	 */
	@Override
	public void onCenterItemSnapped(final int holderPosition,
			RecyclerView.ViewHolder holder, RecyclerViewPager.SwipeType scrollType) {

		NearByViewPagerAdapter.Holder center = (NearByViewPagerAdapter.Holder) holder;
		item = center.getNearItem();
		// Distance arrives in meters and is shown in kilometers with at most two decimals;
		// 2345.678 m shows as "2.35 ( Km)".
		double distancecoverd = calculateKilometers(item.distance);

		DecimalFormat df = new DecimalFormat("#.##");
		String formated = df.format(distancecoverd);
		distance.setText(formated + " ( Km)");
		gender.setText(item.gender);

		// Double.toString always adds a fractional part, so a score of 42 shows as "42.0".
		mScore.setText(Double.toString(item.score));

		String age_ = item.age;
		// A null age shows a blank space; an empty string takes the first branch and shows
		// nothing.
		if (age_ != null) {
			age.setText(item.age);
		} else if (age_ == null || age_.equals("")) {
			age.setText(" ");
		}
		// The button shows the centred user's state, as the parse sets it.
		btnFollow.setText(getResources().getString(item.following ? R.string.following : R.string.follow));
		btnFollow.setTextColor(getResources().getColor(item.following ? R.color.app_white : R.color.app_blue));
		btnFollow.setBackground(getResources().getDrawable(
				item.following ? R.drawable.bg_rounded_corner_blue : R.drawable.bg_parent_rounded_corner));
		// A new listener replaces the old one on every snap. It reads the field item when clicked,
		// which by then is the latest centred user.
		btnFollow.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// Following happens at once with no confirmation. The button and the flag change
				// before the server answers.
				if (!item.following) {
					btnFollow.setText(getResources().getString(
							R.string.following));
					btnFollow.setTextColor(getResources().getColor(
							R.color.app_white));
					int sdk = android.os.Build.VERSION.SDK_INT;
					if (sdk < android.os.Build.VERSION_CODES.JELLY_BEAN) {
						btnFollow.setBackgroundDrawable(getResources()
								.getDrawable(R.drawable.bg_rounded_corner_blue));
					} else {
						btnFollow.setBackground(getResources().getDrawable(
								R.drawable.bg_rounded_corner_blue));
					}
					follow(item.username);
					item.setFollowing(true);

				} else {
					// unfollow popup dialog
					final Dialog dialog = new Dialog(NearbyActivity.this);
					dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
					dialog.setContentView(R.layout.alert_dialog_layout);

					TextView body = (TextView) dialog.findViewById(R.id.bodytv);
					body.setTypeface(tf);

					ImageView dialog_profilePic_ = (ImageView) dialog
							.findViewById(R.id.profilePic_);
					Picasso.with(getApplicationContext())
							.load(item.profilePic)
							.transform(new CircleTransform())
							.into(dialog_profilePic_);

					body.setText("Unfollow @" + item.username + "?");

					Button positive = (Button) dialog.findViewById(R.id.posbtn);
					positive.setText("Unfollow");
					positive.setTypeface(tf);
					positive.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// Confirmed: the dialog closes, the button returns to the follow look,
							// the request is sent and the flag is cleared without waiting for the
							// reply.
							dialog.dismiss();

							btnFollow.setText(getResources().getString(
									R.string.follow));
							btnFollow.setTextColor(getResources().getColor(
									R.color.app_blue));
							int sdk = android.os.Build.VERSION.SDK_INT;
							if (sdk < android.os.Build.VERSION_CODES.JELLY_BEAN) {
								btnFollow
										.setBackgroundDrawable(getResources()
												.getDrawable(
														R.drawable.bg_parent_rounded_corner));
							} else {
								btnFollow
										.setBackground(getResources()
												.getDrawable(
														R.drawable.bg_parent_rounded_corner));
							}
							unfollow(item.username);
							item.setFollowing(false);
						}
					});

					Button negative = (Button) dialog.findViewById(R.id.negbtn);
					negative.setTypeface(tf);
					negative.setText("Cancel");
					negative.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							dialog.dismiss();
						}
					});
					dialog.show();

				}
			}
		});

	}

	/**
	 * Only the centre snap updates the panel; left and right snaps do nothing.
	 */
	@Override
	public void onLeftItemSnapped(int holderPosition,
			RecyclerView.ViewHolder holder) {

	}

	@Override
	public void onRightItemSnapped(int holderPosition,
			RecyclerView.ViewHolder holder) {

	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Applies a slide-right transition to the back navigation.
		overridePendingTransition(R.anim.slide_in_right,
				R.anim.slide_out_right);
	}
}
