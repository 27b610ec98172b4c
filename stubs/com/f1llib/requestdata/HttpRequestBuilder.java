// Stands in for the f1llib library (com.f1llib), which can't be had: an HTTP request run on a
// background thread, whose result is handed to the callback on the main thread.
package com.f1llib.requestdata;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.f1llib.callback.RequestCallback;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

public class HttpRequestBuilder {

    private static final ExecutorService EXECUTOR = Executors.newFixedThreadPool(3, new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r, "f1llib-http");
            thread.setDaemon(true);
            return thread;
        }
    });

    /** Requests sent whose answer is not yet queued on the main thread (see pending()). */
    private static final AtomicInteger PENDING = new AtomicInteger();

    private final RequestCallback callback;
    private String url;
    private int requestCode;
    private FProtocol.HttpMethod method = FProtocol.HttpMethod.GET;
    private Map<String, String> params;
    private ResponseValidator validator;

    /** context is the caller's (the request needs none of it); callback may be null when nobody reads the result. */
    public HttpRequestBuilder(Context context, RequestCallback callback) {
        this.callback = callback;
    }

    public HttpRequestBuilder url(String url) {
        this.url = url;
        return this;
    }

    public HttpRequestBuilder requestCode(int requestCode) {
        this.requestCode = requestCode;
        return this;
    }

    public HttpRequestBuilder method(FProtocol.HttpMethod method) {
        this.method = method;
        return this;
    }

    /** GET: added to the query string; POST: sent form-encoded in the body. */
    public HttpRequestBuilder params(Map<String, String> params) {
        this.params = params;
        return this;
    }

    public HttpRequestBuilder validator(ResponseValidator validator) {
        this.validator = validator;
        return this;
    }

    public HttpRequestBuilder build() {
        return this;
    }

    public void execute() {
        final String query = encode(params);
        final boolean post = method == FProtocol.HttpMethod.POST;
        final String target = post || query.isEmpty() || url == null ? url
                : url + (url.indexOf('?') < 0 ? "?" : "&") + query;
        PENDING.incrementAndGet();
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    HttpURLConnection conn = (HttpURLConnection) new URL(target).openConnection();
                    conn.setConnectTimeout(15000);
                    conn.setReadTimeout(15000);
                    conn.setRequestMethod(method.name());
                    if (post) {
                        conn.setDoOutput(true);
                        conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                        OutputStream out = conn.getOutputStream();
                        out.write(query.getBytes("UTF-8"));
                        out.close();
                    }
                    int status = conn.getResponseCode();
                    String body = read(status < 400 ? conn.getInputStream() : conn.getErrorStream());
                    conn.disconnect();
                    deliver(status == 200, status == 200 ? null : FProtocol.NetDataProtocol.ResponseStatus.LOAD_ERROR,
                            body.isEmpty() ? "HTTP " + status : body);
                } catch (IOException e) {
                    deliver(false, FProtocol.NetDataProtocol.ResponseStatus.LOAD_NET_DISCONNENT, e.toString());
                }
            }
        });
    }

    private void deliver(final boolean ok, final FProtocol.NetDataProtocol.ResponseStatus status, final String body) {
        if (callback == null) {
            PENDING.decrementAndGet();
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (ok && (validator == null || validator.validate(body))) {
                    callback.onRequestSuccess(requestCode, body);
                } else {
                    callback.onRequestFailed(requestCode, ok ? FProtocol.NetDataProtocol.ResponseStatus.LOAD_ERROR : status, body);
                }
            }
        });
        PENDING.decrementAndGet();
    }

    /** For tests: requests whose answer is not yet queued on the main thread (a test waits for 0, then idles). */
    public static int pending() {
        return PENDING.get();
    }

    private static String encode(Map<String, String> params) {
        StringBuilder sb = new StringBuilder();
        if (params == null) {
            return "";
        }
        try {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                if (sb.length() > 0) {
                    sb.append('&');
                }
                sb.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(entry.getValue() == null ? "" : entry.getValue(), "UTF-8"));
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return sb.toString();
    }

    private static String read(InputStream in) throws IOException {
        if (in == null) {
            return "";
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        in.close();
        return out.toString("UTF-8");
    }
}
