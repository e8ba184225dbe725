/*
 * Shows the users followed by the user named in the "username" intent extra, and loads more pages
 * as the list is scrolled to its end. checkConnectivity shows the cached FOLLOWING_JSON string,
 * then, with a network, asks OrbiApi.getFollowing for a fresh list that parsJSON puts in place of
 * the rows. At the bottom of the list, the last row's id goes to getMoreFollowing, and
 * doAddNewFollowing appends the page it returns. The loadingMore flag lets the scroll listener
 * start one page request at a time. Each row carries two flags, read from the "following" and
 * "follows_me" fields.
 */
package com.cysalix.app.activity;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cysalix.app.R;
import com.cysalix.app.adapter.FollowingListAdapter;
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

public class FollowingActivity extends ActionBarActivity {

    private String TAG = this.getClass().getSimpleName();
    String url_load_previous;
    /**
     * Rows backing the adapter, changed in place. parsJSON replaces its contents and
     * doAddNewFollowing appends, and the last element's id is the paging cursor.
     */
    private List<TopUserItem.Builder> followingListItems;
    private FollowingListAdapter followingListAdapter;
    private ListView followingListView;
    View loadMoreView;
    /**
     * Set when a page request starts and cleared by either callback; onScroll requests nothing
     * while it is true.
     */
    private boolean loadingMore = false;
    private int counter = 0;
    private String username;
    private TextView empty_following;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    /**
     * Overwritten in onCreate with the session id before any request is made.
     */
    String authorisationHeader = " ";
    private RelativeLayout progresspanel3;
    private RestApiManager mApiManager;

    /**
     * Sets up the action bar, layout, footer, paging and swipe-to-refresh, then does the first
     * load. mApiManager is created before checkConnectivity because the network branch uses it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_following);
        ActionBar actionBar = getSupportActionBar();
        ColorDrawable cd = new ColorDrawable(Color.parseColor("#03A9F4")); //parsing color code "#RRGGBB" into a color.
        actionBar.setBackgroundDrawable(cd);
        actionBar.setDisplayHomeAsUpEnabled(true);
        username = getIntent().getStringExtra("username");
        followingListItems = new ArrayList<>();
        followingListAdapter = new FollowingListAdapter(this, getApplicationContext(), followingListItems);
        String fontPath = "fonts/FreigSanProMed.otf";
        String fontPath_bold = "fonts/FreigSanProSem.otf";
        Typeface.createFromAsset(getAssets(), fontPath);
        Typeface tf_bold = Typeface.createFromAsset(getAssets(), fontPath_bold);
        setContentView(R.layout.activity_following);
        authorisationHeader = SessionManager.getSessionID(getApplicationContext());
        mSwipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_refresh);//swipe to refresh
        mSwipeRefreshLayout.setColorScheme(R.color.app_blue, R.color.Green, R.color.Orange, R.color.ourlightred);
        followingListView = (ListView) findViewById(R.id.following_list);
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        loadMoreView = inflater.inflate(R.layout.listview_footer, null, false);
        // The footer goes in before setAdapter, which older Android versions require; from then on
        // it counts in the totalItemCount that onScroll sees.
        followingListView.addFooterView(loadMoreView);
        loadMoreView.setVisibility(View.GONE);
        empty_following = (TextView) findViewById(R.id.empty_following);
        empty_following.setTypeface(tf_bold);
        // The progress panel is not hidden here; only a successful reply in manageFollowing hides
        // it.
        progresspanel3 = (RelativeLayout) findViewById(R.id.progresspanel3);
        followingListView.setAdapter(followingListAdapter);
        followingListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                view.getFirstVisiblePosition();
                // Example: with 20 rows plus the footer, totalItemCount is 21. firstVisibleItem 14
                // plus visibleItemCount 7 gives 21, so the last row is visible and a page is
                // requested.
                int lastInScreen = firstVisibleItem + visibleItemCount;
                //is the bottom item visible & not loading more already ? Load more !
                if((lastInScreen == totalItemCount) && !(loadingMore)){
                    //Check if no items
                    if(followingListItems.size() == 0){
                        // An empty list has no id to page from, so nothing is requested.
                        loadMoreView.setVisibility(View.GONE);
                        loadingMore = false;
                    }
                    else{
                        //Show the load more view
                        loadMoreView.setVisibility(View.VISIBLE);
                        loadingMore = true;
                        //Load more items from server
                        url_load_previous = followingListItems.get(followingListItems.size()-1).id;
                        getMoreFollowing(url_load_previous);
                    }
                }
            }
        });
        followingListAdapter = new FollowingListAdapter(this, getApplicationContext(), followingListItems);
        followingListView.setAdapter(followingListAdapter);
        mApiManager = new RestApiManager(); //Get Rest API to download data.
        checkConnectivity(); //For data connection
        // A pull reloads the cache and then, with a network, the live list.
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Do work to refresh the list here.
                checkConnectivity();
            }
        });
    }


    /**
     * Shows the cached FOLLOWING_JSON string when it is non-empty. With a network it then requests
     * the live list, which replaces those rows when it arrives; without one it shows a toast. The
     * spinner is stopped right away in both branches, because the reply comes later on its own
     * callback.
     */
    private void checkConnectivity() {
        String storedJson = SessionManager.getSharedPreference(getApplicationContext(), "FOLLOWING_JSON", "");//JSON for following
        if (!CommonUtils.isNetworkAvailable(getApplicationContext())) {
            if(storedJson!= null && !storedJson.isEmpty()){ //contain some shared preference for JSON
                parsJSON(storedJson);//parse it
            }
            Toast.makeText(getApplicationContext(), "Can't refresh Feed! Sorry there is no internet connection", Toast.LENGTH_SHORT).show();
            mSwipeRefreshLayout.setRefreshing(false);
        } else {
            if(storedJson!= null && !storedJson.isEmpty()){
                parsJSON(storedJson);//parse it
            }
            manageFollowing(authorisationHeader);
            mSwipeRefreshLayout.setRefreshing(false);
        }
    }


    /**
     * Any reply body goes to parsJSON, which chooses between showing rows and showing the empty
     * message.
     */
    private void manageFollowing(String authorisationHeader) { //Download and Parse a JSON object from network location
        OrbiApi orbiApi = mApiManager.getOrbiAPI(authorisationHeader);
        orbiApi.getFollowing( username ,new Callback<String>() {
            @Override
            public void success(String s, Response response) {
                progresspanel3.setVisibility(View.GONE); //progressbar remove
                followingListView.setVisibility(View.VISIBLE);
                parsJSON (s);
                mSwipeRefreshLayout.setRefreshing(false);
            }

            @Override
            public void failure(RetrofitError error) {
                Log.e(TAG, "ERROR NOTIFY" + error.getMessage());
                mSwipeRefreshLayout.setRefreshing(false);
            }
        });
    }

    /**
     * Replaces every row with the "data" array. A missing key and an empty array are treated
     * alike: the empty message is shown, the list is hidden and the footer is removed. A
     * JSONException from a missing field is caught, keeping the rows parsed before it.
     */
    private void parsJSON(String json) {
        JSONObject obj = null;
        followingListItems.clear();
        followingListAdapter.notifyDataSetChanged();
        try {
            obj = new JSONObject(json);
            if(!obj.has("data") || (obj.getJSONArray("data").length() == 0)){
                    empty_following.setVisibility(View.VISIBLE);
                    followingListView.setVisibility(View.GONE);
                    followingListView.removeFooterView(loadMoreView);
                    return;
            } //check for empty data
            JSONArray followingArray = obj.getJSONArray("data");
                for (int i = 0; i < followingArray.length(); i++) {
                    JSONObject followingObj = (JSONObject) followingArray.get(i);
                    TopUserItem.Builder item = new TopUserItem.Builder();
                    item.setId(followingObj.getString("_id"));
                    // The name is built as last name, a space, then first name: last_name "B" and
                    // first_name "A" give "B A".
                    item.setName(followingObj.getString("last_name") + " " + followingObj.getString("first_name"));
                    item.setUsername(followingObj.getString("username"));
                    item.setProfilePic(followingObj.getString("profile_image_normal"));
                    item.setFollowing(followingObj.getString("following").equals("yes") ? true : false);
                    // follows_me equal to "yes" marks a user who follows back; any other value
                    // gives false.
                    item.setFollower(followingObj.getString("follows_me").equals("yes") ? true : false);
                    followingListItems.add(item);
                    followingListAdapter.notifyDataSetChanged();
                }
            followingListAdapter.notifyDataSetChanged();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        mSwipeRefreshLayout.setRefreshing(false);

    }


    /**
     * before is the last item's _id, sent to OrbiApi.getMoreFollowing as the paging cursor.
     */
    private void getMoreFollowing(String before) {
        // Set here as well, so the flag holds whatever the caller did, until a callback clears it.
        loadingMore = true;
        //Download and Parse a JSON object from network location
        OrbiApi orbiApi = mApiManager.getOrbiAPI(authorisationHeader);
        orbiApi.getMoreFollowing(username, before, new Callback<String>() {
            @Override
            public void success(String s, Response response) {
                // Success and failure both clear the flag, so a failed page is asked for again.
                loadingMore = false;
                //Add these strings to list
                doAddNewFollowing(s);
                mSwipeRefreshLayout.setRefreshing(false);
            }

            @Override
            public void failure(RetrofitError error) {
                Log.e(TAG, "ERROR FOLLOWERS" + error.getMessage());
                loadingMore = false;
                mSwipeRefreshLayout.setRefreshing(false);
            }
        });
    }

    /**
     * Appends one page to the current rows without clearing them. An empty page removes the footer
     * row. A reply with no "data" makes getJSONArray throw; that is caught and nothing is added.
     */
    private void doAddNewFollowing(String s){
            try {
                JSONObject obj = new JSONObject(s);
                JSONArray followingArray = obj.getJSONArray("data");
                if(followingArray.length() == 0){
                    followingListView.removeFooterView(loadMoreView);
                }else {
                    for (int i = 0; i < followingArray.length(); i++) {
                        JSONObject followingObj = (JSONObject) followingArray.get(i);
                        TopUserItem.Builder item = new TopUserItem.Builder();
                        item.setId(followingObj.getString("_id"));
                        item.setName(followingObj.getString("last_name") + " " + followingObj.getString("first_name"));
                        item.setUsername(followingObj.getString("username"));
                        item.setProfilePic(followingObj.getString("profile_image_normal"));
                        item.setFollower(followingObj.getString("follows_me").equals("yes") ? true : false);
                        item.setFollowing(followingObj.getString("following").equals("yes") ? true : false);
                        item.build();
                        followingListItems.add(item);
                        followingListAdapter.notifyDataSetChanged();
                    }
                    followingListAdapter.notifyDataSetChanged();
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
    }
    //Menu selection
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {

                // Up opens the profile for the same username and returns true to mark the event as
                // handled.
                case android.R.id.home:
                Intent in = new Intent(this, ProfileActivity.class);
                in.putExtra("username", username);
                overridePendingTransition(R.anim.popup_exits, R.anim.popup_enter);
                startActivity(in);
                    return true;

            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

}
