/*
 * Collects app-wide constants: server hosts, path segments, encodings, response codes, preference
 * column keys and error-page addresses. It also holds mutable static fields for runtime state such
 * as startup flags, user ids and version. The fields that are not final can be reassigned by any
 * code and start at their defaults: false flags, "Guest" ids, an empty MID and version "0.0.0"
 * with code 0.
 */
package com.evrovan.medicinelib.config;

/**
 * 各种常量及常规变量
 */

public class AppConfig {
    /**
     * One day in milliseconds: 24 × 60 × 60 × 1000 = 86,400,000. The long literal on the last
     * factor makes the result a long.
     */
    public final static long INTERNAL =24 * 60 * 60 * 1000l;
    public final static String H5HOST = "http://app.example";
    public final static String H5_DEBUG_HOST = "http://app.example";
    public final static String HOST = "http://app.example";
    public final static String SECUREHOST = "https://app.example";

    public final static String PATH = "sgtcm";
    public final static String SUGGPATH = "tcm_sugg";

    public final static String APPNAME = "";
    public final static String UTF8ENCODE = "utf-8";
    /**
     * ImagePickerActivity compares an upload reply's "code" field against this value.
     */
    public final static String CODEOK = "ok";
    public final static String ERROR = "error";

    public final static String UPDATEVERSIONCODE = "updateversioncode";
    public final static String EXITCODE = "15";

    public final static String DEFAULTENCODE = "utf-8";
    public final static String GBKENCODE = "gbk";
    public final static String DEFAULTUID = "0000";
    public static final String MD5SALT = "YOUR_MD5_SALT";
    public static final String MD5SALT2 = "YOUR_MD5_SALT2";

    /**
     * Unlike the other column keys this one is not final, so it can be reassigned.
     */
    public static String MIDCOL="mid";
    public final static String EUID_COL="euid";
    public final static String UID_COL="uid";
    public final static String PERSONID_COL="personId";
    public final static String GUIDER_COL="guider";
    public final static String VERIFY_COL="verify";
    public final static String INIT_NUM_COL="initNum";
    public final static String LOGIN_COL="login";

    public final static String TODAY_DATE_COL="todayDate";
    public final static String TODAY_INIT_NUM_COL="todayInitNum";
    public final static String INIT_TIMESTAMP_COL="initTimeStamp";
    public final static String SPLASH_COL="splash";
    /**
     * The error page as a loadable asset URL, as a path relative to the assets folder, and as
     * JavaScript that calls location.replace, which swaps the current page without adding a
     * history entry.
     */
    public final static String ERRORPAGE = "file:///android_asset/html/error.html";
    public final static String ERRORPAGEPATH = "html/error.html";
    public final static String ERRORPAGEJAVSCRIPT = "javascript:window.location.replace(\"file:///android_asset/html/error.html\")";
    public final static String GONGXINBU = "gongxinbu";
    public final static String DAY = "day";


    /**
     * Runtime startup and login flags, all false until set.
     */
    public static boolean SPLASH = false;
    public static boolean GUIDER = false;
    public static boolean APPINIT = false;
    public static boolean LOGIN = false;

    public static String UID = "Guest";
    public static String EUID = "Guest";
    public static String MID = "";

    public static String VERSION="0.0.0";
    public static int VERSIONCODE=0;
}
