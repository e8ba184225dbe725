/*
 * Caches the views of one row in a following list, including the followsu_tv text, so an adapter
 * can rebind a recycled row without new lookups.
 */
package com.cysalix.app.adapter;

import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cysalix.app.R;

class ViewHolderFollowing {
    ImageView profilePic;
    TextView username, name, follows;

    RelativeLayout layout;

    ImageButton btnFollow;

    /**
     * Fields for IDs that the given layout lacks stay null.
     */
    public ViewHolderFollowing(View base){
        layout = (RelativeLayout)base.findViewById(R.id.layout);
        username = (TextView)base.findViewById(R.id.username);
        btnFollow = (ImageButton)base.findViewById((R.id.btn_follow));
        name = (TextView)base.findViewById(R.id.name);
        follows = (TextView)base.findViewById(R.id.followsu_tv);
        profilePic = (ImageView)base.findViewById(R.id.profilePic);
        btnFollow = (ImageButton)base.findViewById(R.id.btn_follow);
    }

}
