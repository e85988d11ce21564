package com.melrerel.common.okhttp3.util;

import java.io.IOException;
import java.security.SecureRandom;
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
import okhttp3.ResponseBody;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * OkHttp 客户端封装，按 (重试次数, 连接超时, 读超时) 缓存实例
 */
public class OkHttpUtil {
    private static final Logger log = LoggerFactory.getLogger(OkHttpUtil.class);

    private static final MediaType MEDIA_TYPE_JSON = MediaType.get("application/json; charset=utf-8");
    private static final MediaType MEDIA_TYPE_TEXT = MediaType.get("text/plain; charset=utf-8");

    private static final int DEFAULT_CONNECT_TIMEOUT = 10000;
    private static final int DEFAULT_READ_TIMEOUT = 30000;

    private static final Map<String, OkHttpUtil> INSTANCE_MAP = new ConcurrentHashMap<>();

    private static volatile OkHttpClient baseClient = null;

    private final OkHttpClient client;

    /**
     * 失败(IO异常)后的重试次数
     */
    private final int retry;

    private OkHttpUtil(int retry, int connectTimeout, int readTimeout) {
        this.retry = Math.max(retry, 0);
        this.client = getBaseClient().newBuilder()
                .connectTimeout(connectTimeout, TimeUnit.MILLISECONDS)
                .readTimeout(readTimeout, TimeUnit.MILLISECONDS)
                .writeTimeout(readTimeout, TimeUnit.MILLISECONDS)
                .build();
    }

    /**
     * @param retry 失败重试次数
     */
    public static OkHttpUtil getInstance(int retry) {
        return getInstance(retry, DEFAULT_CONNECT_TIMEOUT, DEFAULT_READ_TIMEOUT);
    }

    /**
     * @param retry   失败重试次数
     * @param timeout 连接/读写超时(秒)
     */
    public static OkHttpUtil getInstance(int retry, int timeout) {
        return getInstance(retry, timeout * 1000, timeout * 1000);
    }

    /**
     * @param retry          失败重试次数
     * @param connectTimeout 连接超时(毫秒)
     * @param readTimeout    读写超时(毫秒)
     */
    public static OkHttpUtil getInstance(int retry, int connectTimeout, int readTimeout) {
        String key = retry + "_" + connectTimeout + "_" + readTimeout;
        return INSTANCE_MAP.computeIfAbsent(key, k -> new OkHttpUtil(retry, connectTimeout, readTimeout));
    }

    /**
     * GET 请求
     *
     * @param url     地址
     * @param headers 请求头, 按 name, value 成对排列
     * @return 响应内容, 请求失败返回 null
     */
    public String doGet(String url, String... headers) {
        try {
            Request request = buildRequest(url, headers).get().build();
            return execute(request, false);
        } catch (Exception e) {
            log.error("[doGet]: url={} {}", url, e.getMessage(), e);
            return null;
        }
    }

    /**
     * POST 请求, 请求失败或响应码非 2xx 时抛出异常
     *
     * @param url  地址
     * @param body 请求体, 为 JSON 时以 application/json 发送, 否则以 text/plain 发送
     * @return 响应内容
     */
    public String doPost(String url, String body) throws Exception {
        String content = null == body ? "" : body;
        String trimmed = content.trim();
        boolean json = (trimmed.startsWith("{") && trimmed.endsWith("}"))
                || (trimmed.startsWith("[") && trimmed.endsWith("]"));
        Request request = buildRequest(url)
                .post(RequestBody.create(content, json ? MEDIA_TYPE_JSON : MEDIA_TYPE_TEXT))
                .build();
        return execute(request, true);
    }

    /**
     * POST JSON 请求
     *
     * @param url     地址
     * @param json    JSON 请求体
     * @param headers 请求头, 按 name, value 成对排列
     * @return 响应内容, 请求失败返回 null
     */
    public String doPostJson(String url, String json, String... headers) {
        try {
            Request request = buildRequest(url, headers)
                    .post(RequestBody.create(null == json ? "" : json, MEDIA_TYPE_JSON))
                    .build();
            return execute(request, false);
        } catch (Exception e) {
            log.error("[doPostJson]: url={} {}", url, e.getMessage(), e);
            return null;
        }
    }

    private Request.Builder buildRequest(String url, String... headers) {
        Request.Builder builder = new Request.Builder().url(url);
        if (null != headers) {
            for (int i = 0; i + 1 < headers.length; i += 2) {
                if (null == headers[i] || null == headers[i + 1]) {
                    continue;
                }
                builder.header(headers[i], headers[i + 1]);
            }
        }
        return builder;
    }

    private String execute(Request request, boolean failOnError) throws IOException {
        int code;
        String rsp;
        for (int i = 0; ; i++) {
            try (Response response = client.newCall(request).execute()) {
                code = response.code();
                rsp = readBody(response);
                break;
            } catch (IOException e) {
                if (i >= retry) {
                    throw e;
                }
                log.warn("[execute]: method={} url={} retry={} {}", request.method(), request.url(), i + 1, e.getMessage());
            }
        }
        if (code < 200 || code >= 300) {
            if (failOnError) {
                throw new IOException("method=" + request.method() + " url=" + request.url() + " code=" + code + " response=" + rsp);
            }
            log.warn("[execute]: method={} url={} code={} response={}", request.method(), request.url(), code, rsp);
        }
        return rsp;
    }

    private static String readBody(Response response) throws IOException {
        ResponseBody body = response.body();
        return null == body ? null : body.string();
    }

    private static OkHttpClient getBaseClient() {
        if (null == baseClient) {
            synchronized (OkHttpUtil.class) {
                if (null == baseClient) {
                    baseClient = createBaseClient();
                }
            }
        }
        return baseClient;
    }

    /**
     * 信任所有证书(平台服务使用自签名证书)
     */
    private static OkHttpClient createBaseClient() {
        X509TrustManager trustManager = new X509TrustManager() {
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
        OkHttpClient.Builder builder = new OkHttpClient.Builder().hostnameVerifier((hostname, session) -> true);
        try {
            SSLContext sslContext = SSLContext.getInstance("TLS");
            sslContext.init(null, new TrustManager[]{trustManager}, new SecureRandom());
            builder.sslSocketFactory(sslContext.getSocketFactory(), trustManager);
        } catch (Exception e) {
            log.error("[createBaseClient]: init trust-all ssl failed {}", e.getMessage(), e);
        }
        return builder.build();
    }
}
