/*
 * Shows a web page under a top toolbar and answers requests that the page's script sends through a
 * JSInvoker bridge. The base CommonWebViewActivity runs the setup steps (theme, content view,
 * WebView, URL load), and this class supplies each one, wiring the share button to a ShareDialog
 * and the favourite button to network tasks. Script calls arrive in JSCallback, keyed by a flag.
 * Each call opens another screen, fills share data, restyles the toolbar, sets the favourite state
 * or prepares an embedded video. Favourite add and delete replies come back through onSuccess and
 * onFailure, and the favourite button's tag holds the CollectItem that the page callback, the
 * click handler and the reply handler all share.
 */
package com.evrovan.medicalrecord.webview;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.webkit.ValueCallback;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.evrovan.medicalrecord.R;
import com.evrovan.medicalrecord.activity.ShiFangFormActivity;
import com.evrovan.medicalrecord.activity.ToolPatentPrescListActivity;
import com.evrovan.medicalrecord.activity.ToolPrescListActivity;
import com.evrovan.medicalrecord.activity.ToolVideoAlbumDetailActivity;
import com.evrovan.medicalrecord.application.MedicalRecordApplication;
import com.evrovan.medicalrecord.callback.JSCallback;
import com.evrovan.medicalrecord.callback.MedicalRecordResponseCallback;
import com.evrovan.medicalrecord.callback.ShareCallback;
import com.evrovan.medicalrecord.config.AppConfig;
import com.evrovan.medicalrecord.dao.VideoRecordDao;
import com.evrovan.medicalrecord.detect.Detect;
import com.evrovan.medicalrecord.detect.DetectTask;
import com.evrovan.medicalrecord.detect.Resource;
import com.evrovan.medicalrecord.detect.ResultData;
import com.evrovan.medicalrecord.dialog.ShareDialog;
import com.evrovan.medicalrecord.javascript.JSInvoker;
import com.evrovan.medicalrecord.login.LoginActivity;
import com.evrovan.medicalrecord.message.FavEvent;
import com.evrovan.medicalrecord.model.CollectItem;
import com.evrovan.medicalrecord.model.VideoEntryItem;
import com.evrovan.medicalrecord.service.MediaPlayService;
import com.evrovan.medicalrecord.util.MobClickAgentUtil;
import com.evrovan.medicalrecord.util.UigsUtil;
import com.evrovan.medicinelib.async.AsyncNetWorkTask;
import com.evrovan.medicinelib.callback.ResponseCallBack;
import com.evrovan.medicinelib.util.AppUtil;
import com.evrovan.medicinelib.util.DefaultGsonUtil;

import de.greenrobot.event.EventBus;

import java.lang.reflect.Field;
import java.net.URLEncoder;
import java.util.List;

public class ToolbarWebViewActivity extends com.evrovan.medicinelib.webview.CommonWebViewActivity implements JSCallback,ShareCallback,ResponseCallBack{

    public static final String TAG = "ToolbarWebViewActivity";
    public static final String TAGNAME = "工具webview";
    /**
     * Intent extra key read in initContentView into from; when the extra is absent, from becomes
     * FROM_NORMAL.
     */
    public static final String FROM = "from";
    public static final int FROM_NORMAL = 0;
    public static final int FROM_FAV = 2;
    /**
     * Receives the file-chooser callback that the base class passes in through setValueCallback.
     */
    protected ValueCallback<Uri> mUploadMessage;
    protected ShareDialog dialog;// 分享对话框
    private ImageButton mBack;
    protected ImageView mShare;
    protected ImageView mFav;
    private ImageButton mClose;
    private TextView mTitle;
    private View mTopBar;
    private LinearLayout mWebContainer;
    private View mDivider;
    /**
     * Set only once a playable address is known: an .m3u8 address used as given, or the first
     * address DetectTask resolves. CODE_VIDEO_PLAY does nothing while it is null, and
     * CODE_VIDEO_INFO clears it before anything else.
     */
    private String videoUrl;
    private RelativeLayout videoContainer;
    private View videoLoading;
    private VideoView videoView;
    /**
     * The latest favourite add or delete task; a new click or onDestroy marks it stopped.
     */
    private AsyncNetWorkTask favTask;
    private View mProgressBar;
    /**
     * Request ids handed to AsyncNetWorkTask and passed back to onSuccess and onFailure, so add
     * and delete replies can be told apart.
     */
    public static final int FAV_ADD_REQUEST = 2;
    public static final int FAV_DELETE_REQUEST = 3;
    /**
     * requestCode for the login screen started in login(); onActivityResult checks for it.
     */
    private static final int LOGIN = 0;
    private int from;

    @Override
    protected void initTheme() {
        this.setTheme(R.style.theme);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void setValueCallback(ValueCallback uploadMsg) {
        mUploadMessage = uploadMsg;
    }

    @SuppressLint("JavascriptInterface")
    @Override
    protected void initWebView() {
        // Gives the WebView this activity as its parent context.
        mWebView.setParentContext(this);
        // Keeps the default user agent and appends " zhongyiRose " plus the app version from
        // AppUtil.getVersion.
        String userAgent = mWebView.getSettings().getUserAgentString();
        mWebView.getSettings().setUserAgentString(userAgent + " zhongyiRose " + AppUtil.getVersion(getApplicationContext()));
        // Exposes the bridge to page script as JSInvoker; calls made through it reach this
        // activity's JSCallback.
        mWebView.addJavascriptInterface(new JSInvoker(this,mWebView),"JSInvoker");
    }

    @Override
    protected void initContentView() {
        // The theme is applied before setContentView so the layout inflates with it.
        initTheme();
        setContentView(R.layout.activity_toolbar_web_view);
        from = getIntent().getIntExtra(FROM,FROM_NORMAL);
        mTopBar = findViewById(R.id.top);
        mBack = (ImageButton)findViewById(R.id.back);
        mClose = (ImageButton)findViewById(R.id.close);
        mShare = (ImageView)findViewById(R.id.share);
        mFav = (ImageView)findViewById(R.id.fav);
        mTitle = (TextView)findViewById(R.id.title);
        mWebContainer = (LinearLayout)findViewById(R.id.webview_container);
        mDivider = findViewById(R.id.divider);
        mProgressBar = findViewById(R.id.progress_r1);
        init();
        // The dialog gets this activity as its ShareCallback, so share results arrive in
        // shareCallback.
        dialog = new ShareDialog(this, this);
        mShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // Records a "show_share" event before the dialog opens.
                MobClickAgentUtil.onEvent(ToolbarWebViewActivity.this, "show_share");

                dialog.show();
            }

        });
        mFav.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A null tag means the page has not yet sent valid favourite data through
                // CODE_FAV, so the click is ignored.
                if(mFav.getTag()!=null){
                    // Any earlier task is marked stopped before a new one may replace it.
                    if(favTask != null){
                        favTask.setStopped(true);
                    }
                    // When not logged in, a prompt is shown and the login screen opens; no request
                    // is sent.
                    if(!AppConfig.LOGIN){
                        Toast.makeText(getApplicationContext(),getResources().getString(R.string.logintips),Toast.LENGTH_SHORT).show();
                        startActivity(new Intent(ToolbarWebViewActivity.this, LoginActivity.class));
                    }else{
                        CollectItem p = (CollectItem)mFav.getTag();
                        if(p != null){
                            // Unselected means the item is not yet a favourite, so an add is
                            // POSTed with id and type in the URL. A selected button sends a delete
                            // by favId instead.
                            if(!mFav.isSelected()){
                                favTask = new AsyncNetWorkTask(new MedicalRecordResponseCallback(ToolbarWebViewActivity.this), com.evrovan.medicalrecord.util.AppUtil.getTcmUrl("zyb_add_favorite","&id="+p.getEnCodeId()+"&type="+p.getType()),false,AsyncNetWorkTask.POST, FAV_ADD_REQUEST);
                                String content = com.evrovan.medicalrecord.util.AppUtil.toJson(p);
                                try {
                                    // The item's JSON is URL-encoded into a form field and sent as
                                    // UTF-8 bytes, e.g. {"a":1} becomes content=%7B%22a%22%3A1%7D.
                                    favTask.setPostData(("content=" + URLEncoder.encode(content, "utf-8")).getBytes("utf-8"));
                                    favTask.execute();
                                } catch (Throwable e) {
                                    e.printStackTrace();
                                }
                            }else{
                                // A delete needs only the favId that CODE_FAV or a successful add
                                // stored on the tag, and is sent as a GET.
                                favTask = new AsyncNetWorkTask(new MedicalRecordResponseCallback(ToolbarWebViewActivity.this),com.evrovan.medicalrecord.util.AppUtil.getTcmUrl("zyb_del_favorite","&id="+p.getFavId()),false,AsyncNetWorkTask.GET, FAV_DELETE_REQUEST);
                                favTask.execute();
                            }
                        }
                    }
                }
            }
        });
    }

    @Override
    protected void loadUrl() {
        // Without a webview_open_url extra nothing is loaded. When webview_open_bytes is also
        // present, those bytes are POSTed as the request body; otherwise the URL is loaded with a
        // plain GET.
        Intent i = getIntent();
        String url = i.getStringExtra("webview_open_url");
        if(url != null) {
            byte[] bytes = i.getByteArrayExtra("webview_open_bytes");
            if (bytes == null) {
                mWebView.loadUrl(url);
            }else{
                mWebView.postUrl(url,bytes);
            }
        }
    }

    @Override
    public void JSCallback(int flag, Object... obj) {
        if(flag == JSInvoker.CODE_EDIT_PRESCRIPTION){//开药方
            Intent intent = new Intent(this,ShiFangFormActivity.class);
            // CLEAR_TOP brings an existing ShiFangFormActivity in the task to the front and closes
            // the screens above it.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // Passes from=1 together with the raw prescription string from the page.
            intent.putExtra("from", 1);
            intent.putExtra("prescriptionData",obj[0].toString());
            startActivity(intent);
        }else if(flag == JSInvoker.CODE_SHARE){//直接分享
            if(obj==null || obj.length==0){
                return;
            }
            // The argument must be a JSON object string with title, and optionally content and
            // imgUrl.
            String objString = (String)obj[0];
            JsonParser jsonParser = new JsonParser();
            JsonElement jsonEle = jsonParser.parse(objString);
            JsonObject jsonRoot = null;
            if(jsonEle!=null){
                jsonRoot = jsonEle.getAsJsonObject();
                String title = DefaultGsonUtil.getAsString(jsonRoot,"title",null);
                String content = DefaultGsonUtil.getAsString(jsonRoot,"content","");
                String iconUrl = DefaultGsonUtil.getAsString(jsonRoot,"imgUrl",null);
                // Share data is filled only when a title exists. A missing or empty imgUrl falls
                // back to a fixed default icon, and content falls back to "". The dialog is not
                // opened here; the share button is only made visible so the user can tap it.
                if(title != null){
                    if(iconUrl == null || "".equals(iconUrl)){
                        iconUrl = "http://img.cdn.example/share_icon.jpg";
                    }
                    dialog.setTitle(title);
                    dialog.setContent(content);
                    // The shared link is the current page URL after truncateUrlByUid.
                    dialog.setUrl(com.evrovan.medicalrecord.util.AppUtil.truncateUrlByUid(mWebView.getUrl()));
                    dialog.setImg(iconUrl);
                    mShare.setVisibility(View.VISIBLE);
                }
            }
        }else if(flag == JSInvoker.CODE_SHARE_VIEW){//弹出分享
            // Records the same "show_share" event as a button tap.
            MobClickAgentUtil.onEvent(this, "show_share");

            if(obj.length == 0){
                return;
            }
            String objString = (String)obj[0];
            JsonParser jsonParser = new JsonParser();
            JsonElement jsonEle = jsonParser.parse(objString);
            JsonObject jsonRoot = null;
            if(jsonEle!=null){
                jsonRoot = jsonEle.getAsJsonObject();
                String title = DefaultGsonUtil.getAsString(jsonRoot,"title",null);
                String content = DefaultGsonUtil.getAsString(jsonRoot,"summary",null);
                // Unlike CODE_SHARE, both title and summary are required. The icon is always the
                // fixed default, and the dialog opens at once.
                if(title != null && content != null){
                    dialog.setTitle(title);
                    dialog.setContent(content);
                    dialog.setUrl(com.evrovan.medicalrecord.util.AppUtil.truncateUrlByUid(mWebView.getUrl()));
                    dialog.setImg("http://img.cdn.example/share_icon.jpg");
                    dialog.show();
                }
            }
        }else if(flag == JSInvoker.CODE_SHOWPATENT_BY_HERB){//专利方列表
            if(obj==null || obj.length==0){
                return;
            }
            Intent intent = new Intent(this,ToolPatentPrescListActivity.class);
            // The list screen gets FROMWEB as its source and the page's raw string as data.
            intent.putExtra("from",ToolPatentPrescListActivity.FROMWEB);
            intent.putExtra("data",(String)obj[0]);
            startActivity(intent);
        }else if(flag == JSInvoker.CODE_SHOWPRESC_BY_HERB){//经方列表
            if(obj==null || obj.length==0){
                return;
            }
            Intent intent = new Intent(this,ToolPrescListActivity.class);
            intent.putExtra("from",ToolPrescListActivity.FROMWEB);
            intent.putExtra("data",(String)obj[0]);
            startActivity(intent);
        }else if(flag == JSInvoker.CODE_SHIFANG){//处方详情跳转
            if(obj==null || obj.length==0){
                return;
            }
            // Unlike CODE_EDIT_PRESCRIPTION, this opens the form without CLEAR_TOP or a from
            // extra.
            Intent intent = new Intent(this,ShiFangFormActivity.class);
            Bundle bundle = new Bundle();
            bundle.putString("prescriptionData", (String)obj[0]);
            intent.putExtras(bundle);
            startActivity(intent);
        }else if(flag == JSInvoker.CODE_VIDEO_INFO){//视频初始化
            // Cleared before the argument check, so a later play request cannot reuse an earlier
            // video when the new info is missing.
            videoUrl = null;
            if(obj==null || obj.length==0){
                return;
            }
            String data = (String)obj[0];
            initVideo(data);
        }else if(flag == JSInvoker.CODE_VIDEO_PLAY){//视频播放
            // Play does nothing until initVideo has set videoUrl; for addresses that go through
            // detection, this happens only after DetectTask succeeds.
            if(videoUrl != null){
                // Starts MediaPlayService with type=1 before the video overlay is shown and
                // playback begins.
                Intent intent = new Intent(MedicalRecordApplication.getInstance(), MediaPlayService.class);
                intent.putExtra("type",1);
                MedicalRecordApplication.getInstance().startService(intent);
                videoContainer.setVisibility(View.VISIBLE);
                videoView.start();
                UigsUtil.pbUigsClickLog("video_tag", TAG, TAGNAME, "videoPlay", "音频播放", "", videoUrl, null);
                // An optional JSON argument describes the video. When it has a video_id, a
                // VideoEntryItem is saved as a recent video for AppConfig.UID. Missing fields
                // default to "" for title and "0" for play count, image and duration. Parse errors
                // are printed and do not stop playback, which has already started.
                if(obj!=null && obj.length>0){
                    try{
                        String objstr = (String)obj[0];
                        JsonParser jsonParser = new JsonParser();
                        JsonElement jsonEle = jsonParser.parse(objstr);
                        JsonObject jsonRoot = null;
                        if(jsonEle!=null){
                            jsonRoot = jsonEle.getAsJsonObject();
                            String videoTitle = DefaultGsonUtil.getAsString(jsonRoot,"title","");
                            String playNum = DefaultGsonUtil.getAsString(jsonRoot,"playnum","0");
                            String videoImg = DefaultGsonUtil.getAsString(jsonRoot, "img", "0");
                            String videoId = DefaultGsonUtil.getAsString(jsonRoot, "video_id", null);
                            String duration = DefaultGsonUtil.getAsString(jsonRoot,"duration","0");
                            if(videoId != null){
                                VideoEntryItem videoItem = new VideoEntryItem(videoId,videoImg,videoTitle,duration,playNum);
                                new VideoRecordDao().asyncUpdateRencentVideos(AppConfig.UID,videoItem);
                            }
                        }
                    }catch (Throwable e){
                        e.printStackTrace();
                    }
                }
            }
        }else if(flag == JSInvoker.CODE_VIDEO_ALBUM){//专辑详情
            if(obj==null || obj.length==0){
                return;
            }
            // The album tag string is passed through unchanged under albumTag.
            String tag = (String)obj[0];
            Intent intent = new Intent(this,ToolVideoAlbumDetailActivity.class);
            intent.putExtra("albumTag",tag);
            // CLEAR_TOP reuses an album screen already in the task instead of stacking a new one.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }else if(flag == JSInvoker.CODE_BACK){
            back();
        }else if(flag == JSInvoker.CODE_LOGIN){
            login();
        }else if(flag == JSInvoker.CODE_SHOW_BAR){
            // Both toolbar branches apply their changes 100 ms later through a Handler, not at
            // once.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Solid style: white bar, dark icons, dark title text, visible divider and
                    // progress view.
                    if(mTopBar != null){
                        mTopBar.setBackgroundColor(Color.WHITE);
                        mBack.setImageResource(R.drawable.back);
                        mClose.setImageResource(R.drawable.close_web);
                        mShare.setImageResource(R.drawable.selected_share);
                        if(mFav != null){
                            mFav.setImageResource(R.drawable.fav);
                        }
                        mTitle.setTextColor(0xff333333);
                        // Adding BELOW places the web container under the toolbar, so the page no
                        // longer sits behind it.
                        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)mWebContainer.getLayoutParams();
                        lp.addRule(RelativeLayout.BELOW, R.id.top);
                        mWebContainer.setLayoutParams(lp);
                        mDivider.setVisibility(View.VISIBLE);
                        if(mProgressBar != null){
                            mProgressBar.setVisibility(View.VISIBLE);
                        }
                    }
                }
            },100);
        }else if(flag == JSInvoker.CODE_HIDE_BAR){
            // Overlay style: transparent bar, white icons, an invisible title, and no divider or
            // progress view.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if(mTopBar != null){
                        mTopBar.setBackgroundColor(Color.TRANSPARENT);
                        mBack.setImageResource(R.drawable.white_back);
                        mClose.setImageResource(R.drawable.white_close);
                        mShare.setImageResource(R.drawable.white_share);
                        if(mFav != null){
                            mFav.setImageResource(R.drawable.white_fav);
                        }
                        mTitle.setTextColor(Color.TRANSPARENT);
                        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)mWebContainer.getLayoutParams();
                        // Removing BELOW lets the web container extend up behind the now
                        // transparent toolbar.
                        lp.removeRule(RelativeLayout.BELOW);
                        mWebContainer.setLayoutParams(lp);
                        mDivider.setVisibility(View.GONE);
                        if(mProgressBar != null){
                            mProgressBar.setVisibility(View.GONE);
                        }
                    }
                }
            },100);
        }else if(flag == JSInvoker.CODE_FAV){//收藏信息
            if(obj==null || obj.length==0){
                return;
            }
            try{
                String objstr = (String)obj[0];
                JsonParser jsonParser = new JsonParser();
                // The argument must be a JSON object string; anything else throws into the catch
                // below and is only printed.
                JsonObject jsonObj = jsonParser.parse(objstr).getAsJsonObject();
                String favId = DefaultGsonUtil.getAsString(jsonObj,"favou_id",null);
                String id = DefaultGsonUtil.getAsString(jsonObj,"id",null);
                String type = DefaultGsonUtil.getAsString(jsonObj,"type",null);
                String shareUrl = DefaultGsonUtil.getAsString(jsonObj,"url","");
                String shareTitle = DefaultGsonUtil.getAsString(jsonObj,"title","");
                // id, type and favou_id must all be non-empty before the button appears. A
                // favou_id of "0" means not a favourite, and any other value marks the button
                // selected. The selection is applied only when logged in; otherwise it stays as
                // onPageStarted left it, unselected.
                if(!TextUtils.isEmpty(id) && !TextUtils.isEmpty(type) && !TextUtils.isEmpty(favId)){
                    mFav.setVisibility(View.VISIBLE);
                    // This CollectItem is what the click handler sends and what onSuccess updates
                    // with a new favourite id.
                    mFav.setTag(new CollectItem(type, id, shareUrl, shareTitle, "", favId));
                    if(AppConfig.LOGIN){
                        if("0".equals(favId)){
                            mFav.setSelected(false);
                        }else{
                            mFav.setSelected(true);
                        }
                    }
                }
            }catch (Throwable e){
                e.printStackTrace();
            }

            }else if(flag == JSInvoker.CODE_QA_FINISH){//问答完成
            // Stores qa_done=true in the preferences file named by AppConfig.MID.
            SharedPreferences sp = MedicalRecordApplication.getInstance().getSharedPreferences(AppConfig.MID,Context.MODE_PRIVATE);
            if(sp != null){
                sp.edit().putBoolean("qa_done", true).apply();
            }
        }

    }

    /**
     * Asks LoginActivity for a result (forResult=true), so onActivityResult can pass the new uid
     * to the page.
     */
    private void login(){
        Intent intent = new Intent(this, LoginActivity.class);
        intent.putExtra("forResult",true);
        this.startActivityForResult(intent, LOGIN);
    }

    /**
     * Looks up the video views on every call and sets a media controller. The loading indicator
     * hides once the player is prepared, and the close button hides the overlay and pauses.
     * Addresses containing ".m3u8" are handed to the player directly; any other address goes to
     * DetectTask, which resolves the real address off the main thread and sets videoUrl only if it
     * succeeds.
     */
    private void initVideo(String url){
        if(url != null){
            videoContainer = (RelativeLayout)findViewById(R.id.video_container);
            videoView = (VideoView)(videoContainer.findViewById(R.id.video_view));
            videoLoading = videoContainer.findViewById(R.id.video_loading);
            final MediaController controller = new MediaController(this);
            videoView.setMediaController(controller);
            videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    videoLoading.setVisibility(View.GONE);
                }
            });
            (findViewById(R.id.close_video)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    videoContainer.setVisibility(View.GONE);
                    videoView.pause();
                }
            });
            if(!TextUtils.isEmpty(url) && url.indexOf(".m3u8") != -1){
                videoUrl = url;
                videoView.setVideoPath(videoUrl);
            }else{
                Resource resource = new Resource(url, "");
                DetectTask detectTask = new DetectTask(this, resource, new Detect.Listeners(){
                    @Override
                    public void onSuccess(List<ResultData> resultData) {
                        // 获取到真实播放地址后交给播放器
                        try{
                            // Takes the first video of the first result; empty lists throw into
                            // the catch, which shows a failure toast.
                            videoUrl = resultData.get(0).getVideos().get(0);
                            videoView.setVideoPath(videoUrl);
                        }catch (Exception e){
                            e.printStackTrace();
                            Toast.makeText(ToolbarWebViewActivity.this,"视频加载失败",Toast.LENGTH_SHORT).show();
                        }
                    }
                    @Override
                    public void onError(String message, Throwable e) {
                        // 提取失败
                        e.printStackTrace();
                        Toast.makeText(ToolbarWebViewActivity.this,"视频加载失败",Toast.LENGTH_SHORT).show();
                    }
                });
                // From API 11 on, executeOnExecutor with THREAD_POOL_EXECUTOR runs detection in
                // parallel instead of queueing it behind other AsyncTasks on the default serial
                // executor.
                if(Build.VERSION.SDK_INT >= 11){
                    detectTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }else{
                    detectTask.execute();
                }
            }
        }
    }

    @Override
    public void shareCallback(boolean shareSuccess) {
        if(shareSuccess && dialog!=null && dialog.isShowing()){
            dialog.dismiss();
        }
    }
    
    @Override
    protected void onResume(){
        super.onResume();
        MobClickAgentUtil.onResume(this);
    }

    @Override
    protected void onPause(){
        super.onPause();
        // Playback pauses whenever the activity leaves the foreground.
        if(videoView != null && videoView.isPlaying()){
            videoView.pause();
        }
        MobClickAgentUtil.onPause(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            // After a successful login, the page's setUid function is called if it exists, e.g. a
            // UID of abc gives javascript:if(window.setUid){window.setUid("abc");}.
            if(requestCode == LOGIN){
                mWebView.loadUrl("javascript:if(window.setUid){window.setUid(\"" + AppConfig.UID + "\");}");
            }
        }
    }

    @Override
    public void onPageStarted() {
        super.onPageStarted();
        if(mFav != null){
            mFav.setVisibility(View.GONE);
            mFav.setSelected(false);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Marks any running favourite task stopped when the activity is destroyed.
        if(favTask != null){
            favTask.setStopped(true);
        }
    }

    @Override
    public void onSuccess(Object normalData, String path, int requestId) {
        if(normalData!=null){
            if(requestId == FAV_ADD_REQUEST){
                JsonObject    obj = (JsonObject)normalData;
                String statu = DefaultGsonUtil.getAsString(obj,"code",null);
                if("ok".equals(statu)){
                    JsonObject con = DefaultGsonUtil.getAsJsonObject(obj,"content",null);
                    if(con != null){
                        String id = DefaultGsonUtil.getAsString(con,"id",null);
                        if(!TextUtils.isEmpty(id)){
                            if(mFav.getTag() != null){
                                ((CollectItem)mFav.getTag()).setFavId(id);
                            }
                            mFav.setSelected(true);
                            mWebView.loadUrl("javascript:if(window.refreshItems){window.refreshItems();}");
                            Toast.makeText(getApplicationContext(),getResources().getString(R.string.fav_tips),Toast.LENGTH_SHORT).show();
                            EventBus.getDefault().post(new FavEvent(true,(CollectItem)mFav.getTag()));
                            // AppUtil.favRecord runs only after a successful add, not after a
                            // delete.
                            com.evrovan.medicalrecord.util.AppUtil.favRecord();
                        }
                    }
                }
            }else if(requestId == FAV_DELETE_REQUEST){
                JsonObject obj = (JsonObject)normalData;
                String statu = DefaultGsonUtil.getAsString(obj,"code",null);
                if("ok".equals(statu)){
                    mFav.setSelected(false);
                    mWebView.loadUrl("javascript:if(window.refreshItems){window.refreshItems();}");
                    Toast.makeText(getApplicationContext(),getResources().getString(R.string.unfav_tips),Toast.LENGTH_SHORT).show();
                    // The FavEvent carries false and the same tagged item.
                    EventBus.getDefault().post(new FavEvent(false, (CollectItem) mFav.getTag()));
                }
            }

        }
    }

    @Override
    public void onFailure(Throwable error, String path, int requestId) {
        // Only the two favourite requests show a failure toast; other request ids are ignored.
        if(requestId == FAV_ADD_REQUEST || requestId == FAV_DELETE_REQUEST)
            Toast.makeText(getApplicationContext(),getResources().getString(R.string.operation_fail2),Toast.LENGTH_SHORT).show();
    }

    /**
     * VideoView offers no getter for its controller, so it is read from the private
     * mMediaController field by reflection. Any failure, such as a missing field, is printed and
     * ignored.
     */
    private void hideMediaController(){
        if(videoView != null){
            try{
                Field field = VideoView.class.getDeclaredField("mMediaController");
                field.setAccessible(true);
                MediaController controller = (MediaController)(field.get(videoView));
                if(controller != null){
                    controller.hide();
                }
            }catch (Throwable t){
                t.printStackTrace();
            }
        }
    }

    @Override
    protected void back(){
        // While the video overlay is showing, back closes it, hiding the controller and pausing if
        // playing, instead of leaving the page; otherwise the base back handling runs.
        if(videoContainer != null && videoContainer.isShown()){
            videoContainer.setVisibility(View.GONE);
            if(videoView != null && videoView.isPlaying()){
                hideMediaController();
                videoView.pause();
            }
        }else{
            super.back();
        }
    }
}
