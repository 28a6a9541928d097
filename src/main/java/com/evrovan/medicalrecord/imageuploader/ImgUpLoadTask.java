package com.evrovan.medicalrecord.imageuploader;

import android.net.Uri;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.evrovan.medicalrecord.application.MedicalRecordApplication;
import com.evrovan.medicalrecord.config.AppConfig;
import com.evrovan.medicalrecord.dao.EntryMRItemDao;
import com.evrovan.medicalrecord.message.ImageSyncEvent;
import com.evrovan.medicalrecord.model.EntryMRItem;
import com.evrovan.medicalrecord.util.AppUtil;
import com.evrovan.medicinelib.async.AsyncNetWorkTask;
import com.evrovan.medicinelib.util.DefaultGsonUtil;
import com.evrovan.medicinelib.util.IOUtil;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.net.URI;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ImgUpLoadTask {

    /**
     * Endpoint receiving raw JPEG bytes by POST; the URL is built once when the class loads.
     */
    public final static String UPLOADIMG = AppUtil.getTcmUrl("yun_file_upload","&content_type=binary&binary_type=MsgPic&file_suffix=jpg");

    public static void startUpLoadImageTask(){

        List<EntryMRItem> pendingUpLoadEntryItems = new EntryMRItemDao().queryPendingImgUploadEntryItems();
        List<EntryMRItem> pendingUpDateEntryItems = upLoadTask(pendingUpLoadEntryItems);
        updateTask(pendingUpDateEntryItems);
    }

    /**
     * Only entries with at least one replaced image are returned, marked UNSYNC with a fresh
     * timestamp, so the saved copy shows it still needs pushing to the server.
     */
    public static List<EntryMRItem> upLoadTask(List<EntryMRItem> pendingUpLoadEntryItems){
        ArrayList<EntryMRItem> pendingUpDateEntryItems = new ArrayList<>();
        if(pendingUpLoadEntryItems != null){

            for (EntryMRItem entryMRItem : pendingUpLoadEntryItems){
                boolean upload = doUpLoadTask(entryMRItem);
                if(upload){
                    entryMRItem.setSync(EntryMRItem.UNSYNC);
                    entryMRItem.setUpdateTimestamp(System.currentTimeMillis());
                    pendingUpDateEntryItems.add(entryMRItem);
                }
            }
        }
        return pendingUpDateEntryItems;
    }

    /**
     * Returns true if any image in either field was replaced; each local-to-remote pair is also
     * recorded on the entry for later deletion of the local file.
     */
    public static boolean doUpLoadTask(EntryMRItem entryMRItem){
        boolean show_upload = false;
        boolean prescription_upload= false;
            String show = entryMRItem.getShow();
            if(show != null){
                EntryItemShowing entryItemShowing = new Gson().fromJson(show, EntryItemShowing.class);
                HashMap<String, String> imgUrls = entryItemShowing.getImgUrls();
                if(imgUrls != null){
                    Set<Map.Entry<String, String>> entries = imgUrls.entrySet();
                    for (Map.Entry<String, String> entry : entries ) {
                        String url = entry.getValue();
                        // Only local file URLs are uploaded; empty or already remote URLs are left
                        // as they are.
                        if(!TextUtils.isEmpty(url) && url.startsWith("file://")){
                            String uri = url;
                            url = upload(uri);
                            if(url != null && (url.startsWith("http://") || url.startsWith("https://"))){
                                entryMRItem.addPendingDeleteLocalFileUri(uri,url);
                                entry.setValue(url);
                                show_upload = true;
                            }
                        }
                    }
                }
                // The show JSON is rewritten from entryItemShowing only when something changed, so
                // unchanged entries keep their original text.
                if(show_upload) {
                    entryMRItem.setShow(AppUtil.toJson(entryItemShowing));
                }
            }
        String prescription = entryMRItem.getPrescription();
        if(prescription != null){
            EntryItemPrescription entryItemPrescription = new Gson().fromJson(prescription,EntryItemPrescription.class);
            ArrayList<String> imgUrls = entryItemPrescription.getImgUrls();
            if(imgUrls != null){
                for(int i = 0,len = imgUrls.size() ; i < len ; i++){
                    String url = imgUrls.get(i);
                    if(!TextUtils.isEmpty(url) && url.startsWith("file://")){
                        String uri = url;
                        url = upload(uri);
                        if (i < imgUrls.size() && url != null && (url.startsWith("http://") || url.startsWith("https://"))) {
                            entryMRItem.addPendingDeleteLocalFileUri(uri,url);
                            imgUrls.set(i, url);
                            prescription_upload = true;
                        }
                    }
                }
                if(prescription_upload) {
                    entryMRItem.setPrescription(AppUtil.toJson(entryItemPrescription));
                }
            }
        }
            return show_upload || prescription_upload;
    }

    /**
     * Returns the server URL, or null on any failure: unreadable URI, no response, code other than
     * "ok", or unparsable JSON, all swallowed by the catch.
     */
    public static String upload(String uri){
        String s = null;
        try {
            byte[] bytes = IOUtil.readFromUri(Uri.parse(uri));
            if (bytes != null) {

                NetWorkTask task = new NetWorkTask(UPLOADIMG,AsyncNetWorkTask.POST,true);
                task.setPostData(bytes);
                byte[] data = task.execute();

                if (data != null) {

                    JsonParser parser = new JsonParser();
                    JsonElement element = parser.parse(new String(data, "utf-8"));
                    JsonObject object = element.getAsJsonObject();
                    String code = DefaultGsonUtil.getAsString(object,"code",null);
                    if("ok".equals(code)){
                        s = DefaultGsonUtil.getAsString(object,"url",null);
                    }
                }
            }
        } catch (Throwable ignored) {
        }
        return s;
    }

    /**
     * Order per entry: save locally first so the remote URLs persist even if the network step
     * fails, then announce, push, mark synced and delete files.
     */
    public static void updateTask(List<EntryMRItem> pendingUpDateEntryItems){
        if(pendingUpDateEntryItems != null){
            for (EntryMRItem entryMRItem : pendingUpDateEntryItems){
                try {
                    new EntryMRItemDao().saveEntryMRItem(entryMRItem);
                    HashMap<String, String> endingDeleteLocalFileUris = entryMRItem.getPendingDeleteLocalFileUris();
                    if(endingDeleteLocalFileUris != null) {
                        // Listeners get the entry id, uid and the map from local file URI to
                        // uploaded URL.
                        ImageSyncEvent imageSyncEvent = new ImageSyncEvent(entryMRItem.getId(), entryMRItem.getUid(), endingDeleteLocalFileUris);
                        EventBus.getDefault().post(imageSyncEvent);
                    }
                        String content = AppUtil.toJson(entryMRItem);
                        content = URLEncoder.encode(content,"utf-8");
                        // The whole entry is serialised to JSON and URL-encoded into the content
                        // parameter of the ya_consilia_update operation.
                        NetWorkTask task = new NetWorkTask(AppUtil.getServicePath(MedicalRecordApplication.getInstance())+"&uid="+AppConfig.UID+"&op="+"ya_consilia_update"+"&content="+content);
                        byte[] data = task.execute();

                        if (data != null) {
                            JsonParser parser = new JsonParser();
                            JsonObject asJsonObject = parser.parse(new String(data, "utf-8")).getAsJsonObject();
                            String code = DefaultGsonUtil.getAsString(asJsonObject,"code",null);
                            if ("ok".equals(code)) {
                                // Only an "ok" reply sets the stored sync flag to SYNCED;
                                // otherwise it stays UNSYNC as set in upLoadTask.
                                new EntryMRItemDao().updateSync(entryMRItem.getId(), entryMRItem.getUid(), EntryMRItem.SYNCED);
                            }
                        }
                        if(endingDeleteLocalFileUris != null){
                            for (Map.Entry<String,String> entry : endingDeleteLocalFileUris.entrySet()) {
                                String path = entry.getKey();
                                File file = new File(URI.create(path));
                                if(file.exists()) {
                                    file.delete();
                                }
                            }
                        }
                }catch (Throwable e){
                    // A failure for one entry is printed and the loop continues with the next
                    // entry.
                    e.printStackTrace();
                }
            }
        }
    }
}
