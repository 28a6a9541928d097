/*
 * Draws a row of rounded vertical bars that grow and shrink symmetrically about the view's
 * horizontal centre line. The first onDraw measures the view, creates the Column objects and
 * schedules one repeating task per column on a shared pool; later draws only repaint the columns.
 * Each task moves its column's height by STEP up to a random peak and back down to zero, then
 * requests a redraw. start and stop switch the columns' running state, so they only take effect
 * after the first draw has created the columns. recycle stops the columns and shuts the pool down
 * for good.
 */
package com.evrovan.medicalrecord.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.evrovan.medicalrecord.R;
import com.evrovan.medicinelib.util.DeviceUtil;

import java.util.ArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class AudioWaveView extends View {

    /**
     * Height change per tick; with a 61 ms period, a column moves about 16 steps per second.
     */
    private static final float STEP = DeviceUtil.dip2px(3); // 移动步长
    private static final int FREQUENCY = 61; // 刷新频率

    /**
     * Shared by all column tasks; two threads serve however many columns there are.
     */
    private ScheduledExecutorService mAudioPool = Executors.newScheduledThreadPool(2);

    private float width;
    private float height;
    private int columnNum;
    private boolean firstDraw = true;
    private ArrayList<Column> columns = new ArrayList<>();
    private int color;
    private float columnWidth;
    private float columnInterval;

    public AudioWaveView(Context context) {
        super(context);
    }

    /**
     * Attributes default to colour 0, a bar width of 3 dp and a gap of 8 dp. The context-only
     * constructor leaves all three at zero.
     */
    public AudioWaveView(final Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.AudioWaveView);
        color = typedArray.getColor(R.styleable.AudioWaveView_waveColor, 0);
        columnWidth = typedArray.getDimension(R.styleable.AudioWaveView_waveColumnWidth, DeviceUtil.dip2px(3));
        columnInterval = typedArray.getDimension(R.styleable.AudioWaveView_waveInterval, DeviceUtil.dip2px(8));
        typedArray.recycle();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Paint paint = new Paint();
        paint.setColor(color); // 类似JFrame中的setColor()一个性质，设置paint颜色，否则默认黑色
        paint.setStyle(Paint.Style.FILL);

        // Geometry is fixed from the size at the first draw; a later size change does not rebuild
        // the columns.
        if (firstDraw) {
            firstDraw = false;
            width = getWidth();
            height = getHeight();
            // Fitting n bars and n−1 gaps into the width means n·w + (n−1)·g ≤ W, so n =
            // (W+g)/(w+g). Example with w=9, g=24, W=300: 324/33 gives 9 columns, occupying 81+192
            // = 273, so offsetLeft = 13.5 centres the row.
            columnNum = (int) ((width + columnInterval) / (columnInterval + columnWidth));
            float occupyWidth = columnNum * columnWidth + (columnNum - 1) * columnInterval;
            float offsetLeft = (width - occupyWidth) / 2;
            // Top edge of a columnWidth-sized square centred vertically; at zero height the two
            // semicircles drawn from it form a round dot.
            float offsetTop = (height - columnWidth) / 2;

            for (int i = 0; i < columnNum; i++) {
                final Column column = new Column(this, offsetLeft, offsetTop);
                columns.add(column);
                column.draw(canvas, paint);
                offsetLeft = offsetLeft + columnInterval + columnWidth;

                // Each column gets its own fixed-rate task starting with no delay, so columnNum
                // tasks share the two pool threads.
                mAudioPool.scheduleAtFixedRate(new Runnable() {

                    @Override
                    public void run() {
                        // Locks the same monitor as Column.start and stop, so a stop cannot
                        // interleave with a half-finished step. refreshRange is unsynchronized,
                        // but in this file it is only reached here, with the lock held.
                        synchronized (column) {
                        if (column.isStart) {
                            if (column.direction == 0) {
                                column.columnHeight += STEP;
                                if (column.columnHeight >= column.range) {
                                    column.columnHeight = column.range;
                                    column.direction = 1; // 到达顶层后开始下降
                                }
                            } else {
                                column.columnHeight -= STEP;
                                if (column.columnHeight <= 0) {
                                    column.columnHeight = 0;
                                    column.direction = 0; // 到达底部后开始上升.同时生成一个新的随机生成高度
                                    column.refreshRange();
                                }
                            }
                            // postInvalidate may be called from a pool thread. It is reached only
                            // while the column is running, so stopped columns request no redraws.
                            postInvalidate(); // 重新调用onDraw（）方法
                        }
                        }
                    }
                }, 0, FREQUENCY, TimeUnit.MILLISECONDS);
            }
        } else {
            for (Column column : columns) {
                column.draw(canvas, paint);
            }
        }
    }

    public void stop() {
        if (columns != null && columns.size() > 0) {
            for (Column column : columns) {
                column.stop();
            }
            // One redraw shows the reset heights, because the tasks no longer post invalidations
            // for stopped columns.
            invalidate();
        }
    }

    /**
     * No redraw is requested here; each running column's task posts one on its next tick.
     */
    public void start() {
        if (columns != null && columns.size() > 0) {
            for (Column column : columns) {
                column.start();
            }
        }
    }

    /**
     * Animation state for one bar. The pool task and start/stop write it under the Column's
     * monitor, while draw reads it on the UI thread.
     */
    private static class Column {
        private float offsetLeft = 0;
        private float offsetTop = 0;
        private float columnHeight = 0;    //柱子高度
        private AudioWaveView audioWaveView;
        private boolean isStart;    //是否滚动条在滚动
        /**
         * Peak height for the current rise, picked again each time the column falls back to zero.
         */
        private float range;
        private int direction;     //0向上，1向下

        public Column(AudioWaveView audioWaveView, float offsetLeft, float offsetTop) {
            this.audioWaveView = audioWaveView;
            this.offsetLeft = offsetLeft;
            this.offsetTop = offsetTop;
            isStart = false;
            range = 0;
            columnHeight = 0;
            direction = 0;
        }

        public synchronized void stop() {
            isStart = false;
            range = 0;
            columnHeight = 0;
            direction = 0;
        }

        /**
         * Picks a random value in [0, height/2 − 13 dp) and raises anything under 10 dp by 10 dp.
         * Example at height 200 px and density 1: the base range is [0, 87), and a pick of 4
         * becomes 14.
         */
        private float generateRange() {
            float range = (float) Math.random() * (audioWaveView.height / 2 - DeviceUtil.dip2px(13));
            if (range < DeviceUtil.dip2px(10)) {
                range += DeviceUtil.dip2px(10);
            }
            return range;
        }

        public synchronized void start() {
            isStart = true;
            direction = 0;
            range = generateRange();
        }

        public void refreshRange() {
            direction = 0;
            range = generateRange();
        }

        /**
         * Draws the bar as a pill: a semicircle and a rectangle above the centre line, and a
         * rectangle and a semicircle below it, each pushed outward by columnHeight so the bar
         * stays symmetric.
         */
        public void draw(Canvas canvas, Paint paint) {
            if (canvas == null || paint == null) {
                return;
            }
            // 上面的半圆，向上移动columnHeight
            RectF rectFTopCircle = new RectF(offsetLeft, offsetTop - columnHeight, offsetLeft + audioWaveView.columnWidth,
                    offsetTop + audioWaveView.columnWidth - columnHeight);
            canvas.drawArc(rectFTopCircle, 180, 180, true, paint);

            // 上面的矩形，向上移动columnHeight
            RectF rectTop = new RectF(offsetLeft, audioWaveView.height / 2 - columnHeight - 0.75f, offsetLeft
                    + audioWaveView.columnWidth + 0.5f, audioWaveView.height / 2);
            canvas.drawRect(rectTop, paint);

            // 下面的矩形，向下移动columnHeight
            RectF rectBottom = new RectF(offsetLeft, audioWaveView.height / 2, offsetLeft
                    + audioWaveView.columnWidth + 0.5f,
                    audioWaveView.height / 2 + columnHeight + 1);
            canvas.drawRect(rectBottom, paint);
            // 下面的半圆向下移动columnHeight
            RectF rectFBottomCircle = new RectF(offsetLeft, offsetTop + columnHeight, offsetLeft
                    + audioWaveView.columnWidth,
                    offsetTop + columnHeight + audioWaveView.columnWidth);
            canvas.drawArc(rectFBottomCircle, 0, 180, true, paint);
        }
    }

    /**
     * After shutdown the pool drops the periodic tasks and firstDraw is already false, so this
     * instance never animates again.
     */
    public void recycle(){
        stop();
        if (mAudioPool != null) {
            mAudioPool.shutdown();
        }
    }
}
