// Stand-in for com.kevin.crop.view.GestureCropImageView of the crop library com.kevin:crop (not
// served): accepts the scale/rotate switches and ignores them: the stand-in has no pinch or rotate
// gestures, so the crop is always the centred one CropImageView computes.
package com.kevin.crop.view;

import android.content.Context;

public class GestureCropImageView extends CropImageView {

	public GestureCropImageView(Context context) {
		super(context);
	}

	public void setScaleEnabled(boolean scaleEnabled) {
	}

	public void setRotateEnabled(boolean rotateEnabled) {
	}
}
