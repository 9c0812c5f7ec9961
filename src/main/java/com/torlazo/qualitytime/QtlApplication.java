/*
 * Application subclass that stores itself in a static field and then starts Parse, BugSense crash
 * reporting and the global Universal Image Loader. Other classes read resources through
 * getInstance(), which returns null until onCreate has run, so they depend on the application
 * having started first.
 */
package com.torlazo.qualitytime;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.bugsense.trace.BugSenseHandler;
import com.torlazo.qualitytime.utils.parse.ParseManager;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.download.BaseImageDownloader;

public class QtlApplication extends Application {

	private static QtlApplication singleton;

	@Override
	public void onCreate() {
		super.onCreate();
		// The singleton is assigned before the library setup below, so anything those calls start
		// can already use getInstance().
		singleton = this;

		ParseManager.init(this);
		BugSenseHandler.initAndStartSession(this, "YOUR_BUGSENSE_API_KEY");
		initImageLoader();
	}

	private void initImageLoader() {

		BitmapFactory.Options opts = new BitmapFactory.Options();
		// RGB_565 uses 2 bytes per pixel instead of 4 for ARGB_8888, at the cost of alpha.
		// inScaled false decodes without density scaling.
		opts.inPreferredConfig = Bitmap.Config.RGB_565;
		opts.inScaled = false;

		DisplayImageOptions defaultOptions = new DisplayImageOptions.Builder()
				.imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
				.cacheOnDisc(true)
				.decodingOptions(opts)
				.build();

		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(this)
				.discCacheSize(50 * 1024 * 1024) // 50 Mb
				.discCacheExtraOptions(600, 1000, Bitmap.CompressFormat.PNG, 0, null)
				.defaultDisplayImageOptions(defaultOptions)
				.imageDownloader(new BaseImageDownloader(this, 10 * 1000, 40 * 1000))
				.build();
		ImageLoader.getInstance().init(config);

	}

	public static QtlApplication getInstance() {
		return singleton;
	}

}
