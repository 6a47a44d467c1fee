/*
 * Posts one file, plus optional text fields, as a multipart/form-data request on an AsyncTask
 * worker thread. The outcome is passed as a two-element array: index 0 holds the response body on
 * success and index 1 holds the error text otherwise. onPostExecute picks the callback from that
 * array on the main thread. TLS trust comes from FileDownloadAsyncTask.client.
 */
package cn.com.brivotia.mobile.android.net;

import android.os.AsyncTask;

import java.io.File;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * 后台上传文件：execute(url, 表单中文件字段名, 信任的CA证书PEM)，文件与 map 中的字段以 multipart/form-data 提交。
 * 结果在主线程交给回调：成功为应答正文，失败为原因。
 */
public class FileUploadAsyncTask extends AsyncTask<String, Void, String[]> {

    private final File file;
    /**
     * Extra text fields; null means only the file part is sent.
     */
    private final Map<String, String> map;
    private final NetworkInterface.NetworkUploadCallback callback;

    public FileUploadAsyncTask(File file, Map<String, String> map, NetworkInterface.NetworkUploadCallback callback) {
        this.file = file;
        this.map = map;
        this.callback = callback;
    }

    @Override
    protected String[] doInBackground(String... params) {
        MultipartBody.Builder body = new MultipartBody.Builder().setType(MultipartBody.FORM);
        // Text fields are added before the file part, so they come first in the request body.
        if (map != null) {
            for (Map.Entry<String, String> entry : map.entrySet()) {
                body.addFormDataPart(entry.getKey(), entry.getValue());
            }
        }
        // params[1] is the form field name, and the file's own name is sent as the filename. The
        // content is read from disk when the request is written, so a missing file fails inside
        // execute and is caught below.
        body.addFormDataPart(params[1], file.getName(), RequestBody.create(MediaType.parse("application/octet-stream"), file));
        Request request = new Request.Builder().url(params[0]).post(body.build()).build();
        try (Response response = FileDownloadAsyncTask.client(params.length > 2 ? params[2] : null).newCall(request).execute()) {
            // The body is read before the status is checked, so a failed request still reports the
            // server's text, for example "网络请求失败: " followed by that text.
            String text = response.body().string();
            // Exactly one element of the array is non-null, since string() does not return null.
            return response.isSuccessful() ? new String[]{text, null} : new String[]{null, "网络请求失败: " + text};
        } catch (IOException | GeneralSecurityException | IllegalArgumentException e) {
            return new String[]{null, "上传失败: " + e};
        }
    }

    @Override
    protected void onPostExecute(String[] result) {
        if (callback == null) {
            return;
        }
        // A null error at index 1 means success, even when the response body is an empty string.
        if (result[1] == null) {
            callback.onSucceed(result[0]);
        } else {
            callback.onFailed(result[1]);
        }
    }
}
