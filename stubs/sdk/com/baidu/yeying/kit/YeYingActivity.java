/*
 * Stand-in for the Baidu Yeying customer-service screen: a plain page naming the service it was
 * opened for (the chat itself is a remote service).
 */
package com.baidu.yeying.kit;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

public class YeYingActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView text = new TextView(this);
        String title = getIntent().getStringExtra("title");
        text.setText((title == null ? "" : title + " ") + getIntent().getStringExtra("service"));
        setContentView(text);
    }
}
