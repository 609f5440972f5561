/*
 * Gets the lesson JSON either from the local data_cache table or from the server, then showLesson
 * parses it and picks a view by lesson type. The layout holds a web view, an audio panel and a
 * message text, and each case makes only its own view visible. An audio lesson owns a MediaPlayer
 * that onPause pauses and onDestroy releases, and the web view is destroyed in onDestroy too. Both
 * sources feed the same showLesson, so a cached lesson and a fetched one are shown the same way.
 */
package com.weldemex.kuozhi.ui;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.androidquery.callback.AjaxStatus;
import com.weldemex.kuozhi.R;
import com.weldemex.kuozhi.core.model.RequestUrl;
import com.weldemex.kuozhi.entity.CourseLessonType;
import com.weldemex.kuozhi.model.LessonItem;
import com.weldemex.kuozhi.util.SqliteUtil;
import com.weldemex.listener.ResultCallback;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;

/**
 * Shows a lesson that is not a video: text, document, ppt and link lessons in a web view, an
 * audio lesson with a play button, and for a test paper a note that it cannot be taken here.
 * Extras: "courseId", "lessonId", "type", "title", "is_learn", "from_cache".
 */
public class LessonActivity extends ActionBarBaseActivity {

    private int mCourseId;
    private int mLessonId;
    private WebView mWebView;
    private LinearLayout mAudioLayout;
    private TextView mAudioTitleView;
    private Button mPlayBtn;
    private TextView mMessageView;
    private MediaPlayer mMediaPlayer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.lesson_activity);

        Intent data = getIntent();
        // A missing id defaults to 0, which is sent to the server as is.
        mCourseId = data.getIntExtra("courseId", 0);
        mLessonId = data.getIntExtra("lessonId", 0);
        String title = data.getStringExtra("title");
        setBackMode("返回", title);

        mWebView = (WebView) findViewById(R.id.lesson_content_wv);
        mAudioLayout = (LinearLayout) findViewById(R.id.lesson_audio_ll);
        mAudioTitleView = (TextView) findViewById(R.id.lesson_audio_title_tv);
        mPlayBtn = (Button) findViewById(R.id.lesson_audio_play_btn);
        mMessageView = (TextView) findViewById(R.id.lesson_message_tv);
        mAudioTitleView.setText(title);

        if (data.getBooleanExtra("from_cache", false)) {
            // A downloaded lesson was kept in data_cache under "lesson-<id>".
            String object = SqliteUtil.getUtil(mContext).query(String.class, "value",
                    "select * from data_cache where type=? and key=?", "lesson", "lesson-" + mLessonId);
            // If the cached text does not parse, showLesson shows the load-failure message, just
            // as it does for a server reply.
            showLesson(object);
        } else {
            loadLesson();
        }
    }

    private void loadLesson() {
        RequestUrl url = app.bindUrl("Lesson/getLesson", true);
        // Both ids go as form fields, for example courseId=12 and lessonId=345 taken from the
        // extras.
        url.setParams(new String[]{"courseId", String.valueOf(mCourseId), "lessonId", String.valueOf(mLessonId)});
        ajaxPost(url, new ResultCallback() {
            @Override
            public void callback(String url, String object, AjaxStatus ajaxStatus) {
                // An error body such as {"error":...} still parses, with a null type, so
                // CourseLessonType.value gives EMPTY and the unsupported-type message shows.
                showLesson(object);
            }

            @Override
            public void error(String url, AjaxStatus ajaxStatus) {
                // Per ajaxPost, empty replies and failed requests both land here.
                showMessage("课时加载失败！");
            }
        });
    }

    private void showLesson(String object) {
        // The anonymous TypeToken subclass keeps the LessonItem<String> type at runtime, so
        // content is read as a String.
        LessonItem<String> lesson = parseJsonValue(object, new TypeToken<LessonItem<String>>() {
        });
        if (lesson == null) {
            showMessage("课时加载失败！");
            return;
        }
        // VIDEO, CHAPTER, UNIT and EMPTY all reach the default case and show the unsupported-type
        // message.
        switch (CourseLessonType.value(lesson.type)) {
            case TEXT:
                showHtml(lesson.content);
                break;
            case DOCUMENT:
            case PPT:
            case FLASH:
            case LINK:
                // These lessons point at a page of their own; without one their content is shown.
                if (!TextUtils.isEmpty(lesson.mediaUri)) {
                    // Unlike showHtml, this path leaves JavaScript at the WebView default, which
                    // is off.
                    mWebView.setVisibility(View.VISIBLE);
                    mWebView.loadUrl(lesson.mediaUri);
                } else {
                    showHtml(lesson.content);
                }
                break;
            case AUDIO:
                showAudio(lesson.mediaUri);
                break;
            case TESTPAPER:
                showMessage("客户端暂不支持试卷课时，请在网页上参加考试！");
                break;
            default:
                showMessage("客户端暂不支持此课时类型！");
                break;
        }
    }

    private void showHtml(String content) {
        mWebView.setVisibility(View.VISIBLE);
        // JavaScript is turned on for the lesson HTML, and a plain WebViewClient keeps clicked
        // links inside this web view instead of handing them to a browser.
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.setWebViewClient(new WebViewClient());
        // Relative links and pictures in the lesson are on the school's site.
        mWebView.loadDataWithBaseURL(app.host, content != null ? content : "", "text/html", "utf-8", null);
    }

    private void showMessage(String message) {
        mMessageView.setVisibility(View.VISIBLE);
        mMessageView.setText(message);
    }

    private void showAudio(String mediaUri) {
        mAudioLayout.setVisibility(View.VISIBLE);
        // The button stays disabled until onPrepared, because calling start before preparation
        // puts MediaPlayer in an error state.
        mPlayBtn.setEnabled(false);
        mMediaPlayer = new MediaPlayer();
        mMediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                mPlayBtn.setEnabled(true);
            }
        });
        mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // After playback ends the label resets, and the next click, seeing isPlaying
                // false, starts again from the beginning.
                mPlayBtn.setText("播放");
            }
        });
        mMediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                mPlayBtn.setEnabled(false);
                longToast("音频播放失败");
                // Returning true marks the error as handled, so MediaPlayer does not also call the
                // completion listener.
                return true;
            }
        });
        mPlayBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The toggle follows the player's own state, so the label always swaps between the
                // play and pause texts correctly.
                if (mMediaPlayer.isPlaying()) {
                    mMediaPlayer.pause();
                    mPlayBtn.setText("播放");
                } else {
                    mMediaPlayer.start();
                    mPlayBtn.setText("暂停");
                }
            }
        });
        try {
            mMediaPlayer.setDataSource(mediaUri);
            // prepareAsync returns at once; later either onPrepared enables the button or onError
            // reports the failure.
            mMediaPlayer.prepareAsync();
        } catch (IOException e) {
            longToast("音频播放失败");
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pausing when the page leaves the screen stops the audio from playing in the background;
        // playback resumes only by a click.
        if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
            mMediaPlayer.pause();
            mPlayBtn.setText("播放");
        }
    }

    @Override
    protected void onDestroy() {
        // mMediaPlayer is null unless an audio lesson was shown.
        if (mMediaPlayer != null) {
            mMediaPlayer.release();
        }
        // The web view is destroyed before super.onDestroy, freeing its resources together with
        // the page.
        mWebView.destroy();
        super.onDestroy();
    }
}
