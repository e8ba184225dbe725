/*
 * Caches the layout, username, name, picture and follow button views of one follower row, found by
 * ID once when the holder is created.
 */
package com.cysalix.app.adapter;

import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cysalix.app.R;

class ViewHolderFollower {
    ImageView profilePic;
    TextView username, name;

    ImageButton btnFollow;
    RelativeLayout layout;

    /**
     * Any ID missing from the given layout leaves its field null.
     */
    public ViewHolderFollower(View base){
        layout = (RelativeLayout)base.findViewById(R.id.layout);
        username = (TextView)base.findViewById(R.id.username);
        btnFollow = (ImageButton)base.findViewById((R.id.btn_follow));
        name = (TextView)base.findViewById(R.id.name);
        profilePic = (ImageView)base.findViewById(R.id.profilePic);
        btnFollow = (ImageButton)base.findViewById(R.id.btn_follow);
    }
}
