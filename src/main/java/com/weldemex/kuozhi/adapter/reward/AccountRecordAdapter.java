/*
 * Fills a list with account-record rows built from the RecordInfo items that addItems appends to
 * the inherited mList. getView reuses rows through a ViewHolder tag and writes each record's name
 * and time. It shows the amount signed and coloured by the record's flow type. It hides the user
 * avatar or loads it through the shared ImageLoader, using the disk-caching options made in the
 * constructor.
 */
package com.weldemex.kuozhi.adapter.reward;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.weldemex.kuozhi.R;
import com.weldemex.kuozhi.adapter.ListBaseAdapter;
import com.weldemex.kuozhi.model.Reward.RecordInfo;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

public class AccountRecordAdapter extends ListBaseAdapter<RecordInfo> {
    private static final String TAG = "AccountRecordAdapter";

    private DisplayImageOptions mOptions = null;
    /**
     * Both colours are read from resources once per adapter, through the mContext field that the
     * superclass constructor sets before these field initialisers run.
     */
    private int Color_red = mContext.getResources().getColor(R.color.red);
    private int Color_green = mContext.getResources().getColor(R.color.green);

    public AccountRecordAdapter(Context context, int resource) {
        super(context, resource);
        // These options are shared by every avatar load, so an image fetched for one row is cached
        // on disk and reused by later rows.
        mOptions = new DisplayImageOptions.Builder()
                    .cacheOnDisk(true)
                    .build();
    }

    @Override
    public void addItems(ArrayList<RecordInfo> datas) {
        // New records are appended rather than replacing the old ones, so each loaded page adds to
        // the earlier pages before the list redraws.
        mList.addAll(datas);
        notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        if (null == convertView) {
            convertView = inflater.inflate(mResource, null);

            holder = new ViewHolder();

            holder.mEventNameTV = (TextView)convertView.findViewById(R.id.reward_item_title_tv);
            holder.mDateTV = (TextView)convertView.findViewById(R.id.reward_item_date_tv);
            holder.mNumTV = (TextView)convertView.findViewById(R.id.reward_item_num_tv);
            holder.mUserIv = (ImageView)convertView.findViewById(R.id.reward_content_user_imag_iv);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder)convertView.getTag();
        }

        RecordInfo info = mList.get(position);

        holder.mEventNameTV.setText(info.name);
        holder.mDateTV.setText(info.createdTime);
        // An "outflow" record shows its amount in red with a minus sign: an amount of "12" reads
        // "-12". An "inflow" record shows it in green as "+12". TextUtils.equals also accepts a
        // null type without throwing.
        if (TextUtils.equals(info.type, "outflow")) {
            holder.mNumTV.setTextColor(Color_red);
            holder.mNumTV.setText("-" + info.amount);
        } else if (TextUtils.equals(info.type, "inflow")){
            holder.mNumTV.setTextColor(Color_green);
            holder.mNumTV.setText("+" + info.amount);
        }

        if (info.userinfo == null) {
            holder.mUserIv.setVisibility(View.GONE);
        } else {
            // a recycled row may have had the avatar hidden
            holder.mUserIv.setVisibility(View.VISIBLE);
            // An empty avatar URL skips the image load and shows the default face.
            if (!TextUtils.equals(info.userinfo.mediumAvatar, "")) {
                ImageLoader.getInstance()
                        .displayImage(info.userinfo.mediumAvatar, holder.mUserIv, mOptions);
            } else {
                // Cancelling any pending load for this view keeps an avatar requested for an
                // earlier row from landing on it after the default face is set.
                ImageLoader.getInstance().cancelDisplayTask(holder.mUserIv);
                holder.mUserIv.setImageResource(R.drawable.myinfo_default_face);
            }
        }

        return convertView;
    }

    protected static class ViewHolder {
        TextView mEventNameTV;
        TextView mDateTV;
        TextView mNumTV;
        ImageView mUserIv;
    }
}
