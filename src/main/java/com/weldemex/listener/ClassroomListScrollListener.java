/*
 * Handles clicks on a list of classrooms by opening the classroom screen through the app's plugin
 * engine, with the classroom's id, title and large picture in a bundle. The scroll callbacks do
 * nothing.
 */
package com.weldemex.listener;

import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;

import com.weldemex.kuozhi.model.Classroom;
import com.weldemex.kuozhi.ui.ActionBarBaseActivity;
import com.weldemex.kuozhi.ui.CngoDefaultPageActivity;

public class ClassroomListScrollListener implements
		AbsListView.OnScrollListener, AdapterView.OnItemClickListener {

    /**
     * Each constructor sets only one of these two fields, so the other stays null. The click
     * handler picks whichever one is set.
     */
    private ActionBarBaseActivity mActivity;
    private CngoDefaultPageActivity mCngoActivity;

    public ClassroomListScrollListener(ActionBarBaseActivity activity) {
        this.mActivity = activity;
    }

    public ClassroomListScrollListener(CngoDefaultPageActivity activity) {
        this.mCngoActivity = activity;
    }

    @Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int position,
			long id) {
		Classroom classroom = null;
		// A ClassCastException from an item that is not a Classroom makes the click do nothing.
		try {
			classroom = (Classroom) adapterView.getItemAtPosition(position);
		} catch (Exception e) {
			return;
		}

		Bundle bundle = new Bundle();
		bundle.putInt("classroomId", classroom.id);
		bundle.putString("title", classroom.title);
		bundle.putString("picture", classroom.largePicture);

        // The ActionBarBaseActivity is checked first. If neither activity is set, the click opens
        // nothing.
        if (mActivity != null) {
            this.mActivity.app.mEngine.runNormalPluginWithBundle("ClassroomActivity", this.mActivity, bundle);
        } else if (mCngoActivity != null) {
            this.mCngoActivity.app.mEngine.runNormalPluginWithBundle("ClassroomActivity", this.mCngoActivity, bundle);
        }
	}
}
