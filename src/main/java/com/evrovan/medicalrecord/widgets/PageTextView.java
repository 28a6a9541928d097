/*
 * Splits a text string into pages of lines that fit this view's size and padding, doing the work
 * off the UI thread. Pagination starts at the first layout if content is already set, or from
 * setContent after that; both hand breakLine to one background thread shared by every instance.
 * breakLine starts at mStart and fills ReaderPage objects until the text ends or, in single-page
 * mode, the first full page ends. It then stores the stop position in mEnd and posts this view on
 * EventBus, after which getPages, getEnd and getContent reflect the result.
 */
package com.evrovan.medicalrecord.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.TextView;

import com.evrovan.medicalrecord.model.ReaderPage;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class PageTextView extends TextView {

    /**
     * Static single thread: pagination for all instances runs one job at a time, in submission
     * order.
     */
    private static ExecutorService executorService = Executors.newSingleThreadExecutor();
    /**
     * volatile because these are written on the UI thread and read by breakLine on the executor
     * thread, and mEnd is written the other way round.
     */
    private volatile boolean mInited;
    private volatile String mContent = "";
    private volatile int mStart;
    private volatile int mEnd;
    private volatile int mSectionStart; // 所属章节起始位置
    /**
     * Replaced by a fresh list at the start of each breakLine run and filled there; the EventBus
     * post marks when it is complete.
     */
    private ArrayList<ReaderPage> mPages;
    private boolean mSinglePage;

    public PageTextView(Context context) {
        super(context);
    }

    public PageTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PageTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Only the first layout starts pagination; later layouts, including size changes, do not
        // run it again.
        if (!mInited) {
            mInited = true;
            if (mContent.length() != 0) {
                executorService.execute(new Runnable() {
                    @Override
                    public void run() {
                        breakLine();
                    }
                });
            }
        }
    }

    /**
     * Replaces TextView drawing with nothing, so the view paints no text of its own.
     */
    protected void onDraw(Canvas canvas) {

    }

    private void breakLine() {
        mPages = new ArrayList<>();
        int leftPadding = getCompoundPaddingLeft();
        int topPadding = getCompoundPaddingTop();
        int rightPadding = getCompoundPaddingRight();
        int bottomPadding = getCompoundPaddingBottom();
        int lineHeight = getLineHeight();
        int totalWidth = getWidth();
        int totalHeight = getHeight();
        Paint paint = getPaint();
        float textSize = paint.getTextSize();
        // curH tracks the baseline of the current line: the first line sits at top padding plus
        // text size, and each further line one lineHeight lower.
        float curH = topPadding + textSize;
        int start = mStart;
        int offset = start;
        int textWidth = totalWidth - leftPadding - rightPadding;

        ArrayList<String> lines = new ArrayList<>();
        // A paragraph wider than textWidth is consumed over several passes, because start advances
        // by len and the same newline is found again. Once start reaches that newline, tempEnd ==
        // start skips it, which also drops blank lines.
        while (start < mContent.length()) {
            int tempEnd = mContent.indexOf('\n', start);
            if (tempEnd == -1) {
                tempEnd = mContent.length();
            } else if (tempEnd == start) { // 段落中有空行
                start++;
                continue;
            }

            // offset is the content index of the page's first line, captured at the first line of
            // each new page.
            if (lines.size() == 0) {
                offset = start;
            }

            String line = mContent.substring(start, tempEnd);
            int len = breakText(line, textWidth, null, paint);
            // Stops when nothing fits, for example in a zero-width view, and mEnd keeps the
            // position reached so far.
            if (len <= 0) {
                break;
            }
            lines.add(line.substring(0, len));
            start = start + len;
            curH = curH + lineHeight;
            // A page closes on the line that pushes curH past the bottom padding, and that line
            // stays on the page being closed.
            if (curH > totalHeight - bottomPadding) {
                ReaderPage page = new ReaderPage(lines);
                page.setSectionOffset(offset);
                page.setSetctionStart(mSectionStart);
                mPages.add(page);

                curH = topPadding + textSize;
                lines = new ArrayList<>();

                // Single-page mode stops after one full page, so mEnd marks where the next page
                // would begin.
                if (mSinglePage) {
                    break;
                }
            }
        }

        // Leftover lines form a shorter final page.
        if (lines.size() > 0) {
            ReaderPage page = new ReaderPage(lines);
            page.setSectionOffset(offset);
            page.setSetctionStart(mSectionStart);
            mPages.add(page);
        }

        mEnd = start;
        EventBus.getDefault().post(this);
    }

    /**
     * Cuts the string to 1.35·width/textSize characters before measuring, so Paint.breakText
     * measures at most that many. Example: width 600 and textSize 30 give 27, so a 200-character
     * paragraph is measured on its first 27 characters. Returns 0 for empty text or a null paint.
     */
    private int breakText(String text, float width, float[] mMeasuredWidth, Paint paint) {
        int numChars = 0;
        if (!TextUtils.isEmpty(text) && paint != null) {
            // 可容纳文字的最大数量
            float maxCount = 1.35f * width / paint.getTextSize();

            if (text.length() > maxCount) {
                text = text.substring(0, (int) maxCount);
            }
            numChars = paint.breakText(text, true, width, mMeasuredWidth);
        }
        return numChars;
    }

    public void setSinglePage(boolean singlePage) {
        mSinglePage = singlePage;
    }

    public ArrayList<ReaderPage> getPages() {
        return mPages;
    }

    /**
     * Whenever mEnd is not past mStart, as before any pagination, the whole content is returned;
     * otherwise only the paginated slice from mStart to mEnd.
     */
    public String getContent() {
        return mEnd <= mStart ? mContent : mContent.substring(mStart, mEnd);
    }

    /**
     * null is ignored. Before the first layout the text is only stored, and onLayout paginates it
     * later.
     */
    public void setContent(String content) {
        if (content != null) {
            mContent = content;
            if (mInited) {
                executorService.execute(new Runnable() {
                    @Override
                    public void run() {
                        breakLine();
                    }
                });
            }
        }
    }

    public void setStart(int start) {
        mStart = start;
    }

    public int getEnd() {
        return mEnd;
    }

    public int getSectionStart() {
        return mSectionStart;
    }

    public void setSectionStart(int sectionStart) {
        mSectionStart = sectionStart;
    }
}
