package com.baidu.hi.shadows;

import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.awt.image.BufferedImage;
import java.io.IOException;

import javax.imageio.ImageIO;

/**
 * The GIF library decodes with its own native library, which this host can't load: a GIF resource
 * is read with the JDK's javax.imageio instead, and its first frame is the picture shown (still);
 * a file that is no GIF fails the way a bad GIF does (IOException).
 */
@Implements(className = "pl.droidsonroids.gif.GifInfoHandle")
public class ShadowGifInfoHandle {

    private BufferedImage frame;

    @Implementation
    protected void __constructor__(AssetFileDescriptor afd) throws IOException {
        // Left open: closing the descriptor here needs java.io opened to Robolectric on this JDK.
        frame = ImageIO.read(afd.createInputStream());
        if (frame == null) {
            throw new IOException("not a GIF");
        }
    }

    @Implementation
    protected int getWidth() {
        return frame.getWidth();
    }

    @Implementation
    protected int getHeight() {
        return frame.getHeight();
    }

    @Implementation
    protected int getNumberOfFrames() {
        return 1;
    }

    @Implementation
    protected boolean isOpaque() {
        return !frame.getColorModel().hasAlpha();
    }

    /** Draws the frame into the drawable's buffer; -1: no next frame to wait for. */
    @Implementation
    protected long renderFrame(Bitmap bitmap) {
        int w = frame.getWidth();
        int h = frame.getHeight();
        bitmap.setPixels(frame.getRGB(0, 0, w, h, null, 0, w), 0, w, 0, 0, w, h);
        return -1;
    }
}
