/*
 * Runs EntryActivity's creation handling, then closes at once, whatever that handling did.
 */
package com.zxy.crtc.wxapi;

import android.os.Bundle;

public class WXPayEntryActivity extends EntryActivity {
  @Override public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    finish();
  }
}
