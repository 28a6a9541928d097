/*
 * Shows a paged grid of video albums for one category tag, loading 40 at a time from
 * "zyb_video_album_list". The constructor calls `init`, which binds an adapter over the shared
 * `items` list and adds click and scroll listeners. `load` fetches the first page once. Later
 * pages are fetched when scrolling stops with the last item in view. Each reply's albums are
 * appended to `items`, `start` moves forward, and the adapter is refreshed.
 */
package com.evrovan.medicalrecord.module;

import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.evrovan.medicalrecord.R;
import com.evrovan.medicalrecord.adapter.VideoAlbumListAdapter;
import com.evrovan.medicalrecord.callback.MedicalRecordResponseCallback;
import com.evrovan.medicalrecord.message.VideoAlbumEvent;
import com.evrovan.medicalrecord.model.VideoAlbumItem;
import com.evrovan.medicalrecord.util.AppUtil;
import com.evrovan.medicinelib.async.AsyncNetWorkTask;
import com.evrovan.medicinelib.callback.ResponseCallBack;
import com.evrovan.medicinelib.util.DefaultGsonUtil;

import de.greenrobot.event.EventBus;

import java.net.URLEncoder;
import java.util.ArrayList;

/**
 * 视频页面
 * 
 */
public class VideoPageModule implements ResponseCallBack {

    /**
     * The request in flight. It is stopped before a new one starts and by `stopTask`, and
     * subclasses use it for their own requests.
     */
    protected AsyncNetWorkTask task;

    protected String type;
    protected View parent;

    private GridView mVideoList;
    /**
     * The server offset for the next page. It counts every element received, not only those added
     * to `items`.
     */
    private int start;
    private VideoAlbumListAdapter adapter;
    private ArrayList<VideoAlbumItem> items;

    /**
     * Copied from each `onScroll` call so that `onScrollStateChanged`, which does not get them,
     * can check where the list is resting.
     */
    private int firstVisibleItem;
    private int visibleItemCount;

    /**
     * False until `load` has run once, and true from then on.
     */
    private boolean isFirstLoad;

    public VideoPageModule(String type, View parent) {
        this.type = type;
        this.parent = parent;

        isFirstLoad = false;

        // `init` is overridable and runs here, before any subclass constructor body or field
        // initializer.
        init();
    }

    protected void init() {
        start = 0;
        firstVisibleItem = 0;
        visibleItemCount = 0;
        // `parent` must be non-null and contain a GridView with id video_list.
        mVideoList = (GridView) parent.findViewById(R.id.video_list);
        items = new ArrayList<VideoAlbumItem>();
        // The adapter is built over `items` itself, so appending to `items` and calling
        // `notifyDataSetChanged` is enough to show new albums.
        adapter = new VideoAlbumListAdapter(items);
        mVideoList.setAdapter(adapter);

        mVideoList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                    long id) {
                // The position is checked against `items` so a click past the loaded albums posts
                // nothing.
                if (items != null && position < items.size()) {
                    EventBus.getDefault().post(new VideoAlbumEvent(items.get(position), position));
                }
            }
        });

        mVideoList.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

                // load the next page once the list rests on its last item
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE && items.size() > 0) {

                    int lastIndex = items.size() - 1;
                    // For example, with 40 items, a first visible index of 32 and 8 visible items,
                    // the last visible index is 39, which is the last index, so the next page is
                    // loaded.
                    int lastVisibleIndex = firstVisibleItem + visibleItemCount - 1;

                    if (lastIndex == lastVisibleIndex) {
                        loadData();
                    }
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                    int visibleItemCount, int totalItemCount) {
                // The outer class must be named because the parameters have the same names as the
                // fields.
                VideoPageModule.this.firstVisibleItem = firstVisibleItem;
                VideoPageModule.this.visibleItemCount = visibleItemCount;
            }
        });
    }

    private void loadData() {
        if (task != null) {
            // Stopping the previous task before starting a new one leaves only the latest request
            // active.
            task.setStopped(true);
        }

        if (type != null) {
            String query;

            try {
                // The tag is URL-encoded as UTF-8 so that non-ASCII category names survive the
                // query string. If encoding fails, nothing is requested.
                query = URLEncoder.encode(type, "utf-8");
            } catch (Throwable e) {
                e.printStackTrace();
                return;
            }

            String url = AppUtil.getTcmUrl("zyb_video_album_list", "&start=" + start + "&num=40&tag=" + query);

            // The request is an explicit GET, sent with `false` as its third argument.
            task = new AsyncNetWorkTask(new MedicalRecordResponseCallback(this), url, false, AsyncNetWorkTask.GET);
            task.execute();
        }
    }

    @Override
    public void onSuccess(Object data, String url, int requestCode) {
        if (data != null) {
            JsonObject object = (JsonObject) data;

            try {
                String code = DefaultGsonUtil.getAsString(object, "code", null);

                if ("ok".equals(code)) {
                    JsonArray elements = DefaultGsonUtil.getAsJsonArray(DefaultGsonUtil.getAsJsonObject(object, "content", null), "albums", null);

                    if (elements != null) {
                        for (JsonElement element : elements) {
                            object = element.getAsJsonObject();

                            String imgUrl = DefaultGsonUtil.getAsString(object, "album_img", "");

                            int num = DefaultGsonUtil.getAsInt(object, "count", 0);

                            String tag = DefaultGsonUtil.getAsString(object, "class_name", "");

                            // An element with no "album" value is not added, but it still advances
                            // `start` below.
                            String album = DefaultGsonUtil.getAsString(object, "album", null);
                            if (album != null) {
                                VideoAlbumItem item = new VideoAlbumItem(album, imgUrl, num, tag);
                                items.add(item);
                            }

                            // `start` grows once per element so the next page begins after
                            // everything the server sent. For example, 40 elements with 2 lacking
                            // "album" add 38 items and move `start` by 40.
                            start++;
                        }
                    }

                    // The adapter is refreshed for any "ok" reply, including one with no albums
                    // array.
                    adapter.notifyDataSetChanged();
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onFailure(Throwable exception, String url, int requestCode) {
    }

    /**
     * Starts only the first page. Calls after the first do nothing, and later pages come from the
     * scroll listener.
     */
    public void load() {

        if (!isFirstLoad) {
            isFirstLoad = true;

            loadData();
        }
    }

    /**
     * Marks the current request stopped, if there is one. A new scroll-triggered load can still
     * start another.
     */
    public void stopTask() {
        if (task != null) {
            task.setStopped(true);
        }
    }

    public View getParent() {
        return parent;
    }
}
