/*
 * Turns a loaded image into a blurred copy for the image loader's processing step. process shrinks
 * the image, reads its pixels into an int array, and runs three rounds of one horizontal and one
 * vertical box blur. It then writes the pixels back into the small bitmap. The small bitmap is
 * returned, not the input.
 */
package com.evrovan.medicalrecord.callback;

import android.graphics.Bitmap;

import com.nostra13.universalimageloader.core.process.BitmapProcessor;

/**
 * Blurs a loaded image for a backdrop: shrinks it, then box-blurs the small copy a few times.
 */
public class NetWorkImgBluredCallbackImpl implements BitmapProcessor {

    /**
     * One shared instance; process keeps no state between calls, so a single object serves every
     * load.
     */
    private static final NetWorkImgBluredCallbackImpl INSTANCE = new NetWorkImgBluredCallbackImpl();
    /**
     * The shrink divisor; for example, 800x600 becomes 100x75 before blurring.
     */
    private static final int SHRINK = 8;
    /**
     * Window half-width: each output pixel averages up to 5 neighbours along the pass direction.
     */
    private static final int RADIUS = 2;

    public static NetWorkImgBluredCallbackImpl getInstance() {
        return INSTANCE;
    }

    @Override
    public Bitmap process(Bitmap bitmap) {
        // Math.max keeps at least one pixel when a side is shorter than SHRINK.
        int w = Math.max(1, bitmap.getWidth() / SHRINK);
        int h = Math.max(1, bitmap.getHeight() / SHRINK);
        // The ARGB_8888 mutable copy is what lets setPixels write back and keeps one packed int
        // per pixel.
        Bitmap small = Bitmap.createScaledBitmap(bitmap, w, h, true).copy(Bitmap.Config.ARGB_8888, true);
        int[] pixels = new int[w * h];
        small.getPixels(pixels, 0, w, 0, 0, w, h);
        // Repeating the two passes three times gives a softer result than a single wider box.
        for (int pass = 0; pass < 3; pass++) {
            pixels = blur(pixels, w, h, true);
            pixels = blur(pixels, w, h, false);
        }
        small.setPixels(pixels, 0, w, 0, 0, w, h);
        return small;
    }

    /** One box-blur pass along rows (horizontal) or columns. */
    private static int[] blur(int[] in, int w, int h, boolean horizontal) {
        int[] out = new int[in.length];
        int lines = horizontal ? h : w;
        int len = horizontal ? w : h;
        for (int line = 0; line < lines; line++) {
            for (int i = 0; i < len; i++) {
                int a = 0, r = 0, g = 0, b = 0, n = 0;
                // At the edges the window is clipped, so n shrinks; at i=0 it spans 0 to 2 and n
                // is 3.
                for (int k = Math.max(0, i - RADIUS); k <= Math.min(len - 1, i + RADIUS); k++) {
                    int p = in[horizontal ? line * w + k : k * w + line];
                    a += p >>> 24;
                    r += (p >> 16) & 0xff;
                    g += (p >> 8) & 0xff;
                    b += p & 0xff;
                    n++;
                }
                // Each channel is averaged with integer division, which rounds down, then packed
                // back into ARGB.
                out[horizontal ? line * w + i : i * w + line] = (a / n) << 24 | (r / n) << 16 | (g / n) << 8 | (b / n);
            }
        }
        return out;
    }
}
