/*
 * Base for pager tabs that sets every MessageCallback hook to do nothing: no message types and an
 * empty invoke. A tab overrides getMsgTypes and invoke to react to messages, and getListView to
 * expose its WeldeMexListView. The null default means the tab has no such list.
 */
package com.weldemex.kuozhi.ui.fragment.course;

import com.weldemex.kuozhi.core.MessageEngine;
import com.weldemex.kuozhi.model.MessageType;
import com.weldemex.kuozhi.model.WidgetMessage;
import com.weldemex.kuozhi.ui.fragment.BaseFragment;
import com.weldemex.kuozhi.ui.widget.WeldeMexListView;

/**
 * A page of the course or classroom pager. It takes messages (BaseFragment registers it) and
 * gives the list it shows, if any; by default it takes none and shows none.
 */
public abstract class ViewPagerBaseFragment extends BaseFragment implements MessageEngine.MessageCallback {

    public WeldeMexListView getListView() {
        return null;
    }

    @Override
    public MessageType[] getMsgTypes() {
        // An empty array rather than null, so registering this tab adds no message types.
        return new MessageType[0];
    }

    @Override
    public void invoke(WidgetMessage message) {
    }
}
