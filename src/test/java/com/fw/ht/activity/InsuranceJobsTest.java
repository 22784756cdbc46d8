/*
 * Drives the insurance, renewal and payment screens under Robolectric against the test server's
 * model. It checks which screen each insurance status opens, the photo form with its camera and
 * crop round trips, the crop screen on its own, and the orders that WeChat payment leaves on the
 * server. Tests set a device's insurance record in the model, open Home through homeWith and tap
 * its tile, then open the started intent as the next screen. Two pieces of state are shared across
 * tests: the Home controller, paused after every test, and WXAPIFactory.nextPayErrCode, reset
 * there to user cancel so only tests that set ERR_OK see a paid result.
 */
package com.fw.ht.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.android.controller.ActivityController;

import android.Manifest;
import android.app.Activity;
import android.content.ClipboardManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.database.Cursor;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.fw.ht.R;
import com.fw.ht.widget.CropActivity;
import com.fw.ht.wxapi.WXPayEntryActivity;
import com.kevin.crop.UCrop;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import standin.server.Model;

/**
 * Native graphics mode gives real bitmap encoding and decoding, which the JPEGs written here, the
 * 640-pixel photo widths and the 200x200 crop check depend on.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class InsuranceJobsTest extends AppTestSupport {

	/**
	 * Order matters: the grant arrays passed to onRequestPermissionsResult line up with this array
	 * by index, so in refusedPermissionsAndMissingInputAreTold the DENIED at index 1 refuses
	 * READ_EXTERNAL_STORAGE.
	 */
	private static final String[] PHOTO_PERMISSIONS = { Manifest.permission.CAMERA,
			Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE };
	/**
	 * The form's nine photo slots in tap order; insuranceForm shoots into SLOTS[0] through
	 * SLOTS[8] and checks each slot by the same index.
	 */
	private static final int[] SLOTS = { R.id.iv_img1, R.id.iv_img2, R.id.iv_img3, R.id.iv_img4,
			R.id.iv_img5, R.id.iv_img6, R.id.iv_img7, R.id.iv_img8, R.id.iv_img9 };

	/**
	 * Set by homeWith and paused in pauseHome; it stays null in tests that open screens without
	 * Home, which is why the pause is guarded.
	 */
	private ActivityController<Home> home;

	@After
	public void pauseHome() {
		if (home != null) {
			home.pause();
		}
		// Putting the pay answer back to user cancel keeps an ERR_OK set by payResult or
		// paidPlatformRenewalOpensNoReview from turning the next test's payment into a paid one.
		WXAPIFactory.nextPayErrCode = BaseResp.ErrCode.ERR_USER_CANCEL;
	}

	/** The phone's media store, as far as a camera intent with a file Uri asks it: a scan keeps the file. */
	public static class MediaProvider extends ContentProvider {
		public Bundle call(String method, String path, Bundle extras) {
			Bundle out = new Bundle();
			out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(path)));
			return out;
		}
		public boolean onCreate() { return true; }
		public Cursor query(Uri uri, String[] columns, String where, String[] args, String order) { return null; }
		public String getType(Uri uri) { return null; }
		public Uri insert(Uri uri, ContentValues values) { return null; }
		public int delete(Uri uri, String where, String[] args) { return 0; }
		public int update(Uri uri, ContentValues values, String where, String[] args) { return 0; }
	}

	@Before
	public void phoneMediaStore() {
		// Registered before each test under the media store authority, so calls the app makes to
		// MediaStore resolve to MediaProvider.
		Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
	}

	private Home homeWith(int deviceId) {
		// Login goes through Main first so AppData already holds the account and this device when
		// Home is created and reads them.
		logInThroughMain(deviceId);
		home = Robolectric.buildActivity(Home.class).setup();
		return home.get();
	}

	private static Intent awaitStarted(Activity activity) {
		// A one-element array because the lambda cannot assign a local; it keeps the first
		// non-null intent the poll saw, and that intent is returned rather than calling
		// nextStarted again, since each call takes the next intent in turn.
		Intent[] started = new Intent[1];
		waitUntil(() -> (started[0] = nextStarted(activity)) != null);
		return started[0];
	}

	/** Taps Home's insurance tile and returns the screen it opens. */
	private static Intent insuranceTile(Home home) {
		// Polls through awaitStarted, so a screen started some time after the tap is still caught.
		clickText(home, R.string.insurance);
		return awaitStarted(home);
	}

	/** Gives the device an insurance record (a new one when it has none) with this status. */
	private void insuranceStatus(int deviceId, String status) {
		// The record is changed while holding the model's lock, as each model write in these tests
		// is.
		synchronized (server.model) {
			Model.Device device = server.model.device(deviceId);
			// Only a device without a record gets a new one with the next insurance id; an
			// existing record keeps its id and fields, so insuranceStatus(101, "0") followed by
			// insuranceStatus(101, "2") changes one record twice.
			if (device.insurance == null) {
				device.insurance = new Model.Insurance();
				device.insurance.id = server.model.nextInsuranceId();
			}
			device.insurance.status = status;
		}
	}

	private static void installWeChat() {
		// A bare PackageInfo named com.tencent.mm is enough for the package manager to list WeChat
		// as installed; before this call the pay buttons in renew and renewPlatform stop at the
		// download_wexin toast.
		PackageInfo info = new PackageInfo();
		info.packageName = "com.tencent.mm";
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
	}

	private static void writeJpeg(File file, int width, int height) throws Exception {
		try (FileOutputStream out = new FileOutputStream(file)) {
			// The bitmap is blank; only its size matters, e.g. 640x480 for camera shots and
			// 800x400 for the crop input.
			Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
	}

	/** Runs the crop screen on the intent given and saves; returns it finished. */
	private static CropActivity crop(Intent intent) {
		// setup takes the crop screen through create, start and resume with the given intent.
		CropActivity crop = Robolectric.buildActivity(CropActivity.class, intent).setup().get();
		ImageView image = ((com.kevin.crop.view.UCropView) crop.findViewById(R.id.weixin_act_ucrop)).getCropImageView();
		// An absent or unreadable input can finish the screen before any image loads, so the wait
		// also ends on finishing, and save is clicked only while the screen is still open.
		waitUntil(() -> image.getDrawable() != null || crop.isFinishing());
		if (!crop.isFinishing()) {
			crop.findViewById(R.id.crop_act_save_fab).performClick();
		}
		return crop;
	}

	/** Plays the camera the form just started, crops the shot and hands the result back. */
	private static void shoot(Insurance insurance) throws Exception {
		// nextStarted must return the camera intent here, so any earlier started intent, such as
		// the permission dialog, has to be taken off before shoot runs.
		Intent camera = nextStarted(insurance);
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		// The form names the output file in EXTRA_OUTPUT; writing a 640x480 JPEG there plays the
		// camera's part.
		writeJpeg(new File(output.getPath()), 640, 480);
		// RESULT_OK with no data, since a camera given EXTRA_OUTPUT returns its picture through
		// that file.
		shadowOf(insurance).receiveResult(camera, Activity.RESULT_OK, null);
		// The form answers the camera result by starting the crop screen, taken here as the next
		// started intent.
		Intent cropIntent = nextStarted(insurance);
		CropActivity crop = crop(cropIntent);
		// The crop's own result code and intent are delivered, so a failed crop reaches the form
		// the same way a successful one does.
		shadowOf(insurance).receiveResult(cropIntent, shadowOf(crop).getResultCode(), shadowOf(crop).getResultIntent());
	}

	private static void fillIn(Insurance insurance) {
		// fields and values are parallel arrays: the value at index i goes into the field at index
		// i.
		int[] fields = { R.id.et_name, R.id.et_idcard, R.id.et_mobile, R.id.et_vin };
		String[] values = { "Chen Jie", "440300199909094321", "13800000009", "LSVAM4187C2100001" };
		for (int i = 0; i < 4; i++) {
			((EditText) insurance.findViewById(fields[i])).setText(values[i]);
		}
	}

	@Test
	public void insuranceTileShowsThePolicy() {
		Intent ok = insuranceTile(homeWith(101));
		assertEquals(InsuranceOk.class.getName(), ok.getComponent().getClassName());
		assertEquals("PICC2024000101", ok.getStringExtra("num"));
		assertEquals("199", ok.getStringExtra("amount"));
		assertEquals("400-800-0000", ok.getStringExtra("tel"));
		// Only the time's shape, yyyy/MM/dd HH:mm:ss, is checked, since its value comes from the
		// server's clock.
		assertTrue(ok.getStringExtra("time").matches("\\d{4}/\\d\\d/\\d\\d \\d\\d:\\d\\d:\\d\\d"));
	}

	@Test
	public void modelGateExpiryAndEachStatus() {
		Home home = homeWith(101);
		// Model 150 has no insurance, so the tap ends in the no_insurance toast.
		appData().setSelectedDeviceModel(150);
		clickText(home, R.string.insurance);
		assertTrue(waitForToast(R.string.no_insurance));

		// Model 201 with device 102, which has no record, opens the editable form.
		appData().setSelectedDeviceModel(201);
		appData().setSelectedDevice(102);
		Intent form = insuranceTile(home);
		assertEquals(Insurance.class.getName(), form.getComponent().getClassName());
		assertTrue(form.getBooleanExtra("editable", false));

		appData().setSelectedDeviceModel(200);
		appData().setSelectedDevice(101);
		// Statuses 0 and 1 open InsuranceFailed with type equal to the status; status 3 opens
		// Renew, which gets no type extra, so getIntExtra returns its default -1, hence the
		// expected value status == 3 ? -1 : status.
		for (int status : new int[] { 0, 1, 3 }) {
			insuranceStatus(101, String.valueOf(status));
			Intent next = insuranceTile(home);
			assertEquals((status == 3 ? Renew.class : InsuranceFailed.class).getName(), next.getComponent().getClassName());
			assertEquals(status == 3 ? -1 : status, next.getIntExtra("type", -1));
		}

		synchronized (server.model) {
			// A hire that ended one day ago, now minus Model.DAY, counts as expired.
			server.model.device(101).hireExpire = System.currentTimeMillis() - Model.DAY;
		}
		clickText(home, R.string.insurance);
		assertTrue(waitForToast(R.string.device_expire));
		// Nothing started shows the expiry toast took the place of navigation.
		assertEquals(null, nextStarted(home));
	}

	@Test
	public void insuranceForm() throws Exception {
		// Device 102 has no record, so the tile opens the empty editable form.
		Intent form = insuranceTile(homeWith(102));
		Insurance insurance = Robolectric.buildActivity(Insurance.class, form).setup().get();
		fillIn(insurance);
		insurance.findViewById(R.id.iv_img1).performClick();
		// Tapping a slot without permissions asks for PHOTO_PERMISSIONS with request code 0, the
		// code answered below.
		assertEquals(0, shadowOf(insurance).getLastRequestedPermission().requestCode);
		nextStarted(insurance); // the permission dialog
		// Granting in the shadow application first makes later permission checks pass, so the
		// other eight slots go straight to the camera, as shoot expects.
		shadowOf(insurance.getApplication()).grantPermissions(PHOTO_PERMISSIONS);
		// Delivering the grant for request 0 lets the form go on and start the camera for the
		// first slot.
		insurance.onRequestPermissionsResult(0, PHOTO_PERMISSIONS, new int[] { PackageManager.PERMISSION_GRANTED,
				PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED });
		// an older, larger photo in the first slot's file is replaced whole
		File older = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "insurance/photo0.jpg");
		// The 1 << 20 = 1,048,576-byte file exists before any shot; the check after the loop that
		// it is now smaller shows the first shot overwrote it instead of adding to it.
		older.getParentFile().mkdirs();
		Files.write(older.toPath(), new byte[1 << 20]);
		for (int slot = 0; slot < 9; slot++) {
			// Slot 0 was tapped before the permission answer and its camera is already pending, so
			// only slots 1 to 8 are tapped here.
			if (slot > 0) {
				insurance.findViewById(SLOTS[slot]).performClick();
			}
			shoot(insurance);
			ImageView image = (ImageView) insurance.findViewById(SLOTS[slot]);
			// A width of 640 means the slot shows the decoded shot rather than its placeholder.
			assertEquals(640, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());
		}
		assertTrue(older.length() < 1 << 20);
		insurance.findViewById(R.id.btn_submit).performClick();

		// Submitting uploads the form and then opens InsuranceFailed with type 0 while the form
		// finishes.
		Intent review = awaitStarted(insurance);
		assertEquals(InsuranceFailed.class.getName(), review.getComponent().getClassName());
		assertEquals(0, review.getIntExtra("type", -1));
		assertTrue(insurance.isFinishing());
		// Device 102's record on the server now has status "0", the entered name and all nine
		// images.
		Model.Insurance saved = server.model.device(102).insurance;
		assertEquals("0", saved.status);
		assertEquals("Chen Jie", saved.name);
		assertEquals(9, saved.imgs.size());
	}

	@Test
	public void refusedPermissionsAndMissingInputAreTold() throws Exception {
		// Started with only the editable extra, so the form's own checks on permissions and input
		// are exercised without server data.
		Insurance insurance = start(Insurance.class, new Intent().putExtra("editable", true));
		insurance.findViewById(R.id.iv_img3).performClick();
		nextStarted(insurance); // the permission dialog
		// One DENIED among three answers is enough for the permission_denied toast, and no camera
		// starts.
		insurance.onRequestPermissionsResult(0, PHOTO_PERMISSIONS, new int[] { PackageManager.PERMISSION_GRANTED,
				PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED });
		assertEquals(insurance.getString(R.string.insurance_permission_denied), latestToast());
		assertEquals(null, nextStarted(insurance));

		// Submitting with all four fields blank stops at the fields_empty toast.
		insurance.findViewById(R.id.btn_submit).performClick();
		assertEquals(insurance.getString(R.string.insurance_fields_empty), latestToast());
		fillIn(insurance);
		// With permissions granted in the app, the tap on slot 1 starts the camera directly, which
		// shoot requires.
		shadowOf(insurance.getApplication()).grantPermissions(PHOTO_PERMISSIONS);
		insurance.findViewById(R.id.iv_img1).performClick();
		shoot(insurance);
		// Filled fields with one photo out of nine give photos_missing, and the form stays open.
		insurance.findViewById(R.id.btn_submit).performClick();
		assertEquals(insurance.getString(R.string.insurance_photos_missing), latestToast());
		assertFalse(insurance.isFinishing());
	}

	@Test
	public void cropsToTheAskedRatioAndSize() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		File in = new File(app.getCacheDir(), "in.jpg");
		File out = new File(app.getCacheDir(), "out.jpg");
		writeJpeg(in, 800, 400);
		Intent intent = new Intent(app, CropActivity.class).putExtra(UCrop.EXTRA_INPUT_URI, Uri.fromFile(in))
				.putExtra(UCrop.EXTRA_OUTPUT_URI, Uri.fromFile(out)).putExtra(UCrop.EXTRA_ASPECT_RATIO_SET, true)
				.putExtra(UCrop.EXTRA_ASPECT_RATIO_X, 1f).putExtra(UCrop.EXTRA_ASPECT_RATIO_Y, 1f)
				.putExtra(UCrop.EXTRA_MAX_SIZE_SET, true).putExtra(UCrop.EXTRA_MAX_SIZE_X, 200)
				.putExtra(UCrop.EXTRA_MAX_SIZE_Y, 300);
		// crop() clicks save, so the screen finishes with RESULT_OK and hands back the output Uri.
		CropActivity crop = crop(intent);
		assertTrue(crop.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(crop).getResultCode());
		assertEquals(Uri.fromFile(out), shadowOf(crop).getResultIntent().getParcelableExtra(UCrop.EXTRA_OUTPUT_URI));
		Bitmap saved = BitmapFactory.decodeFile(out.getPath());
		assertEquals(200, saved.getWidth());
		assertEquals(200, saved.getHeight());
	}

	@Test
	public void unreadableOrMissingUriReturns96() {
		Context app = RuntimeEnvironment.getApplication();
		Intent intent = new Intent(app, CropActivity.class)
				.putExtra(UCrop.EXTRA_INPUT_URI, Uri.fromFile(new File(app.getCacheDir(), "none.jpg")))
				.putExtra(UCrop.EXTRA_OUTPUT_URI, Uri.fromFile(new File(app.getCacheDir(), "out.jpg")));
		for (Intent each : new Intent[] { intent, new Intent(app, CropActivity.class) }) {
			CropActivity crop = crop(each);
			assertTrue(crop.isFinishing());
			assertEquals(UCrop.RESULT_ERROR, shadowOf(crop).getResultCode());
			assertNotNull(shadowOf(crop).getResultIntent().getSerializableExtra(UCrop.EXTRA_ERROR));
		}
	}

	@Test
	public void eachInsuranceStatusScreen() {
		insuranceStatus(101, "0");
		Home home = homeWith(101);
		InsuranceFailed review = start(InsuranceFailed.class, insuranceTile(home));
		assertEquals(View.VISIBLE, review.findViewById(R.id.llReview).getVisibility());
		assertEquals(View.GONE, review.findViewById(R.id.ll_failed).getVisibility());
		// Started straight with type 1, so no server record is needed for this screen.
		InsuranceFailed refused = start(InsuranceFailed.class, new Intent().putExtra("type", 1));
		assertEquals(View.GONE, refused.findViewById(R.id.llReview).getVisibility());
		refused.findViewById(R.id.btnSubmit).performClick();
		Intent again = nextStarted(refused);
		assertEquals(Insurance.class.getName(), again.getComponent().getClassName());
		assertTrue(again.getBooleanExtra("editable", false));
		// The refusal screen finishes as it opens the form.
		assertTrue(refused.isFinishing());

		// Same device and same record, now status "2", so the tile leads to InsuranceOk.
		insuranceStatus(101, "2");
		InsuranceOk ok = start(InsuranceOk.class, insuranceTile(home));
		assertEquals("PICC2024000101", ((TextView) ok.findViewById(R.id.tvID)).getText().toString());
		assertEquals("400-800-0000", ((TextView) ok.findViewById(R.id.tvTel)).getText().toString());
		// Copy puts the policy number on the clipboard as the first clip item.
		ok.findViewById(R.id.ivCopy).performClick();
		ClipboardManager clipboard = (ClipboardManager) ok.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals("PICC2024000101", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
		ok.findViewById(R.id.ivTel).performClick();
		// ACTION_DIAL with a tel: Uri opens the dialer with the number without placing a call.
		Intent dial = nextStarted(ok);
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:400-800-0000", dial.getDataString());
		// btnSumbit opens the stored record; its fields load from the server, hence the wait on
		// the name.
		ok.findViewById(R.id.btnSumbit).performClick();
		Insurance record = start(Insurance.class, nextStarted(ok));
		EditText name = (EditText) record.findViewById(R.id.et_name);
		assertTrue(waitUntil(() -> name.getText().toString().equals("Li Ming")));
		// Disabled fields and a hidden submit button keep the record read-only.
		assertFalse(name.isEnabled());
		assertEquals(View.GONE, record.findViewById(R.id.btn_submit).getVisibility());
		ImageView photo = (ImageView) record.findViewById(R.id.iv_img1);
		// the server's 4:3 photo in place of the square placeholder
		assertTrue(waitUntil(() -> photo.getDrawable().getIntrinsicWidth() * 3 == photo.getDrawable().getIntrinsicHeight() * 4));
		photo.performClick();
		// Tapping a photo in the read-only record starts nothing.
		assertEquals(null, nextStarted(record));
	}

	@Test
	public void insuranceLinks() {
		// Logging in with device 102 fills AppData with the two insurance URLs the link rows open.
		logInThroughMain(102);
		// With model 201 the first link row is hidden and the second opens getInsuranceUrl2.
		Insurance2 links = start(Insurance2.class, new Intent().putExtra("model", 201));
		assertEquals(View.GONE, links.findViewById(R.id.rl_lianjie1).getVisibility());
		links.findViewById(R.id.rl_lianjie2).performClick();
		assertEquals(appData().getInsuranceUrl2(), nextStarted(links).getStringExtra("url"));
		assertTrue(appData().getInsuranceUrl2().endsWith("insurance2.html"));
		// Without a model extra the second row is hidden and the first opens Currency_web with
		// getInsuranceUrl1.
		links = start(Insurance2.class, new Intent());
		assertEquals(View.GONE, links.findViewById(R.id.rl_lianjie2).getVisibility());
		links.findViewById(R.id.rl_lianjie1).performClick();
		Intent page = nextStarted(links);
		assertEquals(Currency_web.class.getName(), page.getComponent().getClassName());
		assertEquals(appData().getInsuranceUrl1(), page.getStringExtra("url"));
		// The add-insurance row opens the editable form.
		links.findViewById(R.id.ll_add_insure).performClick();
		assertTrue(nextStarted(links).getBooleanExtra("editable", false));
	}

	/** Taps confirm, and on an order hands the WeChat answer to WXPayEntryActivity. */
	private static WXPayEntryActivity pay(Activity screen) {
		// Taps confirm, waits for the screen's next started intent and checks it targets
		// WXPayEntryActivity, so the caller must have met every precondition (terms, pay type,
		// WeChat installed) beforehand.
		screen.findViewById(R.id.btnConfirm).performClick();
		Intent wechat = awaitStarted(screen);
		// The app's WeChat request comes back as a start of WXPayEntryActivity carrying the answer
		// in its intent.
		assertEquals(WXPayEntryActivity.class.getName(), wechat.getComponent().getClassName());
		// Confirm is disabled while the payment is open.
		assertFalse(screen.findViewById(R.id.btnConfirm).isEnabled());
		WXPayEntryActivity result = start(WXPayEntryActivity.class, wechat);
		// Idling the main looper lets the entry screen's result handling, broadcasts and any
		// screen it starts run before the caller checks them.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		return result;
	}

	@Test
	public void renew() {
		// Status "3" on device 102, a model 201 device, opens Renew.
		insuranceStatus(102, "3");
		Renew renew = start(Renew.class, insuranceTile(homeWith(102)));
		TextView money = (TextView) renew.findViewById(R.id.tvMoney);
		// Prices arrive from the server; the first option's 99 is shown once they are in.
		assertTrue(waitUntil(() -> money.getText().toString().equals("99")));
		assertEquals(renew.getString(R.string.thousand_50), ((RadioButton) renew.findViewById(R.id.rb1)).getText());
		// The second option shows 199.
		renew.findViewById(R.id.rb2).performClick();
		assertEquals("199", money.getText().toString());

		// With the terms box unchecked, confirm answers with confirm_insurance_terms.
		renew.findViewById(R.id.btnConfirm).performClick();
		assertEquals(renew.getString(R.string.confirm_insurance_terms), latestToast());
		renew.findViewById(R.id.checkBox_Remember).performClick();
		// cbPay starts checked: this click clears it, so confirm gives select_pay_type, and the
		// next click sets it again.
		renew.findViewById(R.id.cbPay).performClick();
		renew.findViewById(R.id.btnConfirm).performClick();
		assertEquals(renew.getString(R.string.select_pay_type), latestToast());
		renew.findViewById(R.id.cbPay).performClick();
		renew.findViewById(R.id.btnConfirm).performClick();
		// Without a package named com.tencent.mm, confirm stops at download_wexin.
		assertEquals(renew.getString(R.string.download_wexin), latestToast());

		installWeChat();
		// The pay answer is user cancel, reset in pauseHome, so the entry screen finishes and
		// confirm is enabled again.
		WXPayEntryActivity result = pay(renew);
		assertTrue(result.isFinishing());
		assertTrue(renew.findViewById(R.id.btnConfirm).isEnabled());
		Model.Order order = server.model.orders.get(0);
		// The fee is the shown price in hundredths: 199 becomes 19900.
		assertEquals(19900, order.totalFee);
		// businessType 2 and businessObj "0" are what this insurance renewal order carries.
		assertEquals(2, order.businessType);
		assertEquals("0", order.businessObj);
	}

	@Test
	public void otherModelsPayTheirOwnPrices() {
		// Device 101's model has its own price list: 20 for the first option and 60 for the third.
		insuranceStatus(101, "3");
		Renew renew = start(Renew.class, insuranceTile(homeWith(101)));
		TextView money = (TextView) renew.findViewById(R.id.tvMoney);
		assertTrue(waitUntil(() -> money.getText().length() > 0));
		assertEquals("20", money.getText().toString());
		renew.findViewById(R.id.checkBox_Remember).performClick();
		installWeChat();
		// Each pay call leaves one order, in order of payment; the cancelled first payment
		// re-enables confirm so the second can run.
		pay(renew);
		renew.findViewById(R.id.rb3).performClick();
		assertEquals("60", money.getText().toString());
		pay(renew);
		// 20 becomes 2000 and 60 becomes 6000 in hundredths.
		assertEquals(2000, server.model.orders.get(0).totalFee);
		assertEquals(6000, server.model.orders.get(1).totalFee);
	}

	@Test
	public void renewPlatform() {
		Home home = homeWith(101);
		clickText(home, R.string.renew);
		// Home's renew tile opens RechargeActicity, which loads the device's serial number, expiry
		// and price.
		RechargeActicity recharge = start(RechargeActicity.class, nextStarted(home));
		TextView money = (TextView) recharge.findViewById(R.id.tvMoney);
		TextView sn = (TextView) recharge.findViewById(R.id.tvSN);
		assertTrue(waitUntil(() -> sn.getText().length() > 0 && money.getText().length() > 0));
		assertEquals("358899050000101", sn.getText().toString());
		// Only the start of the expiry text is checked, since the date depends on the server's
		// seed.
		assertTrue(((TextView) recharge.findViewById(R.id.tvExpreid)).getText().toString().startsWith("20"));
		assertEquals("60", money.getText().toString());
		// model 201's prices, answered last, leave this model's price on screen
		recharge.onWebServiceReceive("GetURL", 3, "{\"platform2\":[{\"item1\":\"70\"}]}");
		assertEquals("60", money.getText().toString());
		// The second option costs 110 for this model.
		recharge.findViewById(R.id.rb2).performClick();
		assertEquals("110", money.getText().toString());
		recharge.findViewById(R.id.btnConfirm).performClick();
		assertEquals(recharge.getString(R.string.download_wexin), latestToast());

		installWeChat();
		pay(recharge);
		assertTrue(recharge.findViewById(R.id.btnConfirm).isEnabled());
		Model.Order order = server.model.orders.get(0);
		// 110 becomes 11000, and this platform order carries businessObj "1".
		assertEquals(11000, order.totalFee);
		assertEquals("1", order.businessObj);
	}

	@Test
	public void model201PaysItsDecimalPrice() {
		synchronized (server.model) {
			// The platform2 list holds decimal prices, so the first option shows 0.5.
			server.model.prices.put("platform2", Arrays.asList("0.5", "1", "1.5"));
		}
		logInThroughMain(102);
		// The controller is kept so the screen can be taken down to destroy at the end.
		ActivityController<RechargeActicity> shown = Robolectric.buildActivity(RechargeActicity.class).setup();
		RechargeActicity recharge = shown.get();
		assertTrue(waitUntil(() -> ((TextView) recharge.findViewById(R.id.tvMoney)).getText().toString().equals("0.5")));
		installWeChat();
		pay(recharge);
		// 0.5 in hundredths is 50.
		assertEquals(50, server.model.orders.get(0).totalFee);
		shown.pause().stop().destroy();
		// After pause, stop and destroy, no receiver for com.fw.ht.pay may be left registered.
		assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().stream()
				.noneMatch(receiver -> receiver.getIntentFilter().hasAction("com.fw.ht.pay")));
	}

	@Test
	public void payResult() {
		insuranceStatus(101, "3");
		Renew renew = start(Renew.class, insuranceTile(homeWith(101)));
		assertTrue(waitUntil(() -> ((TextView) renew.findViewById(R.id.tvMoney)).getText().length() > 0));
		renew.findViewById(R.id.checkBox_Remember).performClick();
		installWeChat();
		// ERR_OK makes the next WeChat answer a paid one.
		WXAPIFactory.nextPayErrCode = BaseResp.ErrCode.ERR_OK;
		WXPayEntryActivity result = pay(renew);
		// A paid insurance order makes the entry screen open InsuranceFailed with type 0.
		Intent review = nextStarted(result);
		assertEquals(InsuranceFailed.class.getName(), review.getComponent().getClassName());
		assertEquals(0, review.getIntExtra("type", -1));
		assertTrue(result.isFinishing());
		List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
		// The last broadcast is the com.fw.ht.pay result; the default 0 in getIntExtra makes a
		// missing Result extra fail the check for 1.
		assertEquals("com.fw.ht.pay", sent.get(sent.size() - 1).getAction());
		assertEquals(1, sent.get(sent.size() - 1).getIntExtra("Result", 0));
		// Confirm stays disabled after a paid order.
		assertFalse(renew.findViewById(R.id.btnConfirm).isEnabled());

		// the same answer handed in again is not paid
		WXPayEntryActivity again = start(WXPayEntryActivity.class, result.getIntent());
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals(null, nextStarted(again));
		sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
		// The default 1 means only an explicit Result 0 passes, so the second handling must
		// broadcast the not-paid answer itself.
		assertEquals(0, sent.get(sent.size() - 1).getIntExtra("Result", 1));
	}

	@Test
	public void paidPlatformRenewalOpensNoReview() {
		// A platform renewal paid with ERR_OK finishes the entry screen without starting any
		// screen, and confirm stays disabled.
		logInThroughMain(101);
		RechargeActicity recharge = start(RechargeActicity.class, new Intent());
		assertTrue(waitUntil(() -> ((TextView) recharge.findViewById(R.id.tvMoney)).getText().length() > 0));
		installWeChat();
		WXAPIFactory.nextPayErrCode = BaseResp.ErrCode.ERR_OK;
		WXPayEntryActivity result = pay(recharge);
		assertTrue(result.isFinishing());
		assertEquals(null, nextStarted(result));
		assertFalse(recharge.findViewById(R.id.btnConfirm).isEnabled());
	}
}
