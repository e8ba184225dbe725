package com.cysalix.app.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * The recording screens' progress indicator; they keep a field of this type and draw their
 * progress with a ProgressBar.
 */
public class ProgressIndicator extends View {

    public ProgressIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
