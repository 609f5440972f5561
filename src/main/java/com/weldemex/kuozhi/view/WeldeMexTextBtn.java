/*
 * Builds a vertical, centred pair of views in code: an icon view above a label. Defaults are set
 * first, a hidden 20 sp icon and a 12 sp label, and the layout's attributes then override them.
 * The setters change either child afterwards.
 */
package com.weldemex.kuozhi.view;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.weldemex.kuozhi.R;

/**
 * A button made of an icon glyph above a text label. In a layout, android:text is the label,
 * android:textColor colours both, android:textSize sizes the label and etbIcon gives the icon.
 */
public class WeldeMexTextBtn extends LinearLayout {

    private WeldeMexIconView mIconView;
    private TextView mTextView;

    public WeldeMexTextBtn(Context context) {
        this(context, null);
    }

    public WeldeMexTextBtn(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER);

        mIconView = new WeldeMexIconView(context);
        mIconView.setGravity(Gravity.CENTER);
        mIconView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        // Hidden until an icon is given, so a button without one shows only its label.
        mIconView.setVisibility(GONE);
        addView(mIconView, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

        mTextView = new TextView(context);
        mTextView.setGravity(Gravity.CENTER);
        mTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        addView(mTextView, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.WeldeMexTextBtn);
        if (a.hasValue(R.styleable.WeldeMexTextBtn_android_textSize)) {
            // getDimensionPixelSize already converts sp or dp to pixels, so the size is set in px.
            mTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                    a.getDimensionPixelSize(R.styleable.WeldeMexTextBtn_android_textSize, 0));
        }
        ColorStateList color = a.getColorStateList(R.styleable.WeldeMexTextBtn_android_textColor);
        // Without a colour attribute, both views keep TextView's default colour.
        if (color != null) {
            mIconView.setTextColor(color);
            mTextView.setTextColor(color);
        }
        // An absent android:text gives null, which leaves the label empty.
        mTextView.setText(a.getText(R.styleable.WeldeMexTextBtn_android_text));
        CharSequence icon = a.getText(R.styleable.WeldeMexTextBtn_etbIcon);
        if (icon != null) {
            mIconView.setText(icon);
            mIconView.setVisibility(VISIBLE);
        }
        a.recycle();
    }

    /**
     * Shows the icon glyph held by this string resource.
     */
    public void setIcon(int stringRes) {
        // Takes a string resource id, not a drawable, because the icon is text.
        mIconView.setText(stringRes);
        mIconView.setVisibility(VISIBLE);
    }

    public void setText(CharSequence text) {
        mTextView.setText(text);
    }

    /**
     * Colours the icon and the label.
     */
    public void setTextColor(int color) {
        mIconView.setTextColor(color);
        mTextView.setTextColor(color);
    }

    /**
     * Colours the label alone.
     */
    public void setOnlyTextColor(int color) {
        mTextView.setTextColor(color);
    }

    public void setTextVisibility(int visibility) {
        // Changes the label only; the icon keeps its own visibility.
        mTextView.setVisibility(visibility);
    }
}
