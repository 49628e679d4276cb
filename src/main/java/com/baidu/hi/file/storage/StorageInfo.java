package com.baidu.hi.file.storage;

import android.os.Environment;
import android.os.StatFs;

/**
 * Free space where received files are kept.
 */
public class StorageInfo {
    public static long getAvailableStorage() {
        StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
        return stat.getAvailableBytes();
    }
}
