/*
 * Holds a frame's full-screen Bitmap; only this package creates one, and GifDecoder.free recycles
 * its image.
 */
package com.belvalor.android.gifdecoder;

import android.graphics.Bitmap;

/**
 * One decoded frame: the whole picture as it shows at that frame.
 */
public class GifFrame {
    public Bitmap image;
    /** In hundredths of a second. */
    public int delay;

    GifFrame(Bitmap image, int delay) {
        this.image = image;
        this.delay = delay;
    }
}
