/*
 * Shows the photos stored for the selected device and lets the user page through them and delete
 * them. The first window focus, or a resume after the selected device changes, calls getPotos(),
 * which requests GetDevicePhoto with flag 0. onWebServiceReceive then stores the URL prefixes and
 * the photo array and calls setPhotos(), which places the thumbnails three to a ViewFlipper page
 * and shows one full image. The shared fields imgList, index and listImage tie together the
 * thumbnail clicks, the delete dialog (DelDevicePhoto, flag 100, which reloads the list on
 * success) and the highlight. Pages change on the arrow buttons or on horizontal flings.
 */
package com.fw.ht.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.GestureDetector;
import android.view.GestureDetector.OnGestureListener;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.fw.gps.util.AppData;
import com.fw.gps.util.ImageManager2;
import com.fw.gps.util.WebService;
import com.fw.gps.util.WebService.WebServiceListener;
import com.fw.ht.R;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Pic extends Activity implements WebServiceListener,
		OnGestureListener, OnTouchListener {
	private String imgUrl;
	private String smallUrl;
	private ImageView imageView_Main;

	private Button button_del;
	private Button button_pre;
	private Button button_next;
	private int index;

	private int deviceId = 0;
	private ImageManager2 im;
	private JSONArray imgList;
	private ImageView[] listImage;

	DisplayMetrics dm;

	private ViewFlipper flipper;
	private GestureDetector detector;
	private float x1, x2, y1, y2;
	private static final int FLING_MIN_DISTANCE = 100;
	TextView textView_Title;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.pic);

		imageView_Main = (ImageView) findViewById(R.id.imageView_Main);
		dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		// The main image spans the screen width at a 4:3 ratio, using integer math: a width of
		// 1080 gives 1080 / 4 * 3 = 810.
		LayoutParams params = new LayoutParams(dm.widthPixels,
				dm.widthPixels / 4 * 3);
		params.gravity = Gravity.CENTER_HORIZONTAL;
		imageView_Main.setLayoutParams(params);

		textView_Title = (TextView) findViewById(R.id.textView_Title);
		flipper = (ViewFlipper) findViewById(R.id.viewFlipper);
		detector = new GestureDetector(this);
		im = ImageManager2.from(this);

		findViewById(R.id.button_back).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						finish();
					}
				});

		findViewById(R.id.button_refresh).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						getPotos();
					}
				});

		button_del = (Button) findViewById(R.id.button_del);

		button_pre = (Button) findViewById(R.id.button_pre);
		button_pre.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				flipper.setInAnimation(AnimationUtils.loadAnimation(Pic.this,
						R.anim.push_right_in));
				flipper.setOutAnimation(AnimationUtils.loadAnimation(Pic.this,
						R.anim.push_right_out));
				flipper.showPrevious();
			}
		});

		button_next = (Button) findViewById(R.id.button_next);
		button_next.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				flipper.setInAnimation(AnimationUtils.loadAnimation(Pic.this,
						R.anim.push_left_in));
				flipper.setOutAnimation(AnimationUtils.loadAnimation(Pic.this,
						R.anim.push_left_out));
				flipper.showNext();
			}
		});

		button_del.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Deletion needs a loaded list and an index inside it, so before the first load,
				// or when the list is empty, the button does nothing.
				if (imgList != null && imgList.length() > 0
						&& index < imgList.length()) {
					AlertDialog.Builder builder = new AlertDialog.Builder(Pic.this);
					builder.setMessage(R.string.sure_del);
					builder.setTitle(R.string.notice);
					builder.setPositiveButton(R.string.confirm,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int id) {
									try {
										JSONObject obj = imgList
												.getJSONObject(index);
										// Flag 100 sends the reply to the delete branch of
										// onWebServiceReceive, which reloads the list on success.
										WebService webService = new WebService(
												Pic.this, 100, true,
												"DelDevicePhoto");
										HashMap<String, Object> map = new HashMap<String, Object>();
										// The server identifies the photo by the "id" of the entry
										// at the selected index.
										map.put("PhotoID", obj.getString("id"));
										webService.addWebServiceListener(Pic.this);
										webService.SyncGet(map);
									} catch (JSONException e) {
										e.printStackTrace();
									}
								}
							});

					builder.setNegativeButton(R.string.cancel,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
								}
							});

					Dialog dialog = builder.create();
					dialog.show();
				}
			}
		});
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// deviceId stays 0 until the first load, so only the first focus gain with a device
		// selected loads photos. Later changes of device are handled in onResume. setPhotos sizes
		// thumbnails from flipper.getWidth(), which is 0 until the view has been laid out.
		if (deviceId == 0 && deviceId != AppData.GetInstance(this).getSelectedDevice()) {
			deviceId = AppData.GetInstance(this).getSelectedDevice();
			textView_Title.setText(AppData.GetInstance(this).getSelectedDeviceName());
			getPotos();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// This runs only after the first load has set deviceId, and only when another device has
		// been selected since.
		if (deviceId != 0 && deviceId != AppData.GetInstance(this).getSelectedDevice()) {
			deviceId = AppData.GetInstance(this).getSelectedDevice();
			textView_Title.setText(AppData.GetInstance(this).getSelectedDeviceName());
			getPotos();
		}
	}

	private void getPotos() {
		// The main image goes back to the placeholder while the new list is fetched.
		imageView_Main.setImageResource(R.drawable.main_pic);
		WebService webService = new WebService(this, 0, true, "GetDevicePhoto");
		HashMap<String, Object> map = new HashMap<String, Object>();
		map.put("DeviceID", AppData.GetInstance(this).getSelectedDevice());
		map.put("TimeZones", AppData.GetInstance(this).getTimeZone());
		webService.addWebServiceListener(this);
		webService.SyncGet(map);
	}

	/**
	 * Flag 0 carries a JSON photo list, and flag 100 carries the delete result as plain integer
	 * text, where 1 means success.
	 */
	public void onWebServiceReceive(String method, int flag, String result) {
		try {
			if (flag == 0) {
				JSONObject obj = new JSONObject(result);
				int state = obj.getInt("state");
				// State 0 is success and 2002 means no photos. Any other state shows a generic
				// error and keeps the old list.
				if (state == 0) {
					if (flag == 0) {
						imgUrl = obj.getString("imgUrl");
						smallUrl = obj.getString("smallUrl");
						imgList = obj.getJSONArray("photos");
						setPhotos();
					}
				} else if (state == 2002) {
					Toast.makeText(this, R.string.no_result, 3 * 1000).show();
				} else
					Toast.makeText(this, R.string.getdataerror, 3 * 1000)
							.show();
			} else if (flag == 100) {
				if (Integer.parseInt(result) == 1) {
					Toast.makeText(this, R.string.del_suc, 3 * 1000).show();
					getPotos();
				} else
					Toast.makeText(this, R.string.del_failed, 3 * 1000).show();
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private void setPhotos() {
		flipper.removeAllViews();
		// A thumbnail is a third of the flipper width, with height two thirds of that: a
		// 1080-pixel flipper gives w = 360 and h = 240.
		int w = flipper.getWidth() / 3;
		int h = (int) (w / 3.0f * 2);
		Log.i("width", String.valueOf(w));
		LayoutParams params = new LayoutParams(w, h);
		params.gravity = Gravity.CENTER_HORIZONTAL;

		// This clears the old highlight using the old index and array before both are replaced.
		if (listImage != null && listImage.length > 0)
			listImage[index].setBackgroundResource(R.drawable.pic_bg);
		index = 0;
		listImage = new ImageView[imgList.length()];

		// three thumbnails per flipper page
		LinearLayout layout = null;
		for (int i = 0; i < imgList.length(); i++) {
			try {
				JSONObject obj = imgList.getJSONObject(i);

				// The first photo also fills the main image and the time label, matching index 0.
				if (i == 0) {
					im.displayImage(imageView_Main, imgUrl
							+ obj.getString("photoName"), R.drawable.main_pic);

					TextView textView_Time = (TextView) findViewById(R.id.textView_Time);
					textView_Time.setText(obj.getString("createTime"));
				}

				// Every third photo starts a new horizontal page: 7 photos give pages at i = 0, 3
				// and 6, holding 3, 3 and 1 thumbnails.
				if (i % 3 == 0) {
					layout = new LinearLayout(this);
					layout.setOrientation(LinearLayout.HORIZONTAL);
					flipper.addView(layout);
				}

				ImageView img = new ImageView(this);
				img.setPadding(10, 10, 10, 10);
				img.setLayoutParams(params);
				img.setScaleType(ScaleType.FIT_XY);
				img.setAdjustViewBounds(true);
				img.setMaxHeight(h);
				img.setMaxWidth(w);
				// The view id is the list position, so the click handler gets the photo's index
				// back from v.getId().
				img.setId(i);
				// Touches on thumbnails go to onTouch, so a fling that starts on a thumbnail still
				// pages the flipper.
				img.setOnTouchListener(this);
				listImage[i] = img;
				img.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						try {
							// This moves the highlight from the old selection to the clicked one
							// and shows that photo full size with its time.
							listImage[index].setBackgroundResource(R.drawable.pic_bg);
							index = v.getId();
							JSONObject obj = imgList.getJSONObject(index);
							TextView textView_Time = (TextView) findViewById(R.id.textView_Time);
							textView_Time.setText(obj.getString("createTime"));
							im.displayImage(imageView_Main,
									imgUrl + obj.getString("photoName"),
									R.drawable.main_pic);
							listImage[index]
									.setBackgroundResource(R.drawable.pic_bg_selected);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				});
				// Thumbnails load from smallUrl plus the photo name, and full images from imgUrl
				// plus the same name.
				im.displayImage(img,
						smallUrl + obj.getString("photoName"),
						R.drawable.pic_bg, w, h);
				layout.addView(img);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		// Index 0 starts selected. This check skips the highlight when the list is empty.
		if (listImage.length > 0)
			listImage[index].setBackgroundResource(R.drawable.pic_bg_selected);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return detector.onTouchEvent(event);
	}

	@Override
	public boolean onDown(MotionEvent e) {
		return true;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		// A leftward drag of more than 100 pixels shows the next page, and a rightward one shows
		// the previous. For example, going from x = 400 to x = 250 is 150 > 100, so it shows the
		// next page.
		if (e1.getX() - e2.getX() > FLING_MIN_DISTANCE) {
			flipper.setInAnimation(AnimationUtils.loadAnimation(this,
					R.anim.push_left_in));
			flipper.setOutAnimation(AnimationUtils.loadAnimation(this,
					R.anim.push_left_out));
			flipper.showNext();
			return true;
		} else if (e1.getX() - e2.getX() < -FLING_MIN_DISTANCE) {
			flipper.setInAnimation(AnimationUtils.loadAnimation(this,
					R.anim.push_right_in));
			flipper.setOutAnimation(AnimationUtils.loadAnimation(this,
					R.anim.push_right_out));
			flipper.showPrevious();
			return true;
		}
		return false;
	}

	@Override
	public void onLongPress(MotionEvent e) {

	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {

		return false;
	}

	@Override
	public void onShowPress(MotionEvent e) {

	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {

		return false;
	}

	@Override
	public boolean onTouch(View view, MotionEvent event) {
		// A down is only recorded and fed to the detector, and returning false lets the thumbnail
		// still get its click.
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			x1 = event.getX();
			y1 = event.getY();
			detector.onTouchEvent(event);
			return false;
		} else if (event.getAction() == MotionEvent.ACTION_UP) {
			x2 = event.getX();
			y2 = event.getY();
			// A release within 6 pixels horizontally counts as a tap: the detector is skipped and
			// the click goes through. For any larger movement, the detector decides whether a
			// fling consumes the event.
			if (Math.abs(x1 - x2) < 6)
				return false;
			else if (Math.abs(x1 - x2) > 60)
				return detector.onTouchEvent(event);
			return detector.onTouchEvent(event);
		}
		return detector.onTouchEvent(event);
	}

}
