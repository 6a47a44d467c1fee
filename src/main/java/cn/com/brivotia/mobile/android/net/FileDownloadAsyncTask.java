/*
 * Downloads one URL to a file on an AsyncTask worker thread and reports the outcome on the main
 * thread. doInBackground returns null on success or an error text, and onPostExecute maps that to
 * onSucceed or onFailed. The static client() builds an OkHttpClient that trusts only the given PEM
 * CA certificates, and FileUploadAsyncTask reuses it.
 */
package cn.com.brivotia.mobile.android.net;

import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * 后台下载文件：execute(url, 目录, 信任的CA证书PEM)。结果在主线程交给回调：成功为下载到的文件，失败为原因。
 */
public class FileDownloadAsyncTask extends AsyncTask<String, Void, String> {

    /**
     * When this is null, doInBackground derives it from the URL and directory, and onPostExecute
     * later reports that derived file.
     */
    private File file;
    private final NetworkInterface.NetworkDownloadCallback callback;

    public FileDownloadAsyncTask(File file, NetworkInterface.NetworkDownloadCallback callback) {
        this.file = file;
        this.callback = callback;
    }

    @Override
    protected String doInBackground(String... params) {
        // params[0] is the URL; params[1], the directory, is read only when no file was given, and
        // params[2], the CA PEM, is optional.
        String url = params[0];
        if (file == null) {
            String name = Uri.parse(url).getLastPathSegment();
            file = new File(params[1], TextUtils.isEmpty(name) ? "download" : name);
        }
        // try-with-resources closes the Response, and with it the body stream, on every path out
        // of this block.
        try (Response response = client(params.length > 2 ? params[2] : null).newCall(new Request.Builder().url(url).build()).execute()) {
            // A non-2xx status returns before any file is created; a 404 gives "服务器返回错误的响应码:404".
            if (!response.isSuccessful()) {
                return "服务器返回错误的响应码:" + response.code();
            }
            // The result of mkdirs is not checked; if the directory cannot be made,
            // FileOutputStream throws an IOException, which is caught below.
            File parent = file.getParentFile();
            if (parent != null) {
                parent.mkdirs();
            }
            try (InputStream in = response.body().byteStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                int n;
                // read returns -1 at end of stream, which ends the loop, and it never returns 0
                // for a non-empty buffer.
                while ((n = in.read(buffer)) > 0) {
                    out.write(buffer, 0, n);
                }
            }
            // A null result is the success signal that onPostExecute tests for.
            return null;
        } catch (IOException | GeneralSecurityException | IllegalArgumentException e) {
            // A malformed URL makes OkHttp throw IllegalArgumentException, so it ends up here as a
            // failure text rather than crashing the worker thread.
            return "下载失败: " + e;
        }
    }

    @Override
    protected void onPostExecute(String errMsg) {
        // Without a callback the result is dropped, but the download has already happened.
        if (callback == null) {
            return;
        }
        if (errMsg == null) {
            callback.onSucceed(file);
        } else {
            callback.onFailed(errMsg);
        }
    }

    /** 无CA证书时为普通客户端；有则只信任给出的CA证书（PEM，可多个）。 */
    static OkHttpClient client(String caPem) throws GeneralSecurityException, IOException {
        // A null or empty PEM gives a client that uses the platform's default trust.
        if (TextUtils.isEmpty(caPem)) {
            return new OkHttpClient();
        }
        KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
        // Loading with null creates an empty key store, so only the certificates added below are
        // trusted.
        trustStore.load(null);
        int i = 0;
        for (Certificate cert : CertificateFactory.getInstance("X.509")
                .generateCertificates(new ByteArrayInputStream(caPem.getBytes(StandardCharsets.US_ASCII)))) {
            // Each certificate gets its own alias, CACert0, CACert1 and so on, so a PEM bundle of
            // several certificates keeps all of them.
            trustStore.setCertificateEntry("CACert" + i++, cert);
        }
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(trustStore);
        SSLContext sslContext = SSLContext.getInstance("TLS");
        sslContext.init(null, tmf.getTrustManagers(), null);
        // OkHttp needs the trust manager as well as the socket factory; the first manager from the
        // default X.509 factory is an X509TrustManager.
        return new OkHttpClient.Builder()
                .sslSocketFactory(sslContext.getSocketFactory(), (X509TrustManager) tmf.getTrustManagers()[0])
                .build();
    }
}
