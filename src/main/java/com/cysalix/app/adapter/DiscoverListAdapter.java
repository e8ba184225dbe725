/*
 * Turns a list of TopUserItem.Builder entries into discover rows showing a user's names, counts
 * and circular picture, plus a follow toggle. getView binds each inflated or recycled row through
 * a ViewHolder stored in the view's tag. Tapping the row or the username opens ProfileActivity for
 * that user. The follow button follows at once, or asks in a dialog before unfollowing. In both
 * cases the item's following flag is flipped locally before the server call is sent. follow and
 * unfollow rely on the session header and API manager that getView sets, and they toast the
 * server's status or message.
 */
package com.cysalix.app.adapter;

import android.annotation.SuppressLint;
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
import android.widget.Toast;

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

import org.json.JSONException;
import org.json.JSONObject;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class DiscoverListAdapter extends BaseAdapter {

	private Context context;
	private LayoutInflater inflater = null;

	/**
	 * Held by reference. getCount and getItem read it on every call, so the caller's edits show
	 * once the list is redrawn.
	 */
	private List<TopUserItem.Builder> users;

	private Drawable drawableFollow;
	private Drawable drawableFollowing;
	private Drawable editProfile;
	
	Typeface tf;
	Typeface tf_bold;

	private RestApiManager mApiManager;
	/**
	 * Replaced with the session ID on every getView. follow and unfollow read it together with
	 * mApiManager, and both are only reachable from a bound row's button, so they are set by then.
	 */
	private String authorisationHeader = " ";
	private String unfollow = "unfollow";
	private String follow = "follow";



	public DiscoverListAdapter(Context context, List<TopUserItem.Builder> users) {
		this.context = context;
		this.users = users;
		this.inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

	}

	@Override
	public int getCount() {
		return users.size();
	}

	@Override
	public Object getItem(int position) {
		return users.get(position);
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

		 // Re-read on every row bind, so a row drawn after a session change uses the new ID.
		 authorisationHeader = SessionManager.getSessionID(this.context);
		 
		mApiManager = new RestApiManager();
		 
		tf = Typeface.createFromAsset(context.getAssets(), fontPath);
		tf_bold = Typeface.createFromAsset(context.getAssets(), fontPath_bold);
		
		final ViewHolder viewHolder;

		View v = convertView;

		// A recycled row already carries its ViewHolder in the tag. Only a new row is inflated,
		// and that row gets a holder attached.
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = inflater.inflate(R.layout.discover_list_item, null);

			viewHolder = new ViewHolder(v);

			v.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) v.getTag();
		}

		final TopUserItem.Builder item = users.get(position);

		// Per the branch below, drawableFollow is shown while item.following is false and
		// drawableFollowing while it is true.
		drawableFollow = context.getResources().getDrawable(R.mipmap.ffg);
		drawableFollowing = context.getResources().getDrawable(R.mipmap.followw);
		editProfile = context.getResources().getDrawable(R.mipmap.edit_profile);

		viewHolder.username.setTypeface(tf_bold);
		viewHolder.followersCount.setTypeface(tf_bold);
		viewHolder.orbsCount.setTypeface(tf_bold);
		viewHolder.scoreCount.setTypeface(tf_bold);
		viewHolder.followingCount.setTypeface(tf_bold);
		
		viewHolder.name.setTypeface(tf);
		viewHolder.txt_followers.setTypeface(tf);
		viewHolder.txt_orbs.setTypeface(tf);
		viewHolder.txt_following.setTypeface(tf);
		
		viewHolder.username.setText(item.username);
		// Each number is joined to "" so that setText takes a CharSequence. Passing the bare int
		// would pick the string-resource overload and look up an id.
		viewHolder.orbsCount.setText(item.orbsCount + "");
		viewHolder.scoreCount.setText(item.score + "");
		viewHolder.followersCount.setText(item.followersCount + "");
		viewHolder.followingCount.setText(item.followingCount + "");
		viewHolder.name.setText(item.name);
		
		
		final String  username_ = item.username;
		
		// FLAG_ACTIVITY_NEW_TASK is required when the context is not an Activity. Both row and
		// username open the same profile.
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

		// Each call re-requests the picture for this row's image view. With a recycled row, the
		// new request takes the place of the old one.
		Picasso.with(context).load(item.profilePic).transform(new CircleTransform()).into(viewHolder.profilePic);
			
		viewHolder.btnFollow
				.setImageDrawable(drawableFollowing);

// Only the session name is trimmed. A session name of "amy " hides the button only on the row
// whose username is exactly "amy". The visibility is reset on both branches because recycled rows
// keep their last state.
String sessionUsername = SessionManager.getUsername(context).trim();
		

					String username = item.username;
					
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

						// The tapped view is the row's own follow button, stored in the holder so
						// that the dialog's handler can update it later.
						viewHolder.ffbutton = (ImageButton) v;
						 
			        	// getItem(position) returns the same object as item. When not following,
			        	// the button, the request and the flag all switch at once, without waiting
			        	// for the server's reply.
			        	if (!((TopUserItem.Builder) getItem(position)).following) {	
			        		viewHolder.ffbutton
							.setImageDrawable(drawableFollowing);
				              			
			        		follow(item.username);
			        		
			        		item.setFollowing(true);
			        	} else if (((TopUserItem.Builder) getItem(position)).following) {
			        		
			        		// Ask for confirmation before unfollowing
			        		final Dialog dialog = new Dialog(context);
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
								
								// Only a confirmed tap unfollows. It swaps the icon, clears the
								// flag and then sends the request. Cancel below just closes the
								// dialog and leaves the row unchanged.
								positive.setOnClickListener(new View.OnClickListener() {

									@Override
									public void onClick(View v) {

										dialog.dismiss();
										
										viewHolder.ffbutton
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
	 * Sends the unfollow action for the user with the stored session header. On success the body
	 * must be JSON. If its "status" equals "success", that word is toasted; otherwise "message" is
	 * toasted. A missing key or bad JSON ends in the JSONException catch with no toast. Network
	 * failures are ignored.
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

						try {
							
							final JSONObject object = new JSONObject(
									responseBody);

							String status = object.getString("status");
							
							if(status.equals("success"))
							{
								
								Toast.makeText(context, status, Toast.LENGTH_LONG).show();
							
							}else {
								
								String msg  = object.getString("message");
								
								Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
								
							}

						} catch (JSONException exp) {
							exp.printStackTrace();
						}
					}
				});
		
	}

	/**
	 * Same flow as unfollow, but it sends the follow action. Because the row's flag is already
	 * set, a failed request leaves the row showing as followed.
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

						try {
							
							final JSONObject object = new JSONObject(
									responseBody);

							String status = object.getString("status");
							
							if(status.equals("success"))
							{
								
								Toast.makeText(context, status, Toast.LENGTH_LONG).show();
							
							}else {
								
								String msg  = object.getString("message");
								
								Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
								
							}

						} catch (JSONException exp) {
							exp.printStackTrace();
						}
					}
				});
	}

}
