/*
 * Browses the image URLs passed in the intent on a swipeable pager, with a "position/total" title.
 * It can delete or save the current image. Delete posts an ImageDeleteEvent carrying the URL and
 * the caller's request code, then removes the URL locally and finishes when none are left.
 * Download fetches the current image and writes a JPEG to the app directory inside a runnable
 * given to DataManager.execute, then posts an ImageSaveEvent. This activity receives that event on
 * the main thread and adds the file to the media store. ImageSyncEvents matching this record's id
 * and uid replace URLs in place. The activity registers with EventBus in onCreate and unregisters
 * in onDestroy.
 */
package com.evrovan.medicalrecord.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.evrovan.medicalrecord.R;
import com.evrovan.medicalrecord.adapter.ImagePagerAdapter;
import com.evrovan.medicalrecord.callback.DialogCallback;
import com.evrovan.medicalrecord.config.AppConfig;
import com.evrovan.medicalrecord.dialog.DeleteDialog;
import com.evrovan.medicalrecord.manager.DataManager;
import com.evrovan.medicalrecord.message.ImageDeleteEvent;
import com.evrovan.medicalrecord.message.ImageSaveEvent;
import com.evrovan.medicalrecord.message.ImageSyncEvent;
import com.evrovan.medicalrecord.util.MobClickAgentUtil;
import com.evrovan.medicalrecord.util.UigsUtil;
import com.evrovan.medicalrecord.widgets.GalleryViewPager;
import com.evrovan.medicalrecord.widgets.NetWorkImageView;
import com.evrovan.medicinelib.common.CommonActivity;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

public class ImageBrowserActivity extends CommonActivity {

    /**
     * Static, so the directory check and creation run once when the class loads, not once per
     * activity.
     */
    private static File mAppDir = new File(Environment.getExternalStorageDirectory(), "大象中医");
    static {
        if (!mAppDir.exists()) {
            mAppDir.mkdir();
        }
    }

    public static final String TAG = "ImageBrowserActivity";
    public static final String TAGNAME = "医案图片浏览";
    public static final String CURRENT_INDEX = "current_index";
    public static final String IMAGE_URLS = "image_urls";
    public static final String REQUEST_CODE = "request_code";
    public static final String ID = "id";
    public static final String UID = "uid";
    /**
     * Written by saveLocal inside the download runnable and read by saveAlbum when the
     * ImageSaveEvent arrives, so saveAlbum uses the most recently saved file.
     */
    private String mFileName;
    private File mFile;
    private DeleteDialog deleteDialog;
    /**
     * The current page, updated by the page listener and used by delete. downloadImage reads the
     * pager directly instead.
     */
    private int index;
    private ImagePagerAdapter imagePagerAdapter;
    private ArrayList<String> urls;
    /**
     * Echoed back in every ImageDeleteEvent, so the sender can tell which list the deletion
     * belongs to.
     */
    private int requestCode;
    private GalleryViewPager viewPager;
    private TextView title;
    private String id;
    private String uid;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_browser);
        Intent intent = getIntent();
        id = intent.getStringExtra(ID);
        uid = intent.getStringExtra(UID);
        // Without an explicit uid, AppConfig.UID is used when matching ImageSyncEvents.
        if (uid == null) {
            uid = AppConfig.UID;
        }
        urls = intent.getStringArrayListExtra(IMAGE_URLS);
        index = intent.getIntExtra(CURRENT_INDEX, 0);
        requestCode = intent.getIntExtra(REQUEST_CODE, 0);
        init();
        EventBus.getDefault().register(this);
        UigsUtil.pbUigsPvLog("mr", TAG, TAGNAME, "", null);
    }

    private void init() {
        // With no URL list, no listeners, dialog or pager are set up.
        if (urls != null) {
            title = (TextView) findViewById(R.id.title);
            // Concatenation runs left to right, so index + 1 is added as numbers first. Index 0 of
            // 3 URLs shows "1/3".
            title.setText(index + 1 + "/" + urls.size());
            findViewById(R.id.delete).setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    deleteDialog.show();
                    UigsUtil.pbUigsClickLog("mr", TAG, TAGNAME, "delete", "图片删除", "", "", null);
                }
            });
            findViewById(R.id.download).setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    downloadImage();
                    UigsUtil.pbUigsClickLog("mr", TAG, TAGNAME, "download", "本地保存", "", "", null);
                }
            });
            // The callback deletes whatever page is current when it fires, ignoring the request
            // code it receives.
            deleteDialog = new DeleteDialog(this, new DialogCallback() {

                @Override
                public void dialogCallback(int requestCode, Object tag) {
                    deleteImage();
                }
            }, 0, R.layout.image_delete_dialog);
            initViewPager();
        }
    }

    private void initViewPager() {
        imagePagerAdapter = new ImagePagerAdapter(this, urls);
        viewPager = (GalleryViewPager) findViewById(R.id.image_list);
        viewPager.setAdapter(imagePagerAdapter);
        // false jumps straight to the starting page without scroll animation.
        viewPager.setCurrentItem(index, false);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int newIndex) {
                index = newIndex;
                title.setText(index + 1 + "/" + urls.size());
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
    }

    private void deleteImage() {
        // Deletion needs a valid current index.
        if (index < urls.size()) {
            ImageDeleteEvent imageDeleteEvent = new ImageDeleteEvent(
                    urls.get(index), requestCode);
            // The event is built before removal, while urls.get(index) is still the deleted image.
            EventBus.getDefault().post(imageDeleteEvent);
            urls.remove(index);
            imagePagerAdapter.notifyDataSetChanged();
            // After removal the title is refreshed only while index still points into the shorter
            // list. Deleting index 1 of 3 shows "2/2".
            if (urls.size() == 0) {
                finish();
            } else if (index < urls.size()) {
                title.setText(index + 1 + "/" + urls.size());
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
        System.gc();
    }

    public void onEventMainThread(ImageSaveEvent imageSaveEvent) {
        saveAlbum();
    }

    public void onEventMainThread(ImageSyncEvent imageSyncEvent) {
        if (imageSyncEvent != null) {

            try {
                String id = imageSyncEvent.getId();
                String uid = imageSyncEvent.getUid();
                // Only events for this same record, with both id and uid matching, are applied.
                if (id != null && uid != null && id.equals(this.id) && uid.equals(this.uid)) {
                    HashMap<String, String> map = imageSyncEvent.getImages();
                    if (map != null && urls != null && urls.size() > 0) {
                        boolean drty = false;
                        int len = urls.size();
                        for (int i = 0; i < len; i++) {
                            String url = urls.get(i);
                            // Map keys are old URLs and values their replacements. For example, a
                            // map holding only urls[1] changes only that entry and keeps the list
                            // size.
                            if (map.containsKey(url)) {
                                urls.set(i, map.get(url));
                                drty = true;
                            }
                        }
                        // The adapter is refreshed only when at least one URL was replaced.
                        if (drty) {
                            imagePagerAdapter.notifyDataSetChanged();
                        }
                    }
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }

    private void downloadImage() {
        int index = viewPager.getCurrentItem();
        // Does nothing if the pager position is past the list or its URL is null.
        if (urls.size() > index && urls.get(index) != null) {
            NetWorkImageView.downloadImage(urls.get(index), new ImageLoadingListener() {

                @Override
                public void onLoadingStarted(String imageUri, View view) {

                }

                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {

                }

                @Override
                public void onLoadingComplete(String imageUri, View view, final Bitmap loadedImage) {
                    // The file is written inside the runnable given to DataManager.execute.
                    // ImageSaveEvent is posted only if saveLocal completes without an IOException.
                    DataManager.execute(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                saveLocal(loadedImage);
                                EventBus.getDefault().post(new ImageSaveEvent());
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    });
                }

                @Override
                public void onLoadingCancelled(String imageUri, View view) {

                }
            });
        }
    }

    /**
     * A null bitmap writes nothing and leaves mFile and mFileName unchanged.
     */
    private void saveLocal(Bitmap bitmap) throws IOException {
        if (bitmap != null) {
            // The name is the current time in milliseconds plus ".jpg", so each save creates a new
            // file rather than overwriting one.
            mFileName = System.currentTimeMillis() + IMG_SUFFIX;
            mFile = new File(mAppDir, mFileName);
            FileOutputStream fos = new FileOutputStream(mFile);
            // ok stays false if compress or flush throws, so the partial file is deleted after the
            // stream is closed. The exception still propagates.
            boolean ok = false;
            try {
                // JPEG at quality 100, the highest value compress accepts.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                fos.flush();
                ok = true;
            } finally {
                try {
                    fos.close();
                } finally {
                    if (!ok) {
                        mFile.delete();
                    }
                }
            }
        }
    }

    private void saveAlbum() {
        // Nothing happens until a save has set both fields.
        if (mFile != null && mFileName != null) {
            try {
                // The file is inserted into the MediaStore images table, and a scan broadcast is
                // sent for its path so it appears in the gallery.
                MediaStore.Images.Media.insertImage(getContentResolver(), mFile.getAbsolutePath(), mFileName, null);
                sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" + mFile.getAbsolutePath())));
                Toast.makeText(this, "图片保存成功", Toast.LENGTH_SHORT).show();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
        }
    }

    public static final String IMG_SUFFIX = ".jpg";

    protected void onResume() {
        super.onResume();
        MobClickAgentUtil.onResume(this);
    }

    protected void onPause() {
        super.onPause();
        MobClickAgentUtil.onPause(this);
    }

    @Override
    public void finish() {
        // Records a "back" analytics event with the page name on every finish, including when the
        // last image is deleted.
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("page", "ImageBrowserActivity");
        MobClickAgentUtil.onEvent(this, "back", map);
        super.finish();
    }
}
