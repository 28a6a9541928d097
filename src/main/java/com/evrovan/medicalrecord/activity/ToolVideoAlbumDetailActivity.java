/*
 * Shows the videos of one album, named by the albumTag extra, in a list under a header with the
 * album title, description and video count, and lets the user share the album or mark it as a
 * favourite. init wires the views, starts the album request through loadData, builds the
 * CollectItem and share dialog from the URL-encoded tag and, when logged in, asks for the
 * favourite state. Every network reply comes back to onSuccess or onFailure, which branch on the
 * request code: 0 fills the list and header, and 1 to 3 update the favourite button. The button's
 * selected state stands for "is a favourite", and collectItem's favId carries the id from the
 * query or add reply to the later delete request.
 */
package com.evrovan.medicalrecord.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.evrovan.medicalrecord.R;
import com.evrovan.medicalrecord.adapter.VideoAlbumDetailAdapter;
import com.evrovan.medicalrecord.callback.MedicalRecordResponseCallback;
import com.evrovan.medicalrecord.callback.ShareCallback;
import com.evrovan.medicalrecord.config.AppConfig;
import com.evrovan.medicalrecord.dialog.ShareDialog;
import com.evrovan.medicalrecord.login.LoginActivity;
import com.evrovan.medicalrecord.message.FavEvent;
import com.evrovan.medicalrecord.model.CollectItem;
import com.evrovan.medicalrecord.model.VideoEntryItem;
import com.evrovan.medicalrecord.util.AppUtil;
import com.evrovan.medicalrecord.util.MobClickAgentUtil;
import com.evrovan.medicalrecord.util.UigsUtil;
import com.evrovan.medicalrecord.webview.ToolbarWebViewActivity;
import com.evrovan.medicinelib.async.AsyncNetWorkTask;
import com.evrovan.medicinelib.callback.ResponseCallBack;
import com.evrovan.medicinelib.common.CommonActivity;
import com.evrovan.medicinelib.util.DefaultGsonUtil;

import de.greenrobot.event.EventBus;

import java.net.URLEncoder;
import java.util.ArrayList;

public class ToolVideoAlbumDetailActivity extends CommonActivity implements View.OnClickListener, ResponseCallBack, ShareCallback {

    public static final String TAG = "ToolVideoAlbumDetailActivity";
    public static final String TAGNAME = "专辑详情";

    /**
     * Request codes passed to the favourite tasks so onSuccess and onFailure can tell their
     * replies apart; the album contents reply is handled under code 0.
     */
    public static final int FAV_QUERY_REQUEST = 1;
    public static final int FAV_ADD_REQUEST = 2;
    public static final int FAV_DELETE_REQUEST = 3;

    public static final String ALBUMTAG = "albumTag";

    public static final String FROM = "from";
    public static final int FROM_NORMAL = 0;
    public static final int FROM_FAV = 2;

    private int from = FROM_NORMAL;

    private View mBack;
    private View mShare;
    private View mFav;

    private ListView mAlbumDetailList;
    private View mHeadView;
    private TextView mAlbumTitle;
    private TextView mAlbumDesc;
    private TextView mAlbumNum;

    /**
     * Backing list shared with albumAdater; onSuccess appends to this same instance and then
     * notifies the adapter, so it must never be replaced.
     */
    private ArrayList<VideoEntryItem> albumItems;
    private VideoAlbumDetailAdapter albumAdater;
    private String albumTag;

    private AsyncNetWorkTask albumDetailTask;
    private AsyncNetWorkTask favTask;

    private ShareDialog shareDialog;

    /**
     * Favourite record for this album, built in init from the raw tag; its favId is filled in from
     * the query or add reply and is the id the delete request sends.
     */
    private CollectItem collectItem;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tool_video_album_detail);

        init();

        UigsUtil.pbUigsPvLog("video_tag", TAG, TAGNAME, "", null);
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobClickAgentUtil.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobClickAgentUtil.onPause(this);
    }

    private void init(){
        Intent intent = getIntent();
        from = intent.getIntExtra(FROM, FROM_NORMAL);

        mBack = findViewById(R.id.back);
        mBack.setOnClickListener(this);
        mFav = findViewById(R.id.fav);
        mFav.setOnClickListener(this);
        mShare = findViewById(R.id.share);
        mShare.setOnClickListener(this);

        mAlbumDetailList = (ListView)findViewById(R.id.video_album_detail_list);

        // Inflated with the list as parent but not attached, so the header gets list layout
        // params; adding it makes the list wrap the adapter, which shifts every row position by
        // one.
        mHeadView = LayoutInflater.from(getApplicationContext()).inflate(R.layout.video_album_detail_header, mAlbumDetailList, false);
        mAlbumDetailList.addHeaderView(mHeadView);

        mAlbumTitle = (TextView)mHeadView.findViewById(R.id.album_title);
        mAlbumDesc = (TextView)mHeadView.findViewById(R.id.album_desc);
        mAlbumNum = (TextView)mHeadView.findViewById(R.id.num);

        albumItems = new ArrayList<VideoEntryItem>();
        albumAdater = new VideoAlbumDetailAdapter(albumItems);

        mAlbumDetailList.setAdapter(albumAdater);

        mAlbumDetailList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position counts the header, so position 0 is the header and albumItems entry
                // k sits at position k+1; the wrapping adapter's count includes the header as
                // well.
                if (position < parent.getAdapter().getCount()) {
                    VideoEntryItem entryItem = (VideoEntryItem) parent.getAdapter().getItem(position);
                    // The header was added without a data object, so tapping it yields null here
                    // and is ignored.
                    if (null == entryItem) {
                        return;
                    }
                    String videoId = entryItem.getId();
                    if (null == videoId) {
                        return;
                    }

                    // For a video id of 42 the query part passed here is "&id=42"; the page opens
                    // in ToolbarWebViewActivity with extra from set to 2.
                    final String url = AppUtil.getHtmlUrl("/zhongyibang/yian/video_detail/", "&id=" + videoId);
                    Intent intent = new Intent(ToolVideoAlbumDetailActivity.this, ToolbarWebViewActivity.class);
                    intent.putExtra("webview_open_url", url);
                    intent.putExtra("from", 2);
                    startActivity(intent);

                    MobClickAgentUtil.onEvent(getApplicationContext(), "albumDetail");
                    // The logged position still includes the header offset, so the first video is
                    // logged as 1.
                    UigsUtil.pbUigsClickLog("video_tag",TAG, TAGNAME, "albumDetail", "专辑详情", videoId, position, entryItem.getTitle(), url, null);

                }
            }
        });
        mAlbumDetailList.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        });

        // A missing or empty tag becomes "" and no album request is made; the favourite item,
        // share URL and favourite query below are still built, all with the empty tag.
        albumTag = intent.getStringExtra(ALBUMTAG);
        if (TextUtils.isEmpty(albumTag)) {
            albumTag = "";
        } else {
            loadData();
        }

        // URLEncoder produces UTF-8 form encoding, so "a b" becomes "a+b" and non-ASCII characters
        // become %XX byte sequences; if encoding throws, encodeTag stays "".
        String encodeTag = "";
        try {
            encodeTag = TextUtils.isEmpty(albumTag) ? "" : URLEncoder.encode(albumTag, "utf-8");
        } catch (Throwable e) {
            e.printStackTrace();
        }

        // The type "video_album" plus the raw tag identify the favourite; the encoded tag is
        // stored separately because the add request puts it into the URL.
        collectItem = new CollectItem("video_album", albumTag);

        collectItem.setTitle(albumTag);
        collectItem.setEncodeTag(encodeTag);
        collectItem.setUri("elephant://video/album/"+albumTag);

        shareDialog = new ShareDialog(this,this);
        shareDialog.setContent(getResources().getString(R.string.sharecontentvideo));
        shareDialog.setUrl(AppUtil.getHtmlUrl("/zhongyibang/yian/video_album", "&tag=" + encodeTag));

        // The title stays empty and the content generic until the first album entry arrives, when
        // onSuccess replaces both.
        shareDialog.setTitle("");
        shareDialog.setImg("http://img02.sogoucdn.com/app/a/200574/26877d609538ddc09bb5d47f2e54942a.jpg");

        // When logged in, the button's visibility and selection are set only by the query reply;
        // when logged out, it is shown at once so a tap can lead to the login screen.
        if(AppConfig.LOGIN){
            favTask = new AsyncNetWorkTask(new MedicalRecordResponseCallback(this), AppUtil.getTcmUrl("zyb_get_favorite","&type=video_album&id=" + encodeTag), false, AsyncNetWorkTask.GET, FAV_QUERY_REQUEST);
            favTask.execute();
        }else{
            mFav.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Builds and starts the album contents request from the encoded tag and skips it if encoding
     * fails; init calls it only once the tag is known to be non-empty.
     */
    private void loadData(){
        if (albumTag != null) {
            String encodeAlbumTag = null;
            try {
                 encodeAlbumTag = URLEncoder.encode(albumTag, "utf-8");
            } catch (Throwable e) {
                e.printStackTrace();
            }
            if (encodeAlbumTag != null) {
                albumDetailTask = new AsyncNetWorkTask(new MedicalRecordResponseCallback(this), AppUtil.getTcmUrl("zyb_video_album","&tag=" + encodeAlbumTag));
                albumDetailTask.execute();
            }
        }
    }

    /**
     * Back dismisses an open share dialog before finishing so it is not left attached to a
     * finishing activity; share opens the dialog only when it is not already showing.
     */
    @Override
    public void onClick(View v) {
        if (v == mBack) {
            if (null != shareDialog && shareDialog.isShowing()) {
                shareDialog.dismiss();
            }
            finish();
        }else if (v == mShare){
            if (null != shareDialog && !shareDialog.isShowing()){
                shareDialog.show();
            }
        }else if(v==mFav){
            // Any earlier favourite task, including the first query, is flagged stopped before
            // this field is overwritten by a new task.
            if(null != favTask){
                favTask.setStopped(true);
            }
            if(!AppConfig.LOGIN){
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.logintips), Toast.LENGTH_SHORT).show();
                startActivity(new Intent(this, LoginActivity.class));
            }else{
                // Unselected means not a favourite, so a tap adds one: the POST body is "content="
                // followed by the URL-encoded JSON of collectItem, while id and type go in the
                // URL.
                if (!v.isSelected()) {
                    favTask = new AsyncNetWorkTask(new MedicalRecordResponseCallback(this), AppUtil.getTcmUrl("zyb_add_favorite", "&id=" + collectItem.getEncodeTag() + "&type=" + collectItem.getType()), false, AsyncNetWorkTask.POST, FAV_ADD_REQUEST);
                    String data = AppUtil.toJson(collectItem);
                    try {
                        favTask.setPostData(("content=" + URLEncoder.encode(data, "utf-8")).getBytes("utf-8"));
                        favTask.execute();
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                } else {

                    // Selected means already a favourite, so a tap deletes by the favId learned
                    // from the query or add reply.
                    favTask = new AsyncNetWorkTask(new MedicalRecordResponseCallback(this), AppUtil.getTcmUrl("zyb_del_favorite",
                            "&id=" + collectItem.getFavId()), false, AsyncNetWorkTask.GET, FAV_DELETE_REQUEST);
                    favTask.execute();
                }
            }
        }
    }

    /**
     * A null title or description leaves that view's current text; the count is shown as given, so
     * an itemCount of 5 displays 共有5集视频.
     */
    private void initHeadView(String albumTitle,String albumDesc,String tags,int itemCount){
        if (null != mAlbumTitle && null != albumTitle){
            mAlbumTitle.setText(albumTitle);
        }
        if (null != mAlbumDesc && null != albumDesc){
            mAlbumDesc.setText(albumDesc);
        }
        if (null != mAlbumNum){
            mAlbumNum.setText("共有"+itemCount+"集视频");
        }
        if (null != tags && !"".equals(tags)){
            String[] tagArr = tags.split("；");
            if (null != tagArr && tagArr.length > 0){
                for (String tagName : tagArr){
                    if (!"".equals(tagName)){
                    }
                }
            }

        }

    }

    @Override
    public void onSuccess(Object data, String url, int requestCode) {
        if (null != data) {
            // Album contents reply: content is an array of video entries, each carrying the album
            // fields as well.
            if(requestCode == 0){
                try {
                    JsonObject jo = (JsonObject) data;
                    String code = DefaultGsonUtil.getAsString(jo, "code", null);
                    if ("ok".equals(code)) {
                        JsonArray ja = DefaultGsonUtil.getAsJsonArray(jo, "content", null);
                        if (null != ja) {
                            int size = ja.size();
                            if (size > 0) {
                                int index = 0;
                                // albumNum is the size of the whole array, so entries without a
                                // video_id still count: 5 entries with one id missing show 5 in
                                // the header over 4 list rows.
                                int albumNum = size;
                                for(JsonElement je : ja){
                                    jo = je.getAsJsonObject();
                                    String imgUrl = DefaultGsonUtil.getAsString(jo, "imagelink", "");
                                    String length = DefaultGsonUtil.getAsString(jo, "duration", "");
                                    String num = DefaultGsonUtil.getAsString(jo, "playnum", "0");
                                    String title = DefaultGsonUtil.getAsString(jo, "title", "");
                                    String id = DefaultGsonUtil.getAsString(jo, "video_id", null);
                                    if (null != id){
                                        VideoEntryItem item = new VideoEntryItem(id,imgUrl,title,length,num);
                                        albumItems.add(item);
                                    }
                                    // Album title, description and tags are read from the first
                                    // entry only, whether or not that entry had a video id; the
                                    // share dialog text is updated from the same values.
                                    if (index == 0){
                                        String albumTitle = DefaultGsonUtil.getAsString(jo, "album", "");
                                        String albumDesc = DefaultGsonUtil.getAsString(jo, "album_desc", "");
                                        String tags = DefaultGsonUtil.getAsString(jo, "tags", "");

                                        initHeadView(albumTitle, albumDesc, tags,albumNum);

                                        if (null != shareDialog){
                                            shareDialog.setContent(albumDesc);
                                            shareDialog.setTitle("大象中医："+albumTitle);
                                        }
                                    }
                                    index++;
                                }
                                // One notify after the loop, so the list redraws once for the
                                // whole batch.
                                albumAdater.notifyDataSetChanged();

                            }
                        }
                    }
                }catch (Throwable e) {
                    // A malformed element, such as a non-object in the array, ends parsing here;
                    // items added before it stay in albumItems but the adapter is not notified.
                    e.printStackTrace();
                }
            }else if(requestCode == FAV_QUERY_REQUEST){// 返回查询为0时，设置为未fav状态
                // The id is stored in collectItem whatever its value, and only this reply makes
                // the button visible for a logged-in user.
                JsonObject jo = (JsonObject) data;
                String code = DefaultGsonUtil.getAsString(jo, "code", null);
                if ("ok".equals(code)) {
                    jo = DefaultGsonUtil.getAsJsonObject(jo, "content", null);
                    if (null != jo) {
                        String favId = DefaultGsonUtil.getAsString(jo, "favou_id", null);
                        if (!TextUtils.isEmpty(favId)) {
                            collectItem.setFavId(favId);
                            mFav.setVisibility(View.VISIBLE);
                            if ("0".equals(favId)) {
                                mFav.setSelected(false);
                            } else {
                                mFav.setSelected(true);
                            }
                        }
                    }
                }
            }else if(requestCode == FAV_ADD_REQUEST){
                // The new favourite's id comes from content.id and is kept for a later delete;
                // FavEvent(true) goes to the default EventBus for other subscribers.
                JsonObject jo = (JsonObject) data;
                String code = DefaultGsonUtil.getAsString(jo, "code", null);
                if ("ok".equals(code)) {
                    jo = DefaultGsonUtil.getAsJsonObject(jo, "content", null);
                    if (null != jo) {
                        String favId = DefaultGsonUtil.getAsString(jo, "id", null);
                        if (!TextUtils.isEmpty(favId)) {
                            collectItem.setFavId(favId);
                            mFav.setSelected(true);
                            Toast.makeText(getApplicationContext(), getResources().getString(R.string.fav_tips), Toast.LENGTH_SHORT).show();

                            EventBus.getDefault().post(new FavEvent(true,collectItem));

                            AppUtil.favRecord();
                        }
                    }
                }
            }else if (requestCode == FAV_DELETE_REQUEST) {
                JsonObject jo = (JsonObject) data;
                String code = DefaultGsonUtil.getAsString(jo, "code", null);
                if ("ok".equals(code)) {
                    // On success the button is unselected and FavEvent(false) is posted;
                    // collectItem keeps its previous favId until a later add replaces it.
                    mFav.setSelected(false);
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.unfav_tips), Toast.LENGTH_SHORT).show();

                    EventBus.getDefault().post(new FavEvent(false,collectItem));

                }
            }
        }
    }

    @Override
    public void onFailure(Throwable error, String url, int requestCode) {
        error.printStackTrace();

        // Only add and delete failures reach the user; a failed album load or favourite query is
        // just printed.
        if (requestCode == FAV_ADD_REQUEST
                || requestCode == FAV_DELETE_REQUEST) {
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.operation_fail2), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onDestroy() {

        super.onDestroy();

        // Flags both outstanding tasks as stopped once the activity is being destroyed.
        if (null != albumDetailTask) {
            albumDetailTask.setStopped(true);
        }

        if (null != favTask) {
            favTask.setStopped(true);
        }
    }

    @Override
    public void shareCallback(boolean result) {
        // Closes the share dialog after a successful share; a failed share leaves it open.
        if (result){
            if (null != shareDialog && shareDialog.isShowing()){
                shareDialog.dismiss();
            }
        }
    }
}
