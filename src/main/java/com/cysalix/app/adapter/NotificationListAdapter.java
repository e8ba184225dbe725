/*
 * Shows the viewer's notifications, each with the sender's picture and name, a message chosen by
 * notification type and a relative time, plus a follow button on follow notifications only.
 * Tapping the name or picture opens the sender's profile, and tapping the message opens the
 * related orb for orb-linked types. Follow state is kept on each NotificationItemData.Builder in
 * the shared list and flipped at once on a tap, and unfollowing sits behind a confirmation dialog.
 * getView refreshes the session header and API manager that follow and unfollow read, and
 * addNotifications appends rows and asks the list to redraw.
 */
package com.cysalix.app.adapter;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.support.v4.app.FragmentActivity;
import android.text.format.DateUtils;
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
import com.cysalix.app.activity.ProfileActivity;
import com.cysalix.app.activity.SingleOrbActivity;
import com.cysalix.app.model.api.OrbiApi;
import com.cysalix.app.model.api.RestApiManager;
import com.cysalix.app.model.pojo.NotificationItemData;
import com.cysalix.app.ui.CircleTransform;
import com.cysalix.app.utils.SessionManager;
import com.squareup.picasso.Picasso;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class NotificationListAdapter extends BaseAdapter {
    /**
     * Set to the application context in the constructor and again on each bind, which is why every
     * intent started from it carries FLAG_ACTIVITY_NEW_TASK.
     */
    private Context context;
    private List<NotificationItemData.Builder> notificationItems;
    private LayoutInflater inflater = null;
    /**
     * Holds the current row's message from the type check until setText further down in getView.
     */
    private String msg;
    private String following;
    private String authorisationHeader = " ";
    private RestApiManager mApiManager;
    private String follow = "follow";
    private String unfollow = "unfollow";
    private Drawable drawableFollowing;
    private Drawable drawableFollow;
    /**
     * Set from each row's parsed timestamp and read straight after to build the relative time.
     */
    private long milliseconds;
    Typeface tf, tf_bold;
    /**
     * Hosts the unfollow dialog and supplies the inflater, since a Dialog needs an Activity window
     * and context here is the application context.
     */
    FragmentActivity fragmentActivity;

    public NotificationListAdapter(FragmentActivity fragmentActivity, List<NotificationItemData.Builder> notificationItems) {
        super();
        this.fragmentActivity = fragmentActivity;
        this.notificationItems = notificationItems;
        this.context = fragmentActivity.getApplicationContext();
        inflater = (LayoutInflater) fragmentActivity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);

    }

    /**
     * Appends to the list passed to the constructor, so that list must accept add;
     * notifyDataSetChanged makes the list view rebind and show the new row.
     */
    public void addNotifications(NotificationItemData.Builder sender) {

        notificationItems.add(sender);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return notificationItems.size();
    }

    @Override
    public Object getItem(int position) {
        return notificationItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }


    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final View view;
        context = fragmentActivity.getApplicationContext();
        String fontPath = "fonts/FreigSanProMed.otf";
        String fontPath_bold = "fonts/FreigSanProSem.otf";
        // Refreshed on every bind; follow and unfollow read these two fields.
        authorisationHeader = SessionManager.getSessionID(context);
        mApiManager = new RestApiManager();
        tf = Typeface.createFromAsset(context.getAssets(), fontPath);
        tf_bold = Typeface.createFromAsset(context.getAssets(), fontPath_bold);

        // A new row is inflated only when nothing is recycled; the holder is stored in the tag and
        // read back below for both paths.
        if (convertView == null) {

            LayoutInflater inflater = (LayoutInflater) fragmentActivity
                    .getSystemService(Activity.LAYOUT_INFLATER_SERVICE);

            view = inflater.inflate(R.layout.notification_list_item, null);

            final CompleteListViewHolder viewHolder = new CompleteListViewHolder(view);

            view.setTag(viewHolder);

        } else view = convertView;

        final CompleteListViewHolder holder = (CompleteListViewHolder) view.getTag();

        holder.username.setTypeface(tf);
        holder.timestamp.setTypeface(tf);

        holder.activityMsg.setTypeface(tf);

        drawableFollow = context.getResources().getDrawable(R.mipmap.ffg);
        drawableFollowing = context.getResources().getDrawable(R.mipmap.followw);

        // item and username_ are final so the click handlers created in this bind keep this row's
        // data.
        final NotificationItemData.Builder item = notificationItems.get(position);
        holder.username.setText(item.username);
        holder.username.setTypeface(tf_bold);
        holder.activityMsg.setTypeface(tf);
        holder.timestamp.setTypeface(tf);
        final String username_ = item.username;

        final String type = item.type;
        following = item.following;
        String orbId = item.orbId;


        // type must be non-null. These messages also act as keys: the activityMsg click handler
        // compares against the same literal strings. Any other type shows no message.
        msg = "";
        if (type.equals("fav")) {
            msg = "favorited your orb";

        } else if (type.equals("re_orb")) {
            msg = "reorbed your orb";
        } else if (type.equals("mention")) {
            msg = "mentioned you in an orb";
        } else if (type.equals("reply")) {
            msg = "replied your orb";
        } else if (type.equals("reaction")) {
            msg = "posted a reaction to your orb";
        } else if (type.equals("facebook_connect")) {
            // facebook_connect gets a message, but that text is not one the message click handler
            // reacts to, so tapping it does nothing.
            msg = "your facebook friend is now on Orbi, follow to stay connected";
        } else if (type.equals("follow")) {
            msg = "started following you";

        } else if (type.equals("ask")) {
            msg = "asked you a question";

        } else if (type.equals("ask_reply")) {
            msg = "answered your question";

        }
        // Only follow notifications show the button, and every other type hides it so a recycled
        // row does not keep one; isfollwing true shows followw, false shows ffg.
        if (type.equals("follow")) {
            holder.btnFollow.setVisibility(View.VISIBLE);

            if (item.isfollwing)
                holder.btnFollow.setImageDrawable(drawableFollowing);
            else
                holder.btnFollow.setImageDrawable(drawableFollow);
        } else {
            holder.btnFollow.setVisibility(View.GONE);

        }

        holder.activityMsg.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Six messages lead to SingleOrbActivity with the item's orbId. For example, type
                // "reply" sets "replied your orb", which matches. Reaction, facebook_connect,
                // follow and unknown types match none, and the tap is ignored.
                if (holder.activityMsg.getText().equals("favorited your orb") || holder.activityMsg.getText().equals("reorbed your orb") || holder.activityMsg.getText().equals("mentioned you in an orb") || holder.activityMsg.getText().equals("replied your orb") || holder.activityMsg.getText().equals("answered your question") || holder.activityMsg.getText().equals("asked you a question")) {
                    Intent intent = new Intent(context, SingleOrbActivity.class);
                    intent.putExtra("orbId", item.orbId);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);
                }

            }
        });

        holder.username.setOnClickListener(new View.OnClickListener() {

            public void onClick(View view) {
                Intent intent = new Intent(context, ProfileActivity.class);
                intent.putExtra("username", username_);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            }
        });

        holder.btnFollow.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // holder.ffbutton is the tapped view, which is btnFollow. It is stored so the
                // dialog's handler can update the button.
                holder.ffbutton = (ImageButton) v;
                // isfollwing is read at click time, so earlier taps on the same row are taken into
                // account.
                if (!item.isfollwing) {

                    // The request goes out before the icon and flag change; both stay changed
                    // whatever the server answers, since the callbacks are empty.
                    follow(item.username);
                    holder.ffbutton.setImageDrawable(drawableFollowing);
                    item.setIsFollowing(true);
                    NotificationItemData.Builder ii = new NotificationItemData.Builder();
                    ii.setFollowing("yes");

                } else {

                    // Unfollowing needs confirmation; the dialog shows the sender's picture and
                    // name and changes nothing unless Unfollow is pressed.
                    final Dialog dialog = new Dialog(fragmentActivity);
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    dialog.setContentView(R.layout.alert_dialog_layout);
                    TextView body = (TextView) dialog.findViewById(R.id.bodytv);
                    body.setTypeface(tf);

                    ImageView dialog_profilePic_ = (ImageView) dialog.findViewById(R.id.profilePic_);
                    Picasso.with(context).load(item.profileImageNormal).transform(new CircleTransform()).into(dialog_profilePic_);
                    body.setText("Unfollow @" + item.username + "?");
                    Button positive = (Button) dialog.findViewById(R.id.posbtn);
                    positive.setText("Unfollow");
                    positive.setTypeface(tf);
                    positive.setOnClickListener(new View.OnClickListener() {

                        public void onClick(View v) {

                            dialog.dismiss();
                            // Both references point at this row's button; it gets the follow icon,
                            // then the flag is cleared and the unfollow request is sent.
                            holder.ffbutton.setImageDrawable(drawableFollow);
                            holder.btnFollow.setImageDrawable(drawableFollow);
                            item.setIsFollowing(false);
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
                }
            }
        });

        // Timestamps are parsed in the device's default time zone, to the second; the server's
        // six-digit fraction after them is left unread.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        try {
            // A string that does not fit the pattern throws ParseException, which is printed and
            // not rethrown, so getView still returns the row.
            Date mDate = dateFormat.parse(item.timestamp);
            milliseconds = mDate.getTime();
        } catch (ParseException e) {
            e.printStackTrace();
        }
        // With a minimum resolution of one second, a notification 30 seconds old reads "30 seconds
        // ago" and one 90 seconds old "1 minute ago", measured against the device clock.
        CharSequence timeAgo = DateUtils.getRelativeTimeSpanString(milliseconds, System.currentTimeMillis(), DateUtils.SECOND_IN_MILLIS);

        holder.username.setText(item.username);
        holder.activityMsg.setText(msg);
        holder.timestamp.setText(timeAgo);


        holder.profilePic.setOnClickListener(new View.OnClickListener() {

            public void onClick(View view) {
                Intent intent = new Intent(context, ProfileActivity.class);
                intent.putExtra("username", username_);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            }
        });

        // Loads the sender's normal-size picture, cropped round by CircleTransform.
        Picasso.with(context).load(item.profileImageNormal).transform(new CircleTransform()).into(holder.profilePic);
        return view;
    }


    /**
     * Caches the row's child views. ffbutton is set only when btnFollow is tapped.
     */
    class CompleteListViewHolder {
        TextView timestamp;
        TextView username;
        final TextView activityMsg;
        public ImageView profilePic;
        final ImageButton btnFollow;
        ImageButton ffbutton;


        public CompleteListViewHolder(View base) {

            timestamp = (TextView) base.findViewById(R.id.timestamp);

            username = (TextView) base.findViewById(R.id.username);

            activityMsg = (TextView) base.findViewById(R.id.activity);

            profilePic = (ImageView) base.findViewById(R.id.profilePic);

            btnFollow = (ImageButton) base.findViewById(R.id.button1);


        }

    }

    /**
     * Sends a follow request for username using the header and API manager last set in getView;
     * before any getView, mApiManager is null. Success and failure are both ignored.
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
     * Unfollow counterpart of follow, with the same reliance on getView and the same empty
     * callbacks.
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
