/*
 * Shows one course, chosen by the "courseId" intent extra. It fetches Course/getCourse, then
 * builds a three-tab pager of plugin fragments, a header with title, student count and rating, and
 * a bottom bar of exit, review, dashang, share and favorite actions. Lesson playback comes in
 * through loadLesson. That method reads a lesson from the local cache or the server, fills the
 * shared fragmentData bundle, and swaps a lesson fragment into the video frame.
 * mCourseDetailsResult is the state most actions read, and several of them return early while it
 * is still null. The activity also takes review-reload and growth messages from the app's message
 * engine, and rotation switches between a full-height video and the normal info layout.
 */
package com.weldemex.kuozhi.ui.course;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.trinea.android.common.util.ToastUtils;

import com.androidquery.callback.AjaxStatus;
import com.weldemex.kuozhi.R;
import com.weldemex.kuozhi.Service.M3U8DownService;
import com.weldemex.kuozhi.core.MessageEngine;
import com.weldemex.kuozhi.core.listener.PluginFragmentCallback;
import com.weldemex.kuozhi.core.listener.PluginRunCallback;
import com.weldemex.kuozhi.core.model.RequestUrl;
import com.weldemex.kuozhi.entity.CourseLessonType;
import com.weldemex.kuozhi.model.Course;
import com.weldemex.kuozhi.model.CourseDetailsResult;
import com.weldemex.kuozhi.model.LessonItem;
import com.weldemex.kuozhi.model.Member;
import com.weldemex.kuozhi.model.MessageType;
import com.weldemex.kuozhi.model.PayStatus;
import com.weldemex.kuozhi.model.Reward.RewardAccount;
import com.weldemex.kuozhi.model.WidgetMessage;
import com.weldemex.kuozhi.model.m3u8.M3U8DbModle;
import com.weldemex.kuozhi.shard.ShareHandler;
import com.weldemex.kuozhi.shard.ShareUtil;
import com.weldemex.kuozhi.ui.ActionBarBaseActivity;
import com.weldemex.kuozhi.ui.common.LoginActivity;
import com.weldemex.kuozhi.ui.fragment.RewardPersonDialogFragment;
import com.weldemex.kuozhi.ui.fragment.course.CngoCourseLessonsFragment;
import com.weldemex.kuozhi.ui.fragment.course.CngoCourseReviewFragment;
import com.weldemex.kuozhi.ui.fragment.course.CourseDownloadingFragment;
import com.weldemex.kuozhi.ui.fragment.course.ViewPagerBaseFragment;
import com.weldemex.kuozhi.util.AppUtil;
import com.weldemex.kuozhi.util.M3U8Uitl;
import com.weldemex.kuozhi.util.SqliteUtil;
import com.weldemex.kuozhi.view.WeldeMexIconView;
import com.weldemex.kuozhi.view.WeldeMexTextBtn;
import com.weldemex.kuozhi.view.FixHeightViewPager;
import com.weldemex.kuozhi.view.dialog.LoadDialog;
import com.weldemex.kuozhi.view.dialog.PopupDialog;
import com.weldemex.listener.NormalCallback;
import com.weldemex.listener.ResultCallback;
import com.google.gson.reflect.TypeToken;
import com.mob.tools.utils.UIHandler;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXTextObject;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import com.astuetz.PagerSlidingTabStrip;

import java.util.HashMap;
import java.util.regex.Pattern;

/**
 * Implements MessageCallback so the app's engine can call invoke for the types listed in
 * getMsgTypes. It also implements Handler.Callback so share outcomes posted through UIHandler come
 * back to handleMessage.
 */
public class CngoCoursePaperActivity extends ActionBarBaseActivity implements MessageEngine.MessageCallback, Handler.Callback {
    /**
     * RELOAD_REVIEW_INFO and ADD_GROWTH are the engine message codes this activity registers.
     * PAY_COURSE_REQUEST is the request code used to open the pay screen, and PAY_COURSE_SUCCESS
     * is the result code onActivityResult checks for. SHOW_ and HIDE_COURSEINFOS are the codes
     * msgHandler dispatches.
     */
    public static final int RELOAD_REVIEW_INFO = 8;
    public static final int ADD_GROWTH = 9;
    public static final int PAY_COURSE_SUCCESS = 5;
    public static final int PAY_COURSE_REQUEST = 6;
    public static final int SHOW_COURSEINFOS = 1;
    public static final int HIDE_COURSEINFOS = 2;
    /**
     * Created in onCreate on the main thread. Layout changes requested through it therefore run on
     * the main looper, whichever thread sends the message.
     */
    private Handler msgHandler;
    protected String[] fragmentArrayList;
    protected String[] titles;
    protected PopupDialog mPopupDialog;
    protected FixHeightViewPager mFragmentPager;
    private int mCourseId;
    private String mTitle;
    private int currentColor = R.color.action_bar_bg;
    /**
     * Rebuilt for each lesson load. getLessonResultType fills it and loadLessonFragment copies it
     * into the new fragment's arguments, so the fill must happen before the fragment is created.
     */
    private Bundle fragmentData;
    private RelativeLayout mRootView;
    private PagerSlidingTabStrip mTabs;
    private LinearLayout mBottom_ll;
    private RelativeLayout mCourseInfoLabel;
    private FrameLayout mVideoPlayFl;
    private WeldeMexIconView mCourseVideoBtnIv;
    private WeldeMexTextBtn mExitBtn;
    private WeldeMexTextBtn mReviewBtn;
    private WeldeMexTextBtn mDashangBtn;
    private WeldeMexTextBtn mShareBtn;
    private WeldeMexTextBtn mFavoriteBtn;
    private RelativeLayout mExitBtnRl;
    private RelativeLayout mReviewBtnRl;
    private RelativeLayout mDashangBtnRl;
    private RelativeLayout mShareBtnRl;
    private RelativeLayout mFavoriteBtnRl;
    private TextView mCourseTitleView;
    private TextView mCourseStudentNumView;
    private RatingBar mCourseStarView;
    private TextView mLiveFlag;
    private TextView mCourseReviewNums;
    /**
     * Null until the first Course/getCourse response parses. A RELOAD_REVIEW_INFO message can
     * later replace it, and loadCourseMember overwrites its member field.
     */
    private CourseDetailsResult mCourseDetailsResult;
    private RewardPersonDialogFragment mRewardPersonDialogFragment;
    /**
     * Arguments for the reward dialog, kept after the first successful fetch. While it is null,
     * every click on the dashang container sends a new request.
     */
    private Bundle mRewardPersonBundle;
    private MyPagerAdapter fragmentAdapter;
    /**
     * Stays 0 until the exit sequence starts and then becomes 1. The exit container and the back
     * key both check it, so the closing overlay and the delayed finish start only once.
     */
    private int isrunfinish = 0;
    private String VIDEO_FRAGMENT_TAG="cngo_course_video_fragment";
    /**
     * learnCourse sets it to 1 when a join comes back paid. loadCourseMember reads it, sends
     * AUTOLOADLESSON to the lessons fragment and resets it to 0.
     */
    private int should_autoplay = 0;
    /**
     * Thumbnail for WeChat shares. It stays null until the AppUtil.getImage callback in
     * initCourseInfo delivers the course's small picture.
     */
    private Bitmap mCachePicBitmap;
    //第三方分享
    private static final int MSG_AUTH_CANCEL = 3;
    /**
     * The three MSG_AUTH codes are posted to this activity through UIHandler, and handleMessage
     * turns each one into a toast.
     */
    private static final int MSG_AUTH_ERROR= 4;
    private static final int MSG_AUTH_COMPLETE = 7;
    /**
     * Passed to ShareUtil. Each outcome only posts an empty message, so the toasts and the growth
     * request run in handleMessage rather than on the share SDK's callback thread.
     */
    private final PlatformActionListener mPlatformActionListener = new PlatformActionListener() {
        public void onComplete(Platform platform, int action,
                               HashMap<String, Object> res) {
            UIHandler.sendEmptyMessage(MSG_AUTH_COMPLETE, CngoCoursePaperActivity.this);
        }

        public void onError(Platform platform, int action, Throwable t) {
            UIHandler.sendEmptyMessage(MSG_AUTH_ERROR, CngoCoursePaperActivity.this);
        }

        public void onCancel(Platform platform, int action) {
            UIHandler.sendEmptyMessage(MSG_AUTH_CANCEL, CngoCoursePaperActivity.this);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is set before super.onCreate so it is in force when the base class and
        // setContentView build their views.
        setTheme(R.style.WeldemexTranslucentActionBar);
        super.onCreate(savedInstanceState);
        mActionBar.hide();
        setContentView(R.layout.cngo_course_page_layout);
        // The handler must exist before registMsgSource and before any configuration change,
        // because invoke and onConfigurationChanged post straight to it.
        msgHandler = new Handler()
        {
            public void handleMessage(android.os.Message msg) {
                super.handleMessage(msg);
                switch (msg.what)
                {
                    case SHOW_COURSEINFOS:
                        showCourseinfos();
                        break;
                    case HIDE_COURSEINFOS:
                        hideCourseinfos();
                        break;
                }
            };
        };
        // Three titles pair by index with the three fragment names parseRequestData chooses. The
        // adapter takes its page count from this array.
        titles = new String[]{"介绍", "课时", "评价"};
        // Must run before initFragmentPaper, whose loadCourseInfo sends mCourseId. If the extra is
        // missing the id is 0.
        initIntentData();
        initFragmentPaper();

        //启动播放服务器
        app.startPlayCacheServer(mActivity);
        // Registers for the message types from getMsgTypes. onDestroy undoes this with
        // unRegistMsgSource.
        app.registMsgSource(this);


    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Portrait restores the header, tabs, pager and bottom bar and gives the video frame 2/7
        // of the screen. Landscape hides all of them and gives the frame the full height. The
        // action bar stays hidden either way.
        if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {

            msgHandler.obtainMessage(SHOW_COURSEINFOS).sendToTarget();
            hideActionBar();

        }else if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {

            msgHandler.obtainMessage(HIDE_COURSEINFOS).sendToTarget();
            hideActionBar();
        }

    }

    /**
     * Inverse of hideCourseinfos. Each view is null-checked because a message can arrive before
     * initFragmentPaper has looked the views up.
     */
    private void showCourseinfos(){
        if(mCourseInfoLabel!=null)
            mCourseInfoLabel.setVisibility(View.VISIBLE);
        if(mFragmentPager!=null)
            mFragmentPager.setVisibility(View.VISIBLE);
        if(mTabs!=null)
            mTabs.setVisibility(View.VISIBLE);
        if(mBottom_ll!=null)
            mBottom_ll.setVisibility(View.VISIBLE);

        // The screen height is read after the rotation. With heightPixels 1920, 1920*2/7 = 3840/7
        // = 548 px by integer division. Multiplying before dividing keeps the fraction from
        // truncating to 0.
        if(mVideoPlayFl!=null){
            DisplayMetrics metric = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(metric);
            int windowsHeight = metric.heightPixels;
            ViewGroup.LayoutParams params = mVideoPlayFl.getLayoutParams();
            // Writes into the frame's own LayoutParams object; the visibility changes above
            // request the layout that applies it.
            params.height = windowsHeight*2/7;
        }

    }

    private void hideCourseinfos(){
        if(mCourseInfoLabel!=null)
            mCourseInfoLabel.setVisibility(View.GONE);
        if(mFragmentPager!=null)
            mFragmentPager.setVisibility(View.GONE);
        if(mTabs!=null)
            mTabs.setVisibility(View.GONE);
        if(mBottom_ll!=null)
            mBottom_ll.setVisibility(View.GONE);

        if(mVideoPlayFl!=null){
            DisplayMetrics metric = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(metric);
            int windowsHeight = metric.heightPixels;
            ViewGroup.LayoutParams params = mVideoPlayFl.getLayoutParams();
             // In landscape the video frame takes the whole display height, e.g. 1080 px on a
             // 1920x1080 screen.
             params.height = windowsHeight;
        }

    }

    private void initIntentData() {
        Intent data = getIntent();
        // A null intent leaves mCourseId at its default of 0, and getIntExtra also gives 0 when
        // the extra is absent.
        if (data != null) {
            mCourseId = data.getIntExtra("courseId", 0);
        }
    }

    protected void initFragmentPaper() {
        mRootView = (RelativeLayout) findViewById(R.id.course_root_view);
        mTabs = (PagerSlidingTabStrip) findViewById(R.id.course_info_column_tabs);
        mFragmentPager = (FixHeightViewPager) findViewById(R.id.course_info_column_pager);
        //标题信息容器
        mCourseInfoLabel = (RelativeLayout) findViewById(R.id.course_info_label);

        mVideoPlayFl = (FrameLayout) findViewById(R.id.course_lesson_video_play);
        mCourseVideoBtnIv = (WeldeMexIconView) findViewById(R.id.course_lesson_video_play_btn_iv);

        mExitBtn = (WeldeMexTextBtn) findViewById(R.id.course_exit_etb);
        mReviewBtn = (WeldeMexTextBtn) findViewById(R.id.course_review_etb);
        mDashangBtn = (WeldeMexTextBtn) findViewById(R.id.course_dashang_etb);
        mShareBtn = (WeldeMexTextBtn) findViewById(R.id.course_share_etb);
        mFavoriteBtn = (WeldeMexTextBtn) findViewById(R.id.course_favorite_etb);

        //容器
        mExitBtnRl = (RelativeLayout) findViewById(R.id.cngo_course_exit_rl);
        mReviewBtnRl = (RelativeLayout) findViewById(R.id.cngo_course_review_rl);
        mDashangBtnRl = (RelativeLayout) findViewById(R.id.cngo_course_dashang_rl);
        mShareBtnRl = (RelativeLayout) findViewById(R.id.cngo_course_share_rl);
        mFavoriteBtnRl = (RelativeLayout) findViewById(R.id.cngo_course_favorite_rl);

        mBottom_ll = (LinearLayout) findViewById(R.id.course_info_bottom_ll);
        // Created with an empty listener. showuserJoinCourse sets the message, title, OK listener
        // and OK text each time before it shows the dialog.
        mPopupDialog = PopupDialog.createMuilt(mActivity, "提示", "", new PopupDialog.PopupClickListener() {

            @Override
            public void onClick(int button) {

            }
        });
        mExitBtnRl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The first click starts the exit. Later clicks, and later back presses, see
                // isrunfinish == 1 and do nothing.
                if(isrunfinish==0) {
                    isrunfinish=1;
                    removeVideoFragment();
                }
            }
        });
        //评论课程
        mReviewBtnRl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                reviewCourse();
            }
        });
        //打赏主播
        mDashangBtnRl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A user who is not logged in is sent to login first. onActivityResult reloads
                // membership after a successful login.
                if(app.loginUser==null) {
                    LoginActivity.startForResult(mActivity);
                    return;
                }


                // Needs loaded details with at least one teacher. Otherwise the click does nothing
                // and the container stays enabled.
                if(mCourseDetailsResult!=null&&mCourseDetailsResult.course!=null&&mCourseDetailsResult.course.teachers!=null&&mCourseDetailsResult.course.teachers.length!=0) {
                    //加锁
                    mDashangBtnRl.setEnabled(false);
                    if(mRewardPersonDialogFragment==null)
                        mRewardPersonDialogFragment = new RewardPersonDialogFragment();

                    if(mRewardPersonBundle==null){
                        //网络加载信息
                        RequestUrl url = app.bindUrl("User/getRewardInfoAndAccount",true);
                        // The dialog always targets the first teacher in the list.
                        url.setParams(new String[]{"touserid",mCourseDetailsResult.course.teachers[0].id+""});

                        mActivity.ajaxPost(url, new ResultCallback(){
                            @Override
                            public void callback(String url, String object, AjaxStatus ajaxStatus) {
                                RewardAccount ra = mActivity.parseJsonValue(object, new TypeToken<RewardAccount>(){});
                                // Re-enabled whatever the response. If parsing fails, no dialog is
                                // shown and mRewardPersonBundle stays null, so the next click
                                // tries again.
                                mDashangBtnRl.setEnabled(true);
                                if(ra!=null) {
                                    Bundle bd= new Bundle();
                                    bd.putString("reward_nickname",ra.toUser.nickname);
                                    bd.putString("reward_tourerid",""+ra.toUser.id);
                                    bd.putString("reward_numnote",ra.currAvailableCoin);
                                    bd.putString("reward_logo",ra.toUser.smallAvatar);
                                    bd.putString("rewrad_text",ra.rewardtip);

                                    mRewardPersonBundle = bd;
                                    // The same fragment instance keeps these arguments, so later
                                    // clicks in the else branch can show it without setting them
                                    // again.
                                    mRewardPersonDialogFragment.setArguments(bd);
                                   mRewardPersonDialogFragment.show(mFragmentManager, "rewarddialog");
                                }

                            }
                        });

                    }else{
                        //解锁
                        mDashangBtnRl.setEnabled(true);
                        // Cached path: reuses the dialog and its earlier arguments without a
                        // network call.
                        mRewardPersonDialogFragment.show(mFragmentManager, "dialog");
                    }

                }




            }
        });
        //分享课程
        mShareBtnRl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareCourse();
            }
        });
        //收藏课程
        mFavoriteBtnRl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Nothing to do until course details are loaded. The button is re-enabled in the
                // request callback whether or not the server confirms.
                if (mCourseDetailsResult == null) {
                    return;
                }
                // Disabled so a second toggle cannot go out while a request is pending. The flag
                // the request flips is read at click time.
                mFavoriteBtnRl.setEnabled(false);
                if (mCourseDetailsResult.userFavorited) {
                    unFavoriteCourse(mCourseId);
                } else {
                    favoriteCourse(mCourseId);
                }
            }
        });
        loadCourseInfo();
    }

    /**
     * Posts Course/favoriteCourse. Only a response that parses to true sets userFavorited and
     * swaps the icon. A false or unparsable reply leaves the state as it was.
     */
    private void favoriteCourse(int courseId) {

        RequestUrl url = app.bindUrl("Course/favoriteCourse", true);
        url.setParams(new String[]{"courseId", String.valueOf(courseId)});
        mActivity.ajaxPost(url, new ResultCallback() {
            @Override
            public void callback(String url, String object, AjaxStatus ajaxStatus) {
                super.callback(url, object, ajaxStatus);
                mFavoriteBtnRl.setEnabled(true);
                Boolean result = mActivity.parseJsonValue(object, new TypeToken<Boolean>() {
                });
                if (result != null && result) {
                    mCourseDetailsResult.userFavorited = true;
                    setFavoriteBtnIcon();
                    ToastUtils.show(mContext, "收藏成功");
                }
            }
        });
    }

    /**
     * Mirror of favoriteCourse for Course/unFavoriteCourse. Only a parsed true clears
     * userFavorited and restores the plain icon.
     */
    private void unFavoriteCourse(int courseId) {
        RequestUrl url = app.bindUrl("Course/unFavoriteCourse", true);
        url.setParams(new String[]{"courseId", courseId + ""});
        mActivity.ajaxPost(url, new ResultCallback() {
            @Override
            public void callback(String url, String object, AjaxStatus ajaxStatus) {
                super.callback(url, object, ajaxStatus);
                mFavoriteBtnRl.setEnabled(true);
                Boolean result = mActivity.parseJsonValue(object, new TypeToken<Boolean>() {
                });
                if (result != null && result) {
                    mCourseDetailsResult.userFavorited = false;
                    setFavoriteBtnIcon();
                    ToastUtils.show(mContext, "取消收藏");
                }
            }
        });
    }


    /**
     * Reads mCourseDetailsResult without a null check. Its callers run only after details have
     * loaded.
     */
    private void setFavoriteBtnIcon() {
        if (mCourseDetailsResult.userFavorited) {
            mFavoriteBtn.setIcon(R.string.font_btn_faviroted);
        } else {
            mFavoriteBtn.setIcon(R.string.font_btn_favirote);
        }
    }

    /**
     * Checked in order: login, then loaded details, then membership. A non-member gets the join
     * prompt, and a member gets the review page opened through the plugin engine.
     */
    private void reviewCourse() {
        if (app.loginUser == null) {
            LoginActivity.startForResult(mActivity);
        } else if (mCourseDetailsResult != null) {
            if (mCourseDetailsResult.member == null) {
                showuserJoinCourse();
            } else {
                Bundle bundle = new Bundle();
                bundle.putString("fragment", "RecommendCourseFragment");
                bundle.putString("title", "评价课程");
                bundle.putInt("courseId", mCourseId);
                app.mEngine.runNormalPluginWithBundle("FragmentPageActivity", mActivity, bundle);
            }
        }

    }

    public void showuserJoinCourse() {
        if (mPopupDialog != null) {
            mPopupDialog.setMessage("请先加入学习");
            mPopupDialog.setTitle("提示");
            mPopupDialog.setOkListener(new PopupDialog.PopupClickListener() {

                @Override
                public void onClick(int button) {
                    // Only the OK button proceeds. Any other button just closes the dialog.
                    if (button == PopupDialog.OK) {
                        if (app.loginUser == null) {
                            LoginActivity.startForResult(mActivity);
                        } else {
                            final Course course = mCourseDetailsResult.course;
                            // A price above 0 opens PayCourseActivity for a result, which comes
                            // back to onActivityResult with PAY_COURSE_REQUEST. A free course is
                            // joined at once through learnCourse.
                            if (course.price > 0) {
                                app.mEngine.runNormalPluginForResult(
                                        "PayCourseActivity", mActivity,
                                        CngoCoursePaperActivity.PAY_COURSE_REQUEST,
                                        new PluginRunCallback() {

                                            @Override
                                            public void setIntentDate(Intent startIntent) {
                                                startIntent.putExtra("price", course.price);
                                                startIntent.putExtra("title", course.title);
                                                startIntent.putExtra("payurl", mTitle);
                                                startIntent.putExtra("courseId", mCourseId);
                                            }
                                        });
                            } else {
                                learnCourse();
                            }

                        }
                    }

                }
            });
            mPopupDialog.setOkText("去学习");
            mPopupDialog.show();
        }
    }

    /**
     * Joins a course through Order/payCourse. The load dialog is dismissed on every failure path.
     * On a paid "ok" result, loadCourseMember dismisses it instead.
     */
    private void learnCourse() {
        final LoadDialog loadDialog = LoadDialog.create(mContext);
        loadDialog.show();
        RequestUrl url = app.bindUrl("Order/payCourse", true);
        // The request names a fixed payment value together with the course id, whatever the
        // course's price.
        url.setParams(new String[]{"payment", "alipay", "courseId",
                String.valueOf(mCourseId)});
        ajaxPost(url, new ResultCallback() {
            @Override
            public void callback(String url, String object, AjaxStatus ajaxStatus) {
                PayStatus payStatus = parseJsonValue(object, new TypeToken<PayStatus>() {
                });
                if (payStatus == null) {
                    loadDialog.dismiss();
                    longToast("加入学习失败！");
                } else if (!"ok".equals(payStatus.status)) {
                    loadDialog.dismiss();
                    longToast(payStatus.message);
                } else {
                    // Only a paid "ok" result marks the course for autoplay and reloads
                    // membership. An "ok" that is not paid just closes the dialog.
                    if (payStatus.paid) {
                        should_autoplay = 1;
                        loadCourseMember(loadDialog);
                    } else {
                        loadDialog.dismiss();
                    }

                }
            }
        });
    }


    private void shareCourse() {
        if (mCourseDetailsResult == null) {
            return;
        }
        Course course = mCourseDetailsResult.course;

        // Builds schoolHost + "School/getShradCourseUrl?courseId=" + id, e.g. courseId 12 ends in
        // "?courseId=12". shareToMM builds the same URL and must stay in step.
        StringBuilder str = new StringBuilder(app.schoolHost);
        str.append("School/getShradCourseUrl").append("?courseId=")
                .append(course.id);
        ShareUtil shareUtil = new ShareUtil(mContext);

        shareUtil.initShareParams(R.drawable.icon, course.title, str.toString(),
                AppUtil.coverCourseAbout(course.about), course.middlePicture,app.host,mPlatformActionListener);
        // Maps the chosen platform to a WeChat scene: "Wechat" gives 0, "WechatFavorite" gives 2
        // and any other name gives 1. The WeChat SDK uses these values for chat, favorites and
        // timeline.
        shareUtil.show(new ShareHandler() {

            @Override
            public void handler(String platForm) {
                int type = 1;
                if ("Wechat".equals(platForm)) {
                    type = 0;
                } else if ("WechatFavorite".equals(platForm)) {
                    type = 2;
                }
                shareToMM(mCourseDetailsResult.course, mContext, type);
            }
        });

    }

    /**
     * Builds a WeChat webpage message whose URL, title and description match the ones shareCourse
     * passes to ShareUtil, then sends it to the given scene. The thumbnail is whatever
     * mCachePicBitmap holds at that moment.
     */
    private boolean shareToMM(Course course, Context context, int scene) {
        String appId = getResources().getString(R.string.app_id);
        IWXAPI api = WXAPIFactory.createWXAPI(context, appId, true);
        api.registerApp(appId);

        WXTextObject textObj = new WXTextObject();
        textObj.text = "分享课程";
        WXWebpageObject wxobj = new WXWebpageObject();
        StringBuilder str = new StringBuilder(app.schoolHost);
        str.append("School/getShradCourseUrl").append("?courseId=")
                .append(course.id);
        wxobj.webpageUrl = str.toString();

        WXMediaMessage msg = new WXMediaMessage();
        msg.mediaObject = wxobj;
        msg.description = AppUtil.coverCourseAbout(course.about);
        msg.title = course.title;

        msg.setThumbImage(mCachePicBitmap);

        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.scene = scene;

        // The transaction id is the current time in milliseconds. It is recorded as both key and
        // value in the app-wide map, which is created on first use.
        String mtransaction = String.valueOf(System.currentTimeMillis());
        if (app.mWeixinShareTransactions == null) {
            app.mWeixinShareTransactions = new HashMap<String, String>();
        }
        app.mWeixinShareTransactions.put(mtransaction, mtransaction);
        req.transaction = mtransaction;
        req.message = msg;
        // Returns the SDK's send result. The caller in shareCourse does not use it.
        return api.sendReq(req);
    }

    /**
     * The RELOAD_REVIEW_INFO branch replaces mCourseDetailsResult with the fresh result when it
     * parses, so a failed reload keeps the loaded one. It then
     * updates the header rating and forwards rating and ratingNum to the review fragment as
     * RELOAD_RATING.
     */
    @Override
    public void invoke(WidgetMessage message) {
        switch (message.type.code) {
            case SHOW_COURSEINFOS:
                // SHOW_ and HIDE_COURSEINFOS go through msgHandler instead of direct calls, so the
                // view changes run on the main looper.
                msgHandler.obtainMessage(SHOW_COURSEINFOS).sendToTarget();
                break;
            case HIDE_COURSEINFOS:
                msgHandler.obtainMessage(HIDE_COURSEINFOS).sendToTarget();
                break;
            case RELOAD_REVIEW_INFO:
                loadCourse(new NormalCallback<String>() {

                    @Override
                    public void success(String object) {
                        CourseDetailsResult result = mActivity.parseJsonValue(object, new TypeToken<CourseDetailsResult>() {
                        });
                        if (result != null) {
                            mCourseDetailsResult = result;
                            final Course course = mCourseDetailsResult.course;
                            if (course != null) {
                                // mCourseStarView and mCourseReviewNums are looked up in
                                // initCourseInfo, so this branch relies on the first load having
                                // finished.
                                mCourseStarView.setRating((float) course.rating);
                                mCourseReviewNums.setText(String.format("(%s)", course.ratingNum));
                                Bundle bundle = new Bundle();
                                bundle.putDouble("rating", course.rating);
                                bundle.putString("ratingNum", course.ratingNum);
                                app.sendMsgToTarget(
                                        CngoCourseReviewFragment.RELOAD_RATING,
                                        bundle, CngoCourseReviewFragment.class);

                            }
                        }


                    }
                });
                break;
            case ADD_GROWTH:
                // Growth is requested by the same method a successful share triggers in
                // handleMessage.
                AddGrowthByShared();
                break;
        }

    }

    /**
     * Covers the root view with a full-size loading overlay until the first response arrives. The
     * overlay is hidden after parseRequestData even when parsing fails, in which case only the
     * error toast is shown.
     */
    private void loadCourseInfo() {
        final View mLoadView = getLoadView();
        mRootView.addView(mLoadView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        loadCourse(new NormalCallback<String>() {

            @Override
            public void success(String obj) {
                parseRequestData(obj);

                mLoadView.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Posts Course/getCourse for mCourseId and hands the raw response string to the caller without
     * checking ajaxStatus. Parsing and error handling belong to each caller.
     */
    private void loadCourse(final NormalCallback<String> callback) {
        RequestUrl url = app.bindUrl("Course/getCourse", true);
        url.setParams(new String[]{"courseId", mCourseId + ""});
        ajaxPost(url, new ResultCallback() {

            @Override
            public void update(String url, String object, AjaxStatus ajaxStatus) {

            }

            @Override
            public void callback(String url, String object, AjaxStatus ajaxStatus) {
                callback.success(object);
            }
        });
    }

    private void parseRequestData(String object) {
        mCourseDetailsResult = mActivity.parseJsonValue(object, new TypeToken<CourseDetailsResult>() {
        });
        if (mCourseDetailsResult != null&&mCourseDetailsResult.course!=null) {
            // A "live" course puts LiveCourseLessonsFragment at index 1 and any other type puts
            // CngoCourseLessonsFragment there. The lessons tab is index 1 in both cases, which
            // selectLessonFragment relies on.
            if (mCourseDetailsResult.course.type.equals("live")) {
                fragmentArrayList = new String[]{"CngoCourseIntroductionFragment", "LiveCourseLessonsFragment", "CngoCourseReviewFragment"};
            } else {

                fragmentArrayList = new String[]{"CngoCourseIntroductionFragment", "CngoCourseLessonsFragment", "CngoCourseReviewFragment"};
            }

            // Sets the favorite icon from the freshly loaded userFavorited flag before the pager
            // is built.
            setFavoriteBtnIcon();
            fragmentAdapter = new MyPagerAdapter(mActivity.getSupportFragmentManager(), fragmentArrayList, titles);
            mTabs.setIndicatorColorResource(R.color.action_bar_bg);
            // 4 dp converted to pixels. At a density of 3.0 this is 12 px, and the cast truncates
            // any fraction.
            int pageMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, getResources().getDisplayMetrics());
            mFragmentPager.setPageMargin(pageMargin);
            // The limit equals the page count of 3, so all three tab fragments are created and
            // kept rather than destroyed when they go off screen.
            mFragmentPager.setOffscreenPageLimit(fragmentArrayList.length);
            mFragmentPager.setAdapter(fragmentAdapter);
            mTabs.setViewPager(mFragmentPager);
            changeColor(currentColor);
            initCourseInfo();
        } else {
            longToast("加载课程信息出现错误！请尝试重新打开课程！");
        }
    }


    /**
     * Pages come from the plugin engine by name. Arguments for each page come from getBundle,
     * which reads mCourseDetailsResult, so the adapter is created only after a successful parse.
     */
    public class MyPagerAdapter extends FragmentPagerAdapter {
        private SparseArray<ViewPagerBaseFragment> mList;

        private String[] titles;
        private String[] fragments;


        public MyPagerAdapter(FragmentManager fragmentManager, String[] fragments, String[] titles) {
            super(fragmentManager);
            this.titles = titles;
            this.fragments = fragments;
            mList = new SparseArray<ViewPagerBaseFragment>();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return titles[position];
        }

        @Override
        public int getCount() {
            // The page count comes from titles, so fragments must have at least as many names.
            // Both arrays hold three entries here.
            return titles.length;
        }

        @Override
        public ViewPagerBaseFragment getItem(final int position) {
            // Each page is built once and cached in mList by position. Later calls for the same
            // position return the same instance instead of running the plugin again.
            ViewPagerBaseFragment fragment = mList.get(position);

            if (fragment != null) {
                return fragment;
            }
            fragment = (ViewPagerBaseFragment) app.mEngine.runPluginWithFragment(fragments[position], mActivity, new PluginFragmentCallback() {

                @Override
                public void setArguments(Bundle bundle) {
                    bundle.putAll(getBundle(fragments[position]));
                }
            });
            mList.put(position, fragment);
            return fragment;
        }

    }

    /**
     * Records the color so a later call to changeColor(currentColor) reapplies the same indicator
     * resource.
     */
    private void changeColor(int newColor) {
        mTabs.setIndicatorColorResource(newColor);
        currentColor = newColor;
    }

    /**
     * Header views are looked up here rather than in initFragmentPaper, so they stay null until
     * the first course load succeeds.
     */
    private void initCourseInfo() {
        mCourseTitleView = (TextView) findViewById(R.id.course_title);
        mCourseStudentNumView = (TextView) findViewById(R.id.course_student_num);
        mCourseStarView = (RatingBar) findViewById(R.id.course_student_star);
        mLiveFlag = (TextView) findViewById(R.id.live_flag);
        mCourseReviewNums = (TextView) findViewById(R.id.course_rating_num);
        Course course = mCourseDetailsResult.course;
        mCourseTitleView.setText(course.title);
        if (course.type.equals("live")) {
            mLiveFlag.setVisibility(View.VISIBLE);
        }else{
            mLiveFlag.setVisibility(View.GONE);
        }
        // The count is hidden unless showStudentNumType is "opened", but its text is still set
        // below. For studentNum 120 the text is "120" followed by the suffix.
        if (!"opened".equals(course.showStudentNumType)) {

            mCourseStudentNumView.setVisibility(View.GONE);
        }
        mCourseStudentNumView.setText(String.format("%s人在学", course.studentNum));
        mCourseStarView.setRating((float) course.rating);
        mCourseReviewNums.setText(String.format("(%s)", course.ratingNum));

        Member member = mCourseDetailsResult.member;
        // Any existing membership opens the lessons tab at once. A non-member stays on the first
        // tab.
        if (member != null) {
            //默认选择课时item
            selectLessonFragment();
        }
        mCourseVideoBtnIv.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // AUTOLOADLESSON goes to the lessons fragment. The same message is sent after a fresh
                // join in loadCourseMember.
                app.sendMsgToTarget(CngoCourseLessonsFragment.AUTOLOADLESSON, null, CngoCourseLessonsFragment.class);
            }
        });

        //获取分享图片bitmap
        AppUtil.getImage(mContext, course.smallPicture, new NormalCallback<Bitmap>(){
            @Override
            public void success(Bitmap obj) {
                mCachePicBitmap = obj;
            }
        });

    }

    /**
     * INVISIBLE rather than GONE, so the button's space in the layout is kept. The pager also
     * moves to the lessons tab.
     */
    public void  setCourseVideoBtnIvHide(){
        mCourseVideoBtnIv.setVisibility(View.INVISIBLE);
        selectLessonFragment();
    }

    /**
     * Inflated without a parent. Callers supply MATCH_PARENT sizes when they add the view to
     * mRootView.
     */
    private View getLoadView() {
        return LayoutInflater.from(mContext).inflate(R.layout.page_loading_layout, null);
    }
    private View getCloseView() {
        return LayoutInflater.from(mContext).inflate(R.layout.page_closing_layout, null);
    }



    @Override
    public MessageType[] getMsgTypes() {

        // The source is the simple class name, "CngoCoursePaperActivity". Only the
        // RELOAD_REVIEW_INFO and ADD_GROWTH codes are registered under it.
        String source = getClass().getSimpleName();
        MessageType[] messagereg = {new MessageType(RELOAD_REVIEW_INFO, source), new MessageType(ADD_GROWTH, source)};
        return messagereg;
    }

    private void selectLessonFragment() {
        // Index 1 is the lessons tab in both fragment lists. false switches pages without a smooth
        // scroll.
        mFragmentPager.setCurrentItem(1, false);
    }

    @Override
    public boolean handleMessage(android.os.Message msg) {
        switch (msg.what) {
            case MSG_AUTH_CANCEL: {
                mActivity.longToast("取消分享");
            }
            break;
            case MSG_AUTH_ERROR: {
                mActivity.longToast("分享失败");
            }
            break;
            case MSG_AUTH_COMPLETE: {
                mActivity.longToast("分享成功");
                AddGrowthByShared();
            }
            break;
        }
        // Returns false, which under Handler.Callback's contract leaves the message unconsumed.
        return false;
    }



    /**
     * Reads the title from mCourseTitleView, so it needs initCourseInfo to have run. The response
     * is passed to the base callback and nothing else is done with it.
     */
    private void AddGrowthByShared() {
        RequestUrl url = app.bindUrl("User/AddGrowthBySharedCourse", true);
        url.setParams(new String[]{"id", mCourseId + "", "type", "course", "title", mCourseTitleView.getText().toString()});

        mActivity.ajaxPost(url, new ResultCallback() {
            @Override
            public void callback(String url, String object, AjaxStatus ajaxStatus) {
                super.callback(url, object, ajaxStatus);

            }
        });
    }

    /**
     * Builds the arguments for one pager page by fragment name. The introduction gets the teachers
     * and the about text. Both lesson fragments get the course id, and the review fragment also
     * gets rating and ratingNum. Any other name gets an empty bundle.
     */
    private Bundle getBundle(String fragmentName) {
        Course course = mCourseDetailsResult.course;
        Bundle bundle = new Bundle();
        if (fragmentName.equals("CngoCourseIntroductionFragment")) {
            bundle.putSerializable("ids", course.teachers);
            bundle.putStringArray("contents", new String[]{course.about});

        } else if (fragmentName.equals("CngoCourseLessonsFragment")) {
            bundle.putInt("courseId", course.id);

        } else if (fragmentName.equals("CngoCourseReviewFragment")) {
            bundle.putInt("courseId", course.id);
            bundle.putDouble("rating", course.rating);
            bundle.putString("ratingNum", course.ratingNum);
        } else if (fragmentName.equals("LiveCourseLessonsFragment")) {
            bundle.putInt("courseId", course.id);
        }

        return bundle;
    }

    /**
     * May return null before the first load. It may also return a newer object after a
     * RELOAD_REVIEW_INFO message.
     */
    public CourseDetailsResult getCourseResult() {
        return mCourseDetailsResult;
    }

    /**
     * Called from outside with a lesson id and type. A logged-out user is looked up as user 0. If
     * a downloaded M3U8 record exists for this user, lesson and domain, the lesson is read from
     * the local cache; otherwise it is fetched from the server.
     */
    public void loadLesson(final int lessonId, final String mLessonType) {

        int user_id =0;
        if(app.loginUser==null)
            user_id = 0;
        else
            user_id = app.loginUser.id;
        M3U8DbModle downloaded = M3U8Uitl.queryM3U8Modle(mContext,user_id, lessonId, app.domain,1);
            if(downloaded!=null){//缓存视频
                loadLessonFromCache(lessonId,mLessonType);
            }else{
                //从网络获取
                loadLessonFromNet(lessonId, mLessonType);
            }

    }
    /**
     * Resets fragmentData before the request. When the response parses, the callback fills
     * fragmentData, records the course and lesson ids on the activity and opens the matching
     * lesson fragment. A failed parse opens nothing.
     */
    private void loadLessonFromNet(final int lessonId, final String mLessonType){
        fragmentData = new Bundle();
        RequestUrl requestUrl = app.bindUrl("Lesson/getLesson", true);
        requestUrl.setParams(new String[]{"courseId", mCourseId + "", "lessonId", lessonId + ""});
        ajaxPost(requestUrl, new ResultCallback() {

            @Override
            public void callback(String url, String object, AjaxStatus ajaxStatus) {
                LessonItem result = getLessonResultType(mLessonType, object, false,lessonId);
                if (result != null) {
                    mActivity.setVideoCourseIDANDLessonID(result.courseId, lessonId);
                    switchLoadLessonContent(result);
                }
            }

        });
    }
    /**
     * Reads the lesson JSON synchronously from the data_cache table, where DownloadLessonVideo
     * stored it. Lesson 42 is looked up with type "lesson" and key "lesson-42".
     */
    public void loadLessonFromCache(final int lessonId, final String mLessonType){
        //从缓存加载
        SqliteUtil sqliteUtil = SqliteUtil.getUtil(mContext);
        String object = sqliteUtil.query(String.class, "value", "select * from data_cache where type=? and key=?", 
                "lesson", "lesson-" + lessonId);

        fragmentData = new Bundle();
        LessonItem result = getLessonResultType(mLessonType, object, true,lessonId);
        if (result != null) {
            mActivity.setVideoCourseIDANDLessonID(result.courseId, lessonId);
            switchLoadLessonContent(result);
        }
    }


    /**
     * "NeteaseOpenCourse" media only shows a toast. A VIDEO lesson whose mediaSource is not "self"
     * uses WebVideoLessonFragment. Every other lesson uses the name built from its type's
     * getType() followed by "LessonFragment".
     */
    private void switchLoadLessonContent(LessonItem result) {
        CourseLessonType lessonType = CourseLessonType.value(result.type);
        if ("NeteaseOpenCourse".equals(result.mediaSource)) {
            mActivity.longToast("客户端暂不支持网易云视频");
        } else if (lessonType == CourseLessonType.VIDEO && !"self".equals(result.mediaSource)) {
            loadLessonFragment("WebVideoLessonFragment");
        } else {
            StringBuilder sb = lessonType.getType();
            sb.append("LessonFragment");
            loadLessonFragment(sb.toString());
        }
    }

    /**
     * Builds the named plugin fragment with a copy of fragmentData and swaps it into the video
     * frame with a fade animation.
     */
    private void loadLessonFragment(final String fragmentName) {
        Log.d(null, "fragmentName->" + fragmentName);
        FragmentTransaction fragmentTransaction = mFragmentManager.beginTransaction();
        Fragment lessonFragment = app.mEngine.runPluginWithFragment(
                fragmentName, mActivity, new PluginFragmentCallback() {

                    @Override
                    public void setArguments(Bundle bundle) {
                        bundle.putAll(fragmentData);
                    }
                });
        fragmentTransaction.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out);
        // replace drops any earlier lesson fragment in the frame. The fixed tag is what
        // removeVideoFragment later looks up.
        fragmentTransaction.replace(R.id.course_lesson_video_play, lessonFragment, VIDEO_FRAGMENT_TAG);
        fragmentTransaction.commit();
    }

    /**
     * Every lesson type is parsed the same way, as LessonItem<String>. The method returns the item
     * and, as a side effect, writes its values into fragmentData.
     */
    private LessonItem getLessonResultType(String mLessonType, String object, boolean mFromCache,int mLessonId) {
        LessonItem<String> result = null;
        CourseLessonType lessonType = CourseLessonType.value(mLessonType);
        // The incoming type string is turned into its enum name, so the "type" argument the
        // fragment gets always matches a CourseLessonType constant.
        mLessonType = lessonType.name();
        switch (lessonType) {
            case AUDIO:
            case VIDEO:
            case DOCUMENT:
            case PPT:
            case FLASH:
            case TEXT:
            case TESTPAPER:
            case LINK:
            default:
                result = parseJsonValue(object, new TypeToken<LessonItem<String>>() {
                });
                break;
        }
        // A missing or unparsable lesson (e.g. no cache row) opens nothing.
        if (result == null) {
            return null;
        }
        if(mFromCache){
            // 缓存课时由本地播放服务器提供
            result.mediaUri =  "http://localhost:8800/playlist/"+mLessonId;
        }

        fragmentData.putString("type", mLessonType);
        fragmentData.putString("content", result.content);
        // Media fields are added only for VIDEO and AUDIO. Other types get just "type" and
        // "content".
        if (lessonType == CourseLessonType.VIDEO ||
                lessonType == CourseLessonType.AUDIO) {
            fragmentData.putString("mediaUrl", result.mediaUri);
            fragmentData.putBoolean("from_cache", mFromCache);
            fragmentData.putString("mediaSource", result.mediaSource);
            fragmentData.putInt("lessonId", result.id);
            fragmentData.putInt("courseId", result.courseId);
        }
        return result;
    }

    /**
     * Fetches the user's membership for this course. The dialog may be null, as it is when called
     * from onActivityResult.
     */
    private void loadCourseMember(final LoadDialog loadDialog) {
        RequestUrl url = app.bindUrl("Course/getCourseMember", true);
        url.setParams(new String[]{"courseId", String.valueOf(mCourseId)});
        ajaxPost(url, new ResultCallback() {

            @Override
            public void callback(String url, String object, AjaxStatus ajaxStatus) {
                // The dialog is dismissed before parsing, so it closes even if the response is
                // unusable.
                if (loadDialog != null) loadDialog.dismiss();
                Member mCurrentMember = parseJsonValue(object, new TypeToken<Member>() {
                });
                Log.d(null, "Member->" + mCurrentMember);
                // Stored even when null, so a failed lookup leaves the page treating the user as
                // not joined.
                mCourseDetailsResult.member = mCurrentMember;
                if (mCurrentMember != null) {
                    selectLessonFragment();
                }
                if(should_autoplay==1){//刚刚购买成功，需要自动跳左边播放界面
                    should_autoplay = 0;
                    app.sendMsgToTarget(CngoCourseLessonsFragment.AUTOLOADLESSON, null, CngoCourseLessonsFragment.class);
                }
            }

        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A successful payment and a successful login both reload membership so the page
        // reflects the new enrolment.
        if (requestCode == PAY_COURSE_REQUEST && resultCode == PAY_COURSE_SUCCESS) {
            loadCourseMember(null);
        } else if (requestCode == LoginActivity.LOGIN_REQUEST
                && resultCode == LoginActivity.LOGIN_SUCCESS) {

            loadCourseMember(null);
        }

    }


    /**
     * Static so other screens can start a download with their own activity. It checks free space,
     * re-fetches the lesson to get its media URI, and refuses lessons it cannot download.
     * Otherwise it caches the lesson and course JSON, records an M3U8 entry and starts
     * M3U8DownService.
     */
    public static void DownloadLessonVideo(final ActionBarBaseActivity activity, final LessonItem lessonItem, final Course course) {




        // The threshold is 50*1024*1024 = 52,428,800 bytes. Below it, nothing is requested.
        if(CourseDownloadingFragment.getDeviceFreeSize()<50*1024*1024){
            ToastUtils.show(activity,"手机可用空间不足,不能下载!");
            return;
        }

        ToastUtils.show(activity,"开始下载视频");
                    RequestUrl requestUrl = activity.app.bindUrl("Lesson/getLesson", true);
                    requestUrl.setParams(new String[]{"courseId", String.valueOf(course.id) , "lessonId", String.valueOf(lessonItem.id)});
                    activity.ajaxPost(requestUrl, new ResultCallback() {

                        @Override
                        public void callback(String url, String object, AjaxStatus ajaxStatus) {
                            LessonItem videoItem = activity.parseJsonValue(object, new TypeToken<LessonItem>(){});
                            if(videoItem==null) {
                                activity.longToast("获取的视频地址不存在!");//服务器返回异常

                            }else{//真正开始下载

                                // With no uploadFile, a media URI that contains a path such as
                                // "courses/3/lessons/17/media" is refused. With an uploadFile,
                                // "local" storage is refused.
                                if (lessonItem.uploadFile == null) {
                                    //站内媒体地址的课时不支持下载
                                    Pattern urlPattern = Pattern.compile("courses/[\\d]+/lessons/[\\d]+/media",Pattern.DOTALL);
                                    if(urlPattern.matcher(videoItem.mediaUri).find())
                                    {
                                        activity.longToast("暂不支持本地视频下载!");
                                        return;
                                    }
                                }else if("local".equals(lessonItem.uploadFile.storage)){
                                    //本地视频
                                    activity.longToast("暂不支持本地视频下载!");
                                    return;
                                }
                                // These keys, "lesson-<id>" and "course-<id>", are the ones
                                // loadLessonFromCache and other cache readers look up.
                                CourseDownloadingFragment.saveCache(activity, "lesson", "lesson-" + videoItem.id, activity.app.gson.toJson(videoItem));
                                CourseDownloadingFragment.saveCache(activity, "course", "course-" + course.id, activity.app.gson.toJson(course));

                                // Reads loginUser.id directly, so a user must be logged in by the
                                // time the response arrives.
                                M3U8Uitl.saveM3U8Model(activity,videoItem.id,activity.app.domain,activity.app.loginUser.id);
                                M3U8DownService.startDown(activity,videoItem.id,videoItem.courseId,videoItem.title);

                            }


                        }
                    });

    }
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The first back press, with no key repeat, is consumed and starts the exit sequence, and
        // later ones are ignored by isrunfinish. Every other key, and back presses with a repeat
        // count, go to the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK
                && event.getRepeatCount() == 0) {

            if(isrunfinish==0) {
                isrunfinish = 1;
                //移除
                removeVideoFragment();
            }
        } else {
            return super.onKeyDown(keyCode, event);
        }

        return true;
    }
    @Override
    protected void onDestroy() {
        // Unregistering before super.onDestroy stops the engine from calling invoke on a destroyed
        // activity.
        app.unRegistMsgSource(this);
        super.onDestroy();
    }

    /**
     * If a lesson fragment is showing, it is removed and the activity finishes after 3 seconds.
     * Otherwise it finishes after 2 seconds.
     */
    private void removeVideoFragment(){
        Fragment findbytag = mFragmentManager.findFragmentByTag(VIDEO_FRAGMENT_TAG);
        if(findbytag!=null){
            FragmentTransaction fragmentTransaction = mFragmentManager.beginTransaction();
            fragmentTransaction.remove(findbytag);
            fragmentTransaction.commit();
            delayTofinish(3);
        }else{
            delayTofinish(2);
        }
    }

    /**
     * Covers the page with the closing overlay, then calls finish after timenum seconds. For 3
     * that is 3*1000 = 3000 ms.
     */
    private void delayTofinish(int timenum) {
        View closeView = getCloseView();
        mRootView.addView(closeView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            public void run() {
                finish();
            }
        }, timenum*1000);

    }
}
