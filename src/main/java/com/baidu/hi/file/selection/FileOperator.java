package com.baidu.hi.file.selection;

import java.io.File;

/**
 * Moves files within the app's storage.
 */
public class FileOperator {
    /**
     * Renames source to target, replacing an existing target when overwrite; false when it could
     * not be done.
     */
    public static boolean renameFile(String source, String target, boolean overwrite) {
        File from = new File(source);
        File to = new File(target);
        if (!from.exists()) {
            return false;
        }
        if (to.exists()) {
            if (!overwrite || !to.delete()) {
                return false;
            }
        }
        File dir = to.getParentFile();
        if (dir != null && !dir.exists()) {
            dir.mkdirs();
        }
        return from.renameTo(to);
    }
}
