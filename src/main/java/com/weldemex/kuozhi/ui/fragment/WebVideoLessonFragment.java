/*
 * Loads the lesson's page into a WebView with JavaScript and DOM storage on and autoplay allowed,
 * so the hosted player can run inside the app. The page's lifecycle follows the fragment: pause
 * and resume are forwarded to the WebView. When the view is destroyed, the WebView is detached
 * from its parent before being destroyed.
 */
package com.weldemex.kuozhi.ui.fragment;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.weldemex.kuozhi.R;

/**
 * Plays a video lesson hosted elsewhere (e.g. youku) through its web page, in the course or
 * classroom page's video frame. Arg: "mediaUrl", the lesson's mediaUri.
 */
public class WebVideoLessonFragment extends BaseFragment {

    private WebView mWebView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContainerView(R.layout.web_video_lesson_fragment);
    }

    @Override
    protected void initView(View view) {
        super.initView(view);
        mWebView = (WebView) view.findViewById(R.id.web_video_lesson_wv);
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setDomStorageEnabled(true);
        // Lets media start without a tap, so the page's player may begin on its own.
        mWebView.getSettings().setMediaPlaybackRequiresUserGesture(false);
        mWebView.setWebChromeClient(new WebChromeClient());
        // A plain WebViewClient keeps links the page follows inside this WebView instead of
        // passing them to an outside browser.
        mWebView.setWebViewClient(new WebViewClient());
        mWebView.loadUrl(getArguments().getString("mediaUrl"));
    }

    @Override
    public void onPause() {
        super.onPause();
        // Asks the WebView to pause what processing it can while the fragment is not in front.
        mWebView.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        mWebView.onResume();
    }

    @Override
    public void onDestroyView() {
        // Destroying the page stops its sound when the fragment leaves the video frame.
        ((ViewGroup) mWebView.getParent()).removeView(mWebView);
        // The WebView must not be touched after this call.
        mWebView.destroy();
        super.onDestroyView();
    }
}
