/*
 * Collects an insurance application made of four text fields plus nine photos, each taken with the
 * camera, cropped with UCrop and kept as a Uri in photos. In editable mode, tapping an image hands
 * its index to InsurancePermissionsDispatcher, and takePhoto runs with camera and storage
 * permissions held. onActivityResult chains the camera result into the crop, then puts the crop
 * result into the matching slot, and submit Base64-encodes all nine images into one SaveInsurance
 * request. Otherwise the fields are disabled, the submit button is hidden and
 * GetInsuranceByDeviceID fills the form.
 */
package com.fw.ht.activity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.util.HashMap;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.util.Base64;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.fw.gps.model.InsuaranceBean;
import com.fw.gps.util.AppData;
import com.fw.gps.util.ImageManager2;
import com.fw.gps.util.WebService;
import com.fw.ht.R;
import com.fw.ht.widget.CropActivity;
import com.google.gson.Gson;
import com.kevin.crop.UCrop;

/**
 * 保险资料：姓名、身份证、手机、车架号与 9 张照片（拍照后裁剪），提交审核。
 * editable 为 false 时只显示服务器上的资料。
 */
public class Insurance extends Activity implements WebService.WebServiceListener,
		ActivityCompat.OnRequestPermissionsResultCallback {

	/**
	 * Request code for the camera intent; the crop result is told apart by UCrop.REQUEST_CROP
	 * instead.
	 */
	private static final int REQUEST_CAMERA = 1;
	private static final int[] IMAGE_IDS = { R.id.iv_img1, R.id.iv_img2, R.id.iv_img3, R.id.iv_img4,
			R.id.iv_img5, R.id.iv_img6, R.id.iv_img7, R.id.iv_img8, R.id.iv_img9 };

	private EditText et_name, et_idcard, et_mobile, et_vin;
	private ImageView[] images = new ImageView[9];
	/**
	 * Cropped photo per slot, null until that slot has a crop result; submit refuses to send while
	 * any slot is null.
	 */
	private Uri[] photos = new Uri[9];
	/**
	 * Slot of the photo in progress; takePhoto sets it, and photoFile and onActivityResult read it
	 * again to pick the file names and the target image.
	 */
	private int photoIndex;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.insurance);

		boolean editable = getIntent().getBooleanExtra("editable", false);
		et_name = (EditText) findViewById(R.id.et_name);
		et_idcard = (EditText) findViewById(R.id.et_idcard);
		et_mobile = (EditText) findViewById(R.id.et_mobile);
		et_vin = (EditText) findViewById(R.id.et_vin);
		for (int i = 0; i < 9; i++) {
			final int index = i;
			images[i] = (ImageView) findViewById(IMAGE_IDS[i]);
			// Listeners are attached only when editable, so read-only images ignore taps.
			if (editable) {
				images[i].setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						InsurancePermissionsDispatcher.takePhotoWithCheck(Insurance.this, index);
					}
				});
			}
		}
		findViewById(R.id.button_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		if (editable) {
			findViewById(R.id.btn_submit).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					submit();
				}
			});
		} else {
			for (EditText et : new EditText[] { et_name, et_idcard, et_mobile, et_vin }) {
				et.setEnabled(false);
			}
			findViewById(R.id.btn_submit).setVisibility(View.GONE);
			WebService ws = new WebService(this, 0, true, "GetInsuranceByDeviceID");
			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("DeviceID", AppData.GetInstance(this).getSelectedDevice());
			map.put("TimeZones", AppData.GetInstance(this).getTimeZone());
			ws.addWebServiceListener(this);
			ws.SyncGet(map);
		}
	}

	/** 拍照（已有相机与存储权限）：照片存入 Pictures/insurance，之后裁剪。 */
	void takePhoto(int index) {
		photoIndex = index;
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		// The camera writes the full picture to camera<index>.jpg; e.g. index 3, the fourth image,
		// uses camera3.jpg.
		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile("camera")));
		startActivityForResult(intent, REQUEST_CAMERA);
	}

	/** 相机或存储权限被拒绝 */
	void multiDenied() {
		Toast.makeText(this, R.string.insurance_permission_denied, 3000).show();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		InsurancePermissionsDispatcher.onRequestPermissionsResult(this, requestCode, grantResults);
	}

	private File photoFile(String name) {
		File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "insurance");
		dir.mkdirs();
		return new File(dir, name + photoIndex + ".jpg");
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == REQUEST_CAMERA && resultCode == RESULT_OK) {
			// The crop output goes to photo<index>.jpg, and any earlier file of that name is
			// deleted first so that no older crop for this slot remains there.
			File output = photoFile("photo");
			output.delete();
			// Crops to 4:3 with at most 800x600 in the app's CropActivity; its result comes back
			// with UCrop.REQUEST_CROP.
			UCrop.of(Uri.fromFile(photoFile("camera")), Uri.fromFile(output))
					.withAspectRatio(4, 3).withMaxResultSize(800, 600)
					.withTargetActivity(CropActivity.class).start(this);
		} else if (requestCode == UCrop.REQUEST_CROP && resultCode == RESULT_OK) {
			Uri uri = data.getParcelableExtra(UCrop.EXTRA_OUTPUT_URI);
			photos[photoIndex] = uri;
			// Clearing first forces the ImageView to reload, because a new crop for a slot reuses
			// the same file Uri, and setting an equal Uri is skipped.
			images[photoIndex].setImageURI(null);
			images[photoIndex].setImageURI(uri);
		} else if (resultCode == UCrop.RESULT_ERROR) {
			Throwable error = (Throwable) data.getSerializableExtra(UCrop.EXTRA_ERROR);
			Toast.makeText(this, String.valueOf(error.getMessage()), 3000).show();
		}
	}

	/**
	 * Reads the whole stream into memory and returns it as a single Base64 line, since NO_WRAP
	 * adds no newlines.
	 */
	private String encode(Uri uri) throws Exception {
		InputStream in = getContentResolver().openInputStream(uri);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int n;
		while ((n = in.read(buffer)) != -1) {
			out.write(buffer, 0, n);
		}
		in.close();
		return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
	}

	private void submit() {
		String name = et_name.getText().toString().trim();
		String idcard = et_idcard.getText().toString().trim();
		String mobile = et_mobile.getText().toString().trim();
		String vin = et_vin.getText().toString().trim();
		// All four fields must be non-empty after trimming before any photo is read.
		if (name.length() == 0 || idcard.length() == 0 || mobile.length() == 0 || vin.length() == 0) {
			Toast.makeText(this, R.string.insurance_fields_empty, 3000).show();
			return;
		}
		HashMap<String, Object> map = new HashMap<String, Object>();
		try {
			// Stops at the first empty slot, so nothing is sent unless all nine photos exist; they
			// go out as Img1 to Img9.
			for (int i = 0; i < 9; i++) {
				if (photos[i] == null) {
					Toast.makeText(this, R.string.insurance_photos_missing, 3000).show();
					return;
				}
				map.put("Img" + (i + 1), encode(photos[i]));
			}
		} catch (Exception e) {
			e.printStackTrace();
			Toast.makeText(this, R.string.insurance_photos_missing, 3000).show();
			return;
		}
		map.put("DeviceID", AppData.GetInstance(this).getSelectedDevice());
		map.put("Name", name);
		map.put("IDCard", idcard);
		map.put("Mobile", mobile);
		map.put("VIN", vin);
		// Flag 1 marks the reply as the save result in onWebServiceReceive, while the read-only
		// load uses flag 0.
		WebService ws = new WebService(this, 1, true, "SaveInsurance");
		ws.addWebServiceListener(this);
		ws.SyncGet(map);
	}

	@Override
	public void onWebServiceReceive(String method, int flag, String result) {
		if (flag == 1) {
			// A positive number means the save worked and opens InsuranceFailed with type 0; zero
			// or below only shows a failure toast.
			if (Integer.parseInt(result.trim()) > 0) {
				Intent intent = new Intent(this, InsuranceFailed.class);
				intent.putExtra("type", 0);
				startActivity(intent);
				finish();
			} else {
				Toast.makeText(this, R.string.insurance_submit_failed, 3000).show();
			}
			return;
		}
		// Any other flag is the read-only load, whose JSON fills the four fields and the nine
		// image views.
		InsuaranceBean bean = new Gson().fromJson(result, InsuaranceBean.class);
		if (bean == null || bean.getInsurance() == null) {
			Toast.makeText(this, R.string.getdataerror, 3000).show();
			return;
		}
		InsuaranceBean.InsuranceBean insurance = bean.getInsurance();
		et_name.setText(insurance.getName());
		et_idcard.setText(insurance.getIDCard());
		et_mobile.setText(insurance.getMobile());
		et_vin.setText(insurance.getVIN());
		String[] urls = { insurance.getImg1(), insurance.getImg2(), insurance.getImg3(), insurance.getImg4(),
				insurance.getImg5(), insurance.getImg6(), insurance.getImg7(), insurance.getImg8(),
				insurance.getImg9() };
		for (int i = 0; i < 9; i++) {
			ImageManager2.from(this).displayImage(images[i], urls[i], R.drawable.insurance_photo);
		}
	}
}
