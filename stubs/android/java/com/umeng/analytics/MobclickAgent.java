package com.umeng.analytics;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the analytics SDK: sends nothing, it records each call it is given, in order.
 */
public class MobclickAgent {

    private static final List<String> EVENTS = Collections.synchronizedList(new ArrayList<String>());

    public static void onResume(Context context) {
        record("resume");
    }

    public static void onPause(Context context) {
        record("pause");
    }

    public static void onEvent(Context context, String eventId) {
        record(eventId);
    }

    public static void onEvent(Context context, String eventId, Map<String, String> map) {
        record(eventId + (map == null ? "" : " " + map));
    }

    public static void updateOnlineConfig(Context context, String appKey, String channel) {
        record("config " + channel);
    }

    static void record(String event) {
        EVENTS.add(event);
    }

    /** The calls recorded so far, e.g. "resume", "item_delete", "back {page=MRItemActivity}". */
    public static List<String> getEvents() {
        synchronized (EVENTS) {
            return new ArrayList<String>(EVENTS);
        }
    }
}
