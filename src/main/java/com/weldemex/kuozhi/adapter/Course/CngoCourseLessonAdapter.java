/*
 * Feeds a RecyclerView with a course's lesson list: position 0 is always bound as a header row,
 * and every other position is either a chapter divider or a lesson row. Lesson rows show an icon
 * for the lesson type. Video lessons instead show a download button whose label comes from M3U8
 * download records, held in a sparse array keyed by lesson id. addHeadView has to run before items
 * are added, because it inserts the null placeholder that position 0 stands for, and
 * updateM3U8Models has to run before updateLessonIds. The row at selectedPosition has its title
 * tinted with the action bar colour.
 */
package com.weldemex.kuozhi.adapter.Course;

import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.weldemex.kuozhi.R;
import com.weldemex.kuozhi.adapter.RecyclerViewListBaseAdapter;
import com.weldemex.kuozhi.entity.CourseLessonType;
import com.weldemex.kuozhi.model.LearnStatus;
import com.weldemex.kuozhi.model.LessonItem;
import com.weldemex.kuozhi.model.m3u8.M3U8DbModle;
import com.weldemex.kuozhi.ui.ActionBarBaseActivity;
import com.weldemex.kuozhi.view.ESTextView;
import com.weldemex.kuozhi.view.WeldeMexTextBtn;

import java.util.HashMap;
import java.util.List;

public class CngoCourseLessonAdapter extends RecyclerViewListBaseAdapter<LessonItem, CngoCourseLessonAdapter.BaseViewHolder> {
    SparseArray<M3U8DbModle> mM3U8DbModles;
    private HashMap<Integer, LearnStatus> mUserLearns;
    private View mHeadView;
    /**
     * -99 matches no adapter position, so no row is highlighted until setSelectedPosition is
     * called.
     */
    private int selectedPosition = -99;
    /**
     * Time in milliseconds of the last touch let through by isFirstClick; starting at 0 lets the
     * first touch pass.
     */
    private long lastClickTime = 0;
    private ActionBarBaseActivity mActivity;
    private View.OnClickListener mDownloadListener;

    public CngoCourseLessonAdapter(ActionBarBaseActivity activity, int resource) {
        super(activity, resource);
        mActivity = activity;
    }

    public void updateM3U8Models(SparseArray<M3U8DbModle> m3U8DbModles) {
        this.mM3U8DbModles = m3U8DbModles;
    }

    public void updateLearnStatus(HashMap<Integer, LearnStatus> userLearns) {
        this.mUserLearns = userLearns;
    }

    @Override
    public void addHeadView(View headView) {
        mHeadView = headView;
        // A null entry at index 0 keeps list indexes equal to adapter positions, with the header
        // occupying position 0.
        mList.add(0, null);
    }

    public void updateLessonIds(int lessonId, M3U8DbModle m3U8DbModle) {
        // Throws if updateM3U8Models has not supplied the array; the whole list is rebound so the
        // row's percentage updates.
        mM3U8DbModles.put(lessonId, m3U8DbModle);
        notifyDataSetChanged();
    }

    public void setDownloadListener(View.OnClickListener downloadListener) {
        this.mDownloadListener = downloadListener;
    }

    public void setSelectedPosition(int selectedPosition) {
        this.selectedPosition = selectedPosition;
        notifyDataSetChanged();
    }

    public int getSelectedPosition() {
        return selectedPosition;
    }

    public LessonItem getItemDataAtPosition(int position) {
        // Returns null past the end of the list, and also at position 0 once a header placeholder
        // is there.
        return mList.size() > position ? mList.get(position) : null;
    }

    @Override
    public void addItem(LessonItem item) {
        mList.add(item);
        notifyItemInserted(mList.size() - 1);
    }

    @Override
    public void addItems(List<LessonItem> list) {
        mList.addAll(list);
        notifyDataSetChanged();
    }

    @Override
    public BaseViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View v = LayoutInflater.from(mContext).inflate(mResource, viewGroup, false);

        BaseViewHolder vh = null;
        switch(viewType) {
            case 0:
                vh = new HeadViewHolder(mHeadView);
                break;
            case 1:
                vh = new ViewHolder(v);
                break;
        }
        return vh;
    }

    @Override
    public int getItemViewType(int position) {
        // Position 0 is typed as the header whether or not addHeadView was called.
        return position == 0 ? 0 : 1;
    }

    @Override
    public void onBindViewHolder(BaseViewHolder baseViewHolder, int i) {
        if (getItemViewType(i) == 0) {
            return ;
        }

        super.onBindViewHolder(baseViewHolder, i);

        LessonItem lessonItem = mList.get(i);
        ViewHolder holder = (ViewHolder) baseViewHolder;
        LessonItem.ItemType itemType = LessonItem.ItemType.cover(lessonItem.itemType);
        switch (itemType) {
            case CHAPTER:
                // A recycled lesson row drops what its lesson set on it.
                holder.mLessonType.setVisibility(View.INVISIBLE);
                holder.mDownloadStatusBtn.setVisibility(View.GONE);
                holder.mVideoLength.setText("");
                holder.mContent.setText("");
                holder.itemView.setBackgroundColor(mContext.getResources().getColor(R.color.page_bg));
                break;
            case LESSON:
                setLessonInfo(holder, lessonItem);
                break;
        }

        holder.mTitle.setText(lessonItem.title);

        // The tag carries the adapter position so the shared download listener can tell which
        // row's button was pressed.
        holder.mDownloadStatusBtn.setTag(i);
        holder.mDownloadStatusBtn.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Consuming an ACTION_DOWN that comes within a second of the last accepted touch
                // stops the click from reaching the download listener; other actions fall through.
                return (event.getAction() == MotionEvent.ACTION_DOWN) && isFirstClick();
            }
        });

        // Only video rows tint the type label, since other types draw an icon with transparent
        // text. The else branch resets only the title, because setLessonInfo already resets the
        // label colour for videos.
        if (i == selectedPosition) {
            int selectedColor = mContext.getResources().getColor(R.color.action_bar_bg);
            CourseLessonType type = CourseLessonType.value(lessonItem.type);
            if (type == CourseLessonType.VIDEO) {
                holder.mLessonType.setTextColor(selectedColor);
            }
            holder.mTitle.setTextColor(selectedColor);
        } else {
            holder.mTitle.setTextColor(mContext.getResources().getColor(R.color.text_primary));
        }
    }

    private void setLessonInfo(ViewHolder viewHolder, LessonItem lesson) {
        viewHolder.mTitle.setText(lesson.title);
        CourseLessonType type = CourseLessonType.value(lesson.type);
        // Stays 0 for videos, which show text and a download button instead of an icon.
        int typeDrawable = 0;
        switch (type) {
            case VIDEO:
                viewHolder.mLessonType.setVisibility(View.VISIBLE);
                // A recycled row may come from another type's lesson or another download state.
                viewHolder.mLessonType.setBackgroundResource(0);
                viewHolder.mLessonType.setTextColor(mContext.getResources().getColor(R.color.text_secondary));
                viewHolder.mDownloadStatusBtn.setVisibility(View.VISIBLE);
                viewHolder.mDownloadStatusBtn.setEnabled(true);
                viewHolder.mDownloadStatusBtn.setTextColor(mContext.getResources().getColor(R.color.text_secondary));
                viewHolder.mDownloadStatusBtn.setTextVisibility(View.VISIBLE);
                viewHolder.mDownloadStatusBtn.setText("下载");
                if (mDownloadListener != null) {
                    viewHolder.mDownloadStatusBtn.setOnClickListener(mDownloadListener);
                }
                if (mM3U8DbModles != null) {
                    // A record for this lesson disables the button, which then shows either a
                    // finished state or a percentage.
                    M3U8DbModle m3U8DbModle = mM3U8DbModles.get(lesson.id);
                    if (m3U8DbModle != null) {
                        viewHolder.mDownloadStatusBtn.setEnabled(false);
                        // Finished when there is at least one part and downloadNum has reached
                        // totalNum: the button is tinted and its text hidden.
                        if (m3U8DbModle.totalNum > 0 && m3U8DbModle.totalNum <= m3U8DbModle.downloadNum) {
                            viewHolder.mDownloadStatusBtn.setTextColor(mActivity.getResources().getColor(R.color.action_bar_bg));
                            viewHolder.mDownloadStatusBtn.setTextVisibility(View.GONE);
                        } else {
                            viewHolder.mDownloadStatusBtn.setTextVisibility(View.VISIBLE);
                            // Float division then truncation: 3 of 8 parts gives 37.5 and shows
                            // 37%. With 0 of 0 the division is NaN, which casts to 0.
                            viewHolder.mDownloadStatusBtn.setText((int)((float)m3U8DbModle.downloadNum/m3U8DbModle.totalNum * 100) + "%");
                        }
                    }
                }
                break;
            case TESTPAPER:
                typeDrawable = R.drawable.lesson_item_testpaper;
                break;
            case DOCUMENT:
                typeDrawable = R.drawable.lesson_item_document;
                break;
            case PPT:
                typeDrawable = R.drawable.lesson_item_ppt;
                break;
            case AUDIO:
                typeDrawable = R.drawable.lesson_item_sound;
                break;
            default:
                typeDrawable = R.drawable.lesson_item_image;
                break;
        }

        // Non-video types show their icon as the label's background, with the text made
        // transparent, and hide the download button.
        if (type != CourseLessonType.VIDEO) {
            viewHolder.mLessonType.setVisibility(View.VISIBLE);
            viewHolder.mLessonType.setTextColor(Color.TRANSPARENT);
            viewHolder.mLessonType.setBackgroundResource(typeDrawable);
            viewHolder.mDownloadStatusBtn.setVisibility(View.GONE);
        }

        viewHolder.mVideoLength.setText(lesson.length);

        // A null summary clears the text rather than keeping a recycled row's content.
        if (lesson.summary != null) {
            viewHolder.mContent.setText(Html.fromHtml(lesson.summary));
        } else {
            viewHolder.mContent.setText("");
        }

        // Lesson rows get a different background from chapter rows, which use the page background.
        viewHolder.itemView.setBackgroundColor(mContext.getResources().getColor(R.color.lesson_item_lesson_bg));
    }

    /**
     * 避免重复点击
     */
    protected boolean isFirstClick() {
        // Returns true, meaning the touch is swallowed, when it comes 0 to 1000 ms after the last
        // accepted touch; otherwise it records this time and returns false. For example, after a
        // touch accepted at 5000, a touch at 5600 returns true without updating the time, and one
        // at 6100 is accepted and recorded. A negative gap from a clock change is also accepted.
        long time = System.currentTimeMillis();
        long timeD = time - lastClickTime;
        if ( timeD>= 0 && timeD <= 1000) {
            return true;
        } else {
            lastClickTime = time;
            return false;
        }
    }

    public class BaseViewHolder extends RecyclerView.ViewHolder {
        public BaseViewHolder(View itemView) {
            super(itemView);
        }
    }

    public class HeadViewHolder extends BaseViewHolder {
        public HeadViewHolder(View itemView) {
            super(itemView);
        }
    }

    public class ViewHolder extends BaseViewHolder {
        public TextView mTitle;
        public WeldeMexTextBtn mLessonType;
        public WeldeMexTextBtn mDownloadStatusBtn;
        public TextView mContent;
        public ESTextView mVideoLength;

        public ViewHolder(View view) {
            super(view);

            mTitle = (TextView) view.findViewById(R.id.course_details_lesson_title);
            mLessonType = (WeldeMexTextBtn) view.findViewById(R.id.course_details_lesson_type);
            mDownloadStatusBtn = (WeldeMexTextBtn) view.findViewById(R.id.course_details_download_statu);
            mContent = (TextView) view.findViewById(R.id.course_details_lesson_about);
            mVideoLength = (ESTextView) view.findViewById(R.id.course_details_lesson_video_length);
        }
    }
}
