/*
 * Animates the opening and closing of ExpandableListView groups. A call first records a
 * GroupAnimation for the group in the adapter. While that record exists, the adapter reports a
 * single child, a StackView of all the real children, and a ValueAnimator moves that view's height
 * between 0 and the children's total height. When the animator ends the record is removed. An
 * opened group is then redrawn with its real children, and a closing one is collapsed for real.
 * The list and adapter point at each other, linked in setAdapter.
 */
package com.weldemex.kuozhi.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

/**
 * An ExpandableListView whose groups can open and close with their children growing or shrinking
 * in height. Its adapter is an AnimatedExpandableListAdapter: while a group animates, the adapter
 * shows that group's children stacked in one view whose height the animation drives.
 */
public class CngoAnimatedExpandableListView extends ExpandableListView {

    /**
     * Milliseconds for one open or close.
     */
    private static final long ANIMATION_DURATION = 300;

    private AnimatedExpandableListAdapter mAdapter;

    public CngoAnimatedExpandableListView(Context context) {
        super(context);
    }

    public CngoAnimatedExpandableListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CngoAnimatedExpandableListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void setAdapter(ExpandableListAdapter adapter) {
        super.setAdapter(adapter);
        if (adapter instanceof AnimatedExpandableListAdapter) {
            mAdapter = (AnimatedExpandableListAdapter) adapter;
            // The adapter needs the list so it can collapse the group once a closing animation
            // ends.
            mAdapter.mListView = this;
        }
    }

    /**
     * Opens the group, its children growing from nothing to their full height. A group out of
     * sight opens at once.
     */
    public boolean expandGroupWithAnimation(int groupPosition) {
        // The record must exist before expandGroup, which makes the list ask for the children and
        // so builds the StackView and starts the animator.
        if (isGroupShown(groupPosition)) {
            mAdapter.startAnimation(groupPosition, true);
        }
        return expandGroup(groupPosition);
    }

    /**
     * Closes the group, its children shrinking to nothing first. A group out of sight closes at
     * once.
     */
    public boolean collapseGroupWithAnimation(int groupPosition) {
        // A group that is already closed, or off screen, is closed with no animation.
        if (!isGroupExpanded(groupPosition) || !isGroupShown(groupPosition)) {
            return collapseGroup(groupPosition);
        }
        mAdapter.startAnimation(groupPosition, false);
        // The group stays expanded while it shrinks. This refresh makes the list rebuild it as one
        // StackView, which starts at full height and is collapsed only when its animator ends.
        mAdapter.notifyDataSetChanged();
        return true;
    }

    /**
     * Whether the group's row is on screen.
     */
    private boolean isGroupShown(int groupPosition) {
        // Turns the group index into its row in the flattened list, which also counts the rows of
        // expanded children above it.
        int flatPosition = getFlatListPosition(getPackedPositionForGroup(groupPosition));
        return flatPosition >= getFirstVisiblePosition() && flatPosition <= getLastVisiblePosition();
    }

    /**
     * An expandable list adapter whose subclasses give their children through getRealChildView
     * and getRealChildrenCount.
     */
    public static abstract class AnimatedExpandableListAdapter extends BaseExpandableListAdapter {

        private static final int REAL_CHILD_TYPE = 0;
        private static final int ANIMATING_CHILD_TYPE = 1;

        private CngoAnimatedExpandableListView mListView;
        /**
         * Keyed by group position; an entry exists only while that group animates.
         */
        private SparseArray<GroupAnimation> mAnimations = new SparseArray<GroupAnimation>();

        public abstract View getRealChildView(int groupPosition, int childPosition, boolean isLastChild,
                                              View convertView, ViewGroup parent);

        public abstract int getRealChildrenCount(int groupPosition);

        private void startAnimation(int groupPosition, boolean expanding) {
            GroupAnimation old = mAnimations.get(groupPosition);
            // A group restarted mid-animation has its listeners removed before cancel. cancel
            // fires onAnimationEnd, which would otherwise remove the new record or collapse the
            // group.
            if (old != null && old.animator != null) {
                old.animator.removeAllListeners();
                old.animator.cancel();
            }
            GroupAnimation animation = new GroupAnimation();
            animation.expanding = expanding;
            mAnimations.put(groupPosition, animation);
        }

        @Override
        public final int getChildrenCount(int groupPosition) {
            // An animating group shows its children as one stacked view.
            return mAnimations.get(groupPosition) != null ? 1 : getRealChildrenCount(groupPosition);
        }

        @Override
        public int getChildTypeCount() {
            // Two types keep the stacked view and the real child views in separate recycling
            // pools, so getRealChildView is never handed a StackView as convertView.
            return 2;
        }

        @Override
        public int getChildType(int groupPosition, int childPosition) {
            return mAnimations.get(groupPosition) != null ? ANIMATING_CHILD_TYPE : REAL_CHILD_TYPE;
        }

        @Override
        public final View getChildView(int groupPosition, int childPosition, boolean isLastChild,
                                       View convertView, ViewGroup parent) {
            GroupAnimation animation = mAnimations.get(groupPosition);
            if (animation == null) {
                return getRealChildView(groupPosition, childPosition, isLastChild, convertView, parent);
            }

            // A fresh StackView, with fresh real children (convertView null), is built on every
            // call, because the list may ask again while the group animates.
            StackView stackView = new StackView(parent.getContext());
            stackView.setLayoutParams(new AbsListView.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            int count = getRealChildrenCount(groupPosition);
            for (int i = 0; i < count; i++) {
                stackView.addView(getRealChildView(groupPosition, i, i == count - 1, null, parent));
            }
            // Replacing the record's view points the running update listener at the newest
            // StackView.
            animation.stackView = stackView;

            // The first build measures the children and starts the animator. A rebuild takes the
            // animator's current value, so the height goes on without jumping.
            if (animation.animator == null) {
                // Uses the list's inner width, so the children are measured as wide as they will
                // be drawn.
                int fullHeight = stackView.measureStack(
                        parent.getWidth() - parent.getPaddingLeft() - parent.getPaddingRight());
                startAnimator(groupPosition, animation, fullHeight);
            } else {
                stackView.setStackHeight((Integer) animation.animator.getAnimatedValue());
            }
            return stackView;
        }

        private void startAnimator(final int groupPosition, final GroupAnimation animation, int fullHeight) {
            int from = animation.expanding ? 0 : fullHeight;
            int to = animation.expanding ? fullHeight : 0;
            // Set before start, so the first frame is not drawn at full height.
            animation.stackView.setStackHeight(from);
            animation.animator = ValueAnimator.ofInt(from, to);
            animation.animator.setDuration(ANIMATION_DURATION);
            animation.animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator valueAnimator) {
                    animation.stackView.setStackHeight((Integer) valueAnimator.getAnimatedValue());
                }
            });
            animation.animator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animator) {
                    // Removed first, so the refresh or collapse that follows sees the real
                    // children.
                    mAnimations.remove(groupPosition);
                    if (animation.expanding) {
                        // An opened group swaps its StackView for its real children.
                        notifyDataSetChanged();
                    } else {
                        // The group was kept expanded through the shrink and is closed only now.
                        mListView.collapseGroup(groupPosition);
                    }
                }
            });
            animation.animator.start();
        }

        /**
         * Holds what a running animation of one group needs: its direction, its animator and the
         * stacked view it resizes.
         */
        private static class GroupAnimation {
            boolean expanding;
            ValueAnimator animator;
            StackView stackView;
        }
    }

    /**
     * The children of an animating group, laid one under the other at their full height and cut
     * to the height the animation has reached.
     */
    private static class StackView extends ViewGroup {

        private int mStackHeight;

        StackView(Context context) {
            super(context);
        }

        /**
         * Measures the children at this width and answers their total height.
         */
        int measureStack(int width) {
            // Measures each child at the exact width with a free height. Children of 40, 60 and 50
            // px give 150, the height an opening animator ends at.
            int total = 0;
            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);
                child.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
                total += child.getMeasuredHeight();
            }
            return total;
        }

        void setStackHeight(int height) {
            mStackHeight = height;
            // requestLayout makes onMeasure report the new height.
            requestLayout();
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int width = MeasureSpec.getSize(widthMeasureSpec);
            // The children are measured again, so onLayout has their full sizes even when the
            // stack is cut short.
            measureStack(width);
            setMeasuredDimension(width, mStackHeight);
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            // Children keep their full heights whatever mStackHeight is. At a height of 75, the
            // example above shows the first child and the top 35 px of the second.
            int top = 0;
            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);
                child.layout(0, top, child.getMeasuredWidth(), top + child.getMeasuredHeight());
                top += child.getMeasuredHeight();
            }
        }
    }
}
