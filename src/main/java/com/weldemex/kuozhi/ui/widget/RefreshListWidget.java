/*
 * A pull-to-refresh list that pages through a ListBaseAdapter's rows. A caller sets the adapter,
 * may show a loading row, registers an UpdateListener, and on each response calls pushData and
 * then setStart with that page's start and the server's total. Pull-down zeroes mStart, so the
 * next pushData replaces the rows, while setStart moves mStart ten on and turns pull-up off once
 * it reaches the total. LoadAdapter and createEmptyView are package-visible so
 * RefreshGridViewWidget shares them.
 */
package com.weldemex.kuozhi.ui.widget;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.weldemex.kuozhi.R;
import com.weldemex.kuozhi.adapter.ListBaseAdapter;

import java.util.ArrayList;

/**
 * A pull-to-refresh list that loads its rows ten a page: pull down reloads the first page, pull
 * up loads the next one until the total is reached. Its adapter must be a ListBaseAdapter.
 */
public class RefreshListWidget extends PullToRefreshListView {

    /**
     * Package-visible so RefreshGridViewWidget pages by the same size.
     */
    static final int PAGE_SIZE = 10;

    /** Start of the page to load next; 0 while the first page is (re)loading. */
    private int mStart;
    private ListBaseAdapter mAdapter;
    private boolean mShowsLoadAdapter;

    public RefreshListWidget(Context context) {
        super(context);
    }

    public RefreshListWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        // Any other adapter type throws ClassCastException here.
        mAdapter = (ListBaseAdapter) adapter;
        mShowsLoadAdapter = false;
        super.setAdapter(adapter);
    }

    /**
     * Shows a loading row until the first pushData.
     */
    public void setLoadAdapter() {
        mShowsLoadAdapter = true;
        // Only the list's adapter changes; mAdapter still holds the real one for pushData.
        super.setAdapter(new LoadAdapter(getContext()));
    }

    /**
     * The lines shown when the list has no rows.
     */
    public void setEmptyText(String[] texts) {
        setEmptyView(createEmptyView(getContext(), texts));
    }

    public void setUpdateListener(final UpdateListener updateListener) {
        setOnRefreshListener(new OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                // Zeroed before the listener runs, so its request asks for the first page and the
                // next pushData replaces the rows.
                mStart = 0;
                updateListener.refresh(refreshView);
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                // mStart is left as setStart put it; the listener reads getStart for the next
                // offset.
                updateListener.update(refreshView);
            }
        });
    }

    public int getStart() {
        return mStart;
    }

    /**
     * Records the page just loaded: the next one starts ten further on, and pulling up stops
     * once that reaches the total.
     */
    public void setStart(int start, int total) {
        mStart = start + PAGE_SIZE;
        // E.g. start 0, total 7 gives mStart 10, which is at least 7, so pull-up is turned off;
        // start 10, total 35 gives 20 and keeps both directions.
        setMode(mStart >= total ? Mode.PULL_FROM_START : Mode.BOTH);
    }

    /**
     * Shows a loaded page: the first page replaces the rows, a later one is added below them.
     */
    @SuppressWarnings("unchecked")
    public void pushData(ArrayList data) {
        if (mShowsLoadAdapter) {
            // Puts the real adapter back, which also clears mShowsLoadAdapter.
            setAdapter(mAdapter);
        }
        // pushData has to run before setStart for a reload, since setStart makes mStart nonzero
        // and the page would then be appended.
        if (mStart == 0) {
            mAdapter.clear();
        }
        mAdapter.addItems(data);
    }

    static View createEmptyView(Context context, String[] texts) {
        TextView emptyView = (TextView) LayoutInflater.from(context).inflate(R.layout.refresh_list_widget_empty_layout, null);
        // Each array item gets its own line, so {"a", "b"} shows as "a" above "b".
        emptyView.setText(TextUtils.join("\n", texts));
        return emptyView;
    }

    public interface UpdateListener {
        void update(PullToRefreshBase<ListView> refreshView);

        void refresh(PullToRefreshBase<ListView> refreshView);
    }

    /**
     * One row saying the list is loading.
     */
    static class LoadAdapter extends BaseAdapter {

        private Context mContext;

        LoadAdapter(Context context) {
            mContext = context;
        }

        @Override
        public int getCount() {
            // Always exactly one row, whatever is loading.
            return 1;
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public boolean isEnabled(int position) {
            // The loading row cannot be clicked or selected.
            return false;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                // There is only one kind of row, so a recycled view is returned as it is.
                convertView = LayoutInflater.from(mContext).inflate(R.layout.refresh_list_widget_load_item, parent, false);
            }
            return convertView;
        }
    }
}
