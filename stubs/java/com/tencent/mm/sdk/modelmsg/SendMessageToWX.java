/*
 * Stand-in for the WeChat SDK; WeChat itself cannot be had here.
 */
package com.tencent.mm.sdk.modelmsg;

public class SendMessageToWX {

    /** A message to send: scene 0 a friend, 1 the moments, 2 the favourites. */
    public static class Req {
        public String transaction;
        public WXMediaMessage message;
        public int scene;
    }
}
