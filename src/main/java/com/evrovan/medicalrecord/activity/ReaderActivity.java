/*
 * Drives a paged book reader. It gets the book's directory from a downloaded file or a network
 * request, picks a leaf section, and takes that section's text either from a downloaded whole-book
 * string or from a range request. A PageTextView splits the text into ReaderPage objects, which
 * come back through EventBus. Pages are shown in a ViewPager of three recycled views whose
 * contents shift after each swipe, so the current page sits in the middle, and reaching a section
 * edge loads the neighbouring section. Menus, text size, sharing, shelving and underlined notes
 * all work on the same current-section state.
 */
package com.evrovan.medicalrecord.activity;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.text.ClipboardManager;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.evrovan.medicalrecord.R;
import com.evrovan.medicalrecord.adapter.ViewPagerAdapter;
import com.evrovan.medicalrecord.application.MedicalRecordApplication;
import com.evrovan.medicalrecord.bookdownload.BookDirDownloadEntry;
import com.evrovan.medicalrecord.bookdownload.BookDirDownloadEvent;
import com.evrovan.medicalrecord.bookdownload.BookDownloadDao;
import com.evrovan.medicalrecord.bookdownload.BookDownloadEvent;
import com.evrovan.medicalrecord.callback.MedicalRecordResponseCallback;
import com.evrovan.medicalrecord.callback.ShareCallback;
import com.evrovan.medicalrecord.config.AppConfig;
import com.evrovan.medicalrecord.dao.NoteCarrierDao;
import com.evrovan.medicalrecord.dao.NoteDetailDao;
import com.evrovan.medicalrecord.dialog.ShareDialog;
import com.evrovan.medicalrecord.login.LoginActivity;
import com.evrovan.medicalrecord.manager.SyncDataManager;
import com.evrovan.medicalrecord.message.BookChangedEvent;
import com.evrovan.medicalrecord.message.ClipBoardEvent;
import com.evrovan.medicalrecord.message.NoteBookDataDeleteEvent;
import com.evrovan.medicalrecord.message.NoteBookDataEvent;
import com.evrovan.medicalrecord.message.NoteDataChangedEvent;
import com.evrovan.medicalrecord.message.NoteShareEvent;
import com.evrovan.medicalrecord.message.PrepareTapEvent;
import com.evrovan.medicalrecord.message.ReadTextShareEvent;
import com.evrovan.medicalrecord.message.ReaderPageFixEvent;
import com.evrovan.medicalrecord.message.ReaderTextDataEvent;
import com.evrovan.medicalrecord.model.DirectoryItem;
import com.evrovan.medicalrecord.model.MedicalBook;
import com.evrovan.medicalrecord.model.NoteCarrierItem;
import com.evrovan.medicalrecord.model.NoteDetailItem;
import com.evrovan.medicalrecord.model.ReaderPage;
import com.evrovan.medicalrecord.service.DownloadService;
import com.evrovan.medicalrecord.util.AppUtil;
import com.evrovan.medicalrecord.util.FileUtil;
import com.evrovan.medicalrecord.util.MobClickAgentUtil;
import com.evrovan.medicalrecord.util.UigsUtil;
import com.evrovan.medicalrecord.widgets.PageTextView;
import com.evrovan.medicalrecord.widgets.ReadTextView;
import com.evrovan.medicinelib.async.AsyncNetWorkTask;
import com.evrovan.medicinelib.callback.ResponseCallBack;
import com.evrovan.medicinelib.common.CommonActivity;
import com.evrovan.medicinelib.download.DownloadEntry;
import com.evrovan.medicinelib.util.DefaultGsonUtil;
import com.evrovan.medicinelib.util.IOUtil;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.net.URLEncoder;
import java.util.ArrayList;

/**
 * Acts as its own network callback (the request codes below choose the branch in onSuccess), as
 * the gesture listener for pager touches, as the click listener for every menu view and as the
 * share-dialog callback.
 */
public class ReaderActivity extends CommonActivity implements ResponseCallBack,
                          GestureDetector.OnGestureListener, View.OnClickListener, ShareCallback {
  /**
   * Intent extra keys. CUR_SECTION, CUR_PAGE and CUR_PERCENT are also appended to the book id to
   * form per-book preference keys, while TEXT_SIZE and FIRST_USE_READER are keys shared by all
   * books in the same preferences.
   */
  public static final String BOOK_ID = "book_id";
  public static final String BOOK_NAME = "book_name";
  public static final String BOOK_AUTHOR = "book_author";
  public static final String BOOK_DYNASTY = "book_dynasty";
  public static final String BOOK_IMG = "book_img";
  public static final String BOOK_SECTION_NUM = "book_section_num";
  public static final String BOOK_DESC = "book_desc";
  public static final String FAV_ID = "fav_id";
  public static final String FROM = "from";
  public static final String CHAPTERSTARTPOS = "chapterStartPos";
  public static final String CHAPTERENDPOS = "chapterEndPos";
  public static final String CUR_SECTION = "cur_section";
  public static final String CUR_PAGE = "cur_page";
  public static final String CUR_PERCENT = "cur_percent";
  public static final String TEXT_SIZE = "text_size";
  public static final String FIRST_USE_READER = "first_use_reader";
  public static final String DIRECTORY_ITEM = "directory_item";
  public static final String TAG = "ReaderActivity";
  public static final String TAGNAME = "阅读详情页";
  public static final int FROMNORMAL = 0;
  public static final int FROMNOTEDETAIL = 1;

  /**
   * Means no start position was given, for mStartPos, mStart and mEnd; getCurPage puts mStartPos
   * back to this once it has used it.
   */
  private static final int DEFAULTPOS = -1;
  /**
   * Directions used by turnPage, getPage, getSection and the fling logic, with STATIC meaning no
   * swipe is pending. getSection treats any value other than FORWARD as backward.
   */
  private static final int STATIC = 0;
  private static final int FORWARD = 1;
  private static final int BACKWARD = -1;
  /**
   * Request codes handed to AsyncNetWorkTask and returned to onSuccess and onFailure: directory,
   * text of the displayed section, prefetched neighbour text, add to shelf, and the note share
   * image.
   */
  private static final int CODE_DIR = 0;
  private static final int CODE_CONTENT = 1;
  private static final int CODE_LOAD = 2;
  private static final int CODE_FAV = 3;
  private static final int CODE_SHARE = 4;

  /**
   * Text size bounds passed to TextView.setTextSize. A stored size of 0 means the user never chose
   * one, so views keep their layout size and the size buttons start from NORMAL_TEXT_SIZE.
   */
  private static final int MAX_TEXT_SIZE = 25;
  private static final int NORMAL_TEXT_SIZE = 20;
  private static final int MIN_TEXT_SIZE = 15;

  /**
   * Minimum horizontal step, in pixels, before a drag past an unloaded section edge counts as a
   * request to load the neighbouring section.
   */
  private static final int MIN_FLING_DISTANCE = 20;

  private String mBookName;
  private String mBookId;
  private String mBookAuthor;
  private String mBookDynasty;
  private String mBookImg;
  private String mBookSectionNum;
  private String mBookDesc;
  private String mFavId;
  /**
   * Whole decoded book text, set once the book download is read. While it is set, sections are cut
   * out of it by character range instead of being requested.
   */
  private String mContentString;

  private ArrayList<View> mViewList;

  private ViewPagerAdapter mAdapter;

  private ViewPager mContent;

  private GestureDetector mGestureDetector;
  private boolean mInited;
  private TextView mPrompt;
  /**
   * Section to open on the next loadSection call; it takes priority over mStartPos and the saved
   * section. It is set from the intent, by gotoSection and by setTextSize.
   */
  private DirectoryItem mItem;
  /**
   * Window of leaf sections around the reader. mPreviousItem and mNextItem are null at the ends of
   * the book, and their page lists stay empty until they are paginated.
   */
  private DirectoryItem mCurrentItem;
  private DirectoryItem mPreviousItem;
  private DirectoryItem mNextItem;
  /**
   * mCurSection indexes both mBook.getDirectory() and mItems, and mCurPage indexes
   * mCurrentItem.getPages().
   */
  private int mCurSection;
  private int mCurPage;

  private AsyncNetWorkTask mTask;
  private MedicalBook mBook;


  private int mTextSize;

  private View mCover;
  private View mBack;
  private View mAdd;
  private View mShare;
  private ShareDialog mShareDialog;
  private View mDirectoryBtn;
  private ArrayAdapter<DirectoryItem> mItems;
  /**
   * Section being paginated or fetched for display; the DirectoryItem event handler clears it.
   * mPreloadItems holds sections with a CODE_LOAD request in flight, so loadSection does not
   * request them a second time.
   */
  private DirectoryItem mLoadingItem;
  private ArrayList<DirectoryItem> mPreloadItems;

  private ListView mItemList;
  private TextView mProgress;
  private View mPreSection;
  private View mNextSection;
  private SeekBar mSeekBar;
  private View mNormalSize;
  private View mBigSize;
  private View mSmallSize;
  private View mWordSizeBtn;
  private View mTop;
  private View mBottom;
  private View mSectionContainer;
  private View mWordSizeContainer;
  private LinearLayout mDirectoryContainer;
  private Animation mTopIn;
  private Animation mTopOut;
  private Animation mBottomIn;
  private Animation mBottomOut;
  private Animation mLeftIn;
  private Animation mLeftOut;
  /**
   * ViewPager slot (0, 1 or 2) that shows the current page. After each settled swipe, turnPage
   * moves it back to 1 when a page exists on the far side.
   */
  private int mCurPosition;
  /**
   * Absolute character position in the book to open at, taken from the intent and consumed by
   * getCurPage.
   */
  private int mStartPos;
  /**
   * Set by onScroll or by a side tap when the user pushes past the last loaded page; onFling then
   * loads the section in mDirection.
   */
  private boolean mLoadFlag;
  private int mDirection;
  private View mGuide;
  /**
   * Bounds of the central tap zone, computed in initGuide from the display size.
   */
  private int mTouchLeft;
  private int mTouchRight;
  private int mTouchTop;
  private int mTouchBottom;
  private int mStart;
  private int mEnd;
  private SharedPreferences mPreferences;
  private BookDownloadDao dao;
  private int from;

  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_reader);
    EventBus.getDefault().register(this);
    Intent intent = getIntent();
    from = intent.getIntExtra(FROM, FROMNORMAL);
    mBookId = intent.getStringExtra(BOOK_ID);
    mBookName = intent.getStringExtra(BOOK_NAME);
    mBookImg = intent.getStringExtra(BOOK_IMG);
    mBookAuthor = intent.getStringExtra(BOOK_AUTHOR);
    mStart = intent.getIntExtra(CHAPTERSTARTPOS, DEFAULTPOS);
    mEnd = intent.getIntExtra(CHAPTERENDPOS, DEFAULTPOS);
    if (mBookAuthor == null) {
      mBookAuthor = "";
    }
    mBookDynasty = intent.getStringExtra(BOOK_DYNASTY);
    if (mBookDynasty == null) {
      mBookDynasty = "";
    }
    mBookSectionNum = intent.getStringExtra(BOOK_SECTION_NUM);
    mFavId = intent.getStringExtra(FAV_ID);
    mBookDesc = intent.getStringExtra(BOOK_DESC);
    mItem = (DirectoryItem) intent.getSerializableExtra(DIRECTORY_ITEM);
    mBook = new MedicalBook(mBookId, mBookName);

    mGestureDetector = new GestureDetector(this, this);
    mTopIn = AnimationUtils.loadAnimation(this, R.anim.top_in);
    mTopOut = AnimationUtils.loadAnimation(this, R.anim.top_out);
    mBottomIn = AnimationUtils.loadAnimation(this, R.anim.bottom_in);
    mBottomOut = AnimationUtils.loadAnimation(this, R.anim.bottom_out);
    mLeftIn = AnimationUtils.loadAnimation(this, R.anim.left_in);
    mLeftOut = AnimationUtils.loadAnimation(this, R.anim.left_out);
    mStartPos =
        intent.getIntExtra(ReaderActivity.CHAPTERSTARTPOS, ReaderActivity.DEFAULTPOS);

    mPreferences = getSharedPreferences(AppConfig.UID, MODE_PRIVATE);
    // The saved page and section are restored only when the intent names neither a directory item
    // nor a start position, so an explicit target always wins.
    if (mItem == null && mStartPos == DEFAULTPOS) {
      mCurPage = mPreferences.getInt(mBookId + CUR_PAGE, 0);
      mCurSection = mPreferences.getInt(mBookId + CUR_SECTION, 0);
    }
    // Stays 0 when the user has never changed the size.
    mTextSize = mPreferences.getInt(TEXT_SIZE, 0);

    dao = new BookDownloadDao();
    init();
    UigsUtil.pbUigsPvLog("book_tag",TAG, TAGNAME,
        "",null);
  }

  @Override protected void onDestroy() {
    super.onDestroy();
    // The dialog always exists here, because onCreate runs init, init runs initTop, and initTop
    // creates it in initShare.
    mShareDialog.dismiss();
    refershSeekBar();
    EventBus.getDefault().unregister(this);
    System.gc();
  }

  private void refershSeekBar() {
    if ( mSeekBar != null)
      mSeekBar.setProgress(0);
  }

  /**
   * Stores the position under keys prefixed with the book id (book 42 gives 42cur_page and so on).
   * onCreate reads them back the next time the same book is opened without an explicit target.
   */
  @Override public void finish() {
    super.finish();
    mPreferences.edit()
            .putInt(mBookId + CUR_SECTION, mCurSection)
            .putInt(mBookId + CUR_PAGE, mCurPage)
            .putInt(mBookId + CUR_PERCENT, getPercent())
            .putInt(TEXT_SIZE, mTextSize)
            .apply();
  }

  /**
   * Builds the menus and starts loading the directory. The loading prompt stays up until
   * initContent runs after the first section has been paginated.
   */
  private void init() {
    mPreloadItems = new ArrayList<>();
    initGuide();
    initTop();
    initBottom();
    loadDirectory();
    mPrompt = (TextView) findViewById(R.id.prompt);
    mPrompt.setText("加载中");
    mPrompt.setVisibility(View.VISIBLE);
    mContent = (ViewPager) findViewById(R.id.content);
    // Bookkeeping is split in two. onPageSelected updates mCurPage, or crosses into a neighbouring
    // section, at once. The view contents are rotated only once scrolling settles, so the visible
    // page does not change during the animation.
    mContent.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
      private int direction;

      @Override
      public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

      }

      @Override public void onPageSelected(int position) {
        // The slot index fell, so the user went back one page. At page 0 the previous section
        // becomes current, and turnSection puts mCurPage on that section's last page.
        if (mCurPosition > position) {
          if (mCurPage > 0) {
            mCurPage--;
          } else {
            turnSection(mPreviousItem);
          }
          direction = BACKWARD;
          mProgress.setText(getProgress());
        } else if (mCurPosition < position) {
          // Moving forward from the last page enters the next section at page 0; for example, a
          // 5-page section at mCurPage 4 swiped forward calls turnSection(mNextItem).
          if (mCurPage < mCurrentItem.getPages().size() - 1) {
            mCurPage++;
          } else {
            turnSection(mNextItem);
          }
          direction = FORWARD;
          mProgress.setText(getProgress());
        }
        mCurPosition = position;
      }

      @Override public void onPageScrollStateChanged(int state) {
        // Only an off-centre slot needs rotating. If turnPage finds no page on the far side, it
        // leaves the pager where it is.
        if (state == ViewPager.SCROLL_STATE_IDLE &&
            mCurPosition != 1) {

          if (direction == BACKWARD) {
            turnPage(BACKWARD);
          } else if (direction == FORWARD) {
            turnPage(FORWARD);
          }
          direction = STATIC;
          UigsUtil.pbUigsClickLog("book_tag",TAG,TAGNAME,"turnPage","翻页","","",null);
        }
      }
    });

    // The gesture detector sees every pager touch. When it returns true (see onScroll), the pager
    // does not receive the event, which stops dragging past an unloaded edge.
    mContent.setOnTouchListener(new View.OnTouchListener() {
      @Override public boolean onTouch(View v, MotionEvent event) {
        return mGestureDetector.onTouchEvent(event);
      }
    });
  }

  private void initShare() {
    mShareDialog = new ShareDialog(this, this);
    mShare = findViewById(R.id.share);
    mShare.setOnClickListener(this);
  }

  private void initGuide() {
    mGuide = findViewById(R.id.reader_guide);
    // The guide shows only on first use. The flag is cleared at once, so the guide will not return
    // even if it is never tapped.
    if (mPreferences.getBoolean(FIRST_USE_READER, true)) {
      mGuide.setVisibility(View.VISIBLE);
      mGuide.setOnClickListener(this);
      mPreferences.edit().putBoolean(FIRST_USE_READER, false).apply();
    }
    WindowManager wm = this.getWindowManager();
    int width = wm.getDefaultDisplay().getWidth();
    int height = wm.getDefaultDisplay().getHeight();
    // The tap zones split the screen into quarters. On a 1080×1920 display the centre zone is x
    // 270–810 and y 480–1440; taps left of 270 go back and taps right of 810 go forward.
    mTouchLeft = Math.round(width * 0.25f);
    mTouchRight = Math.round(width * 0.75f);
    mTouchTop = Math.round(height * 0.25f);
    mTouchBottom = Math.round(height * 0.75f);
  }

  private void initTop() {
    mTop = findViewById(R.id.top);
    mBack = mTop.findViewById(R.id.back);
    mAdd = mTop.findViewById(R.id.add);
    mBack.setOnClickListener(this);
    // A fav id of "0" shows the add-to-shelf button, and loadDirectory uses the same test to
    // choose between a network request and the download files.
    if ("0".equals(mFavId)) {
      mAdd.setOnClickListener(this);
      mAdd.setVisibility(View.VISIBLE);
    }
    initShare();
  }

  private void initBottom() {
    mProgress = (TextView) findViewById(R.id.progress);
    mBottom = findViewById(R.id.bottom_menu);
    mDirectoryBtn = mBottom.findViewById(R.id.directory_btn);
    mWordSizeBtn = mBottom.findViewById(R.id.word_size);
    mPreSection = mBottom.findViewById(R.id.previous_section);
    mNextSection = mBottom.findViewById(R.id.next_section);
    mSeekBar = (SeekBar) mBottom.findViewById(R.id.progress_bar);
    mNormalSize = mBottom.findViewById(R.id.normal_size);
    mBigSize = mBottom.findViewById(R.id.big_size);
    mSmallSize = mBottom.findViewById(R.id.small_size);
    mSectionContainer = mBottom.findViewById(R.id.section_container);
    mWordSizeContainer = mBottom.findViewById(R.id.word_size_container);
    mDirectoryBtn.setOnClickListener(this);
    mWordSizeBtn.setOnClickListener(this);
    mPreSection.setOnClickListener(this);
    mNextSection.setOnClickListener(this);
    mNormalSize.setOnClickListener(this);
    mBigSize.setOnClickListener(this);
    mSmallSize.setOnClickListener(this);

    mSeekBar.refreshDrawableState();
    mSeekBar.setProgress(0);
    mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
      private int progress;
      private boolean fromUser;

      @Override
      public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        this.progress = progress;
        this.fromUser = fromUser;
      }

      @Override public void onStartTrackingTouch(SeekBar seekBar) {

      }

      // Jumps only when the user releases the thumb, so dragging does not load every section
      // passed over.
      @Override public void onStopTrackingTouch(SeekBar seekBar) {
        if (fromUser) {
          // Integer division happens before rounding. With 40 items and a max of 100, progress 50
          // gives 40*50/100 = 20, and progress 100 gives 40, which is clamped to 39.
          int position = Math.round(mItems.getCount() * progress / seekBar.getMax());
          if (position > mItems.getCount() - 1) {
            position = mItems.getCount() - 1;
          }
          // A non-leaf entry is acceptable here, because loadSection moves forward to the next
          // leaf section.
          gotoSection(mItems.getItem(position));
        }
      }
    });
  }

  /**
   * Turns the absolute mStartPos into a page: it subtracts the section start, then keeps the last
   * page whose section offset is not past the result. For example, a section starting at 1000 with
   * mStartPos 1500 and page offsets 0, 300, 600 gives 500 and mCurPage 1. Resetting to DEFAULTPOS
   * makes the jump happen once only.
   */
  private void getCurPage() {
    if (mStartPos != DEFAULTPOS) {
      mStartPos -= mCurrentItem.getStart();
      for (int i = 0; i < mCurrentItem.getPages().size(); i++) {
        ReaderPage page = mCurrentItem.getPages().get(i);
        if (mStartPos < page.getSectionOffset()) {
          break;
        }
        mCurPage = i;
      }
      mStartPos = DEFAULTPOS;
    }
  }

  /**
   * Runs on the first display after launch or after a text size change. It inflates three fresh
   * slot views, so a new size takes effect, then places the current page and its neighbours and
   * reveals the pager.
   */
  private void initContent() {
    mViewList = new ArrayList<>();
    LayoutInflater inflater = LayoutInflater.from(this);
    for (int i = 0; i < 3; i++) {
      View view = inflater.inflate(R.layout.reader_page, mContent, false);
      mViewList.add(view);
      // A size outside 15–25, including the unset value 0, leaves the layout's own size.
      if (mTextSize != 0 && mTextSize >= MIN_TEXT_SIZE && mTextSize <= MAX_TEXT_SIZE) {
        TextView textView = (TextView) view.findViewById(R.id.text);
        textView.setTextSize(mTextSize);
      }
    }
    getCurPage();
    // Clamps a saved or computed page into the section's range; for example, a saved page 12 after
    // re-pagination into 9 pages becomes 8.
    if (mCurPage < 0) {
      mCurPage = 0;
    }
    if (mCurPage > mCurrentItem.getPages().size() - 1) {
      mCurPage = mCurrentItem.getPages().size() - 1;
    }

    mAdapter = new ViewPagerAdapter(mViewList);
    mContent.setAdapter(mAdapter);

    // On page 0 with no preceding leaf section, the current page goes into the left slot and the
    // pager opens at slot 0. Every other case centres the current page in slot 1.
    if (mCurPage == 0 && getSection(BACKWARD) == null) {
      copyPage(mCurrentItem.getPages().get(mCurPage), mViewList.get(0));
      copyPage(getPage(FORWARD), mViewList.get(1));
      ReaderPage nextPage = null;
      if (mCurPage < mCurrentItem.getPages().size() - 1) {
        nextPage = mCurrentItem.getPages().get(mCurPage + 1);
      }
      if (null != mNextItem && mNextItem.getPages().size() > 0) {
        nextPage = mNextItem.getPages().get(0);
      }
      copyPage(nextPage, mViewList.get(2));
      mCurPosition = 0;
      mContent.setCurrentItem(0, false);
    } else {
      copyPage(mCurrentItem.getPages().get(mCurPage), mViewList.get(1));
      copyPage(getPage(BACKWARD), mViewList.get(0));
      copyPage(getPage(FORWARD), mViewList.get(2));
      mCurPosition = 1;
      mContent.setCurrentItem(1, false);
    }

    mInited = true;
    mPrompt.setVisibility(View.GONE);
    mContent.setVisibility(View.VISIBLE);
    mProgress.setText(getProgress());
  }

  private String getProgress() {
    return "阅读进度：" + getPercent() + "%";
  }

  /**
   * Estimates progress as the character position at the end of the current page divided by the end
   * of the last directory entry. Section start 1000, page offset 200, 300 characters on the page
   * and a book end of 10000 give round(1500 / 10000 * 100) = 15. A missing section or an
   * out-of-range page gives 0.
   */
  private int getPercent() {
    int percent = 0;
    if (mCurrentItem != null && mCurrentItem.getPages().size() != 0 && mCurPage < mCurrentItem.getPages().size() && mCurPage >= 0) {
      float start = mCurrentItem.getStart();
      ReaderPage page = mCurrentItem.getPages().get(mCurPage);
      float offset = page.getSectionOffset();
      float end = mItems.getItem(mItems.getCount() - 1).getEnd();
      int length = 0;
      for (int i = 0; i < page.getLineList().size(); i++) {
        length += page.getLineList().get(i).length();
      }
      percent = Math.round((start + offset + length) / end * 100);
    }
    return percent;
  }

  /**
   * Crosses into a neighbouring section only if that section is already paginated. Null means
   * nothing is ready in that direction, and the gesture code treats that as a section edge that
   * needs loading.
   */
  private ReaderPage getPage(int direction) {
    if (direction == FORWARD) {
      if (mCurPage < mCurrentItem.getPages().size() - 1) {
        return mCurrentItem.getPages().get(mCurPage + 1);
      } else if (mNextItem != null && mNextItem.getPages().size() > 0) {
        return mNextItem.getPages().get(0);
      }
    } else if (direction == BACKWARD) {
      if (mCurPage > 0) {
        return mCurrentItem.getPages().get(mCurPage - 1);
      } else if (mPreviousItem != null && mPreviousItem.getPages().size() > 0) {
        return mPreviousItem.getPages().get(mPreviousItem.getPages().size() - 1);
      }
    }
    return null;
  }

  // 三页循环：内容移回中间页后，在空出的一侧补上新页
  private void turnPage(int direction) {
    // Runs after onPageSelected has already moved mCurPage, so getPage(direction) is the page
    // beyond the new current one. The neighbouring slots are copied before the pager snaps to slot
    // 1 without animation, so the same page stays on screen throughout.
    if (mCurPosition != 1) {
      ReaderPage page = getPage(direction);
      // With no page beyond, the pager stays at the edge slot, and the next push past it triggers
      // a section load through onScroll and onFling.
      if (page != null) {
        if (direction == BACKWARD) {
          copyPage(mViewList.get(1), mViewList.get(2));
          copyPage(mViewList.get(0), mViewList.get(1));
          mCurPosition = 1;
          mContent.setCurrentItem(mCurPosition, false);
          copyPage(page, mViewList.get(0));
        } else if (direction == FORWARD) {
          copyPage(mViewList.get(1), mViewList.get(0));
          copyPage(mViewList.get(2), mViewList.get(1));
          mCurPosition = 1;
          mContent.setCurrentItem(mCurPosition, false);
          copyPage(page, mViewList.get(2));
        }
      }
    }
  }

  /**
   * Shifts the previous/current/next window by one section when item is one of the current
   * neighbours; any other item, including the current one, changes nothing. It then starts
   * fetching the text of the new outer neighbour, so that text is ready to paginate when reached.
   */
  private void turnSection(DirectoryItem item) {
    if (mBook != null && mBook.getDirectory() != null && item != null) {
      if (item == mPreviousItem) {
        mNextItem = mCurrentItem;
        mCurrentItem = mPreviousItem;
        mCurSection = mBook.getDirectory().indexOf(mCurrentItem);
        mCurPage = mCurrentItem.getPages().size() - 1;
        mPreviousItem = getSection(BACKWARD);
        mItemList.setItemChecked(mCurSection, true);
        // For example, section 10 of 40 with a max of 100 puts the bar at 1000/40 = 25.
        mSeekBar.setProgress(Math.round(mCurSection * mSeekBar.getMax() / mItems.getCount()));
        loadContent(mPreviousItem);
      } else if (item == mNextItem) {
        mPreviousItem = mCurrentItem;
        mCurrentItem = mNextItem;
        mCurSection = mBook.getDirectory().indexOf(mCurrentItem);
        mCurPage = 0;
        mNextItem = getSection(FORWARD);
        mItemList.setItemChecked(mCurSection, true);
        mSeekBar.setProgress(Math.round(mCurSection * mSeekBar.getMax() / mItems.getCount()));
        loadContent(mNextItem);
      }
    }
  }

  /**
   * Each view's tag holds the ReaderPage it shows, so equal tags mean the target already shows
   * that page and nothing is redrawn.
   */
  private void copyPage(View src, View dist) {
    if (src.getTag() != dist.getTag()) {
      dist.setTag(src.getTag());
      View titleContainer = dist.findViewById(R.id.title_container);
      if (src.findViewById(R.id.title_container).getVisibility() != View.GONE) {
        TextView srcName = (TextView) src.findViewById(R.id.book_name);
        TextView srcTitle = (TextView) src.findViewById(R.id.section_title);
        TextView distName = (TextView) dist.findViewById(R.id.book_name);
        TextView distTitle = (TextView) dist.findViewById(R.id.section_title);
        distName.setText(srcName.getText());
        distTitle.setText(srcTitle.getText());
        titleContainer.setVisibility(View.VISIBLE);
      } else {
        titleContainer.setVisibility(View.GONE);
      }
      ReadTextView srcText = (ReadTextView) src.findViewById(R.id.text);
      ReadTextView distText = (ReadTextView) dist.findViewById(R.id.text);
      distText.setSectionStart(srcText.getSectionStart());
      distText.setSectionOffset(srcText.getSectionOffset());
      distText.setLineList(srcText.getLineList());
    }
  }

  private void copyPage(ReaderPage srcPage, View dist) {
    // A null page leaves the slot unchanged. Only a section's first page carries a book name, so
    // the title header appears only on that page.
    if (null != srcPage && dist.getTag() != srcPage) {
      dist.setTag(srcPage);
      View titleContainer ;
      titleContainer = dist.findViewById(R.id.title_container);
      if (srcPage.getBookName() != null) {
        TextView distName = (TextView) dist.findViewById(R.id.book_name);
        TextView distTitle = (TextView) dist.findViewById(R.id.section_title);
        distName.setText(srcPage.getBookName());
        distTitle.setText(srcPage.getSectionTitle());
        titleContainer.setVisibility(View.VISIBLE);
      } else {
        titleContainer.setVisibility(View.GONE);
      }

      ReadTextView distText;
      distText = (ReadTextView) dist.findViewById(R.id.text);
      distText.setSectionStart(srcPage.getSetctionStart());
      distText.setSectionOffset(srcPage.getSectionOffset());
      distText.setLineList(srcPage.getLineList());
    }
  }

  private void loadDirectory() {
    // A book whose fav id is not "0" is read from downloaded files, through the download events
    // handled below.
    if (!"0".equals(mFavId)) {
      download(mBook);
    } else {
      mTask = new AsyncNetWorkTask(new MedicalRecordResponseCallback(this),
          AppUtil.getTcmUrl("zyb_book_dirlist", "&id=" + mBookId), false, AsyncNetWorkTask.GET, CODE_DIR);
      mTask.execute();
    }
  }

  /**
   * Handles the book text (record type 0) and then the directory (record type 1). A file the dao
   * already has is announced at once as a finished download event, so the same handlers parse it.
   * Otherwise DownloadService is started with type 2 or 3 to fetch the missing file into external
   * storage.
   */
  private void download(MedicalBook data) {
    String filePath = dao.queryFile(data.getId(), 0);
    if (filePath != null && filePath.length() != 0) {
      data.setFileName(filePath);
      data.setStatus(DownloadEntry.FINISHED);
      EventBus.getDefault().post(new BookDownloadEvent(data));
    } else {
      data.setFileName(FileUtil
          .createExternalFilePath("medical_record/book_download", data.getEntryId() + ".txt"));
      data.setDataUrl(AppUtil.getTcmUrl("zyb_book_content", "&id=" + data.getId() + "&start=" + 0));
      download(data, (byte) 2);
    }
    filePath = dao.queryFile(data.getId(), 1);
    BookDirDownloadEntry entry = new BookDirDownloadEntry(data.getId());
    if (filePath != null && filePath.length() != 0) {
      entry.setFileName(filePath);
      entry.setStatus(DownloadEntry.FINISHED);
      EventBus.getDefault().post(new BookDirDownloadEvent(entry));
    } else {
      entry.setFileName(FileUtil
          .createExternalFilePath("medical_record/book_download", entry.getEntryId() + ".txt"));
      entry.setDataUrl(AppUtil.getTcmUrl("zyb_book_dirlist", "&id=" + entry.getId()));
      download(entry, (byte) 3);
    }
  }

  private void download(DownloadEntry entry, byte type) {
    // Starts the service from the application context, with the entry under the "data" extra.
    Intent intent = new Intent(MedicalRecordApplication.getInstance(), DownloadService.class);
    intent.putExtra("type", type);
    intent.putExtra("data", entry);
    MedicalRecordApplication.getInstance().startService(intent);
  }

  /**
   * Fetches only a section's text, without paginating it. It skips a null item, the item being
   * loaded for display, and any item that already has text. Text starts after the title: with the
   * title end unset (0), a section starting at 1000 with a 2-character title begins at 1002.
   */
  private void loadContent(DirectoryItem item) {
    if (item != null && item != mLoadingItem && item.getContent() == null) {
      int start = item.getTitleEnd();
      if (start == 0) {
        start = item.getStart() + item.getTitle().length();
      }
      if (mContentString != null) {
        // With the whole book in memory, the slice is cut locally. An end past the string is
        // clipped, and a start at or past either end gives empty text.
        if (start < item.getEnd() && start < mContentString.length()) {
          if (item.getEnd() < mContentString.length()) {
            item.setContent(mContentString.substring(start, item.getEnd()));
          } else {
            item.setContent(mContentString.substring(start));
          }
        } else {
          item.setContent("");
        }
      } else {
        // Otherwise a CODE_LOAD request sends the directory index as callback_id, and the response
        // returns it so onSuccess can find the item.
        mPreloadItems.add(item);
        int callbackId = mBook.getDirectory().indexOf(item);
        loadContent(start, item.getEnd(), String.valueOf(callbackId), CODE_LOAD);
      }
    }
  }

  private void loadContent(int start, int end, String callbackId, int requestCode) {
    AsyncNetWorkTask task = new AsyncNetWorkTask(new MedicalRecordResponseCallback(this),
        AppUtil.getTcmUrl("zyb_book_content",
            "&id=" + mBookId + "&start=" + start + "&end=" + end +
                "&callback_id=" + callbackId), false, AsyncNetWorkTask.GET, requestCode);
    task.execute();
  }

  /**
   * Finds the target position: the chosen item's start, else mStartPos, else the saved section's
   * start. It takes the last entry whose start is not past that position (starts 0, 100, 250 and
   * position 180 give index 1), then walks forward to the first leaf entry. That section is
   * paginated and both neighbours are prefetched.
   */
  private void loadSection() {
    int count = mItems.getCount();
    if (count != 0) {
      int position = -1;
      if (mItem != null) {
        position = mItem.getStart();
      } else if (mStartPos != DEFAULTPOS) {
        position = mStartPos;
      } else if (mCurSection >= 0 && mCurSection < count) {
        position = mItems.getItem(mCurSection).getStart();
      }
      mCurSection = 0;
      if (position != -1) {
        for (int i = 0; i < count; i++) {
          DirectoryItem item = mItems.getItem(i);
          if (item.getStart() > position) {
            break;
          }
          mCurSection = i;
        }
      }
      while (!mItems.getItem(mCurSection).isLeafItem()) {
        mCurSection++;
      }

      mCurrentItem = mItems.getItem(mCurSection);
      mPreviousItem = getSection(BACKWARD);
      mNextItem = getSection(FORWARD);
      mItemList.setItemChecked(mCurSection, true);
      mSeekBar.setProgress(Math.round(mCurSection * mSeekBar.getMax() / mItems.getCount()));

      loadSection(mCurrentItem);
      loadContent(mPreviousItem);
      loadContent(mNextItem);
    }
  }

  /**
   * Prepares one section for display and marks it as mLoadingItem. Text comes from the whole-book
   * string when available, otherwise from a CODE_CONTENT request, unless a preload for the section
   * is already in flight (that response then paginates it). A section with no text range gets one
   * empty page and is announced at once.
   */
  private void loadSection(DirectoryItem item) {
    if (item != null) {
      if (item.getContent() == null && mContentString != null) {
        int start = item.getTitleEnd();
        if (start == 0) {
          start = item.getStart() + item.getTitle().length();
        }
        if (start < mContentString.length() && start < item.getEnd()) {
          if (item.getEnd() < mContentString.length()) {
            item.setContent(mContentString.substring(start, item.getEnd()));
          } else {
            item.setContent(mContentString.substring(start));
          }
        } else {
          item.setContent("");
        }
      }
      int callbackId = mBook.getDirectory().indexOf(item);
      mLoadingItem = item;
      if (item.getContent() == null) {
        if (!mPreloadItems.contains(item)) {
          // Old pages are dropped before a fresh request, so the PageTextView handler appends to
          // an empty list.
          item.getPages().clear();
          int start = item.getTitleEnd();
          if (start == 0) {
            start = item.getStart() + item.getTitle().length();
          }
          if (start < item.getEnd()) {
            loadContent(start, item.getEnd(), String.valueOf(callbackId), CODE_CONTENT);
          } else {
            item.setContent("");
            ReaderPage page = new ReaderPage(new ArrayList<String>());
            page.setSetctionStart(item.getStart());
            page.setBookName(mBookName);
            page.setSectionTitle(item.getTitle());
            item.getPages().add(page);
            // Posting the item reaches onEventMainThread(DirectoryItem), which displays it.
            EventBus.getDefault().post(item);
          }
        }
      } else {
        // Text without pages is paginated; a section that already has pages is announced straight
        // away.
        if (item.getPages().size() == 0) {
          initPages(item);
        } else {
          EventBus.getDefault().post(item);
        }
      }
    }
  }

  private void loadSection(int direction) {
    if (direction == BACKWARD) {
      loadSection(mPreviousItem);
    } else if (direction == FORWARD) {
      loadSection(mNextItem);
    }
  }

  /**
   * Scans from the current section for the nearest leaf entry in the given direction, skipping
   * non-leaf entries; null means no such entry exists.
   */
  private DirectoryItem getSection(int direction) {
    int size = mBook.getDirectory().size();
    if (direction == FORWARD) {
      for (int i = mCurSection + 1; i < size; i++) {
        DirectoryItem item = mBook.getDirectory().get(i);
        if (item.isLeafItem()) {
          return item;
        }
      }
    } else {
      for (int i = mCurSection - 1; i >= 0; i--) {
        DirectoryItem item = mBook.getDirectory().get(i);
        if (item.isLeafItem()) {
          return item;
        }
      }
    }
    return null;
  }

  @Override public void onSuccess(Object data, String url, int requestCode) {
    if (data != null) {
      JsonObject json = ((JsonObject) data);
      String code = DefaultGsonUtil.getAsString(json, "code", null);
      // Acts only on a JSON object whose code is "ok"; any other reply is ignored without a
      // message.
      if ("ok".equals(code)) {
        if (requestCode == CODE_DIR) {
          String content = DefaultGsonUtil.getAsString(json, "content", null);
          if (content != null) {
            // After AppUtil.DESDeCode the content is a JSON array, which mBook.parseDir turns into
            // the directory. The directory must exist before initDirectory and loadSection run.
            content = AppUtil.DESDeCode(content);
            JsonParser parser = new JsonParser();
            JsonArray array = parser.parse(content).getAsJsonArray();
            mBook.parseDir(array, -1);
            initDirectory();
            loadSection();
          }
        } else if (requestCode == CODE_CONTENT || requestCode == CODE_LOAD) {
          String content = DefaultGsonUtil.getAsString(json, "content", null);
          if (content != null) {
            content = AppUtil.DESDeCode(content);
            content = AppUtil.toSBC(content);
            // callback_id is the directory index sent with the request. The text is stored on that
            // item and is paginated now only if the item is the one waiting for display; otherwise
            // it waits until loadSection reaches it.
            int callbackId = DefaultGsonUtil.getAsInt(json, "callback_id", -1);
            DirectoryItem item = mBook.getDirectory().get(callbackId);
            item.setContent(content);
            mPreloadItems.remove(item);
            if (item == mLoadingItem) {
              initPages(item);
            }
          }
        } else if (requestCode == CODE_FAV) {
          JsonObject content = DefaultGsonUtil.getAsJsonObject(json, "content", null);
          if (content != null) {
            // The returned id becomes the book's fav id. The type 0 BookChangedEvent hides the add
            // button in this activity, and download then starts saving the text and directory.
            String id = DefaultGsonUtil.getAsString(content, "id", "0");
            mBook.setFavId(id);
            EventBus.getDefault().post(new BookChangedEvent(0, mBook));
            dao.saveBook(mBook, AppConfig.UID);
            download(mBook);
          }
        } else if (requestCode == CODE_SHARE) {
          // Shares the image the server made, taken from the url field, as share type 2 with no
          // link, title or text.
          mShareDialog.hideQzone();
          String image = DefaultGsonUtil.getAsString(json, "url", null);
          mShareDialog.setUrl(null);
          mShareDialog.setImg(image);
          mShareDialog.setTitle(null);
          mShareDialog.setContent(null);
          mShareDialog.setShareType(2);
          mShareDialog.show();
          MobClickAgentUtil.onEvent(this, "note_share");
        }
      }
    }
  }

  /**
   * Any failure clears the loading prompt. A failed preload empties mPreloadItems, so loadSection
   * can request those sections again.
   */
  @Override public void onFailure(Throwable error, String url, int requestCode) {
    Toast.makeText(this, R.string.network_useless, Toast.LENGTH_SHORT).show();
    mPrompt.setVisibility(View.GONE);
    if (requestCode == CODE_LOAD) {
      mPreloadItems.clear();
    }
  }

  /**
   * The adapter is built over the book's own directory list, so list positions and directory
   * indices match. A non-null mItems also tells the directory download handler that a directory
   * already exists.
   */
  private void initDirectory() {
    mDirectoryContainer = (LinearLayout) findViewById(R.id.directory_container);
    mCover = findViewById(R.id.cover);
    mCover.setOnClickListener(this);
    TextView textView = (TextView) mDirectoryContainer.findViewById(R.id.book_name);
    textView.setText(mBookName);
    mItems = new ArrayAdapter<DirectoryItem>(this, R.layout.directory_item, mBook.getDirectory());
    mItemList = (ListView) mDirectoryContainer.findViewById(R.id.directory);
    mItemList.setAdapter(mItems);
    mItemList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        mDirectoryContainer.startAnimation(mLeftOut);
        mDirectoryContainer.setVisibility(View.GONE);
        mCover.setVisibility(View.GONE);
        mDirectoryBtn.setSelected(false);
        gotoSection(mItems.getItem(position));
      }
    });
  }

  /**
   * Hides the menus, shows the loading prompt and reopens at page 0 of item. Because mInited stays
   * true, the result is shown by the DirectoryItem handler's refill rather than by initContent.
   */
  private void gotoSection(DirectoryItem item) {
    mTop.startAnimation(mTopOut);
    mTop.setVisibility(View.GONE);
    mBottom.startAnimation(mBottomOut);
    mBottom.setVisibility(View.GONE);
    mWordSizeBtn.setSelected(false);
    mWordSizeContainer.setVisibility(View.GONE);
    mSectionContainer.setVisibility(View.VISIBLE);
    mItem = item;
    mContent.setVisibility(View.GONE);
    mPrompt.setText("加载中");
    mPrompt.setVisibility(View.VISIBLE);
    mCurPage = 0;
    loadSection();
  }


  private long start;

  /**
   * Starts pagination in the first_text PageTextView. The text also goes into the tag, so the
   * PageTextView handler knows what it is splitting, and the section start lets each page keep its
   * absolute position.
   */
  private void initPages(DirectoryItem item) {
    start = System.currentTimeMillis();
    String text = item.getContent();
    PageTextView mText = (PageTextView) findViewById(R.id.first_text);
    mText.setSinglePage(true);
    mText.setSectionStart(item.getStart());
    if (mTextSize >= MIN_TEXT_SIZE && mTextSize <= MAX_TEXT_SIZE) {
      mText.setTextSize(mTextSize);
    }
    mText.setTag(text);
    mText.setContent(text);

  }

  /**
   * Continues pagination in the text view from a character position, for sections that one pass
   * did not finish.
   */
  private void initPage(String content, int position, int sectionStart) {
    start = System.currentTimeMillis();
    PageTextView mText = (PageTextView) findViewById(R.id.text);
    if (mTextSize >= MIN_TEXT_SIZE && mTextSize <= MAX_TEXT_SIZE) {
      mText.setTextSize(mTextSize);
    }
    mText.setSectionStart(sectionStart);
    mText.setStart(position);
    mText.setTag(content);
    mText.setContent(content);
  }

  /**
   * Page breaks depend on text size, so every section's pages are dropped and the current section
   * is loaded again. Clearing mInited sends the result through initContent, which inflates views
   * at the new size.
   */
  private void setTextSize(int textSize) {
    mTextSize = textSize;
    mContent.setVisibility(View.GONE);
    mPrompt.setText("加载中");
    mPrompt.setVisibility(View.VISIBLE);

    mInited = false;
    mItem = mCurrentItem;
    for (DirectoryItem item : mBook.getDirectory()) {
      item.getPages().clear();
    }
    loadSection();
  }

  /**
   * Receives a section whose pages are ready. On first display it builds the pager. Afterwards it
   * shifts the section window if the item is a neighbour, clamps mCurPage, and refills all three
   * slots centred on slot 1.
   */
  public void onEventMainThread(DirectoryItem data) {
    mLoadingItem = null;
    if (!mInited) {
      initContent();
    } else {
      turnSection(data);
      if (mCurPage >= mCurrentItem.getPages().size()) {
        mCurPage = mCurrentItem.getPages().size() - 1;
      }
      copyPage(mCurrentItem.getPages().get(mCurPage), mViewList.get(1));

      copyPage(getPage(BACKWARD), mViewList.get(0));
      copyPage(getPage(FORWARD), mViewList.get(2));
      mCurPosition = 1;
      mContent.setCurrentItem(mCurPosition, false);
      if (mPrompt.isShown()) {
        mPrompt.setVisibility(View.GONE);
        mContent.setVisibility(View.VISIBLE);
      }
      mProgress.setText(getProgress());
    }
  }

  /**
   * Collects the pages from one pagination pass into mLoadingItem. If the pass ended at the last
   * character (for example end 4999 of 5000), the first page gets the book name and section title
   * and the section is posted as ready. Otherwise another pass starts at the end position.
   * Clearing the tag means a repeated event from the same view is ignored.
   */
  public void onEventMainThread(PageTextView mText) {
    if (mLoadingItem != null) {
      String content = (String) mText.getTag();
      if (content != null) {
        mLoadingItem.getPages().addAll(mText.getPages());
        int position = mText.getEnd();
        if (position >= content.length() - 1) {
          if (mLoadingItem.getPages().size() > 0) {
            ReaderPage page = mLoadingItem.getPages().get(0);
            page.setBookName(mBookName);
            page.setSectionTitle(mLoadingItem.getTitle());
          }
          EventBus.getDefault().post(mLoadingItem);
          mText.setTag(null);
        } else {
          initPage(content, position, mLoadingItem.getStart());
          mText.setTag(null);
        }
      }
    }
  }

  public void onEventMainThread(BookChangedEvent event) {
    // Type 0 is posted after a successful add-to-shelf request.
    if (event.getType() == 0) {
      mAdd.setVisibility(View.GONE);
      Toast.makeText(this, "医书已加入书架", Toast.LENGTH_SHORT).show();
    }
  }

  /**
   * The downloaded directory is used only when no directory has been built yet. A file that cannot
   * be read or parsed, or has a code other than "ok", is deleted from the download records, and
   * the directory is then fetched from the server.
   */
  public void onEventMainThread(BookDirDownloadEvent event) {
    if (null == mItems) {
      DownloadEntry entry = event.getEntry();
      // Download statuses other than finished are ignored for the directory.
      if(entry.getStatus() == DownloadEntry.FINISHED){
        File file = new File(entry.getFileName());
        byte[] bytes = IOUtil.readFromFile(file);
        if (bytes == null) {
          dao.deleteEntry(entry);
        } else {
          try {
            String data = new String(bytes, "utf-8");
            JsonParser parser = new JsonParser();
            JsonObject json = parser.parse(data).getAsJsonObject();
            String code = DefaultGsonUtil.getAsString(json, "code", null);
            if (!"ok".equals(code)) {
              dao.deleteEntry(entry);
            } else {
              String content = DefaultGsonUtil.getAsString(json, "content", null);
              content = AppUtil.DESDeCode(content);
              JsonParser content_parser = new JsonParser();
              JsonArray array = content_parser.parse(content).getAsJsonArray();
              mBook.parseDir(array, -1);
              initDirectory();
              loadSection();
            }
          } catch (Exception e) {
            dao.deleteEntry(entry);
            e.printStackTrace();
          }
        }
        // Still null here means the file was missing, unreadable or rejected, so the directory is
        // requested from the server instead.
        if (null == mItems) {
          mTask = new AsyncNetWorkTask(new MedicalRecordResponseCallback(this),
              AppUtil.getTcmUrl("zyb_book_dirlist", "&id=" + mBookId), false, AsyncNetWorkTask.GET, CODE_DIR);
          mTask.execute();
        }
      }
    }
  }

  /**
   * Keeps the whole decoded book text in mContentString, and sections loaded afterwards are cut
   * from it. A bad file is removed from the download records without a message, and a network
   * failure shows a toast.
   */
  public void onEventMainThread(BookDownloadEvent event) {
    DownloadEntry entry = event.getEntry();
    if(entry.getStatus() == DownloadEntry.FINISHED){
      File file = new File(entry.getFileName());
      byte[] bytes = IOUtil.readFromFile(file);
      if (bytes == null) {
        dao.deleteEntry(entry);
      } else {
        try {
          String data = new String(bytes, "utf-8");
          JsonParser parser = new JsonParser();
          JsonObject json = parser.parse(data).getAsJsonObject();
          String code = DefaultGsonUtil.getAsString(json, "code", null);
          if (!"ok".equals(code)) {
            dao.deleteEntry(entry);
          } else {
            String content = DefaultGsonUtil.getAsString(json, "content", null);
            mContentString = AppUtil.DESDeCode(content);
          }
        } catch (Exception e) {
          dao.deleteEntry(entry);
          e.printStackTrace();
        }
      }
    } else if (entry.getStatus() == DownloadEntry.NETWORK_FAILED) {
      Toast.makeText(this, R.string.network_useless, Toast.LENGTH_SHORT).show();
    }
  }

  public void onEventMainThread(ReaderPageFixEvent event){
    if(event != null) {
      // Any such event just closes the top and bottom menus.
      hideTop();
    }
  }

  public void onEventMainThread(ReadTextShareEvent event) {
    // From API level M, sharing needs both storage permissions. When either is missing the handler
    // only requests them, so the user must share again after granting.
    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
      if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE)
              != PackageManager.PERMISSION_GRANTED
              ||
              ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                      != PackageManager.PERMISSION_GRANTED) {
        ActivityCompat.requestPermissions(this,
                new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                0);
      } else {
        mShareDialog.hideQzone();
        mShareDialog.setUrl(null);
        mShareDialog.setImg(null);
        mShareDialog.setTitle(event.getText());
        mShareDialog.setContent(event.getText());
        mShareDialog.setShareType(1);
        mShareDialog.show();
        MobClickAgentUtil.onEvent(this, "read_text_share");
      }
    }else {
        mShareDialog.hideQzone();
        mShareDialog.setUrl(null);
        mShareDialog.setImg(null);
        mShareDialog.setTitle(event.getText());
        mShareDialog.setContent(event.getText());
        mShareDialog.setShareType(1);
        mShareDialog.show();
        MobClickAgentUtil.onEvent(this, "read_text_share");
    }
  }

  public void onEventMainThread(NoteShareEvent event){
    // Acts only when the inherited actived flag is set. It posts the note, the quoted text and the
    // book details form-encoded in UTF-8; the nickname and head_url are added only when stored.
    // The reply is handled by the CODE_SHARE branch of onSuccess.
    if (actived){
      AsyncNetWorkTask task = new AsyncNetWorkTask(new MedicalRecordResponseCallback(this),
              "http://tcm.example/yian/util/note.php", false, AsyncNetWorkTask.POST, CODE_SHARE);
      SharedPreferences prefs = getSharedPreferences(AppConfig.UID, MODE_PRIVATE);
      try {
        String author = prefs.getString("nickname", null);
        String head_url = prefs.getString("head_url", null);
        String postData =
                "note=" + URLEncoder.encode(event.getNoteContent(), "utf-8")
                        + "&text=" + URLEncoder.encode(event.getArticleContent(), "utf-8")
                        + "&book_name=" + URLEncoder.encode(mBookName, "utf-8")
                        + "&book_url=" + URLEncoder.encode(mBookImg, "utf-8")
                        + "&author=" + URLEncoder.encode((mBookDynasty + " "  + mBookAuthor), "utf-8");
        if (author != null) {
          postData += "&user=" + URLEncoder.encode(author, "utf-8");
        }
        if (head_url != null) {
          postData += "&head_url=" + URLEncoder.encode(head_url, "utf-8");
        }
        task.setPostData(postData.getBytes("utf-8"));
        task.execute();
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
  }

  public void onEventMainThread(NoteBookDataDeleteEvent event) {
    // Deletes the note locally and queues the deletion for sync, then redraws the page's
    // underlines from the notes still stored, falling back to plain text if building the spans
    // fails. Finally it posts a NoteBookDataDeleteEvent that carries only the id.
    if (event != null && event.getId() != null && event.getReadTextView() != null) {
      String noteId = event.getId();
      NoteDetailDao noteDetailDao = new NoteDetailDao();
      noteDetailDao.deleteNoteDetailById(noteId, AppConfig.UID, false);
      SyncDataManager.syncDeleteNoteDetailItem(noteId, AppConfig.UID);

      String content = event.getContent();
      ReadTextView readTextView = event.getReadTextView();
      try {
        SpannableString spannableString = new SpannableString(content);
        rangeSpanContent(spannableString, readTextView, content);
        readTextView.setText(spannableString);
      } catch (Throwable e) {
        e.printStackTrace();
        readTextView.setText(content);
      }
      EventBus.getDefault().post(new NoteBookDataDeleteEvent(noteId));
    }
  }

  public void onEventMainThread(ReaderTextDataEvent event) {
    if (event != null) {
      // Type 1 redraws a page's underlines. Type 2 turns a selection into a note, and sends a
      // logged-out user to the login screen instead.
      if (event.getType() == 1) {
        showReadTextView(event.getReadTextView(), event.getContent());
      } else if (event.getType() == 2) {
        if (!AppConfig.LOGIN) {
          Intent intent = new Intent(this, LoginActivity.class);
          startActivity(intent);
        } else {
          //交互新加入的划线，遍历所有划线，重叠的取并集~
          ReadTextView readTextView = event.getReadTextView();
          String content = readTextView.getText().toString();
          String article = event.getArticle();
          int start = event.getStart();
          int end = event.getEnd();
          // Rejects a selection that falls outside the page text.
          if(start<0 || end > content.length()){
            return;
          }
          SpannableString spannableString = new SpannableString(content);
          // Notes are stored in book coordinates: section start plus page offset plus the index
          // within the page. For example, section start 1000, page offset 200 and selection 10–30
          // give 1210–1230.
          int startPosition = readTextView.getSectionOffset() + start + readTextView.getSectionStart();
          int endPosition = readTextView.getSectionOffset() + end + readTextView.getSectionStart();
          long createTime = System.currentTimeMillis();
          String noteId = AppUtil.getMD5(createTime + "sfghfyllmx_rand");
          //先判断是否全覆书摘选择片段
          //遍历，看是否是全重合
          String noteContent = "";
          ArrayList<NoteDetailItem> pageNotes;
          pageNotes = queryPageNotes(readTextView,content);
          if(pageNotes != null && pageNotes.size() >0)
          {
            // First pass: a note covering the whole selection ends the call, and notes lying
            // inside the selection are deleted with their text appended to noteContent. Each
            // deleted note is marked, so later passes skip it.
            for(NoteDetailItem item : pageNotes){
              if(item.getDelete() == 1){
                continue;
              }
              if((item.getChapterStartPosition() <= startPosition
                      && item.getChapterEndPosition() >= endPosition)){
                Toast.makeText(this,"已经选中",Toast.LENGTH_SHORT).show();
                return;//已经覆盖了这一段了，直接返回
              } else if(item.getChapterStartPosition() >= startPosition
                      && item.getChapterEndPosition() <= endPosition){
                noteContent = noteContent + item.getContent();
                item.setDelete(1);
                NoteDetailDao dao = new NoteDetailDao();
                dao.deleteNoteDetailById(item.getId(),AppConfig.UID,false);
                SyncDataManager.syncDeleteNoteDetailItem(item.getId(),AppConfig.UID);
                continue ;
              }
            }//end for
            NoteDetailItem tempItem1 = null;
            NoteDetailItem tempItem2 = null;
            // Second pass merges partial overlaps. A note straddling the selection start moves
            // startPosition back to that note's start, and one straddling the end moves
            // endPosition forward; both are deleted after their text joins noteContent. Only the
            // last of each kind is kept in tempItem1 or tempItem2.
            for(NoteDetailItem item : pageNotes){
              if(item.getDelete() == 1){
                continue;
              }
              //扩张sectionbookstart
              if(item.getChapterEndPosition() > startPosition
                      && item.getChapterStartPosition() < startPosition ){
                tempItem1 = item;
                startPosition = item.getBookStartPosition();
                //取并集后，内容本来连接，删除既有的
                noteContent = noteContent + item.getContent();
                item.setDelete(1);
                NoteDetailDao dao = new NoteDetailDao();
                dao.deleteNoteDetailById(item.getId(),AppConfig.UID,false);
                SyncDataManager.syncDeleteNoteDetailItem(item.getId(),AppConfig.UID);
                continue;
              } else if(item.getChapterStartPosition() < endPosition
                      && item.getChapterEndPosition() > endPosition ){
                tempItem2 = item;
                endPosition = item.getBookEndPosition();
                //取并集后，内容本来连接，删除既有的
                noteContent = noteContent + item.getContent();
                item.setDelete(1);
                NoteDetailDao dao = new NoteDetailDao();
                dao.deleteNoteDetailById(item.getId(),AppConfig.UID,false);
                SyncDataManager.syncDeleteNoteDetailItem(item.getId(),AppConfig.UID);
              }
            }//end for
            int showBegin;
            int showEnd;
            int maxShowEnd = content.length()-1;
            // Third pass underlines the surviving notes, converted to page indices and clamped
            // between 0 and the last character.
            for(NoteDetailItem item : pageNotes){
              if(item.getDelete() == 1)
                continue;
              if(item.getChapterStartPosition() - readTextView.getSectionStart() - readTextView.getSectionOffset() <0){
                showBegin = 0;
              } else{
                showBegin = item.getChapterStartPosition() - readTextView.getSectionStart() - readTextView.getSectionOffset();
              }
              showEnd = item.getChapterEndPosition() - readTextView.getSectionStart() - readTextView.getSectionOffset()>maxShowEnd?maxShowEnd :
                      item.getChapterEndPosition() - readTextView.getSectionStart() - readTextView.getSectionOffset() ;
              spannableString.setSpan(new ClickableSpan() {
                @Override public void onClick(View view) {
                  int from = item.getChapterStartPosition() - readTextView.getSectionStart() - readTextView.getSectionOffset();
                  int to = item.getChapterEndPosition() - readTextView.getSectionStart() - readTextView.getSectionOffset();
                  readTextView.actionModeCallback(from, to,item.getId());
                }
                @Override
                public void updateDrawState(TextPaint ds) {
                  ds.setUnderlineText(true);
                }
              }, showBegin,showEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            // When the selection was extended backwards, the part of the merged note's quoted text
            // that lies before the selection is prefixed. For example, that note covers 1200–1220
            // with 20 characters and the selection starts at 1210, so temp is 10 and its first 10
            // characters come before article.
            if(startPosition< readTextView.getSectionOffset() + start + readTextView.getSectionStart()){
              if(tempItem1!=null){
                int temp = (tempItem1.getChapterEndPosition() - start - readTextView.getSectionOffset() - readTextView.getSectionStart());
                if(temp >0 && temp<= tempItem1.getArticle().length()){
                  article = tempItem1.getArticle().substring(0,tempItem1.getArticle().length()-(tempItem1.getChapterEndPosition() - start - readTextView.getSectionOffset() - readTextView.getSectionStart()))+article;
                }
              }
            }
            // Likewise the tail of the note straddling the end is appended: with that note
            // starting at 1225 and the selection ending at 1230, its text from index 5 onwards
            // follows article.
            if(endPosition> readTextView.getSectionOffset() + end + readTextView.getSectionStart() ){
              if(tempItem2!=null){
                int temp =  readTextView.getSectionOffset() + end + readTextView.getSectionStart()-tempItem2.getChapterStartPosition();
                if(temp >=0 && temp<tempItem2.getArticle().length()) {
                  article = article + tempItem2.getArticle().substring(readTextView.getSectionOffset() + end + readTextView.getSectionStart() - tempItem2.getChapterStartPosition(), tempItem2.getArticle().length());
                }
              }
            }
          }

          // The merged note is underlined at once, then saved together with its book entry.
          NoteDetailItem item = new NoteDetailItem(noteId, mBookId, mCurSection, startPosition, startPosition, endPosition, endPosition, article, noteContent, createTime, 0, 0, "note", "book");
          underLineReadTextView(readTextView,startPosition,endPosition,article,noteId,item,content,spannableString);
          saveNoteDetailItem(noteId, readTextView.getSectionOffset() + start, readTextView.getSectionOffset() + end, article, createTime, readTextView,item);
        }
      }
    }
  }

  private void showReadTextView(ReadTextView readTextView, String content){
    if(content != null && readTextView !=null){
      // Any failure while building spans falls back to the plain text.
      try{
        SpannableString spannableString = new SpannableString(content);
        rangeSpanContent(spannableString,readTextView,content);
        readTextView.setText(spannableString);
      } catch(Throwable e){
        e.printStackTrace();
        readTextView.setText(content);
      }
    }
  }

  /**
   * Converts the new note's book range to page indices, clamped between 0 and the last character.
   * It underlines that range and opens the selection menu on it straight away.
   */
  private void underLineReadTextView(ReadTextView readTextView,int start, int end, String article, String noteId,NoteDetailItem item,String content,SpannableString spannableString){
    try{
      int showBegin;
      int showEnd;
      if(start - readTextView.getSectionOffset() - readTextView.getSectionStart() < 0){
        showBegin = 0;
      } else{
        showBegin = start - readTextView.getSectionOffset() - readTextView.getSectionStart();
      }

      if(end - readTextView.getSectionOffset() - readTextView.getSectionStart() >content.length() - 1){
        showEnd = content.length() -1;
      } else{
        showEnd =end - readTextView.getSectionOffset() - readTextView.getSectionStart();
      }
      spannableString.setSpan(new ClickableSpan() {
        @Override
        public void updateDrawState(TextPaint ds) {
          ds.setUnderlineText(true);
        }
        @Override
        public void onClick(View widget) {
          int from = item.getChapterStartPosition() - readTextView.getSectionStart() - readTextView.getSectionOffset();
          int to = item.getChapterEndPosition() - readTextView.getSectionStart() - readTextView.getSectionOffset();
          readTextView.actionModeCallback(from, to,item.getId());
        }
      }, showBegin,showEnd, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
      readTextView.setText(spannableString);
      readTextView.actionModeCallback(showBegin,showEnd,item.getId());
    }  catch (Throwable e2){
      e2.printStackTrace();
    }
  }

  /**
   * Underlines each stored note found for the page's book range, narrowed at each end by
   * readTextView.getLines(). A tap on a span passes the unclamped page range and the note id to
   * actionModeCallback.
   */
  private void rangeSpanContent(SpannableString spannableString, ReadTextView readTextView, String content) {

    NoteDetailDao noteDetailDao = new NoteDetailDao();
    ArrayList<NoteDetailItem> list = noteDetailDao.queryByCarrierIdWithRange(mBookId, AppConfig.UID, mCurSection, readTextView.getSectionOffset() + readTextView.getSectionStart() + readTextView.getLines(), readTextView.getSectionOffset() + content.length() + readTextView.getSectionStart() - readTextView.getLines());
    if (list != null && list.size() > 0) {
      int begin = 0;
      int end ;
      int maxshowend = content.length()-1;
      for (final NoteDetailItem item : list) {
        // 笔记保存的是书内位置，减去本页起点换算成页内位置
        if(item.getChapterStartPosition() - readTextView.getSectionStart() -readTextView.getSectionOffset() <0){
          begin = 0;
        }else{
          begin = item.getChapterStartPosition() - readTextView.getSectionStart() -readTextView.getSectionOffset();
        }
        end = item.getChapterEndPosition() - readTextView.getSectionStart() - readTextView.getSectionOffset() > maxshowend ? maxshowend :
                item.getChapterEndPosition() - readTextView.getSectionStart() - readTextView.getSectionOffset();
        spannableString.setSpan(new ClickableSpan() {
          @Override public void onClick(View view) {
            int from = item.getChapterStartPosition() - readTextView.getSectionStart() - readTextView.getSectionOffset();
            int to = item.getChapterEndPosition() - readTextView.getSectionStart() - readTextView.getSectionOffset();
            readTextView.actionModeCallback(from, to,item.getId());
          }
          @Override
          public void updateDrawState(TextPaint ds) {
            ds.setUnderlineText(true);
          }
        }, begin, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
      }
    }

  }

  /**
   * Same lookup without the narrowing, covering the full page range; used when merging a new
   * selection.
   */
  private ArrayList<NoteDetailItem> queryPageNotes(ReadTextView readTextView, String content) {

    NoteDetailDao noteDetailDao = new NoteDetailDao();
    return noteDetailDao.queryByCarrierIdWithRange(mBookId, AppConfig.UID, mCurSection, readTextView.getSectionOffset() + readTextView.getSectionStart() , readTextView.getSectionOffset() + content.length() + readTextView.getSectionStart() );
  }

  /**
   * Records the book as a note carrier, saves the note, queues it for sync and posts
   * NoteDataChangedEvent with the book id.
   */
  private void saveNoteDetailItem(String noteId, int startIdx, int endIdx, String article, long createTime, ReadTextView readTextView,NoteDetailItem item) {
    NoteCarrierItem noteItem = new NoteCarrierItem(mBookId, mBookName, mBookImg, mBookAuthor, mBookDynasty, mBookDesc, 0, createTime, 0, 0, "book");
    NoteCarrierDao dao = new NoteCarrierDao();
    dao.saveNoteBookItem(noteItem, AppConfig.UID);
    NoteDetailDao noteDetailDao = new NoteDetailDao();
    noteDetailDao.saveNoteDetail(item, AppConfig.UID);
    SyncDataManager.syncUpdateNoteDetailItem(item, AppConfig.UID);
    EventBus.getDefault().post(new NoteDataChangedEvent(mBookId));
  }

  public void onEventMainThread(NoteBookDataEvent event) {
    if (event != null) {
      int type = event.getType();
      int stratIdx = event.getStart();
      int endIdx = event.getEnd();
      String article = event.getArticle();
      String noteId = event.getId();
      if (article != null) {
        // Type 1 opens the editor on an existing note and needs its id; type 3 opens it for a
        // correction without an id. Other types, and events without text, are ignored.
        switch (type) {
          case 1:
            if (noteId != null)
              gotoNoteEdit(type, stratIdx, endIdx, article, mCurSection, noteId);
            break;
          case 3:
            gotoNoteEdit(type, stratIdx, endIdx, article, mCurSection, null);
        }
      }
    }
  }

  public void onEventMainThread(ClipBoardEvent event) {
    if (event != null) {
      if (event.getArticle() != null) {
        try {
          // The confirmation toast appears before the copy, and any failure is only logged.
          Toast.makeText(this, "已复制到剪贴板", Toast.LENGTH_SHORT).show();
          ClipboardManager cmb = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
          if (cmb != null) {
            cmb.setText(event.getArticle());
          }
        } catch (Throwable e) {
          e.printStackTrace();
        }
      }
    }
  }

  private void gotoNoteEdit(int type, int startIdx, int endIdx, String article, int chapterNum, String noteId) {
    Intent intent = new Intent(this, NoteEditActivity.class);
    // editType is "note" for type 1 and "correct" for every other type.
    if (type == 1)
      intent.putExtra("editType", "note");
    else
      intent.putExtra("editType", "correct");
    intent.putExtra("carrierType", "book");
    intent.putExtra("carrierId", mBookId);
    intent.putExtra("bookTitle", mBookName);
    intent.putExtra("bookCover", mBookImg);
    intent.putExtra("bookAuthor", mBookAuthor);
    intent.putExtra("bookAge", mBookDynasty);
    intent.putExtra("detailId", noteId);
    intent.putExtra("chapterNum", chapterNum);
    intent.putExtra("carrierContent", article);
    intent.putExtra("chapterStartPos", startIdx);
    intent.putExtra("chapterEndPos",endIdx);
    startActivity(intent);
  }

  @Override public boolean onDown(MotionEvent e) {
    return false;
  }

  private float x, y;

  @Override public void onShowPress(MotionEvent e) {

  }

  private boolean prepareTap;

  /**
   * The tap is only recorded here. Acting on it waits for a PrepareTapEvent, whose isPrepare
   * decides whether the tap turns a page or opens the menus.
   */
  @Override public boolean onSingleTapUp(MotionEvent e) {
    prepareTap = true;
    x = e.getX();
    y = e.getY();
    return false;
  }

  /**
   * A tap first closes any open menus. Otherwise the centre zone opens them, and a side zone turns
   * the page with animation or, when nothing is loaded that way, goes through onFling to load the
   * neighbouring section. On a 1080-wide screen, a tap at x 100 goes back and one at x 900 goes
   * forward.
   */
  public void onEventMainThread(PrepareTapEvent event) {
    if (event != null && prepareTap) {
      prepareTap = false;
      if (mBottom.getVisibility() == View.VISIBLE) {
        hideTop();
      } else if (event.isPrepare()) {
        float x = this.x;
        float y = this.y;
        if (x > mTouchLeft && x < mTouchRight && y > mTouchTop && y < mTouchBottom) {
          mTop.startAnimation(mTopIn);
          mTop.setVisibility(View.VISIBLE);
          mBottom.startAnimation(mBottomIn);
          mBottom.setVisibility(View.VISIBLE);
        } else if (x < mTouchLeft) {
          if (getPage(BACKWARD) == null) {
            mDirection = BACKWARD;
            mLoadFlag = true;
            onFling(null, null, 0, 0);
          } else {
            mContent.setCurrentItem(mCurPosition - 1);
          }
        } else if (x > mTouchRight) {
          if (getPage(FORWARD) == null) {
            mDirection = FORWARD;
            mLoadFlag = true;
            onFling(null, null, 0, 0);
          } else {
            mContent.setCurrentItem(mCurPosition + 1);
          }
        }
      }
    }
  }

  private void hideTop() {
    if (mBottom.getVisibility() == View.VISIBLE) {
      mTop.startAnimation(mTopOut);
      mTop.setVisibility(View.GONE);
      mBottom.startAnimation(mBottomOut);
      mBottom.setVisibility(View.GONE);
      mWordSizeBtn.setSelected(false);
      mWordSizeContainer.setVisibility(View.GONE);
      mSectionContainer.setVisibility(View.VISIBLE);
    }
  }

  /**
   * GestureDetector reports distanceX as the previous x minus the current x, so a negative value
   * means the finger moved right, towards the previous page. At an unloaded edge, a step over 20
   * pixels that is more horizontal than vertical (such as −30 and 5) arms a load. Returning true
   * there keeps the pager from dragging.
   */
  @Override public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
    if (distanceX < 0) {
      if (getPage(BACKWARD) == null) {
        if (Math.abs(distanceX) > MIN_FLING_DISTANCE && Math.abs(distanceX) > Math.abs(distanceY)) {
          mDirection = BACKWARD;
          mLoadFlag = true;
        }
        return true;
      }
    } else if (distanceX > 0) {
      if (getPage(FORWARD) == null) {
        if (Math.abs(distanceX) > MIN_FLING_DISTANCE && Math.abs(distanceX) > Math.abs(distanceY)) {
          mDirection = FORWARD;
          mLoadFlag = true;
        }
        return true;
      }
    }
    return false;
  }

  @Override public void onLongPress(MotionEvent e) {

  }

  /**
   * Loads the armed neighbouring section, or reports the first or last page of the book when there
   * is none. The loading prompt appears only if the section is still pending after loadSection.
   * Every fling also closes the menus, and the null events from tap calls are never read.
   */
  @Override public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
    if (mLoadFlag) {
      mLoadFlag = false;
      if (mDirection == FORWARD && mNextItem == null) {
        Toast.makeText(this, "已到最后一页", Toast.LENGTH_SHORT).show();
        return true;
      } else if (mDirection == BACKWARD && mPreviousItem == null) {
        Toast.makeText(this, "已到第一页", Toast.LENGTH_SHORT).show();
        return true;
      }
      loadSection(mDirection);
      if (mLoadingItem != null) {
        mContent.setVisibility(View.GONE);
        mPrompt.setText("加载中");
        mPrompt.setVisibility(View.VISIBLE);
      }
    }
    if (mTop.getVisibility() == View.VISIBLE) {
      mTop.startAnimation(mTopOut);
      mTop.setVisibility(View.GONE);
      mBottom.startAnimation(mBottomOut);
      mBottom.setVisibility(View.GONE);
      mWordSizeBtn.setSelected(false);
      mWordSizeContainer.setVisibility(View.GONE);
      mSectionContainer.setVisibility(View.VISIBLE);
    }
    return false;
  }

  /**
   * Scrolls the directory list to the current section, clamped to the last entry.
   */
  private void scrollDirectory() {
    if (mItemList.getCount() != 0) {
      if (mCurSection < mItemList.getCount()) {
        mItemList.setSelection(mCurSection <= 0 ? 0 : mCurSection);
      } else {
        mItemList.setSelection(mItemList.getCount() - 1);
      }
    }
  }

  @Override public void onClick(View v) {
    if (v == mGuide) {
      v.setVisibility(View.GONE);
    } else if (v == mBack) {
      finish();
      UigsUtil.pbUigsClickLog("book_tag",TAG,TAGNAME,"back","返回","","",null);
    } else if (v == mAdd) {
      AsyncNetWorkTask task;
      // Unregistering first lets hasSubscriberForEvent show whether some other subscriber handles
      // BookChangedEvent. If one does, a type 6 event is handed to it; otherwise the add request
      // is sent here and answered in onSuccess.
      EventBus.getDefault().unregister(this);
      boolean handled = EventBus.getDefault().hasSubscriberForEvent(BookChangedEvent.class);
      EventBus.getDefault().register(this);
      if (handled) {
        EventBus.getDefault().post(new BookChangedEvent(6, mBook));
      } else {
        task = new AsyncNetWorkTask(new MedicalRecordResponseCallback(this),
            AppUtil.getTcmUrl("favou_add", "&type=book&id=" + mBook.getId()), false, AsyncNetWorkTask.GET, CODE_FAV);
        task.execute();
      }
      UigsUtil.pbUigsClickLog("book_tag",TAG,TAGNAME,"add","添加到书架","","",null);
    } else if (v == mDirectoryBtn) {
      v.setSelected(true);
      mDirectoryContainer.startAnimation(mLeftIn);
      mDirectoryContainer.setVisibility(View.VISIBLE);
      scrollDirectory();
      mCover.setVisibility(View.VISIBLE);
      UigsUtil.pbUigsClickLog("book_tag",TAG,TAGNAME,"directory","目录","","",null);

    } else if (v == mCover) {
      mDirectoryContainer.startAnimation(mLeftOut);
      mDirectoryContainer.setVisibility(View.GONE);
      mCover.setVisibility(View.GONE);
      mDirectoryBtn.setSelected(false);
      UigsUtil.pbUigsClickLog("book_tag",TAG,TAGNAME,"directory","目录","","",null);
    } else if (v == mWordSizeBtn) {
      if (v.isSelected()) {
        v.setSelected(false);
        mWordSizeContainer.setVisibility(View.GONE);
        mSectionContainer.setVisibility(View.VISIBLE);
      } else {
        v.setSelected(true);
        mWordSizeContainer.setVisibility(View.VISIBLE);
        mSectionContainer.setVisibility(View.GONE);
      }
      UigsUtil.pbUigsClickLog("book_tag",TAG,TAGNAME,"word","字体","","",null);
    } else if (v == mPreSection) {
      if (mPreviousItem == null) {
        Toast.makeText(this, "已到第一章", Toast.LENGTH_SHORT).show();
      } else {
        gotoSection(mPreviousItem);
      }
      UigsUtil.pbUigsClickLog("book_tag",TAG,TAGNAME,"lastSection","上一章","","",null);
    } else if (v == mNextSection) {
      if (mNextItem == null) {
        Toast.makeText(this, "已到最后一章", Toast.LENGTH_SHORT).show();
      } else {
        gotoSection(mNextItem);
      }
      UigsUtil.pbUigsClickLog("book_tag",TAG,TAGNAME,"lastSection","下一章","","",null);
    } else if (v == mNormalSize) {
      // Only a size that was changed needs resetting, since 0 already shows the default.
      if (mTextSize != 0) {
        setTextSize(NORMAL_TEXT_SIZE);
      }
    } else if (v == mBigSize) {
      int textSize = mTextSize;
      // An unset size counts as 20. From 25, the next larger step would be 26, so it is refused
      // with a toast.
      if (textSize == 0) {
        textSize = NORMAL_TEXT_SIZE;
      }
      if (textSize + 1 > MAX_TEXT_SIZE) {
        Toast.makeText(this, "已是最大字号", Toast.LENGTH_SHORT).show();
      } else {
        setTextSize(textSize + 1);
        UigsUtil.pbUigsClickLog("book_tag",TAG,TAGNAME,"bigWordSize","大字体","","",null);
      }
    } else if (v == mSmallSize) {
      int textSize = mTextSize;
      if (textSize == 0) {
        textSize = NORMAL_TEXT_SIZE;
      }
      if (textSize - 1 < MIN_TEXT_SIZE) {
        Toast.makeText(this, "已是最小字号", Toast.LENGTH_SHORT).show();
      } else {
        setTextSize(textSize - 1);
        UigsUtil.pbUigsClickLog("book_tag",TAG,TAGNAME,"smallWordSize","小字体","","",null);
      }
    } else if (v == mShare) {
      // Shares the book itself as type 4, with a download link built from this book id, a fixed
      // image, a title built from the book name, and the description.
      mShareDialog.showQzone();
      mShareDialog.setUrl("http://tcm.example/zhongyibang/yian/download?book_id=" + mBookId);
      mShareDialog.setImg("http://img.example/app/a/200574/26877d609538ddc09bb5d47f2e54942a.jpg");
      mShareDialog.setTitle("大象中医：" + mBookName);
      mShareDialog.setContent(mBookDesc);
      mShareDialog.setShareType(4);
      mShareDialog.show();
      MobClickAgentUtil.onEvent(this, "book_share");
      UigsUtil.pbUigsClickLog("book_tag",TAG,TAGNAME,"share","分享","","",null);
    }
  }

  @Override public void shareCallback(boolean success) {
    // Only a successful share closes the dialog.
    if (success && mShareDialog != null) {
      mShareDialog.dismiss();
    }
  }

  @Override protected void onResume() {
    super.onResume();
    // onResume and onPause only forward the lifecycle to MobClickAgentUtil.
    MobClickAgentUtil.onResume(this);
  }

  @Override protected void onPause() {
    super.onPause();
    MobClickAgentUtil.onPause(this);
  }
}
