/*
 * Collects a star rating and a review text for one course or classroom and posts them to
 * Course/reviewCourse or Classroom/reviewClassroom. initView reads the id and the mode from the
 * arguments and binds the submit button. submitReview checks the input, disables the button while
 * the request runs, and enables it again on any answer or error. A true answer shows success,
 * sends a message to the reviewed page's class and closes the host activity. Any other answer
 * shows the server's error message if it parses, or else a generic failure.
 */
package com.weldemex.kuozhi.ui.fragment;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RatingBar;

import com.androidquery.callback.AjaxStatus;
import com.weldemex.kuozhi.R;
import com.weldemex.kuozhi.core.model.RequestUrl;
import com.weldemex.kuozhi.model.ErrorResult;
import com.weldemex.kuozhi.ui.classroom.ClassroomActivity;
import com.weldemex.kuozhi.ui.course.CngoCoursePaperActivity;
import com.weldemex.listener.ResultCallback;
import com.google.gson.reflect.TypeToken;

/**
 * Rating and text review of a course, shown by FragmentPageActivity. Args: "courseId"; with
 * "forclassroom" true that id is a classroom's and the classroom is reviewed. Once saved, the
 * page it came from is told to reload its rating (RELOAD_REVIEW_INFO) and this screen closes.
 */
public class RecommendCourseFragment extends BaseFragment {

    private RatingBar mRatingBar;
    private EditText mContentEdt;
    private Button mSubmitBtn;
    /**
     * Course id or classroom id, depending on mForClassroom; 0 if the argument is missing.
     */
    private int mId;
    private boolean mForClassroom;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContainerView(R.layout.recommend_course_fragment);
    }

    @Override
    protected void initView(View view) {
        super.initView(view);
        Bundle bundle = getArguments();
        mId = bundle.getInt("courseId", 0);
        mForClassroom = bundle.getBoolean("forclassroom", false);

        mRatingBar = (RatingBar) view.findViewById(R.id.recommend_course_rating_bar);
        mContentEdt = (EditText) view.findViewById(R.id.recommend_course_content_edt);
        mSubmitBtn = (Button) view.findViewById(R.id.recommend_course_submit_btn);
        mSubmitBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitReview();
            }
        });
    }

    private void submitReview() {
        // The rating is truncated, so 3.5 stars sends 3, and any value below 1 becomes 0 and is
        // rejected as no rating.
        int rating = (int) mRatingBar.getRating();
        String content = mContentEdt.getText().toString().trim();
        if (rating == 0) {
            mActivity.longToast("请给出评分");
            return;
        }
        // The content is trimmed first, so text of only spaces is rejected and the text sent has
        // no outer spaces.
        if (content.length() == 0) {
            mActivity.longToast("请输入评价内容");
            return;
        }

        // The endpoint and the id key follow the mode: classroomId goes with
        // Classroom/reviewClassroom, and courseId goes with Course/reviewCourse.
        RequestUrl url = app.bindUrl(mForClassroom ? "Classroom/reviewClassroom" : "Course/reviewCourse", true);
        url.setParams(new String[]{mForClassroom ? "classroomId" : "courseId", String.valueOf(mId),
                "rating", String.valueOf(rating), "content", content});

        // Disabled only after the checks pass, so rejected input leaves the button usable, while a
        // second submit is blocked during the post.
        mSubmitBtn.setEnabled(false);
        mActivity.ajaxPost(url, new ResultCallback() {
            @Override
            public void callback(String url, String object, AjaxStatus ajaxStatus) {
                mSubmitBtn.setEnabled(true);
                Boolean saved = mActivity.parseJsonValue(object, new TypeToken<Boolean>() {
                });
                // Only a reply that parses to true counts as saved; null and false both go to the
                // error path.
                if (saved == null || !saved) {
                    // A refused review comes back as the server's error, e.g. not a member yet.
                    ErrorResult errorResult = mActivity.parseJsonValue(object, new TypeToken<ErrorResult>() {
                    });
                    if (errorResult != null && errorResult.error != null) {
                        mActivity.longToast(errorResult.error.message);
                    } else {
                        mActivity.longToast("评价失败");
                    }
                    return;
                }
                mActivity.longToast("评价成功");
                if (mForClassroom) {
                    // The message goes only to the page class that matches the mode.
                    app.sendMsgToTarget(ClassroomActivity.RELOAD_REVIEW_INFO, null, ClassroomActivity.class);
                } else {
                    app.sendMsgToTarget(CngoCoursePaperActivity.RELOAD_REVIEW_INFO, null, CngoCoursePaperActivity.class);
                }
                // Closes the whole host activity, not just this fragment.
                mActivity.finish();
            }

            @Override
            public void error(String url, AjaxStatus ajaxStatus) {
                mSubmitBtn.setEnabled(true);
                mActivity.longToast("评价失败");
            }
        });
    }
}
