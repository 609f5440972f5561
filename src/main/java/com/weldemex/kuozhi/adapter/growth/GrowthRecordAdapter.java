/*
 * Fills a list with growth-record rows, one per GrowthRecordInfo held in the inherited mList.
 * Callers append pages through addItems, which refreshes the list at once. getView then builds or
 * reuses each row and writes the record's message, target name, creation time and score into it.
 */
package com.weldemex.kuozhi.adapter.growth;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.weldemex.kuozhi.R;
import com.weldemex.kuozhi.adapter.ListBaseAdapter;
import com.weldemex.kuozhi.model.Growth.GrowthRecordInfo;

import java.util.ArrayList;

public class GrowthRecordAdapter extends ListBaseAdapter<GrowthRecordInfo> {
    public GrowthRecordAdapter(Context context, int resource) {
        super(context, resource);
    }

    @Override
    public void addItems(ArrayList<GrowthRecordInfo> datas) {
        // New records go after the existing ones, so repeated calls add pages rather than replace
        // them, and notifyDataSetChanged makes the list redraw with the new rows.
        mList.addAll(datas);
        notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        // Only a freshly inflated row looks up its four text views. The holder is stored as the
        // view's tag, so a recycled row skips findViewById.
        if (null == convertView) {
            convertView = inflater.inflate(mResource, null);

            holder = new ViewHolder();

            holder.mEventNameTV = (TextView)convertView.findViewById(R.id.growth_item_title_tv);
            holder.mTargetNameTv = (TextView)convertView.findViewById(R.id.growth_item_subtitle_tv);
            holder.mDateTV = (TextView)convertView.findViewById(R.id.growth_item_date_tv);
            holder.mGrowthNum = (TextView)convertView.findViewById(R.id.growth_item_num_tv);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder)convertView.getTag();
        }

        GrowthRecordInfo info = mList.get(position);

        holder.mEventNameTV.setText(info.message);
        holder.mTargetNameTv.setText(info.targetName);
        holder.mDateTV.setText(info.createdTime);
        // The score always gets a leading plus sign, so a score of 5 reads "+5".
        holder.mGrowthNum.setText("+" + info.score);

        return convertView;
    }

    protected static class ViewHolder {
        TextView mEventNameTV;
        TextView mTargetNameTv;
        TextView mDateTV;
        TextView mGrowthNum;
    }
}
