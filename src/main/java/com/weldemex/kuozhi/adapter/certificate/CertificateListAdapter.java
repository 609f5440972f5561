/*
 * Shows each certificate as a list row with its title and a picture loaded through Universal Image
 * Loader. Each row's views are looked up once and kept in a holder attached to the row. addItem
 * and addItems append to the inherited list and redraw it at once.
 */
package com.weldemex.kuozhi.adapter.certificate;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.weldemex.kuozhi.R;
import com.weldemex.kuozhi.adapter.ListBaseAdapter;
import com.weldemex.kuozhi.model.Certificateitem;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

public class CertificateListAdapter extends ListBaseAdapter<Certificateitem> {

    /**
     * Built once in the constructor and shared by every row, so a downloaded picture can be served
     * from the disk cache on later binds.
     */
    private DisplayImageOptions mOptions;

    public CertificateListAdapter(Context context, int resource) {
        super(context, resource);
        mOptions = new DisplayImageOptions.Builder()
                .cacheOnDisk(true)
                .build();
    }

    @Override
    public void addItem(Certificateitem certificateitem) {
        mList.add(certificateitem);
        notifyDataSetChanged();
    }

    @Override
    public void addItems(ArrayList<Certificateitem> certificateitems) {
        mList.addAll(certificateitems);
        notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        if (null == convertView) {
            // Inflating with a null parent ignores the root element's layout_* attributes in the
            // row layout.
            convertView = inflater.inflate(mResource, null);
            viewHolder = new ViewHolder();
            viewHolder.mCertificateTitle = (TextView) convertView.findViewById(R.id.certificate_list_item_title);
            viewHolder.mCertificatePic = (ImageView) convertView.findViewById(R.id.certificate_list_item_pic);
            convertView.setTag(viewHolder);
        } else {
            // A recycled row already carries its holder, so the two views are not looked up again.
            viewHolder = (ViewHolder) convertView.getTag();
        }
        Certificateitem certificateitem = mList.get(position);
        viewHolder.mCertificateTitle.setText(certificateitem.title);
        // A null or empty picture URL skips the image loader call and clears the row's picture.
        if (!TextUtils.isEmpty(certificateitem.picture)) {
            // Loading is asynchronous; the same options object is passed on every bind.
            ImageLoader.getInstance().displayImage(certificateitem.picture, viewHolder.mCertificatePic, mOptions);
        } else {
            ImageLoader.getInstance().cancelDisplayTask(viewHolder.mCertificatePic);
            viewHolder.mCertificatePic.setImageDrawable(null);
        }
        return convertView;
    }

    protected class ViewHolder {
        public TextView mCertificateTitle;
        public ImageView mCertificatePic;
    }
}
