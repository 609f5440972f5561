/*
 * Builds a title-less dialog with one radio button per reason and reports the result to a
 * PopupClickListener. The result comes by OK, by the cancel button, or by the dialog being
 * cancelled. Instances come only from create.
 */
package com.weldemex.kuozhi.view.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.Window;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.weldemex.kuozhi.R;

/**
 * Asks why the user leaves a course or classroom. OK (2) gives the chosen reason and its position;
 * cancel (1), or the back key, gives none.
 */
public class ExitCoursePopupDialog extends Dialog {

    public static final int CANCEL = 1;
    public static final int OK = 2;

    /**
     * A reason's index in this array is its position in the callback.
     */
    private static final String[] REASONS = {"课程内容不适合我", "没有时间学习", "已经学会了", "其他原因"};

    private RadioGroup mReasonGroup;
    private PopupClickListener mClickListener;

    private ExitCoursePopupDialog(Activity activity, PopupClickListener listener) {
        super(activity);
        mClickListener = listener;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.exit_course_popup_dialog_layout);
        mReasonGroup = (RadioGroup) findViewById(R.id.exit_course_popup_dialog_reasons_rg);
        for (int i = 0; i < REASONS.length; i++) {
            RadioButton reason = new RadioButton(activity);
            // Ids run from 1, so a button's id minus 1 is its index in REASONS: id 3 is position
            // 2.
            reason.setId(i + 1);
            reason.setText(REASONS[i]);
            mReasonGroup.addView(reason);
        }
        // The first reason starts checked, and a user cannot uncheck a radio button, so OK always
        // has a reason.
        mReasonGroup.check(1);

        findViewById(R.id.exit_course_popup_dialog_ok_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismissing, unlike cancelling, does not fire the cancel listener, so this click
                // reports only once.
                dismiss();
                int position = mReasonGroup.getCheckedRadioButtonId() - 1;
                mClickListener.onClick(OK, position, REASONS[position]);
            }
        });
        findViewById(R.id.exit_course_popup_dialog_cancel_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                mClickListener.onClick(CANCEL, -1, null);
            }
        });
        setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // Reached by the back key or another cancel, not by the buttons, which dismiss the
                // dialog.
                mClickListener.onClick(CANCEL, -1, null);
            }
        });
    }

    public static ExitCoursePopupDialog create(Activity activity, PopupClickListener listener) {
        return new ExitCoursePopupDialog(activity, listener);
    }

    public interface PopupClickListener {
        /**
         * button is OK (2) or CANCEL (1); position and reason are the chosen reason's.
         */
        void onClick(int button, int position, String reason);
    }
}
