/*
 * Gets one picture from the gallery or the camera, shrinks it and uploads it, then reports the
 * outcome through EventBus and closes itself. onCreate reads the intent extras and opens the
 * chosen source, unless the activity is being recreated. onActivityResult turns the result into a
 * file path, and BitmapUtils loads it within MAX_IMAGE_WIDTH by MAX_IMAGE_HEIGHT. uploadImage then
 * sends it as the POST body of an AsyncNetWorkTask. The task calls onSuccess or onFailure, and
 * each of them finishes the activity. If a runtime permission is missing it is requested first,
 * and once it is granted the same open method runs again.
 */
package com.evrovan.medicinelib.common;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.widget.Toast;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.evrovan.medicinelib.R;
import com.evrovan.medicinelib.async.AsyncNetWorkTask;
import com.evrovan.medicinelib.config.AppConfig;
import com.evrovan.medicinelib.message.ImageUploadEvent;
import com.evrovan.medicinelib.util.AppUtil;
import com.evrovan.medicinelib.util.BitmapUtils;
import com.evrovan.medicinelib.util.DefaultGsonUtil;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.util.ArrayList;

/**
 * des:从相册获取图片逻辑，并上传图片
 */

public class ImagePickerActivity extends CommonActivity implements AsyncNetWorkTask.Callback {
    /**
     * Endpoint that receives the POSTed image bytes, taken from the UPLOAD_URL extra.
     */
    private String uploadUrl;
    /**
     * Caller-supplied code copied into every ImageUploadEvent so subscribers can match the event
     * to their request; the parameters named requestCode in the callbacks shadow this field.
     */
    private int requestCode;
    /**
     * Set to null at the start of each activity result and filled only when a path is found;
     * onFailure builds a file URI from it.
     */
    private String  picturePath;
    /**
     * File the camera writes into; it is saved in the instance state because this activity may be
     * destroyed while the camera app runs.
     */
    private String tempPicturePath;
    private boolean multiImage;
    /**
     * The upload in flight; it is kept so a newer upload can stop it.
     */
    private AsyncNetWorkTask task;
    private static final int MAX_IMAGE_WIDTH = 500;
    private static final int MAX_IMAGE_HEIGHT = 500;

    /**
     * Used as the source type, the startActivityForResult code and the permission request code, so
     * each round trip routes back to album handling.
     */
    public static final int CODE_ALBUM = 0;//相册
    public static final int CODE_CAMERA = 1;//拍照
    /**
     * Intent extra keys read in onCreate.
     */
    public static final String UPLOAD_URL = "upload_url";
    public static final String REQUEST_CODE = "request_code";
    public static final String MULTI_IMAGE = "multi_image";
    public static final String TYPE_SRC = "type_src";
    private static final String STATE_TEMP_PICTURE_PATH = "state_temp_picture_path";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_picker);

        Intent intent = getIntent();
        // On recreation, reuse the saved path so a photo the camera already wrote there can still
        // be found.
        if (savedInstanceState != null && savedInstanceState.getString(STATE_TEMP_PICTURE_PATH) != null) {
            tempPicturePath = savedInstanceState.getString(STATE_TEMP_PICTURE_PATH);
        } else {
            // A new UUID-named jpg under AppUtil.getLocalPath, so separate captures do not
            // overwrite each other.
            tempPicturePath = AppUtil.getLocalPath(this, AppUtil.getUUID() + ".jpg");
        }
        uploadUrl = intent.getStringExtra(UPLOAD_URL);
        requestCode = intent.getIntExtra(REQUEST_CODE, CODE_ALBUM);
        multiImage = intent.getBooleanExtra(MULTI_IMAGE, false);
        int type = intent.getIntExtra(TYPE_SRC, CODE_ALBUM);
        // When recreated, the picker or camera was already launched and its result will reach
        // onActivityResult, so launching again would open a second one.
        if (savedInstanceState != null) {
            return;
        }
        if (type == CODE_ALBUM) {
            openAblum();
        } else {
            openCamera();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Keeps the camera target path across process death or configuration change.
        outState.putString(STATE_TEMP_PICTURE_PATH, tempPicturePath);
    }



    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        ContentResolver resolver = getContentResolver();
        // Cleared first so a path from an earlier result cannot leak into this one.
        picturePath = null;

        if (requestCode == CODE_ALBUM) {
            if (resultCode == Activity.RESULT_OK) {
                // file 类型的 Uri 直接取路径，否则从媒体库查询
                try {
                    Uri selectedImage = data.getData();
                    if ("file".equals(selectedImage.getScheme())) {
                        picturePath = selectedImage.getPath();
                    } else {
                        String[] filePathColumn = { MediaStore.Images.Media.DATA };
                        Cursor cursor = resolver.query(selectedImage, filePathColumn, null, null, null);
                        // The cursor is closed in finally even if reading the column throws; any
                        // throw is then caught below and leaves picturePath null.
                        try {
                            cursor.moveToFirst();
                            int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                            picturePath = cursor.getString(columnIndex);
                        } finally {
                            if (cursor != null) {
                                cursor.close();
                            }
                        }
                    }
                }catch (Throwable e){
                    e.printStackTrace();
                }
            }
        } else if (requestCode == CODE_CAMERA) {
            if (resultCode == Activity.RESULT_OK) {
                // The camera was told to write to tempPicturePath through EXTRA_OUTPUT, so the
                // file itself is the result and the returned intent is ignored.
                picturePath = tempPicturePath;
            }
        }

        if (picturePath != null) {
            // A null bitmap means the file could not be decoded; otherwise the activity stays open
            // until the upload calls back.
            Bitmap bmp = BitmapUtils.loadBitmapFromFile(picturePath, 0, 0, MAX_IMAGE_WIDTH, MAX_IMAGE_HEIGHT);
            if (bmp == null) {
                Toast.makeText(this, "无法保存图片", Toast.LENGTH_SHORT).show();
                finish();
            } else {
                uploadImage(bmp);
            }
        } else {
            // A cancelled pick closes silently, while a successful result without a usable path
            // shows a toast first.
            if (resultCode == Activity.RESULT_OK) {
                Toast.makeText(this, "无法获取图片路径", Toast.LENGTH_SHORT).show();
            }
            finish();
        }
    }

    /**
     * open ablum
     */
    private void openAblum() {
        // From API 23 both storage permissions must be granted at runtime; the request uses
        // CODE_ALBUM so onRequestPermissionsResult calls this method again.
        if (Build.VERSION.SDK_INT >= 23) {
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED ||
                    ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, CODE_ALBUM);
                return;
            }
        }

        //从系统表库选择图片
        Intent getPhotoIntent =  new Intent(Intent.ACTION_PICK,
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        // Limits the picker to image MIME types on the external media store.
        getPhotoIntent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
        startActivityForResult(getPhotoIntent, CODE_ALBUM);
    }

    /**
     * open camera
     */
    private void openCamera() {
        // Needs camera plus both storage permissions; the request uses CODE_CAMERA so a full grant
        // re-enters this method.
        if (Build.VERSION.SDK_INT >= 23) {
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED ||
                    ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED ||
                    ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE,  Manifest.permission.WRITE_EXTERNAL_STORAGE}, CODE_CAMERA);
                return;
            }
        }

        Intent getImageByCamera = new Intent("android.media.action.IMAGE_CAPTURE");
        // A file URI to tempPicturePath tells the camera app where to save the full-size image.
        Uri tempImageUri = Uri.fromFile(new File(tempPicturePath));
        getImageByCamera.putExtra(MediaStore.EXTRA_OUTPUT, tempImageUri );
        startActivityForResult(getImageByCamera, CODE_CAMERA);
    }

    /**
     * Stops any previous task before starting a new one, then POSTs the bitmap bytes produced by
     * BitmapUtils.bmpToByteArray.
     */
    private void uploadImage(Bitmap bmp) {
        if (task != null) {
            task.setStopped(true);
        }

        task = new AsyncNetWorkTask(this, uploadUrl, false, AsyncNetWorkTask.POST);
        task.setPostData(BitmapUtils.bmpToByteArray(bmp, true));
        task.execute();
    }

    /**
     * Decodes the body as UTF-8 JSON. It succeeds only when "code" equals AppConfig.CODEOK and
     * "url" is present: {"code":"ok","url":"u"} posts the list ["u"]. A parse error or any other
     * reply shows a toast, and both paths finish.
     */
    @Override
    public void onSuccess(byte[] data, String url, int requestCode) {
        try {
            JsonParser parser = new JsonParser();
            JsonElement element = parser.parse(new String(data, "utf-8"));
            JsonObject object = element.getAsJsonObject();
            String code = DefaultGsonUtil.getAsString(object, "code", null);
            String imgUrl = DefaultGsonUtil.getAsString(object, "url", null);

            if (AppConfig.CODEOK.equals(code) && imgUrl != null) {
                ArrayList<String> urls = new ArrayList<>();
                urls.add(imgUrl);
                EventBus.getDefault().post(new ImageUploadEvent(urls, this.requestCode));
            } else {
                Toast.makeText(this, "上传图片失败", Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(this, "上传图片失败", Toast.LENGTH_SHORT).show();
        }

        finish();
    }

    @Override
    public void onFailure(Throwable ex, String url, int requestCode) {
        ArrayList<String> urls = new ArrayList<>();
        Uri imageUri = Uri.fromFile(new File(picturePath));
        urls.add(imageUri.toString());
        EventBus.getDefault().post(new ImageUploadEvent(urls, this.requestCode));
        finish();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == CODE_ALBUM) {
            // The grant arrays follow the order of the requested permissions, and every one must
            // be granted. Any denial closes the screen without picking.
            if (grantResults != null && grantResults.length >= 2 && grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                openAblum();
            } else {
                finish();
            }
        } else if(requestCode == CODE_CAMERA) {
            // The camera grants come in the order CAMERA, READ, WRITE, and all three must be
            // granted; anything less closes the screen.
            if (grantResults != null && grantResults.length >= 3 && grantResults[0] == PackageManager.PERMISSION_GRANTED
                    && grantResults[1] == PackageManager.PERMISSION_GRANTED
                    && grantResults[2] == PackageManager.PERMISSION_GRANTED) {
                openCamera();
            } else {
                finish();
            }
        }
        // Called after routing so the superclass still sees every permission result.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
