/*
 * Subclasses create and fill the holders. The base binding only installs the tap listener, so a
 * subclass that overrides onBindViewHolder must call this version to keep taps working. addItem
 * reports a single insert, while addItems refreshes every row.
 */
package com.weldemex.kuozhi.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * A RecyclerView adapter over a list of items, each shown with the row layout mResource. Binding
 * a row makes a tap on it reach the item click listener.
 */
public abstract class RecyclerViewListBaseAdapter<T, VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {

    protected Context mContext;
    protected int mResource;
    protected List<T> mList;
    protected RecyclerItemClick mItemClick;

    public RecyclerViewListBaseAdapter(Context context, int resource) {
        mContext = context;
        mResource = resource;
        mList = new ArrayList<T>();
    }

    public void addItem(T item) {
        mList.add(item);
        // The new item is always last; for example, a size of 3 after adding gives position 2.
        notifyItemInserted(mList.size() - 1);
    }

    public void addItems(List<T> list) {
        mList.addAll(list);
        // All rows are refreshed, not only the appended range.
        notifyDataSetChanged();
    }

    /**
     * Adapters that show a head row take its view here; this one has none.
     */
    public void addHeadView(View headView) {
    }

    public void setOnItemClick(RecyclerItemClick itemClick) {
        mItemClick = itemClick;
    }

    @Override
    public void onBindViewHolder(final VH holder, int position) {
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read at tap time, so a row that has since moved reports where it
                // is now. NO_POSITION, such as during a pending removal, is ignored.
                int clicked = holder.getAdapterPosition();
                // The listener may be set after the rows were bound, so it is read at tap time.
                if (mItemClick != null && clicked != RecyclerView.NO_POSITION) {
                    // The item is passed as an Object, so the listener casts it to the row type.
                    mItemClick.onItemClick(mList.get(clicked), clicked);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return mList.size();
    }

    public interface RecyclerItemClick {
        void onItemClick(Object obj, int position);
    }
}
