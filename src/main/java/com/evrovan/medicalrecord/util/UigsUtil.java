/*
 * Builds tracking-pixel GET URLs for page-view and click events, fires them on a background thread
 * and keeps any that fail in a text file under external storage. Public log methods add shared
 * device and session parameters from getDefaultUigsParam, then the event's own fields, and pass
 * the URL to asyncSendUigs. A failed send is appended to the file by saveLog. asyncSendLocalLog
 * later reads and empties that file and resends each line. The class monitor is the lock shared by
 * saveLog and the read-and-truncate step, so an append never lands between a read and the
 * truncation.
 */
package com.evrovan.medicalrecord.util;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.evrovan.medicalrecord.application.MedicalRecordApplication;
import com.evrovan.medicalrecord.config.AppConfig;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class UigsUtil {
    /**
     * A single worker thread, so live sends run one at a time in the order they were queued.
     * Replay of saved lines runs on its own thread instead.
     */
    private static final ExecutorService mUigsService = Executors.newSingleThreadExecutor();
    /**
     * Result codes of sendUigs. Only FAILED makes a caller save or re-save the URL.
     */
    private static final int FAILED = -1;
    private static final int SUCCESS = 0;
    /**
     * Both base URLs already contain a query string, so every parameter appended later starts with
     * "&".
     */
    private static final String UIGS_CL = "http://pb.tracker.example/cl.gif?uigs_productid=zhongyi&uigstype=cl";
    private static final String UIGS_PV = "http://pb.tracker.example/pv.gif?uigs_productid=zhongyi&uigstype=pv";
    /**
     * Timeouts in milliseconds: 1 s to connect, 10 s to read.
     */
    private static final int CONNECTTIMEOUT = 1000;
    private static final int READTIMEOUT = 10000;
    private static final String LOGDIR = "medical_record/uigs_log";
    private static final String UIGSLOG = "uigs_log.txt";
    /**
     * 4 * 1024 * 1024 = 4,194,304 bytes. Once the file reaches this size, saveLog drops new
     * failures instead of appending them.
     */
    private static final long MAX_FILE_SIZE = 4 * 1024 * 1024L;

    /**
     * Success only means a response code was read, whatever its value. A 404 therefore returns
     * SUCCESS, since getResponseCode reports it rather than throwing. Timeouts, a malformed URL
     * and any other Throwable give FAILED.
     */
    private static int sendUigs(String trackurl){
        int result = SUCCESS;
        if (trackurl == null) {
            return FAILED;
        }
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) (new URL(trackurl).openConnection());
            conn.setRequestMethod("GET");
            conn.setConnectTimeout(CONNECTTIMEOUT);
            conn.setReadTimeout(READTIMEOUT);
            conn.connect();
            // Reading the code makes the request complete. The response body is never read.
            conn.getResponseCode();
        } catch (Throwable e) {
            e.printStackTrace();
            result = FAILED;
        }finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
        return result;
    }

    /**
     * 异步发送uigs日志
     * @param url uigs日志地址
     */
    public static void asyncSendUigs(final String url){
        // The URL is captured and sent later on the worker thread. The caller returns at once and
        // never learns the outcome.
        mUigsService.execute(new Runnable() {
            @Override
            public void run() {
                int ret = sendUigs(url);
                if (ret == FAILED){
                    saveLog(url);
                }
            }
        });
    }

    /**
     * 获取用户默认的参数
     * @return 默认参数拼接成的字符串
     */
    private static String getDefaultUigsParam(){
        // Each parameter is written with a leading "&" and is not URL-encoded. SEQ is
        // post-incremented: a call that finds 7 sends seq=7 and leaves 8. The timestamp is taken
        // when the URL is built, not when it is finally sent.
        StringBuilder sb = new StringBuilder();
        sb.append("&channel=" + AppUtil.getChannel(MedicalRecordApplication.getInstance()))
        .append("&type=").append("android")
        .append("&os=").append("android")
        .append("&mid=").append(AppConfig.MID)
        .append("&uid=").append(AppConfig.UID)
        .append("&login=").append(AppConfig.LOGIN ? "1" : "0")
        .append("&version=").append(AppConfig.VERSION)
        .append("&app=").append("ya")
        .append("&timestamp=").append(String.valueOf(System.currentTimeMillis()))
        .append("&sessionId=").append(AppConfig.SESSIONID)
        .append("&seq=").append(String.valueOf(AppConfig.SEQ++));
        /** 启动次数参数 */
        SharedPreferences mPreferences = PreferenceManager.getDefaultSharedPreferences(MedicalRecordApplication.getInstance());
        // Both counters default to 1 when the key is absent. This method only reads them and never
        // updates them.
        long initNum = mPreferences.getLong("initNum",1);
        sb.append("&initNum=").append(String.valueOf(initNum));
        long todayInitNum = mPreferences.getLong("todayInitNum", 1);
        sb.append("&todayInitNum=").append(String.valueOf(todayInitNum));
        return sb.toString();
    }

    /**
     * PV的uigs日志
     * @param pagetype 页面类型
     * @param page 页面模块
     * @param pagename 页面名称
     * @param dataUrl 页面的url
     * @param  extraParams 附加参数
     */
    public static void pbUigsPvLog(String pagetype,String page,String pagename,String dataUrl, HashMap<String,String> extraParams){
        // For this channel the event is dropped before any URL is built.
        if("gongxinbu".equals(AppUtil.getChannel(MedicalRecordApplication.getInstance()))){
            return ;
        }

        // Any null required argument drops the event silently.
        if(pagetype == null || page == null|| pagename == null || dataUrl == null){
            return ;
        }
        StringBuilder sb = new StringBuilder(UIGS_PV);
        sb.append(getDefaultUigsParam())
        .append("&pagetype=").append(pagetype)
        .append("&page=").append(page);
        String pageNameValue = pagename;
        String dataUrlValue = dataUrl;
        // Both values are encoded inside one try. If the first encode throws, the second is left
        // in its raw form.
        try {
            pageNameValue = URLEncoder.encode(pageNameValue, "utf-8");
            dataUrlValue = URLEncoder.encode(dataUrlValue, "utf-8");
        } catch (Throwable e) {
            e.printStackTrace();
        }
        sb.append("&pagename=").append(pageNameValue)
        .append("&dataUrl=").append(dataUrlValue);
        // Keys are appended as given and values are encoded. HashMap iteration order decides where
        // these parameters appear in the URL.
        if(extraParams != null){
            Set<Map.Entry<String, String>> entries = extraParams.entrySet();
            for (Map.Entry<String, String> entry : entries) {
                String entrvalue = entry.getValue();
                try {
                    entrvalue = URLEncoder.encode(entrvalue, "utf-8");
                } catch (Throwable e) {
                    e.printStackTrace();
                }
                sb.append("&").append(entry.getKey()).append("=").append(entrvalue);
            }
        }
        // The full URL goes to the worker. If the send fails, it ends up in the log file.
        asyncSendUigs(sb.toString());
    }

    /**
     * 点击的uigs日志
     * @param pagetype 页面类型
     * @param page 页面模块
     * @param pagename 页面名称
     * @param clickId 点击的名字
     * @param clickname 点击名字
     * @param title 名称
     * @param url url地址
     * @param  extraParams 附加参数
     */
    public static void pbUigsClickLog(String pagetype,String page,String pagename,String clickId,String clickname,String title,String url, HashMap<String,String> extraParams){
        if("gongxinbu".equals(AppUtil.getChannel(MedicalRecordApplication.getInstance()))){
            return ;
        }
        if(pagetype == null || page == null|| pagename == null || clickId == null|| clickname == null|| title == null|| url == null){
            return ;
        }
        // The click URL shares the default parameters, then gets pagetype and page unencoded, then
        // the five encoded fields.
        StringBuilder sb = new StringBuilder(UIGS_CL);
        sb.append(getDefaultUigsParam())
        .append("&pagetype=").append(pagetype)
        .append("&page=").append(page);

        String clickIdValue = clickId;
        String pagenameVlaue = pagename;
        String clicknameVlaue = clickname;
        String titleVlaue = title;
        String urlValue = url;
        try {
            clickIdValue = URLEncoder.encode(clickIdValue, "utf-8");
            pagenameVlaue = URLEncoder.encode(pagenameVlaue, "utf-8");
            clicknameVlaue = URLEncoder.encode(clicknameVlaue, "utf-8");
            titleVlaue = URLEncoder.encode(titleVlaue, "utf-8");
            urlValue = URLEncoder.encode(urlValue, "utf-8");
        } catch (Throwable e) {
            e.printStackTrace();
        }
        sb.append("&clickId=").append(clickIdValue)
        .append("&pagename=").append(pagenameVlaue)
        .append("&clickname=").append(clicknameVlaue)
        .append("&title=").append(titleVlaue)
        .append("&url=").append(urlValue);
        if(extraParams != null){
            Set<Map.Entry<String, String>> entries = extraParams.entrySet();
            for (Map.Entry<String, String> entry : entries) {
                String entrvalue = entry.getValue();
                try {
                    entrvalue = URLEncoder.encode(entrvalue, "utf-8");
                } catch (Throwable e) {
                    e.printStackTrace();
                }
                sb.append("&").append(entry.getKey()).append("=").append(entrvalue);
            }
        }
        asyncSendUigs(sb.toString());
        // clickId is also reported to MobClickAgentUtil, as it was given and not encoded, right
        // after the send is queued.
        MobClickAgentUtil.onEvent(MedicalRecordApplication.getInstance(), clickId);
    }

    /**
     * 搜索结果中点击的uigs日志
     * @param pagetype 页面类型
     * @param page 页面模块
     * @param pagename 页面名称
     * @param clickId 点击的名字
     * @param clickname 点击名字
     * @param title 名称
     * @param url url地址
     * @param  extraParams 可变长的附加参数
     */
    public static void pbUigsClickLog(String pagetype,String page,String pagename,String clickId,String clickname,String id,int pos,String title,String url, HashMap<String,String> extraParams){
        if("gongxinbu".equals(AppUtil.getChannel(MedicalRecordApplication.getInstance()))){
            return ;
        }
        // Unlike the other overload, id is required. id and pos are appended unencoded, before
        // clickId.
        if(pagetype == null || page == null|| pagename == null || clickId == null|| clickname == null|| id == null || title == null|| url == null){
            return ;
        }
        StringBuilder sb = new StringBuilder(UIGS_CL);
        sb.append(getDefaultUigsParam())
        .append("&pagetype=").append(pagetype)
        .append("&page=").append(page)
        .append("&id=").append(id)
        .append("&pos=").append(String.valueOf(pos));

        String clickIdValue = clickId;
        String pagenameVlaue = pagename;
        String clicknameVlaue = clickname;
        String titleVlaue = title;
        String urlValue = url;
        try {
            clickIdValue = URLEncoder.encode(clickIdValue, "utf-8");
            pagenameVlaue = URLEncoder.encode(pagenameVlaue, "utf-8");
            clicknameVlaue = URLEncoder.encode(clicknameVlaue, "utf-8");
            titleVlaue = URLEncoder.encode(titleVlaue, "utf-8");
            urlValue = URLEncoder.encode(urlValue, "utf-8");
        } catch (Throwable e) {
            e.printStackTrace();
        }
        sb.append("&clickId=").append(clickIdValue)
        .append("&pagename=").append(pagenameVlaue)
        .append("&clickname=").append(clicknameVlaue)
        .append("&title=").append(titleVlaue)
        .append("&url=").append(urlValue);
        if(extraParams != null){
            Set<Map.Entry<String, String>> entries = extraParams.entrySet();
            for (Map.Entry<String, String> entry : entries) {
                String entrvalue = entry.getValue();
                // Null extra values are skipped, so their keys never appear. A value whose
                // encoding throws is sent as an empty string.
                if(entrvalue != null){
                	try {
                		entrvalue = URLEncoder.encode(entrvalue, "utf-8");
                	} catch (Throwable e) {
                		entrvalue = "";
                		e.printStackTrace();
                	}
                	sb.append("&").append(entry.getKey()).append("=").append(entrvalue);
                }
            }
        }
        asyncSendUigs(sb.toString());
        MobClickAgentUtil.onEvent(MedicalRecordApplication.getInstance(), clickId);
    }

    /**
     * uigs日志保存
     * @param url uigs的日志
     */
    private static synchronized void saveLog(String url){
        // Static synchronized, so it holds the same lock as the read-and-truncate block in
        // sendLocalLog. If createNewFile reports false or throws, this URL is lost.
        File file = new File(FileUtil.createExternalFilePath(LOGDIR, UIGSLOG));
        if(!file.exists()){
            try {
                if (!file.createNewFile()){
                    return ;
                }
            } catch (Throwable e) {
                e.printStackTrace();
                return ;
            }
        }
        long size = file.length();
        // The size is checked before writing. A file one byte under the limit still takes a whole
        // extra line, so it can end slightly above 4 MiB.
        if(size < MAX_FILE_SIZE){
            BufferedWriter out = null;
            try {
                // Append mode, one URL per line, matching the readLine loop that replays the file.
                out = new BufferedWriter(new FileWriter(file, true));
                out.write(url);
                out.newLine();
            } catch (Throwable e){
                e.printStackTrace();
            }finally{
                try {
                    if(out != null){
                        out.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * 异步线程发送本地的日志
     */
    public static void asyncSendLocalLog(){
        // Each call starts a new thread rather than using the executor. If two replays overlap,
        // the lock lets only one read the lines before truncation, and the other then finds an
        // empty file.
        try {
            new Thread(new Runnable() {
                public void run() {
                    sendLocalLog();
                }
            }).start();
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * 发送本地log日志
     */
    private static void sendLocalLog(){
        File file = new File(FileUtil.createExternalFilePath(LOGDIR, UIGSLOG));
        if(file.exists()){
            String line ;
            Queue<String> uigsLogs = new LinkedList<String>();
            BufferedReader out = null;
            try {
                // All lines are read and the file is emptied under the lock. Failures saved after
                // this point stay in the file for the next replay.
                synchronized (UigsUtil.class) {
                    out = new BufferedReader(new FileReader(file));
                    while((line = out.readLine()) != null){
                        uigsLogs.add(line);
                    }
                    refreshFile(file);
                }
                // Resending happens outside the lock, so saveLog calls from live sends and from
                // this loop are not blocked during the pauses.
                if(uigsLogs.size() > 0){
                    while(uigsLogs.size() != 0){
                        String url = uigsLogs.poll();
                        int ret = sendUigs(url);
                        //发送失败的日志再次写回本地进行保存
                        if(ret == FAILED){
                            // A failed line is appended again and the loop waits 500 ms. A success
                            // waits 5 s, so three successful lines take about 15 s plus request
                            // time.
                            saveLog(url);
                            Thread.sleep(500);
                        }else{
                            Thread.sleep(5000);
                        }
                    }
                }
            } catch (Throwable e) {
                // Also catches the InterruptedException that Thread.sleep can throw, which ends
                // the replay loop.
                e.printStackTrace();
            } finally {
                try {
                    if(out != null){
                        out.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     *
     * uigs日志读取完成后清空文件内容
     * @param file uigs日志文件
     */
    private static void refreshFile(File file){
        if(file != null){
            RandomAccessFile out = null;
            try {
                out = new RandomAccessFile(file, "rw");
                // Setting the length to 0 empties the file but leaves it in place, so later
                // saveLog calls append to it without creating it again.
                out.setLength(0);
                out.close();
            } catch (Throwable e) {
                e.printStackTrace();
            } finally {
                try {
                    if(out != null){
                        out.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

}
