package com.baidu.hi.stubs;

import com.baidu.hi.stubs.apps.AppsServer;
import com.baidu.hi.stubs.auth.AuthServer;
import com.baidu.hi.stubs.files.FilesServer;
import com.baidu.hi.stubs.files.ImageServer;
import com.baidu.hi.stubs.im.ImServer;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;

/**
 * The hosts the app talks to, for the start and the tests: the IM server and the auth server
 * stand-ins, and the image server the IM server names at login (the apps and the file-share/object-storage stand-ins share the auth server's HTTP
 * server, the one server base), started once per JVM on 127.0.0.1, and the app's host settings
 * pointed at them (the verification box's host through the IM server's config) before the application is created. Loaded outside Robolectric's sandbox
 * (HiTestRunner), so every test sees the same servers.
 */
public final class Hosts {

    private static ImServer im;
    private static AuthServer auth;
    private static AppsServer apps;
    private static FilesServer files;
    private static ImageServer image;

    private Hosts() {
    }

    public static synchronized void start() {
        if (im != null) {
            return;
        }
        try {
            im = new ImServer(0).start();
            image = new ImageServer(0).start();
            im.setImagePort(image.getPort());
            HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            auth = new AuthServer(http);
            apps = new AppsServer(http);
            apps.setIm(im);
            files = new FilesServer(http);
            http.start();
            // The verification box's host (VerifyBoxLogic) reaches the apps stand-in through the server config's domains.
            im.setConfig("1", "{\"version\":\"1\",\"domains\":[{\"ori_domain\":\"im-service.example\",\"endpoint\":\""
                    + apps.getBaseUrl() + "\",\"pattern\":\"ori\"}]}");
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

    public static AppsServer apps() {
        start();
        return apps;
    }

    public static FilesServer files() {
        start();
        return files;
    }

    public static ImageServer image() {
        start();
        return image;
    }
}
