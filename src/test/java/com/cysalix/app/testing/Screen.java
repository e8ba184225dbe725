/*
 * Builds a plain text dump of an activity's screen by walking its view tree depth first from the
 * decor view. Each shown TextView gives one line. Child order gives the top-to-bottom order, and
 * texts only starts the walk that add recurses through.
 */
package com.cysalix.app.testing;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/** What a user reads on a screen: the visible texts (an empty field's hint in brackets), top to bottom. */
public final class Screen {

    private Screen() {
    }

    public static String texts(Activity activity) {
        StringBuilder out = new StringBuilder();
        add(activity.getWindow().getDecorView(), out);
        return out.toString();
    }

    private static void add(View view, StringBuilder out) {
        // isShown is false if this view or any ancestor is hidden, so returning here skips the
        // whole subtree.
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            // EditText and Button extend TextView, so they are listed too. An empty view with no
            // hint adds nothing.
            if (text.length() > 0) {
                out.append(text.getText()).append('\n');
            } else if (text.getHint() != null) {
                out.append('[').append(text.getHint()).append("]\n");
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                add(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
