/*
 * Shows one audio item and plays it through a bound MediaPlayService, with seek, previous/next,
 * favourite and share controls. loadData starts two lookups at once, a local one through
 * AudioDownloadDao whose answer arrives as an EventBus event and a remote detail request whose
 * answer arrives in onSuccess. Whichever first yields a usable AudioEntryItem wins through
 * onPostAudioDataFinished, which fills the views, sets up favourites and sharing, and starts
 * playback. The service reports playback state back through MediaPlayEvent, which drives the seek
 * bar, the play button's selected state and the rotating cover. The album panel is filled once
 * from whichever source first supplies a non-null profile.
 */
package com.evrovan.medicalrecord.activity;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.JsonObject;
import com.evrovan.medicalrecord.R;
import com.evrovan.medicalrecord.audiodownload.AudioDownloadDao;
import com.evrovan.medicalrecord.audiodownload.AudioRecentPlayDao;
import com.evrovan.medicalrecord.callback.MedicalRecordResponseCallback;
import com.evrovan.medicalrecord.callback.NetWorkImgBluredCallbackImpl;
import com.evrovan.medicalrecord.callback.NetWorkImgCroppedCallbackImpl;
import com.evrovan.medicalrecord.callback.ShareCallback;
import com.evrovan.medicalrecord.config.AppConfig;
import com.evrovan.medicalrecord.dialog.ShareDialog;
import com.evrovan.medicalrecord.login.LoginActivity;
import com.evrovan.medicalrecord.message.FavEvent;
import com.evrovan.medicalrecord.message.LocalAlbumQueryEvent;
import com.evrovan.medicalrecord.message.LocalAudioItemQueryEvent;
import com.evrovan.medicalrecord.message.MediaPlayEvent;
import com.evrovan.medicalrecord.model.AudioAlbumProfile;
import com.evrovan.medicalrecord.model.AudioEntryItem;
import com.evrovan.medicalrecord.model.CollectItem;
import com.evrovan.medicalrecord.model.PlayAudioItem;
import com.evrovan.medicalrecord.service.MediaPlayService;
import com.evrovan.medicalrecord.util.AppUtil;
import com.evrovan.medicalrecord.util.FileUtil;
import com.evrovan.medicalrecord.util.MobClickAgentUtil;
import com.evrovan.medicalrecord.util.UigsUtil;
import com.evrovan.medicalrecord.widgets.NetWorkImageView;
import com.evrovan.medicinelib.async.AsyncNetWorkTask;
import com.evrovan.medicinelib.callback.ResponseCallBack;
import com.evrovan.medicinelib.common.CommonActivity;
import com.evrovan.medicinelib.util.DefaultGsonUtil;

import de.greenrobot.event.EventBus;

import java.net.URLEncoder;

/**
 * Acts as the click listener for all controls, as the callback for every network task (told apart
 * by request code), and as the share dialog's result callback.
 */
public class ToolAudioDetailActivity extends CommonActivity implements View.OnClickListener, ResponseCallBack,ShareCallback{
    public static final String DETAILID="detail_id";
    public static final String FROM="from";
    public static final int FROM_NORMAL=0;
    public static final int FROM_FAV=2;
    /**
     * Audio id taken from the launching intent; when it is missing, init returns early and nothing
     * is loaded or bound.
     */
    private String id;
    
    private int from;
    
    private NetWorkImageView mBackGroundImg;
    private NetWorkImageView mAlbumImg;
    private TextView mTitleText;
    private TextView mCurrentTimeText;
    private TextView mTotalTimeText;
    private View mPlayBack;
    private View mPlayForward;
    private View mControl;
    private View mShare;
    private View mBack;
    private ImageView mFav;//文件的收藏
    private MediaPlayService mediaPlayService;
    private SeekBar mAudioSeekBar;
    private ObjectAnimator playAnimator;
    private ServiceConnection conn;
    private AudioEntryItem entryItem;
    private AsyncNetWorkTask task;//异步请求音频内容信息
    private CollectItem collectItem;

    
    private NetWorkImageView mAlbumBookImg;
    private TextView mAlbumTitleText;
    private TextView mAlbumSummaryText;
    
    private AsyncNetWorkTask favTask;
    private ShareDialog dialog;
    
    /**
     * Both flags are true only when no lookup is in flight; loadData refuses to start while either
     * is false, so repeated previous/next taps during a load are ignored.
     */
    private boolean localQueryFinished;
    private boolean remoteQueryFinished;
    /**
     * Set by the first successful audio result; later results for the same load are dropped until
     * loadData clears it again.
     */
    private boolean audioLoaded;
    /**
     * Cleared only in init, so the album panel keeps the first profile it receives.
     */
    private boolean albumLoaded;
    
    
    /**
     * Thumbnail URL prefixes passed with an image URL to AppUtil.getSogouCloudImg; the three
     * differ only in host.
     */
    private static final String SOGOU_CLOUD_PREFIX = "http://img.sogoucdn.com/v2/thumb/resize/zi/on/w/100/h/100/t/2/crop/xy/center/w/100/h/100?appid=YOUR_APP_ID&url=";
    
    private static final String SOGOU_CLOUD_PREFIX03 = "http://img03.sogoucdn.com/v2/thumb/resize/zi/on/w/100/h/100/t/2/crop/xy/center/w/100/h/100?appid=YOUR_APP_ID&url=";
    
    private static final String SOGOU_CLOUD_PREFIX04 = "http://img04.sogoucdn.com/v2/thumb/resize/zi/on/w/100/h/100/t/2/crop/xy/center/w/100/h/100?appid=YOUR_APP_ID&url=";
    
    /**
     * Request codes passed to the favourite tasks so onSuccess and onFailure can tell their
     * replies apart; code 0 is handled as the audio-detail reply.
     */
    public static final int FAV_QUERY_REQUEST=1;
    public static final int FAV_ADD_REQUEST=2;
    public static final int FAV_DELETE_REQUEST=3;
    
    public static final String TAG="ToolAudioDetailActivity";//统计
    public static final String TAGNAME="音频详情";
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tool_audio_detail);
        // init must run first because it reads the id and sets the query flags that loadData
        // checks; registering before loadData gives the local query's result event a receiver.
        init();
        EventBus.getDefault().register(this);//注册消息队列
        loadData(id);
        UigsUtil.pbUigsPvLog("audio_tag", TAG, TAGNAME, "", null);
    }
    
    /**
     * Reads the intent, binds the playback service and wires up the views; returns before any of
     * this when no id was passed, which is why onDestroy and the event handler null-check the
     * fields set here.
     */
    private void init(){
        Intent intent=getIntent();
        id=intent.getStringExtra(DETAILID);
        if(id==null){
            return;
        }
        from=intent.getIntExtra(FROM, FROM_NORMAL);
        // Marks both lookups as idle so the first loadData call passes its guard.
        localQueryFinished=true;
        remoteQueryFinished=true;
        //绑定service
        conn= new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                // 当绑定service成功之后调用
                MediaPlayService.MedialPlayBinder binder= (MediaPlayService.MedialPlayBinder)service;
                mediaPlayService=binder.getService();
                // The service may connect before or after the audio data arrives; playAudioItem
                // runs from both places and does nothing until both the service and entryItem are
                // present.
                playAudioItem();
            }
            @Override
            public void onServiceDisconnected(ComponentName name) {
                mediaPlayService=null;
            }
        };
        // BIND_AUTO_CREATE starts the service if it is not already running.
        bindService(new Intent(getApplicationContext(), MediaPlayService.class), conn, BIND_AUTO_CREATE);
        
        mBack=findViewById(R.id.back);
        mBack.setOnClickListener(this);
        
        mShare=findViewById(R.id.share);
        mShare.setOnClickListener(this);
        
        mFav=(ImageView)findViewById(R.id.fav);
        mFav.setOnClickListener(this);
        mFav.setImageResource(R.drawable.white_fav);
        
        mAudioSeekBar=(SeekBar)findViewById(R.id.seekbar);
        // Dragging pauses playback and releasing seeks to the chosen position and resumes; nothing
        // happens before an audio item is loaded.
        mAudioSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onStopTrackingTouch(SeekBar seekBar) {
                if(entryItem!=null){
                    seekTo(seekBar.getProgress());
                    startPlay();
                }
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
                if(entryItem!=null){
                    pausePlay();
                }
            }

            public void onProgressChanged(SeekBar seekBar, int progress,
                    boolean fromUser) {
                if(entryItem!=null){
                    // isPressed tells a drag apart from progress updates pushed by MediaPlayEvent,
                    // so only touch-driven changes pause playback.
                    if (mAudioSeekBar.isPressed()) {
                        pausePlay();
                    }
                    // Progress is in the same units as the duration given by the service, so the
                    // time label follows the thumb while dragging.
                    mCurrentTimeText.setText(AppUtil.getDurationShow(progress));
                }
            }
        });
        
        // 延迟重置进度条的最大值和进度
        new Handler().postDelayed(new Runnable() {
            public void run() {
                mAudioSeekBar.setMax(100);
                mAudioSeekBar.setProgress(0);
            }

        }, 50);
        
        mBackGroundImg=(NetWorkImageView)findViewById(R.id.background_img);
        mBackGroundImg.setCallback(NetWorkImgBluredCallbackImpl.getInstance());
        
        mAlbumImg=(NetWorkImageView)findViewById(R.id.album_img);
        mAlbumImg.setCallback(NetWorkImgCroppedCallbackImpl.getInstance());
        
        mTitleText=(TextView)findViewById(R.id.audio_title);
        mCurrentTimeText=(TextView)findViewById(R.id.current_time);
        mTotalTimeText=(TextView)findViewById(R.id.total_time);
        
        mControl=findViewById(R.id.play);
        mControl.setOnClickListener(this);
        
        mPlayForward=findViewById(R.id.play_forward);
        mPlayForward.setOnClickListener(this);
        
        mPlayBack=findViewById(R.id.play_back);
        mPlayBack.setOnClickListener(this);
        
        mAlbumBookImg=(NetWorkImageView)findViewById(R.id.album_book_img);
        
        mAlbumTitleText=(TextView)findViewById(R.id.album_book_title);
        mAlbumSummaryText=(TextView)findViewById(R.id.album_book_summary);
        
        albumLoaded=false;
        
        // Spins the album cover one full turn every 30 seconds, without end, while audio plays or
        // buffers.
        playAnimator = ObjectAnimator.ofFloat(mAlbumImg, "rotation", 0.0f, 360f);  
        playAnimator.setRepeatCount(ValueAnimator.INFINITE);
        playAnimator.setDuration(30000);
        
        initShareDialog();//加载分享
    }
    
    /**
     * Builds the item sent to the favourite add request, keyed by type "audio" and the entry id;
     * it stays null until audio has loaded, which disables the favourite actions.
     */
    private void initCollectItem(){
        if(entryItem!=null){
            collectItem=new CollectItem("audio", entryItem.getId());
            collectItem.setUri("elephant://audio/"+entryItem.getId());
            collectItem.setTitle(entryItem.getTitle());
        }
    }
    
    /**
     * Hides the favourite button until the server reports the current state; a guest sees it at
     * once because tapping it only leads to login.
     */
    private void initFav(){
        //隐藏按钮，等接口返回再显示
        if(mFav.isShown()){
            mFav.setVisibility(View.GONE);
        }
        if(AppConfig.LOGIN){
            if(collectItem!=null){
                favTask=new AsyncNetWorkTask(new MedicalRecordResponseCallback(this), AppUtil.getTcmUrl("zyb_get_favorite", "&type=audio&id="+collectItem.getId()), false, AsyncNetWorkTask.GET, FAV_QUERY_REQUEST);
                favTask.execute();
            }
        }else{
            mFav.setVisibility(View.VISIBLE);
        }
    }
    
    /**
     * 屏蔽切换了也能请求
     *
     * @param id
     */
    private void loadData(String id){
        // Returns at once for a null id or while the previous load is still running.
        if(id==null||!localQueryFinished||!remoteQueryFinished){
            return;
        }
        audioLoaded=false;
        localQueryFinished=false;
        // The local result arrives later as a LocalAudioItemQueryEvent on the main thread.
        new AudioDownloadDao().asyncQueryById(id, AppConfig.UID);//先去本地查询
        remoteQueryFinished=false;
        //去远程请求
        if(task!=null){
            task.setStopped(true);
        }
        task=new AsyncNetWorkTask(new MedicalRecordResponseCallback(this), AppUtil.getTcmUrl("zyb_audio_detail", "&id="+id));
        task.execute();
    }
    
    /**
     * Builds the share dialog with the launch id and a default image; updateShareDialog replaces
     * these once the entry is known.
     */
    private void initShareDialog(){
        dialog=new ShareDialog(this, this);
        dialog.setContent(getResources().getString(R.string.sharecontent));
        // Built with the request id at creation. URL, title and image are updated when
        // updateShareDialog runs.
        dialog.setUrl(AppUtil.getHtmlUrl("/zhongyibang/yian/audio_detail", "&id="+id));
        dialog.setTitle("");
        dialog.setImg("http://img02.sogoucdn.com/app/a/200574/26877d609538ddc09bb5d47f2e54942a.jpg");
    }
    
    /**
     * Points the share link at the loaded entry, prefixes its title, and swaps the image only when
     * the entry has a non-empty image URL, so the default image stays otherwise.
     */
    private void updateShareDialog(){
        if(entryItem!=null){
            dialog.setUrl(AppUtil.getHtmlUrl("/zhongyibang/yian/audio_detail", "&id="+entryItem.getId()));
            dialog.setTitle("大象中医："+entryItem.getTitle());
            if(entryItem.getImgUrl()!=null&&!"".equals(entryItem.getImgUrl())){
                dialog.setImg(entryItem.getImgUrl());
            }
        }
    }

    /**
     * Uses a null-safe guard because LocalAlbumQueryEvent may carry no profile.
     */
    private void fillAlbum(AudioAlbumProfile albumProfile){
        if(albumProfile!=null){
            mAlbumBookImg.setUrl(AppUtil.getSogouCloudImg(SOGOU_CLOUD_PREFIX, albumProfile.getImgUrl()));
            mAlbumTitleText.setText(albumProfile.getName());
            mAlbumSummaryText.setText(albumProfile.getSummary());
        }
        
    }
    
    /**
     * Also records the entry in the recently played list, once per successful load.
     */
    private void fillAudio(){
        if(entryItem!=null){
            //更新最近收听项
            new AudioRecentPlayDao().asyncUpdateRencentAudios(AppConfig.UID, entryItem);
            
            // The blurred background and cropped cover use the same source image through different
            // thumbnail hosts and different image callbacks.
            mBackGroundImg.setUrl(AppUtil.getSogouCloudImg(SOGOU_CLOUD_PREFIX03, entryItem.getImgUrl()));
            mAlbumImg.setUrl(AppUtil.getSogouCloudImg(SOGOU_CLOUD_PREFIX04, entryItem.getImgUrl()));
            
            mCurrentTimeText.setText(AppUtil.getDurationShow(0));
            mTotalTimeText.setText(AppUtil.getDurationShow(entryItem.getDuration()));
            
            mTitleText.setText(entryItem.getTitle());
        }
    }
    
    /**
     * Handles every control through one listener, comparing the view against each stored field.
     */
    public void onClick(View v) {
        if(v==mControl){
            // The control's selected state mirrors playback as reported by MediaPlayEvent, so
            // selected means playing and a tap pauses it.
            if(entryItem!=null&&mediaPlayService!=null){
                if(!v.isSelected()){
                    startPlay();
                }else{
                    pausePlay();
                }
                
                UigsUtil.pbUigsClickLog("audio_tag", TAG, TAGNAME, "mControl", "控制", "", "", null);
                
                return;
            }
        }else if(v==mPlayBack){
            if(entryItem!=null){
                // A previous or next id of "" means there is none; the remote parser gives "" when
                // pre_audio_info or next_audio_info is missing, so the first item shows the toast
                // instead of loading.
                if(entryItem.getLastId()!=null&&!"".equals(entryItem.getLastId())){
                    loadData(entryItem.getLastId());
                }else{
                    Toast.makeText(this.getApplicationContext(), "已经是第一首了", Toast.LENGTH_SHORT).show();
                }
                
                UigsUtil.pbUigsClickLog("audio_tag", TAG, TAGNAME, "mPlayBack", "向后", "", "", null);
            }
            
        }else if(v==mPlayForward){
            if(entryItem!=null){
                if(entryItem.getNextId()!=null&&!"".equals(entryItem.getNextId())){
                    loadData(entryItem.getNextId());
                }else{
                    Toast.makeText(this.getApplicationContext(), "已经是最后一首了", Toast.LENGTH_SHORT).show();
                }
                
                UigsUtil.pbUigsClickLog("audio_tag", TAG, TAGNAME, "mPlayBack", "向前", "", "", null);
            }
        } else if (v == mBack) {//后退
            finishWithAnimation(0, R.anim.bottom_out);
            UigsUtil.pbUigsClickLog("audio_tag", TAG, TAGNAME, "mPlayBack", "向前", "", "", null);
        }else if(v==mShare){
            if (dialog!=null && !dialog.isShowing()) {
                dialog.show();
            }
            
            UigsUtil.pbUigsClickLog("audio_tag", TAG, TAGNAME, "mShare", "分享", "", "", null);
        }else if (v == mFav) {
            // Any pending favourite request is stopped first so two replies cannot flip the button
            // out of order.
            if (favTask != null) {
                favTask.setStopped(true);
            }
            if (!AppConfig.LOGIN) {
                Toast.makeText(this.getApplicationContext(), this.getResources().getString(R.string.logintips),Toast.LENGTH_SHORT).show();
                startActivity(new Intent(this, LoginActivity.class));
            } else {
                if(collectItem!=null){
                    // An unselected button means not yet a favourite, so the tap adds one;
                    // otherwise it deletes by the favourite id stored from the query or add reply.
                    if(!mFav.isSelected()){
                        favTask = new AsyncNetWorkTask(new MedicalRecordResponseCallback(this), AppUtil.getTcmUrl("zyb_add_favorite", "&id="+collectItem.getId()+"&type="+collectItem.getType()), false, AsyncNetWorkTask.POST, FAV_ADD_REQUEST);               
                        //设置post参数
                        String content=AppUtil.toJson(collectItem);
                        try {
                            // Sends the collect item as JSON in a form body of the form
                            // content=<URL-encoded JSON>, encoded as UTF-8; any encoding failure
                            // is only printed and the task is not run.
                            favTask.setPostData(("content="+URLEncoder.encode(content,"utf-8")).getBytes("utf-8"));
                            favTask.execute();
                        } catch (Throwable e) {
                            e.printStackTrace();
                        }
                    }else{
                        favTask = new AsyncNetWorkTask(new MedicalRecordResponseCallback(this), AppUtil.getTcmUrl("zyb_del_favorite", "&id="+collectItem.getFavId()), false, AsyncNetWorkTask.GET, FAV_DELETE_REQUEST);
                        favTask.execute();
                    }
                }
            }
        }
    }

    /**
     * Null data is ignored for every request code, so remoteQueryFinished is set only when a
     * detail reply actually carries data.
     */
    public void onSuccess(Object data, String url, int requestCode) {
        if(data!=null){
            if (requestCode == 0) {//请求音频的信息
                // The remote lookup counts as finished even when the reply is unusable; in that
                // case no error toast is shown here.
                remoteQueryFinished=true;
                JsonObject jsonObject=(JsonObject) data;
                String code=DefaultGsonUtil.getAsString(jsonObject, "code", null);
                if("ok".equals(code)){
                    jsonObject=DefaultGsonUtil.getAsJsonObject(jsonObject, "content", null);
                    if(jsonObject!=null){
                       /*
                        * 如果专辑未载入成功能，解析一下专辑Item*/
                        if(!albumLoaded){
                            // Album data from the detail reply is used only when the local album
                            // query has not already filled the panel.
                            JsonObject albumJsonObject=DefaultGsonUtil.getAsJsonObject(jsonObject, "album_info", null);
                            if(albumJsonObject!=null){
                                String id=DefaultGsonUtil.getAsString(albumJsonObject, "id", null);
                                String name=DefaultGsonUtil.getAsString(albumJsonObject, "name", "");
                                String summary=DefaultGsonUtil.getAsString(albumJsonObject, "summary", "");
                                String favorId=DefaultGsonUtil.getAsString(albumJsonObject, "favou_id", "");
                                String img=DefaultGsonUtil.getAsString(albumJsonObject, "img", "");
                                int audioNum=DefaultGsonUtil.getAsInt(albumJsonObject, "total_audio_num", 0);
                                String albumClass=DefaultGsonUtil.getAsString(albumJsonObject, "class_name", "");
                                // A profile is built only when the album id is present; the other
                                // fields fall back to empty strings or 0.
                                if(id!=null){
                                    AudioAlbumProfile profile=new AudioAlbumProfile(id, name, summary, img, audioNum, favorId, albumClass);
                                    onPostAlbumDataFinished(profile);
                                }
                            }
                        }
                        /*
                         * 解析上一首id和下一首id*/
                        JsonObject audioItemJsonObject=DefaultGsonUtil.getAsJsonObject(jsonObject, "pre_audio_info",new JsonObject());
                        // Missing neighbour objects default to an empty JsonObject, so preId and
                        // nextId become "" rather than null.
                        String preId=DefaultGsonUtil.getAsString(audioItemJsonObject, "id", "");
                        audioItemJsonObject=DefaultGsonUtil.getAsJsonObject(jsonObject, "next_audio_info",new JsonObject());
                        String nextId=DefaultGsonUtil.getAsString(audioItemJsonObject, "id", "");
                        
                        //AudioItem解析：
                        audioItemJsonObject=DefaultGsonUtil.getAsJsonObject(jsonObject, "audio_info",null);
                        if(audioItemJsonObject!=null){
                            String id=DefaultGsonUtil.getAsString(audioItemJsonObject, "id", null);
                            String title=DefaultGsonUtil.getAsString(audioItemJsonObject, "title", "");
                            String imgUrl=DefaultGsonUtil.getAsString(audioItemJsonObject, "img", "");
                            String className=DefaultGsonUtil.getAsString(audioItemJsonObject, "class_name", null);
                            int albumPos=DefaultGsonUtil.getAsInt(audioItemJsonObject, "album_pos", 0);
                            String url_val=DefaultGsonUtil.getAsString(audioItemJsonObject, "url", null);
                            int duration=DefaultGsonUtil.getAsInt(audioItemJsonObject, "duration", 0);
                            int playNum=DefaultGsonUtil.getAsInt(audioItemJsonObject, "playnum", 0);
                            String albumId=DefaultGsonUtil.getAsString(audioItemJsonObject, "album_id", null);
                            // The item is accepted only with id, class name, stream URL, album id
                            // and a positive duration; for example, a reply with duration 0 is
                            // dropped silently and playback never starts from it.
                            if(id!=null&&className!=null&&url_val!=null&&duration>0&&albumId!=null){
                                AudioEntryItem item=new AudioEntryItem(id,title,imgUrl,playNum,duration,"",className,albumId,url_val,albumPos, preId, nextId);
                                onPostAudioDataFinished(item);
                            }
                        }
                        
                    }
                }
            }else if (requestCode == FAV_QUERY_REQUEST) {//查询音频是否收藏
                JsonObject jsonObject=(JsonObject) data;
                String code=DefaultGsonUtil.getAsString(jsonObject, "code", null);
                if("ok".equals(code)){
                    jsonObject=DefaultGsonUtil.getAsJsonObject(jsonObject, "content", null);
                    if(jsonObject!=null){
                        String favId=DefaultGsonUtil.getAsString(jsonObject, "favou_id", null);
                        // A favourite id of "0" means the audio is not a favourite; any other
                        // non-empty value is kept as the id a later delete request sends.
                        if(!TextUtils.isEmpty(favId)&&collectItem!=null){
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
            }else if (requestCode == FAV_ADD_REQUEST) {//收藏成功
                JsonObject jsonObject=(JsonObject) data;
                String code=DefaultGsonUtil.getAsString(jsonObject, "code", null);
                if("ok".equals(code)){
                    jsonObject=DefaultGsonUtil.getAsJsonObject(jsonObject, "content", null);
                    if(jsonObject!=null){
                        // The new favourite id is stored so that a tap right after adding can
                        // delete it without a new query.
                        String id=DefaultGsonUtil.getAsString(jsonObject, "id", null);
                        if(!TextUtils.isEmpty(id)&&collectItem!=null){
                            collectItem.setFavId(id);
                            mFav.setSelected(true);
                            Toast.makeText(this.getApplicationContext(), this.getResources().getString(R.string.fav_tips),Toast.LENGTH_SHORT).show();
                            // The FavEvent lets other screens subscribed on EventBus update their
                            // favourite lists.
                            EventBus.getDefault().post(new FavEvent(true, collectItem));
                            AppUtil.favRecord();//收藏的统计
                        }
                    }
                }
            } else if (requestCode == FAV_DELETE_REQUEST) {
                JsonObject jsonObject=(JsonObject) data;
                String code=DefaultGsonUtil.getAsString(jsonObject, "code", null);
                // Delete succeeds on code "ok" alone; the stored favourite id is kept, and the
                // button's selected state now decides that the next tap adds again.
                if("ok".equals(code)&&collectItem!=null){
                    mFav.setSelected(false);
                    Toast.makeText(this.getApplicationContext(), this.getResources().getString(R.string.unfav_tips),Toast.LENGTH_SHORT).show();
                    EventBus.getDefault().post(new FavEvent(false, collectItem));
                }
            }
        }
    }
    
    

    @Override
    public void onFailure(Throwable t, String strMsg, int requestCode) {
        // The error toast appears only after both lookups have finished with no audio loaded,
        // whichever of them finishes second.
        if (requestCode == 0) {
            remoteQueryFinished=true;
            if(localQueryFinished&&!audioLoaded){
                AppUtil.ShowToast(getApplicationContext(), this.getResources().getString(R.string.playerror2));
            }
        } else if (requestCode == FAV_ADD_REQUEST || requestCode == FAV_DELETE_REQUEST) {
            Toast.makeText(this.getApplicationContext(), this.getResources().getString(R.string.operation_fail2),Toast.LENGTH_SHORT).show();
        }
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // 停止请求任务
        if (task != null) {
            task.setStopped(true);
        }
        // Stopping the tasks keeps their replies from reaching views of a destroyed activity.
        if(favTask!=null){
            favTask.setStopped(true);
        }
        EventBus.getDefault().unregister(this);// 注销
        endAnimation();
        // conn is null when init returned early because no id was passed, and in that case nothing
        // was bound.
        if (conn != null) {
            unbindService(conn);
        }
        if (mAudioSeekBar != null) {
            mAudioSeekBar.setProgress(0);
        }
        System.gc();
    }
    
    @SuppressLint("NewApi")
    private void startAnimation() {
        // Checking isRunning keeps repeated play and buffering events from restarting the rotation
        // each time.
        if (playAnimator != null && !playAnimator.isRunning()) {
            playAnimator.start();
        }
    }

    @SuppressLint("NewApi")
    private void stopAnimation() {
        if (playAnimator != null && playAnimator.isRunning()) {
            playAnimator.cancel();
        }
    }
    
    /**
     * Stops the rotation when the activity is destroyed so the infinite animator does not keep
     * running.
     */
    private void endAnimation(){
        if (playAnimator != null && playAnimator.isRunning()) {
            playAnimator.cancel();
        }
    }
    
    /**
     * Closes the share dialog only after a successful share; on failure it stays open for another
     * try.
     */
    public void shareCallback(boolean isSuccess) {
        if (isSuccess) {
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
        }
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
    
    /**
     * 暂停音频
     */
    private void pausePlay() {
        // Each playback helper checks for a connected service and only prints failures, so UI
        // handlers can call them before the service is bound.
        try {
            if (mediaPlayService != null) {
                mediaPlayService.pause();// 暂停
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }
    
    private void startPlay(){
        try {
            if (mediaPlayService != null) {
                mediaPlayService.start();// 开始
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }
    
    /**
     * The position comes from the seek bar, whose max the play events set to the item's duration.
     */
    private void seekTo(int progress){
        try {
            if (mediaPlayService != null) {
                mediaPlayService.seekTo(progress);// 跳跃
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }
    
    @Override
    public void finish() {
        super.finish();
    }
    
    /**
     * 播放当前AudioItem
     * 
     */
    private void playAudioItem() {
        if (mediaPlayService != null&&entryItem!=null) {
            try {
                if(entryItem.getStatus()==AudioEntryItem.FINISHED&&FileUtil.isExists(entryItem.getFileName())){
                    PlayAudioItem playAudioItem = new PlayAudioItem(entryItem.getId(), "file://"+entryItem.getFileName(), 0, entryItem.getDuration(), 0);
                    playAudioItem.setImgUrl(entryItem.getImgUrl());
                    mediaPlayService.play(playAudioItem);
                }else if(!TextUtils.isEmpty(entryItem.getDataUrl())){
                    Log.d("FileUri", entryItem.getDataUrl());
                    PlayAudioItem playAudioItem = new PlayAudioItem(entryItem.getId(), entryItem.getDataUrl(), 0, entryItem.getDuration(), 0);
                    playAudioItem.setImgUrl(entryItem.getImgUrl());
                    mediaPlayService.play(playAudioItem);// 播放音频
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }
    
    /**
     * Mirrors playback state reported by the service: the bar range becomes the item's duration,
     * while the time label, play button selection and cover rotation follow the event type.
     */
    public void onEventMainThread(MediaPlayEvent event){
        if(event!=null&&event.getAudioItem()!=null&&mAudioSeekBar!=null){
            PlayAudioItem playAudioItem = event.getAudioItem();
            // Only events for items of type 0 that carry an audio id are handled here.
            if (playAudioItem.getAudioId() != null && playAudioItem.getItemType()==0) {
                int type = event.getType();
                // On completion the position returns to zero and the button shows the paused
                // state, while the rotation is left as it is.
                if(type == 3){//完成
                    mAudioSeekBar.setMax(playAudioItem.getDuration());
                    mAudioSeekBar.setProgress(0);
                    mCurrentTimeText.setText(AppUtil.getDurationShow(0));
                    mControl.setSelected(false);
                }else if(type == 0){//播放
                    mAudioSeekBar.setMax(playAudioItem.getDuration());
                    mAudioSeekBar.setProgress(playAudioItem.getCurrentProgress());
                    mCurrentTimeText.setText(AppUtil.getDurationShow(playAudioItem.getCurrentProgress()));
                    mControl.setSelected(true);
                    startAnimation();
                }else if(type == 1){ //开始缓冲
                    mAudioSeekBar.setMax(playAudioItem.getDuration());
                    mAudioSeekBar.setProgress(playAudioItem.getCurrentProgress());
                    mCurrentTimeText.setText(AppUtil.getDurationShow(playAudioItem.getCurrentProgress()));
                    mControl.setSelected(true);
                    startAnimation();
                }else if(type == 2){ //暂停
                    mAudioSeekBar.setMax(playAudioItem.getDuration());
                    mAudioSeekBar.setProgress(playAudioItem.getCurrentProgress());
                    mCurrentTimeText.setText(AppUtil.getDurationShow(playAudioItem.getCurrentProgress()));
                    mControl.setSelected(false);
                    stopAnimation();
                }
            }
        }
    }
    
    
    /**
     * Result of the local lookup started in loadData; type 0 carries an item, and any other type
     * means the item is not stored locally.
     */
    public void onEventMainThread(LocalAudioItemQueryEvent event){
        localQueryFinished=true;
        if(event!=null){
            if(event.getType()==0){
                AudioEntryItem item=event.getEntryItem();
                onPostAudioDataFinished(item);
            }else{
                // Shows the error only when the remote lookup has already finished without loading
                // audio; otherwise onFailure shows it later if that request fails.
                if(remoteQueryFinished&&!audioLoaded){
                    AppUtil.ShowToast(getApplicationContext(), this.getResources().getString(R.string.playerror2));
                }
            }
        }
    }
    
    /**
     * The profile may be null, in which case albumLoaded stays false and the remote album_info can
     * still fill the panel.
     */
    public void onEventMainThread(LocalAlbumQueryEvent event){
        if(event!=null){
            AudioAlbumProfile profile=event.getProfile();//如果为null的话，仍然取请求的！
            onPostAlbumDataFinished(profile);
        }
    }

    /**
     * The order matters: initFav needs the collect item made just before it, and playAudioItem
     * needs entryItem set. The audioLoaded flag makes the first of the local and remote results
     * win.
     */
    public void onPostAudioDataFinished(AudioEntryItem item) {
        if(item!=null&&!audioLoaded){
            audioLoaded=true;
            entryItem=item;
            fillAudio();
            initCollectItem();//初始化收藏项
            initFav();//判断收藏
            updateShareDialog();
            playAudioItem();
            // Looks up the album locally only after the audio is known, because the album id comes
            // from the entry; the answer returns as a LocalAlbumQueryEvent.
            new AudioDownloadDao().asyncQueryAlbumById(item.getAlbumId(), AppConfig.UID);
        }
        
    }
    
    /**
     * Only the first non-null profile is shown, whether it comes from the local event or from the
     * detail reply.
     */
    public void onPostAlbumDataFinished(AudioAlbumProfile profile){
        if(profile!=null&&!albumLoaded){
            albumLoaded=true;
            fillAlbum(profile);
        }
    }
}
