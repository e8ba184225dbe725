/*
 * Shows the signed-in user's timeline in a swipe-to-refresh list. It first draws the JSON cached
 * in shared preferences, then asks the server for fresh data, and appends older pages when the
 * list is scrolled down to its footer. Replies arrive through Retrofit callbacks in manageOrbs and
 * getMoreOrbs, which hand the JSON text to parsJSON (replace) or doAddNewOrbs (append). Both
 * parsers turn each "data" entry into a Timeline.Builder in timelineItems, the list the adapter
 * shows. A successful fetch also caches the reply, refreshes the comma-joined username list used
 * for mentions, and starts the SaveJSON worker, which prunes a storage folder and registers the
 * device with GCM. A separate thread compares the installed version with the store page's and
 * posts an update dialog an hour later.
 */
package com.cysalix.app.fragment;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.cysalix.app.R;
import com.cysalix.app.activity.SingleOrbActivity;
import com.cysalix.app.activity.ThankyouActivity;
import com.cysalix.app.activity.VoiceOrbActivity;
import com.cysalix.app.adapter.TimelineListAdapter;
import com.cysalix.app.app.AppController;
import com.cysalix.app.model.api.OrbiApi;
import com.cysalix.app.model.api.RestApiManager;
import com.cysalix.app.model.pojo.Timeline;
import com.cysalix.app.utils.CommonUtils;
import com.cysalix.app.utils.SessionManager;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.Jsoup;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class TimeLineFragment extends Fragment {

	private ImageButton btnVoiceOrb;
	private TimelineListAdapter listAdapter;

	private ListView listView = null;
	private View buttonPanel;
	private RelativeLayout progressPanel;
	private SwipeRefreshLayout mSwipeRefreshLayout;

	/**
	 * First visible row seen by the previous scroll callback. Comparing it with the current one
	 * tells the scroll direction, which decides whether the button panel hides or shows.
	 */
	private int lastposition;

	/**
	 * Footer row shown while an older page loads. doAddNewOrbs removes it from the list once a
	 * page comes back empty.
	 */
	View loadMoreView;
	GoogleCloudMessaging gcm;
	String PROJECT_NUMBER = "YOUR_GCM_SENDER_ID";
	/**
	 * Written on the worker's background thread by gcm.register, then read in getParams when
	 * Volley builds the registration body.
	 */
	String regid = "";

	String register = "register";

	HashMap<String, String> headers;
	

	/**
	 * Backing list of the adapter. parsJSON clears and refills it, doAddNewOrbs appends to it, and
	 * each change is followed by notifyDataSetChanged. The id of its last entry is the paging
	 * cursor.
	 */
	private List<Timeline.Builder> timelineItems = new ArrayList<Timeline.Builder>();

	/**
	 * Set only by parseJsonFeed, to the number of entries in the page it parsed.
	 */
	private int counter = 0;

	/**
	 * True from the moment an older page is requested until its callback returns. onScroll starts
	 * no second request while it is set.
	 */
	private boolean loadingMore = false;
	/**
	 * Session ID read in onCreateView. It is passed to getOrbiAPI for every timeline, paging and
	 * mention request.
	 */
	String authorisationHeader = " ";
	String url_load_new;
	String url_load_previous;

	private RestApiManager mApiManager;

	private String TAG = TimeLineFragment.class.getSimpleName();
	/**
	 * Last successful timeline reply, cached under "TIMELINE_JSON". It is re-read by
	 * checkConnectivity and redrawn by manageOrbs' failure callback.
	 */
	private String storedJson = " ";

	String orbId;

	/**
	 * Argument of getAutoComplete; onCreateView sets it to "connections" before the first request.
	 */
	private String connection = "";
	/**
	 * Used by checkForUpdate both to read the installed versionName and to build the store page
	 * query.
	 */
	String package_name;

	View popup;

	/**
	 * Stopped and released by the voice button when it is playing, so audio does not continue
	 * behind the recorder screen.
	 */
	private MediaPlayer myPlayer;
	private boolean isPlaying = false;

	/**
	 * Builds the views, wires the listeners and starts the first load. listAdapter must be set
	 * before checkConnectivity runs, because parsJSON calls notifyDataSetChanged on it.
	 */
	@Override
	public View onCreateView(final LayoutInflater inflater,
			final ViewGroup container, final Bundle savedInstanceState) {

		// Must exist before checkConnectivity, which reaches manageOrbs and getOrbiAPI through it.
		mApiManager = new RestApiManager();
		final View view = inflater.inflate(R.layout.fragment_timeline,
				container, false);

		// Read the session ID
		authorisationHeader = SessionManager.getSessionID(getActivity());

		mSwipeRefreshLayout = (SwipeRefreshLayout) view
				.findViewById(R.id.swiperefresh);

		connection = "connections";
		package_name = getActivity().getPackageName();

		storedJson = SessionManager.getSharedPreference(getActivity(),
				"TIMELINE_JSON", "");

		// The footer is inflated without a parent and stays hidden until a page of older entries
		// is being fetched.
		loadMoreView = ((LayoutInflater) getActivity().getSystemService(
				Context.LAYOUT_INFLATER_SERVICE)).inflate(
				R.layout.listview_footer, null, false);
		loadMoreView.setVisibility(View.GONE);

		final RelativeLayout bottomButtonBar = (RelativeLayout) view
				.findViewById(R.id.bottomButtonBar);

		buttonPanel = view.findViewById(R.id.buttonPanel);

		listView = (ListView) view.findViewById(R.id.timeLineListView);
		listView.setVisibility(View.VISIBLE);
		// Added before setAdapter. Before Android 4.4, ListView throws if a footer is added after
		// an adapter is set.
		listView.addFooterView(loadMoreView);

		progressPanel = (RelativeLayout) view
				.findViewById(R.id.progresspanelT);
		listAdapter = new TimelineListAdapter(getActivity(), timelineItems);

		listView.setAdapter(listAdapter);

		mApiManager = new RestApiManager();

		checkConnectivity();

		// for updating app: the store page is read off the UI thread, and the dialog is posted back
		// to it for an hour later
		final Handler mHandler = new Handler();
		new Thread() {
			@Override
			public void run() {
				// checkForUpdate does blocking network I/O, so it runs on this thread. The Handler
				// was created on the UI thread, so the posted dialog runs there.
				if (checkForUpdate() == true) {
					mHandler.postDelayed(showUpdate, DateUtils.HOUR_IN_MILLIS);
				}
			}
		}.start();

		mSwipeRefreshLayout.setColorScheme(R.color.app_blue, R.color.Green,
				R.color.Orange, R.color.ourlightred);
		// A pull-down reruns the same cached-then-network load as the first start.
		mSwipeRefreshLayout
				.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
					@Override
					public void onRefresh() {
						checkConnectivity();
					}

				});

		//
		// ORB SELECTION
		//

		btnVoiceOrb = (ImageButton) view.findViewById(R.id.btnVoiceOrb);
		btnVoiceOrb.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View clicked) {

				Intent i = new Intent(getActivity(), VoiceOrbActivity.class);
				// The extra tells the recorder screen which kind of orb to create.
				i.putExtra("orb_id", CommonUtils.VOICE_ORB);
				startActivity(i);

				// Released and set to null so later checks see no player. A player that exists but
				// is paused is left untouched.
				if (myPlayer != null) {
					if (myPlayer.isPlaying()) {
						isPlaying = false;

						myPlayer.stop();

						myPlayer.release();
						myPlayer = null;
					}

				}
			}
		});

		// Giving the button focus, for example from a keyboard or D-pad, opens the recorder just
		// as a tap does.
		btnVoiceOrb.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					v.performClick();
				}
			}
		});

		// Translation 0 puts the panel in its resting place. The scroll listener later slides it
		// off and back.
		buttonPanel.animate().translationY(0)
				.setInterpolator(new DecelerateInterpolator(2)).start();

		progressPanel.setVisibility(View.GONE);
		mSwipeRefreshLayout.setVisibility(View.VISIBLE);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(final AdapterView<?> parent,
					View clickedView, final int position, final long id) {
				Timeline.Builder timelineItem = (Timeline.Builder) parent
						.getItemAtPosition(position);
				// Clicks on the load-more footer, after the last item, are ignored.
				int lastP = timelineItems.size() - 1;
				// Example: with 20 items, lastP is 19 and the footer sits at position 20, where
				// getItemAtPosition returns the footer's data, which is null. The test must
				// therefore come before reading its id.
				if (position <= lastP) {
					orbId = timelineItem.id;

					Intent intent = new Intent(getActivity(),
							SingleOrbActivity.class);

					intent.putExtra("orbId", orbId);
					// The flag is set on the intent here before SingleOrbActivity is started.
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

					startActivity(intent);

				}

			}
		});

		// Each scroll callback does two jobs: it requests an older page when the end is reached,
		// and it hides or shows the button panel by scroll direction.
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {

				int currentPosition = view.getFirstVisiblePosition();

				// Example: first visible 15 and 6 visible rows give 21. With 20 items plus the
				// footer, totalItemCount is 21, so the footer is on screen and a page is
				// requested.
				int lastInScreen = firstVisibleItem + visibleItemCount;

				if ((lastInScreen == totalItemCount) && !(loadingMore)) {

					// An empty list has no last id to page from, so nothing is requested.
					if (timelineItems.size() != 0) {
						loadMoreView.setVisibility(View.VISIBLE);
						loadingMore = true;
						// The id of the oldest shown entry is sent as the "before" cursor, so the
						// server returns entries after it in the feed.
						url_load_previous = timelineItems.get(
								timelineItems.size() - 1).id;
						getMoreOrbs(url_load_previous);
					}
				}

				// A higher first row means the user scrolled down. The panel slides off by its
				// height plus 16 pixels and both bars are hidden.
				if (currentPosition > lastposition) {
					buttonPanel
							.animate()
							.translationY(buttonPanel.getHeight() + 16)
							.setInterpolator(new AccelerateInterpolator(2))
							.start();

					buttonPanel.setVisibility(View.GONE);
					bottomButtonBar.setVisibility(View.GONE);
					bottomButtonBar.animate();
				}

				// A lower first row means the user scrolled up, and both bars come back. An
				// unchanged row leaves them as they are.
				if (currentPosition < lastposition) {

					buttonPanel.animate().translationY(0)
							.setInterpolator(new DecelerateInterpolator(2))
							.start();

					buttonPanel.setVisibility(View.VISIBLE);
					bottomButtonBar.setVisibility(View.VISIBLE);

				}
				lastposition = currentPosition;
			}

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {

			}
		});

		return view;
	}

	/**
	 * Redraws the feed from the cache, if any, and then either reports the missing connection or
	 * fetches fresh data. The spinner is stopped in both branches; in the online branch the fetch
	 * is still running, and its callbacks stop it again.
	 */
	@SuppressWarnings("unchecked")
	private void checkConnectivity() {
		storedJson = SessionManager.getSharedPreference(getActivity(),
				"TIMELINE_JSON", "");

		if (!CommonUtils.isNetworkAvailable(getActivity())) {
			if (storedJson != null && storedJson != "") {
				parsJSON(storedJson);
			}
			Toast.makeText(getActivity(),
					"Can't refresh Feed! Sorry there is no internet connection",
					Toast.LENGTH_SHORT).show();
			mSwipeRefreshLayout.setRefreshing(false);

		} else {

			String storedJson = SessionManager.getSharedPreference(getActivity(),
					"TIMELINE_JSON", "");

			if (storedJson != null && storedJson != "") {
				parsJSON(storedJson);
			}

			// The cached feed stays on screen until this reply replaces it.
			manageOrbs(authorisationHeader);
			mSwipeRefreshLayout.setRefreshing(false);
		}
	}

	/**
	 * Requests the newest timeline page. A "success" status caches the raw body, shows the list,
	 * reparses it and refreshes the mention list. Any other status shows the server's message,
	 * then clears SessionManager's stored values and the Volley response cache.
	 */
	private void manageOrbs(String authHeader) {

		OrbiApi orbiApi = mApiManager.getOrbiAPI(authHeader);

		orbiApi.getOrbs(new Callback<String>() {

			@Override
			public void success(String json, Response response) {

				// An empty reply body arrives as null and leaves the feed as it is, and so does a
				// reply that comes after the user has closed the screen.
				if (json == null || getActivity() == null)
					return;
				JSONObject object;
				try {
					object = new JSONObject(json);
					// A reply without "status" throws here. It lands in the catch below, which
					// only logs, so the screen keeps what it shows.
					String stat = object.getString("status");
					if (stat.equals("success")) {

						// Start Worker Thread
						SaveJSON mSave = new SaveJSON();
						// Started on every successful fetch, so folder pruning and GCM
						// registration repeat with each refresh.
						mSave.start();

						// Cached so the next start, or a refresh while offline, can draw this
						// reply at once.
						SessionManager.putSharedPreference(getActivity(),
								"TIMELINE_JSON", (json));
						progressPanel.setVisibility(View.GONE);
						listView.setVisibility(View.VISIBLE);

						parsJSON(json);
						// The @mention list is fetched with every fresh timeline.
						manageAutoComplete(authorisationHeader);

						mSwipeRefreshLayout.setRefreshing(false);

					} else {

						String msg = object.getString("message");
						Toast.makeText(getActivity(), msg, Toast.LENGTH_LONG)
								.show();

						SessionManager.clearSharedPreference(getActivity());

						AppController.getInstance().getRequestQueue()
								.getCache().clear();
					}

				} catch (JSONException e) {
					e.printStackTrace();
				}

			}

			@Override
			public void failure(RetrofitError error) {
				Log.e(TAG, "ERROR TIMELINE" + error.getMessage());
				// Falls back to the copy that checkConnectivity last read into the field.
				if (storedJson != null && storedJson != "") {
					parsJSON(storedJson);
				}
				mSwipeRefreshLayout.setRefreshing(false);
			}
		});

	}

	/**
	 * Replaces the whole list with the "data" array of a timeline reply. Nullable keys (voice_orb,
	 * photo_orb, faved, reorbed, url) are checked with isNull first. Any other missing key throws
	 * JSONException, which is swallowed: entries parsed before it stay, and the rest are dropped.
	 */
	private void parsJSON(String storedJson) {

		// Cleared first, so a refresh replaces the feed instead of adding a second copy.
		timelineItems.clear();
		listAdapter.notifyDataSetChanged();

		try {
			// Parse JSON
			JSONObject obj = new JSONObject(storedJson);

			Log.d("TIMELINE STORED JSON :", (storedJson));

			JSONArray timelineArray = obj.getJSONArray("data");

			for (int i = 0; i < timelineArray.length(); i++) {
				JSONObject timelineObj = timelineArray.getJSONObject(i);

				String voiceUrl = null;

				if (timelineObj.isNull("voice_orb")) {
					voiceUrl = null;
				} else {
					voiceUrl = timelineObj.getString("voice_orb");
				}

				Timeline.Builder item = new Timeline.Builder(voiceUrl, 1024);

				item.setVoice(voiceUrl);

				item.setStatus(timelineObj.getString("text"));
				item.setType(timelineObj.getString("type"));
				item.setOrbType(timelineObj.getString("orb_type"));

				item.setTimeStamp(timelineObj.getString("timestamp"));
				item.setId(timelineObj.getString("_id"));
				item.setShareOrbId(timelineObj.getString("slug"));

				item.setFavCount(timelineObj.getInt("fav_count"));
				item.setReorbCount(timelineObj.getInt("reorb_count"));

				JSONObject authorObject = timelineObj
						.getJSONObject("author");

				item.setName(authorObject.getString("username"));
				item.setProfilePic(authorObject
						.getString("profile_image_normal"));
				item.setProfileBanner(authorObject.getString("profile_cover"));

				String image = null;

				if (timelineObj.isNull("photo_orb")) {
					image = null;
				} else {
					image = timelineObj.getString("photo_orb");
				}
				item.setImage(image);

				item.setName(authorObject.getString("username"));
				item.setProfilePic(authorObject
						.getString("profile_image_normal"));
				item.setProfileBanner(authorObject.getString("profile_cover"));

				item.setFollowing_(authorObject.getString("following"));
				// Entries of type "ask_orb" are not read for "duration" and get no duration from
				// this parser.
				if (!item.type.equals("ask_orb")) {
					item.setDuration(timelineObj.getInt("duration"));
				}

				// Type-specific fields. reply_orb gets the replied author's name and ask_reply the
				// asker's name. The orb_type "reorb" check is reached only when type is none of
				// the three above. Example: type "reply_orb" with orb_type "reorb" takes only the
				// reply branch and gets no reorb fields.
				if (item.type.equals("reply_orb")) {
					JSONObject replied_orb_authorObject = timelineObj
							.getJSONObject("replied_orb_author");
					item.setReply_receiver_name(replied_orb_authorObject
							.getString("username"));

				} else if (item.type.equals("ask_reply")) {
					item.setFavCount(timelineObj.getInt("fav_count"));

					JSONObject receiverAuthorObject = timelineObj
							.getJSONObject("ask_orb_author");
					item.setAsk_receiver_name(receiverAuthorObject
							.getString("username"));

					int faved = 0;

					if (timelineObj.isNull("faved")) {
						faved = 0;
					} else {
						faved = timelineObj.getInt("faved");
					}
					// 1 maps to true and 0 to false. Any other number leaves the builder's flag as
					// it was.
					if (faved == 1) {
						item.setFaved(true);
					} else if (faved == 0) {
						item.setFaved(false);
					}

				} else if (item.type.equals("ask_orb")) {

					item.setFavCount(timelineObj.getInt("fav_count"));

					int faved = 0;

					if (timelineObj.isNull("faved")) {
						faved = 0;
					} else {
						faved = timelineObj.getInt("faved");
					}
					if (faved == 1) {
						item.setFaved(true);
					} else if (faved == 0) {
						item.setFaved(false);
					}

				} else if (item.orbType.equals("reorb")) {

					JSONObject reorbed_orb_authorObject = timelineObj
							.getJSONObject("reorbed_orb_author");
					item.setReorbprofilePic(reorbed_orb_authorObject
							.getString("profile_image_normal"));

					JSONObject authorObj = timelineObj
							.getJSONObject("reorbed_orb_author");

					item.setReorb_receiver_name(authorObj.getString("username"));
				}

				// Only the exact string "yes" counts as following. Anything else, including "Yes",
				// gives false.
				if (authorObject.getString("following").equals("yes")) {
					item.setFollowing(true);
				} else {
					item.setFollowing(false);
				}

				// Applied after the type branches for every entry, so this is the faved value each
				// item ends with.
				int faved = 0;

				if (timelineObj.isNull("faved")) {
					faved = 0;
				} else {
					faved = timelineObj.getInt("faved");
				}
				if (faved == 1) {
					item.setFaved(true);
				} else if (faved == 0) {
					item.setFaved(false);
				}

				int reorbed = 0;

				if (timelineObj.isNull("reorbed")) {
					reorbed = 0;
				} else {
					reorbed = timelineObj.getInt("reorbed");
				}
				if (reorbed == 1) {
					item.setReorbed(true);
				} else if (reorbed == 0) {
					item.setReorbed(false);
				}

				String feedUrl = null;

				if (timelineObj.isNull("url")) {
					feedUrl = null;
				} else {
					feedUrl = timelineObj.getString("url");
				}

				item.setUrl(feedUrl);

				// The builder itself, not what build() returns, is stored in the list the adapter
				// reads.
				item.build();

				timelineItems.add(item);
				listAdapter.notifyDataSetChanged();
				
				

				// Runs after the item is in the list. Because the list holds this same builder,
				// the change still reaches the adapter on its next redraw.
				if (item.following_.equals("yes")) {
					item.setFollowing(true);
				} else {
					item.setFollowing(false);
				}

			}

			listAdapter.notifyDataSetChanged();

		} catch (JSONException e) {

		}

		// Also reached after a swallowed parse error, so the spinner never stays on.
		mSwipeRefreshLayout.setRefreshing(false);

	}

	@SuppressWarnings("unchecked")
	private void getMoreOrbs(String before) {
		// Set here as well, so a call that does not come from onScroll still blocks onScroll from
		// sending another request.
		loadingMore = true;

		OrbiApi orbiApi = mApiManager.getOrbiAPI(authorisationHeader);

		orbiApi.getMoreOrbs(before, new Callback<String>() {

			@Override
			public void success(String json, Response response) {

				loadingMore = false;

				// An empty reply body arrives as null and adds nothing.
				if (json != null)
					doAddNewOrbs(json);

				mSwipeRefreshLayout.setRefreshing(false);
			}

			@Override
			public void failure(RetrofitError error) {
				Log.e(TAG, "ERROR FOLLOWERS" + error.getMessage());
				// The next scroll to the footer asks for the page again.
				loadingMore = false;

				mSwipeRefreshLayout.setRefreshing(false);
			}
		});

	}

	/**
	 * Appends one page of older entries to the list. An empty "data" array means there is nothing
	 * older, and the footer row is taken out of the list. Parse errors are printed, and entries
	 * added before the failing one stay.
	 */
	private void doAddNewOrbs(String json) {

		try {
			// Parse JSON
			JSONObject obj = new JSONObject(json);

			JSONArray timelineArray = obj.getJSONArray("data");

			if (timelineArray.length() == 0) {

				listView.removeFooterView(loadMoreView);

			}

			else {

				for (int i = 0; i < timelineArray.length(); i++) {
					JSONObject timelineObj = timelineArray.getJSONObject(i);

					String voiceUrl = null;

					if (timelineObj.isNull("voice_orb")) {
						voiceUrl = null;
					} else {
						voiceUrl = timelineObj.getString("voice_orb");
					}

					Timeline.Builder item = new Timeline.Builder(voiceUrl, 1000);
					item.setVoice(voiceUrl);

					item.setStatus(timelineObj.getString("text"));
					item.setType(timelineObj.getString("type"));
					item.setOrbType(timelineObj.getString("orb_type"));

					item.setTimeStamp(timelineObj.getString("timestamp"));
					item.setId(timelineObj.getString("_id"));
					item.setShareOrbId(timelineObj.getString("slug"));

					item.setFavCount(timelineObj.getInt("fav_count"));
					item.setReorbCount(timelineObj.getInt("reorb_count"));

					JSONObject authorObject = timelineObj
							.getJSONObject("author");

					item.setName(authorObject.getString("username"));
					item.setProfilePic(authorObject
							.getString("profile_image_normal"));
					item.setProfileBanner(authorObject
							.getString("profile_cover"));

					item.setStatus(timelineObj.getString("text"));

					item.setId(timelineObj.getString("_id"));
					item.setShareOrbId(timelineObj.getString("slug"));

					item.setFavCount(timelineObj.getInt("fav_count"));
					item.setReorbCount(timelineObj.getInt("reorb_count"));

					item.setType(timelineObj.getString("type"));
					item.setOrbType(timelineObj.getString("orb_type"));
					item.setTimeStamp(timelineObj.getString("timestamp"));
					item.setShareOrbId(timelineObj.getString("slug"));

					String image = null;

					if (timelineObj.isNull("photo_orb")) {
						image = null;
					} else {
						image = timelineObj.getString("photo_orb");
					}
					item.setImage(image);

					item.setName(authorObject.getString("username"));
					item.setProfilePic(authorObject
							.getString("profile_image_normal"));
					item.setProfileBanner(authorObject
							.getString("profile_cover"));

					item.setFollowing_(authorObject.getString("following"));
					if (!item.type.equals("ask_orb")) {
						item.setDuration(timelineObj.getInt("duration"));
					}

					// The branch order differs from parsJSON: here the orb_type "reorb" test comes
					// before the ask tests. An ask_orb or ask_reply entry whose orb_type is
					// "reorb" gets the reorb author fields and not its ask fields.
					if (item.type.equals("reply_orb")) {
						JSONObject replied_orb_authorObject = timelineObj
								.getJSONObject("replied_orb_author");
						item.setReply_receiver_name(replied_orb_authorObject
								.getString("username"));

					} else if (item.orbType.equals("reorb")) {

						JSONObject reorbed_orb_authorObject = timelineObj
								.getJSONObject("reorbed_orb_author");
						item.setReorbprofilePic(reorbed_orb_authorObject
								.getString("profile_image_normal"));

						JSONObject authorObj = timelineObj
								.getJSONObject("reorbed_orb_author");

						item.setReorb_receiver_name(authorObj
								.getString("username"));

					} else if (item.type.equals("ask_orb")) {

						item.setFavCount(timelineObj.getInt("fav_count"));

						int faved = 0;

						if (timelineObj.isNull("faved")) {
							faved = 0;
						} else {
							faved = timelineObj.getInt("faved");
						}
						if (faved == 1) {
							item.setFaved(true);
						} else if (faved == 0) {
							item.setFaved(false);
						}

					}

					else if (item.type.equals("ask_reply")) {

						item.setFavCount(timelineObj.getInt("fav_count"));

						JSONObject receiverAuthorObject = timelineObj
								.getJSONObject("ask_orb_author");
						item.setAsk_receiver_name(receiverAuthorObject
								.getString("username"));

						int faved = 0;

						if (timelineObj.isNull("faved")) {
							faved = 0;
						} else {
							faved = timelineObj.getInt("faved");
						}
						if (faved == 1) {
							item.setFaved(true);
						} else if (faved == 0) {
							item.setFaved(false);
						}

					} else if (item.type.equals("ask_orb")) {

						item.setFavCount(timelineObj.getInt("fav_count"));

						int faved = 0;

						if (timelineObj.isNull("faved")) {
							faved = 0;
						} else {
							faved = timelineObj.getInt("faved");
						}
						if (faved == 1) {
							item.setFaved(true);
						} else if (faved == 0) {
							item.setFaved(false);
						}

					}

					if (authorObject.getString("following").equals("yes")) {
						item.setFollowing(true);
					} else {
						item.setFollowing(false);
					}

					int faved = 0;

					if (timelineObj.isNull("faved")) {
						faved = 0;
					} else {
						faved = timelineObj.getInt("faved");
					}
					if (faved == 1) {
						item.setFaved(true);
					} else if (faved == 0) {
						item.setFaved(false);
					}

					int reorbed = 0;

					if (timelineObj.isNull("reorbed")) {
						reorbed = 0;
					} else {
						reorbed = timelineObj.getInt("reorbed");
					}
					if (reorbed == 1) {
						item.setReorbed(true);
					} else if (reorbed == 0) {
						item.setReorbed(false);
					}

					String feedUrl = null;

					if (timelineObj.isNull("url")) {
						feedUrl = null;
					} else {
						feedUrl = timelineObj.getString("url");
					}

					item.setUrl(feedUrl);
					item.build();

					// Appended after the existing entries, so the next scroll to the end sends
					// this page's last id as the cursor.
					timelineItems.add(item);

					listAdapter.notifyDataSetChanged();

					if (item.following_.equals("yes")) {
						item.setFollowing(true);
					} else {
						item.setFollowing(false);
					}

				}
				listAdapter.notifyDataSetChanged();

			}
		}

		catch (JSONException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Parsing json response into timeline items
	 * */
	
	private void parseJsonFeed(JSONObject response) {
		// Parses an already decoded reply object. An empty "data" array opens ThankyouActivity and
		// finishes the host activity. Otherwise the method clears the list and builds one
		// Timeline.Builder per entry. "replied_orb_author" is read for every entry, so an entry
		// without it ends the parse with a JSONException.
		try {
			JSONArray timelineArray = response.getJSONArray("data");

			if (timelineArray.length() == 0) {
				Intent intent = new Intent(getActivity(),
						ThankyouActivity.class);
				startActivity(intent);

				getActivity().finish();

			}

			else {

				timelineItems.clear();

				listAdapter.notifyDataSetChanged();

				for (int i = 0; i < timelineArray.length(); i++) {
					JSONObject timelineObj = (JSONObject) timelineArray.get(i);
					String voiceUrl = null;

					if (timelineObj.isNull("voice_orb")) {
						voiceUrl = null;
					} else {
						voiceUrl = timelineObj.getString("voice_orb");
					}
					Timeline.Builder item = new Timeline.Builder(voiceUrl, 1000);
					item.setVoice(voiceUrl);
					item.setStatus(timelineObj.getString("text"));
					item.setType(timelineObj.getString("type"));
					item.setOrbType(timelineObj.getString("orb_type"));

					item.setTimeStamp(timelineObj.getString("timestamp"));
					item.setId(timelineObj.getString("_id"));
					item.setShareOrbId(timelineObj.getString("slug"));

					JSONObject authorObject = timelineObj
							.getJSONObject("author");
					JSONObject replied_orb_author = timelineObj
							.getJSONObject("replied_orb_author");
					item.setName(authorObject.getString("username"));
					item.setProfilePic(authorObject
							.getString("profile_image_normal"));
					item.setProfileBanner(authorObject.getString("profile_cover"));

					if (authorObject.getString("following").equals("yes")) {
						item.setFollowing(true);
					} else {
						item.setFollowing(false);
					}
					if (!item.type.equals("ask_orb")) {
						item.setDuration(timelineObj.getInt("duration"));
					}

					if (item.type.equals("voice_orb")) {
						item.setFavCount(timelineObj.getInt("fav_count"));
						item.setReorbCount(timelineObj.getInt("reorb_count"));

						int faved = 0;

						if (timelineObj.isNull("faved")) {
							faved = 0;
						} else {
							faved = timelineObj.getInt("faved");
						}
						if (faved == 1) {
							item.setFaved(true);
						} else if (faved == 0) {
							item.setFaved(false);
						}
						int reorbed = 0;

						if (timelineObj.isNull("reorbed")) {
							reorbed = 0;
						} else {
							reorbed = timelineObj.getInt("reorbed");
						}
						if (reorbed == 1) {
							item.setReorbed(true);
						} else if (reorbed == 0) {
							item.setReorbed(false);
						}

					} else if (item.type.equals("photo_orb")) {

						String image = null;

						if (timelineObj.isNull("photo_orb")) {
							image = null;
						} else {
							image = timelineObj.getString("photo_orb");
						}

						item.setVoice(voiceUrl);
						item.setImage(image);
						item.setFavCount(timelineObj.getInt("fav_count"));
						item.setReorbCount(timelineObj.getInt("reorb_count"));

						int faved = 0;

						if (timelineObj.isNull("faved")) {
							faved = 0;
						} else {
							faved = timelineObj.getInt("faved");
						}
						if (faved == 1) {
							item.setFaved(true);
						} else if (faved == 0) {
							item.setFaved(false);
						}

						int reorbed = 0;

						if (timelineObj.isNull("reorbed")) {
							reorbed = 0;
						} else {
							reorbed = timelineObj.getInt("reorbed");
						}
						if (reorbed == 1) {
							item.setReorbed(true);
						} else if (reorbed == 0) {
							item.setReorbed(false);
						}

					}

					else if (item.orbType.equals("reorb")) {

						JSONObject reorbed_orb_authorObject = timelineObj
								.getJSONObject("reorbed_orb_author");
						item.setReorbprofilePic(reorbed_orb_authorObject
								.getString("profile_image_normal"));

					} else if (item.type.equals("reply_orb")) {

						JSONObject authorObject1 = timelineObj
								.getJSONObject("author");
						item.setName(authorObject1.getString("username"));
						item.setProfilePic(authorObject1
								.getString("profile_image_normal"));

						item.setId(timelineObj.getString("_id"));

						item.setShareOrbId(timelineObj.getString("slug"));

						item.setFavCount(timelineObj.getInt("fav_count"));
						item.setReorbCount(timelineObj.getInt("reorb_count"));

						item.setStatus(timelineObj.getString("text"));
						item.setTimeStamp(timelineObj.getString("timestamp"));

						item.setReply_receiver_name(replied_orb_author
								.getString("username"));

						int faved = 0;

						if (timelineObj.isNull("faved")) {
							faved = 0;
						} else {
							faved = timelineObj.getInt("faved");
						}
						if (faved == 1) {
							item.setFaved(true);
						} else if (faved == 0) {
							item.setFaved(false);
						}
						int reorbed = 0;

						if (timelineObj.isNull("reorbed")) {
							reorbed = 0;
						} else {
							reorbed = timelineObj.getInt("reorbed");
						}
						if (reorbed == 1) {
							item.setReorbed(true);
						} else if (reorbed == 0) {
							item.setReorbed(false);
						}

					} else if (item.type.equals("ask_orb")) {

						item.setFavCount(timelineObj.getInt("fav_count"));

						int faved = 0;

						if (timelineObj.isNull("faved")) {
							faved = 0;
						} else {
							faved = timelineObj.getInt("faved");
						}
						if (faved == 1) {
							item.setFaved(true);
						} else if (faved == 0) {
							item.setFaved(false);
						}
					}

					else if (item.type.equals("ask_reply")) {

						item.setFavCount(timelineObj.getInt("fav_count"));

						JSONObject receiverAuthorObject = timelineObj
								.getJSONObject("ask_orb_author");
						item.setAsk_receiver_name(receiverAuthorObject
								.getString("username"));

						int faved = 0;

						if (timelineObj.isNull("faved")) {
							faved = 0;
						} else {
							faved = timelineObj.getInt("faved");
						}
						if (faved == 1) {
							item.setFaved(true);
						} else if (faved == 0) {
							item.setFaved(false);
						}

					}

					
					String feedUrl = null;

					if (timelineObj.isNull("url")) {
						feedUrl = null;
					} else {
						feedUrl = timelineObj.getString("url");
					}
					
					item.setUrl(feedUrl);

					
				}
				
				// Records how many entries this page held.
				counter = timelineArray.length();

			
				listAdapter.notifyDataSetChanged();

			}

		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Cancels queued Volley requests carrying either timeline tag, so their responses are not
	 * delivered after the screen stops.
	 */
	@Override
	public void onStop() {
		super.onStop();
		mSwipeRefreshLayout.setRefreshing(false);

		// Cancel all requests
		AppController.getInstance().getRequestQueue()
				.cancelAll(CommonUtils.TIMELINE_NETWORK_TAG);
		AppController.getInstance().getRequestQueue()
				.cancelAll(CommonUtils.TIMELINE_ADDORB_NETWORK_TAG);

	}

	/**
	 * Thread whose run only launches an AsyncTask. That task's background step prunes the storage
	 * folder and then registers with GCM, posting the ID to the server through Volley.
	 */
	public class SaveJSON extends Thread {

		private String mJSON;

		@Override
		public void run() {
			super.run();

			getRegId();

		}

		public void getRegId() {
			new AsyncTask<Void, Void, String>() {
				@Override
				protected String doInBackground(Void... params) {
					String msg = "";

					// CREATE LISTS FOLDER ON SDCARD

					final String WORKING_DIR = Environment
							.getExternalStorageDirectory().getAbsolutePath()
							+ "/Android/data/orbi/";

					// The folder is created when missing. When it already exists with more than 25
					// entries, it is deleted along with its contents: 26 entries trigger
					// deleteDir, 25 are kept.
					File myNewFolder = new File(WORKING_DIR);
					if (!myNewFolder.exists()) {
						myNewFolder.mkdirs();

					}

					else {
						File dir = new File(WORKING_DIR);

						File[] files = dir.listFiles();
						if (files.length > 25) {
							deleteDir(dir);

						}

					}

					try {

						// Captured as a final local so the anonymous request below can put it in
						// its parameters.
						final String timezone = TimeZone.getDefault().getID();

						// Created once and kept in the field, so later runs reuse the same
						// instance.
						if (gcm == null) {
							gcm = GoogleCloudMessaging
									.getInstance(getActivity());
						}
						// register blocks on the network, which is why it runs in doInBackground.
						// An IOException skips the POST and only sets msg.
						regid = gcm.register(PROJECT_NUMBER);
						msg = "Device registered, registration ID=" + regid;

						Log.i("GCM", "Device registered");

						// Both listeners are empty, so the server's answer and any error are
						// ignored.
						StringRequest req = new StringRequest(Request.Method.POST,
								"https://api.voiceapp.example/uchannel/Android",
								new com.android.volley.Response.Listener<String>() {

									@Override
									public void onResponse(String response) {

									}
								}, new com.android.volley.Response.ErrorListener() {

									@Override
									public void onErrorResponse(VolleyError error) {

									}
								}) {
							/**
							 * Passing the registration parameters
							 * */
							@Override
							protected Map<String, String> getParams()
									throws AuthFailureError {
								// Sent as form fields of the POST body: the GCM ID, the fixed
								// action word and the device's time zone ID.
								Map<String, String> params = new HashMap<String, String>();
								params.put("reg_id", regid);
								params.put("action", register);
								params.put("timezone", timezone);

								return params;
							}

							@Override
							public Map<String, String> getHeaders()
									throws AuthFailureError {

								// The session ID is sent as the cookie header, the same value used
								// for the Retrofit calls.
								headers = new HashMap<String, String>();
								headers.put("cookie", SessionManager
										.getSessionID(getActivity()));

								return headers;
							}

						};

						// Adding request to volley request queue
						AppController.getInstance().addToRequestQueue(req);

					} catch (IOException ex) {
						msg = "Error :" + ex.getMessage();

					}
					// The message is handed to onPostExecute, which does nothing with it.
					return msg;
				}

				@Override
				protected void onPostExecute(String msg) {
					super.onPostExecute(msg);

				}
			}.execute(null, null, null);
		}

		/**
		 * Deletes depth-first, because File.delete fails on a directory that still has children.
		 */
		void deleteDir(File dir) {
			if (dir.isDirectory()) {
				String[] children = dir.list();
				for (int i = 0; i < children.length; i++) {

					deleteDir(new File(dir, children[i]));

				}

			}
			dir.delete();

			manageAutoComplete(authorisationHeader);

			// checkForUpdate blocks on the network, which this background thread can afford.
			if (checkForUpdate() == true) {

				// This runs in the task's background; a toast is shown on the UI thread.
				getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(getActivity(), "There is a new Update",
								Toast.LENGTH_SHORT).show();
					}
				});
			}
		}

	}

	/**
	 * Runs on the UI thread through the Handler from onCreateView, an hour after the version check
	 * found a newer release.
	 */
	Runnable showUpdate = new Runnable() {
		public void run() {
			// The home screen may have been closed within the hour.
			if (getActivity() == null) {
				return;
			}
			AlertDialog.Builder builder = new AlertDialog.Builder(
					getActivity());
			builder.setIcon(R.drawable.ic_launcher);
			builder.setTitle("Update available");
			builder.setMessage("An update for Orbi is available on Play Store.");
			// The positive button opens the store listing with ACTION_VIEW. "Later" only dismisses
			// the dialog.
			builder.setPositiveButton("Update now",
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog,
								int whichButton) {

							Intent intent = new Intent(Intent.ACTION_VIEW, Uri
									.parse("https://play.google.com/store/apps/details?id=com.cysalix.app"));

							startActivity(intent);
						}

					});
			builder.setNegativeButton("Later", new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface arg0, int arg1) {

				}

			});

			builder.show();

		}
	};

	/**
	 * Compares the installed versionName with the text of the store page's softwareVersion
	 * element, using a 30-second timeout. Every failure is caught and returns false: no network, a
	 * missing element (first() returns null), or a version part that is not a number. The call
	 * blocks, so it must not run on the UI thread.
	 */
	private boolean checkForUpdate() {

		boolean updateAvailable = false;
		String curVersion = "0";
		String newVersion = "0";
		try {
			curVersion = getActivity().getPackageManager().getPackageInfo(
					package_name, 0).versionName;

			newVersion = Jsoup
					.connect(
							"https://play.google.com/store/apps/details?id="
									+ package_name + "&hl=en").timeout(30000)
					.userAgent("Mozilla/5.0 (Windows; U; WindowsNT 5.1; en-US; rv1.8.1.6) Gecko/20070725 Firefox/2.0.0.6")
					.referrer("http://www.google.com").get()
					.select("div[itemprop=softwareVersion]").first()
					.ownText();

			// Example: installed "1.2.3" gives 10203 and store "1.3.0" gives 10300, so an update
			// is reported.
			if (value(curVersion.trim()) < value(newVersion.trim())) {
				updateAvailable = true;
			} else {
				updateAvailable = false;
			}

		} catch (Exception e) {
			e.printStackTrace();

		}
		return updateAvailable;

	}

	/**
	 * Turns a dotted version into one number, weighting each part by 100 per level. Example:
	 * "1.2.3" gives value("1.2") * 100 + 3 = (1 * 100 + 2) * 100 + 3 = 10203. An empty or
	 * non-numeric part throws NumberFormatException, which checkForUpdate catches.
	 */
	private long value(String string) {
		string = string.trim();
		if (string.contains(".")) {
			final int index = string.lastIndexOf(".");
			return value(string.substring(0, index)) * 100
					+ value(string.substring(index + 1));
		} else {
			return Long.valueOf(string);
		}
	}

	/**
	 * Online, fetches the list of connections, parses it and caches the raw reply under
	 * "AUTOCOMPLETE". Offline, it parses that cached copy instead. Success leaves the spinner
	 * alone; failure stops it.
	 */
	private void manageAutoComplete(String authHeader) {

		if (CommonUtils.isNetworkAvailable(getActivity())) {

			OrbiApi orbiApi = mApiManager.getOrbiAPI(authorisationHeader);

			orbiApi.getAutoComplete(connection, new Callback<String>() {

				@Override
				public void success(String json, Response response) {

					parsAutoComplete(json);

					SessionManager.putSharedPreference(getActivity(),
							"AUTOCOMPLETE", json);
				}

				@Override
				public void failure(RetrofitError error) {
					Log.e(TAG, "ERROR AUTOCOMPLETE" + error.getMessage());
					mSwipeRefreshLayout.setRefreshing(false);
				}
			});

		}

		else {

			String autoJson = SessionManager.getSharedPreference(
					getActivity(), "AUTOCOMPLETE", "");

			// When nothing was cached yet, the empty string fails to parse, and the stored
			// followers list keeps its old value.
			parsAutoComplete(autoJson);

		}

	}

	
	/**
	 * Joins the "username" of every entry with a trailing comma and stores the result under
	 * FOLLOWERSLIST. Example: entries "ann" and "bo" give "ann,bo,". A non-success status or a
	 * JSON error leaves the stored list unchanged.
	 */
	private void parsAutoComplete(String json) {

		try {
			JSONObject obj = new JSONObject(json);

			String stat = obj.getString("status");
			if (stat.equals("success")) {

				JSONArray followingArray = obj.getJSONArray("data");

				String myFollowers = "";

				for (int i = 0; i < followingArray.length(); i++) {

					JSONObject followingObj = (JSONObject) followingArray.get(i);

					myFollowers = myFollowers
							+ followingObj.getString("username") + ",";

					
				}

				SessionManager.putSharedPreference(getActivity(),
						SessionManager.FOLLOWERSLIST, myFollowers);

			}

		}

		catch (JSONException e) {

		}
	}

}
