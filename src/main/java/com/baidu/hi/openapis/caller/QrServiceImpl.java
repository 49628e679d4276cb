/*
 * Runs QR encoding as a TaskExecutor task and hands the result to the QrBitmapResult, while a scan
 * request only shows a toast. encodeAsBitmap returns once the task is queued. The task encodes the
 * text with ZXing, copies the module matrix into a black-and-white ARGB bitmap, and calls back
 * with it, or with null.
 */
package com.baidu.hi.openapis.caller;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;

import com.baidu.hi.utils.TaskExecutor;
import com.baidu.hi.utils.ToastUtil;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.util.EnumMap;
import java.util.Map;

/**
 * The QR code module: codes are encoded with ZXing. This build has no camera scanner, so a scan
 * request is answered with a notice.
 */
public class QrServiceImpl implements QrService {

    @Override
    public void startQrScanActivity(Context context) {
        ToastUtil.showToast("QR code scanner unavailable");
    }

    @Override
    public void encodeAsBitmap(Context context, final String text, final int dimension, float scale,
                               final QrBitmapResult result) {
        // The encoding and pixel loop run as a TaskExecutor task, so result.onResult is called
        // from that task rather than from this call.
        TaskExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                Bitmap bitmap = null;
                // Null text or a dimension of zero or less skips encoding, so the callback gets
                // null.
                if (text != null && dimension > 0) {
                    Map<EncodeHintType, Object> hints = new EnumMap<>(EncodeHintType.class);
                    hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
                    // MARGIN 1 keeps the quiet zone around the code to one module.
                    hints.put(EncodeHintType.MARGIN, 1);
                    try {
                        BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, dimension, dimension, hints);
                        // Pixels are stored row by row: for dimension 200, module (x=5, y=2) goes
                        // to index 2*200+5 = 405.
                        int[] pixels = new int[dimension * dimension];
                        for (int y = 0; y < dimension; y++) {
                            for (int x = 0; x < dimension; x++) {
                                pixels[y * dimension + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
                            }
                        }
                        bitmap = Bitmap.createBitmap(pixels, dimension, dimension, Bitmap.Config.ARGB_8888);
                    } catch (WriterException | IllegalArgumentException e) {
                        bitmap = null;
                    }
                }
                // Reached on every path, with null when the input was refused or encoding failed.
                result.onResult(bitmap);
            }
        });
    }
}
