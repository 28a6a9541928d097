/*
 * Edits a note or a correction on a marked passage; the book, chapter and positions come from
 * intent extras. When a detailId is given, the existing item is loaded from NoteDetailDao, and its
 * text and positions replace the extras. Saving stores the book's carrier record and then the
 * detail item locally, passes the item to SyncDataManager, posts NoteDataChangedEvent for the
 * carrier and finishes.
 */
package com.evrovan.medicalrecord.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.evrovan.medicalrecord.R;
import com.evrovan.medicalrecord.config.AppConfig;
import com.evrovan.medicalrecord.dao.NoteCarrierDao;
import com.evrovan.medicalrecord.dao.NoteDetailDao;
import com.evrovan.medicalrecord.manager.SyncDataManager;
import com.evrovan.medicalrecord.message.NoteDataChangedEvent;
import com.evrovan.medicalrecord.model.NoteCarrierItem;
import com.evrovan.medicalrecord.model.NoteDetailItem;
import com.evrovan.medicalrecord.util.AppUtil;
import com.evrovan.medicinelib.common.CommonActivity;

import de.greenrobot.event.EventBus;

/**
 * 写笔记 / 纠错: the passage the reader marked, and the text the user writes about it. A note is kept
 * under the id of its underline (detailId); a correction gets an id of its own.
 */
public class NoteEditActivity extends CommonActivity implements View.OnClickListener {

    private View mBack;
    private View mSave;
    private EditText mContent;

    /**
     * These are read once from the extras in onCreate and used by save; only mStartPos and mEndPos
     * can later change, when an existing item is loaded.
     */
    private String mEditType;
    private String mCarrierType;
    private String mCarrierId;
    private String mDetailId;
    private String mArticle;
    private int mChapterNum;
    private int mStartPos;
    private int mEndPos;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_note_edit);
        mEditType = getIntent().getStringExtra("editType");
        mCarrierType = getIntent().getStringExtra("carrierType");
        mCarrierId = getIntent().getStringExtra("carrierId");
        mDetailId = getIntent().getStringExtra("detailId");
        mArticle = getIntent().getStringExtra("carrierContent");
        mChapterNum = getIntent().getIntExtra("chapterNum", 0);
        mStartPos = getIntent().getIntExtra("chapterStartPos", 0);
        mEndPos = getIntent().getIntExtra("chapterEndPos", 0);

        mBack = findViewById(R.id.back);
        mSave = findViewById(R.id.save);
        mContent = (EditText) findViewById(R.id.content);
        mBack.setOnClickListener(this);
        mSave.setOnClickListener(this);
        ((TextView) findViewById(R.id.title)).setText(NoteDetailItem.TYPE_CORRECT.equals(mEditType) ? "纠错" : "写笔记");
        ((TextView) findViewById(R.id.article)).setText(mArticle);
        // If no stored row matches the id, the extras stay in effect, but save still reuses
        // mDetailId as the id.
        if (mDetailId != null) {
            NoteDetailItem item = new NoteDetailDao().queryById(mDetailId, AppConfig.UID);
            if (item != null) {
                mContent.setText(item.getContent());
                // Stored positions win over the extras, so re-editing keeps the original range.
                mStartPos = item.getChapterStartPosition();
                mEndPos = item.getChapterEndPosition();
            }
        }
    }

    @Override
    public void onClick(View v) {
        if (v == mBack) {
            finish();
        } else if (v == mSave) {
            save();
        }
    }

    private void save() {
        String content = mContent.getText().toString().trim();
        // Blank input is refused; for example, "  " trims to empty.
        if (TextUtils.isEmpty(content)) {
            Toast.makeText(this, "请输入内容", Toast.LENGTH_SHORT).show();
            return;
        }
        long now = System.currentTimeMillis();
        // Any editType other than TYPE_CORRECT, including null, is saved as a note.
        String type = NoteDetailItem.TYPE_CORRECT.equals(mEditType) ? NoteDetailItem.TYPE_CORRECT : NoteDetailItem.TYPE_NOTE;
        // A new item gets an MD5 id from the current millis plus a fixed suffix. An edit keeps its
        // id, so saveNoteDetail gets the same id again.
        String id = mDetailId != null ? mDetailId : AppUtil.getMD5(now + "sfghfyllmx_rand");
        // mStartPos and mEndPos each fill two constructor slots, and now is passed as the
        // timestamp.
        NoteDetailItem item = new NoteDetailItem(id, mCarrierId, mChapterNum, mStartPos, mStartPos, mEndPos, mEndPos,
                mArticle, content, now, 1, 0, type, mCarrierType);
        Intent intent = getIntent();
        // The carrier record is built from the book extras, with null and zero for the fields this
        // screen does not know, and is saved before the detail.
        new NoteCarrierDao().saveNoteBookItem(new NoteCarrierItem(mCarrierId, intent.getStringExtra("bookTitle"),
                intent.getStringExtra("bookCover"), intent.getStringExtra("bookAuthor"),
                intent.getStringExtra("bookAge"), null, 0, now, 0, 0, mCarrierType), AppConfig.UID);
        new NoteDetailDao().saveNoteDetail(item, AppConfig.UID);
        // Sync and the event come after both local writes, so a listener that reads the daos on
        // the event finds the new item.
        SyncDataManager.syncUpdateNoteDetailItem(item, AppConfig.UID);
        EventBus.getDefault().post(new NoteDataChangedEvent(mCarrierId));
        Toast.makeText(this, "已保存", Toast.LENGTH_SHORT).show();
        finish();
    }
}
