package com.baidu.hi.db;

import com.baidu.hi.services.LocalLogUploader;

/** Sends the statistics entries waiting for an upload now. */
public class LocalLogFlusher {

    public static void flush() {
        LocalLogUploader.getInstance().reportPackage(true, null);
    }
}
