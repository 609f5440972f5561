/*
 * Lists the courses from Course/getCourses for one category id, ten per page, in a pull-to-refresh
 * list. The category id and title come from the arguments in onCreate and do not change after
 * that. initView builds the list, loads start 0, and wires pull down to start 0 and pull up to the
 * widget's stored start. Tapping a row starts the CngoCoursePaperActivity plugin with that row's
 * course id as the extra courseId.
 */
package com.weldemex.kuozhi.ui.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.androidquery.callback.AjaxStatus;
import com.weldemex.kuozhi.R;
import com.weldemex.kuozhi.adapter.CourseRowAdapter;
import com.weldemex.kuozhi.core.listener.PluginRunCallback;
import com.weldemex.kuozhi.core.model.RequestUrl;
import com.weldemex.kuozhi.model.Course;
import com.weldemex.kuozhi.model.CourseResult;
import com.weldemex.kuozhi.ui.widget.RefreshListWidget;
import com.weldemex.listener.ResultCallback;
import com.google.gson.reflect.TypeToken;
import com.handmark.pulltorefresh.library.PullToRefreshBase;

/**
 * The courses of one category (args categoryid and categoryname; all courses without them),
 * ten a page. A row opens the course page.
 */
public class FoundFragment extends BaseFragment {

    private RefreshListWidget mCourseListView;
    /**
     * Kept as a String because only its toString form is ever sent, as categoryId.
     */
    private String mCategoryId = "0";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mTitle = "课程";
        Bundle bundle = getArguments();
        // The tab bar opens this fragment without arguments; the home page passes the id as a
        // String or an int.
        if (bundle != null && bundle.get("categoryid") != null) {
            // toString makes the int 5 and the String "5" both send "5".
            mCategoryId = bundle.get("categoryid").toString();
            // Keeps 课程 as the title when categoryname is absent or is not a String.
            mTitle = bundle.getString("categoryname", mTitle);
        }
        setContainerView(R.layout.found_fragment);
    }

    @Override
    protected void initView(View view) {
        super.initView(view);
        mCourseListView = (RefreshListWidget) view.findViewById(R.id.found_fragment_list);
        mCourseListView.setMode(PullToRefreshBase.Mode.BOTH);
        mCourseListView.setEmptyText(new String[]{"暂无课程"});
        mCourseListView.setAdapter(new CourseRowAdapter(mContext, R.layout.course_row_adapter_item));
        mCourseListView.setUpdateListener(new RefreshListWidget.UpdateListener() {
            @Override
            public void update(PullToRefreshBase<ListView> refreshView) {
                loadCourses(mCourseListView.getStart());
            }

            @Override
            public void refresh(PullToRefreshBase<ListView> refreshView) {
                loadCourses(0);
            }
        });
        mCourseListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                final Course course = (Course) parent.getItemAtPosition(position);
                // The plugin engine starts the activity by name, and setIntentDate adds the extra
                // before the start.
                app.mEngine.runNormalPlugin("CngoCoursePaperActivity", mActivity, new PluginRunCallback() {
                    @Override
                    public void setIntentDate(Intent startIntent) {
                        startIntent.putExtra("courseId", course.id);
                    }
                });
            }
        });
        loadCourses(0);
    }

    private void loadCourses(final int start) {
        RequestUrl url = app.bindUrl("Course/getCourses", false);
        // categoryId goes with every page, so paging stays within one category.
        url.setParams(new String[]{"categoryId", mCategoryId, "start", start + "", "limit", "10"});
        mActivity.ajaxPost(url, new ResultCallback() {
            @Override
            public void callback(String url, String object, AjaxStatus ajaxStatus) {
                super.callback(url, object, ajaxStatus);
                // The pull indicator stops even when the reply does not parse.
                mCourseListView.onRefreshComplete();
                CourseResult courseResult = mActivity.parseJsonValue(object, new TypeToken<CourseResult>() {
                });
                // An unreadable reply leaves the rows and the paging as they were.
                if (courseResult != null) {
                    mCourseListView.pushData(courseResult.data);
                    mCourseListView.setStart(start, courseResult.total);
                }
            }
        });
    }
}
