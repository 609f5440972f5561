/*
 * Gives every fragment the hosting ActionBarBaseActivity, its context and the app object in
 * onAttach. In onCreateView it inflates the layout named by setContainerView and passes it to
 * initView. Fragments that implement MessageEngine.MessageCallback are registered with the app in
 * onCreate and unregistered in onDestroy, so they receive messages between those two points.
 */
package com.weldemex.kuozhi.ui.fragment;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.weldemex.kuozhi.WeldemexApp;
import com.weldemex.kuozhi.core.MessageEngine;
import com.weldemex.kuozhi.ui.ActionBarBaseActivity;

/**
 * Base of the app's fragments. A subclass names its layout with setContainerView and fills it in
 * initView. A subclass that is a MessageEngine.MessageCallback gets its messages while it lives.
 */
public class BaseFragment extends Fragment {

    /**
     * Set in onAttach by a cast, so attaching to an activity that is not an ActionBarBaseActivity
     * throws ClassCastException.
     */
    public ActionBarBaseActivity mActivity;
    protected Context mContext;
    protected WeldemexApp app;
    protected String mTitle;
    /**
     * Must be set by setContainerView in the subclass's onCreate, before onCreateView inflates it;
     * left at 0 it names no layout.
     */
    private int mContainerLayout;

    public String getTitle() {
        return mTitle;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mActivity = (ActionBarBaseActivity) activity;
        mContext = activity;
        app = mActivity.app;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs after onAttach, so app is already set here.
        if (this instanceof MessageEngine.MessageCallback) {
            app.registMsgSource((MessageEngine.MessageCallback) this);
        }
    }

    protected void setContainerView(int layout) {
        mContainerLayout = layout;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(mContainerLayout, container, false);
        initView(view);
        return view;
    }

    /**
     * Hook for subclasses. It is called once for each inflated view, so a recreated view runs it
     * again.
     */
    protected void initView(View view) {
    }

    @Override
    public void onDestroy() {
        if (this instanceof MessageEngine.MessageCallback) {
            app.unRegistMsgSource((MessageEngine.MessageCallback) this);
        }
        super.onDestroy();
    }
}
