/*
 * Keeps one process-wide instance holding the application context, and signs in or out through SDK
 * Platform objects.
 */
package com.weldemex.kuozhi.shard;

import android.content.Context;

import cn.sharesdk.framework.Platform;

/**
 * Signs in and out through the sign-in/share SDK.
 */
public class ThirdPartyLogin {

    private static ThirdPartyLogin sInstance;
    private final Context mContext;

    private ThirdPartyLogin(Context context) {
        // The application context is kept so the singleton does not hold on to an activity after
        // it closes.
        mContext = context.getApplicationContext();
    }

    public static synchronized ThirdPartyLogin getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new ThirdPartyLogin(context);
        }
        return sInstance;
    }

    /** Asks the platform for its signed-in user; the platform's listener gets the answer. */
    public void login(Platform platform, String name) {
        platform.showUser(null);
    }

    /** Signs out of the platform of that name. */
    public void loginOut(String name) {
        // newPlatform returns null for names other than QZone, SinaWeibo and Wechat, so for those
        // this does nothing.
        Platform platform = ShareUtil.newPlatform(mContext, name);
        if (platform != null) {
            platform.removeAccount(true);
        }
    }
}
