/*
 * Caches the views of one user row; SearchUserAdapter stores it in the row's tag and reuses it
 * when the row is recycled.
 */
package com.cysalix.app.adapter;

import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cysalix.app.R;

//view holder for user list items
class ViewHolderUser {
    TextView username, name, follows;
    ImageButton btnFollow;
    RelativeLayout layout;

    ImageView profilePic;

    /**
     * SearchUserAdapter builds this from an inflated following_list_item, and any ID missing from
     * that layout leaves its field null.
     */
    public ViewHolderUser(View base){
        username = (TextView)base.findViewById(R.id.username);
        name = (TextView)base.findViewById(R.id.name);
        layout = (RelativeLayout)base.findViewById((R.id.layout));
        btnFollow = (ImageButton)base.findViewById(R.id.btn_follow);
        follows = (TextView)base.findViewById(R.id.followsu_tv);
        profilePic = (ImageView)base.findViewById(R.id.profilePic);
        btnFollow = (ImageButton)base.findViewById(R.id.btn_follow);
    }
}
