/*
 * Collects app-wide static helpers on top of the shared library's AppUtil. These cover service URL
 * builders (some signed with an MD5 token), Gson conversion limited to @Expose fields, Triple DES
 * string encryption with a key fetched from native code, text and duration formatting, and
 * packaging of raw 16 kHz PCM audio. gotoUrl is the in-app router: web addresses open the toolbar
 * web view, while custom-scheme links are matched against routerMap and open either a native
 * screen or a server page built from routerHtmlPath through getHtmlUrl. specialGradeRequest calls
 * a signed endpoint from a DataManager task and passes the returned credit info to showGradeToast
 * on the main looper. showGradeToast keeps the user's level name in preferences and posts EventBus
 * events.
 */
package com.evrovan.medicalrecord.util;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Base64;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.evrovan.medicalrecord.R;
import com.evrovan.medicalrecord.activity.MedicalBookActivity;
import com.evrovan.medicalrecord.activity.MedicalBookDetailActivity;
import com.evrovan.medicalrecord.activity.ToolAudioDetailActivity;
import com.evrovan.medicalrecord.activity.ToolAudioEntryActivity;
import com.evrovan.medicalrecord.activity.ToolFineArticleEntryActivity;
import com.evrovan.medicalrecord.activity.ToolHerbEntryActivity;
import com.evrovan.medicalrecord.activity.ToolMREntryActivity;
import com.evrovan.medicalrecord.activity.ToolPatentPrescEntryActivity;
import com.evrovan.medicalrecord.activity.ToolPatentPrescListActivity;
import com.evrovan.medicalrecord.activity.ToolPointsDiseaseActivity;
import com.evrovan.medicalrecord.activity.ToolPointsEntryActivity;
import com.evrovan.medicalrecord.activity.ToolPointsMeridianActivity;
import com.evrovan.medicalrecord.activity.ToolPrescEntryActivity;
import com.evrovan.medicalrecord.activity.ToolPrescListActivity;
import com.evrovan.medicalrecord.activity.ToolVideoAlbumDetailActivity;
import com.evrovan.medicalrecord.activity.VideoListActivity;
import com.evrovan.medicalrecord.application.MedicalRecordApplication;
import com.evrovan.medicalrecord.config.AppConfig;
import com.evrovan.medicalrecord.jni.JniAPI;
import com.evrovan.medicalrecord.manager.DataManager;
import com.evrovan.medicalrecord.message.UserLevelChangeEvent;
import com.evrovan.medicalrecord.voice.WavUtil;
import com.evrovan.medicalrecord.webview.ToolbarWebViewActivity;
import com.evrovan.medicinelib.util.DefaultGsonUtil;
import com.evrovan.medicinelib.util.IOUtil;

import de.greenrobot.event.EventBus;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESedeKeySpec;

public class AppUtil extends com.evrovan.medicinelib.util.AppUtil {

    /**
     * Holds the service URL built on the first getServicePath call; it is never rebuilt
     * afterwards.
     */
    private static String SERVICEPATH;
    private static GsonBuilder builder = new GsonBuilder().excludeFieldsWithoutExposeAnnotation();
    /**
     * Native key cached after the first non-null result from JniAPI; while it stays null, each
     * call asks again.
     */
    private static String SecureKey;
    /**
     * Maps a name to the name or names it conflicts with, several joined by
     * AppConfig.DEFAULTSPLIT. HashMap keys are unique, so adding a second conflict for an existing
     * key must extend its value rather than add another put, which would overwrite it.
     */
    private static HashMap<String, String> EighteenForbid = new HashMap<String, String>();
    static {
        EighteenForbid.put("甘遂", "甘草");
        EighteenForbid.put("大戟", "甘草");
        EighteenForbid.put("海藻", "甘草");
        EighteenForbid.put("\u839e\u82b1", "甘草");

        // The value carries two names in one string; readers of getEighteenForbid split on
        // AppConfig.DEFAULTSPLIT to get them.
        EighteenForbid.put("贝母", "乌头" + AppConfig.DEFAULTSPLIT	+ "川乌");
        EighteenForbid.put("白蔹", "乌头" + AppConfig.DEFAULTSPLIT	+ "川乌");
        EighteenForbid.put("瓜蒌", "乌头" + AppConfig.DEFAULTSPLIT	+ "川乌");
        EighteenForbid.put("半夏", "乌头" + AppConfig.DEFAULTSPLIT	+ "川乌");
        EighteenForbid.put("白及", "乌头" + AppConfig.DEFAULTSPLIT	+ "川乌");

        //简体标准
        EighteenForbid.put("芍药", "藜芦");
        EighteenForbid.put("细辛", "藜芦");
        EighteenForbid.put("玄参", "藜芦");
        EighteenForbid.put("丹参", "藜芦");
        EighteenForbid.put("沙参", "藜芦");
        EighteenForbid.put("人参", "藜芦");
    }

    /**
     * Builds the URL from the mid, version and traditional flag as they are on the first call.
     * Later calls return that cached string, ignore their context and never reflect later changes
     * to those values.
     */
    public static String getServicePath(Context context) {
        if (SERVICEPATH == null) {
            SERVICEPATH = "http://tcm.example/sgtcm?mid=" + AppUtil.getMid(context) + "&ver=" + AppUtil.getVersion(context) + "&os=android&app=ya&traditional=" + AppConfig.TRADITIONAL;
        }
        return SERVICEPATH;
    }

    /**
     * Appends params as-is after the fixed query, so callers must start it with "&" (gotoUrl
     * passes "&herb_id=12", for example). The uid is included only while AppConfig.LOGIN is set.
     */
    public static String getHtmlUrl(String path, String params) {
        return "http://tcm.example" + path + "?app=ya&os=android"
                + ((AppConfig.LOGIN) ? ("&uid=" + AppConfig.UID) : "") + "&mid=" + AppConfig.MID + "&traditional=" + AppConfig.TRADITIONAL + "&ver=" + AppConfig.VERSION + params;
    }

    /**
     * Signs the request: the whole query string, with op and params, is hashed together with a
     * fixed salt and the current millisecond time.
     */
    public static String getTcmUrl(String op, String params) {
        long time = System.currentTimeMillis();
        String md5key = "app=ya&os=android" + ((AppConfig.LOGIN) ? ("&uid=" + AppConfig.UID) : "")
                + "&traditional=" + AppConfig.TRADITIONAL + "&mid=" + AppConfig.MID + "&ver=" + AppConfig.VERSION + "&op=" + op + params;
        // The same time value goes into the hash and into url_time, so both must come from the
        // single currentTimeMillis reading above.
        String md5 = getMD5(md5key + "<URL_TOKEN_SALT>" + time);
        String url = "http://tcm.example/sgtcm/?" + md5key + "&url_token=" + md5 + "&url_time=" + time;
        return url;
    }
    /**
     * Same signing as getTcmUrl but never adds the uid. Here mid precedes traditional, so this
     * hashed string differs from getTcmUrl's even for the same values.
     */
    public static String getTcmUrlWithoutUid(String op, String params) {
        long time = System.currentTimeMillis();
        String md5key = "app=ya&os=android" + "&mid=" + AppConfig.MID + "&traditional=" + AppConfig.TRADITIONAL + "&ver=" + AppConfig.VERSION + "&op=" + op + params;
        String md5 = getMD5(md5key + "<URL_TOKEN_SALT>" + time);
        String url = "http://tcm.example/sgtcm/?" + md5key + "&url_token=" + md5 + "&url_time=" + time;
        return url;
    }

    /**
     * Defaults the key's parameter name to "querystr" and adds no extra parameters.
     */
    public static String getSuggUrl(String type, String key) {
        return getSuggUrl(type, key, "querystr", "");
    }

    public static String getSuggUrl(String type, String key, String params) {
        return getSuggUrl(type, key, "querystr", params == null ? "" : params);
    }
    /**
     * Builds an unsigned suggestion URL. The key is URL-encoded under pName, and params is
     * appended raw, so it needs its own leading "&".
     */
    public static String getSuggUrl(String type, String key, String pName, String params) {
        String code_str = "";
        try {
            // If encoding fails, the key parameter is sent empty rather than aborting the URL.
            code_str = URLEncoder.encode(key, "utf-8");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "http://tcm.example/tcm_sugg/?reqtype=" + type + "&" + pName + "=" + code_str + ((AppConfig.LOGIN) ? ("&uid=" + AppConfig.UID) : "")
                + "&traditional=" + AppConfig.TRADITIONAL + "&mid=" + AppConfig.MID + "&app=ya&os=android&ver=" + AppConfig.VERSION + params;
    }

    /**
     * Returns a File for filename inside appDir under the public external directory osDir, or null
     * if either directory can't be made. Only the file object is returned; nothing is created at
     * that path.
     */
    public static File getExtenalFilePath(String osDir, String appDir, String filename) {
        File directory = null;
        File fileDir = new File(Environment.getExternalStoragePublicDirectory(osDir), "");

        // mkdir creates one level only, so appDir must be a single name, not a nested path.
        if (fileDir.exists() || fileDir.mkdir()) {
            File appDirectory = new File(fileDir, appDir);
            if (appDirectory.exists() || appDirectory.mkdir()) {
                directory = new File(appDirectory, filename);
                // Any existing file of that name is deleted first, so the caller always starts
                // with an empty slot; the delete result is not checked.
                if (directory.exists()) {
                    directory.delete();
                }
            }
        }
        return directory;
    }

    /**
     * A null object gives an empty string, not the JSON literal null.
     */
    public static String toJson(Object object) {
        return object == null ? "" : builder.create().toJson(object);
    }

    /**
     * Returns null when json is null or when Gson throws on malformed input, so callers can't tell
     * "no data" from "bad data".
     */
    public static Object fromJson(String json, Class classOfT) {
        Object value = null;
        if (json != null) {
            try {
                value = builder.create().fromJson(json, classOfT);
            } catch (Throwable ex) {
                ex.printStackTrace();
            }
        }
        return value;
    }

    public static Object fromJson(String json, Type typeOfT) {
        Object value = null;
        if (json != null) {
            try {
                value = builder.create().fromJson(json, typeOfT);
            } catch (Throwable ex) {
                ex.printStackTrace();
            }
        }
        return value;
    }

    /**
     * Reads the active network from the application context. No active network counts as
     * disconnected.
     */
    public static boolean isNetworkConnected() {
        ConnectivityManager cm = (ConnectivityManager) MedicalRecordApplication.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni = cm.getActiveNetworkInfo();
        return ni != null ? ni.isConnected() : false;
    }

    private static String getSecureKey() {
        if (SecureKey == null) {
            SecureKey = JniAPI.getSecureKey();
        }
        return SecureKey;
    }

    /**
     * Encrypts the UTF-8 bytes of src with Triple DES (ECB, PKCS5 padding), using the UTF-8 bytes
     * of the native key, and returns Base64 text. Any failure, including a missing key, a key too
     * short for DESedeKeySpec's 24 bytes or a null src, yields null.
     */
    public static String DESEnCode(String src) {
        String encor = null;
        try {
            String key = getSecureKey();
            if (key != null) {
                DESedeKeySpec dks = new DESedeKeySpec(key.getBytes("utf-8"));
                SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DESede");
                SecretKey securekey = keyFactory.generateSecret(dks);
                Cipher cipher = Cipher.getInstance("DESede/ECB/PKCS5Padding");
                cipher.init(Cipher.ENCRYPT_MODE, securekey);
                byte[] b = cipher.doFinal(src.getBytes("utf-8"));
                // Android's Base64.DEFAULT inserts line breaks, so they are stripped to give a
                // single-line string that fits in a URL or preference.
                encor = new String(Base64.encode(b, Base64.DEFAULT), "utf-8").replace("\r", "").replace("\n", "");
            }
        } catch (Throwable ex) {
        }
        return encor;
    }

    /**
     * Reverses DESEnCode with the same key and cipher settings. Bad Base64, wrong padding or a
     * missing key all return null instead of throwing.
     */
    public static String DESDeCode(String dest) {
        String deenc = null;
        try {
            String key = getSecureKey();
            if (key != null) {
                byte[] bytesrc = Base64.decode(dest, Base64.DEFAULT);
                DESedeKeySpec dks = new DESedeKeySpec(key.getBytes("utf-8"));
                SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DESede");
                SecretKey securekey = keyFactory.generateSecret(dks);
                Cipher cipher = Cipher.getInstance("DESede/ECB/PKCS5Padding");
                cipher.init(Cipher.DECRYPT_MODE, securekey);
                byte[] retByte = cipher.doFinal(bytesrc);
                deenc = new String(retByte, "utf-8");
            }
        } catch (Throwable ex) {
        }
        return deenc;
    }

    /**
     * Converts to full-width forms. A space becomes the ideographic space U+3000, and every
     * printable ASCII character from '!' (33) to '~' (126) is shifted by 65248; for example 'A'
     * (65) becomes 65313, U+FF21. Other characters are left unchanged.
     */
    public static String toSBC(String input) {
        char c[] = input.toCharArray();
        for (int i = 0; i < c.length; i++) {
            if (c[i] == ' ') {
                c[i] = '\u3000';
            } else if (c[i] < '\177' && c[i] > ' ') {
                c[i] = (char) (c[i] + 65248);
            }
        }
        return new String(c);
    }

    /**
     * Formats seconds as HH:MM:SS by peeling off hours, then minutes. For example, 3725 gives hour
     * 1 with 125 left, then minute 2 with 5 left, so "01:02:05"; 45 gives "00:00:45". Hours above
     * 99 print in full, so the result can exceed eight characters.
     */
    public static String getDurationShow(int duration) {
        String ret = "";
        if (duration >= 3600) {
            int hour = duration / 3600;
            ret += (hour > 9 ? hour : "0" + hour) + ":";
            duration = duration % 3600;
        } else {
            ret += "00:";
        }

        if (duration >= 60) {
            int minute = duration / 60;
            ret += (minute > 9 ? minute : "0" + minute) + ":";
            duration = duration % 60;
        } else {
            ret += "00:";
        }

        ret += duration > 9 ? duration : "0" + duration;
        return ret;
    }

    public static void main(String args[]) {
        String a = "aacbb";
        System.out.println(a.replaceAll("a|c", "b"));
    }

    /**
     * A null text shows nothing; otherwise a short toast is shown.
     */
    public static void ShowToast(Context context, String text) {
        if(text != null) {
            Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Looks up only in the key direction. A name that appears only as a value returns null, as
     * does any unknown name.
     */
    public static String getEighteenForbid(String name) {
        return EighteenForbid.get(name);
    }
    public static void gotoUrl(String url, Context activity) {
        gotoUrl(url, activity, false);
    }
    public static void gotoUrl(String url, Context activity, boolean clearStack) {
        if(url.startsWith("http://") || url.startsWith("https://")) {
            Intent intent = new Intent(activity, ToolbarWebViewActivity.class);
            intent.putExtra("webview_open_url", url);
            // NEW_TASK with CLEAR_TASK makes the opened screen the only activity in a new task.
            if(clearStack)
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            activity.startActivity(intent);
        } else if(url.startsWith("elephant://")) {
            String scheme = "elephant://";
            String path = url.substring(scheme.length());
            // Splits off the query at the first "?". Only pairs with exactly one "=" are kept and
            // URL-decoded, so "flag" or "a=b=c" are silently dropped.
            String[] arr = path.split("\\?");
            path = arr[0];
            HashMap<String, String> param = new HashMap<String, String>();
            if (arr.length > 1) {
                String params = arr[1];
                String[] slist = params.split("&");
                for(String kv : slist) {
                    arr = kv.split("=");
                    if(arr.length == 2) {
                        try {
                            param.put(arr[0], URLDecoder.decode(arr[1], "utf-8"));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
            // Only one trailing slash is removed, so "herb/" matches the "herb" route.
            if(path.endsWith("/")) {
                path = path.substring(0, path.length()-1);
            }
            // Match path segments against the route patterns; ":name" segments capture their value
            HashMap<String, String> argMap = new HashMap<String, String>();
            // Every pattern matches by segment count plus literal segments, and each pattern has a
            // distinct literal prefix for its length, so at most one route can match. The
            // HashMap's unspecified iteration order therefore doesn't change the result. New
            // patterns must keep that property.
            for (Map.Entry<String, Class> rule : routerMap.entrySet()) {
                argMap.clear();
                String pattern = rule.getKey();
                String[] pp = pattern.split("/");
                String[] pa = path.split("/");
                boolean match = true;
                // A path with a different number of segments than the pattern can never match it.
                // For example, "point/channel/lung" is compared only against three-segment
                // patterns.
                if (pp.length == pa.length) {
                    try {
                        for (int i = 0; i < pp.length; i++) {
                            // A ":name" segment accepts any non-empty value and stores it decoded
                            // under name. For example, "point/channel/lung" against
                            // "point/channel/:meridian" stores meridian=lung.
                            if (pp[i].startsWith(":")) {
                                if (pa[i].length() == 0) {
                                    match = false;
                                    break;
                                }
                                argMap.put(pp[i].substring(1), URLDecoder.decode(pa[i], "utf-8"));
                            } else if (!pp[i].equals(pa[i])) {
                                match = false;
                                break;
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        // A segment that fails to decode abandons only this pattern; the loop
                        // moves on to the next one.
                        continue;
                    }
                    if (match) {
                        // Path captures are added after the query pairs, so a captured value
                        // replaces a query parameter of the same name.
                        param.putAll(argMap);
                        Class mActivity = rule.getValue();
                        if (mActivity == ToolbarWebViewActivity.class) {
                            String htmlPath = routerHtmlPath.get(pattern);
                            if (htmlPath != null) {
                                String extraParam = "";
                                for (Map.Entry<String, String> entry : param.entrySet()) {
                                    try {
                                        // A value that fails to encode is skipped, while the other
                                        // parameters still go out.
                                        extraParam += "&" + entry.getKey() + "=" + URLEncoder.encode(entry.getValue(), "utf-8");
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                                Intent intent = new Intent(activity, ToolbarWebViewActivity.class);
                                intent.putExtra("webview_open_url", getHtmlUrl(htmlPath, extraParam));
                                if (clearStack)
                                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                activity.startActivity(intent);
                            }
                        } else {
                            // Native screens receive every query pair and path capture as String
                            // extras under their own names.
                            Intent intent = new Intent(activity, mActivity);
                            for (Map.Entry<String, String> entry : param.entrySet()) {
                                intent.putExtra(entry.getKey(), entry.getValue());
                            }
                            if (clearStack)
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            activity.startActivity(intent);
                        }
                        // Stops at the first match. A link that matches no pattern opens nothing.
                        break;
                    }
                }
            }
        }
    }
    /**
     * Route table for gotoUrl: slash-separated patterns, where a segment starting with ":"
     * captures a value, mapped to the activity to open.
     */
    public static HashMap<String, Class> routerMap;
    /**
     * Server page paths for the routes whose target is ToolbarWebViewActivity; gotoUrl reads it
     * only for those routes.
     */
    public static HashMap<String, String> routerHtmlPath;
    static {
        routerMap = new HashMap<String, Class>();
        routerMap.put("herb", ToolHerbEntryActivity.class);
        routerMap.put("point", ToolPointsEntryActivity.class);
        routerMap.put("presc", ToolPrescEntryActivity.class);
        routerMap.put("book", MedicalBookActivity.class);
        routerMap.put("case", ToolMREntryActivity.class);
        routerMap.put("patent_presc", ToolPatentPrescEntryActivity.class);
        routerMap.put("audio", ToolAudioEntryActivity.class);
        routerMap.put("video", VideoListActivity.class);
        routerMap.put("weiwen", ToolFineArticleEntryActivity.class);

        // Detail routes that open a server page rather than a native screen; each needs a matching
        // routerHtmlPath entry below.
        routerMap.put("herb/:herb_id", ToolbarWebViewActivity.class);
        routerMap.put("presc/:presc_id", ToolbarWebViewActivity.class);
        routerMap.put("presc/tag/:detail_tag", ToolPrescListActivity.class);
        routerMap.put("point/:id", ToolbarWebViewActivity.class);
        routerMap.put("point/channel/:meridian", ToolPointsMeridianActivity.class);
        routerMap.put("point/disease/:disease", ToolPointsDiseaseActivity.class);
        routerMap.put("point/combine/:name", ToolbarWebViewActivity.class);
        routerMap.put("book/:book_id", MedicalBookDetailActivity.class);
        routerMap.put("case/:id", ToolbarWebViewActivity.class);
        routerMap.put("patent_presc/:id", ToolbarWebViewActivity.class);
        routerMap.put("patent_presc/tag/:type", ToolPatentPrescListActivity.class); 
        routerMap.put("audio/:detail_id", ToolAudioDetailActivity.class);
        routerMap.put("audio/album/:albumId", ToolAudioEntryActivity.class);
        routerMap.put("video/:id", ToolbarWebViewActivity.class);
        routerMap.put("video/album/:albumTag", ToolVideoAlbumDetailActivity.class);

        routerHtmlPath = new HashMap<String, String>();
        routerHtmlPath.put("herb/:herb_id", "/shifang/herb.php");
        routerHtmlPath.put("presc/:presc_id", "/shifang/prescriptionDetail.php");
        routerHtmlPath.put("point/:id", "/zhongyibang/autognosis/point/");
        routerHtmlPath.put("point/combine/:name", "/zhongyibang/point/combine/");
        routerHtmlPath.put("case/:id", "/zhongyibang/yian/case_detail/");
        routerHtmlPath.put("video/:id", "/zhongyibang/yian/video_detail/");
        routerHtmlPath.put("patent_presc/:id", "/zhongyibang/yian/patent_presc_detail/");
    }

    /**
     * Must run on a thread with a Looper, since it creates Toast objects; specialGradeRequest
     * posts here through the main looper for that reason. Empty tips or a score of 0 or less shows
     * nothing and leaves the stored level untouched.
     */
    public static void showGradeToast(String tips, int level_score, String level_name) {
        if(!TextUtils.isEmpty(tips) && level_score > 0) {
            tips += " | 积分+" + level_score;
            ViewGroup root = null;
            // Inflated from the application context with no parent, since no activity is at hand.
            View view = LayoutInflater.from(MedicalRecordApplication.getInstance()).inflate(R.layout.grade_toast_layout, root, false);
            if (view != null) {
                TextView mToastView = (TextView) view.findViewById(R.id.toast_text);
                mToastView.setText(tips);
                Toast toast = new Toast(MedicalRecordApplication.getInstance());
                toast.setView(view);
                toast.setDuration(Toast.LENGTH_LONG);
                toast.show();
                try {
                    // The score event is posted inside its own try, so a failing subscriber can't
                    // stop the level-name check below.
                    EventBus.getDefault().post(new UserLevelChangeEvent(UserLevelChangeEvent.LEVELSCORE, "", level_score));
                } catch (Throwable ex) {
                    ex.printStackTrace();
                }

                // The level name is kept in a preferences file named after AppConfig.UID, so each
                // user has their own.
                if(!TextUtils.isEmpty(level_name)) {
                    SharedPreferences sp = MedicalRecordApplication.getInstance().getSharedPreferences(AppConfig.UID, Context.MODE_PRIVATE);
                    String old_level = sp.getString("user_level_name", "");
                    // The first name seen is stored silently. Only a later, different name shows
                    // the centred level toast and posts the LEVELNAME event.
                    if(TextUtils.isEmpty(old_level)) {
                        sp.edit().putString("user_level_name", level_name).apply();
                    } else if(!level_name.equals(old_level)) {
                        view = LayoutInflater.from(MedicalRecordApplication.getInstance()).inflate(R.layout.grade_level_toast, root, false);
                        if(view != null) {
                            TextView mLevelText = (TextView) view.findViewById(R.id.grade_level);
                            mLevelText.setText("等级-" + level_name);
                            toast = new Toast(MedicalRecordApplication.getInstance());
                            toast.setView(view);
                            toast.setGravity(Gravity.CENTER, 0, 0);
                            toast.setDuration(Toast.LENGTH_LONG);
                            toast.show();
                            sp.edit().putString("user_level_name", level_name).apply();
                            EventBus.getDefault().post(new UserLevelChangeEvent(UserLevelChangeEvent.LEVELNAME, level_name, 0));
                        }
                    }
                }
            }
        }
    }

    /**
     * An empty op sends nothing. Otherwise the signed request runs inside the Runnable handed to
     * DataManager.execute.
     */
    public static void specialGradeRequest(final String op) {
        if(!TextUtils.isEmpty(op)) {
            DataManager.execute(new Runnable() {
                @Override
                public void run() {
                    HttpURLConnection conn = null;
                    try {
                        URL url = new URL(AppUtil.getTcmUrl(op, ""));
                        conn = (HttpURLConnection) url.openConnection();
                        conn.setUseCaches(false);
                        conn.setRequestMethod("GET");
                        // Connect waits at most 1 second and read at most 5 seconds. A timeout
                        // lands in the catch below and only prints the trace.
                        conn.setConnectTimeout(1000);
                        conn.setReadTimeout(5000);
                        conn.connect();
                        int resp_code = conn.getResponseCode();
                        if (resp_code == HttpURLConnection.HTTP_OK) {
                            byte[] buf = IOUtil.readFromConn(conn);
                            if (buf != null) {
                                final String data = new String(buf, "utf-8");
                                if (data != null) {
                                    JsonParser parser = new JsonParser();
                                    JsonElement element = parser.parse(data);
                                    if (element != null) {
                                        JsonObject root = element.getAsJsonObject();
                                        final String code = DefaultGsonUtil.getAsString(root, "code", null);
                                        // Only code "ok" with a "credit" object produces UI. msg,
                                        // points and level_name default to empty or 0, and a 0
                                        // score is then ignored by showGradeToast.
                                        if ("ok".equals(code)) {
                                            JsonObject info = DefaultGsonUtil.getAsJsonObject(root, "credit", null);
                                            if(info != null) {
                                                final String msg = DefaultGsonUtil.getAsString(info, "msg", "");
                                                final int points = DefaultGsonUtil.getAsInt(info, "points", 0);
                                                final String levelName = DefaultGsonUtil.getAsString(info, "level_name", "");
                                                // The toast has to be shown from the main looper, so
                                                // the parsed values are handed over through a
                                                // Handler post.
                                                Handler handler = new Handler(Looper.getMainLooper());
                                                handler.post(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        showGradeToast(msg, points, levelName);
                                                    }
                                                });
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    } catch (Throwable ex) {
                        ex.printStackTrace();
                    } finally {
                        if (conn != null) {
                            conn.disconnect();
                        }
                    }
                }
            });
        }
    }

    /**
     * Updates "fav_tips" in the preferences file named after AppConfig.MID. OR-ing with 0xFF sets
     * its low eight bits and keeps any higher ones: 0 becomes 255, and 0x100 becomes 0x1FF.
     */
    public static void favRecord() {
        SharedPreferences sp = MedicalRecordApplication.getInstance().getSharedPreferences(AppConfig.MID, Context.MODE_PRIVATE);
        if(sp != null) {
            int favTips = sp.getInt("fav_tips", 0);
            favTips |= 0xFF;
            sp.edit().putInt("fav_tips", favTips).apply();
        }
    }

    /**
     * Returns the tight bounds of the whole text at the given size, measured from the baseline
     * origin. A fresh Paint is used, so no other style settings apply.
     */
    public static Rect measureTextBounds(String text, float textSize) {
        Paint p = new Paint();
        Rect r = new Rect();
        p.setTextSize(textSize);
        p.getTextBounds(text,0,text.length(),r);
        return r;
    }

    /**
     * Prepends a WAV header to raw PCM. For one second of audio (32000 bytes), the RIFF size
     * becomes 32036 and the data size 32000. Null input returns null, and any write failure also
     * gives null.
     */
    public static byte[] transform2Wav(byte[] pcm) {
        byte[] wav = null;
        if(pcm == null) return wav;
        try {
            ByteArrayOutputStream pcmBos = new ByteArrayOutputStream(pcm.length + 44);

            // 44-byte WAV header: 16 kHz, mono, 16-bit PCM
            WavUtil.addWavHeadChars(pcmBos, "RIFF".toCharArray());
            // The RIFF size counts everything after its own 8-byte "RIFF" plus size prefix, hence
            // total length minus 8. Values are written in the device's native byte order.
            WavUtil.addWavHeadInt(pcmBos, pcm.length + 44 - 8, ByteOrder.nativeOrder());
            WavUtil.addWavHeadChars(pcmBos, "WAVEfmt".toCharArray());
            // The byte 32 is a space character completing the four-character "fmt " chunk id after
            // "WAVE".
            WavUtil.addWavHeadByte(pcmBos, (byte) 32);
            WavUtil.addWavHeadInt(pcmBos, 16, ByteOrder.nativeOrder());
            WavUtil.addWavHeadShort(pcmBos, (short) 1, ByteOrder.nativeOrder());
            WavUtil.addWavHeadShort(pcmBos, (short) 1, ByteOrder.nativeOrder());
            WavUtil.addWavHeadInt(pcmBos, 16000, ByteOrder.nativeOrder());
            // Byte rate is sample rate times 2 bytes per mono 16-bit frame, matching the block
            // align of 2 and 16 bits per sample that follow.
            WavUtil.addWavHeadInt(pcmBos, 16000 * 2, ByteOrder.nativeOrder());
            WavUtil.addWavHeadShort(pcmBos, (short) 2, ByteOrder.nativeOrder());
            WavUtil.addWavHeadShort(pcmBos, (short) 16, ByteOrder.nativeOrder());
            WavUtil.addWavHeadChars(pcmBos, "data".toCharArray());
            WavUtil.addWavHeadInt(pcmBos, pcm.length, ByteOrder.nativeOrder());
            WavUtil.addWavHeadBytes(pcmBos, pcm);

            wav = pcmBos.toByteArray();
            pcmBos.close();
        } catch (Throwable ex) {
            ex.printStackTrace();
            wav = null;
        }
        return wav;
    }

    /**
     * Null or empty input returns null, and any encoder failure also leaves null.
     */
    public static byte[] transform2Mp3(byte[] pcm) {
        byte[] mp3 = null;
        if(pcm == null || pcm.length <= 0) return mp3;
        try {
            // Pairs of bytes become 16-bit samples, so there are pcm.length / 2 samples and an odd
            // trailing byte is dropped.
            ShortBuffer sBuffer = ByteBuffer.wrap(pcm).asShortBuffer();
            short[] samples = new short[sBuffer.remaining()];
            sBuffer.get(samples, 0, sBuffer.remaining());
            // Passes 1, 16000 and 16, the same numbers the WAV header uses for channel count,
            // sample rate and bits per sample.
            mp3 = LameUtil.encode(1, 16000, 16, samples, samples.length);
        } catch (Throwable ex) {
            ex.printStackTrace();
        }
        return mp3;
    }

    /**
     * Removes the first "&uid=value" pair. "a?x=1&uid=7&mid=2" becomes "a?x=1&mid=2", and
     * "a?x=1&uid=7" becomes "a?x=1". A uid given right after "?" is not touched, and null or empty
     * input is returned unchanged.
     */
    public static String truncateUrlByUid(String url) {
        if(!TextUtils.isEmpty(url)) {
            int beg = url.indexOf("&uid=");
            if(beg != -1) {
                // The search starts one past beg so it skips the "&" that begins the uid pair
                // itself.
                int end = url.indexOf("&", beg + 1);
                if(end == -1) {
                    url = url.substring(0, beg);
                } else {
                    url = url.substring(0, beg) + url.substring(end);
                }
            }
        }
        return url;
    }
}
