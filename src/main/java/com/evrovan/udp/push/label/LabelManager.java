/*
 * Keeps two comma-joined tag lists in the private preferences file opened by init, under the keys
 * "user" and "app", and reports results through an HttpRequestCallback. Each public call reads the
 * stored list into an ordered set, changes it, writes it back under "user" and then answers with
 * the resulting set. init must run first: until then reads give an empty set, writes are skipped
 * and each non-null callback gets onFailure.
 */
package com.evrovan.udp.push.label;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.evrovan.udp.httprequest.core.HttpRequestCallback;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * The tags of this device ("user") and of the app ("app", set by the push service), kept in the
 * preferences and answered through the callback.
 */
public class LabelManager {

    private static final LabelManager INSTANCE = new LabelManager();
    private SharedPreferences preferences;

    public static LabelManager getInstance() {
        return INSTANCE;
    }

    public void init(Context context) {
        preferences = context.getApplicationContext().getSharedPreferences("push_service_tags", Context.MODE_PRIVATE);
    }

    /**
     * A LinkedHashSet keeps the stored order and drops duplicates, so with "a,b" stored, adding
     * ["b","c"] saves "a,b,c".
     */
    private Set<String> tags(String key) {
        String saved = preferences == null ? "" : preferences.getString(key, "");
        Set<String> set = new LinkedHashSet<String>();
        if (!TextUtils.isEmpty(saved)) {
            set.addAll(Arrays.asList(saved.split(",")));
        }
        return set;
    }

    /**
     * Always writes the "user" key, whatever key the set was read from.
     */
    private void save(Set<String> tags) {
        if (preferences != null) {
            preferences.edit().putString("user", TextUtils.join(",", tags)).commit();
        }
    }

    /**
     * With async true the callback runs on a new thread per call, otherwise on the caller's thread
     * before this returns; the preferences null check is made when the callback runs.
     */
    private void answer(final Set<String> tags, boolean async, final HttpRequestCallback callback) {
        if (callback == null) {
            return;
        }
        Runnable run = new Runnable() {
            @Override
            public void run() {
                if (preferences == null) {
                    callback.onFailure("not initialized");
                } else {
                    callback.onSuccess(TextUtils.join(",", tags));
                }
            }
        };
        if (async) {
            new Thread(run).start();
        } else {
            run.run();
        }
    }

    public void addTag(String[] tagArray, boolean async, HttpRequestCallback callback) {
        Set<String> tags = tags("user");
        tags.addAll(Arrays.asList(tagArray));
        save(tags);
        answer(tags, async, callback);
    }

    public void removeTag(String[] tagArray, boolean async, HttpRequestCallback callback) {
        Set<String> tags = tags("user");
        tags.removeAll(Arrays.asList(tagArray));
        save(tags);
        answer(tags, async, callback);
    }

    public void clearTag(boolean async, HttpRequestCallback callback) {
        save(new LinkedHashSet<String>());
        answer(new LinkedHashSet<String>(), async, callback);
    }

    public void listUserTag(boolean async, HttpRequestCallback callback) {
        answer(tags("user"), async, callback);
    }

    public void listAppTag(boolean async, HttpRequestCallback callback) {
        answer(tags("app"), async, callback);
    }
}
