/*
 * Abstract network layer: each public method passes its arguments straight to a protected abstract
 * do* method, and a subclass supplies the transport, host and trust certificate. Synchronous
 * download(url, dirPath) alone adds its own work before delegating: it builds the target path. The
 * callback types deliver results through onSucceed and onFailed, and NetworkCallback adds a
 * decodeFilter hook that by default returns its input unchanged.
 */
package cn.com.brivotia.mobile.android.net;

import android.net.Uri;
import android.support.annotation.Keep;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ExecutionException;

import org.json.JSONObject;

/**
 * SDK 的网络接口。SDK 通过 IMSSdk.networkInterface 发出所有请求；默认实现为 IMSDefaultNetworkImpl，
 * 集成方也可在 IMSSdk.initialization 中传入自己的实现。路径（如 "/MAuthServer/mobile/register"）拼在
 * getExactHost() 之后，参数以表单提交，应答为 JSON。
 */
@Keep
public abstract class NetworkInterface {

    /** 异步请求的回调，在主线程调用。 */
    @Keep
    public abstract static class NetworkCallback<T> {

        public abstract void onSucceed(@NonNull T data);

        public abstract void onFailed(@NonNull String errMsg);

        /** 应答数据的过滤（解码）环节：默认实现原样返回。 */
        public JSONObject decodeFilter(JSONObject data) {
            // Subclasses may override this to decode or unwrap the response JSON before onSucceed
            // receives it.
            return data;
        }
    }

    /** 文件下载的回调，在主线程调用。 */
    @Keep
    public interface NetworkDownloadCallback {
        void onSucceed(File file);

        void onFailed(String errMsg);
    }

    /** 文件上传的回调，在主线程调用；data 为服务端应答正文。 */
    @Keep
    public interface NetworkUploadCallback {
        void onSucceed(String data);

        void onFailed(String errMsg);
    }

    /** 异步 POST，结果由 callback 返回。 */
    public void httpPost(String urlSuffix, Map<String, String> params, NetworkCallback<JSONObject> callback) {
        // The asynchronous variant returns at once, and the result arrives only through callback.
        doHTTPPost(urlSuffix, params, callback);
    }

    /** 同步 POST：失败时返回 null。 */
    public JSONObject httpPost(String urlSuffix, Map<String, String> params) {
        return doHTTPPost(urlSuffix, params);
    }

    /** 异步下载 url 到 file（dirPath 为其所在目录）。 */
    public void download(String url, String dirPath, File file, NetworkDownloadCallback callback) {
        // dirPath and file are passed on unchanged, so how they combine is up to the
        // implementation.
        doDownload(url, dirPath, file, callback);
    }

    /** 同步下载 url 到 dirPath 目录下（文件名取 url 的最后一段）；文件非空时返回 true。 */
    public boolean download(String url, String dirPath) throws InterruptedException, ExecutionException {
        String name = Uri.parse(url).getLastPathSegment();
        File dir = new File(dirPath);
        // mkdirs creates any missing parent directories, and its result is ignored.
        dir.mkdirs();
        // The returned boolean comes from the subclass's doDownload, which receives the full file
        // path rather than a directory.
        return doDownload(url, new File(dir, TextUtils.isEmpty(name) ? "download" : name).getPath());
    }

    /**
     * This interface-level filter also returns its input unchanged unless a subclass overrides it.
     */
    public JSONObject decodeFilter(JSONObject data) {
        return data;
    }

    /**
     * Base address that the urlSuffix paths are appended to.
     */
    public abstract String getExactHost();

    public abstract String getSSLTrustCert();

    protected abstract void doHTTPPost(String urlSuffix, Map<String, String> params, NetworkCallback<JSONObject> callback);

    protected abstract JSONObject doHTTPPost(String urlSuffix, Map<String, String> params);

    protected abstract void doHTTPGet(String urlSuffix, Map<String, String> params, NetworkCallback<JSONObject> callback);

    /**
     * Unlike the other synchronous calls, this GET declares the interruption and execution
     * exceptions that come from waiting on a result.
     */
    protected abstract JSONObject doHTTPGet(String urlSuffix, Map<String, String> params) throws InterruptedException, ExecutionException;

    protected abstract void doDownload(String urlString, String dirPath, File file, NetworkDownloadCallback callback);

    protected abstract boolean doDownload(String urlString, String filePath) throws InterruptedException, ExecutionException;

    protected abstract void doUpload(String urlString, String filePath, File file, Map<String, String> map, NetworkUploadCallback callback);

    protected abstract String encodeParametersForGet(Map<String, String> params);

    /**
     * paramsEncoding names the character set used to turn the form parameters into the bytes of
     * the POST body.
     */
    protected abstract byte[] encodeParametersForPost(Map<String, String> params, String paramsEncoding);
}
