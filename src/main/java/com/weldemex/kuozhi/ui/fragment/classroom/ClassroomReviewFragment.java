/*
 * Reuses the course review tab's rating display, paging and reload handling. Only the request
 * changes, to classroom reviews by classroomId, along with the message code it listens for.
 * Because the parent pairs this code with the runtime class name in getMsgTypes, these messages
 * are kept apart from the course tab's.
 */
package com.weldemex.kuozhi.ui.fragment.classroom;

import com.weldemex.kuozhi.core.model.RequestUrl;
import com.weldemex.kuozhi.ui.fragment.course.CngoCourseReviewFragment;

/**
 * A classroom's rating and reviews. Args: "classroomId", "rating" (double), "ratingNum"
 * (String), "ismember". Message 2 from ClassroomActivity carries a fresh rating and ratingNum
 * after a review was posted; the list is then reloaded.
 */
public class ClassroomReviewFragment extends CngoCourseReviewFragment {

    /**
     * Code of the message ClassroomActivity sends with the updated rating.
     */
    public static final int RELOAD_CLASSROOM_RATING = 2;

    @Override
    protected RequestUrl bindReviewsUrl(int start) {
        // Same start/limit paging as the course version; classroomId falls back to 0 when absent.
        RequestUrl url = app.bindUrl("Classroom/getReviews", true);
        url.setParams(new String[]{
                "classroomId", String.valueOf(getArguments().getInt("classroomId", 0)),
                "start", String.valueOf(start),
                "limit", String.valueOf(LIMIT)
        });
        return url;
    }

    @Override
    protected int getReloadCode() {
        // The parent's getMsgTypes builds its MessageType from this value.
        return RELOAD_CLASSROOM_RATING;
    }
}
