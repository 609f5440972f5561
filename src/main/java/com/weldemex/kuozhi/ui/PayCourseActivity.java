/*
 * Shows the course title and price from the starting intent, then at once posts an alipay order
 * for the course and acts on the single answer. A paid order closes the screen with
 * PAY_COURSE_SUCCESS. A pay address is loaded into the embedded web view. Anything else only shows
 * a message. mCourseId is read in onCreate before payCourse runs, so the request always carries
 * the intent's id, or 0 when the extra is missing.
 */
package com.weldemex.kuozhi.ui;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.androidquery.callback.AjaxStatus;
import com.weldemex.kuozhi.R;
import com.weldemex.kuozhi.core.model.RequestUrl;
import com.weldemex.kuozhi.model.PayStatus;
import com.weldemex.kuozhi.ui.course.CngoCoursePaperActivity;
import com.weldemex.listener.ResultCallback;
import com.google.gson.reflect.TypeToken;

/**
 * Buys a priced course. Extras: "price", "title", "payurl", "courseId"; started for result
 * PAY_COURSE_REQUEST. It shows the course title and price, orders the course through
 * Order/payCourse and opens the pay page the order answers with. The result is
 * PAY_COURSE_SUCCESS only when the order is reported paid; leaving otherwise answers
 * RESULT_CANCELED.
 */
public class PayCourseActivity extends ActionBarBaseActivity {

    /**
     * Read once from the extra courseId, with 0 if it is absent, and sent as the order's courseId.
     */
    private int mCourseId;
    private WebView mWebView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pay_course_activity);
        setBackMode("返回", "购买课程");

        Intent data = getIntent();
        mCourseId = data.getIntExtra("courseId", 0);
        double price = data.getDoubleExtra("price", 0);

        TextView titleView = (TextView) findViewById(R.id.pay_course_title_tv);
        TextView priceView = (TextView) findViewById(R.id.pay_course_price_tv);
        titleView.setText(data.getStringExtra("title"));
        // Two decimals, so a price of 12.5 reads 价格：12.50元, and a missing extra shows 0.00.
        priceView.setText(String.format("价格：%.2f元", price));

        mWebView = (WebView) findViewById(R.id.pay_course_wv);
        mWebView.getSettings().setJavaScriptEnabled(true);
        // A plain WebViewClient makes links followed by the pay page load inside this web view
        // instead of being handed to a browser.
        mWebView.setWebViewClient(new WebViewClient());

        // Ordering starts right away, and the web view stays blank until an answer carries a
        // payUrl.
        payCourse();
    }

    private void payCourse() {
        RequestUrl url = app.bindUrl("Order/payCourse", true);
        url.setParams(new String[]{"payment", "alipay", "courseId", String.valueOf(mCourseId)});
        ajaxPost(url, new ResultCallback() {
            @Override
            public void callback(String url, String object, AjaxStatus ajaxStatus) {
                PayStatus payStatus = parseJsonValue(object, new TypeToken<PayStatus>() {
                });
                // The checks run in order of priority: paid beats payUrl, and payUrl beats
                // message. An answer that is both paid and carries a payUrl closes without showing
                // the page. A reply that does not parse falls to the generic failure toast.
                if (payStatus != null && payStatus.paid) {
                    setResult(CngoCoursePaperActivity.PAY_COURSE_SUCCESS);
                    finish();
                } else if (payStatus != null && !TextUtils.isEmpty(payStatus.payUrl)) {
                    mWebView.loadUrl(payStatus.payUrl);
                } else if (payStatus != null && !TextUtils.isEmpty(payStatus.message)) {
                    longToast(payStatus.message);
                } else {
                    longToast("获取支付信息失败！");
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        // The web view is destroyed before the activity's own teardown, so the pay page is
        // released together with the screen.
        mWebView.destroy();
        super.onDestroy();
    }
}
