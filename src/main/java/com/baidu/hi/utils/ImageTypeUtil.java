/*
 * Tells an image's format from the signature in its leading bytes, not from its file name.
 */
package com.baidu.hi.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class ImageTypeUtil {
    private ImageTypeUtil() {
    }

    /** "gif", "png", "jpg", "bmp" or "webp" from the file's first bytes; null when unknown. */
    public static String getImageType(File file) {
        byte[] h = new byte[12];
        InputStream in = null;
        try {
            in = new FileInputStream(file);
            // A single read shorter than 12 bytes gives null, so a file under 12 bytes gets no
            // type even if it starts like a GIF.
            if (in.read(h) < 12) {
                return null;
            }
        } catch (IOException e) {
            return null;
        } finally {
            IoUtils.closeQuietly(in);
        }
        if (h[0] == 'G' && h[1] == 'I' && h[2] == 'F') {
            return "gif";
        } else if ((h[0] & 0xff) == 0x89 && h[1] == 'P' && h[2] == 'N' && h[3] == 'G') {
            return "png";
        } else if ((h[0] & 0xff) == 0xFF && (h[1] & 0xff) == 0xD8) {
            return "jpg";
        } else if (h[0] == 'B' && h[1] == 'M') {
            return "bmp";
        } else if (h[0] == 'R' && h[1] == 'I' && h[2] == 'F' && h[3] == 'F' && h[8] == 'W' && h[9] == 'E' && h[10] == 'B' && h[11] == 'P') {
            return "webp";
        }
        return null;
    }
}
