/*
 * Sends a GET on TaskExecutor and reads the body to its end without keeping it; nothing is
 * returned, and failures go only to the log.
 */
package com.baidu.hi.utils;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public final class HttpUtils {
    private HttpUtils() {
    }

    /** A GET off the calling thread whose answer is read and dropped (a ping). */
    public static void request(final String url) {
        TaskExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                HttpURLConnection conn = null;
                try {
                    conn = (HttpURLConnection) new URL(url).openConnection();
                    // Ten seconds each to connect and to wait for data, so a stalled server cannot
                    // hold a TaskExecutor thread without limit.
                    conn.setConnectTimeout(10000);
                    conn.setReadTimeout(10000);
                    InputStream in = conn.getInputStream();
                    byte[] buf = new byte[4096];
                    while (in.read(buf) > 0) {
                        // drain
                    }
                    in.close();
                } catch (IOException e) {
                    // This covers bad URLs, timeouts and HTTP error statuses, which
                    // HttpURLConnection throws from getInputStream.
                    LogUtil.w("HttpUtils", "request " + url + ": " + e);
                } finally {
                    if (conn != null) {
                        conn.disconnect();
                    }
                }
            }
        });
    }
}
