/*
 * Double-checked, volatile singleton that fetches an image from a URL into one fixed file, first
 * deleting any previous copy. The outcome is announced through UIEvent: event 23 on failure, and
 * text event 18 carrying the caller's path on success.
 */
package com.baidu.hi.utils;

import com.baidu.hi.common.Constant;
import com.baidu.hi.http.AsyncHttpClientManager;
import com.baidu.hi.http.DownloadListener;
import com.baidu.hi.http.HttpHeader;

import java.io.File;
import java.net.Proxy;

public class VerifyCodeDownloader {

    private volatile static VerifyCodeDownloader instance;

    private VerifyCodeDownloader() {
    }

    public static VerifyCodeDownloader getInstance() {
        if (instance == null) {
            synchronized (VerifyCodeDownloader.class) {
                if (instance == null) {
                    instance = new VerifyCodeDownloader();
                }
            }
        }
        return instance;
    }

    public boolean downloadVerifyCode(final String path, boolean isUrl) {
        // One-element array so the anonymous listener can set the result; captured locals must be
        // effectively final.
        final boolean[] result = new boolean[1];
        result[0] = false;

        final String url;
        if (isUrl) {
            url = path;
        } else {
            // A relative path is appended to SERVER_URL; with isUrl true the path is used
            // unchanged.
            url = Constant.SERVER_URL + path;
        }

        boolean deleted = true;
        // Splits the fixed target at its last slash: dir keeps the trailing slash and fileName is
        // the part after it.
        int idx = "/data/data/com.baidu.hi.yunduo/v_code.jpg".lastIndexOf('/');
        String dir = "/data/data/com.baidu.hi.yunduo/v_code.jpg".substring(0, idx + 1);
        String fileName = "/data/data/com.baidu.hi.yunduo/v_code.jpg".substring(idx + 1);
        File file = new File("/data/data/com.baidu.hi.yunduo/v_code.jpg");
        if (file.exists()) {
            deleted = file.delete();
        }
        // A missing file counts as deleted; only a failed delete skips the download and returns
        // false.
        if (!deleted) {
            return false;
        } else {
            AsyncHttpClientManager.getInstance().downloadFileWithHeaders(
                    url, dir, fileName, null, new DownloadListener() {
                        @Override
                        public void onProgress(long curSize, long totalSize) {

                        }

                        @Override
                        public void onFailure(int errNumber, HttpHeader[] headers, String remain) {
                            UIEvent.getInstance().sendEvent(23);
                        }

                        @Override
                        public void onSuccess(int code, HttpHeader[] headers, String fileName) {
                            result[0] = true;
                            UIEvent.getInstance().sendTextEvent(18, path);
                        }

                        @Override
                        public void onProxy(Proxy proxy) {

                        }

                        @Override
                        public void onCookie(String cookie) {

                        }
                    }
            );
            // Returns result[0] as it stands when downloadFileWithHeaders returns: true only if
            // onSuccess has already run by then.
            return result[0];
        }
    }
}
