/*
 * Backs a list of user rows built from a list of TopUserItem.Builder objects, each row showing a
 * name, a username, a circular profile picture and one image button. getView binds each row
 * through a ViewHolderUser kept in the view's tag. It picks the button's icon and click action
 * from two checks: whether the row is the session user's own, and whether the row's following flag
 * is set. Tapping the row or the username opens ProfileActivity for that username. The button
 * follows at once, asks in a dialog before unfollowing, or opens EditProfileActivity on the user's
 * own row. follow and unfollow use the API manager and authorization value that getView stores in
 * fields, so getView must have run first.
 */
package com.cysalix.app.adapter;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.support.v4.app.FragmentActivity;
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

//list view of users with a follow button on each item
public class SearchUserAdapter extends BaseAdapter{

    FragmentActivity fragmentActivity;
    private Context context;


    ViewHolder viewHolder;

    private LayoutInflater inflater=null;

    Typeface tf,tf_bold;

    private final String query = "";
    /**
     * Holds the last follow button tapped in any row; each tap overwrites it, and the unfollow
     * dialog's confirm action sets its icon.
     */
    ImageButton ffbutton ;
    /**
     * Replaced by the session ID on every getView call and handed to getOrbiAPI by follow and
     * unfollow.
     */
    String authorisationHeader = " ";
    /**
     * Action strings sent as the second argument of the follow and unfollow requests.
     */
    String follow = "follow", unfollow = "unfollow";
    private RestApiManager mApiManager;

    private Drawable drawableFollow, drawableFollowing, editProfile;

    /**
     * The list reference is stored as given, and row taps write each item's following flag in
     * place.
     */
    private List<TopUserItem.Builder> users;
    public SearchUserAdapter(FragmentActivity fragmentActivity, List<TopUserItem.Builder> users){
        this.fragmentActivity=fragmentActivity;
        this.users = users;
        // The application context serves resources, fonts, images and activity starts, while the
        // dialog is built from the activity itself.
        context = fragmentActivity.getApplicationContext();
        inflater = (LayoutInflater) fragmentActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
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
        // The position doubles as the ID, so IDs follow list order rather than identifying a user.
        return position;
    }

    @SuppressLint("InflateParams")
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        // Fonts, drawables, the session ID and the API manager are rebuilt on every call, so each
        // bound row uses the current session.
        context = fragmentActivity.getApplicationContext();
        String font_name = "fonts/helvetica-neuebold.ttf";
        String font_name_bold = "fonts/FreigSanProMed.otf";
        tf = Typeface.createFromAsset(context.getAssets(), font_name);
        //font for bold text
        tf_bold = Typeface.createFromAsset(context.getAssets(), font_name_bold);

        View v = convertView;
        ViewHolderUser viewHolder ;
        // A recycled row already carries its ViewHolderUser in its tag, so view lookups run only
        // for freshly inflated rows.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) fragmentActivity
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = inflater.inflate(R.layout.following_list_item, null);

            viewHolder = new ViewHolderUser(v);
            v.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolderUser) v.getTag();
        }

        // Captured as final so the listeners set below act on this position's item.
        final TopUserItem.Builder user = users.get(position);

        drawableFollow = context.getResources().getDrawable(R.mipmap.ffg);
        drawableFollowing = context.getResources().getDrawable(R.mipmap.followw);
        editProfile = context.getResources().getDrawable(R.mipmap.edit_profile);

        authorisationHeader = SessionManager.getSessionID(context);
        mApiManager = new RestApiManager();

        viewHolder.username.setTypeface(tf);
        viewHolder.name.setTypeface(tf_bold);
        viewHolder.follows.setTypeface(tf);
        viewHolder.profilePic = (ImageView) v.findViewById(R.id.profilePic);
        viewHolder.username.setText(user.username);
        viewHolder.name.setText(user.name);
        final String clickedUsername = user.username;
        viewHolder.layout.setOnClickListener(new View.OnClickListener() {
                     @Override
                     public void onClick(View view) {

                         Intent i = new Intent(context, ProfileActivity.class);
                         i.putExtra("username", clickedUsername);
                         // Starting an activity from the application context rather than from an
                         // activity requires FLAG_ACTIVITY_NEW_TASK.
                         i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                         context.startActivity(i);

                     }
                 });

        viewHolder.username.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Intent i = new Intent(context, ProfileActivity.class);
                i.putExtra("username", clickedUsername);
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(i);

            }
        });

        // Picasso loads the picture asynchronously and crops it to a circle through
        // CircleTransform.
        Picasso.with(context)
                .load(user.profilePic)
                .transform(new CircleTransform())
                .into(viewHolder.profilePic);

        // The session user's own row shows the edit-profile icon; other rows show the following
        // flag, which replaces this icon.
        viewHolder.btnFollow.setImageDrawable(drawableFollowing);

        // The session name is trimmed but the row text is not: session " ann " becomes "ann" and
        // matches a row showing "ann", giving the edit-profile icon, while a row showing "ann "
        // would not match.
        final String sessionUsername = SessionManager.getUsername(context).trim();
        String username = viewHolder.username.getText().toString();
        if (sessionUsername.equals(username)) {
            viewHolder.btnFollow.setImageDrawable(editProfile);
        } else if(user.following){
            viewHolder.btnFollow.setImageDrawable(drawableFollowing);
        } else {
            viewHolder.btnFollow.setImageDrawable(drawableFollow);
        }


        viewHolder.btnFollow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                ffbutton = (ImageButton) v;
                // Three cases: another user who is not followed, another user who is followed, and
                // the session user's own row. For example, session "ann" tapping row "bob" with
                // following false swaps the icon, calls follow("bob") and sets the flag to true,
                // so the next tap opens the unfollow dialog.
                if (!sessionUsername.equals(clickedUsername) && !((TopUserItem.Builder) getItem(position)).following) {
                    // The icon and flag change before the request is sent, and neither callback in
                    // follow changes them afterwards.
                    ffbutton.setImageDrawable(drawableFollowing);
                    follow(user.username);
                    user.setFollowing(true);
                } else if (!sessionUsername.equals(clickedUsername) && ((TopUserItem.Builder) getItem(position)).following) {
                    // The dialog is built from the activity because a dialog needs an activity
                    // window, which the application context cannot supply.
                    final Dialog dialog = new Dialog(fragmentActivity);
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    dialog.setContentView(R.layout.alert_dialog_layout);
                    TextView body = (TextView) dialog.findViewById(R.id.bodytv);
                    body.setTypeface(tf);
                    ImageView dialogProfilePic = (ImageView) dialog.findViewById(R.id.profilePic_);
                    Picasso.with(context).load(user.profilePic).resize(200,200).into(dialogProfilePic);
                    body.setText("Unfollow @" + user.username + "?");
                    Button dialogButtonYes = (Button) dialog.findViewById(R.id.posbtn);
                    dialogButtonYes.setText("Unfollow");
                    dialogButtonYes.setTypeface(tf);
                    dialogButtonYes.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                            // Sets both ffbutton (the last button tapped) and this row's own
                            // button; the flag is cleared before the request is sent.
                            ffbutton.setImageDrawable(drawableFollow);
                            viewHolder.btnFollow.setImageDrawable(drawableFollow);
                            user.setFollowing(false);
                            unfollow(user.username);

                        }
                    });
                    Button dialogButtonNo = (Button) dialog.findViewById(R.id.negbtn);
                    dialogButtonNo.setTypeface(tf);
                    dialogButtonNo.setText("Cancel");

                    dialogButtonNo.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                        }
                    });
                    dialog.show();
                } else {
                    // Reached only on the session user's own row.
                    Intent i = new Intent(context, EditProfileActivity.class);
                    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(i);
                }
            }
        });

        return v;
    }

    /**
     * Needs getView to have run, since mApiManager is null until then. Both callbacks are empty,
     * so the request's result never reaches the row.
     */
    public void follow(String username) {
        final OrbiApi orbiApi = mApiManager.getOrbiAPI(authorisationHeader);
        orbiApi.follow(username, follow, new Callback<String>() {
            @Override
            public void success(String s, Response response) {

            }

            @Override
            public void failure(RetrofitError e) {

            }
        });

    }


    /**
     * Mirrors follow with the unfollow action string; the caller has already cleared the row's
     * flag and icon.
     */
    public void unfollow(String username) {
        final OrbiApi orbiApi = mApiManager.getOrbiAPI(authorisationHeader);
        orbiApi.unfollow(username, unfollow, new Callback<String>() {
            @Override
            public void success(String s, Response response) {

            }

            @Override
            public void failure(RetrofitError e) {
            }
        });

    }
}
