/*
 * Static helpers for device identity, install channel, app version, request paths, date labels,
 * text width and per-user preferences. The device id, channel, MAC, version, version code, service
 * paths and error page are cached in static fields after the first successful lookup. Later calls
 * return the cached value even if the Context differs. Failed lookups return a fallback without
 * caching it, so the next call tries again.
 */
package com.evrovan.medicinelib.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.widget.Toast;

import com.evrovan.medicinelib.application.MedicineLibApplication;
import com.evrovan.medicinelib.config.AppConfig;

import java.io.File;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Random;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class AppUtil {

    private static String MID;

    private static String MAC;

    private static String VERSION;

    private static int VERSIONCODE;

    private static String SERVICEPATH;

    private static String SUGGPATH;

    private static String errorPage;

    private static String CHANNEL;

    /**
     * From API 23 on, the id is a random MD5 hex string created once and kept in the default
     * preferences under AppConfig.MIDCOL, so it survives restarts. That branch reads the
     * preferences through the application instance, not the given context. Older devices use the
     * telephony device id, with "0000" when it is null. When the telephony service is missing,
     * "0000" is returned uncached.
     */
    public static String getMid(Context context) {
        if (MID != null) {
            return MID;
        } else {
            if(Build.VERSION.SDK_INT>=23){
                String mid=PreferenceManager.getDefaultSharedPreferences(MedicineLibApplication.getInstance()).getString(AppConfig.MIDCOL,null);
                if(mid==null){
                    mid=getMD5(System.currentTimeMillis()+new Random().nextLong()+"");
                    PreferenceManager.getDefaultSharedPreferences(MedicineLibApplication.getInstance()).edit().putString(AppConfig.MIDCOL,mid).commit();
                }
                MID=mid;
                return MID;
            }else {
                TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                if (telephonyManager != null) {
                    String deviceid = telephonyManager.getDeviceId();
                    if (deviceid == null) {
                        deviceid = "0000";
                    }
                    MID = deviceid;
                    return MID;
                } else {
                    return "0000";
                }
            }
        }
    }

    /**
     * Finds the first APK entry whose name starts with "META-INF/channel" and returns the text
     * after its first underscore. Example: "META-INF/channel_abc_x" yields "abc_x".
     */
    public static String getChannel(Context context) {
        if (CHANNEL != null) {
            return CHANNEL;
        }
        ApplicationInfo appinfo = context.getApplicationInfo();
        String sourceDir = "";
        if (appinfo != null) {
            sourceDir = appinfo.sourceDir;
        }
        String ret = "";
        ZipFile zipfile = null;
        if (TextUtils.isEmpty(sourceDir)) {
            return "Unknown";
        } else {
            try {
                zipfile = new ZipFile(sourceDir);
                Enumeration<?> entries = zipfile.entries();

                while (entries.hasMoreElements()) {
                    ZipEntry entry = (ZipEntry) entries.nextElement();
                    String entryName = entry.getName();
                    if (entryName.startsWith("META-INF/channel")) {
                        ret = entryName;
                        break;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (zipfile != null) {
                    try {
                        zipfile.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        // With no matching entry, ret stays empty and splits into one part, giving "Unknown"
        // uncached. A name ending in a bare underscore also yields one part, because split drops
        // trailing empty strings.
        String[] split = ret.split("_");
        if (split != null && split.length >= 2) {
            CHANNEL = ret.substring(split[0].length() + 1);
            return CHANNEL;
        } else {
            return "Unknown";
        }
    }

    /**
     * "0.0.0" is returned, and not cached, when the package lookup fails or gives no info.
     */
    public static String getVersion(Context context) {
        if (VERSION != null) {
            return VERSION;
        } else {
            try {
                PackageInfo packageInfo = context.getPackageManager()
                        .getPackageInfo(context.getPackageName(), 0);
                if (packageInfo != null) {
                    VERSION = packageInfo.versionName;
                    return VERSION;
                } else {
                    return "0.0.0";
                }
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
        return "0.0.0";
    }

    public static int getVersionCode(Context context) {
        // Zero doubles as "not yet read", so a real version code of 0 would be looked up again on
        // every call.
        if (VERSIONCODE != 0) {
            return VERSIONCODE;
        } else {
            try {
                PackageInfo packageInfo = context.getPackageManager()
                        .getPackageInfo(context.getPackageName(), 0);
                if (packageInfo != null) {
                    VERSIONCODE = packageInfo.versionCode;
                    return VERSIONCODE;
                }
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
        return 0;
    }

    public static String getMac(Context context) {
        if (MAC != null) {
            return MAC;
        } else {
            WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            if (wifiManager != null) {
                // A null address leaves MAC null, so the lookup repeats on the next call.
                MAC = wifiManager.getConnectionInfo().getMacAddress();
                return MAC;
            } else {
                return "";
            }
        }
    }

    /**
     * Returns the 32-character lowercase hex MD5 of the string, encoded with the platform default
     * charset. If the algorithm is unavailable, the input is returned unchanged.
     */
    public static String getMD5(String content) {
        try {
            MessageDigest digest = MessageDigest.getInstance("md5");
            byte[] result = digest.digest(content.getBytes());
            StringBuffer sb = new StringBuffer();
            for (byte b : result) {
                // 与运算
                int number = b & 0xff;
                String str = Integer.toHexString(number);
                // Pads single-digit bytes so that each byte takes two hex digits, for example 0x0a
                // gives "0a".
                if (str.length() == 1) {
                    sb.append("0");
                }
                sb.append(str);
            }

            // 标准的md5加密后的结果
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            return content;
        }
    }

    /**
     * Puts delim between elements only. Example: ["a", 1, "b"] with "," gives "a,1,b", and a
     * single element comes back with no delim. Null elements print as "null".
     */
    public static String join(Object[] params, String delim) {
        if (params == null || params.length == 0) {
            return "";
        }
        String paramstr = "";
        for (int i = 0; i < params.length - 1; i++) {
            paramstr += params[i] + delim;
        }
        paramstr += params[params.length - 1];
        return paramstr;
    }

    /**
     * Copies the UUID string while skipping the hyphens at indexes 8, 13, 18 and 23, leaving 32
     * hex characters.
     */
    public static String getUUID() {
        String uuid = UUID.randomUUID().toString();
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < 8; i++) {
            sb.append(uuid.charAt(i));
        }
        for (int i = 9; i < 13; i++) {
            sb.append(uuid.charAt(i));
        }
        for (int i = 14; i < 18; i++) {
            sb.append(uuid.charAt(i));
        }
        for (int i = 19; i < 23; i++) {
            sb.append(uuid.charAt(i));
        }
        for (int i = 24, len = uuid.length(); i < len; i++) {
            sb.append(uuid.charAt(i));
        }
        return sb.toString();
    }

    public static String getServicePath(Context context) {
        return getServicePath(context, false);
    }

    public static String getSUGGPath(Context context) {
        return getSUGGPath(context, false);
    }

    /**
     * The first call decides the scheme and fixes the mid and version. Later calls return that
     * cached string whatever ssl they pass.
     */
    public static String getServicePath(Context context, boolean ssl) {
        if (SERVICEPATH == null) {
            SERVICEPATH = (ssl ? "https://service.example" : "http://service.example") + "/" + "sgtcm"
                    + "?mid=" + getMid(context) + "&ver=" + getVersion(context) + "&os=android";
        }
        return SERVICEPATH;
    }

    /**
     * Built and cached the same way as the service path, with the same first-call rule for ssl.
     */
    public static String getSUGGPath(Context context, boolean ssl) {
        if (SUGGPATH == null) {
            SUGGPATH = (ssl ? "https://service.example" : "http://service.example") + "/" + "tcm_sugg"
                    + "?mid=" + getMid(context) + "&ver=" + getVersion(context) + "&os=android";
        }
        return SUGGPATH;
    }


    /**
     * Shows one short toast for each status code listed; any other status shows nothing.
     */
    public static void ToastErrorMsg(Context mContext, int status, int requestType) {
        switch (status) {
            case 1:
                Toast.makeText(mContext, "手机号不合法", Toast.LENGTH_SHORT).show();
                break;
            case 3:
                Toast.makeText(mContext, "验证码短信发送失败", Toast.LENGTH_SHORT).show();
                break;
            case 4:
                Toast.makeText(mContext, "操作频繁，请稍后重试", Toast.LENGTH_SHORT).show();
                break;
            case 11:
                Toast.makeText(mContext, "用户未注册", Toast.LENGTH_SHORT).show();
                break;
            case 12:
                Toast.makeText(mContext, "用户密码错误", Toast.LENGTH_SHORT).show();
                break;
            case 13:
                Toast.makeText(mContext, "验证码错误", Toast.LENGTH_SHORT).show();
                break;
            case 14:
                Toast.makeText(mContext, "验证码超时", Toast.LENGTH_SHORT).show();
                break;
            case 18:
                Toast.makeText(mContext, "微信号已经被绑定", Toast.LENGTH_SHORT).show();
                break;
            case 19:
                Toast.makeText(mContext, "手机号已经被绑定", Toast.LENGTH_SHORT).show();
                break;
            default:
                break;
        }
    }

    /**
     * Local midnight of the current day in the default time zone, in epoch milliseconds.
     */
    public static long getTodayTimeStamp() {
        Calendar date = Calendar.getInstance();
        date.set(Calendar.HOUR_OF_DAY, 0);
        date.set(Calendar.MINUTE, 0);
        date.set(Calendar.SECOND, 0);
        date.set(Calendar.MILLISECOND, 0);
        return date.getTimeInMillis();
    }

    /**
     * Takes the earlier of the two times. If that time falls on or after today's midnight, only
     * hours and minutes are shown. Otherwise a month-day label is shown, with the year added when
     * yearChanged is true. Example: current 09:30 today with a later target gives "09:30".
     */
    public static String getUpdateTime(long current, long target, boolean yearChanged) {
        Calendar date = Calendar.getInstance();
        date.set(Calendar.HOUR_OF_DAY, 0);
        date.set(Calendar.MINUTE, 0);
        date.set(Calendar.SECOND, 0);
        date.set(Calendar.MILLISECOND, 0);
        long today = date.getTimeInMillis();
        long daytemp = current < target ? current : target;
        if (daytemp >= today) {
            return new SimpleDateFormat("HH:mm").format(new Date(daytemp));
        } else {
            if (yearChanged)
                return new SimpleDateFormat("yyyy年MM月dd日").format(new Date(daytemp));
            else
                return new SimpleDateFormat("MM月dd日").format(new Date(daytemp));
        }
    }

    /**
     * Same choice of time as getUpdateTime, but a time within today gives a fixed label instead of
     * the clock time.
     */
    public static String getUpdateTime2(long current, long target, boolean yearChanged) {
        Calendar date = Calendar.getInstance();
        date.set(Calendar.HOUR_OF_DAY, 0);
        date.set(Calendar.MINUTE, 0);
        date.set(Calendar.SECOND, 0);
        date.set(Calendar.MILLISECOND, 0);
        long today = date.getTimeInMillis();
        long daytemp = current < target ? current : target;
        if (daytemp >= today) {
            return "今天";
        } else {
            if (yearChanged)
                return new SimpleDateFormat("yyyy年MM月dd日").format(new Date(daytemp));
            else
                return new SimpleDateFormat("MM月dd日").format(new Date(daytemp));
        }
    }

    public static String getUpdateTime3(long target) {
        return new SimpleDateFormat("yyyy.MM.dd").format(new Date(target));
    }

    public static String getUpdateTime(long current, long target) {
        return getUpdateTime(current, target, false);
    }

    /**
     * Prefers the app-specific external files directory and falls back to internal storage when
     * external storage is unavailable. Only the path is built; no file is created.
     */
    public static String getLocalPath(Context mContext, String filename) {
        File dir = mContext.getExternalFilesDir(null);

        String path = null;
        if (dir == null) {
            dir = mContext.getFilesDir();
            path = dir.getAbsolutePath();
        } else {
            path = dir.getAbsolutePath();
        }
        return path + "/" + filename;
    }

    /**
     * Reads the error.html asset once and caches it as UTF-8 text. Returns null when the context
     * is null or the read fails, and such failures are not cached.
     */
    public static String getErrorPage(Context mContext) {
        String content = null;
        try {
            if (errorPage != null) {
                content = errorPage;
            } else {
                if (mContext != null) {
                    byte[] data = IOUtil.readFromInputStream(mContext.getResources().getAssets()
                            .open("html/error.html"));
                    if (data != null) {
                        errorPage = new String(data, "utf-8");
                        content = errorPage;
                    }
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return content;
    }

    /**
     * Counts characters above 0xFF as width two and the rest as width one. Example: two ASCII
     * letters plus one CJK character give 4. Each UTF-16 unit is counted separately.
     */
    public static int getLengthByCharacter(String text) {
        int len = text.length();
        int length = 0;
        for (int i = 0; i < len; i++) {
            char cha = text.charAt(i);
            if ((cha >> 8) > 0) {
                length += 2;
            } else {
                length += 1;
            }
        }
        return length;
    }

    /**
     * Cuts at the first character whose running width reaches length, drops that character and
     * appends "...". Example: "abcdef" with length 3 gives "ab...". Text narrower than length
     * comes back whole, and a length of 1 or less gives just "...".
     */
    public static String cutCharacterByLength(String text, int length) {
        if (text == null) {
            return "";
        }
        int len = text.length();
        int templen = 0;
        for (int i = 0; i < len; i++) {
            char cha = text.charAt(i);
            if ((cha >> 8) > 0) {
                templen += 2;
            } else {
                templen += 1;
            }
            if (templen >= length) {
                return text.substring(0, i) + "...";
            }
        }
        return text;

    }

    /**
     * Prefixes cloudPath to the UTF-8 URL-encoded imgPath. A null or empty imgPath, or an encoding
     * failure, returns imgPath as it was.
     */
    public static String getSogouCloudImg(String cloudPath, String imgPath) {
        if (imgPath != null && !"".equals(imgPath)) {
            try {
                imgPath = cloudPath + URLEncoder.encode(imgPath, "utf-8");
            } catch (Throwable e) {
                // Do nothing
            }
        }
        return imgPath;
    }

    /**
     * Each uid has its own private preferences file, so the same key can hold different values for
     * different users.
     */
    public static boolean getPreferenceBooleanByKey(Context mContext,String uid,String key,boolean defaultValue){
        SharedPreferences sp=mContext.getSharedPreferences(uid,0);
        return sp.getBoolean(key,defaultValue);
    }
    public static void setPreferenceBooleanByKey(Context mContext,String uid,String key,boolean value){
        SharedPreferences sharedPreferences=mContext.getSharedPreferences(uid,0);
        // commit writes synchronously, so the value is on disk when this returns.
        sharedPreferences.edit().putBoolean(key,value).commit();
    }
    public static void main(String[] args) {
        System.out.println(AppUtil.getTodayTimeStamp());
    }
}
