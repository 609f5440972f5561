/*
 * Shows the logged-in user's learning courses from Course/getLearningCourses in the list of
 * PulltofreshAndSwipBaseFragment, overriding its getAdapter, getRefresh and getLoadMore.
 * loadCourses chooses between a log-in prompt and loading the first page. loadPage fetches ten
 * courses at a time, clears the adapter on start 0, appends the rows and records the next offset
 * in mNextStart. The fragment registers for LOGIN_CHANGED addressed to its own class, so a log-in
 * reruns loadCourses and replaces the prompt with the list.
 */
package com.weldemex.kuozhi.ui.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.androidquery.callback.AjaxStatus;
import com.weldemex.kuozhi.R;
import com.weldemex.kuozhi.adapter.CourseRowAdapter;
import com.weldemex.kuozhi.core.MessageEngine;
import com.weldemex.kuozhi.core.listener.PluginRunCallback;
import com.weldemex.kuozhi.core.model.RequestUrl;
import com.weldemex.kuozhi.model.Course;
import com.weldemex.kuozhi.model.CourseResult;
import com.weldemex.kuozhi.model.MessageType;
import com.weldemex.kuozhi.model.WidgetMessage;
import com.weldemex.kuozhi.ui.common.LoginActivity;
import com.weldemex.listener.ResultCallback;
import com.google.gson.reflect.TypeToken;

/**
 * The logged-in user's courses, ten a page, with pull-down refresh. Without a login it shows a
 * log-in prompt instead; message LOGIN_CHANGED (8) reloads it.
 */
public class SchoolRoomFragment extends PulltofreshAndSwipBaseFragment implements MessageEngine.MessageCallback {

    /**
     * Same number as MineFragment.USER_CHANGED. getMsgTypes pairs it with this class's simple
     * name, and LoginActivity sends it to this class.
     */
    public static final int LOGIN_CHANGED = 8;

    private CourseRowAdapter mAdapter;
    private TextView mEmptyTv;
    private Button mLoginBtn;
    /**
     * Offset for the next pull up: the start of the last loaded page plus 10, and 0 until a page
     * arrives.
     */
    private int mNextStart;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mTitle = "学习";
        // The base layout plus the empty text and the log-in button.
        setContainerView(R.layout.school_room_fragment);
    }

    @Override
    protected void initView(View view) {
        super.initView(view);
        mEmptyTv = (TextView) view.findViewById(R.id.school_room_fragment_empty_tv);
        mLoginBtn = (Button) view.findViewById(R.id.school_room_fragment_login_btn);
        mLoginBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LoginActivity.startForResult(mActivity);
            }
        });
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Object item = parent.getItemAtPosition(position);
                // The list's own header and footer rows carry no course.
                if (!(item instanceof Course)) {
                    return;
                }
                final Course course = (Course) item;
                app.mEngine.runNormalPlugin("CngoCoursePaperActivity", mActivity, new PluginRunCallback() {
                    @Override
                    public void setIntentDate(Intent startIntent) {
                        startIntent.putExtra("courseId", course.id);
                    }
                });
            }
        });
        loadCourses();
    }

    @Override
    public BaseAdapter getAdapter() {
        // loadCourses uses mAdapter, so this must have run before initView's first load.
        mAdapter = new CourseRowAdapter(mContext, R.layout.course_row_adapter_item);
        return mAdapter;
    }

    /**
     * Shows the log-in prompt without a user, else reloads the first page.
     */
    private void loadCourses() {
        // Clearing first means the logged-out state shows no rows left over from an earlier user.
        mAdapter.clear();
        if (app.loginUser == null) {
            mLoadView.setVisibility(View.INVISIBLE);
            mListView.setVisibility(View.GONE);
            mEmptyTv.setText("登录后查看在学课程");
            mEmptyTv.setVisibility(View.VISIBLE);
            mLoginBtn.setVisibility(View.VISIBLE);
            return;
        }
        mLoginBtn.setVisibility(View.GONE);
        mEmptyTv.setVisibility(View.GONE);
        mListView.setVisibility(View.VISIBLE);
        mLoadView.setVisibility(View.VISIBLE);
        // Goes through the pull-down path so that the pull flags are reset as well.
        getRefresh();
    }

    @Override
    public void getRefresh() {
        // An empty answer turned the pulls off; a new first page turns them on again.
        mListView.setPullRefreshEnable(true);
        mListView.setPullLoadEnable(true);
        loadPage(0);
    }

    @Override
    public void getLoadMore() {
        // Uses the offset stored by the last page that parsed; after the pages at 0 and 10 it asks
        // for 20.
        loadPage(mNextStart);
    }

    private void loadPage(final int start) {
        RequestUrl url = app.bindUrl("Course/getLearningCourses", true);
        url.setParams(new String[]{"start", start + "", "limit", "10"});
        mActivity.ajaxPost(url, new ResultCallback() {
            @Override
            public void callback(String url, String object, AjaxStatus ajaxStatus) {
                super.callback(url, object, ajaxStatus);
                // The load view is hidden on any answer, before parsing.
                mLoadView.setVisibility(View.INVISIBLE);
                CourseResult courseResult = mActivity.parseJsonValue(object, new TypeToken<CourseResult>() {
                });
                // An unreadable reply changes nothing, and mNextStart keeps its value, so the next
                // pull up asks for the same page again.
                if (courseResult == null) {
                    return;
                }
                // Only the first page replaces the rows, so a refresh after scrolling does not
                // duplicate them.
                if (start == 0) {
                    mAdapter.clear();
                }
                mAdapter.addItems(courseResult.data);
                // The offset steps by the page size, not by the number of rows received.
                mNextStart = start + 10;
                // Passes this start and the server's total to the base class's pull settings.
                setLoadRefreshEnable(start, courseResult.total);
                if (courseResult.total == 0) {
                    mEmptyTv.setText("暂无在学课程");
                    mEmptyTv.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    @Override
    public void invoke(WidgetMessage message) {
        // Runs the full check again, clearing the rows first, whatever the message carries.
        loadCourses();
    }

    @Override
    public MessageType[] getMsgTypes() {
        return new MessageType[]{new MessageType(LOGIN_CHANGED, getClass().getSimpleName())};
    }
}
