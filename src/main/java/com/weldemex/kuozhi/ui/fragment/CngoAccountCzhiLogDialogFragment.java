/*
 * A dialog without a title that lists the account's cash log entries from User/getAccountCashLogs,
 * ten a page, in a pull-to-refresh list. It takes the host ActionBarBaseActivity and the app in
 * onAttach, then builds the list and requests start 0 in onCreateView. A pull down repeats start
 * 0, and a pull up asks for the widget's stored start. Because the first load sits in
 * onCreateView, every building of the view fetches the first page again.
 */
package com.weldemex.kuozhi.ui.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.androidquery.callback.AjaxStatus;
import com.weldemex.kuozhi.WeldemexApp;
import com.weldemex.kuozhi.R;
import com.weldemex.kuozhi.adapter.reward.AccountRecordAdapter;
import com.weldemex.kuozhi.core.model.RequestUrl;
import com.weldemex.kuozhi.model.Reward.RewardLog;
import com.weldemex.kuozhi.ui.ActionBarBaseActivity;
import com.weldemex.kuozhi.ui.widget.RefreshListWidget;
import com.weldemex.listener.ResultCallback;
import com.google.gson.reflect.TypeToken;
import com.handmark.pulltorefresh.library.PullToRefreshBase;

/**
 * A dialog with the account's cash (recharge) records, ten a page. RewradManageActivity shows it
 * again on each tap, and each showing loads the first page anew.
 */
public class CngoAccountCzhiLogDialogFragment extends DialogFragment {

    /**
     * Host activity used for the POST and for JSON parsing; the cast in onAttach requires an
     * ActionBarBaseActivity.
     */
    private ActionBarBaseActivity mActivity;
    private WeldemexApp app;
    private RefreshListWidget mRecordListView;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mActivity = (ActionBarBaseActivity) activity;
        app = mActivity.app;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // STYLE_NO_TITLE with theme 0 drops the dialog's title bar and keeps the default dialog
        // theme.
        setStyle(DialogFragment.STYLE_NO_TITLE, 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.cngo_account_czhi_log_dialog_fragment, container, false);
        mRecordListView = (RefreshListWidget) view.findViewById(R.id.cngo_account_czhi_log_list);
        mRecordListView.setMode(PullToRefreshBase.Mode.BOTH);
        mRecordListView.setEmptyText(new String[]{"暂无记录"});
        // The rows use the reward list's item layout.
        mRecordListView.setAdapter(new AccountRecordAdapter(mActivity, R.layout.reward_list_item));
        mRecordListView.setUpdateListener(new RefreshListWidget.UpdateListener() {
            @Override
            public void update(PullToRefreshBase<ListView> refreshView) {
                loadRecords(mRecordListView.getStart());
            }

            @Override
            public void refresh(PullToRefreshBase<ListView> refreshView) {
                loadRecords(0);
            }
        });
        loadRecords(0);
        return view;
    }

    private void loadRecords(final int start) {
        RequestUrl url = app.bindUrl("User/getAccountCashLogs", true);
        url.setParams(new String[]{"start", start + "", "limit", "10"});
        mActivity.ajaxPost(url, new ResultCallback() {
            @Override
            public void callback(String url, String object, AjaxStatus ajaxStatus) {
                super.callback(url, object, ajaxStatus);
                // Ends the pull spinner first, whether or not the reply parses.
                mRecordListView.onRefreshComplete();
                RewardLog rewardLog = mActivity.parseJsonValue(object, new TypeToken<RewardLog>() {
                });
                if (rewardLog != null) {
                    // The records are appended to the widget, and the start and total below drive
                    // its paging.
                    mRecordListView.pushData(rewardLog.records);
                    // total arrives as a string.
                    mRecordListView.setStart(start, Integer.parseInt(rewardLog.total));
                }
            }
        });
    }
}
