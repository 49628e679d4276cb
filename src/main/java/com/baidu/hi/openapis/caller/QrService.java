package com.baidu.hi.openapis.caller;

import android.content.Context;

/** The QR code module (MdcManager finds its QrServiceImpl): scanning and encoding codes. */
public interface QrService {

    /** Opens the scanner; what it reads goes to the QR code entrance. */
    void startQrScanActivity(Context context);

    /** Encodes text as a square code of dimension pixels (scale: the screen density). */
    void encodeAsBitmap(Context context, String text, int dimension, float scale, QrBitmapResult result);
}
