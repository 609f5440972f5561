/*
 * Shows the school's banners through a SchoolBannerAdapter that is created anew on each update.
 */
package com.weldemex.kuozhi.view;

import android.app.Activity;
import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

import com.weldemex.kuozhi.adapter.SchoolBannerAdapter;
import com.weldemex.kuozhi.model.SchoolBanner;

import java.util.ArrayList;

/**
 * The pager of the school's banners.
 */
public class WeldemexViewPager extends ViewPager {

    public WeldemexViewPager(Context context) {
        super(context);
    }

    public WeldemexViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Shows these banners in place of the current ones; with none, the default banner.
     */
    public void update(ArrayList<SchoolBanner> schoolBanners) {
        if (schoolBanners.isEmpty()) {
            // The caller's list is changed, because the default banner is added to it and not to a
            // copy.
            schoolBanners.add(SchoolBanner.def());
        }
        // The context must be an Activity, or the cast throws. The new adapter replaces the old
        // one and its pages.
        setAdapter(new SchoolBannerAdapter((Activity) getContext(), schoolBanners));
    }
}
