/*
 * Fills a table-of-contents ListView once with DirectoryItem rows through a plain ArrayAdapter. A
 * tap on an entry opens ReaderActivity at that entry. initDirectory does nothing after its first
 * call with a non-null list, and isInited reports whether that has happened.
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
public class BookChapterDirectoryModule {
    /**
     * Becomes true only when initDirectory gets a non-null list; a null list leaves it false, so a
     * later call can still fill the directory.
     */
    private boolean inited;
    private ListView mDirectory;
    private Activity mContext;
    private View parentView;

    public BookChapterDirectoryModule(Activity context, View parent) {
        mContext = context;
        parentView = parent;
        // parent must contain a ListView with id directory.
        mDirectory = (ListView)parentView.findViewById(R.id.directory);
        inited = false;
    }

  public void initDirectory(final String mBookId , final MedicalBook book , ArrayList<DirectoryItem> items) {
      if (!inited) {
          if (items != null) {
              inited = true;
              // Each row uses the directory_item layout; ArrayAdapter shows each item's toString()
              // in it.
              final ArrayAdapter<DirectoryItem> mAdapter = new ArrayAdapter<DirectoryItem>(mContext, R.layout.directory_item, items);
              mDirectory.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                  @Override
                  public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                      // 跳转到阅读界面，传入目录
                      MobClickAgentUtil.onEvent(mContext.getApplicationContext(),"dir");
                      // Passes the book's fields plus the tapped DirectoryItem, cast to
                      // Serializable, so ReaderActivity opens at that entry.
                      Intent intent = new Intent(mContext, ReaderActivity.class);
                      intent.putExtra("book_id", mBookId);
                      intent.putExtra("book_name", book.getName());
                      intent.putExtra("fav_id", book.getFavId());
                      intent.putExtra("book_desc", book.getAbs());
                      intent.putExtra("book_img",book.getImg());
                      intent.putExtra("book_author",book.getAuthor());
                      intent.putExtra("book_dynasty",book.getDynasty());
                      intent.putExtra("directory_item", (Serializable) mAdapter.getItem(position));
                      mContext.startActivity(intent);
                  }
              });
              // The listener and adapter are both in place before any tap can arrive, so their
              // order here doesn't matter.
              mDirectory.setAdapter(mAdapter);
          }
      }
  }

    public boolean isInited(){
        return inited;
    }
}
