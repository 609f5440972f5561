/*
 * Adds nothing to TextView. Each constructor passes its arguments on unchanged, so it behaves as a
 * plain TextView wherever it is used.
 */
package com.weldemex.kuozhi.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * The app's plain TextView, used for small figures such as a lesson's length.
 */
public class ESTextView extends TextView {

    public ESTextView(Context context) {
        super(context);
    }

    public ESTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ESTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
