/*
 * Shows the signed-in user's profile: a list header with name, pictures, counts and buttons, over
 * a list that switches between the public timeline ("data") and private orbs ("private_orbs").
 * Both tabs come from one profile JSON, which is cached in shared preferences under
 * "USER_PROFILE_JSON". On start the cached copy is drawn for the selected tab, then a Retrofit
 * call fetches a fresh copy; it is saved on a background thread and drawn again. Scrolling to the
 * footer fetches older timeline pages using the last row's id. Tapping the banner picks or shoots
 * a photo, which is downscaled, JPEG- and Base64-encoded and posted with Volley. The inner adapter
 * downloads private voice orbs into an external folder and plays them through the fragment's
 * shared MediaPlayer.
 */
package com.cysalix.app.fragment;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.format.DateUtils;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.cysalix.app.R;
import com.cysalix.app.activity.EditProfileActivity;
import com.cysalix.app.activity.FollowersActivity;
import com.cysalix.app.activity.FollowingActivity;
import com.cysalix.app.activity.SettingsActivity;
import com.cysalix.app.adapter.TimelineListAdapter;
import com.cysalix.app.app.AppController;
import com.cysalix.app.model.api.OrbiApi;
import com.cysalix.app.model.api.RestApiManager;
import com.cysalix.app.model.pojo.Timeline;
import com.cysalix.app.ui.RoundedTransformation;
import com.cysalix.app.utils.CommonUtils;
import com.cysalix.app.utils.SessionManager;
import com.soundcloud.android.crop.Crop;
import com.squareup.picasso.Picasso;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class ProfileFragment extends Fragment {

    private String TAG = this.getClass().getSimpleName();
    /**
     * Static, so these point at the views of the most recently created instance and can be reached
     * from other classes without a reference to the fragment.
     */
    public TextView timeline, vault, username;
    public static TextView fullname;
    private Button btnEditProfile;
    private String SESSIONID;
    /**
     * Request codes passed to startActivityForResult and matched in onActivityResult, to tell a
     * camera shot from a gallery pick.
     */
    private final int PICK_IMAGE = 1;
    private final int CAMERA_CAPTURE = 2;
    /**
     * Set only by the crop branch of onActivityResult; the camera and gallery branches use a local
     * copy of the encoded image instead.
     */
    private String encodedImage;
    /**
     * Media store entry created just before the camera is launched; the camera writes the photo
     * there, and the CAMERA_CAPTURE result reads it back.
     */
    private Uri captureUri;
    /**
     * Image source chooser built by captureImageInitialization and shown when the banner is
     * tapped.
     */
    private AlertDialog dialog;
    private ListView listView;
    /**
     * Read from the session details in onCreateView and used for every profile request, the share
     * text and the follower screens.
     */
    public static String USER_USERNAME;
    private LinearLayout timeline_layout, vault_layout;
    private String url_load_new;
    public static TextView txt_followers, txt_orbs, txt_following;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    public static TextView orbsCount, followersCount, followingCount;
    public static ImageView profilePic, header_imageview;
    /**
     * Latest profile JSON, loaded from preferences by checkConnectivity and replaced by each
     * non-null fetch; the tab buttons redraw from it without a network call.
     */
    private String storedJson = " ";
    private String USER_TIMELINE_URL;
    /**
     * Session id passed to getOrbiAPI for the Retrofit profile and paging calls.
     */
    String authorisationHeader = " ";
    private RestApiManager mApiManager = new RestApiManager();
    /**
     * 0 for the public timeline, 1 for private orbs; it decides which parser runs whenever JSON
     * arrives or is redrawn.
     */
    private int selectedTab = 0;
    /**
     * Backs listAdapter. Both parsers clear it and doAddNewOrbs appends to it; the id of its last
     * element is the cursor for the next page.
     */
    private List<Timeline.Builder> userTimelineItems = new ArrayList<Timeline.Builder>();
    private TimelineListAdapter listAdapter;
    /**
     * Backs privateAdapter; filled only by parsePrivateFeed.
     */
    private List<Timeline.Builder> privateTimelineItems = new ArrayList<Timeline.Builder>();
    private PrivateAdapter privateAdapter;
    /**
     * Set when a page request starts and cleared in both of its callbacks, so onScroll does not
     * send a second request while one is in flight.
     */
    private boolean loadingMore = false;
    LinearLayout followers, following;
    public static ImageButton btnShare, btnSettings;
    public static ImageButton bannerImage;
    public static String dob, gender;
    public static TextView txtScore, txtscore;
    /**
     * Footer row at the bottom of the list. Reaching it triggers paging; it is removed once a page
     * or the private list comes back empty.
     */
    View loadMoreView;
    /**
     * Scratch builder reused by the parsers; after a parse it holds either the profile summary or
     * the last row that was built.
     */
    Timeline.Builder timelineUser;
    /**
     * One player shared with PrivateAdapter, which creates and releases it; most stop paths set it
     * back to null, and the adapter checks it against null before stopping it.
     */
    public MediaPlayer myPlayer;
    /**
     * API level, read once and compared in the tab handlers and the crop result.
     */
    int sdk = android.os.Build.VERSION.SDK_INT;

    /**
     * Fragments need a public no-argument constructor so the system can re-create them.
     */
    public ProfileFragment() {
    }

    /**
     * Builds the header separately and attaches it to the list, wires the header buttons,
     * pull-to-refresh and scroll paging, then draws the profile through checkConnectivity. The
     * adapters and the footer must exist before that call, because the parsers attach an adapter
     * and may remove the footer. The tab listeners are registered after the first load, so the
     * first draw uses the default timeline tab.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mApiManager = new RestApiManager();
        View view = inflater.inflate(R.layout.fragment_profile, container, false);
        // Inflated with no parent so it can be handed to the ListView as a header view.
        View header = inflater.inflate(R.layout.profile_header, null);
        String fontPath = "fonts/FreigSanProMed.otf";
        String fontPath_bold = "fonts/FreigSanProSem.otf";
        // Medium weight for body labels and semibold for titles and counts, both loaded from the
        // app's assets.
        Typeface tf = Typeface.createFromAsset(getActivity().getAssets(), fontPath);
        Typeface tf_ = Typeface.createFromAsset(getActivity().getAssets(), fontPath_bold);
        // Builds `dialog` here so it already exists when the banner click listener shows it.
        captureImageInitialization();

        authorisationHeader = SessionManager.getSessionID(getActivity());
        HashMap<String, String> userDetails = SessionManager.getUserDetails(getActivity());
        // Trimmed copy of the same session id that authorisationHeader holds untrimmed.
        SESSIONID = SessionManager.getSessionID(getActivity()).trim();
        USER_USERNAME = userDetails.get(SessionManager.USERNAME);
        USER_TIMELINE_URL = "http://api.voicefeed.example/" + USER_USERNAME;

        timeline = (TextView) header.findViewById(R.id.timeline);
        timeline.setTypeface(tf_);
        vault = (TextView) header.findViewById(R.id.vault);
        vault.setTypeface(tf_);
        timeline_layout = (LinearLayout) header.findViewById(R.id.timeline_layout);
        vault_layout = (LinearLayout) header.findViewById(R.id.private_layout);
        fullname = ((TextView) header.findViewById(R.id.fullname));
        fullname.setTypeface(tf_);
        profilePic = ((ImageView) header.findViewById(R.id.profilePic));
        header_imageview = ((ImageView) header.findViewById(R.id.header_imageview));
        fullname.setText(userDetails.get(SessionManager.FULLNAME));
        username = ((TextView) header.findViewById(R.id.username));
        txt_followers = (TextView) header.findViewById(R.id.txt_followers);
        txt_orbs = (TextView) header.findViewById(R.id.txt_orbs);
        txt_following = (TextView) header.findViewById(R.id.txt_following);
        txt_followers.setTypeface(tf);
        txt_orbs.setTypeface(tf);
        txt_following.setTypeface(tf);
        username.setTypeface(tf);
        txtScore = (TextView) header.findViewById(R.id.score_dis);
        txtscore = (TextView) header.findViewById(R.id.txtscore);
        txtscore.setTypeface(tf);
        txtScore.setTypeface(tf);

        orbsCount = ((TextView) header.findViewById(R.id.txt_orbs_count));
        orbsCount.setTypeface(tf_);
        followersCount = ((TextView) header.findViewById(R.id.txt_followers_count));
        followersCount.setTypeface(tf_);
        followingCount = ((TextView) header.findViewById(R.id.txt_following_count));
        followingCount.setTypeface(tf_);
        btnSettings = ((ImageButton) header.findViewById(R.id.ib_settings));
        btnEditProfile = ((Button) header.findViewById(R.id.btn_edit_profile));
        btnEditProfile.setTypeface(tf_);
        btnEditProfile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getActivity(), EditProfileActivity.class);
                startActivity(intent);
            }
        });

        bannerImage = (ImageButton) header.findViewById(R.id.bannerPic);
        // The chosen image goes through onActivityResult and doChangeCoverPic, which replace the
        // profile banner.
        bannerImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.show();
            }
        });

        btnShare = (ImageButton) header.findViewById(R.id.ib_share);
        btnShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent sharedIntent = new Intent(Intent.ACTION_SEND);
                sharedIntent.setType("text/plain");
                // Share text is a string resource, followed by the username and then the app's
                // store listing address.
                String messageContent = getActivity().getResources().getString(R.string.orbi_playstore) + USER_USERNAME + "\n http://play.google.com/store/apps/details?id=com.cysalix.app";
                sharedIntent.putExtra(Intent.EXTRA_TEXT, messageContent);
                startActivity(Intent.createChooser(sharedIntent, getActivity().getResources().getString(R.string.share)));


            }
        });

        btnSettings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getActivity(), SettingsActivity.class);
                startActivity(intent);
            }
        });
        username.setText(USER_USERNAME);

        followers = (LinearLayout) header.findViewById(R.id.followers);
        followers.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getActivity(), FollowersActivity.class);
                // The follower screens read the profile to list from the "username" extra.
                intent.putExtra("username", USER_USERNAME);
                startActivity(intent);
            }
        });


        following = (LinearLayout) header.findViewById(R.id.following);
        following.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getActivity(), FollowingActivity.class);
                intent.putExtra("username", USER_USERNAME);
                startActivity(intent);
            }
        });

        mSwipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_refresh);
        mSwipeRefreshLayout.setColorScheme(R.color.app_blue, R.color.Green, R.color.Orange, R.color.ourlightred);
        // With a network it reloads the cache and fetches; without one it only shows a toast and
        // stops the spinner.
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                if (CommonUtils.isNetworkAvailable(getActivity())) {
                    checkConnectivity();
                } else {
                    Toast.makeText(getActivity(), "Can't refresh Feed!", Toast.LENGTH_LONG).show();
                    mSwipeRefreshLayout.setRefreshing(false);
                }
            }


        });

        // Created once over the fields' lists. The parsers switch which adapter the list shows,
        // and they clear and refill these same list objects instead of replacing them, so each
        // adapter sees the new rows.
        listAdapter = new TimelineListAdapter(getActivity(), userTimelineItems);
        privateAdapter = new PrivateAdapter(getActivity(), privateTimelineItems);

        loadMoreView = ((LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.listview_footer, null, false);

        listView = ((ListView) view.findViewById(R.id.orblist));
        // Header and footer are added before any adapter is set; older platform versions of
        // ListView accept header views only before setAdapter.
        listView.addHeaderView(header);
        listView.addFooterView(loadMoreView);
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }


            // totalItemCount includes the header and footer. For example, with first row 3, 5 rows
            // visible and 8 in total, 3 + 5 = 8, so the footer is on screen and the next page is
            // requested.
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount) {
                int lastInScreen = firstVisibleItem + visibleItemCount;
                // On the private tab userTimelineItems has been cleared, so the size check keeps
                // this tab from paging.
                if ((lastInScreen == totalItemCount) && !(loadingMore) && (userTimelineItems.size() != 0)) {
                    // The last loaded row's id is sent as the "before" cursor, so the server
                    // returns the rows older than it.
                    String lastOrbId = userTimelineItems.get(userTimelineItems.size() - 1).id;
                    getMoreOrbs(lastOrbId);
                }
            }
        });
        // First load: the cache is drawn at once, then the network copy follows.
        checkConnectivity();
        timeline.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectedTab = 0;
                // The tab choice is also saved in the session preferences.
                SessionManager.setVaultPosition(getActivity(), 0);
                timeline.setTextColor(getActivity().getResources().getColor(R.color.app_white));
                vault.setTextColor(getActivity().getResources().getColor(R.color.app_blue));
                // On an API level of exactly JELLY_BEAN neither branch runs, so the tab
                // backgrounds stay as they were.
                if (sdk < android.os.Build.VERSION_CODES.JELLY_BEAN) {
                    timeline_layout.setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_rounded_left));
                    vault_layout.setBackgroundResource(0);
                } else if (sdk > android.os.Build.VERSION_CODES.JELLY_BEAN) {
                    timeline_layout.setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_rounded_left));
                    vault_layout.setBackgroundResource(0);
                }

                // Redraws from the in-memory copy, so switching tabs needs no network.
                if (storedJson != null && storedJson != "") {
                    parseJsonFeed(storedJson);
                }

            }
        });

        vault.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectedTab = 1;
                // Same steps as the timeline tab, with the highlight on the right-hand background
                // and the private parser.
                SessionManager.setVaultPosition(getActivity(), 1);
                vault.setTextColor(getActivity().getResources().getColor(R.color.app_white));
                timeline.setTextColor(getActivity().getResources().getColor(R.color.app_blue));
                if (sdk < android.os.Build.VERSION_CODES.JELLY_BEAN) {
                    vault_layout.setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_rounded_right));
                    timeline_layout.setBackgroundResource(0);
                } else if (sdk > android.os.Build.VERSION_CODES.JELLY_BEAN) {
                    vault_layout.setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_rounded_right));
                    timeline_layout.setBackgroundResource(0);
                }

                if (storedJson != null && storedJson != "") {
                    parsePrivateFeed(storedJson);
                }
            }
        });


        return view;
    }

    /**
     * Reloads the cached JSON and draws it for the current tab, then either shows an offline toast
     * or starts manageOrbs. The spinner is stopped right away in both branches; manageOrbs'
     * callbacks stop it again when the reply comes.
     */
    private void checkConnectivity() {
        // An empty default comes back when nothing has been cached yet.
        storedJson = SessionManager.getSharedPreference(getActivity(), "USER_PROFILE_JSON", "");
        if (!CommonUtils.isNetworkAvailable(getActivity())) {
            if (storedJson != null && storedJson != "") {
                if (selectedTab == 0) {
                    parseJsonFeed(storedJson);
                } else {
                    parsePrivateFeed(storedJson);
                }
            }
            Toast.makeText(getActivity(), "Can't refresh Feed! Sorry there is no internet connection", Toast.LENGTH_SHORT).show();
            mSwipeRefreshLayout.setRefreshing(false);
        } else {
            if (storedJson != null && storedJson != "") {
                if (selectedTab == 0) {
                    parseJsonFeed(storedJson);
                } else {
                    parsePrivateFeed(storedJson);
                }
            }
            // The reply redraws the list a second time, over the cached version just drawn.
            manageOrbs(authorisationHeader);
            mSwipeRefreshLayout.setRefreshing(false);
        }

    }

    /**
     * Fetches the user's profile JSON through Retrofit. A non-null reply is written to preferences
     * on its own thread, kept in storedJson and drawn for the current tab. A failure is logged and
     * the cached copy is drawn again.
     */
    private void manageOrbs(String authorisationHeader) {
        OrbiApi orbiApi = mApiManager.getOrbiAPI(authorisationHeader);
        orbiApi.getUserOrbs(USER_USERNAME, new Callback<String>() {
            @Override
            public void success(String s, Response response) {
                if (s != null) {
                    // The disk write runs off the main thread, but storedJson is updated at once,
                    // so a tab switch uses the new data even before the write finishes.
                    new SaveJSON(s).start();
                    storedJson = s;
                } else {
                    // An empty reply body arrives as null and leaves the profile as it is.
                    return;
                }
                // The tab is read when the reply arrives, not when the request was made, so a
                // switch during the request is respected.
                if (selectedTab == 0) {
                    parseJsonFeed(s);
                } else {
                    parsePrivateFeed(s);
                }
                mSwipeRefreshLayout.setRefreshing(false);
            }

            @Override
            public void failure(RetrofitError error) {
                Log.e(TAG, "ERROR TIMELINE" + error.getMessage());
                // On failure the list shows whatever was cached last.
                if (storedJson != null && storedJson != "") {
                    if (selectedTab == 0) {
                        parseJsonFeed(storedJson);
                    } else {
                        parsePrivateFeed(storedJson);
                    }
                }
                mSwipeRefreshLayout.setRefreshing(false);
            }
        });
    }



    /**
     * Parses a profile reply into the timeline list: the header summary comes from "timeline_user"
     * and its "stats", and one row comes from each element of "data". The header pictures, counts,
     * dob and gender are set inside the row loop, so an empty "data" array leaves the header as it
     * was. Any JSONException ends the parse; rows added before it stay, and the spinner is stopped
     * either way.
     */
    private void parsJSON(String json) {
        Log.d(TAG, "JSON_PROFILE" + json);
        userTimelineItems.clear();
        listAdapter.notifyDataSetChanged();
        try {
            JSONObject obj = new JSONObject(json);

            JSONObject timelineUserObj = obj.getJSONObject("timeline_user");

            JSONObject stats = (JSONObject) timelineUserObj.get("stats");
            JSONArray timelineArray = obj.getJSONArray("data");


            timelineUser = new Timeline.Builder().setOrbsCount((stats.getInt("orbs_count"))).setFollowersCount(stats.getInt("followers_count")).setFollowingCount(stats.getInt("following_count")).setProfilePic(timelineUserObj.getString("profile_image_normal")).setNotifications(stats.getInt("notifications")).setScore(stats.getInt("user_score")).setBanner(timelineUserObj.getString("profile_banner")).setName(timelineUserObj.getString("first_name") + " " + timelineUserObj.getString("last_name")).build();

            for (int i = 0; i < timelineArray.length(); i++) {
                JSONObject timelineObj = timelineArray.getJSONObject(i);

                // isNull is true for a missing key as well as for JSON null, and both become a
                // Java null instead of a thrown exception or a string.
                String voiceUrl = timelineObj.isNull("voice_orb") ? null : timelineObj.getString("voice_orb");
                final JSONObject authorObject = timelineObj.getJSONObject("author");

                timelineUser = new Timeline.Builder();
                timelineUser.setVoice(voiceUrl);
                timelineUser.setStatus(timelineObj.getString("text"));
                timelineUser.setType(timelineObj.getString("type"));
                timelineUser.setOrbType(timelineObj.getString("orb_type"));
                timelineUser.setTimeStamp(timelineObj.getString("timestamp"));
                timelineUser.setId(timelineObj.getString("_id"));
                timelineUser.setShareOrbId(timelineObj.getString("slug"));
                timelineUser.setFavCount(timelineObj.getInt("fav_count"));
                timelineUser.setReorbCount(timelineObj.getInt("reorb_count"));

                timelineUser.setName((authorObject.getString("username")));
                timelineUser.setProfilePic(authorObject.getString("profile_image_normal"));
                timelineUser.setProfileBanner(authorObject.getString("profile_cover"));
                // Only "yes" marks the author as followed; any other value counts as not followed,
                // and a missing key throws and ends the parse.
                if (authorObject.getString("following").equals("yes")) {
                    timelineUser.setFollowing(true);
                } else {
                    timelineUser.setFollowing(false);
                }

                // A missing or null value counts as 0 (not faved); 1 means faved, and any other
                // number leaves the builder's value unchanged.
                final int faved = timelineObj.isNull("faved") ? 0 : timelineObj.getInt("faved");
                if (faved == 1) {
                    timelineUser.setFaved(true);
                } else if (faved == 0) {
                    timelineUser.setFaved(false);
                }
                final int reorbed = timelineObj.isNull("reorbed") ? 0 : timelineObj.getInt("reorbed");
                if (reorbed == 1) {
                    timelineUser.setReorbed(true);
                } else if (reorbed == 0) {
                    timelineUser.setReorbed(false);
                }


                timelineUser.build();
                userTimelineItems.add(timelineUser);

                listAdapter.notifyDataSetChanged();
                // Profile picture scaled to 100x100, center-cropped and rounded by
                // RoundedTransformation; the cover goes into the header background.
                Picasso.with(getActivity()).load(timelineUserObj.getString("profile_image_normal")).resize(100, 100).centerCrop().transform(new RoundedTransformation(100, 4)).into(profilePic);
                Picasso.with(getActivity()).load(timelineUserObj.getString("profile_cover")).into(header_imageview);
                orbsCount.setText("" + stats.getInt("orbs_count"));
                followersCount.setText("" + stats.getInt("followers_count"));
                followingCount.setText("" + stats.getInt("following_count"));
                txtScore.setText("" + stats.getInt("user_score"));
                dob = timelineUserObj.getString("dob");
                gender = timelineUserObj.getString("gender");
            }
        } catch (JSONException e) {
            mSwipeRefreshLayout.setRefreshing(false);
        }
        mSwipeRefreshLayout.setRefreshing(false);
        listAdapter.notifyDataSetChanged();

    }


    /**
     * Handles the image sources only when the result is RESULT_OK. Each branch decodes a
     * downscaled bitmap, encodes it and uploads it as the new banner. The camera branch reads the
     * media store entry made before launch, the gallery branch reads the returned Uri, and the
     * crop branch reads the crop library's output Uri.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == CAMERA_CAPTURE) {
                Uri imageUri = captureUri;
                Bitmap myImage = null;
                try {
                    // decodeUri throws for a null Uri or a stream that cannot be opened; myImage
                    // then stays null and nothing is uploaded.
                    myImage = decodeUri(imageUri);
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }

                if (myImage != null) {
                    final String encodedImage = doEncodeImage(myImage);
                    doChangeCoverPic(encodedImage);
                }
            }
            if (requestCode == PICK_IMAGE) {
                Uri imageUri = data.getData();
                Bitmap myImage = null;
                try {
                    myImage = decodeUri(imageUri);
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }

                if (myImage != null) {
                    final String encodedImage = doEncodeImage(myImage);
                    doChangeCoverPic(encodedImage);
                }
            }

            // Result of the square crop started in beginCrop; it is handled only from
            // ICE_CREAM_SANDWICH on, the same level beginCrop targets.
            if (requestCode == Crop.REQUEST_CROP && sdk >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                Uri imageUri = Crop.getOutput(data);
                Bitmap myImage = null;
                try {
                    myImage = decodeUri(imageUri);
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }

                if (myImage != null) {
                    encodedImage = doEncodeImage(myImage);
                    doChangeCoverPic(encodedImage);
                }
            }
        }
    }

    /**
     * Posts the Base64 photo as form field "photo", with the session id sent as the cookie header,
     * while a non-cancelable progress dialog blocks the screen. On a success status the new banner
     * URL is stored in the session preferences and loaded into the header; any other status shows
     * the server's "message".
     */
    private void doChangeCoverPic(final String encodedImage) {
        final ProgressDialog pDialog = new ProgressDialog(getActivity());
        pDialog.setMessage("Loading...");
        pDialog.setIndeterminate(true);
        pDialog.setCancelable(false);
        pDialog.show();
        StringRequest stringObjReq = new StringRequest(Request.Method.POST, "http://api.voicefeed.example/settings/profile_banner", new com.android.volley.Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // The dialog is hidden as soon as any reply arrives, before the reply is parsed.
                pDialog.hide();
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    String status = jsonObject.getString(CommonUtils.STATUS_RESPONSE);

                    if (status.equals(CommonUtils.SUCCESS_RESPONSE)) {

                        JSONObject userObject = (JSONObject) jsonObject.get(CommonUtils.USER_DATA);
                        String bannerUrl = userObject.getString(CommonUtils.PROFILE_BANNER);

                        // The reply may come after the user has left the screen, so the
                        // application stands in for the activity.
                        SessionManager.putSharedPreference(AppController.getInstance(), (SessionManager.PROFILE_BANNER), bannerUrl);
                        // Loads from the preference value just written, so the header and the
                        // stored banner stay in step.
                        Picasso.with(AppController.getInstance()).load(SessionManager.getBannerPic(AppController.getInstance())).into(header_imageview);
                        Toast.makeText(AppController.getInstance(), "Photo Updated Successfully!", Toast.LENGTH_LONG).show();
                    } else {
                        String msg = jsonObject.getString("message");
                        Toast.makeText(AppController.getInstance(), msg, Toast.LENGTH_LONG).show();
                    }
                } catch (JSONException exp) {
                    // A reply that is not the expected JSON is only logged; the dialog is already
                    // hidden.
                    exp.printStackTrace();
                }


            }
        }, new com.android.volley.Response.ErrorListener() {
            // On failure a toast is shown from whichever context is still available.
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                // A screen the user has left took the dialog's window with it.
                if (getActivity() != null) {
                    pDialog.dismiss();
                    Toast.makeText(getActivity(), "Sorry something went wrong. Please update again.", Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(AppController.getInstance(), "Sorry something went wrong. Please update again.", Toast.LENGTH_LONG).show();
                }

            }
        }
        ) {
            // Volley form-encodes this map into the POST body.
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();

                params.put("photo", encodedImage);
                return params;
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("cookie", SessionManager.getSessionID(getActivity()));
                return headers;
            }
        };

        // With DefaultRetryPolicy(5000, 2, 1.0f) each retry adds the current timeout times 1.0, so
        // the up to three attempts wait 5000, 10000 and 20000 ms.
        int socketTimeout = 5000;
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, 2, 1.0f);
        stringObjReq.setRetryPolicy(policy);

        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(stringObjReq);

    }

    /**
     * Builds the two-item image source dialog. Item 0 creates an empty media store entry and asks
     * the camera to write into it; any other item opens a content chooser for images. Both return
     * through onActivityResult with CAMERA_CAPTURE or PICK_IMAGE.
     */
    private void captureImageInitialization() {
        final String[] items = new String[]{"Take from camera", "Select from gallery"};
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.select_dialog_item, items);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setTitle("Select Image");
        builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) { //pick from camera
                if (item == 0) {
                    Intent intent = new Intent(
                            "android.media.action.IMAGE_CAPTURE");
                    // The camera saves the photo to a new media store entry, read back in
                    // onActivityResult.
                    captureUri = getActivity().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new ContentValues());
                    intent.putExtra("output", captureUri);
                    intent.putExtra("return-data", true);
                    startActivityForResult(intent, CAMERA_CAPTURE);

                } else { //pick from file
                    Intent intent = new Intent();
                    intent.setType("image/*");
                    intent.setAction(Intent.ACTION_GET_CONTENT);
                    startActivityForResult(Intent.createChooser(intent, "Complete action using"), PICK_IMAGE);

                }
            }
        });

        dialog = builder.create();


    }


    /**
     * Crops the source to a square and writes it to a fixed "cropped" file in the cache folder,
     * which is overwritten on each crop.
     */
    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    private void beginCrop(Uri source) {

        Uri destination = Uri.fromFile(new File(getActivity().getCacheDir(), "cropped"));
        Crop.of(source, destination).asSquare().start(getActivity());

    }

    /**
     * Compresses at JPEG quality 100 in memory, then Base64-encodes with the DEFAULT flags, which
     * wrap the output into lines.
     */
    public String doEncodeImage(Bitmap myImage) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        myImage.compress(Bitmap.CompressFormat.JPEG, 100, baos);
        byte[] byteArrayImage = baos.toByteArray();
        String encodedImage = Base64.encodeToString(byteArrayImage, Base64.DEFAULT);
        return encodedImage;

    }


    /**
     * Asks for the user's rows older than `before`. loadingMore is set before the call and cleared
     * in both callbacks; a non-null reply is appended by doAddNewOrbs.
     */
    private void getMoreOrbs(String before) {
        loadingMore = true;
        OrbiApi orbiApi = mApiManager.getOrbiAPI(authorisationHeader);
        orbiApi.getMoreUserOrbs(USER_USERNAME, before, new Callback<String>() {
            @Override
            public void success(String s, Response response) {

                loadingMore = false;

                if (s != null) {
                    doAddNewOrbs(s);
                }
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
     * Appends one page of older timeline rows to userTimelineItems and refreshes the adapter. The
     * footer is removed when either "data" or "private_orbs" is empty, so an empty private array
     * ends paging even when timeline rows still arrive. A missing "private_orbs" array throws
     * before any row is read, and the whole page is dropped.
     */
    private void doAddNewOrbs(String json) {
        try {
            JSONObject obj = new JSONObject(json);
            JSONArray timelineArray = obj.getJSONArray("data");
            JSONArray privateArray = obj.getJSONArray("private_orbs");
            if (privateArray.length() == 0) {
                listView.removeFooterView(loadMoreView);
            }
            if (timelineArray.length() == 0) {
                listView.removeFooterView(loadMoreView);
            } else {
                for (int i = 0; i < timelineArray.length(); i++) {
                    JSONObject timelineObj = timelineArray.getJSONObject(i);

                    String voiceUrl = timelineObj.isNull("voice_orb") ? null : timelineObj.getString("voice_orb");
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
                    final JSONObject authorObject = timelineObj.getJSONObject("author");

                    item.setName((authorObject.getString("username")));
                    item.setProfilePic(authorObject.getString("profile_image_normal"));
                    item.setProfileBanner(authorObject.getString("profile_cover"));


                    item.setStatus(timelineObj.getString("text"));
                    item.setId(timelineObj.getString("_id"));
                    item.setShareOrbId(timelineObj.getString("slug"));
                    item.setFavCount(timelineObj.getInt("fav_count"));
                    item.setReorbCount(timelineObj.getInt("reorb_count"));
                    item.setType(timelineObj.getString("type"));
                    item.setOrbType(timelineObj.getString("orb_type"));
                    item.setTimeStamp(timelineObj.getString("timestamp"));
                    item.setShareOrbId(timelineObj.getString("slug"));
                    String image = timelineObj.isNull("photo_orb") ? null : timelineObj.getString("photo_orb");
                    item.setImage(image);
                    item.setName((authorObject.getString("username")));
                    item.setProfilePic(authorObject.getString("profile_image_normal"));
                    item.setProfileBanner(authorObject.getString("profile_cover"));

                    item.setFollowing_(authorObject.getString("following"));
                    // Every type except "ask_orb" must carry an integer "duration". If it is
                    // missing, getInt throws, and the rows before it stay while the rest of the
                    // page is dropped.
                    if (!item.type.equals("ask_orb")) {
                        item.setDuration(timelineObj.getInt("duration"));
                    }
                    // The extra fields depend first on type: "reply_orb" reads the replied author,
                    // "ask_reply" reads the asking author and the fav state, and only other types
                    // with orb_type "reorb" read the reorbed author's picture and name.
                    if (item.type.equals("reply_orb")) {

                        JSONObject receiverAuthorObject = timelineObj.getJSONObject("replied_orb_author");
                        item.setReply_receiver_name(receiverAuthorObject.getString("username"));
                        timelineObj.getString("voice_orb");
                    } else if (item.type.equals("ask_reply")) {
                        item.setFavCount(timelineObj.getInt("fav_count"));
                        JSONObject receiverAuthorObject = timelineObj.getJSONObject("ask_orb_author");
                        item.setAsk_receiver_name(receiverAuthorObject.getString("username"));
                        final int faved = timelineObj.isNull("faved") ? 0 : timelineObj.getInt("faved");
                        if (faved == 1) {
                            item.setFaved(true);
                        } else if (faved == 0) {
                            item.setFaved(false);
                        }
                    } else if (item.orbType.equals("reorb")) {
                        JSONObject receiverAuthorObject = timelineObj.getJSONObject("reorbed_orb_author");
                        item.setReorbprofilePic(receiverAuthorObject.getString("profile_image_normal"));
                        JSONObject authorObj = timelineObj.getJSONObject("reorbed_orb_author");
                        item.setReorb_receiver_name((authorObj.getString("username")));

                    }

                    if (authorObject.getString("following").equals("yes")) {
                        item.setFollowing(true);
                    } else {
                        item.setFollowing(false);
                    }

                    final int faved = timelineObj.isNull("faved") ? 0 : timelineObj.getInt("faved");
                    if (faved == 1) {
                        item.setFaved(true);
                    } else if (faved == 0) {
                        item.setFaved(false);
                    }
                    final int reorbed = timelineObj.isNull("reorbed") ? 0 : timelineObj.getInt("reorbed");
                    if (reorbed == 1) {
                        item.setReorbed(true);
                    } else if (reorbed == 0) {
                        item.setReorbed(false);
                    }

                    // A missing or null "url" is stored as Java null.
                    String feedUrl = timelineObj.isNull("url") ? null : timelineObj.getString("url");
                    item.setUrl(feedUrl);
                    item.build();
                    userTimelineItems.add(item);

                    listAdapter.notifyDataSetChanged();


                    // The row is already in the list as the same object, so setting the flag here
                    // still shows on the next redraw.
                    if (item.following_.equals("yes")) {
                        item.setFollowing(true);
                    } else {
                        item.setFollowing(false);
                    }
                }
                listAdapter.notifyDataSetChanged();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    /**
     * Shows the public timeline: it attaches listAdapter, clears both lists, fills the header from
     * "timeline_user" and "stats", then builds one row per element of "data". A JSONException
     * stops the parse at that point; the rows added so far stay, and the spinner is stopped either
     * way.
     */
    private void parseJsonFeed(String json) {
        listView.setAdapter(listAdapter);
        userTimelineItems.clear();
        // Clearing the private list too means the two tabs never hold rows at the same time.
        privateTimelineItems.clear();
        listAdapter.notifyDataSetChanged();
        try {
            JSONObject obj = new JSONObject(json);

            JSONObject timelineUserObj = (JSONObject) obj.get("timeline_user");
            JSONObject stats = (JSONObject) timelineUserObj.get("stats");

            // Missing stats keys throw here, before any row is read, so the list stays empty.
            int orbCount = stats.getInt("orbs_count");
            int followers = stats.getInt("followers_count");
            int following = stats.getInt("following_count");
            int notifications = stats.getInt("notifications");
            String userProfilePic = timelineUserObj.getString("profile_image_normal");
            String banner = timelineUserObj.getString("profile_banner");

            timelineUser = new Timeline.Builder();
            timelineUser.setOrbsCount(orbCount);
            timelineUser.setFollowersCount(followers);
            timelineUser.setFollowingCount(following);
            timelineUser.setProfilePic(userProfilePic);
            timelineUser.setNotifications(notifications);
            timelineUser.setBanner(banner);
            timelineUser.setName(timelineUserObj.getString("first_name") + " " + timelineUserObj.getString("last_name"));

            // The profile picture is scaled to 100x100, center-cropped and rounded by
            // RoundedTransformation.
            Picasso.with(getActivity()).load(timelineUserObj.getString("profile_image_normal")).resize(100, 100).centerCrop().transform(new RoundedTransformation(100, 4)).into(profilePic);
            Picasso.with(getActivity()).load(timelineUserObj.getString("profile_cover")).into(header_imageview);

            orbsCount.setText("" + timelineUser.orbsCount);
            followersCount.setText("" + timelineUser.followersCount);
            followingCount.setText("" + timelineUser.followingCount);
            txtScore.setText("" + stats.getInt("user_score"));

            JSONArray timelineArray = obj.getJSONArray("data");
            userTimelineItems.clear();
            for (int i = 0; i < timelineArray.length(); i++) {
                JSONObject timelineObj = (JSONObject) timelineArray.get(i);

                String voiceUrl = timelineObj.isNull("voice_orb") ? null : timelineObj.getString("voice_orb");
                Timeline.Builder item = new Timeline.Builder(voiceUrl, 1000);


                item.setId(timelineObj.getString("_id"));
                item.setShareOrbId(timelineObj.getString("slug"));
                item.setFavCount(timelineObj.getInt("fav_count"));
                item.setReorbCount(timelineObj.getInt("reorb_count"));
                timelineObj.getString("timestamp");
                final JSONObject authorObject = timelineObj.getJSONObject("author");

                Picasso.with(getActivity()).load(timelineUserObj.getString("profile_image_normal")).resize(100, 100).centerCrop().transform(new RoundedTransformation(100, 4)).into(profilePic);
                item.setName((authorObject.getString("username")));
                authorObject.getString("profile_image_normal");

                String image = timelineObj.isNull("photo_orb") ? null : timelineObj.getString("photo_orb");

                JSONObject object = (JSONObject) obj.get("timeline_user");
                item.setVoice(voiceUrl);
                item.setImage(image);

                item.setStatus(timelineObj.getString("text"));
                item.setType(timelineObj.getString("type"));
                item.setOrbType(timelineObj.getString("orb_type"));
                // The same type-specific extras as doAddNewOrbs: type is checked first, and
                // orb_type "reorb" is used only for the other types.
                if (item.type.equals("reply_orb")) {

                    JSONObject receiverAuthorObject = timelineObj.getJSONObject("replied_orb_author");
                    item.setReply_receiver_name((receiverAuthorObject.getString("username")));
                    timelineObj.getString("voice_orb");
                } else if (item.type.equals("ask_reply")) {
                    item.setFavCount(timelineObj.getInt("fav_count"));
                    JSONObject receiverAuthorObject = timelineObj.getJSONObject("ask_orb_author");
                    item.setAsk_receiver_name((receiverAuthorObject.getString("username")));
                    final int faved = timelineObj.isNull("faved") ? 0 : timelineObj.getInt("faved");
                    if (faved == 1) {
                        item.setFaved(true);
                    } else if (faved == 0) {
                        item.setFaved(false);
                    }
                } else if (item.orbType.equals("reorb")) {


                    JSONObject receiverAuthorObject = timelineObj.getJSONObject("reorbed_orb_author");
                    item.setReorbprofilePic(receiverAuthorObject.getString("profile_image_normal"));
                    JSONObject authorObj = timelineObj.getJSONObject("reorbed_orb_author");
                    item.setReorb_receiver_name((authorObj.getString("username")));

                }

                item.setProfilePic(authorObject.getString("profile_image_normal"));

                item.setTimeStamp(timelineObj.getString("timestamp"));

                if (authorObject.getString("following").equals("yes")) {
                    item.setFollowing(true);
                } else {
                    item.setFollowing(false);
                }

                // A missing or null "faved" counts as not faved; only 1 marks the row as faved.
                final int faved = timelineObj.isNull("faved") ? 0 : timelineObj.getInt("faved");
                if (faved == 1) {
                    item.setFaved(true);
                } else if (faved == 0) {
                    item.setFaved(false);
                }

                if (authorObject.getString("following").equals("yes")) {
                    item.setFollowing(true);
                } else {
                    item.setFollowing(false);
                }

                // The same 0/1 rule applies to "reorbed".
                final int reorbed = timelineObj.isNull("reorbed") ? 0 : timelineObj.getInt("reorbed");
                if (reorbed == 1) {
                    item.setReorbed(true);
                } else if (reorbed == 0) {
                    item.setReorbed(false);
                }


                String feedUrl = timelineObj.isNull("url") ? null : timelineObj.getString("url");
                item.setUrl(feedUrl);


                item.build();
                listAdapter.notifyDataSetChanged();
                userTimelineItems.add(item);
                listAdapter.notifyDataSetChanged();


            }
        } catch (JSONException e) {
            mSwipeRefreshLayout.setRefreshing(false);
        }
        mSwipeRefreshLayout.setRefreshing(false);
        listAdapter.notifyDataSetChanged();

    }

    /**
     * Shows the private tab: it attaches privateAdapter, clears both lists, and builds one row per
     * element of "private_orbs" from voice, text, duration, type, timestamp, id, slug and author
     * username. The footer is removed whether the array is empty or not, and nothing in this class
     * adds it back. Because userTimelineItems is emptied, onScroll does not page on this tab.
     */
    private void parsePrivateFeed(String json) {
        listView.setAdapter(privateAdapter);
        userTimelineItems.clear();
        privateTimelineItems.clear();
        privateAdapter.notifyDataSetChanged();
        try {
            JSONObject obj = new JSONObject(json);
            JSONArray privateArray = obj.getJSONArray("private_orbs");

            if (privateArray.length() == 0) {
                listView.removeFooterView(loadMoreView);
            } else {
                for (int i = 0; i < privateArray.length(); i++) {
                    JSONObject privateObj = privateArray.getJSONObject(i);
                    String voiceUrl = privateObj.isNull("voice_orb") ? null : privateObj.getString("voice_orb");
                    final JSONObject authorObject = privateObj.getJSONObject("author");

                    timelineUser = new Timeline.Builder();
                    timelineUser.setVoice(voiceUrl);
                    timelineUser.setStatus(privateObj.getString("text"));
                    // A missing integer "duration" throws and ends the parse, keeping the rows
                    // built before it.
                    timelineUser.setDuration(privateObj.getInt("duration"));
                    timelineUser.setType(privateObj.getString("type"));
                    timelineUser.setTimeStamp(privateObj.getString("timestamp"));
                    timelineUser.setId(privateObj.getString("_id"));
                    timelineUser.setShareOrbId(privateObj.getString("slug"));
                    timelineUser.setName(authorObject.getString("username"));


                    timelineUser.build();
                    privateTimelineItems.add(timelineUser);
                    privateAdapter.notifyDataSetChanged();

                    listView.removeFooterView(loadMoreView);


                }
            }
        } catch (JSONException e) {
            mSwipeRefreshLayout.setRefreshing(false);
        }
        mSwipeRefreshLayout.setRefreshing(false);
        privateAdapter.notifyDataSetChanged();
    }

    /**
     * Decodes in two passes. The first reads only the bounds; the sample size then doubles while
     * both halved sides stay at least 512. For 3000x2000, halving once gives 1500x1000, and the
     * next halving gives a height of 500, below 512, so the scale stays at 2 and the image decodes
     * at about 1500x1000. Any image with a side under 1024 decodes at full size.
     */
    private Bitmap decodeUri(Uri selectedImage) throws FileNotFoundException {
        // No Uri to read counts as an image that cannot be opened.
        if (selectedImage == null) {
            throw new FileNotFoundException("No image Uri");
        }

        // Decode image size
        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inJustDecodeBounds = true;
        // With inJustDecodeBounds only outWidth and outHeight are filled in, and no pixels are
        // allocated.
        BitmapFactory.decodeStream(getActivity().getContentResolver().openInputStream(selectedImage), null, o);

        // Find the correct scale value. It should be the power of 2.
        final int REQUIRED_SIZE = 512;
        int width_tmp = o.outWidth, height_tmp = o.outHeight;
        int scale = 1;
        while (true) {
            if (width_tmp / 2 < REQUIRED_SIZE
                    || height_tmp / 2 < REQUIRED_SIZE) {
                break;
            }
            width_tmp /= 2;
            height_tmp /= 2;
            scale *= 2;
        }

        // Decode with inSampleSize
        BitmapFactory.Options o2 = new BitmapFactory.Options();
        // The content stream is opened a second time, because the first pass has already consumed
        // it.
        o2.inSampleSize = scale;
        return BitmapFactory.decodeStream(getActivity().getContentResolver().openInputStream(selectedImage), null, o2);
    }

    /**
     * Attaches a new adapter that wraps `result` itself and copies its rows into
     * userTimelineItems, which onScroll reads for the paging cursor.
     */
    private void onRefreshComplete(List<Timeline.Builder> result) {
        mSwipeRefreshLayout.setRefreshing(false);
        listAdapter = new TimelineListAdapter(getActivity(), result);
        listAdapter.notifyDataSetChanged();
        listView.setAdapter(listAdapter);
        userTimelineItems.addAll(result);
    }

    /**
     * Stops the spinner so it is not still turning when the screen comes back.
     */
    @Override
    public void onStop() {
        super.onStop();
        mSwipeRefreshLayout.setRefreshing(false);
    }

    /**
     * Holds a private row's views, looked up once per inflated row and stored as the row's tag.
     */
    class ViewHolderKaraoke {
        TextView artistname, item_title, item_counter;
        ImageButton item_icon;
        RelativeLayout layout;
        public ProgressBar loadingProgress;

        public ViewHolderKaraoke(View base) {


            item_title = (TextView) base.findViewById(R.id.item_title);
            item_counter = (TextView) base.findViewById(R.id.item_counter);
            artistname = (TextView) base.findViewById(R.id.artistname);
            item_icon = (ImageButton) base.findViewById(R.id.item_icon);
            layout = (RelativeLayout) base.findViewById(R.id.layout_item);
            loadingProgress = (ProgressBar) base.findViewById(R.id.loadingProgress);
        }


    }

    /**
     * Lists the private orbs. Each row shows the text, an mm:ss length, a relative time and a
     * play/stop icon. A tap on the icon plays the local file pathname + id + ".mp3", or first
     * downloads it with DownloadOrbTask. Playback uses the fragment's myPlayer, and itemPlay and
     * viewHolder_ remember the last tapped row so stopPlay, onCompletion and the download task can
     * update its icon and progress bar.
     */
    class PrivateAdapter extends BaseAdapter implements MediaPlayer.OnCompletionListener {
        private Context context;
        Timeline.Builder itemPlay;
        Activity activity;
        Typeface tf, tf_bold;
        private LayoutInflater inflater = null;
        List<Timeline.Builder> privateListItem;
        Drawable drawableStart, drawableStop;
        /**
         * Icon of the last tapped row; it is reset to the play drawable when another row is
         * tapped.
         */
        ImageButton imgRowLastClicked;
        FragmentActivity fragmentActivity;
        /**
         * Holder of the last tapped row, null until the first tap; the download progress and icon
         * resets go through it.
         */
        ViewHolderKaraoke viewHolder_;
        String authorisationHeader = " ";
        public String filename, ORB_ID;
        /**
         * Folder on external storage where each downloaded orb is kept as one file named by its
         * id.
         */
        String pathname = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android/data/orbi/";
        private boolean isPlaying = false;
        public String TAG = PrivateAdapter.class.getSimpleName();
        private CountDownTimer countDownTimer;

        private long milliseconds;
        private int mediaFileLengthInMilliseconds;

        /**
         * Uses the application context for inflation, resources and system services.
         */
        public PrivateAdapter(FragmentActivity fragmentActivity, List<Timeline.Builder> privateListItemArrays) {

            this.fragmentActivity = fragmentActivity;
            this.privateListItem = privateListItemArrays;
            this.context = fragmentActivity.getApplicationContext();
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        }

        /**
         * Binds one private row. The typefaces and drawables are looked up again on each call, and
         * the row's play and download states are reset to NOT_STARTED each time it is bound.
         */
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            String fontPath = "fonts/helvetica-neuebold.ttf";
            String fontPath_ = "fonts/FreigSanProMed.otf";
            tf = Typeface.createFromAsset(context.getAssets(), fontPath);
            tf_bold = Typeface.createFromAsset(context.getAssets(), fontPath_);

            View v = convertView;
            final ViewHolderKaraoke viewHolder;
            // A recycled row reuses its holder from the tag instead of searching for the views
            // again.
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = inflater.inflate(R.layout.private_item, null);
                viewHolder = new ViewHolderKaraoke(v);
                v.setTag(viewHolder);


            } else {
                viewHolder = (ViewHolderKaraoke) v.getTag();


            }

            final Timeline.Builder item = privateListItem.get(position);
            item.setPlayState(Timeline.PlayState.NOT_STARTED);
            item.setDownloadState(Timeline.DownloadState.NOT_STARTED);

            drawableStart = context.getResources().getDrawable(R.mipmap.karaplay);
            drawableStop = context.getResources().getDrawable(R.mipmap.karastop);
            viewHolder.artistname.setTypeface(tf);
            viewHolder.item_counter.setTypeface(tf);
            viewHolder.item_title.setTypeface(tf_bold);


            authorisationHeader = SessionManager.getSessionID(context);

            viewHolder.loadingProgress.setVisibility(View.GONE);
            viewHolder.artistname.setText(item.status);
            // The length is read in UTC, so no time zone offset shifts it.
            SimpleDateFormat length = new SimpleDateFormat("mm:ss");
            length.setTimeZone(TimeZone.getTimeZone("UTC"));
            // The duration in milliseconds is formatted as minutes past the hour: 75000 becomes
            // "01:15", and 3675000 also becomes "01:15".
            String duration = length.format(new Date(item.duration));
            viewHolder.item_counter.setText(duration);

            // Parsing stops after the seconds, so the server's fraction (microseconds) is not read
            // as milliseconds.
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            try {
                // Parsed in the device's default time zone. On a ParseException the field keeps
                // the value from the previously bound row.
                Date date = format.parse(item.timeStamp);
                milliseconds = (date).getTime();
            } catch (ParseException e) {
                e.printStackTrace();
            }
            // Gives text such as "5 minutes ago", measured from now to the nearest second.
            CharSequence timeAgo = DateUtils.getRelativeTimeSpanString(milliseconds, System.currentTimeMillis(), DateUtils.SECOND_IN_MILLIS);
            viewHolder.item_title.setText(timeAgo);

            viewHolder.layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent sharedIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
                    sharedIntent.setType("text/plain");
                    sharedIntent.setType("video/*");
                    sharedIntent.putExtra(Intent.EXTRA_SUBJECT, "GET THE APP");
                    String messageContent = getActivity().getResources().getString(R.string.orbi_playstore) + USER_USERNAME + "\n http://play.google.com/store/apps/details?id=com.cysalix.app";
                    sharedIntent.putExtra(Intent.EXTRA_TEXT, "Check this out, what do you think?" + System.getProperty("line.separator") + messageContent);
                    startActivity(Intent.createChooser(sharedIntent, getActivity().getResources().getString(R.string.share)));
                    stopPlay(item);

                    if (myPlayer != null && myPlayer.isPlaying()) {
                        isPlaying = false;
                        item.setIsPlaying(false);
                        myPlayer.stop();
                        myPlayer.release();
                        myPlayer = null;
                    }

                    if (myPlayer != null) {
                        isPlaying = false;
                        item.setIsPlaying(false);
                        stopPlay(item);
                    }
                }
            });


            // The icon follows the row's own isPlaying flag, so a recycled view does not show
            // another row's stop icon.
            if (item.isPlaying) {
                viewHolder.item_icon.setImageDrawable(drawableStop);
                item.setIsPlaying(true);
                isPlaying = true;
            } else if (!item.isPlaying) {
                viewHolder.item_icon.setImageDrawable(drawableStart);
                item.setIsPlaying(false);
                isPlaying = false;
            }

            viewHolder.item_icon.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View v) {
                    // The network check comes before the file check, so even a downloaded orb is
                    // not played while offline.
                    if (!CommonUtils.isNetworkAvailable(context)) {
                        Toast.makeText(
                                context,
                                "No network connectivity, Please Check !",
                                Toast.LENGTH_LONG).show();
                    } else {
                        itemPlay = item;
                        viewHolder_ = viewHolder;
                        filename = pathname + item.id + ".mp3";
                        File file = new File(filename);
                        ORB_ID = item.id;


                        // Stops whatever the previously tapped row was playing before this row
                        // takes over.
                        if (imgRowLastClicked != null) {
                            imgRowLastClicked.setImageDrawable(drawableStart);
                            if (myPlayer != null) {
                                myPlayer.stop();
                                myPlayer.release();
                                myPlayer = null;
                                stopPlay(item);
                                isPlaying = false;
                                item.setPlayState(Timeline.PlayState.STOPED);

                            }
                        }
                        imgRowLastClicked = (ImageButton) v
                                .findViewById(R.id.item_icon);

                        // Three cases: a downloaded file that is not playing is started, a playing
                        // one is stopped, and a missing file is downloaded and then played by the
                        // task.
                        if (file.exists() && !(item.isPlaying)) {
                            onclickToggle(v, item);
                            play(item);
                            isPlaying = true;
                            item.setPlayState(Timeline.PlayState.PLAYING);
                            item.isPlaying = true;
                            ((ImageButton) v).setImageDrawable(drawableStop);
                        } else if (file.exists() && item.isPlaying) {
                            stopPlay(item);
                            onclickToggle(v, item);
                            isPlaying = false;
                            item.isPlaying = false;
                            item.setPlayState(Timeline.PlayState.STOPED);
                            ((ImageButton) v).setImageDrawable(drawableStart);
                        } else if (!file.exists()) {
                            if (myPlayer != null) {
                                myPlayer.stop();
                                myPlayer.release();
                                myPlayer = null;
                                item.isPlaying = false;
                                stopPlay(item);
                                isPlaying = false;
                                item.setPlayState(Timeline.PlayState.STOPED);
                            }
                            // The icon switches to stop at once; DownloadOrbTask starts playback
                            // when the file is written.
                            item.setDownloadState(Timeline.DownloadState.QUEUED);
                            DownloadOrbTask task = new DownloadOrbTask(item);
                            // From HONEYCOMB on, execute runs tasks one at a time, so the thread
                            // pool lets downloads run alongside other tasks.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            } else {
                                task.execute();
                            }
                            ((ImageButton) v).setImageDrawable(drawableStop);
                        }
                    }
                }
            });

            return v;

        }

        /**
         * Resets the previously tapped row's icon, releases any live player, and records this
         * row's icon as the last tapped one.
         */
        private void onclickToggle(View v, Timeline.Builder item) {

            if (imgRowLastClicked != null) {
                imgRowLastClicked.setImageDrawable(drawableStart);
                if (myPlayer != null) {
                    myPlayer.stop();
                    myPlayer.release();
                    myPlayer = null;
                    item.isPlaying = false;
                    stopPlay(item);
                    isPlaying = false;
                    item.setPlayState(Timeline.PlayState.STOPED);


                }
            }
            imgRowLastClicked = (ImageButton) v
                    .findViewById(R.id.item_icon);


        }


        /**
         * Reacts to audio focus changes: full volume and resume on gain, stop on loss, pause on a
         * short loss, and half volume when other sound may play over it. Each call is in a try
         * block, so a null or released player is ignored.
         */
        private AudioManager.OnAudioFocusChangeListener focusChangeListener = new AudioManager.OnAudioFocusChangeListener() {
            @Override
            public void onAudioFocusChange(int focusChange) {

                final AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
                switch (focusChange) {
                    case AudioManager.AUDIOFOCUS_GAIN:
                        try {
                            myPlayer.setVolume(1.0f, 1.0f);
                            myPlayer.start();


                        } catch (Exception exe) {


                        }
                        break;

                    case AudioManager.AUDIOFOCUS_LOSS:
                        try {
                            myPlayer.stop();

                        } catch (Exception e) {

                        }
                        break;

                    case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                        try {
                            myPlayer.pause();

                        } catch (Exception e) {

                        }
                        break;

                    case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                        try {
                            myPlayer.setVolume(0.5f, 0.5f);

                        } catch (Exception e) {

                        }
                        break;
                }
            }

        };

        // Play sound method
        public void play(Timeline.Builder item) {
            // Requests music audio focus and plays a short cue from a raw resource, then releases
            // any player still marked as playing. A new player is created on the orb file,
            // prepared synchronously and started, and a completion listener is set. If anything in
            // that path throws, a file inside the orb folder is deleted and downloaded again.
            final AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            am.requestAudioFocus(focusChangeListener, AudioManager.STREAM_MUSIC,
                    AudioManager.AUDIOFOCUS_GAIN);

            if (am.isMusicActive()) {


            }
            final MediaPlayer player = MediaPlayer.create(context, R.raw.play1);
            player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    if (mp == player)
                        mp.start();
                }
            });

            try {
                if (myPlayer != null && isPlaying) {
                    myPlayer.stop();
                    myPlayer.release();
                    myPlayer = null;
                    item.isPlaying = false;
                    stopPlay(item);
                    isPlaying = false;
                    item.setPlayState(Timeline.PlayState.STOPED);
                }
                // The player is always rebuilt, so each play starts from the beginning of the
                // file.
                myPlayer = new MediaPlayer();
                filename = pathname + item.id + ".mp3";
                myPlayer.setDataSource(filename);

                try {
                    myPlayer.prepare();
                } catch (Exception ex) {
                    ex.printStackTrace();
                    myPlayer.stop();
                    myPlayer.release();
                    stopPlay(item);
                }

                item.setPlayState(Timeline.PlayState.PLAYING);
                myPlayer.start();
                isPlaying = true;
                item.setIsPlaying(true);

                mediaFileLengthInMilliseconds = myPlayer.getDuration();
                myPlayer.setOnCompletionListener(this);

                item.setIsPlaying(false);
            } catch (Exception e) {

                e.printStackTrace();

                filename = pathname + item.id + ".mp3";
                File corrupt_file = new File(filename);
                // Only a file whose real path lies inside the orb folder is deleted and fetched
                // again.
                if (corrupt_file.exists() && isInOrbFolder(corrupt_file)) {
                    corrupt_file.delete();
                    item.setDownloadState(Timeline.DownloadState.QUEUED);
                    DownloadOrbTask task = new DownloadOrbTask(item);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    } else {
                        task.execute();
                    }
                }
                Log.d("PLAY-RESPONSE", e.toString());

            }
        }

        // Stops and releases the player
        public void onBackPressed() {

            // Stops the shared player only if it is playing, then releases it.
            if (myPlayer != null) {
                if (myPlayer.isPlaying()) {
                    myPlayer.stop();
                }
                myPlayer.release();
            }

        }

        /**
         * Does anything only while the row is marked as playing: it cancels the countdown, stops,
         * releases and clears the player, resets the flags and puts the play icon back on the last
         * tapped row. Any exception is caught, including a null player or a row that was never
         * tapped.
         */
        public void stopPlay(Timeline.Builder item) {
            try {
                if (item.isPlaying) {

                    if (countDownTimer != null) {
                        countDownTimer.cancel();
                    }
                    myPlayer.stop();
                    myPlayer.release();
                    myPlayer = null;
                    item.isPlaying = false;
                    isPlaying = false;
                    item.setPlayState(Timeline.PlayState.STOPED);

                    viewHolder_.item_icon.setImageDrawable(drawableStart);


                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        @Override
        public int getCount() {
            return privateListItem.size();
        }

        @Override
        public Object getItem(int position) {
            return privateListItem.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The row position doubles as its id, so ids change when the list is refilled.
            return position;
        }

        /**
         * Compares canonical paths, which resolve ".." and links. The separator stops a sibling
         * folder whose name starts the same from passing; for example, an id of "../x" resolves
         * outside the folder and gives false. A failure to resolve a path also gives false.
         */
        private boolean isInOrbFolder(File file) {
            try {
                String base = new File(pathname).getCanonicalPath() + File.separator;
                return file.getCanonicalPath().startsWith(base);
            } catch (IOException e) {
                return false;
            }
        }

        /**
         * At the end of an orb the player is released, a closing cue from a raw resource plays,
         * and the last tapped row's icon goes back to play.
         */
        @Override
        public void onCompletion(MediaPlayer mediaPlayer) {
            isPlaying = false;
            mediaPlayer.stop();
            mediaPlayer.release();
            final MediaPlayer player = MediaPlayer.create(context, R.raw.play2);

            player.start();
            myPlayer = null;
            viewHolder_.item_icon.setImageDrawable(drawableStart);
        }

        /**
         * Downloads one voice orb into the orb folder in the background, then plays it on the main
         * thread.
         */
        private class DownloadOrbTask extends AsyncTask<Void, Void, Void> {

            String voice_orb;
            Timeline.Builder item;

            public DownloadOrbTask(Timeline.Builder buidler) {

                voice_orb = buidler.voice;
                this.item = buidler;
            }

            @Override
            protected void onPreExecute() {

                // Shows the progress bar on the last tapped row; if there is no such row the error
                // is ignored.
                try {
                    viewHolder_.loadingProgress.setVisibility(View.VISIBLE);
                } catch (Exception ex) {
                }
            }

            @Override
            protected Void doInBackground(Void... params) {
                String voiceUrl = item.voice;
                filename = pathname + item.id + ".mp3";

                try {
                    File folder = new File(pathname);
                    if (!folder.exists()) {
                        folder.mkdirs();
                    }
                    filename = pathname + item.id + ".mp3";
                    File target = new File(filename);
                    // The path is checked before any network request, so an id that resolves
                    // outside the folder downloads nothing.
                    if (!isInOrbFolder(target)) {
                        throw new IOException("Orb file path outside of orb folder: " + filename);
                    }
                    HttpClient httpClient = new DefaultHttpClient();
                    HttpGet httpGet = new HttpGet(voiceUrl);
                    HttpResponse response = httpClient.execute(httpGet);
                    // An error reply is no orb: nothing is saved, so the next tap downloads again.
                    if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
                        throw new IOException("Orb download failed: " + response.getStatusLine());
                    }
                    // The response body is streamed straight into the target file.
                    response.getEntity().writeTo(new FileOutputStream(target));
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                    Log.d("RESPONSE", "couldnt write the file");
                }
                return null;
            }

            /**
             * Runs even when the download failed. With no file, play's setDataSource throws, its
             * catch finds nothing to delete, and no retry starts.
             */
            @Override
            protected void onPostExecute(Void aVoid) {

                viewHolder_.loadingProgress.setVisibility(View.GONE);
                play(item);
                item.setIsPlaying(true);

            }


        }


    }


    /**
     * Writes one profile JSON to the preference key that checkConnectivity reads, on its own
     * thread.
     */
    public class SaveJSON extends Thread {

        private String mJSON;

        public SaveJSON(String json) {
            mJSON = json;
        }

        public void run() {
            // A Thread made without a Runnable does nothing in run, so this call only keeps the
            // usual override form.
            super.run();
            // The application, since the fragment may have been detached by the time this runs.
            SessionManager.putSharedPreference(AppController.getInstance(), "USER_PROFILE_JSON", mJSON);

        }
    }


}
