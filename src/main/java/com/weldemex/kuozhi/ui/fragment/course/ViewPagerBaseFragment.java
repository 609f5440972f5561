package com.weldemex.kuozhi.ui.fragment.course;

import com.weldemex.kuozhi.core.MessageEngine;
import com.weldemex.kuozhi.ui.fragment.BaseFragment;
import com.weldemex.kuozhi.ui.widget.WeldeMexListView;

/**
 * A page of the course or classroom pager. It takes messages (BaseFragment registers it) and
 * gives the list it shows, if any.
 */
public abstract class ViewPagerBaseFragment extends BaseFragment implements MessageEngine.MessageCallback {

    public abstract WeldeMexListView getListView();
}
