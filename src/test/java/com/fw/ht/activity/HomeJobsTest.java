/*
 * Checks the Home screen's header, ad banner, function tiles and the web pages it opens, after
 * logInThroughMain has let Main fetch the URLs and ad for the selected device. Each test builds
 * Home through home(), which keeps the controller so the After method can pause it. Tiles are
 * tapped by their label text, and the next started intent tells which activity a tile opens.
 * Devices 101 and 102 lead to different headers and tile sets.
 */
package com.fw.ht.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import android.content.Intent;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.fw.gps.util.AppData;
import com.fw.ht.R;

@RunWith(RobolectricTestRunner.class)
public class HomeJobsTest extends AppTestSupport {

	/**
	 * Set by home() and paused after each test; it stays null in tests that never build Home.
	 */
	private ActivityController<Home> controller;

	private Home home() {
		controller = Robolectric.buildActivity(Home.class).setup();
		return controller.get();
	}

	@After
	public void pauseHome() {
		if (controller != null) {
			controller.pause();
		}
	}

	/**
	 * Each call takes the next started intent off the queue, so successive calls check one tile
	 * each, in order.
	 */
	private static String startedBy(Home home, int title) {
		clickText(home, title);
		Intent intent = nextStarted(home);
		return intent.getComponent().getClassName();
	}

	@Test
	public void statusHeader() {
		logInThroughMain(101);
		Home home = home();
		TextView title = (TextView) home.findViewById(R.id.textView_Title);
		String moving = "My Car " + home.getString(R.string.movement) + " ";
		// The header reads the device name, its state and its speed, which ends in km/h; device
		// 101 shows the movement state.
		assertTrue(waitUntil(() -> title.getText().toString().startsWith(moving)));
		assertTrue(title.getText().toString().endsWith("km/h"));
		View alarmBar = home.findViewById(R.id.linearlayout_alarm);
		assertEquals(View.VISIBLE, alarmBar.getVisibility());
		// The alarm bar is shown while the device has alarms, and tapping it opens DeviceMessage.
		alarmBar.performClick();
		assertEquals(DeviceMessage.class.getName(), nextStarted(home).getComponent().getClassName());
	}

	@Test
	public void model201ShowsOnlineAndNoAlarmHidesTheBar() {
		logInThroughMain(102);
		// Clearing 102's alarms before Home is built makes the header's reply hide the alarm bar
		// (GONE); this device's header shows the online state.
		synchronized (server.model) {
			server.model.device(102).alarms.clear();
		}
		Home home = home();
		TextView title = (TextView) home.findViewById(R.id.textView_Title);
		String online = "Family Car " + home.getString(R.string.online) + " ";
		assertTrue(waitUntil(() -> title.getText().toString().startsWith(online)));
		assertEquals(View.GONE, home.findViewById(R.id.linearlayout_alarm).getVisibility());
	}

	@Test
	public void adBanner() {
		logInThroughMain(101);
		Home home = home();
		View banner = home.findViewById(R.id.linearlayout_lasted);
		assertTrue(waitUntil(() -> banner.getVisibility() == View.VISIBLE));
		assertTrue(home.findViewById(R.id.imageView_lasted).getBackground() != null);
		home.findViewById(R.id.imageView_lasted).performClick();
		Intent link = nextStarted(home);
		assertEquals(Intent.ACTION_VIEW, link.getAction());
		String ad = AppData.GetInstance(home).getAd();
		// The opened link must appear in the stored ad string right after a comma.
		assertTrue(ad.contains("," + link.getDataString()));
	}

	@Test
	public void functionGrid() {
		logInThroughMain(101);
		Home home = home();
		assertEquals(DeviceTrackingG.class.getName(), startedBy(home, R.string.Tracking));
		assertEquals(DeviceHistory.class.getName(), startedBy(home, R.string.History));
		assertEquals(DeviceZone.class.getName(), startedBy(home, R.string.safe_region));
		assertEquals(Setting.class.getName(), startedBy(home, R.string.Command));
		assertEquals(AlarmSet.class.getName(), startedBy(home, R.string.AlarmSetting));
		assertEquals(RechargeActicity.class.getName(), startedBy(home, R.string.renew));
		// The dot marker stays invisible, and a volume key returns false so the default key
		// handling still runs.
		assertEquals(View.INVISIBLE, home.findViewById(R.id.iv_dot).getVisibility());
		// keys other than back, such as volume, reach the default handling
		assertFalse(home.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));

		// With map type 2 the tracking tile opens DeviceTracking instead of DeviceTrackingG.
		AppData.GetInstance(home).setMapType(2);
		assertEquals(DeviceTracking.class.getName(), startedBy(home, R.string.Tracking));
	}

	@Test
	public void model201Tiles() {
		logInThroughMain(102);
		Home home = home();
		// Device 102 has its own tiles: my_shop opens DeviceTrackingG and change_password opens
		// Password, and it has no History tile.
		assertEquals(DeviceTrackingG.class.getName(), startedBy(home, R.string.my_shop));
		assertEquals(Password.class.getName(), startedBy(home, R.string.change_password));
		assertTrue(findByText(home.getWindow().getDecorView(), home.getString(R.string.History)) == null);
	}

	/**
	 * Builds the web activity from the intent and returns the last URL its WebView was asked to
	 * load.
	 */
	private static String loadedUrl(Intent intent, Class<? extends android.app.Activity> type) {
		android.app.Activity web = Robolectric.buildActivity(type, intent).setup().get();
		return shadowOf((WebView) web.findViewById(R.id.web)).getLastLoadedUrl();
	}

	@Test
	public void discoveryPage() {
		logInThroughMain(101);
		String findUrl = AppData.GetInstance(org.robolectric.RuntimeEnvironment.getApplication()).getFindUrl();
		assertTrue(findUrl.endsWith("find.html"));
		assertEquals(findUrl, loadedUrl(new Intent(), DiscoverActivity.class));
	}

	@Test
	public void servicePage() {
		logInThroughMain(101);
		Home home = home();
		clickText(home, R.string.serviceTel);
		Intent intent = nextStarted(home);
		assertEquals(home.getString(R.string.serviceTel), intent.getStringExtra("title"));
		assertEquals(AppData.GetInstance(home).getServiceUrl(), loadedUrl(intent, Currency_web.class));

		// the page's own origin may have the location, another may not
		WebView page = (WebView) Robolectric.buildActivity(Currency_web.class, intent).setup().get().findViewById(R.id.web);
		Uri own = Uri.parse(AppData.GetInstance(home).getServiceUrl());
		List<Boolean> allowed = new ArrayList<>();
		for (String origin : new String[] { own.getScheme() + "://" + own.getAuthority() + "/", "https://maps.example.com/" }) {
			shadowOf(page).getWebChromeClient().onGeolocationPermissionsShowPrompt(origin, (o, allow, retain) -> allowed.add(allow));
		}
		assertEquals(Arrays.asList(true, false), allowed);
	}

	@Test
	public void afterSalePage() {
		logInThroughMain(102);
		Home home = home();
		clickText(home, R.string.after_sale_service);
		Intent intent = nextStarted(home);
		// Device 102's after-sale tile loads the sale URL, which Main fetched during login.
		assertEquals(AppData.GetInstance(home).getSaleUrl(), loadedUrl(intent, Currency_web.class));
		assertTrue(AppData.GetInstance(home).getSaleUrl().endsWith("sale.html"));
	}
}
