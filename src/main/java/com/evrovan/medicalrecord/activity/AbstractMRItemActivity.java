/*
 * Base screen for adding or editing one medical-record item. onCreate registers with the event bus
 * and reads the mode and item id from the Intent. initContent then either creates a blank item or
 * asks the DAO to load one in the background, and the loaded item returns as a draw event on the
 * main thread. Change events trigger server sync once per event, image events are forwarded to
 * abstract hooks, and saveEntryMRItem stamps fields before an asynchronous save. The bus
 * registration made in onCreate is undone in onDestroy.
 */
package com.evrovan.medicalrecord.activity;

import android.content.Intent;
import android.os.Bundle;

import com.evrovan.medicalrecord.dao.EntryMRItemDao;
import com.evrovan.medicalrecord.manager.SyncDataManager;
import com.evrovan.medicalrecord.message.DataChangedEvent;
import com.evrovan.medicalrecord.message.EntryMRItemDataChangedEvent;
import com.evrovan.medicalrecord.message.EntryMRItemDrawEvent;
import com.evrovan.medicalrecord.message.ImageDeleteEvent;
import com.evrovan.medicalrecord.message.ImageSyncEvent;
import com.evrovan.medicalrecord.model.EntryMRItem;
import com.evrovan.medicinelib.common.CommonActivity;
import com.evrovan.medicinelib.config.AppConfig;
import com.evrovan.medicinelib.message.ImageUploadEvent;
import com.evrovan.medicinelib.util.AppUtil;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.HashMap;

public abstract class AbstractMRItemActivity extends CommonActivity {
	public final static String MRITEMID = "mrItemId";
	public final static String FROM = "from";
	public final static int FROMADD = 0;
	public final static int FROMEDIT = 1;

	protected EntryMRItem entryMRItem;
	protected int from;
	protected String mrId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		EventBus.getDefault().register(this);
		Intent intent = getIntent();
		// A missing FROM extra means add mode; a missing id extra leaves mrId null.
		from = intent.getIntExtra(FROM, FROMADD);
		mrId = intent.getStringExtra(MRITEMID);
	}

	/**
	 * In add mode the item exists at once. In edit mode entryMRItem stays null until the draw
	 * event arrives, and init() runs before that, so subclasses must tolerate a null item there.
	 * With a null mrId nothing is loaded at all.
	 */
	protected void initContent() {
		if (from == FROMADD) {
			entryMRItem = new EntryMRItem();
		} else if (from == FROMEDIT) {
			if (mrId != null) {
				EntryMRItemDao mrItemDao = new EntryMRItemDao();
				mrItemDao.asyncQueryById(mrId, AppConfig.UID);
			}
		}

		if (from == FROMADD) {
		}
		init();
	}

	private void test() {
		long now = System.currentTimeMillis();
		entryMRItem = new EntryMRItem(AppUtil.getMD5("mr" + now + AppConfig.MID), AppConfig.UID, 0, "-1",
				now, now, "张三", 1, 45, "失眠；眩晕", "痰火扰心，胸闷、纳呆、口粘、苔黄腻、脉滑等都是痰邪内扰的表现。又见面红、口苦、咽痛等症，说明热邪很盛。并从寸脉浮可以确定邪在上焦。治法：清热化痰，养心安神。",
				"{\"content\":{\"text\":\"反复失眠两年余，每晚仅能睡1~2小时，伴晨起头昏头痛，视物模糊，心烦易怒，不思饮食，口苦口粘，时有咽痛，小便黄，大便可。中西药治疗均未获效。舌红、苔黄腻，脉滑数寸脉浮。\",\"imgs\":{}},\"type\":0}", "{\"text\":[{\"title\":\"银花\",\"weight\":10.0},{\"title\":\"连翘\",\"weight\":10.0},{\"title\":\"射干\",\"weight\":10.0},{\"title\":\"牛蒡子\",\"weight\":10.0},{\"title\":\"马勃\",\"weight\":10.0},{\"title\":\"半夏\",\"weight\":10.0},{\"title\":\"茯苓\",\"weight\":15.0},{\"title\":\"陈皮\",\"weight\":10.0},{\"title\":\"枳实\",\"weight\":10.0},{\"title\":\"竹茹\",\"weight\":10.0},{\"title\":\"甘草\",\"weight\":6.0},{\"title\":\"酸枣仁\",\"weight\":15.0},{\"title\":\"川芎\",\"weight\":6.0},{\"title\":\"知母\",\"weight\":10.0},{\"title\":\"夜交藤\",\"weight\":15.0}],\"imgs\":[]}", now);
		EntryMRItemDao mrItemDao = new EntryMRItemDao();
		mrItemDao.asyncSaveEntryMRItem(entryMRItem);
	}

	protected abstract void init();

	protected abstract void drawMRItem(EntryMRItem entryMRItem);

	@Override
	protected void onDestroy() {
		EventBus.getDefault().unregister(this);
		System.gc();
		super.onDestroy();
	}

	/**
	 * 对MR Item 的读取Event处理
	 * 
	 * @param itemDrawEvent
	 */
	public void onEventMainThread(EntryMRItemDrawEvent itemDrawEvent) {
		if (itemDrawEvent != null && itemDrawEvent.getEntryMRItem() != null) {
			EntryMRItem gotMRItem = itemDrawEvent.getEntryMRItem();
			// Items for other ids are ignored; with mrId null, equals is false and nothing is
			// drawn.
			if (gotMRItem.getId().equals(mrId)) {
				entryMRItem = gotMRItem;
				drawMRItem(entryMRItem);
			}
		}
	}

	/**
	 * MR item增删改操作的处理
	 * 
	 * @param dataChangedEvent
	 */
	public void onEventMainThread(EntryMRItemDataChangedEvent dataChangedEvent) {
		if (dataChangedEvent != null) {
			int eventType = dataChangedEvent.getEventType();
			String id = dataChangedEvent.getId();
			String uid = dataChangedEvent.getUid();
			EntryMRItem gotMRItem = dataChangedEvent.getEntryMRItem();
			// Type 0 syncs an update and type 1 a delete, once per event: the first screen to see
			// it marks it obsolete. Every type is then passed to the subclass hook.
			if (!dataChangedEvent.getObsolete()) {
				dataChangedEvent.setObsolete(true);
				if (eventType == DataChangedEvent.UPDATE) {
					SyncDataManager.syncUpdateMRItem(gotMRItem);
				} else if (eventType == DataChangedEvent.DELETE) {
					SyncDataManager.syncDeleteMRItem(id, uid);
				}
			}
			onPostEntryMRItemDataChanged(dataChangedEvent);
		}
	}

	/**
	 * 对MR Item 的图片上传完后的处理
	 * 
	 * @param imageSyncEvent
	 */
	public void onEventMainThread(ImageSyncEvent imageSyncEvent) {
		if (imageSyncEvent != null) {
			try {
				String id = imageSyncEvent.getId();
				String uid = imageSyncEvent.getUid();
				// Acts only when both id and uid match the item currently held; null or empty
				// image maps are skipped, and any Throwable is printed and swallowed.
				if (id != null && uid != null && entryMRItem != null && id.equals(entryMRItem.getId())
						&& uid.equals(entryMRItem.getUid())) {
					HashMap<String, String> images = imageSyncEvent.getImages();
					if (images != null && images.size() > 0) {
						onImageUpdate(images);
					}
				}
			} catch (Throwable e) {
				e.printStackTrace();
			}

		}
	}

	/**
	 * 对新增单张图片上传的处理
	 * 
	 * @param imageUploadEvent
	 */
	public void onEventMainThread(ImageUploadEvent imageUploadEvent) {
		onImageUpload(imageUploadEvent.getUrls(), imageUploadEvent.getRequestCode());
	}

	/**
	 * 对删除一张图片之后的处理
	 * 
	 * @param imageDeleteEvent
	 */
	public void onEventMainThread(ImageDeleteEvent imageDeleteEvent) {
		onImageDelete(imageDeleteEvent.getUrl(), imageDeleteEvent.getRequestCode());
	}

	protected abstract void onImageUpdate(HashMap<String, String> images);

	protected abstract void onImageUpload(ArrayList<String> urls, int requestCode);

	protected abstract void onImageDelete(String url, int requestCode);

	protected abstract void onPostEntryMRItemDataChanged(EntryMRItemDataChangedEvent dataChangedEvent);

	protected void delete(String id, String uid) {
		// Does nothing unless both keys are present; the delete itself runs asynchronously in the
		// DAO.
		if (id != null && uid != null) {
			EntryMRItemDao mrItemDao = new EntryMRItemDao();
			mrItemDao.asyncDelete(id, uid, false);
		}
	}

	/**
	 * 存储MR
	 * 
	 * @param entryMRItem
	 */
	protected void saveEntryMRItem(EntryMRItem entryMRItem) {
		// Marks the item for sync and sets type 1 when it has image URLs, else 0. Add mode assigns
		// a new uid, an MD5 id built from "mr", the current time and the MID, equal create and
		// update times, and edit type 0. Edit mode keeps the id, refreshes only the update time
		// and sets edit type 1. For example, an added item with two images is saved with type 1
		// and edit type 0.
		if (entryMRItem != null) {
			entryMRItem.setSync(1);
			ArrayList<String> imgUrls = entryMRItem.getImgUrls();
			if (imgUrls != null && imgUrls.size() > 0) {
				entryMRItem.setType(1);
			} else {
				entryMRItem.setType(0);
			}
			if (from == FROMADD) {
				entryMRItem.setUid(com.evrovan.medicalrecord.config.AppConfig.UID);
				entryMRItem.setId(com.evrovan.medicalrecord.util.AppUtil.getMD5("mr" + System.currentTimeMillis()
						+ com.evrovan.medicalrecord.config.AppConfig.MID));
				long now = System.currentTimeMillis();
				entryMRItem.setCreateTimestamp(now);
				entryMRItem.setUpdateTimestamp(now);
				entryMRItem.setEditType(0);
			} else {
				entryMRItem.setUpdateTimestamp(System.currentTimeMillis());
				entryMRItem.setEditType(1);
			}
			EntryMRItemDao mrItemDao = new EntryMRItemDao();
			mrItemDao.asyncSaveEntryMRItem(entryMRItem);
		}
	}
}
