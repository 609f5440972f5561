/*
 * Base for list screens built on a pull-to-refresh swipe-menu list. initView asks the subclass for
 * its adapter and enables both pull directions. It sends refresh gestures to getRefresh and
 * load-more gestures to getLoadMore, first showing the loading view; a refresh also stores the
 * current time. Subclasses call setLoadRefreshEnable after each page arrives to turn pulling off
 * when nothing is left.
 */
package com.weldemex.kuozhi.ui.fragment;

import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.widget.BaseAdapter;

import com.weldemex.kuozhi.R;
import com.weldemex.kuozhi.view.refreshandswipemenu.PullToRefreshSwipeMenuListView;
import com.weldemex.kuozhi.view.refreshandswipemenu.RefreshTime;
import com.weldemex.kuozhi.view.refreshandswipemenu.SwipeMenu;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public abstract class PulltofreshAndSwipBaseFragment extends  BaseFragment{

	public View mLoadView;
	public PullToRefreshSwipeMenuListView mListView;
	private SimpleDateFormat df;
	private BaseAdapter mListAdapter;
	@Override
	public String getTitle() {
		return null;
	}
	
	 
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContainerView(R.layout.courselearning_main_layout);
		
	}
	@Override
	protected void initView(View view) { 

		super.initView(view);
		// Month-day hour:minute text, stored through RefreshTime on each refresh.
		df = new SimpleDateFormat("MM-dd HH:mm", Locale.getDefault());
		mLoadView = view.findViewById(R.id.load_layout);
		mListView = (PullToRefreshSwipeMenuListView) view
				.findViewById(R.id.learning_courses_pullrefreshswipe);

		// getAdapter is called once, here, so the subclass must be able to build its adapter by
		// the time initView runs.
		mListAdapter = getAdapter();
		mListView.setAdapter(mListAdapter);
		mListView.setPullRefreshEnable(true);
		mListView.setPullLoadEnable(true);
		mListView.setXListViewListener(new PullToRefreshSwipeMenuListView.IXListViewListener() {

			@Override
			public void onRefresh() {
				mLoadView.setVisibility(View.VISIBLE);
				RefreshTime.setRefreshTime(mContext, df.format(new Date()));
				getRefresh();
			}

			@Override
			public void onLoadMore() {

				mLoadView.setVisibility(View.VISIBLE);
				getLoadMore();
			}

		});
		// Swipe-menu item clicks are accepted but do nothing at this level.
		mListView.setOnMenuItemClickListener(new PullToRefreshSwipeMenuListView.OnMenuItemClickListener() {

			@Override
			public void onMenuItemClick(int position, SwipeMenu menu, int index) {
			}

		});

	}
	
	

 public abstract void getLoadMore(); 
 public abstract void getRefresh();
 
 // Turns off load-more once the current page reaches the total
 public void setLoadRefreshEnable(int start, int total) {
		// The check assumes pages of 10. With total 0 both refresh and load-more are turned off.
		// With start 20 and total 30, 30 >= 30 turns load-more off. With start 0 and total 25, 10
		// < 25 leaves it on. Nothing here turns pulling back on.
		if (total == 0) {
			mListView.setPullRefreshEnable(false);
			mListView.setPullLoadEnable(false);
		} else {

			if ((start + 10) >= total) {
				mListView.setPullLoadEnable(false);
			}
		}
	}
	/**
	 * Scales by the display density and truncates. For example, 10 dp at density 1.5 gives 15 px.
	 */
	public int dp2px(int dp) {
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
				getResources().getDisplayMetrics());
	}
	public abstract BaseAdapter getAdapter();

}
