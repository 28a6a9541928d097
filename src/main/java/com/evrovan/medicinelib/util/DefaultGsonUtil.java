/*
 * Reads typed values out of a Gson JsonObject and falls back to the caller's default instead of
 * throwing. A null object, an absent key (get returns null), a JSON null, a wrong type and an
 * unparsable string all end in the catch and give the default.
 */
package com.evrovan.medicinelib.util;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

public class DefaultGsonUtil {

    public static String getAsString(JsonObject gson, String key, String defaultV) {
        if (gson != null) {
            try {
                return gson.get(key).getAsString();
            } catch (Throwable e) {
                // Do nothing
            }
        }
        return defaultV;
    }

    /**
     * A present non-boolean primitive does not give the default. Gson parses its text as a
     * boolean, so the number 1 reads as false.
     */
    public static boolean getAsBoolean(JsonObject gson, String key, boolean defaultV) {
        if (gson != null) {
            try {
                return gson.get(key).getAsBoolean();
            } catch (Throwable e) {
                // Do nothing
            }
        }
        return defaultV;
    }

    public static float getAsFloat(JsonObject gson, String key, float defaultV) {
        if (gson != null) {
            try {
                return gson.get(key).getAsFloat();
            } catch (Throwable e) {
                // Do nothing
            }
        }
        return defaultV;
    }

    /**
     * Numeric strings such as "12" parse to 12. A fractional number such as 1.5 is truncated to 1
     * rather than rejected.
     */
    public static int getAsInt(JsonObject gson, String key, int defaultV) {
        if (gson != null) {
            try {
                return gson.get(key).getAsInt();
            } catch (Throwable e) {
                // Do nothing
            }
        }
        return defaultV;
    }

    public static long getAsLong(JsonObject gson, String key, long defaultV) {
        if (gson != null) {
            try {
                return gson.get(key).getAsLong();
            } catch (Throwable e) {
                // Do nothing
            }
        }
        return defaultV;
    }

    /**
     * A value of another type under the key gives the default, even when the key is present.
     */
    public static JsonObject getAsJsonObject(JsonObject gson, String key, JsonObject defaultV) {
        if (gson != null) {
            try {
                return gson.get(key).getAsJsonObject();
            } catch (Throwable e) {
                // Do nothing
            }
        }
        return defaultV;
    }

    public static JsonArray getAsJsonArray(JsonObject gson, String key, JsonArray defaultV) {
        if (gson != null) {
            try {
                return gson.get(key).getAsJsonArray();
            } catch (Throwable e) {
                // Do nothing
            }
        }
        return defaultV;
    }

}
