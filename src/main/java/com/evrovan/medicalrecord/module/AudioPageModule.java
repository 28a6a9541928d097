/*
 * Pages audio albums of one type into a ListView inside the given view. load sends the first
 * request once, and a scroll that comes to rest on the last row asks for the next 20. onSuccess
 * turns each content element that has an id into an AudioAlbumProfile and appends it to items,
 * which the adapter shares. A tap posts an AudioEvent with the album and its position. start is
 * the only paging state and grows by one for each element received.
 */
package com.evrovan.medicalrecord.module;

import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.evrovan.medicalrecord.R;
import com.evrovan.medicalrecord.adapter.AudioEntryAdapter;
import com.evrovan.medicalrecord.callback.MedicalRecordResponseCallback;
import com.evrovan.medicalrecord.message.AudioEvent;
import com.evrovan.medicalrecord.model.AudioAlbumProfile;
import com.evrovan.medicalrecord.util.AppUtil;
import com.evrovan.medicinelib.async.AsyncNetWorkTask;
import com.evrovan.medicinelib.callback.ResponseCallBack;
import com.evrovan.medicinelib.util.DefaultGsonUtil;

import de.greenrobot.event.EventBus;

import java.net.URLEncoder;
import java.util.ArrayList;

/**
 * 听中医listview
 */
public class AudioPageModule implements ResponseCallBack {
    /**
     * Backing list shared with the adapter; rows are only ever appended.
     */
    private ArrayList<AudioAlbumProfile> items;
    private int start;
    private View parent;
    private ListView mAudioList;
    private AudioEntryAdapter adapter;
    private int firstVisibleItem, visibleItemCount;
    private AsyncNetWorkTask task;
    /**
     * Keeps load from sending the first request more than once.
     */
    private boolean isFirstLoad = false;
    /**
     * Album type, sent URL-encoded; while it is null, loadData sends nothing.
     */
    private String type;

    public AudioPageModule(String type, View parent) {
        this.type = type;
        this.parent = parent;
        init();
    }

    private void init() {
        // Paging and scroll state start at zero; init runs once, from the constructor.
        start = 0;
        firstVisibleItem = 0;
        visibleItemCount = 0;
        // parent must contain a ListView with id audio_list.
        mAudioList = (ListView) (parent.findViewById(R.id.audio_list));
        items = new ArrayList<AudioAlbumProfile>();
        adapter = new AudioEntryAdapter(items);
        mAudioList.setAdapter(adapter);
        mAudioList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Checks the position against items before indexing.
                if (position < items.size()) {
                    EventBus.getDefault().post(new AudioEvent(items.get(position), position));
                }
            }
        });
        mAudioList.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int scrollState) {
                if (scrollState == SCROLL_STATE_IDLE && items.size() > 0) {
                    // Example: with 10 items, itemCount is 9; firstVisibleItem 3 with 7 visible
                    // gives lastPosition 9, so another page is loaded.
                    int itemCount = items.size() - 1;
                    int lastPosition = firstVisibleItem + visibleItemCount - 1;
                    if (itemCount == lastPosition) {
                        loadData();
                    }
                }
            }

            @Override
            public void onScroll(AbsListView absListView, int firstVisible, int visibleCount, int totalCount) {
                firstVisibleItem = firstVisible;
                visibleItemCount = visibleCount;
            }
        });
    }

    private void loadData() {
        if (task != null) {
            task.setStopped(true);
        }
        // Without a type no request is built; the earlier task has already been marked stopped.
        if (type != null) {
            String tag = "";
            try{
                tag = URLEncoder.encode(type,"utf-8");
            }catch(Throwable e){
                e.printStackTrace();
                // If encoding fails, no request is sent at all, unlike the article list, which
                // falls back to an empty tag.
                return ;
            }
            String url = AppUtil.getTcmUrl("zyb_audio_album_list", "&start=" + start + "&num=" + 20 + "&type=" + tag);
            // The request is sent explicitly as a GET, with this module receiving the reply.
            task = new AsyncNetWorkTask(new MedicalRecordResponseCallback(this), url,false,AsyncNetWorkTask.GET);
            task.execute();
        }
    }

    @Override
    public void onSuccess(Object data, String url, int requestCode) {
        if (data != null) {
            JsonObject result = (JsonObject) data;
            // Any exception while parsing is printed; rows already appended stay in items, but the
            // adapter is not refreshed.
            try {
                String rcode = DefaultGsonUtil.getAsString(result, "code", null);
                if ("ok".equals(rcode)) {
                    JsonArray array = DefaultGsonUtil.getAsJsonArray(result, "content", null);
                    if (array != null) {
                        for (JsonElement element : array) {
                            result = element.getAsJsonObject();
                            String id = DefaultGsonUtil.getAsString(result,"id",null);
                            String name = DefaultGsonUtil.getAsString(result,"name","");
                            String className  = DefaultGsonUtil.getAsString(result,"class_name",null);
                            int playNum = DefaultGsonUtil.getAsInt(result,"playnum",0);
                            String img = DefaultGsonUtil.getAsString(result,"img","");
                            String abs = DefaultGsonUtil.getAsString(result,"summary","");
                            // Albums without an id are skipped, yet start still advances for them
                            // below.
                            if(id != null) {
                                AudioAlbumProfile profile = new AudioAlbumProfile(id, name, abs, img, playNum, "",className);
                                items.add(profile);
                            }
                            start++;
                        }
                    }
                    // The adapter is refreshed whether or not the code is ok.
                    adapter.notifyDataSetChanged();
                }else{
                    adapter.notifyDataSetChanged();
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Failures change nothing; start stays the same, so the next idle scroll on the last row
     * retries the same page.
     */
    @Override
    public void onFailure(Throwable throwable, String url, int requestCode) {

    }

    /**
     * Only the first call sends a request; later calls do nothing.
     */
    public void load() {
        if (!isFirstLoad) {
            isFirstLoad = true;
            loadData();
        }
    }

    /**
     * Marks the current request stopped and leaves the reference in place.
     */
    public void stopTask(){
        if(task != null){
            task.setStopped(true);
        }
    }

    public View getParent() {
        return parent;
    }
}
