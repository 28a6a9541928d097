/*
 * Shows the medical records stored in one folder and lets the user rename or delete that folder.
 * onCreate reads the folder id and folder object from the launching Intent, builds the list, popup
 * menu and dialogs, registers with EventBus and starts an asynchronous query. The query's result
 * comes back as an EntryMRDrawEvent, which refills the list that the adapter also holds. The edit
 * button opens a popup whose buttons open the rename or delete dialog, and dialogCallback writes
 * the choice through the DAOs. An EntryMRSItemDataChangedEvent then updates the title and pushes
 * the change through SyncDataManager, and for a delete it closes the screen.
 */
package com.evrovan.medicalrecord.activity;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.evrovan.medicalrecord.R;
import com.evrovan.medicalrecord.adapter.EntryMRAdapter;
import com.evrovan.medicalrecord.callback.DialogCallback;
import com.evrovan.medicalrecord.config.AppConfig;
import com.evrovan.medicalrecord.dao.EntryMRItemDao;
import com.evrovan.medicalrecord.dao.EntryMRSItemDao;
import com.evrovan.medicalrecord.dialog.DeleteDialog;
import com.evrovan.medicalrecord.dialog.EditDialog;
import com.evrovan.medicalrecord.login.LoginActivity;
import com.evrovan.medicalrecord.manager.SyncDataManager;
import com.evrovan.medicalrecord.message.DataChangedEvent;
import com.evrovan.medicalrecord.message.EntryMRDataChangedEvent;
import com.evrovan.medicalrecord.message.EntryMRDrawEvent;
import com.evrovan.medicalrecord.message.EntryMRSItemDataChangedEvent;
import com.evrovan.medicalrecord.model.EntryMRItem;
import com.evrovan.medicalrecord.model.EntryMRSItem;
import com.evrovan.medicalrecord.util.MobClickAgentUtil;
import com.evrovan.medicalrecord.util.UigsUtil;
import com.evrovan.medicinelib.common.CommonActivity;
import com.evrovan.medicinelib.util.DeviceUtil;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.HashMap;

public class MRBagActivity extends CommonActivity implements View.OnClickListener, DialogCallback {

    public static final String TAGNAME = "医案夹";
    public static final String TAG = "MRBagActivity";

    /**
     * Typed as Object so it can be handed to EntryMRAdapter, which keeps this same instance. It is
     * therefore cleared and refilled in place, never reassigned. Item clicks cast each entry back
     * to EntryMRItem.
     */
    private ArrayList<Object> entryMRItems;

    private EntryMRAdapter entryMRAdapter;

    private ImageButton mBack; // 返回按钮
    private ImageButton mEdit; // 编辑按钮
    private TextView mTitle;
    private View mPopMenuContent;
    private PopupWindow mPopMenu;
    private EditDialog mEditDialog;
    private DeleteDialog mDeleteDialog;

    /**
     * Request codes given to the rename and delete dialogs and matched in dialogCallback to tell
     * their results apart.
     */
    public final static int EDITNAME = 0;
    public final static int DELETE = 1;

    private LinearLayout mNoResult; // 无结果

    /**
     * Read from the Intent in initContentView. When it is null, neither the first query nor the
     * re-query on EntryMRDataChangedEvent runs, so the list stays empty.
     */
    private String bagId;
    public static final String BAGID = "bagId";

    /**
     * May be null if the Intent carries no MRSITEM extra. The title then stays empty, and both
     * dialog callbacks do nothing.
     */
    private EntryMRSItem entryMRSItem; // 病例夹
    public static final String MRSITEM = "mrsitem";

    private Button mEditBtn; // 弹窗-编辑
    private Button mDeleteBtn; // 弹窗-删除
    private Button mExitBtn; // 弹窗-退出

    private ListView mrListview;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mr_bag);

        // initContentView must run before the query block below because it sets bagId.
        // Registration with EventBus comes after all views and dialogs exist, so the event
        // handlers find mTitle, mNoResult and the adapter already set.
        initContentView();
        initPopMenu();
        initDialog();
        EventBus.getDefault().register(this);
        
        // 初始执行查询
        if (bagId != null) {
        	// For the id "-1" the edit button is not made visible here and keeps its layout
        	// visibility; any other id shows it.
        	if (!("-1".equals(bagId))) {
            	mEdit.setVisibility(View.VISIBLE);
            }
        	EntryMRItemDao entryMRItemDao = new EntryMRItemDao();
        	// Runs asynchronously; the rows reach the screen through
        	// onEventMainThread(EntryMRDrawEvent), not through a return value.
        	entryMRItemDao.asyncQueryByBagId(bagId, AppConfig.UID);
        }
        
        UigsUtil.pbUigsPvLog("normal", TAG, TAGNAME, "", null);
    }

    private void initContentView() {
        Intent intent = getIntent();
        bagId = intent.getStringExtra(BAGID);
        entryMRSItem = (EntryMRSItem) intent.getSerializableExtra(MRSITEM);
        String title = "";
        if (entryMRSItem != null) {
        	title = entryMRSItem.getName();
        }
        mNoResult = (LinearLayout) findViewById(R.id.no_result);
        mBack = (ImageButton) findViewById(R.id.back);
        mBack.setOnClickListener(this);
        mEdit = (ImageButton) findViewById(R.id.edit);
		mEdit.setOnClickListener(this);
		
        mTitle = (TextView) findViewById(R.id.title);
        mTitle.setText(title); 
        
        // 列表
        mrListview = (ListView) findViewById(R.id.entryMRListView);
        entryMRItems = new ArrayList<Object>();
        entryMRAdapter = new EntryMRAdapter(entryMRItems);
        mrListview.setAdapter(entryMRAdapter);
        mrListview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Clicks at a position outside entryMRItems are ignored instead of throwing.
                if (position < entryMRItems.size()) {
                    EntryMRItem entryMRItem = (EntryMRItem) entryMRItems.get(position);

                    // Opening a record requires AppConfig.LOGIN. When it is not set, the login
                    // screen opens and the tapped record is not opened afterwards.
                    if (AppConfig.LOGIN) {
                        // 跳转到病历条目页面
                        Intent intent = new Intent(MRBagActivity.this, NewMRItemActivity.class);
                        intent.putExtra("mrItemId", entryMRItem.getId());
                        intent.putExtra("from", NewMRItemActivity.FROMEDIT);
                        gotoMRItem(intent);

                        UigsUtil.pbUigsClickLog("mr", TAG, TAGNAME, "mrList", "医案列表", entryMRItem.getId(), position,
                                entryMRItem.getDisease(),
                                "MRItemActivity",
                                null);
                    } else {
                        Intent intent = new Intent(MRBagActivity.this, LoginActivity.class);
                        startActivity(intent);
                    }
                }
            }
        });
        
    }
    
    private void initPopMenu() {
        // 菜单栏添加
        mPopMenuContent = LayoutInflater.from(this).inflate(R.layout.mrs_menu_pop, null);
        mEditBtn = (Button) mPopMenuContent.findViewById(R.id.pop_edit);
        mEditBtn.setOnClickListener(this);
        mDeleteBtn = (Button) mPopMenuContent.findViewById(R.id.pop_delete);
        mDeleteBtn.setOnClickListener(this);
        mExitBtn = (Button) mPopMenuContent.findViewById(R.id.pop_exit);
        mExitBtn.setOnClickListener(this);
        // The width is 100dp converted to pixels. The last argument makes the popup focusable, and
        // together with outside-touchable this lets a tap outside or the back key dismiss it.
        mPopMenu = new PopupWindow(mPopMenuContent, DeviceUtil.dip2px(100.0F), ViewGroup.LayoutParams.WRAP_CONTENT, true);
        mPopMenu.setOutsideTouchable(true);
        mPopMenu.setTouchable(true);
        // A background drawable is set because older Android versions dismiss a PopupWindow on
        // outside touch only when it has one; a transparent one keeps the menu layout's own look.
        mPopMenu.setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        mPopMenu.update();
        mPopMenu.setOnDismissListener(new PopupWindow.OnDismissListener() {

            @Override
            public void onDismiss() {
            }
        });
        mPopMenu.update();
    }

    private void initDialog() {
        // Each dialog gets this activity as both its context and its DialogCallback, plus the
        // request code it reports back with.
        mEditDialog = new EditDialog(this, this, 0, EDITNAME);
        mDeleteDialog = new DeleteDialog(this, this, DELETE);
    }
    
    private void gotoMRItem(Intent intent) {
        startActivity(intent);
    }
    
    @Override
    protected void onDestroy() {
        // Unregistering before super.onDestroy stops EventBus from delivering further events to a
        // closing activity.
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }
    
    /**
     * Only events of type 1 are applied; others are ignored. The list is replaced wholesale and
     * the empty-state view follows its size. For example, 3 items hide no_result and 0 items show
     * it.
     */
    public void onEventMainThread(EntryMRDrawEvent entryMRDrawEvent) {
        if (entryMRAdapter != null && entryMRItems != null && entryMRDrawEvent.getEntryMRItems() != null) {
        	if (entryMRDrawEvent.getType() == 1) {
        		entryMRItems.clear();
        		entryMRItems.addAll(entryMRDrawEvent.getEntryMRItems());
        		entryMRAdapter.notifyDataSetChanged();
        		if (entryMRItems.size() > 0) {
        			mNoResult.setVisibility(View.GONE);
        		} else {
        			mNoResult.setVisibility(View.VISIBLE);
        		}
        	} 
        }
    }
    
    /**
     * A change to the records triggers a fresh query for this folder instead of patching the list;
     * the rows arrive again as an EntryMRDrawEvent.
     */
    public void onEventMainThread(EntryMRDataChangedEvent dataChangedEvent) {
    	// 数据变化后重新查询
        if (bagId != null) {
            new EntryMRItemDao().asyncQueryByBagId(bagId, AppConfig.UID);
        }
    }
    
    /**
     * For UPDATE, the title is refreshed on every delivery, but the server sync runs only once per
     * event object. The same event reaches every registered subscriber, and the first one to
     * handle it sets obsolete, so later ones return before syncing. For DELETE, the event must
     * carry both bagId and uid. The deletion is then synced and the screen finishes.
     */
    public void onEventMainThread(EntryMRSItemDataChangedEvent dataChangedEvent) {
        if (dataChangedEvent != null) {
        	if (dataChangedEvent.getEventType() == DataChangedEvent.UPDATE) {
        		EntryMRSItem entryMRSItem = dataChangedEvent.getEntryMRSItem();
        		if (entryMRSItem == null) {
        			return;
        		}
        		mTitle.setText(entryMRSItem.getName());
                if (dataChangedEvent.getObsolete()) {
                    return;
                }
                dataChangedEvent.setObsolete(true);
                SyncDataManager.syncUpdateMRSItem(entryMRSItem);
        	} else if (dataChangedEvent.getEventType() == DataChangedEvent.DELETE) {
        		if (dataChangedEvent.getBagId() == null || dataChangedEvent.getUid() == null) {
        			return;
        		}
        		SyncDataManager.syncDeleteMRSItem(dataChangedEvent.getBagId(), dataChangedEvent.getUid());
        		// finish() only schedules the close, so the folder-list re-query after this branch
        		// still runs.
        		finish();
        	}
            // Reached by both branches and by any other event type. The early returns above are
            // the only paths that skip this refresh of the folder list.
            new EntryMRSItemDao().asyncQuery(AppConfig.UID);
        }
    }

    
    @Override
    public void onClick(View v) {
        // One listener serves both the header buttons and the popup buttons, and the branches tell
        // them apart by comparing view identity.
        if (v == mBack) {
            HashMap<String, String> keys = new HashMap<String, String>();
            keys.put("page", "MRBagActivity");
            MobClickAgentUtil.onEvent(MRBagActivity.this, "back", keys);
            this.finish();
            UigsUtil.pbUigsClickLog("mr", TAG, TAGNAME, "back", "返回", "", "", null);
        } else if (v == mEditBtn) {
            // 编辑
            if (!mEditDialog.isShowing()) {
                mEditDialog.show();
            }
            // The dialog is opened before the popup is dismissed. The popup closes whether or not
            // the dialog was already showing.
            if (mPopMenu.isShowing()) {
                mPopMenu.dismiss();
            }
            UigsUtil.pbUigsClickLog("mr", TAG, TAGNAME, "edit", "编辑", "", "", null);
        } else if (v == mDeleteBtn) {
            // 删除
            if (!mDeleteDialog.isShowing()) {
                mDeleteDialog.show();
            }
            if (mPopMenu.isShowing()) {
                mPopMenu.dismiss();
            }
            UigsUtil.pbUigsClickLog("mr", TAG, TAGNAME, "delete", "删除医案夹", "", "", null);
        } else if (v == mExitBtn) {
            // 退出
            if (mPopMenu.isShowing()) {
                mPopMenu.dismiss();
            }
        } else if (v == mEdit) {
            // 弹出编辑菜单
            if (!mPopMenu.isShowing()) {
                MobClickAgentUtil.onEvent(MRBagActivity.this, "mrfolder_edit");
                mPopMenu.showAsDropDown(v);
            }
            UigsUtil.pbUigsClickLog("mr", TAG, TAGNAME, "edit", "编辑医案夹", "", "", null);
        } 
    }

	@Override
	public void dialogCallback(int requestCode, Object object) {
		// A null object means the dialog returned no name. Otherwise the name is written into the
		// in-memory folder, sync is set to 1 and the update time is stamped before saving. The
		// title is not changed here; it changes only when an EntryMRSItemDataChangedEvent of type
		// UPDATE arrives.
		if (requestCode == EDITNAME) {
			if (object == null) {
	            return;
	        }
	        String name = (String) object;
	        MobClickAgentUtil.onEvent(MRBagActivity.this, "mrfolder_edit_name");
	        if (entryMRSItem != null) {
	        	entryMRSItem.setName(name);
	        	entryMRSItem.setSync(1);
	        	entryMRSItem.setUpdateTimeStamp(System.currentTimeMillis());
	        	new EntryMRSItemDao().asyncSaveEntryMRSItem(entryMRSItem);
	        }
		} else if (requestCode == DELETE) {
			// The screen is not closed here; it finishes only when the matching DELETE event is
			// handled.
			if (entryMRSItem != null) {
				MobClickAgentUtil.onEvent(MRBagActivity.this, "mrfolder_delete");
				new EntryMRSItemDao().asyncDelete(entryMRSItem.getBagId(), entryMRSItem.getUid(), false);
			}
		}
	}
	 

	@Override
    protected void onResume() {
        super.onResume();
        // onResume and onPause are paired so the analytics helper sees the visible span of this
        // screen.
        MobClickAgentUtil.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobClickAgentUtil.onPause(this);
    }
}
