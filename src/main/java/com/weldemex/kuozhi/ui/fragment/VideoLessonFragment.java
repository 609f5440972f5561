/*
 * Plays one lesson in a VideoView with the platform MediaController, taking its source from the
 * fragment arguments when initView runs. For a cached lesson the app's play cache server is
 * started first, and the playlist is fetched from localhost by lesson id instead of from mediaUrl.
 * The playback position is saved in onPause and sought back in onResume. Playback is stopped
 * before the view is torn down.
 */
package com.weldemex.kuozhi.ui.fragment;

import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.MediaController;
import android.widget.VideoView;

import com.weldemex.kuozhi.R;

/**
 * Plays a self-hosted video lesson in the course or classroom page's video frame.
 * Args: "mediaUrl" (the lesson's m3u8 playlist), "from_cache", "lessonId", "courseId".
 * A downloaded lesson plays from the local play cache server instead of the school.
 */
public class VideoLessonFragment extends BaseFragment {

    private VideoView mVideoView;
    private int mPosition;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContainerView(R.layout.video_lesson_fragment);
    }

    @Override
    protected void initView(View view) {
        super.initView(view);
        Bundle bundle = getArguments();
        String mediaUrl = bundle.getString("mediaUrl");
        if (bundle.getBoolean("from_cache", false)) {
            // Started before the URI is set, since the localhost playlist below is served by it;
            // lessonId falls back to 0 when absent.
            app.startPlayCacheServer(mActivity);
            mediaUrl = "http://localhost:8800/playlist/" + bundle.getInt("lessonId", 0);
        }

        mVideoView = (VideoView) view.findViewById(R.id.video_lesson_vv);
        MediaController mediaController = new MediaController(mActivity);
        mediaController.setAnchorView(mVideoView);
        mVideoView.setMediaController(mediaController);
        mVideoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                mActivity.longToast("视频播放失败");
                return true;
            }
        });
        mVideoView.setVideoURI(Uri.parse(mediaUrl));
        mVideoView.start();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Milliseconds into the video; this stays 0 if nothing has played, and onResume then
        // leaves playback alone.
        mPosition = mVideoView.getCurrentPosition();
        mVideoView.pause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // On the first resume mPosition is still 0, so the start() from initView is not repeated;
        // only a pause that recorded progress leads to a seek, e.g. 42000 ms resumes at 42 s.
        if (mPosition > 0) {
            mVideoView.seekTo(mPosition);
            mVideoView.start();
        }
    }

    @Override
    public void onDestroyView() {
        mVideoView.stopPlayback();
        super.onDestroyView();
    }
}
