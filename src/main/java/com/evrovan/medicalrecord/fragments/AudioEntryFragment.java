/*
 * Builds an audio section's entry screen. It fetches a list of category names and turns each into
 * a fixed-width tab in a horizontal strip, with a matching page in a ViewPager, and keeps the
 * selected tab and the current page in step. Back, search, storage and recent clicks go to the
 * hosting ToolAudioEntryActivity and are logged. EventBus events update two count labels and open
 * albums. The category request starts when the view is first built, and tabs appear only when the
 * response code is "ok" and the list is non-empty.
 */
package com.evrovan.medicalrecord.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.evrovan.medicalrecord.R;
import com.evrovan.medicalrecord.activity.ToolAudioEntryActivity;
import com.evrovan.medicalrecord.adapter.AudioPagerAdapter;
import com.evrovan.medicalrecord.application.MedicalRecordApplication;
import com.evrovan.medicalrecord.audiodownload.AudioDownloadDao;
import com.evrovan.medicalrecord.audiodownload.AudioRecentPlayDao;
import com.evrovan.medicalrecord.callback.MedicalRecordResponseCallback;
import com.evrovan.medicalrecord.config.AppConfig;
import com.evrovan.medicalrecord.message.AudioEntryDownloadNumEvent;
import com.evrovan.medicalrecord.message.AudioEntryRecentNumEvent;
import com.evrovan.medicalrecord.message.AudioEvent;
import com.evrovan.medicalrecord.model.AudioAlbumProfile;
import com.evrovan.medicalrecord.module.AudioPageModule;
import com.evrovan.medicalrecord.util.AppUtil;
import com.evrovan.medicalrecord.util.MobClickAgentUtil;
import com.evrovan.medicalrecord.util.UigsUtil;
import com.evrovan.medicinelib.async.AsyncNetWorkTask;
import com.evrovan.medicinelib.callback.ResponseCallBack;
import com.evrovan.medicinelib.util.DefaultGsonUtil;
import com.evrovan.medicinelib.util.DeviceUtil;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;

public class AudioEntryFragment extends Fragment implements View.OnClickListener, ResponseCallBack {
	
	public static final String TAG = "AudioEntryFragment";
	private static final String ALL = "全部";
	/**
	 * Request codes passed to AsyncNetWorkTask and matched again in onSuccess to tell responses
	 * apart.
	 */
	private static final int TAGNAMEREQUEST = 0;
	private static final int DATAREQUEST = 1;
	private static final int MINIMUMNUM = 5;
	public static final String TAGNAME = "音频首页";
	
	/**
	 * Set in onAttach by a cast, so hosting this fragment in any other activity throws
	 * ClassCastException there.
	 */
	private ToolAudioEntryActivity parentActivity;
	
	/**
	 * mCurrent is the selected tab view; onClick ignores clicks on it, and onPageSelected replaces
	 * it.
	 */
	private View mContainer, mBack, mSearch, mStorage, mRecent, mCurrent;
	private TextView mStorageText, mRecentText;
	private LinearLayout mTagContainer;
	private HorizontalScrollView mTagContainerScroll;
	private ViewPager mAudioPage;
	/**
	 * One fifth of the screen width, so five tabs fill the strip; a 1080-pixel screen gives
	 * 216-pixel tabs.
	 */
	private float width;
    private AudioPagerAdapter adapter;
    private AsyncNetWorkTask tagsTask;
    
    /**
     * One module per tab, at the same index as the tab's position. Index 0 is the ALL tab with an
     * empty key.
     */
    private ArrayList<AudioPageModule> audioPageModules;
	
	@Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered here and unregistered in onDestroy, so events can arrive before onCreateView
        // has built any labels.
        EventBus.getDefault().register(this);
    }
    
	@Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated view is cached, so init and the category request run once per fragment
        // instance, and the tabs survive view recreation.
        if (mContainer == null) {
			mContainer = inflater.inflate(R.layout.fragment_audio_entry, container, false);
	        init(mContainer);
        }
        return mContainer;
    }
    
    @Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		parentActivity = (ToolAudioEntryActivity)activity;
	}
    
    @Override
	public void onDestroy() {
		super.onDestroy();
		EventBus.getDefault().unregister(this);
		// Both the category task and every page's task are told to stop when the fragment goes
		// away.
		if (tagsTask != null){
			tagsTask.setStopped(true);
		}
		if (audioPageModules != null){
			for (AudioPageModule audioPage : audioPageModules){
				audioPage.stopTask();
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Both counts are queried on every resume, so the summary labels refresh after returning
		// from other screens.
		AudioDownloadDao audioDownloadDao = new AudioDownloadDao();
		audioDownloadDao.asyncQueryTotalNum(AppConfig.UID);
		AudioRecentPlayDao audioRecentPlayDao = new AudioRecentPlayDao();
		audioRecentPlayDao.asyncQueryTotalNum(AppConfig.UID);
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

    private void init(View mContainer){
		// The width is computed before any tab is built, because initTagItem reads it.
		width = DeviceUtil.ScreenWidthInPixels / 5;

		// The response comes back through onSuccess with requestCode TAGNAMEREQUEST. That is the
		// only path that creates tabs and pages.
		tagsTask = new AsyncNetWorkTask(new MedicalRecordResponseCallback(this), 
				AppUtil.getTcmUrl("zyb_audio_cate", ""), false, AsyncNetWorkTask.GET, TAGNAMEREQUEST);
		tagsTask.execute();
		
		mTagContainerScroll = (HorizontalScrollView)mContainer.findViewById(R.id.tags_container_scroll);
		mTagContainer = (LinearLayout)mContainer.findViewById(R.id.tags_container);
		
		mAudioPage = (ViewPager)mContainer.findViewById(R.id.audio_pager);
		audioPageModules = new ArrayList<>();
		// The adapter holds this same list, so the modules initTag appends show up once it calls
		// notifyDataSetChanged.
		adapter = new AudioPagerAdapter(audioPageModules);
		mAudioPage.setAdapter(adapter);
		mAudioPage.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			
			@Override
			public void onPageSelected(int position) {
				if (mCurrent != null){
					mCurrent.setSelected(false);
				}
				
				// Guards against a page index that has no tab view.
				if (position < mTagContainer.getChildCount()){
					mCurrent = mTagContainer.getChildAt(position);
					mCurrent.setSelected(true);
					
					// keep the selected tag about two slots from the left edge
					if (mTagContainerScroll != null){
						// With 216-pixel tabs, position 4 scrolls to 864 - 432 = 432. Positions 0
						// and 1 give zero or negative values, which the scroll view clamps to 0.
						mTagContainerScroll.smoothScrollTo((int) (width * position - width * 2), 0);
					}
				}
			}
			
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {				
			}
			
			@Override
			public void onPageScrollStateChanged(int state) {
				
			}
		});
		
		mBack = mContainer.findViewById(R.id.back);
		mBack.setOnClickListener(this);
		
		mSearch = mContainer.findViewById(R.id.search);
		mSearch.setOnClickListener(this);
		
		mStorage = mContainer.findViewById(R.id.storage);
		mStorage.setOnClickListener(this);
		
		mRecent = mContainer.findViewById(R.id.recent);
		mRecent.setOnClickListener(this);
		
		mStorageText = (TextView)mContainer.findViewById(R.id.storage_summary);
		mRecentText = (TextView)mContainer.findViewById(R.id.recent_summary);
	}
	
    /**
     * Adds the ALL tab at position 0, then one tab per category in response order. Each tab's
     * position equals the index of its page.
     */
    private void initTag(ArrayList<String> tagsRsp){
    	int position = 0;
    	
    	mCurrent = initTagItem(width, "", ALL, position);
    	mCurrent.setSelected(true);
    	mTagContainer.addView(mCurrent);
		// Inflated against the pager for layout params but not attached; the adapter places it.
		audioPageModules.add(new AudioPageModule("", LayoutInflater.from(parentActivity.getApplicationContext()).inflate(R.layout.audio_entry_page, mAudioPage, false)));
		position++;
    	
		for (String item : tagsRsp){
			mTagContainer.addView(initTagItem(width, item, item, position));
			audioPageModules.add(new AudioPageModule(item, LayoutInflater.from(parentActivity.getApplicationContext()).inflate(R.layout.audio_entry_page, mAudioPage, false)));	
			
			position++;
		}
		
		adapter.notifyDataSetChanged();
    }
    
    /**
     * The tag pair carries the category key for logging and the position used to switch pages.
     */
    private View initTagItem(float width, String jsonKey, String name, int position){
    	RelativeLayout mTagItem = (RelativeLayout)LayoutInflater.from(MedicalRecordApplication.getInstance()).inflate(R.layout.video_entry_tag_item, mTagContainer, false);
    	ViewGroup.LayoutParams params = mTagItem.getLayoutParams();
    	// The params object is changed in place, and the width takes effect when the tab is added
    	// to the container.
    	params.width = (int) width;
    	
    	mTagItem.setTag(new Pair<String, Integer>(jsonKey, position));
    	
    	TextView mTitle = (TextView)mTagItem.findViewById(R.id.tag_title);
    	mTitle.setText(name);
    	
    	mTagItem.setOnClickListener(this);
    	return mTagItem;
    }
    
	@Override
	public void onClick(View v) {
		// Fixed buttons are checked first. Any other clicked view is treated as a tab, and a view
		// without a Pair tag is ignored.
		if (v == mBack){
			parentActivity.back();
			
			UigsUtil.pbUigsClickLog(
					"audio_tag",
					TAG,
					TAGNAME, 
					"back", 
					"返回", 
					"", 
					"", 
					null);
			
		}else if (v == mSearch){
			MobClickAgentUtil.onEvent(parentActivity, "audio_entry_search");
			
			parentActivity.gotoSugg();
			
			UigsUtil.pbUigsClickLog(
					"audio_tag",
					TAG,
					TAGNAME, 
					"search", 
					"搜索", 
					"", 
					"SuggSearchActivity",
					null);
		}else if (v == mStorage){
			MobClickAgentUtil.onEvent(parentActivity, "audio_entry_goto_storage");
    		
			parentActivity.fromEntryToStorage();
    		
    		UigsUtil.pbUigsClickLog(
					"audio_tag",
					TAG,
					TAGNAME, 
					"storage", 
					"收藏", 
					"", 
					"AudioLocalStorageFragment",
					null);
		}else if (v == mRecent){
    		MobClickAgentUtil.onEvent(parentActivity, "audio_entry_goto_recent");
    		
    		parentActivity.fromEntryToRecent();
    		
    		UigsUtil.pbUigsClickLog(
					"audio_tag",
					TAG,
					TAGNAME, 
					"recent", 
					"最近", 
					"", 
					"AudioRecentPlayFragment",
					null);
		}else if (v != mCurrent){
			@SuppressWarnings("unchecked")
			Pair<String, Integer> pair = (Pair<String, Integer>)v.getTag();
			if (pair != null){
				// Changing the page fires onPageSelected, which moves the highlight and scrolls
				// the strip. The click handler itself updates neither.
				mAudioPage.setCurrentItem(pair.second);
				
				UigsUtil.pbUigsClickLog(
						"audio_tag",
						TAG,
						TAGNAME, 
						"audioTag", 
						"专辑类别", 
						pair.first, 
						"", 
						null);
			}
		}
	}

	@Override
	public void onSuccess(final Object obj, String url, int requestCode) {
		// The response must be a JsonObject with code "ok" and a "content" array of strings.
		// Anything else leaves the screen without tabs.
		if (obj != null){
			JsonObject responseObj = (JsonObject)obj;
			
			if(requestCode == TAGNAMEREQUEST){
				String stringCode = DefaultGsonUtil.getAsString(responseObj, 
							"code", 
							null);
				if ("ok".equals(stringCode)){
					JsonArray contents = DefaultGsonUtil.getAsJsonArray(responseObj, 
								"content",
								null);
					if (contents != null){
						ArrayList<String> tagsRsp = new ArrayList<String>();
						for (JsonElement content : contents) {
							tagsRsp.add(content.getAsString());
						}
						
						if (tagsRsp.size() > 0)
							initTag(tagsRsp);
					}
				}
			}
		}
	}

	/**
	 * A failed category request is ignored, so the pager stays empty.
	 */
	@Override
	public void onFailure(Throwable e, String url, int requestCode) {
		
	}
	
   /**
    * The null check covers events that arrive before onCreateView has found the label. The text is
    * the count followed by a fixed suffix.
    */
   public void onEventMainThread(AudioEntryDownloadNumEvent event){
    	if (event != null){
    		int num = event.getNum();
    		if (mStorageText != null)
    			mStorageText.setText(num + "个音频");
    	}
    }
   
   public void onEventMainThread(AudioEntryRecentNumEvent event){
	   if (event != null){
		   int num = event.getNum();
		   if (mRecentText != null)
			   mRecentText.setText(num + "个音频");
	   }
   }
   
   /**
    * Opens the album by its id and name through the activity. The position is used only in the
    * click log.
    */
   public void onEventMainThread(AudioEvent event){
	   if (event != null){
		   AudioAlbumProfile unit = event.getAudioAlbumProfile();
		   int position = event.getPosition();
		   
		   parentActivity.fromEntryToAlbum(unit.getId(), unit.getName());
		   UigsUtil.pbUigsClickLog(
	    			"audio_tag",
	    			TAG,
	    			TAGNAME, 
	    			"album_list",
	    			"专辑列表",
	    			unit.getId(),
	    			position,
	    			"",
	    			"AudioAlbumFragment",
	    			null);
	   }
   }
}
