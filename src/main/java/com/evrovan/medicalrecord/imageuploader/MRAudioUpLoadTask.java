/*
 * Uploads each pending entry's local audio recording as MP3 bytes and, on success, replaces the
 * entry's audio URI with the returned URL, both on the object and in the store through
 * asyncUpdateAudioUri. Unlike the image pass, it neither sends the entry to the server nor deletes
 * the local file. Entries are handled one at a time, and a failure on one does not stop the rest.
 */
package com.evrovan.medicalrecord.imageuploader;

import android.text.TextUtils;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.evrovan.medicalrecord.dao.EntryMRItemDao;
import com.evrovan.medicalrecord.model.EntryMRItem;
import com.evrovan.medicalrecord.util.AppUtil;
import com.evrovan.medicinelib.async.AsyncNetWorkTask;
import com.evrovan.medicinelib.util.DefaultGsonUtil;
import com.evrovan.medicinelib.util.IOUtil;

import java.io.File;
import java.net.URI;
import java.util.List;

public class MRAudioUpLoadTask {

    /**
     * Endpoint receiving raw MP3 bytes by POST, built once at class load.
     */
    public final static String UPLOADAUDIO = AppUtil.getTcmUrl("yun_file_upload","&content_type=binary&binary_type=MsgSound&file_suffix=mp3");

    public static void startUpLoadMRAudioTask(){
        List<EntryMRItem> entryMRItems = new EntryMRItemDao().queryPendingAudioUploadEntryItems();
        upLoadTask(entryMRItems);
    }

    private static void upLoadTask(List<EntryMRItem> entryMRItems) {
        if(entryMRItems != null){
            for (EntryMRItem entryMRItem : entryMRItems){
                upLoadAudioUri(entryMRItem);
            }
        }
    }

    private static void upLoadAudioUri(EntryMRItem entryMRItem) {
        if(entryMRItem != null){
            try {
                String id = entryMRItem.getId();
                String uid = entryMRItem.getUid();
                String audioUri = entryMRItem.getAudioUri();
                if(!TextUtils.isEmpty(id) && !TextUtils.isEmpty(uid)&&!TextUtils.isEmpty(audioUri) && audioUri.startsWith("file://")){
                    File file = new File(URI.create(audioUri));
                    if(file.exists()){

                        // Reads the whole file, file.length() bytes, into memory before posting.
                        byte[] bytes = IOUtil.readFromFile(file, file.length());
                        if (bytes != null) {

                                NetWorkTask task = new NetWorkTask(UPLOADAUDIO,AsyncNetWorkTask.POST,true);
                                task.setPostData(bytes);

                                byte[] data = task.execute();

                                if (data != null) {

                                    //解析json，取得上传后的url
                                    JsonParser parser = new JsonParser();
                                    JsonElement element = parser.parse(new String(data, "utf-8"));
                                    JsonObject object = element.getAsJsonObject();
                                    String code = DefaultGsonUtil.getAsString(object, "code", null);
                                    if("ok".equals(code)){
                                        // Defaults to "" so a reply without url leaves the entry's
                                        // audio URI unchanged.
                                        String url = DefaultGsonUtil.getAsString(object,"url","");
                                        if(!TextUtils.isEmpty(url)){
                                            entryMRItem.setAudioUri(url);
                                            new EntryMRItemDao().asyncUpdateAudioUri(id,uid,url);
                                        }
                                    }
                                }
                        }
                    }

                }
            }catch (Throwable e){
                e.printStackTrace();
            }
        }



    }
}
