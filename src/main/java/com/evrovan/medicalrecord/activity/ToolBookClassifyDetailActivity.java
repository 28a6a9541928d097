/*
 * Lists the books in one category. The id and item extras become a JSON query sent to
 * zyb_search_book, and onSuccess appends each returned book to the adapter's list. Tapping a book
 * opens its detail screen, and BookChangedEvent messages copy a new favorite id onto the matching
 * listed book. onDestroy marks any pending request stopped.
 */
package com.evrovan.medicalrecord.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.evrovan.medicalrecord.R;
import com.evrovan.medicalrecord.adapter.BookDetailListAdapter;
import com.evrovan.medicalrecord.callback.MedicalRecordResponseCallback;
import com.evrovan.medicalrecord.message.BookChangedEvent;
import com.evrovan.medicalrecord.model.MedicalBook;
import com.evrovan.medicalrecord.util.AppUtil;
import com.evrovan.medicalrecord.util.MobClickAgentUtil;
import com.evrovan.medicalrecord.util.UigsUtil;
import com.evrovan.medicinelib.async.AsyncNetWorkTask;
import com.evrovan.medicinelib.callback.ResponseCallBack;
import com.evrovan.medicinelib.common.CommonActivity;
import com.evrovan.medicinelib.util.DefaultGsonUtil;

import de.greenrobot.event.EventBus;

import java.net.URLEncoder;
import java.util.ArrayList;

/**
 * 书籍分类详情Activity
 */

public class ToolBookClassifyDetailActivity extends CommonActivity implements ResponseCallBack,View.OnClickListener{
	
	public static final String ID = "id";
	public static final String TYPE = "type";
	public static final String ITEM = "item";
	public static final String TAG = "ToolBookClassifyDetailActivity";
	public static final String TAGNAME = "书籍分类详情";
	
	private String id;
	private String type;
	private String item;

	
	private View mBack;
	private TextView mTitle;
	private ListView mClassifyDetailList;
	
	private ArrayList<MedicalBook> medicalBooks;
	private BookDetailListAdapter adapter;
	/**
	 * Kept so onDestroy can mark it stopped; it stays null when an extra is missing and no request
	 * is sent.
	 */
	private AsyncNetWorkTask task;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_tool_book_classify_detail);
		init();
		UigsUtil.pbUigsPvLog("book_tag",TAG, TAGNAME,
				"", null);
		// Registered for BookChangedEvent, paired with the unregister call in onDestroy.
		EventBus.getDefault().register(this);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if(task != null)
			task.setStopped(true);
		EventBus.getDefault().unregister(this);
	}
	
	private void init(){
		mBack = findViewById(R.id.back);
		mBack.setOnClickListener(this);
		mTitle = (TextView) findViewById(R.id.title);
		mClassifyDetailList = (ListView)findViewById(R.id.book_classify_detail_list);
		medicalBooks = new ArrayList<MedicalBook>();
		// The adapter shares this list, so rows appear by adding to medicalBooks and calling
		// notifyDataSetChanged.
		adapter = new BookDetailListAdapter(this, medicalBooks);
		mClassifyDetailList.setAdapter(adapter);
		mClassifyDetailList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				MedicalBook medicalBook = (MedicalBook)parent.getAdapter().getItem(position);
				if(medicalBook != null){
					Intent intent = new Intent(ToolBookClassifyDetailActivity.this,
							MedicalBookDetailActivity.class);
					intent.putExtra("book_id", medicalBook.getId());
					// Passes this screen's TAG as the from extra along with the book id.
					intent.putExtra("from", TAG);
					
					/* UIGS-统计书籍详情*/
					UigsUtil.pbUigsClickLog("book_tag", TAG, 
							TAGNAME, "bookDetail", 
							"书籍详情", medicalBook.getId() ,position,
							medicalBook.getName(), "",
							null);
					ToolBookClassifyDetailActivity.this.startActivity(intent);
				}
			}
		});
		
		id = getIntent().getStringExtra(ID);
		type = getIntent().getStringExtra(TYPE);
		item = getIntent().getStringExtra(ITEM);
		// All three extras must be present; type is only checked and is not part of the query. The
		// title shows item.
		if(type!=null&&item!=null&&id!=null){
			mTitle.setText(item);
			JsonObject object = new JsonObject();
			JsonArray array = new JsonArray();
			array.add(new JsonPrimitive(item));
			object.add(id, array);
			// The query maps id to a one-element array holding item. For example, id "k" and item
			// "v" give {"k":["v"]}, which URL-encodes to %7B%22k%22%3A%5B%22v%22%5D%7D.
			String query = object.toString();
			try {
				query = URLEncoder.encode(query, "utf-8");
			} catch (Throwable e) {
				// If encoding throws, the raw JSON text is sent as the query.
				e.printStackTrace();
			}
			task = new AsyncNetWorkTask(new MedicalRecordResponseCallback(
					ToolBookClassifyDetailActivity.this), AppUtil.getTcmUrl("zyb_search_book","&query="+query));
			task.execute();
		}
		
	}

	@Override
	public void onClick(View v) {
		if(v == mBack){
			this.finish();
		}
	}
	
	@Override
	public void onSuccess(Object data, String url, int requestCode) {
		if(data != null){
			JsonObject object = (JsonObject) data;
			try {
				String code = DefaultGsonUtil.getAsString(object, "code", null);
				if("ok".equals(code)){
					JsonArray array = DefaultGsonUtil.getAsJsonArray(object, "content", null);
					if(array != null){
						for(JsonElement element : array){
							MedicalBook medicalBook = new MedicalBook();
							medicalBook.parseJson(element.getAsJsonObject());
							medicalBooks.add(medicalBook);
						}
						adapter.notifyDataSetChanged();
					}
				}
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void onFailure(Throwable e, String url, int requestCode) {
		
	}
	
	/**
	 * Only type 0 events are used, and only their first changed book. Its favorite id is copied
	 * onto the first listed book with the same id, and then the list is redrawn.
	 */
	public void onEventMainThread(BookChangedEvent event) {
		if (event.getType() != 0
				|| event.getChangedBooks() == null
				|| event.getChangedBooks().size() <= 0 || medicalBooks == null
				|| adapter == null) {
			return;
		}
		MedicalBook medicalBook = event.getChangedBooks().get(0);
		for (MedicalBook book : medicalBooks) {
			if (medicalBook.getId().equals(book.getId())) {
				book.setFavId(medicalBook.getFavId());
				break;
			}
		}
		adapter.notifyDataSetChanged();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Paired with the MobClickAgentUtil call in onPause.
		MobClickAgentUtil.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobClickAgentUtil.onPause(this);
	}
}
