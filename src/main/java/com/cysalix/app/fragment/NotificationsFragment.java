/*
 * Shows the user's notifications in a pull-to-refresh list built from notificationList.
 * checkConnectivity first replays the cached "NOTIFY_JSON" reply through parseJsonFeed, then, when
 * online, manageNotification fetches fresh data. A successful reply is cached by a SaveJSON thread
 * and parsed into the same list, which each parse clears and refills. onStop stops the spinner and
 * cancels requests tagged NOTIFICATION_NETWORK_TAG on the application's request queue.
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
import android.widget.TextView;
import android.widget.Toast;

import com.cysalix.app.R;
import com.cysalix.app.adapter.NotificationListAdapter;
import com.cysalix.app.app.AppController;
import com.cysalix.app.model.api.OrbiApi;
import com.cysalix.app.model.api.RestApiManager;
import com.cysalix.app.model.pojo.NotificationItemData;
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

public class NotificationsFragment extends Fragment {

	private String TAG = getClass().getSimpleName();
	private SwipeRefreshLayout mSwipeRefreshLayout;
	private NotificationListAdapter listAdapter;
	private TextView txtEmptyNotifications;
	private RelativeLayout progresspanel2;
	private RestApiManager mApiManager;

	/**
	 * Passed to NotificationListAdapter. parseJsonFeed clears and refills it and calls
	 * notifyDataSetChanged so the list view redraws.
	 */
	private List<NotificationItemData.Builder> notificationList = new ArrayList<NotificationItemData.Builder>();
	private ListView notificationListView = null;

	String authorisationHeader = " ";

	/**
	 * Cached notifications reply, reread by checkConnectivity and used again by the failure
	 * callback.
	 */
	private String storedJson = " ";

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		mApiManager = new RestApiManager();
		View view = inflater.inflate(R.layout.fragment_notifications,
				container, false);

		authorisationHeader = SessionManager.getSessionID(getActivity());

		mSwipeRefreshLayout = (SwipeRefreshLayout) view
				.findViewById(R.id.swiperefresh);

		storedJson = SessionManager.getSharedPreference(getActivity(),
				"NOTIFY_JSON", "");

		txtEmptyNotifications = (TextView) view.findViewById(R.id.txt_empty_notifications);

		notificationListView = (ListView) view
				.findViewById(R.id.notificationListView);
		notificationListView.setVisibility(ListView.VISIBLE);
		progresspanel2 = (RelativeLayout) view.findViewById(R.id.progresspanel2);

		listAdapter = new NotificationListAdapter(getActivity(),
				notificationList);

		notificationListView.setAdapter(listAdapter);
		mApiManager = new RestApiManager();

		// Loads cached data and starts the first fetch as soon as the views exist.
		checkConnectivity();

		mSwipeRefreshLayout.setColorScheme(R.color.app_blue, R.color.Green,
				R.color.ourlightred, R.color.Orange);
		mSwipeRefreshLayout
				.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
					@Override
					public void onRefresh() {
						// Unlike the other tab's refresh, the offline case is left to
						// checkConnectivity, which still replays the cache before showing the
						// toast.
						checkConnectivity();

					}
				});
		return view;
	}

	/**
	 * Parses the cached reply when there is one, then either toasts the offline state or calls
	 * manageNotification. Both branches stop the spinner; the online one does so before the
	 * asynchronous reply arrives.
	 */
	private void checkConnectivity() {

		storedJson = SessionManager.getSharedPreference(getActivity(),
				"NOTIFY_JSON", "");

		if (!CommonUtils.isNetworkAvailable(getActivity())) {

			if (storedJson != null && storedJson != "")
				parseJsonFeed(storedJson);
			Toast.makeText(getActivity(),
					"Can't refresh Feed! Sorry there is no internet connection",
					Toast.LENGTH_SHORT).show();

			mSwipeRefreshLayout.setRefreshing(false);

		} else {

			if (storedJson != null && storedJson != "")
				parseJsonFeed(storedJson);
			manageNotification(authorisationHeader);
			mSwipeRefreshLayout.setRefreshing(false);
		}

	}

	/**
	 * Fetches notifications with a client built from the session token. On failure it falls back
	 * to the cached reply read by the last checkConnectivity call.
	 */
	private void manageNotification(String aut) {

		OrbiApi orbiApi = mApiManager.getOrbiAPI(aut);
		orbiApi.getNotification(new Callback<String>() {

			@Override
			public void success(String response, Response arg1) {
				Log.d(TAG, "JSON_NOTIFY--" + response);
				if (response != null) {

					new SaveJSON(response).start();

				}
				// The progress panel is hidden and the list shown on every success, before any
				// parsing.
				progresspanel2.setVisibility(View.GONE);
				notificationListView.setVisibility(View.VISIBLE);
				// An empty reply body arrives as null and leaves the list as it is.
				if (response != null)
					parseJsonFeed(response);
				mSwipeRefreshLayout.setRefreshing(false);
			}

			@Override
			public void failure(RetrofitError error) {
				Log.e(TAG, "ERROR NOTIFY" + error.getMessage());
				if (storedJson != null && storedJson!="")
					parseJsonFeed(storedJson);
				mSwipeRefreshLayout.setRefreshing(false);

			}

		});

	}

	private void parsJSON(String jsonString) {
		Log.d(TAG, "JSON_NOTIFY" + jsonString);
		notificationList.clear();
		listAdapter.notifyDataSetChanged();
		try {
			JSONObject obj = new JSONObject(jsonString);
			JSONArray data = obj.getJSONArray("data");

			if (!obj.has("data")) {
				txtEmptyNotifications.setVisibility(View.VISIBLE);
				progresspanel2.setVisibility(View.GONE);
				return;
			} else {
				// user_object is required here; without it, the JSONException leaves the list
				// empty because it was cleared above.
				JSONObject user_object = obj.getJSONObject("user_object");


				for (int i = 0; i < data.length(); i++) {
					JSONObject notificationObj = data.getJSONObject(i);
					JSONObject senderObject = notificationObj.getJSONObject("sender");
					NotificationItemData.Builder notificationItemData = new NotificationItemData.Builder();

					notificationItemData.setUsername(senderObject.getString("username"));
					notificationItemData.setTimestamp(notificationObj.getString("timestamp"));
					notificationItemData.setProfileImageNormal(senderObject.getString("profile_image_normal"));
					notificationItemData.setType(notificationObj.getString("type"));
					notificationItemData.setFollowing(senderObject.getString("following"));
					notificationItemData.setOrbId(notificationObj.getString("_id"));
					if(senderObject.getString("following").equals("yes"))
					{
						notificationItemData.setIsFollowing(true);
					}
					else
					{
						notificationItemData.setIsFollowing(false);
					}
					notificationItemData.build();
					notificationList.add(notificationItemData);
					listAdapter.notifyDataSetChanged();

				}
				listAdapter.notifyDataSetChanged();

			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		mSwipeRefreshLayout.setRefreshing(false);


	}

	/**
	 * Clears the list first. If "data" is absent, the empty-state text is shown instead, and a reply
	 * with data hides it again. A missing key inside an item stops the loop there, keeping the items
	 * added before it.
	 */
	private void parseJsonFeed(String jsonString) {

		try {
			Log.d(TAG, "JSON_NOTIFY" + jsonString);
			notificationList.clear();
			listAdapter.notifyDataSetChanged();

			JSONObject response = new JSONObject(jsonString);
			if (!response.has("data")) {
				txtEmptyNotifications.setVisibility(View.VISIBLE);
				progresspanel2.setVisibility(View.GONE);
				return;
			} else {
				txtEmptyNotifications.setVisibility(View.GONE);
				JSONArray notificationArray = response.getJSONArray("data");
				// user_object is read before the loop, so a reply with "data" but no user_object
				// throws and leaves the list empty.
				JSONObject object = response.getJSONObject("user_object");

				notificationList.clear();

				for (int i = 0; i < notificationArray.length(); i++) {
					JSONObject notificationObj = (JSONObject) notificationArray
							.get(i);
					NotificationItemData.Builder item = new NotificationItemData.Builder();
					JSONObject senderObject = (JSONObject) notificationObj.get("sender");

					item.setUsername(senderObject.getString("username"));
					item.setTimestamp(notificationObj.getString("timestamp"));
					item.setProfileImageNormal(senderObject.getString("profile_image_normal"));
					item.setType(notificationObj.getString("type"));
					item.setFollowing(senderObject.getString("following"));
					item.setOrbId(notificationObj.getString("_id"));
					// A "following" value of "yes" sets the flag to true, and any other value,
					// such as "no", sets it to false; setFollowing above keeps the raw string as
					// well.
					if(senderObject.getString("following").equals("yes"))
					{
						item.setIsFollowing(true);
					}
					else
					{
						item.setIsFollowing(false);
					}

					item.setUsername(senderObject.getString("username"));
					item.setProfileImageNormal(senderObject.getString("profile_image_normal"));
					item.setTimestamp(notificationObj.getString("timestamp"));
					item.setOrbId(notificationObj.getString("_id"));
					// The builder itself goes into the list; the value build() returns is not
					// kept.
					item.build();

					// Each row gets the same count from user_object.stats. For example, stats
					// {"notifications": 3} gives every item 3. This value is set after build().
					JSONObject statObj = object.getJSONObject("stats");

					item.setNotifications(statObj.getInt("notifications"));

					notificationList.add(item);
					listAdapter.notifyDataSetChanged();

				}
				listAdapter.notifyDataSetChanged();
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}

		// Skipped by the early return when "data" is absent, so that path leaves the spinner as it
		// was.
		mSwipeRefreshLayout.setRefreshing(false);
	}

	/**
	 * Caches the notifications response in shared preferences off the UI thread, through the
	 * application, since the fragment may have been detached by the time it runs.
	 */
	public class SaveJSON extends Thread {

		private String mJSON;

		public SaveJSON(String jsonResponse) {
			this.mJSON = jsonResponse;
		}

		@Override
		public void run() {
			super.run();
			SessionManager.putSharedPreference(AppController.getInstance(),
					"NOTIFY_JSON", mJSON);

		}

	}

	@Override
	public void onStop() {
		super.onStop();
		mSwipeRefreshLayout.setRefreshing(false);
		AppController.getInstance().getRequestQueue()
				.cancelAll(CommonUtils.NOTIFICATION_NETWORK_TAG);
	}

}
