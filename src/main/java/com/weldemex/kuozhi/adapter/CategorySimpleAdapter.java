/*
 * Shows category entries as rows with a title and an icon, keeping each row's looked-up views in a
 * holder stored in the row's tag so recycled rows skip findViewById. Items arrive through
 * addItems, which appends and refreshes; getView treats every item as a CategoryRecomend whatever
 * the type argument is, and loads the icon through the shared Universal Image Loader instance.
 */
package com.weldemex.kuozhi.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.weldemex.kuozhi.R;
import com.weldemex.kuozhi.model.CategoryRecomend;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

public class CategorySimpleAdapter<T> extends ListBaseAdapter<T> {
    private DisplayImageOptions mOptions;

    public CategorySimpleAdapter(Context context, int resource) {
        super(context, resource);
        // Only disk caching is switched on; every other display option keeps the loader's
        // defaults.
        mOptions = new DisplayImageOptions.Builder().cacheOnDisk(true).build();
    }

    @Override
    public void addItems(ArrayList<T> list) {
        mList.addAll(list);
        notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(mResource, null);

            holder  = new ViewHolder();
            holder.category_title = (TextView) convertView.findViewById(R.id.index_category_item_tv);
            holder.category_icon = (ImageView) convertView.findViewById(R.id.index_category_item_iv);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        try {
            CategoryRecomend category = (CategoryRecomend) mList.get(position);
            holder.category_title.setText(category.ItemText);
            ImageLoader.getInstance().displayImage("drawable://" + category.ItemImage, holder.category_icon,  mOptions);
        } catch (Exception e) {

        }
        return convertView;
    }
    protected class ViewHolder {
        public TextView category_title;
        public ImageView category_icon;
    }
}
