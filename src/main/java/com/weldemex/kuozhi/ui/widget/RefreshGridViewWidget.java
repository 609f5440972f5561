/*
 * Grid form of RefreshListWidget, sharing its page size, loading adapter and empty-view builder. A
 * caller sets a ListBaseAdapter, may show the loading cell and registers an UpdateListener. For
 * each response it calls pushData and then setStart with the page's start and the total. pushData
 * must come first: a pull-down zeroes mStart so pushData replaces the cells, and setStart then
 * moves mStart on, so later pages are appended.
 */
package com.weldemex.kuozhi.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;
import android.widget.ListAdapter;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;
import com.weldemex.kuozhi.adapter.ListBaseAdapter;

import java.util.ArrayList;

/**
 * The grid form of RefreshListWidget: pages of ten, pull down reloads the first page, pull up
 * loads the next one until the total is reached. Its adapter must be a ListBaseAdapter.
 */
public class RefreshGridViewWidget extends PullToRefreshGridView {

    /** Start of the page to load next; 0 while the first page is (re)loading. */
    private int mStart;
    /**
     * Kept while the loading adapter is on screen, so pushData can put it back.
     */
    private ListBaseAdapter mAdapter;
    private boolean mShowsLoadAdapter;

    public RefreshGridViewWidget(Context context) {
        super(context);
    }

    public RefreshGridViewWidget(Context context, AttributeSet attrs) {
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
     * Shows a loading cell until the first pushData.
     */
    public void setLoadAdapter() {
        mShowsLoadAdapter = true;
        super.setAdapter(new RefreshListWidget.LoadAdapter(getContext()));
    }

    /**
     * The lines shown when the grid has no cells.
     */
    public void setEmptyText(String[] texts) {
        setEmptyView(RefreshListWidget.createEmptyView(getContext(), texts));
    }

    public void setUpdateListener(final UpdateListener updateListener) {
        setOnRefreshListener(new OnRefreshListener2<GridView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<GridView> refreshView) {
                // Zeroed before the listener runs, so its request asks for the first page and the
                // next pushData replaces the cells.
                mStart = 0;
                updateListener.refresh(refreshView);
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<GridView> refreshView) {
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
        // E.g. start 20, total 25 gives mStart 30, which is at least 25, so only pull-down stays
        // enabled; start 0, total 25 gives 10 and keeps both directions.
        mStart = start + RefreshListWidget.PAGE_SIZE;
        setMode(mStart >= total ? Mode.PULL_FROM_START : Mode.BOTH);
    }

    /**
     * Shows a loaded page: the first page replaces the cells, a later one is added after them.
     */
    @SuppressWarnings("unchecked")
    public void pushData(ArrayList data) {
        if (mShowsLoadAdapter) {
            // Puts the real adapter back, which also clears mShowsLoadAdapter.
            setAdapter(mAdapter);
        }
        if (mStart == 0) {
            mAdapter.clear();
        }
        mAdapter.addItems(data);
    }

    public interface UpdateListener {
        void update(PullToRefreshBase<GridView> refreshView);

        void refresh(PullToRefreshBase<GridView> refreshView);
    }
}
