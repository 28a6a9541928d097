/*
 * Hands out one lock object per string key, held only weakly by the map. While any caller still
 * references a key's lock, getLock returns that same instance; once it is collected, a new object
 * takes its place.
 */
package com.evrovan.speech.framework.util;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class LockManager {
	private static final LockManager DEFAULT = new LockManager();

	public static LockManager getDefault() {
		return DEFAULT;
	}

	/**
	 * Below this many entries, dead references are left in the map.
	 */
	private static final int SIZE_LIMIT_TO_DO_COMPACT = 16;
	private final HashMap<String, WeakReference<Object>> mLockMap = new HashMap<String, WeakReference<Object>>();

	public Object getLock(String key) {
		synchronized (mLockMap) {
			// Each call prunes dead entries first, which keeps the map from growing with collected
			// locks.
			compactNoLock();
			Object lock = null;
			WeakReference<Object> ref = mLockMap.get(key);
			if (ref != null) {
				lock = ref.get();
			}
			// This handles a key that was never seen and a key whose lock was already collected.
			if (lock == null) {
				lock = new Object();
				mLockMap.put(key, new WeakReference<Object>(lock));
			}
			return lock;
		}
	}

	private void compactNoLock() {
		if (mLockMap.size() >= SIZE_LIMIT_TO_DO_COMPACT) {
			ArrayList<String> deadKeys = new ArrayList<String>();
			for (Map.Entry<String, WeakReference<Object>> item : mLockMap.entrySet()) {
				if ((item.getValue().get() == null)) {
					deadKeys.add(item.getKey());
				}
			}
			for (String key : deadKeys) {
				mLockMap.remove(key);
			}
		}
	}
}
