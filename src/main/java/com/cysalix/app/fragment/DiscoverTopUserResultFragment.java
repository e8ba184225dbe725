/*
 * Loads the discover endpoint's top users into a list, following the same cache-then-network
 * pattern as the top orbs screen. onCreateView wires the views and the adapter, then calls
 * checkConnectivity. That method shows the JSON cached under DISCOVER_USER_JSON and, when online,
 * calls manageTopUsers. A successful reply is parsed straight away and then saved on a SaveJSON
 * thread. parsJSON rebuilds topUsersListItems, the list the adapter shares, in place.
 */
package com.cysalix.app.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.cysalix.app.R;
import com.cysalix.app.adapter.DiscoverListAdapter;
import com.cysalix.app.model.api.OrbiApi;
import com.cysalix.app.model.api.RestApiManager;
import com.cysalix.app.model.pojo.TopUserItem;
import com.cysalix.app.utils.CommonUtils;
import com.cysalix.app.utils.SessionManager;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class DiscoverTopUserResultFragment extends Fragment {

	String authorisationHeader = " ";
	private RestApiManager mApiManager;
	private SwipeRefreshLayout mSwipeRefreshLayout;
	private ListView usersListView;
	private DiscoverListAdapter topUserAdapter;
	private List<TopUserItem.Builder> topUsersListItems;
	private RelativeLayout progresspanel1;
	private int counter = 0;

	private static String TAG = DiscoverTopUserResultFragment.class
			.getSimpleName();

	/**
	 * Read only by the guard in SaveJSON.run; checkConnectivity declares its own local of the same
	 * name, so this field keeps its initial value.
	 */
	private String storedJson = " ";


	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

	}

	/**
	 * The list, panel, adapter and swipe layout must all exist before checkConnectivity, because
	 * that call may parse the cache synchronously.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// Inflating the layout
		View view = inflater.inflate(R.layout.fragment_top_users, container,
				false);

		mSwipeRefreshLayout = (SwipeRefreshLayout) view
				.findViewById(R.id.swiperefresh);
		mSwipeRefreshLayout.setColorScheme(R.color.app_blue,
				R.color.Green, R.color.Orange, R.color.ourlightred);

		// initialising the list
		usersListView = (ListView) view
				.findViewById(R.id.users_discover_list_view);
		usersListView.setVisibility(View.GONE);
		progresspanel1 = (RelativeLayout) view
				.findViewById(R.id.progresspanel1);
		progresspanel1.setVisibility(View.VISIBLE);

		// initialising the arraylist
		topUsersListItems = new ArrayList<TopUserItem.Builder>();

		authorisationHeader = SessionManager.getSessionID(getActivity());
		// initialising the adapter
		topUserAdapter = new DiscoverListAdapter(getActivity(),
				topUsersListItems);

		mSwipeRefreshLayout.setVisibility(View.VISIBLE);
		// Adding the array to the list
		usersListView.setAdapter(topUserAdapter);

		// check for loading data from server and internet connectivity

		mApiManager = new RestApiManager();

		// Check for network connectivity status
		checkConnectivity();
		// The refresh listener is attached only after this, so the initial load comes from the
		// direct checkConnectivity call.
		mSwipeRefreshLayout.performClick();

		mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

			@Override
			public void onRefresh() {
				checkConnectivity();
			}
		});

		return view;

	}

	/**
	 * Shows the cached DISCOVER_USER_JSON text when it is non-empty, then either toasts about the
	 * missing connection or starts the request. The spinner is stopped at once in both branches.
	 */
	private void checkConnectivity() {

		String storedJson = SessionManager.getSharedPreference(getActivity(),
				"DISCOVER_USER_JSON", "");

		if (!CommonUtils.isNetworkAvailable(getActivity())) {
			// check if timeline stored save in preference
			if (storedJson != null && storedJson != "") {
				parsJSON(storedJson);
			}

			Toast.makeText(getActivity(),
					"Can't refresh Feed! Sorry there is no internet connection", Toast.LENGTH_SHORT)
					.show();
			mSwipeRefreshLayout.setRefreshing(false);
		} else {

			if (storedJson != null & storedJson != "") {
				parsJSON(storedJson);
			}
			manageTopUsers(authorisationHeader);
			mSwipeRefreshLayout.setRefreshing(false);
		}

	}

	// Fetching the discover data from the server

	private void manageTopUsers(String authorisationHeader) {
		OrbiApi orbiApi = mApiManager.getOrbiAPI(authorisationHeader);

		// The fresh reply is parsed before it is saved. On failure nothing is reparsed, so the
		// rows shown from the cache stay in place.
		orbiApi.getDiscover(new Callback<String>() {
			@Override
			public void success(String json, Response arg1) {
				Log.d(TAG, "JSON-DISCOVER TOP USER-" + json);
				// we got json object from server
				// Saving Json to restore in case of no
				// connection

				parsJSON(json);

				if (json != null) {
					new SaveJSON(json).start();
				}

				mSwipeRefreshLayout.setRefreshing(false);
			}

			@Override
			public void failure(RetrofitError arg0) {
				Log.e(TAG, "ERROR NOTIFY" + arg0.getMessage());
				mSwipeRefreshLayout.setRefreshing(false);

			}
		});
	}

	// saving json in background to show during no network and load old Feed
	public class SaveJSON extends Thread {
		private String mJSON;

		public SaveJSON(String json) {
			mJSON = json;
		}

		@Override
		public void run() {
			super.run();
			if (storedJson != null) {
				SessionManager
						.putSharedPreference(getActivity(),
								"DISCOVER_USER_JSON", mJSON);
			}
		}
	}

	// Parsing the top users from the discover response

	private void parsJSON(String json) {
		// Rebuilds the list from data.top_users, where each user needs stats, _id, names,
		// username, profile_image_normal and following. One missing key stops the loop at that
		// user and keeps the earlier rows.
		topUsersListItems.clear();
		topUserAdapter.notifyDataSetChanged();

		try {

			JSONObject obj = new JSONObject(json);
			JSONArray topUsersArray = obj.getJSONObject(
					"data").getJSONArray(
					"top_users");

			for (int i = 0; i < topUsersArray.length(); i++) {

				JSONObject userObj = (JSONObject) topUsersArray.get(i);
				JSONObject stats = (JSONObject) userObj.get("stats");

				// creating new user to add in list
				TopUserItem.Builder item = new TopUserItem.Builder();
				item.setOrbsCount(stats.getInt("orbs_count"));
				item.setFollowersCount(stats
						.getInt("followers_count"));
				item.setFollowingCount(stats.getInt("following_count"));
				item.setScore(stats.getInt("user_score"));

				item.setId(userObj.getString("_id"));
				// Displayed name is last_name, a space, then first_name: last_name "B" and
				// first_name "A" give "B A".
				item.setName(userObj.getString("last_name") + " "
						+ userObj.getString("first_name"));

				item.setUsername(userObj.getString("username"));

				item.setProfilePic(userObj
						.getString("profile_image_normal"));

				// "yes" gives true; any other value gives false.
				item.setFollowing(userObj.getString("following").equals(
						"yes"));

				item.build();

				topUsersListItems.add(item);
				topUserAdapter.notifyDataSetChanged();
				// The panel is swapped only when a user is added, so an empty array or a parse
				// failure leaves the progress panel visible and the list hidden.
				progresspanel1.setVisibility(View.GONE);
				usersListView.setVisibility(View.VISIBLE);

			}

			topUserAdapter.notifyDataSetChanged();

		} catch (JSONException e) {

			e.printStackTrace();
		}

		mSwipeRefreshLayout.setRefreshing(false);

	}

}
