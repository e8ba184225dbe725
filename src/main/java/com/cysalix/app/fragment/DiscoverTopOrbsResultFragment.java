/*
 * Loads the discover endpoint's top orbs into a list and shows them. onCreateView builds the views
 * and the adapter, then calls checkConnectivity. That method shows the JSON cached under
 * DISCOVER_ORB_JSON and, when online, calls manageOrbs. manageOrbs requests getDiscover, writes
 * each reply back to the cache on a SaveJSON thread and reparses it. parsJSON rebuilds
 * timelineItems, the list the adapter shares, in place. Tapping a row opens SingleOrbActivity with
 * that orb's id.
 */
package com.cysalix.app.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.cysalix.app.R;
import com.cysalix.app.activity.SingleOrbActivity;
import com.cysalix.app.adapter.TimelineListAdapter;
import com.cysalix.app.model.api.OrbiApi;
import com.cysalix.app.model.api.RestApiManager;
import com.cysalix.app.model.pojo.Timeline;
import com.cysalix.app.utils.CommonUtils;
import com.cysalix.app.utils.SessionManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class DiscoverTopOrbsResultFragment extends Fragment implements AbsListView.OnScrollListener {
	private String TAG = getClass().getSimpleName();

	// The authorization header
	String authorisationHeader = " ";
	/**
	 * Set from the tapped row just before SingleOrbActivity is launched, so it holds the last orb
	 * opened.
	 */
	String orbId;

	/**
	 * Last JSON text known to this fragment: checkConnectivity reloads it from preferences, and
	 * each non-null server reply replaces it so the failure callback can reparse it.
	 */
	private String storedJson = " ";;

	private RestApiManager mApiManager = new RestApiManager();
	private ListView listView;
	private RelativeLayout progresspanel;

	private TimelineListAdapter listAdapter;
	private SwipeRefreshLayout mSwipeRefreshLayout;
	/**
	 * The same list object is handed to the adapter in onCreateView; parsJSON mutates it and
	 * notifies the adapter, so it must not be reassigned once the adapter exists.
	 */
	private List<Timeline.Builder> timelineItems = new ArrayList<Timeline.Builder>();

	/**
	 * Set by parseJsonFeed to the number of orbs in the parsed array.
	 */
	private int counter = 0;
	private int lastposition;
	String pathname = Environment.getExternalStorageDirectory()
			.getAbsolutePath()
			+ "/voiceorb_download.mp3";
	/**
	 * Saving the sine timestamp to fetch data since timestamp so that (SINCE
	 * SINCE_TIMESTAMP TO NOW)
	 */
	private String SINCE_TIMESTAMP;

	/**
	 * Order matters here: the list, panel, adapter and swipe layout are all assigned before
	 * checkConnectivity, because that call can run parsJSON at once on cached JSON, and parsJSON
	 * touches each of them.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// Inflate the layout for this fragment

		View view = inflater.inflate(R.layout.fragment_search_orb, container,
				false);

		mSwipeRefreshLayout = (SwipeRefreshLayout) view
				.findViewById(R.id.swiperefresh);
		mSwipeRefreshLayout.setColorScheme(R.color.app_blue,
				R.color.Green, R.color.Orange, R.color.ourlightred);

		// The session ID is the header passed to getOrbiAPI for every discover request made from
		// this fragment.
		authorisationHeader = SessionManager.getSessionID(getActivity());

		listView = (ListView) view.findViewById(R.id.timeLineListView);
		// The list stays hidden behind the progress panel until parsJSON first runs.
		listView.setVisibility(View.GONE);
		progresspanel = (RelativeLayout) view.findViewById(R.id.progresspanel);
		progresspanel.setVisibility(View.VISIBLE);

		// Replaces the field's initial list; the adapter on the next line is built on this exact
		// instance.
		timelineItems = new ArrayList<Timeline.Builder>();
		listAdapter = new TimelineListAdapter(getActivity(), timelineItems);

		mSwipeRefreshLayout.setVisibility(View.VISIBLE);
		listView.setAdapter(listAdapter);

		mApiManager = new RestApiManager();

		// Check for network connectivity status
		checkConnectivity();
		// The refresh listener is registered only below, so the first load comes from the direct
		// checkConnectivity call above, not from this click.
		mSwipeRefreshLayout.performClick();

		// A swipe reruns the whole sequence: cached copy first, then a network request when
		// online.
		mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

			@Override
			public void onRefresh() {
				checkConnectivity();
			}
		});

		// Reads the Timeline.Builder for the tapped position from the adapter and passes its id as
		// the "orbId" extra.
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View arg1,
					int position, long id) {
				Timeline.Builder timelineItem = (Timeline.Builder) parent
						.getItemAtPosition(position);

				// A row opens if it is on screen, up to the last visible one; the list has no footer.
				if (position <= parent.getLastVisiblePosition()) {
					orbId = timelineItem.id;

					Intent intent = new Intent(getActivity(),
							SingleOrbActivity.class);
					intent.putExtra("orbId", orbId);
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(intent);
					Toast.makeText(getActivity(),
							"Clicked on Row: " + orbId, Toast.LENGTH_LONG).show();

				}
			}
		});

		listView.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					v.performClick();
				}
			}
		});

		return view;

	}

	/**
	 * Reads the cached reply under DISCOVER_ORB_JSON and parses it first when it is non-empty, so
	 * rows appear before any network reply. Offline, that cache is all that is shown, together
	 * with a toast. In both branches the spinner is stopped at once, without waiting for the
	 * request.
	 */
	private void checkConnectivity() {

		storedJson = SessionManager.getSharedPreference(getActivity(),
				"DISCOVER_ORB_JSON", "");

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
			// The request is only started here; its reply is parsed later in the callback,
			// replacing the cached rows just shown.
			manageOrbs(authorisationHeader);
			mSwipeRefreshLayout.setRefreshing(false);
		}

	}

	// let's make get request to fetch orbs for user as usual
	private void manageOrbs(String authorisationHeader) {
		// Builds the API client with the session header; getDiscover reports back through the
		// success or failure callback below.
		OrbiApi orbiApi = mApiManager.getOrbiAPI(authorisationHeader);

		orbiApi.getDiscover(new Callback<String>() {
			@Override
			public void success(String json, Response arg1) {
				Log.d(TAG, "JSON_TIMELINE--" + json);
				// we got json object from server
				// Saving Json to restore in case of no
				// connection
				if (json != null) {
					// The preference write is handed to a separate thread; storedJson is updated
					// right away so that a later failure reparses this reply.
					new SaveJSON(json).start();
					storedJson = json;
				}

				// A reply with no body (null) reparses the copy read before the request.
				parsJSON(storedJson);
				mSwipeRefreshLayout.setRefreshing(false);
			}

			@Override
			public void failure(RetrofitError arg0) {
				// The list is rebuilt from whatever storedJson holds, either an earlier successful
				// reply or the copy read in checkConnectivity.
				Log.e(TAG, "ERROR TIMELINE" + arg0.getMessage());
				if (storedJson != null) {
					parsJSON(storedJson);
				}
				mSwipeRefreshLayout.setRefreshing(false);
			}
		});
	}

	// saving json in background to show during no network and load old Feed
	public class SaveJSON extends Thread {
		/**
		 * Reply text captured at construction; run() stores it under DISCOVER_ORB_JSON, the key
		 * checkConnectivity reads back.
		 */
		private String mJSON;

		public SaveJSON(String json) {
			mJSON = json;
		}

		@Override
		public void run() {
			super.run();
			if (storedJson != null) {
				// The list's context stays when the user has left the screen and getActivity()
				// is null.
				SessionManager
						.putSharedPreference(listView.getContext(),
								"DISCOVER_ORB_JSON", mJSON);
			}
		}
	}

	/**
	 * Rebuilds timelineItems from data.top_orbs. voice_orb, photo_orb and url become null when
	 * they are absent or JSON null. text, type, orb_type, timestamp, _id, slug and the author's
	 * username, picture, cover and following are required. A single missing key throws
	 * JSONException, which ends the loop silently and keeps the rows already added. Afterwards the
	 * list is shown and the spinner stopped in every case.
	 */
	private void parsJSON(String json) {
		// Clearing and notifying first means a reply that fails at the top level leaves an empty
		// list rather than stale rows.
		timelineItems.clear();
		listAdapter.notifyDataSetChanged();

		try {
			JSONObject obj = new JSONObject(json);
			Log.d("TIMELINE STORED JSON :", json);
			JSONArray topOrbsArray = obj.getJSONObject(
					"data").getJSONArray(
					"top_orbs");

			for (int i = 0; i < topOrbsArray.length(); i++) {
				JSONObject orbObj = topOrbsArray.getJSONObject(i);

				String voice = null;

				if (orbObj.isNull("voice_orb")) {
					voice = null;
				} else {
					voice = orbObj
							.getString("voice_orb");

				}

				JSONObject authorObject = orbObj
						.getJSONObject("author");

				Timeline.Builder item = new Timeline.Builder(voice, 1000);
				item.setVoice(voice);
				item.setStatus(orbObj
						.getString("text"));
				item.setType(orbObj
						.getString("type"));
				item.setOrbType(orbObj
						.getString("orb_type"));
				item.setTimeStamp(orbObj
						.getString("timestamp"));
				item.setId(orbObj
						.getString("_id"));
				item.setShareOrbId(orbObj
						.getString("slug"));

				String image = null;
				if (orbObj.isNull("photo_orb")) {
					image = null;
				} else {
					image = orbObj
							.getString("photo_orb");

				}

				item.setImage(image);
				item.setName(authorObject
						.getString("username"));
				item.setProfilePic(authorObject
						.getString("profile_image_normal"));
				item.setProfileBanner(authorObject
						.getString("profile_cover"));
				// The raw "following" string is kept on the item, and the boolean is derived from
				// it: "yes" gives true, any other value such as "no" gives false.
				item.setFollowing_(authorObject
						.getString("following"));

				if (authorObject.getString(
						"following").equals("yes")) {
					item.setFollowing(true);
				} else {

					item.setFollowing(false);
				}

				String url = null;
				if (orbObj.isNull("url")) {
					url = null;
				} else {
					url = orbObj
							.getString("url");

				}
				item.setUrl(url);
				item.build();
				timelineItems.add(item);
				listAdapter.notifyDataSetChanged();
				// The panel is swapped as each row is added, and again below for an empty
				// top_orbs array or a reply that does not parse.
				progresspanel.setVisibility(View.GONE);
				listView.setVisibility(View.VISIBLE);

				// Recomputes the same flag from the stored following_ string, so it matches the
				// value set above.
				if (item.following_.equals("yes")) {
					item.setFollowing(true);
				} else {

					item.setFollowing(false);
				}

			}
			listAdapter.notifyDataSetChanged();

		} catch (JSONException e) {
		}
		progresspanel.setVisibility(View.GONE);
		listView.setVisibility(View.VISIBLE);
		mSwipeRefreshLayout.setRefreshing(false);

	}

	/**
	 * Handles a parsed response object and acts only when its status field equals "success". Any
	 * other status changes nothing. Besides the fields parsJSON reads, it takes fav_count,
	 * reorb_count, the reply or ask receiver name, the reorbed author's picture and the faved and
	 * reorbed flags.
	 */
	private void parseJsonFeed(JSONObject response) {

		try {
			JSONObject timelineArray = response.getJSONObject("data");
			JSONArray topOrbsArray = timelineArray.getJSONArray("top_orbs");
			String status = response.getString("status");

			// The data and top_orbs lookups above run before this check, so a reply lacking them
			// throws even when status is not "success".
			if (status.equals("success")) {

				progresspanel.setVisibility(View.GONE);
				listView.setVisibility(View.VISIBLE);

				// clearing the orb list for fetching new items
				timelineItems.clear();
				for (int i = 0; i < topOrbsArray.length(); i++) {
					JSONObject timelineObj = (JSONObject) topOrbsArray.get(i);

					String voice = null;
					if (timelineObj.isNull("voice_orb")) {
						voice = null;
					} else {
						voice = timelineObj.getString("voice_orb");
					}

					Timeline.Builder item = new Timeline.Builder(voice, 1000);
					item.setShareOrbId(timelineObj.getString("slug"));
					item.setId(timelineObj.getString("_id"));
					item.setFavCount(timelineObj.getInt("fav_count"));
					item.setReorbCount(timelineObj.getInt("reorb_count"));

					JSONObject authorObject = timelineObj
							.getJSONObject("author");

					item.setName(authorObject.getString("username"));

					String image = null;
					if (timelineObj.isNull("photo_orb")) {
						image = null;
					} else {
						image = timelineObj.getString("photo_orb");
					}

					item.setVoice(voice);
					item.setImage(image);
					item.setStatus(timelineObj.getString("text"));
					item.setType(timelineObj.getString("type"));
					item.setOrbType(timelineObj.getString("orb_type"));

					// A reply_orb requires replied_orb_author. An ask_orb takes its receiver name
					// from the author object itself. Otherwise, an orb_type of "reorb" requires
					// reorbed_orb_author.
					if (item.type.equals("reply_orb")) {

						JSONObject repliedAuthorObject = timelineObj
								.getJSONObject("replied_orb_author");
						item.setReply_receiver_name(repliedAuthorObject
								.getString("username"));
						String text = timelineObj.optString("voice_orb");

					}
					if (item.type.equals("ask_orb")) {

						JSONObject receiverAuthorObject = timelineObj
								.getJSONObject("author");
						item.setAsk_receiver_name(receiverAuthorObject
								.getString("username"));

					} else {
						if (item.orbType.equals("reorb")) {

							JSONObject receiverAuthorObject = timelineObj
									.getJSONObject("reorbed_orb_author");

							item.setReorbprofilePic(receiverAuthorObject
									.getString("profile_image_normal"));

						}
					}
					item.setProfilePic(authorObject
							.getString("profile_image_normal"));
					item.setProfileBanner(authorObject
							.getString("profile_cover"));

					item.setTimeStamp(timelineObj.getString("timestamp"));

					String following = authorObject.getString("following");

					if (following.equals("yes")) {
						item.setFollowing(true);
					} else {

						item.setFollowing(false);
					}

					int favstatus = 0;

					if (timelineObj.isNull("faved")) {
						favstatus = 0;

					} else {
						favstatus = timelineObj
								.getInt("faved");
					}
					// faved of 1 gives true; 0 or JSON null gives false. Any other integer, such
					// as 2, leaves the builder's flag untouched, and the reorbed block below
					// follows the same rule.
					if (favstatus == 1) {
						item.setFaved(true);
					}

					else if (favstatus == 0)

					{
						item.setFaved(false);
					}

					int reorbstatus = 0;

					if (timelineObj
							.isNull("reorbed")) {
						reorbstatus = 0;

					} else {
						reorbstatus = timelineObj
								.getInt("reorbed");
					}
					if (reorbstatus == 1) {
						item.setReorbed(true);
					}

					else if (reorbstatus == 0)

					{
						item.setReorbed(false);
					}

					String url = null;
					if (timelineObj.isNull("url")) {
						url = null;
					} else {
						url = timelineObj
								.getString("url");

					}
					item.setUrl(url);

				}

				// Index 0 supplies SINCE_TIMESTAMP. With an empty top_orbs array, get(0) throws
				// JSONException, which is caught below, so SINCE_TIMESTAMP and counter keep their
				// previous values.
				JSONObject json = (JSONObject) topOrbsArray.get(0);
				SINCE_TIMESTAMP = json.getString("timestamp");
				counter = topOrbsArray.length();
				listAdapter.notifyDataSetChanged();

			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Uses each string's index in the constructor list as its item id. When strings repeat, the
	 * later put overwrites the earlier one: for ["a","b","a"], both "a" rows report id 2.
	 */
	public class StableArrayAdapter extends ArrayAdapter<String> {

		HashMap<String, Integer> mIdMap = new HashMap<String, Integer>();

		public StableArrayAdapter(Context context, int textViewResourceId,
				List<String> objects) {
			super(context, textViewResourceId, objects);
			for (int i = 0; i < objects.size(); ++i) {
				mIdMap.put(objects.get(i), i);
			}
		}

		@Override
		public long getItemId(int position) {
			String item = getItem(position);
			return mIdMap.get(item);
		}

		@Override
		public boolean hasStableIds() {
			return true;
		}

	}

	/**
	 * Empty scroll callbacks that satisfy the OnScrollListener interface.
	 */
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {

	}

}
