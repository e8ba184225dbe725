/*
 * Shows the followers of the user named in the "username" intent extra, in a list that grows page
 * by page as it is scrolled. On start and on each swipe-to-refresh, checkConnectivity first fills
 * the list from a cached JSON string in shared preferences. When the network is up, it then asks
 * OrbiApi.getFollowers for a fresh list, which parsJSON puts in place of the current rows.
 * Reaching the bottom row sends the last row's id to getMoreFollowers, and doAddNewFollowers
 * appends the page that comes back. The loadingMore flag lets the scroll listener start only one
 * page request at a time, and all parsing mutates the same followingListItems list the adapter
 * reads, followed by notifyDataSetChanged.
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
import com.cysalix.app.adapter.FollowersListAdapter;
import com.cysalix.app.model.api.OrbiApi;
import com.cysalix.app.model.api.RestApiManager;
import com.cysalix.app.model.pojo.TopUserItem;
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

/**
 *
 * Activity which displays list of followers for the specific user.
 *
 */
public class FollowersActivity extends ActionBarActivity{

    private String TAG = this.getClass().getSimpleName();
    HashMap<String, String> userDetails;
    String url_load_previous;
    /**
     * Rows backing the adapter, changed in place and never replaced. parsJSON clears and refills
     * it and doAddNewFollowers appends to it, so the last element decides which page the next
     * scroll request asks for.
     */
    private List<TopUserItem.Builder> followingListItems;
    private FollowersListAdapter followersListAdapter;
    private ListView followingListView;
    /**
     * Footer row shown while a page is loading; it is counted in the totalItemCount that onScroll
     * compares against.
     */
    View loadMoreView;
    private RestApiManager mApiManager;
    private int counter = 0;
    /**
     * True from the start of a page request until its success or failure callback runs. onScroll
     * checks it so that the many scroll events fired at the bottom send one request, not many.
     */
    private boolean loadingMore = false;
    private String username;
    private TextView empty_following;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    /**
     * Replaced in onCreate by the session id from SessionManager before any request is built, and
     * passed to getOrbiAPI on each call.
     */
    String authorisationHeader = " ";
    private RelativeLayout progresspanel3;

    /**
     * Builds the views, wires infinite scrolling and swipe-to-refresh, then does the first load
     * through checkConnectivity. The list and adapter must exist before that call, because parsing
     * writes into them.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActionBar actionBar = getSupportActionBar();
        ColorDrawable cd = new ColorDrawable(Color.parseColor("#03A9F4")); //parsing color code(parses a string of the form "#RRGGBB" into a color.)
        actionBar.setBackgroundDrawable(cd); //set the color
        actionBar.setDisplayHomeAsUpEnabled(true);
        userDetails = SessionManager.getUserDetails(getApplicationContext());
        // May be null if the intent has no such extra; it is passed unchanged to every request and
        // back to ProfileActivity.
        username = getIntent().getStringExtra("username");
        followingListItems = new ArrayList<>();
        followersListAdapter = new FollowersListAdapter(this, getApplicationContext(), followingListItems);
        setContentView(R.layout.activity_following);
        authorisationHeader = SessionManager.getSessionID(getApplicationContext());
        mSwipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_refresh);//swipe to refresh
        mSwipeRefreshLayout.setColorScheme(R.color.app_blue, R.color.Green, R.color.Orange, R.color.ourlightred);
        followingListView = (ListView) findViewById(R.id.following_list);
        String fontPath = "fonts/FreigSanProMed.otf";
        String fontPath_bold = "fonts/FreigSanProSem.otf";
        Typeface.createFromAsset(getAssets(), fontPath);
        Typeface tf_bold = Typeface.createFromAsset(getAssets(), fontPath_bold);
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        loadMoreView = inflater.inflate(R.layout.listview_footer, null, false);
        // The footer is added before setAdapter, which older Android versions require for footer
        // views.
        followingListView.addFooterView(loadMoreView);
        loadMoreView.setVisibility(View.GONE);
        progresspanel3 = (RelativeLayout) findViewById(R.id.progresspanel3);
        progresspanel3.setVisibility(View.GONE);
        empty_following = (TextView) findViewById(R.id.empty_following);
        empty_following.setTypeface(tf_bold);
        followingListView.setAdapter(followersListAdapter);
        followingListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Example: with 10 rows plus the footer, totalItemCount is 11. When
                // firstVisibleItem is 5 and visibleItemCount is 6, lastInScreen is 11, so the
                // bottom is on screen and a page is requested.
                int lastInScreen = firstVisibleItem + visibleItemCount;
                //is the bottom item visible & not loading more already ? Load more !
                if((lastInScreen == totalItemCount) && !(loadingMore)){
                    //Check if no items
                    if(followingListItems.size() == 0){
                        // With no rows there is no id to use as a cursor, so nothing is requested
                        // and the footer stays hidden.
                        loadMoreView.setVisibility(View.GONE);
                        loadingMore = false;
                    }
                    else{
                        //Show the load more view
                        loadMoreView.setVisibility(View.VISIBLE);
                        loadingMore = true;
                        //Load more items from server
                        url_load_previous = followingListItems.get(followingListItems.size()-1).id;
                        getMoreFollowers(authorisationHeader, url_load_previous);
                        Log.d("ID USER_ ", url_load_previous);
                    }
                }
            }
        });
        followersListAdapter = new FollowersListAdapter(this, getApplicationContext(), followingListItems);
        followingListView.setAdapter(followersListAdapter);
        // Created before the first checkConnectivity call, whose network branch needs it to build
        // the request.
        mApiManager = new RestApiManager(); //Get Rest API to download data.
        checkConnectivity();//For data connection
        // A pull repeats the startup load: the cached list first, then a network reload that
        // replaces the rows.
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Do work to refresh the list here.
                checkConnectivity();
            }
        });
    }

    /**
     * Loads in two steps. The cached FOLLOWER_JSON string, if present and non-empty, is shown at
     * once, and with a network the live list is also requested and later overwrites it. Without a
     * network only the cache is shown, along with a toast. Both branches stop the spinner here,
     * because the network reply arrives later on its own callback.
     */
    private void checkConnectivity() {
        String storedJson = SessionManager.getSharedPreference(getApplicationContext(), "FOLLOWER_JSON", "");//JSON for followers
        if (!CommonUtils.isNetworkAvailable(getApplicationContext())) {//Check if network is connected
            if(storedJson!= null && !storedJson.isEmpty()){ //if it contains some shared preference for JSON
                parsJSON(storedJson);//parse it
            }
            Toast.makeText(getApplicationContext(), "Can't refresh Feed! Sorry there is no internet connection", Toast.LENGTH_SHORT).show();
            mSwipeRefreshLayout.setRefreshing(false);
        } else {
            if(storedJson!= null && !storedJson.isEmpty()){
                parsJSON(storedJson);
            }
            manageFollowers(authorisationHeader); //call method
            mSwipeRefreshLayout.setRefreshing(false);
        }
    }


    /**
     * Requests the followers of username with the given header. Retrofit delivers Callback results
     * on the main thread, so both callbacks update views directly.
     */
    private void manageFollowers(String authorisationHeader) {
        //Download and Parse a JSON object from network location
        OrbiApi orbiApi = mApiManager.getOrbiAPI(authorisationHeader);
        orbiApi.getFollowers(username, new Callback<String>() {
            @Override
            public void success(String s, Response response) {
                Log.d(TAG, "JSON-PROFILE-" + s);
                // A null body shows the empty message in place of the list; parsJSON is not
                // called, so the current rows stay in the adapter.
                if(s==null) {
                    empty_following.setVisibility(View.VISIBLE);
                    followingListView.setVisibility(View.GONE);
                    mSwipeRefreshLayout.setRefreshing(false);
                }else {
                    progresspanel3.setVisibility(View.GONE); //progressbar remove
                    followingListView.setVisibility(View.VISIBLE);
                    // This replaces the rows rather than appending, because parsJSON clears the
                    // list first.
                    parsJSON (s);
                }
                mSwipeRefreshLayout.setRefreshing(false);
            }

            @Override
            public void failure(RetrofitError error) {
                // On failure, the rows from the cache or an earlier load stay as they are.
                Log.e(TAG, "ERROR NOTIFY" + error.getMessage());
                mSwipeRefreshLayout.setRefreshing(false);

            }
        });
    }

    /**
     * Replaces every row with the "data" array of json. Clearing first lets the same method serve
     * both the cache and the live reply without duplicate rows. With no "data" key, it shows the
     * empty message and returns early. An empty array removes the footer. Each element needs _id,
     * last_name, first_name, username, profile_image_normal and following. getString throws
     * JSONException when one is missing; that is caught, and the rows parsed before it are kept.
     */
    private void parsJSON(String json) {  //Parsed Json data
            Log.d(TAG, "JSON_UNAUTH_PROFILE " + json);
        followingListItems.clear();
        followersListAdapter.notifyDataSetChanged();
        JSONObject obj = null;
        try {
            obj = new JSONObject(json);
            if(!obj.has("data")){
                empty_following.setVisibility(View.VISIBLE);
                followingListView.setVisibility(View.GONE);
                return;
            } //check for empty data
            JSONArray followingArray = obj.getJSONArray("data");
                if(followingArray.length() == 0){
                    followingListView.removeFooterView(loadMoreView);
                }else {
                    for (int i = 0; i < followingArray.length(); i++) {
                        JSONObject followingObj = (JSONObject) followingArray.get(i);
                        TopUserItem.Builder item = new TopUserItem.Builder();
                        item.setId(followingObj.getString("_id"));
                        // The display name is last name, a space, then first name: last_name "B"
                        // and first_name "A" give "B A".
                        item.setName(followingObj.getString("last_name") + " " + followingObj.getString("first_name"));
                        item.setUsername(followingObj.getString("username"));
                        item.setProfilePic(followingObj.getString("profile_image_normal"));
                        // Only the exact string "yes" sets following; "no", "Yes" or any other
                        // value gives false.
                        item.setFollowing(followingObj.getString("following").equals("yes") ? true : false);
                        followingListItems.add(item);
                        followersListAdapter.notifyDataSetChanged();
                    }
                }
                followersListAdapter.notifyDataSetChanged();

        } catch (JSONException e) {
            e.printStackTrace();
        }
        mSwipeRefreshLayout.setRefreshing(false);
    }

    /**
     * Requests the page that comes before the given id and hands the reply to doAddNewFollowers.
     * It also sets loadingMore itself, so even a call made outside onScroll blocks further page
     * requests until a callback runs.
     */
    private void getMoreFollowers( String aut, String before) {
        loadingMore = true;
        //Download and Parse a JSON object from network location
        OrbiApi orbiApi = mApiManager.getOrbiAPI(authorisationHeader);
        orbiApi.getMoreFollowers(username, before, new Callback<String>() {
            @Override
            public void success(String s, Response response) {
                Log.d(TAG, "MORE FOLLOWERS" + s);
                // The flag is cleared on success and on failure, so scrolling to the bottom asks
                // for the page again after a failed request.
                loadingMore = false;
                //Add these strings to list
                doAddNewFollowers(s);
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
     * Appends one page to the current rows without clearing them, reading each element the same
     * way as parsJSON. An empty page removes the footer row. A reply without "data" makes
     * getJSONArray throw; that is caught and nothing is added. A missing key in one element keeps
     * the rows added before it.
     */
    private void doAddNewFollowers(String s){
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
                        item.setFollowing(followingObj.getString("following").equals("yes") ? true : false);
                        item.build();
                        followingListItems.add(item);
                        followersListAdapter.notifyDataSetChanged();
                    }
                }
                followersListAdapter.notifyDataSetChanged();
            } catch (JSONException e) {
                e.printStackTrace();
            }
    }
    //Menu selection
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {

                // Up in the action bar opens the profile for the same username and returns true,
                // which marks the event as handled.
                case android.R.id.home:
                Intent in = new Intent(this, ProfileActivity.class);
                in.putExtra("username", username);
                overridePendingTransition(R.anim.popup_enter, R.anim.popup_exits);
                startActivity(in);
                    return true;

            // Any other item goes to the superclass handling below.
            default:
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    private void parseJsonFeed(String json) {
        JSONObject obj = null;
        //Followers for json request
        followingListItems.clear();
        followersListAdapter.notifyDataSetChanged();
        try {
            obj = new JSONObject(json);
            if(!obj.has("data")){
                empty_following.setVisibility(View.VISIBLE);
                followingListView.setVisibility(View.GONE);
            }else {
                JSONArray followingArray = obj.getJSONArray("data");
                followingListItems.clear();
                for (int i=0; i<followingArray.length(); i++) {
                    JSONObject followingObj = (JSONObject) followingArray.get(i);
                    TopUserItem.Builder item = new TopUserItem.Builder();
                    item.setId(followingObj.getString("_id"));
                    item.setName(followingObj.getString("first_name") + " " +followingObj.getString("last_name"));
                    item.setUsername(followingObj.getString("username"));
                    item.setProfilePic(followingObj.getString("profile_image_normal"));
                    item.setFollowing(followingObj.getString("following").equals("yes")?true:false);
                    item.build();
                    followingListItems.add(item);
                }
                counter = followingArray.length();
                followersListAdapter.notifyDataSetChanged();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
