/*
 * Adds nothing to TextView. Its constructors pass their arguments on unchanged, and
 * WeldeMexTextBtn uses it for the glyph above its label.
 */
package com.weldemex.kuozhi.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A TextView that shows an icon glyph (the font_* strings).
 */
public class WeldeMexIconView extends TextView {

    public WeldeMexIconView(Context context) {
        super(context);
    }

    public WeldeMexIconView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public WeldeMexIconView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
