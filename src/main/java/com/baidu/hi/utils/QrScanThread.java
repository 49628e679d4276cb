/*
 * Decodes a QR code from an image file on its own thread, shrinking large images before ZXing's
 * QRCodeReader sees their pixels, and posts the outcome with what 0.
 */
package com.baidu.hi.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;

import com.baidu.hi.openapis.model.QrScanResult;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

/**
 * Looks for a QR code in the image at a path and posts one message to the handler: obj is the
 * QrScanResult, or null when the image cannot be read or holds no code.
 */
public class QrScanThread extends Thread {

    private static final int MAX_SIDE = 1024;

    private final Handler handler;
    private final String imagePath;

    public QrScanThread(Handler handler, String imagePath) {
        this.handler = handler;
        this.imagePath = imagePath;
    }

    @Override
    public void run() {
        // Posts once per run, so the handler must accept a null obj.
        handler.obtainMessage(0, scan()).sendToTarget();
    }

    private QrScanResult scan() {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(imagePath, options);
        int side = Math.max(options.outWidth, options.outHeight);
        options.inSampleSize = 1;
        // Doubles the sample size until the longer side fits MAX_SIDE: 3000x2000 checks 3000 and
        // 1500, then stops at 750 with inSampleSize 4. Unreadable bounds leave a side of -1, so
        // the loop is skipped.
        while (side / options.inSampleSize > MAX_SIDE) {
            options.inSampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        Bitmap bitmap = BitmapFactory.decodeFile(imagePath, options);
        if (bitmap == null) {
            return null;
        }
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        // The pixels are already copied into the array, so the bitmap is freed before decoding.
        bitmap.recycle();
        try {
            Result result = new QRCodeReader().decode(
                    new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(width, height, pixels))));
            return new QrScanResult(result.getText());
        } catch (Exception e) {
            return null;
        }
    }
}
