/*
 * Shows a discover screen with two tabs, top orbs and top users, both built from one JSON reply
 * that holds data.top_orbs and data.top_users. On creation and on each swipe-to-refresh,
 * checkConnectivity first renders the copy cached in shared preferences under DISCOVER_ORB_JSON.
 * When the network is up, it then calls manageOrbs to fetch a fresh reply. The reply is cached on
 * a background SaveJSON thread and kept in storedJson, which the tab click handlers reparse
 * without a new request. parsJSON and parsTopUserJSon each put their own adapter on the one
 * ListView and clear both backing lists, so after any parse only the selected tab's rows are held.
 */
package com.cysalix.app.fragment;

import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cysalix.app.R;
import com.cysalix.app.adapter.DiscoverListAdapter;
import com.cysalix.app.adapter.TimelineListAdapter;
import com.cysalix.app.model.api.OrbiApi;
import com.cysalix.app.model.api.RestApiManager;
import com.cysalix.app.model.pojo.Timeline;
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

public class DiscoverFragment extends Fragment {

	private String TAG = getClass().getSimpleName();
	String authorisationHeader = " ";
	private String storedJson = " ";
	private RestApiManager mApiManager = new RestApiManager();
	/**
	 * Static, so every instance of this fragment shares these two views; each onCreateView
	 * overwrites them with the newest header's views.
	 */
	public static TextView toporbs, topusers;
	private LinearLayout toporbs_layout, topusers_layout;
	private SwipeRefreshLayout mSwipeRefreshLayout;
	/**
	 * Both lists are replaced in onCreateView before the adapters are built and afterwards are
	 * only cleared and refilled, so each adapter keeps pointing at the list it was given.
	 */
	private List<Timeline.Builder> timelineItems = new ArrayList<Timeline.Builder>();
	private List<TopUserItem.Builder> topUsersListItems;
	private TimelineListAdapter listAdapter;
	private DiscoverListAdapter topUserAdapter;
	private ListView listView;
	private String SINCE_TIMESTAMP;
	private RelativeLayout progresspanel;
	private int lastposition;
	// 0 shows the top orbs tab, 1 the top users tab
	private int selectedTab = 0;
	String orbId;

	String pathname = Environment.getExternalStorageDirectory()
			.getAbsolutePath() + "/voiceorb_download.mp3";

	public DiscoverFragment(){
		
	}

	/**
	 * Builds the header and list, restores the saved tab, wires up refresh and tab clicks, and
	 * starts the first load. The list stays hidden behind the progress panel until a parse or a
	 * failed request reveals it.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		/*************** Initial Setup *****************/
		mApiManager = new RestApiManager();
		View rootView = inflater.inflate(R.layout.fragment_search_orb,
				container, false);
		View header = inflater.inflate(R.layout.discoverheader, null);

		String fontPath = "fonts/FreigSanProMed.otf";
		String fontPath_bold = "fonts/FreigSanProSem.otf";
		Typeface.createFromAsset(getActivity().getAssets(),
				fontPath);
		Typeface tf_ = Typeface.createFromAsset(getActivity().getAssets(),
				fontPath_bold);
		authorisationHeader = SessionManager.getSessionID(getActivity());
		toporbs = (TextView) header.findViewById(R.id.toporbs);
		toporbs.setTypeface(tf_);
		topusers = (TextView) header.findViewById(R.id.topusers);
		topusers.setTypeface(tf_);
		toporbs_layout = (LinearLayout) header.findViewById(R.id.toporbs_layout);
		topusers_layout = (LinearLayout) header.findViewById(R.id.topusers_layout);
		

		// The saved position picks the starting tab: 0 gives top orbs and any other value gives
		// top users. The chosen tab gets white text and a rounded background, and the other gets
		// blue text and no background.
		if (SessionManager.getUserPosition(getActivity()) == 0) {
			selectedTab = 0;
			toporbs.setTextColor(getActivity().getResources().getColor(
					R.color.app_white));
			topusers.setTextColor(getActivity().getResources().getColor(
					R.color.app_blue));
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
				toporbs_layout.setBackgroundDrawable(getResources()
						.getDrawable(R.drawable.bg_rounded_left));
				topusers_layout.setBackgroundResource(0);
			} else if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN) {
				toporbs_layout.setBackgroundDrawable(getResources()
						.getDrawable(R.drawable.bg_rounded_left));
				topusers_layout.setBackgroundResource(0);
			}
		} else {
			selectedTab = 1;
			topusers.setTextColor(getActivity().getResources().getColor(
					R.color.app_white));
			toporbs.setTextColor(getActivity().getResources().getColor(
					R.color.app_blue));
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
				topusers_layout.setBackgroundDrawable(getResources().getDrawable(
						R.drawable.bg_rounded_right));
				toporbs_layout.setBackgroundResource(0);

			} else if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN) {
				topusers_layout.setBackgroundDrawable(getResources().getDrawable(
						R.drawable.bg_rounded_right));
				toporbs_layout.setBackgroundResource(0);
			}
		}

		mSwipeRefreshLayout = (SwipeRefreshLayout) rootView
				.findViewById(R.id.swiperefresh);
		mSwipeRefreshLayout.setColorScheme(R.color.app_blue, R.color.Green,
				R.color.Orange, R.color.ourlightred);

		authorisationHeader = SessionManager.getSessionID(getActivity());
		listView = (ListView) rootView.findViewById(R.id.timeLineListView);
		// The header with the two tab buttons is added before setAdapter, which older Android
		// versions require, and it stays on top whichever adapter is swapped in later.
		listView.addHeaderView(header);
		// The list stays hidden behind the progress panel until a reply is parsed or the request
		// fails.
		listView.setVisibility(View.GONE);
		progresspanel = (RelativeLayout) rootView
				.findViewById(R.id.progresspanel);
		progresspanel.setVisibility(View.VISIBLE);
		timelineItems = new ArrayList<Timeline.Builder>();
		topUsersListItems = new ArrayList<TopUserItem.Builder>();
		listAdapter = new TimelineListAdapter(getActivity(), timelineItems);
		topUserAdapter = new DiscoverListAdapter(getActivity(),
				topUsersListItems);

		mSwipeRefreshLayout.setVisibility(View.VISIBLE);
		listView.setAdapter(listAdapter);

		mApiManager = new RestApiManager();
		// selectedTab is already set from the saved position above, so this first load picks the
		// matching parser.
		checkConnectivity();

		mSwipeRefreshLayout.performClick();
		// Each pull reruns the same load: cached copy first, then the network.
		mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				checkConnectivity();

			}
		});

		// Switching tabs saves the choice in SessionManager, so the next onCreateView opens on
		// this tab, and rebuilds the list from the reply held in storedJson.
		toporbs.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				selectedTab = 0;
				SessionManager.setUserPosition(getActivity(), 0);
				toporbs.setTextColor(getActivity().getResources().getColor(
						R.color.app_white));
				topusers.setTextColor(getActivity().getResources().getColor(
						R.color.app_blue));
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
					toporbs_layout.setBackgroundDrawable(getResources()
							.getDrawable(R.drawable.bg_rounded_left));
					topusers_layout.setBackgroundResource(0);
				} else if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN) {
					toporbs_layout.setBackgroundDrawable(getResources()
							.getDrawable(R.drawable.bg_rounded_left));
					topusers_layout.setBackgroundResource(0);
				}
				// Reparses the latest response; nothing is requested.
				if (!(storedJson == null || storedJson == "")) {
					parsJSON(storedJson);
				}
			}
		});

		topusers.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				selectedTab = 1;
				SessionManager.setUserPosition(getActivity(), 1);
				topusers.setTextColor(getActivity().getResources().getColor(
						R.color.app_white));
				toporbs.setTextColor(getActivity().getResources().getColor(
						R.color.app_blue));
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
					topusers_layout.setBackgroundDrawable(getResources()
							.getDrawable(R.drawable.bg_rounded_right));
					toporbs_layout.setBackgroundResource(0);
				} else if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN) {
					topusers_layout.setBackgroundDrawable(getResources()
							.getDrawable(R.drawable.bg_rounded_right));
					toporbs_layout.setBackgroundResource(0);
				}

				if (!(storedJson == null || storedJson == "")) {
					parsTopUserJSon(storedJson);
				}

			}
		});

		return rootView;
	}

	/**
	 * Reads the cached reply into storedJson before anything else, so the parsers and the failure
	 * handler in manageOrbs can use it even when no request is sent.
	 */
	private void checkConnectivity() {
		storedJson = SessionManager.getSharedPreference(getActivity(),
				"DISCOVER_ORB_JSON", "");

		// Offline, the cached copy is shown for the current tab, a toast says no refresh happened,
		// and the spinner is stopped.
		if (!com.cysalix.app.utils.CommonUtils
				.isNetworkAvailable(getActivity())) {
			if (storedJson != null && storedJson != "") {
				if (selectedTab == 0) {
					parsJSON(storedJson);
				} else {
					parsTopUserJSon(storedJson);
				}
			}
			Toast.makeText(getActivity(),
					"Can't refresh Feed! Sorry there is no internet connection", Toast.LENGTH_SHORT)
					.show();
			mSwipeRefreshLayout.setRefreshing(false);

		} else {

			// The cached copy is drawn at once so the screen has rows while the request is in
			// flight; the reply redraws it when it arrives.
			if (storedJson != null & storedJson != "") {
				if (selectedTab == 0) {
					parsJSON(storedJson);
				} else {
					parsTopUserJSon(storedJson);
				}
			}

			manageOrbs(authorisationHeader);
			// manageOrbs only queues the request, so the spinner stops here before any reply
			// arrives; both callbacks stop it again.
			mSwipeRefreshLayout.setRefreshing(false);

		}
	}

	/**
	 * Fetches the discover reply using the session ID as authorisation. The callbacks read
	 * selectedTab when the reply arrives, so a tab switch during the request decides which parser
	 * runs.
	 */
	private void manageOrbs(String authorisation) {
		OrbiApi orbiApi = mApiManager.getOrbiAPI(authorisation);
		orbiApi.getDiscover(new Callback<String>() {
			@Override
			public void success(String data, Response response) {
				Log.d(TAG, "JSON_TIMELINE--" + data);
				if (data != null) {
					// The preference write runs on its own thread while storedJson is updated at
					// once, so the tabs can reparse the new reply before the cache write finishes.
					SaveJSON mSaveJSON = new SaveJSON(data);
					mSaveJSON.start();
					storedJson = data;
				}
				// A reply with no body (null) reparses the copy read before the request.
				if (selectedTab == 0) {
					parsJSON(storedJson);
				} else {
					parsTopUserJSon(storedJson);
				}

				mSwipeRefreshLayout.setRefreshing(false);

			}

			@Override
			public void failure(RetrofitError error) {
				// On failure the cached copy, if any, is shown and the list is revealed. A failed
				// first load with nothing cached therefore shows an empty list with only the tab
				// header instead of the progress panel.
				Log.e(TAG, "ERROR TIMELINE" + error.getMessage());
				if (!(storedJson == null || storedJson == "")) {
					if (selectedTab == 0) {
						parsJSON(storedJson);
					} else {
						parsTopUserJSon(storedJson);
					}
				}
				progresspanel.setVisibility(View.GONE);
				listView.setVisibility(View.VISIBLE);
				mSwipeRefreshLayout.setRefreshing(false);

			}
		});
	}

	/**
	 * Writes the given response to shared preferences; skipped when the fragment's storedJson is
	 * null. The list's context stays when the user has left the screen and getActivity() is null.
	 */
	public class SaveJSON extends Thread {
		private String mJSON;

		public SaveJSON(String json) {
			this.mJSON = json;
		}

		@Override
		public void run() {
			super.run();
			if (storedJson != null) {
				SessionManager.putSharedPreference(listView.getContext(),
						"DISCOVER_ORB_JSON", mJSON);

			}
		}
	}

	/**
	 * Fills the top-orbs tab from data.top_orbs. A missing required key or a wrong type throws
	 * JSONException, which is caught with no further handling. Rows added before the failing entry
	 * stay shown; if the first lookup fails, the list stays empty and the panel keeps its previous
	 * visibility.
	 */
	private void parsJSON(String json) {
		// Swapping the adapter and clearing both lists first keeps leftover top-user rows from
		// mixing with orb rows.
		listView.setAdapter(listAdapter);
		topUsersListItems.clear();
		timelineItems.clear();
		listAdapter.notifyDataSetChanged();

		try {
			JSONObject obj = new JSONObject(json);
			Log.d("TIMELINE STORED JSON :", json);

			JSONObject data = obj.getJSONObject("data");
			JSONArray timeline = data.getJSONArray("top_orbs");

			for (int i = 0; i < timeline.length(); i++) {
				JSONObject timelineObj = (JSONObject) timeline.get(i);

				String voice;
				String image;
				// isNull is true both for a missing key and for a JSON null, so either case gives
				// a Java null voice; photo_orb and url below are handled the same way.
				if (timelineObj.isNull("voice_orb"))
					voice = null;
				else
					voice = timelineObj.getString("voice_orb");

				Timeline.Builder item = new Timeline.Builder(voice, 1000);
				item.setShareOrbId(timelineObj.getString("slug"));
				item.setId(timelineObj.getString("_id"));
				item.setFavCount(timelineObj.getInt("fav_count"));
				item.setReorbCount(timelineObj.getInt("reorb_count"));

				JSONObject author = timelineObj.getJSONObject("author");
				item.setName(author.getString("username"));

				if (timelineObj.isNull("photo_orb"))
					image = null;
				else
					image = timelineObj.getString("photo_orb");
				item.setVoice(voice);
				item.setImage(image);
				item.setStatus(timelineObj.getString("text"));

				item.setType(timelineObj.getString("type"));
				item.setOrbType(timelineObj.getString("orb_type"));

				if (item.type.equals("reply_orb")) {
					JSONObject replyObject = timelineObj
							.getJSONObject("replied_orb_author");
					item.setReply_receiver_name(replyObject
							.getString("username"));
					timelineObj.optString("voice_orb");
				}
				
				// Because of the else, an ask orb never reaches the reorb check: an entry with
				// type ask_orb and orb_type reorb gets no reorb profile picture. For ask orbs the
				// receiver name is taken from the orb's own author.
				if (item.type.equals("ask_orb")) {
					JSONObject askObject = timelineObj.getJSONObject("author");
					item.setAsk_receiver_name(askObject.getString("username"));
				}


				else if (item.orbType.equals("reorb")) {
					JSONObject reorbedOrb = timelineObj
							.getJSONObject("reorbed_orb_author");
					item.setReorbprofilePic(reorbedOrb
							.getString("profile_image_normal"));
				}
				item.setProfilePic(author.getString("profile_image_normal"));
				item.setProfileBanner(author.getString("profile_cover"));

				item.setTimeStamp(timelineObj.getString("timestamp"));

				// The raw following string is kept on the builder. The flag is true only for the
				// exact value yes; it is set again after the item is added, with the same result.
				item.setFollowing_(author.getString("following"));
				if (author.getString("following").equals("yes"))
					item.setFollowing(true);
				else
					item.setFollowing(false);

				if (author.getString("following").equals("yes"))
					item.setFollowing(true);
				else
					item.setFollowing(false);

				int i_faved;

				// A missing or null faved counts as 0. Only 1 and 0 call a setter, so a value such
				// as 2 leaves the builder's default in place. reorbed below follows the same rule.
				if (timelineObj.isNull("faved"))
					i_faved = 0;
				else
					i_faved = timelineObj.getInt("faved");

				if (i_faved == 1) {
					item.setFaved(true);
				} else if (i_faved == 0) {
					item.setFaved(false);
				}

				int i_reorbed;
				if (timelineObj.isNull("reorbed"))
					i_reorbed = 0;
				else
					i_reorbed = timelineObj.getInt("reorbed");

				if (i_reorbed == 1) {
					item.setReorbed(true);
				} else if (i_reorbed == 0) {
					item.setReorbed(false);
				}
				String url;
				if (timelineObj.isNull("url"))
					url = null;
				else
					url = timelineObj.getString("url");
				item.setUrl(url);
				// Each item is shown as soon as it is parsed, so the panel hides after the first
				// good entry. An empty top_orbs array skips the loop, and the lines after it still
				// hide the panel and show the empty list.
				timelineItems.add(item);
				listAdapter.notifyDataSetChanged();
				progresspanel.setVisibility(View.GONE);
				listView.setVisibility(View.VISIBLE);
				if (item.following_.equals("yes")) {
					item.setFollowing(true);
				} else {
					item.setFollowing(false);
				}
			}

			listAdapter.notifyDataSetChanged();
			progresspanel.setVisibility(View.GONE);
			listView.setVisibility(View.VISIBLE);

		} catch (JSONException e) {
		}
		mSwipeRefreshLayout.setRefreshing(false);
	}

	/**
	 * Fills the top-users tab from data.top_users with the same swap, clear and catch pattern as
	 * parsJSON, except that the JSONException's stack trace is printed.
	 */
	private void parsTopUserJSon(String json) {
		listView.setAdapter(topUserAdapter);
		timelineItems.clear();
		topUsersListItems.clear();
		topUserAdapter.notifyDataSetChanged();
		TopUserItem.Builder itemT;

		try {
			JSONObject obj = new JSONObject(json);
			JSONObject data_ = obj.getJSONObject("data");
			JSONArray topUsersArray = data_.getJSONArray("top_users");

			for (int i = 0; i < topUsersArray.length(); i++) {
				JSONObject userObj = (JSONObject) topUsersArray.get(i);

				JSONObject stats = (JSONObject) userObj.get("stats");
				itemT = new TopUserItem.Builder();

				itemT.setOrbsCount(stats.getInt("orbs_count"));
				itemT.setFollowersCount(stats.getInt("followers_count"));
				itemT.setFollowingCount(stats.getInt("following_count"));
				itemT.setScore(stats.getInt("user_score"));
				itemT.setId(userObj.getString("_id"));
				// The display name puts the last name first: last_name B and first_name A give "B
				// A".
				itemT.setName(userObj.getString("last_name") + " "
						+ userObj.getString("first_name"));
				itemT.setUsername(userObj.getString("username"));
				itemT.setProfilePic(userObj
						.getString("profile_image_normal"));
				// Following is true only for the exact string yes; any other value gives false.
				boolean isfollow = userObj.getString("following").equals(
						"yes");
				itemT.setFollowing(isfollow);
				itemT.build();

				topUsersListItems.add(itemT);
				topUserAdapter.notifyDataSetChanged();
				progresspanel.setVisibility(View.GONE);
				listView.setVisibility(View.VISIBLE);

			}

			topUserAdapter.notifyDataSetChanged();
			progresspanel.setVisibility(View.GONE);
			listView.setVisibility(View.VISIBLE);

		} catch (JSONException e) {
			e.printStackTrace();
		}
		mSwipeRefreshLayout.setRefreshing(false);

	}

	@Override
	public void onStop() {
		super.onStop();
		mSwipeRefreshLayout.setRefreshing(false);
	}

}
