/*
 * Builds a book-recommendation page from one server response. Each time the view is created inside
 * a MedicalBookActivity, it inflates a hidden layout and starts a network request, and the
 * callback comes back to this fragment's onSuccess. onSuccess reads the "content" array and sends
 * each entry, by its "type" string, to a process method. That method inflates one module layout
 * and appends it to mParentView, so modules appear in response order. Book cells in the hot-rank
 * and editor-pick modules are filled by initBookItem, and clicks open other activities and record
 * a click log through UigsUtil.
 */
package com.evrovan.medicalrecord.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.evrovan.medicalrecord.R;
import com.evrovan.medicalrecord.activity.MedicalBookActivity;
import com.evrovan.medicalrecord.activity.MedicalBookDetailActivity;
import com.evrovan.medicalrecord.activity.ToolBookClassifyDetailActivity;
import com.evrovan.medicalrecord.activity.ToolBookListActivity;
import com.evrovan.medicalrecord.activity.ToolBookListDetailActivity;
import com.evrovan.medicalrecord.adapter.SiftAdapter;
import com.evrovan.medicalrecord.callback.MedicalRecordResponseCallback;
import com.evrovan.medicalrecord.model.MedicalBook;
import com.evrovan.medicalrecord.util.AppUtil;
import com.evrovan.medicalrecord.util.UigsUtil;
import com.evrovan.medicalrecord.widgets.NetWorkImageView;
import com.evrovan.medicinelib.async.AsyncNetWorkTask;
import com.evrovan.medicinelib.callback.ResponseCallBack;
import com.evrovan.medicinelib.util.DefaultGsonUtil;
import com.evrovan.medicinelib.util.DeviceUtil;

import java.util.ArrayList;

/**
 * The fragment is also the request's callback: init wraps this instance in
 * MedicalRecordResponseCallback, so the results of the request arrive in onSuccess and onFailure
 * here.
 */
public class BookRecommendFragment extends Fragment implements ResponseCallBack {

    /**
     * Passed as the page tag to every click log, and as the "from" extra when gotoBookDetail opens
     * a book.
     */
    public static final String TAG = "BookRecommendFragment";
    /**
     * Page display name passed next to TAG in every click log.
     */
    public static final String TAGNAME = "书籍推荐";
    /**
     * Set to true only once a response with code "ok" and a "content" array has been received.
     */
    private boolean dataLoaded = false;

    /**
     * Set from getActivity in onCreateView. When it is null, init never runs and no request is
     * made, so the process methods that use it are only reached with a host present.
     */
    private MedicalBookActivity parentActivity;
    private AsyncNetWorkTask task;

    /**
     * Vertical container that receives each module view in the order the response lists them.
     */
    private LinearLayout mParentView;

    /**
     * Kept so that onSuccess can make the hidden page visible once usable data arrives.
     */
    private View rootView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view;
        // The host must be a MedicalBookActivity, because this cast throws ClassCastException for
        // any other activity type.
        parentActivity = (MedicalBookActivity) getActivity();
        if (parentActivity == null) {
            // With no host, the base implementation supplies the view and no request is started.
            view = super.onCreateView(inflater, container, savedInstanceState);
        } else {
            view = inflater.inflate(R.layout.fragment_book_recommend, container, false);
            rootView = view;
            // The page stays hidden until onSuccess unhides it. If the request fails or returns no
            // usable data, the user never sees an empty frame.
            view.setVisibility(View.GONE);
            // rootView is assigned before the request starts, so the asynchronous callback can
            // always find the view to unhide.
            init(view);
        }
        return view;
    }

    private void init(View view) {
        // This must be resolved before the request is sent, since every process method appends to
        // mParentView.
        mParentView = (LinearLayout) view.findViewById(R.id.parent_view);
        // The URL is built from the key "zyb_book_homepage" with an empty second argument. The
        // wrapper callback forwards the result to this fragment.
        task = new AsyncNetWorkTask(new MedicalRecordResponseCallback(this), AppUtil.getTcmUrl("zyb_book_homepage", ""));
        task.execute();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onSuccess(Object data, String url, int requestCode) {
        // A null result is ignored, and the page stays hidden.
        if (data != null) {
            // Catching Throwable means one bad entry, such as a non-object element in content,
            // stops processing of all later entries. Modules already appended stay on screen.
            try {
                JsonObject dataObject = (JsonObject) data;
                // Only the exact code "ok" is accepted. A missing code gives null, which fails the
                // equals check.
                String codeString = DefaultGsonUtil.getAsString(dataObject, "code", null);
                if ("ok".equals(codeString)) {
                    // If content is missing, nothing is shown and dataLoaded stays false.
                    JsonArray dataArray = DefaultGsonUtil.getAsJsonArray(dataObject, "content", null);
                    if (dataArray != null) {
                        dataLoaded = true;
                        // The page is unhidden before any module is added. An empty content array
                        // therefore still shows an empty page.
                        if (rootView != null) {
                            rootView.setVisibility(View.VISIBLE);
                        }
                        // dataObject is reused to hold the current entry. Each process method
                        // appends to the end of mParentView, so the server's order becomes the
                        // screen order.
                        for (JsonElement element : dataArray) {
                            dataObject = element.getAsJsonObject();
                            String type = DefaultGsonUtil.getAsString(dataObject, "type", null);
                            // Entries with a missing or unknown type fall through every branch and
                            // are skipped without notice.
                            if ("one_pic".equals(type)) {
                                processOnePic(dataObject);
                            } else if ("hot_rank".equals(type)) {
                                processHotRank(dataObject);
                            } else if ("two_pic".equals(type)) {
                                processTwoPic(dataObject);
                            } else if ("book_cata".equals(type)) {
                                processBookCata(dataObject);
                            } else if ("new_book".equals(type)) {
                                processNewBook(dataObject);
                            } else if ("edit_selected".equals(type)) {
                                processEditBook(dataObject);
                            }
                        }
                    }
                }
            } catch (Throwable e) {
                // The error is only printed, and onFailure is not called.
                e.printStackTrace();
            }
        }
    }

    /**
     * Failures are ignored, so the page stays GONE and no retry is made.
     */
    @Override
    public void onFailure(Throwable t, String url, int requestCode) {

    }

    /**
     * Shows one banner image that opens a book-list detail. The module is added only when the
     * entry holds a "one_pic" object.
     */
    private void processOnePic(JsonObject dataObject) {
        JsonObject onePicObject = DefaultGsonUtil.getAsJsonObject(dataObject, "one_pic", null);
        if (onePicObject != null){
            View view = LayoutInflater.from(parentActivity.getApplicationContext()).inflate(R.layout.one_pic_module, mParentView, false);
            NetWorkImageView mRecommendCover = (NetWorkImageView) view.findViewById(R.id.recommend_cover);
            mRecommendCover.setUrl(DefaultGsonUtil.getAsString(onePicObject, "img", ""));
            // The list id is stored as the view tag. A missing id leaves the tag null, and the
            // click handler then does nothing.
            mRecommendCover.setTag(DefaultGsonUtil.getAsString(onePicObject, "id", null));
            mRecommendCover.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (v.getTag() != null) {
                        String id = (String) v.getTag();
                        Intent intent = new Intent(BookRecommendFragment.this.parentActivity, ToolBookListDetailActivity.class);
                        intent.putExtra("albumId", id);
                        BookRecommendFragment.this.parentActivity.startActivity(intent);

                        // Records the click together with the album id that was opened.
                        UigsUtil.pbUigsClickLog(
                                "book_tag",
                                BookRecommendFragment.TAG,
                                BookRecommendFragment.TAGNAME,
                                "one_pic_bookListDetail",
                                "单图书单详情",
                                id,
                                "",
                                null
                        );
                    }
                }
            });
            mParentView.addView(view);
        }
    }

    /**
     * Shows at most four books in one row, each with a rank badge. The module is added even when
     * the "hot_rank" array is missing, and then shows only its title.
     */
    private void processHotRank(JsonObject dataObject) {
        View view = LayoutInflater.from(parentActivity.getApplicationContext()).inflate(R.layout.hot_rank_module, mParentView, false);
        LinearLayout mHotRankContainer = (LinearLayout) view.findViewById(R.id.hot_rank_container);
        TextView mHotRankTitle = (TextView) view.findViewById(R.id.hot_rank);
        // gap between the four book covers in a row
        float space = (DeviceUtil.ScreenWidthInPixels - DeviceUtil.dip2px(57.0f) * 4 - DeviceUtil.dip2px(18f) * 2) / 3f;
        String hot_rankString = DefaultGsonUtil.getAsString(dataObject, "name", "");
        JsonArray hot_rankArray = DefaultGsonUtil.getAsJsonArray(dataObject, "hot_rank", null);
        if (hot_rankArray != null) {
            int i = 0;
            for (JsonElement hot_item : hot_rankArray) {
                // Items after the fourth are dropped by the break below.
                if (i < 4) {
                    MedicalBook book = new MedicalBook();
                    book.parseJson(hot_item.getAsJsonObject());
                    RelativeLayout bookItem = (RelativeLayout) LayoutInflater.from(parentActivity.getApplicationContext()).inflate(R.layout.recommed_book_item, mHotRankContainer, false);
                    // Only cells after the first get a left margin, so the gaps fall between
                    // covers and never before the first one.
                    if (i > 0) {
                        // This cast holds because the item was inflated against a LinearLayout
                        // parent, which makes the inflater create LinearLayout.LayoutParams.
                        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) bookItem.getLayoutParams();
                        // The float gap is cut down to whole pixels here. For example, 64.67
                        // becomes 64.
                        layoutParams.leftMargin = (int) space;
                        bookItem.setLayoutParams(layoutParams);
                    }
                    // Passing isRank true with position i gives cells 0 to 3 the badges book_1 to
                    // book_4.
                    initBookItem(bookItem, book, true, i);
                    mHotRankContainer.addView(bookItem);
                    i++;
                } else {
                    break;
                }
            }
        }
        mHotRankTitle.setText(hot_rankString);
        mParentView.addView(view);
    }

    /**
     * Shows up to two book-list images plus a button that opens the full list. Nothing is added
     * when the "two_pic" array is missing or empty.
     */
    private void processTwoPic(JsonObject dataObject) {
        View view = LayoutInflater.from(parentActivity.getApplicationContext()).inflate(R.layout.two_pic_module, mParentView, false);
        TextView mBookList = (TextView) view.findViewById(R.id.book_list_name);
        TextView mRecommendTitle = (TextView) view.findViewById(R.id.recommend_list);
        DefaultGsonUtil.getAsInt(dataObject, "num", 0);
        String twoPicNameString = DefaultGsonUtil.getAsString(dataObject, "name", "");
        String twoPicSubNameString = DefaultGsonUtil.getAsString(dataObject, "title_more", "");
        JsonArray twoPicArray = DefaultGsonUtil.getAsJsonArray(dataObject, "two_pic", null);
        if (twoPicArray != null && twoPicArray.size() != 0) {
            if (twoPicArray.size() >= 1) {
                JsonObject twoPic1Object = twoPicArray.get(0).getAsJsonObject();
                NetWorkImageView mRecommendImg1 = (NetWorkImageView) view.findViewById(R.id.recommend_1);
                // Each image is made visible only when its entry exists. A one-element array
                // leaves the second image as the layout defines it.
                mRecommendImg1.setVisibility(View.VISIBLE);
                mRecommendImg1.setUrl(DefaultGsonUtil.getAsString(twoPic1Object, "thumb", ""));
                // The list id is kept as the tag. A null id makes the click handler skip both the
                // navigation and the log.
                mRecommendImg1.setTag(DefaultGsonUtil.getAsString(twoPic1Object, "id", null));
                mRecommendImg1.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (v.getTag() != null) {
                            String id = (String) v.getTag();
                            Intent intent = new Intent(BookRecommendFragment.this.parentActivity, ToolBookListDetailActivity.class);
                            intent.putExtra("albumId", id);
                            BookRecommendFragment.this.parentActivity.startActivity(intent);

                            UigsUtil.pbUigsClickLog(
                                    "book_tag",
                                    BookRecommendFragment.TAG,
                                    BookRecommendFragment.TAGNAME,
                                    "two_pic_bookListDetail_1",
                                    "双图书单详情",
                                    id,
                                    "",
                                    null
                            );
                        }
                    }
                });
            }
            // The second image uses index 1. Any entries after the second are ignored.
            if (twoPicArray.size() >= 2) {
                JsonObject twoPic1Object = twoPicArray.get(1).getAsJsonObject();
                NetWorkImageView mRecommendImg2 = (NetWorkImageView) view.findViewById(R.id.recommend_2);
                mRecommendImg2.setVisibility(View.VISIBLE);
                mRecommendImg2.setUrl(DefaultGsonUtil.getAsString(twoPic1Object, "thumb", ""));
                mRecommendImg2.setTag(DefaultGsonUtil.getAsString(twoPic1Object, "id", null));
                mRecommendImg2.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (v.getTag() != null) {
                            String id = (String) v.getTag();
                            Intent intent = new Intent(BookRecommendFragment.this.parentActivity, ToolBookListDetailActivity.class);
                            intent.putExtra("albumId", id);
                            BookRecommendFragment.this.parentActivity.startActivity(intent);

                            UigsUtil.pbUigsClickLog(
                                    "book_tag",
                                    BookRecommendFragment.TAG,
                                    BookRecommendFragment.TAGNAME,
                                    "two_pic_bookListDetail_2",
                                    "双图书单详情",
                                    id,
                                    "",
                                    null
                            );
                        }
                    }
                });
            }
            // "title_more" fills the book_list_name view, and "name" fills the recommend_list
            // title.
            mBookList.setText(twoPicSubNameString);
            mRecommendTitle.setText(twoPicNameString);
            View mBookListBtn = view.findViewById(R.id.book_list_btn);
            // The more button opens ToolBookListActivity with no extras, whichever lists are
            // shown.
            mBookListBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(parentActivity, ToolBookListActivity.class);
                    parentActivity.startActivity(intent);

                    UigsUtil.pbUigsClickLog(
                            "book_tag",
                            BookRecommendFragment.TAG,
                            BookRecommendFragment.TAGNAME,
                            "two_pic_bookList",
                            "双图书单列表",
                            "",
                            "",
                            null
                    );
                }
            });
            mParentView.addView(view);
        }
    }

    /**
     * Shows up to eight editor-picked books in two rows of four. The title is set and the module
     * is added even when the array is missing.
     */
    private void processEditBook(JsonObject dataObject) {
        View view = LayoutInflater.from(parentActivity.getApplicationContext()).inflate(R.layout.edit_book_module, mParentView, false);
        LinearLayout mEditBookContainer1 = (LinearLayout) view.findViewById(R.id.edit_book_container_1);
        LinearLayout mEditBookContainer2 = (LinearLayout) view.findViewById(R.id.edit_book_container_2);
        TextView mEditTitle = (TextView) view.findViewById(R.id.edit_books);
        // gap between the four book covers in a row
        float space = (DeviceUtil.ScreenWidthInPixels - DeviceUtil.dip2px(57.0f) * 4 - DeviceUtil.dip2px(18f) * 2) / 3f;
        JsonArray editBooksArray = DefaultGsonUtil.getAsJsonArray(dataObject, "edit_selected", null);
        String nameString = DefaultGsonUtil.getAsString(dataObject, "name", "");
        if (editBooksArray != null) {
            int i = 0;
            for (JsonElement hot_item : editBooksArray) {
                // Items after the eighth are dropped.
                if (i < 8) {
                    MedicalBook book = new MedicalBook();
                    book.parseJson(hot_item.getAsJsonObject());
                    // Every cell is inflated against the first row, even cells later placed in the
                    // second. Both rows are LinearLayouts, so the layout params cast below still
                    // holds.
                    RelativeLayout bookItem = (RelativeLayout) LayoutInflater.from(parentActivity.getApplicationContext()).inflate(R.layout.recommed_book_item, mEditBookContainer1, false);
                    // The first cell of each row gets no margin. For example, i = 4 starts row two
                    // with 4 % 4 = 0, and i = 5 gets the gap.
                    if (i % 4 > 0) {
                        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) bookItem.getLayoutParams();
                        layoutParams.leftMargin = (int) space;
                        bookItem.setLayoutParams(layoutParams);
                    }
                    // isRank false means no badge, and clicks are logged as "edit_selected".
                    initBookItem(bookItem, book, false, i);
                    // Indices 0 to 3 go into the first row and 4 to 7 into the second.
                    if (i < 4) {
                        mEditBookContainer1.addView(bookItem);
                    } else {
                        mEditBookContainer2.addView(bookItem);
                    }
                    i++;
                } else {
                    break;
                }
            }
        }
        mEditTitle.setText(nameString);
        mParentView.addView(view);
    }

    /**
     * Shows a grid of category name strings and a button that hands off to the host's classify
     * screen. The module is added only when the "book_cata" array exists.
     */
    private void processBookCata(JsonObject dataObject) {
        View view = LayoutInflater.from(parentActivity.getApplicationContext()).inflate(R.layout.classify_module, mParentView, false);
        DefaultGsonUtil.getAsInt(dataObject, "num", 0);
        String classifyString = DefaultGsonUtil.getAsString(dataObject, "name", "");
        String classifySubString = DefaultGsonUtil.getAsString(dataObject, "title_more", "");
        JsonArray bookCataArray = DefaultGsonUtil.getAsJsonArray(dataObject, "book_cata", null);
        GridView mSifDataGrid = (GridView) view.findViewById(R.id.classifies_container);
        // The adapter holds this same list, which is filled further down and then refreshed with
        // notifyDataSetChanged.
        ArrayList<String> data = new ArrayList<>();
        SiftAdapter adapter = new SiftAdapter(data);
        mSifDataGrid.setAdapter(adapter);
        TextView mBookClassify = (TextView) view.findViewById(R.id.classfies);
        TextView mClassifyTitle = (TextView) view.findViewById(R.id.book_classify_name);
        mBookClassify.setText(classifyString);
        mClassifyTitle.setText(classifySubString);
        // Every grid click sends the fixed id "book_hot" and the fixed type name. Only the "item"
        // extra, the clicked string, changes from one cell to another.
        mSifDataGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String classifyID = "book_hot";
                String classifyName = "热门分类";
                // The position is checked against the adapter's current count before the item is
                // read.
                if (position < parent.getAdapter().getCount()) {
                    String clickItem = (String) parent.getAdapter().getItem(position);
                    Intent intent = new Intent(getActivity(), ToolBookClassifyDetailActivity.class);
                    intent.putExtra("item", clickItem);
                    intent.putExtra("type", classifyName);
                    intent.putExtra("id", classifyID);
                    getActivity().startActivity(intent);
                    // This log form also records the clicked position and the category text.
                    UigsUtil.pbUigsClickLog(
                            "book_tag",
                            BookRecommendFragment.TAG,
                            BookRecommendFragment.TAGNAME,
                            classifyID,
                            classifyName,
                            "",
                            position,
                            clickItem,
                            "",
                            null);
                }
            }
        });
        if (bookCataArray != null) {
            for (JsonElement item : bookCataArray) {
                // Each element must be a JSON primitive. Otherwise getAsString throws, and the
                // catch in onSuccess stops all later modules.
                data.add(item.getAsString());
            }
            // The grid was bound while the list was still empty, so it must be told the list has
            // changed.
            adapter.notifyDataSetChanged();
            View mBookClassifyBtn = view.findViewById(R.id.book_classify_btn);
            mBookClassifyBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Moving to the category screen is left to the host activity.
                    parentActivity.gotoClassify();
                }
            });
            mParentView.addView(view);
        }
    }

    /**
     * Shows one featured book with cover, title, author line and abstract, and the whole module is
     * clickable. It is added only when the entry holds a "new_book" object.
     */
    private void processNewBook(JsonObject dataObject) {
        String newString = DefaultGsonUtil.getAsString(dataObject, "name", "");
        JsonObject bookObject = DefaultGsonUtil.getAsJsonObject(dataObject, "new_book", null);
        if (bookObject != null){
            View view = LayoutInflater.from(parentActivity.getApplicationContext()).inflate(R.layout.new_book_module, mParentView, false);
            MedicalBook book = new MedicalBook();
            book.parseJson(bookObject);
            // The parsed book is kept as the tag, so the click handler can read it back and pass
            // its id on.
            view.setTag(book);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (v.getTag() != null) {
                        MedicalBook book = (MedicalBook) v.getTag();
                        gotoBookDetail(book);
                        UigsUtil.pbUigsClickLog(
                                "book_tag",
                                BookRecommendFragment.TAG,
                                BookRecommendFragment.TAGNAME,
                                "new_book",
                                "新书",
                                "",
                                "",
                                null
                        );
                    }
                }
            });
            NetWorkImageView mNewCoverImg = (NetWorkImageView) view.findViewById(R.id.new_cover_img);
            mNewCoverImg.setUrl(book.getImg());
            TextView mNewBookTitle = (TextView) view.findViewById(R.id.new_book_title);
            mNewBookTitle.setText(book.getBookName());
            String dynasty = book.getDynasty();
            String author = book.getAuthor();
            // A missing author is replaced by the placeholder 无名氏, so the author line is never
            // blank.
            if (author == null || "".equals(author)) {
                author = "无名氏";
            }
            if (dynasty == null || "".equals(dynasty)) {
                dynasty = "";
            }
            String bookauthor = "";
            // With dynasty D and author A the line reads "D•A". With no dynasty it is the author
            // alone.
            if (dynasty == null || "".equals(dynasty)) {
                bookauthor = author;
            } else {
                bookauthor = dynasty + "•" + author;
            }
            if (bookauthor == null) {
                bookauthor = "无名氏";
            }
            TextView mNewBookAuthor = (TextView) view.findViewById(R.id.new_book_author);
            mNewBookAuthor.setText(bookauthor);
            TextView mNewBookProfile = (TextView) view.findViewById(R.id.new_book_profile);
            mNewBookProfile.setText(book.getAbs());
            TextView mNewString = (TextView) view.findViewById(R.id.new_book);
            // The module heading comes from the entry's "name" field.
            mNewString.setText(newString);
            mParentView.addView(view);
        }
    }

    /**
     * Fills one cover cell used by both the hot-rank and editor-pick modules. isRank picks the
     * badge and the log labels, and position only matters for the badge.
     */
    private void initBookItem(RelativeLayout bookItem, MedicalBook book, boolean isRank, int position) {
        NetWorkImageView mCoverImg = (NetWorkImageView) bookItem.findViewById(R.id.cover_img);
        mCoverImg.setUrl(book.getImg());
        TextView mTitle = (TextView) bookItem.findViewById(R.id.title);
        mTitle.setText(book.getBookName());
        ImageView mIcon = (ImageView) bookItem.findViewById(R.id.i_icon);
        // Badges appear only in ranked cells 0 to 3. Other cells keep the icon's visibility from
        // the layout.
        if (isRank && position < 4) {
            mIcon.setVisibility(View.VISIBLE);
            switch (position) {
                case 0:
                    mIcon.setImageResource(R.drawable.book_1);
                    break;
                case 1:
                    mIcon.setImageResource(R.drawable.book_2);
                    break;
                case 2:
                    mIcon.setImageResource(R.drawable.book_3);
                    break;
                case 3:
                    mIcon.setImageResource(R.drawable.book_4);
                    break;
            }
        }
        // The author line uses the same rule as processNewBook: the placeholder for a missing
        // author, and "dynasty•author" when a dynasty is present.
        String dynasty = book.getDynasty();
        String author = book.getAuthor();
        if (author == null || "".equals(author)) {
            author = "无名氏";
        }
        if (dynasty == null || "".equals(dynasty)) {
            dynasty = "";
        }
        String bookauthor = "";
        if (dynasty == null || "".equals(dynasty)) {
            bookauthor = author;
        } else {
            bookauthor = dynasty + "•" + author;
        }
        if (bookauthor == null) {
            bookauthor = "";
        }
        if (bookauthor == null) {
            bookauthor = "无名氏";
        }
        TextView mAuthor = (TextView) bookItem.findViewById(R.id.author);
        mAuthor.setText(bookauthor);
        // The book is kept as the tag, so the shared click handler knows which book to open.
        bookItem.setTag(book);
        bookItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v.getTag() != null) {
                    MedicalBook book = (MedicalBook) v.getTag();
                    gotoBookDetail(book);
                    // The log is labelled hot rank or editor pick according to isRank, and carries
                    // the book's id and name.
                    UigsUtil.pbUigsClickLog(
                            "book_tag",
                            BookRecommendFragment.TAG,
                            BookRecommendFragment.TAGNAME,
                            isRank ? "hot_rank" : "edit_selected",
                            isRank ? "热门书籍" : "编辑精选",
                            book.getId(),
                            book.getName(),
                            null
                    );
                }
            }
        });
    }

    /**
     * Opens the book detail screen with the book's id and TAG as the "from" source.
     */
    private void gotoBookDetail(MedicalBook book) {
        Intent intent = new Intent(getActivity(), MedicalBookDetailActivity.class);
        intent.putExtra("book_id", book.getId());
        intent.putExtra("from", TAG);
        getActivity().startActivity(intent);
    }
}
