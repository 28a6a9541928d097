/*
 * Shows one book's details and its chapter directory, and lets the user read, favorite and share
 * the book. The book comes either from a locally saved copy or from two network requests, whose
 * replies reach onSuccess tagged by a request code. The directory can arrive two ways: through
 * onSuccess, or through a BookDirDownloadEvent delivered on the main thread. Both paths parse it
 * into mBook and call initDirectory. A favorite id of "0" means the book is not yet added. A
 * successful add stores the new id, saves and downloads the book, and posts an event that this
 * activity also receives to update its own button.
 */
package com.evrovan.medicalrecord.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.evrovan.medicalrecord.R;
import com.evrovan.medicalrecord.adapter.BookDetailPageAdapter;
import com.evrovan.medicalrecord.application.MedicalRecordApplication;
import com.evrovan.medicalrecord.bookdownload.BookDirDownloadEntry;
import com.evrovan.medicalrecord.bookdownload.BookDirDownloadEvent;
import com.evrovan.medicalrecord.bookdownload.BookDownloadDao;
import com.evrovan.medicalrecord.callback.MedicalRecordResponseCallback;
import com.evrovan.medicalrecord.callback.ShareCallback;
import com.evrovan.medicalrecord.config.AppConfig;
import com.evrovan.medicalrecord.dialog.ShareDialog;
import com.evrovan.medicalrecord.message.BookChangedEvent;
import com.evrovan.medicalrecord.model.MedicalBook;
import com.evrovan.medicalrecord.module.BookChapterDescModule;
import com.evrovan.medicalrecord.module.BookChapterDirectoryModule;
import com.evrovan.medicalrecord.service.DownloadService;
import com.evrovan.medicalrecord.util.AppUtil;
import com.evrovan.medicalrecord.util.FileUtil;
import com.evrovan.medicalrecord.util.MobClickAgentUtil;
import com.evrovan.medicalrecord.widgets.NetWorkImageView;
import com.evrovan.medicalrecord.widgets.ScrollWrapViewPager;
import com.evrovan.medicinelib.async.AsyncNetWorkTask;
import com.evrovan.medicinelib.callback.ResponseCallBack;
import com.evrovan.medicinelib.common.CommonActivity;
import com.evrovan.medicinelib.download.DownloadEntry;
import com.evrovan.medicinelib.util.DefaultGsonUtil;
import com.evrovan.medicinelib.util.IOUtil;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.util.HashMap;

public class MedicalBookDetailActivity extends CommonActivity implements ResponseCallBack, View.OnClickListener,
        ShareCallback {

    /**
     * Intent extra keys read in onCreate; the section extras only matter when the activity is
     * opened from search.
     */
    public static final String BOOK_ID = "book_id";
    public static final String SEARCH_QUERY = "section_query";
    public static final String SECTION_NUM = "section_num";
    public static final String SECTION_START = "section_start";

    public static final String FROM_BOOK_SEARCH = "book_search";
    /**
     * mFrom is compared against FROM_BOOK_SEARCH, and in favBook against "MedicalBookActivity".
     */
    public static final String FROM = "from";

    private View mBack, mShare;
    private TextView mTitle;

    private View mContent;//加载完成才显示

    private NetWorkImageView mCover;
    private TextView mBookName;
    private TextView mAuthor;
    private TextView mAbs;
    private View mLoadMore;
    private TextView mAdd;
    private View mRead;

    private MedicalBook mBook;

    private String mBookId;//跳转进来的id
    private String mFrom;//是否从搜索跳转,如果是的话,要显示详情和目录两个部分
    private View mBookDetailNormal;
    private View mBookDetailChapter;
    private ViewPager mCharpterViewPager;
    private BookDetailPageAdapter mPageAdapter;
    private View mChapterDirectory;
    private View mChapterDesc;

    private View mDescView;
    private BookChapterDescModule mBookChapterDescModule;
    private View mDirectoryView;
    private BookChapterDirectoryModule mBookDirectoryModule;
    private ShareDialog mShareDialog;
    private String mSearchQuery;
    private String mSectionNum;
    private int mSectionStart;

    /**
     * The tab header (directory or description) that is currently selected; it is kept in step
     * with the pager page.
     */
    private View mCurrentView;
    private HashMap<String, String> keys;

    /**
     * True while the abstract is expanded to unlimited lines.
     */
    private boolean isLoadMore = false;
    /**
     * Request codes handed to AsyncNetWorkTask and passed back to onSuccess and onFailure to tell
     * the replies apart.
     */
    private final static int CODE_DETAIL = 0;
    private final static int CODE_DIR = 1;
    private final static int CODE_FAV = 2;
    private BookDownloadDao dao;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_medical_book_detail);

        // Registration lets the onEventMainThread handlers receive events; it is paired with the
        // unregister in onDestroy.
        EventBus.getDefault().register(this);
        keys = new HashMap<String, String>();
        keys.put("page", "MedicalBookDetailActivity");

        Intent intent = getIntent();
        mBookId = intent.getStringExtra(BOOK_ID);
        mFrom = intent.getStringExtra(FROM);
        mSectionNum = intent.getStringExtra(SECTION_NUM);
        // Stays -1 when the extra is absent.
        mSectionStart = intent.getIntExtra(SECTION_START, -1);
        mSearchQuery = intent.getStringExtra(SEARCH_QUERY);
        // An empty book lets the network replies be parsed into an existing object before any
        // detail has loaded.
        mBook = new MedicalBook();
        dao = new BookDownloadDao();
        init();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mShareDialog.dismiss();
        if(mBookChapterDescModule != null){
            mBookChapterDescModule.recycle();
        }
        EventBus.getDefault().unregister(this);
    }

    private void init() {
        mContent = findViewById(R.id.content);

        mBookDetailNormal = findViewById(R.id.book_detail_normal);
        mBookDetailChapter = findViewById(R.id.book_detail_chapter);
        mCharpterViewPager = (ViewPager) findViewById(R.id.chapter_pager);
        // The pages are inflated with the pager as parent, so they get layout params, but they are
        // not attached; the adapter adds them itself.
        mDirectoryView = LayoutInflater.from(getApplicationContext()).inflate(R.layout.book_detail_chapter_directory,
                mCharpterViewPager, false);
        mDescView = LayoutInflater.from(getApplicationContext()).inflate(R.layout.book_detail_chapter_desc,
                mCharpterViewPager, false);
        // Page order is fixed: index 0 is the directory and index 1 is the description.
        // onPageSelected and onClick both rely on this.
        if (FROM_BOOK_SEARCH.equals(mFrom)) {//搜索的加載兩個view
            mPageAdapter = new BookDetailPageAdapter(new View[]{mDirectoryView, mDescView});
        } else {
            mPageAdapter = new BookDetailPageAdapter(new View[]{mDirectoryView});
        }
        mCharpterViewPager.setAdapter(mPageAdapter);
        mCharpterViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                ((ScrollWrapViewPager)mCharpterViewPager).newMeasure(position);
                if (mCurrentView != null) {
                    mCurrentView.setSelected(false);
                }
                // Position 0 maps to the directory header, and every other position maps to the
                // description header.
                if (position == 0) {
                    mCurrentView = mChapterDirectory;
                } else {
                    mCurrentView = mChapterDesc;
                }
                mCurrentView.setSelected(true);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        mChapterDirectory = findViewById(R.id.chapter_dir);
        mChapterDirectory.setOnClickListener(this);
        mChapterDesc = findViewById(R.id.chapter_desc);
        mChapterDesc.setOnClickListener(this);

        // The initial selection matches the pager's default page 0.
        mCurrentView = mChapterDirectory;
        mCurrentView.setSelected(true);

        mBookDirectoryModule = new BookChapterDirectoryModule(this, mDirectoryView);
        mBookChapterDescModule = new BookChapterDescModule(this, mDescView);

        mBack = findViewById(R.id.back);
        mShare = findViewById(R.id.share);
        mTitle = (TextView) findViewById(R.id.title);

        mCover = (NetWorkImageView) findViewById(R.id.book_cover);
        mBookName = (TextView) findViewById(R.id.book_name);
        mAuthor = (TextView) findViewById(R.id.author);
        mAbs = (TextView) findViewById(R.id.abs);
        mLoadMore = findViewById(R.id.load_more);

        mRead = findViewById(R.id.read);
        mAdd = (TextView) findViewById(R.id.add);
        isLoadMore = false;

        mCharpterViewPager = (ViewPager) findViewById(R.id.chapter_pager);
        mShareDialog = new ShareDialog(this, this);

        // A saved copy skips both requests; its directory then reaches the screen through the
        // download path and its event instead.
        MedicalBook book = dao.queryBook(AppConfig.UID, mBookId);
        if (book != null) {
            mBook = book;
            initBook();
            download(book);
        } else {
            // The detail and directory requests are independent, so the header and the directory
            // can fill in separately as each reply arrives.
            AsyncNetWorkTask asyncNetWorkTask = new AsyncNetWorkTask(new MedicalRecordResponseCallback(this),
                    AppUtil.getTcmUrl("zyb_book_detail", "&id=" + mBookId), false, AsyncNetWorkTask.GET, CODE_DETAIL);
            asyncNetWorkTask.execute();
            AsyncNetWorkTask asyncNetWorkTask1 = new AsyncNetWorkTask(new MedicalRecordResponseCallback(this),
                    AppUtil.getTcmUrl("zyb_book_dirlist", "&id=" + mBookId), false, AsyncNetWorkTask.GET, CODE_DIR);
            asyncNetWorkTask1.execute();
        }
        // Search entries open on the description page; a single-page adapter is only built when
        // this condition is false.
        if (FROM_BOOK_SEARCH.equals(mFrom)) {
            mCharpterViewPager.setCurrentItem(1);
        }
    }

    @Override
    public void onSuccess(Object jsonObject, String urlRequest, int code) {
        if (jsonObject != null) {
            JsonObject result = (JsonObject) jsonObject;
            // Only replies whose code field is "ok" are handled; any other status is ignored
            // without feedback.
            String status = DefaultGsonUtil.getAsString(result, "code", null);
            if ("ok".equals(status)) {
                if (code == CODE_DETAIL) {
                    JsonObject content = DefaultGsonUtil.getAsJsonObject(result, "content", null);
                    if (content != null) {
                        mBook.parseJson(content);
                        initBook();
                    }
                } else if (code == CODE_DIR) {
                    String content = DefaultGsonUtil.getAsString(result, "content", null);
                    if (content != null) {
                        //需要解密
                        content = AppUtil.DESDeCode(content);
                        JsonParser jsonParser = new JsonParser();
                        JsonArray dirArray = jsonParser.parse(content).getAsJsonArray();
                        // Parsing fills mBook's directory; initDirectory then builds the directory
                        // page once.
                        mBook.parseDir(dirArray, 1);
                        initDirectory();
                    }
                } else if (code == CODE_FAV) {
                    JsonObject content = DefaultGsonUtil.getAsJsonObject(result, "content", null);
                    if (content != null) {
                        // A missing id falls back to "0", which leaves the book treated as not
                        // favorited.
                        String favId = DefaultGsonUtil.getAsString(content, "id", "0");
                        mBook.setFavId(favId);
                        // This activity receives its own type 0 event and marks the add button;
                        // the book is then saved and its files downloaded.
                        EventBus.getDefault().post(new BookChangedEvent(0, mBook));
                        dao.saveBook(mBook, AppConfig.UID);
                        download(mBook);
                    }
                }
            }
        }
    }

    @Override
    public void onFailure(Throwable error, String urlRequest, int code) {
        // Every failed request shows the same toast, whatever its code.
        Toast.makeText(this, R.string.network_useless, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onClick(View v) {
        if (v == mBack) {
            MobClickAgentUtil.onEvent(MedicalBookDetailActivity.this, "back", keys);
            finish();
        } else if (v == mRead) {
            MobClickAgentUtil.onEvent(MedicalBookDetailActivity.this, "read", keys);
            Intent intent = new Intent(this, ReaderActivity.class);
            intent.putExtra("book_id", mBookId);
            intent.putExtra("book_name", mBook.getName());
            intent.putExtra("fav_id", mBook.getFavId());
            intent.putExtra("book_desc", mBook.getAbs());
            intent.putExtra("book_img", mBook.getImg());
            intent.putExtra("book_author",mBook.getAuthor());
            intent.putExtra("book_dynasty", mBook.getDynasty());
            startActivity(intent);
        } else if (v == mAdd) {
            MobClickAgentUtil.onEvent(MedicalBookDetailActivity.this, "add", keys);
            // Tapping only triggers favoriting while the id is "0"; tapping again after the book
            // is added does nothing.
            if ("0".equals(mBook.getFavId())) {
                favBook();
            }
        } else if (v == mLoadMore) {
            MobClickAgentUtil.onEvent(MedicalBookDetailActivity.this, "more", keys);
            // Once expanded this way, the load-more link stays hidden and the flag is true, so the
            // next tap on the abstract collapses it to 3 lines.
            mAbs.setMaxLines(Integer.MAX_VALUE);
            mLoadMore.setVisibility(View.GONE);
            isLoadMore = true;
        } else if (v == mAbs) {
            MobClickAgentUtil.onEvent(MedicalBookDetailActivity.this, "abs", keys);
            // This toggles the abstract: a collapsed tap shows all lines and sets the flag; the
            // next tap limits it to 3 lines and clears the flag.
            if (!isLoadMore) {
                mAbs.setMaxLines(Integer.MAX_VALUE);
            } else {
                mAbs.setMaxLines(3);
            }
            isLoadMore = !isLoadMore;
        } else if (v == mShare) {
            MobClickAgentUtil.onEvent(MedicalBookDetailActivity.this, "share", keys);
            // The dialog is filled at tap time, so the title and abstract reflect whatever book
            // data has loaded by then.
            mShareDialog.setUrl("http://zhongyi.example/zhongyibang/" +
                    "yian/download?book_id=" + mBookId);
            mShareDialog.setImg("http://img.cdn.example/app/a/200574/26877d609538ddc09bb5d47f2e54942a.jpg");
            mShareDialog.setTitle("大象中医：" + mBook.getName());
            mShareDialog.setContent(mBook.getAbs());
            mShareDialog.show();
            MobClickAgentUtil.onEvent(MedicalBookDetailActivity.this, "book_share");
        } else if (v == mChapterDirectory) {
            // Header taps only move the pager when it is on the other page; onPageSelected then
            // updates the selection state.
            if (mCurrentView != mChapterDirectory) {
                mCharpterViewPager.setCurrentItem(0);
            }
        } else if (v == mChapterDesc) {
            if (mCurrentView != mChapterDesc) {
                mCharpterViewPager.setCurrentItem(1);
            }
        }
    }

    private void initBook() {
        // Listeners are attached only once book data has arrived, so until then back, share, read
        // and add taps do nothing.
        mBack.setOnClickListener(this);
        mShare.setOnClickListener(this);
        mRead.setOnClickListener(this);
        mAdd.setOnClickListener(this);
        // Any favorite id other than "0" is shown as already added.
        if (!"0".equals(mBook.getFavId())) {
            mAdd.setText("已加入");
            mAdd.setSelected(true);
        }
        mTitle.setText(mBook.getBookName());

        mCover.setUrl(mBook.getImg());
        mBookName.setText(mBook.getBookName());
        String author = mBook.getAuthor();
        // A non-empty dynasty is placed before the author with two spaces between them; for
        // example, dynasty "A" and author "B" give "A  B".
        if (mBook.getDynasty().length() > 0) {
            author = mBook.getDynasty() + "  " + mBook.getAuthor();
        }
        mAuthor.setText(author);
        mAbs.setText(mBook.getAbs());
        mAbs.setOnClickListener(this);
        mLoadMore.setOnClickListener(this);


        // The content stays hidden until the first call here.
        mContent.setVisibility(View.VISIBLE);

        // Search entries swap the normal detail block for the chapter pager block.
        if (FROM_BOOK_SEARCH.equals(mFrom)) {
            mBookDetailNormal.setVisibility(View.GONE);
            mBookDetailChapter.setVisibility(View.VISIBLE);
        }
    }

    private void initDirectory() {
        // The directory page is built only once, even if both the network reply and the download
        // event deliver a directory.
        if (!mBookDirectoryModule.isInited()) {
            mBookDirectoryModule.initDirectory(mBookId, mBook, mBook.getDirectory());
        }
        // Unlike the directory, the description module is initialised again on every call.
        if (FROM_BOOK_SEARCH.equals(mFrom) && mBookChapterDescModule != null) {
            mBookChapterDescModule.initDetail(mBook, mBookId, mSectionNum, mSearchQuery, mSectionStart);
        }
    }

    public void onEventMainThread(BookChangedEvent event) {
        // Type 0 marks the book as added; type 6 asks this screen to favorite it.
        if (event.getType() == 0) {
            mAdd.setText("已加入");
            mAdd.setSelected(true);
        }else if(event.getType() == 6){
            favBook();
        }
    }

    private void favBook() {
        // When opened from the book list activity, favoriting is handed off by posting a type 5
        // event carrying the book, instead of calling the server from here.
        if ("MedicalBookActivity".equals(mFrom)) {
            EventBus.getDefault().post(new BookChangedEvent(5, mBook, 1));
        } else {
            AsyncNetWorkTask asyncNetWorkTask = new AsyncNetWorkTask(new MedicalRecordResponseCallback(this),
                    AppUtil.getTcmUrl("favou_add", "&type=book&id=" + mBook.getId()), false, AsyncNetWorkTask.GET, CODE_FAV);
            asyncNetWorkTask.execute();
        }
    }

    private void download(MedicalBook book) {
        // Index 0 looks up the saved content file and index 1 the saved directory file.
        String book_content = dao.queryFile(book.getId(), 0);
        if (book_content == null || book_content.length() == 0) {//还未下载
            // The content is downloaded from offset 0 into a file named after the entry id; type 2
            // is passed on to DownloadService with the entry.
            book.setFileName(FileUtil.createExternalFilePath("medical_record/book_download", book.getEntryId() + ".txt"));
            book.setDataUrl(AppUtil.getTcmUrl("zyb_book_content", "&id=" + book.getId() + "&start=0"));
            download(book, (byte) 2);
        }
        String book_dir = dao.queryFile(book.getId(), 1);
        BookDirDownloadEntry entry = new BookDirDownloadEntry(book.getId());
        // An existing directory file is announced at once as FINISHED, so this activity's own
        // handler reads it through the same path a fresh download takes.
        if (book_dir != null && book_dir.length() != 0) {//已经下载了
            entry.setFileName(book_dir);
            entry.setStatus(DownloadEntry.FINISHED);
            EventBus.getDefault().post(new BookDirDownloadEvent(entry));
        } else {
            entry.setFileName(FileUtil.createExternalFilePath("medical_record/book_download", entry.getEntryId() + ".txt"));
            entry.setDataUrl(AppUtil.getTcmUrl("zyb_book_dirlist", "&id=" + entry.getId()));
            download(entry, (byte) 3);
        }
    }

    private void download(DownloadEntry entry, byte type) {
        // The service is started through the application instance rather than this activity; any
        // failure to start is printed and then ignored.
        Intent intent = new Intent(MedicalRecordApplication.getInstance(), DownloadService.class);
        intent.putExtra("type", type);
        intent.putExtra("data", entry);
        try {
            MedicalRecordApplication.getInstance().startService(intent);
        } catch (Throwable me) {
            me.printStackTrace();
        }
    }

    public void onEventMainThread(BookDirDownloadEvent event) {
        DownloadEntry entry = event.getEntry();
        // Entries in any state other than FINISHED are ignored.
        if (entry.getStatus() == DownloadEntry.FINISHED) {
            //下载完成 需要解密
            File file = new File(entry.getFileName());
            byte[] bytes = IOUtil.readFromFile(file);
            // An unreadable file is removed from the dao, so on a later visit queryFile finds
            // nothing and the directory is downloaded again.
            if (bytes == null) {
                dao.deleteEntry(entry);
            } else {
                try {
                    String result = new String(bytes, "utf-8");
                    JsonParser jsonParser = new JsonParser();
                    JsonObject jsonObject = jsonParser.parse(result).getAsJsonObject();
                    String status = DefaultGsonUtil.getAsString(jsonObject, "code", null);
                    // A non-"ok" status also drops the entry so that it will be fetched again.
                    if(!"ok".equals(status)){
                        //失败啦
                        dao.deleteEntry(entry);
                    } else {
                        // The decoded content is parsed as the same JSON array shape that
                        // onSuccess handles for CODE_DIR.
                        String content = DefaultGsonUtil.getAsString(jsonObject, "content", null);
                        //需要解密
                        content = AppUtil.DESDeCode(content);
                        JsonArray dirArray = jsonParser.parse(content).getAsJsonArray();
                        mBook.parseDir(dirArray, 1);
                        initDirectory();
                    }
                } catch (Exception e) {
                    // Any decoding or parsing error also drops the entry, so a corrupt file is not
                    // reused.
                    dao.deleteEntry(entry);
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public void shareCallback(boolean result) {
        // The dialog closes only on a successful share; a failed share leaves it open.
        if (result) {
            mShareDialog.dismiss();
        }
    }
    @Override
    protected void onResume() {
        super.onResume();
        // Analytics session tracking is paired between onResume and onPause.
        MobClickAgentUtil.onResume(this);
    }
    @Override
    protected void onPause() {
        super.onPause();
        MobClickAgentUtil.onPause(this);
    }
}
