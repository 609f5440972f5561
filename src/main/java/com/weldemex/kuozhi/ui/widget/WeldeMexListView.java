/*
 * Swaps the adapter the list shows while keeping the one given through setAdapter. setLoadAdapter
 * and an empty pushData put a one-row SingleRowAdapter on screen. A pushData with rows adds them
 * to the kept adapter and puts it back on screen. The kept adapter must be a
 * RecyclerViewListBaseAdapter and must be set before pushData, since pushData casts it to add the
 * rows.
 */
package com.weldemex.kuozhi.ui.widget;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.weldemex.kuozhi.R;
import com.weldemex.kuozhi.adapter.RecyclerViewListBaseAdapter;

import java.util.List;

/**
 * A RecyclerView that shows a loading row while its data is fetched, then the rows of its
 * adapter (a RecyclerViewListBaseAdapter), or a picture and text when there are none.
 */
public class WeldeMexListView extends RecyclerView {

    /**
     * The rows adapter. The loading and empty adapters are set through super and skip this class's
     * setAdapter, so this field keeps pointing at the rows adapter while they are shown.
     */
    private Adapter mAdapter;
    /**
     * Empty by default, so an empty row shows no text until setEmptyString is called. Both values
     * are read at bind time, not when the empty row is created.
     */
    private String[] mEmptyTexts = new String[0];
    private int mEmptyDrawable;

    public WeldeMexListView(Context context) {
        super(context);
    }

    public WeldeMexListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public WeldeMexListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void setAdapter(Adapter adapter) {
        mAdapter = adapter;
        super.setAdapter(adapter);
    }

    /**
     * The lines and the picture shown when pushData brings no rows.
     */
    public void setEmptyString(String[] texts, int drawable) {
        mEmptyTexts = texts;
        mEmptyDrawable = drawable;
    }

    /**
     * Shows a loading row until pushData.
     */
    public void setLoadAdapter() {
        // Calling super leaves mAdapter untouched, so pushData can put it back later.
        super.setAdapter(new SingleRowAdapter(R.layout.refresh_list_widget_load_item));
    }

    /**
     * Adds the rows to the adapter and shows them, or shows the empty row when there are none.
     */
    @SuppressWarnings("unchecked")
    public void pushData(List data) {
        if (data == null || data.isEmpty()) {
            // An empty push replaces whatever was on screen, even rows shown by an earlier push.
            super.setAdapter(new SingleRowAdapter(R.layout.weldemex_list_view_empty_item));
            return;
        }
        ((RecyclerViewListBaseAdapter) mAdapter).addItems(data);
        // Swaps only when another adapter is on screen. When the rows adapter is already shown,
        // the added items appear without a fresh setAdapter.
        if (getAdapter() != mAdapter) {
            super.setAdapter(mAdapter);
        }
    }

    /**
     * An adapter of one row: the loading row, or the empty row with its text and picture.
     */
    private class SingleRowAdapter extends Adapter<ViewHolder> {

        private int mLayout;

        SingleRowAdapter(int layout) {
            mLayout = layout;
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(getContext()).inflate(mLayout, parent, false);
            // ViewHolder is abstract, hence the empty anonymous subclass.
            return new ViewHolder(view) {
            };
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            // Only a layout holding this id gets text and a picture; for any other layout nothing
            // is bound. Texts {"a", "b"} show as the two lines "a\nb".
            TextView textView = (TextView) holder.itemView.findViewById(R.id.weldemex_list_view_empty_tv);
            if (textView != null) {
                textView.setText(TextUtils.join("\n", mEmptyTexts));
                ImageView imageView = (ImageView) holder.itemView.findViewById(R.id.weldemex_list_view_empty_iv);
                // 0 keeps whatever picture the layout itself sets.
                if (mEmptyDrawable != 0) {
                    imageView.setImageResource(mEmptyDrawable);
                }
            }
        }

        @Override
        public int getItemCount() {
            return 1;
        }
    }
}
