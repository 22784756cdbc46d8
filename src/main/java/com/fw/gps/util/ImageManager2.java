/*
 * Wraps the shared universal-image-loader instance and initialises it with a default configuration
 * if that has not been done. from returns one process-wide wrapper. Each display call builds
 * options that show the given placeholder while loading, for an empty URI and on failure, with
 * memory and disk caching on.
 */
package com.fw.gps.util;

import android.content.Context;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;

/**
 * 异步加载并缓存网络图片（universal-image-loader），加载完成前显示占位图。
 */
public class ImageManager2 {

	private static ImageManager2 instance;
	private ImageLoader loader;

	private ImageManager2(Context context) {
		loader = ImageLoader.getInstance();
		// The loader is a library-wide singleton, so init is skipped if other code already
		// configured it.
		if (!loader.isInited()) {
			loader.init(ImageLoaderConfiguration.createDefault(context.getApplicationContext()));
		}
	}

	public static synchronized ImageManager2 from(Context context) {
		if (instance == null) {
			instance = new ImageManager2(context);
		}
		return instance;
	}

	private DisplayImageOptions options(int placeholder) {
		return new DisplayImageOptions.Builder().showImageOnLoading(placeholder).showImageForEmptyUri(placeholder)
				.showImageOnFail(placeholder).cacheInMemory(true).cacheOnDisk(true).build();
	}

	public void displayImage(ImageView imageView, String url, int placeholder) {
		loader.displayImage(url, imageView, options(placeholder));
	}

	public void displayImage(ImageView imageView, String url, int placeholder, int width, int height) {
		// Width and height are passed as the target image size for decoding.
		loader.displayImage(url, new ImageViewAware(imageView), options(placeholder), new ImageSize(width, height), null, null);
	}
}
