/*
 * The ViewPager asks instantiateItem for each page as it comes near the screen. Each page is a new
 * ImageView, added to the container and returned as the page key itself, so isViewFromObject
 * matches by identity and destroyItem removes that same view. Banners are read from the list given
 * to the constructor, which is kept by reference.
 */
package com.weldemex.kuozhi.adapter;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.weldemex.kuozhi.WeldemexApp;
import com.weldemex.kuozhi.model.SchoolBanner;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

/**
 * The home page's banner pages: one picture per banner. A "webview" banner opens the page in its
 * params when tapped.
 */
public class SchoolBannerAdapter extends PagerAdapter {

    private Activity mActivity;
    private ArrayList<SchoolBanner> mSchoolBanners;

    public SchoolBannerAdapter(Activity activity, ArrayList<SchoolBanner> schoolBanners) {
        mActivity = activity;
        mSchoolBanners = schoolBanners;
    }

    @Override
    public int getCount() {
        return mSchoolBanners.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        final SchoolBanner banner = mSchoolBanners.get(position);
        ImageView imageView = new ImageView(mActivity);
        // Center crop fills the page whatever the picture's proportions.
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        ImageLoader.getInstance().displayImage(banner.url, imageView);
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps on other actions, or on banners with empty params, do nothing.
                if ("webview".equals(banner.action) && !TextUtils.isEmpty(banner.params)) {
                    Bundle bundle = new Bundle();
                    bundle.putString("url", banner.params);
                    WeldemexApp app = (WeldemexApp) mActivity.getApplication();
                    // CoreEngine maps ShareArticlesActivity to GrowthTreeActivity, which receives
                    // the page address in the url extra.
                    app.mEngine.runNormalPluginWithBundle("ShareArticlesActivity", mActivity, bundle);
                }
            }
        });
        // The page fills the whole pager.
        container.addView(imageView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        return imageView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }
}
