/*
 * Shares constants and helpers that decide which pages get the bundled hook script and load that
 * script. The script is served from app assets under a fixed https authority that
 * isAndroidSdkAssert recognises. endJs adds a script tag for it when window.responseJS is not set.
 * The constructor gives the authority list to the AbstractHttpAction, which isNeedJsHook then
 * consults.
 */
package cn.com.brivotia.mobile.webview;

import android.content.Context;
import android.text.TextUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.List;

public class BaseWebViewAction {
    public static final String TAG = "BaseWebViewAction";
    public static final String androidAssetScheme = "file:///android_asset/";
    public static final String ajaxHookJs = "infosec_ajaxhook.min.js";

    public static final String androidSdkAssertAuthority = "android_sdk_asset";
    public static final String androidSdkAssertUrl = String.format("https://%s/%s", androidSdkAssertAuthority, ajaxHookJs);

    protected AbstractHttpAction abstractHttpAction;

    /**
     * Appends the hook script to the body only when window.responseJS is falsy.
     */
    private static final String endJs = "if(!window.responseJS){var js = document.createElement( 'script' );js.src='" + androidSdkAssertUrl + "';document.body.appendChild(js)}";


    public BaseWebViewAction(AbstractHttpAction abstractHttpAction,
                             List<String> authorities) {
        this.abstractHttpAction = abstractHttpAction;
        abstractHttpAction.setAuthorities(authorities);
    }

    protected InputStream getAssetStream(Context context, String url) throws IOException {
        URL mUrl = new URL(url);
        String path = mUrl.getPath();
        return context.getAssets().open(path.replace("/", ""));
    }

    /**
     * 需要注入js且需要拦截请求的情况有：
     * 1、android assert文件的请求
     * 2、url指定的授权地址
     *
     * @param url，主页地址
     * @param authority
     * @return true - 则 inject js  否则不注入
     */
    protected boolean isNeedJsHook(String url, String authority) {
        // Pages from bundled assets always qualify; other pages qualify only when their authority
        // passes containsApiAuthority.
        return url.startsWith(androidAssetScheme) || abstractHttpAction.containsApiAuthority(authority);
    }

    public static String concatAndroidAssetUrl(String url) {
        return androidAssetScheme + url;
    }

    /**
     * 是否是sdk本身的assert请求
     */
    protected boolean isAndroidSdkAssert(String authority) {
        return TextUtils.equals(androidSdkAssertAuthority, authority);
    }

    protected String getStartJs(Context context) throws IOException {
        InputStream inputStream = context.getAssets().open(ajaxHookJs);
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            byte[] buff = new byte[1024];
            int len;
            while ((len = inputStream.read(buff)) > 0) {
                baos.write(buff, 0, len);
            }
            // toString() decodes with the platform default charset; the finally block closes the
            // asset stream on every path.
            return baos.toString();
        } finally {
            if (inputStream != null) {
                inputStream.close();
            }
        }
    }

    protected String getEndJs() {
        return endJs;
    }

}
