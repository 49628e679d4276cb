package com.baidu.hi.utils;

import android.net.Uri;

import java.net.InetSocketAddress;

/**
 * Where the IM connection goes, and the HTTP proxy if one is set. Read from system properties
 * so that a start or a test can point the app at a local server:
 * hi.im.host / hi.im.port (default im.example:8000), hi.proxy.host / hi.proxy.port (no proxy).
 */
public final class LoginOpt {

    private LoginOpt() {
    }

    public static String getHost() {
        return System.getProperty("hi.im.host", "im.example");
    }

    public static int getPort() {
        return Integer.parseInt(System.getProperty("hi.im.port", "8000"));
    }

    public static boolean isProxyEnabled() {
        String host = System.getProperty("hi.proxy.host");
        return host != null && !host.isEmpty();
    }

    /** Every address but the local ones goes through the proxy. */
    public static boolean shouldUseProxy(String url) {
        String host = url == null ? null : Uri.parse(url).getHost();
        return host != null && !"localhost".equals(host) && !host.startsWith("127.");
    }

    public static InetSocketAddress getProxyAddress() {
        if (!isProxyEnabled()) {
            return null;
        }
        return InetSocketAddress.createUnresolved(System.getProperty("hi.proxy.host"),
                Integer.parseInt(System.getProperty("hi.proxy.port", "8080")));
    }
}
