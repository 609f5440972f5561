/*
 * Fetches a course's lessons once when the view is built and lists those of lesson type, each row
 * showing its title and, when known, its start time. The response is read twice. It is parsed into
 * LessonsResult for the items and walked as raw JSON by readStartTimes to map lesson ids to
 * display text. The map is filled before the adapter gets its items, so getView can look up every
 * row.
 */
package com.weldemex.kuozhi.ui.fragment.course;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.androidquery.callback.AjaxStatus;
import com.weldemex.kuozhi.R;
import com.weldemex.kuozhi.adapter.ListBaseAdapter;
import com.weldemex.kuozhi.core.model.RequestUrl;
import com.weldemex.kuozhi.model.LessonItem;
import com.weldemex.kuozhi.model.LessonsResult;
import com.weldemex.listener.ResultCallback;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

/**
 * The lessons tab of a live course: the lesson titles, each with its start time when the server
 * gives one ("startTime" of the lesson, in seconds or as text). Arg: "courseId".
 */
public class LiveCourseLessonsFragment extends ViewPagerBaseFragment {

    private ListView mListView;
    private LessonAdapter mAdapter;
    /** Lesson id to start time text, for the lessons that carry a "startTime". */
    private HashMap<Integer, String> mStartTimes;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContainerView(R.layout.live_course_lessons_fragment);
    }

    @Override
    protected void initView(View view) {
        super.initView(view);
        mListView = (ListView) view.findViewById(R.id.live_course_lessons_lv);
        mListView.setEmptyView(view.findViewById(R.id.live_course_lessons_empty_tv));
        mAdapter = new LessonAdapter();
        mListView.setAdapter(mAdapter);
        // courseId falls back to 0 when the argument is absent.
        loadLessons(getArguments().getInt("courseId", 0));
    }

    private void loadLessons(int courseId) {
        RequestUrl url = app.bindUrl("Lesson/getCourseLessons", true);
        url.setParams(new String[]{"courseId", String.valueOf(courseId)});
        mActivity.ajaxPost(url, new ResultCallback() {
            @Override
            public void callback(String url, String object, AjaxStatus ajaxStatus) {
                LessonsResult lessonsResult = mActivity.parseJsonValue(object, new TypeToken<LessonsResult>() {
                });
                // An unparseable response or one without lessons leaves the list as it was; on the
                // first load that is empty, and the empty view shows.
                if (lessonsResult == null || lessonsResult.lessons == null) {
                    return;
                }
                // Built before the adapter is refilled, since getView reads it for every row.
                mStartTimes = readStartTimes(object);
                ArrayList<LessonItem> lessons = new ArrayList<LessonItem>();
                // Chapters only group the lessons; the list shows the lessons themselves.
                for (LessonItem lessonItem : lessonsResult.lessons) {
                    // cover maps the raw itemType to the enum; every item that is not LESSON is
                    // skipped.
                    if (LessonItem.ItemType.cover(lessonItem.itemType) == LessonItem.ItemType.LESSON) {
                        lessons.add(lessonItem);
                    }
                }
                // Clearing first makes a repeat load replace the rows instead of doubling them.
                mAdapter.clear();
                mAdapter.addItems(lessons);
            }
        });
    }

    private HashMap<Integer, String> readStartTimes(String object) {
        HashMap<Integer, String> startTimes = new HashMap<Integer, String>();
        // Walks the same response text as a JSON tree; its "lessons" array is known to be present
        // because LessonsResult.lessons was non-null above.
        JsonArray lessons = app.gson.fromJson(object, JsonObject.class).getAsJsonArray("lessons");
        // Formats in the device's default time zone.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        for (JsonElement element : lessons) {
            JsonObject lesson = element.getAsJsonObject();
            JsonElement startTime = lesson.get("startTime");
            if (startTime == null || startTime.isJsonNull()) {
                continue;
            }
            String value = startTime.getAsString();
            // An empty string and "0" both mean no start time, so no entry is made and that row
            // hides its time.
            if (value.length() == 0 || "0".equals(value)) {
                continue;
            }
            startTimes.put(lesson.get("id").getAsInt(),
                    value.matches("\\d+") ? format.format(new Date(Long.parseLong(value) * 1000)) : value);
        }
        return startTimes;
    }

    private class LessonAdapter extends ListBaseAdapter<LessonItem> {
        LessonAdapter() {
            super(mActivity, R.layout.live_course_lessons_item);
        }

        @Override
        public long getItemId(int position) {
            // The row id is the lesson's id.
            return mList.get(position).id;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = inflater.inflate(mResource, parent, false);
            }
            LessonItem lessonItem = mList.get(position);
            TextView titleView = (TextView) convertView.findViewById(R.id.live_course_lessons_item_title_tv);
            TextView timeView = (TextView) convertView.findViewById(R.id.live_course_lessons_item_time_tv);
            titleView.setText(lessonItem.title);
            // A lesson missing from the map hides the time view, which also clears text left by a
            // recycled row.
            String startTime = mStartTimes.get(lessonItem.id);
            if (startTime != null) {
                timeView.setText("开始时间：" + startTime);
                timeView.setVisibility(View.VISIBLE);
            } else {
                timeView.setVisibility(View.GONE);
            }
            return convertView;
        }
    }
}
