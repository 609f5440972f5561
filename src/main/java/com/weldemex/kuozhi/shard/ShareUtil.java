/*
 * Builds the share parameters once with initShareParams, then show opens a list dialog of five
 * targets. LABELS and NAMES are parallel arrays, so the clicked index picks both the shown label
 * and the target name. The first WECHAT_TARGETS entries go back to the caller's ShareHandler; the
 * rest get an SDK Platform that shares mParams and reports to mListener. initShareParams must run
 * before show, because the click handler reads mIcon, mParams and mListener.
 */
package com.weldemex.kuozhi.shard;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.weldemex.kuozhi.R;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.qzone.QZone;
import cn.sharesdk.wechat.friends.Wechat;

/**
 * Offers the share targets for a page. WeChat targets go to the caller's ShareHandler; the others
 * share through the sign-in/share SDK and report to the listener.
 */
public class ShareUtil {

    private static final String[] LABELS = {"微信好友", "微信朋友圈", "微信收藏", "QQ空间", "新浪微博"};
    /**
     * Keep this order in step with LABELS, with the WeChat names in the first WECHAT_TARGETS
     * slots, since the click handler splits on that count.
     */
    private static final String[] NAMES = {"Wechat", "WechatMoments", "WechatFavorite", QZone.NAME, SinaWeibo.NAME};
    private static final int WECHAT_TARGETS = 3;

    private final Context mContext;
    private int mIcon;
    private Platform.ShareParams mParams;
    private PlatformActionListener mListener;

    public ShareUtil(Context context) {
        mContext = context;
    }

    /** A platform of the SDK by its name, or null. */
    public static Platform newPlatform(Context context, String name) {
        // Only the QZone, SinaWeibo and Wechat names get a platform; any other name, including
        // WechatMoments, returns null.
        if (QZone.NAME.equals(name)) {
            return new QZone(context);
        } else if (SinaWeibo.NAME.equals(name)) {
            return new SinaWeibo(context);
        } else if (Wechat.NAME.equals(name)) {
            return new Wechat(context);
        }
        return null;
    }

    public void initShareParams(int icon, String title, String url, String about, String pic, String host) {
        // With no listener, the SDK platform's share results are not reported to the caller.
        initShareParams(icon, title, url, about, pic, host, null);
    }

    public void initShareParams(int icon, String title, String url, String about, String pic, String host,
                                PlatformActionListener listener) {
        mIcon = icon;
        mListener = listener;
        mParams = new Platform.ShareParams();
        mParams.setTitle(title);
        mParams.setTitleUrl(url);
        mParams.setText(about);
        mParams.setImageUrl(pic);
        // The same url serves as both the title link and the page link, while the app name and
        // host describe the site.
        mParams.setUrl(url);
        mParams.setSite(mContext.getString(R.string.app_name));
        mParams.setSiteUrl(host);
    }

    public void show(final ShareHandler handler) {
        new AlertDialog.Builder(mContext).setIcon(mIcon).setTitle("分享到")
                .setItems(LABELS, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Indexes 0 to 2 are the WeChat names; 3 and 4 are QZone and SinaWeibo,
                        // which newPlatform always resolves.
                        if (which < WECHAT_TARGETS) {
                            handler.handler(NAMES[which]);
                        } else {
                            Platform platform = newPlatform(mContext, NAMES[which]);
                            platform.setPlatformActionListener(mListener);
                            platform.share(mParams);
                        }
                    }
                }).show();
    }
}
