/*
 * Builds a dialog with no title and no frame from load_dialog_layout. create is the only way to
 * get one, and touches outside it are ignored while it shows.
 */
package com.weldemex.kuozhi.view.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Window;

import com.weldemex.kuozhi.R;

/**
 * A spinner shown over the page while a request runs. The back key still closes it.
 */
public class LoadDialog extends Dialog {

    private LoadDialog(Context context) {
        super(context);
        // Has to run before setContentView, since a window feature can't be requested once content
        // is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.load_dialog_layout);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        setCanceledOnTouchOutside(false);
    }

    public static LoadDialog create(Context context) {
        return new LoadDialog(context);
    }
}
