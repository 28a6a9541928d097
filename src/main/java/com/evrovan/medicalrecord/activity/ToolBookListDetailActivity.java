/*
 * Shows one book list: a header with an image and recommendation text, above the books it
 * contains, loaded by the album id passed in the intent. init builds the views, reads the id and,
 * only if one is present, starts the detail request. onSuccess fills name, profile and imgUrl,
 * reveals the share button and appends the parsed MedicalBook entries. The share action reads
 * those same fields, so before a successful response it falls back to empty strings. The screen is
 * registered on the default EventBus from onCreate to onDestroy. onEventMainThread copies a
 * changed favourite id onto the matching book.
 */
package com.evrovan.medicalrecord.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.evrovan.medicalrecord.R;
import com.evrovan.medicalrecord.adapter.BookDetailListAdapter;
import com.evrovan.medicalrecord.callback.MedicalRecordResponseCallback;
import com.evrovan.medicalrecord.callback.ShareCallback;
import com.evrovan.medicalrecord.dialog.ShareDialog;
import com.evrovan.medicalrecord.message.BookChangedEvent;
import com.evrovan.medicalrecord.model.MedicalBook;
import com.evrovan.medicalrecord.util.AppUtil;
import com.evrovan.medicalrecord.util.MobClickAgentUtil;
import com.evrovan.medicalrecord.util.UigsUtil;
import com.evrovan.medicalrecord.widgets.NetWorkImageView;
import com.evrovan.medicinelib.async.AsyncNetWorkTask;
import com.evrovan.medicinelib.callback.ResponseCallBack;
import com.evrovan.medicinelib.common.CommonActivity;
import com.evrovan.medicinelib.util.DefaultGsonUtil;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;

public class ToolBookListDetailActivity extends CommonActivity implements View.OnClickListener, ResponseCallBack,
        ShareCallback {
    public static final String TAG = "ToolBookListDetailActivity";
    public static final String TAGNAME = "书单详情";
    public static final String ALBUMID = "albumId";

    private View mBack;
    private View mShare;
    private ShareDialog mShareDialog;
    private View mTop;
    private NetWorkImageView mTopImg;
    private ListView mBookDetailList;
    private TextView mProfile;

    private BookDetailListAdapter adapter;

    private ArrayList<MedicalBook> bookList;
    private AsyncNetWorkTask task;

    private String id;
    private String name;
    private String profile;
    private String imgUrl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tool_book_list_detail);
        init();
        UigsUtil.pbUigsPvLog("book_tag", TAG, TAGNAME, "", null);
        // Registration happens after init, so bookList and the adapter already exist when the
        // first event arrives.
        EventBus.getDefault().register(this);

    }

    private void init() {
        mBack = findViewById(R.id.back);
        mBack.setOnClickListener(this);
        mShare = findViewById(R.id.share);
        mShare.setOnClickListener(this);
        mShareDialog = new ShareDialog(this, this);
        mBookDetailList = (ListView) findViewById(R.id.book_detail_list);
        // Passing the list as parent with attachToRoot false gives the header the list's layout
        // params without attaching it. addHeaderView attaches it instead.
        mTop = LayoutInflater.from(getApplicationContext()).inflate(R.layout.book_detail_list_top, mBookDetailList,
                false);
        mTopImg = (NetWorkImageView) mTop.findViewById(R.id.topImg);
        mProfile = (TextView) mTop.findViewById(R.id.profile);
        // The header is added before setAdapter, which older Android versions require. With a
        // header, ListView wraps the adapter in a HeaderViewListAdapter, so click positions are
        // shifted by one.
        mBookDetailList.addHeaderView(mTop);

        bookList = new ArrayList<MedicalBook>();
        adapter = new BookDetailListAdapter(this, bookList);
        mBookDetailList.setAdapter(adapter);
        mBookDetailList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The count includes the header. With 3 books the count is 4 and positions run
                // from 0 to 3. Position 0 is the header, whose item is null and is skipped below,
                // and position 1 is the first book.
                if (position < parent.getAdapter().getCount()) {
                    MedicalBook book = (MedicalBook) parent.getAdapter().getItem(position);

                    if (book != null) {
                        Intent intent = new Intent(ToolBookListDetailActivity.this, MedicalBookDetailActivity.class);
                        intent.putExtra("book_id", book.getId());
                        intent.putExtra("from", "ToolBookListDetailActivity");
                        UigsUtil.pbUigsClickLog("book_tag", TAG, TAGNAME, "bookDetail", "书籍详情", book.getId(), position, book.getName(), "", null);
                        startActivity(intent);
                    }
                }
            }
        });

        // Without an ALBUMID extra no request is made and the screen stays empty.
        id = getIntent().getStringExtra(ALBUMID);

        if (id != null) {
            task = new AsyncNetWorkTask(new MedicalRecordResponseCallback(this), AppUtil.getTcmUrl(
                    "zyb_book_album_detail", "&id=" + id));
            task.execute();
        }

    }

    @Override
    public void onClick(View v) {
        if (v == mBack) {
            finish();
        } else if (v == mShare) {
            // name and profile are null until onSuccess runs, hence the empty-string fallbacks
            // below. The share image is a fixed address rather than imgUrl.
            mShareDialog.setUrl(AppUtil.getHtmlUrl("/zhongyibang/yian/book_list", "&id=" + id));
            mShareDialog.setImg("http://img02.sogoucdn.com/app/a/200574/26877d609538ddc09bb5d47f2e54942a.jpg");
            mShareDialog.setTitle("我在大象中医阅读《" + (name == null ? "" : name) + "》，和我一起学习吧");
            mShareDialog.setContent(profile == null ? "" : profile);
            mShareDialog.show();
        }
    }

    @Override
    public void onSuccess(Object data, String url, int requestCode) {
        JsonObject jsonObject, contentObj;
        if (data != null) {
            jsonObject = (JsonObject) data;
            // Catching Throwable means a malformed response, such as a non-object element in
            // "book", is only logged. Books added before the failing element stay in bookList, but
            // notifyDataSetChanged is then skipped.
            try {
                String code = DefaultGsonUtil.getAsString(jsonObject, "code", null);
                if ("ok".equals(code)) {
                    contentObj = DefaultGsonUtil.getAsJsonObject(jsonObject, "content", null);
                    if (contentObj != null) {
                        // Sharing becomes available only once a content object has been received.
                        mShare.setVisibility(View.VISIBLE);
                        // The "" defaults make name and profile non-null after any successful
                        // response.
                        imgUrl = DefaultGsonUtil.getAsString(contentObj, "img", "");
                        profile = DefaultGsonUtil.getAsString(contentObj, "recomm", "");
                        name = DefaultGsonUtil.getAsString(contentObj, "name", "");
                        mTopImg.setUrl(imgUrl);
                        mProfile.setText(profile);

                        JsonArray jsonArray = DefaultGsonUtil.getAsJsonArray(contentObj, "book", null);

                        if (jsonArray != null) {
                            for (JsonElement element : jsonArray) {
                                // Unlike the list screen, elements are not filtered by id. Every
                                // element becomes a MedicalBook through its own parseJson.
                                MedicalBook book = new MedicalBook();
                                book.parseJson(element.getAsJsonObject());
                                bookList.add(book);
                            }
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onFailure(Throwable error, String content, int requestCode) {

    }

    @Override
    public void shareCallback(boolean success) {
        // Only a successful share closes the dialog. A failed share leaves it open so the user can
        // try again.
        if (success && mShareDialog != null) {
            mShareDialog.dismiss();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dismissing here keeps the dialog's window from outliving the finished activity.
        if (mShareDialog != null) {
            mShareDialog.dismiss();
        }
        if (task != null) {
            task.setStopped(true);
        }
        EventBus.getDefault().unregister(this);
    }

    @SuppressWarnings("unused")
    public void onEventMainThread(BookChangedEvent event) {
        // Only type 0 events with at least one changed book are handled, and only the first
        // changed book is used.
        if (event.getType() == 0 && event.getChangedBooks() != null
                && event.getChangedBooks().size() > 0 && bookList != null && adapter != null) {
            MedicalBook book = event.getChangedBooks().get(0);
            // Books are matched by id, and the loop stops at the first match.
            for (MedicalBook b : bookList) {
                if (book.getId().equals(b.getId())) {
                    b.setFavId(book.getFavId());
                    break;
                }
            }

            // The adapter is notified even when no book matched.
            adapter.notifyDataSetChanged();
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        MobClickAgentUtil.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobClickAgentUtil.onPause(this);
    }
}
