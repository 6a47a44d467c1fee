/*
 * Runs the inherited WeChat intent handling when created, then closes the activity right away.
 */
package com.zxy.mlds.businesstest.main.wxapi;

import android.os.Bundle;

public class WXPayEntryActivity extends EntryActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        finish();
    }
}
