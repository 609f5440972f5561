/*
 * Lists classrooms as rows showing the title, the head teacher's nickname, the student count, an
 * HTML-rendered introduction and a picture. addItem and addItems append to the inherited list and
 * refresh the whole view. getView reuses recycled rows through a view holder kept in the row tag
 * and loads the picture with the shared Universal Image Loader using disk caching.
 */
package com.weldemex.kuozhi.adapter;

import android.content.Context;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import ch.boye.httpclientandroidlib.util.TextUtils;

import com.weldemex.kuozhi.R;
import com.weldemex.kuozhi.model.Classroom;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

public class ClassRoomListAdapter extends ListBaseAdapter<Classroom> {
    private DisplayImageOptions mOptions;

    public ClassRoomListAdapter(Context context, int resource) {
        super(context, resource);
        mOptions = new DisplayImageOptions.Builder().cacheOnDisk(true).build();
    }

    @Override
    public void addItems(ArrayList<Classroom> list) {
        mList.addAll(list);
        notifyDataSetChanged();
    }

    @Override
    public void addItem(Classroom classroom) {
        mList.add(classroom);
        notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            // Inflating without a parent means the root layout parameters in the resource are not
            // applied against the list.
            convertView = inflater.inflate(mResource, null);

            holder  = new ViewHolder();
            holder.mClassroomTitle = (TextView) convertView.findViewById(R.id.classroom_list_title);
            holder.mCLassroomTeacher = (TextView) convertView.findViewById(R.id.classroom_list_teachername);
            holder.mClassroomStudentNum = (TextView) convertView.findViewById(R.id.classroom_list_studentnum);
            holder.mClassroomPic = (ImageView) convertView.findViewById(R.id.classroom_list_pic);
            holder.mClassroomIntru = (TextView) convertView.findViewById(R.id.classroom_list_introdution);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        Classroom classroom = mList.get(position);

        holder.mClassroomTitle.setText(classroom.title);
        holder.mCLassroomTeacher.setText(classroom.headTeacher.nickname);
        // Appending an empty string turns the count into text, so setText takes the string
        // overload instead of treating an int as a string resource id.
        holder.mClassroomStudentNum.setText(classroom.studentNum + "");
        holder.mClassroomIntru.setText(Html.fromHtml(classroom.about));

        // A null or empty picture address starts no load, so the image view is left as it was.
        if (!TextUtils.isEmpty(classroom.largePicture)) {
            ImageLoader.getInstance().displayImage(classroom.largePicture, holder.mClassroomPic,  mOptions);
        }

        return convertView;
    }
    protected class ViewHolder {
        public TextView mClassroomTitle;
        public TextView mCLassroomTeacher;
        public TextView mClassroomStudentNum;
        public ImageView mClassroomPic;
        public TextView mClassroomIntru;
    }
}
