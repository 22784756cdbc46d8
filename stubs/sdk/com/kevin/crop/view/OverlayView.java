// Stand-in for com.kevin.crop.view.OverlayView of the crop library com.kevin:crop (not served):
// keeps the dimmed colour and the oval/frame/grid switches; it draws nothing.
package com.kevin.crop.view;

import android.content.Context;
import android.view.View;

public class OverlayView extends View {

	private int mDimmedColor;
	private boolean mOvalDimmedLayer;
	private boolean mShowCropFrame = true;
	private boolean mShowCropGrid = true;

	public OverlayView(Context context) {
		super(context);
	}

	public void setDimmedColor(int dimmedColor) {
		mDimmedColor = dimmedColor;
	}

	public void setOvalDimmedLayer(boolean ovalDimmedLayer) {
		mOvalDimmedLayer = ovalDimmedLayer;
	}

	public void setShowCropFrame(boolean showCropFrame) {
		mShowCropFrame = showCropFrame;
	}

	public void setShowCropGrid(boolean showCropGrid) {
		mShowCropGrid = showCropGrid;
	}
}
