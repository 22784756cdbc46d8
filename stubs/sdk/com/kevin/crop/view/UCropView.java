// Stand-in for com.kevin.crop.view.UCropView of the crop library com.kevin:crop (not served):
// a FrameLayout, inflated from XML, holding a GestureCropImageView under an OverlayView.
package com.kevin.crop.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class UCropView extends FrameLayout {

	private final GestureCropImageView mCropImageView;
	private final OverlayView mOverlayView;

	public UCropView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mCropImageView = new GestureCropImageView(context);
		mOverlayView = new OverlayView(context);
		addView(mCropImageView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		addView(mOverlayView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
	}

	public GestureCropImageView getCropImageView() {
		return mCropImageView;
	}

	public OverlayView getOverlayView() {
		return mOverlayView;
	}
}
