/*
 * Shows a web page in a WebView, using the "url" and "title" extras, and can jump away after a
 * timeout. initView reads the extras, configures zoom and text settings, installs the clients and
 * loads the page. When timetoturn is positive, a one-shot Timer runs the RewradManageActivity
 * plugin after that many seconds and closes this screen. The hardware back key first steps back
 * through WebView history; otherwise it cancels any pending timer and finishes, and onDestroy also
 * cancels the timer.
 */
package com.weldemex.kuozhi.ui.growth;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.weldemex.kuozhi.R;
import com.weldemex.kuozhi.core.listener.PluginRunCallback;
import com.weldemex.kuozhi.ui.ActionBarBaseActivity;

import java.util.Timer;
import java.util.TimerTask;

/**
 * 显示成长树
 */
public class GrowthTreeActivity extends ActionBarBaseActivity {
       private WebView mWebView;
       /**
        * Extra keys and type codes; initView itself reads only "title", "url", NOSHOWHEAD and
        * TIMETOTURN.
        */
       public static final String TYPE = "type";
       public static final String URL = "url";
       public static final String CONTENT = "content";
       public static final String NOSHOWHEAD="noshowhead";
       public static final String TIMETOTURN="timetoturn";
       /**
        * FROM_URL and FROM_STR select the branch in loadContent.
        */
       public static final int FROM_URL = 8;
       public static final int FROM_STR = 16;
       private int mType;
       private String mTitle;
       private String mUrl;
       private String mContent;
       private boolean noshowhead=false;
       /**
        * Delay in seconds before the automatic jump; 0, the default, schedules nothing.
        */
       private int timetoturn=0;
       private Timer mtimer;
       private TimerTask mtimerTask;
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.about_fragment_layout);
    initView();
  }
    private void initView(){
        Bundle bundle=getIntent().getExtras();
        // The type is set to FROM_URL before the extras are read, and nothing in initView changes
        // it, so loadContent loads mUrl.
        mType=FROM_URL;
        if(bundle!=null){
            mTitle=bundle.getString("title");
            mUrl=bundle.getString("url");
            noshowhead=bundle.getBoolean(NOSHOWHEAD,false);
            timetoturn=bundle.getInt(TIMETOTURN,0);
        }
        // A missing title shows an empty title until onReceivedTitle supplies the page's own
        // title.
        setBackMode("返回", mTitle!=null?mTitle:"");
        if(noshowhead){
            hideActionBar();
        }
        mWebView = (WebView) findViewById(R.id.about_content);
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setDefaultTextEncodingName("UTF-8");
        mWebView.getSettings().setSupportZoom(true);
        mWebView.getSettings().setBuiltInZoomControls(true);
        mWebView.getSettings().setUseWideViewPort(true);
        mWebView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        DisplayMetrics dm = getResources().getDisplayMetrics();
        int densityDPI = dm.densityDpi;
        WebSettings.ZoomDensity zoomDensity = WebSettings.ZoomDensity.MEDIUM;
        // Low density maps to CLOSE and high density to FAR; medium and any other density, such as
        // xhdpi, keep MEDIUM.
        switch (densityDPI) {
            case DisplayMetrics.DENSITY_LOW:
                zoomDensity = WebSettings.ZoomDensity.CLOSE;
                break;
            case DisplayMetrics.DENSITY_MEDIUM:
                zoomDensity = WebSettings.ZoomDensity.MEDIUM;
                break;
            case DisplayMetrics.DENSITY_HIGH:
                zoomDensity = WebSettings.ZoomDensity.FAR;
                break;
            default:
                break;
        }
        mWebView.getSettings().setDefaultZoom(zoomDensity);
        initWebViewConfig();
        loadContent();
        // For example, timetoturn=3 schedules the task 3000 ms later, and it runs once.
        if(timetoturn>0){
            mtimer=new Timer();
            mtimerTask=new TimerTask() {
                @Override
                public void run() {
                  // This runs on the Timer's background thread; the empty setIntentDate adds no
                  // extras to the started screen.
                  mActivity.app.mEngine.runNormalPlugin("RewradManageActivity", mActivity,
                          new PluginRunCallback() {
                              @Override
                              public void setIntentDate(Intent startIntent) {
                              }
                          });
                    // Finishing after the plugin starts removes this page from the back stack.
                    finish();
                }
            };
            mtimer.schedule(mtimerTask,timetoturn*1000);
          }

    }
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The WebView's key listener sees the back key first when it has focus and can go back, so
        // this path runs only when there is no history to return to.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            synchronized(mActivity){
                // Cancelling the task and the timer stops the timed jump from firing after the
                // user has already left.
                if(mtimerTask!=null){
                    mtimerTask.cancel();
                    if(mtimer!=null){
                        mtimer.cancel();
                    }
                }
                GrowthTreeActivity.this.finish();
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        // Also cancels the timer when the screen closes without the back key, so the jump cannot
        // start after destruction.
        if(mtimer!=null){
            mtimer.cancel();
        }
        super.onDestroy();
    }

    private void initWebViewConfig(){
        mWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
                // The title-bar progress indicator is cleared only when loading reaches 100.
                if (newProgress == 100) {
                    mActivity.setProgressBarIndeterminateVisibility(false);
                }
            }

            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
                // The page title is used only when no title extra was given, and after it is taken
                // mTitle is no longer empty, so later title changes are ignored.
                if (TextUtils.isEmpty(mTitle)) {
                    mTitle = title;
                    mActivity.setTitle(title);
                }
            }
        });
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Links open inside this WebView instead of being handed to another app.
                view.loadUrl(url);
                return false;
            }
        });
        mWebView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    // Only a key-down event is consumed; the matching key-up falls through with
                    // false.
                    if (keyCode == KeyEvent.KEYCODE_BACK && mWebView.canGoBack()) {
                        mWebView.goBack();
                        return true;
                    }
                }
                return false;
            }
        });
    }

    private void loadContent() {
        if (mType == FROM_URL) {
            mWebView.loadUrl(mUrl);
        } else {
            // Loads mContent as HTML with UTF-8 and no base URL, so relative links in it have
            // nothing to resolve against.
            mWebView.loadDataWithBaseURL(null, mContent, "text/html", "utf-8", null);
        }
    }

}
