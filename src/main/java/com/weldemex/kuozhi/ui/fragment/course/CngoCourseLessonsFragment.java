/*
 * Shows the lesson list of one course inside CngoCoursePaperActivity and decides what happens when
 * a lesson is tapped. initView builds the list and its header, reads courseId from the arguments
 * and calls loadLessons, whose callback stores mLessons, remembers the first video lesson, looks
 * up local M3U8 caches and learn statuses, pushes the rows and installs the click handler. Each
 * tap goes through showLesson, which checks the lesson type, source, publish state, login,
 * membership and Wi-Fi setting. Passing lessons either play in the activity's player or open the
 * LessonActivity plugin. A download-status receiver, registered in onResume and unregistered in
 * onDestroy, refreshes one lesson's cache state at a time, and an AUTOLOADLESSON message plays the
 * first video lesson.
 */
package com.weldemex.kuozhi.ui.fragment.course;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.androidquery.callback.AjaxStatus;
import com.weldemex.kuozhi.R;
import com.weldemex.kuozhi.adapter.Course.CngoCourseLessonAdapter;
import com.weldemex.kuozhi.adapter.RecyclerViewListBaseAdapter;
import com.weldemex.kuozhi.broadcast.DownLoadStatusReceiver;
import com.weldemex.kuozhi.broadcast.callback.StatusCallback;
import com.weldemex.kuozhi.core.listener.PluginRunCallback;
import com.weldemex.kuozhi.core.model.RequestUrl;
import com.weldemex.kuozhi.entity.CourseLessonType;
import com.weldemex.kuozhi.model.CourseDetailsResult;
import com.weldemex.kuozhi.model.LessonItem;
import com.weldemex.kuozhi.model.LessonsResult;
import com.weldemex.kuozhi.model.MessageType;
import com.weldemex.kuozhi.model.WidgetMessage;
import com.weldemex.kuozhi.model.m3u8.M3U8DbModle;
import com.weldemex.kuozhi.ui.common.LoginActivity;
import com.weldemex.kuozhi.ui.course.CngoCoursePaperActivity;
import com.weldemex.kuozhi.ui.widget.WeldeMexListView;
import com.weldemex.kuozhi.util.AppUtil;
import com.weldemex.kuozhi.util.M3U8Uitl;
import com.weldemex.kuozhi.view.DividerItemDecoration;
import com.weldemex.listener.ResultCallback;
import com.google.gson.reflect.TypeToken;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

//这个类仅仅是显示课时列表和点击事件

public class CngoCourseLessonsFragment extends ViewPagerBaseFragment {

    /**
     * Message code 64, the only type getMsgTypes subscribes to and the only case invoke handles.
     */
    public static final int AUTOLOADLESSON = 1 << 6;//加载第一个可播放的课时

    private int mCourseId;
    private WeldeMexListView mListView;
    private CngoCourseLessonAdapter mAdapter;
    private View mHeadView;
    private View mLessonDownloadBtn;
    private TextView mLessonInfoView;
    private ArrayList<LessonItem> mLessons;
    private boolean mIsLoadLesson;
    private CngoCoursePaperActivity mCngoCoursePaperActivity;
    /**
     * Any negative value means no video lesson has been found yet; loadLessons sets it once, to
     * the first VIDEO item's index in mLessons.
     */
    private int firstVideoItemPosition = -99;//记录第一个可播放的课时位置
    protected DownLoadStatusReceiver mDownLoadStatusReceiver;

    /**
     * Keyed by lesson id, as showLesson's get(lesson.id) shows; it stays null until a lesson load
     * succeeds, which the receiver callback and showLesson both test.
     */
    private SparseArray<M3U8DbModle> mM3U8DbModles;//本地缓存的课时


    @Override
    public String getTitle() {
        return null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContainerView(R.layout.course_lesson_layout);

    }


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The fragment can only attach to CngoCoursePaperActivity; any other host throws
        // ClassCastException here.
        mCngoCoursePaperActivity = (CngoCoursePaperActivity) activity;
    }


    @Override
    public MessageType[] getMsgTypes() {
        // The simple class name is the source, so these messages are matched to this fragment
        // class.
        String source = getClass().getSimpleName();
        MessageType[] messageTypes = new MessageType[]{
                new MessageType(AUTOLOADLESSON, source), //加载第一个可播放课时
        };
        return messageTypes;
    }

    @Override
    public void invoke(WidgetMessage message) {
        switch (message.type.code) {
            case AUTOLOADLESSON:
                //加载播放第一个可播放的课时
                if (firstVideoItemPosition > -1 && mAdapter != null) {
                    // Works only after loadLessons has filled mLessons and found a video; before
                    // that, the user is told there is no video lesson.
                    // The adapter shows the header at position 0, so the row is one lower.
                    mAdapter.setSelectedPosition(firstVideoItemPosition + 1);
                    // firstVideoItemPosition indexes mLessons directly, so no header offset is
                    // applied here.
                    showLesson(mLessons.get(firstVideoItemPosition));
                } else {
                    mActivity.longToast("暂无视频课时");
                }
                break;

        }
    }

    /**
     * Called by the DownLoadStatusReceiver that onResume registers, once for each download-status
     * broadcast.
     */
    private StatusCallback mStatusCallback = new StatusCallback() {
        @Override
        public void invoke(Intent intent) {
            //刷新下载状态
            int lessonId = intent.getIntExtra("lessonId", 0);
            // An intent without a lessonId extra gives 0 and is ignored, and so is any intent
            // before the lessons have loaded or while no user is logged in.
            if (lessonId != 0 && mM3U8DbModles != null && app.loginUser != null) {
                // Reads the saved record for just this lesson, using the same user, domain and
                // last argument as getLocalM3U8Models.
                M3U8DbModle mModel = M3U8Uitl.queryM3U8Modle(mContext, app.loginUser.id, lessonId, app.domain, 2);
                // Only this lesson's cache state changes in the adapter; mM3U8DbModles keeps its
                // old entry until the next updateM3U8Modles.
                mAdapter.updateLessonIds(lessonId, mModel);
            }
        }
    };
    @Override
    protected void initView(View view) {
        super.initView(view);

        mListView = (WeldeMexListView) view.findViewById(R.id.list_view);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(mContext);
        mListView.setLayoutManager(linearLayoutManager);
        mListView.addItemDecoration(new DividerItemDecoration(mActivity, LinearLayoutManager.VERTICAL));

        //<支持缓存>begin

        mAdapter = new CngoCourseLessonAdapter(mActivity, R.layout.cngo_course_details_learning_lesson_item);
        mAdapter.setDownloadListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // A null member means the user has not joined the course, so a download tap shows
                // the join prompt instead.
                CourseDetailsResult courseDetailsResult = mCngoCoursePaperActivity.getCourseResult();

                if (courseDetailsResult.member == null){
                    mCngoCoursePaperActivity.showuserJoinCourse();
                    return;
                }
                // The button's tag must hold an Integer position; a null or non-Integer tag makes
                // this cast throw.
                int position = (int) v.getTag();
                // The item at that position may be null, and then nothing is downloaded.
                LessonItem lessonItem = mAdapter.getItemDataAtPosition(position);
                if(lessonItem!= null)
                CngoCoursePaperActivity.DownloadLessonVideo(mActivity, lessonItem, courseDetailsResult.course);

            }
        });
        //<支持缓存>end
        mListView.setEmptyString(new String[]{"暂无课时"}, R.drawable.icon_course_empty);
        // The header is added before setAdapter, so it is already row 0 when the list first binds.
        mHeadView = initHeadView();
        mAdapter.addHeadView(mHeadView);
        mListView.setAdapter(mAdapter);


        // mCourseId stays 0 when the fragment has no arguments or no courseId entry, and that 0 is
        // sent to the server.
        Bundle bundle = getArguments();
        if (bundle != null) {
            mCourseId = bundle.getInt("courseId", 0);
        }

        // Passing true asks bindUrl for a loading view on this first request.
        loadLessons(true);
    }


    @Override
    public void onResume() {
        super.onResume();

        // The null check keeps onResume from registering a second receiver; it stays registered
        // until onDestroy.
        if (mDownLoadStatusReceiver == null) {
            mDownLoadStatusReceiver = new DownLoadStatusReceiver(mStatusCallback);
            Log.d(null, "regist DownLoadStatusReceiver");
            mActivity.registerReceiver(mDownLoadStatusReceiver, new IntentFilter("android.intent.action.DOWNLOAD_STATUS"));
        }
    }

    private View initHeadView() {
        View headView = LayoutInflater.from(mContext).inflate(R.layout.course_lesson_list_headview, null);
        mLessonDownloadBtn = headView.findViewById(R.id.lesson_download_btn);
        mLessonInfoView = (TextView) headView.findViewById(R.id.course_lesson_totalInfo);
        // The header's download button is hidden, so the header shows only the title text.
        mLessonDownloadBtn.setVisibility(View.GONE);
        mLessonInfoView.setText("课时列表");
        return headView;
    }


    @Override
    public WeldeMexListView getListView() {
        return mListView;
    }

    private void loadLessons(boolean hasLoadingView) {
        mListView.setLoadAdapter();

        // True while the request is pending; the callback clears it first, so it is reset even
        // when the response cannot be parsed.
        mIsLoadLesson = true;

        RequestUrl url = mActivity.app.bindUrl("Lesson/getCourseLessons", hasLoadingView);
        url.setParams(new String[]{
                "courseId", String.valueOf(mCourseId),
        });

        mActivity.ajaxPost(url, new ResultCallback() {
            @Override
            public void callback(String url, String object, AjaxStatus ajaxStatus) {
                mIsLoadLesson = false;
                LessonsResult lessonsResult = mActivity.parseJsonValue(object,
                        new TypeToken<LessonsResult>() {
                        });
                // On an unparseable response the list keeps its state and no item click handler is
                // installed.
                if (lessonsResult == null) {
                    return;
                }

                mLessons = lessonsResult.lessons;
                int lessonNum = 0;
                long totalTime = 0;
                DateFormat df;
                try {
                    // One pass finds the first video lesson and checks each video's length format.
                    for (LessonItem lessonItem : lessonsResult.lessons) {
                        CourseLessonType type = CourseLessonType.value(lessonItem.type);
                        if (type == CourseLessonType.VIDEO) {
                            // Once a video has been found the value is no longer negative, so
                            // later videos leave it alone.
                            if (firstVideoItemPosition < 0) {
                                // The index in mLessons, chapter and unit rows included.
                                firstVideoItemPosition = lessonsResult.lessons.indexOf(lessonItem);
                            }
                            // The number of colon-separated parts picks the format: "01:02:03" has
                            // three parts and uses HH:mm:ss, while "12:30" has two and uses mm:ss.
                            if (lessonItem.length.split(":").length > 2) {
                                df = new SimpleDateFormat("HH:mm:ss");
                            } else {
                                df = new SimpleDateFormat("mm:ss");
                            }
                            totalTime += df.parse(lessonItem.length).getTime();
                        }
                        if (LessonItem.ItemType.cover(lessonItem.itemType) == LessonItem.ItemType.LESSON) {
                            lessonNum++;
                        }
                    }


                } catch (Exception e) {
                    // A null or unparseable length ends the loop at that item, but
                    // firstVideoItemPosition may already be set and the rest of the callback still
                    // runs.
                    e.printStackTrace();
                }

                // Cache states and learn statuses reach the adapter before pushData, so the rows
                // are bound with them.
                updateM3U8Modles();
                mAdapter.updateLearnStatus(lessonsResult.learnStatuses);

                mListView.pushData(lessonsResult.lessons);

                // The click handler exists only after a successful load, and each load replaces
                // it. position is the adapter position, header included.
                mAdapter.setOnItemClick(new RecyclerViewListBaseAdapter.RecyclerItemClick() {
                    @Override
                    public void onItemClick(Object obj, int position) {
                        // Tapping the row that is already selected does nothing, so the same
                        // lesson is not started twice.
                        if (mAdapter.getSelectedPosition() == position) {
                            return;
                        }
                        mAdapter.setSelectedPosition(position);
                        showLesson((LessonItem) obj);
                    }
                });

            }
        });
    }

    private void updateM3U8Modles() {
        // Before the first successful load mLessons is null and no lookup is made.
        if (mLessons != null) {
            //查询缓存的数据
            mM3U8DbModles = getLocalM3U8Models(mLessons);
            mAdapter.updateM3U8Models(mM3U8DbModles);//刷新缓存状态
        }
    }

    private SparseArray<M3U8DbModle> getLocalM3U8Models(ArrayList<LessonItem> lessons) {

        // The ids follow mLessons order and include chapter and unit rows.
        int lessonIds[] = new int[lessons.size()];
        for (int i = 0; i < lessonIds.length; i++) {
            lessonIds[i] = lessons.get(i).id;
        }

        // With no logged-in user the lookup uses user id 0.
        int userId = 0;
        if (app.loginUser != null) {
            userId = app.loginUser.id;
        }
        //通过课时ID获取本地缓存
        return M3U8Uitl.getM3U8ModleList(mContext, lessonIds, userId, app.domain, 2);
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // The receiver is released with the fragment, pairing with its registration in onResume.
        mActivity.unregisterReceiver(mDownLoadStatusReceiver);
    }

    private void showLesson(final LessonItem lesson) {
        // Uses the host activity's course result for the membership checks and the plugin extras.
        CngoCoursePaperActivity activity = (CngoCoursePaperActivity) getActivity();
        final CourseDetailsResult courseDetailsResult = activity.getCourseResult();
        final boolean isfrom_cache;

        CourseLessonType courseLessonType = CourseLessonType.value(lesson.type);

        //是否已下载，是否显示从缓存打开状态
        if (mM3U8DbModles != null && mM3U8DbModles.get(lesson.id) != null && mM3U8DbModles.get(lesson.id).finished == 1) {
            // A lesson counts as cached only once its download has finished.
            isfrom_cache = true;
        } else {
            isfrom_cache = false;
        }
        //不支持的类型，网易云课堂，未发布，未加入并且未购买
        if (courseLessonType == CourseLessonType.CHAPTER
                || courseLessonType == CourseLessonType.UNIT) {
            return;
        } else if (courseLessonType == CourseLessonType.EMPTY) {
            mActivity.longToast("客户端暂不支持此课时类型！");
            return;
        } else if ("NeteaseOpenCourse".equals(lesson.mediaSource)) {
            mActivity.longToast("客户端暂不支持网易云视频");
            return;
        } else if (!"published".equals(lesson.status)) {
            mActivity.longToast("课时尚未发布！请稍后浏览！");
            return;
        } else {
            //如果不是免费试学
            if (lesson.free != 1) {
                //如果未登录或者未加入课程，则不播放
                if (mActivity.app.loginUser == null) {
                    mActivity.longToast("请登录后学习！");
                    LoginActivity.start(mActivity);
                    return;
                }

                //未加入课程则提示加入
                if (courseDetailsResult.member == null) {

                    mCngoCoursePaperActivity.showuserJoinCourse();
                    return;
                }
            }

            //视频课时在非wifi网络下按设置拦截
            if (courseLessonType == CourseLessonType.VIDEO) {
                // With offlineType 0, video lessons are blocked off Wi-Fi, as the alert text says;
                // the rule applies even to cached videos.
                if (app.config.offlineType == 0 && !app.getNetIsWiFi()) {
                    AppUtil.showAlertDialog(mActivity, "当前设置视频课时观看、下载为wifi模式!\n模式可以在设置里修改。");
                    return;
                }
            }
        }


        // Video lessons play in the host activity's own player, from the local cache when it has
        // finished downloading; every other type opens the LessonActivity plugin.
        if (courseLessonType == CourseLessonType.VIDEO) {

            if (isfrom_cache) {
                mCngoCoursePaperActivity.loadLessonFromCache(lesson.id,lesson.type);
            } else {
                mCngoCoursePaperActivity.loadLesson(lesson.id,lesson.type);
            }
            mCngoCoursePaperActivity.setCourseVideoBtnIvHide();
        } else {
            mActivity.getCoreEngine().runNormalPlugin(
                    "LessonActivity",
                    mActivity,
                    new PluginRunCallback() {

                        @Override
                        public void setIntentDate(Intent startIntent) {
                            startIntent.putExtra("courseId", lesson.courseId);
                            // is_learn is true only when the user is a member of the course.
                            startIntent.putExtra("is_learn", courseDetailsResult.member != null);
                            startIntent.putExtra("lessonId", lesson.id);
                            startIntent.putExtra("type", lesson.type);
                            startIntent.putExtra("title", lesson.title);
                            startIntent.putExtra("from_cache", isfrom_cache);
                        }
                    }
            );
        }
    }
}
