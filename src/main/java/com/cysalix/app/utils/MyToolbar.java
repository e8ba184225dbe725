package com.cysalix.app.utils;

import android.content.Context;
import android.support.v7.widget.Toolbar;
import android.util.AttributeSet;
import android.view.MenuItem;

import com.cysalix.app.R;

/**
 * The home screen's toolbar, set as its action bar. The tour waits for its search item.
 */
public class MyToolbar extends Toolbar {

    public MyToolbar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The search item, or null until the home screen's menu is inflated.
     */
    public MenuItem getSearchItem() {
        return getMenu().findItem(R.id.action_search);
    }
}
