package com.baidu.hi.plugin.logcenter;

/** Broadcast actions of the log center. */
public final class ActionConfiguration {

    /** Sent when an upload of the file logs ends, with the extra "success". */
    public static String DEFAULT_ACTION_UPLOAD_FILE = "com.baidu.hi.plugin.logcenter.UPLOAD_FILE";

    private ActionConfiguration() {
    }
}
