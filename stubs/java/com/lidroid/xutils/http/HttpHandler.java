// A small stand-in for xUtils' HttpHandler: one request run on a background thread, reported on the main thread.
package com.lidroid.xutils.http;

import android.os.Handler;
import android.os.Looper;

import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest.HttpMethod;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public class HttpHandler<T> implements Runnable {

    /** 断点续传时服务器回答 416 的信息，下载服务以此判断文件可能已下载完 */
    private static final String DOWNLOADED_COMPLETELY = "maybe the file has downloaded completely";

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final HttpMethod method;
    private final String url;
    private final RequestParams params;
    /** 下载的目标文件；为 null 时结果是字符串 */
    private final File target;
    private final boolean autoResume;
    private final RequestCallBack<T> callBack;
    private volatile boolean stopped;
    /** 只在主线程读写：已回调过成功、失败或停止 */
    private boolean finished;

    public HttpHandler(HttpMethod method, String url, RequestParams params, File target, boolean autoResume,
            RequestCallBack<T> callBack) {
        this.method = method;
        this.url = url;
        this.params = params;
        this.target = target;
        this.autoResume = autoResume;
        this.callBack = callBack;
    }

    /** 停止请求，随后在主线程回调 onStopped()（已结束的请求则什么都不做） */
    public void stop() {
        stopped = true;
        mainHandler.post(() -> {
            if (!finished) {
                finished = true;
                callBack.onStopped();
            }
        });
    }

    @Override
    public void run() {
        mainHandler.post(() -> {
            if (!finished)
                callBack.onStart();
        });
        HttpURLConnection conn = null;
        try {
            String query = params == null ? "" : RequestParams.format(params.getQueryStringParams());
            String fullUrl = query.isEmpty() ? url : url + (url.contains("?") ? "&" : "?") + query;
            conn = (HttpURLConnection) new URL(fullUrl).openConnection();
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(15000);
            conn.setRequestMethod(method.name());
            long start = target != null && autoResume && target.exists() ? target.length() : 0;
            if (start > 0)
                conn.setRequestProperty("Range", "bytes=" + start + "-");
            if (method == HttpMethod.POST && params != null)
                params.writeBody(conn);
            int code = conn.getResponseCode();
            if (code == 416) {
                fail(new HttpException(code, DOWNLOADED_COMPLETELY), DOWNLOADED_COMPLETELY);
                return;
            }
            if (code < 200 || code >= 300) {
                String msg = conn.getResponseMessage();
                fail(new HttpException(code, msg), msg);
                return;
            }
            Object result;
            try (InputStream in = conn.getInputStream()) {
                if (target == null) {
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    copy(in, out, -1, 0);
                    result = new String(out.toByteArray(), StandardCharsets.UTF_8);
                } else {
                    if (code != 206) // 服务器不支持续传时从头下载
                        start = 0;
                    File dir = target.getAbsoluteFile().getParentFile();
                    if (dir != null)
                        dir.mkdirs();
                    long length = conn.getContentLengthLong();
                    try (OutputStream out = new FileOutputStream(target, start > 0)) {
                        copy(in, out, length < 0 ? -1 : start + length, start);
                    }
                    result = target;
                }
            }
            if (!stopped)
                succeed(result);
        } catch (IOException e) {
            String msg = e.getMessage() != null ? e.getMessage() : e.toString();
            fail(new HttpException(e), msg);
        } finally {
            if (conn != null)
                conn.disconnect();
        }
    }

    /** 复制数据直到结束或被停止；下载文件时约每秒报告一次进度 */
    private void copy(InputStream in, OutputStream out, long total, long current) throws IOException {
        byte[] buf = new byte[8192];
        long last = 0;
        int n;
        while (!stopped && (n = in.read(buf)) != -1) {
            out.write(buf, 0, n);
            current += n;
            if (target != null && System.currentTimeMillis() - last >= 1000) {
                last = System.currentTimeMillis();
                loading(total, current);
            }
        }
        if (target != null && !stopped)
            loading(total, current);
    }

    /**
     * This stub reports progress only while downloading to a file, always with isUploading false;
     * xUtils also calls onLoading while sending a request body, with isUploading true.
     */
    private void loading(long total, long current) {
        mainHandler.post(() -> {
            if (!finished)
                callBack.onLoading(total, current, false);
        });
    }

    @SuppressWarnings("unchecked")
    private void succeed(Object result) {
        mainHandler.post(() -> {
            if (!finished) {
                finished = true;
                callBack.onSuccess(new ResponseInfo<T>((T) result));
            }
        });
    }

    private void fail(HttpException error, String msg) {
        mainHandler.post(() -> {
            if (!finished) {
                finished = true;
                callBack.onFailure(error, msg);
            }
        });
    }
}
