// Stand-in for com.kevin.crop.view.TransformImageView of the crop library com.kevin:crop (not
// served): an ImageView that loads its image from a Uri. setImageUri reads the Uri through the
// ContentResolver on a background thread; on the main thread it then shows the bitmap and calls
// the listener's onLoadComplete(), or onLoadFailure(Exception) when the Uri can't be read or
// decoded. No gestures: onRotate and onScale are never called.
package com.kevin.crop.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import com.kevin.crop.util.BitmapLoadUtils;

import java.io.IOException;
import java.io.InputStream;

public class TransformImageView extends ImageView {

	public interface TransformImageListener {
		void onRotate(float currentAngle);

		void onScale(float currentScale);

		void onLoadComplete();

		void onLoadFailure(Exception e);
	}

	private TransformImageListener mListener;
	private Bitmap mBitmap;
	private int mLoadId;

	public TransformImageView(Context context) {
		super(context);
	}

	public void setTransformImageListener(TransformImageListener listener) {
		mListener = listener;
	}

	public void setImageUri(final Uri imageUri) throws Exception {
		if (imageUri == null) {
			throw new IllegalArgumentException("imageUri is null");
		}
		final int loadId = ++mLoadId;
		final Context context = getContext().getApplicationContext() != null
				? getContext().getApplicationContext() : getContext();
		final Handler main = new Handler(Looper.getMainLooper());
		new Thread(new Runnable() {
			@Override
			public void run() {
				Bitmap bitmap = null;
				Exception error = null;
				InputStream in = null;
				try {
					in = context.getContentResolver().openInputStream(imageUri);
					if (in == null) {
						throw new IOException("Can't open " + imageUri);
					}
					bitmap = BitmapFactory.decodeStream(in);
					if (bitmap == null) {
						throw new IOException("Can't decode " + imageUri);
					}
				} catch (Exception e) {
					error = e;
				} finally {
					BitmapLoadUtils.close(in);
				}
				final Bitmap result = bitmap;
				final Exception failure = error;
				main.post(new Runnable() {
					@Override
					public void run() {
						if (loadId != mLoadId) {
							return;
						}
						if (result != null) {
							mBitmap = result;
							setImageBitmap(result);
							if (mListener != null) {
								mListener.onLoadComplete();
							}
						} else if (mListener != null) {
							mListener.onLoadFailure(failure);
						}
					}
				});
			}
		}, "crop-image-load").start();
	}

	/** The bitmap last loaded by setImageUri, or null. */
	Bitmap getLoadedBitmap() {
		return mBitmap;
	}
}
