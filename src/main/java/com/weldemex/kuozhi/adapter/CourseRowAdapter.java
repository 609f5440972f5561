/*
 * Each row is inflated from mResource, and its views are cached in a ViewHolder stored as the
 * row's tag, so a recycled row skips findViewById. The holder is then filled from the course at
 * that position in mList. Pictures load through the shared ImageLoader using this adapter's own
 * options.
 */
package com.weldemex.kuozhi.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.weldemex.kuozhi.R;
import com.weldemex.kuozhi.model.Course;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * One row per course: picture, title, price and student count. Used by FoundFragment and
 * SchoolRoomFragment.
 */
public class CourseRowAdapter extends ListBaseAdapter<Course> {
    private DisplayImageOptions mOptions;

    public CourseRowAdapter(Context context, int resource) {
        super(context, resource);
        // These options cache on disk only, unlike the app-wide defaults, which also cache in
        // memory.
        mOptions = new DisplayImageOptions.Builder().cacheOnDisk(true).build();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(mResource, null);

            holder = new ViewHolder();
            holder.mCoursePic = (ImageView) convertView.findViewById(R.id.course_row_pic);
            holder.mCourseTitle = (TextView) convertView.findViewById(R.id.course_row_title);
            holder.mCoursePrice = (TextView) convertView.findViewById(R.id.course_row_price);
            holder.mCourseStudentNum = (TextView) convertView.findViewById(R.id.course_row_studentnum);
            convertView.setTag(holder);
        } else {
            // A recycled row brings its holder along, and every field is reset below, so nothing
            // from the earlier course remains.
            holder = (ViewHolder) convertView.getTag();
        }

        Course course = mList.get(position);
        holder.mCourseTitle.setText(course.title);
        // A price above zero is shown with two decimals, so 12.5 becomes ¥12.50. A price of zero
        // or less shows fixed text instead.
        holder.mCoursePrice.setText(course.price > 0 ? String.format("¥%.2f", course.price) : "免费");
        // %s accepts studentNum whatever its type, without any number formatting.
        holder.mCourseStudentNum.setText(String.format("%s人在学", course.studentNum));
        // An empty picture address clears the recycled row's image.
        ImageLoader.getInstance().displayImage(course.middlePicture, holder.mCoursePic, mOptions);

        return convertView;
    }

    protected class ViewHolder {
        public ImageView mCoursePic;
        public TextView mCourseTitle;
        public TextView mCoursePrice;
        public TextView mCourseStudentNum;
    }
}
