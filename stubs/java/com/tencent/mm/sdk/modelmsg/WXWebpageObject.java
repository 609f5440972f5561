/*
 * Stand-in for the WeChat SDK; WeChat itself cannot be had here.
 */
package com.tencent.mm.sdk.modelmsg;

public class WXWebpageObject implements WXMediaMessage.IMediaObject {
    public String webpageUrl;
}
