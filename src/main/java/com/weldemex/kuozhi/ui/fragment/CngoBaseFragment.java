/*
 * Narrows the host activity to CngoDefaultPageActivity for fragments that live in the main page; a
 * host of any other type fails the cast in onAttach.
 */
package com.weldemex.kuozhi.ui.fragment;

import android.app.Activity;

import com.weldemex.kuozhi.ui.CngoDefaultPageActivity;

/**
 * A BaseFragment shown in the main page. Its mActivity is typed as that page so the tabs can
 * switch to one another; it hides BaseFragment's field of the same name, which holds the same
 * activity.
 */
public class CngoBaseFragment extends BaseFragment {

    public CngoDefaultPageActivity mActivity;

    @Override
    public void onAttach(Activity activity) {
        // super sets BaseFragment's fields, including app, before this cast.
        super.onAttach(activity);
        mActivity = (CngoDefaultPageActivity) activity;
    }
}
