package com.baidu.hi.utils;

import com.baidu.hi.common.Constant;
import com.baidu.hi.entity.ChatImageEntity;
import com.baidu.hi.logic.CustomFaceManager;

public final class FilePathUtil {
    private static final String FILE_SCHEME = "file://";

    private FilePathUtil() {
    }

    /** A head picture kept by its file name. */
    public static String getHeadPath(String headName) {
        return Constant.HEAD_ICON_DIR + headName;
    }

    /**
     * A file:// address as a plain path; a custom face's name (md5.extension, as its sticker message names it) as
     * the face's file; a plain path is returned as it is.
     */
    public static String getLocalPath(String pathOrUrl) {
        if (pathOrUrl != null && pathOrUrl.startsWith(FILE_SCHEME)) {
            return pathOrUrl.substring(FILE_SCHEME.length());
        }
        for (ChatImageEntity face : CustomFaceManager.customFaces) {
            if (pathOrUrl != null && pathOrUrl.startsWith(face.getMd5() + ".")) {
                return face.localPath;
            }
        }
        return pathOrUrl;
    }
}
