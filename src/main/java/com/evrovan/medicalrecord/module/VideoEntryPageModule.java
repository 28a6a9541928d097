/*
 * Builds a video entry page that groups album lists into titled sections, one per category tag. It
 * reuses `VideoPageModule`'s request and callback plumbing but replaces its `init`: instead of a
 * paged grid, it fetches the album list once and fills a container. The reply's albums are grouped
 * by their "class_name" into a map, and the reply's "tags" array sets the order of the sections.
 * Each section shows at most four albums in a grid. Tapping an album posts a `VideoAlbumEvent`,
 * and tapping the header of a section with more than four albums posts a `VideoEvent` carrying its
 * tag.
 */
package com.evrovan.medicalrecord.module;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.evrovan.medicalrecord.R;
import com.evrovan.medicalrecord.adapter.VideoAlbumListAdapter;
import com.evrovan.medicalrecord.application.MedicalRecordApplication;
import com.evrovan.medicalrecord.callback.MedicalRecordResponseCallback;
import com.evrovan.medicalrecord.message.VideoAlbumEvent;
import com.evrovan.medicalrecord.message.VideoEvent;
import com.evrovan.medicalrecord.model.VideoAlbumItem;
import com.evrovan.medicalrecord.util.AppUtil;
import com.evrovan.medicinelib.async.AsyncNetWorkTask;
import com.evrovan.medicinelib.util.DefaultGsonUtil;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.HashMap;

public class VideoEntryPageModule extends VideoPageModule {

    /**
     * Set inside `init`, which the base constructor calls before this class's fields are
     * initialised. Because this field has no initializer, that assignment is not overwritten
     * afterwards.
     */
    private LinearLayout mContainer;

    public VideoEntryPageModule(String type, View parent) {
        super(type, parent);
    }

    @Override
    protected void init() {
        if (parent != null) {
            mContainer = (LinearLayout) parent.findViewById(R.id.container);
            // Requests the album list with no start or tag. The task is kept in the inherited
            // field, so the base class's `stopTask` can stop it.
            task = new AsyncNetWorkTask(new MedicalRecordResponseCallback(this), AppUtil.getTcmUrl("zyb_video_album_list", ""));
            task.execute();
        }
    }

    @Override
    public void onSuccess(Object data, String url, int requestCode) {

        if (data != null) {
            // Any parse error, such as an element that is not an object or a tag that is not a
            // string, is printed and ends the handling. No sections are added in that case.
            try {

                JsonObject object = (JsonObject) data;
                String code = DefaultGsonUtil.getAsString(object, "code", null);

                if ("ok".equals(code)) {
                    JsonObject contentObj = DefaultGsonUtil.getAsJsonObject(object, "content", null);

                    if (contentObj != null) {

                        JsonArray elements = DefaultGsonUtil.getAsJsonArray(contentObj, "albums", null);

                        if (elements != null) {
                            // Maps each tag to its albums in the order they arrived.
                            HashMap<String, ArrayList<VideoAlbumItem>> albumMapping = new HashMap<String, ArrayList<VideoAlbumItem>>();

                            for (JsonElement element : elements) {
                                object = element.getAsJsonObject();

                                String imgUrl = DefaultGsonUtil.getAsString(object, "album_img", "");

                                int num = DefaultGsonUtil.getAsInt(object, "count", 0);

                                String tag = DefaultGsonUtil.getAsString(object, "class_name", "");

                                String album = DefaultGsonUtil.getAsString(object, "album", null);
                                // An album is skipped if it has no "album" value or an empty
                                // "class_name", since it would belong to no section.
                                if (album != null && !"".equals(tag)) {
                                    VideoAlbumItem item = new VideoAlbumItem(album, imgUrl, num, tag);
                                    // The list for a tag is created the first time that tag
                                    // appears, so the add below always finds a list.
                                    if (!albumMapping.containsKey(tag)) {
                                        ArrayList<VideoAlbumItem> albumItems = new ArrayList<VideoAlbumItem>();
                                        albumMapping.put(tag, albumItems);
                                    }

                                    albumMapping.get(tag).add(item);
                                }

                            }

                            // The reply's "tags" array, not the map, decides which sections appear
                            // and in what order.
                            ArrayList<String> tags = new ArrayList<String>();
                            JsonArray tagElements = DefaultGsonUtil.getAsJsonArray(contentObj, "tags", null);

                            if (tagElements != null) {
                                for (JsonElement element : tagElements) {
                                    tags.add(element.getAsString());
                                }

                                // If the reply has no "tags" array, no sections are built, even
                                // though albums were parsed.
                                initContent(albumMapping, tags);
                            }
                        }
                    }
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Adds one section per tag that has albums. For example, albums A(x), B(y), C(x) with tags [y,
     * x, z] give a section y with [B], then a section x with [A, C]. z is skipped, and a tag
     * missing from "tags" is never shown.
     */
    private void initContent(HashMap<String, ArrayList<VideoAlbumItem>> albumMapping, ArrayList<String> tags) {
        if (albumMapping != null && tags != null) {

            for (String tag : tags) {
                if (albumMapping.containsKey(tag)) {
                    ArrayList<VideoAlbumItem> albumItems = albumMapping.get(tag);
                    View item = initItem(tag, albumItems);
                    if (item != null) {
                        // Sections are appended to the container, and nothing already in it is
                        // removed first.
                        mContainer.addView(item);
                    }
                }
            }
        }
    }

    /**
     * Inflates one section with the tag as its title and a grid of at most `maxVisible` albums.
     */
    private View initItem(final String tag, final ArrayList<VideoAlbumItem> albumItems) {
        int maxVisible = 4;
        // The row is inflated against `mContainer` so it takes the container's layout params.
        // attachToRoot is false because `initContent` adds the row itself.
        View view = LayoutInflater.from(MedicalRecordApplication.getInstance()).inflate(R.layout.video_entry_new_page_item, mContainer, false);
        View mTabLine = view.findViewById(R.id.tab_line);
        TextView mTabTitle = (TextView) mTabLine.findViewById(R.id.tab_title);
        mTabTitle.setText(tag);
        TextView mTabNum = (TextView) mTabLine.findViewById(R.id.tab_num);
        ImageView mTabMore = (ImageView) mTabLine.findViewById(R.id.tab_more);

        // Only a tag with more albums than fit shows the count, the "more" icon and a header
        // click. For example, 6 albums show "共6个专辑" and a grid of 4. With 4 or fewer, the count
        // and icon keep their layout visibility and the header has no listener.
        if (albumItems.size() > maxVisible) {
            mTabNum.setText("共" + albumItems.size() + "个专辑");
            mTabNum.setVisibility(View.VISIBLE);
            mTabMore.setVisibility(View.VISIBLE);

            mTabLine.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    EventBus.getDefault().post(new VideoEvent(tag));
                }
            });
        }

        GridView mGrid = (GridView) view.findViewById(R.id.video_list);
        // The grid gets a new list copied from the first min(size, 4) albums, not a view over the
        // list stored in the map.
        VideoAlbumListAdapter adapter = new VideoAlbumListAdapter(new ArrayList<VideoAlbumItem>(albumItems.subList(0, albumItems.size() <= maxVisible ? albumItems.size() : maxVisible)));
        mGrid.setAdapter(adapter);
        mGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The item comes from the grid's own adapter, so the posted album and position
                // match the four shown in that section.
                if (position < parent.getAdapter().getCount()) {
                    VideoAlbumItem albumItem = (VideoAlbumItem) parent.getAdapter().getItem(position);
                    EventBus.getDefault().post(new VideoAlbumEvent(albumItem, position));
                }
            }
        });

        return view;
    }
}
