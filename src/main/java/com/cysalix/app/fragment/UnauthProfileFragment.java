/*
 * Shows another user's profile: a list header with that user's picture, banner, name, score and
 * counts, and below it their orbs, loaded page by page. onCreateView binds the header and the
 * list, then checkConnectivity asks the API for the first page. parseJsonFeed turns that reply
 * into timelineUser and the timelineItems list that the adapter reads. Scrolling down to the
 * footer calls getMoreOrbs with the last item's id, and doAddNewOrbs appends that page, while
 * loadingMore stops a second page request from starting. The follow button changes its look and
 * the follower count at once, then calls follow or unfollow, whose replies only show a toast.
 */
package com.cysalix.app.fragment;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.cysalix.app.R;
import com.cysalix.app.activity.AskOrbActivity;
import com.cysalix.app.activity.FollowersActivity;
import com.cysalix.app.activity.FollowingActivity;
import com.cysalix.app.adapter.TimelineListAdapter;
import com.cysalix.app.app.AppController;
import com.cysalix.app.model.api.OrbiApi;
import com.cysalix.app.model.api.RestApiManager;
import com.cysalix.app.model.pojo.Timeline;
import com.cysalix.app.ui.CircleTransform;
import com.cysalix.app.ui.RoundedTransformation;
import com.cysalix.app.utils.CommonUtils;
import com.cysalix.app.utils.SessionManager;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class UnauthProfileFragment extends Fragment {
	
	/**
	 * Class simple name, used as the tag for the feed, paging and error log lines.
	 */
	private String TAG = getClass().getSimpleName();
	private TextView txtFullname, txtScore, txtUsername;
	private TextView txtscore;
	private ListView listView;
	private TextView orbsCount, txtFollowersCount, txtFollowingCount;
	private TextView txt_followers,txt_following,txt_orbs;
	private TimelineListAdapter listAdapter;

	private ImageButton btnAsk;
	Typeface tf;
	Typeface tf_bold;
	/**
	 * authUsername is the signed-in user from the session. UnauthUsername is the profile being
	 * shown, taken from the arguments; every API call, intent extra and the header's username text
	 * use it.
	 */
	private String authUsername;
	private String UnauthUsername;
	private String USER_TIMELINE;

	/**
	 * The adapter holds this same list, so changes to it show once notifyDataSetChanged is called.
	 * parseJsonFeed empties and refills it, and paging appends to it. Its last element's id is the
	 * cursor for the next page.
	 */
	private List<Timeline.Builder> timelineItems = new ArrayList<Timeline.Builder>();
	View loadMoreView;

	/**
	 * Holds a single space until onCreateView reads the session ID into it; every getOrbiAPI call
	 * here passes it.
	 */
	String authorisationHeader = " ";

	private Button btnFollow;
	/**
	 * Action values sent as the second argument of the unfollow and follow API calls.
	 */
	private String unfollow = "unfollow";
	private String follow = "follow";
	private ImageView profilePic;
	private ImageView header_imageview;

	// Popup
	private PopupWindow popupWindow;

	/**
	 * Set when a page request starts and cleared when its reply or failure arrives. The scroll
	 * listener won't start another request while it is true.
	 */
	private boolean loadingMore = false;

	private SwipeRefreshLayout mSwipeRefreshLayout;

	private RestApiManager mApiManager;

	
	/**
	 * Set to the number of orbs in the last first-page reply.
	 */
	private int counter;

	LinearLayout followers,following;
	/**
	 * Starts as a builder for the profile owner and is then reassigned by the parsers, so after a
	 * feed with orbs it refers to the last orb's item. The follow button and the picture popup
	 * read it when tapped.
	 */
	Timeline.Builder timelineUser;
	/**
	 * Seeded from the server's followers_count on each full parse; the follow button adds or
	 * removes one locally, e.g. 41 becomes 42 after a follow.
	 */
	int followersCount;


	/**
	 * The username goes into the fragment's arguments, so each profile screen keeps its own user,
	 * also after a restart.
	 */
	public static Fragment newInstance(String username) {
		UnauthProfileFragment fragment = new UnauthProfileFragment();
		Bundle args = new Bundle();
		args.putString("username", username);
		fragment.setArguments(args);
		return fragment;
	}

	public UnauthProfileFragment() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// attachToRoot is false because the fragment manager attaches the returned view itself.
		View view = inflater.inflate(R.layout.fragment_profile, container,
				false);
		
		// Inflated without a parent because it is handed to the ListView as a header view and
		// scrolls with the orbs.
		View header = inflater.inflate(R.layout.profile_user_header, null);

		String fontPath = "fonts/FreigSanProMed.otf";
		String fontPath_bold = "fonts/FreigSanProSem.otf";
        // Local typefaces: the medium face goes to the name, score and labels, the semibold one
        // (tf_) to the three counts.
        Typeface tf = Typeface.createFromAsset(getActivity().getAssets(), fontPath);
        Typeface tf_ = Typeface.createFromAsset(getActivity().getAssets(), fontPath_bold);
        

		// The session ID is sent with each request, the shown username comes from the arguments
		// set by newInstance.
		authorisationHeader = SessionManager.getSessionID(getActivity());
		UnauthUsername = getArguments().getString("username");
		HashMap<String, String> userDetails = SessionManager.getUserDetails(getActivity());
		// Assumes a signed-in session: if the map has no USERNAME entry, get returns null and
		// trim() throws.
		authUsername = userDetails.get(SessionManager.USERNAME).trim();

		txtFullname = (TextView) header.findViewById(R.id.fullname);
		txtFullname.setTypeface(tf);
		
		txtScore = (TextView) header.findViewById(R.id.score);
		txtScore.setTypeface(tf);
		
		txtscore = (TextView) header.findViewById(R.id.txtscore);
		txtscore.setTypeface(tf);
		
		profilePic = (ImageView) header.findViewById(R.id.profilePic);
		// The popup shows timelineUser's picture. timelineUser is assigned only after a feed
		// response has been parsed; until then the popup opens without it.
		profilePic.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				
				LayoutInflater layoutInflater = (LayoutInflater)getActivity()
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				
				View popupView = layoutInflater.inflate(R.layout.profile_pic_dialog_layout, null);
				
				// Sets the entry animation on the content before the window is shown.
				popupView.setAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.popupwindow_anim));

				//Get the width and height of the device
				DisplayMetrics displayMetrics = getActivity().getResources().getDisplayMetrics();
				// Width is the screen width divided by 1.02 and truncated, e.g. 1080 px gives
				// 1058.8, then 1058.
				int screenwidth = displayMetrics.widthPixels;
				
				float finalwidth = (float) (screenwidth/1.02);

				//Set the popupwindow dimensions according to device screen size using pixel density  
				float density = getActivity().getResources().getDisplayMetrics().density;
				// Height is 350 density-independent units in pixels, e.g. density 3.0 gives 1050
				// px.
				int finalHeight = (int) (density * 350);

				popupWindow = new 
						PopupWindow(popupView, (int)finalwidth, finalHeight);

				// A background is set so the window receives outside touches and dismissal works;
				// on older platform versions a PopupWindow without one ignores them.
				popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT)); 

				//So that touching outside of the popup window dismisses it
				popupWindow.setTouchInterceptor(new View.OnTouchListener() {
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						v.performClick();
						boolean intercept = false;
						// ACTION_OUTSIDE only arrives because setOutsideTouchable(true) is set
						// below; returning true consumes that touch.
						if(event.getAction() == MotionEvent.ACTION_OUTSIDE){
							popupWindow.dismiss();
							intercept = true;
						} 

						return intercept;
					}
				});

				popupWindow.setOutsideTouchable(true);
				popupWindow.setContentView(popupView);
				// Centred on the screen with no offset; the popupView itself serves as the anchor
				// for its window token.
				popupWindow.showAtLocation(popupView, Gravity.CENTER, 0, 0);	

				popupView.setOnKeyListener(new View.OnKeyListener() {
					@Override
					public boolean onKey(View v, int keyCode, KeyEvent event) {
						if (keyCode == KeyEvent.KEYCODE_BACK) {
							popupWindow.dismiss();
						}
						// Returning false lets the back key keep going to the other handlers after
						// the popup is dismissed.
						return false;
					}
				});
				
				ImageView dialog_profilePic_ = (ImageView)popupView.findViewById(R.id.profile_pic_display);

				if (timelineUser != null && timelineUser.profilePic != null) { 
					Picasso.with(getActivity()).load(timelineUser.profilePic).into(dialog_profilePic_);

				}
			}
		});


        header_imageview = (ImageView) header.findViewById(R.id.header_imageview);
		
        txtUsername = (TextView) header.findViewById(R.id.username);
        txtUsername.setTypeface(tf);

        orbsCount = (TextView) header.findViewById(R.id.txt_orbs_count);
        orbsCount.setTypeface(tf_);

        txtFollowersCount = (TextView) header.findViewById(R.id.txt_followers_count);
        txtFollowersCount.setTypeface(tf_);

        txtFollowingCount = (TextView) header.findViewById(R.id.txt_following_count);
        txtFollowingCount.setTypeface(tf_);

        txt_followers = (TextView) header.findViewById(R.id.txt_followers);
        txt_orbs = (TextView) header.findViewById(R.id.txt_orbs);
		txt_following = (TextView) header.findViewById(R.id.txt_following);
        txt_followers.setTypeface(tf);
        txt_orbs.setTypeface(tf);
        txt_following.setTypeface(tf);

        
        
        btnAsk = (ImageButton) header.findViewById(R.id.ib_ask);
		// Asks this profile's user, as the More tab's Ask does, with the name prefilled.
		btnAsk.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Without a network only a toast shows and no screen opens.
				if (!CommonUtils.isNetworkAvailable(getActivity()))
					Toast.makeText(getActivity(), getResources().getString(R.string.toast_network),
							Toast.LENGTH_LONG).show();
				else {
					Intent intent = new Intent(getActivity(), AskOrbActivity.class);
					intent.putExtra("username", UnauthUsername);
					startActivity(intent);
				}
			}
		});
        btnFollow = (Button) header.findViewById(R.id.btn_follow);
        
		// The username text is set right away from the arguments, before any feed reply arrives;
		// the other header fields wait for parseJsonFeed.
		txtUsername.setText(UnauthUsername);
		
		followers = (LinearLayout) header.findViewById(R.id.followers);
		followers.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Both list screens get the shown profile's username, not the signed-in user's.
				Intent intent = new Intent(getActivity(), FollowersActivity.class);
				intent.putExtra("username", UnauthUsername);
				startActivity(intent);
			}
		});

		following = (LinearLayout) header.findViewById(R.id.following);
		following.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(), FollowingActivity.class);
				intent.putExtra("username", UnauthUsername);
				startActivity(intent);
			}
		});
		
		USER_TIMELINE = "http://api.voicefeed.example/" + UnauthUsername;

		mSwipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_refresh);

		// The refresh spinner cycles through these four colours.
		mSwipeRefreshLayout.setColorScheme(R.color.app_blue, R.color.Green, R.color.Orange, R.color.ourlightred);

		LayoutInflater inflaters = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    	// The footer shows while a further page is being fetched.
    	loadMoreView = inflaters.inflate(R.layout.listview_footer, null, false);

		listView = (ListView) view.findViewById(R.id.orblist);
		listAdapter = new TimelineListAdapter(getActivity(), timelineItems);
		// Header and footer are added before setAdapter, which older Android releases require.
		listView.addHeaderView(header);
		listView.addFooterView(loadMoreView);

		listView.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) { }

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				// What is the bottom item that is visible
				int lastInScreen = firstVisibleItem + visibleItemCount;

				// Is the bottom item visible & not loading more already ? Load more !
				if((lastInScreen == totalItemCount) && !(loadingMore) && (timelineItems.size() !=0)) {

					// The flag is set before the request so the many onScroll calls that follow
					// don't start the same page again.
					loadMoreView.setVisibility(View.VISIBLE);
					loadingMore = true;
					
					// The list is known to be non-empty here, so size() - 1 is a valid index.
					String lastOrbId = timelineItems.get(timelineItems.size() - 1).id;
					
					getMoreOrbs(lastOrbId);
					
					Log.d(TAG, " URL LAST >>>" + lastOrbId);
				}
			}

		});

		listView.setAdapter(listAdapter);
		
		// Must exist before checkConnectivity, since manageOrbs takes the API from it.
		mApiManager = new RestApiManager();
		checkConnectivity();
		
		// Set a listener via the SwipeRefreshLayout class
		mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				// A pull to refresh runs the same first-page load, so the list is replaced, not
				// appended to.
				checkConnectivity();
			}
		});

		return view;
	}
	
	
	/**
	 * In both branches the spinner is stopped at once; the request's callbacks stop it again when
	 * the reply comes.
	 */
	private void checkConnectivity() {
		if (!CommonUtils.isNetworkAvailable(getActivity())) {
			Toast.makeText(getActivity(), "Can't refresh Feed! Sorry there is no internet connection", Toast.LENGTH_SHORT).show();
			mSwipeRefreshLayout.setRefreshing(false);
		}else{
			manageOrbs(authorisationHeader);
			mSwipeRefreshLayout.setRefreshing(false);
		}
	}
	
	/**
	 * Loads the first page of the shown user's orbs. The callbacks look up getActivity() and the
	 * views when the reply arrives, not when the request starts.
	 */
	private void manageOrbs(String authorisationHeader) {
		OrbiApi orbiApi = mApiManager.getOrbiAPI(authorisationHeader);
		
		orbiApi.getUserOrbs(UnauthUsername, new Callback<String>() {

			@Override
			public void success(String json, Response response) {
				Log.d(TAG, "JSON-PROFILE-" + json);
				// An empty reply body arrives as null and leaves the profile as it is, and so does a
				// reply that comes after the user has left the screen.
				if (json != null && getActivity() != null)
					parseJsonFeed(json);
				// The spinner is stopped whether or not a body was parsed.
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
	 * A second parser of the first-page reply. It clears the list and, unlike parseJsonFeed, fills
	 * the header views and sets up the follow button inside the orb loop, so an empty "data" array
	 * leaves those as they were.
	 */
	private void parsJSON(String json){
		
		// The adapter is told right away, so the old rows vanish before parsing starts.
		timelineItems.clear();
		listAdapter.notifyDataSetChanged();
		
        try {
            JSONObject obj = new JSONObject(json);
            // getJSONObject throws when the key is missing; the catch below then ends parsing with
            // the list still empty.
            JSONObject timelineUserObj = obj.getJSONObject("timeline_user");
            JSONObject stats = (JSONObject) timelineUserObj.get("stats");

            JSONArray timelineArray = obj.getJSONArray("data");

            timelineUser = new Timeline.Builder();
            // followersCount keeps its own copy because the button's listener changes it locally.
            followersCount = stats.getInt("followers_count");
            timelineUser.setOrbsCount(stats.getInt("orbs_count"));
            timelineUser.setFollowersCount(stats.getInt("followers_count"));
            timelineUser.setFollowingCount(stats.getInt("following_count"));
            timelineUser.setProfilePic(timelineUserObj.getString("profile_image_normal"));
            timelineUser.setNotifications(stats.getInt("notifications"));
            timelineUser.setScore(stats.getInt("user_score"));
            timelineUser.setBanner(timelineUserObj.getString("profile_banner"));
            timelineUser.setFullname(timelineUserObj.getString("first_name") + " " +timelineUserObj.getString("last_name"));
            timelineUser.build();
            
            for (int i = 0; i < timelineArray.length(); i++) {
            	JSONObject timelineObj = timelineArray.getJSONObject(i);

            	// isNull is checked first because getString would turn a JSON null into the text
            	// "null".
            	String voiceUrl = (timelineObj.isNull("voice_orb")) ? null : timelineObj.getString("voice_orb");
            	
				voiceUrl = (timelineObj.isNull("voice_orb")) ? null :timelineObj.getString("voice_orb");
                
                Timeline.Builder item = new Timeline.Builder(voiceUrl, 1000);
                item.setId(timelineObj.getString("_id"));
                item.setShareOrbId(timelineObj.getString("slug"));
                item.setFavCount(timelineObj.getInt("fav_count"));
                item.setReorbCount(timelineObj.getInt("reorb_count"));
                
                String timeStamp = timelineObj.getString("timestamp");
                JSONObject authorObject = timelineObj.getJSONObject("author");
                String profileImageUrl = authorObject.getString("profile_image_normal");
                item.setName(authorObject.getString("username"));
                item.setName(authorObject.getString("username"));
                String image = (timelineObj.isNull("photo_orb")) ? null
                		: timelineObj.getString("photo_orb");
                
                item.setVoice(voiceUrl);
                item.setImage(image);
                item.setStatus(timelineObj.getString("text"));
                item.setType(timelineObj.getString("type"));
                item.setOrbType(timelineObj.getString("orb_type"));
                
                // The top-level "follower" value is copied onto each item; values other than "yes"
                // or "no" leave the flag as the builder set it.
                String follower = obj.getString("follower");
				if(follower.toString().trim().equals("yes")){
					item.setFollower(true);
				}else if(follower.toString().trim().equals("no")){
					item.setFollower(false);
				}
				
                // type is tested before orbType, so an item whose type is "reply_orb" never
                // reaches the reorb branch even if its orb_type is "reorb".
                if(item.type.equals("reply_orb")){

                    JSONObject receiverAuthorObject = (JSONObject) timelineObj.get("replied_orb_author");
                    item.setReply_receiver_name(receiverAuthorObject.getString("username"));
                    voiceUrl = timelineObj.getString("voice_orb");
                    
                    
                } else if (item.orbType.equals("reorb")) {
                	JSONObject receiverAuthorObject = timelineObj.getJSONObject("reorbed_orb_author");
                    item.setReorbprofilePic(receiverAuthorObject.getString("profile_image_normal"));
					
				} else if(item.type.equals("ask_orb")){

					JSONObject receiverAuthorObject = (JSONObject) timelineObj.get("author");
					item.setAsk_receiver_name(receiverAuthorObject.getString("username"));
                    
				} 
                
                
				item.setProfilePic(profileImageUrl);
				item.setTimeStamp(timeStamp);
                
				// Set from the author's flag first; the top-level "following" value below
				// overrides it when it is "yes" or "no".
				if(authorObject.getString("following").equals("yes"))
				{
					item.setFollowing(true);
				}else{
					item.setFollowing(false);
				}
				
				int faved = (timelineObj.isNull("faved")) ? 0 : timelineObj.getInt("faved");
				if(faved == 1){
					item.setFaved(true);
				}else if(faved == 0){
					item.setFaved(false);
				}
				
				String url = (timelineObj.isNull("url")) ? null :timelineObj.getString("url");
				item.setUrl(url);

				String following = obj.getString("following");

				if(following.toString().trim().equals("yes")){
					item.setFollowing(true);
				}else if(following.toString().trim().equals("no")){
					item.setFollowing(false);
				}
				
				// timelineUser now points at this item, so the button and popup read the item's
				// flags and picture from here on.
				timelineUser = item;
	

				// Below Jelly Bean the deprecated setBackgroundDrawable is used, above it
				// setBackground; an SDK equal to Jelly Bean matches neither test and keeps the
				// current background.
				if(item.following){
					btnFollow.setText(getResources().getString(R.string.following));
					btnFollow.setTextColor(getResources().getColor(R.color.app_white));
					
					
					int sdk = android.os.Build.VERSION.SDK_INT;
					if(sdk < android.os.Build.VERSION_CODES.JELLY_BEAN) {
						btnFollow.setBackgroundDrawable( getResources().getDrawable(R.drawable.bg_rounded_corner_blue));
					} else if(sdk > android.os.Build.VERSION_CODES.JELLY_BEAN) {
						btnFollow.setBackground( getResources().getDrawable(R.drawable.bg_rounded_corner_blue));
					}
					
				}else{
					btnFollow.setText(getResources().getString(R.string.follow));
					btnFollow.setTextColor(getResources().getColor(R.color.app_blue));
					

					int sdk = android.os.Build.VERSION.SDK_INT;
					if(sdk < android.os.Build.VERSION_CODES.JELLY_BEAN) {
						btnFollow.setBackgroundDrawable( getResources().getDrawable(R.drawable.bg_parent_rounded_corner));
					} else if(sdk > android.os.Build.VERSION_CODES.JELLY_BEAN) {
						btnFollow.setBackground( getResources().getDrawable(R.drawable.bg_parent_rounded_corner));
					}
				}

				// A new listener replaces the last one on each pass. It reads the timelineUser
				// field when tapped, not the item at hand.
				btnFollow.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View view) {
						if(timelineUser.following == false){
							btnFollow.setText(getResources().getString(R.string.following));
							btnFollow.setTextColor(getResources().getColor(R.color.app_white));
							

							int sdk = android.os.Build.VERSION.SDK_INT;
							if(sdk < android.os.Build.VERSION_CODES.JELLY_BEAN) {
								btnFollow.setBackgroundDrawable( getResources().getDrawable(R.drawable.bg_rounded_corner_blue));
							} else if(sdk > android.os.Build.VERSION_CODES.JELLY_BEAN) {
								btnFollow.setBackground( getResources().getDrawable(R.drawable.bg_rounded_corner_blue));
							}
							
							
							
							follow(UnauthUsername);
							
							// The count is changed locally before any reply, e.g. 41 shows as 42;
							// follow's reply only shows a toast and doesn't correct it.
							followersCount +=1;
							timelineUser.setFollowersCount(followersCount);
							String followerCount = ""+followersCount;
							txtFollowersCount.setText(followerCount);
							
							timelineUser.setFollowing(true);

						}else{
							
							// Unfollowing goes through a confirm dialog; following happens at
							// once.
							final Dialog dialog = new Dialog(getActivity());
							dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
							dialog.setContentView(R.layout.alert_dialog_layout);
							TextView body = (TextView) dialog.findViewById(R.id.bodytv);
							body.setTypeface(tf);
							ImageView dialog_profilePic_ = (ImageView)dialog.findViewById(R.id.profilePic_);
							
							Picasso.with(getActivity()).load(timelineUser.profilePic).transform(new CircleTransform()).into(dialog_profilePic_);
							
							body.setText("Unfollow @" + UnauthUsername+ "?");
							
							Button positive = (Button) dialog.findViewById(R.id.posbtn);
							positive.setText("Unfollow");
							positive.setTypeface(tf);
							positive.setOnClickListener(new View.OnClickListener() {

								@Override
								public void onClick(View v) {
									dialog.dismiss();
									
									btnFollow.setText(getResources().getString(R.string.follow));
									btnFollow.setTextColor(getResources().getColor(R.color.app_blue));
									
									int sdk = android.os.Build.VERSION.SDK_INT;
									if(sdk < android.os.Build.VERSION_CODES.JELLY_BEAN) {
										btnFollow.setBackgroundDrawable( getResources().getDrawable(R.drawable.bg_parent_rounded_corner));
									} else if(sdk > android.os.Build.VERSION_CODES.JELLY_BEAN) {
										btnFollow.setBackground( getResources().getDrawable(R.drawable.bg_parent_rounded_corner));
									}
																		
									unfollow(UnauthUsername);
									
									followersCount -=1;
									timelineUser.setFollowersCount(followersCount);
									String followerCount = ""+followersCount;
									txtFollowersCount.setText(followerCount);

									timelineUser.setFollowing(false);
								}
							});
							
							
							Button negative = (Button) dialog.findViewById(R.id.negbtn);
							negative.setTypeface(tf);
							negative.setText("Cancel");
							negative.setOnClickListener(new View.OnClickListener() {

								@Override
								public void onClick(View v) {
									dialog.dismiss();
								}
							});
							
							dialog.show();
						}
					}
				});
				
				
				// These flags land on the current item, since timelineUser was set to it above.
				int faved1 = (timelineObj.isNull("faved")) ? 0 : timelineObj.getInt("faved");
				if(faved1 == 1){
					timelineUser.setFaved(true);
				}else if(faved1 == 0){
					timelineUser.setFaved(false);
				}

				int reorbed = (timelineObj.isNull("reorbed")) ? 0 : timelineObj.getInt("reorbed");
				if (reorbed == 1) {

					timelineUser.setReorbed(true);

				} else if(reorbed == 0){
					timelineUser.setReorbed(false);
				}


                // Built, added and shown one by one, so rows appear as they are parsed.
                item.build();
				timelineItems.add(item);
				listAdapter.notifyDataSetChanged();

	            // The header images and numbers are reloaded on each pass from the same
	            // timeline_user object.
	            Picasso.with(getActivity())
	            .load(timelineUserObj.getString("profile_image_normal"))
	            .resize(100, 100)
	            .centerCrop()
	            .transform(new RoundedTransformation(100, 4))
	            .into(profilePic);

	            
	  
	            Picasso.with(getActivity())
	            .load(timelineUserObj.getString("profile_cover"))  
	            .into(header_imageview);

				orbsCount.setText(""+stats.getInt("orbs_count"));
				txtFollowersCount.setText("" + stats.getInt("followers_count"));
				txtFollowingCount.setText("" + stats.getInt("following_count"));
				txtScore.setText("" + stats.getInt("user_score"));
				txtFullname.setText(timelineUserObj.getString("first_name") + " "
						+ timelineUserObj.getString("last_name"));
            }
            listAdapter.notifyDataSetChanged();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Stops the spinner even after a JSON error.
        mSwipeRefreshLayout.setRefreshing(false);
	}
	
	/**
	 * Closes the picture popup if it is open; it does nothing else and returns no result to say
	 * whether it acted.
	 */
	public void onBackPressed() {
		if (popupWindow != null && popupWindow.isShowing()) {
			popupWindow.dismiss();
		}
	}

	private void getMoreOrbs(String before) {
		// loadingMore is cleared when the reply comes, so after a failure the next scroll to the
		// footer asks for the page again.
		loadingMore = true;
		OrbiApi orbiApi = mApiManager.getOrbiAPI(authorisationHeader);
		// before is the id of the last orb in the list; the server is asked for what comes after
		// it.
		orbiApi.getMoreUserOrbs(UnauthUsername, before, new Callback<String>() {
			@Override
			public void success(String json, Response response) {
				// Cleared before parsing so a further page can be asked for even if this one fails
				// to parse.
				loadingMore = false;
				if (json != null)
					doAddNewOrbs(json);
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
	 * Parses a further page and appends its orbs. An empty "data" array removes the footer
	 * instead.
	 */
	private void doAddNewOrb(String json){
		try {
			JSONObject response = new JSONObject(json);
			JSONArray timelineArray = response.getJSONArray("data");

			if(timelineArray.length() == 0) {
				listView.removeFooterView(loadMoreView);

			}else{
				for (int i = 0; i < timelineArray.length(); i++) {
					final JSONObject timelineObj = timelineArray.getJSONObject(i);
					
					String voiceUrl = (timelineObj.isNull("voice_orb")) ? null :timelineObj.getString("voice_orb");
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
					
					JSONObject authorObject = timelineObj.getJSONObject("author");
					item.setName(authorObject.getString("username"));
					item.setProfilePic(authorObject.getString("profile_image_normal"));
					// Sets the banner from the author's profile_cover; most of the fields below
					// are set twice with the same values.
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
					
					String image = (timelineObj.isNull("photo_orb")) ? null : timelineObj
							.getString("photo_orb");
					item.setImage(image);
					
					item.setName(authorObject.getString("username"));
					item.setProfilePic(authorObject.getString("profile_image_normal"));
					item.setProfileBanner(authorObject.getString("profile_cover"));
					// Keeps the raw "following" text; after the item is added it is turned into
					// the boolean again below.
					item.setFollowing_(authorObject.getString("following"));
					
					// ask_orb entries are read without "duration"; for other types getInt throws
					// if it is missing, which ends the page.
					if(!item.type.equals("ask_orb")){
						item.setDuration(timelineObj.getInt("duration"));
					}
					
					// reply_orb is tested before reorb, so a reply is never read as a reorb.
					if (item.type.equals("reply_orb")) {

						JSONObject receiverAuthorObject = timelineObj.getJSONObject("replied_orb_author");
						item.setReply_receiver_name(receiverAuthorObject.getString("username"));
						voiceUrl = timelineObj.getString("voice_orb");


					} else if (item.orbType.equals("reorb")) {

						JSONObject receiverAuthorObject = timelineObj.getJSONObject("reorbed_orb_author");
						item.setReorbprofilePic(receiverAuthorObject.getString("profile_image_normal"));
					}

					// Any value other than "yes" counts as not following.
					if(authorObject.getString("following").equals("yes"))
					{
						item.setFollowing(true);
					}else{
						item.setFollowing(false);
					}
					
					// A null "faved" reads as 0; 1 sets true, 0 sets false, and any other number
					// leaves the flag unchanged.
					int faved = (timelineObj.isNull("faved")) ? 0 : timelineObj.getInt("faved");
					if(faved == 1){
						item.setFaved(true);
					}else if(faved == 0){
						item.setFaved(false);
					}
					
					
					int reorbed = (timelineObj.isNull("reorbed")) ? 0 : timelineObj.getInt("reorbed");
					if(reorbed == 1){
						item.setReorbed(true);

					}else if(reorbed == 0){
						item.setReorbed(false);
					}
					
					String url = (timelineObj.isNull("url")) ? null :timelineObj.getString("url");
					item.setUrl(url);
					
					item.build();
					timelineItems.add(item);
					listAdapter.notifyDataSetChanged();
					
					// Runs after the add, and the list holds the builder itself, so the later
					// value is still seen on the next redraw.
					if(item.following_.equals("yes"))
					{
						item.setFollowing(true);
					}else{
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
	 * Parses a page fetched by getMoreOrbs and appends its orbs. A JSON error mid-page keeps the
	 * items added before it and drops the rest.
	 */
	private void doAddNewOrbs(String json){
		try {
			JSONObject response = new JSONObject(json);
			JSONArray timelineArray = response.getJSONArray("data");
			
			// An empty page means there are no more orbs; the footer is removed and the flag
			// cleared.
			if(timelineArray.length() == 0) {
				listView.removeFooterView(loadMoreView);
				loadingMore = false;
				
			}else{
				String image;
                String voiceUrl;
				for (int i = 0; i < timelineArray.length(); i++) {
					JSONObject timelineObj = (JSONObject) timelineArray.get(i);
					 voiceUrl = (timelineObj.isNull("voice_orb")) ? null : timelineObj.getString("voice_orb");

					Timeline.Builder item = new Timeline.Builder(voiceUrl, 1000);
					item.setId(timelineObj.getString("_id"));
					item.setShareOrbId(timelineObj.getString("slug"));
					item.setFavCount(timelineObj.getInt("fav_count"));
					item.setReorbCount(timelineObj.getInt("reorb_count"));
					
					String timeStamp = timelineObj.getString("timestamp");
					JSONObject authorObject = timelineObj.getJSONObject("author");
					String profileImageUrl = authorObject.getString("profile_image_normal");
					item.setName(authorObject.getString("username"));

					 image = (timelineObj.isNull("photo_orb")) ? null
	                		: timelineObj.getString("photo_orb");
					 
					// Each page must carry "timeline_user": get throws when the key is absent,
					// abandoning the page at its first item.
					JSONObject userObject = (JSONObject) response
							.get("timeline_user");
					
					
					item.setVoice(voiceUrl);
					item.setImage(image);
					item.setStatus(timelineObj.getString("text"));
					item.setType(timelineObj.getString("type"));
					item.setOrbType(timelineObj.getString("orb_type"));
					
					// ask_reply items also take their favourite count and faved flag here, and
					// their asked user's name comes from ask_orb_author.
					if (item.type.equals("reply_orb")) {
						
						
						JSONObject receiverAuthorObject = timelineObj.getJSONObject("replied_orb_author");
						item.setReply_receiver_name(receiverAuthorObject.getString("username"));
						voiceUrl = timelineObj.getString("voice_orb");
						

					}else if (item.type.equals("ask_reply")) {
						
						item.setFavCount(timelineObj.getInt("fav_count"));
						
						
						JSONObject receiverAuthorObject = timelineObj.getJSONObject("ask_orb_author");
						item.setAsk_receiver_name(receiverAuthorObject.getString("username"));
						
						int faved = (timelineObj.isNull("faved")) ? 0 : timelineObj.getInt("faved");
						if(faved == 1){
							item.setFaved(true);
						}else if(faved == 0){
							item.setFaved(false);
						}

					}
					
					// ask_orb entries skip the reorb lookup; for the others a "reorb" orb_type
					// requires reorbed_orb_author.
					if (item.type.equals("ask_orb") == false) {
						
						if (item.orbType.equals("reorb")) {
							item.setReorbprofilePic(timelineObj
									.getJSONObject("reorbed_orb_author")
									.getString("profile_image_normal"));
							item.setReorb_receiver_name(timelineObj
									.getJSONObject("reorbed_orb_author")
									.getString("username"));
						} 
					} 
					item.setProfileBanner(authorObject.getString("profile_cover"));
					item.setProfilePic(authorObject.getString("profile_image_normal"));
					item.setTimeStamp(timelineObj.getString("timestamp"));
					
					// Any value other than "yes" counts as not following.
					if(authorObject.getString("following").equals("yes"))
					{
						item.setFollowing(true);
					}else{
						item.setFollowing(false);
					}

					// Same rule as above: null reads as 0, and only 1 or 0 change the flag.
					int faved = (timelineObj.isNull("faved")) ? 0 : timelineObj.getInt("faved");
					if(faved == 1){
						item.setFaved(true);
					}else if(faved == 0){
						item.setFaved(false);
					}
					String url = (timelineObj.isNull("url")) ? null :timelineObj.getString("url");
					item.setUrl(url);
					
									
					// Added one at a time, with the adapter told after each add and once more at
					// the end.
					item.build();
					timelineItems.add(item);
					listAdapter.notifyDataSetChanged();
				}
			}
			listAdapter.notifyDataSetChanged();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Sends the unfollow action for the given username. The result only shows a toast: the status
	 * text on "success", otherwise the server's "message". A network failure is ignored, so the
	 * change already made to the button and count stays. The toast goes through the application,
	 * since the user may have left the screen by the time the result comes.
	 */
	public void unfollow(String username){
		OrbiApi orbiApi = mApiManager.getOrbiAPI(authorisationHeader);
		orbiApi.unfollow(username, unfollow, new Callback<String>() {
			
			@Override
			public void success(String json, Response response) {
		        try {
		            JSONObject object = new JSONObject(json);
		            String status = object.getString("status");
					
					if(status.equals("success")){
						Toast.makeText(AppController.getInstance(), status, Toast.LENGTH_LONG).show();
					}else{
						String msg = object.getString("message");
						Toast.makeText(AppController.getInstance(), msg, Toast.LENGTH_LONG).show();
					}
					
		        } catch (JSONException e) {
		            e.printStackTrace();
		        }
			}
			
			@Override
			public void failure(RetrofitError error) {
			}
		});
	}
	
	/**
	 * Works like unfollow but sends the follow action value: a toast shows the status or the
	 * server's message, and a network failure is ignored.
	 */
	public void follow(String username){
		OrbiApi orbiApi = mApiManager.getOrbiAPI(authorisationHeader);
		orbiApi.follow(username, follow, new Callback<String>() {
			
			@Override
			public void success(String json, Response response) {
		        try {
		            JSONObject object = new JSONObject(json);
		            String status = object.getString("status");
					
					if(status.equals("success")){
						Toast.makeText(AppController.getInstance(), status, Toast.LENGTH_LONG).show();
					}else{
						String msg = object.getString("message");
						Toast.makeText(AppController.getInstance(), msg, Toast.LENGTH_LONG).show();
					}
					
		        } catch (JSONException e) {
		            e.printStackTrace();
		        }
			}
			
			@Override
			public void failure(RetrofitError error) {
			}
		});
	}

	/**
	 * Parses the first-page reply: it fills the header and timelineUser, rebuilds the orb list,
	 * and then sets the follow button's look and listener once.
	 */
	private void parseJsonFeed(String json) {
		// Emptied up front so a refresh replaces the list; the adapter is told when items are
		// added or at the end.
		timelineItems.clear();
        try {
			JSONObject response = new JSONObject(json);
			JSONObject timelineUserObj = (JSONObject) response
                .get("timeline_user");
			JSONObject stats = (JSONObject) timelineUserObj.get("stats");
			String userProfilePic = timelineUserObj.getString("profile_image_normal");
			String banner = timelineUserObj.getString("profile_banner");

			// A fresh builder for the profile owner; its following flag comes from the reply's top
			// level.
			timelineUser = new Timeline.Builder();
            followersCount = stats.getInt("followers_count");
            timelineUser.setOrbsCount(stats.getInt("orbs_count"));
            timelineUser.setFollowersCount(stats.getInt("followers_count"));
            timelineUser.setFollowingCount(stats.getInt("following_count"));
            timelineUser.setProfilePic(userProfilePic);
            timelineUser.setBanner(banner);
            timelineUser.setName(timelineUserObj.getString("first_name") + " " +timelineUserObj.getString("last_name"));
            // Whether the viewer follows this profile, for the button below when the page has no orbs.
            timelineUser.setFollowing(response.getString("following").trim().equals("yes"));

            
            
            // The profile picture is resized to 100 by 100 and centre-cropped before the rounding
            // transformation.
            Picasso.with(getActivity())
            .load(timelineUserObj.getString("profile_image_normal"))
            .resize(100, 100)
            .centerCrop()
            .transform(new RoundedTransformation(100, 4))
            .into(profilePic);

            
  
            Picasso.with(getActivity())
            .load(timelineUserObj.getString("profile_cover"))  
            .into(header_imageview);

			// Counts come straight from stats and replace any local follow change, e.g. a local 42
			// goes back to the server's number.
			orbsCount.setText(""+stats.getInt("orbs_count"));
			txtFollowersCount.setText("" + stats.getInt("followers_count"));
			txtFollowingCount.setText("" + stats.getInt("following_count"));
            txtScore.setText("" + stats.getInt("user_score"));
            txtFullname.setText(timelineUserObj.getString("first_name") + " "
					+ timelineUserObj.getString("last_name"));



			JSONArray timelineArray = response.getJSONArray("data");

            // With no orbs the loop is skipped; the header is already filled and the button still
            // gets set up below.
            if(timelineArray.length() != 0) {

				for (int i = 0; i < timelineArray.length(); i++) {
					JSONObject timelineObj = (JSONObject) timelineArray.get(i);

					String voiceUrl = (timelineObj.isNull("voice_orb")) ? null : timelineObj.getString("voice_orb");

					Timeline.Builder item = new Timeline.Builder(voiceUrl, 1000);
					item.setId(timelineObj.getString("_id"));
					item.setShareOrbId(timelineObj.getString("slug"));
					item.setFavCount(timelineObj.getInt("fav_count"));
					item.setReorbCount(timelineObj.getInt("reorb_count"));

					String timeStamp = timelineObj.getString("timestamp");
					JSONObject authorObject = (JSONObject) timelineObj.get("author");
					String profileImageUrl = authorObject.getString("profile_image_normal");
					item.setName(authorObject.getString("username"));
					String image = (timelineObj.isNull("photo_orb")) ? null
							: timelineObj.getString("photo_orb");


					item.setVoice(voiceUrl);
					item.setImage(image);
					item.setStatus(timelineObj.getString("text"));
					item.setType(timelineObj.getString("type"));
					item.setOrbType(timelineObj.getString("orb_type"));


					// On the first pass this sets the owner builder; on later passes timelineUser
					// is the previous orb's item, since the loop reassigns it at the end of each
					// pass.
					String follower = response.getString("follower");
					if(follower.toString().trim().equals("yes")){
						timelineUser.setFollower(true);
					}else if(follower.toString().trim().equals("no")){
						timelineUser.setFollower(false);
					}


					// Branch order decides the type: reply_orb, then ask_reply, then reorb by
					// orb_type, then ask_orb.
					if(item.type.equals("reply_orb")){

						JSONObject receiverAuthorObject = timelineObj.getJSONObject("replied_orb_author");
						item.setReply_receiver_name(receiverAuthorObject.getString("username"));
						voiceUrl = timelineObj.getString("voice_orb");


					} else if(item.type.equals("ask_reply")){

						item.setFavCount(timelineObj.getInt("fav_count"));
						JSONObject receiverAuthorObject = timelineObj.getJSONObject("ask_orb_author");
						item.setAsk_receiver_name(receiverAuthorObject.getString("username"));

						int faved = (timelineObj.isNull("faved")) ? 0 : timelineObj.getInt("faved");
						if(faved == 1){
							item.setFaved(true);
						}else if(faved == 0){
							item.setFaved(false);
						}


					} else if (item.orbType.equals("reorb")) {

						JSONObject receiverAuthorObject = timelineObj.getJSONObject("reorbed_orb_author");
						item.setReorbprofilePic(receiverAuthorObject.getString("profile_image_normal"));

						JSONObject authorObj = timelineObj.getJSONObject("reorbed_orb_author");
						item.setReorb_receiver_name(authorObj.getString("username"));

					} else if(item.type.equals("ask_orb")) {

						JSONObject receiverAuthorObject = (JSONObject) timelineObj.get("author");
						item.setAsk_receiver_name(receiverAuthorObject.getString("username"));

					}

					item.setProfilePic(profileImageUrl);
					item.setTimeStamp(timeStamp);

					// The author's flag is set first and then overridden by the top-level
					// "following" value when that is "yes" or "no".
					if(authorObject.getString("following").equals("yes"))
					{
						item.setFollowing(true);
					}else{
						item.setFollowing(false);
					}

					String following = response.getString("following");

					if(following.toString().trim().equals("yes")){
						item.setFollowing(true);
					}else if(following.toString().trim().equals("no")){
						item.setFollowing(false);
					}



					// From here timelineUser is this item, so the follow button and popup read the
					// last orb's item, with its author picture.
					timelineUser = item;


					// A null "faved" reads as 0; only 1 or 0 change the flag.
					int faved = (timelineObj.isNull("faved")) ? 0 : timelineObj.getInt("faved");
					if(faved == 1){
						item.setFaved(true);
					}else if(faved == 0){
						item.setFaved(false);
					}

					String url = (timelineObj.isNull("url")) ? null :timelineObj.getString("url");
					item.setUrl(url);


					// Builds the item and shows it at once.
					item.build();
					timelineItems.add(item);
					listAdapter.notifyDataSetChanged();

				}
			}
			// The button's appearance follows timelineUser's following flag, which the
			// top-level "following" value set, also for a user with no orbs.
			if(timelineUser.following == true){
				btnFollow.setText(getResources().getString(R.string.following));
				btnFollow.setTextColor(getResources().getColor(R.color.app_white));

				
				int sdk = android.os.Build.VERSION.SDK_INT;
				if(sdk < android.os.Build.VERSION_CODES.JELLY_BEAN) {
					btnFollow.setBackgroundDrawable( getResources().getDrawable(R.drawable.bg_rounded_corner_blue));
				} else if(sdk > android.os.Build.VERSION_CODES.JELLY_BEAN) {
					btnFollow.setBackground( getResources().getDrawable(R.drawable.bg_rounded_corner_blue));
				}
				
			}else{
				btnFollow.setText(getResources().getString(R.string.follow));
				btnFollow.setTextColor(getResources().getColor(R.color.app_blue));
				

				int sdk = android.os.Build.VERSION.SDK_INT;
				if(sdk < android.os.Build.VERSION_CODES.JELLY_BEAN) {
					btnFollow.setBackgroundDrawable( getResources().getDrawable(R.drawable.bg_parent_rounded_corner));
				} else if(sdk > android.os.Build.VERSION_CODES.JELLY_BEAN) {
					btnFollow.setBackground( getResources().getDrawable(R.drawable.bg_parent_rounded_corner));
				}
			}
			// Attached once, also for a user with no orbs. It reads timelineUser when tapped.
			btnFollow.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					// Following changes the button and the count at once and then calls follow;
					// unfollowing waits for the dialog's confirm button.
					if(timelineUser.following == false){
						btnFollow.setText(getResources().getString(R.string.following));
						btnFollow.setTextColor(getResources().getColor(R.color.app_white));


						int sdk = android.os.Build.VERSION.SDK_INT;
						if(sdk < android.os.Build.VERSION_CODES.JELLY_BEAN) {
							btnFollow.setBackgroundDrawable( getResources().getDrawable(R.drawable.bg_rounded_corner_blue));
						} else if(sdk > android.os.Build.VERSION_CODES.JELLY_BEAN) {
							btnFollow.setBackground( getResources().getDrawable(R.drawable.bg_rounded_corner_blue));
						}



						follow(UnauthUsername);

						// Adds one to the count shown, e.g. 41 becomes 42, whatever the reply to
						// follow turns out to be.
						followersCount +=1;
						timelineUser.setFollowersCount(followersCount);
						String followerCount = ""+followersCount;
						txtFollowersCount.setText(followerCount);

						timelineUser.setFollowing(true);

					}else{

						// The dialog shows timelineUser's picture and asks to confirm before
						// unfollowing; Cancel only closes it.
						final Dialog dialog = new Dialog(getActivity());
						dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
						dialog.setContentView(R.layout.alert_dialog_layout);
						TextView body = (TextView) dialog.findViewById(R.id.bodytv);
						body.setTypeface(tf);
						ImageView dialog_profilePic_ = (ImageView)dialog.findViewById(R.id.profilePic_);

						Picasso.with(getActivity()).load(timelineUser.profilePic).transform(new CircleTransform()).into(dialog_profilePic_);

						body.setText("Unfollow @" + UnauthUsername+ "?");

						Button positive = (Button) dialog.findViewById(R.id.posbtn);
						positive.setText("Unfollow");
						positive.setTypeface(tf);
						positive.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								dialog.dismiss();

								btnFollow.setText(getResources().getString(R.string.follow));
								btnFollow.setTextColor(getResources().getColor(R.color.app_blue));

								int sdk = android.os.Build.VERSION.SDK_INT;
								if(sdk < android.os.Build.VERSION_CODES.JELLY_BEAN) {
									btnFollow.setBackgroundDrawable( getResources().getDrawable(R.drawable.bg_parent_rounded_corner));
								} else if(sdk > android.os.Build.VERSION_CODES.JELLY_BEAN) {
									btnFollow.setBackground( getResources().getDrawable(R.drawable.bg_parent_rounded_corner));
								}

								unfollow(UnauthUsername);

								followersCount -=1;
								timelineUser.setFollowersCount(followersCount);
								String followerCount = ""+followersCount;
								txtFollowersCount.setText(followerCount);

								timelineUser.setFollowing(false);
							}
						});


						Button negative = (Button) dialog.findViewById(R.id.negbtn);
						negative.setTypeface(tf);
						negative.setText("Cancel");
						negative.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								dialog.dismiss();
							}
						});

						dialog.show();
					}
				}
			});

			// Stores the number of orbs on this first page.
			counter = timelineArray.length();
		    // Covers the case with no orbs, where no add has told the adapter about the cleared
		    // list.
		    listAdapter.notifyDataSetChanged();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

}
