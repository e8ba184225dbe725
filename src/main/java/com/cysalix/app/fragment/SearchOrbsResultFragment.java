/*
 * Shows orb search results for the "query" argument in a swipe-to-refresh list. onCreateView
 * builds the views and adapter and calls checkConnectivity, which the refresh gesture also calls.
 * When online, checkConnectivity hands the session ID to manageSearch, whose async callback passes
 * the reply text to parseJsonFeed. parseJsonFeed clears timelineItems and refills it with one
 * Timeline.Builder per entry of the reply's "orbs" array, switching between the progress panel,
 * the list and the no-result text. The last successful reply is kept in storedJson and parsed
 * again when a later request fails.
 */
package com.cysalix.app.fragment;

import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cysalix.app.R;
import com.cysalix.app.adapter.TimelineListAdapter;
import com.cysalix.app.model.api.OrbiApi;
import com.cysalix.app.model.api.RestApiManager;
import com.cysalix.app.model.pojo.Timeline;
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

public class SearchOrbsResultFragment extends Fragment implements
        AbsListView.OnScrollListener {
    private String TAG = getClass().getSimpleName();
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private ListView listView;
    private TimelineListAdapter listAdapter;
    private RestApiManager mApiManager = new RestApiManager();
    String authorisationHeader = " ";
    private String storedJson = " ";
    /**
     * parseJsonFeed clears and refills this list in place, then notifies the adapter it was given
     * to in onCreateView.
     */
    private List<Timeline.Builder> timelineItems = new ArrayList<Timeline.Builder>();
    private int counter = 0, lastposition;
    private RelativeLayout progresspanel;
    private TextView txtSearchOrbs;
    private String SINCE_TIMESTAMP;
    String query;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The fragment must be created with an arguments Bundle, or getArguments() returns null
        // and this line throws NullPointerException; a missing "query" key gives an empty string.
        query = getArguments().getString("query", "");
        View view = inflater.inflate(R.layout.fragment_search_orb, container, false);
        mSwipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swiperefresh);
        listView = (ListView) view.findViewById(R.id.timeLineListView);
        // The list stays hidden and the progress panel shown until a reply arrives.
        listView.setVisibility(ListView.GONE);
        txtSearchOrbs = (TextView) view.findViewById(R.id.no_result);
        String fontPath_bold = "fonts/FreigSanProSem.otf";
        Typeface tf_bold = Typeface.createFromAsset(getActivity().getAssets(),
                fontPath_bold);
        txtSearchOrbs.setTypeface(tf_bold);
        authorisationHeader = SessionManager.getSessionID(getActivity());
        progresspanel = (RelativeLayout) view.findViewById(R.id.progresspanel);
        progresspanel.setVisibility(RelativeLayout.VISIBLE);
        // A fresh list is made each time the view is created, so the adapter built on it starts
        // empty.
        timelineItems = new ArrayList<Timeline.Builder>();
        listAdapter = new TimelineListAdapter(getActivity(), timelineItems);
        listView.setAdapter(listAdapter);
        mApiManager = new RestApiManager();
        // The first search starts as soon as the view is created, before the refresh listener is
        // attached.
        checkConnectivity();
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
     * Offline, a toast is shown and the list keeps its current rows. Online, the request is queued
     * and the refresh indicator is turned off at once; the callbacks turn it off again when the
     * reply or error arrives.
     */
    private void checkConnectivity() {
        if (!CommonUtils.isNetworkAvailable(getActivity())) {

            Toast.makeText(getActivity(),
                    "Can't refresh Feed! Sorry there is no internet connection",
                    Toast.LENGTH_SHORT).show();
            mSwipeRefreshLayout.setRefreshing(false);

        } else {
            manageSearch(authorisationHeader);
            mSwipeRefreshLayout.setRefreshing(false);
        }
    }

    /**
     * Sends the query through getSearchUser on an API built with the given session ID; both
     * callbacks hide the progress panel.
     */
    private void manageSearch(String auth) {
        OrbiApi orbiApi = mApiManager.getOrbiAPI(auth);
        orbiApi.getSearchUser(query, new Callback<String>() {
            @Override
            public void success(String s, Response response) {
                progresspanel.setVisibility(RelativeLayout.GONE);
                listView.setVisibility(ListView.VISIBLE);
                Log.d(TAG, "SEARCH ORB--" + s);
                // Kept so that a later failed request can show these results again.
                storedJson = s;
                parseJsonFeed(s);
                mSwipeRefreshLayout.setRefreshing(false);
            }

            @Override
            public void failure(RetrofitError error) {
                Log.e(TAG, "ERROR NOTIFY" + error.getMessage());
                // On failure the list is rebuilt from the last reply, kept in storedJson. Before
                // any reply it is not a JSON object and ends in the JSONException caught in
                // parseJsonFeed, after the list has already been cleared.
                if (storedJson != null) {
                    parseJsonFeed(storedJson);
                }
                progresspanel.setVisibility(RelativeLayout.GONE);
                mSwipeRefreshLayout.setRefreshing(false);
            }
        });
    }

    /**
     * The list is cleared and the adapter notified before parsing, so a reply that cannot be
     * parsed leaves an empty list. Keys read with getString, getInt or getJSONObject are required:
     * a missing one throws JSONException, which ends the loop and keeps only the items added
     * before it.
     */
    private void parseJsonFeed(String json) {
        timelineItems.clear();
        listAdapter.notifyDataSetChanged();
        try {

            JSONObject response = new JSONObject(json);
            String status = response.getString("status");
            // The value is discarded, but a reply without "message" still throws here and stops
            // the parse.
            response.getString("message");

            // A status other than "success" only shows a toast; the orbs are still read below.
            if (status.equals("success")) {
                progresspanel.setVisibility(RelativeLayout.GONE);
                listView.setVisibility(ListView.VISIBLE);
            } else {
                Toast.makeText(getActivity(), "Something went wrong",
                        Toast.LENGTH_LONG).show();
            }
            // Only a missing "orbs" key shows the no-result text; an empty "orbs" array hides it
            // and leaves an empty list.
            if (!response.has("orbs")) {
                txtSearchOrbs.setVisibility(TextView.VISIBLE);
                listView.setVisibility(ListView.GONE);
            } else {
                txtSearchOrbs.setVisibility(TextView.GONE);
                if (response.has("orbs")) {
                    JSONArray timelineArray = response.getJSONArray("orbs");
                    for (int i = 0; i < timelineArray.length(); i++) {
                        JSONObject timelineObj = (JSONObject) timelineArray.get(i);
                        String voiceUrl;
                        // isNull is true both for a missing key and for a JSON null, so either
                        // gives a null voice URL.
                        if (timelineObj.isNull("voice_orb")) {
                            voiceUrl = null;
                        } else {
                            voiceUrl = timelineObj.getString("voice_orb");
                        }
                        // The voice URL goes to the constructor together with 1000, and setVoice
                        // below sets the same URL again.
                        Timeline.Builder item = new Timeline.Builder(voiceUrl, 1000);
                        item.setId(timelineObj.getString("_id"));
                        item.setFavCount(timelineObj.getInt("fav_count"));
                        item.setReorbCount(timelineObj.getInt("reorb_count"));
                        item.setShareOrbId(timelineObj.getString("slug"));
                        String image;
                        if (timelineObj.isNull("photo_orb")) {
                            image = null;
                        } else {
                            image = timelineObj.getString("photo_orb");
                        }
                        item.setVoice(voiceUrl);
                        item.setImage(image);
                        item.setStatus(timelineObj.getString("text"));
                        item.setType(timelineObj.getString("type"));
                        item.setOrbType(timelineObj.getString("orb_type"));
                        item.setTimeStamp(timelineObj.getString("timestamp"));
                        // Reply orbs require a "replied_orb_author" object; without it the
                        // JSONException ends the parse.
                        if (item.type.equals("reply_orb")) {
                            JSONObject receiverAuthorObject = timelineObj
                                    .getJSONObject("replied_orb_author");
                            item.setReply_receiver_name(receiverAuthorObject
                                    .getString("username"));
                            timelineObj.optString("voice_orb");
                        }
                        // Ask orbs take the receiver name from "author", the same object read
                        // below for the poster. Because of the else-if, an ask orb never gets the
                        // reorb profile picture, even when its orb_type is "reorb".
                        if (item.type.equals("ask_orb")) {
                            JSONObject receiverAuthorObject = timelineObj
                                    .getJSONObject("author");
                            item.setAsk_receiver_name(receiverAuthorObject
                                    .getString("username"));
                        } else if (item.orbType.equals("reorb")) {
                            JSONObject receiverAuthorObject = timelineObj
                                    .getJSONObject("reorbed_orb_author");
                            item.setReorbprofilePic(receiverAuthorObject
                                    .getString("profile_image_normal"));
                        }
                        JSONObject authorObject = timelineObj.getJSONObject("author");
                        item.setName(authorObject.getString("username"));
                        item.setProfilePic(authorObject
                                .getString("profile_image_normal"));
                        // Any value other than the exact string "yes" counts as not following.
                        if (authorObject.getString("following").equals("yes")) {
                            item.setFollowing(true);
                        } else {
                            item.setFollowing(false);
                        }
                        int faved;
                        if (timelineObj.isNull("faved")) {
                            faved = 0;
                        } else {
                            faved = timelineObj.getInt("faved");
                        }
                        // A value other than 0 or 1, such as 2, calls neither setter, so the
                        // builder keeps its own default; "reorbed" below follows the same rule.
                        if (faved == 1) {
                            item.setFaved(true);
                        } else if (faved == 0) {
                            item.setFaved(false);
                        }
                        int reorbed;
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
                        String url = null;
                        if (timelineObj.isNull("url")) {
                            url = null;
                        } else {
                            url = timelineObj.getString("url");
                        }
                        item.setUrl(url);
                        // The result of build() is not kept; the builder itself is what goes into
                        // the list.
                        item.build();
                        timelineItems.add(item);
                        // The adapter is notified and the list shown after every added item, not
                        // once at the end.
                        listAdapter.notifyDataSetChanged();
                        progresspanel.setVisibility(RelativeLayout.GONE);
                        listView.setVisibility(ListView.VISIBLE);
                    }
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Scroll events are received here but do nothing.
     */
    @Override
    public void onScroll(AbsListView view, int firstVisibleItem,
                         int visibleItemCount, int totalItemCount) {
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    @Override
    public void onResume() {
        super.onResume();
        // The refresh listener is not triggered by a click, and this class sets no click listener,
        // so this call starts no search by itself.
        mSwipeRefreshLayout.performClick();
    }
}
