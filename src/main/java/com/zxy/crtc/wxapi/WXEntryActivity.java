/*
 * Reuses all of EntryActivity's WeChat response handling, unchanged, under this class name.
 */
package com.zxy.crtc.wxapi;

public class WXEntryActivity extends EntryActivity {
}
