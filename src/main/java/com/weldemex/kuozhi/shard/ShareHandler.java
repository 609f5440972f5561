/*
 * ShareUtil.show calls handler with the chosen WeChat target name.
 */
package com.weldemex.kuozhi.shard;

/** Shares to a WeChat target ("Wechat", "WechatMoments" or "WechatFavorite"). */
public interface ShareHandler {
    void handler(String platformName);
}
