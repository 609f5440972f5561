package com.weldemex.kuozhi.adapter.classroom;

import android.content.Context;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.weldemex.kuozhi.R;
import com.weldemex.kuozhi.entity.CourseLessonType;
import com.weldemex.kuozhi.model.Course;
import com.weldemex.kuozhi.model.LearnStatus;
import com.weldemex.kuozhi.model.LessonItem;
import com.weldemex.kuozhi.model.LessonsResult;
import com.weldemex.kuozhi.model.m3u8.M3U8DbModle;
import com.weldemex.kuozhi.view.CngoAnimatedExpandableListView;
import com.weldemex.kuozhi.view.WeldeMexTextBtn;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.HashMap;

public class ExampleAdapter extends CngoAnimatedExpandableListView.AnimatedExpandableListAdapter {


    private ArrayList<Course> mCourses;
    private HashMap<Integer, LessonsResult> mLessons;
    private LayoutInflater inflater;
    private Context mContext;
    private DisplayImageOptions mOptions;
    /**
     * Download records keyed by lesson id; null until updateM3U8Models is called.
     */
    SparseArray<M3U8DbModle> mM3U8DbModles;
    private View.OnClickListener mDownloadListener;

    public ExampleAdapter(Context context) {
        mContext = context;
        inflater = LayoutInflater.from(context);
        mOptions = new DisplayImageOptions.Builder()
                .cacheOnDisk(true)
                .build();
    }

    /**
     * Stores both references without calling notifyDataSetChanged, so rows already on screen
     * change only on a later refresh.
     */
    public void setData(ArrayList<Course> data, HashMap<Integer, LessonsResult> lessonsResult) {
        mCourses = data;
        mLessons = lessonsResult;
    }

    public void updateLessonIds(int lessonId, M3U8DbModle status) {
        // Before updateM3U8Models has supplied a map, the update is dropped and nothing is
        // redrawn.
        if (null != mM3U8DbModles) {
            mM3U8DbModles.put(lessonId, status);
            notifyDataSetChanged();
        }
    }

    public void updateM3U8Models(SparseArray<M3U8DbModle> modles) {
        // Does not redraw; the new records show on the next bind or refresh.
        mM3U8DbModles = modles;
    }

    /**
     * The listener is attached to the video rows' buttons at bind time. Rows bound before this
     * call pick it up only when they are bound again.
     */
    public void setDownloadListener(View.OnClickListener onClickListener) {
        mDownloadListener = onClickListener;
    }

    @Override
    public LessonItem getChild(int groupPosition, int childPosition) {
        int courseId = mCourses.get(groupPosition).id;
        return mLessons.get(courseId).lessons.get(childPosition);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public View getRealChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        ChildHolder holder;
        LessonItem item = getChild(groupPosition, childPosition);
        if (convertView == null) {
            holder = new ChildHolder();
            convertView = inflater.inflate(R.layout.classroom_course_lessons_item, null);
            holder.mTitle = (TextView) convertView.findViewById(R.id.classroom_lesson_title);
            holder.mLessonNum = (TextView) convertView.findViewById(R.id.classroom_course_lessons_item_num_tv);
            holder.mLessonProgress = (ImageView) convertView.findViewById(R.id.classroom_lesson_progress);
            holder.mLessonProgressBj = (ImageView) convertView.findViewById(R.id.classroom_lesson_progress_bj_iv);
            holder.mStrokeUpRl = (RelativeLayout) convertView.findViewById(R.id.classroom_course_lessons_item_shang_rl);
            holder.mStrokeDownRl = (RelativeLayout) convertView.findViewById(R.id.classroom_course_lessons_item_xia_rl);
            holder.mDownloadStatus = (WeldeMexTextBtn) convertView.findViewById(R.id.course_details_download_statu);
            convertView.setTag(holder);
        } else {
            holder = (ChildHolder) convertView.getTag();
        }
        int courseId = mCourses.get(groupPosition).id;
        item = mLessons.get(courseId).lessons.get(childPosition);
        LearnStatus mLessonsStatus = mLessons.get(courseId).learnStatuses.get(item.id);
        holder.mTitle.setText(item.title);
        holder.mLessonNum.setText((childPosition + 1) + "、");
        ImageLoader.getInstance().displayImage("drawable://" + R.drawable.iconfont_yuan, holder.mLessonProgressBj, mOptions);
        // The first row and single-lesson courses drop the top background. The last row of a
        // longer course drops the bottom one. A recycled row gets both back first.
        holder.mStrokeUpRl.setBackgroundResource(R.drawable.lesson_timeline_line);
        holder.mStrokeDownRl.setBackgroundResource(R.drawable.lesson_timeline_line);
        if (mLessons.get(courseId).lessons.size() - 1 == 0) {
            holder.mStrokeUpRl.setBackgroundDrawable(null);
        } else if (childPosition == 0) {
            holder.mStrokeUpRl.setBackgroundDrawable(null);
        } else if (childPosition == mLessons.get(courseId).lessons.size() - 1) {
            holder.mStrokeDownRl.setBackgroundDrawable(null);
        }
        setLessonProgress(holder.mLessonProgress, mLessonsStatus);
        // The button's tag records the row, for example "1|3" for group 1, child 3, so one shared
        // listener can split it on "|" to find the lesson.
        holder.mDownloadStatus.setTag(groupPosition + "|" + childPosition);
        // Only VIDEO lessons show the download control; every other type hides it.
        CourseLessonType type = CourseLessonType.value(item.type);
        if (type != CourseLessonType.VIDEO) {
            holder.mDownloadStatus.setVisibility(View.GONE);
        } else {
            holder.mDownloadStatus.setVisibility(View.VISIBLE);
            // The click listener is set only when one has been supplied.
            if  (mDownloadListener != null) {
                holder.mDownloadStatus.setOnClickListener(mDownloadListener);
            }
            //初始化下载状态
            // A recycled row first gets back the layout's state of a lesson without a record.
            holder.mDownloadStatus.setEnabled(true);
            holder.mDownloadStatus.setTextColor(mContext.getResources().getColor(R.color.text_secondary));
            holder.mDownloadStatus.setTextVisibility(View.VISIBLE);
            holder.mDownloadStatus.setText("下载");
            if (mM3U8DbModles != null) {
                M3U8DbModle status = mM3U8DbModles.get(item.id);
                if (status != null) {
                    // Any existing record disables the button, so its clicks no longer reach the
                    // listener.
                    holder.mDownloadStatus.setEnabled(false);
                    // A record counts as complete when totalNum is positive and downloadNum has
                    // reached it. The label is then hidden and the text color changes.
                    if (status.totalNum > 0 && status.totalNum <= status.downloadNum) {
                        holder.mDownloadStatus.setTextColor(mContext.getResources().getColor(R.color.action_bar_bg));
                        holder.mDownloadStatus.setTextVisibility(View.GONE);
                    } else {
                        holder.mDownloadStatus.setTextVisibility(View.VISIBLE);
                        // With 3 of 8 parts downloaded: 3 / 8.0 = 0.375, times 100 gives 37.5, and
                        // the int cast truncates this to "37%".
                        holder.mDownloadStatus.setText(((int) ((status.downloadNum / (float) status.totalNum) * 100)) + "%");
                    }
                }
            }
        }
        return convertView;
    }

    private void setLessonProgress(ImageView imageview, LearnStatus mLessonsStatus) {
        ImageLoader loader = ImageLoader.getInstance();
        if (mLessonsStatus == null) {
            loader.displayImage("drawable://" + R.drawable.learn_status_normal, imageview, mOptions);
        } else {
            switch (mLessonsStatus) {
                case finished:
                    loader.displayImage("drawable://" + R.drawable.learn_status_learned, imageview, mOptions);
                    break;
                case learning:
                    loader.displayImage("drawable://" + R.drawable.learn_status_learning, imageview, mOptions);
                    break;
            }
        }
    }

    @Override
    public int getRealChildrenCount(int groupPosition) {
        int courseId = mCourses.get(groupPosition).id;
        // Without a map entry for the course, the count is zero instead of throwing.
        return mLessons.containsKey(courseId) ? mLessons.get(courseId).lessons.size() : 0;
    }

    @Override
    public Course getGroup(int groupPosition) {
        return mCourses.get(groupPosition);
    }


    @Override
    public int getGroupCount() {
        return mCourses.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        GroupHolder holder;
        Course item = getGroup(groupPosition);
        if (convertView == null) {
            holder = new GroupHolder();
            // Inflating with the parent and attachToRoot false keeps the row layout's own layout
            // params without adding the row to the parent.
            convertView = inflater.inflate(R.layout.classroom_courses_list_item, parent, false);
            holder.mCourseTitle = (TextView) convertView.findViewById(R.id.classroom_list_course_title);
            holder.mCourseIndex = (TextView) convertView.findViewById(R.id.classroom_courses_list_course);
            convertView.setTag(holder);
        } else {
            holder = (GroupHolder) convertView.getTag();
        }
        // The label is 1-based: group position 0 shows "课程1：".
        holder.mCourseIndex.setText(String.format("课程%s：", (groupPosition + 1) + ""));
        if (item != null) {
            holder.mCourseTitle.setText(item.title);
        }

        return convertView;
    }

    @Override
    public boolean hasStableIds() {
        // Reports stable ids while both getGroupId and getChildId return positions.
        return true;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    public class GroupHolder {
        public TextView mCourseTitle;
        public TextView mCourseIndex;
    }

    /**
     * Caches the child row's views, including the download button whose tag and state are reset on
     * every bind.
     */
    public class ChildHolder {
        public TextView mTitle;
        public TextView mLessonNum;
        public ImageView mLessonProgress;
        public RelativeLayout mStrokeUpRl;
        public RelativeLayout mStrokeDownRl;
        public ImageView mLessonProgressBj;
        public WeldeMexTextBtn mDownloadStatus;

    }
}
