/*
 * Shows one book section as a search hit. The constructor finds the title, detail and read views
 * in parent. initDetail makes the read view open ReaderActivity for the book and sends a
 * zyb_search_content request whose content is a JSON body built from BookQuery and KV. onSuccess
 * takes the first hit's _source, turns the server's em highlight tags into coloured font tags and
 * fills the title and detail views. recycle stops the pending request.
 */
package com.evrovan.medicalrecord.module;

import android.app.Activity;
import android.content.Intent;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.evrovan.medicalrecord.R;
import com.evrovan.medicalrecord.activity.ReaderActivity;
import com.evrovan.medicalrecord.callback.MedicalRecordResponseCallback;
import com.evrovan.medicalrecord.model.MedicalBook;
import com.evrovan.medicalrecord.util.AppUtil;
import com.evrovan.medicinelib.async.AsyncNetWorkTask;
import com.evrovan.medicinelib.callback.ResponseCallBack;
import com.evrovan.medicinelib.util.DefaultGsonUtil;

import java.net.URLEncoder;
import java.util.ArrayList;

/**
 * 书籍章节描述模块
 */
public class BookChapterDescModule implements ResponseCallBack {
    private TextView mTitleView;
    private TextView mDetailView;
    private TextView mChapterReadView;
    private Activity mContext;
    private View parentView;
    private String mSearchQuery;
    private String mBookId;
    private String mSectionNum;
    private AsyncNetWorkTask task;

    /**
     * parent must contain TextViews with ids chapter_title, chapter_desc and chapter_read.
     */
    public BookChapterDescModule(Activity context, View parent) {
        parentView = parent;
        mContext = context;
        mTitleView = (TextView)parentView.findViewById(R.id.chapter_title);
        mDetailView = (TextView)parentView.findViewById(R.id.chapter_desc);
        mChapterReadView = (TextView) parentView.findViewById(R.id.chapter_read);
    }

    /**
     * 初始化各个控件的显示
     * @param book
     * @param bookId
     * @param num
     * @param query
     * @param start
     */
    public void initDetail(final MedicalBook book,final String bookId,final String num,
                           final String query,final int start) {
        // An empty query, book id or section number returns before any listener or request is set,
        // so the views keep their previous content.
        if (TextUtils.isEmpty(query) || TextUtils.isEmpty(bookId) || TextUtils.isEmpty(num)) {
            return;
        }
        if (TextUtils.isEmpty(bookId)) {
            return;
        }
        // book is only read when the view is tapped, so it must be non-null by then.
        mChapterReadView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(mContext, ReaderActivity.class);
                intent.putExtra("book_id", bookId);
                intent.putExtra("book_name", book.getName());
                intent.putExtra("fav_id", book.getFavId());
                intent.putExtra("book_desc", book.getAbs());
                intent.putExtra("book_img",book.getImg());
                intent.putExtra("book_author",book.getAuthor());
                intent.putExtra("book_dynasty",book.getDynasty());
                // A negative start is passed to the reader as 0.
                intent.putExtra("chapterStartPos",start<0?0:start);
                mContext.startActivity(intent);
            }
        });
        // The SerializedName annotations give a single book array holding two name/value pairs,
        // book_id and section_num.
        String content = AppUtil.toJson(new BookQuery(bookId, num));
        // If serialisation yields nothing, no request is sent.
        if (!TextUtils.isEmpty(content)) {
                String queryDecode = query;
            try {
                // On an encoding failure nothing is sent and the click listener stays in place.
                queryDecode = URLEncoder.encode(queryDecode, "utf-8");
            } catch (Throwable e) {
                e.printStackTrace();
                return ;
            }
            try {
                // The JSON is URL-encoded so its quotes and braces survive inside the query
                // string.
                content = URLEncoder.encode(content, "utf-8");
            } catch (Throwable e) {
                e.printStackTrace();
                return ;
            }
            // Searches type book for the given section and query; the reply arrives in onSuccess.
            task = new AsyncNetWorkTask(new MedicalRecordResponseCallback(this), AppUtil.getTcmUrl("zyb_search_content", "&content=" + content + "&query=" + queryDecode + "&type=book"));
            task.execute();
        }
    }

    @Override
    public void onSuccess(Object data, String url, int requestCode) {
        if (data != null) {
            JsonObject result = (JsonObject) data;
            try {
                String rcode = DefaultGsonUtil.getAsString(result, "code", null);
                if ("ok".equals(rcode)) {
                    JsonArray array = DefaultGsonUtil.getAsJsonArray(result, "content", null);
                    // Only the first hit is used; an empty or missing array leaves the views
                    // unchanged.
                    if (array != null && array.size() > 0) {
                        result = DefaultGsonUtil.getAsJsonObject(array.get(0).getAsJsonObject(), "_source", null);
                        if (result != null) {
                            String bookName = DefaultGsonUtil.getAsString(result,"book_name","");
                            String content = DefaultGsonUtil.getAsString(result,"content","");
                            String title = DefaultGsonUtil.getAsString(result,"section_title","");
                            // The title reads 《book》- section. Each em pair becomes a font tag in
                            // #982225, so Html.fromHtml colours the matched words; for example, x
                            // wrapped in em becomes x wrapped in that font tag.
                            mTitleView.setText(Html.fromHtml("《"+bookName.replace("<em>","<font color=\"#982225\">").replace("</em>","</font>")+"》- "+title.replace("<em>","<font color=\"#982225\">").replace("</em>","</font>")));
                            mDetailView.setText(Html.fromHtml(content.replace("<em>","<font color=\"#982225\">").replace("</em>","</font>")));
                        }
                    }

                }
            } catch (Throwable e) {
                // Any cast or parse error is printed, and the views keep their previous text.
                e.printStackTrace();
            }
        }
    }

    /**
     * Failures are ignored, and the views stay as they were.
     */
    @Override
    public void onFailure(Throwable throwable, String url, int requestCode) {

    }

    /**
     * Request body: one array named book made of name/value pairs.
     */
    private static class BookQuery {
        @Expose
        @SerializedName("book")
        private ArrayList<KV> book;

        public BookQuery(String bookId, String sectionNum) {
            book = new ArrayList<KV>();
            book.add(new KV("book_id", bookId));
            book.add(new KV("section_num", sectionNum));
        }
    }

    /**
     * One name/value entry of the book array; both fields are serialised under their
     * SerializedName keys.
     */
    private static class KV {
        @Expose
        @SerializedName("name")
        private String name;
        @Expose
        @SerializedName("value")
        private String value;

        public KV(String name, String value) {
            this.name = name;
            this.value = value;
        }
    }

    /**
     * Stops only the most recent task created by initDetail.
     */
    public void recycle() {
        if(task != null){
            task.setStopped(true);
        }
    }
}
