/*
 * Shows a classroom's courses as an expandable list, with each course as a group and its lessons
 * as children. initView sets up the list, reads the classroom id from the arguments and calls
 * loadCourses. loadCourses chains two posts: the first fetches the courses, and the second fetches
 * their lessons. The second callback indexes the lessons by course, records where the first video
 * lesson sits, builds the adapter and merges local download records into it. Lesson clicks, the
 * download button and the AUTOLOADLESSON message lead to showLesson or the download helper; clicks
 * and downloads are refused for non-members. A download-status receiver is registered in onResume,
 * refreshes one lesson's record in the adapter, and is unregistered in onDestroy.
 */
package com.weldemex.kuozhi.ui.fragment.classroom;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;
import android.view.View;
import android.widget.ExpandableListView;

import com.androidquery.callback.AjaxStatus;
import com.weldemex.kuozhi.R;
import com.weldemex.kuozhi.adapter.classroom.ExampleAdapter;
import com.weldemex.kuozhi.broadcast.DownLoadStatusReceiver;
import com.weldemex.kuozhi.broadcast.callback.StatusCallback;
import com.weldemex.kuozhi.core.listener.PluginRunCallback;
import com.weldemex.kuozhi.core.model.RequestUrl;
import com.weldemex.kuozhi.entity.CourseLessonType;
import com.weldemex.kuozhi.model.Course;
import com.weldemex.kuozhi.model.CourseResult;
import com.weldemex.kuozhi.model.LessonItem;
import com.weldemex.kuozhi.model.LessonsResult;
import com.weldemex.kuozhi.model.MessageType;
import com.weldemex.kuozhi.model.WidgetMessage;
import com.weldemex.kuozhi.model.m3u8.M3U8DbModle;
import com.weldemex.kuozhi.ui.classroom.ClassroomActivity;
import com.weldemex.kuozhi.ui.common.LoginActivity;
import com.weldemex.kuozhi.ui.course.CngoCoursePaperActivity;
import com.weldemex.kuozhi.ui.fragment.course.ViewPagerBaseFragment;
import com.weldemex.kuozhi.ui.widget.WeldeMexListView;
import com.weldemex.kuozhi.util.AppUtil;
import com.weldemex.kuozhi.util.M3U8Uitl;
import com.weldemex.kuozhi.view.CngoAnimatedExpandableListView;
import com.weldemex.listener.ResultCallback;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.HashMap;

public class ClassroomCourseFragment extends ViewPagerBaseFragment {

    private CngoAnimatedExpandableListView mListView;
    /**
     * Stays 0 when the fragment has no arguments.
     */
    private int mClassroomId;
    // 课程下载状态的广播接受者
    protected DownLoadStatusReceiver mDownLoadStatusReceiver;
    /**
     * Null until the lesson request returns, so the receiver callback and the auto-open message
     * both check it first.
     */
    private ExampleAdapter classroomCoursesAdapter;
    private ClassroomActivity mClassroomActivity;
    /**
     * Accumulated local download records from every course. The first batch is adopted as the map
     * itself and later batches are put into it, so a repeated key keeps the later value.
     */
    private SparseArray<M3U8DbModle> mM3U8DbModles;

    /**
     * Group and child position of the first video lesson; -99 means none was found, which is why
     * AUTOLOADLESSON requires both to be above -1.
     */
    private int firstVideoItemPosition = -99;
    private int firstVideoGroupPosition = -99;
    /**
     * Becomes 1 once the first video lesson is found, which stops the scan over the remaining
     * lessons.
     */
    private int firstflag = 0;

    // 自动打开第一个视频课时的消息类型
    public static final int AUTOLOADLESSON = 64;

    private StatusCallback mStatusCallback = new StatusCallback() {

        @Override
        public void invoke(Intent intent) {
            // A missing extra reads as 0 and is ignored.
            int lessonId = intent.getIntExtra("lessonId", 0);
            // Ignored until the lessons have loaded, and while no user is logged in.
            if (lessonId != 0 && classroomCoursesAdapter != null && app.loginUser != null) {
                // Re-reads only this lesson's stored record for the current user and domain, and
                // hands it to the adapter so that a single row updates.
                M3U8DbModle mm3u8DbModle = M3U8Uitl.queryM3U8Modle(mContext, app.loginUser.id,
                        lessonId, app.domain, 2);
                classroomCoursesAdapter.updateLessonIds(lessonId, mm3u8DbModle);
            }

        }
    };

    @Override
    public String getTitle() {
        return null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContainerView(R.layout.classroom_courses_layout);
    }


    // 注册消息
    @Override
    public MessageType[] getMsgTypes() {
        // The message type is tagged with this class's simple name as its source.
        String source = getClass().getSimpleName();
        MessageType[] messageTypes = {
                new MessageType(AUTOLOADLESSON, source),
        };
        return messageTypes;
    }

    // 消息分发
    @Override
    public void invoke(WidgetMessage message) {
        switch (message.type.code) {
            case AUTOLOADLESSON:
                // Selects the first video lesson and opens it without a membership check. An
                // exception from the adapter lookup or from showLesson falls back to the same "no
                // video lesson" toast as the else branch.
                if (firstVideoGroupPosition > -1 && firstVideoItemPosition > -1 && classroomCoursesAdapter != null) {
                    mListView.setSelectedChild(firstVideoGroupPosition, firstVideoItemPosition, true);
                    try {
                        LessonItem onelessonitem = classroomCoursesAdapter.getChild(firstVideoGroupPosition, firstVideoItemPosition);
                        showLesson(onelessonitem);
                    } catch (Exception e) {
                        mActivity.longToast("暂无视频课时");
                    }
                } else {
                    mActivity.longToast("暂无视频课时");
                }
                break;
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Assumes the host is a ClassroomActivity; any other host makes this cast throw.
        mClassroomActivity = (ClassroomActivity) activity;
    }

    @Override
    protected void initView(View view) {
        super.initView(view);
        mListView = (CngoAnimatedExpandableListView) view.findViewById(R.id.classroom_courses_elv);
        mListView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        mListView.setGroupIndicator(null); // 不显示打开或者关闭的图标
        mListView.setVerticalScrollBarEnabled(false);   // 滚动条
        mListView.setSelector(R.drawable.normal_list_select);
        mListView.setDivider(new ColorDrawable(mContext.getResources().getColor(R.color.white)));
        mListView.setDividerHeight(9);
        mListView.setChildDivider(mContext.getResources().getDrawable(R.drawable.classroom_course_lessons_divider));
        mListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                try {
                    // A row whose tag is not a GroupHolder is skipped silently, and the toggle
                    // below still runs.
                    ExampleAdapter.GroupHolder mGroupholder = (ExampleAdapter.GroupHolder) v.getTag();
                    mGroupholder.mCourseTitle.setSelected(true);
                } catch (Exception e) {
                }
                if (mListView.isGroupExpanded(groupPosition)) { // 如果大组是展开的, 就折叠回去
                    mListView.collapseGroupWithAnimation(groupPosition);
                } else { // 展开大组
                    mListView.expandGroupWithAnimation(groupPosition);
                }
                // Returning true stops the list's default expand or collapse, so only the animated
                // toggle above runs.
                return true;
            }
        });
        mListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                // Non-members get a toast and no lesson opens.
                if (!mClassroomActivity.getIsMember()) {
                    mActivity.longToast("请加入班级");
                } else {
                    showLesson(classroomCoursesAdapter.getChild(groupPosition, childPosition));
                }
                return true;
            }
        });
        Bundle bundle = getArguments();
        if (bundle != null) {
            mClassroomId = bundle.getInt("classroomId", 0);
        }

        // Called after the listeners are attached, so clicks on rows that arrive later are already
        // handled.
        loadCourses();
    }

    @Override
    public void onResume() {
        super.onResume();

        // The null check keeps repeated resumes from registering a second receiver. The receiver
        // stays registered through pauses until onDestroy.
        if (mDownLoadStatusReceiver == null) {
            mDownLoadStatusReceiver = new DownLoadStatusReceiver(mStatusCallback);
            Log.d(null, "regist DownLoadStatusReceiver");

            // 下载状态变更
            mActivity.registerReceiver(mDownLoadStatusReceiver, new IntentFilter(
                    "android.intent.action.DOWNLOAD_STATUS"));
        }

    }

    /**
     * Queries local download records for each course's lesson list, merges them, and pushes the
     * merged map to the adapter. It is called only after the adapter is created.
     */
    private void updateM3U8Modles(ArrayList<LessonsResult> courseLessonsList) {
        if (courseLessonsList == null) {
            return;
        } else {
            for (int i = 0; i < courseLessonsList.size(); i++) {
                SparseArray<M3U8DbModle> newM3U8DbModle = getLocalM3U8Models(courseLessonsList.get(i).lessons);
                addM3U8DbModlesArray(newM3U8DbModle);
            }
            classroomCoursesAdapter.updateM3U8Models(mM3U8DbModles);
        }

    }

    /**
     * The first call keeps the passed array as the shared map, and later calls copy their entries
     * into it.
     */
    private void addM3U8DbModlesArray(SparseArray<M3U8DbModle> newM3U8DbModle) {
        if (mM3U8DbModles == null) {
            mM3U8DbModles = newM3U8DbModle;
        } else {
            for (int i = 0; i < newM3U8DbModle.size(); i++) {
                mM3U8DbModles.put(newM3U8DbModle.keyAt(i), newM3U8DbModle.valueAt(i));
            }
        }
    }

    /**
     * Collects the ids of the given lessons and looks up their stored records. A logged-out user
     * is queried as user id 0.
     */
    private SparseArray<M3U8DbModle> getLocalM3U8Models(ArrayList<LessonItem> lessons) {
        int len = lessons.size();
        int[] lessonIds = new int[len];

        for (int i = 0; i < len; i++) {
            lessonIds[i] = lessons.get(i).id;
        }
        int userId;
        if (app.loginUser != null) {
            userId = app.loginUser.id;
        } else {
            userId = 0;
        }

        return M3U8Uitl.getM3U8ModleList(mContext, lessonIds, userId, app.domain, 2);
    }

    /**
     * The courses request must finish before the lessons request, because the lessons are
     * requested by the returned course ids.
     */
    private void loadCourses() {
        RequestUrl url = app.bindUrl("Classroom/getCourseAndTest", false);
        url.setParams(new String[]{"id", String.valueOf(mClassroomId)});

        mActivity.ajaxPost(url, new ResultCallback() {
            @Override
            public void callback(String url, String object, AjaxStatus ajaxStatus) {
                CourseResult courseResult = mActivity.parseJsonValue(object, new TypeToken<CourseResult>() {
                });

                if (courseResult != null) {
                    final ArrayList<Course> courses = courseResult.data;

                    // Builds a pipe-joined id list. For example, courses 3 and 7 give "3|7|", and
                    // the substring drops the trailing pipe to send "3|7". No courses sends an
                    // empty string.
                    String courseids = "";
                    for (int i = 0; i < courses.size(); i++) {
                        courseids = courseids + courses.get(i).id + "|";
                    }
                    RequestUrl lessonsUrl = app.bindUrl("Lesson/getLessonsByCourseIDs", true);
                    // 去掉末尾的分隔符
                    lessonsUrl.setParams(new String[]{"courseids", courseids.isEmpty() ? "" : courseids.trim().substring(0, courseids.length() - 1)});

                    mActivity.ajaxPost(lessonsUrl, new ResultCallback() {
                        @Override
                        public void callback(String url, String object, AjaxStatus ajaxStatus) {
                            ArrayList<LessonsResult> lessonsResults = mActivity.parseJsonValue(object, new TypeToken<ArrayList<LessonsResult>>() {
                            });
                            // An unparsable lessons response becomes an empty list, so the adapter
                            // is still built and shows the courses without lessons.
                            if (lessonsResults == null) {
                                lessonsResults = new ArrayList<LessonsResult>();
                            }
                            HashMap<Integer, LessonsResult> lessonsResultHashMap = new HashMap<Integer, LessonsResult>();
                            firstflag = 0;
                            for (int i = 0; i < lessonsResults.size(); i++) {
                                // Empty lesson lists are skipped. Each list is keyed by the course
                                // id of its first lesson, and the adapter uses that key to attach
                                // it to its course group.
                                if (lessonsResults.get(i).lessons.size() > 0) {
                                    lessonsResultHashMap.put(lessonsResults.get(i).lessons.get(0).courseId, lessonsResults.get(i));
                                    for (int j = 0; j < lessonsResults.get(i).lessons.size(); j++) {
                                        // Scans lessons in response order until the first video.
                                        // Its group position is the index of its course in
                                        // courses, and its child position is its index in its own
                                        // lesson list. For example, courses [A, B] with B's
                                        // lessons [text, video] give group 1 and child 1.
                                        if (firstflag <= 0) {
                                            LessonItem onelessonitem = lessonsResults.get(i).lessons.get(j);
                                            CourseLessonType type = CourseLessonType.value(onelessonitem.type);
                                            if (type == CourseLessonType.VIDEO) {
                                                firstflag = 1;
                                                for (int h = 0; h < courses.size(); h++) {
                                                    if (courses.get(h).id == onelessonitem.courseId) {
                                                        firstVideoGroupPosition = h;
                                                        break;
                                                    }
                                                }
                                                firstVideoItemPosition = j;
                                            }
                                        } else {
                                            break;
                                        }
                                    }
                                }

                            }
                            classroomCoursesAdapter = new ExampleAdapter(mContext);
                            classroomCoursesAdapter.setData(courses, lessonsResultHashMap);
                            // The download button's tag holds "group|child", for example "2|5".
                            // Tags with any other shape, numbers that do not parse, and positions
                            // the adapter cannot resolve are ignored without feedback.
                            classroomCoursesAdapter.setDownloadListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    if (!mClassroomActivity.getIsMember()) {
                                        mActivity.longToast("请加入班级");
                                    } else {
                                        String course_lessonid = v.getTag().toString();
                                        if (!TextUtils.equals(course_lessonid, "")) {
                                            String[] ids = course_lessonid.split("\\|");
                                            if (ids.length == 2) {
                                                try {
                                                    int groupposition = Integer.parseInt(ids[0]);
                                                    int childposition = Integer.parseInt(ids[1]);
                                                    LessonItem lessonItem = classroomCoursesAdapter.getChild(groupposition, childposition);
                                                    Course course = classroomCoursesAdapter.getGroup(groupposition);
                                                    CngoCoursePaperActivity.DownloadLessonVideo(mActivity, lessonItem, course);
                                                } catch (Exception e) {
                                                }
                                            }
                                        }
                                    }
                                }
                            });
                            mListView.setAdapter(classroomCoursesAdapter);
                            // Runs after setAdapter so that updateM3U8Modles finds a non-null
                            // adapter.
                            updateM3U8Modles(lessonsResults);
                        }
                    });

                }
            }
        });
    }

    /**
     * Chapter and unit rows are headings and do nothing when opened. The other checks run in
     * order: an unsupported type, an unsupported media source, an unpublished lesson, and then a
     * non-free lesson with no login, which also opens the login screen.
     */
    private void showLesson(final LessonItem lesson) {
        CourseLessonType type = CourseLessonType.value(lesson.type);
        if (type == CourseLessonType.CHAPTER || type == CourseLessonType.UNIT) {
            return;
        }
        if (type == CourseLessonType.EMPTY) {
            mActivity.longToast("客户端暂不支持此课时类型！");
        } else if ("NeteaseOpenCourse".equals(lesson.mediaSource)) {
            mActivity.longToast("客户端暂不支持网易云视频");
        } else if (!"published".equals(lesson.status)) {
            mActivity.longToast("课时尚未发布！请稍后浏览！");
        } else if ((lesson.free != 1) && mActivity.app.loginUser == null) {
            mActivity.longToast("请登录后学习！");
            LoginActivity.start(mActivity);
        } else {
            if (type == CourseLessonType.VIDEO) {
                // With offlineType 0 and no Wi-Fi, video lessons are blocked behind a dialog,
                // while other lesson types continue.
                if (app.config.offlineType == 0 && !app.getNetIsWiFi()) {
                    AppUtil.showAlertDialog(mActivity, "当前设置视频课时观看、下载为wifi模式!\n模式可以在设置里修改。");
                    return;
                }
            }
            if (type == CourseLessonType.VIDEO) {
                // Video lessons play inside the hosting classroom activity, and the other lesson
                // types open LessonActivity with the lesson's ids, type, title and the membership
                // flag.
                mClassroomActivity.loadLesson(lesson.id, lesson.type, lesson.courseId);
                mClassroomActivity.setCourseVideoBtnIvHide();
            } else {
                mActivity.getCoreEngine().runNormalPlugin("LessonActivity", mActivity, new PluginRunCallback() {

                    @Override
                    public void setIntentDate(Intent startIntent) {
                        startIntent.putExtra("courseId", lesson.courseId);
                        startIntent.putExtra("is_learn", mClassroomActivity.getIsMember());
                        startIntent.putExtra("lessonId", lesson.id);
                        startIntent.putExtra("type", lesson.type);
                        startIntent.putExtra("title", lesson.title);
                        startIntent.putExtra("from_cache", false);
                    }
                });
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onResume.
        mActivity.unregisterReceiver(mDownLoadStatusReceiver);
    }

    @Override
    public WeldeMexListView getListView() {
        // The lessons are shown in mListView, an expandable list, so there is no WeldeMexListView
        // to return.
        return null;
    }
}
