/*
 * Base activity that caches app-wide objects in onCreate and offers action-bar, toast, request and
 * JSON helpers. Subclasses must call super.onCreate first, because every helper reads fields set
 * there: mActionBar for setBackMode, mActivity for ajaxPost, gson for parseJsonValue. The two work
 * as a pair: the reply text that ajaxPost hands to ResultCallback.callback is what subclasses then
 * parse into model classes.
 */
package com.weldemex.kuozhi.ui;

import android.app.ActionBar;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.view.MenuItem;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.weldemex.kuozhi.WeldemexApp;
import com.weldemex.kuozhi.core.CoreEngine;
import com.weldemex.kuozhi.core.model.RequestUrl;
import com.weldemex.listener.ResultCallback;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

import java.util.Map;

/**
 * Base of the app's activities: a FragmentActivity with the framework action bar, the shared app
 * objects, and the school-server request helper.
 */
public class ActionBarBaseActivity extends FragmentActivity {

    /**
     * Set once in onCreate; mActivity and mContext both point at this activity, and gson and
     * mOptions are the app's shared instances.
     */
    public WeldemexApp app;
    public ActionBarBaseActivity mActivity;
    public Context mContext;
    public ActionBar mActionBar;
    public FragmentManager mFragmentManager;
    public Gson gson;
    public DisplayImageOptions mOptions;

    /**
     * The course and lesson whose video is being played on this page.
     */
    protected int mVideoCourseId;
    protected int mVideoLessonId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mActivity = this;
        mContext = this;
        app = (WeldemexApp) getApplication();
        gson = app.gson;
        mOptions = app.mOptions;
        // getActionBar returns the framework bar, which is null for a theme that has none.
        mActionBar = getActionBar();
        mFragmentManager = getSupportFragmentManager();
    }

    /**
     * Shows the title and a back arrow that closes the page. Either text may be null.
     */
    public void setBackMode(String backTitle, String title) {
        if (title != null) {
            setTitle(title);
        }
        // The up arrow sends android.R.id.home, which onOptionsItemSelected turns into finish.
        mActionBar.setDisplayHomeAsUpEnabled(true);
        if (backTitle != null) {
            // backTitle becomes only the arrow's content description for accessibility; it is not
            // shown as text.
            mActionBar.setHomeActionContentDescription(backTitle);
        }
    }

    public void hideActionBar() {
        mActionBar.hide();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handling home here gives every subclass the back arrow's close behavior; other items
        // fall through to the framework.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public void longToast(String message) {
        Toast.makeText(mContext, message, Toast.LENGTH_LONG).show();
    }

    /**
     * POSTs the url's params as form fields and its heads as HTTP headers. A reply with a body
     * goes to callback.callback; an empty reply, or a failed request (which AQuery gives no body),
     * goes to callback.error with the status, whose code tells a saved empty 200 from a failure.
     */
    public void ajaxPost(final RequestUrl url, final ResultCallback callback) {
        AjaxCallback<String> ajaxCallback = new AjaxCallback<String>() {
            @Override
            public void callback(String requestUrl, String object, AjaxStatus status) {
                // TextUtils.isEmpty is true for both null and an empty string, so a failure and an
                // empty body both take the error path.
                if (TextUtils.isEmpty(object)) {
                    callback.error(requestUrl, status);
                } else {
                    callback.callback(requestUrl, object, status);
                }
            }
        };
        // Each heads entry is copied onto the callback as a request header; an empty map sends
        // none.
        for (Map.Entry<String, String> head : url.getHeads().entrySet()) {
            ajaxCallback.header(head.getKey(), head.getValue());
        }
        // The request runs asynchronously and AQuery calls the callback later on the main thread,
        // so ajaxPost returns at once.
        new AQuery(mActivity).ajax(url.url, url.getParams(), String.class, ajaxCallback);
    }

    /**
     * The value of the JSON text as the given type, or null when it does not parse.
     */
    public <T> T parseJsonValue(String json, TypeToken<T> typeToken) {
        try {
            // Any exception, such as malformed JSON, is caught and null is returned, so callers
            // must check for null, as showLesson does.
            return gson.fromJson(json, typeToken.getType());
        } catch (Exception e) {
            return null;
        }
    }

    public CoreEngine getCoreEngine() {
        return app.mEngine;
    }

    public void setVideoCourseIDANDLessonID(int courseId, int lessonId) {
        // Both ids go into protected fields for subclasses to read; nothing here validates them.
        mVideoCourseId = courseId;
        mVideoLessonId = lessonId;
    }
}
