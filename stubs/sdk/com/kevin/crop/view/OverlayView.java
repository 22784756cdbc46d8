// Stand-in for com.kevin.crop.view.OverlayView of the crop library com.kevin:crop (not served):
// accepts the dimmed colour and the oval/frame/grid switches and ignores them: it draws nothing.
package com.kevin.crop.view;

import android.content.Context;
import android.view.View;

public class OverlayView extends View {

	public OverlayView(Context context) {
		super(context);
	}

	public void setDimmedColor(int dimmedColor) {
	}

	public void setOvalDimmedLayer(boolean ovalDimmedLayer) {
	}

	public void setShowCropFrame(boolean showCropFrame) {
	}

	public void setShowCropGrid(boolean showCropGrid) {
	}
}
