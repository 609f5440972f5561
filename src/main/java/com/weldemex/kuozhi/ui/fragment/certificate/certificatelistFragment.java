/*
 * Shows a paged, pull-to-refresh list of certificates. initView configures the RefreshListWidget
 * with an empty-state text, an adapter and an update listener, then loads the first page. Both
 * pull gestures go through loadCertificate: refresh asks for offset 0, and load-more asks for the
 * widget's own getStart(). Each response stops the refresh animation, pushes the parsed
 * certificates into the widget, and reports the offset and total back to it.
 */
package com.weldemex.kuozhi.ui.fragment.certificate;

import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.androidquery.callback.AjaxStatus;
import com.weldemex.kuozhi.R;
import com.weldemex.kuozhi.adapter.certificate.CertificateListAdapter;
import com.weldemex.kuozhi.core.model.RequestUrl;
import com.weldemex.kuozhi.model.CertificateListResult;
import com.weldemex.kuozhi.ui.fragment.BaseFragment;
import com.weldemex.kuozhi.ui.widget.RefreshListWidget;
import com.weldemex.listener.CertificateListScrollListener;
import com.weldemex.listener.ResultCallback;
import com.google.gson.reflect.TypeToken;

import com.handmark.pulltorefresh.library.PullToRefreshBase;

public class certificatelistFragment extends BaseFragment {
    /**
     * Owns the list, its paging offset and the refresh state; both the listener and the network
     * callback read and write it.
     */
    private RefreshListWidget mcertificateListView;

    @Override
    public String getTitle() {
        return mTitle;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mTitle = "认证列表";
        setContainerView(R.layout.certificate_list_layout);
    }

    @Override
    protected void initView(View view) {
        mcertificateListView = (RefreshListWidget) view.findViewById(R.id.certificate_list_Rw);
        mcertificateListView.setEmptyText(new String[]{"暂无认证"});
        mcertificateListView.setAdapter(new CertificateListAdapter(mContext, R.layout.certificate_list_item));
        mcertificateListView.setUpdateListener(new RefreshListWidget.UpdateListener() {

            @Override
            public void update(PullToRefreshBase<ListView> refreshView) {
                // Load-more continues from the offset the widget computed from the last setStart
                // call.
                loadCertificate(mcertificateListView.getStart());
            }

            @Override
            public void refresh(PullToRefreshBase<ListView> refreshView) {
                // Pull-down reloads from the first page.
                loadCertificate(0);
            }
        });

        mcertificateListView.setLoadAdapter();
        loadCertificate(0);
        mcertificateListView.setOnItemClickListener(new CertificateListScrollListener(mActivity));
    }

    /**
     * Posts one page request of at most ten certificates starting at the given offset, for example
     * start 20 asks for items 20 to 29.
     */
    private void loadCertificate(final int start) {
        RequestUrl url = app.bindUrl("Testpaper/certificateList", true);
        url.setParams(new String[]{"start", start + "", "limit", "10"});
        mActivity.ajaxPost(url, new ResultCallback() {
            @Override
            public void callback(String url, String object, AjaxStatus ajaxStatus) {
                // Called before parsing so the pull indicator stops even when the body does not
                // parse.
                mcertificateListView.onRefreshComplete();
                CertificateListResult certificateListResult = mActivity.gson.fromJson(object, new TypeToken<CertificateListResult>() {
                }.getType());

                // A null parse result leaves the list and its paging state unchanged.
                if (certificateListResult != null) {
                    mcertificateListView.pushData(certificateListResult.certificates);
                    // The requested offset and the server's total are handed back to the widget,
                    // which uses them for the next getStart().
                    mcertificateListView.setStart(start, certificateListResult.total);
                }
            }
        });
    }

}
