package com.melrerel.common.okhttp3.util;

import java.io.IOException;
import java.security.cert.X509Certificate;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * OkHttp 客户端封装，按 (重试次数, 连接超时, 读超时) 缓存实例；信任平台服务的自签名证书
 */
public class OkHttpUtil {
    private static final Logger log = LoggerFactory.getLogger(OkHttpUtil.class);

    private static final MediaType MEDIA_TYPE_JSON = MediaType.get("application/json; charset=utf-8");

    /**
     * One client per retry/connect/read combination. The key for 3, 10000, 30000 is
     * "3_10000_30000".
     */
    private static final Map<String, OkHttpUtil> INSTANCE_MAP = new ConcurrentHashMap<>();

    private final OkHttpClient client;

    private final int retry;

    private OkHttpUtil(int retry, int connectTimeout, int readTimeout) {
        this.retry = retry;
        X509TrustManager trustAll = new X509TrustManager() {
            @Override
            public void checkClientTrusted(X509Certificate[] chain, String authType) {
            }

            @Override
            public void checkServerTrusted(X509Certificate[] chain, String authType) {
            }

            @Override
            public X509Certificate[] getAcceptedIssuers() {
                return new X509Certificate[0];
            }
        };
        OkHttpClient.Builder builder = new OkHttpClient.Builder()
                .connectTimeout(connectTimeout, TimeUnit.MILLISECONDS)
                .readTimeout(readTimeout, TimeUnit.MILLISECONDS)
                .hostnameVerifier((hostname, session) -> true);
        try {
            SSLContext sslContext = SSLContext.getInstance("TLS");
            sslContext.init(null, new TrustManager[]{trustAll}, null);
            builder.sslSocketFactory(sslContext.getSocketFactory(), trustAll);
        } catch (Exception e) {
            log.error("[OkHttpUtil]: ssl init failed", e);
        }
        this.client = builder.build();
    }

    public static OkHttpUtil getInstance(int retry) {
        // Defaults are a 10 s connect timeout and a 30 s read timeout, both in milliseconds.
        return getInstance(retry, 10000, 30000);
    }

    /**
     * @param timeout 连接/读超时(秒)
     */
    public static OkHttpUtil getInstance(int retry, int timeout) {
        // Seconds are converted to milliseconds. Values above about 2,147,483 s overflow int.
        return getInstance(retry, timeout * 1000, timeout * 1000);
    }

    public static OkHttpUtil getInstance(int retry, int connectTimeout, int readTimeout) {
        // computeIfAbsent builds each combination once, even under concurrent first calls.
        return INSTANCE_MAP.computeIfAbsent(retry + "_" + connectTimeout + "_" + readTimeout,
                k -> new OkHttpUtil(retry, connectTimeout, readTimeout));
    }

    /**
     * @param headers 请求头, 按 name, value 成对排列
     * @return 响应内容, 请求失败返回 null
     */
    public String doGet(String url, String... headers) {
        try {
            return execute(buildRequest(url, headers).get().build());
        } catch (Exception e) {
            log.error("[doGet]: url={} {}", url, e.getMessage());
            return null;
        }
    }

    /**
     * Unlike doPostJson, failures are thrown to the caller instead of returning null.
     */
    public String doPost(String url, String body) throws Exception {
        return execute(buildRequest(url).post(RequestBody.create(body, MEDIA_TYPE_JSON)).build());
    }

    /**
     * @param headers 请求头, 按 name, value 成对排列
     * @return 响应内容, 请求失败返回 null
     */
    public String doPostJson(String url, String json, String... headers) {
        try {
            return execute(buildRequest(url, headers).post(RequestBody.create(json, MEDIA_TYPE_JSON)).build());
        } catch (Exception e) {
            log.error("[doPostJson]: url={} {}", url, e.getMessage());
            return null;
        }
    }

    private Request.Builder buildRequest(String url, String... headers) {
        Request.Builder builder = new Request.Builder().url(url);
        // Headers are read as name/value pairs. An odd trailing name is ignored.
        for (int i = 0; i + 1 < headers.length; i += 2) {
            builder.header(headers[i], headers[i + 1]);
        }
        return builder;
    }

    /**
     * retry counts extra attempts: retry 2 allows up to 3 calls, and 0 or a negative value allows
     * one.
     */
    private String execute(Request request) throws IOException {
        for (int i = 0; ; i++) {
            try (Response response = client.newCall(request).execute()) {
                // Any status code returns its body. Only an IOException leads to another attempt,
                // so a POST may be sent more than once.
                return response.body().string();
            } catch (IOException e) {
                if (i >= retry) {
                    throw e;
                }
            }
        }
    }
}
