/*
 * Stand-in for the sign-in/share SDK (ShareSDK); the real service cannot be had here.
 */
package cn.sharesdk.framework;

import java.util.HashMap;

/**
 * Told how a platform action (ACTION_USER_INFOR, ACTION_SHARE) ended.
 */
public interface PlatformActionListener {

    void onComplete(Platform platform, int action, HashMap<String, Object> res);

    void onError(Platform platform, int action, Throwable throwable);

    void onCancel(Platform platform, int action);
}
