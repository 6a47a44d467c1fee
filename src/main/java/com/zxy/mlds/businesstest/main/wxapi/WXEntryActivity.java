/*
 * Uses the inherited WeChat response handling of EntryActivity unchanged under this class name.
 */
package com.zxy.mlds.businesstest.main.wxapi;

public class WXEntryActivity extends EntryActivity {

  }
