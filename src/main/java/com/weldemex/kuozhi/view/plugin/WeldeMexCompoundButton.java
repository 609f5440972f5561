/*
 * Radio group that sets its own background once its children have been inflated, then calls a hook
 * for the buttons' images.
 */
package com.weldemex.kuozhi.view.plugin;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.RadioGroup;

import com.weldemex.kuozhi.R;

public class WeldeMexCompoundButton extends RadioGroup {
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        try {
            // setBackground exists only from Jelly Bean on, so older versions use
            // setBackgroundDrawable. If loading the drawable throws, the group keeps its previous
            // background and inflation still goes on.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                setBackground(getResources().getDrawable(R.drawable.found_compound_btn));
            else
                setBackgroundDrawable(getResources().getDrawable(R.drawable.found_compound_btn));
        } catch (Exception e) {
        }

        changeButtonsImages();

    }

    public WeldeMexCompoundButton(Context context) {
        super(context);
    }

    public WeldeMexCompoundButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private void changeButtonsImages() {
    }
}
