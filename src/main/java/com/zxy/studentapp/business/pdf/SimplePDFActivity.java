/*
 * Shows a PDF file named by the intent's "path" extra inside a PDFViewPager, with a page counter
 * and the "title" extra as the heading. Before building the pager, it checks the file with
 * Util.checkoutFileWriteOn: a file still being written or a missing file shows a toast and closes
 * the screen. A normal file gets a pager that is added to pdf_content on the UI thread. The back
 * button in the title bar and the Back key both go through backBusiness, which notifies the static
 * pdfImpl before finishing. Pause and restart are reported to JavaScript, and activity results and
 * new intents are passed to the share popup once it exists.
 */
package com.zxy.studentapp.business.pdf;

import android.content.Intent;
import android.content.res.Configuration;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.InjectView;

import com.cordova.utils.AndUtilPlugin;
import com.alritec.commonlib.utils.Util;
import com.alritec.commonlib.view.share.Constants;
import com.zxy.studentapp.R;
import com.zxy.studentapp.business.BaseActivity;
import com.zxy.studentapp.business.share.SharePopupWindow;
import com.zxy.studentapp.common.utils.ToastUtils;

import es.voghdev.pdfviewpager.library.PDFViewPager;

/**
 * Desc: 简单的PDF显示页
 */
public class SimplePDFActivity extends BaseActivity {

    /**
     * Stays null until normalFilr builds it.
     */
    PDFViewPager pdfViewPager;

    @InjectView(R.id.page_tv)
    TextView pageTv;
    private SharePopupWindow popwindow;

    /**
     * Static, so every instance of this screen shares it; it is called only when going back.
     */
    public static PDFImpl pdfImpl;

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void initContent() {

        // Each tap on the more button builds a new share popup and replaces the stored one.
        titleView.getMoreView().setOnClickListener((v)-> {
            popwindow = new SharePopupWindow(SimplePDFActivity.this,SimplePDFActivity.this.getWindow().getDecorView(),true);
        });
        titleView.getMoreView().setVisibility(Constants.needShare ? View.VISIBLE : View.INVISIBLE);
        titleView.getBackView().setOnClickListener(v-> {
            backBusiness();
        });

        // A placeholder until the pager reports the real page count.
        pageTv.setText("1/1");
        Intent intent = getIntent();
        if(intent != null){
            String path = intent.getStringExtra("path");
            String title = intent.getStringExtra("title");
            titleView.getTitleTv().setText(title);
            // With no path, the screen stays open with its title and an empty content area.
            if(TextUtils.isEmpty(path)){
                return;
            }
            Util.checkoutFileWriteOn(path, new Util.CheckFileCallBack() {
                @Override
                public void onWrite() {
                    // showInMainThread and the runOnUiThread below do not assume these callbacks
                    // arrive on the main thread.
                    ToastUtils.showInMainThread(getResources().getString(R.string.file_writing),SimplePDFActivity.this);
                    finish();
                }

                @Override
                public void normalFilr() {
                    runOnUiThread(()->{
                        pdfViewPager= new PDFViewPager(SimplePDFActivity.this, path,
                                (index, all) -> pageTv.setText(index + 1 + "/" + all));
                        LinearLayout pdfContent = (LinearLayout) findViewById(R.id.pdf_content);
                        pdfContent.addView(pdfViewPager);
                    });
                }

                @Override
                public void noFile() {
                    ToastUtils.showInMainThread(getResources().getString(R.string.no_file),SimplePDFActivity.this);
                    finish();
                }
            });
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pausing is reported to JavaScript with an empty argument.
        AndUtilPlugin.pauseToJs("");
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Uses onRestart rather than onResume, so resuming is reported only when the screen comes
        // back after being stopped.
        AndUtilPlugin.resumeToJs("");
    }

    @Override
    public boolean onKeyDown(int keyCode,KeyEvent event){
        // Back runs backBusiness, and every key returns false without calling super.
        if(keyCode == KeyEvent.KEYCODE_BACK){
            backBusiness();
        }
        return false;
    }

    /**
     * Notifies pdfImpl, if one is set, before finishing, for both the title-bar back button and
     * the Back key.
     */
    private void backBusiness(){
        if(pdfImpl != null){
            pdfImpl.playBack(this);
        }
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data){
        super.onActivityResult(requestCode, resultCode, data);
        // The popup is null until the first share tap, so results that arrive before then are
        // ignored.
        if(popwindow != null){
            popwindow.onActivityResult(requestCode,resultCode,data);
        }
    }

    @Override
    public void onNewIntent(Intent intent){
        super.onNewIntent(intent);
        if(popwindow != null){
            popwindow.onNewIntent(intent);
        }
    }

    @Override
    protected int getLayout() {
        return R.layout.activity_simple_pdf;
    }
}
