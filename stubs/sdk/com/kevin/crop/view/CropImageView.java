// Stand-in for com.kevin.crop.view.CropImageView of the crop library com.kevin:crop (not served):
// keeps the target aspect ratio (0 or less = the image's own ratio) and the maximum result size
// (0 = no limit). cropImage() returns the largest centred part of the loaded bitmap with the
// target ratio, scaled down to fit the maximum size, as a new bitmap; null when no image.
package com.kevin.crop.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

public class CropImageView extends TransformImageView {

	private float mTargetAspectRatio;
	private int mMaxResultImageSizeX;
	private int mMaxResultImageSizeY;

	public CropImageView(Context context) {
		super(context);
	}

	public void setTargetAspectRatio(float targetAspectRatio) {
		mTargetAspectRatio = targetAspectRatio;
	}

	/** The ratio set, or the loaded image's ratio when none (0) was set. */
	public float getTargetAspectRatio() {
		Bitmap bitmap = getLoadedBitmap();
		if (mTargetAspectRatio <= 0 && bitmap != null && bitmap.getHeight() > 0) {
			return (float) bitmap.getWidth() / bitmap.getHeight();
		}
		return mTargetAspectRatio;
	}

	public void setMaxResultImageSizeX(int maxResultImageSizeX) {
		mMaxResultImageSizeX = maxResultImageSizeX;
	}

	public void setMaxResultImageSizeY(int maxResultImageSizeY) {
		mMaxResultImageSizeY = maxResultImageSizeY;
	}

	/** The stand-in shows the whole image and has no pan or zoom to undo: it only redraws. */
	public void setImageToWrapCropBounds() {
		invalidate();
	}

	public Bitmap cropImage() {
		Bitmap source = getLoadedBitmap();
		if (source == null || source.isRecycled() || source.getWidth() <= 0 || source.getHeight() <= 0) {
			return null;
		}
		int srcW = source.getWidth();
		int srcH = source.getHeight();
		float ratio = getTargetAspectRatio();
		int w = srcW;
		int h = srcH;
		if (ratio > 0) {
			if ((float) srcW / srcH > ratio) {
				w = Math.max(1, Math.min(srcW, Math.round(srcH * ratio)));
			} else {
				h = Math.max(1, Math.min(srcH, Math.round(srcW / ratio)));
			}
		}
		int left = (srcW - w) / 2;
		int top = (srcH - h) / 2;
		float scale = 1f;
		if (mMaxResultImageSizeX > 0) {
			scale = Math.min(scale, (float) mMaxResultImageSizeX / w);
		}
		if (mMaxResultImageSizeY > 0) {
			scale = Math.min(scale, (float) mMaxResultImageSizeY / h);
		}
		int outW = Math.max(1, Math.round(w * scale));
		int outH = Math.max(1, Math.round(h * scale));
		// Always a new bitmap: the caller recycles it, and the shown one must survive.
		Bitmap out = Bitmap.createBitmap(outW, outH, Bitmap.Config.ARGB_8888);
		new Canvas(out).drawBitmap(source, new Rect(left, top, left + w, top + h),
				new Rect(0, 0, outW, outH), new Paint(Paint.FILTER_BITMAP_FLAG));
		return out;
	}
}
