/*
 * Stand-in for the vendored ZBar scanner screen (com.zbar.lib.CaptureActivity), which no registry
 * serves. Reading codes needs a camera, so this plain stand-in shows an empty viewfinder; a decoded
 * text handed to handleDecode goes back to the caller as the "result" extra with RESULT_OK.
 */
package com.zbar.lib;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.TextView;

public class CaptureActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView viewfinder = new TextView(this);
        viewfinder.setGravity(Gravity.CENTER);
        viewfinder.setBackgroundColor(Color.BLACK);
        viewfinder.setTextColor(Color.WHITE);
        viewfinder.setText("Scan");
        setContentView(viewfinder);
    }

    /** Called with the text of a decoded code: returns it to the caller and closes. */
    public void handleDecode(String result) {
        Intent data = new Intent();
        data.putExtra("result", result);
        setResult(RESULT_OK, data);
        finish();
    }
}
