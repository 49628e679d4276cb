package com.baidu.hi.openapis.caller;

import android.graphics.Bitmap;

/** Receives an encoded QR code picture (null when encoding failed). */
public interface QrBitmapResult {

    void onResult(Bitmap qrCodeBitmap);
}
