/*
 * Audio section home that swaps four fragments inside one container and shows a playback bar over
 * them. init picks the first fragment from the launch extras. The fromEntryTo and fromStorageTo
 * methods replace it with back-stack entries, which back() unwinds before finishing. Album
 * navigation stores the album id, the name and whether it came from local storage, and the getters
 * expose these. Play-state events from EventBus fill the bar, set the control's selected state,
 * drive the round progress bar and spin the cover image.
 */
package com.evrovan.medicalrecord.activity;

import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;

import com.evrovan.medicalrecord.R;
import com.evrovan.medicalrecord.callback.NetWorkImgCroppedCallbackImpl;
import com.evrovan.medicalrecord.fragments.AudioAlbumFragment;
import com.evrovan.medicalrecord.fragments.AudioEntryFragment;
import com.evrovan.medicalrecord.fragments.AudioLocalStorageFragment;
import com.evrovan.medicalrecord.fragments.AudioRecentPlayFragment;
import com.evrovan.medicalrecord.message.MediaPlayEvent;
import com.evrovan.medicalrecord.model.PlayAudioItem;
import com.evrovan.medicalrecord.util.AppUtil;
import com.evrovan.medicalrecord.util.UigsUtil;
import com.evrovan.medicalrecord.widgets.NetWorkImageView;
import com.evrovan.medicinelib.common.CommonActivity;
import com.evrovan.medicinelib.widgets.RoundProgressBar;

import de.greenrobot.event.EventBus;

public class ToolAudioEntryActivity extends CommonActivity implements View.OnClickListener {

	public static final String TAG = "ToolAudioEntryActivity";
	public static final String TAGNAME = "音频首页";
	
	public static final String FROM = "from";
	public static final String ALBUMID = "albumId";
	private static final String MAINTYPE = "有声讲堂";
	
	// 方便跳转
	public static final int FROM_NORMAL = 0;
	/**
	 * from holds one of these three values; FROM_FAV is passed on to the detail screen when the
	 * bar is tapped.
	 */
	public static final int FROM_SUGG = 1;
	public final static int FROM_FAV = 2;
	private int from = FROM_NORMAL;
	private String albumId;
	private String albumName;
	/**
	 * True only after fromStorageToAlbum; fromEntryToAlbum and init clear it.
	 */
	private boolean fromLocal;
	
	private FragmentManager fm;
	private AudioEntryFragment mEntryFragment;
	private AudioLocalStorageFragment mStorageFragment;
	private AudioAlbumFragment mAlbumFragment;
	private AudioRecentPlayFragment mRecentPlayFragment;
	
	// 播放条
	private View mAudioContainer;
	private View mControl;
	private NetWorkImageView mAudioImg;
	private RoundProgressBar progressBar;
	/**
	 * Audio id shown in the bar. It stays null until the first accepted play event, and onClick
	 * does nothing while it is null.
	 */
	private String playId;
	private ObjectAnimator playAnimator;
	
	/**
	 * Prefix passed with each item's image URL to the AppUtil helper to build the address of the
	 * cover shown in the bar.
	 */
	private static final String SOGOU_CLOUD_PREFIX = "http://img03.sogoucdn.com/v2/thumb/resize/zi/on/w/100/h/100/t/2/crop/xy/center/w/100/h/100?appid=APP_ID_PLACEHOLDER&url=";
	
    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_tool_audio_entry2);
		init();
		// Registering after init means the bar views and animator are already looked up when
		// events start arriving; onDestroy unregisters.
		EventBus.getDefault().register(this);
		UigsUtil.pbUigsPvLog("audio_tag", TAG, TAGNAME, "", null);
	}
	
	private void init() {
		// 初始化fragment
		fromLocal = false;
		if(getIntent() == null)
			return;
		// getIntExtra returns the default when the extra was put as a String, so a string "1"
		// under the same key is checked separately and treated as FROM_SUGG.
		from = getIntent().getIntExtra(FROM, FROM_NORMAL);
		albumId = getIntent().getStringExtra(ALBUMID);
		if(from == FROM_NORMAL) {
			String tmp = getIntent().getStringExtra(FROM);
			if("1".equals(tmp))
				from = FROM_SUGG;
		}
		fm = getSupportFragmentManager();
		// All four fragments are created once here, so later navigation reuses the same instances.
		mEntryFragment = new AudioEntryFragment();
		mStorageFragment = new AudioLocalStorageFragment();
		mAlbumFragment = new AudioAlbumFragment();
		mRecentPlayFragment = new AudioRecentPlayFragment();
		mAudioContainer = findViewById(R.id.audio_play);
		mControl = findViewById(R.id.audio_control);
		mAudioImg = (NetWorkImageView) findViewById(R.id.audio_img);
		mAudioImg.setCallback(NetWorkImgCroppedCallbackImpl.getInstance());
		// The first fragment is added without a back stack entry, so back() finishes the activity
		// when only it is showing. Any other from value adds no fragment.
		// A recreated activity gets its fragments back from the fragment manager.
		if(fm.findFragmentById(R.id.fragment_container) != null) {
		} else if(from == FROM_NORMAL) {
			FragmentTransaction transaction = fm.beginTransaction();
			transaction.add(R.id.fragment_container, mEntryFragment);
			transaction.commit();
		} else if(from == FROM_SUGG || from == FROM_FAV) {
			FragmentTransaction transaction = fm.beginTransaction();
			transaction.add(R.id.fragment_container, mAlbumFragment);
			transaction.commit();
		}
		mControl.setOnClickListener(this);
		
		// Spins the cover a full turn, from 0 to 360 degrees, every 30000 ms (30 s), repeating
		// until cancelled.
		playAnimator = ObjectAnimator.ofFloat(mAudioImg, "rotation", new float[] {0f, 360f});
		playAnimator.setRepeatCount(ObjectAnimator.INFINITE);
		playAnimator.setDuration(30000);
		progressBar = (RoundProgressBar) findViewById(R.id.roundProgressBar);
	}
    
    /**
     * Opens the suggestion search with 有声讲堂 as both main type and type, an empty query and
     * SECTION_TYPE results. SuggSearchActivity therefore chooses ya_audio_combine unless
     * SECTION_TYPE equals LIST_TYPE.
     */
    public void gotoSugg() {
    	Intent intent = new Intent(this, SuggSearchActivity.class);
		intent.putExtra(SuggSearchActivity.RES_TYPE, ToolSearchWithSuggActivity.SECTION_TYPE);
		intent.putExtra(SuggSearchActivity.MAINTYPE, MAINTYPE);
		intent.putExtra(SuggSearchActivity.TYPE, MAINTYPE);
		intent.putExtra(SuggSearchActivity.SUGG_QUERY, "");
		intent.putExtra(SuggSearchActivity.SUGG_TAG, "audio_tag");
		startActivity(intent);
    }
    
    /**
     * Undoes the most recent fragment replacement if one is on the back stack; otherwise closes
     * the activity.
     */
    public void back() {
    	if(fm.getBackStackEntryCount() > 0)
    		fm.popBackStack();
    	else
    		finish();
    }
    
    /**
     * The four animations are enter, exit, pop enter and pop exit, so going back plays the reverse
     * slide. Adding to the back stack lets back() return to the previous fragment.
     */
    public void fromEntryToAlbum(String albumId, String name) {
    	fromLocal = false;
    	this.albumId = albumId;
    	this.albumName = name;
    	FragmentTransaction transaction = fm.beginTransaction();
    	transaction.setCustomAnimations(R.anim.right_in, R.anim.left_out, R.anim.left_in, R.anim.right_out);
    	transaction.replace(R.id.fragment_container, mAlbumFragment);
    	transaction.addToBackStack(null);
    	transaction.commit();
    }
    
    /**
     * Same transition as fromEntryToAlbum, but marks the album as coming from local storage.
     */
    public void fromStorageToAlbum(String albumId, String name) {
    	fromLocal = true;
    	this.albumId = albumId;
    	this.albumName = name;
    	FragmentTransaction transaction = fm.beginTransaction();
    	transaction.setCustomAnimations(R.anim.right_in, R.anim.left_out, R.anim.left_in, R.anim.right_out);
    	transaction.replace(R.id.fragment_container, mAlbumFragment);
    	transaction.addToBackStack(null);
    	transaction.commit();
    }
    
    public void fromEntryToStorage() {
    	FragmentTransaction transaction = fm.beginTransaction();
    	transaction.setCustomAnimations(R.anim.right_in, R.anim.left_out, R.anim.left_in, R.anim.right_out);
    	transaction.replace(R.id.fragment_container, mStorageFragment);
    	transaction.addToBackStack(null);
    	transaction.commit();
    }
    
    public void fromEntryToRecent() {
    	FragmentTransaction transaction = fm.beginTransaction();
    	transaction.setCustomAnimations(R.anim.right_in, R.anim.left_out, R.anim.left_in, R.anim.right_out);
    	transaction.replace(R.id.fragment_container, mRecentPlayFragment);
    	transaction.addToBackStack(null);
    	transaction.commit();
    }
    
    /**
     * Returns an empty string instead of null when no album has been chosen.
     */
    public String getAlbumId() {
    	return (albumId == null ? "" : albumId);
    }
    
    public String getAlbumName() {
    	return (albumName == null ? "" : albumName);
    }
    
    public void setAlbumName(String name) {
    	albumName = name;
    }
    
    public boolean isFromLocal() {
    	return fromLocal;
    }
    
	@Override
	public void onClick(View v) {
		// Taps on the control are ignored until a play event has set playId.
		if(v == mControl && playId != null) {
			Intent intent = new Intent(this, ToolAudioDetailActivity.class);
			intent.putExtra("detail_id", playId);
			if(from == FROM_FAV)
				intent.putExtra(FROM, FROM_FAV);
			startActivityWithAnim(intent, R.anim.bottom_in, 0);
		} 
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		EventBus.getDefault().unregister(this);
		// Cancels the endless rotation so it does not keep running after the activity is gone.
		stopAnimation();
	}
	
	/**
	 * Runs on the main thread because of the EventBus method name, so views are touched directly.
	 * Only items with a non-null audio id and item type 0 are handled; others are dropped before
	 * the bar is shown.
	 */
	public void onEventMainThread(MediaPlayEvent event) {
		if(event == null || event.getAudioItem() == null)
			return;
		PlayAudioItem playAudioItem = event.getAudioItem();
		if(playAudioItem.getAudioId() == null || playAudioItem.getItemType() != 0)
			return;
		int type = event.getType();
		if(!mAudioContainer.isShown())
			mAudioContainer.setVisibility(View.VISIBLE);
		// A new audio id reloads the cover and sets the progress bar to the item's duration and
		// current position; a repeated id skips this step.
		if(!playAudioItem.getAudioId().equals(playId)) {
			// 换一的item，重新加载
			playId = playAudioItem.getAudioId();
			if(mAudioImg != null)
				mAudioImg.setUrl(AppUtil.getSogouCloudImg(SOGOU_CLOUD_PREFIX, playAudioItem.getImgUrl()));
			if(progressBar != null) {
				progressBar.setMax(playAudioItem.getDuration());
				progressBar.setProgress(playAudioItem.getCurrentProgress());
			}
		}
		// Type 3 deselects the control and rewinds progress to 0. Types 0 and 1 select it and
		// start spinning, and type 2 deselects it and stops spinning. Any other type changes only
		// what the steps above did.
		if(type == 3) {
			if(mControl != null)
				mControl.setSelected(false);
			if(progressBar != null) {
				progressBar.setMax(playAudioItem.getDuration());
				progressBar.setProgress(0);
			}
		} else if(type == 0) {
			if(mControl != null)
				mControl.setSelected(true);
			if(progressBar != null) {
				progressBar.setMax(playAudioItem.getDuration());
				progressBar.setProgress(playAudioItem.getCurrentProgress());
			}
			startAnimation();
		} else if(type == 1) {
			if(mControl != null)
				mControl.setSelected(true);
			if(progressBar != null) {
				progressBar.setMax(playAudioItem.getDuration());
				progressBar.setProgress(playAudioItem.getCurrentProgress());
			}
			startAnimation();
		} else if(type == 2) {
			if(mControl != null)
				mControl.setSelected(false);
			if(progressBar != null) {
				progressBar.setMax(playAudioItem.getDuration());
				progressBar.setProgress(playAudioItem.getCurrentProgress());
			}
			stopAnimation();
		} 
	}
	
	@SuppressLint("NewApi")
	private void startAnimation() {
		// Skips start when the animator is already running, so repeated play events do not restart
		// the spin from 0 degrees.
		if(playAnimator != null && !playAnimator.isRunning()) {
			playAnimator.start();
		}
	}
	
	@SuppressLint("NewApi")
	private void stopAnimation() {
		// cancel leaves the image at its current angle, and the next start begins again from 0.
		if(playAnimator != null && playAnimator.isRunning()) {
			playAnimator.cancel();
		}
	}
	
	public int getFrom() {
		return from;
	}
}
