/*
 * Holds one home-page banner and can build a placeholder banner from the app icon.
 */
package com.weldemex.kuozhi.model;

import com.weldemex.kuozhi.R;

/**
 * A banner on the home page: its picture url, and an action ("none", or "webview" with the page
 * address in params).
 */
public class SchoolBanner {
    public String url;
    public String action;
    public String params;

    /** The banner shown when the school has none. */
    public static SchoolBanner def() {
        SchoolBanner banner = new SchoolBanner();
        banner.url = "drawable://" + R.drawable.icon;
        banner.action = "none";
        return banner;
    }
}
