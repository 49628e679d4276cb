/*
 * Copies one regular file byte for byte to a target path, creating the target's folders when
 * needed.
 */
package com.baidu.hi.file.io;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Copies files; false when the source cannot be read or the target written.
 */
public class FileCopier {
    public static boolean copy(String source, String target, boolean overwrite) {
        // Directories, missing sources and null paths are refused before anything is created.
        if (source == null || target == null || !new File(source).isFile()) {
            return false;
        }
        File out = new File(target);
        // An existing target is kept unless overwrite is set; with overwrite, FileOutputStream
        // truncates it.
        if (out.exists() && !overwrite) {
            return false;
        }
        File dir = out.getParentFile();
        // Missing parent folders are created; failing to create them returns false before the
        // target is opened.
        if (dir != null && !dir.exists() && !dir.mkdirs()) {
            return false;
        }
        // try-with-resources closes both streams on success and on IOException.
        try (InputStream in = new FileInputStream(source); OutputStream os = new FileOutputStream(out)) {
            // The file moves in 8 KB chunks; only the n bytes each read returned are written.
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                os.write(buffer, 0, n);
            }
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
