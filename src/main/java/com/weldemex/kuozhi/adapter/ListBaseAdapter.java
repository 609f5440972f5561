/*
 * Items are kept in mList, and notifyDataSetChanged is called after every change so the attached
 * list redraws. The count and items come straight from mList, and each item's id is its position.
 */
package com.weldemex.kuozhi.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.BaseAdapter;

import java.util.ArrayList;

/**
 * A list adapter over an ArrayList of items, each shown with the row layout mResource.
 * Subclasses give getView.
 */
public abstract class ListBaseAdapter<T> extends BaseAdapter {

    protected Context mContext;
    protected LayoutInflater inflater;
    protected int mResource;
    protected ArrayList<T> mList;

    public ListBaseAdapter(Context context, int resource) {
        mContext = context;
        inflater = LayoutInflater.from(context);
        mResource = resource;
        mList = new ArrayList<T>();
    }

    public void addItem(T item) {
        mList.add(item);
        notifyDataSetChanged();
    }

    public void addItems(ArrayList<T> list) {
        // Items are appended in order, and a null list throws.
        mList.addAll(list);
        notifyDataSetChanged();
    }

    public void clear() {
        mList.clear();
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mList.size();
    }

    @Override
    public T getItem(int position) {
        return mList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the position, so ids are not stable across clear or insertion.
        return position;
    }
}
