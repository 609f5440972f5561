/*
 * Inflates popup_dialog_layout into a dialog without a title and wires its buttons in the
 * constructor. The two factories differ only in whether the cancel button stays visible and
 * whether a listener is set. Every way of closing reports through one listener field: button
 * clicks go through onButton, and the back key goes through the cancel listener. The setters
 * change the shown texts and the listener after creation, and getPasswordText reads the password
 * field back.
 */
package com.weldemex.kuozhi.view.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.weldemex.kuozhi.R;

/**
 * A small message dialog with an OK button and, for createMuilt, a cancel button. Either button
 * closes it and tells the listener which was pressed (OK 2, cancel 1); closing it with the back
 * key counts as cancel. It can also ask for a password.
 */
public class PopupDialog extends Dialog {

    public static final int CANCEL = 1;
    public static final int OK = 2;

    private TextView mTitleView;
    private TextView mMessageView;
    private EditText mPasswordEt;
    private Button mOkBtn;
    private PopupClickListener mClickListener;

    /**
     * Both buttons are wired for every dialog; createNormal hides the cancel one afterwards, so
     * its handler can't be clicked there.
     */
    private PopupDialog(Context context, String title, String message) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.popup_dialog_layout);
        mTitleView = (TextView) findViewById(R.id.popup_dialog_title_tv);
        mMessageView = (TextView) findViewById(R.id.popup_dialog_message_tv);
        mPasswordEt = (EditText) findViewById(R.id.popup_dialog_password_et);
        mOkBtn = (Button) findViewById(R.id.popup_dialog_ok_btn);
        mTitleView.setText(title);
        mMessageView.setText(message);

        mOkBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onButton(OK);
            }
        });
        findViewById(R.id.popup_dialog_cancel_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onButton(CANCEL);
            }
        });
        // Fires for the back key but not for dismiss(), so a button press, which dismisses in
        // onButton, is reported once and never also as CANCEL.
        setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (mClickListener != null) {
                    mClickListener.onClick(CANCEL);
                }
            }
        });
    }

    /**
     * A dialog with cancel and OK; the listener hears both.
     */
    public static PopupDialog createMuilt(Context context, String title, String message, PopupClickListener listener) {
        PopupDialog dialog = new PopupDialog(context, title, message);
        // The click handlers read mClickListener when they run, so setting it after construction
        // is enough.
        dialog.mClickListener = listener;
        return dialog;
    }

    /**
     * A dialog that only shows its message, with an OK button that closes it.
     */
    public static PopupDialog createNormal(Context context, String title, String message) {
        PopupDialog dialog = new PopupDialog(context, title, message);
        // No listener is set, so OK only closes the dialog; the divider between the buttons is
        // hidden along with the cancel button.
        dialog.findViewById(R.id.popup_dialog_cancel_btn).setVisibility(View.GONE);
        dialog.findViewById(R.id.popup_dialog_btn_divider).setVisibility(View.GONE);
        return dialog;
    }

    private void onButton(int button) {
        // The password EditText keeps its text after dismiss, so a listener can still call
        // getPasswordText in its callback.
        dismiss();
        if (mClickListener != null) {
            mClickListener.onClick(button);
        }
    }

    /**
     * The window title feature is removed, so the title goes to the layout's TextView instead.
     */
    @Override
    public void setTitle(CharSequence title) {
        mTitleView.setText(title);
    }

    public void setMessage(String message) {
        mMessageView.setText(message);
    }

    public void setOkText(String text) {
        mOkBtn.setText(text);
    }

    /**
     * The listener for the buttons, in place of the one given before.
     */
    public void setOkListener(PopupClickListener listener) {
        mClickListener = listener;
    }

    /**
     * Shows the password field.
     */
    public void setShowPasswordEt() {
        mPasswordEt.setVisibility(View.VISIBLE);
    }

    public String getPasswordText() {
        return mPasswordEt.getText().toString();
    }

    public interface PopupClickListener {
        /**
         * button is OK (2) or CANCEL (1).
         */
        void onClick(int button);
    }
}
