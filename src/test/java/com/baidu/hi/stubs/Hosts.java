package com.baidu.hi.stubs;

import com.baidu.hi.stubs.auth.AuthServer;
import com.baidu.hi.stubs.im.ImServer;

import java.io.IOException;

/**
 * The hosts the app talks to, for the start and the tests: the IM server and the auth server
 * stand-ins, started once per JVM on 127.0.0.1, and the app's host settings pointed at them
 * before the application is created. Loaded outside Robolectric's sandbox (HiTestRunner), so
 * every test sees the same two servers.
 */
public final class Hosts {

    private static ImServer im;
    private static AuthServer auth;

    private Hosts() {
    }

    public static synchronized void start() {
        if (im != null) {
            return;
        }
        try {
            im = new ImServer(0).start();
            auth = new AuthServer(0).start();
        } catch (IOException e) {
            throw new IllegalStateException("stand-in servers", e);
        }
        System.setProperty("hi.im.host", "127.0.0.1");
        System.setProperty("hi.im.port", String.valueOf(im.getPort()));
        System.setProperty("hi.server.base", auth.getBaseUrl());
    }

    public static ImServer im() {
        start();
        return im;
    }

    public static AuthServer auth() {
        start();
        return auth;
    }
}
