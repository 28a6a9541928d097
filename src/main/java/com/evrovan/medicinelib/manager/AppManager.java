/*
 * Loads the device id, version, login state and user ids into the static AppConfig fields, and
 * keeps launch counters in the default shared preferences. init reads back the login, uid and euid
 * keys that LoginSubmit and LogoutSubmit write. Each of those calls updates memory and preferences
 * together, so the two stay in step.
 */
package com.evrovan.medicinelib.manager;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.evrovan.medicinelib.config.AppConfig;
import com.evrovan.medicinelib.util.AppUtil;
import com.evrovan.medicinelib.util.DeviceUtil;

public class AppManager {

    /**
     * initTimeStamp is stored on the first run and never changed, so initNum grows on every launch
     * whose day starts after that moment. todayInitNum counts the launches in the current day and
     * restarts at 1 when a later day begins. Example: first run at 15:00 on day 1 stores initNum
     * 1. A launch that evening leaves it at 1, because midnight of day 1 is earlier than 15:00.
     * Each launch on day 2 adds one.
     */
    public static void init(Context mContext){
        AppConfig.MID=AppUtil.getMid(mContext);
        AppConfig.VERSION=AppUtil.getVersion(mContext);
        AppConfig.VERSIONCODE=AppUtil.getVersionCode(mContext);
        SharedPreferences sharedPreferences= PreferenceManager.getDefaultSharedPreferences(mContext);
        // Both flags are reset in memory on every init; the splash key stored by SubmitSplashed is
        // not read here.
        AppConfig.SPLASH=false;
        AppConfig.APPINIT=false;
        AppConfig.LOGIN=sharedPreferences.getBoolean("login",false);
        // A user who has never logged in falls back to the device id, and euid falls back to uid.
        AppConfig.UID=sharedPreferences.getString("uid",AppConfig.MID);
        AppConfig.EUID=sharedPreferences.getString("euid",AppConfig.UID);
        DeviceUtil.init(mContext);
        long todayDate=AppUtil.getTodayTimeStamp();
        long initNum=sharedPreferences.getLong("initNum",1);
        long initTimeStamp=sharedPreferences.getLong("initTimeStamp",0);
        // one editor collects all counter updates so the final apply() persists them
        SharedPreferences.Editor editor=sharedPreferences.edit();
        if(initTimeStamp==0){
            editor.putLong("initTimeStamp",System.currentTimeMillis());
            editor.putLong("initNum",1);
        }else{
            if(todayDate>initTimeStamp){
                editor.putLong("initNum",initNum+1);
            }
        }
        long initTodayDate=sharedPreferences.getLong("todayDate",0);
        if(initTodayDate==0){
            editor.putLong("todayDate",todayDate);
            editor.putLong("todayInitNum",1);
        }else{
            long todayInitNum=sharedPreferences.getLong("todayInitNum",1);
            if(todayDate>initTodayDate){
                editor.putLong("todayDate",todayDate);
                editor.putLong("todayInitNum",1);
            }else{
                editor.putLong("todayInitNum",todayInitNum+1);
            }
        }
        editor.apply();
    }


    public static void LoginSubmit(Context mContext,String oldUid,String plid,String euid,String verifyStr){
        AppConfig.LOGIN=true;
        AppConfig.UID=euid;
        AppConfig.EUID=euid;
        SharedPreferences.Editor editor=PreferenceManager.getDefaultSharedPreferences(mContext).edit();
        editor.putBoolean("login",AppConfig.LOGIN);
        editor.putString("uid",euid);
        editor.putString("euid",euid);
        editor.commit();
        // The person id and verify string go into a separate private preferences file named by the
        // previous uid, not by the new euid.
        editor=mContext.getSharedPreferences(oldUid,0).edit();
        editor.putString("personId",plid);
        editor.putString("verify",verifyStr);
        editor.commit();
    }

    public static void LogoutSubmit(Context mContext){
        AppConfig.LOGIN=false;
        // Logout reverts both ids to the device id; the per-user file written at login is left as
        // it is.
        AppConfig.UID=AppConfig.MID;
        AppConfig.EUID=AppConfig.UID;
        SharedPreferences.Editor editor=PreferenceManager.getDefaultSharedPreferences(mContext).edit();
        editor.putBoolean("login",AppConfig.LOGIN);
        editor.putString("uid",AppConfig.UID);
        editor.putString("euid",AppConfig.EUID);
        editor.commit();
    }

    public static void SubmitSplashed(Context mContext,boolean end){
        AppConfig.SPLASH=end;
        SharedPreferences.Editor editor=PreferenceManager.getDefaultSharedPreferences(mContext).edit();
        editor.putBoolean("splash",AppConfig.SPLASH);
        editor.apply();
    }

}
