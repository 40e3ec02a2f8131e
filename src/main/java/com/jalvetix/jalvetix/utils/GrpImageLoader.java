/*
 * Static helpers that display an image URL in an ImageView through the Universal Image Loader
 * singleton, with or without a loading listener. Both build their display options on each call.
 * The view is reset before loading, results are cached in memory and on disk, and one resource is
 * shown while loading, for an empty URL and on failure. The first time options are built after
 * install, both image caches are wiped and a preference flag is saved, so the wipe happens once.
 */
package com.jalvetix.jalvetix.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;

public class GrpImageLoader {

    public static void loadUrlOnImageView(ImageView image, String url, int defaultImg, Context ctx) {
        ImageLoader.getInstance().displayImage(url,
                image, GrpImageLoader.getImageLoaderOptions(defaultImg, ctx));
    }

    public static void loadUrlOnImageView(final ImageView imageView, String url, int defaultImg, Context ctx, ImageLoadingListener listener) {
        ImageLoader.getInstance().displayImage(url,
                imageView, GrpImageLoader.getImageLoaderOptions(defaultImg, ctx), listener);
    }


    /**
     * The given resource id serves as the stub, empty-URL and failure image alike.
     */
    private static DisplayImageOptions getImageLoaderOptions(int id_image, Context activity) {

        DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
        builder.resetViewBeforeLoading(true);
        builder.cacheInMemory(true);
        builder.cacheOnDisc(true);
        builder.showImageForEmptyUri(id_image);
        builder.showImageOnFail(id_image);
        builder.showStubImage(id_image);

        DisplayImageOptions options = builder.build();

        // The first-run flag lives in the app's private preferences file; a missing flag counts as
        // first run.
        SharedPreferences sp = activity.getSharedPreferences("groupaliaprefs", Context.MODE_PRIVATE);

        // Clear the image caches only on the first run
        if (sp.getBoolean("v6_first_time", true)) {
                // Runs before displayImage is called, because options are built first, so the
                // first load already starts from empty caches.
                ImageLoader.getInstance().getMemoryCache().clear();
                ImageLoader.getInstance().getDiscCache().clear();
                // commit writes synchronously, so the flag is saved before the first image loads.
                sp.edit().putBoolean("v6_first_time", false).commit();
        }

        return options;
    }


}
