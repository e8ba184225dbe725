/*
 * Builds a tab with a header for the signed-in user (name, username, round profile picture) above
 * a five-item action list, with pull-to-refresh. The header is filled from the session store
 * first. checkConnectivity then replays the cached "MOREPROFILE" JSON through parsJSON, and when
 * online manageProfile fetches the user from the API. A successful reply is cached again by a
 * SaveJSON thread and parsed the same way, so the cached copy and the live reply share one path.
 * The header views and USER_USERNAME are static, so every instance of this class shares them.
 */
package com.cysalix.app.fragment;

import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cysalix.app.R;
import com.cysalix.app.activity.AskOrbActivity;
import com.cysalix.app.activity.NearbyActivity;
import com.cysalix.app.activity.ProfileActivity;
import com.cysalix.app.activity.SettingsActivity;
import com.cysalix.app.adapter.MoreListAdapter;
import com.cysalix.app.model.api.OrbiApi;
import com.cysalix.app.model.api.RestApiManager;
import com.cysalix.app.model.pojo.Timeline;
import com.cysalix.app.ui.RoundedTransformation;
import com.cysalix.app.utils.CommonUtils;
import com.cysalix.app.utils.SessionManager;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class MoreFragment extends Fragment {


	private String TAG = getClass().getSimpleName();
	/**
	 * Last profile reply read from the "MOREPROFILE" preference; checkConnectivity rereads it on
	 * each call, and manageProfile's failure callback parses it again.
	 */
	private String storedJson = " ";


	/**
	 * Session ID from SessionManager, set in onCreateView and handed to getOrbiAPI by
	 * manageProfile.
	 */
	String authorisationHeader = " ";

	private MoreListAdapter listAdapter;
	private ListView listView;
	RelativeLayout layout;
	private SwipeRefreshLayout mSwipeRefreshLayout;

	/**
	 * Static, so these hold the views from the most recent onCreateView call, which reassigns them
	 * each time it runs.
	 */
	public static TextView fullname, username;
	public static ImageView profilePic;
	/**
	 * Username from the session, used as the header text, the ProfileActivity extra, the getUser
	 * argument and part of the share message.
	 */
	public static String USER_USERNAME;

	private RestApiManager mApiManager = new RestApiManager();
	private List<Timeline.Builder> userTimelineItems = new ArrayList<Timeline.Builder>();

	Timeline.Builder timelineUser;
	Timeline.Builder item;
	ImageButton btn_follow;
	private String fullnameString,birthdayString,genderString,phoneNumber,location;


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			 Bundle savedInstanceState) {

		mApiManager = new RestApiManager();
		View view = inflater.inflate(R.layout.fragment_profile, container,
				false);
		// Inflated without a parent because ListView.addHeaderView attaches it to the list later.
		final View header = inflater.inflate(R.layout.more_profile_header,
				null);

		String fontPath = "fonts/FreigSanProMed.otf";
		String fontPath_bold = "fonts/helvetica-neuebold.ttf";



		Typeface tf = Typeface.createFromAsset(getActivity().getAssets(),
				fontPath);

		Typeface tf_ = Typeface.createFromAsset(getActivity().getAssets(),
				fontPath_bold);
		authorisationHeader = SessionManager.getSessionID(getActivity());
		HashMap<String, String> userDetails = SessionManager.getUserDetails(getActivity());
		USER_USERNAME = userDetails.get(SessionManager.USERNAME);


		fullname = (TextView) header.findViewById(R.id.name);
		fullname.setTypeface(tf);
		profilePic = (ImageView) header.findViewById(R.id.profilePic);
		fullname.setText(userDetails.get(SessionManager.FULLNAME));
		username = (TextView) header.findViewById(R.id.username);
		username.setTypeface(tf_);
		username.setText(USER_USERNAME);
		layout = (RelativeLayout) header.findViewById(R.id.layout);


		// Tapping the header opens ProfileActivity for the signed-in user's own username.
		layout.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				Intent intent2 = new Intent(getActivity(), ProfileActivity.class);
				intent2.putExtra("username", USER_USERNAME);
				intent2.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				getActivity().startActivity(intent2);


			}

		});

		mSwipeRefreshLayout = (SwipeRefreshLayout) view
				.findViewById(R.id.swipe_refresh);
		mSwipeRefreshLayout.setColorScheme(R.color.app_blue, R.color.Green,
				R.color.Orange, R.color.ourlightred);
		// Offline, the spinner is stopped here and nothing is parsed. Online, checkConnectivity
		// handles both the cached parse and the fetch.
		mSwipeRefreshLayout
				.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
					@Override
					public void onRefresh() {

						if (CommonUtils.isNetworkAvailable(getActivity())) {
							checkConnectivity();
						} else {
							Toast.makeText(getActivity(),
									"Can't refresh Feed!", Toast.LENGTH_LONG)
									.show();
							mSwipeRefreshLayout.setRefreshing(false);
						}

					}
				});

		// labels and image_id are parallel arrays: entry k of one pairs with entry k of the other,
		// so both must keep the same order and length of five.
		String[] labels = new String[] { "Interesting People Nearby",
				"Ask A Question",  "Put A Friend On", "Upload A Beat","Settings" };

		Integer[] image_id = { R.mipmap.nearby,
				R.mipmap.question_brg, R.mipmap.icon_invite,
				R.mipmap.upload, R.mipmap.settings };

		listAdapter = new MoreListAdapter(getActivity(), image_id, labels);

		listView = (ListView) view.findViewById(R.id.orblist);
		// The header is added before setAdapter, the order older Android versions require for
		// header views.
		listView.addHeaderView(header);

		listView.setAdapter(listAdapter);

		// Shows cached data at once and starts the first fetch as soon as the views exist.
		checkConnectivity();
		// Position 0 is the profile header, so list items start at 1
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> a, View v, int i, long l) {
				switch (i) {
					// Positions 1 to 5 map to labels 0 to 4; for example, position 3 is "Put A
					// Friend On", the share chooser below.
					case 1:
						if (!CommonUtils.isNetworkAvailable(getActivity()))
							Toast.makeText(
									getActivity(),
									getResources()
											.getString(R.string.toast_network),
									Toast.LENGTH_LONG).show();
						else {

							startActivity(new Intent(getActivity(),
									NearbyActivity.class));

						}

						break;
					case 2:
						if (!CommonUtils.isNetworkAvailable(getActivity()))
							Toast.makeText(
									getActivity(),
									getResources()
											.getString(R.string.toast_network),
									Toast.LENGTH_LONG).show();
						else {

							Intent inte = new Intent(getActivity(),
									AskOrbActivity.class);
							inte.putExtra("username", "");
							startActivity(inte);
						}

						break;
					case 3:
						// The plain-text message is the store string resource, then the username,
						// then a store link; a chooser titled with the share string lets the user
						// pick the app.
						Intent sharedIntent = new Intent(Intent.ACTION_SEND);
						sharedIntent.setType("text/plain");
						String messageContent = getActivity().getResources()
								.getString(R.string.orbi_playstore)
								+ USER_USERNAME
								+ "\n http://play.google.com/store/apps/details?id=com.cysalix.app";
						sharedIntent.putExtra(Intent.EXTRA_TEXT, messageContent);
						startActivity(Intent.createChooser(
								sharedIntent,
								getActivity().getResources().getString(
										R.string.share)));

						break;
					case 4:
						openWebURL("https://www.orbiapp.com/");
						break;
					// Settings opens without the network check the first two items make.
					case 5:

						startActivity(new Intent(getActivity(),
								SettingsActivity.class));
						break;

				}

			}
		});

		return view;

	}



	/**
	 * Parses the cached profile so the header shows something at once, then either toasts the
	 * offline state or calls manageProfile. If nothing is cached, the empty default fails to parse
	 * and parsJSON's catch leaves the header unchanged.
	 */
	private void checkConnectivity() {

		storedJson = SessionManager.getSharedPreference(getActivity(),
				"MOREPROFILE", "");

		if (!CommonUtils.isNetworkAvailable(getActivity())) {

			if (storedJson != null)
				parsJSON(storedJson);
			Toast.makeText(getActivity(),
					"Can't refresh Feed! Sorry there is no internet connection",
					Toast.LENGTH_SHORT).show();

			mSwipeRefreshLayout.setRefreshing(false);

		} else {
			if (storedJson != null)
				parsJSON(storedJson);
			if (storedJson != null)
				parsJSON(storedJson);
			manageProfile(authorisationHeader);
			// getUser is asynchronous, so this stops the spinner before the reply arrives; both
			// callbacks stop it again.
			mSwipeRefreshLayout.setRefreshing(false);
		}
	}


	/**
	 * ACTION_VIEW lets another app open the address; startActivity throws
	 * ActivityNotFoundException if no app handles it.
	 */
	private void openWebURL(String inURL) {
		Intent browse = new Intent(Intent.ACTION_VIEW, Uri.parse(inURL));
		startActivity(browse);
	}

	/**
	 * Requests the user named USER_USERNAME through a client built from the given session token.
	 * On success the raw reply is cached in the background and parsed; on failure the earlier
	 * cached copy is parsed instead.
	 */
	private void manageProfile(String authTokens) {

		OrbiApi orbiApi = mApiManager.getOrbiAPI(authTokens);
		orbiApi.getUser(USER_USERNAME, new Callback<String>() {

			@Override
			public void success(String response, Response arg1) {
				if (response != null) {

					new SaveJSON(response).start();

				}
				parsJSON(response);
				mSwipeRefreshLayout.setRefreshing(false);
			}

			@Override
			public void failure(RetrofitError error) {
				Log.e(TAG, "ERROR TIMELINE" + error.getMessage());
				if (storedJson != null)
					parsJSON(storedJson);
				mSwipeRefreshLayout.setRefreshing(false);

			}

		});

	}



	/**
	 * Expects a "data" object holding profile_image_normal, dob, gender, first_name, last_name,
	 * location and phone. A missing key throws JSONException and skips every step after it, so the
	 * picture may load while the session fields are not saved.
	 */
	private void parsJSON(String jsonString) {
		userTimelineItems.clear();
		listAdapter.notifyDataSetChanged();

		try {

			JSONObject timelineUserObj = new JSONObject(jsonString).getJSONObject("data");


				timelineUser = new Timeline.Builder()
						.setProfilePic(timelineUserObj.getString("profile_image_normal"))
								.setDob(timelineUserObj.getString("dob"))
								.setGender(timelineUserObj.getString("gender"))
						.build();

				// The image is resized and center-cropped to 100x100 pixels, passed through
				// RoundedTransformation(100, 4), and loaded into the static profilePic.
				Picasso.with(getActivity())
						.load(timelineUserObj.getString("profile_image_normal"))
						.resize(100, 100)
						.centerCrop()
						.transform(new RoundedTransformation(100, 4))
						.into(profilePic);
			// For example, first_name "X" and last_name "Y" give "X Y".
			fullnameString = timelineUserObj.getString("first_name") + " " + timelineUserObj.getString("last_name");
			location = timelineUserObj.getString("location");
			phoneNumber = timelineUserObj.getString("phone");
			birthdayString = timelineUserObj.getString("dob");
			genderString = timelineUserObj.getString("gender");
			// Saves the five parsed fields through SessionManager, in the order name, phone, birth
			// date, gender, location.
			SessionManager.updateUserdetails(getActivity(), fullnameString, phoneNumber, birthdayString, genderString, location);

			// The picture address is stored separately under "USER_PIC".
			SessionManager.putSharedPreference(getActivity(), "USER_PIC",
					timelineUserObj.getString("profile_image_normal"));

		} catch (JSONException e) {

			mSwipeRefreshLayout.setRefreshing(false);
		}

		// Reached after a full parse or a caught JSONException, so the spinner stops either way.
		mSwipeRefreshLayout.setRefreshing(false);

		listAdapter.notifyDataSetChanged();
	}


	/** Caches the profile response in shared preferences off the UI thread. */
	public class SaveJSON extends Thread {

		private String mJSON;

		public SaveJSON(String jsonResponse) {
			this.mJSON = jsonResponse;
		}

		@Override
		public void run() {
			super.run();
			SessionManager.putSharedPreference(getActivity(),
					"MOREPROFILE", mJSON);

		}

	}

	/**
	 * Clears the spinner so it is not left showing if the fragment stops while a request is
	 * pending.
	 */
	@Override
	public void onStop() {
		super.onStop();
		mSwipeRefreshLayout.setRefreshing(false);
	}



}
