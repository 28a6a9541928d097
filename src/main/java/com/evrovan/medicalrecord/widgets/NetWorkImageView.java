package com.evrovan.medicalrecord.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.process.BitmapProcessor;

/**
 * An ImageView that shows the image at a url through universal-image-loader. A callback
 * (NetWorkImgCroppedCallbackImpl, NetWorkImgBluredCallbackImpl) reworks the loaded bitmap before
 * it shows; the failed bitmap shows when the url is empty or the load fails.
 */
public class NetWorkImageView extends ImageView {

    private String mUrl;
    private BitmapProcessor mCallback;
    private Bitmap mFailedBitmap;
    private boolean mSquare = false;

    public NetWorkImageView(Context context) {
        super(context);
    }

    public NetWorkImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NetWorkImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setUrl(String url) {
        mUrl = url;
        ImageLoader loader = ImageLoader.getInstance();
        loader.cancelDisplayTask(this);
        if (TextUtils.isEmpty(url)) {
            if (mFailedBitmap != null) {
                setImageBitmap(mFailedBitmap);
            }
            return;
        }
        DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder()
                .cacheInMemory(true).cacheOnDisk(true);
        if (mFailedBitmap != null) {
            builder.showImageOnFail(new BitmapDrawable(getResources(), mFailedBitmap));
        }
        if (mCallback != null) {
            builder.postProcessor(mCallback);
        }
        loader.displayImage(url, this, builder.build());
    }

    public String getUrl() {
        return mUrl;
    }

    public void setCallback(BitmapProcessor callback) {
        mCallback = callback;
    }

    public void setFailedBitmap(Bitmap failedBitmap) {
        mFailedBitmap = failedBitmap;
    }

    /** A square view takes its width as its height. */
    public void setSquare(boolean square) {
        mSquare = square;
        requestLayout();
    }

    /** Stops a load still running for this view (a recycled row gets a new url). */
    public void cancel() {
        ImageLoader.getInstance().cancelDisplayTask(this);
    }

    public static void downloadImage(String url, ImageLoadingListener listener) {
        ImageLoader.getInstance().loadImage(url, listener);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (mSquare) {
            setMeasuredDimension(getMeasuredWidth(), getMeasuredWidth());
        }
    }
}
