/*
 * Configures the shared image loader once, with memory and disk caching on by default and an
 * unlimited disk cache in a folder of the app cache, and can empty both caches.
 */
package com.evrovan.medicalrecord.manager;

import android.content.Context;

import com.evrovan.medicalrecord.config.AppConfig;
import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiskCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.io.File;

/**
 * Sets up universal-image-loader: memory cache, and a disk cache in the app's cache folder.
 */
public class ImageManager {

    public static void init(Context context) {
        // The folder sits under getCacheDir and is created before the disk cache is given it.
        File cacheDir = new File(context.getCacheDir(), AppConfig.IMGDISKCACHE);
        cacheDir.mkdirs();
        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .cacheInMemory(true).cacheOnDisk(true).build();
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context)
                .diskCache(new UnlimitedDiskCache(cacheDir))
                .defaultDisplayImageOptions(options)
                .build();
        // Only the first call takes effect; later calls build a configuration and drop it.
        if (!ImageLoader.getInstance().isInited()) {
            ImageLoader.getInstance().init(config);
        }
    }

    public static void clearCahce(Context context) {
        // Does nothing if init has never run.
        if (ImageLoader.getInstance().isInited()) {
            ImageLoader.getInstance().clearMemoryCache();
            ImageLoader.getInstance().clearDiskCache();
        }
    }
}
