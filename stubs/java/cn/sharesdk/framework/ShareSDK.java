/*
 * Stand-in for the sign-in/share SDK (ShareSDK). The real service cannot be had here, so there is
 * nothing to start or stop: the platforms in this package answer by themselves.
 */
package cn.sharesdk.framework;

import android.content.Context;

public class ShareSDK {

    public static void initSDK(Context context) {
    }

    public static void stopSDK(Context context) {
    }
}
