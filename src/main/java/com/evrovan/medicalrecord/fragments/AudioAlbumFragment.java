/*
 * Shows one audio album: a header with title, count, summary, two images and action buttons, above
 * a list of the album's audio entries. Once the view exists, init starts two local download-record
 * queries, a network request for the album detail and a favorite-state request. The detail
 * response is parsed on a DataManager thread, and its results come back to the main thread through
 * EventBus and the handler. The onEventMainThread handlers fill the header from the first profile
 * to arrive and append entries, and onMerge copies local download state onto the network entries
 * once both sides have reported. The fragment is registered on EventBus from onCreate to
 * onDestroy.
 */
package com.evrovan.medicalrecord.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.evrovan.medicalrecord.R;
import com.evrovan.medicalrecord.activity.ToolAudioDetailActivity;
import com.evrovan.medicalrecord.activity.ToolAudioEntryActivity;
import com.evrovan.medicalrecord.adapter.AudioAlbumAdapter;
import com.evrovan.medicalrecord.application.MedicalRecordApplication;
import com.evrovan.medicalrecord.audiodownload.AudioDownloadCallback;
import com.evrovan.medicalrecord.audiodownload.AudioDownloadDao;
import com.evrovan.medicalrecord.audiodownload.AudioDownloadEvent;
import com.evrovan.medicalrecord.callback.MedicalRecordResponseCallback;
import com.evrovan.medicalrecord.callback.NetWorkImgBluredCallbackImpl;
import com.evrovan.medicalrecord.callback.ShareCallback;
import com.evrovan.medicalrecord.config.AppConfig;
import com.evrovan.medicalrecord.dialog.ShareDialog;
import com.evrovan.medicalrecord.login.LoginActivity;
import com.evrovan.medicalrecord.manager.DataManager;
import com.evrovan.medicalrecord.message.AudioAlbumLoadDataEvent;
import com.evrovan.medicalrecord.message.AudioAlbumProfileEvent;
import com.evrovan.medicalrecord.message.AudioAlbumQueryDataEvent;
import com.evrovan.medicalrecord.message.FavEvent;
import com.evrovan.medicalrecord.message.LocalAlbumQueryEvent;
import com.evrovan.medicalrecord.message.LocalAlbumStorageEvent;
import com.evrovan.medicalrecord.model.AudioAlbumProfile;
import com.evrovan.medicalrecord.model.AudioEntryItem;
import com.evrovan.medicalrecord.model.CollectItem;
import com.evrovan.medicalrecord.service.DownloadService;
import com.evrovan.medicalrecord.util.AppUtil;
import com.evrovan.medicalrecord.util.MobClickAgentUtil;
import com.evrovan.medicalrecord.util.UigsUtil;
import com.evrovan.medicalrecord.widgets.NetWorkImageView;
import com.evrovan.medicinelib.async.AsyncNetWorkTask;
import com.evrovan.medicinelib.callback.ResponseCallBack;
import com.evrovan.medicinelib.util.DefaultGsonUtil;

import de.greenrobot.event.EventBus;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Serves as click listener for the header buttons, as the network callback (dispatched by request
 * code), as the share dialog's callback and as the adapter's download callback.
 */
public class AudioAlbumFragment extends Fragment implements View.OnClickListener,ResponseCallBack,ShareCallback,AudioDownloadCallback{
    public static final String TAG = "AudioAlbumFragment";
    public static final String TAGNAME = "音频专辑";

    /**
     * Passed with the profile image URL to AppUtil.getSogouCloudImg in fillTop; the first prefix
     * feeds the blurred background image, the second the foreground image.
     */
    private static final String SOGOU_CLOUD_PREFIX1 = "http://img01.sogoucdn.com/v2/thumb/resize/zi/on/w/100/h/100/t/2/crop/xy/center/w/100/h/100?appid=APP_ID&url=";
    private static final String SOGOU_CLOUD_PREFIX2 = "http://img02.sogoucdn.com/v2/thumb/resize/zi/on/w/100/h/100/t/2/crop/xy/center/w/100/h/100?appid=APP_ID&url=";

    /**
     * Request codes given to the favorite tasks and read back in onSuccess and onFailure;
     * onSuccess treats code 0 as the album detail response.
     */
    private static final int FAV_QUERY_REQUEST = 1;
    private static final int FAV_ADD_REQUEST = 2;
    private static final int FAV_DELETE_REQUEST = 3;

    private View mContainer;
    private TextView mAlbumTitle;
    private TextView mAlbumNum;
    private TextView mAlbumSummary;
    private TextView mAlbumItemNum;
    private NetWorkImageView mBackImg;
    private NetWorkImageView mForeImg;
    private ImageView mFav;
    private View mBack;
    private View mTop;
    private View mDownload;
    private View mShare;
    private ListView mAudioList;
    private ToolAudioEntryActivity parentActivity;
    private AudioAlbumAdapter adapter;
    private ArrayList<AudioEntryItem> items;
    /**
     * Used both to defer init after view creation and to move parsed entries from the DataManager
     * thread back to the main thread.
     */
    private Handler handler = new Handler();
    private ShareDialog dialog;
    private AsyncNetWorkTask task;
    /**
     * Set true in init and cleared by gsonQuery after it flags the first kept network entry, so
     * only one entry starts out selected.
     */
    private boolean isFirst;

    /**
     * Guards onPostAlbumFinished so the header and share dialog are filled from the first non-null
     * profile only, whether it comes from local storage or the network.
     */
    private boolean isAlbumFinished;
    /**
     * queryFinished and loadFinished mark the local entry query and the network entry load;
     * onMerge does nothing until both are true.
     */
    private boolean queryFinished;
    private boolean loadFinished;
    /**
     * Downloaded entries of this album from the local query, kept so onMerge can copy their state
     * onto network entries.
     */
    private ArrayList<AudioEntryItem> localItems;
    /**
     * Set once in onPostAlbumFinished; until then the whole-album download does nothing.
     */
    private AudioAlbumProfile profile;
    /**
     * Favorite payload for this album; its favId comes from the query or add response and is what
     * the delete request sends.
     */
    private CollectItem collectItem;
    /**
     * Holds the single current favorite request; each tap on the star flags the previous one
     * stopped before replacing it.
     */
    private AsyncNetWorkTask favTask;


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registration happens before init starts the DAO queries and network load, so their
        // events reach the onEventMainThread handlers.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
        // Both network tasks are flagged stopped when the fragment goes away.
        if(task != null) {
            task.setStopped(true);
        }
        if(favTask != null){
            favTask.setStopped(true);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host must be a ToolAudioEntryActivity; any other activity fails this cast with a
        // ClassCastException.
        this.parentActivity = (ToolAudioEntryActivity)activity;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mContainer = inflater.inflate(R.layout.fragment_audio_album,container,false);
        // init runs 100 ms after the view is returned, on the handler, and works on the inflated
        // container.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                init(mContainer);
            }
        },100);
        return mContainer;
    }

    private void init(View mContainer){
        // Without an album id nothing is set up: items and adapter stay null and no query or
        // request starts.
        if(parentActivity == null || parentActivity.getAlbumId() == null){
            return;
        }
        // Flags are reset before any query starts, because the results arrive later as events that
        // read them.
        isAlbumFinished = false;
        isFirst = true;
        queryFinished = false;
        loadFinished = false;
        // Favorite payload of type "audio_album" keyed by the album id, with a uri built from the
        // same id.
        collectItem = new CollectItem("audio_album",parentActivity.getAlbumId());
        collectItem.setUri("elephant://audio/album/"+parentActivity.getAlbumId());
        // Order matters: initTop creates mAudioList and adds the header before initAudioList sets
        // the adapter, the share dialog exists before loadData can deliver a profile, and initFav
        // uses mFav from initTop.
        initTop();
        initAudioList();
        initShareDialog();
        loadData();
        initFav();
    }

    private void initFav(){
        if(parentActivity.getAlbumId() != null){
            // Logged in, the star stays as the layout left it until the query response carries a
            // non-empty favou_id; logged out, it is shown at once so a tap can lead to login.
            if(AppConfig.LOGIN){
                this.favTask = new AsyncNetWorkTask(new MedicalRecordResponseCallback(this), AppUtil.getTcmUrl("zyb_get_favorite","&type=audio_album&id="+parentActivity.getAlbumId()),false,AsyncNetWorkTask.GET,FAV_QUERY_REQUEST);
                this.favTask.execute();
            }else{
                mFav.setVisibility(View.VISIBLE);
            }
        }
    }

    private void loadData(){
        if(parentActivity.getAlbumId() != null){
            // Both local queries always run; the network detail is requested only when the screen
            // is not opened from local storage, so in that case loadFinished stays false and
            // onMerge never runs.
            queryAlbum();
            queryAudios();
            if(!parentActivity.isFromLocal()){
                String url = AppUtil.getTcmUrl("zyb_audio_album_detail","&id=" + parentActivity.getAlbumId());
                this.task = new AsyncNetWorkTask(new MedicalRecordResponseCallback(this), url);
                this.task.execute();
                // The page-view log carries the request URL for network loads and an empty string
                // for local ones.
                UigsUtil.pbUigsPvLog("audio_tag",TAG,TAGNAME,url,null);
            }else{
                UigsUtil.pbUigsPvLog("audio_tag",TAG,TAGNAME,"",null);
            }
        }
    }

    private void queryAlbum(){
        // Asynchronous; nothing is returned here, and this fragment receives results only through
        // its event handlers.
        new AudioDownloadDao().asyncQueryAlbumById(parentActivity.getAlbumId(),AppConfig.UID);

    }

    private void queryAudios(){
        new AudioDownloadDao().asyncQueryByAlbumId(parentActivity.getAlbumId(), AppConfig.UID);
    }

    private void initTop(){
        mAudioList = (ListView)mContainer.findViewById(R.id.audio_list);

        // The header is inflated against the list without attaching it, then added as a header
        // view, so list positions are shifted by one relative to items.
        mTop = LayoutInflater.from(MedicalRecordApplication.getInstance()).inflate(R.layout.album_header_view,mAudioList,false);
        mBack = mTop.findViewById(R.id.back);
        mBack.setOnClickListener(this);
        mFav = (ImageView)mTop.findViewById(R.id.fav);
        mFav.setOnClickListener(this);
        mFav.setImageResource(R.drawable.white_fav);
        mBackImg = (NetWorkImageView)mTop.findViewById(R.id.background_img);
        // The background image uses the blurred-image callback; the foreground image keeps its
        // default.
        mBackImg.setCallback(NetWorkImgBluredCallbackImpl.getInstance());
        mForeImg = (NetWorkImageView) mTop.findViewById(R.id.foreground_img);
        mAlbumTitle = (TextView)mTop.findViewById(R.id.album_title);
        mAlbumNum = (TextView)mTop.findViewById(R.id.album_num);
        mAlbumSummary = (TextView)mTop.findViewById(R.id.album_book_summary);
        mAlbumItemNum = (TextView)mTop.findViewById(R.id.profile_num);
        mDownload = mTop.findViewById(R.id.download_all);
        mDownload.setOnClickListener(this);
        mShare = mTop.findViewById(R.id.share);
        mShare.setOnClickListener(this);
        mAudioList.addHeaderView(mTop);

    }

    private void fillTop(AudioAlbumProfile profile){
        mAlbumTitle.setText(profile.getName());
        // The same count text goes to two views; a totalNum of 12 shows the prefix, 12 and the
        // suffix in both.
        mAlbumNum.setText("共有"+profile.getTotalNum() + "首音频");
        mAlbumItemNum.setText("共有"+profile.getTotalNum() + "首音频");
        mBackImg.setUrl(AppUtil.getSogouCloudImg(SOGOU_CLOUD_PREFIX1,profile.getImgUrl()));
        mForeImg.setUrl(AppUtil.getSogouCloudImg(SOGOU_CLOUD_PREFIX2,profile.getImgUrl()));
        mAlbumSummary.setText(profile.getSummary());
        // The favorite payload gets its title only here, so a favorite added before the profile
        // arrives is sent without a title.
        collectItem.setTitle(profile.getName());

    }

    private void initAudioList(){
        // The adapter is built on this same list, so handlers add to items and then call
        // notifyDataSetChanged.
        items = new ArrayList<AudioEntryItem>();
        adapter = new AudioAlbumAdapter(items,this);
        mAudioList.setAdapter(adapter);
        mAudioList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if(position == 0 || parentActivity == null){
                    return;
                }
                // position 0 is the header view
                int pos = position - 1;
                // Example: tapping list position 3 opens items.get(2). Only NORMALTYPE entries
                // open the detail screen; other data types and out-of-range positions are ignored.
                if(pos < items.size() && items.get(pos).getDataType() ==AudioEntryItem.NORMALTYPE){
                    Intent intent = new Intent(parentActivity,ToolAudioDetailActivity.class);
                    intent.putExtra("detail_id", items.get(pos).getId());
                    // When the album was opened from favorites, the detail screen is told so as
                    // well.
                    if(parentActivity.getFrom() == ToolAudioEntryActivity.FROM_FAV){
                        intent.putExtra("from",ToolAudioDetailActivity.FROM_FAV);
                    }
                    parentActivity.startActivity(intent);
                    HashMap<String,String> extraParams = new HashMap<String, String>();
                    extraParams.put("albumId",parentActivity.getAlbumId());
                    extraParams.put("albumName",parentActivity.getAlbumName());
                    UigsUtil.pbUigsClickLog("audio_tag",TAG,TAGNAME,"audio_list","音频列表",items.get(pos).getId(),pos,items.get(pos).getTitle(),"",extraParams);
                }
            }
        });
    }

    @Override
    public void downloadAudioCallback(AudioEntryItem entryItem) {
        // The adapter asks for a single entry here; a null entry is ignored.
        if(entryItem != null){
            downloadAudio(entryItem);
        }
    }

    @Override
    public void downloadAlbumCallback() {
        // Saving the profile is the whole-album download; the per-entry downloads are started by
        // the LocalAlbumStorageEvent handler.
        if(profile != null){
            new AudioDownloadDao().asyncSaveAlbum(profile,AppConfig.UID);
        }
    }

    private void downloadAudio(AudioEntryItem entryItem){
        // The download service is started with the application context and receives the entry
        // itself as the "data" extra.
        Intent intent = new Intent(MedicalRecordApplication.getInstance(), DownloadService.class);
        intent.putExtra("type",DownloadService.AUDIOTYPE);
        intent.putExtra("data",entryItem);
        MedicalRecordApplication.getInstance().startService(intent);
    }

    @Override
    public void onClick(View v) {
        if(v == mBack){
            // Any open share dialog is dismissed before the activity goes back.
            if(dialog != null && dialog.isShowing()){
                dialog.dismiss();
            }
            parentActivity.back();
            UigsUtil.pbUigsClickLog("audio_tag",TAG,TAGNAME,"back","返回","","",null);
        }else if(v == mShare){
            MobClickAgentUtil.onEvent(parentActivity, "audio_album_share");

            // show is skipped while the dialog is already visible, and before initShareDialog has
            // created it.
            if(dialog != null && !dialog.isShowing()){
                dialog.show();
            }
            UigsUtil.pbUigsClickLog("audio_tag",TAG,TAGNAME,"share","分享","","",null);
        }else if(v == mDownload){
            MobClickAgentUtil.onEvent(parentActivity, "audio_album_download");
            downloadAlbumCallback();
            UigsUtil.pbUigsClickLog("audio_tag",TAG,TAGNAME,"download","下载","","",null);
        }else if(v == mFav){
            // Flags any in-flight favorite query, add or delete as stopped before a new request
            // replaces it.
            if(this.favTask != null) {
                this.favTask.setStopped(true);
            }
            if(!AppConfig.LOGIN){
                Toast.makeText(parentActivity.getApplicationContext(), this.getResources().getString(R.string.logintips), Toast.LENGTH_SHORT).show();
                startActivity(new Intent(parentActivity, LoginActivity.class));
            }else if(!v.isSelected()){
                this.favTask = new AsyncNetWorkTask(new MedicalRecordResponseCallback(this), AppUtil.getTcmUrl("zyb_add_favorite","&id="+collectItem.getId()+"&type="+collectItem.getType()),false,AsyncNetWorkTask.POST,FAV_ADD_REQUEST);
                // The POST body is content= followed by the URL-encoded UTF-8 JSON of collectItem;
                // if encoding throws, the trace is printed and no request is sent.
                String data = AppUtil.toJson(collectItem);
                try{
                    this.favTask.setPostData(("content="+ URLEncoder.encode(data, "utf-8")).getBytes("utf-8"));
                    this.favTask.execute();
                }catch (Throwable e){
                    e.printStackTrace();
                }
            }else{
                // Deletion sends the favId learned from the query or add response.
                this.favTask = new AsyncNetWorkTask(new MedicalRecordResponseCallback(this), AppUtil.getTcmUrl("zyb_del_favorite","&id="+collectItem.getFavId()),false,AsyncNetWorkTask.GET,FAV_DELETE_REQUEST);
                this.favTask.execute();
            }
        }
    }

    /**
     * Runs on a DataManager thread, so it must not touch views. Results go out through EventBus
     * or the main-thread handler and reach the view code in the onEventMainThread handlers.
     */
    private void gsonQuery(Object data){
        // Expected shape: a "code" of "ok" with a "content" object holding "album_info" and an
        // "album_audios" array; any other code or missing content yields no events.
        if(data != null){
            JsonObject root = (JsonObject)data;
            String rootCode = DefaultGsonUtil.getAsString(root, "code", null);
            if("ok".equals(rootCode)){
                JsonObject content = DefaultGsonUtil.getAsJsonObject(root,"content",null);
                if(content != null){
                    JsonArray items = DefaultGsonUtil.getAsJsonArray(content,"album_audios",null);
                    JsonObject album = DefaultGsonUtil.getAsJsonObject(content,"album_info",null);

                    if(album != null){
                        String summary = DefaultGsonUtil.getAsString(album,"summary","");
                        String albumId = DefaultGsonUtil.getAsString(album,"id",null);
                        String albumFaId = DefaultGsonUtil.getAsString(album,"favou_id",null);
                        int totalNum = DefaultGsonUtil.getAsInt(album,"total_audio_num",0);
                        String name = DefaultGsonUtil.getAsString(album,"name","");//专辑名称
                        String imgUrl = DefaultGsonUtil.getAsString(album, "img","");
                        String className = DefaultGsonUtil.getAsString(album,"class_name",null);
                        // A profile is posted only when id, favou_id and class_name are present
                        // and total_audio_num is above zero.
                        if(!(albumId == null || albumFaId == null || className == null || totalNum <=0)){
                            AudioAlbumProfile profile = new AudioAlbumProfile(albumId,name,summary,imgUrl,totalNum,albumFaId,className);
                            EventBus.getDefault().post(new AudioAlbumProfileEvent(profile));
                        }

                        // The entry array is read only inside the album_info branch, so a response
                        // without album_info adds no entries and never sets loadFinished.
                        if(items != null){
                            ArrayList<AudioEntryItem> entryItems = new ArrayList<AudioEntryItem>();
                            for(JsonElement item : items){
                                // The album variable is reused to hold each entry object.
                                album = item.getAsJsonObject();
                                String audioId = DefaultGsonUtil.getAsString(album,"id",null);
                                String title = DefaultGsonUtil.getAsString(album,"title","");
                                String img = DefaultGsonUtil.getAsString(album,"img","");
                                className = DefaultGsonUtil.getAsString(album,"class_name",null);
                                int pos = DefaultGsonUtil.getAsInt(album,"album_pos",0);
                                String url = DefaultGsonUtil.getAsString(album,"url",null);
                                int duration = DefaultGsonUtil.getAsInt(album,"duration",0);
                                int playnum = DefaultGsonUtil.getAsInt(album,"playnum",0);
                                String audioAlbumId = DefaultGsonUtil.getAsString(album,"album_id",null);
                                // Entries missing an id, class_name, url or album_id, or with a
                                // duration of 0 or less, are dropped.
                                if(!(audioId == null || className == null || url == null || duration <=0 || audioAlbumId == null)){
                                    AudioEntryItem entryItem = new AudioEntryItem(audioId,title,img,playnum,duration,"",className,audioAlbumId,url,pos);
                                    if(isFirst){
                                        entryItem.setIsFirst(isFirst);
                                        isFirst = false;
                                    }
                                    // Neighbouring kept entries are linked by id. For A, B, C:
                                    // A.next=B, B.last=A, B.next=C, C.last=B.
                                    if(entryItems.size()>0){
                                        entryItems.get(entryItems.size()-1).setNextId(entryItem.getId());
                                        entryItem.setLastId(entryItems.get(entryItems.size()-1).getId());
                                    }
                                    entryItems.add(entryItem);
                                }
                            }
                            // The list is posted even when empty, and the handler calls
                            // onEventMainThread directly on the main thread, so loadFinished is
                            // still set.
                            final AudioAlbumLoadDataEvent loadEvent = new AudioAlbumLoadDataEvent(entryItems);
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    onEventMainThread(loadEvent);
                                }
                            });
                        }
                    }
                }
            }
        }
    }

    @Override
    public void onSuccess(final Object data,String url,int requestCode) {
        if(data == null){
            return;
        }
        // A favou_id of "0" means not favorited and any other value means favorited; an empty
        // value leaves the star untouched.
        if(requestCode == FAV_QUERY_REQUEST){
            JsonObject root = (JsonObject)data;
            String rootCode = DefaultGsonUtil.getAsString(root, "code", null);
            if("ok".equals(rootCode)){
                JsonObject content = DefaultGsonUtil.getAsJsonObject(root,"content",null);
                if(content != null){
                    String favId = DefaultGsonUtil.getAsString(content,"favou_id",null);
                    if(!TextUtils.isEmpty(favId)){
                        collectItem.setFavId(favId);
                        mFav.setVisibility(View.VISIBLE);
                        if("0".equals(favId)){
                            mFav.setSelected(false);
                        }else{
                            mFav.setSelected(true);
                        }
                    }
                }
            }
        }else if(requestCode == FAV_ADD_REQUEST){
            JsonObject root = (JsonObject)data;
            String rootCode = DefaultGsonUtil.getAsString(root, "code", null);
            if("ok".equals(rootCode)){
                JsonObject content = DefaultGsonUtil.getAsJsonObject(root,"content",null);
                if(content != null){
                    // The add response's "id" becomes the favId that a later delete sends.
                    String favId = DefaultGsonUtil.getAsString(content,"id",null);
                    if(!TextUtils.isEmpty(favId)){
                        collectItem.setFavId(favId);
                        mFav.setSelected(true);
                        Toast.makeText(parentActivity.getApplicationContext(), parentActivity.getResources().getString(R.string.fav_tips), Toast.LENGTH_SHORT).show();
                        EventBus.getDefault().post(new FavEvent(true,collectItem));
                        AppUtil.favRecord();
                    }
                }
            }
        }else if(requestCode == FAV_DELETE_REQUEST){
            // A successful delete clears the selection and posts a FavEvent; the old favId stays
            // in collectItem.
            String rootCode = DefaultGsonUtil.getAsString((JsonObject)data, "code", null);
            if("ok".equals(rootCode)){
                mFav.setSelected(false);
                Toast.makeText(parentActivity.getApplicationContext(),parentActivity.getResources().getString(R.string.unfav_tips),Toast.LENGTH_SHORT).show();
                EventBus.getDefault().post(new FavEvent(false,collectItem));
            }
        }else if(requestCode == 0){
            // album detail is parsed off the main thread
            DataManager.execute(new Runnable() {
                @Override
                public void run() {
                    gsonQuery(data);
                }
            });
        }
    }

    @Override
    public void onFailure(Throwable exception,String url,int requestCode) {
        // Only add and delete failures are shown; a failed favorite query or detail load is
        // silent, and a failed detail leaves loadFinished false.
        if(requestCode == FAV_ADD_REQUEST || requestCode == FAV_DELETE_REQUEST){
            Toast.makeText(parentActivity.getApplicationContext(), parentActivity.getResources().getString(R.string.operation_fail2), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void shareCallback(boolean isSuccess) {
        // The dialog closes only after a successful share.
        if(isSuccess && dialog != null && dialog.isShowing()){
            dialog.dismiss();
        }

    }

    private void initShareDialog(){
        // Defaults set here are replaced by updateShareDialog once a profile arrives.
        dialog = new ShareDialog(getActivity(),this);
        dialog.setContent(this.getResources().getString(R.string.sharecontent));
        dialog.setUrl(AppUtil.getHtmlUrl("/zhongyibang/yian/audio_album", "&id=" + parentActivity.getAlbumId()));
        dialog.setTitle("");
        dialog.setImg("http://img02.sogoucdn.com/app/a/APP_ID/26877d609538ddc09bb5d47f2e54942a.jpg");
    }

    private void updateShareDialog(AudioAlbumProfile profile){
        if(dialog != null){
            dialog.setTitle("大象中医："+profile.getName());
            dialog.setContent(profile.getSummary());
            // The default share image is replaced only when the profile has a non-empty image URL.
            if(profile.getImgUrl() != null && !"".equals(profile.getImgUrl())){
                dialog.setImg(profile.getImgUrl());
            }
        }
    }

    private void onPostAlbumFinished(AudioAlbumProfile profile){
        // The first non-null profile wins; later ones, local or network, are ignored.
        if(!isAlbumFinished){
            if(profile != null){
                isAlbumFinished = true;
                this.profile = profile;
                fillTop(profile);
                updateShareDialog(profile);
                if(parentActivity != null){
                    // The album name is handed to the activity, which the list click log reads
                    // back.
                    parentActivity.setAlbumName(profile.getName());
                }
            }
        }

    }

    /**
     * Finds the list entry with the downloaded entry's id, copies its state across and refreshes;
     * the list is redrawn even if no id matched.
     */
    public void onEventMainThread(AudioDownloadEvent event) {
        AudioEntryItem entryItem = (AudioEntryItem) event.getEntry();
        if(items != null && adapter != null){
            for(AudioEntryItem item : items){
                if(item.getDataType() == AudioEntryItem.NORMALTYPE){
                    if(entryItem.getId().equals(item.getId())){
                        item.updateItem(entryItem);
                        break;
                    }
                }
            }
            adapter.notifyDataSetChanged();
        }
    }

    public void onEventMainThread(LocalAlbumQueryEvent event) {
        if(event != null){
            AudioAlbumProfile profile = event.getProfile();
            // A profile from local storage goes through the same first-wins path as the network
            // one.
            onPostAlbumFinished(profile);
        }
    }

    public void onEventMainThread(AudioAlbumQueryDataEvent event) {
        // Another open album screen's local entries reach this screen too, and are skipped.
        if(event != null && (event.getDownloadEntries() == null || event.getDownloadEntries().isEmpty()
                || parentActivity.getAlbumId().equals(event.getDownloadEntries().get(0).getAlbumId()))){
            // An empty or null list is accepted whatever album it belongs to, and still marks the
            // local query finished.
            localItems = event.getDownloadEntries();
            queryFinished = true;
            if(localItems != null){
                // Opened from local storage, the local entries are the list itself; otherwise they
                // are only merged onto network entries.
                if(parentActivity.isFromLocal()){
                    if(localItems.size() > 0){
                        localItems.get(0).setIsFirst(true);//第一首已完成的音频默认选中
                    }
                    items.addAll(localItems);
                    adapter.notifyDataSetChanged();
                }else{
                    onMerge();
                }
            }
        }
    }

    public void onEventMainThread(LocalAlbumStorageEvent event) {
        if(event != null && items != null){
            for(AudioEntryItem item : items){
                if(item.getDataType() == AudioEntryItem.NORMALTYPE){
                    // A download service request is started for every NORMALTYPE entry currently
                    // in the list.
                    downloadAudio(item);
                }
            }
        }
    }

    public void onEventMainThread(AudioAlbumLoadDataEvent event) {
        if(event != null){
            if(event.getEntryItems() != null){
                // Network entries are appended after whatever is already in items, and
                // loadFinished is set even when the list is null.
                items.addAll(event.getEntryItems());
            }
            loadFinished = true;
            adapter.notifyDataSetChanged();
            onMerge();
        }
    }

    public void onEventMainThread(AudioAlbumProfileEvent event) {
        if(event != null){
            AudioAlbumProfile profile = event.getProfile();
            onPostAlbumFinished(profile);
        }
    }

    private void onMerge(){
        // Called by both the local query handler and the network load handler, so it runs once the
        // second of the two arrives.
        if(queryFinished && loadFinished){
            if(localItems != null && items != null){
                for(AudioEntryItem item : items){
                    if(item.getDataType() == AudioEntryItem.NORMALTYPE){
                        for(AudioEntryItem queryAudioItem: localItems){
                            // Example: a network entry with id "42" takes its state from the local
                            // entry with id "42"; network entries without a local match keep their
                            // own state.
                            if(queryAudioItem.getId().equals(item.getId())){
                                item.updateItem(queryAudioItem);
                            }
                        }
                    }
                }
                adapter.notifyDataSetChanged();
            }

        }
    }

}
