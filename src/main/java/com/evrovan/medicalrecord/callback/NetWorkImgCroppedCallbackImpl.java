/*
 * Makes a circular copy of a loaded image for the image loader. It takes the shorter side as the
 * output size and paints the source through a shader shifted so that the centred square fills the
 * output. It then draws one anti-aliased circle, leaving the corners of the new bitmap
 * transparent.
 */
package com.evrovan.medicalrecord.callback;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;

import com.nostra13.universalimageloader.core.process.BitmapProcessor;

/**
 * Crops a loaded image to a circle (head icons, album covers): the centred square, round.
 */
public class NetWorkImgCroppedCallbackImpl implements BitmapProcessor {

    /**
     * One shared instance; process keeps no state between calls.
     */
    private static final NetWorkImgCroppedCallbackImpl INSTANCE = new NetWorkImgCroppedCallbackImpl();

    public static NetWorkImgCroppedCallbackImpl getInstance() {
        return INSTANCE;
    }

    @Override
    public Bitmap process(Bitmap bitmap) {
        // For example, a 300x200 image gives a 200x200 output.
        int size = Math.min(bitmap.getWidth(), bitmap.getHeight());
        Bitmap output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        BitmapShader shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        Matrix matrix = new Matrix();
        // Shifts the source by half of each side's excess: 300x200 moves 50 left and 0 up,
        // centring the square.
        matrix.setTranslate(-(bitmap.getWidth() - size) / 2f, -(bitmap.getHeight() - size) / 2f);
        shader.setLocalMatrix(matrix);
        paint.setShader(shader);
        // Radius is half the size, so the circle touches every edge; only pixels inside it are
        // painted.
        canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint);
        return output;
    }
}
