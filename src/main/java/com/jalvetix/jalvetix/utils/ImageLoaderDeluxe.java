package com.jalvetix.jalvetix.utils;

import android.content.Context;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

/**
 * The image loader of the contact and gallery lists. The images themselves go through
 * universal-image-loader (GrpImageLoader); creating one makes sure that loader is set up, with
 * its default configuration if the application has not set it up yet.
 */
public class ImageLoaderDeluxe {

	public ImageLoaderDeluxe(Context context) {
		if (!ImageLoader.getInstance().isInited()) {
			ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(context.getApplicationContext()));
		}
	}
}
