/*
 * Shows user search results for the "query" argument in a swipe-to-refresh list. onCreateView
 * builds the views and adapter, then runs getSearchResult once right away and again on every
 * refresh gesture. getSearchResult checks the network and sends the query with the session ID. It
 * passes a successful reply to parseJsonFeed, which refills userList with one TopUserItem.Builder
 * per entry of "users". A failed request keeps the old rows and ends the loading with a toast.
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
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cysalix.app.R;
import com.cysalix.app.adapter.SearchUserAdapter;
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

public class SearchUserResultFragment extends Fragment {
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private ListView usersListView;
    private SearchUserAdapter searchUserListAdapter;
    private List<TopUserItem.Builder> userList;
    private RestApiManager mApiManager;
    private RelativeLayout progresspanel1;
    private TextView txtNoUsers;
    HashMap<String, String> userDetails;
    String authorisationHeader = " ";
    /**
     * Holds the size of the last parsed "users" array.
     */
    private int counter = 0;
    private String TAG = SearchUserResultFragment.class.getSimpleName();
    private String query;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The fragment must be created with an arguments Bundle, or getArguments() returns null
        // and this throws; a missing "query" key gives an empty string.
        query = getArguments().getString("query", "");
        View view = inflater.inflate(R.layout.fragment_search_users, container, false);
        mSwipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swiperefresh);
        mSwipeRefreshLayout.setColorScheme(R.color.app_blue, R.color.Green,
                R.color.Orange, R.color.ourlightred);
        usersListView = (ListView) view.findViewById(R.id.users_search_list_view);
        // The list stays hidden until a reply is parsed.
        usersListView.setVisibility(View.GONE);
        txtNoUsers = (TextView) view.findViewById(R.id.no_user_result);
        String fontPath_bold = "fonts/FreigSanProSem.otf";
        Typeface tf_bold = Typeface.createFromAsset(getActivity().getAssets(),
                fontPath_bold);
        txtNoUsers.setTypeface(tf_bold);
        progresspanel1 = (RelativeLayout) view.findViewById(R.id.progresspanel1);
        authorisationHeader = SessionManager.getSessionID(getActivity());
        userList = new ArrayList<TopUserItem.Builder>();
        searchUserListAdapter = new SearchUserAdapter(getActivity(), userList);
        usersListView.setAdapter(searchUserListAdapter);
        mApiManager = new RestApiManager();
        // The first search runs when the view is created, before the refresh listener is attached;
        // each refresh repeats it with the same query.
        getSearchResult(query);
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                getSearchResult(query);
            }
        });
        return view;
    }

    private void getSearchResult(String query) {
        // When offline, a toast is shown and the refresh indicator stops. The list keeps its
        // current state.
        if (!CommonUtils.isNetworkAvailable(getActivity())) {
            Toast.makeText(getActivity(), "Can't refresh Feed! Sorry there is no internet connection", Toast.LENGTH_SHORT).show();
            mSwipeRefreshLayout.setRefreshing(false);
        } else {
            // The session ID read in onCreateView is the auth value the API is built with.
            OrbiApi orbiApi = mApiManager.getOrbiAPI(authorisationHeader);
            orbiApi.getSearchUser(query, new Callback<String>() {
                @Override
                public void success(String s, Response response) {
                    // Success only parses; parseJsonFeed stops the refresh indicator itself on
                    // every path.
                    parseJsonFeed(s);
                }

                // A failed request leaves the list as it was, ends the loading and says so.
                @Override
                public void failure(RetrofitError error) {
                    progresspanel1.setVisibility(RelativeLayout.GONE);
                    mSwipeRefreshLayout.setRefreshing(false);
                    Toast.makeText(usersListView.getContext(), "Something went wrong", Toast.LENGTH_LONG).show();
                }
            });
        }
    }


    /**
     * The list is cleared and shown in place of the progress panel and the no-result text before
     * parsing. A malformed reply therefore leaves an empty list, not the old results.
     */
    private void parseJsonFeed(String json) {
        try {
            userList.clear();
            searchUserListAdapter.notifyDataSetChanged();

            progresspanel1.setVisibility(RelativeLayout.GONE);
            usersListView.setVisibility(ListView.VISIBLE);
            txtNoUsers.setVisibility(TextView.GONE);

            JSONObject response = new JSONObject(json);
            // Only a missing "users" key shows the no-result text. This early return stops the
            // refresh indicator itself.
            if (!response.has("users")) {
                txtNoUsers.setVisibility(TextView.VISIBLE);
                usersListView.setVisibility(ListView.GONE);
                mSwipeRefreshLayout.setRefreshing(false);
                return;
            }
            JSONArray usersArray = response.getJSONArray("users");

            for (int i = 0; i < usersArray.length(); i++) {
                JSONObject userObj = (JSONObject) usersArray.get(i);
                TopUserItem.Builder item = new TopUserItem.Builder();
                // first_name and last_name are joined with one space, so "Jane" and "Doe" give
                // "Jane Doe". Each key read here is required, and a missing one throws, keeping
                // only the users added so far.
                item.setName(userObj.getString("first_name") + " " + userObj
                        .getString("last_name"));
                item.setUsername(userObj.getString("username"));
                item.setProfilePic(userObj.getString("profile_image_normal"));
                // Only the exact string "yes" sets following to true.
                item.setFollowing(userObj.getString("following").equals("yes"));
                item.build();
                userList.add(item);
                // The adapter is notified after every added user and once more after the loop.
                searchUserListAdapter.notifyDataSetChanged();
            }
            counter = usersArray.length();
            searchUserListAdapter.notifyDataSetChanged();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // This line runs after a full parse or a JSONException; the early return above stops the
        // indicator before it returns.
        mSwipeRefreshLayout.setRefreshing(false);
    }

    /**
     * Maps users the same way as parseJsonFeed, but the reply must also carry a "data" array.
     * getJSONArray throws JSONException when "data" is missing or not an array, so such a reply
     * ends in the catch with the list already cleared. Here the list, the progress panel and the
     * no-result text change visibility only as each user is added or when "users" is missing.
     */
    private void parsJSON(String json) {
        Log.d(TAG, "JSON_NOTIFY" + json);
        userList.clear();
        searchUserListAdapter.notifyDataSetChanged();
        try {
            JSONObject obj = new JSONObject(json);
            // The array is discarded; this call only makes "data" a required key.
            obj.getJSONArray("data");

            if (!obj.has("users")) {
                txtNoUsers.setVisibility(TextView.VISIBLE);
                usersListView.setVisibility(ListView.GONE);
                progresspanel1.setVisibility(RelativeLayout.GONE);
                mSwipeRefreshLayout.setRefreshing(false);
                return;
            }
            JSONArray usersArray = obj.getJSONArray("users");
            if (obj.has("users")) {

                for (int i = 0; i < usersArray.length(); i++) {
                    JSONObject userObj = (JSONObject) usersArray.get(i);
                    TopUserItem.Builder item = new TopUserItem.Builder();
                    item.setName(userObj.getString("first_name") + " " + userObj.getString("last_name"));
                    item.setUsername(userObj.getString("username"));
                    item.setProfilePic(userObj.getString("profile_image_normal"));
                    item.setFollowing(userObj.getString("following").equals("yes"));
                    item.build();
                    userList.add(item);
                    searchUserListAdapter.notifyDataSetChanged();
                    // With an empty "users" array these lines never run, so the list, the panel
                    // and the text keep their previous visibility.
                    usersListView.setVisibility(ListView.VISIBLE);
                    progresspanel1.setVisibility(RelativeLayout.GONE);
                    txtNoUsers.setVisibility(TextView.GONE);
                }
            }
            searchUserListAdapter.notifyDataSetChanged();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // This runs after a full parse or a JSONException; the early return above stops the
        // indicator itself.
        mSwipeRefreshLayout.setRefreshing(false);
    }
}
