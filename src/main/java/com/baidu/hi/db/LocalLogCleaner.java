package com.baidu.hi.db;

import com.baidu.hi.services.LocalLogUploader;

/** Drops statistics entries that waited too long for an upload. */
public class LocalLogCleaner {

    /** Entries older than a week are no longer worth sending. */
    private static final long MAX_AGE = 7L * 24 * 60 * 60 * 1000;

    public static void clean() {
        LocalLogUploader.getInstance().dropOlderThan(MAX_AGE);
    }
}
