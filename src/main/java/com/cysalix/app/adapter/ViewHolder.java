/*
 * Holds the views of one profile or stats row, looked up by ID once in the constructor so that
 * callers can reuse them without further lookups.
 */
package com.cysalix.app.adapter;

import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cysalix.app.R;

class ViewHolder {
    ImageView profilePic;
    TextView username, name, txt_orbs, txt_followers, txt_following;
    /**
     * The constructor never assigns ffbutton, so it stays null until a caller sets it.
     */
    ImageButton ffbutton;

     ImageButton btnFollow;

    final TextView orbsCount;
    final TextView scoreCount;
    TextView followersCount;
    TextView followingCount;
    RelativeLayout layout;

    final ImageButton btn1;


    /**
     * findViewById returns null for any ID that the inflated layout lacks, so a field is null when
     * its view is absent. The final fields stay fixed at whatever this lookup returns.
     */
    public ViewHolder(View base) {
        btn1 = (ImageButton)base.findViewById(R.id.button1);
        layout = (RelativeLayout)base.findViewById(R.id.layout);
        orbsCount = (TextView)base.findViewById(R.id.txt_orbs_count);
        scoreCount = (TextView)base.findViewById(R.id.txt_score_count);
        followersCount = (TextView)base.findViewById(R.id.txt_followers_count);
        txt_followers = (TextView)base.findViewById(R.id.txt_followers);
        txt_orbs = (TextView)base.findViewById(R.id.txt_orbs);
        txt_following = (TextView)base.findViewById(R.id.txt_following);
        username = (TextView)base.findViewById(R.id.username);
        followingCount = (TextView)base.findViewById(R.id.txt_following_count);
        name = (TextView)base.findViewById(R.id.name);
        profilePic = (ImageView)base.findViewById(R.id.profilePic);
        btnFollow = (ImageButton)base.findViewById(R.id.btn_follow);
    }
}
