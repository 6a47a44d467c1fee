/* Stand-in for the Weibo share SDK's text part of a message (see api.share.WeiboShareSDK). */
package com.sina.weibo.sdk.api;

public class TextObject {
    public String text;
}
