/*
 * Loads the pay address from the payurl argument into a JavaScript-enabled web view while the view
 * is built. The arguments are read without a check, so the fragment must be created with them.
 */
package com.weldemex.kuozhi.ui.fragment;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.weldemex.kuozhi.R;

/**
 * The pay page of the argument payurl in a web view.
 */
public class AlipayFragment extends BaseFragment {

    private WebView mWebView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContainerView(R.layout.alipay_fragment);
    }

    @Override
    protected void initView(View view) {
        super.initView(view);
        mWebView = (WebView) view.findViewById(R.id.alipay_fragment_webview);
        mWebView.getSettings().setJavaScriptEnabled(true);
        // The pay pages' own links stay in this web view.
        mWebView.setWebViewClient(new WebViewClient());
        // Runs from onCreateView through BaseFragment, so the page starts loading as soon as the
        // view exists.
        mWebView.loadUrl(getArguments().getString("payurl"));
    }
}
