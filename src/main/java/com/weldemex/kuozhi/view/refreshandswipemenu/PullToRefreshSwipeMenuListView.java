/*
 * Handles every gesture in onTouchEvent, using per-gesture fields that ACTION_DOWN resets. A
 * leftward swipe opens a PopupWindow menu through showMenu, and a downward drag at the top grows
 * the header through setHeaderHeight. An upward drag with the footer in view adds to mPulledUp. On
 * lift the header collapses, and onRefresh fires if the header had reached mThreshold; otherwise
 * onLoadMore fires if the upward pull had. The header's state is simply the layout height of its
 * TextView.
 */
package com.weldemex.kuozhi.view.refreshandswipemenu;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

/**
 * A ListView with pull-down refresh, pull-up (or tap-the-footer) load-more, and a swipe menu.
 * Pulling the header down past its threshold and letting go asks the listener to refresh; pulling
 * up at the end of the list, or tapping the footer, asks it to load more. The header springs back
 * at once: the page shows its own progress while it fetches. Swiping a row to the left shows the
 * buttons a SwipeMenuCreator gives, and a tap on one reaches the OnMenuItemClickListener.
 */
public class PullToRefreshSwipeMenuListView extends ListView {

    /**
     * The header grows by the finger's travel divided by this: a 90 px drag opens it 50 px.
     */
    private static final float PULL_RESISTANCE = 1.8f;

    private TextView mHeaderHint;
    private TextView mFooterHint;
    private boolean mPullRefreshEnable = true;
    private boolean mPullLoadEnable = true;
    private IXListViewListener mListener;
    private SwipeMenuCreator mMenuCreator;
    private OnMenuItemClickListener mMenuItemClickListener;

    /**
     * 60 dp in pixels, used both as the height that turns a release into a refresh and as the
     * upward pull needed for load-more.
     */
    private int mThreshold;
    private int mTouchSlop;
    /**
     * mLastY is a raw screen Y, so each move's delta isn't skewed by the list itself moving;
     * mDownX and mDownY are view-local because pointToPosition needs them.
     */
    private float mLastY;
    private float mDownX;
    private float mDownY;
    /** How far the list was pulled up while its end was in view. */
    private float mPulledUp;
    /**
     * Set once a gesture has opened the swipe menu, and kept until the next ACTION_DOWN so the
     * rest of that gesture is swallowed.
     */
    private boolean mSwiped;

    public PullToRefreshSwipeMenuListView(Context context) {
        super(context);
        init(context);
    }

    public PullToRefreshSwipeMenuListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public PullToRefreshSwipeMenuListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        mThreshold = dp(60);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();

        LinearLayout header = new LinearLayout(context);
        header.setLayoutParams(new AbsListView.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        mHeaderHint = new TextView(context);
        mHeaderHint.setGravity(Gravity.CENTER);
        mHeaderHint.setTextColor(Color.parseColor("#999999"));
        // Height 0 keeps the header collapsed until pulled; getHeaderHeight casts these params, so
        // they must stay LinearLayout.LayoutParams.
        header.addView(mHeaderHint, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0));
        // Not selectable, but it still counts in list positions, which showMenu undoes with
        // getHeaderViewsCount.
        addHeaderView(header, null, false);

        LinearLayout footer = new LinearLayout(context);
        footer.setLayoutParams(new AbsListView.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        mFooterHint = new TextView(context);
        mFooterHint.setGravity(Gravity.CENTER);
        mFooterHint.setPadding(0, dp(12), 0, dp(12));
        mFooterHint.setTextColor(Color.parseColor("#999999"));
        mFooterHint.setText("上拉加载更多");
        mFooterHint.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mPullLoadEnable && mListener != null) {
                    mListener.onLoadMore();
                }
            }
        });
        footer.addView(mFooterHint, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        addFooterView(footer, null, false);
    }

    public void setPullRefreshEnable(boolean enable) {
        mPullRefreshEnable = enable;
        if (!enable) {
            setHeaderHeight(0);
        }
    }

    /**
     * Load-more on or off; off hides the footer.
     */
    public void setPullLoadEnable(boolean enable) {
        mPullLoadEnable = enable;
        // Only the hint is hidden; its wrapper stays as a row with no height, and the click
        // handler also checks mPullLoadEnable.
        mFooterHint.setVisibility(enable ? VISIBLE : GONE);
    }

    public void setXListViewListener(IXListViewListener listener) {
        mListener = listener;
    }

    public void setMenuCreator(SwipeMenuCreator menuCreator) {
        mMenuCreator = menuCreator;
    }

    public void setOnMenuItemClickListener(OnMenuItemClickListener listener) {
        mMenuItemClickListener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mLastY = ev.getRawY();
                mDownX = ev.getX();
                mDownY = ev.getY();
                mPulledUp = 0;
                mSwiped = false;
                break;
            case MotionEvent.ACTION_MOVE: {
                float deltaY = ev.getRawY() - mLastY;
                mLastY = ev.getRawY();
                int headerHeight = getHeaderHeight();
                if (mMenuCreator != null && !mSwiped && headerHeight == 0) {
                    float dx = ev.getX() - mDownX;
                    float dy = ev.getY() - mDownY;
                    // The finger must have moved left by more than twice the touch slop, and at
                    // least twice as far sideways as vertically. With a slop of 8, dx −20 and dy 9
                    // opens the menu, but dx −20 and dy 11 does not.
                    if (dx < -2 * mTouchSlop && -dx > 2 * Math.abs(dy)) {
                        mSwiped = true;
                        showMenu(pointToPosition((int) mDownX, (int) mDownY));
                    }
                }
                // Consuming the moves keeps the list from scrolling under an open menu.
                if (mSwiped) {
                    return true;
                }
                // Position 0 is the header row. The drag goes to the header when it is already
                // open, so dragging up shrinks it, or when the finger moves down.
                if (mPullRefreshEnable && getFirstVisiblePosition() == 0 && (headerHeight > 0 || deltaY > 0)) {
                    setHeaderHeight((int) (headerHeight + deltaY / PULL_RESISTANCE));
                    // Pins the list at its top while the header grows; returning true keeps
                    // ListView from also scrolling.
                    setSelection(0);
                    return true;
                }
                // getCount includes the header and footer, so this means the footer is in view.
                // Only upward moves (negative delta) are added, and the event still reaches super
                // so the list scrolls.
                if (mPullLoadEnable && getLastVisiblePosition() == getCount() - 1 && deltaY < 0) {
                    mPulledUp -= deltaY;
                }
                break;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL: {
                int headerHeight = getHeaderHeight();
                if (headerHeight > 0 || mSwiped) {
                    setHeaderHeight(0);
                    // Only an ACTION_UP with the header at or past the threshold refreshes; a
                    // cancelled gesture just collapses it.
                    if (headerHeight >= mThreshold && mListener != null
                            && ev.getActionMasked() == MotionEvent.ACTION_UP) {
                        mListener.onRefresh();
                    }
                    // The drag was ours: the row under the finger must not take it as a tap.
                    MotionEvent cancel = MotionEvent.obtain(ev);
                    cancel.setAction(MotionEvent.ACTION_CANCEL);
                    super.onTouchEvent(cancel);
                    cancel.recycle();
                    return true;
                }
                // Reached only when the header was closed and no swipe happened; as with refresh,
                // a cancelled gesture never loads.
                if (mPullLoadEnable && mPulledUp >= mThreshold && mListener != null
                        && ev.getActionMasked() == MotionEvent.ACTION_UP) {
                    mListener.onLoadMore();
                }
                break;
            }
        }
        return super.onTouchEvent(ev);
    }

    private int getHeaderHeight() {
        return ((LinearLayout.LayoutParams) mHeaderHint.getLayoutParams()).height;
    }

    private void setHeaderHeight(int height) {
        // Clamps at 0, so dragging up past closed leaves the header shut instead of setting a
        // negative height.
        height = Math.max(0, height);
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) mHeaderHint.getLayoutParams();
        params.height = height;
        mHeaderHint.setLayoutParams(params);
        // The first hint is used at or over the threshold and the second below it: with 60 dp at
        // density 2, 119 px gives the second and 120 px the first.
        String hint = height >= mThreshold ? "松开刷新" : "下拉刷新";
        String time = RefreshTime.getRefreshTime(getContext());
        if (time != null) {
            hint = hint + "\n上次刷新：" + time;
        }
        mHeaderHint.setText(hint);
    }

    /**
     * Shows the swipe menu over the right end of the row at this list position.
     */
    private void showMenu(int listPosition) {
        // pointToPosition counts header rows, and subtracting them gives the adapter index passed
        // to the listener. A down point on the header, on a footer, or on no row
        // (INVALID_POSITION) opens nothing.
        final int position = listPosition - getHeaderViewsCount();
        if (listPosition == INVALID_POSITION || position < 0
                || position >= getCount() - getHeaderViewsCount() - getFooterViewsCount()) {
            return;
        }
        final SwipeMenu menu = new SwipeMenu(getContext());
        mMenuCreator.create(menu);
        if (menu.getMenuItemCount() == 0) {
            return;
        }
        // getChildAt takes an index among the visible children, so the first visible position is
        // subtracted.
        View row = getChildAt(listPosition - getFirstVisiblePosition());
        LinearLayout bar = new LinearLayout(getContext());
        final PopupWindow popup = new PopupWindow(bar, LayoutParams.WRAP_CONTENT, row.getHeight(), true);
        for (int i = 0; i < menu.getMenuItemCount(); i++) {
            final int index = i;
            TextView item = new TextView(getContext());
            item.setGravity(Gravity.CENTER);
            item.setPadding(dp(20), 0, dp(20), 0);
            item.setTextColor(Color.WHITE);
            item.setText(menu.getTitle(i));
            item.setBackgroundColor(menu.getBackground(i));
            item.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    popup.dismiss();
                    if (mMenuItemClickListener != null) {
                        mMenuItemClickListener.onMenuItemClick(position, menu, index);
                    }
                }
            });
            bar.addView(item, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
        }
        // With a background set and outside touches allowed, a tap elsewhere closes the popup.
        popup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        popup.setOutsideTouchable(true);
        // The bar is measured first because its width, the sum of its buttons, is needed for the x
        // offset below.
        bar.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                MeasureSpec.makeMeasureSpec(row.getHeight(), MeasureSpec.EXACTLY));
        // showAsDropDown places the popup under the row; a y of −height lifts it onto the row, and
        // the x right-aligns it. A 480 px row with a 160 px bar puts it at x 320.
        popup.showAsDropDown(row, row.getWidth() - bar.getMeasuredWidth(), -row.getHeight());
    }

    private int dp(int value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }

    public interface IXListViewListener {
        void onRefresh();

        void onLoadMore();
    }

    /**
     * position is the adapter index with header rows excluded; index is the button's order of
     * addition in the SwipeMenu.
     */
    public interface OnMenuItemClickListener {
        void onMenuItemClick(int position, SwipeMenu menu, int index);
    }
}
