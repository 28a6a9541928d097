/*
 * Shows the book lists fetched from the server and opens the detail screen for the tapped one.
 * init wires the back button and a ListView backed by BookListAdapter over bookList, then starts a
 * single AsyncNetWorkTask and passes this activity, as the ResponseCallBack, wrapped in
 * MedicalRecordResponseCallback. onSuccess parses the response, appends rows to bookList and calls
 * notifyDataSetChanged to refresh the list. onDestroy marks the task stopped.
 */
package com.evrovan.medicalrecord.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.evrovan.medicalrecord.R;
import com.evrovan.medicalrecord.adapter.BookListAdapter;
import com.evrovan.medicalrecord.callback.MedicalRecordResponseCallback;
import com.evrovan.medicalrecord.model.BookListItem;
import com.evrovan.medicalrecord.util.AppUtil;
import com.evrovan.medicalrecord.util.MobClickAgentUtil;
import com.evrovan.medicalrecord.util.UigsUtil;
import com.evrovan.medicinelib.async.AsyncNetWorkTask;
import com.evrovan.medicinelib.callback.ResponseCallBack;
import com.evrovan.medicinelib.common.CommonActivity;
import com.evrovan.medicinelib.util.DefaultGsonUtil;

import java.util.ArrayList;

/**
 * 工具里的书单列表页面
 * 
 */
public class ToolBookListActivity extends CommonActivity implements View.OnClickListener, ResponseCallBack {
    public static final String TAG = "ToolBookListActivity";
    public static final String TAGNAME = "书单列表";

    private View mBack;
    private ListView mBookList;
    private BookListAdapter adapter;
    private ArrayList<BookListItem> bookList;

    private AsyncNetWorkTask task;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tool_book_list);
        init();
        UigsUtil.pbUigsPvLog("book_tag", TAG, TAGNAME, "", null);

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The null check covers a destroy that comes before init has assigned the task.
        if (task != null) {
            task.setStopped(true);
        }
    }

    private void init() {
        mBack = findViewById(R.id.back);
        mBack.setOnClickListener(this);
        mBookList = (ListView) findViewById(R.id.book_list);
        bookList = new ArrayList<BookListItem>();
        adapter = new BookListAdapter(bookList);
        mBookList.setAdapter(adapter);
        mBookList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // This list has no header view, so position indexes the adapter's items directly.
                // Row 0 is the first book list.
                BookListItem item = (BookListItem) parent.getAdapter().getItem(position);
                if(item != null) {
                    Intent intent = new Intent(ToolBookListActivity.this, ToolBookListDetailActivity.class);
                    // The detail screen reads this id back from the ALBUMID extra in its own init.
                    intent.putExtra(ToolBookListDetailActivity.ALBUMID, item.getId());
                    UigsUtil.pbUigsClickLog("book_tag", TAG, TAGNAME, "bookListDetail", ToolBookListDetailActivity.TAGNAME, item.getId(), position, item.getName(), "", null);
                    startActivity(intent);
                }

            }
        });

        // The second argument is the extra query suffix. The detail screen passes "&id=..." there,
        // and the list needs no parameters, so it passes an empty string.
        task = new AsyncNetWorkTask(new MedicalRecordResponseCallback(this), AppUtil.getTcmUrl("zyb_book_album_list", ""));
        task.execute();
    }

    @Override
    public void onClick(View v) {
        if (v == mBack) {
            finish();
        }
    }

    @Override
    public void onSuccess(Object data, String url, int requestCode) {
        JsonObject jsonObject;
        if (data != null) {
            jsonObject = (JsonObject) data;
            // A missing code gives null, which fails the equals check. Anything other than exactly
            // "ok" leaves the list empty.
            String code = DefaultGsonUtil.getAsString(jsonObject, "code", null);
            if ("ok".equals(code)) {
                JsonArray jsonArray = DefaultGsonUtil.getAsJsonArray(jsonObject, "content", null);
                if(jsonArray != null) {
                    // Each element of "content" must be a JSON object, or getAsJsonObject throws.
                    for(JsonElement element: jsonArray) {
                        jsonObject = element.getAsJsonObject();
                        // id defaults to null so that entries without one are skipped below. img
                        // and name default to empty strings, so items never hold null for them.
                        String id = DefaultGsonUtil.getAsString(jsonObject, "id", null);
                        String imgUrl = DefaultGsonUtil.getAsString(jsonObject, "img", "");
                        String name = DefaultGsonUtil.getAsString(jsonObject, "name", "");
                        if(id != null) {
                            BookListItem item = new BookListItem(id, imgUrl, name);
                            bookList.add(item);
                        }
                    }
                    // The adapter is notified only when a "content" array was present, even if
                    // every entry in it was skipped.
                    adapter.notifyDataSetChanged();
                }

            }
        }
    }

    /**
     * A failed request leaves the list empty and shows nothing to the user.
     */
    @Override
    public void onFailure(Throwable error, String content, int requestCode) {

    }

    @Override
    protected void onResume() {
        super.onResume();
        // These calls are paired with the onPause call below on every visible period of the
        // screen.
        MobClickAgentUtil.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobClickAgentUtil.onPause(this);
    }
}
