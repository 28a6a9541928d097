/*
 * Checks that ImagePickerActivity, opened for the album with an upload URL and request code 7,
 * sends an image pick request and uploads the chosen picture. The resulting URL is expected to
 * arrive on the default EventBus as an ImageUploadEvent. The Uploads subscriber collects those
 * events and is unregistered after each test. A second test checks that refused storage
 * permissions close the screen.
 */
package com.evrovan.medicinelib.common;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;

import com.evrovan.medicalrecord.TestUtil;
import com.evrovan.medicalrecord.util.AppUtil;
import com.evrovan.medicinelib.async.AsyncNetWorkTask;
import com.evrovan.medicinelib.message.ImageUploadEvent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import de.greenrobot.event.EventBus;
import stubs.server.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ImagePickerActivityTest {

    /**
     * EventBus delivers an ImageUploadEvent to this public onEvent method once the instance is
     * registered; the events are kept for the assertions.
     */
    public static class Uploads {
        final List<ImageUploadEvent> events = new ArrayList<>();

        public void onEvent(ImageUploadEvent e) {
            events.add(e);
        }
    }

    private final Uploads uploads = new Uploads();

    @After
    public void tearDown() {
        EventBus.getDefault().unregister(uploads);
    }

    private ImagePickerActivity start() {
        // Upload URL, request code 7 and the album source are the three extras the test passes to
        // start the screen.
        Intent i = new Intent().putExtra(ImagePickerActivity.UPLOAD_URL,
                AppUtil.getTcmUrl("yun_file_upload", "&content_type=binary&binary_type=MsgPic&file_suffix=jpg"))
                .putExtra(ImagePickerActivity.REQUEST_CODE, 7).putExtra(ImagePickerActivity.TYPE_SRC, ImagePickerActivity.CODE_ALBUM);
        return Robolectric.buildActivity(ImagePickerActivity.class, i).setup().get();
    }

    @Test
    public void pickedImageIsUploadedAndItsUrlPosted() throws Exception {
        // Called for its effect of bringing the stub server up before the upload is sent.
        StubServer.get();
        EventBus.getDefault().register(uploads);
        Application app = RuntimeEnvironment.getApplication();
        // Both storage permissions are granted up front, so the screen can go straight to the
        // picker without being refused.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // A 1200 by 800 red JPEG in the cache directory serves as the picked photo.
        Bitmap photo = Bitmap.createBitmap(1200, 800, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.RED);
        File file = new File(app.getCacheDir(), "photo.jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            photo.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }

        final ImagePickerActivity a = start();
        // The screen must have asked for a pick with ACTION_PICK; the file URI is fed back as its
        // result.
        Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        TestUtil.waitFor(() -> !uploads.events.isEmpty());

        assertEquals(7, uploads.events.get(0).getRequestCode());
        String url = uploads.events.get(0).getUrls().get(0);
        assertTrue(url, url.startsWith("http://"));
        // The uploaded file is fetched back from the URL in the event to check what was actually
        // stored.
        byte[] served = AsyncNetWorkTask.request(url, AsyncNetWorkTask.GET, null);
        Bitmap back = BitmapFactory.decodeByteArray(served, 0, served.length);
        // 1200 pixels in came back as 500, so the picture is scaled down before the upload.
        assertEquals(500, back.getWidth());
        assertTrue(a.isFinishing());
    }

    @Test
    public void refusedPermissionClosesTheScreen() {
        ImagePickerActivity a = start();
        // Both permissions denied under the album code must finish the screen.
        a.onRequestPermissionsResult(ImagePickerActivity.CODE_ALBUM,
                new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        assertTrue(a.isFinishing());
    }
}
