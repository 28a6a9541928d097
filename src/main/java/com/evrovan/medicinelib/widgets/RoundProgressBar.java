/*
 * Draws a grey full ring with a green arc over it that starts at the top and sweeps clockwise in
 * proportion to progress/max. The setters clamp negative values to 0 and request a redraw with
 * postInvalidate, so they can also be called from a thread other than the UI thread.
 */
package com.evrovan.medicinelib.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * A ring that fills clockwise from the top as progress goes from 0 to max.
 */
public class RoundProgressBar extends View {

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mOval = new RectF();
    private int mMax = 100;
    private int mProgress;

    public RoundProgressBar(Context context) {
        this(context, null);
    }

    public RoundProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint.setStyle(Paint.Style.STROKE);
        // The ring is 3dp thick, converted to pixels with the display density.
        mPaint.setStrokeWidth(3 * getResources().getDisplayMetrics().density);
    }

    public synchronized void setMax(int max) {
        mMax = Math.max(0, max);
        postInvalidate();
    }

    public synchronized void setProgress(int progress) {
        mProgress = Math.max(0, progress);
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The oval is inset by half the stroke so the ring is not clipped at the view's edges.
        float half = mPaint.getStrokeWidth() / 2;
        mOval.set(half, half, getWidth() - half, getHeight() - half);
        mPaint.setColor(Color.parseColor("#DDDDDD"));
        canvas.drawArc(mOval, 0, 360, false, mPaint);
        mPaint.setColor(Color.parseColor("#4CAF50"));
        // Progress above max draws a full ring, and a max of 0 draws no arc; 25 of 100 gives 90
        // degrees.
        float sweep = mMax == 0 ? 0 : 360f * Math.min(mProgress, mMax) / mMax;
        // In drawArc 0 degrees points right, so -90 starts the arc at the top.
        canvas.drawArc(mOval, -90, sweep, false, mPaint);
    }
}
