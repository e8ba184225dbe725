package com.cysalix.app.widget;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Horizontal list that, whenever it comes to rest or its data changes, scrolls the item nearest
 * its centre to the centre and then tells the listeners which items sit in the centre, left and
 * right.
 */
public class RecyclerViewPager extends RecyclerView {

    /**
     * How the last scroll started: TAP when the caller scrolls to a tapped item, SWIPE when the
     * user drags.
     */
    public enum SwipeType {
        TAP, SWIPE
    }

    public interface SnapRecyclerViewListener {
        void onCenterItemSnapped(int holderPosition, ViewHolder holder, SwipeType scrollType);

        void onLeftItemSnapped(int holderPosition, ViewHolder holder);

        void onRightItemSnapped(int holderPosition, ViewHolder holder);
    }

    private final List<SnapRecyclerViewListener> mListeners = new ArrayList<>();
    private SwipeType mScrollType = SwipeType.SWIPE;
    /**
     * Set when the data changes, so the next layout snaps again.
     */
    private boolean mDataChanged;

    private final AdapterDataObserver mObserver = new AdapterDataObserver() {
        @Override
        public void onChanged() {
            mDataChanged = true;
        }
    };

    private final Runnable mSnap = new Runnable() {
        @Override
        public void run() {
            snap();
        }
    };

    public RecyclerViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));
    }

    public void addSnapListener(SnapRecyclerViewListener listener) {
        mListeners.add(listener);
    }

    public void setScrollType(SwipeType scrollType) {
        mScrollType = scrollType;
    }

    @Override
    public void setAdapter(Adapter adapter) {
        if (getAdapter() != null) {
            getAdapter().unregisterAdapterDataObserver(mObserver);
        }
        super.setAdapter(adapter);
        adapter.registerAdapterDataObserver(mObserver);
        mDataChanged = true;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        if (mDataChanged && getScrollState() == SCROLL_STATE_IDLE) {
            mDataChanged = false;
            // After this layout pass, so the listeners may change other views.
            post(mSnap);
        }
    }

    @Override
    public void onScrollStateChanged(int state) {
        if (state == SCROLL_STATE_DRAGGING) {
            mScrollType = SwipeType.SWIPE;
        } else if (state == SCROLL_STATE_IDLE) {
            snap();
        }
    }

    private static int centreOf(View view) {
        return (view.getLeft() + view.getRight()) / 2;
    }

    /**
     * Scrolls the item nearest the centre there; once it is there (or can move no further), reports
     * it and its neighbours.
     */
    private void snap() {
        int centre = getWidth() / 2;
        View nearest = null;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (nearest == null
                    || Math.abs(centreOf(child) - centre) < Math.abs(centreOf(nearest) - centre)) {
                nearest = child;
            }
        }
        if (nearest == null) {
            return;
        }
        int offset = centreOf(nearest) - centre;
        if (offset != 0 && canScrollHorizontally(offset)) {
            smoothScrollBy(offset, 0);
            return;
        }
        int position = getChildAdapterPosition(nearest);
        ViewHolder left = findViewHolderForAdapterPosition(position - 1);
        ViewHolder right = findViewHolderForAdapterPosition(position + 1);
        for (SnapRecyclerViewListener listener : mListeners) {
            listener.onCenterItemSnapped(position, getChildViewHolder(nearest), mScrollType);
            if (left != null) {
                listener.onLeftItemSnapped(position - 1, left);
            }
            if (right != null) {
                listener.onRightItemSnapped(position + 1, right);
            }
        }
    }
}
