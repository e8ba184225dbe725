/*
 * Shows a list of users, each with a round profile picture, an optional "follows you" tag and a
 * follow button, and lets the viewer open a profile or follow and unfollow from the row. getView
 * does all the per-row work. On every bind it reloads fonts and drawables, refreshes the session
 * header and builds a new RestApiManager, storing them in fields that follow and unfollow read
 * later, so those two calls rely on getView having run first. Follow state lives on the
 * TopUserItem.Builder objects of the shared list. A tap flips that flag and the icon at once, and
 * unfollowing first goes through a confirmation dialog hosted by the activity.
 */
package com.cysalix.app.adapter;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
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

public class FollowingListAdapter extends BaseAdapter {

    /**
     * Used for the inflater, resources, assets, session lookups and starting activities; the
     * profile intents add FLAG_ACTIVITY_NEW_TASK so this need not be an Activity context.
     */
    private Context context;
    private List<TopUserItem.Builder> followingList;
    private LayoutInflater inflater = null;
    private RestApiManager mApiManager;
    /**
     * Replaced by the session ID on every getView; follow and unfollow pass it to getOrbiAPI.
     */
    String authorisationHeader = " ";
    /**
     * Sent as the action argument of the follow request; unfollow sends its own field the same
     * way.
     */
    String follow = "follow";
    String unfollow = "unfollow";
    private Drawable drawableFollowing;
    private Drawable drawableFollow;

    Drawable following, editProfile;
    /**
     * One field for the whole adapter, overwritten with the tapped button on each follow-button
     * click and read by the unfollow dialog's confirm handler.
     */
    ImageButton ffbutton;
    Typeface tf, tf_bold;
    Activity activity;

    /**
     * The list is kept by reference, so the count and items track later changes to it; activity
     * hosts the unfollow dialog, because a Dialog needs an Activity window.
     */
    public FollowingListAdapter(Activity activity, Context context, List<TopUserItem.Builder> followingList) {
        super();
        this.context = context;
        this.followingList = followingList;
        this.activity = activity;
        inflater = (LayoutInflater) context.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {

        return followingList.size();
    }

    @Override
    public Object getItem(int position) {

        return followingList.get(position);
    }

    @Override
    public long getItemId(int position) {

        // Row ids are plain positions, so an id no longer names the same user once the list is
        // reordered.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final View view;

        String fontPath = "fonts/FreigSanProMed.otf";
        String fontPath_bold = "fonts/FreigSanProSem.otf";


        tf = Typeface.createFromAsset(context.getAssets(), fontPath);
        tf_bold = Typeface.createFromAsset(context.getAssets(), fontPath_bold);

        // A new row is inflated only when no recycled view is offered; its holder goes into the
        // tag so the cast below works for both new and recycled rows.
        if (convertView == null) {

            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Activity.LAYOUT_INFLATER_SERVICE);

            view = inflater.inflate(R.layout.following_list_item, null);

            final ViewHolderFollowing viewHolder = new ViewHolderFollowing(view);

            view.setTag(viewHolder);

        } else view = convertView;

        final ViewHolderFollowing viewHolder = (ViewHolderFollowing) view.getTag();

        final TopUserItem.Builder item = followingList.get(position);
        Resources res = context.getResources();
        following = res.getDrawable(R.mipmap.followw);
        editProfile = res.getDrawable(R.mipmap.edit_profile);
        drawableFollow = context.getResources().getDrawable(R.mipmap.ffg);
        drawableFollowing = context.getResources().getDrawable(R.mipmap.followw);
        viewHolder.username.setTypeface(tf_bold);
        viewHolder.name.setTypeface(tf);
        viewHolder.follows.setTypeface(tf);
        // Refreshed on every bind; follow and unfollow read these two fields.
        authorisationHeader = SessionManager.getSessionID(context);
        mApiManager = new RestApiManager();
        viewHolder.username.setText(item.username);
        // Captured once per bind and passed as the "username" extra by both profile click handlers
        // below.
        final String username_ = viewHolder.username.getText().toString().trim();

        viewHolder.layout.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {

                Intent intent = new Intent(context, ProfileActivity.class);
                intent.putExtra("username", username_);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);

            }
        });

        viewHolder.username.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                Intent intent = new Intent(context, ProfileActivity.class);
                intent.putExtra("username", username_);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            }
        });
        Picasso.with(context).load(item.profilePic).transform(new CircleTransform()).into(viewHolder.profilePic);
        viewHolder.btnFollow.setImageDrawable(following);

        // Both branches set visibility so a recycled row never keeps the tag of the user it showed
        // before.
        if (item.follower) {
            viewHolder.name.setText("follows you");
            viewHolder.name.setTextColor(context.getResources().getColor(R.color.Green));
            viewHolder.name.setVisibility(View.VISIBLE);
        } else {
            viewHolder.name.setVisibility(View.GONE);
        }

        // The viewer's own row gets no follow button; only the session name is trimmed, so an item
        // named "alice" matches a session name of "alice " but an item named "alice " would not
        // match.
        String sessionUsername = SessionManager.getUsername(context).trim();
        String username = item.username;
        if (username.equals(sessionUsername)) {
            viewHolder.btnFollow.setVisibility(View.GONE);
        } else {
            viewHolder.btnFollow.setVisibility(View.VISIBLE);
        }

        // The icon follows the stored flag: true shows followw, false shows ffg.
        if (item.following) {
            viewHolder.btnFollow.setImageDrawable(drawableFollowing);
        } else {
            viewHolder.btnFollow.setImageDrawable(drawableFollow);
        }

        viewHolder.btnFollow.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                ffbutton = (ImageButton) v;
                // State is read from getItem(position) at click time, not at bind time, so earlier
                // taps on the same item are taken into account.
                if (!((TopUserItem.Builder) getItem(position)).following) {
                    // The icon and flag change as the request is sent and stay changed whatever
                    // the server answers, since the callbacks do nothing.
                    ffbutton.setImageDrawable(drawableFollowing);
                    follow(item.username);
                    item.setFollowing(true);

                } else if (((TopUserItem.Builder) getItem(position)).following) {

                    // Unfollowing needs confirmation; nothing changes unless the positive button
                    // is pressed.
                    final Dialog dialog = new Dialog(activity);
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    dialog.setContentView(R.layout.alert_dialog_layout);
                    TextView body = (TextView) dialog.findViewById(R.id.bodytv);
                    body.setTypeface(tf);
                    ImageView dialog_profilePic_ = (ImageView) dialog.findViewById(R.id.profilePic_);
                    Picasso.with(context).load(item.profilePic).transform(new CircleTransform()).into(dialog_profilePic_);
                    body.setText("Unfollow @" + item.username + "?");
                    Button positive = (Button) dialog.findViewById(R.id.posbtn);
                    positive.setText("Unfollow");
                    positive.setTypeface(tf);
                    positive.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            dialog.dismiss();
                            // ffbutton holds the last tapped follow button and
                            // viewHolder.btnFollow is this row's button; both get the follow icon
                            // before the flag is cleared and the request is sent.
                            ffbutton.setImageDrawable(drawableFollow);
                            viewHolder.btnFollow.setImageDrawable(drawableFollow);
                            item.setFollowing(false);
                            unfollow(item.username);
                        }
                    });

                    Button negative = (Button) dialog.findViewById(R.id.negbtn);
                    negative.setTypeface(tf);
                    negative.setText("Cancel");
                    negative.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            dialog.dismiss();
                        }
                    });
                    dialog.show();

                } else {
                    Intent intent = new Intent(context, EditProfileActivity.class);
                    context.startActivity(intent);
                }
            }
        });

        return view;
    }

    /**
     * Sends a follow request for username using the header and API manager set by the latest
     * getView; before any getView, mApiManager is still null. Both callbacks are empty, so success
     * and failure look the same to the UI.
     */
    public void follow(String username) {

        OrbiApi orbiApi = mApiManager.getOrbiAPI(authorisationHeader);
        orbiApi.follow(username, follow, new Callback<String>() {
            @Override
            public void success(String s, Response response) {
            }

            @Override
            public void failure(RetrofitError error) {

            }
        });
    }


    /**
     * Unfollow counterpart of follow, with the same reliance on getView having set the fields and
     * the same empty callbacks.
     */
    public void unfollow(String username) {

        OrbiApi orbiApi = mApiManager.getOrbiAPI(authorisationHeader);
        orbiApi.unfollow(username, unfollow, new Callback<String>() {
            @Override
            public void success(String s, Response response) {

            }

            @Override
            public void failure(RetrofitError error) {

            }
        });
    }
}
