/*
 * Runs the map screens (Google and Baidu live maps, single-device tracking, navigation, history
 * playback and offline map downloads) against the test server, with the phone's position and a
 * shadowed Geocoder fixed so addresses and distances are predictable. Each screen is opened
 * through open, which records its controller so pauseScreens pauses every one after the test. The
 * live-map checks are shared helpers taking the map, the root view and a refresh action, so one
 * sequence runs on the terminal tab, on the Monitoring screens and on both map kinds. Device moves
 * are written into the server model under its lock, and a refresh then makes the screen poll and
 * show them.
 */
package com.fw.ht.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.security.Permission;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.util.ReflectionHelpers;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.location.Address;
import android.location.Geocoder;
import android.location.LocationManager;
import android.os.Looper;
import android.os.Process;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MapViewLayoutParams;
import com.baidu.mapapi.map.offline.MKOfflineMap;
import com.baidu.mapapi.model.LatLngBounds;
import com.fw.gps.util.CaseData;
import com.fw.ht.R;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;

/** Maps: live maps, tracking, navigation, history, offline maps. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MapsJobsTest.StreetGeocoder.class)
public class MapsJobsTest extends AppTestSupport {

	/** The phone's own position. */
	static final double ME_LAT = 22.55, ME_LNG = 114.03;

	/** The Geocoder answers one street line made from the position asked; south of 1° it knows nothing (null). */
	@Implements(Geocoder.class)
	public static class StreetGeocoder {
		@Implementation
		protected List<Address> getFromLocation(double lat, double lng, int max) {
			if (lat < 1) {
				return null;
			}
			Address address = new Address(Locale.US);
			address.setAddressLine(0, street(lat, lng));
			return Collections.singletonList(address);
		}
	}

	static String street(double lat, double lng) {
		// Locale.US keeps a dot as the decimal mark whatever the default locale; four decimals
		// cover the coordinates these tests use.
		return String.format(Locale.US, "Road at %.4f,%.4f", lat, lng);
	}

	/**
	 * Every controller made by open, so each screen of a test is paused afterwards, including the
	 * second Main and terminal opened in model201PopupText.
	 */
	private final List<ActivityController<?>> screens = new ArrayList<>();

	@After
	public void pauseScreens() {
		for (ActivityController<?> screen : screens) {
			screen.pause();
		}
	}

	private <T extends Activity> T open(Class<T> type, Intent intent) {
		// setup takes the activity through create, start and resume with the intent.
		ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
		screens.add(controller);
		return controller.get();
	}

	/**
	 * Logs demo in with this device selected and this map type, returns the intent for Main; the
	 * phone knows its position.
	 */
	private static Intent logInWith(int deviceId, int mapType) {
		// Map type 1 gives the Google screens and fragments and 2 the Baidu ones, as the tests
		// here pair them.
		Intent main = logInWith(deviceId);
		appData().setMapType(mapType);
		Context app = RuntimeEnvironment.getApplication();
		// With fine location granted and a last known GPS position of ME_LAT, ME_LNG, screens that
		// read the GPS provider see the phone there; the 2km and 151m distances and the navigation
		// origin depend on it.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		android.location.Location me = new android.location.Location(LocationManager.GPS_PROVIDER);
		me.setLatitude(ME_LAT);
		me.setLongitude(ME_LNG);
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
				.setLastKnownLocation(LocationManager.GPS_PROVIDER, me);
		return main;
	}

	/** Opens Home and returns the intent its tile starts. */
	private Intent fromHome(int tile) {
		Home home = open(Home.class, new Intent());
		// The tile is found by its text resource; the started intent, or null when none, is
		// returned for open.
		clickText(home, tile);
		return nextStarted(home);
	}

	private void moveDevice(int id, double lat, double lng) {
		synchronized (server.model) {
			// Appends a report for the device in the server model; the screen shows it only after
			// its next poll, which tests trigger with refresh.
			server.model.addPosition(server.model.device(id), lat, lng, 30, 90);
		}
	}

	private static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	private static String string(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}

	private static boolean countsDown(View root) {
		// The "#n" placeholder in refresh_timeout becomes the pattern \d+, so the label matches
		// with any whole number of seconds left.
		return text(root, R.id.textView_timeout).matches(string(R.string.refresh_timeout).replace("#n", "\\d+"));
	}

	/** "My Car" (101) at its last seed position: moving at 42 km/h, heading 75. */
	private static final String MY_CAR_LINE = "My Car 北斗 " + string(R.string.movement) + " ";
	/**
	 * The popup's tail: 42.0Km/h and the course label CaseData.returnCourse gives for heading 75;
	 * both labels come from resources, so they follow the test locale.
	 */
	private static final String MY_CAR_SPEED = string(R.string.speed) + ":42.0Km/h  " + string(R.string.course) + ":"
			+ string(CaseData.returnCourse(75));

	// ---- Google live maps (MonitorGFragment, MonitoringG) ----

	private static GoogleMap googleMap(FragmentManager fragments) {
		// Pass a fragment's child manager or a screen's own manager; the map fragment is the one
		// registered with id map.
		return ((SupportMapFragment) fragments.findFragmentById(R.id.map)).getMap();
	}

	private static Marker marker(GoogleMap map, int id) {
		for (Marker marker : map.getMarkers()) {
			// Markers carry the device id as text in their snippet, e.g. "103"; null when no
			// marker has it.
			if (String.valueOf(id).equals(marker.getSnippet())) {
				return marker;
			}
		}
		return null;
	}

	private static LatLng me() {
		return new LatLng(ME_LAT, ME_LNG);
	}

	private static com.baidu.mapapi.model.LatLng bd(double lat, double lng) {
		return new com.baidu.mapapi.model.LatLng(lat, lng);
	}

	/** The whole live-map job on a Google screen: markers, popups, address, buttons, refresh. */
	private void googleLiveMap(GoogleMap map, View root, Runnable refresh) {
		// Five markers, one per device of the account, and a known own position must be in place
		// before the checks.
		assertTrue(waitUntil(() -> map.getMarkers().size() == 5 && map.getMyLocation() != null));
		assertTrue(countsDown(root));
		// Device 103's title carries a parking-time line, so it is reported as standing.
		assertTrue(marker(map, 103).getTitle().contains("\n" + string(R.string.parkingTime) + ":"));

		Marker car = marker(map, 101);
		// Tapping the car opens its info window; its textcache text is checked against the fixed
		// first line and speed tail.
		map.clickMarker(car);
		String popup = text(map.getInfoWindowView(), R.id.textcache);
		assertTrue(popup, popup.startsWith(MY_CAR_LINE) && popup.endsWith(MY_CAR_SPEED));
		TextView address = (TextView) root.findViewById(R.id.textView_address);
		// The address joins the name with the street the geocoder gives for the car's seed
		// position 22.5395, 114.05.
		String carAddress = "My Car:" + street(22.5395, 114.05);
		assertTrue(waitUntil(() -> carAddress.equals(address.getText().toString())));

		// next device: from a tapped marker it starts again at the first device, the same car
		root.findViewById(R.id.btn_watchlocat).performClick();
		assertTrue(waitUntil(() -> carAddress.equals(address.getText().toString())));
		// The second tap moves on to device 102, whose marker then holds the info window.
		root.findViewById(R.id.btn_watchlocat).performClick();
		assertEquals(102, appData().getSelectedDevice());
		assertEquals(marker(map, 102), map.getInfoWindowMarker());

		// my position while a device is followed: the map stays on me, also after a poll
		root.findViewById(R.id.btn_mlocat).performClick();
		assertNull(map.getInfoWindowMarker());
		assertEquals(me(), map.getCameraPosition().target);
		// After 103 moves and a poll, its marker is at the new point while the camera still
		// targets me.
		moveDevice(103, 22.57, 114.04);
		refresh.run();
		assertTrue(waitUntil(() -> marker(map, 103).getPosition().equals(new LatLng(22.57, 114.04))));
		assertEquals(me(), map.getCameraPosition().target);

		// closing the window ends the choice: the next poll does not reopen it
		map.clickMarker(car);
		// Tapping the info window closes it and hides the address bar.
		map.clickInfoWindow(car);
		assertEquals(View.GONE, root.findViewById(R.id.linearLayout_address).getVisibility());
		moveDevice(103, 22.58, 114.04);
		refresh.run();
		assertTrue(waitUntil(() -> marker(map, 103).getPosition().equals(new LatLng(22.58, 114.04))));
		assertNull(map.getInfoWindowMarker());

		((CheckBox) root.findViewById(R.id.checkBox_maptype)).performClick();
		// The map type box switches the map to satellite.
		assertEquals(GoogleMap.MAP_TYPE_SATELLITE, map.getMapType());

		// a place the geocoder knows nothing of fails no lookup thread
		List<Throwable> failed = new ArrayList<>();
		// The default handler is swapped so an exception on any thread is collected in failed;
		// finally restores the old handler even when an assert inside fails.
		Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> failed.add(e));
		try {
			// Latitude 0.5 is below the geocoder's 1° limit, so the lookup for this marker gets
			// null.
			moveDevice(103, 0.5, 0.5);
			refresh.run();
			assertTrue(waitUntil(() -> marker(map, 103).getPosition().equals(new LatLng(0.5, 0.5))));
			map.clickMarker(marker(map, 103));
			// Half a second of real time lets the lookup thread run before failed is checked.
			idleFor(500);
		} finally {
			Thread.setDefaultUncaughtExceptionHandler(before);
		}
		assertEquals(Collections.emptyList(), failed);
	}

	// ---- Baidu live maps (MonitorFragment, Monitoring) ----

	/** The device markers: MapView children holding a name. */
	private static View baiduMarker(MapView mapView, String name) {
		for (int i = 0; i < mapView.getChildCount(); i++) {
			View child = mapView.getChildAt(i);
			// Only children holding textView_map_item are device markers, so the popup and other
			// views are skipped; null when no marker shows the name.
			if (child.findViewById(R.id.textView_map_item) != null && name.equals(text(child, R.id.textView_map_item))) {
				return child;
			}
		}
		return null;
	}

	private static int baiduMarkers(MapView mapView) {
		int n = 0;
		for (int i = 0; i < mapView.getChildCount(); i++) {
			// Counts children that hold a marker label, leaving the popup out of the count.
			n += mapView.getChildAt(i).findViewById(R.id.textView_map_item) != null ? 1 : 0;
		}
		return n;
	}

	private static View baiduPopup(MapView mapView) {
		for (int i = 0; i < mapView.getChildCount(); i++) {
			// The popup is the child holding textcache; null when none is open.
			if (mapView.getChildAt(i).findViewById(R.id.textcache) != null) {
				return mapView.getChildAt(i);
			}
		}
		return null;
	}

	private static com.baidu.mapapi.model.LatLng placed(View view) {
		// The geographic point the view is pinned to through its MapViewLayoutParams.
		return ((MapViewLayoutParams) view.getLayoutParams()).position;
	}

	private static boolean shows(BaiduMap map, com.baidu.mapapi.model.LatLng p) {
		// Inclusive box test against the map's current bounds: true when p lies between the
		// south-west and north-east corners on both axes.
		LatLngBounds b = map.getMapStatus().bound;
		return p.latitude >= b.southwest.latitude && p.latitude <= b.northeast.latitude
				&& p.longitude >= b.southwest.longitude && p.longitude <= b.northeast.longitude;
	}

	/** The whole live-map job on a Baidu screen: markers, popup, address, zoom, buttons, refresh. */
	private void baiduLiveMap(MapView mapView, View root, Runnable refresh) {
		BaiduMap map = mapView.getMap();
		com.baidu.mapapi.model.LatLng me = bd(ME_LAT, ME_LNG);
		assertTrue(waitUntil(() -> baiduMarkers(mapView) == 5 && map.getMyLocationData() != null));
		assertTrue(countsDown(root));
		View car = baiduMarker(mapView, "My Car");
		View icon = car.findViewById(R.id.imageView_map_item);
		// The icon's horizontal centre, marker left plus icon left plus half the icon width, must
		// be within 1 pixel of the screen x projected from the marker's position.
		assertEquals(map.getProjection().toScreenLocation(placed(car)).x, car.getLeft() + icon.getLeft() + icon.getWidth() / 2, 1);

		car.performClick();
		String popup = text(baiduPopup(mapView), R.id.textcache);
		assertTrue(popup, popup.startsWith(MY_CAR_LINE) && popup.endsWith(MY_CAR_SPEED));
		TextView address = (TextView) root.findViewById(R.id.textView_address);
		// The address ends with a distance in parentheses, e.g. "My Car:<street> (2 km)"; the
		// pattern accepts km or m.
		assertTrue(waitUntil(() -> address.getText().toString().matches("My Car:.+ \\(.+ k?m\\)")));

		float zoom = map.getMapStatus().zoom;
		root.findViewById(R.id.button_zoomin).performClick();
		// Each zoom button changes the level by exactly 1.
		assertEquals(zoom + 1, map.getMapStatus().zoom, 0);
		root.findViewById(R.id.button_zoomout).performClick();
		assertEquals(zoom, map.getMapStatus().zoom, 0);

		root.findViewById(R.id.btn_watchlocat).performClick();
		root.findViewById(R.id.btn_watchlocat).performClick();
		// Two taps on next device end on Family Car, device 102.
		assertTrue(text(baiduPopup(mapView), R.id.textcache).startsWith("Family Car "));
		assertEquals(102, appData().getSelectedDevice());

		// my position while a device is followed: the map stays on me, also after a poll
		baiduMarker(mapView, "My Car").performClick();
		// The own-position button closes the popup and centres the map on me.
		root.findViewById(R.id.btn_mlocat).performClick();
		assertNull(baiduPopup(mapView));
		assertEquals(me, map.getMapStatus().target);
		moveDevice(103, 22.57, 114.04);
		refresh.run();
		View bike = baiduMarker(mapView, "Motorbike");
		// Waits on the same view object, so the marker is moved rather than replaced.
		assertTrue(waitUntil(() -> placed(bike).latitude == 22.57));
		assertEquals(me, map.getMapStatus().target);

		// back to showing all (tap the popup); a refresh fits every device again after a pan
		baiduMarker(mapView, "My Car").performClick();
		baiduPopup(mapView).performClick();
		assertEquals(View.GONE, root.findViewById(R.id.linearLayout_address).getVisibility());
		// Panning to 30, 120 at zoom 15 puts the devices out of view; the checks below need the
		// refresh to fit all five again.
		map.setMapStatus(MapStatusUpdateFactory.newMapStatus(
				new MapStatus.Builder().target(bd(30, 120)).zoom(15).build()));
		moveDevice(103, 22.58, 114.04);
		refresh.run();
		assertTrue(waitUntil(() -> placed(bike).latitude == 22.58));
		for (String name : new String[] { "My Car", "Family Car", "Motorbike", "Van", "Kid's Watch" }) {
			assertTrue(name, shows(map, placed(baiduMarker(mapView, name))));
		}

		((CheckBox) root.findViewById(R.id.checkBox_maptype)).performClick();
		assertEquals(BaiduMap.MAP_TYPE_SATELLITE, map.getMapType());

		// a device that leaves the account leaves the map; the others still open their own popup
		synchronized (server.model) {
			// Owner 0 takes device 101 out of the account, so the next poll shows four markers.
			server.model.device(101).owner = 0;
		}
		refresh.run();
		assertTrue(waitUntil(() -> baiduMarkers(mapView) == 4));
		baiduMarker(mapView, "Motorbike").performClick();
		// The remaining markers still open a popup with their own name.
		assertTrue(text(baiduPopup(mapView), R.id.textcache).startsWith("Motorbike "));
	}

	private TerminalActivity terminalMapTab(Intent logIn) {
		// Main builds the tab intents, and the terminal screen is opened from the tab_list intent.
		Main main = open(Main.class, logIn);
		Intent tab = MainJobsTest.tab(main, "tab_list");
		TerminalActivity terminal = open(TerminalActivity.class, tab);
		// rb4 switches the terminal screen to its map; idling the main looper lets the fragment
		// appear before getVisibleFragment is read.
		terminal.findViewById(R.id.rb4).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return terminal;
	}

	@Test
	public void terminalMapGoogle() {
		TerminalActivity terminal = terminalMapTab(logInWith(101, 1));
		MonitorGFragment fragment = (MonitorGFragment) terminal.getVisibleFragment();
		googleLiveMap(googleMap(fragment.getChildFragmentManager()), fragment.getView(),
				() -> terminal.findViewById(R.id.button_refresh).performClick());
	}

	@Test
	public void model201PopupText() {
		// with a second model 201 device listed after it, the car still shows its own numbers
		synchronized (server.model) {
			// Device 104 becomes model 201 too and is listed after 102.
			server.model.device(104).model = 201;
		}
		// Expected full title: name, device number, SIM number and two status strings from
		// resources, joined by newlines and one space.
		String own = "Family Car\n" + string(R.string.device_number) + "358899050000102\n" + string(R.string.simNumber)
				+ "13800000102\n" + string(R.string.defence_alarm) + " " + string(R.string.main_electrical_connection);
		TerminalActivity terminal = terminalMapTab(logInWith(102, 1));
		MonitorGFragment fragment = (MonitorGFragment) terminal.getVisibleFragment();
		GoogleMap map = googleMap(fragment.getChildFragmentManager());
		assertTrue(waitUntil(() -> map.getMarkers().size() == 5));
		assertEquals(own, marker(map, 102).getTitle());

		// A second login with map type 2 in the same test; another Main and terminal are opened
		// and tracked for pausing.
		terminal = terminalMapTab(logInWith(102, 2));
		MapView mapView = (MapView) terminal.getVisibleFragment().getView().findViewById(R.id.bmapsView);
		assertTrue(waitUntil(() -> baiduMarkers(mapView) == 5));
		baiduMarker(mapView, "Family Car").performClick();
		assertEquals(own, text(baiduPopup(mapView), R.id.textcache));
	}

	@Test
	public void terminalMapBaidu() {
		TerminalActivity terminal = terminalMapTab(logInWith(101, 2));
		MonitorFragment fragment = (MonitorFragment) terminal.getVisibleFragment();
		baiduLiveMap((MapView) fragment.getView().findViewById(R.id.bmapsView), fragment.getView(),
				() -> terminal.findViewById(R.id.button_refresh).performClick());
	}

	/** Confirms the exit dialog; true when the app killed its process and called System.exit. */
	private static boolean confirmExit() {
		boolean[] exited = { false };
		// checkPermission allows everything so the rest of the test keeps running; checkExit
		// records the exit and throws, so System.exit cannot end the test JVM.
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(Permission permission) {
			}

			@Override
			public void checkExit(int status) {
				exited[0] = true;
				throw new SecurityException("exit refused under test");
			}
		});
		try {
			// The SecurityException from System.exit rises through the dialog click and is caught
			// here.
			clickDialog(DialogInterface.BUTTON_POSITIVE);
		} catch (SecurityException e) {
			// System.exit, refused
		} finally {
			// Removed in finally, so no later code runs under this manager.
			System.setSecurityManager(null);
		}
		// Both a recorded process kill and an exit call are required; the kill list is cleared so
		// the next check starts empty.
		boolean killed = ShadowProcess.wasKilled(Process.myPid());
		ShadowProcess.clearKilledProcesses();
		return exited[0] && killed;
	}

	private static void exitDialog(Activity screen) {
		// The first back press shows sure_to_exit, and the negative button leaves the process
		// alive.
		pressBack(screen);
		assertEquals(screen.getString(R.string.sure_to_exit), shadowOf(latestDialog()).getMessage());
		clickDialog(DialogInterface.BUTTON_NEGATIVE);
		assertFalse(ShadowProcess.wasKilled(Process.myPid()));
		// A second back press and confirm end the process, and the Alert service is the next
		// stopped service.
		pressBack(screen);
		assertTrue(confirmExit());
		assertEquals(com.fw.ht.service.Alert.class.getName(),
				shadowOf(screen).getNextStoppedService().getComponent().getClassName());
	}

	@Test
	public void monitoringGoogle() {
		// The same live-map run on the whole MonitoringG screen, whose decor view holds the
		// buttons, followed by the exit dialog.
		logInWith(101, 1);
		MonitoringG screen = open(MonitoringG.class, new Intent());
		googleLiveMap(googleMap(screen.getSupportFragmentManager()), screen.getWindow().getDecorView(),
				() -> screen.findViewById(R.id.button_refresh).performClick());
		exitDialog(screen);
	}

	@Test
	public void monitoringBaidu() {
		// The Baidu version of the same run on Monitoring, followed by the exit dialog.
		logInWith(101, 2);
		Monitoring screen = open(Monitoring.class, new Intent());
		baiduLiveMap((MapView) screen.findViewById(R.id.bmapsView), screen.getWindow().getDecorView(),
				() -> screen.findViewById(R.id.button_refresh).performClick());
		exitDialog(screen);
	}

	// ---- Tracking one device (DeviceTrackingG, DeviceTracking) ----

	private static String distanceText(Activity screen) {
		// The distance text sits inside linearLayout_distance.
		return text(screen.findViewById(R.id.linearLayout_distance), R.id.textView_distance);
	}

	@Test
	public void trackingGoogle() {
		logInWith(101, 1);
		DeviceTrackingG screen = open(DeviceTrackingG.class, fromHome(R.string.Tracking));
		GoogleMap map = googleMap(screen.getSupportFragmentManager());
		LatLng car = new LatLng(22.5395, 114.05);
		// Tracking shows one marker and a line between the car and me.
		assertTrue(waitUntil(() -> map.getMarkers().size() == 1 && !map.getPolylines().isEmpty()));
		Marker marker = map.getMarkers().get(0);
		assertEquals(car, marker.getPosition());
		// The info window is open on the car without a tap.
		assertEquals(marker, map.getInfoWindowMarker());
		String popup = text(map.getInfoWindowView(), R.id.textcache);
		assertTrue(popup, popup.startsWith(MY_CAR_LINE) && popup.endsWith(MY_CAR_SPEED));
		assertTrue(waitUntil(() -> ("My Car:" + street(22.5395, 114.05)).equals(text(screen.getWindow().getDecorView(), R.id.textView_address))));
		assertTrue(countsDown(screen.getWindow().getDecorView()));
		assertEquals(View.VISIBLE, screen.findViewById(R.id.linearLayout_distance).getVisibility());
		// From me at 22.55, 114.03 to the car at 22.5395, 114.05 is about 1.17 km south and 2.05
		// km east, roughly 2.36 km, shown as 2km.
		assertEquals(string(R.string.distance_between_you_and_car) + " 2km", distanceText(screen));

		// Follow-device centres on the car; own-position then centres on me.
		screen.findViewById(R.id.btn_watchlocat).performClick();
		assertEquals(car, map.getCameraPosition().target);
		screen.findViewById(R.id.btn_mlocat).performClick();
		assertEquals(me(), map.getCameraPosition().target);
		((CheckBox) screen.findViewById(R.id.checkBox_maptype)).performClick();
		assertEquals(GoogleMap.MAP_TYPE_SATELLITE, map.getMapType());

		// refresh: the device moved; the marker and the line to me end at its new position
		LatLng moved = new LatLng(22.551, 114.031);
		moveDevice(101, moved.latitude, moved.longitude);
		screen.findViewById(R.id.button_refresh).performClick();
		// The same marker object moves, so it is reused across polls.
		assertTrue(waitUntil(() -> marker.getPosition().equals(moved)));
		// only the newest line stays on the map
		List<Polyline> lines = map.getPolylines();
		assertEquals(1, lines.size());
		assertEquals(Arrays.asList(moved, me()), lines.get(0).getPoints());
		// The new point is 0.001° north and east of me: about 111 m and 103 m, and sqrt(111² +
		// 103²) ≈ 151 m.
		assertEquals(string(R.string.distance_between_you_and_car) + " 151m", distanceText(screen));
	}

	@Test
	public void trackingBaidu() {
		logInWith(101, 2);
		DeviceTracking screen = open(DeviceTracking.class, fromHome(R.string.Tracking));
		MapView mapView = (MapView) screen.findViewById(R.id.bmapsView);
		BaiduMap map = mapView.getMap();
		com.baidu.mapapi.model.LatLng car = bd(22.5395, 114.05);
		com.baidu.mapapi.model.LatLng me = bd(ME_LAT, ME_LNG);
		// The Baidu screen is ready once the popup is shown and one overlay, the car-to-me line,
		// is on the map.
		assertTrue(waitUntil(() -> baiduPopup(mapView) != null && map.getOverlays().size() == 1));
		// The first MapView child is the car marker.
		View marker = mapView.getChildAt(0);
		assertEquals(car, placed(marker));
		String popup = text(baiduPopup(mapView), R.id.textcache);
		assertTrue(popup, popup.startsWith(MY_CAR_LINE) && popup.endsWith(MY_CAR_SPEED));
		// The line runs from the car to me, in that order.
		assertEquals(Arrays.asList(car, me), ((com.baidu.mapapi.map.Polyline) map.getOverlays().get(0)).getPoints());
		assertTrue(waitUntil(() -> text(screen.getWindow().getDecorView(), R.id.textView_address).matches("My Car:.+ \\(.+ k?m\\)")));
		assertEquals(string(R.string.distance_between_you_and_car) + " 2km", distanceText(screen));

		screen.findViewById(R.id.btn_watchlocat).performClick();
		assertEquals(car, map.getMapStatus().target);
		// Follow-device sets zoom 15; the buttons step it to 16 and back.
		assertEquals(15, map.getMapStatus().zoom, 0);
		screen.findViewById(R.id.button_zoomin).performClick();
		assertEquals(16, map.getMapStatus().zoom, 0);
		screen.findViewById(R.id.button_zoomout).performClick();
		assertEquals(15, map.getMapStatus().zoom, 0);
		screen.findViewById(R.id.btn_mlocat).performClick();
		assertEquals(me, map.getMapStatus().target);
		((CheckBox) screen.findViewById(R.id.checkBox_maptype)).performClick();
		assertEquals(BaiduMap.MAP_TYPE_SATELLITE, map.getMapType());

		// refresh after a pan: the moved device and me are fitted again, joined by one line
		map.setMapStatus(MapStatusUpdateFactory.newMapStatus(
				new MapStatus.Builder().target(bd(30, 120)).build()));
		com.baidu.mapapi.model.LatLng moved = bd(22.56, 114.04);
		moveDevice(101, moved.latitude, moved.longitude);
		screen.findViewById(R.id.button_refresh).performClick();
		assertTrue(waitUntil(() -> placed(marker).equals(moved)));
		// After the refresh both the moved car and me lie within bounds, and still only one line
		// is drawn.
		assertTrue(shows(map, moved) && shows(map, me));
		assertEquals(1, map.getOverlays().size());
		assertEquals(Arrays.asList(moved, me), ((com.baidu.mapapi.map.Polyline) map.getOverlays().get(0)).getPoints());
	}

	@Test
	public void model150RefreshLocates() {
		// Device 104, a model 150 device, on Google tracking.
		logInWith(104, 1);
		DeviceTrackingG screen = open(DeviceTrackingG.class, fromHome(R.string.Tracking));
		assertTrue(waitUntil(() -> googleMap(screen.getSupportFragmentManager()).getMarkers().size() == 1));
		// Taken before the tap, so the new report's time can be compared with it.
		long sent = System.currentTimeMillis();
		screen.findViewById(R.id.button_refresh).performClick();
		// the device answers "locate now" with a fresh fix
		assertTrue(waitUntil(() -> {
			synchronized (server.model) {
				// Read under the model lock; true once a CR command for 104 is recorded and its
				// newest report is not older than the tap.
				return server.model.commands.stream().anyMatch(c -> c.deviceId == 104 && "CR".equals(c.type))
						&& server.model.device(104).last().time >= sent;
			}
		}));
		// Once the device is offline, refresh answers with device_offline.
		goOffline(104);
		screen.findViewById(R.id.button_refresh).performClick();
		assertTrue(waitForToast(R.string.device_offline));
	}

	@Test
	public void navigate() {
		logInWith(101, 2);
		DeviceTracking screen = open(DeviceTracking.class, fromHome(R.string.Tracking));
		assertTrue(waitUntil(() -> ((MapView) screen.findViewById(R.id.bmapsView)).getMap().getOverlays().size() == 1));
		screen.findViewById(R.id.btn_navi).performClick();
		// The toast text is compared as the app writes it, and no route intent starts while the
		// map app is absent.
		assertEquals("要实现人车导航，请先安装百度地图", latestToast());
		assertNull(nextStarted(screen));

		PackageInfo baiduMap = new PackageInfo();
		baiduMap.packageName = "com.baidu.BaiduMap";
		// Installing a package named com.baidu.BaiduMap turns the button's answer into a route
		// intent for that package.
		shadowOf(screen.getPackageManager()).installPackage(baiduMap);
		screen.findViewById(R.id.btn_navi).performClick();
		Intent route = nextStarted(screen);
		assertEquals("com.baidu.BaiduMap", route.getPackage());
		// The origin is built from ME_LAT and ME_LNG as Java prints doubles, 22.55 and 114.03; the
		// destination is the car's seed position and name, in driving mode.
		assertEquals("bdapp://map/direction?origin=latlng:" + ME_LAT + "," + ME_LNG
				+ "|name:我的位置&destination=latlng:22.5395,114.05|name:My Car&mode=driving&src=Fw|GPS", route.getDataString());
	}

	// ---- History (DeviceHistory, DeviceHistoryViewG, DeviceHistoryView) ----

	/** Times as the server reads them: in the account's time zone (demo: UTC+8). */
	private static final SimpleDateFormat TIME = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.US);
	static {
		// Without GMT+8 the JVM's default zone would be used, and the midnight default and period
		// strings would not match the server's reading.
		TIME.setTimeZone(TimeZone.getTimeZone("GMT+8"));
	}

	/** DeviceHistory from Home's tile: checks the defaults, asks for the given period, returns the view's intent. */
	private Intent askHistory(String start, String end) {
		DeviceHistory screen = open(DeviceHistory.class, fromHome(R.string.History));
		EditText from = (EditText) screen.findViewById(R.id.editText_start);
		EditText to = (EditText) screen.findViewById(R.id.editText_end);
		String now = TIME.format(new Date());
		// The first 10 characters, yyyy/MM/dd, plus 00:00:00: the start defaults to today's
		// midnight in the account zone.
		assertEquals(now.substring(0, 10) + " 00:00:00", from.getText().toString());
		// The end defaults to now, allowed to differ by under 5000 ms.
		assertTrue(Math.abs(parse(to.getText().toString()) - parse(now)) < 5000);
		from.setText(start);
		to.setText(end);
		screen.findViewById(R.id.button_confirm).performClick();
		// The returned intent carries the chosen start and end as extras.
		return nextStarted(screen);
	}

	private static long parse(String time) {
		try {
			// A text that does not parse fails the test as an AssertionError holding that text.
			return TIME.parse(time).getTime();
		} catch (ParseException e) {
			throw new AssertionError(time);
		}
	}

	private static String hoursAgo(double hours) {
		// E.g. 11 hours is 39,600,000 ms back; a fraction such as 10.5 gives 37,800,000 ms,
		// truncated to whole milliseconds.
		return TIME.format(new Date(new Date().getTime() - (long) (hours * 3600000)));
	}

	/** Lets the app's own threads run for a while (real time). */
	private static void idleFor(long millis) {
		// Loops on wall-clock time, calling waitUntil with a condition already true and then
		// sleeping 10 ms, until millis have passed.
		for (long end = new Date().getTime() + millis; new Date().getTime() < end;) {
			waitUntil(() -> true);
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				// An interrupt is rethrown unchecked so callers need no throws clause.
				throw new RuntimeException(e);
			}
		}
	}

	@Test
	public void historyGoogle() {
		logInWith(101, 1);
		String start = hoursAgo(11), end = hoursAgo(0);
		Intent intent = askHistory(start, end);
		assertEquals(DeviceHistoryViewG.class.getName(), intent.getComponent().getClassName());
		assertEquals(start, intent.getStringExtra("start"));
		assertEquals(end, intent.getStringExtra("end"));

		DeviceHistoryViewG screen = open(DeviceHistoryViewG.class, intent);
		GoogleMap map = googleMap(screen.getSupportFragmentManager());
		assertTrue(waitUntil(() -> map.getPolylines().size() == 1));
		// Twelve reports in the last 11 hours give a 12-point line and a seek bar with max 11, one
		// step per report.
		assertEquals(12, map.getPolylines().get(0).getPoints().size());
		LatLng first = new LatLng(22.5431, 114.0579);
		// The first report's point holds the info window and the camera, at zoom 15.
		assertEquals(first, map.getInfoWindowMarker().getPosition());
		assertEquals(first, map.getCameraPosition().target);
		assertEquals(15, map.getCameraPosition().zoom, 0);
		String popup = text(map.getInfoWindowView(), R.id.textcache);
		assertTrue(popup, popup.startsWith("My Car 北斗\n") && popup.contains("\n" + string(R.string.parkingTime) + ":"));

		SeekBar play = (SeekBar) screen.findViewById(R.id.seekBar_play);
		assertEquals(11, play.getMax());
		// Progress 11 moves the info window to the last report, the car's seed position, whose
		// popup ends with the speed tail.
		play.setProgress(11);
		assertEquals(new LatLng(22.5395, 114.05), map.getInfoWindowMarker().getPosition());
		assertTrue(text(map.getInfoWindowView(), R.id.textcache).endsWith(MY_CAR_SPEED));

		SeekBar speed = (SeekBar) screen.findViewById(R.id.seekBar_Speed);
		// Speed 0 is the slowest setting; starting play resets progress to 0 and disables the seek
		// bar.
		speed.setProgress(0);
		CheckBox playing = (CheckBox) screen.findViewById(R.id.checkBox_play);
		playing.performClick();
		assertEquals(0, play.getProgress());
		assertFalse(play.isEnabled());
		assertTrue(waitUntil(() -> play.getProgress() >= 1));
		playing.performClick();
		// After pausing, the bar is enabled and 300 ms of real time leave progress unchanged.
		int pausedAt = play.getProgress();
		assertTrue(play.isEnabled());
		idleFor(300);
		assertEquals(pausedAt, play.getProgress());
		// At speed 100 play runs to step 11 and unchecks the box by itself.
		speed.setProgress(100);
		playing.performClick();
		assertTrue(waitUntil(() -> !playing.isChecked()));
		assertEquals(11, play.getProgress());
		assertEquals(new LatLng(22.5395, 114.05), map.getInfoWindowMarker().getPosition());
		((CheckBox) screen.findViewById(R.id.checkBox_maptype)).performClick();
		assertEquals(GoogleMap.MAP_TYPE_SATELLITE, map.getMapType());
	}

	@Test
	public void historyBaidu() {
		logInWith(101, 2);
		Intent intent = askHistory(hoursAgo(11), hoursAgo(0));
		assertEquals(DeviceHistoryView.class.getName(), intent.getComponent().getClassName());
		DeviceHistoryView screen = open(DeviceHistoryView.class, intent);
		MapView mapView = (MapView) screen.findViewById(R.id.bmapsView);
		BaiduMap map = mapView.getMap();
		assertTrue(waitUntil(() -> map.getOverlays().size() == 1));
		// the car stood still twice (two points each): the line keeps each place once
		assertEquals(10, ((com.baidu.mapapi.map.Polyline) map.getOverlays().get(0)).getPoints().size());
		com.baidu.mapapi.model.LatLng first = bd(22.5431, 114.0579);
		assertEquals(first, placed(baiduPopup(mapView)));
		assertEquals(first, map.getMapStatus().target);
		assertEquals(15, map.getMapStatus().zoom, 0);
		assertTrue(text(baiduPopup(mapView), R.id.textcache).contains("\n" + string(R.string.parkingTime) + ":"));

		SeekBar play = (SeekBar) screen.findViewById(R.id.seekBar_play);
		// Progress 11 is the last report, so the popup and map centre move to the car's seed
		// position.
		play.setProgress(11);
		com.baidu.mapapi.model.LatLng last = bd(22.5395, 114.05);
		assertEquals(last, placed(baiduPopup(mapView)));
		assertEquals(last, map.getMapStatus().target);
		// Zoom-out steps from 15 to 14.
		screen.findViewById(R.id.button_zoomout).performClick();
		assertEquals(14, map.getMapStatus().zoom, 0);

		((SeekBar) screen.findViewById(R.id.seekBar_Speed)).setProgress(100);
		((CheckBox) screen.findViewById(R.id.checkBox_play)).performClick();
		// Played at speed 100 to the end, the box unchecks and the bar is enabled again.
		assertTrue(waitUntil(() -> play.getProgress() == 11 && !((CheckBox) screen.findViewById(R.id.checkBox_play)).isChecked()));
		assertTrue(play.isEnabled());
		((CheckBox) screen.findViewById(R.id.checkBox_maptype)).performClick();
		assertEquals(BaiduMap.MAP_TYPE_SATELLITE, map.getMapType());
	}

	@Test
	public void periodRulesAndEmptyOrStillTracks() {
		logInWith(101, 2);
		DeviceHistory form = open(DeviceHistory.class, fromHome(R.string.History));
		EditText from = (EditText) form.findViewById(R.id.editText_start);
		// "yesterday" is not yyyy/MM/dd HH:mm:ss, so confirm toasts time_format_error and starts
		// nothing.
		from.setText("yesterday");
		form.findViewById(R.id.button_confirm).performClick();
		assertEquals(string(R.string.time_format_error), latestToast());
		assertNull(nextStarted(form));

		// the car stood still from 10 to 8 hours ago: its one place is shown, with no line
		Intent still = new Intent(form, DeviceHistoryView.class).putExtra("start", hoursAgo(10.5)).putExtra("end", hoursAgo(7.5));
		DeviceHistoryView view = open(DeviceHistoryView.class, still);
		MapView mapView = (MapView) view.findViewById(R.id.bmapsView);
		assertTrue(waitUntil(() -> baiduPopup(mapView) != null));
		assertEquals(bd(22.5431, 114.0579), placed(baiduPopup(mapView)));
		// A single place draws no line overlay.
		assertTrue(mapView.getMap().getOverlays().isEmpty());

		// nothing in the period: told, and the screen closes
		Intent empty = new Intent(form, DeviceHistoryViewG.class).putExtra("start", hoursAgo(30)).putExtra("end", hoursAgo(20));
		// The Google view for 30 to 20 hours ago, a period with no reports.
		DeviceHistoryViewG viewG = open(DeviceHistoryViewG.class, empty);
		assertTrue(waitUntil(() -> viewG.isFinishing()));
		assertEquals(string(R.string.no_result), latestToast());
	}

	// ---- Offline maps ----

	private static View row(ListView list, int i) {
		// Asks the adapter for a fresh view of row i on each call, so its text reflects the
		// adapter's data at that moment.
		return list.getAdapter().getView(i, null, list);
	}

	@Test
	public void offlineMaps() {
		OfflineMap screen = open(OfflineMap.class, new Intent());
		ListView cities = (ListView) screen.findViewById(R.id.allcitylist);
		ListView local = (ListView) screen.findViewById(R.id.localmaplist);
		// Six cities; row 3 shows its name and 39.0M, row 5 a size of 500K.
		assertEquals(6, cities.getAdapter().getCount());
		assertEquals("深圳市", text(row(cities, 3), R.id.textView_title));
		assertEquals("39.0M", text(row(cities, 3), R.id.textView_size));
		assertEquals("500K", text(row(cities, 5), R.id.textView_size));

		// Tapping row 3 asks to confirm the download in a dialog, and the positive button starts
		// it.
		cities.performItemClick(row(cities, 3), 3, 3);
		assertEquals("确定要下载深圳市的离线地图吗", shadowOf(latestDialog()).getMessage());
		clickDialog(DialogInterface.BUTTON_POSITIVE);

		// localButton switches to the downloaded-maps list, which holds the one city at 0%.
		screen.findViewById(R.id.localButton).performClick();
		assertEquals(View.VISIBLE, screen.findViewById(R.id.localmap_layout).getVisibility());
		assertEquals(View.GONE, screen.findViewById(R.id.citylist_layout).getVisibility());
		assertEquals(1, local.getAdapter().getCount());
		View city = row(local, 0);
		assertEquals("深圳市", text(city, R.id.title));
		assertEquals("0%", text(city, R.id.ratio));
		assertEquals("暂停", text(city, R.id.start));

		// pause, then go on: the row follows at once
		city.findViewById(R.id.start).performClick();
		// The row is rebuilt after the tap and its start button shows the other label.
		city = row(local, 0);
		assertEquals("开始", text(city, R.id.start));
		// One second of main-looper time while paused leaves the ratio at 0%.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals("0%", text(row(local, 0), R.id.ratio));
		city.findViewById(R.id.start).performClick();
		assertEquals("暂停", text(row(local, 0), R.id.start));

		// Three more seconds of main-looper time bring the download to 100%; the update label
		// changes and the start button is disabled.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		city = row(local, 0);
		assertEquals("100%", text(city, R.id.ratio));
		assertEquals("最新", text(city, R.id.update));
		assertFalse(city.findViewById(R.id.start).isEnabled());
		// opened again, the screen still holds the downloaded city
		OfflineMap reopened = open(OfflineMap.class, new Intent());
		assertEquals("100%", text(row((ListView) reopened.findViewById(R.id.localmaplist), 0), R.id.ratio));

		// a newer package: update downloads it again
		((MKOfflineMap) ReflectionHelpers.getField(screen, "mOffline")).releaseUpdate(4);
		shadowOf(Looper.getMainLooper()).idle();
		city = row(local, 0);
		assertEquals("可更新", text(city, R.id.update));
		assertEquals("更新", text(city, R.id.start));
		// The start button now offers the update, and a tap restarts the download at 0%.
		city.findViewById(R.id.start).performClick();
		assertEquals("0%", text(row(local, 0), R.id.ratio));

		// remove empties the local list, and clButton goes back to the city list.
		row(local, 0).findViewById(R.id.remove).performClick();
		assertEquals(0, local.getAdapter().getCount());
		screen.findViewById(R.id.clButton).performClick();
		assertEquals(View.VISIBLE, screen.findViewById(R.id.citylist_layout).getVisibility());
		assertEquals(View.GONE, screen.findViewById(R.id.localmap_layout).getVisibility());
	}
}
