/*
 * Binds followers rows (username, name, circular picture, follow button) from a list of
 * TopUserItem.Builder entries. The row flow matches the discover list: a ViewHolderFollower is
 * reused through the view's tag, and the row or username opens the profile. A follow tap flips the
 * icon and flag and sends the request. An unfollow tap asks first in a dialog built on the passed
 * Activity. The last tapped button is kept in the adapter-wide ffbutton field rather than in the
 * holder. follow and unfollow send their requests but ignore the reply.
 */
package com.cysalix.app.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.cysalix.app.R;
import com.cysalix.app.activity.EditProfileActivity;
import com.cysalix.app.activity.ProfileActivity;
import com.cysalix.app.model.api.OrbiApi;
import com.cysalix.app.model.api.RestApiManager;
import com.cysalix.app.model.pojo.TopUserItem;
import com.cysalix.app.ui.CircleTransform;
import com.cysalix.app.utils.SessionManager;
import com.squareup.picasso.Picasso;

import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class FollowersListAdapter extends BaseAdapter {

	private Context context;
	private LayoutInflater inflater = null;

	private List<TopUserItem.Builder> followersList;

	private Drawable drawableFollow;
	private Drawable drawableFollowing;
	private Drawable editProfile;
	ViewHolder viewHolder;
	/**
	 * Overwritten on every follow-button click in any row. The Unfollow handler reads it when
	 * pressed, so it refers to the button most recently tapped.
	 */
	ImageButton ffbutton;
	Activity activity;

	Typeface tf;
	Typeface tf_bold;

	private RestApiManager mApiManager;
	String authorisationHeader = " ";
	String follow = "follow";
	String unfollow = "unfollow";


	/**
	 * activity is used only to build the confirm dialog; context serves inflation, resources,
	 * Picasso and starting activities.
	 */
	public FollowersListAdapter(Activity activity, Context context, List<TopUserItem.Builder> followersList) {
		this.context = context;
		this.followersList = followersList;
		this.activity = activity;
		this.inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

	}

	@Override
	public int getCount() {
		return followersList.size();
	}

	@Override
	public Object getItem(int position) {
		return followersList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@SuppressLint("InflateParams")
	@Override
	public View getView(final int position, View convertView,
			ViewGroup parent) {

		String fontPath = "fonts/FreigSanProMed.otf";
		String fontPath_bold = "fonts/FreigSanProSem.otf";

		tf = Typeface.createFromAsset(context.getAssets(), fontPath);
		tf_bold = Typeface.createFromAsset(context.getAssets(), fontPath_bold);

		final ViewHolderFollower viewHolder;

		View v = convertView;

		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = inflater.inflate(R.layout.following_list_item, null);

			viewHolder = new ViewHolderFollower(v);

			v.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolderFollower) v.getTag();
		}

		viewHolder.username.setTypeface(tf_bold);
		viewHolder.name.setTypeface(tf);

		drawableFollow = context.getResources().getDrawable(R.mipmap.ffg);
		drawableFollowing = context.getResources().getDrawable(R.mipmap.followw);

		editProfile = context.getResources().getDrawable(R.mipmap.edit_profile);

		// Read by position on each bind, so the row always reflects the list's current entry at
		// that index.
		final TopUserItem.Builder item = followersList.get(position);
		viewHolder.username.setText(item.username);

		
		// The session header and API manager are refreshed on every bind. follow and unfollow need
		// both, and those calls only happen after a row has been bound.
		authorisationHeader = SessionManager.getSessionID(this.context);

		mApiManager = new RestApiManager();
		
		viewHolder.name.setText(item.name);
		
		final String  username_ = item.username;
		
		viewHolder.layout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(context, ProfileActivity.class);
				intent.putExtra("username", username_);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(intent);
			}
		});
		
		viewHolder.username.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(context, ProfileActivity.class);
				intent.putExtra("username", username_);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(intent);
			}
		});

		Picasso.with(context).load(item.profilePic).transform(new CircleTransform()).into(viewHolder.profilePic);
		
		viewHolder.btnFollow
				.setImageDrawable(drawableFollowing);

		// Only the session name is trimmed before the exact match that hides the button on the
		// user's own row. Both branches set visibility because recycled rows keep their old state.
		final String sessionUsername = SessionManager.getUsername(context).trim();
		
		
		final String username = item.username;
					
		if(username.equals(sessionUsername)){
						
			viewHolder.btnFollow.setVisibility(View.GONE);
					} else {
			viewHolder.btnFollow.setVisibility(View.VISIBLE);
					}
		
		if (item.following) {
			viewHolder.btnFollow
					.setImageDrawable(drawableFollowing);
		}
		else {
			viewHolder.btnFollow.setImageDrawable(drawableFollow);
		}
		
		viewHolder.btnFollow
				.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
                  
						ffbutton = (ImageButton) v;

						// When not following, the icon, the request and the flag all switch
						// immediately, and the server's answer is never checked.
						if (!((TopUserItem.Builder) getItem(position)).following) {
							ffbutton
							.setImageDrawable(drawableFollowing);

				            follow(item.username);

							item.setFollowing(true);

						} else if (((TopUserItem.Builder) getItem(position)).following) {

							// Ask for confirmation before unfollowing
							final Dialog dialog = new Dialog(activity);
							// A Dialog needs an Activity context to show its window, which is why
							// activity is used here. The layout is shared with the discover list's
							// confirm dialog.
							dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
							dialog.setContentView(R.layout.alert_dialog_layout);

							
							TextView body = (TextView) dialog
									.findViewById(R.id.bodytv);

							body.setTypeface(tf);
							
							ImageView dialog_profilePic_ = (ImageView) dialog
									.findViewById(R.id.profilePic_);
							
						Picasso.with(context).load(item.profilePic).transform(new CircleTransform()).into(dialog_profilePic_);
							
							body.setText("Unfollow @" + item.username + "?");
							
							final Button positive = (Button) dialog.findViewById(R.id.posbtn);
								
							positive.setText("Unfollow");
							
							positive.setTypeface(tf);
								
								// Confirming closes the dialog, switches the icon on both the
								// shared button and this row's holder, clears the flag and then
								// sends the unfollow.
								positive.setOnClickListener(new View.OnClickListener() {

									@Override
									public void onClick(View v) {

										dialog.dismiss();
										
										ffbutton
										.setImageDrawable(drawableFollow);
										
										viewHolder.btnFollow.setImageDrawable(drawableFollow);
										
										item.setFollowing(false);
										
					                  unfollow(item.username);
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

						else {
							
							Intent intent = new Intent(context, EditProfileActivity.class);
							
							context.startActivity(intent);
						}

					}
				});

		return v;

	}
	
	/**
	 * Both callbacks are empty. Whether the request succeeds or fails, the row keeps the state set
	 * before the call and no message is shown.
	 */
	public void follow(String username) {
		OrbiApi orbiApi = mApiManager.getOrbiAPI(authorisationHeader);

		orbiApi.follow(username, follow,
				new Callback<String>() {

					@Override
					public void failure(RetrofitError arg0) {
					}

					@Override
					public void success(String responseBody, Response arg1) {
					}
				});
	}
	
/**
 * Mirrors follow with the unfollow action. The reply is ignored, and the row was already switched
 * to unfollowed before the call.
 */
public void unfollow(String username) {
		
		OrbiApi orbiApi = mApiManager.getOrbiAPI(authorisationHeader);

		orbiApi.unfollow(username, unfollow,
				new Callback<String>() {

					@Override
					public void failure(RetrofitError arg0) {
					}

					@Override
					public void success(String responseBody, Response arg1) {
					}
				});
		
	}

}
