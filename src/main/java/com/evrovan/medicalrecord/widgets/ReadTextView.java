/*
 * Shows one page of reader text and turns touches on it into reader actions. A GestureDetector
 * sees every touch. A long press widens the touched offset to its sentence and calls
 * actionModeCallback, which marks the range and opens a popup menu. A tap runs the ClickableSpan
 * under it; failing that, it closes the menu and replays the tap on the enclosing ViewPager. A
 * menu choice ends in onMenuItem, which posts an EventBus event with the marked text and either
 * page offsets or book positions from bookPosition. The marked range stays in mFrom, mTo and
 * mNoteId from actionModeCallback until the menu click.
 */
package com.evrovan.medicalrecord.widgets;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.text.Layout;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.BackgroundColorSpan;
import android.text.style.ClickableSpan;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.evrovan.medicalrecord.config.AppConfig;
import com.evrovan.medicalrecord.dao.NoteDetailDao;
import com.evrovan.medicalrecord.message.ClipBoardEvent;
import com.evrovan.medicalrecord.message.NoteBookDataDeleteEvent;
import com.evrovan.medicalrecord.message.NoteBookDataEvent;
import com.evrovan.medicalrecord.message.NoteShareEvent;
import com.evrovan.medicalrecord.message.PrepareTapEvent;
import com.evrovan.medicalrecord.message.ReadTextShareEvent;
import com.evrovan.medicalrecord.message.ReaderPageFixEvent;
import com.evrovan.medicalrecord.message.ReaderTextDataEvent;
import com.evrovan.medicalrecord.model.NoteDetailItem;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;

/**
 * The text of one reader page. It knows where the page lies in the book (section start plus offset in
 * the section), so page positions become book positions. A long press marks the sentence under the
 * finger and offers 笔记 / 纠错 / 复制 / 分享; a tap on an underlined note offers 写笔记 / 复制 / 分享 /
 * 删除. Any other tap closes the menu, is handed on to the pager the page sits in (the reader reads
 * taps there) and is followed by a PrepareTapEvent.
 */
public class ReadTextView extends TextView {

    /**
     * Characters that end a sentence when a long press picks out a passage; a line break is not
     * one of them, so a sentence may run over several lines.
     */
    private static final String SENTENCE_END = "。！？；";

    /**
     * The page's place in the book is mSectionStart + mSectionOffset; bookPosition adds a page
     * offset to it.
     */
    private int mSectionStart;
    private int mSectionOffset;
    private ArrayList<String> mLineList;
    private GestureDetector mDetector;
    /**
     * True only while forwardTap replays a tap to the pager, so that onTouchEvent lets those
     * events pass through this view.
     */
    private boolean mForwarding;
    private PopupWindow mMenu;
    /**
     * The background span of the current mark; dismissMenu takes it out of the text again.
     */
    private BackgroundColorSpan mMark;
    /**
     * The marked range [mFrom, mTo) in page-text offsets, already clamped to the text; mNoteId is
     * null for a fresh passage.
     */
    private int mFrom;
    private int mTo;
    private String mNoteId;

    public ReadTextView(Context context) {
        super(context);
        init(context);
    }

    public ReadTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public ReadTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        mDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                // While the menu is open a tap never runs a note span, so it falls to the else
                // branch and only closes the menu.
                ClickableSpan span = isMenuShowing() ? null : spanAt(getOffsetForPosition(e.getX(), e.getY()));
                if (span != null) {
                    span.onClick(ReadTextView.this);
                } else {
                    // prepare is true only when no menu was open, so the PrepareTapEvent carries
                    // whether this tap closed a menu (false) or was a plain tap (true).
                    boolean prepare = !dismissMenu();
                    forwardTap(e);
                    EventBus.getDefault().post(new PrepareTapEvent(prepare));
                }
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                String text = getText().toString();
                int offset = getOffsetForPosition(e.getX(), e.getY());
                // An empty page, or an offset at the very end of the text, leaves nothing to mark.
                if (offset < 0 || offset >= text.length()) {
                    return;
                }
                int from = offset;
                // Walks back to just after the previous sentence end and forward to the next one,
                // and to + 1 takes in the end mark. For "甲。乙丙。" with the press on 丙 (offset 3),
                // from stops at 2 and to at 4, so [2, 5) marks "乙丙。". With no end mark, to reaches
                // the length and Math.min keeps it there.
                while (from > 0 && SENTENCE_END.indexOf(text.charAt(from - 1)) < 0) {
                    from--;
                }
                int to = offset;
                while (to < text.length() && SENTENCE_END.indexOf(text.charAt(to)) < 0) {
                    to++;
                }
                actionModeCallback(from, Math.min(to + 1, text.length()), null);
            }
        });
    }

    public int getSectionStart() {
        return mSectionStart;
    }

    public void setSectionStart(int sectionStart) {
        mSectionStart = sectionStart;
    }

    public int getSectionOffset() {
        return mSectionOffset;
    }

    public void setSectionOffset(int sectionOffset) {
        mSectionOffset = sectionOffset;
    }

    public ArrayList<String> getLineList() {
        return mLineList;
    }

    /**
     * The number of lines on the page (each line break adds one character to the page text).
     */
    public int getLines() {
        return mLineList == null ? 0 : mLineList.size();
    }

    /**
     * Shows the lines, then asks the reader (ReaderTextDataEvent type 1) to underline their notes.
     */
    public void setLineList(ArrayList<String> lineList) {
        // Closes the old menu before the text is replaced, so no mark or popup outlives its page.
        dismissMenu();
        mLineList = lineList;
        // Lines are joined with "\n", so lines of 3 and 4 characters give 8 characters of text;
        // marking and bookPosition both use these offsets.
        String content = lineList == null ? "" : TextUtils.join("\n", lineList);
        setText(content);
        EventBus.getDefault().post(new ReaderTextDataEvent(1, this, content, null, 0, 0));
    }

    /**
     * Marks [from, to) of the page text and opens its menu: the note menu when noteId is given, else
     * the menu of a fresh passage.
     */
    public void actionModeCallback(int from, int to, String noteId) {
        dismissMenu();
        int length = getText().length();
        // Clamps from into [0, length] and to into [from, length]. On a 10-character page, (-3,
        // 15) becomes [0, 10) and (7, 4) becomes an empty range at 7.
        mFrom = Math.max(0, Math.min(from, length));
        mTo = Math.max(mFrom, Math.min(to, length));
        mNoteId = noteId;
        // An empty range sets the fields but shows no mark and no menu; any earlier menu is
        // already closed.
        if (mTo == mFrom) {
            return;
        }
        // Copies the text into a SpannableString so the mark joins the spans already on the page,
        // such as any ClickableSpan.
        SpannableString text = new SpannableString(getText());
        mMark = new BackgroundColorSpan(0x5533B5E5);
        text.setSpan(mMark, mFrom, mTo, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        setText(text);
        // The labels are also the keys onMenuItem compares against, so a label change has to be
        // made in both places.
        showMenu(noteId == null ? new String[]{"笔记", "纠错", "复制", "分享"}
                : new String[]{"写笔记", "复制", "分享", "删除"});
        EventBus.getDefault().post(new ReaderPageFixEvent());
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // During forwardTap the replayed events reach this view again through the pager; returning
        // false keeps them out of the detector and leaves them to the pager.
        if (mForwarding) {
            return false;
        }
        mDetector.onTouchEvent(event);
        // Returns true for every other event so this view keeps getting the rest of each gesture.
        return true;
    }

    @Override
    protected void onDetachedFromWindow() {
        // Closes the popup so it does not stay on screen for a page that is no longer attached.
        dismissMenu();
        super.onDetachedFromWindow();
    }

    private boolean isMenuShowing() {
        return mMenu != null && mMenu.isShowing();
    }

    /**
     * Closes the menu and removes the mark; true if a menu was open.
     */
    private boolean dismissMenu() {
        if (!isMenuShowing()) {
            return false;
        }
        mMenu.dismiss();
        // getSpanStart is -1 once the mark is no longer in the text, for example after the text
        // was replaced; then there is nothing to remove.
        if (getText() instanceof Spanned && ((Spanned) getText()).getSpanStart(mMark) >= 0) {
            SpannableString text = new SpannableString(getText());
            text.removeSpan(mMark);
            setText(text);
        }
        return true;
    }

    private ClickableSpan spanAt(int offset) {
        if (getText() instanceof Spanned && offset >= 0) {
            Spanned text = (Spanned) getText();
            // getSpans(offset, offset) also returns spans that merely touch the offset. The check
            // keeps only spans that cover it, so a span over [5, 9) is found for offsets 5 to 8
            // but not for 9.
            for (ClickableSpan span : text.getSpans(offset, offset, ClickableSpan.class)) {
                if (text.getSpanStart(span) <= offset && offset < text.getSpanEnd(span)) {
                    return span;
                }
            }
        }
        return null;
    }

    /**
     * Replays a tap on the pager holding this page, with this view standing aside, so the pager's own
     * touch handling sees it.
     */
    private void forwardTap(MotionEvent e) {
        ViewParent parent = getParent();
        // Climbs the parents to the nearest ViewPager; with none, the tap is dropped here, though
        // the caller still posts its PrepareTapEvent.
        while (parent != null && !(parent instanceof ViewPager)) {
            parent = parent.getParent();
        }
        if (parent == null) {
            return;
        }
        View pager = (View) parent;
        int[] mine = new int[2];
        int[] his = new int[2];
        getLocationOnScreen(mine);
        pager.getLocationOnScreen(his);
        // Converts the point from this view's coordinates to the pager's: x 10 in a view at screen
        // x 100, inside a pager at screen x 20, becomes 90.
        float x = e.getX() + mine[0] - his[0];
        float y = e.getY() + mine[1] - his[1];
        long now = SystemClock.uptimeMillis();
        // A down and an up at the same time and place make a fresh tap for the pager.
        MotionEvent down = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0);
        MotionEvent up = MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0);
        mForwarding = true;
        try {
            pager.dispatchTouchEvent(down);
            pager.dispatchTouchEvent(up);
        } finally {
            // Cleared in finally, so a throwing dispatch cannot leave this view ignoring touches;
            // both events are recycled after use.
            mForwarding = false;
            down.recycle();
            up.recycle();
        }
    }

    private int bookPosition(int pageIndex) {
        // Page offsets count the line breaks in the page text, so the result counts them too.
        return mSectionStart + mSectionOffset + pageIndex;
    }

    private void showMenu(String[] items) {
        LinearLayout bar = new LinearLayout(getContext());
        bar.setBackgroundColor(0xEE333333);
        // 12 dp in pixels, used as button padding and to lift the menu above the mark.
        int pad = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, getResources().getDisplayMetrics());
        for (final String item : items) {
            TextView button = new TextView(getContext());
            button.setText(item);
            button.setTextColor(Color.WHITE);
            button.setTextSize(15);
            button.setPadding(pad, pad, pad, pad);
            button.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    onMenuItem(item);
                }
            });
            bar.addView(button);
        }
        mMenu = new PopupWindow(bar, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        mMenu.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        int[] location = new int[2];
        getLocationOnScreen(location);
        Layout layout = getLayout();
        // Puts the popup's top four paddings above the top of the line holding mFrom. With pad 24
        // px, a view at screen y 300, top padding 10 and line top 40, y = 300 + 10 - 96 + 40 =
        // 254. Math.max keeps it from going above the screen.
        int y = location[1] + getTotalPaddingTop() - pad * 4;
        if (layout != null) {
            y += layout.getLineTop(layout.getLineForOffset(mFrom));
        }
        mMenu.showAtLocation(this, Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, Math.max(0, y));
    }

    private void onMenuItem(String item) {
        String page = getText().toString();
        // The marked text without its line breaks; for a note, the article stored in NoteDetailDao
        // takes its place when it is not empty.
        String article = page.substring(mFrom, mTo).replace("\n", "");
        NoteDetailItem note = mNoteId == null ? null : new NoteDetailDao().queryById(mNoteId, AppConfig.UID);
        if (note != null && !TextUtils.isEmpty(note.getArticle())) {
            article = note.getArticle();
        }
        int from = mFrom;
        int to = mTo;
        String noteId = mNoteId;
        dismissMenu();
        EventBus bus = EventBus.getDefault();
        if ("笔记".equals(item)) {
            // 笔记 sends the page text and page offsets (type 2); 纠错 and 写笔记 send book positions
            // from bookPosition (types 3 and 1), and 写笔记 also sends the note id.
            bus.post(new ReaderTextDataEvent(2, this, page, article, from, to));
        } else if ("纠错".equals(item)) {
            bus.post(new NoteBookDataEvent(3, bookPosition(from), bookPosition(to), article, null));
        } else if ("写笔记".equals(item)) {
            bus.post(new NoteBookDataEvent(1, bookPosition(from), bookPosition(to), article, noteId));
        } else if ("复制".equals(item)) {
            bus.post(new ClipBoardEvent(article));
        } else if ("分享".equals(item)) {
            if (noteId == null) {
                bus.post(new ReadTextShareEvent(article));
            } else {
                // A note share carries the note's content, or an empty string when the note was
                // not found.
                bus.post(new NoteShareEvent(note == null ? "" : note.getContent(), article));
            }
        } else if ("删除".equals(item)) {
            // Delete passes on the note id, the page text and this view.
            bus.post(new NoteBookDataDeleteEvent(noteId, page, this));
        }
    }
}
