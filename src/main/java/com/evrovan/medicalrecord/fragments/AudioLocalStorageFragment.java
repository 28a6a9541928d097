/*
 * Shows the user's downloaded audio items and downloaded albums on two swipeable pages, with two
 * tab views kept in step with the ViewPager through mCurrentTab. The layout is inflated on the
 * first onCreateView and reused afterwards unless the fragment was destroyed; init runs 200 ms
 * later through the Handler, wiring the tabs, the pager and both lists and starting asynchronous
 * DAO queries. Query results come back as EventBus events, which refill the backing lists in place
 * and notify the adapters. Long presses open a confirmation dialog whose callback asks
 * DownloadService to delete, and a DeleteLocalAudioEvent triggers fresh queries.
 */
package com.evrovan.medicalrecord.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.evrovan.medicalrecord.R;
import com.evrovan.medicalrecord.activity.ToolAudioDetailActivity;
import com.evrovan.medicalrecord.activity.ToolAudioEntryActivity;
import com.evrovan.medicalrecord.adapter.AudioEntryAdapter;
import com.evrovan.medicalrecord.adapter.AudioLocalStoragePagerAdapter;
import com.evrovan.medicalrecord.adapter.LocalAudioAdapter;
import com.evrovan.medicalrecord.application.MedicalRecordApplication;
import com.evrovan.medicalrecord.audiodownload.AudioDownloadCallback;
import com.evrovan.medicalrecord.audiodownload.AudioDownloadDao;
import com.evrovan.medicalrecord.audiodownload.AudioDownloadEvent;
import com.evrovan.medicalrecord.callback.DialogCallback;
import com.evrovan.medicalrecord.config.AppConfig;
import com.evrovan.medicalrecord.dialog.DefaultDialog;
import com.evrovan.medicalrecord.message.DeleteLocalAudioEvent;
import com.evrovan.medicalrecord.message.LocalAlbumsQueryEvent;
import com.evrovan.medicalrecord.message.LocalAudioQueryEvent;
import com.evrovan.medicalrecord.model.AudioAlbumProfile;
import com.evrovan.medicalrecord.model.AudioEntryItem;
import com.evrovan.medicalrecord.service.DownloadService;
import com.evrovan.medicalrecord.util.MobClickAgentUtil;
import com.evrovan.medicalrecord.util.UigsUtil;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;

public class AudioLocalStorageFragment extends Fragment implements View.OnClickListener, AudioDownloadCallback, DialogCallback {

    public static final String TAG = "AudioLocalStorageFragment";
    /**
     * Display label passed with every page-view and click log sent from this fragment.
     */
    public static final String TAGNAME = "本地收藏";
    private View mContainer;

    private View mBack;

    private View mAudioTab;
    private View mAlbumTab;

    /**
     * The tab view marked selected; each switch deselects it before replacing it, so only one tab
     * stays highlighted.
     */
    private View mCurrentTab;

    private ViewPager mViewPager;
    /**
     * Page indices must match the order of the views handed to the pager adapter in init.
     */
    private static final int AUDIO_TAB = 0;
    private static final int ALBUM_TAB = AUDIO_TAB + 1;

    private View mAudioContainer;
    private View mAlbumContainer;

    private ListView mLocalAudioList;
    private ListView mLocalAlbumList;

    private ArrayList<AudioEntryItem> audioEntryItems;
    private LocalAudioAdapter audioAdapter;

    private ArrayList<AudioAlbumProfile> albumEntryItems;
    private AudioEntryAdapter audioEntryAdapter;

    private ToolAudioEntryActivity parentActivity;

    private TextView mDownloadTips;
    private View mDownloadTipsContainer;

    /**
     * Set in onDestroy so that, if the same instance gets a new view, onCreateView inflates a
     * fresh layout and reruns init instead of returning the old container.
     */
    private boolean isDestroyed = false;

    /**
     * Request codes given to DefaultDialog and returned in dialogCallback; DELETEALBUM is also
     * compared with the type of a DeleteLocalAudioEvent.
     */
    private static final int DELETEAUDIO = 0;
    private static final int DELETEALBUM = 1;

    /**
     * Used both to delay init and to post the initial tab selection.
     */
    private Handler handler = new Handler();

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registration lasts from onCreate to onDestroy, so the event handlers below can run while
        // no view exists, including before the delayed init has created the lists.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
        isDestroyed = true;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // A view that outlived onDestroyView is returned as is, keeping its list contents and
        // listeners; only a first call or a call after onDestroy inflates again.
        if (mContainer == null || isDestroyed) {
            mContainer = inflater.inflate(R.layout.fragment_audio_local_storage, container, false);
            // Until this runs, every view field, list and adapter set up in init is still null.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    init();
                }
            },200);
        }


        UigsUtil.pbUigsPvLog("audio_tag", TAG, TAGNAME, "", null);

        isDestroyed = false;

        return mContainer;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Returns the pager to the audio page so a reused container comes back on page 0;
        // onPageSelected updates the tabs to match.
        if (mViewPager != null) {
            mViewPager.setCurrentItem(0);
        }
    }


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The cast ties this fragment to ToolAudioEntryActivity; attaching it to any other
        // activity throws ClassCastException.
        parentActivity = (ToolAudioEntryActivity) activity;
    }

    private void init() {
        mBack = mContainer.findViewById(R.id.back);
        mBack.setOnClickListener(this);

        mAudioTab = mContainer.findViewById(R.id.audio_tab);
        mAudioTab.setOnClickListener(this);

        mAlbumTab = mContainer.findViewById(R.id.album_tab);
        mAlbumTab.setOnClickListener(this);

        mCurrentTab = mAudioTab;
        
        mViewPager = (ViewPager) mContainer.findViewById(R.id.local_audios);

        // Page views are inflated against the pager for layout parameters but not attached; the
        // pager adapter places them.
        mAudioContainer = LayoutInflater.from(MedicalRecordApplication.getInstance()).inflate(R.layout.local_audio_container, mViewPager, false);
        mAlbumContainer = LayoutInflater.from(MedicalRecordApplication.getInstance()).inflate(R.layout.local_album_container, mViewPager, false);

        // Array order fixes the page indices: index 0 is the audio page and index 1 the album
        // page.
        mViewPager.setAdapter(new AudioLocalStoragePagerAdapter(new View[]{mAudioContainer, mAlbumContainer}));

        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            // Keeps the tabs in step when the user swipes rather than taps; a tap's setCurrentItem
            // also lands here and repeats the same selection.
            @Override
            public void onPageSelected(int position) {
                mCurrentTab.setSelected(false);

                if (position == AUDIO_TAB) {
                    mCurrentTab = mAudioTab;
                    mAudioTab.setSelected(true);

                } else if (position == ALBUM_TAB) {
                    mCurrentTab = mAlbumTab;
                    mAlbumTab.setSelected(true);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        // Posted so it runs after init returns and the pager is set up, forcing the audio tab and
        // page 0 as the starting state.
        handler.post(new Runnable() {
            @Override
            public void run() {
                mCurrentTab.setSelected(false);
                mCurrentTab = mAudioTab;
                mAudioTab.setSelected(true);

                mViewPager.setCurrentItem(AUDIO_TAB);
            }
        });

        // Each container init ends by starting a DAO query whose result arrives later as an event.
        initAudioContainer();
        initAlbumContainer();
    }

    /**
     * The audio list adapter is built with this fragment as its AudioDownloadCallback; a null item
     * is ignored.
     */
    @Override
    public void downloadAudioCallback(AudioEntryItem entryItem) {
        if (entryItem != null) {
            downloadAudio(entryItem);
        }
    }

    @Override
    public void downloadAlbumCallback() {

    }

    /**
     * Hands the whole item to DownloadService as the "data" extra, started from the application
     * context so it does not depend on this fragment's host.
     */
    private void downloadAudio(AudioEntryItem entryItem) {
        Intent intent = new Intent(MedicalRecordApplication.getInstance(), DownloadService.class);
        intent.putExtra("type", DownloadService.AUDIOTYPE);
        intent.putExtra("data", entryItem);
        MedicalRecordApplication.getInstance().startService(intent);
    }

    @Override
    public void onClick(View v) {
        if (v == mBack) {

            parentActivity.back();

        } else if (v == mAudioTab) {
            // Tapping the tab that is already selected does nothing.
            if (v != mCurrentTab) {
                mAudioTab.setSelected(true);
                mCurrentTab.setSelected(false);
                mCurrentTab = mAudioTab;
                mViewPager.setCurrentItem(AUDIO_TAB);
            }

        } else if (v == mAlbumTab) {
            if (v != mCurrentTab) {
                mAlbumTab.setSelected(true);
                mCurrentTab.setSelected(false);
                mCurrentTab = mAlbumTab;
                mViewPager.setCurrentItem(ALBUM_TAB);
            }
        }
    }

    private void initAudioContainer() {
        if (mAudioContainer != null) {
            mDownloadTips = (TextView) mAudioContainer.findViewById(R.id.downloadTips);
            mDownloadTipsContainer = mAudioContainer.findViewById(R.id.downloadTipsContainer);

            mLocalAudioList = (ListView) mAudioContainer.findViewById(R.id.local_audio_list);
            // The adapter keeps this same list object, so the event handlers must change it in
            // place with clear and addAll; assigning a new list would leave the adapter showing
            // stale rows.
            audioEntryItems = new ArrayList<>();
            audioAdapter = new LocalAudioAdapter(audioEntryItems, this);
            mLocalAudioList.setAdapter(audioAdapter);

            mLocalAudioList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Positions at or past the data size, such as extra rows the list may add, are
                    // ignored.
                    if (position < audioEntryItems.size()) {
                        MobClickAgentUtil.onEvent(parentActivity, "audio_local_goto_detail");

                        Intent intent = new Intent(parentActivity, ToolAudioDetailActivity.class);
                        intent.putExtra("detail_id", audioEntryItems.get(position).getId());
                        startActivity(intent);

                        UigsUtil.pbUigsClickLog("audio_tag", TAG, TAGNAME, "local_audio_list", "本地音频列表", audioEntryItems.get(position).getId(), position, "", "ToolAudioDetailActivity", null);
                    }
                }
            });

            mLocalAudioList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                @Override
                public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                    if (position < audioEntryItems.size()) {
                        MobClickAgentUtil.onEvent(parentActivity, "audio_local_delete");

                        AudioEntryItem entryItem = audioEntryItems.get(position);
                        // The dialog carries DELETEAUDIO and the item; on confirmation they come
                        // back through dialogCallback.
                        DefaultDialog dialog = new DefaultDialog(parentActivity, DELETEAUDIO, AudioLocalStorageFragment.this, entryItem, "是否删除下载音频");
                        dialog.show();

                        UigsUtil.pbUigsClickLog("audio_tag", TAG, TAGNAME, "delete_local_audio", "删除本地音频", entryItem.getId(), position, "", "", null);
                    }

                    // Returning true consumes the long press so it is not also handled as a click.
                    return true;
                }
            });

            // The result arrives as a LocalAudioQueryEvent.
            AudioDownloadDao dao = new AudioDownloadDao();
            dao.asyncQueryAll(AppConfig.UID);
        }
    }

    private void initAlbumContainer() {
        if (mAlbumContainer != null) {
            mLocalAlbumList = (ListView) mAlbumContainer.findViewById(R.id.local_album_list);
            albumEntryItems = new ArrayList<>();
            audioEntryAdapter = new AudioEntryAdapter(albumEntryItems);
            mLocalAlbumList.setAdapter(audioEntryAdapter);

            mLocalAlbumList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    if (position < albumEntryItems.size()) {
                        MobClickAgentUtil.onEvent(parentActivity, "album_local_goto_detail");
                        // Albums open inside the parent activity through fromStorageToAlbum
                        // instead of starting a new activity.
                        parentActivity.fromStorageToAlbum(albumEntryItems.get(position).getId(),
                                albumEntryItems.get(position).getName());

                        UigsUtil.pbUigsClickLog("audio_tag", TAG, TAGNAME, "local_album_list", "本地专辑列表", albumEntryItems.get(position).getId(), position, "", "AudioAlbumFragment", null);
                    }
                }
            });

            mLocalAlbumList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                @Override
                public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                    if (position < albumEntryItems.size()) {
                        MobClickAgentUtil.onEvent(parentActivity, "album_local_delete");

                        AudioAlbumProfile albumProfile = albumEntryItems.get(position);
                        DefaultDialog dialog = new DefaultDialog(parentActivity, DELETEALBUM, AudioLocalStorageFragment.this, albumProfile, "是否删除下载专辑");
                        dialog.show();

                        UigsUtil.pbUigsClickLog("audio_tag", TAG, TAGNAME, "delete_local_album", "删除本地专辑", albumProfile.getId(), position, "", "", null);
                    }

                    return true;
                }
            });

            AudioDownloadDao dao = new AudioDownloadDao();
            // The result arrives as a LocalAlbumsQueryEvent.
            dao.asyncQueryAllAlbums(AppConfig.UID);
        }
    }

    /**
     * An album deletion re-queries both lists; any other type re-queries only the audio list.
     */
    public void onEventMainThread(DeleteLocalAudioEvent event) {
        if (event != null) {
            if (event.getType() == DELETEALBUM) {
                AudioDownloadDao dao = new AudioDownloadDao();
                dao.asyncQueryAllAlbums(AppConfig.UID);
            }
            AudioDownloadDao dao = new AudioDownloadDao();
            dao.asyncQueryAll(AppConfig.UID);
        }
    }

    public void onEventMainThread(LocalAudioQueryEvent event) {
        if (event != null) {
            // Cleared first, so a null result leaves the list empty rather than keeping old rows.
            audioEntryItems.clear();
            if (event.getDownloadEntries() != null) {

                if (mDownloadTips != null && mDownloadTipsContainer != null) {
                    // The tip shows the count, for example 3 entries give a count of 3 with the
                    // tip container visible, while 0 entries hide the container.
                    mDownloadTips.setText("为您缓存了" + event.getDownloadEntries().size() + "首音频，可在无网络时收听");
                    if (event.getDownloadEntries().size() == 0) {
                        mDownloadTipsContainer.setVisibility(View.GONE);
                    } else {
                        mDownloadTipsContainer.setVisibility(View.VISIBLE);
                    }
                }
                audioEntryItems.addAll(event.getDownloadEntries());
            } else {

                // With no result the tip text is reset to a zero count and its container hidden.
                if (mDownloadTips != null) {
                    mDownloadTips.setText("为您缓存了0首音频，可在无网络时收听");
                    mDownloadTipsContainer.setVisibility(View.GONE);
                }

            }
            if (audioAdapter != null) {
                audioAdapter.notifyDataSetChanged();
            }
        }
    }

    public void onEventMainThread(LocalAlbumsQueryEvent event) {
        if (event != null) {
            albumEntryItems.clear();
            if (event.getProfiles() != null) {
                albumEntryItems.addAll(event.getProfiles());
            }

            if (audioEntryAdapter != null) {
                audioEntryAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * A local row matches only when both id and album id are equal; the first match takes the
     * event item's state through updateItem, and the adapter is refreshed whether or not a row
     * matched.
     */
    public void onEventMainThread(AudioDownloadEvent event) {
        AudioEntryItem entryItem = (AudioEntryItem) event.getEntry();
        if (audioEntryItems != null && audioAdapter != null) {
            for (AudioEntryItem item : audioEntryItems) {
                if (entryItem.getId().equals(item.getId()) && entryItem.getAlbumId().equals(item.getAlbumId())) {
                    item.updateItem(entryItem);
                    break;
                }
            }
            audioAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * The object is whatever was handed to DefaultDialog, so the cast follows requestCode; the
     * delete is done by DownloadService, and the lists refresh once a DeleteLocalAudioEvent
     * arrives.
     */
    @Override
    public void dialogCallback(int requestCode, Object object) {
        if (object != null) {
            if (requestCode == DELETEAUDIO) {
                Intent intent = new Intent(MedicalRecordApplication.getInstance().getApplicationContext(), DownloadService.class);
                intent.putExtra("type", DownloadService.AUDIOTYPE);
                intent.putExtra("op", DownloadService.OP_AUDIO_DELETE);
                intent.putExtra("audioId", ((AudioEntryItem) object).getId());
                MedicalRecordApplication.getInstance().getApplicationContext().startService(intent);

            } else if (requestCode == DELETEALBUM) {
                Intent intent = new Intent(MedicalRecordApplication.getInstance().getApplicationContext(), DownloadService.class);
                intent.putExtra("type", DownloadService.AUDIOTYPE);
                intent.putExtra("op", DownloadService.OP_ALBUM_DELETE);
                intent.putExtra("albumId", ((AudioAlbumProfile) object).getId());
                MedicalRecordApplication.getInstance().getApplicationContext().startService(intent);
            }
        }
    }
}
