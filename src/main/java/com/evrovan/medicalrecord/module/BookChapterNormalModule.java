/*
 * Fills a table-of-contents ListView once with DirectoryItem rows and opens ReaderActivity at the
 * tapped entry. It follows the same flow as BookChapterDirectoryModule, but sets the adapter
 * before the click listener. initDirectory ignores every call after the first one that supplies a
 * non-null list, and isInited lets callers check this before building the directory again.
 */
package com.evrovan.medicalrecord.module;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.evrovan.medicalrecord.R;
import com.evrovan.medicalrecord.activity.ReaderActivity;
import com.evrovan.medicalrecord.model.DirectoryItem;
import com.evrovan.medicalrecord.model.MedicalBook;
import com.evrovan.medicalrecord.util.MobClickAgentUtil;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * 书籍目录模块
 */

public class BookChapterNormalModule {
    /**
     * Becomes true only when initDirectory gets a non-null list, so a call with null can be
     * followed by a later, successful one.
     */
    private boolean inited;
    private ListView mDirectory;
    private Activity mContext;
    private View parentView;

    public BookChapterNormalModule(Activity context, View parent) {
        mContext = context;
        parentView = parent;
        // parent must contain a ListView with id directory.
        mDirectory = (ListView) parentView.findViewById(R.id.directory);
        inited = false;
    }

    public void initDirectory(final String mBookId, final MedicalBook book, ArrayList<DirectoryItem> items) {
        if (!inited) {
            if (items != null) {
                inited = true;
                // ArrayAdapter renders each DirectoryItem's toString() into the directory_item
                // layout.
                final ArrayAdapter<DirectoryItem> mAdapter = new ArrayAdapter<DirectoryItem>(mContext, R.layout.directory_item, items);
                mDirectory.setAdapter(mAdapter);
                mDirectory.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                        // Logs a dir event before opening the reader.
                        MobClickAgentUtil.onEvent(mContext.getApplicationContext(), "dir");
                        Intent intent = new Intent(mContext, ReaderActivity.class);
                        intent.putExtra("book_id", mBookId);
                        intent.putExtra("book_name", book.getName());
                        intent.putExtra("fav_id", book.getFavId());
                        intent.putExtra("book_desc", book.getAbs());
                        intent.putExtra("book_img", book.getImg());
                        intent.putExtra("book_author", book.getAuthor());
                        intent.putExtra("book_dynasty", book.getDynasty());
                        // The tapped entry, cast to Serializable, goes to ReaderActivity along
                        // with the book's fields so reading starts there.
                        intent.putExtra("directory_item", (Serializable) mAdapter.getItem(position));
                        mContext.startActivity(intent);
                    }
                });
            }
        }
    }

    /**
     * True once a non-null list has been shown; it never resets.
     */
    public boolean isInited() {
        return inited;
    }
}
