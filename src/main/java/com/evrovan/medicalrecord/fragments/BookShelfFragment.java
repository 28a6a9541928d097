/*
 * Shows the user's saved books in a grid, backed by a local database and a remote favourites list,
 * and lets the user open, delete or multi-delete them. On creation the grid is filled from the
 * database; only when that is empty is the remote list fetched, stored locally, and its content
 * and directory files queued for download. Deletes go to the server first, and the matching books
 * leave the list and the database only after an "ok" reply. One network task is kept at a time,
 * and onSuccess tells load replies from delete replies by the callback code. Book list changes are
 * both broadcast and received over EventBus.
 */
package com.evrovan.medicalrecord.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.Toast;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.evrovan.medicalrecord.R;
import com.evrovan.medicalrecord.activity.MedicalBookActivity;
import com.evrovan.medicalrecord.activity.ReaderActivity;
import com.evrovan.medicalrecord.adapter.ShelfBookAdapter;
import com.evrovan.medicalrecord.application.MedicalRecordApplication;
import com.evrovan.medicalrecord.bookdownload.BookDirDownloadEntry;
import com.evrovan.medicalrecord.bookdownload.BookDirDownloadEvent;
import com.evrovan.medicalrecord.bookdownload.BookDownloadDao;
import com.evrovan.medicalrecord.callback.DialogCallback;
import com.evrovan.medicalrecord.callback.MedicalRecordResponseCallback;
import com.evrovan.medicalrecord.config.AppConfig;
import com.evrovan.medicalrecord.dialog.DefaultDialog;
import com.evrovan.medicalrecord.message.BookChangedEvent;
import com.evrovan.medicalrecord.model.MedicalBook;
import com.evrovan.medicalrecord.service.DownloadService;
import com.evrovan.medicalrecord.util.AppUtil;
import com.evrovan.medicalrecord.util.FileUtil;
import com.evrovan.medicalrecord.util.MobClickAgentUtil;
import com.evrovan.medicalrecord.util.UigsUtil;
import com.evrovan.medicinelib.async.AsyncNetWorkTask;
import com.evrovan.medicinelib.callback.ResponseCallBack;
import com.evrovan.medicinelib.download.DownloadEntry;
import com.evrovan.medicinelib.util.DefaultGsonUtil;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 书架
 */
public class BookShelfFragment extends Fragment implements ResponseCallBack,
		DialogCallback {

	public static final String TAG = "BookShelfFragment";

	public static final String TAGNAME = "书架";
	private GridView mBookList;// 书籍列表
	private ArrayList<MedicalBook> mBooks;// 数据
	private ShelfBookAdapter mAdapter;// 适配器
	private View mDelete;// 删除
	/**
	 * Only the newest request is kept: each new request stops the previous one before replacing
	 * it.
	 */
	private AsyncNetWorkTask mTask;// 联网任务
	/**
	 * Callback code that makes onSuccess treat the reply as the favourites list.
	 */
	private static final int CODE_LOAD = 0;// 联网获取数据的
	/**
	 * True between edit() and cancelEdit(); while set, taps on books only update the delete button
	 * instead of opening the reader.
	 */
	private boolean mEditable;
	/**
	 * Callback code that makes onSuccess treat the reply as a delete confirmation.
	 */
	private static final int CODE_DELETE = 1;// 联网删除书籍状态
	private BookDownloadDao dao;// 数据库操作
	/**
	 * Books sent in the latest delete request, kept until the reply so they are removed from the
	 * list and database only on success.
	 */
	private ArrayList<MedicalBook> mDeletedBooks;// 本地删除

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_book_shelf, container,
				false);
		init(view, inflater);
		return view;
	}

	private void init(final View view, LayoutInflater inflater) {
		dao = new BookDownloadDao();
		mBooks = new ArrayList<MedicalBook>();
		// The list starts with one empty book that stays last, because loaded books are always
		// inserted at index 0.
		mBooks.add(new MedicalBook());
		mAdapter = new ShelfBookAdapter(inflater, mBooks);
		mBookList = (GridView) view.findViewById(R.id.book_list);
		mBookList.setAdapter(mAdapter);
		mBookList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				clickBook(position);
			}
		});
		mBookList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
				longClickBook(position);
				return true;
			}
		});
		mDelete = view.findViewById(R.id.delete);
		mDelete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Nothing is sent unless at least one cell is checked.
				if (mBookList.getCheckedItemCount() > 0) {
					deleteBooks(mBookList.getCheckedItemIds());
				}
			}
		});
		// Books stored locally for the current user go before the placeholder; the event carries
		// the whole list and a size that counts the placeholder.
		ArrayList<MedicalBook> books = dao.queryAllBook(AppConfig.UID);
		if (null != books && books.size() > 0) {
			mBooks.addAll(0, books);
			mAdapter.notifyDataSetChanged();
			EventBus.getDefault().post(
					new BookChangedEvent(2,
							mBooks, mBooks.size()));
		} else {
			// With no local books, the activity switches to recommendations and the list is
			// fetched from the server instead.
			if (getActivity() != null) {
				((MedicalBookActivity) getActivity()).gotoRecommend();
			}
			if (null != mTask) {
				mTask.setStopped(true);
			}
			mTask = new AsyncNetWorkTask(new MedicalRecordResponseCallback(
					this), AppUtil.getTcmUrl("favou_list", "&type=book"),
					false, AsyncNetWorkTask.GET, CODE_LOAD);
			mTask.execute();
		}
	}

	/**
	 * Sends one delete request for all checked cells, using each checked id as an index into
	 * mBooks.
	 */
	private void deleteBooks(long[] ids) {
		mDeletedBooks = new ArrayList<MedicalBook>();
		String str = "";
		for (long i : ids) {
			MedicalBook book = mBooks.get((int) i);
			str += book.getFavId() + ";";
			mDeletedBooks.add(book);
		}
		if (null != mTask) {
			mTask.setStopped(true);
		}
		mTask = new AsyncNetWorkTask(new MedicalRecordResponseCallback(this),
				AppUtil.getTcmUrl("favou_del", "&type=book"), false,
				AsyncNetWorkTask.POST, CODE_DELETE);
		// Fav ids are joined with ";" and the trailing one is trimmed, so ids 12 and 34 give
		// "id=12;34"; this needs at least one id, which the delete button's check ensures.
		String data = "id=" + str.substring(0, str.length() - 1);
		try {
			mTask.setPostData(data.getBytes("utf-8"));
		} catch (Exception e) {
			e.printStackTrace();
		}
		mTask.execute();
		MobClickAgentUtil.onEvent(getActivity(), "del_fav");
	}

	/**
	 * Deletes one book chosen from the long-press dialog; the list is reset so that onSuccess
	 * removes only this book.
	 */
	private void deleteBook(MedicalBook mBook) {
		if (null == mBook)
			return;
		mDeletedBooks = new ArrayList<MedicalBook>();
		String favId = mBook.getFavId();
		if (null != mTask) {
			mTask.setStopped(true);
		}
		mTask = new AsyncNetWorkTask(new MedicalRecordResponseCallback(this),
				AppUtil.getTcmUrl("favou_del", "&type=book"), false,
				AsyncNetWorkTask.POST, CODE_DELETE);
		String data = "id=" + favId;
		try {
			mTask.setPostData(data.getBytes("utf-8"));
		} catch (Exception e) {
			e.printStackTrace();
		}
		mDeletedBooks.add(mBook);
		mTask.execute();
	}

	private void longClickBook(int position) {
		final int itemType = mAdapter.getItemViewType(position);
		// Only book cells (view type 0) offer deletion; the dialog hands the book back through
		// dialogCallback.
		if (itemType == 0) {
			MedicalBook book = (MedicalBook) mAdapter.getItem(position);
			DefaultDialog dialog = new DefaultDialog(getActivity(), 0, this,
					book, "是否删除书籍");
			dialog.show();
		}
	}

	private void clickBook(int position) {
		final int itemType = mAdapter.getItemViewType(position);
		if (itemType == 0) {
			// In edit mode the delete button is highlighted only while at least one cell is
			// checked.
			if (mEditable) {
				if (mBookList.getCheckedItemCount() > 0) {
					mDelete.setSelected(true);
				} else {
					mDelete.setSelected(false);
				}
			} else {
				MedicalBook book = mBooks.get(position);
				// The reader receives the book's ids and details as extras.
				Intent intent = new Intent(getActivity(), ReaderActivity.class);
				intent.putExtra("book_id", book.getId());
				intent.putExtra("book_name", book.getName());
				intent.putExtra("fav_id", book.getFavId());
				intent.putExtra("book_desc", book.getAbs());
				intent.putExtra("book_img", book.getImg());
				intent.putExtra("book_author", book.getAuthor());
				intent.putExtra("book_dynasty", book.getDynasty());
				getActivity().startActivity(intent);

				HashMap<String, String> map = new HashMap<String, String>();
				map.put("page", "BookShelfFragment");
				MobClickAgentUtil.onEvent(getActivity(), "read", map);
				
				UigsUtil.pbUigsClickLog("book_tag", TAG, TAGNAME, 
						"bookread", "书籍阅读", book.getId(), 
						position, book.getName(), "", null);
			}
		} else {
			// A cell of any other view type posts a type 3 change event instead of opening a book.
			EventBus.getDefault().post(
					new BookChangedEvent(3, null));
		}
	}

	/**
	 * Only type 0 events are handled: their books are inserted at the front, ahead of existing
	 * books and the placeholder.
	 */
	public void onEventMainThread(BookChangedEvent event) {
		if (event.getType() == 0) {
			mBooks.addAll(0, event.getChangedBooks());
			mAdapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Registering here and unregistering in onDetach limits event delivery to while the
		// fragment is attached.
		EventBus.getDefault().register(this);
	}

	@Override
	public void onDetach() {
		super.onDetach();
		EventBus.getDefault().unregister(this);
	}

	public void edit() {
		// Returns early when called before onCreateView has run init.
		if (mDelete == null || mDelete == null || mAdapter == null) {
			return;
		}
		mEditable = true;
		mDelete.setSelected(false);
		// More than one entry means at least one real book besides the trailing placeholder.
		if (mBooks.size() > 1) {
			mDelete.setVisibility(View.VISIBLE);
		}
		for (MedicalBook book : mBooks) {
			book.setEditable(true);
		}
		mAdapter.notifyDataSetChanged();
	}

	public void cancelEdit() {
		if (mDelete == null || mDelete == null || mAdapter == null) {
			return;
		}
		mEditable = false;
		mDelete.setVisibility(View.GONE);
		for (MedicalBook book : mBooks) {
			book.setEditable(false);
		}
		mAdapter.notifyDataSetChanged();
		// Clearing choices keeps old checks from carrying into the next edit session.
		mBookList.clearChoices();
	}

	@Override
	public void onSuccess(Object result, String url, int callbackCode) {
		// A null result is ignored; any code other than "ok" shows a failure toast, for loads and
		// deletes alike.
		if (result != null) {
			JsonObject json = (JsonObject) result;
			String code = DefaultGsonUtil.getAsString(json, "code", null);
			if (!"ok".equals(code)) {
				Toast.makeText(MedicalRecordApplication.getInstance(),
						R.string.operation_fail, Toast.LENGTH_SHORT).show();
			} else if (callbackCode == CODE_LOAD) {
				JsonArray array = DefaultGsonUtil.getAsJsonArray(json,
						"content", null);
				if (null != array) {
					// Each parsed book is also saved for the current user, so the next start reads
					// it from the database instead of the network.
					ArrayList<MedicalBook> books = new ArrayList<MedicalBook>();
					for (JsonElement e : array) {
						MedicalBook book = new MedicalBook();
						book.parseJson(e.getAsJsonObject());
						books.add(book);
						// 保存到数据库
						dao.saveBook(book, AppConfig.UID);
					}
					mBooks.addAll(0, books);
					mAdapter.notifyDataSetChanged();
					EventBus.getDefault().post(
							new BookChangedEvent(
									2, mBooks,
									mBooks.size()));
					// Downloads are queued only after the list and the event are updated.
					for (MedicalBook book : books) {
						download(book);
					}
				}
			} else if (callbackCode == CODE_DELETE) {
				// Edit mode ends before removal, clearing the checked cells; the event carries the
				// deleted books and the remaining count, which includes the placeholder.
				cancelEdit();
				mBooks.removeAll(mDeletedBooks);
				EventBus.getDefault()
						.post(new BookChangedEvent(
								1, mDeletedBooks,
								mBooks.size()));
				// 本地删除
				for (MedicalBook book : mDeletedBooks) {
					dao.deleteBook(book, AppConfig.UID);
				}
			}
		}
	}
	/**
	 * A failure only shows a toast; the list and mDeletedBooks stay as they were.
	 */
	@Override
	public void onFailure(Throwable e, String url, int callbackCode) {
		Toast.makeText(MedicalRecordApplication.getInstance(),
				R.string.network_useless, Toast.LENGTH_SHORT).show();
	}

	@Override
	public void dialogCallback(int code, Object Obj) {
		// A null object means no book was attached to the dialog, so nothing is deleted.
		if (null != Obj) {
			MedicalBook medicalBook = (MedicalBook) Obj;
			deleteBook(medicalBook);
			//打统计
			UigsUtil.pbUigsClickLog("book_tag", TAG, TAGNAME, 
					"bookdelete", "书籍删除", medicalBook.getId(), 
	        		medicalBook.getName(), null);
		}
	}

	/**
	 * Queues whichever files are missing: the content file (queryFile type 0) starts at offset 0,
	 * and both files are named from their entry id under medical_record/book_download.
	 */
	private void download(MedicalBook book) {
		if (dao == null || book == null) {
			return;
		}
		String path = dao.queryFile(book.getId(), 0);
		if (path == null || path.length() == 0) {
			book.setFileName(FileUtil.createExternalFilePath(
					"medical_record/book_download", book.getEntryId() + ".txt"));
			book.setDataUrl(AppUtil.getTcmUrl("zyb_book_content", "&id="
					+ book.getId() + "&start=0"));
			download(book, DownloadService.BOOKTYPE);
		}
		// A directory file already on disk is not downloaded again; an entry marked FINISHED with
		// that path is posted so listeners see it as ready.
		path = dao.queryFile(book.getId(), 1);
		BookDirDownloadEntry dirEntry = new BookDirDownloadEntry(
				book.getId());
		if (path == null || path.length() == 0) {
			dirEntry.setFileName(FileUtil.createExternalFilePath(
					"medical_record/book_download", dirEntry.getEntryId()
							+ ".txt"));
			dirEntry.setDataUrl(AppUtil.getTcmUrl("zyb_book_dirlist", "&id="
					+ dirEntry.getId()));
			download(dirEntry, DownloadService.BOOKDIRTYPE);
		} else {
			dirEntry.setFileName(path);
			dirEntry.setStatus(DownloadEntry.FINISHED);
			EventBus.getDefault().post(new BookDirDownloadEvent(dirEntry));
		}
	}
	/**
	 * The service receives the file type as a byte extra and the entry itself under "data".
	 */
	private void download(DownloadEntry entry, byte type) {
		Intent intent = new Intent(MedicalRecordApplication.getInstance(),
				DownloadService.class);
		intent.putExtra("type", type);
		intent.putExtra("data", entry);
		MedicalRecordApplication.getInstance().startService(intent);
	}

}
