/*
 * Shows the course rating taken from the arguments and a review list loaded with ajaxPost, ten per
 * request. Another page is appended whenever the list is scrolled to its last row. Three fields
 * drive the paging: mStart is the offset of the next page, mHasMore records whether the last page
 * was full, and mLoading stops a second request while one is in flight. A message with the reload
 * code replaces the rating and restarts loading from offset 0. Subclasses change the endpoint and
 * the message code through bindReviewsUrl and getReloadCode.
 */
package com.weldemex.kuozhi.ui.fragment.course;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.androidquery.callback.AjaxStatus;
import com.weldemex.kuozhi.R;
import com.weldemex.kuozhi.adapter.ListBaseAdapter;
import com.weldemex.kuozhi.core.model.RequestUrl;
import com.weldemex.kuozhi.model.MessageType;
import com.weldemex.kuozhi.model.Review;
import com.weldemex.kuozhi.model.WidgetMessage;
import com.weldemex.listener.ResultCallback;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;

/**
 * The course page's "评价" tab: the course rating and its reviews, ten at a time as the list is
 * scrolled to the end. Args: "courseId", "rating" (double), "ratingNum" (String).
 * Message 1 from CngoCoursePaperActivity carries a fresh rating and ratingNum after a review
 * was posted; the list is then reloaded from the start.
 */
public class CngoCourseReviewFragment extends ViewPagerBaseFragment {

    /**
     * Code of the message that carries the updated rating.
     */
    public static final int RELOAD_RATING = 1;

    /**
     * Sent as "limit"; a page shorter than this ends the paging.
     */
    protected static final int LIMIT = 10;

    private RatingBar mRatingBar;
    private TextView mRatingInfoView;
    private ListView mListView;
    private ReviewAdapter mAdapter;
    /**
     * Offset of the next page, which is the number of reviews received since the last load from 0.
     */
    private int mStart;
    /**
     * Stays false until the first page answers, so scrolling requests nothing before then; a short
     * page, a parse failure or an error sets it false again.
     */
    private boolean mHasMore;
    private boolean mLoading;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContainerView(R.layout.cngo_course_review_fragment);
    }

    @Override
    protected void initView(View view) {
        super.initView(view);
        mRatingBar = (RatingBar) view.findViewById(R.id.course_review_rating_bar);
        mRatingInfoView = (TextView) view.findViewById(R.id.course_review_rating_tv);
        mListView = (ListView) view.findViewById(R.id.course_review_lv);
        mListView.setEmptyView(view.findViewById(R.id.course_review_empty_tv));
        mAdapter = new ReviewAdapter();
        mListView.setAdapter(mAdapter);
        mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // The next page is asked for once the last row shows and the last page was full.
                if (mHasMore && !mLoading && totalItemCount > 0
                        && firstVisibleItem + visibleItemCount >= totalItemCount) {
                    loadReviews(mStart);
                }
            }
        });

        Bundle bundle = getArguments();
        showRating(bundle.getDouble("rating", 0), bundle.getString("ratingNum"));
        // First page; the scroll listener stays idle until it returns and sets mHasMore.
        loadReviews(0);
    }

    /**
     * The request for one page of reviews, from start on.
     */
    protected RequestUrl bindReviewsUrl(int start) {
        RequestUrl url = app.bindUrl("Course/getReviews", true);
        url.setParams(new String[]{
                "courseId", String.valueOf(getArguments().getInt("courseId", 0)),
                "start", String.valueOf(start),
                "limit", String.valueOf(LIMIT)
        });
        return url;
    }

    /**
     * The message code that brings a new rating to this fragment.
     */
    protected int getReloadCode() {
        return RELOAD_RATING;
    }

    private void showRating(double rating, String ratingNum) {
        mRatingBar.setRating((float) rating);
        // One decimal place, e.g. a rating of 4.26 with ratingNum "12" shows "4.3分（12人评价）".
        mRatingInfoView.setText(String.format("%.1f分（%s人评价）", rating, ratingNum));
    }

    private void loadReviews(final int start) {
        // Set before the request goes out, so scroll events during it do not ask for the same page
        // again.
        mLoading = true;
        mActivity.ajaxPost(bindReviewsUrl(start), new ResultCallback() {
            @Override
            public void callback(String url, String object, AjaxStatus ajaxStatus) {
                mLoading = false;
                ArrayList<Review> reviews = mActivity.parseJsonValue(object, new TypeToken<ArrayList<Review>>() {
                });
                // An unparseable response stops further paging but keeps the rows already shown.
                if (reviews == null) {
                    mHasMore = false;
                    return;
                }
                // A load from 0 replaces the list; a later page is appended.
                if (start == 0) {
                    mAdapter.clear();
                }
                mAdapter.addItems(reviews);
                // For example, start 10 with 7 reviews gives mStart 17 and mHasMore false, so
                // scrolling loads nothing more.
                mStart = start + reviews.size();
                mHasMore = reviews.size() == LIMIT;
            }

            @Override
            public void error(String url, AjaxStatus ajaxStatus) {
                mLoading = false;
                mHasMore = false;
            }
        });
    }

    @Override
    public MessageType[] getMsgTypes() {
        // The key pairs the reload code with the runtime class's simple name, so a subclass
        // registers under its own name.
        return new MessageType[]{new MessageType(getReloadCode(), getClass().getSimpleName())};
    }

    @Override
    public void invoke(WidgetMessage message) {
        // The rating comes from the message; reloading from 0 clears the old rows once that page
        // arrives.
        showRating(message.data.getDouble("rating", 0), message.data.getString("ratingNum"));
        loadReviews(0);
    }

    private class ReviewAdapter extends ListBaseAdapter<Review> {
        ReviewAdapter() {
            super(mActivity, R.layout.cngo_course_review_item);
        }

        @Override
        public long getItemId(int position) {
            return mList.get(position).id;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Rows are recycled; every field is set below, so no value is left over from an
            // earlier review.
            if (convertView == null) {
                convertView = inflater.inflate(mResource, parent, false);
            }
            Review review = mList.get(position);
            TextView nicknameView = (TextView) convertView.findViewById(R.id.course_review_item_nickname_tv);
            RatingBar ratingBar = (RatingBar) convertView.findViewById(R.id.course_review_item_rating_bar);
            TextView timeView = (TextView) convertView.findViewById(R.id.course_review_item_time_tv);
            TextView contentView = (TextView) convertView.findViewById(R.id.course_review_item_content_tv);
            // A review without a user shows an empty name rather than failing.
            nicknameView.setText(review.user != null ? review.user.nickname : "");
            ratingBar.setRating((float) review.rating);
            timeView.setText(review.createdTime);
            contentView.setText(review.content);
            return convertView;
        }
    }
}
