/*
 * Robolectric tests drive the settings screens against the in-process `server.model`: the geofence
 * list, the Google and Baidu zone editors, the typed zone form, alarm switches, device commands
 * and their history, device info, password change and the user profile. Each test logs in as a
 * device and builds an activity from an intent. The intent comes from a Home tile or is captured
 * from the previous screen's `startActivity`. Map-screen results are handed back with
 * `receiveResult`, so a whole list, editor, result and reload chain runs in one test. Checks read
 * views, toasts and the model, and seeding or clearing the model happens inside `synchronized
 * (server.model)`.
 */
package com.fw.ht.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.MapView;
import com.fw.gps.model.RingView;
import com.fw.ht.R;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;

import standin.server.Model;

@RunWith(RobolectricTestRunner.class)
public class SettingsJobsTest extends AppTestSupport {

	/** The intent Home's tile sends. */
	private static Intent fromHome(int title) {
		// `setup()` takes Home to resumed, so its tiles exist to click. After the tile's intent is
		// captured, Home is paused so it is not still resumed while the next screen is built from
		// that intent.
		ActivityController<Home> home = Robolectric.buildActivity(Home.class).setup();
		clickText(home.get(), title);
		Intent intent = nextStarted(home.get());
		home.pause();
		return intent;
	}

	private static String text(Activity activity, int id) {
		// Searching from the decor view finds the id anywhere in the window, not only inside the
		// content view.
		return text(activity.getWindow().getDecorView(), id);
	}

	private static String text(View root, int id) {
		// The cast requires the id to name a `TextView` or a subclass such as `EditText`. A
		// missing id fails with a `NullPointerException`, and any other view type fails with a
		// `ClassCastException`.
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	private static void type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	private static ListView listWithRows(Activity activity, int id, int rows) {
		ListView list = (ListView) activity.findViewById(id);
		// Rows load asynchronously, so this waits for the adapter count to be exactly `rows` and
		// for at least one child to be laid out. Callers can then use `getChildAt` safely. In
		// `geofenceList` the count goes 2, then 1 after a delete.
		assertTrue(waitUntil(() -> list.getAdapter().getCount() == rows && list.getChildCount() > 0));
		return list;
	}

	private static GoogleMap googleMap(DeviceZonePointG screen) {
		// The map is reached through the fragment registered under `R.id.map` in the support
		// fragment manager.
		return ((SupportMapFragment) screen.getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
	}

	@Test
	public void geofenceList() {
		// Device 101 is expected to start with two zones: "Home" (id 1, radius 500) first and
		// "Office" second.
		logInWith(101);
		Intent intent = fromHome(R.string.safe_region);
		DeviceZone zones = Robolectric.buildActivity(DeviceZone.class, intent).setup().get();
		ListView list = listWithRows(zones, R.id.devicezone_listView, 2);
		assertEquals("Office", text(list.getChildAt(1), R.id.myzone_list_item_textView_name));

		// a tap opens the zone on the map (Google here)
		list.performItemClick(list.getChildAt(0), 0, 0);
		// Each default below is the opposite of the expected value, so a missing extra fails the
		// assertion. The radius arrives as a string extra, not an int.
		Intent edit = nextStarted(zones);
		assertEquals(DeviceZonePointG.class.getName(), edit.getComponent().getClassName());
		assertFalse(edit.getBooleanExtra("New", true));
		assertEquals(1, edit.getIntExtra("id", 0));
		assertEquals("Home", edit.getStringExtra("name"));
		assertEquals("500", edit.getStringExtra("radius"));

		// long press, delete, confirm: the list reloads without it
		list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(1), 1, 1);
		// `clickOnItem(1)` picks the second entry of the long-press list dialog. The following
		// positive button confirms the deletion.
		shadowOf(latestDialog()).clickOnItem(1);
		clickDialog(DialogInterface.BUTTON_POSITIVE);
		assertTrue(waitForToast(R.string.deleteSuccess));
		listWithRows(zones, R.id.devicezone_listView, 1);

		zones.findViewById(R.id.button_add).performClick();
		// The default `false` means the assertion only passes if the add button really sets "New"
		// to true.
		assertTrue(nextStarted(zones).getBooleanExtra("New", false));

		// with no zone left the add screen opens by itself
		list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(0), 0, 0);
		shadowOf(latestDialog()).clickOnItem(1);
		clickDialog(DialogInterface.BUTTON_POSITIVE);
		// No tap starts this screen; it follows the delete reply, which arrives later, so the test
		// polls for it.
		assertTrue(waitUntil(() -> shadowOf(zones).peekNextStartedActivity() != null));
		assertTrue(nextStarted(zones).getBooleanExtra("New", false));
	}

	private static int colour(View row) {
		// The cast assumes list rows use plain `ColorDrawable` backgrounds.
		return ((ColorDrawable) row.getBackground()).getColor();
	}

	@Test
	public void longPressHighlightsTheRowInAScrolledList() {
		logInWith(101);
		// Ids start at 100 so they stay clear of the seeded id 1. Together with the two seeded
		// zones this gives 32 rows.
		synchronized (server.model) {
			for (int i = 0; i < 30; i++) {
				Model.Geofence g = new Model.Geofence();
				g.id = 100 + i;
				g.name = "Zone " + i;
				g.lat = 22.5;
				g.lng = 114;
				g.radius = 200;
				server.model.device(101).geofences.add(g);
			}
		}
		DeviceZone zones = Robolectric.buildActivity(DeviceZone.class, new Intent()).setup().get();
		ListView list = listWithRows(zones, R.id.devicezone_listView, 32);
		// After scrolling, position 20 is child 0 and position 21 is child 1. The listener gets
		// adapter position 21 but must colour child 1. The checks pass only if the orange
		// highlight lands on that visible row and child 0 stays white.
		list.setSelection(20);
		assertTrue(waitUntil(() -> list.getFirstVisiblePosition() == 20));
		View row = list.getChildAt(1);
		list.getOnItemLongClickListener().onItemLongClick(list, row, 21, 21);
		assertEquals(Color.rgb(255, 117, 0), colour(row));
		assertEquals(Color.WHITE, colour(list.getChildAt(0)));

		// a reload reply without its state empties the list and tells the list view
		zones.onWebServiceReceive("GetGeofence", 0, "{}");
		assertEquals(0, list.getCount());
		assertTrue(waitForToast(R.string.getdataerror));
	}

	/** Metres a map pixel covers at this latitude and zoom (both stand-ins' projection). */
	private static double metresPerPixel(double lat, double zoom) {
		// Start from 156543.03 m per pixel at zoom 0, scale by cos(latitude) and halve for each
		// zoom level. At 22.6° and zoom 14: 156543.03 × 0.9232 / 16384 ≈ 8.82 m per pixel, so a
		// 600 m ring has a radius of about 68 px.
		return 156543.03 * Math.cos(Math.toRadians(lat)) / Math.pow(2, zoom);
	}

	private static void assertRing(Activity screen, int metres, double lat, double zoom) {
		ViewGroup map = (ViewGroup) screen.findViewById(R.id.relativeLayout_map);
		// The ring is taken to be the last child added to the map container.
		RingView ring = (RingView) map.getChildAt(map.getChildCount() - 1);
		// A 1% tolerance absorbs rounding in the ring's own projection.
		assertEquals(metres / metresPerPixel(lat, zoom), ring.radius, ring.radius * 0.01);
		// The cast binds before the multiplication, so 68.02 px becomes 68 × 2 = 136 px. Both the
		// layout params and the measured width must match that.
		assertEquals((int) ring.radius * 2, ring.getLayoutParams().width);
		// Advancing the main looper by 100 ms lets the pending layout pass run, so `getWidth()`
		// reflects the new layout params.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		assertEquals((int) ring.radius * 2, ring.getWidth());
		assertEquals(screen.getString(R.string.radius) + " " + metres + " m", text(screen, R.id.textView_radius));
	}

	/** Saves the zone and hands the map screen's result back to the list, which reloads. */
	private static Intent save(Activity screen, DeviceZone zones, Intent request) {
		screen.findViewById(R.id.button_save).performClick();
		assertTrue(waitForToast(R.string.saveSucess));
		assertTrue(screen.isFinishing());
		// Result code 1 is what the screens return, not `RESULT_OK` (-1). `receiveResult` passes
		// the same code to the list so its reload branch runs.
		assertEquals(1, shadowOf(screen).getResultCode());
		Intent data = shadowOf(screen).getResultIntent();
		// The original request intent is passed back so the list sees the same request that
		// started the editor.
		shadowOf(zones).receiveResult(request, 1, data);
		return data;
	}

	@Test
	public void drawGeofence() {
		logInWith(101);
		DeviceZone zones = Robolectric.buildActivity(DeviceZone.class, new Intent()).setup().get();
		listWithRows(zones, R.id.devicezone_listView, 2);
		zones.findViewById(R.id.button_add).performClick();
		Intent add = nextStarted(zones);
		DeviceZonePointG screen = Robolectric.buildActivity(DeviceZonePointG.class, add).setup().get();
		GoogleMap map = googleMap(screen);
		// With no map type set, the Google editor opens and places one marker at the device's last
		// stored position.
		assertTrue(waitUntil(() -> map.getMarkers().size() == 1));
		Model.Position last = server.model.device(101).last();
		assertEquals(last.lat, map.getMarkers().get(0).getPosition().latitude, 1e-9);
		screen.findViewById(R.id.button_save).performClick();
		// The name is checked before anything is sent, so this save produces only a toast.
		assertTrue(waitForToast(R.string.name_empty));
		// a save answered with an error text is told as failed, and the screen stays
		screen.onWebServiceReceive("SaveGeofence", 0, "Server busy");
		assertTrue(waitForToast(R.string.savefailed));
		assertFalse(screen.isFinishing());

		// Calling the callback directly with a non-JSON body shows that an unparsable reply counts
		// as a failure without finishing the screen.
		type(screen, R.id.editText_name, "Gym");
		map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(22.6, 114.1), 14));
		screen.findViewById(R.id.button_increase).performClick();
		// One tap on increase is expected to give a 600 m ring centred on the camera target.
		assertRing(screen, 600, 22.6, 14);
		Intent data = save(screen, zones, add);
		// The saved centre is the camera target (22.6, 114.1), not the marker position. The new
		// zone is appended at index 2, after the two seeded zones.
		assertEquals(22.6, data.getDoubleExtra("lat", 0), 1e-9);
		assertEquals(600, data.getIntExtra("radius", 0));
		listWithRows(zones, R.id.devicezone_listView, 3);
		Model.Geofence saved = server.model.device(101).geofences.get(2);
		assertEquals("Gym", saved.name);
		assertEquals(114.1, saved.lng, 1e-9);
		assertEquals(600, saved.radius, 0);
	}

	@Test
	public void drawGeofenceOnBaidu() {
		logInWith(101);
		// Map type 2 makes the add button start the Baidu editor, `DeviceZonePoint`, as the next
		// assertion checks.
		appData().setMapType(2);
		DeviceZone zones = Robolectric.buildActivity(DeviceZone.class, new Intent()).setup().get();
		listWithRows(zones, R.id.devicezone_listView, 2);
		zones.findViewById(R.id.button_add).performClick();
		Intent add = nextStarted(zones);
		assertEquals(DeviceZonePoint.class.getName(), add.getComponent().getClassName());
		DeviceZonePoint screen = Robolectric.buildActivity(DeviceZonePoint.class, add).setup().get();
		MapView mapView = (MapView) screen.findViewById(R.id.bmapsView);
		BaiduMap map = mapView.getMap();
		// the device's icon is placed at its position and the map fits it
		assertTrue(waitUntil(() -> mapView.getChildCount() == 1 && map.getMapStatus().zoom == map.getMaxZoomLevel()));
		// At the maximum zoom, zoom-in leaves the level unchanged and disables its button. Two
		// zoom-outs then land on 17.
		screen.findViewById(R.id.button_zoomin).performClick();
		assertFalse(screen.findViewById(R.id.button_zoomin).isEnabled());
		screen.findViewById(R.id.button_zoomout).performClick();
		screen.findViewById(R.id.button_zoomout).performClick();
		assertEquals(17, map.getMapStatus().zoom, 0);

		// pan by dragging the map 200 px to the right: the centre moves west
		com.baidu.mapapi.model.LatLng before = map.getMapStatus().target;
		drag(mapView, 100, 300);
		com.baidu.mapapi.model.LatLng centre = map.getMapStatus().target;
		// At zoom 17 the 256 px world is 256 × 2^17 = 33,554,432 px wide, so 200 px is 72000 /
		// 33554432 ≈ 0.002146°. The centre moves by that amount to the west.
		assertEquals(before.longitude - 200 * 360 / (256 * Math.pow(2, 17)), centre.longitude, 1e-9);
		screen.findViewById(R.id.button_reduce).performClick();
		// One tap on reduce is expected to give a 400 m ring at the new centre.
		assertRing(screen, 400, centre.latitude, 17);
		type(screen, R.id.editText_name, "Gym");
		Intent data = save(screen, zones, add);
		assertEquals(400, data.getIntExtra("radius", 0));
		listWithRows(zones, R.id.devicezone_listView, 3);
		Model.Geofence saved = server.model.device(101).geofences.get(2);
		assertEquals(centre.latitude, saved.lat, 1e-9);
		assertEquals(centre.longitude, saved.lng, 1e-9);
	}

	private static void drag(View view, float fromX, float toX) {
		// The three events share one down time and are spaced 10 ms apart, all at y = 200. The map
		// therefore sees a single horizontal drag from `fromX` to `toX`.
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 200, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, toX, 200, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, toX, 200, 0));
	}

	/**
	 * Saves and waits for a toast. Used for validation failures, where the form stays open.
	 */
	private static void saveTold(DeviceZoneEdit form, int message) {
		form.findViewById(R.id.button_save).performClick();
		assertTrue(waitForToast(message));
	}

	@Test
	public void geofenceForm() {
		logInWith(101);
		// Coordinates and radius are passed as strings, the same way the list screen sends them.
		// With "New" false the title reads `edit_region`.
		Intent intent = new Intent().putExtra("New", false).putExtra("id", 1).putExtra("name", "Home")
				.putExtra("lat", "22.5431").putExtra("lng", "114.0579").putExtra("radius", "500");
		DeviceZoneEdit form = Robolectric.buildActivity(DeviceZoneEdit.class, intent).setup().get();
		assertEquals(form.getString(R.string.edit_region), text(form, R.id.textView_Title));
		type(form, R.id.EditText_radius, "");
		saveTold(form, R.string.radius_empty);
		type(form, R.id.EditText_radius, "50");
		saveTold(form, R.string.radius_error_100);
		// The radius is still "50" here, yet the coordinate error is reported. Later the
		// coordinate is still empty when the name error appears. The form therefore checks name,
		// then coordinates, then radius.
		type(form, R.id.EditText_lat, "north");
		saveTold(form, R.string.point_error);
		type(form, R.id.EditText_lat, "");
		saveTold(form, R.string.point_empty);
		// A single space counts as empty, so the name is trimmed before the check.
		type(form, R.id.editText_name, " ");
		saveTold(form, R.string.name_empty);

		// picked on the map: the map screen's centre and radius come back into the form
		form.findViewById(R.id.EditText_lat).performClick();
		Intent pick = nextStarted(form);
		DeviceZonePointG map = Robolectric.buildActivity(DeviceZonePointG.class, pick).setup().get();
		type(map, R.id.editText_name, "Home");
		googleMap(map).moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(22.55, 114.06), 15));
		map.findViewById(R.id.button_save).performClick();
		assertTrue(waitUntil(() -> map.isFinishing()));
		// The picker's own result code and intent are forwarded to the form as-is, so the form
		// fills its fields from that result.
		shadowOf(form).receiveResult(pick, shadowOf(map).getResultCode(), shadowOf(map).getResultIntent());
		assertEquals("22.55", text(form, R.id.EditText_lat));
		assertEquals("114.06", text(form, R.id.EditText_lng));
		// The picker returns a 100 m radius, which replaces the "50" typed earlier.
		assertEquals("100", text(form, R.id.EditText_radius));

		type(form, R.id.editText_name, "Home 2");
		form.findViewById(R.id.button_save).performClick();
		assertTrue(waitUntil(() -> form.isFinishing()));
		assertEquals(1, shadowOf(form).getResultCode());
		// The edited zone keeps its place at index 0 and its id 1; its name, centre and radius are
		// replaced.
		Model.Geofence zone = server.model.device(101).geofences.get(0);
		assertEquals("Home 2", zone.name);
		assertEquals(22.55, zone.lat, 1e-9);
		assertEquals(100, zone.radius, 0);
	}

	@Test
	public void alarmSettings() {
		logInWith(101);
		AlarmSet screen = Robolectric.buildActivity(AlarmSet.class, fromHome(R.string.AlarmSetting)).setup().get();
		CheckBox speeding = (CheckBox) screen.findViewById(R.id.checkBox_alarmSpeeding);
		assertFalse(speeding.isChecked());
		// Each checkbox click saves immediately, without a save button.
		screen.findViewById(R.id.checkBox_alarmOffline).performClick();
		assertTrue(waitForToast(R.string.saveSucess));
		// The 17 dash-separated flags are stored locally and must match the user's `warnStr` on
		// the server. A shorter 4-character form is stored alongside them.
		assertEquals("1-1-1-1-0-1-1-1-1-1-1-1-0-1-1-1-1", appData().getAlarmSet2());
		assertEquals("0101", appData().getAlarmSet());
		assertEquals(appData().getAlarmSet2(), server.model.user(1).warnStr);

		// the master box takes sound and vibration with it (three SetWarn calls, three toasts)
		screen.findViewById(R.id.checkBox_alarmAlert).performClick();
		assertFalse(screen.findViewById(R.id.checkBox_alertSound).isEnabled());
		// The master box sends three `SetWarn` requests, each with its own toast. Together with
		// the earlier toast this makes four.
		assertTrue(waitUntil(() -> ShadowToast.shownToastCount() == 4));
		assertTrue(server.model.user(1).warnStr.startsWith("0-0-0-1-0"));
		assertFalse(appData().getAlarmAlert() || appData().getAlertSound() || appData().getAlertVibration());

		// a refused SetWarn is told and stores nothing
		appData().setUserId(99);
		speeding.performClick();
		assertTrue(waitForToast(R.string.getdataerror));
		assertTrue(appData().getAlarmSet2().endsWith("-0-1-1-1-1"));
	}

	private static List<String> labels(ListView list) {
		List<String> labels = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Passing `null` as the recycled view builds each row fresh. This reads every label,
			// including rows that are not on screen.
			View row = list.getAdapter().getView(i, null, list);
			labels.add(((TextView) row.findViewById(R.id.textView_name)).getText().toString());
		}
		return labels;
	}

	/** Taps the Setting row with this label. */
	private static void tap(Setting setting, int label) {
		ListView list = (ListView) setting.findViewById(R.id.listView);
		// If the label is missing, `indexOf` returns -1 and `getView` fails, which fails the test.
		int i = labels(list).indexOf(setting.getString(label));
		list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
	}

	private static RadioButton radio(int label) {
		// Searches the newest dialog's whole window for a view whose text matches the string.
		return (RadioButton) findByText(latestDialog().getWindow().getDecorView(),
				RuntimeEnvironment.getApplication().getString(label));
	}

	private static boolean noDialogShowing() {
		// Passes once every dialog shown so far has been dismissed, including the loading dialog
		// of a reload.
		return waitUntil(() -> ShadowDialog.getShownDialogs().stream().noneMatch(d -> d.isShowing()));
	}

	/** Confirms the dialog and waits for the device's answer and the reloaded settings. */
	private static void confirmAndWait() {
		// Clearing toasts first stops a success toast from an earlier command from satisfying this
		// wait.
		ShadowToast.reset();
		clickDialog(DialogInterface.BUTTON_POSITIVE);
		assertTrue(waitForToast(R.string.commandsendsuccess));
		assertTrue(noDialogShowing());
	}

	private static Setting settingOf(int deviceId) {
		logInWith(deviceId);
		Setting setting = Robolectric.buildActivity(Setting.class, fromHome(R.string.Command)).setup().get();
		// Waits for the opening load's dialog to go away before any row is tapped.
		assertTrue(noDialogShowing());
		return setting;
	}

	@Test
	public void deviceCommands() {
		Setting setting = settingOf(102);
		// Device 102 must show exactly these ten commands, in this order.
		int[] expected = { R.string.oiloff, R.string.oilon, R.string.defence_area_1, R.string.defence_area_2,
				R.string.defence_area_3, R.string.defence_area_4, R.string.upload_interval, R.string.WIFISwitch,
				R.string.deviceinfo, R.string.change_password };
		List<String> labels = labels((ListView) setting.findViewById(R.id.listView));
		assertEquals(expected.length, labels.size());
		for (int i = 0; i < expected.length; i++) {
			assertEquals(setting.getString(expected[i]), labels.get(i));
		}
		tap(setting, R.string.oiloff);
		confirmAndWait();
		assertEquals(1, server.model.device(102).oilCut);

		tap(setting, R.string.defence_area_2);
		// The dialog opens on the device's stored state, which starts as closed.
		assertTrue(radio(R.string.close).isChecked());
		radio(R.string.open).performClick();
		confirmAndWait();
		assertEquals("1", server.model.device(102).settings.get("fangqu2"));
		tap(setting, R.string.defence_area_2);
		// Reopening shows open, so the confirmed setting was reloaded into the screen.
		assertTrue(radio(R.string.open).isChecked());
		clickDialog(DialogInterface.BUTTON_NEGATIVE);

		tap(setting, R.string.upload_interval);
		// The interval field is the first child of the first child of the dialog's custom frame.
		ViewGroup custom = (ViewGroup) latestDialog().findViewById(android.R.id.custom);
		((EditText) ((ViewGroup) custom.getChildAt(0)).getChildAt(0)).setText("20");
		confirmAndWait();
		assertEquals("20", server.model.device(102).settings.get("interval"));

		// The test expects an empty position history to make the command end with
		// `device_offline`.
		synchronized (server.model) {
			server.model.device(102).positions.clear();
		}
		tap(setting, R.string.oilon);
		clickDialog(DialogInterface.BUTTON_POSITIVE);
		assertTrue(waitForToast(R.string.device_offline));
	}

	@Test
	public void wifiDialogKeepsTheDeviceState() {
		Setting setting = settingOf(102);
		tap(setting, R.string.WIFISwitch);
		// Cancelling must not reset the radio, so the dialog still shows the device's "open" state
		// on the second visit.
		assertTrue(radio(R.string.open).isChecked());
		clickDialog(DialogInterface.BUTTON_NEGATIVE);
		tap(setting, R.string.WIFISwitch);
		assertTrue(radio(R.string.open).isChecked());
		confirmAndWait();
		assertEquals("1", server.model.device(102).settings.get("wifi"));
	}

	private static void scrollStops(ListView list) {
		// Reflection calls `AbsListView`'s private `reportScrollStateChange`. The list's scroll
		// listener then sees a touch scroll followed by idle, as when a finger lets go, which is
		// what triggers paging here.
		for (int state : new int[] { AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL,
				AbsListView.OnScrollListener.SCROLL_STATE_IDLE }) {
			ReflectionHelpers.callInstanceMethod(AbsListView.class, list, "reportScrollStateChange",
					ClassParameter.from(int.class, state));
		}
	}

	@Test
	public void commandHistory() {
		synchronized (server.model) {
			// Thirty-five commands are added, each a minute older than the last. Only the newest
			// is answered, and it has a response text.
			for (int i = 0; i < 35; i++) {
				Model.Command c = new Model.Command();
				c.id = i + 1;
				c.deviceId = 101;
				c.type = "DY";
				c.sendTime = System.currentTimeMillis() - i * Model.MINUTE;
				c.answered = i == 0 ? 1 : 0;
				c.responseText = i == 0 ? "Oil and power cut off" : "";
				c.responseTime = c.sendTime;
				server.model.commands.add(c);
			}
		}
		Setting setting = settingOf(101);
		setting.findViewById(R.id.button_list).performClick();
		SettingRecord record = Robolectric.buildActivity(SettingRecord.class, nextStarted(setting)).setup().get();
		// The first page holds 30 rows, newest first.
		ListView list = listWithRows(record, R.id.listView, 30);
		View answered = list.getChildAt(0), pending = list.getChildAt(1);
		assertEquals(record.getString(R.string.commandsendsuccess), text(answered, R.id.list_item_textView_Status));
		assertEquals("Oil and power cut off", text(answered, R.id.list_item_textView_Command));
		assertEquals(record.getString(R.string.commandsending), text(pending, R.id.list_item_textView_Status));
		// A pending command shows `commandsending` and hides its response line.
		assertEquals(View.GONE, pending.findViewById(R.id.list_item_textView_Command).getVisibility());

		list.setSelection(29);
		// Paging needs the last row on screen and the scroll to stop. The next load brings the
		// count to 35.
		assertTrue(waitUntil(() -> list.getLastVisiblePosition() == 29));
		scrollStops(list);
		listWithRows(record, R.id.listView, 35);
		record.findViewById(R.id.button_refresh).performClick();
		// Refresh empties the list at once and then reloads only the first page of 30.
		assertEquals(0, list.getCount());
		listWithRows(record, R.id.listView, 30);
		record.findViewById(R.id.button_send).performClick();
		assertEquals(Setting.class.getName(), nextStarted(record).getComponent().getClassName());
	}

	@Test
	public void deviceInfo() {
		Setting setting = settingOf(101);
		tap(setting, R.string.deviceinfo);
		DeviceInfo info = Robolectric.buildActivity(DeviceInfo.class, nextStarted(setting)).setup().get();
		assertTrue(waitUntil(() -> text(info, R.id.tv_name).length() > 0));
		Model.Device car = server.model.device(101);
		// The screen is expected to format the expiry at UTC+8 using this pattern.
		String expiry = java.time.Instant.ofEpochMilli(car.hireExpire).atOffset(java.time.ZoneOffset.ofHours(8))
				.format(java.time.format.DateTimeFormatter.ofPattern("yyyy/MM/dd HH:mm:ss"));
		assertEquals(info.getString(R.string.scr_device_name) + ": My Car", text(info, R.id.tv_name));
		assertEquals(info.getString(R.string.scr_device_sn) + ": " + car.sn, text(info, R.id.tv_sn));
		assertEquals(info.getString(R.string.scr_device_model) + ": 200", text(info, R.id.tv_model));
		assertEquals(info.getString(R.string.scr_sim) + ": " + car.sim, text(info, R.id.tv_sim));
		assertEquals(info.getString(R.string.scr_expire) + ": " + expiry, text(info, R.id.tv_expire));
		info.findViewById(R.id.button_back).performClick();
		// The back button finishes the screen without any further step.
		assertTrue(info.isFinishing());
	}

	/**
	 * Fills all three fields, saves and waits for the given toast.
	 */
	private static void changePassword(Password screen, String old, String new1, String new2, int told) {
		type(screen, R.id.editText_password, old);
		type(screen, R.id.editText_newpassword, new1);
		type(screen, R.id.editText_newpassword2, new2);
		screen.findViewById(R.id.button_save).performClick();
		assertTrue(waitForToast(told));
	}

	@Test
	public void changePasswordScreen() {
		Setting setting = settingOf(101);
		// Login is set to be remembered before the change; the stored password is then expected to
		// follow the new one.
		appData().setLoginRemember(true);
		tap(setting, R.string.change_password);
		Password screen = Robolectric.buildActivity(Password.class, nextStarted(setting)).setup().get();
		// The checks run old-password blank, new password empty, new password too short,
		// confirmation mismatch, then the server's answer. A wrong old password is refused by the
		// server, and the screen stays open.
		changePassword(screen, " ", "abcdef", "abcdef", R.string.old_password_cannot_be_empty);
		changePassword(screen, "123456", "", "", R.string.new_password_cannot_be_empty);
		changePassword(screen, "123456", "abc", "abc", R.string.new_password_length_error);
		changePassword(screen, "123456", "abcdef", "abcdeg", R.string.confirm_password_error);
		changePassword(screen, "111111", "abcdef", "abcdef", R.string.change_password_fail);
		assertFalse(screen.isFinishing());
		// The leading space is trimmed before the match check, so " abcdef" and "abcdef" agree and
		// "abcdef" is stored.
		changePassword(screen, "123456", " abcdef", "abcdef", R.string.change_password_success);
		assertTrue(screen.isFinishing());
		assertEquals("abcdef", appData().getUserPass());
		assertEquals("abcdef", server.model.user(1).password);
	}

	@Test
	public void profile() {
		Main main = Robolectric.buildActivity(Main.class, logIn()).setup().get();
		// Waits for the login reply to fill in the user's name in app data before the profile
		// screen reads it.
		assertTrue(waitUntil(() -> appData().getName().equals("Demo User")));
		main.finish();
		UserInfo screen = Robolectric.buildActivity(UserInfo.class, new Intent()).setup().get();
		assertEquals("Li Ming", text(screen, R.id.tv_guardian));
		assertEquals("13800000001", text(screen, R.id.tv_guardian_num));
		// The first save tap only switches to edit mode and shows the text field.
		screen.findViewById(R.id.button_save).performClick();
		assertEquals(View.VISIBLE, screen.findViewById(R.id.et_guardian).getVisibility());
		type(screen, R.id.et_guardian, "Wang Fang ");
		// An unknown user makes the save fail, and the screen stays in edit mode.
		appData().setUserId(99);
		screen.findViewById(R.id.button_save).performClick();
		assertTrue(waitForToast(R.string.save_unsuccessfully));
		assertEquals(View.VISIBLE, screen.findViewById(R.id.et_guardian).getVisibility());

		appData().setUserId(1);
		screen.findViewById(R.id.button_save).performClick();
		assertTrue(waitForToast(R.string.save_successfully));
		// The trailing space is trimmed before saving. The view then leaves edit mode and shows
		// the trimmed contact locally and on the server.
		assertEquals("Wang Fang", text(screen, R.id.tv_guardian));
		assertEquals(View.GONE, screen.findViewById(R.id.et_guardian).getVisibility());
		assertEquals("Wang Fang", appData().getContact());
		assertEquals("Wang Fang", server.model.user(1).contact);
	}
}
