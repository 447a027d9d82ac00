/*
 * Replacement for xUtils 2's HttpUtils (the library is not served): downloads a URL to a file on
 * its own threads, resuming an existing file with a Range request when asked, and reports through
 * a RequestCallBack. It goes through java.net, so the JVM's proxy settings apply.
 */
package com.lidroid.xutils;

import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.HttpHandler;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class HttpUtils {
    private static final ThreadPoolExecutor EXECUTOR = new ThreadPoolExecutor(3, 3, 10, TimeUnit.SECONDS,
            new LinkedBlockingQueue<Runnable>(), r -> {
                Thread thread = new Thread(r, "HttpUtils");
                thread.setDaemon(true);
                return thread;
            });

    static {
        EXECUTOR.allowCoreThreadTimeOut(true);
    }

    public HttpUtils configRequestThreadPoolSize(int size) {
        synchronized (EXECUTOR) {
            if (size > EXECUTOR.getMaximumPoolSize()) {
                EXECUTOR.setMaximumPoolSize(size);
                EXECUTOR.setCorePoolSize(size);
            } else {
                EXECUTOR.setCorePoolSize(size);
                EXECUTOR.setMaximumPoolSize(size);
            }
        }
        return this;
    }

    /**
     * autoRename is taken and not acted on: the file keeps the given target name.
     */
    public HttpHandler<File> download(final String url, final String target, final boolean autoResume,
            boolean autoRename, final RequestCallBack<File> callBack) {
        final HttpHandler<File> handler = new HttpHandler<File>();
        callBack.onWait();
        // onLoading, onSuccess and onFailure are called on this pool thread, whereas xUtils 2
        // delivers RequestCallBack calls on the main thread.
        EXECUTOR.execute(() -> {
            File file = new File(target);
            try {
                handler.setState(HttpHandler.State.LOADING);
                fetch(url, file, autoResume, callBack);
                handler.setState(HttpHandler.State.SUCCESS);
                callBack.onSuccess(new ResponseInfo<File>(file));
            } catch (IOException e) {
                handler.setState(HttpHandler.State.FAILURE);
                callBack.onFailure(new HttpException(e.getMessage(), e), String.valueOf(e.getMessage()));
            }
        });
        return handler;
    }

    private static void fetch(String url, File file, boolean autoResume, RequestCallBack<File> callBack)
            throws IOException {
        long start = autoResume && file.exists() ? file.length() : 0;
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setConnectTimeout(8000);
            connection.setReadTimeout(8000);
            if (start > 0) {
                connection.setRequestProperty("Range", "bytes=" + start + "-");
            }
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK && code != HttpURLConnection.HTTP_PARTIAL) {
                throw new IOException("HTTP " + code + " for " + url);
            }
            if (code == HttpURLConnection.HTTP_OK) {
                start = 0;
            }
            long total = start + connection.getContentLengthLong();
            long current = start;
            file.getAbsoluteFile().getParentFile().mkdirs();
            try (InputStream in = connection.getInputStream();
                    OutputStream out = new FileOutputStream(file, start > 0)) {
                byte[] buf = new byte[8192];
                int n;
                while ((n = in.read(buf)) > 0) {
                    out.write(buf, 0, n);
                    current += n;
                    callBack.onLoading(total, current, false);
                }
            }
        } finally {
            connection.disconnect();
        }
    }
}
