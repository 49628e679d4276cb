/*
 * Keeps one lazily created factory whose openConnection2 turns a URL string into a new
 * HttpURLConnection with a 10-second connect and 15-second read timeout, after turning off HTTP
 * keep-alive through a system property on API levels below 8.
 */
package com.baidu.eap.lib.network;

import android.os.Build;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 使用<code>ConnectionFactory</code>在且仅在网络请求时创建新的连接
 */
public class ConnectionFactory {
    // cannot use final
    static volatile ConnectionFactory instance;

    /**
     * Creates the instance on the first call and returns that same instance afterwards.
     */
    public static ConnectionFactory getInstance() {
        if (instance == null) {
            instance = new ConnectionFactory();
        }
        return instance;
    }

    public HttpURLConnection openConnection2(String url) throws IOException{
        applyKeepAliveWorkaround();
        URL realUrl = new URL(url);
        HttpURLConnection urlConnection = (HttpURLConnection) realUrl.openConnection();
        urlConnection.setConnectTimeout(10000);
        urlConnection.setReadTimeout(15000);
        return urlConnection;
    }

    private void applyKeepAliveWorkaround() {
        if (Build.VERSION.SDK_INT < 8) {
            System.setProperty("http.keepAlive", "false");
        }
    }

}
