/*
 * Shows one classroom: it reads the classroom id, title and picture from the launching intent,
 * posts a request for the classroom details, then fills the header views and puts the classroom's
 * course list into a lower frame. Lessons picked elsewhere arrive through loadLesson, which reads
 * the lesson from the local cache or the server, stores the playback arguments in fragmentData and
 * swaps a lesson fragment into the top video frame. The bottom bar joins, pays for, leaves,
 * reviews or shares the classroom; each of these reads mClassroomDetailResult, which is replaced
 * after every fetch. Rotation toggles the info panels through msgHandler, and both the exit row
 * and the back key remove the player and finish after a short delay.
 */
package com.weldemex.kuozhi.ui.classroom;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.Html;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.androidquery.callback.AjaxStatus;
import com.weldemex.kuozhi.R;
import com.weldemex.kuozhi.core.MessageEngine;
import com.weldemex.kuozhi.core.listener.PluginFragmentCallback;
import com.weldemex.kuozhi.core.model.RequestUrl;
import com.weldemex.kuozhi.entity.CourseLessonType;
import com.weldemex.kuozhi.model.Classroom;
import com.weldemex.kuozhi.model.ClassroomDetailsResult;
import com.weldemex.kuozhi.model.LessonItem;
import com.weldemex.kuozhi.model.MessageType;
import com.weldemex.kuozhi.model.PayStatus;
import com.weldemex.kuozhi.model.WidgetMessage;
import com.weldemex.kuozhi.model.m3u8.M3U8DbModle;
import com.weldemex.kuozhi.shard.ShareHandler;
import com.weldemex.kuozhi.shard.ShareUtil;
import com.weldemex.kuozhi.ui.ActionBarBaseActivity;
import com.weldemex.kuozhi.ui.common.LoginActivity;
import com.weldemex.kuozhi.ui.fragment.classroom.ClassroomCourseFragment;
import com.weldemex.kuozhi.ui.fragment.classroom.ClassroomReviewFragment;
import com.weldemex.kuozhi.util.AppUtil;
import com.weldemex.kuozhi.util.M3U8Uitl;
import com.weldemex.kuozhi.util.SqliteUtil;
import com.weldemex.kuozhi.view.WeldeMexIconView;
import com.weldemex.kuozhi.view.WeldeMexTextBtn;
import com.weldemex.kuozhi.view.dialog.ExitCoursePopupDialog;
import com.weldemex.kuozhi.view.dialog.LoadDialog;
import com.weldemex.listener.NormalCallback;
import com.weldemex.listener.ResultCallback;
import com.google.gson.reflect.TypeToken;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXTextObject;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

public class ClassroomActivity extends ActionBarBaseActivity implements MessageEngine.MessageCallback {

    /**
     * Message code read by msgHandler: hides the info panels and stretches the video frame to the
     * full window height.
     */
    public static final int HIDE_COURSEINFOS = 2;

    /**
     * Message code read by msgHandler: shows the info panels again and shrinks the video frame
     * back.
     */
    public static final int SHOW_COURSEINFOS = 1;


    /**
     * Widget message type code this screen registers in getMsgTypes; receiving it refetches the
     * classroom and pushes the new rating to the review fragment.
     */
    public static final int RELOAD_REVIEW_INFO = 8;

    private RelativeLayout mCourseInfoLabel;

    private FrameLayout mCoursesLessonsFl;

    private RelativeLayout mClassroomIntroductionRl;

    private TextView mCourseTitleView;

    private TextView mCourseStudentNumView;

    private RatingBar mCourseStarView;

    private TextView mLiveFlag;

    private TextView mCourseReviewNums;

    private TextView mClassroomAboutTv;

    private WeldeMexIconView mCourseVideoBtnIv;

    private RelativeLayout mRootView;//根元素

    /**
     * Intent extra key for the classroom picture; the "title" and "classroomId" extras are read by
     * literal keys in initIntentData.
     */
    public static final String CLASSROOM_PIC = "picture";

    /**
     * Taken from the intent, or from the loaded classroom's large picture when the intent gave
     * none.
     */
    private String mClassroomPic;

    /**
     * Classroom id from the intent, 0 when the extra is missing; used for the detail fetch, the
     * refetch and leaving the classroom.
     */
    private int mClassroomId;

    private String mTitle;

    private WeldeMexTextBtn mExitBtn;

    private WeldeMexTextBtn mReviewBtn;

    private WeldeMexTextBtn mShareBtn;

    private WeldeMexTextBtn mJoinBtn;

    private RelativeLayout mExitBtnRl;

    private RelativeLayout mReviewBtnRl;

    private RelativeLayout mShareBtnRl;

    private RelativeLayout mJoinBtnRl;

    private FrameLayout mVideoPlayFl;

    /**
     * Null until the first detail fetch succeeds, and replaced by every UpdateForMember call; its
     * member field decides whether the join row joins or leaves.
     */
    private ClassroomDetailsResult mClassroomDetailResult;

    private LinearLayout mBottom_ll;

    private final Handler handler = new Handler();

    /**
     * Filled asynchronously by initClassroomInfo and used as the WeChat thumbnail; it stays null
     * if sharing happens before the image arrives.
     */
    private Bitmap mCachePicBitmap;

    /**
     * Created in onCreate; orientation changes post SHOW_COURSEINFOS or HIDE_COURSEINFOS to it so
     * the panel changes run as a separate main-thread message.
     */
    private Handler msgHandler;

    /**
     * Arguments for the next lesson fragment: reset in the lesson loaders, filled by
     * getLessonResultType and copied into the new fragment by loadLessonFragment.
     */
    private Bundle fragmentData;

    /**
     * Tag that loadLessonFragment gives the player fragment, so removeVideoFragment can find and
     * remove it.
     */
    private String VIDEO_FRAGMENT_TAG = "cngo_classroom_video_fragment";

    /**
     * Becomes 1 the first time the exit row or the back key starts closing, so only one delayed
     * finish is scheduled.
     */
    private int isrunfinish = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme has to be applied before super.onCreate builds the window, so it comes first.
        setTheme(R.style.WeldemexTranslucentActionBar);
        super.onCreate(savedInstanceState);
        mActionBar.hide();
        this.setContentView(R.layout.classroom_page_layout);
        msgHandler = new Handler(){
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                switch (msg.what) {
                    case SHOW_COURSEINFOS:
                        showCourseinfos();
                        break;
                    case HIDE_COURSEINFOS:
                        hideCourseinfos();
                        break;
                }
            }
        };
        // The intent data must be read before initFragmentPaper, because loadClassroomInfo sends
        // mClassroomId in its request.
        initIntentData();
        initFragmentPaper();
        // Registration lets invoke receive RELOAD_REVIEW_INFO; onDestroy undoes it.
        app.registMsgSource(this);

        app.startPlayCacheServer(mActivity);  //开启缓存服务器
    }

    /**
     * Portrait layout: makes the info label, introduction, lesson list and bottom bar visible and
     * gives the video frame two sevenths of the screen height.
     */
    private void showCourseinfos() {
        if (mCourseInfoLabel != null) {
            mCourseInfoLabel.setVisibility(View.VISIBLE);
        }
        if (mClassroomIntroductionRl != null){
            // 课程简介
            mClassroomIntroductionRl.setVisibility(View.VISIBLE);
        }
        if (mCoursesLessonsFl != null) {
            // 课程Lessons
            mCoursesLessonsFl.setVisibility(View.VISIBLE);
        }
        if (mBottom_ll != null) {
            // 底部评论、启用
            mBottom_ll.setVisibility(View.VISIBLE);
        }
        if (mVideoPlayFl != null) {
            DisplayMetrics metric = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(metric);
            int windowsHeight = metric.heightPixels;
            // Integer math on the display height, e.g. 1920 pixels gives 3840 / 7 = 548.
            mVideoPlayFl.getLayoutParams().height = 2 * windowsHeight / 7;
        }
    }

    /**
     * Landscape layout: hides every info panel and the bottom bar so the video frame can take the
     * whole screen height.
     */
    private void hideCourseinfos() {
        if (mCourseInfoLabel != null) {
            mCourseInfoLabel.setVisibility(View.GONE);
        }
        if (mClassroomIntroductionRl != null){
            // 课程简介
            mClassroomIntroductionRl.setVisibility(View.GONE);
        }
        if (mCoursesLessonsFl != null) {
            // 课程Lessons
            mCoursesLessonsFl.setVisibility(View.GONE);
        }
        if (mBottom_ll != null) {
            // 底部评论、启用
            mBottom_ll.setVisibility(View.GONE);
        }
        if (mVideoPlayFl != null) {
            DisplayMetrics metric = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(metric);
            int windowsHeight = metric.heightPixels;
            mVideoPlayFl.getLayoutParams().height = windowsHeight;
        }
    }

    /**
     * Does nothing until mClassroomDetailResult is loaded. The share URL is built from schoolHost
     * and the classroom id, the same way shareToMM builds it.
     */
    private void shareClassroom() {
        if (mClassroomDetailResult == null || mClassroomDetailResult.classroom == null) {
            return;
        }

        final Classroom classroom = mClassroomDetailResult.classroom;

        StringBuilder builder = new StringBuilder(app.schoolHost);
        builder.append("Classroom/getShradUrl").append("?classroomId=").append(classroom.id); //分享
        // ShareUtil shows the share chooser; when a WeChat target is picked, the handler below
        // maps its name to a WeChat scene number and sends the request itself.
        ShareUtil shareUtil = new ShareUtil(mContext);
        shareUtil.initShareParams(R.drawable.icon ,classroom.title, builder.toString(), AppUtil.coverCourseAbout(classroom.about), classroom.largePicture, app.host);
        shareUtil.show(new ShareHandler() {
            @Override
            public void handler(String type) {
                // "Wechat" becomes scene 0 and "WechatFavorite" scene 2; any other type keeps 1.
                int wxType = 1;
                if ("Wechat".equals(type)) {
                    wxType = 0; // 分享到微信好友
                } else if ("WechatFavorite".equals(type)) {
                    wxType = 2; // 分享到微信收藏
                }
                shareToMM(classroom, mContext, wxType);
            }
        });


    }

    /**
     * Builds a WeChat webpage message for the classroom share link, with the cleaned "about" text
     * as description and the cached small picture as thumbnail, and returns whether the SDK
     * accepted the request.
     */
    private boolean shareToMM(final Classroom classroom ,Context context,int type) {
        String appId = getResources().getString(R.string.app_id);
        // The API object is created and registered with the app id from resources on every share,
        // so no WeChat state is kept between shares.
        IWXAPI wxApi = WXAPIFactory.createWXAPI(context, appId, true);
        wxApi.registerApp(appId);

        WXTextObject textObj = new WXTextObject();
        textObj.text="分享班级";

        WXWebpageObject wxobj = new WXWebpageObject();
        StringBuilder builder2 = new StringBuilder(app.schoolHost);
        builder2.append("Classroom/getShradUrl").append("?classroomId=").append(classroom.id);
        wxobj.webpageUrl = builder2.toString();

        WXMediaMessage msg = new WXMediaMessage();
        msg.mediaObject = wxobj;
        msg.description = AppUtil.coverCourseAbout(classroom.about);
        msg.title = classroom.title;
        msg.setThumbImage(mCachePicBitmap);

        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.scene = type;
        // The current time in milliseconds is the transaction id that marks this request.
        req.transaction = System.currentTimeMillis()+"";
        req.message = msg;
        return wxApi.sendReq(req);
    }

    /**
     * Any extra that is missing keeps its default: null title or picture, and id 0.
     */
    private void initIntentData() {
        Intent data = getIntent();
        if (data != null) {
            mTitle = data.getStringExtra("title");
            mClassroomPic = data.getStringExtra(CLASSROOM_PIC);
            mClassroomId = data.getIntExtra("classroomId", 0);
        }
    }

    /**
     * INVISIBLE keeps the play button's space in the layout, so the surrounding views do not move.
     */
    public void setCourseVideoBtnIvHide() {
        mCourseVideoBtnIv.setVisibility(View.INVISIBLE);
    }

    /**
     * Binds the page views, attaches the bottom bar listeners and then starts the classroom detail
     * request.
     */
    protected void initFragmentPaper() {
        // 根元素
        mRootView = (RelativeLayout) findViewById(R.id.classrooom_root_view);

        // 课程信息标签
        mCourseInfoLabel = (RelativeLayout) findViewById(R.id.classroom_info_label);

        //课程简介
        mClassroomIntroductionRl = (RelativeLayout) findViewById(R.id.classroom_introduction_rl);

        // 课程Lessons
        mCoursesLessonsFl = (FrameLayout) findViewById(R.id.classroom_course_lessons_fl);

        // 视频播放Fragment
        mVideoPlayFl = (FrameLayout) findViewById(R.id.course_lesson_video_play);

        // 视频播放按钮
        mCourseVideoBtnIv = (WeldeMexIconView) findViewById(R.id.course_lesson_video_play_btn_iv);

        mExitBtn = (WeldeMexTextBtn) findViewById(R.id.course_exit_etb);

        mReviewBtn = (WeldeMexTextBtn) findViewById(R.id.course_review_etb);

        mShareBtn = (WeldeMexTextBtn) findViewById(R.id.course_share_etb);

        mJoinBtn = (WeldeMexTextBtn) findViewById(R.id.course_joinclassroom_etb);

        mExitBtnRl = (RelativeLayout)findViewById(R.id.cngo_course_exit_rl);

        mReviewBtnRl = (RelativeLayout)findViewById(R.id.cngo_course_review_rl);

        mShareBtnRl = (RelativeLayout)findViewById(R.id.cngo_course_share_rl);

        mJoinBtnRl = (RelativeLayout)findViewById(R.id.cngo_course_joinclassroom_rl);

        mBottom_ll = (LinearLayout) findViewById(R.id.course_info_bottom_ll);

        // The exit row and the back key share the isrunfinish guard, so repeated taps start only
        // one close.
        mExitBtnRl.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (isrunfinish == 0){
                            isrunfinish = 1;
                            removeVideoFragment();
                        }
                    }
                }
        );

        mReviewBtnRl.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        reviewClassroom();
                    }
                }
        );


        mShareBtnRl.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        shareClassroom();
                    }
                }
        );

        // Not logged in opens the login screen, whose result is handled in onActivityResult; a
        // member is offered leaving, and anyone else goes through payClassroom.
        mJoinBtnRl.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (app.loginUser == null) {
                            LoginActivity.startForResult(mActivity);
                        } else {
                            if (getIsMember()) {
                                exitClassroom();
                            } else {
                                payClassroom();
                            }
                        }

                    }
                }
        );



        loadClassroomInfo();
    }

    private View getLoadView() {
        return LayoutInflater.from(mContext).inflate(R.layout.page_loading_layout, null);
    }

    private View getCloseView() {
        return LayoutInflater.from(mContext).inflate(R.layout.page_closing_layout, null);
    }

    /**
     * Covers the page with a loading view while the detail request runs; the view is hidden only
     * when parsing succeeds.
     */
    private void loadClassroomInfo() {

       final View mLoadView  = getLoadView();
       mRootView.addView(mLoadView,ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        RequestUrl url = app.bindUrl("Classroom/getClassroom", true);
        url.setParams(new String[] { "id", mClassroomId + "" });
        ajaxPost(url, new ResultCallback() {
            @Override
            public void callback(String url, String object, AjaxStatus ajaxStatus) {

                final boolean loaded = parseObject(object);

                if(loaded){

                   final String courseFragmentName = "ClassroomCourseFragment";

                   // The course list fragment is built before initClassroomInfo; both rely on
                   // mClassroomDetailResult, which parseObject has just set.
                   loadCourseLessonFragment(courseFragmentName, getBundle(courseFragmentName));

                   initClassroomInfo();

                   mLoadView.setVisibility(View.GONE);
                }

            }
        });


    }

    /**
     * Stores the parsed details and returns true only when a classroom came back; on failure it
     * shows a toast and returns false.
     */
    private boolean parseObject(String object){
        mClassroomDetailResult = mActivity.parseJsonValue(object,
                new TypeToken<ClassroomDetailsResult>(){});

        boolean loaded;
        if (mClassroomDetailResult == null || mClassroomDetailResult.classroom == null) {
            longToast("加载班级信息出现错误！请尝试重新打开班级！");
            loaded = false;
        }else{
            // Intent values take priority: the server picture and title fill in only what the
            // intent left empty, and the title bar changes only when the title came from the
            // server.
            if (TextUtils.isEmpty(mClassroomPic)) {
                mClassroomPic = mClassroomDetailResult.classroom.largePicture;
            }

            if (TextUtils.isEmpty(mTitle)) {
                mTitle = mClassroomDetailResult.classroom.title;

                setTitle(mTitle);
            }
            loaded = true;
        }

        return loaded;
    }

    // 监听屏幕的切换事件
    @Override
    public void onConfigurationChanged( Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        // Portrait only posts SHOW_COURSEINFOS; landscape hides the panels straight away and then
        // posts HIDE_COURSEINFOS, which also resizes the video frame.
        if ( newConfig.orientation == Configuration.ORIENTATION_PORTRAIT)
        { // Portrait（竖屏）

            msgHandler.obtainMessage(SHOW_COURSEINFOS).sendToTarget();
            hideActionBar();


        }
        else if( newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) // Landscape（横屏）
        {
            if (mCourseInfoLabel != null) {
                mCourseInfoLabel.setVisibility(View.GONE);
            }
            if (mClassroomIntroductionRl != null){
                // 课程简介
                mClassroomIntroductionRl.setVisibility(View.GONE);
            }
            if (mCoursesLessonsFl != null) {
                // 课程Lessons
                mCoursesLessonsFl.setVisibility(View.GONE);
            }
            if (mBottom_ll != null){
                mBottom_ll.setVisibility(View.GONE);
            }

            msgHandler.obtainMessage(HIDE_COURSEINFOS).sendToTarget();
            hideActionBar();

        }
    }

    /**
     * Binds the header views, fills them from the loaded classroom and attaches the play button;
     * it must run only after a successful parseObject, since it dereferences the classroom.
     */
    private void initClassroomInfo() {

        mCourseTitleView = (TextView) findViewById(R.id.course_title);
        mCourseStudentNumView = (TextView) findViewById(R.id.course_student_num);
        mCourseStarView = (RatingBar) findViewById(R.id.course_student_star);
        mLiveFlag = (TextView) findViewById(R.id.live_flag);
        mCourseReviewNums = (TextView) findViewById(R.id.course_rating_num);
        mClassroomAboutTv = (TextView) findViewById(R.id.classroom_introduction_tv);


        final  Classroom classroom = mClassroomDetailResult.classroom;
        // The "about" text is HTML, and a null value becomes an empty string before parsing.
        mClassroomAboutTv.setText(Html.fromHtml(classroom.about != null ? classroom.about:""));
        mCourseTitleView.setText(classroom.title);
        // Counts go in through %s, e.g. 120 students shows "120人在学" and 35 ratings shows "(35)".
        mCourseStudentNumView.setText(String.format("%s人在学", classroom.studentNum));
        mCourseStarView.setRating((float) classroom.rating);
        mCourseReviewNums.setText(String.format("(%s)", classroom.ratingNum));
        mCourseVideoBtnIv.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // The play button does not play by itself; it sends AUTOLOADLESSON to the
                        // course fragment, which is expected to choose a lesson and call back into
                        // loadLesson.
                        app.sendMsgToTarget(ClassroomCourseFragment.AUTOLOADLESSON,null, ClassroomCourseFragment.class);
                    }
                }
        );

        setJoinBtnIcon();
        // The small picture is loaded asynchronously for use as the share thumbnail.
        AppUtil.cngoGetImage(mContext,classroom.smallPicture,  new NormalCallback<Bitmap>() {
            @Override
            public void success(Bitmap obj) {
                 mCachePicBitmap = obj;
            }
        });
    }


    /**
     * The join icon depends only on getIsMember, so it must be refreshed whenever
     * mClassroomDetailResult or its member field changes.
     */
    private void setJoinBtnIcon() {
        if (getIsMember()){
            mJoinBtn.setIcon(R.string.font_btn_exitclassroom);
        }else{
            mJoinBtn.setIcon(R.string.font_btn_join);
        }
    }


    /**
     * The join row stays disabled until the server answers. With status "ok" but paid false, the
     * dialog is dismissed and nothing is refreshed.
     */
    private void payClassroom() {
        if (mClassroomDetailResult == null || mClassroomDetailResult.classroom == null) {
            return;
        }
        mJoinBtnRl.setEnabled(false);
        final LoadDialog loadDialog = LoadDialog.create(mContext);
        loadDialog.show();
        RequestUrl url = app.bindUrl("Order/payClassroom", true);
        url.setParams(new String[] {"classroomId", mClassroomDetailResult.classroom.id + ""});

        ajaxPost(url, new ResultCallback() {
            @Override
            public void callback(String url, String object, AjaxStatus ajaxStatus) {

                // The row is enabled again before parsing, so every branch below leaves it usable.
                mJoinBtnRl.setEnabled(true);
                PayStatus payStatus = parseJsonValue(object, new TypeToken<PayStatus>() {});
                if (payStatus == null) {
                    loadDialog.dismiss();
                    longToast("加入班级失败！");
                } else if (!"ok".equals(payStatus.status)) {
                    loadDialog.dismiss();
                    longToast(payStatus.message);
                } else {
                    if (payStatus.paid) {
                        // A paid result refetches the classroom, so the join icon switches to exit
                        // when the new details contain a member.
                        UpdateForMember(false);//更新成员信息和按钮信息
                        loadDialog.dismiss();
                    } else {
                        loadDialog.dismiss();
                    }

                }
            }
        });
    }

    /**
     * The join row is disabled while the dialog is open. It is re-enabled on cancel or
     * when the server answers.
     */
    private void exitClassroom() {
        mJoinBtnRl.setEnabled(false);

        ExitCoursePopupDialog.create(mActivity, new ExitCoursePopupDialog.PopupClickListener() {
            @Override
            public void onClick(int button, int position ,String selStr) {
                if (button == ExitCoursePopupDialog.CANCEL) {
                    mJoinBtnRl.setEnabled(true);
                } else {

                    RequestUrl url = app.bindUrl("Classroom/unlearnClassroom", true);
                    // The request uses the intent's mClassroomId rather than the loaded
                    // classroom's id, and it sends the reason picked in the dialog.
                    url.setParams(new String[]{"classroomId", mClassroomId + "", "reason", selStr});

                    mActivity.ajaxPost(url, new ResultCallback() {

                        @Override
                        public void callback(String url, String object, AjaxStatus ajaxStatus) {
                            mJoinBtnRl.setEnabled(true);
                            // Boolean.TRUE.equals turns a null or unparsable reply into false, so
                            // a bad answer shows the failure toast.
                            boolean result = Boolean.TRUE.equals(mActivity.parseJsonValue(object, new TypeToken<Boolean>() {
                            }));
                            if (result) {
                                // Membership is cleared locally instead of refetching, which is
                                // enough for getIsMember and the join icon to change at once.
                                mClassroomDetailResult.member = null;
                                setJoinBtnIcon();
                            } else {
                                mActivity.longToast("退出班级失败");
                            }
                        }
                    });
                }
            }
        }).show();
    }

    /**
     * Reviewing needs a logged-in user and membership; it then opens the plugin page hosting the
     * review form, passing the classroom id under "courseId" with "forclassroom" set so the form
     * knows it is for a classroom.
     */
    private void reviewClassroom() {


        if (app.loginUser == null) {
            LoginActivity.startForResult(mActivity);
        } else {

            app.bindUrl("Classroom/reviewClassroom", true);
            if (!getIsMember()) {
                mActivity.longToast("请加入班级");
                return;
            } else {
                Bundle bundle = new Bundle();
                bundle.putString("fragment", "RecommendCourseFragment");
                bundle.putString("title", "评价班级");
                bundle.putInt("courseId", mClassroomId);
                bundle.putBoolean("forclassroom", true);
                mActivity.app.mEngine.runNormalPluginWithBundle("FragmentPageActivity", mActivity, bundle);
            }
        }
    }


    @Override
    public void invoke(WidgetMessage message) {
        // RELOAD_REVIEW_INFO is the only code handled here, and it is also the only type
        // registered by getMsgTypes.
        switch (message.type.code) {
            case RELOAD_REVIEW_INFO:
            {

                UpdateForMember(true);
            break;

            }
        }
    }


    @Override
    public MessageType[] getMsgTypes() {
        // The source is the class's simple name, so the message type is bound to this activity
        // class.
        String source = getClass().getSimpleName();
        MessageType[] messageTypes = {
                new MessageType(RELOAD_REVIEW_INFO, source)
        };

        return messageTypes;
    }


    /**
     * Builds the arguments for one of three named classroom fragments; any other name gets an
     * empty bundle. It must only be called once mClassroomDetailResult holds a classroom.
     */
    private Bundle getBundle(String fragmentName){
        Classroom classroom = mClassroomDetailResult.classroom;

        Bundle bundle = new Bundle();

        if(fragmentName.equals("ClassroomIntroductionFragment")){//班级介绍

            bundle.putString("content",classroom.about);

        }else if(fragmentName.equals("ClassroomCourseFragment")){//班级课程

            bundle.putInt("classroomId",classroom.id);

        }else if(fragmentName.equals("ClassroomReviewFragment")){//班级评论

            bundle.putInt("classroomId",classroom.id);
            bundle.putString("ratingNum",String.valueOf(classroom.ratingNum));
            bundle.putDouble("rating",classroom.rating);
            // The review fragment is told about membership as a plain flag: true only when the
            // member field is non-null.
            bundle.putBoolean("ismember", mClassroomDetailResult.member == null?false:true);

       }

        return bundle;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 登录成功后返回
        if (requestCode == LoginActivity.LOGIN_REQUEST && resultCode == LoginActivity.LOGIN_SUCCESS) {
            UpdateForMember(false);//更新成员信息和按钮信息

        }

    }

    /**
     * False both before the details load and when the loaded details have no member.
     */
    public boolean getIsMember(){
        if (mClassroomDetailResult != null &&mClassroomDetailResult.member != null) {
            return true;
        }
        return false;
    }

    /**
     * Chooses the lesson source: if the local m3u8 store has a record for this user and lesson,
     * the lesson is read from the SQLite cache, otherwise from the server.
     */
    public void loadLesson(int lessonId, String mLessonType,int mCourseId) {
        int userId;
        if(app.loginUser == null){

            // Logged-out users look up the cache with user id 0.
            userId=0;
        }else{

            userId = app.loginUser.id;
        }

        M3U8DbModle  m3U8DbModle = M3U8Uitl.queryM3U8Modle(mContext,userId, lessonId, app.domain,1);
        if(m3U8DbModle != null){

            loadLessonFromCache(lessonId,mLessonType);

        }else{
            loadLessonFromNet(lessonId,mLessonType,mCourseId);
        }

    }

    private void loadLessonFromNet(final  int lessonId,final  String mLessonType,final  int mCourseId) {
            // The course and lesson ids are set before the request, and fragmentData is reset
            // before the callback fills it; getLessonResultType writes into fragmentData and would
            // fail on the first load if it were still null.
            mActivity.setVideoCourseIDANDLessonID(mCourseId, lessonId);
            this.fragmentData = new Bundle();
            RequestUrl requestUrl =
                    app.bindUrl("Lesson/getLesson", true);
            requestUrl.setParams(new String[] { "courseId", mCourseId + "",
                    "lessonId", lessonId + "" });
            ajaxPost(requestUrl, new ResultCallback() {
                @Override
                public void callback(String url, String object,
                                     AjaxStatus ajaxStatus) {

                    // A null item, from an empty or unparsable reply, leaves the current player
                    // fragment in place.
                    LessonItem lessonItem = getLessonResultType(mLessonType, object,false,lessonId);
                    if(lessonItem != null){
                        switchLoadLessonContent(lessonItem);
                    }
                }
            });
    }

    /**
     * Reads the stored lesson JSON from data_cache with type "lesson" and key "lesson-" plus the
     * id, e.g. lesson 42 uses "lesson-42", then plays it like a server reply, marked as coming
     * from the cache.
     */
    public void loadLessonFromCache(final  int lessonId,final  String mLessonType) {
        SqliteUtil sqliteUtil = SqliteUtil.getUtil(mContext);

        final String object = sqliteUtil.query(String.class, "value", "select * from data_cache where type=? and key=?", "lesson", "lesson-" + lessonId);
        fragmentData = new Bundle();
        LessonItem lessonItem = this.getLessonResultType(mLessonType, object,true,lessonId);

        if (lessonItem != null) {
            // The course id for the player is taken from the cached item, because this path gets
            // no course id from its caller.
            mActivity.setVideoCourseIDANDLessonID(lessonItem.courseId, lessonId);
            this.switchLoadLessonContent(lessonItem);
        }
    }

    /**
     * Picks the lesson fragment: NeteaseOpenCourse media only shows a toast, video with "self"
     * media and all non-video types use the type's builder with "LessonFragment" appended, and
     * other video sources use WebVideoLessonFragment.
     */
    private void switchLoadLessonContent(LessonItem lessonItem) {
        CourseLessonType lessonType = CourseLessonType.value(lessonItem.type);
        if ("NeteaseOpenCourse".equals(lessonItem.mediaSource)) {
            mActivity.longToast("客户端暂不支持网易云视频");
        }else if (lessonType == CourseLessonType.VIDEO) {
            if ("self".equals(lessonItem.mediaSource)) {
                StringBuilder stringBuilder = lessonType.getType();
                stringBuilder.append("LessonFragment");
                this.loadLessonFragment(stringBuilder.toString());
            } else {
                this.loadLessonFragment("WebVideoLessonFragment");
            }
        } else {
            StringBuilder stringBuilder = lessonType.getType();
            stringBuilder.append("LessonFragment");
            this.loadLessonFragment(stringBuilder.toString());
        }
    }

    /**
     * Every lesson type takes the default branch, so each reply is parsed as a LessonItem of
     * String; it returns null for an unparsable reply and otherwise fills fragmentData for the
     * fragment chosen next.
     */
    private LessonItem getLessonResultType(String lessonType, String object,boolean mFromCache,int mLessonId) {
        final CourseLessonType courseLessonType = CourseLessonType
                .value(lessonType);
        switch (courseLessonType) {
            default:

                final LessonItem<String> normalLesson = parseJsonValue(object,
                        new TypeToken<LessonItem<String>>() {
                        });
                if (normalLesson == null) {
                    return null;
                }
                // Cached lessons are pointed at the local playback server started in onCreate,
                // with a playlist path that ends in the lesson id.
                if(mFromCache){
                    // 缓存的课时通过本地缓存服务器播放
                    normalLesson.mediaUri = "http://localhost:8800/playlist/"+mLessonId;
                }
                this.fragmentData.putString("type", courseLessonType.name());
                this.fragmentData.putString("content", normalLesson.content);
                // Only VIDEO and AUDIO lessons get media fields; other types carry just "type" and
                // "content".
                if (courseLessonType == CourseLessonType.VIDEO
                        || courseLessonType == CourseLessonType.AUDIO) {
                    this.fragmentData.putString("mediaUrl",
                            normalLesson.mediaUri);
                    this.fragmentData.putBoolean("from_cache",mFromCache);
                    this.fragmentData.putString("mediaSource",
                            normalLesson.mediaSource);
                    this.fragmentData.putInt("lessonId", normalLesson.id);
                    this.fragmentData.putInt("courseId", normalLesson.courseId);

                }

                return normalLesson;
        }
    }

    /**
     * Swaps the fragment named by the lesson type into the video frame, with fragmentData as its
     * arguments and VIDEO_FRAGMENT_TAG as its tag.
     */
    private void loadLessonFragment(String fragmentName) {
        Log.d(null, "fragmentName->" + fragmentName);

        final FragmentTransaction fragmentTransaction = mFragmentManager.beginTransaction();
        final Fragment fragment = app.mEngine.runPluginWithFragment(
                fragmentName, mActivity, new PluginFragmentCallback() {
                    @Override
                    public void setArguments(Bundle bundle) {
                        // fragmentData is copied when the engine sets the arguments, so later
                        // loads that reset the field do not change this fragment's bundle.
                        bundle.putAll(fragmentData);
                    }
                }
        );

        fragmentTransaction.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out);
        fragmentTransaction.replace(R.id.course_lesson_video_play, fragment,VIDEO_FRAGMENT_TAG);
        fragmentTransaction.commit();
    }

   /**
    * Places the named classroom fragment in the lesson list frame with the given bundle; it is not
    * tagged, so removeVideoFragment leaves it alone.
    */
   private void loadCourseLessonFragment(final   String fragmentName ,final Bundle fragbundle) {
        Log.d(null, "fragmentName->" + fragmentName);

        final FragmentTransaction fragmentTransaction = mFragmentManager.beginTransaction();
        final Fragment fragment = app.mEngine.runPluginWithFragment(
                fragmentName, mActivity, new PluginFragmentCallback() {
                    @Override
                    public void setArguments(Bundle bundle) {
                        bundle.putAll(fragbundle);
                    }
                }
        );

        fragmentTransaction.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out);
        fragmentTransaction.replace(R.id.classroom_course_lessons_fl, fragment);
        fragmentTransaction.commit();
    }



    /**
     * Refetches the classroom and replaces mClassroomDetailResult, then updates the join icon;
     * with isupdateRating true it also refreshes the header rating and sends the new values to the
     * review fragment.
     */
    private void UpdateForMember(final boolean isupdateRating){

        RequestUrl url = app.bindUrl("Classroom/getClassroom", true);
        url.setParams(new String[] { "id", mClassroomId + "" });
        mActivity.ajaxPost(url, new ResultCallback() {
            @Override
            public void callback(String url, String object, AjaxStatus ajaxStatus) {
                // A failed parse leaves the field null, so getIsMember then returns false and
                // shareClassroom and payClassroom return early until a later fetch succeeds.
                mClassroomDetailResult = mActivity.parseJsonValue(object,
                        new TypeToken<ClassroomDetailsResult>() {
                        });

                if (mClassroomDetailResult == null || mClassroomDetailResult.classroom == null) {
                    longToast("加载班级信息出现错误！请尝试重新打开班级！");
                } else {
                     setJoinBtnIcon();//更新按钮的图标
                     if(isupdateRating){//更新其他评论信息

                         Classroom classroom = mClassroomDetailResult.classroom;
                         if(classroom != null) {
                             mCourseStarView.setRating((float) classroom.rating);
                             mCourseReviewNums.setText(String.format("(%s)", classroom.ratingNum));

                             Bundle bundle = new Bundle();
                             bundle.putString("ratingNum", String.valueOf(classroom.ratingNum));
                             bundle.putDouble("rating", classroom.rating);
                             app.sendMsgToTarget(ClassroomReviewFragment.RELOAD_CLASSROOM_RATING, bundle, ClassroomReviewFragment.class);
                         }
                     }
                }
            }
        });
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Only the first back press, with repeat count 0, starts closing; later presses are still
        // consumed, and auto-repeat events go to the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0)
        {
              if(isrunfinish==0){
                  isrunfinish = 1;
                  removeVideoFragment();
              }
              return true;
        }
        else {
            return super.onKeyDown(keyCode, event);
        }
    }



    @Override
    protected void onDestroy() {

        // Unregisters the message source that onCreate registered, before the activity goes away.
        app.unRegistMsgSource(this);
        super.onDestroy();
    }

    /**
     * Removes the tagged player fragment if there is one, then waits 3 seconds before finishing,
     * or 2 seconds when there is no player.
     */
    private  void removeVideoFragment(){

        Fragment  videoFragment = mFragmentManager.findFragmentByTag(VIDEO_FRAGMENT_TAG);
        if (videoFragment != null) {
            FragmentTransaction fragmentTransaction = mFragmentManager.beginTransaction();
            fragmentTransaction.remove(videoFragment);
            fragmentTransaction.commit();
            delayTofinish(3);
        }else{
            delayTofinish(2);
        }

    }

     /**
      * Covers the page with the closing view and finishes the activity after the given number of
      * seconds, e.g. 3 gives a delay of 3000 milliseconds.
      */
     private void delayTofinish(int timenum){
         final View closeView = getCloseView();
         mRootView.addView(closeView,ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

         Handler handler = new Handler();
         handler.postDelayed(new Runnable() {
             @Override
             public void run() {

                ClassroomActivity.this.finish();
             }
         }, timenum * 1000);

     }


}
