/*
 * Builds a query-string style cookie that describes the app and device. getCookie appends keys a
 * through p in a fixed order, each taken from a small helper or a fixed value.
 * getScookieWithRandomID then adds an r key: the current time in milliseconds followed by a random
 * number of up to four digits. A static initializer looks up a system-properties int getter by
 * reflection once, and getInt uses it with a default for the SDK version. getIMEI uses android_id
 * from SDK 23 on, and otherwise falls back from the telephony device ID to the Wi-Fi MAC to
 * android_id.
 */
package com.evrovan.dictation.mock;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

import java.lang.reflect.Method;

/**
 * 产生cookie.
 */
public class CookieGenerator {

    //从系统属性里获取sdk的版本号
    private static Class<?> ClassType;
    /**
     * Stays null if the lookup in the static block fails. getInt then catches the resulting
     * exception and returns its default, so key f becomes -1.
     */
    private static Method GetIntMethod;

    static {
        try {
            ClassType = Class.forName("android.os.SystemProperties");
            GetIntMethod = ClassType.getDeclaredMethod("getInt", String.class, int.class);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 生成cookie.
     * @param ctx Context
     * @param telephonyManager TelephonyManager
     * @param connectivityManager ConnectivityManager
     * @return cookie
     */
    public static String getCookie(Context ctx, TelephonyManager telephonyManager, ConnectivityManager connectivityManager) {
        StringBuilder cookieHead = new StringBuilder();
        // StringBuilder writes null values as the text "null", for example a missing version name
        // gives "c=null". The empty channel helpers give "j=" and "o=" with nothing after them.
        cookieHead
                .append("a=").append(getNetworkProtocolVersion())//协议版本
                .append("&b=").append(ctx.getPackageName())//packageName
                .append("&c=").append(getVersionName(ctx))//当前版本号
                .append("&d=").append("")//客户端版本号
                .append("&e=").append("Android")//操作系统类型
                .append("&f=").append(getSdkVersion())//系统版本
                .append("&g=").append("zh_CN")//系统语言
                .append("&h=").append(getSysResolution(ctx))//分辨率
                .append("&i=").append(getPhoneType())//手机型号
                .append("&j=").append(getChannel())//渠道号
                .append("&k=").append(getIMEI(ctx, telephonyManager))//IMEI
                .append("&l=").append(getIMSI(telephonyManager))//IMSI
                .append("&m=").append("460")//美国：310  中国：460
                .append("&n=").append("00")//美国：410  中国：00
                .append("&o=").append(getChannelFirstInstalled())//渠道号
                .append("&p=").append(getNetworkType(connectivityManager));//网络类型

        // cookieHead is never null here, so the r key is always appended.
        String encScookie = getScookieWithRandomID(cookieHead.toString());
        return encScookie;
    }

    /**
     * 获取整个串，包括随机数（毫秒数加上四位随机数）.
     * @param cookieHead cookie_hread
     * @return string
     */
    private static String getScookieWithRandomID(String cookieHead){
        String wholeString = "";
        if(cookieHead != null) {
            wholeString = cookieHead + "&r=" + getRandomID();
        }
        return wholeString;
    }

    private static String getVersionName(Context context){
        String versionName = null;
        try{
            PackageManager packageManager = context.getPackageManager();
            PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
            versionName = packageInfo.versionName;
        }catch (PackageManager.NameNotFoundException e){
            e.printStackTrace();
        }
        // Returns null when the package is not found, which appears in the cookie as "null".
        return versionName;
    }

    /**
     * 网络协议版本号.
     * @return String
     */
    private static String getNetworkProtocolVersion() {
        return "2";
    }

    /**
     * SDK版本号.
     * @return int
     */
    private static int getSdkVersion() {
        return getInt("ro.build.version.sdk", -1);
    }

    /**
     * 从系统属性里获取sdk的版本号.
     * @param key key
     * @param def 值
     * @return int
     */
    private static int getInt(String key, int def) {
        int value = def;
        try {
            // getInt is static, so the receiver passed to invoke is ignored. The boxed default is
            // returned by the property lookup when the key is unset.
            value = (Integer) GetIntMethod.invoke(ClassType, key, Integer.valueOf(def));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return value;
    }

    /**
     * 系统分辨率(横屏时先高后宽).
     * @param context Context
     * @return 屏幕分辨率
     */
    private static String getSysResolution(Context context) {
        Configuration conf = context.getResources().getConfiguration();
        DisplayMetrics disMetrics = context.getResources().getDisplayMetrics();

        // Landscape swaps the order, so a screen reporting width 1080 and height 1920 in portrait
        // reads "1080x1920" in both orientations.
        return conf.orientation == Configuration.ORIENTATION_LANDSCAPE ? Integer.toString(disMetrics.heightPixels) + "x" + Integer.toString(disMetrics.widthPixels) :
                Integer.toString(disMetrics.widthPixels) + "x" + Integer.toString(disMetrics.heightPixels);
    }

    /**
     * 手机型号.
     * @return 手机型号
     */
    private static String getPhoneType() {
        return Build.MODEL;
    }

    /**
     *  获取手机唯一标示符IMEI.
     * @param context Context
     * @return 唯一标示符IMEI
     */
    private static String getIMEI(Context context, TelephonyManager telephonyManager) {
        String myIMEI = null;
        if (Build.VERSION.SDK_INT >= 23) {
            myIMEI = Settings.Secure.getString(context.getContentResolver(), "android_id");
        } else {
            // A null TelephonyManager skips straight to the Wi-Fi and android_id fallbacks.
            if (telephonyManager != null) {
                String tmpIMEI = telephonyManager.getDeviceId();
                if (tmpIMEI != null) {
                    myIMEI = tmpIMEI;
                }
            }
            if (myIMEI == null) {
                WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
                if (wifi != null) {
                    WifiInfo info = wifi.getConnectionInfo();
                    if (info != null) {
                        myIMEI = info.getMacAddress();
                        // Returns the MAC when getMacAddress gives one; a null MAC falls back
                        // to android_id.
                        if (myIMEI != null) {
                            return myIMEI;
                        }
                    }
                }
                myIMEI = getAndroidID(context);
            } else {
                // A device ID made only of '0' characters is replaced with android_id.
                if (isSameChar(myIMEI, '0')) {
                    myIMEI = getAndroidID(context);
                }
            }
        }
        return myIMEI;
    }

    /**
     * 是否所有字符全部相同为ch.
     * @param str String
     * @param ch char
     * @return boolean
     */
    private static boolean isSameChar(String str, char ch) {
        // A null or empty string has no differing character, so both count as all ch and return
        // true.
        if (str != null) {
            for (int i = 0, length = str.length(); i < length; i++) {
                if (str.charAt(i) != ch) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * 从设备本身获取的设备ID.
     * @param context Context
     * @return AndroidID
     */
    private static String getAndroidID(Context context) {
        String androidID = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return androidID;
    }

    /**
     * 获取手机用户识标符IMSI.
     * @return 用户识标符IMSI.
     */
    private static String getIMSI(TelephonyManager telephonyManager) {
        // The fixed default is used from SDK 23 on, and when no TelephonyManager or subscriber ID
        // is available.
        String myIMSI = "310260000000000";
        if (Build.VERSION.SDK_INT < 23 && telephonyManager != null) {
            String tmpIMSI = telephonyManager.getSubscriberId();
            if (tmpIMSI != null) {
                myIMSI = tmpIMSI;
            }
        }
        return myIMSI;
    }

    /**
     * 渠道来源_首次安装.
     * @return 渠道来源_首次安装
     */
    private static String getChannelFirstInstalled() {
        return "";
    }

    /**
     * 渠道来源.
     * @return 渠道来源
     */
    private static String getChannel() {
        return "";
    }

    /**
     * TYPE_MOBILE：移动网络 ，TYPE_WIFI：WIFI.
     * @return 网络类型
     */
    private static int getNetworkType(ConnectivityManager connectivityManager) {
        // Returns -1 when there is no active network, and otherwise that network's
        // ConnectivityManager type constant, such as TYPE_WIFI.
        return connectivityManager.getActiveNetworkInfo() != null
                ? connectivityManager.getActiveNetworkInfo().getType() : -1;
    }

    /**
     * 生成当前时间+4位随机数.
     * @return 当前时间+4位随机数.
     */
    private static String getRandomID() {
        // random is 0 to 9999 and is not zero-padded, so the suffix has one to four digits. For
        // example, 42 simply appends "42" to the milliseconds.
        int random = (int) (Math.random() * 10000);
        return String.valueOf(System.currentTimeMillis()) + String.valueOf(random);

    }
}
