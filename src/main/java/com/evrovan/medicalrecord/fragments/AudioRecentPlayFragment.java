/*
 * Lists the current user's recently played audio items, reloaded from AudioRecentPlayDao each time
 * the fragment resumes. The query answers asynchronously with an AudioRecentEvent whose items
 * replace the list contents, while AudioDownloadEvents update matching rows in place. Tapping a
 * row opens the detail activity, and download requests from the list adapter are forwarded to
 * DownloadService.
 */
package com.evrovan.medicalrecord.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.evrovan.medicalrecord.R;
import com.evrovan.medicalrecord.activity.ToolAudioDetailActivity;
import com.evrovan.medicalrecord.activity.ToolAudioEntryActivity;
import com.evrovan.medicalrecord.adapter.LocalAudioAdapter;
import com.evrovan.medicalrecord.application.MedicalRecordApplication;
import com.evrovan.medicalrecord.audiodownload.AudioDownloadCallback;
import com.evrovan.medicalrecord.audiodownload.AudioDownloadEvent;
import com.evrovan.medicalrecord.audiodownload.AudioRecentPlayDao;
import com.evrovan.medicalrecord.config.AppConfig;
import com.evrovan.medicalrecord.message.AudioRecentEvent;
import com.evrovan.medicalrecord.model.AudioEntryItem;
import com.evrovan.medicalrecord.service.DownloadService;
import com.evrovan.medicalrecord.util.MobClickAgentUtil;
import com.evrovan.medicalrecord.util.UigsUtil;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;

public class AudioRecentPlayFragment extends Fragment implements View.OnClickListener, AudioDownloadCallback {

    public static final String TAG = "AudioRecentPlayFragment";
    public static final String TAGNAME = "最近播放";

    private View mContainer;

    private View mBack;

    private ListView mLocalAudioList;

    private ArrayList<AudioEntryItem> audioEntryItems;
    private LocalAudioAdapter audioAdapter;

    private ToolAudioEntryActivity parentActivity;

    @Override
    public void onAttach(Activity activity) {
        // The cast ties this fragment to ToolAudioEntryActivity and fails with ClassCastException
        // for any other host.
        parentActivity = (ToolAudioEntryActivity) activity;
        super.onAttach(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Registered from onCreate to onDestroy, so events can arrive between onDestroyView and
        // the next onCreateView.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        EventBus.getDefault().unregister(this);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated fresh on every call, and init builds a new empty list and adapter, so rows
        // appear again only after the next query result.
        mContainer = inflater.inflate(R.layout.fragment_audio_recent_play, container, false);

        init(mContainer);

        UigsUtil.pbUigsPvLog("audio_tag", TAG, TAGNAME, "", null);

        return mContainer;
    }

    private void init(View mContainer) {
        mBack = mContainer.findViewById(R.id.back);
        mBack.setOnClickListener(this);

        mLocalAudioList = (ListView) mContainer.findViewById(R.id.local_audio_list);
        // Shared with the adapter; the event handlers refill it in place so the adapter sees the
        // change.
        audioEntryItems = new ArrayList<>();
        audioAdapter = new LocalAudioAdapter(audioEntryItems, this);
        mLocalAudioList.setAdapter(audioAdapter);

        mLocalAudioList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Positions at or past the data size are ignored.
                if (position <audioEntryItems.size()) {
                    MobClickAgentUtil.onEvent(parentActivity, "audio_recent_goto_detail");
                    Intent intent = new Intent(parentActivity, ToolAudioDetailActivity.class);
                    intent.putExtra("detail_id", audioEntryItems.get(position).getId());
                    startActivity(intent);

                    UigsUtil.pbUigsClickLog("audio_tag", TAG, TAGNAME, "recent", "最近播放列表", audioEntryItems.get(position).getId(), position, "", "ToolAudioDetailActivity", null);
                }
            }
        });
    }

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
     * Sends the item to DownloadService as the "data" extra, started from the application context.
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
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Querying here, not in onCreateView, reloads the list each time the user returns from
        // another screen.
        AudioRecentPlayDao dao = new AudioRecentPlayDao();
        dao.asyncQueryAll(AppConfig.UID);
    }

    /**
     * A row matches only on equal id and album id; the first match is updated, and the adapter
     * refreshes even when nothing matched.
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

    /**
     * A null item list keeps the previous rows and only triggers a redraw.
     */
    public void onEventMainThread(AudioRecentEvent event) {
        if (event != null) {
            if (event.getAudioEntryItems() != null) {
                audioEntryItems.clear();
                audioEntryItems.addAll(event.getAudioEntryItems());
            }

            audioAdapter.notifyDataSetChanged();
        }
    }
}
