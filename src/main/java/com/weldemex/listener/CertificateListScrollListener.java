/*
 * Handles taps on certificate rows by opening a PopupDialog that shows only a message, with the
 * tapped item's title and description. It is shown over the activity given at construction.
 */
package com.weldemex.listener;

import android.view.View;
import android.widget.AdapterView;

import com.weldemex.kuozhi.model.Certificateitem;
import com.weldemex.kuozhi.ui.ActionBarBaseActivity;
import com.weldemex.kuozhi.view.dialog.PopupDialog;

/**
 * Click on a row of the certificate list: shows that certificate's title and description.
 */
public class CertificateListScrollListener implements AdapterView.OnItemClickListener {

    private ActionBarBaseActivity mActivity;

    public CertificateListScrollListener(ActionBarBaseActivity activity) {
        this.mActivity = activity;
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // getItemAtPosition counts the list's header rows (the pull-to-refresh header), so the
        // position needs no correction here; a header row gives no Certificateitem.
        Object item = adapterView.getItemAtPosition(position);
        // Footer rows and any other item that isn't a Certificateitem also return here.
        if (!(item instanceof Certificateitem)) {
            return;
        }
        Certificateitem certificateitem = (Certificateitem) item;
        // createNormal sets no listener, so the dialog's OK button only closes it.
        PopupDialog.createNormal(mActivity, certificateitem.title, certificateitem.description).show();
    }
}
