/*
 * Shows courses as expandable groups and each course's lessons as child rows, drawn as a numbered
 * timeline with a learning-status icon. The course list and the lesson map are passed to the
 * constructor and held by reference. Lessons are looked up by course id, so a course with no entry
 * in the map shows no children. Group and child ids are plain positions, and hasStableIds reports
 * false.
 */
package com.weldemex.kuozhi.adapter.classroom;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.weldemex.kuozhi.R;
import com.weldemex.kuozhi.model.Course;
import com.weldemex.kuozhi.model.LearnStatus;
import com.weldemex.kuozhi.model.LessonItem;
import com.weldemex.kuozhi.model.LessonsResult;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

import java.util.ArrayList;
import java.util.HashMap;

public class ClassroomCoursesAdapter extends BaseExpandableListAdapter {

    private ArrayList<Course> mCourses;
    /**
     * Maps a course id to its result, which holds the ordered lesson list and learnStatuses keyed
     * by lesson id.
     */
    private HashMap<Integer, LessonsResult> mLessons;
    private int mResource;
    private Context mContext;
    private LayoutInflater inflater;
    private ExpandableListView mExpandableListView;
    private DisplayImageOptions mOptions;

    public ClassroomCoursesAdapter(Context context, ArrayList<Course> courseItem, int resource, ExpandableListView listView, HashMap<Integer, LessonsResult> lessons) {
        mCourses = courseItem;
        mContext = context;
        mExpandableListView = listView;
        inflater = LayoutInflater.from(context);
        mLessons = lessons;
        mResource = resource;
        mOptions = new DisplayImageOptions.Builder()
                .cacheOnDisk(true)
                .build();

    }

    @Override
    public int getGroupCount() {
        return mCourses.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        int courseId = mCourses.get(groupPosition).id;
        // The containsKey check makes a course whose lessons are not in the map report zero
        // children instead of throwing.
        return mLessons.containsKey(courseId) ? mLessons.get(courseId).lessons.size() : 0;
    }

    @Override
    public Object getGroup(int groupPosition) {
        return mCourses.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        int courseId = mCourses.get(groupPosition).id;
        // The list asks only for children below getChildrenCount, which is zero without a map
        // entry, so the lookup here finds one.
        return mLessons.get(courseId).lessons.get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        Course item = mCourses.get(groupPosition);
        ViewHolder viewHolder;
        if (null == convertView) {
            // The group row layout comes from the caller through the constructor, unlike the fixed
            // child layout.
            convertView = inflater.inflate(mResource, null);
            viewHolder = new ViewHolder();
            viewHolder.mCourseTitle = (TextView) convertView.findViewById(R.id.classroom_list_course_title);
            viewHolder.mCourseIndex = (TextView) convertView.findViewById(R.id.classroom_courses_list_course);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        // The label is 1-based: group position 2 gives "课程3：".
        viewHolder.mCourseIndex.setText(String.format("课程%s：", (groupPosition + 1) + ""));
        // A null course leaves whatever title the recycled row showed before.
        if (item != null) {
            viewHolder.mCourseTitle.setText(item.title);
        }
        return convertView;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        ChildViewHolder vh;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.classroom_course_lessons_item, null);
            vh = new ChildViewHolder();
            vh.mTitle = (TextView) convertView.findViewById(R.id.classroom_lesson_title);
            vh.mLessonNum = (TextView) convertView.findViewById(R.id.classroom_course_lessons_item_num_tv);
            vh.mLessonProgress = (ImageView) convertView.findViewById(R.id.classroom_lesson_progress);
            vh.mStrokeUpRl = (RelativeLayout) convertView.findViewById(R.id.classroom_course_lessons_item_shang_rl);
            vh.mStrokeDownRl = (RelativeLayout) convertView.findViewById(R.id.classroom_course_lessons_item_xia_rl);
            convertView.setTag(vh);
        } else {
            vh = (ChildViewHolder) convertView.getTag();
        }
        int courseId = mCourses.get(groupPosition).id;
        LessonItem item = mLessons.get(courseId).lessons.get(childPosition);
        // A lesson with no entry in learnStatuses yields null, which setLessonProgress draws as
        // the normal icon.
        LearnStatus mLessonsStatus = mLessons.get(courseId).learnStatuses.get(item.id);
        vh.mTitle.setText(item.title);
        // Numbering is 1-based, so child position 0 shows "1、".
        vh.mLessonNum.setText((childPosition + 1) + "、");
        // A single-lesson course and the first row of a longer course both drop the top connector
        // background. Only the last row of a multi-lesson course drops the bottom one. A recycled
        // row gets both back first.
        vh.mStrokeUpRl.setBackgroundResource(R.drawable.lesson_timeline_line);
        vh.mStrokeDownRl.setBackgroundResource(R.drawable.lesson_timeline_line);
        // With 4 lessons, position 0 loses the top line, position 3 loses the bottom line, and
        // positions 1 and 2 keep both. With 1 lesson the first branch runs, so that row keeps only
        // its bottom line.
        if (mLessons.get(courseId).lessons.size() - 1 == 0) {
            vh.mStrokeUpRl.setBackgroundDrawable(null);
        } else if (childPosition == 0) {
            vh.mStrokeUpRl.setBackgroundDrawable(null);
        } else if (childPosition == mLessons.get(courseId).lessons.size() - 1) {
            vh.mStrokeDownRl.setBackgroundDrawable(null);
        }
        setLessonProgress(vh.mLessonProgress, mLessonsStatus);
        return convertView;
    }

    /**
     * A null status maps to the normal icon, finished to the learned icon, and learning to the
     * learning icon.
     */
    private void setLessonProgress(ImageView imageview, LearnStatus mLessonsStatus) {
        if (mLessonsStatus == null) {
            imageview.setImageResource(R.drawable.learn_status_normal);
        } else {

            switch (mLessonsStatus) {
                case finished:
                    imageview.setImageResource(R.drawable.learn_status_learned);
                    break;
                case learning:
                    imageview.setImageResource(R.drawable.learn_status_learning);
                    break;
            }
        }
    }

    // Appends text to the TextView in a different size and color
    private void setFreeTextStyle(TextView textView, String text) {
        // start is the old text length, so both spans cover only the appended part. For example,
        // existing "Intro" plus "Free" styles characters 5 to 9. With SPAN_INCLUSIVE_INCLUSIVE,
        // text later inserted at either edge of that range takes the same style.
        StringBuilder builder = new StringBuilder(textView.getText());
        int start = builder.length();
        Spannable spannable = new SpannableString(builder.append(text));
        spannable.setSpan(new AbsoluteSizeSpan(mContext.getResources()
                .getDimensionPixelSize(R.dimen.course_details_lesson_item_title)), start, builder.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        spannable.setSpan(new ForegroundColorSpan(mContext.getResources().getColor(R.color.lesson_item_free)), start,
                builder.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        textView.setText(spannable);
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Every lesson row is selectable, so child clicks reach the list's click listener.
        return true;
    }


    public class ViewHolder {
        public TextView mCourseTitle;
        public TextView mCourseIndex;
    }

    public class ChildViewHolder {
        public TextView mLessonNum;
        public TextView mTitle;
        public ImageView mLessonProgress;
        public RelativeLayout mStrokeUpRl;
        public RelativeLayout mStrokeDownRl;
    }

}
