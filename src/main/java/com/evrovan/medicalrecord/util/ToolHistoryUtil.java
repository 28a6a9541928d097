package com.evrovan.medicalrecord.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.evrovan.medicalrecord.application.MedicalRecordApplication;
import com.evrovan.medicalrecord.config.AppConfig;
import com.evrovan.medicalrecord.model.UnionSuggestionItem;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.Deque;
import java.util.Iterator;

/**
 * Search history per screen tag: the newest first, at most AppConfig.HISTORY_NUM entries, kept as
 * JSON (the @Expose fields) in a preferences file, one key per tag.
 */
public class ToolHistoryUtil {

    private static final String PREF = "search_history";

    private static SharedPreferences prefs() {
        return MedicalRecordApplication.getInstance().getSharedPreferences(PREF, Context.MODE_PRIVATE);
    }

    public static synchronized void loadHistoryData(Deque<UnionSuggestionItem> que, String tag) {
        if (que == null) {
            return;
        }
        que.clear();
        ArrayList<UnionSuggestionItem> saved = (ArrayList<UnionSuggestionItem>) AppUtil.fromJson(
                prefs().getString(tag, null), new TypeToken<ArrayList<UnionSuggestionItem>>() {
                }.getType());
        if (saved != null) {
            que.addAll(saved);
        }
    }

    public static synchronized void cleanHistory(Deque<UnionSuggestionItem> que, String tag) {
        if (que != null) {
            que.clear();
        }
        prefs().edit().remove(tag).apply();
    }

    /**
     * Puts the item first; an entry with the same keyword and types (the same hashCode) is dropped.
     */
    public static synchronized void updateLocalHistory(UnionSuggestionItem item, Deque<UnionSuggestionItem> que, String tag) {
        if (item == null || que == null) {
            return;
        }
        Iterator<UnionSuggestionItem> iterator = que.iterator();
        while (iterator.hasNext()) {
            UnionSuggestionItem old = iterator.next();
            if (old == item || old.hashCode() == item.hashCode()) {
                iterator.remove();
            }
        }
        que.addFirst(item);
        while (que.size() > AppConfig.HISTORY_NUM) {
            que.removeLast();
        }
        prefs().edit().putString(tag, AppUtil.toJson(new ArrayList<UnionSuggestionItem>(que))).apply();
    }
}
