package com.baidu.hi.utils;

import com.baidu.hi.common.Constant;

/** Where downloaded expressions (stickers) are kept. */
public final class ExpressionHelper {
    /** Scratch file a GIF is written to before it becomes a sticker. */
    public static final String gifPath = Constant.STICKER_DIR + "temp.gif";

    private ExpressionHelper() {
    }

    public static String getExpressionDir(long packageId) {
        return Constant.STICKER_DIR + packageId + "/";
    }

    /** The file name of a downloaded expression: the md5 of its url plus the url's extension. */
    public static String getFileName(String url) {
        String ext = FileUtil.getExtension(url == null ? "" : url.replaceAll("[?#].*$", ""));
        return StringUtils2.md5(url == null ? "" : url) + (ext.isEmpty() ? "" : "." + ext);
    }
}
