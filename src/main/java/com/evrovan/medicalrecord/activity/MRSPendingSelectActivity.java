/*
 * Lets the user choose a folder to move a record into, and returns the choice to the calling
 * screen as an activity result; it can also create a new folder. The incoming bagId names the
 * folder the record is in now. That folder is marked as selected, and tapping it does nothing. The
 * folder list arrives asynchronously as an EntryMRSDrawEvent after a DAO query. Data-change events
 * trigger re-queries, so the list also refreshes after a new folder is saved from the add dialog.
 */
package com.evrovan.medicalrecord.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.evrovan.medicalrecord.R;
import com.evrovan.medicalrecord.adapter.PendingMRSAdapter;
import com.evrovan.medicalrecord.callback.DialogCallback;
import com.evrovan.medicalrecord.dao.EntryMRSItemDao;
import com.evrovan.medicalrecord.dialog.EditDialog;
import com.evrovan.medicalrecord.manager.SyncDataManager;
import com.evrovan.medicalrecord.message.DataChangedEvent;
import com.evrovan.medicalrecord.message.EntryMRSDataChangedEvent;
import com.evrovan.medicalrecord.message.EntryMRSDrawEvent;
import com.evrovan.medicalrecord.message.EntryMRSItemDataChangedEvent;
import com.evrovan.medicalrecord.model.EntryMRSItem;
import com.evrovan.medicalrecord.util.MobClickAgentUtil;
import com.evrovan.medicalrecord.util.UigsUtil;
import com.evrovan.medicinelib.common.CommonActivity;
import com.evrovan.medicinelib.config.AppConfig;
import com.evrovan.medicinelib.util.AppUtil;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class MRSPendingSelectActivity extends CommonActivity implements View.OnClickListener, DialogCallback {

	public static final String TAGNAME = "选择医案夹";
	public static final String TAG = "MRSPendingSelectActivity";
	
	/**
	 * When null, no initial folder query runs, and any tapped folder is returned.
	 */
	private String bagId; // 当前医案所在夹

	private ArrayList<EntryMRSItem> entryMRSItems;
	private ImageButton mBack; // 返回按钮
	private RelativeLayout mAddMRS; // 添加操作
	private ListView mListView;
	private PendingMRSAdapter pendingMRSAdapter;
	private EditDialog mEditDialog;


	public final static int ADD = 0;
	public static final String BAGID = "bagId";
	public static final String SELECTMRSITEM = "selectmrsitem";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mrs_pending_select);

		init();
		// Registration comes before the query below, so its result event can reach this screen.
		EventBus.getDefault().register(this);

		Intent intent = getIntent();
		this.bagId = intent.getStringExtra(BAGID);
		// The folder list is loaded only when a bagId was passed in. The query uses the library
		// AppConfig imported here, while the refresh handlers below use
		// com.evrovan.medicalrecord.config.AppConfig.
		if (bagId != null) {
			new EntryMRSItemDao().asyncQuery(AppConfig.UID);
		}
		UigsUtil.pbUigsPvLog("mr", TAG, TAGNAME, "", null);
	}

	private void init() {
		// The dialog reports back with request code ADD, which dialogCallback checks before
		// creating a folder.
		mEditDialog = new EditDialog(this, this, 1, ADD);
		mListView = (ListView) findViewById(R.id.mrs_listview);
		entryMRSItems = new ArrayList<EntryMRSItem>();
        pendingMRSAdapter = new PendingMRSAdapter(entryMRSItems);
        mListView.setAdapter(pendingMRSAdapter);
        
		mAddMRS = (RelativeLayout) findViewById(R.id.add_mrs);
		mAddMRS.setOnClickListener(this);
		mBack = (ImageButton) findViewById(R.id.back);
		mBack.setOnClickListener(this);
		
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Taps outside the list bounds are ignored.
				if (position < entryMRSItems.size()) {
					MobClickAgentUtil.onEvent(MRSPendingSelectActivity.this, "mrspendingselect_item");
					EntryMRSItem entryMRSItem = entryMRSItems.get(position);
					
					// Tapping the folder the record already sits in neither returns a result nor
					// closes the screen. The click is still logged below.
					if (MRSPendingSelectActivity.this.bagId == null || !MRSPendingSelectActivity.this.bagId.equals(entryMRSItem.getBagId())) {
						gotoMRItem(entryMRSItem);
					}
					
					UigsUtil.pbUigsClickLog("mr", TAG, TAGNAME, "mrsList", "医案夹列表", entryMRSItem.getBagId(), position, entryMRSItem.getName(), "",
                            null);
				}
			}
		});
	}
	
	/**
	 * Returns the folder as a serializable extra under SELECTMRSITEM with RESULT_OK and closes.
	 * Leaving through the back button sets no result, so the caller receives RESULT_CANCELED.
	 */
	private void gotoMRItem(EntryMRSItem entryMRSItem) {
		if (entryMRSItem != null) {
			Intent intent = new Intent();
			intent.putExtra(SELECTMRSITEM, entryMRSItem);
			setResult(RESULT_OK, intent);
			this.finish();
		}
	}
	
	@Override
	public void onClick(View v) {
		if (v == mBack) {
			HashMap<String, String> keys = new HashMap<String, String>();
			keys.put("page", "MRSPendingSelectActivity");
			MobClickAgentUtil.onEvent(this, "back", keys);
			this.finish();
			UigsUtil.pbUigsClickLog("mr", TAG, TAGNAME, "back", "返回", "", "", null);
		} else if (v == mAddMRS) {
			// 新建医案夹
			showEditDialog();
			UigsUtil.pbUigsClickLog("mr", TAG, TAGNAME, "addMrs", "添加医案夹", "", "", null);
		}
	}

	/**
	 * Only the first folder whose bagId matches the current one is marked, and the loop stops
	 * there. The marking is made on the event's own objects before they are copied into the
	 * adapter's list in place.
	 */
	public void onEventMainThread(EntryMRSDrawEvent entryMRSDrawEvent) {
        if (pendingMRSAdapter != null && entryMRSItems != null && entryMRSDrawEvent.getEntryMRSItems() != null) {
        	List<EntryMRSItem> pendingMRSItems = entryMRSDrawEvent.getEntryMRSItems();
        	// 设置当前选中的选项
        	for (EntryMRSItem entryMRSItem : pendingMRSItems) {
        		// 根据bagId找到当前病例，设置为选中
        		if (this.bagId != null && this.bagId.equals(entryMRSItem.getBagId())) {
        			entryMRSItem.setSelect(1);
        			break;
        		} 
        	}
        	entryMRSItems.clear();
			entryMRSItems.addAll(pendingMRSItems);
			pendingMRSAdapter.notifyDataSetChanged();
        }
    }
	
	public void onEventMainThread(EntryMRSDataChangedEvent dataChangedEvent) {
		new EntryMRSItemDao().asyncQuery(com.evrovan.medicalrecord.config.AppConfig.UID);
	}
	
	/**
	 * The obsolete check comes first here, so once another subscriber has handled the event, this
	 * screen skips both the sync and the re-query. For DELETE, the handler only marks the event
	 * and refreshes the list.
	 */
	public void onEventMainThread(EntryMRSItemDataChangedEvent dataChangedEvent) {
    	if (dataChangedEvent != null) {
        	if (dataChangedEvent.getObsolete()) {
                return;
            }
        	dataChangedEvent.setObsolete(true);
        	if (dataChangedEvent.getEventType() == DataChangedEvent.UPDATE) {
        		EntryMRSItem entryMRSItem = dataChangedEvent.getEntryMRSItem();
        		if (entryMRSItem == null) {
                    return;
                }
                SyncDataManager.syncUpdateMRSItem(entryMRSItem);
        	} else if (dataChangedEvent.getEventType() == DataChangedEvent.DELETE) {
        		
        	}
        	new EntryMRSItemDao().asyncQuery(com.evrovan.medicalrecord.config.AppConfig.UID);
        }
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		EventBus.getDefault().unregister(this);
	}
	/**
	 * 显示编辑医案夹界面
	 */
	private void showEditDialog() {
		// The isShowing guard keeps repeated taps on the add row from opening the dialog twice.
		if (mEditDialog != null && !mEditDialog.isShowing()) {
			mEditDialog.show();
		}
	}

	@Override
	public void dialogCallback(int requestCode, Object object) {
		if (requestCode == ADD) {
			if (object == null) {
	            return;
	        }
	        // A null object means the dialog returned no name. The new folder id is the MD5 of
	        // "mr" + current millis + AppConfig.MID. Creation and update times both take that same
	        // millis value, and the owner is the library AppConfig.UID.
	        String name = (String) object;
	        long nowTime = System.currentTimeMillis();
	        String bagId = AppUtil.getMD5("mr" + nowTime + AppConfig.MID);
			EntryMRSItem entryMRSItem = new EntryMRSItem(bagId, AppConfig.UID, name, nowTime, nowTime);
			// The list is not changed here; it shows the new folder only after a refresh from the
			// change events handled above.
			new EntryMRSItemDao().asyncSaveEntryMRSItem(entryMRSItem);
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
