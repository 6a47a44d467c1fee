/*
 * Implements NetworkInterface over one OkHttpClient that the constructor builds. With no CA text,
 * requests use plain http to the host. Otherwise filterCerts extracts the PEM blocks, and the
 * first certificate's signature-algorithm OID picks a GM or GJ TLS setup. Asynchronous GET and
 * POST go through doRequest, which enqueues on OkHttp and posts each outcome to the main-thread
 * Handler before the callback runs. The blocking variants run a Callable on the cached thread pool
 * and wait on Future.get, while upload and callback-style download go to separate async task
 * classes together with the CA text.
 */
package cn.com.brivotia.mobile.android;

import android.content.Context;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Base64;

import cn.com.brivotia.mobile.android.net.FileDownloadAsyncTask;
import cn.com.brivotia.mobile.android.net.FileUploadAsyncTask;
import cn.com.brivotia.mobile.android.net.NetworkInterface;
import com.elvishew.xlog.XLog;
import cn.com.brivotia.mobile.tls.SSL_PROTOCOL;
import cn.com.brivotia.mobile.tls.TLSAndroidUtils;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.UnsupportedEncodingException;
import java.net.ProtocolException;
import java.net.SocketTimeoutException;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.security.GeneralSecurityException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.apache.http.conn.ConnectTimeoutException;
import org.json.JSONException;
import org.json.JSONObject;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.ConnectionSpec;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.internal.tls.OkHostnameVerifier;

/**
 * 默认的HTTP请求工具类.
 *
 */
public class IMSDefaultNetworkImpl extends NetworkInterface {

    private String host;

    /**
     * Raw PEM text. If it is empty or null, getExactHost uses plain http and the constructor makes
     * a default client. It is also passed unchanged to the upload and download tasks.
     */
    private String sslCACert;
    
    /**
     * Bound to the context's main looper so that asynchronous callbacks run on the UI thread.
     */
    private final Handler mainHandler;
    
    /**
     * Built once in the constructor and shared by all requests; each branch of the constructor's
     * try and catch assigns it.
     */
    private OkHttpClient okHttpClient;
    
    /**
     * Unbounded cached pool that runs the blocking work of the synchronous doDownload, doHTTPGet
     * and doHTTPPost.
     */
    private ExecutorService executors;


    public IMSDefaultNetworkImpl(Context context, String host, String sslCert) {
        this.host = host;
        this.sslCACert = sslCert;
        TLSAndroidUtils.version();
        executors = Executors.newCachedThreadPool();
        mainHandler = new Handler(context.getMainLooper());
        // Any exception while parsing certificates or building a socket factory falls back to a
        // default client with no custom TLS settings and none of the IMSSdk timeouts; the error is
        // only printed.
        try {
            if (TextUtils.isEmpty(sslCert)) {
                okHttpClient = new OkHttpClient();
            } else {
            	// Only the first PEM block decides the TLS mode, but every block is passed on to
            	// be trusted. If the text holds no complete BEGIN/END pair, caCerts is empty,
            	// caCerts[0] throws, and the catch block takes over.
            	String[] caCerts = filterCerts(sslCert);
                X509Certificate x509Certificate = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(
                        new ByteArrayInputStream(Base64.decode(caCerts[0],Base64.NO_WRAP)));
                if (x509Certificate != null) {
                    String algOid = x509Certificate.getSigAlgOID();
                    // One fixed signature-algorithm OID on the first certificate selects the GM
                    // stack, and any other OID selects GJ. Both clients apply
                    // IMSSdk.timeoutMillSeconds to read, connect and write.
                    if (TextUtils.equals(algOid, "1.2.156.10197.1.501")) {
                        okHttpClient = new OkHttpClient.Builder()
                                .sslSocketFactory(createGMSSLSocketFactory(caCerts), new MyX509TrustManager(caCerts))
                                .connectionSpecs(getConnectionSpecs(SSL_PROTOCOL.GM))
                                .hostnameVerifier(new MyHostNameVerifier())
                                .readTimeout(IMSSdk.timeoutMillSeconds, TimeUnit.MILLISECONDS)
                                .connectTimeout(IMSSdk.timeoutMillSeconds, TimeUnit.MILLISECONDS)
                                .writeTimeout(IMSSdk.timeoutMillSeconds, TimeUnit.MILLISECONDS)
                                .build();
                    } else {
                        okHttpClient = new OkHttpClient.Builder()
                                .sslSocketFactory(createGJSSLSocketFactory(caCerts), new MyX509TrustManager(caCerts))
                                .connectionSpecs(getConnectionSpecs(SSL_PROTOCOL.GJ))
                                .hostnameVerifier(new MyHostNameVerifier())
                                .readTimeout(IMSSdk.timeoutMillSeconds, TimeUnit.MILLISECONDS)
                                .connectTimeout(IMSSdk.timeoutMillSeconds, TimeUnit.MILLISECONDS)
                                .writeTimeout(IMSSdk.timeoutMillSeconds, TimeUnit.MILLISECONDS)
                                .build();
                    }
                } else {
                    okHttpClient = new OkHttpClient();
                }
            }
        } catch (Exception e) {
            okHttpClient = new OkHttpClient();
            e.printStackTrace();
        }
    }

    /**
     * Builds a trust store from the given certificates, under the aliases CACert0, CACert1 and so
     * on, plus every entry of AndroidCAStore. The default X509 trust manager then accepts chains
     * that end at any of them.
     */
    private SSLSocketFactory createGJSSLSocketFactory(String[] sslCerts) throws IOException, KeyManagementException, KeyStoreException, NoSuchAlgorithmException, CertificateException {
        SSLContext sslContext = SSLContext.getInstance("TLS");
        KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
        // load(null) initialises an empty store; entries cannot be set until the store is loaded.
        trustStore.load(null);
        CertificateFactory certificatefactory = CertificateFactory.getInstance("X.509");
        for (int i = 0; i < sslCerts.length; i++) {
            X509Certificate certificate = (X509Certificate) certificatefactory.generateCertificate(
                    new ByteArrayInputStream(Base64.decode(sslCerts[i], Base64.NO_WRAP)));
            trustStore.setCertificateEntry("CACert" + i, certificate);
        }
        KeyStore androidCaStore = KeyStore.getInstance("AndroidCAStore");
        androidCaStore.load(null);
        Enumeration<String> aliases = androidCaStore.aliases();
        while (aliases.hasMoreElements()) {
            String alias = aliases.nextElement();
            trustStore.setCertificateEntry(alias, androidCaStore.getCertificate(alias));
        }
        TrustManagerFactory tmf = TrustManagerFactory.getInstance("X509");
        tmf.init(trustStore);
        // An empty key manager array means no client certificate is offered during the handshake.
        KeyManager[] keyManagers = new KeyManager[0];
        sslContext.init(keyManagers, tmf.getTrustManagers(), SecureRandom.getInstance("SHA1PRNG"));
        return sslContext.getSocketFactory();
    }

    /**
     * The whole GM context, trust included, is built by TLSAndroidUtils from the same base64
     * certificate bodies.
     */
    private SSLSocketFactory createGMSSLSocketFactory(String[] sslCerts) throws IOException, GeneralSecurityException {
        return TLSAndroidUtils.createSSLSocketFactory("GMTLSV1.1", sslCerts);
    }


    /**
     * Enqueues the call on OkHttp's dispatcher. Its callbacks arrive on a background thread and
     * are re-posted to mainHandler before NetworkCallback is invoked. urlSuffix is used only for
     * log lines and error messages: doHTTPGet passes the full URL here, while doHTTPPost passes
     * the bare suffix.
     */
    private void doRequest(final NetworkCallback<JSONObject> callback, final String urlSuffix, Request request) {
        final long startTime = System.currentTimeMillis();
        okHttpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Because timing is measured inside the posted runnable, the logged
                        // failure time includes any wait in the main-thread queue.
                        if (IMSSdk.enableLogRequestTime) {
                            long endTime = System.currentTimeMillis();
                            long elpasedTime = endTime - startTime;
                            XLog.d("接口 " + urlSuffix + " 请求时间: " + elpasedTime + "ms");
                        }
                        XLog.d("接口 " + urlSuffix + " 请求失败" + String.valueOf(e));
                        parseError(e, callback, urlSuffix);
                    }
                });
            }

            @Override
            public void onResponse(Call call, final Response response) throws IOException {
                // Measured when the headers arrive, before the body is read, so body transfer time
                // is excluded.
                if (IMSSdk.enableLogRequestTime) {
                    long endTime = System.currentTimeMillis();
                    long elpasedTime = endTime - startTime;
                    XLog.d("接口 " + urlSuffix + " 请求时间: " + elpasedTime + "ms");
                }
                final String jsonString;
                try {
                    // The body must be read here, off the main thread, because string() performs
                    // network I/O. A read failure is routed through the same onFailure path as a
                    // connection error.
                    jsonString = response.body().string();
                } catch (IOException e) {
                    onFailure(call, e);
                    return;
                }
                if (IMSSdk.enableDebugLog) {
                    XLog.d("接口 " + urlSuffix + " 响应数据: " + jsonString);
                }
                mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // For a non-2xx status, the body has still been read and is put in the
                            // failure message. For a 2xx status, a body that is not a JSON object
                            // (a JSON array, for example) produces the parse-failure message
                            // instead.
                            if (response.isSuccessful()) {
                                try {
                                    callback.onSucceed(new JSONObject(jsonString));
                                } catch (JSONException e) {
                                    callback.onFailed("Json解析异常: " + jsonString);
                                    XLog.d("接口 " + urlSuffix + " Json解析异常: " + jsonString);
                                }
                            } else {
                                callback.onFailed("网络请求失败: " + jsonString);
                                XLog.d("接口 " + urlSuffix + " 网络请求失败: " + jsonString);
                            }
                        }
                    }
                );
            }
        });
    }
    
    /**
     * GM narrows MODERN_TLS to the single version GMTLSv1.1 and two SM4_SM3 cipher suites, while
     * GJ keeps OkHttp's MODERN_TLS unchanged. The default branch is reached only by an
     * SSL_PROTOCOL value not listed here.
     */
    private ArrayList<ConnectionSpec> getConnectionSpecs(SSL_PROTOCOL protocol) {
        ArrayList<ConnectionSpec> specs = new ArrayList<>();
        switch (protocol) {
            case GM:
                specs.add(new ConnectionSpec.Builder(ConnectionSpec.MODERN_TLS)
                    .tlsVersions("GMTLSv1.1")
                    .cipherSuites("TLS_ECC_WITH_SM4_SM3", "TLS_ECDHE_WITH_SM4_SM3")
                    .build());
                break;
            case GJ:
                specs.add(ConnectionSpec.MODERN_TLS);
                break;
            default:
                throw new IllegalArgumentException("protocol not supported " + protocol);
        }
        return specs;
    }

    /**
     * Copies the map entries into a form body in the map's iteration order, and FormBody
     * URL-encodes them. A null map throws NullPointerException.
     */
    private FormBody getRequestBody(Map<String, String> param) {
        FormBody.Builder builder = new FormBody.Builder();
        Iterator<Map.Entry<String, String>> iter = param.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry<String, String> entry = iter.next();
            builder.add(entry.getKey(), entry.getValue());
        }
        return builder.build();
    }

    /**
     * Checks the exception types in order, and the order matters. SocketTimeoutException and this
     * ConnectTimeoutException both extend InterruptedIOException, so they must be tested before
     * it, or they would be reported with the IO-interrupted message. Unmatched types use the
     * exception's own message when it is non-empty.
     */
    private void parseError(@NonNull IOException e, NetworkCallback<JSONObject> callback, String urlSuffix) {
        String errMsg;
        if (e instanceof ConnectTimeoutException) {
            errMsg = "连接服务器超时";
        } else if (e instanceof SocketTimeoutException ){
            errMsg = "请求超时";
        } else if (e instanceof UnknownHostException ){
            errMsg = "域名解析异常";
        } else if (e instanceof SSLHandshakeException ){
            errMsg = "SSL握手异常";
        } else if (e instanceof InterruptedIOException) {
            errMsg = "IO中断异常";
        } else if (e instanceof EOFException ){
            errMsg = "流结束异常";
        } else if (e instanceof UnsupportedEncodingException ){
            errMsg = "编码异常";
        } else if (e instanceof ProtocolException) {
            errMsg = "协议异常";
        }else if (!TextUtils.isEmpty(e.getMessage())) {
            errMsg = "网络请求失败，原因: ".concat(e.getMessage());
        } else {
            errMsg = "网络请求失败";
        }
        XLog.d("接口 " + urlSuffix + " 请求失败 callback = " + errMsg);
        callback.onFailed(errMsg);
    }

    @Override
    protected void doDownload(String urlString, String dirPath, File file, NetworkDownloadCallback callback) {
        // The URL, target directory and CA text become FileDownloadAsyncTask's execute arguments,
        // in that order.
        new FileDownloadAsyncTask(file, callback).execute(urlString, dirPath, sslCACert);
    }

    @Override
    protected void doHTTPGet(String urlSuffix, Map<String, String> parms, NetworkCallback<JSONObject> callback) {
        String requsetUrl = getExactHost().concat(urlSuffix);
        Request request = new Request.Builder()
                .url(requsetUrl)
                .get()
                .build();
        doRequest(callback, requsetUrl, request);
    }

    @Override
    protected void doHTTPPost(String urlSuffix, Map<String, String> parms, NetworkCallback<JSONObject> callback) {
        String requsetUrl = getExactHost().concat(urlSuffix);
        FormBody body = getRequestBody(parms);
        Request request = new Request.Builder()
                .url(requsetUrl)
                .post(body)
                .build();
        doRequest(callback, urlSuffix, request);
    }

    @Override
    protected void doUpload(String urlString, String filePath, File file, Map<String, String> map, NetworkUploadCallback callback) {
        // Same arrangement as the download: the URL, file path and CA text go to
        // FileUploadAsyncTask, and the extra map goes to its constructor.
        new FileUploadAsyncTask(file, map, callback).execute(urlString, filePath, sslCACert);
    }

    /**
     * Writes key=value& for each entry and leaves a trailing '&'. An empty or null value gives
     * just key=. For example, {a: "x y"} becomes "a=x+y&", since URLEncoder turns spaces into '+'.
     */
    @Override
    protected String encodeParametersForGet(Map<String, String> params) {
        StringBuilder encodedParams = new StringBuilder();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            encodedParams.append(URLEncoder.encode(entry.getKey()));
            encodedParams.append('=');
            String value = entry.getValue();
            if (!TextUtils.isEmpty(value)) {
                encodedParams.append(URLEncoder.encode(value));
            }
            encodedParams.append('&');
        }
        return encodedParams.toString();
    }

    @Override
    protected byte[] encodeParametersForPost(Map<String, String> params, String paramsEncoding) {
        StringBuilder encodedParams = new StringBuilder();
        try {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                encodedParams.append(URLEncoder.encode(entry.getKey(), paramsEncoding));
                encodedParams.append('=');
                String value = entry.getValue();
                if (!TextUtils.isEmpty(value)) {
                    encodedParams.append(URLEncoder.encode(value, paramsEncoding));
                }
                encodedParams.append('&');
            }
            return encodedParams.toString().getBytes(paramsEncoding);
        } catch (UnsupportedEncodingException uee) {
            throw new RuntimeException("不支持的编码格式: " + paramsEncoding, uee);
        }
    }

    /**
     * Extracts the base64 body of each PEM certificate: lines between BEGIN and END markers are
     * trimmed and joined, while the markers and any text outside blocks are dropped. Two blocks
     * yield two strings, in input order. An END with no BEGIN adds an empty string, and a BEGIN
     * with no END is discarded. Because each line is trimmed after splitting on \n, the \r of CRLF
     * input is removed as well.
     */
    public String[] filterCerts(String cert) {
        List<String> certs = new ArrayList<>();
        String[] lines = cert.split("\n");
        StringBuilder builder = new StringBuilder();
        boolean isCert = false;
        for (String line : lines) {
            if (line.startsWith("-----BEGIN CERTIFICATE-----")) {
                isCert = true;
            } else if (line.startsWith("-----END CERTIFICATE-----")) {
                certs.add(builder.toString());
                isCert = false;
                builder = new StringBuilder();
            } else if (isCert) {
                builder.append(line.trim());
            }
        }
        return certs.toArray(new String[]{});
    }

    @Override
    public String getExactHost() {
        // The scheme depends only on whether CA text was supplied, matching the constructor's
        // choice between a default client and a TLS-configured one.
        return (TextUtils.isEmpty(sslCACert) ? "http" : "https").concat("://").concat(host);
    }

    @Override
    public String getSSLTrustCert() {
        return sslCACert;
    }

	@Override
	protected boolean doDownload(String urlString, String filePath) throws InterruptedException, ExecutionException {
		Callable<File> downloadTask = new Callable<File>() {
			@Override
			public File call() throws IOException {
				// urlString is used as a complete URL and is not joined with getExactHost.
				Request request = new Request.Builder().url(urlString).build();
				Response response = okHttpClient.newCall(request).execute();
				if (response.isSuccessful()) {
					
					// Creates the file if it is missing, and FileOutputStream then overwrites it
					// from the start. A missing parent directory makes createNewFile throw
					// IOException.
					File file = new File(filePath);
					if (!file.exists()) {
						file.createNewFile();
					}
					InputStream is = response.body().byteStream();
                    FileOutputStream fileOutputstream = new FileOutputStream(filePath);
                    byte[] b = new byte[1024];
                    int i = 0;
                    // Copies the stream in 1 KB chunks until read reports the end of the stream.
                    while ((i = is.read(b)) > 0) {
                        fileOutputstream.write(b, 0, i);
                    }
                    
                    is.close();
                    fileOutputstream.flush();
                    fileOutputstream.close();
					
					return file;
					
				} else {
					// The response is closed before throwing, and its toString is included in the
					// exception message.
					response.close();
					throw new IllegalStateException("服务器返回错误的响应码:" + response);
				}
			}
		};

		File downloaded = executors.submit(downloadTask).get();
		return downloaded.length() > 0;
	}

	@Override
	protected JSONObject doHTTPGet(String urlSuffix, Map<String, String> parms) throws InterruptedException,
			ExecutionException {
		// The caller blocks on the pool. The result is parsed JSON for a 2xx status or null for
		// any other status; network errors and a body that is not a JSON object arrive as
		// ExecutionException.
		Callable<JSONObject> getTask = new Callable<JSONObject>() {
			@Override
			public JSONObject call() throws IOException, JSONException {
				long startTime = System.currentTimeMillis();
				String jsonString = null;
				String requestUrl = getExactHost().concat(urlSuffix);
				Request request = new Request.Builder().url(requestUrl).get().build();
				// The elapsed time runs to the arrival of the headers and excludes reading the
				// body.
				Response response = okHttpClient.newCall(request).execute();
				if (IMSSdk.enableLogRequestTime) {
					long endTime = System.currentTimeMillis();
					long elpasedTime = endTime - startTime;
					XLog.d("接口 " + urlSuffix + " 请求时间: " + elpasedTime + "ms");
				}
				// The body is read before the status is checked, so non-2xx bodies also appear in
				// the debug log.
				jsonString = response.body().string();
				if (IMSSdk.enableDebugLog) {
					XLog.d("接口 " + urlSuffix + " 响应数据: " + jsonString);
				}
				if (response.isSuccessful()) {
					return new JSONObject(jsonString);
				} else {
					XLog.d("接口 " + urlSuffix + " doHTTPGet 网络请求失败");
				}
				return null;
			}
		};

		return executors.submit(getTask).get();
	}

	@Override
	protected JSONObject doHTTPPost(String urlSuffix, Map<String, String> parms) {
        // Same flow as the blocking GET, but the parameters are sent as a form body.
        Callable<JSONObject> postTask = new Callable<JSONObject>() {
            @Override
            public JSONObject call() throws IOException, JSONException {
                long startTime = System.currentTimeMillis();
                String jsonString = null;
                String requestUrl = getExactHost().concat(urlSuffix);
                FormBody body = getRequestBody(parms);
                Request request = new Request.Builder()
                        .url(requestUrl)
                        .post(body)
                        .build();
                Response response = okHttpClient.newCall(request).execute();
                if (IMSSdk.enableLogRequestTime) {
                    long endTime = System.currentTimeMillis();
                    long elpasedTime = endTime - startTime;
                    XLog.d("接口 " + urlSuffix + " 请求时间: " + elpasedTime + "ms");
                }
                jsonString = response.body().string();
                if (IMSSdk.enableDebugLog) {
                    XLog.d("接口 " + urlSuffix + " 响应数据: " + jsonString);
                }
                if (response.isSuccessful()) {
                    return new JSONObject(jsonString);
                } else {
                    XLog.d("接口 " + urlSuffix + " doHTTPPost 网络请求失败");
                }
                return null;
            }
        };

        // Unlike the GET variant, this catches execution and interruption failures, logs them and
        // returns null. Null therefore covers both a non-2xx status and any thrown error.
        try {
            return executors.submit(postTask).get();
        } catch (ExecutionException | InterruptedException e) {
            XLog.d("接口 " + urlSuffix + " 网络请求失败", e);
        }
        return null;
	}
    
    /**
     * Supplies the X509TrustManager that OkHttp's sslSocketFactory(factory, trustManager) overload
     * requires, holding the base64 bodies produced by filterCerts.
     */
    private final static class MyX509TrustManager implements X509TrustManager {

        private String[] trustCerts;

        public MyX509TrustManager(String[] sslCerts) {
            this.trustCerts = sslCerts;
        }

        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType) {
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType) {
        }

        /**
         * Decodes each stored base64 certificate through the INFOSEC provider. If that provider is
         * not registered, or a certificate fails to parse, the error is printed and null is
         * returned instead of an array.
         */
        @Override
        public X509Certificate[] getAcceptedIssuers() {
            try {
                X509Certificate[] authTrust = new X509Certificate[trustCerts.length];
                for (int i = 0; i < trustCerts.length; i++) {
                    CertificateFactory cert = CertificateFactory.getInstance("X.509", "INFOSEC");
                    X509Certificate certificate = (X509Certificate) cert.generateCertificate(
                            new ByteArrayInputStream(Base64.decode(trustCerts[i], Base64.NO_WRAP)));
                    authTrust[i] = certificate;
                }
                return authTrust;
            } catch (CertificateException e) {
                e.printStackTrace();
            } catch (NoSuchProviderException e) {
                e.printStackTrace();
            }

            return null;
        }
    }

    /**
     * Delegates hostname matching to OkHttp's built-in OkHostnameVerifier.
     */
    private final static class MyHostNameVerifier implements HostnameVerifier {
        @Override
        public boolean verify(String hostname, SSLSession session) {
            return OkHostnameVerifier.INSTANCE.verify(hostname, session);
        }
    }

}
