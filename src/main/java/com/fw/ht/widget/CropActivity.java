/*
 * Shows an image crop screen driven by UCrop intent extras. onCreate configures the crop and
 * overlay views and calls setImageData, which loads the input URI and applies any aspect-ratio and
 * maximum-size limits. When loading finishes, mImageListener fades the view in. The save button
 * crops the image, writes a JPEG to the output URI and returns it with RESULT_OK. Failures are
 * returned as UCrop.RESULT_ERROR with the exception attached as an extra.
 */
package com.fw.ht.widget;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.fw.ht.R;
import com.kevin.crop.UCrop;
import com.kevin.crop.util.BitmapLoadUtils;
import com.kevin.crop.view.GestureCropImageView;
import com.kevin.crop.view.OverlayView;
import com.kevin.crop.view.TransformImageView;
import com.kevin.crop.view.UCropView;
import com.nostra13.universalimageloader.utils.L;

import java.io.OutputStream;
import java.lang.reflect.Field;

public class CropActivity extends Activity{
    UCropView mUCropView;
    GestureCropImageView mGestureCropImageView;
    OverlayView mOverlayView;
	FloatingActionButton mSaveFab;
    /**
     * Destination for the cropped JPEG, read from the launching intent in setImageData.
     */
    private Uri mOutputUri;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setOverflowShowingAlways();
		setContentView(R.layout.act_crop);
		
        mUCropView = (UCropView) findViewById(R.id.weixin_act_ucrop);
        mSaveFab = (FloatingActionButton) findViewById(R.id.crop_act_save_fab);
        mGestureCropImageView = mUCropView.getCropImageView();
        mOverlayView = mUCropView.getOverlayView();
        // Only scaling gestures are enabled. The overlay below draws a rectangular crop frame
        // without grid lines over a dimmed surround.
        mGestureCropImageView.setScaleEnabled(true);
        mGestureCropImageView.setRotateEnabled(false);
        // 黑色透明部分
        mOverlayView.setDimmedColor(Color.parseColor("#AA000000"));
        mOverlayView.setOvalDimmedLayer(false);
        mOverlayView.setShowCropFrame(true);
        mOverlayView.setShowCropGrid(false);
        setImageData(getIntent());
        
        mGestureCropImageView.setTransformImageListener(mImageListener);
        
        mSaveFab.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				cropAndSaveImage();
			}
		});
	}
	/**
	 * Uses reflection to set the private sHasPermanentMenuKey flag of this context's
	 * ViewConfiguration to false, so the framework acts as if there were no hardware menu key and
	 * shows the overflow button. Any failure, such as the field being absent, is only printed.
	 */
	private void setOverflowShowingAlways() {
        try {
            // true if a permanent menu key is present, false otherwise.
            ViewConfiguration config = ViewConfiguration.get(this);
            Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
            menuKeyField.setAccessible(true);
            menuKeyField.setBoolean(config, false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
	
	/**
	 * If either URI is missing, or loading throws here, an error result is set and finish is
	 * called. finish does not return, so the ratio and size extras below are still applied.
	 */
	private void setImageData(Intent intent) {
        Uri inputUri = intent.getParcelableExtra(UCrop.EXTRA_INPUT_URI);
        mOutputUri = intent.getParcelableExtra(UCrop.EXTRA_OUTPUT_URI);
        if (inputUri != null && mOutputUri != null) {
            try {
                mGestureCropImageView.setImageUri(inputUri);
            } catch (Exception e) {
                setResultException(e);
                finish();
            }
        } else {
            setResultException(new NullPointerException("输入和输出Uri必须被指定"));
            finish();
        }

        // 是否设置了裁剪的横纵比
        if (intent.getBooleanExtra(UCrop.EXTRA_ASPECT_RATIO_SET, false)) {
            float valueX = intent.getFloatExtra(UCrop.EXTRA_ASPECT_RATIO_X, 0);
            float valueY = intent.getFloatExtra(UCrop.EXTRA_ASPECT_RATIO_Y, 0);
            if (valueX > 0 && valueY > 0) {
                // For example, X 16 and Y 9 give a target ratio of about 1.78.
                mGestureCropImageView.setTargetAspectRatio(valueX / valueY);
            } else {
            	 // 如果没有指定， 默认为自由比例
                mGestureCropImageView.setTargetAspectRatio(0);
            }
        }
        // 是否设置了需要限制的结果图片的最大宽高
        if (intent.getBooleanExtra(UCrop.EXTRA_MAX_SIZE_SET, false)) {
            int maxSizeX = intent.getIntExtra(UCrop.EXTRA_MAX_SIZE_X, 0);
            int maxSizeY = intent.getIntExtra(UCrop.EXTRA_MAX_SIZE_Y, 0);
            // Both limits must be positive. Otherwise neither is applied and only a log line is
            // written.
            if (maxSizeX > 0 && maxSizeY > 0) {
                mGestureCropImageView.setMaxResultImageSizeX(maxSizeX);
                mGestureCropImageView.setMaxResultImageSizeY(maxSizeY);
            } else {
                L.e("maxSizeX与maxSizeY必须大于0");
            }
        }
    }
	
    private TransformImageView.TransformImageListener mImageListener = new TransformImageView.TransformImageListener() {

        @Override
        public void onRotate(float currentAngle) {

        }

        @Override
        public void onScale(float currentScale) {
        }

        @Override
        public void onLoadComplete() {
            Animation anim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.crop_fade_in);
            anim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    mUCropView.setVisibility(View.VISIBLE);
                    mGestureCropImageView.setImageToWrapCropBounds();
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            mUCropView.startAnimation(anim);
        }

        @Override
        public void onLoadFailure(Exception e) {
            setResultException(e);
            finish();
        }
    };
    /**
     * Compresses the crop at JPEG quality 90 into the output URI, then recycles the bitmap, so it
     * must not be used afterwards. A null crop sets an error result but does not finish the
     * activity. The stream is passed to BitmapLoadUtils.close in finally on every path.
     */
    private void cropAndSaveImage() {
        OutputStream outputStream = null;
        try {
            Bitmap croppedBitmap = mGestureCropImageView.cropImage();
            if (croppedBitmap != null) {
                outputStream = getContentResolver().openOutputStream(mOutputUri);
                croppedBitmap.compress(Bitmap.CompressFormat.JPEG, 90, outputStream);
                croppedBitmap.recycle();
                setResultUri(mOutputUri, mGestureCropImageView.getTargetAspectRatio());
                finish();
            } else {
                setResultException(new NullPointerException("CropImageView.cropImage()返回null"));
            }
        } catch (Exception e) {
            setResultException(e);
            finish();
        } finally {
            BitmapLoadUtils.close(outputStream);
        }
    }
    /**
     * Returns the output URI plus the final target aspect ratio under the key
     * com.kevin.crop.CropAspectRatio.
     */
    private void setResultUri(Uri uri, float resultAspectRatio) {
        setResult(RESULT_OK, new Intent()
                .putExtra(UCrop.EXTRA_OUTPUT_URI, uri)
                .putExtra("com.kevin.crop.CropAspectRatio", resultAspectRatio));
    }

    /**
     * Sets the error result for the caller. The Throwable travels as a Serializable extra under
     * UCrop.EXTRA_ERROR.
     */
    private void setResultException(Throwable throwable) {
        setResult(UCrop.RESULT_ERROR, new Intent().putExtra(UCrop.EXTRA_ERROR, throwable));
    }
}
