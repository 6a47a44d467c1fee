/*
 * Builds TLS client plumbing for two HTTP stacks on Android: OkHttp client builders and Apache
 * HttpClient 5 SSLConnectionSocketFactory objects. Each public entry point maps an SSL_PROTOCOL
 * value to a protocol name string and checks that the credentials that protocol needs are present.
 * It then hands the name and credentials to the inherited createSSLSocketFactory or
 * createSSLContext. The OkHttp path also writes flags into the inherited caches map, picks
 * ConnectionSpec entries from createOkHttpConnectionSpecs and finishes in getBuilder, while the
 * HttpClient path finishes in getSslConnectFactory. Overloads differ only in how client
 * credentials arrive: none, keystore strings, keystore streams, or an
 * ExternalCredentialedProvider.
 */
package cn.com.brivotia.mobile.tls;

import android.text.TextUtils;

import cn.com.bouncycastle.tls.TLSUtils;
import cn.com.bouncycastle.tls.crypto.impl.external.ExternalCredentialedProvider;

import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.ConnectionSpec;
import okhttp3.OkHttpClient;

import org.apache.hc.client5.http.ssl.DefaultHostnameVerifier;
import org.apache.hc.client5.http.ssl.SSLConnectionSocketFactory;
import org.apache.hc.client5.http.ssl.SSLConnectionSocketFactoryBuilder;

/**
 * Every member declared here is static, so callers use the class only through its static methods;
 * caches and the SSL factory, context and trust manager helpers come from TLSUtils.
 */
public class TLSAndroidUtils extends TLSUtils {

    static {
        // Runs once when the class is loaded, so the PLATFORM entry is in the shared caches before
        // any static method here executes.
        caches.put("PLATFORM", "Android");
    }


    /**
     * 该方法用于生成 ocOkHttpClientBuilder,可以设置业务额外需要的配置
     * 如域名验证器：.hostnameVerifier(new HostnameVerifier()) 等。
     * 返回创建的 okHttpClientBuilder，然后获取到底层 sslSocketFactory，需要自行调用.build()创建对象使用。
     *
     * @param protocol         传入的安全协议，必须。
     * @param okHttp4          是否是OkHttp4以上的版本，必须。
     * @param hostnameVerify   是否设置域名验证器，必须。设置为true，会使用 createDefaultHostNameVerifier() 创建的验证器，否则用 OkHttp 默认的验证器。
     * @param certBytesByteArr 业务的信任证书，有可能是null
     */
    public static OkHttpClient.Builder createOkHttpClientBuilder(SSL_PROTOCOL protocol, boolean okHttp4, boolean hostnameVerify, String[] certBytesByteArr) throws GeneralSecurityException, IOException {
        //标记当前运行于 OkHttp 及其版本
        caches.put("IS_IN_OKHTTP", true);
        // These flags go into the static caches shared with TLSUtils before the socket factory is
        // created, so they are already in place when createSSLSocketFactory runs. A later call
        // with a different okHttp4 value overwrites them for every later reader.
        caches.put("IS_OKHTTP4", okHttp4);

        // Index 0 is the SM4/SM3 spec and index 1 is MODERN_TLS; the two gets below depend on that
        // order from createOkHttpConnectionSpecs.
        List<ConnectionSpec> connectionSpecs = createOkHttpConnectionSpecs(okHttp4);
        ConnectionSpec connectionSpec_gm = connectionSpecs.get(0);
        ConnectionSpec connectionSpec_gj = connectionSpecs.get(1);
        // Stays empty for the mixed GMThenGJ and GJThenGM modes, which makes getBuilder leave
        // OkHttp's own connection specs in place instead of pinning one family of suites.
        List<ConnectionSpec> realConnectionSpecs = new ArrayList<ConnectionSpec>();

        // This switch has no default, so a null protocol throws NullPointerException at the
        // switch, and a constant not listed would leave sslProtocol null when it reaches
        // createSSLSocketFactory.
        String sslProtocol = null;
        //判断协议类型，okhttp版本，是否需要添加不同的连接配置信息
        switch (protocol) {
            // GJ maps to the generic "TLS" name with MODERN_TLS, and GM maps to "GMTLSv1.1" with
            // the SM4/SM3 spec.
            case GJ:
                sslProtocol = "TLS";
                realConnectionSpecs.add(connectionSpec_gj);
                break;
            case GM:
                sslProtocol = "GMTLSv1.1";
                realConnectionSpecs.add(connectionSpec_gm);
                break;
            // The mixed modes only choose a protocol name; no spec is added for them.
            case GMThenGJ:
                sslProtocol = "MIXTLS";
                break;
            case GJThenGM:
                sslProtocol = "XIMTLS";
                break;
            // With okHttp4 true, TLS13 uses "TLSv1.3" together with MODERN_TLS; with false it
            // fails before any factory is created.
            case TLS13:

                //OkHttp4 之前不支持 TLSv1.3
                if (okHttp4) {
                    sslProtocol = "TLSv1.3";
                    realConnectionSpecs.add(connectionSpec_gj);
                } else {
                    // Nothing has been built when this throws, but the caches flags written above
                    // remain set.
                    throw new GeneralSecurityException("TLSv1.3 not supported before okhttp4");
                }
                break;
        }

        //创建带有底层密码安全协议，不同的 SSLSocketFactory，设置信任证书
        final SSLSocketFactory sslSocketFactory = createSSLSocketFactory(sslProtocol, certBytesByteArr);

        // The trust certificates are passed again because getBuilder makes its own
        // X509TrustManager for OkHttp alongside the socket factory.
        return getBuilder(sslSocketFactory, realConnectionSpecs, certBytesByteArr, hostnameVerify);
    }

    /**
     * Shared tail of every OkHttp overload. It installs the socket factory with a trust manager
     * from createTrustManager, applies connection specs only when a single-family protocol chose
     * one, and optionally sets the default hostname verifier. The caller still has to call
     * build().
     */
    private static OkHttpClient.Builder getBuilder(SSLSocketFactory sslSocketFactory, List<ConnectionSpec> realConnectionSpecs, String[] certBytesByteArr, boolean hostnameVerify) throws GeneralSecurityException, IOException {

        OkHttpClient.Builder okHttpClientBuilder = new OkHttpClient.Builder();
        // OkHttp takes the trust manager next to the factory; the cast throws ClassCastException
        // if createTrustManager returns anything other than an X509TrustManager.
        okHttpClientBuilder.sslSocketFactory(sslSocketFactory, (X509TrustManager) createTrustManager(certBytesByteArr));

        // Skipping the call for an empty list keeps the builder's default specs, which is what the
        // mixed modes end up with.
        if(!realConnectionSpecs.isEmpty()){
            okHttpClientBuilder.connectionSpecs(realConnectionSpecs);
        }

        // When false, no verifier is set, so OkHttp's default hostname verifier stays in effect.
        if (hostnameVerify) {
            okHttpClientBuilder.hostnameVerifier(createDefaultHostNameVerifier());
        }

        return okHttpClientBuilder;
    }

    /**
     * 该方法用于生成 ocOkHttpClientBuilder,可以设置业务额外需要的配置
     * <p>
     * 如域名验证器：.hostnameVerifier(new HostnameVerifier()) 等。
     * 返回创建的 okHttpClientBuilder，然后获取到底层 sslSocketFactory，需要自行调用.build()创建对象使用。
     *
     * @param protocol         传入的安全协议，必须。
     * @param okHttp4          是否是OkHttp4以上的版本，必须。
     * @param hostnameVerify   是否设置域名验证器，必须。设置为true，会使用 createDefaultHostNameVerifier() 创建的验证器，否则用 OkHttp 默认的验证器。
     * @param certBytesByteArr 业务的信任证书，有可能是null
     * @param jks              国密的双向认证的jks证书文件
     * @param ksPwd            国密的双向认证jks证书文件的密码
     * @param ksType           国密的双向认证协议的证书文件类型
     * @param jksSign          国密的双向认证的签名证书文件
     * @param ksSignPwd        国密的双向认证签名证书文件的密码
     * @param ksSignType       国密的双向认证签名证书文件的类型
     */
    public static OkHttpClient.Builder createOkHttpClientBuilder(SSL_PROTOCOL protocol, boolean okHttp4, boolean hostnameVerify, String[] certBytesByteArr, String jks, String ksPwd, String ksType, String jksSign, String ksSignPwd, String ksSignType) throws GeneralSecurityException, IOException {
        //标记当前运行于 OkHttp 及其版本
        caches.put("IS_IN_OKHTTP", true);
        // Same flag writes as the certificate-only overload. They happen before the credential
        // checks, so they persist even if a check below throws.
        caches.put("IS_OKHTTP4", okHttp4);

        List<ConnectionSpec> connectionSpecs = createOkHttpConnectionSpecs(okHttp4);
        ConnectionSpec connectionSpec_gm = connectionSpecs.get(0);
        ConnectionSpec connectionSpec_gj = connectionSpecs.get(1);
        // Same spec choice rule as the certificate-only overload.
        List<ConnectionSpec> realConnectionSpecs = new ArrayList<ConnectionSpec>();

        String sslProtocol = null;
        //判断协议类型，okhttp版本，是否需要添加不同的连接配置信息
        switch (protocol) {
            // Each case sets the protocol name and adds a spec when one applies. It then breaks
            // only when its credential check passes and otherwise throws; no case falls through,
            // because every path ends in break or throw.
            case GM:
                sslProtocol = "GMTLSv1.1";
                realConnectionSpecs.add(connectionSpec_gm);
                //当选择国密的协议，一定要传入正确的国密通道证书文件
                if (!TextUtils.isEmpty(jks) && !TextUtils.isEmpty(ksPwd) && !TextUtils.isEmpty(ksType) && !TextUtils.isEmpty(jksSign) && !TextUtils.isEmpty(ksSignPwd) && !TextUtils.isEmpty(ksSignType)) {
                    break;
                }
                // GM needs all six keystore strings non-empty; TextUtils.isEmpty treats null and
                // "" alike, so either one fails the check.
                throw new GeneralSecurityException("keystore params must mot null");
            case GJ:
                sslProtocol = "TLS";
                realConnectionSpecs.add(connectionSpec_gj);
                // GJ needs only the first keystore's path, password and type, and the sign
                // keystore fields may be null. For example jks="c.jks", ksPwd="pw", ksType="JKS"
                // with jksSign=null passes here, while the same arguments under GM throw.
                if (!TextUtils.isEmpty(jks) && !TextUtils.isEmpty(ksPwd) && !TextUtils.isEmpty(ksType)) {
                    //国际版本的协议，传入的是签名证书，但是直接使用国密通道字段
                    break;
                }
                throw new GeneralSecurityException("sign keystore params must mot null");
            // Both mixed modes require the full set of six fields and add no ConnectionSpec.
            case GMThenGJ:
                sslProtocol = "MIXTLS";
                //当选择国密和国际协议兼容的协议，一定要传入正确的国密通道证书文件和国际通道证书文件
                if (!TextUtils.isEmpty(jks) && !TextUtils.isEmpty(ksPwd) && !TextUtils.isEmpty(ksType) && !TextUtils.isEmpty(jksSign) && !TextUtils.isEmpty(ksSignPwd) && !TextUtils.isEmpty(ksSignType)) {
                    break;
                }
                throw new GeneralSecurityException("keystore params must mot null");
            case GJThenGM:
                sslProtocol = "XIMTLS";
                if (!TextUtils.isEmpty(jks) && !TextUtils.isEmpty(ksPwd) && !TextUtils.isEmpty(ksType) && !TextUtils.isEmpty(jksSign) && !TextUtils.isEmpty(ksSignPwd) && !TextUtils.isEmpty(ksSignType)) {
                    break;
                }
                throw new GeneralSecurityException("keystore params must mot null");
            // The okHttp4 check comes first, so okHttp4=false reports the TLSv1.3 error even when
            // the keystore fields are also missing.
            case TLS13:
                //OkHttp4 之前不支持 TLSv1.3
                if (okHttp4) {
                    sslProtocol = "TLSv1.3";
                    realConnectionSpecs.add(connectionSpec_gj);
                    // Like GJ, TLS13 needs only the first keystore's three fields.
                    if (!TextUtils.isEmpty(jks) && !TextUtils.isEmpty(ksPwd) && !TextUtils.isEmpty(ksType)) {
                        break;
                    } else {
                        throw new GeneralSecurityException("sign keystore params must mot null");
                    }
                } else {
                    throw new GeneralSecurityException("TLSv1.3 not supported before okhttp4");
                }
            // Unlike the certificate-only overload, a constant not listed is rejected here instead
            // of reaching the factory with a null protocol name.
            default:
                throw new GeneralSecurityException("unsupported protocol");
        }

        //创建带有底层密码安全协议，不同的 SSLSocketFactory，设置信任证书
        final SSLSocketFactory sslSocketFactory = createSSLSocketFactory(sslProtocol, certBytesByteArr, jks, ksPwd, ksType, jksSign, ksSignPwd, ksSignType);

        // Every branch that reaches this point has set sslProtocol to a non-null name.
        return getBuilder(sslSocketFactory, realConnectionSpecs, certBytesByteArr, hostnameVerify);
    }

    /**
     * 该方法用于生成 ocOkHttpClientBuilder,可以设置业务额外需要的配置
     * <p>
     * 如域名验证器：.hostnameVerifier(new HostnameVerifier()) 等。
     * 返回创建的 okHttpClientBuilder，然后获取到底层 sslSocketFactory，需要自行调用.build()创建对象使用。
     *
     * @param protocol            传入的安全协议，必须。
     * @param okHttp4             是否是OkHttp4以上的版本，必须。
     * @param hostnameVerify      是否设置域名验证器，必须。设置为true，会使用 createDefaultHostNameVerifier() 创建的验证器，否则用 OkHttp 默认的验证器。
     * @param certBytesByteArr    业务的信任证书，有可能是null
     * @param jksIS               国密的双向认证的jks证书文件，是InputStream
     * @param ksPwd               国密的双向认证jks证书文件的密码
     * @param ksType              国密的双向认证的证书文件类型
     * @param jksSignIS           国密的双向认证的签名证书文件，是InputStream
     * @param ksSignPwd           国密的双向认证签名证书文件的密码
     * @param ksSignType          国密的双向认证的签名证书文件的类型
     */
    public static OkHttpClient.Builder createOkHttpClientBuilder(SSL_PROTOCOL protocol, boolean okHttp4, boolean hostnameVerify, String[] certBytesByteArr, InputStream jksIS, String ksPwd, String ksType, InputStream jksSignIS, String ksSignPwd, String ksSignType) throws GeneralSecurityException, IOException {
        //标记当前运行于 OkHttp 及其版本
        caches.put("IS_IN_OKHTTP", true);
        // Mirrors the keystore-string overload; the only difference is that the two keystores
        // arrive as InputStreams.
        caches.put("IS_OKHTTP4", okHttp4);

        List<ConnectionSpec> connectionSpecs = createOkHttpConnectionSpecs(okHttp4);
        ConnectionSpec connectionSpec_gm = connectionSpecs.get(0);
        ConnectionSpec connectionSpec_gj = connectionSpecs.get(1);
        List<ConnectionSpec> realConnectionSpecs = new ArrayList<ConnectionSpec>();

        String sslProtocol = null;
        //判断协议类型，okhttp版本，是否需要添加不同的连接配置信息
        switch (protocol) {
            case GM:
                sslProtocol = "GMTLSv1.1";
                realConnectionSpecs.add(connectionSpec_gm);
                //当选择国密的协议，一定要传入正确的国密通道证书文件
                if (jksIS != null && !TextUtils.isEmpty(ksPwd) && !TextUtils.isEmpty(ksType) && jksSignIS != null && !TextUtils.isEmpty(ksSignPwd) && !TextUtils.isEmpty(ksSignType)) {
                    break;
                }
                throw new GeneralSecurityException("keystore params must mot null");
            case GJ:
                sslProtocol = "TLS";
                realConnectionSpecs.add(connectionSpec_gj);
                // GJ needs jksIS plus password and type, and jksSignIS may be null.
                if (jksIS != null && !TextUtils.isEmpty(ksPwd) && !TextUtils.isEmpty(ksType)) {
                    //国际版本的协议，传入的是签名证书，但是直接使用国密通道字段
                    break;
                }
                throw new GeneralSecurityException("sign keystore params must mot null");
            case GMThenGJ:
                sslProtocol = "MIXTLS";
                //当选择国密和国际协议兼容的协议，一定要传入正确的国密通道证书文件和国际通道证书文件
                if (jksIS != null && !TextUtils.isEmpty(ksPwd) && !TextUtils.isEmpty(ksType) && jksSignIS != null && !TextUtils.isEmpty(ksSignPwd) && !TextUtils.isEmpty(ksSignType)) {
                    break;
                }
                throw new GeneralSecurityException("keystore params must mot null");
            case GJThenGM:
                sslProtocol = "XIMTLS";
                if (jksIS != null && !TextUtils.isEmpty(ksPwd) && !TextUtils.isEmpty(ksType) && jksSignIS != null && !TextUtils.isEmpty(ksSignPwd) && !TextUtils.isEmpty(ksSignType)) {
                    break;
                }
                throw new GeneralSecurityException("keystore params must mot null");
            // Same order as in the string overload: the okHttp4 check precedes the stream check.
            case TLS13:
                //OkHttp4 之前不支持 TLSv1.3
                if (okHttp4) {
                    sslProtocol = "TLSv1.3";
                    realConnectionSpecs.add(connectionSpec_gj);
                    if (jksIS != null && !TextUtils.isEmpty(ksPwd) && !TextUtils.isEmpty(ksType)) {
                        break;
                    } else {
                        throw new GeneralSecurityException("sign keystore params must mot null");
                    }
                } else {
                    throw new GeneralSecurityException("TLSv1.3 not supported before okhttp4");
                }
            default:
                throw new GeneralSecurityException("unsupported protocol");
        }

        //创建带有底层密码安全协议，不同的 SSLSocketFactory，设置信任证书
        final SSLSocketFactory sslSocketFactory = createSSLSocketFactory(sslProtocol, certBytesByteArr, jksIS, ksPwd, ksType, jksSignIS, ksSignPwd, ksSignType);

        return getBuilder(sslSocketFactory, realConnectionSpecs, certBytesByteArr, hostnameVerify);
    }

    /**
     * 该方法用于生成okttp ocOkHttpClientBuilder,可以设置业务额外需要的配置
     * <p>
     * 如域名验证器：.hostnameVerifier(new HostnameVerifier()) 等。
     * 返回创建的 okHttpClientBuilder，然后获取到底层 sslSocketFactory，需要自行调用.build()创建对象使用。
     *
     * @param protocol                   传入的安全协议，必须。
     * @param okHttp4                    是否是OkHttp4以上的版本，必须。
     * @param hostnameVerify             是否设置域名验证器，必须。设置为true，会使用 createDefaultHostNameVerifier() 创建的验证器，否则用 OkHttp 默认的验证器。
     * @param certBytesByteArr           业务的信任证书，有可能是null
     * @param externalCredentialedProvider 使用外造密钥类进行签名加密
     */
    public static OkHttpClient.Builder createOkHttpClientBuilder(SSL_PROTOCOL protocol, boolean okHttp4, boolean hostnameVerify, String[] certBytesByteArr, ExternalCredentialedProvider externalCredentialedProvider) throws GeneralSecurityException, IOException {
        //标记当前运行于 OkHttp 及其版本
        caches.put("IS_IN_OKHTTP", true);
        // This overload takes credentials from an ExternalCredentialedProvider instead of
        // keystores, so no keystore fields are checked.
        caches.put("IS_OKHTTP4", okHttp4);

        List<ConnectionSpec> connectionSpecs = createOkHttpConnectionSpecs(okHttp4);
        ConnectionSpec connectionSpec_gm = connectionSpecs.get(0);
        ConnectionSpec connectionSpec_gj = connectionSpecs.get(1);
        List<ConnectionSpec> realConnectionSpecs = new ArrayList<ConnectionSpec>();

        // The if/else chain maps protocols the same way as the switches. Its final else rejects
        // any other value, including null, with GeneralSecurityException rather than
        // NullPointerException.
        String sslProtocol = null;
        //判断协议类型，okhttp版本，是否需要添加不同的连接配置信息
        if (protocol == SSL_PROTOCOL.GM) {
            sslProtocol = "GMTLSv1.1";
            realConnectionSpecs.add(connectionSpec_gm);
        } else if (protocol == SSL_PROTOCOL.GJ) {
            sslProtocol = "TLS";
            realConnectionSpecs.add(connectionSpec_gj);
        } else if (protocol == SSL_PROTOCOL.GJThenGM) {
            sslProtocol = "XIMTLS";
        } else if (protocol == SSL_PROTOCOL.GMThenGJ) {
            sslProtocol = "MIXTLS";
        } else if (protocol == SSL_PROTOCOL.TLS13) {
            if (okHttp4) {
                sslProtocol = "TLSv1.3";
                realConnectionSpecs.add(connectionSpec_gj);
            } else {
                throw new GeneralSecurityException("TLSv1.3 not supported before okhttp4");
            }
        } else {
            throw new GeneralSecurityException("unsupported protocol");
        }

        //创建带有底层密码安全协议，不同的 SSLSocketFactory，设置信任证书
        final SSLSocketFactory sslSocketFactory;
            // Protocol mapping runs first, so an unsupported protocol or TLS13 without okHttp4 is
            // reported before a null provider. For example TLS13 with okHttp4=false and
            // provider=null throws the TLSv1.3 error.
            if (externalCredentialedProvider == null) {
                throw new GeneralSecurityException("externalCredentialedProvider params must not null");
            } else {
                sslSocketFactory = createSSLSocketFactory(sslProtocol, certBytesByteArr, externalCredentialedProvider);
            }
        // Reached only with a non-null provider, since the other branch throws.
        return getBuilder(sslSocketFactory, realConnectionSpecs, certBytesByteArr, hostnameVerify);
    }

    /**
     * 获取密码安全协议
     * @param okHttp4 是否是okhttp4
     */
    public static List<ConnectionSpec> createOkHttpConnectionSpecs(boolean okHttp4) {

        //创建连接协议：
        //GM:okhttp4 下为 TLSv1.2，否则为 GMTLSv1.1，使用国密密码套件
        ConnectionSpec connectionSpec_gm = new ConnectionSpec.Builder(ConnectionSpec.MODERN_TLS)
                .tlsVersions(okHttp4 ? "TLSv1.2" : "GMTLSv1.1")
                .cipherSuites("TLS_ECC_WITH_SM4_SM3", "TLS_ECDHE_WITH_SM4_SM3")
                .build();
        // The international spec is MODERN_TLS unchanged. The national spec above starts from
        // MODERN_TLS but replaces its TLS versions with "TLSv1.2" when okHttp4 is true, or
        // "GMTLSv1.1" otherwise, and replaces its cipher suites with the two SM4/SM3 names.
        ConnectionSpec connectionSpec_gj = ConnectionSpec.MODERN_TLS;

        // Order is part of the contract: callers read index 0 as the national spec and index 1 as
        // the international one. Arrays.asList gives a fixed-size list, so callers may read it but
        // not add or remove entries.
        return Arrays.asList(connectionSpec_gm, connectionSpec_gj);

    }

    /**
     * 构建httpClient5版本
     *
     * @param sslContext 底层的sslContex
     * @param hostnameVerify 为true时使用DefaultHostnameVerifier
     */
    private static SSLConnectionSocketFactory getSslConnectFactory(SSLContext sslContext, boolean hostnameVerify) {
        // Wraps an already built SSLContext for HttpClient 5. The context carries the protocol,
        // trust and client credential setup, and this method adds only the hostname verifier
        // choice.
        SSLConnectionSocketFactoryBuilder builder = SSLConnectionSocketFactoryBuilder.create().setSslContext(sslContext);
        // When false, setHostnameVerifier is never called and the builder keeps the verifier it
        // uses by default.
        if (hostnameVerify) {
            builder.setHostnameVerifier(new DefaultHostnameVerifier()).build();
        }
        // Each call builds a new SSLConnectionSocketFactory from this builder.
        return builder.build();
    }

    /**
     * 该方法用于生成 httpclient5 使用的 connectionSocketFactory，可直接设置到 ConnectionManager
     *
     * @param protocol         传入的安全协议，必须。
     * @param hostnameVerify   是否设置域名验证器，必须。设置为true，会使用DefaultHostnameVerifier验证器，否则用默认的验证器。
     * @param certBytesByteArr 业务的信任证书，有可能是null
     */

    public static SSLConnectionSocketFactory createHttpClientConnectionManagerBuilder(SSL_PROTOCOL protocol, boolean hostnameVerify, String[] certBytesByteArr) throws GeneralSecurityException, IOException {

        //判断使用的密码安全协议的类型
        String sslProtocol = null;
        // No OkHttp flags or ConnectionSpecs are involved on this path, so TLS13 is accepted
        // without any version check. The default rejects other values, and a null protocol throws
        // NullPointerException at the switch.
        switch (protocol) {
            case GM:
                sslProtocol = "GMTLSv1.1";
                break;
            case GJ:
                sslProtocol = "TLS";
                break;
            case GMThenGJ:
                sslProtocol = "MIXTLS";
                break;
            case GJThenGM:
                sslProtocol = "XIMTLS";
                break;
            case TLS13:
                sslProtocol = "TLSv1.3";
                break;
            default:
                throw new GeneralSecurityException("unsupported protocol");
        }

        //创建 SSLContext，设置密码安全协议，和信任证书的初始化
        SSLContext sslContext = createSSLContext(sslProtocol, certBytesByteArr);

        // Trust certificates are handled inside createSSLContext here; no separate trust manager
        // is built, unlike getBuilder on the OkHttp path.
        return getSslConnectFactory(sslContext, hostnameVerify);
    }
    /**
     * 该方法用于生成 httpclient5 使用的 connectionSocketFactory，可直接设置到 ConnectionManager
     * 该方法传入证书，可以得到一个带有双向认证的 connectionSocketFactory
     *
     * @param protocol      传入的安全协议，必须。
     * @param hostnameVerify  是否设置域名验证器，必须。设置为true，会使用DefaultHostnameVerifier验证器，否则用默认的验证器。
     * @param certBytesByteArr 业务的信任证书，有可能是null
     * @param jks 国密的双向认证的jks证书文件
     * @param ksPwd 国密的双向认证jks证书文件的密码
     * @param ksType 国密的双向认证的证书文件类型
     * @param jksSign 国密的双向认证的签名证书文件
     * @param ksSignPwd 国密的双向认证签名证书文件的密码
     * @param ksSignType 国密的双向认证的签名证书文件的类型
     */
    public static SSLConnectionSocketFactory createHttpClientConnectionManagerBuilder(SSL_PROTOCOL protocol, boolean hostnameVerify,String[] certBytesByteArr,
                                                                       String jks, String ksPwd, String ksType,String jksSign, String ksSignPwd, String ksSignType) throws GeneralSecurityException, IOException {

        //判断使用的密码安全协议的类型
        String sslProtocol = null;
        // Validation mirrors the OkHttp keystore overload but is written as throw-if-missing
        // followed by break.
        switch (protocol) {
            case GM:
                sslProtocol = "GMTLSv1.1";
                //当选择国密的类型，需要保证国密通道证书文件不为空
                if (TextUtils.isEmpty(jks) || TextUtils.isEmpty(ksPwd) || TextUtils.isEmpty(ksType) || TextUtils.isEmpty(jksSign) || TextUtils.isEmpty(ksSignPwd) || TextUtils.isEmpty(ksSignType)) {
                    // GM and both mixed modes need all six keystore strings, while GJ and TLS13
                    // need only jks, ksPwd and ksType.
                    throw new GeneralSecurityException("keystore params must mot null");
                }
                break;
            case GJ:
                sslProtocol = "TLS";
                //当选择国际的类型，需要保证签名证书文件不为空
                if (TextUtils.isEmpty(jks) || TextUtils.isEmpty(ksPwd) || TextUtils.isEmpty(ksType)) {
                    throw new GeneralSecurityException("sign keystore params must mot null");
                }
                break;
            case GMThenGJ:
                sslProtocol = "MIXTLS";
                //当选择国密和国际协议兼容的协议，一定要传入正确的国密通道证书文件和国际通道证书文件
                if (TextUtils.isEmpty(jks) || TextUtils.isEmpty(ksPwd) || TextUtils.isEmpty(ksType) || TextUtils.isEmpty(jksSign) || TextUtils.isEmpty(ksSignPwd) || TextUtils.isEmpty(ksSignType)) {
                    throw new GeneralSecurityException("keystore params must mot null");
                }
                break;
            case GJThenGM:
                sslProtocol = "XIMTLS";
                //当选择国际和国密协议兼容的协议，一定要传入正确的国密通道证书文件和国际通道证书文件
                if (TextUtils.isEmpty(jks) || TextUtils.isEmpty(ksPwd) || TextUtils.isEmpty(ksType) || TextUtils.isEmpty(jksSign) || TextUtils.isEmpty(ksSignPwd) || TextUtils.isEmpty(ksSignType)) {
                    throw new GeneralSecurityException("keystore params must mot null");
                }
                break;
            // TLS13 here has no okHttp4 gate; only the first keystore's fields are checked.
            case TLS13:
                sslProtocol = "TLSv1.3";
                //当选择TLS13的类型，需要保证签名证书文件不为空
                if (TextUtils.isEmpty(jks) || TextUtils.isEmpty(ksPwd) || TextUtils.isEmpty(ksType)) {
                    throw new GeneralSecurityException("sign keystore params must mot null");
                }
                break;
            default:
                throw new GeneralSecurityException("unsupported protocol");
        }

        //创建 SSLContext，设置密码安全协议，和信任证书的初始化
        SSLContext sslContext = createSSLContext(sslProtocol, certBytesByteArr, jks, ksPwd, ksType, jksSign, ksSignPwd, ksSignType);
        return getSslConnectFactory(sslContext, hostnameVerify);
    }
    /**
     * 该方法用于生成 httpclient5 使用的 connectionSocketFactory，可直接设置到 ConnectionManager
     * 该方法传入证书，可以得到一个带有双向认证的 connectionSocketFactory
     *
     * @param protocol      传入的安全协议，必须。
     * @param hostnameVerify  是否设置域名验证器，必须。设置为true，会使用DefaultHostnameVerifier验证器，否则用默认的验证器。
     * @param certBytesByteArr 业务的信任证书，有可能是null
     * @param jksIS 国密的双向认证的jks证书文件，是InputStream
     * @param ksPwd 国密双向认证的jks证书文件的密码
     * @param ksType 国密的双向值认证的证书文件类型
     * @param jksSignIS 国密的双向认证的签名证书文件，是InputStream
     * @param ksSignPwd 国密双向认证签名证书文件的密码
     * @param ksSignType 国密双向认证的签名证书文件的类型
     */
    public static SSLConnectionSocketFactory createHttpClientConnectionManagerBuilder(SSL_PROTOCOL protocol, boolean hostnameVerify, String[] certBytesByteArr,
                                                                  InputStream jksIS, String ksPwd, String ksType,InputStream jksSignIS, String ksSignPwd, String ksSignType) throws GeneralSecurityException, IOException {

        //判断使用的密码安全协议的类型
        String sslProtocol = null;
        // Stream variant of the checks above: jksIS and jksSignIS are only tested for null and are
        // passed unread to createSSLContext.
        switch (protocol) {
            case GM:
                sslProtocol = "GMTLSv1.1";
                //当选择国密的类型，需要保证国密通道证书文件不为空
                if (jksIS == null || TextUtils.isEmpty(ksPwd) || TextUtils.isEmpty(ksType) || jksSignIS == null || TextUtils.isEmpty(ksSignPwd) || TextUtils.isEmpty(ksSignType)) {
                    throw new GeneralSecurityException("keystore params must mot null");
                }
                break;
            case GJ:
                sslProtocol = "TLS";
                //当选择国际的类型，需要保证签名证书文件不为空
                if (jksIS == null || TextUtils.isEmpty(ksPwd) || TextUtils.isEmpty(ksType)) {
                    throw new GeneralSecurityException("sign keystore params must mot null");
                }
                break;
            case GMThenGJ:
                sslProtocol = "MIXTLS";
                //当选择国密和国际协议兼容的协议，一定要传入正确的国密通道证书文件和国际通道证书文件
                if (jksIS == null || TextUtils.isEmpty(ksPwd) || TextUtils.isEmpty(ksType) || jksSignIS == null || TextUtils.isEmpty(ksSignPwd) || TextUtils.isEmpty(ksSignType)) {
                    throw new GeneralSecurityException("keystore params must mot null");
                }
                break;
            case GJThenGM:
                sslProtocol = "XIMTLS";
                //当选择国际和国密协议兼容的协议，一定要传入正确的国密通道证书文件和国际通道证书文件
                if (jksIS == null || TextUtils.isEmpty(ksPwd) || TextUtils.isEmpty(ksType) || jksSignIS == null || TextUtils.isEmpty(ksSignPwd) || TextUtils.isEmpty(ksSignType)) {
                    throw new GeneralSecurityException("keystore params must mot null");
                }
                break;
            case TLS13:
                sslProtocol = "TLSv1.3";
                //当选择TLS13的类型，需要保证签名证书文件不为空
                if (jksIS == null || TextUtils.isEmpty(ksPwd) || TextUtils.isEmpty(ksType)) {
                    throw new GeneralSecurityException("sign keystore params must mot null");
                }
                break;
            default:
                throw new GeneralSecurityException("unsupported protocol");
        }

        //创建 SSLContext，设置密码安全协议，和信任证书的初始化
        SSLContext sslContext = createSSLContext(sslProtocol, certBytesByteArr, jksIS, ksPwd, ksType, jksSignIS, ksSignPwd, ksSignType);
        return getSslConnectFactory(sslContext, hostnameVerify);
    }

    /**
     * 该方法用于生成 httpclient5 使用的 connectionSocketFactory，可直接设置到 ConnectionManager
     *
     * @param protocol      传入的安全协议，必须。
     * @param hostnameVerify  是否设置域名验证器，必须。
     * @param certBytesByteArr 业务的信任证书，有可能是null
     * @param externalCredentialedProvider 使用外部密钥进行加密
     */
    public static SSLConnectionSocketFactory createHttpClientConnectionManagerBuilder(SSL_PROTOCOL protocol, boolean hostnameVerify, String[] certBytesByteArr,
                                                                       ExternalCredentialedProvider externalCredentialedProvider) throws GeneralSecurityException, IOException {
        //判断使用的密码安全协议的类型
        String sslProtocol = null;
        // Same mapping as the switch overloads, but as an if/else chain, so a null protocol
        // reaches the final else and throws GeneralSecurityException.
        if (protocol == SSL_PROTOCOL.GM) {
            sslProtocol = "GMTLSv1.1";
        } else if (protocol == SSL_PROTOCOL.GJ) {
            sslProtocol = "TLS";
        } else if (protocol == SSL_PROTOCOL.GMThenGJ) {
            sslProtocol = "MIXTLS";
        } else if (protocol == SSL_PROTOCOL.GJThenGM) {
            sslProtocol = "XIMTLS";
        } else if (protocol == SSL_PROTOCOL.TLS13) {
            sslProtocol = "TLSv1.3";
        } else {
            throw new GeneralSecurityException("unsupported protocol");
        }

        //创建 SSLContext，设置密码安全协议，和信任证书的初始化
        SSLContext sslContext;
        // As in the OkHttp provider overload, a bad protocol is reported before a null provider.
        if (externalCredentialedProvider == null) {
            throw new GeneralSecurityException("externalCredentialedProvider params must mot null");
        } else {
            sslContext = createSSLContext(sslProtocol, certBytesByteArr, externalCredentialedProvider);
        }
        return getSslConnectFactory(sslContext, hostnameVerify);
    }

    /**
     * 该方法用于获取版本。
     */
    public static String version() {
        // Calls the inherited getVersionName() first; the returned text is a literal and does not
        // depend on that call.
        getVersionName();
        return "Acme软件密码模块SSL2.0.14.1_Android_build20231024";
    }
}
