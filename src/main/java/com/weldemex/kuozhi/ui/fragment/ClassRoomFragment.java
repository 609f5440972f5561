/*
 * Fills a pull-to-refresh list with classrooms from Classroom/getClassrooms, in pages of ten. A
 * pull down reloads from start 0, and a pull up asks for the page at the widget's getStart. Each
 * answer is pushed into the widget together with its start and the total count, and the widget
 * keeps the paging state. The first page is requested as soon as the view is built, and taps on
 * rows go to ClassroomListScrollListener.
 */
package com.weldemex.kuozhi.ui.fragment;

import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.androidquery.callback.AjaxStatus;
import com.weldemex.kuozhi.R;
import com.weldemex.kuozhi.adapter.ClassRoomListAdapter;
import com.weldemex.kuozhi.core.model.RequestUrl;
import com.weldemex.kuozhi.model.ClassroomResult;
import com.weldemex.kuozhi.ui.widget.RefreshListWidget;
import com.weldemex.listener.ClassroomListScrollListener;
import com.weldemex.listener.ResultCallback;
import com.google.gson.reflect.TypeToken;
import com.handmark.pulltorefresh.library.PullToRefreshBase;

/**
 * The school's classrooms, ten a page. A row opens the classroom page.
 */
public class ClassRoomFragment extends CngoBaseFragment {

    private RefreshListWidget mClassroomListView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mTitle = "班级";
        setContainerView(R.layout.class_room_fragment);
    }

    @Override
    protected void initView(View view) {
        super.initView(view);
        mClassroomListView = (RefreshListWidget) view.findViewById(R.id.class_room_fragment_list);
        // BOTH enables both pull down, which runs refresh, and pull up, which runs update.
        mClassroomListView.setMode(PullToRefreshBase.Mode.BOTH);
        mClassroomListView.setEmptyText(new String[]{"暂无班级"});
        mClassroomListView.setAdapter(new ClassRoomListAdapter(mContext, R.layout.class_room_fragment_item));
        mClassroomListView.setUpdateListener(new RefreshListWidget.UpdateListener() {
            @Override
            public void update(PullToRefreshBase<ListView> refreshView) {
                // The widget keeps the next offset from its last setStart call.
                loadClassrooms(mClassroomListView.getStart());
            }

            @Override
            public void refresh(PullToRefreshBase<ListView> refreshView) {
                loadClassrooms(0);
            }
        });
        mClassroomListView.setOnItemClickListener(new ClassroomListScrollListener(mActivity));
        loadClassrooms(0);
    }

    private void loadClassrooms(final int start) {
        RequestUrl url = app.bindUrl("Classroom/getClassrooms", false);
        // The offset and the page size go as strings, with a page size of 10.
        url.setParams(new String[]{"start", start + "", "limit", "10"});
        mActivity.ajaxPost(url, new ResultCallback() {
            @Override
            public void callback(String url, String object, AjaxStatus ajaxStatus) {
                super.callback(url, object, ajaxStatus);
                // The pull indicator is ended before parsing, so it also stops when the answer
                // cannot be read.
                mClassroomListView.onRefreshComplete();
                ClassroomResult classroomResult = mActivity.parseJsonValue(object, new TypeToken<ClassroomResult>() {
                });
                // An unreadable answer leaves the list as it was.
                if (classroomResult != null) {
                    mClassroomListView.pushData(classroomResult.data);
                    // The start of this request and the server's total are handed to the widget
                    // for its paging.
                    mClassroomListView.setStart(start, classroomResult.total);
                }
            }
        });
    }
}
