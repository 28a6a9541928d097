/*
 * Lists all of the user's note details with book name, type, passage and text, and deletes one
 * after confirmation. onResume reloads the notes, and a map from carrier id to book name, from the
 * local daos, so changes made elsewhere show when the screen returns. A delete tap opens
 * DefaultDialog with the note as payload. Its callback deletes the note locally, passes the delete
 * to SyncDataManager, drops the row and posts NoteBookDataDeleteEvent.
 */
package com.evrovan.medicalrecord.activity;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.evrovan.medicalrecord.R;
import com.evrovan.medicalrecord.callback.DialogCallback;
import com.evrovan.medicalrecord.config.AppConfig;
import com.evrovan.medicalrecord.dao.NoteCarrierDao;
import com.evrovan.medicalrecord.dao.NoteDetailDao;
import com.evrovan.medicalrecord.dialog.DefaultDialog;
import com.evrovan.medicalrecord.manager.SyncDataManager;
import com.evrovan.medicalrecord.message.NoteBookDataDeleteEvent;
import com.evrovan.medicalrecord.model.NoteCarrierItem;
import com.evrovan.medicalrecord.model.NoteDetailItem;
import com.evrovan.medicinelib.adapter.ItemListAdapter;
import com.evrovan.medicinelib.common.CommonActivity;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 我的笔记: the user's notes and corrections, newest first, each with its book and passage.
 */
public class NoteListActivity extends CommonActivity implements View.OnClickListener, DialogCallback {

    private View mBack;
    private View mEmpty;
    private ArrayList<NoteDetailItem> mNotes;
    /**
     * Maps carrier id to book name; onResume adds entries but never removes any.
     */
    private HashMap<String, String> mBookNames;
    private NoteAdapter mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_note_list);
        mBack = findViewById(R.id.back);
        mBack.setOnClickListener(this);
        mEmpty = findViewById(R.id.empty);
        mNotes = new ArrayList<>();
        mBookNames = new HashMap<>();
        // The adapter holds the mNotes object itself, so the list must be refilled in place, never
        // replaced.
        mAdapter = new NoteAdapter();
        ((ListView) findViewById(R.id.note_list)).setAdapter(mAdapter);
    }

    @Override
    protected void onResume() {
        super.onResume();
        mNotes.clear();
        // The list is replaced on every resume, including the first, which is when rows first
        // appear.
        mNotes.addAll(new NoteDetailDao().queryAll(AppConfig.UID));
        for (NoteCarrierItem book : new NoteCarrierDao().queryAll(AppConfig.UID)) {
            mBookNames.put(book.getId(), book.getName());
        }
        refresh();
    }

    private void refresh() {
        mAdapter.notifyDataSetChanged();
        // The empty view shows whenever no notes remain, including after the last one is deleted.
        mEmpty.setVisibility(mNotes.isEmpty() ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onClick(View v) {
        if (v == mBack) {
            finish();
        }
    }

    @Override
    public void dialogCallback(int code, Object o) {
        // The payload is the note given to the dialog in getView; the code argument is not used.
        NoteDetailItem item = (NoteDetailItem) o;
        new NoteDetailDao().deleteNoteDetailById(item.getId(), AppConfig.UID, false);
        SyncDataManager.syncDeleteNoteDetailItem(item.getId(), AppConfig.UID);
        // The payload is the same object that was taken from mNotes, so remove finds it.
        mNotes.remove(item);
        refresh();
        // Posted after the local delete and the list update, carrying the deleted note's id.
        EventBus.getDefault().post(new NoteBookDataDeleteEvent(item.getId()));
    }

    private class NoteAdapter extends ItemListAdapter<NoteDetailItem> {
        NoteAdapter() {
            super(mNotes);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Rows are recycled, so every text and the delete listener are set again on each call,
            // and a reused row shows nothing stale.
            if (convertView == null) {
                convertView = LayoutInflater.from(NoteListActivity.this).inflate(R.layout.note_list_item, parent, false);
            }
            final NoteDetailItem item = mNotes.get(position);
            // A note whose carrier has no stored name shows an empty title instead of the brackets
            // around null.
            String bookName = mBookNames.get(item.getCarrierId());
            ((TextView) convertView.findViewById(R.id.book_name)).setText(bookName == null ? "" : "《" + bookName + "》");
            ((TextView) convertView.findViewById(R.id.note_type)).setText(
                    NoteDetailItem.TYPE_CORRECT.equals(item.getType()) ? "纠错" : "笔记");
            ((TextView) convertView.findViewById(R.id.article)).setText(item.getArticle());
            ((TextView) convertView.findViewById(R.id.content)).setText(item.getContent());
            convertView.findViewById(R.id.delete).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    new DefaultDialog(NoteListActivity.this, 0, NoteListActivity.this, item, "是否删除笔记").show();
                }
            });
            return convertView;
        }
    }
}
