package com.baidu.hi.utils;

import android.os.Environment;

import java.io.File;

/** Where a saved recording goes: the public music folder, one sub-folder per kind. */
public final class RecordingFileNamer {
    private RecordingFileNamer() {
    }

    /** dir/kind/name[_time][.ext]; time 0 and a null extension are left out. */
    public static String buildFileName(String name, String kind, long time, String extension) {
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC), kind);
        return new File(dir, name + (time > 0 ? "_" + time : "") + (extension == null ? "" : "." + extension)).getPath();
    }
}
