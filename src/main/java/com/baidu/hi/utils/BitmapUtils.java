/*
 * Turns image files into the forms the app sends and shows. compressThumb decodes a source, scales
 * it to the screen limits and writes large, thumb and tiny JPEGs named by the large JPEG's md5,
 * and compressImage runs it on a worker. compressPhoto and compressCroppedPhoto shrink a camera
 * picture or a cropped avatar through resize. Both paths share decode and scale and report back in
 * an ImageCompressResult.
 */
package com.baidu.hi.utils;

import android.graphics.Bitmap;

import com.baidu.hi.common.Constant;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/** Image files for sending: compressed copies named by their md5, and plain copies. */
public final class BitmapUtils {
    /** 1: the result is ready; 0: the source could not be read or written. */
    public interface CropResultListener {
        void onResult(int resultCode, ImageCompressResult result);
    }

    private BitmapUtils() {
    }

    /** 1 when the copy was written, 0 when not. */
    public static int copyFile(String src, String dst) {
        try {
            // Opening a missing source throws FileNotFoundException, caught below as an
            // IOException, so the result is 0 and no target is created.
            return copyStream(new java.io.FileInputStream(src), dst);
        } catch (IOException e) {
            LogUtil.e("BitmapUtils", "copyFile " + src, e);
            return 0;
        }
    }

    /** Copies the stream into dst and closes it; 1 when written, 0 when not. */
    public static int copyStream(InputStream in, String dst) {
        OutputStream out = null;
        try {
            out = new FileOutputStream(FileUtil.createFile(dst));
            byte[] buf = new byte[8192];
            int n;
            // Copies in 8 KB blocks until read stops returning data; an empty source still yields
            // an empty target and result 1.
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            return 1;
        } catch (IOException e) {
            LogUtil.e("BitmapUtils", "copyStream " + dst, e);
            return 0;
        } finally {
            // Both streams are closed here on success and on failure, so a caller must not reuse
            // the input stream it passed in.
            IoUtils.closeQuietly(in);
            IoUtils.closeQuietly(out);
        }
    }

    public static int saveBytes(byte[] data, String dst) {
        return FileUtil.writeFile(dst, data) ? 1 : 0;
    }

    /**
     * Decoding subsamples by powers of two only: a 4000-pixel side with maxSide 1280 decodes at
     * sample 2 to 2000 pixels, and scale then brings it to the exact limit.
     */
    private static Bitmap decode(String path, int maxSide) {
        return ActivityLauncher.decodeBitmap(path, maxSide, Bitmap.Config.ARGB_8888);
    }

    private static Bitmap scale(Bitmap src, int maxSide) {
        int w = src.getWidth();
        int h = src.getHeight();
        // Returns the same object when it is already small enough, which the recycle checks in
        // compressThumb rely on.
        if (Math.max(w, h) <= maxSide) {
            return src;
        }
        // Keeps the aspect ratio: 2000x1500 with maxSide 1280 gives f 0.64 and a 1280x960 result,
        // and each side is at least 1 pixel.
        float f = maxSide / (float) Math.max(w, h);
        return Bitmap.createScaledBitmap(src, Math.max(1, Math.round(w * f)), Math.max(1, Math.round(h * f)), true);
    }

    private static byte[] jpeg(Bitmap bitmap, int quality) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
        return out.toByteArray();
    }

    /**
     * The sending form of an image: a large JPEG in LOCAL_IMAGE_DIR and its thumb and tiny forms,
     * all named by the large JPEG's md5; the source is kept as SOURCE_IMAGE_PATH + name.
     * result.bitmap is the thumb; result 0 when the source can't be decoded.
     */
    public static ImageCompressResult compressThumb(String srcPath, String name) {
        ImageCompressResult result = new ImageCompressResult();
        result.originalPath = srcPath;
        ScreenMetrics metrics = ScreenMetrics.getInstance();
        Bitmap large = decode(srcPath, metrics.getMaxDimension());
        if (large == null) {
            result.result = 0;
            return result;
        }
        large = scale(large, metrics.getMaxDimension());
        byte[] data = jpeg(large, metrics.getJpegQuality());
        // The md5 is taken from the compressed JPEG bytes, not from the source file, so it names
        // exactly what is written and sent.
        String md5 = StringUtils2.md5(data, false);
        Bitmap thumb = scale(large, metrics.getThumbSize());
        Bitmap tiny = scale(large, metrics.getTinySize());
        // The && chain stops at the first failed write and leaves the later files unwritten. The
        // fields below are filled in either way, so callers must check result.result.
        boolean ok = FileUtil.writeFile(Constant.LOCAL_IMAGE_DIR + md5, data)
                && FileUtil.writeFile(Constant.THUMB_IMAGE_DIR + md5, jpeg(thumb, 90))
                && FileUtil.writeFile(Constant.TINY_IMAGE_DIR + md5, jpeg(tiny, 90))
                && copyFile(srcPath, Constant.SOURCE_IMAGE_PATH + FileUtil.getFileName(name)) == 1;
        result.result = ok ? 1 : 0;
        result.md5 = md5;
        result.size = data.length;
        result.image_width = large.getWidth();
        result.image_height = large.getHeight();
        result.path = Constant.LOCAL_IMAGE_DIR + md5;
        result.bitmap = thumb;
        // scale may hand back the very bitmap it was given, so tiny is recycled only when it is
        // neither the returned thumb nor large, and large only when it is not the thumb.
        if (tiny != thumb && tiny != large) {
            tiny.recycle();
        }
        if (large != thumb) {
            large.recycle();
        }
        return result;
    }

    /**
     * compressThumb off the calling thread, then the listener. A full image also carries the
     * original's md5 and size (xlarge); deleteSource removes the source file afterwards.
     */
    public static void compressImage(final boolean isFullImage, final long srcSize, final boolean deleteSource,
                                     final String srcPath, final String name, final CropResultListener listener) {
        TaskExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                // The listener is called on this worker thread directly, not posted as resize
                // does.
                ImageCompressResult result = compressThumb(srcPath, name);
                result.isFullImage = isFullImage;
                if (isFullImage) {
                    // The original's md5 is taken before the optional delete below, which needs
                    // the file to still be present.
                    result.xlargeMd5 = FileUtil.getFileMd5(srcPath);
                    result.xlargeSize = srcSize;
                }
                if (deleteSource) {
                    new File(srcPath).delete();
                }
                listener.onResult(result.result, result);
            }
        });
    }

    /** The camera's picture (CAMERA_DIR + fileName) shrunk into AVATAR_PATH + fileName. */
    public static void compressPhoto(boolean async, String fileName, CropResultListener listener) {
        resize(async, Constant.CAMERA_DIR + fileName, Constant.AVATAR_PATH + fileName, ScreenMetrics.getInstance().getMaxDimension(), listener);
    }

    /** The cropped avatar (AVATAR_PATH + fileName) shrunk to the large size in place. */
    public static void compressCroppedPhoto(boolean async, String fileName, CropResultListener listener) {
        // Source and target are the same path, and the whole file is decoded before the write
        // replaces it.
        String path = Constant.AVATAR_PATH + fileName;
        resize(async, path, path, ScreenMetrics.getInstance().getLargeSize(), listener);
    }

    private static void resize(boolean async, final String src, final String dst, final int maxSide,
                               final CropResultListener listener) {
        Runnable work = new Runnable() {
            @Override
            public void run() {
                final ImageCompressResult result = new ImageCompressResult();
                result.originalPath = src;
                result.path = dst;
                Bitmap bitmap = decode(src, maxSide);
                if (bitmap == null) {
                    result.result = 0;
                } else {
                    bitmap = scale(bitmap, maxSide);
                    byte[] data = jpeg(bitmap, ScreenMetrics.getInstance().getJpegQuality());
                    result.result = FileUtil.writeFile(dst, data) ? 1 : 0;
                    result.md5 = StringUtils2.md5(data, false);
                    result.size = data.length;
                    result.image_width = bitmap.getWidth();
                    result.image_height = bitmap.getHeight();
                    result.bitmap = bitmap;
                }
                // The listener goes through TaskExecutor.post in both modes, the synchronous one
                // included.
                TaskExecutor.getInstance().post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onResult(result.result, result);
                    }
                });
            }
        };
        // With async false, decoding and writing run on the calling thread.
        if (async) {
            TaskExecutor.getInstance().execute(work);
        } else {
            work.run();
        }
    }
}
