/*
 * Abstract RecyclerView adapter that shows nearby users as cards, each mWidth wide and full
 * height, with the user's picture and name. Position decides the view type: the first card gets a
 * left margin equal to mWidth and the last card a right margin of the same size. Tapping a card
 * passes its view to snapViewToCenter, which each subclass must supply.
 */
package com.cysalix.app.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.cysalix.app.R;
import com.cysalix.app.model.pojo.TopUserItem;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

public abstract class NearByViewPagerAdapter extends RecyclerView.Adapter<NearByViewPagerAdapter.Holder> {
    List<TopUserItem.Builder> nearbyUsers = new ArrayList<>();
    /**
     * Used both as the card width and as the edge margin, in pixels as LayoutParams take them.
     */
    private int mWidth;

    public abstract void snapViewToCenter(View view);


    public NearByViewPagerAdapter(List<TopUserItem.Builder> nearbyUsers, int width) {
        this.nearbyUsers = nearbyUsers;
        mWidth = width;
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View row = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.recycler_view_item, viewGroup, false);
        RecyclerView.LayoutParams params = new RecyclerView.LayoutParams(mWidth, RecyclerView.LayoutParams.MATCH_PARENT);
        // Type 0 (the first card) gets the left margin, type 1 (the last card) the right margin,
        // and any other type gets neither.
        if (viewType == 0) {
            params.leftMargin = mWidth;
        } else if (viewType == 1) {
            params.rightMargin = mWidth;
        }
        row.setLayoutParams(params);
        return new Holder(row);
    }

    @Override
    public void onBindViewHolder(Holder holder, int position) {
        TopUserItem.Builder item = nearbyUsers.get(position);
        holder.setNearItem(item);
        Picasso.with(holder.itemView.getContext()).load(item.profilePic).into(holder.mImage);
        // Shows item.name, not item.username, in the view called usernameTv.
        holder.usernameTv.setText(item.name);

    }


    @Override
    public int getItemViewType(int position) {
        // The position 0 check runs first, so a one-item list gets type 0 and only a left margin;
        // five items give types 0, -1, -1, -1, 1.
        if (position == 0) {
            return 0;
        }
        if (position == getItemCount() - 1) {
            return 1;
        }

        return -1;
    }

    @Override
    public int getItemCount() {
        return nearbyUsers.size();
    }

    public class Holder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private ImageView mImage;
        public TextView usernameTv;
        private TopUserItem.Builder nearItem;


        public Holder(View itemView) {
            super(itemView);
            mImage = (ImageView) itemView.findViewById(R.id.profilepic);

            usernameTv = (TextView) itemView.findViewById(R.id.userName_tv);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            snapViewToCenter(view);
        }

        /**
         * Stores the bound item so code holding the holder can read it back through getNearItem.
         */
        public void setNearItem(TopUserItem.Builder nearItem) {
            this.nearItem = nearItem;
        }

        public TopUserItem.Builder getNearItem() {
            return nearItem;
        }

    }


}
