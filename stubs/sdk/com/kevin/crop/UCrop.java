// Stand-in for com.kevin.crop.UCrop of the crop library com.kevin:crop (not served): builds the
// intent for a crop activity (the app's CropActivity) with the extras it reads, and starts it
// for result with REQUEST_CROP. The activity answers RESULT_OK with EXTRA_OUTPUT_URI, or
// RESULT_ERROR with a Throwable in EXTRA_ERROR.
package com.kevin.crop;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

public class UCrop {

	public static final int REQUEST_CROP = 69;
	public static final int RESULT_ERROR = 96;

	public static final String EXTRA_INPUT_URI = "com.kevin.crop.InputUri";
	public static final String EXTRA_OUTPUT_URI = "com.kevin.crop.OutputUri";
	public static final String EXTRA_ERROR = "com.kevin.crop.Error";
	public static final String EXTRA_ASPECT_RATIO_SET = "com.kevin.crop.AspectRatioSet";
	public static final String EXTRA_ASPECT_RATIO_X = "com.kevin.crop.AspectRatioX";
	public static final String EXTRA_ASPECT_RATIO_Y = "com.kevin.crop.AspectRatioY";
	public static final String EXTRA_MAX_SIZE_SET = "com.kevin.crop.MaxSizeSet";
	public static final String EXTRA_MAX_SIZE_X = "com.kevin.crop.MaxSizeX";
	public static final String EXTRA_MAX_SIZE_Y = "com.kevin.crop.MaxSizeY";

	private final Intent mCropIntent = new Intent();
	private Class<?> mTargetActivity;

	private UCrop(Uri source, Uri destination) {
		mCropIntent.putExtra(EXTRA_INPUT_URI, source);
		mCropIntent.putExtra(EXTRA_OUTPUT_URI, destination);
	}

	public static UCrop of(Uri source, Uri destination) {
		return new UCrop(source, destination);
	}

	public UCrop withAspectRatio(float x, float y) {
		mCropIntent.putExtra(EXTRA_ASPECT_RATIO_SET, true);
		mCropIntent.putExtra(EXTRA_ASPECT_RATIO_X, x);
		mCropIntent.putExtra(EXTRA_ASPECT_RATIO_Y, y);
		return this;
	}

	public UCrop withMaxResultSize(int width, int height) {
		mCropIntent.putExtra(EXTRA_MAX_SIZE_SET, true);
		mCropIntent.putExtra(EXTRA_MAX_SIZE_X, width);
		mCropIntent.putExtra(EXTRA_MAX_SIZE_Y, height);
		return this;
	}

	public UCrop withTargetActivity(Class<?> targetActivity) {
		mTargetActivity = targetActivity;
		return this;
	}

	/** Needs withTargetActivity first: the stand-in has no crop activity of its own. */
	public void start(Activity activity) {
		if (mTargetActivity == null) {
			throw new IllegalStateException("withTargetActivity(Class) was not called");
		}
		mCropIntent.setClass(activity, mTargetActivity);
		activity.startActivityForResult(mCropIntent, REQUEST_CROP);
	}
}
