/*
 * Drives the device list, alarm message, arm/disarm status and alert service screens against the
 * tracking server that AppTestSupport starts before each test. Each test builds activities or the
 * Alert service with Robolectric, then polls with waitUntil until the server's replies have been
 * handled on the main looper. Tests change server.model under its lock to create the state they
 * need, such as extra alarms or voice messages, an offline or removed device, or a lost owner.
 * They then check both what the screens show and what the model holds afterwards. The alert
 * service and every media player it creates are kept in fields, so the After method can destroy
 * the service and tests can inspect the players.
 */
package com.fw.ht.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Looper;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.fw.gps.util.DownloadVoice;
import com.fw.ht.R;
import com.fw.ht.service.Alert;

import standin.server.Model;

@RunWith(RobolectricTestRunner.class)
public class DevicesJobsTest extends AppTestSupport {

	/**
	 * Set only by startAlert; it stays null in tests that never start the service, which is why
	 * stopAlert checks it first.
	 */
	private ServiceController<Alert> alert;
	/**
	 * Filled by the ShadowMediaPlayer create listener in creation order, so get(0) is the first
	 * player made; an empty list means nothing tried to play a sound.
	 */
	private final List<ShadowMediaPlayer> players = new ArrayList<>();

	@After
	public void stopAlert() {
		if (alert != null) {
			alert.destroy();
		}
	}

	private static Main main(Intent mainIntent) {
		return Robolectric.buildActivity(Main.class, mainIntent).setup().get();
	}

	/**
	 * Holds the model's lock for the whole loop because the server thread reads the same model
	 * while answering requests; each pass adds one alarm to the device with the arguments 3 and
	 * false.
	 */
	private void addAlarms(int deviceId, int count) {
		synchronized (server.model) {
			for (int i = 0; i < count; i++) {
				server.model.addAlarm(server.model.device(deviceId), 3, false);
			}
		}
	}

	/**
	 * Counts adapter entries rather than laid-out children, because Robolectric does not lay the
	 * list out on a real screen.
	 */
	private static int rows(ListView lv) {
		return lv.getAdapter().getCount();
	}

	/**
	 * Asks the adapter for a fresh row view with no recycled view, then reads the TextView with
	 * the given id inside it.
	 */
	private static String rowText(ListView lv, int position, int id) {
		return ((TextView) lv.getAdapter().getView(position, null, lv).findViewById(id)).getText().toString();
	}

	/** Scrolls to the last row and stops there, as a user does. */
	private static void scrollToEnd(ListView lv) {
		// ListView has no public getter for its scroll listener, so it is read from the private
		// field; with 30 rows the call is onScroll(lv, 22, 8, 30), which makes the last row
		// visible, and the idle state that follows is what leads the screens to fetch the next
		// page.
		AbsListView.OnScrollListener listener = ReflectionHelpers.getField(lv, "mOnScrollListener");
		listener.onScroll(lv, rows(lv) - 8, 8, rows(lv));
		listener.onScrollStateChanged(lv, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
	}

	/**
	 * Calls the long-click listener directly with a null view and the position as id, then
	 * confirms the dialog it opened; clickDialog idles the looper so the dialog's handler runs
	 * before the test goes on.
	 */
	private static void longPressThenConfirm(ListView lv, int position) {
		lv.getOnItemLongClickListener().onItemLongClick(lv, null, position, position);
		clickDialog(DialogInterface.BUTTON_POSITIVE);
	}

	/**
	 * Looks the fragment up by its class name used as tag, so this only finds fragments that
	 * TerminalActivity added under that tag.
	 */
	private static ListView fragmentList(TerminalActivity terminal, Class<?> type) {
		return (ListView) terminal.getSupportFragmentManager().findFragmentByTag(type.getName()).getView()
				.findViewById(R.id.lv);
	}

	@Test
	public void deviceListAndSwitch() {
		Main main = main(logInWith(101));
		TerminalActivity terminal = Robolectric.buildActivity(TerminalActivity.class, MainJobsTest.tab(main, "tab_list"))
				.setup().get();
		ListView lv = fragmentList(terminal, DeviceFragment.class);
		// The five devices of the logged-in user arrive from the server before any filter is
		// tried; rb3 then leaves one row and rb2 leaves four.
		assertTrue(waitUntil(() -> rows(lv) == 5));
		terminal.findViewById(R.id.rb3).performClick();
		assertEquals(1, rows(lv));
		assertEquals("Motorbike", rowText(lv, 0, R.id.devicelist_item_textView_name));
		terminal.findViewById(R.id.rb2).performClick();
		assertEquals(4, rows(lv));

		// the van goes offline; refresh reloads the online list
		goOffline(104);
		// After device 104 loses its recent fixes, the refresh fetches the list again and the
		// online filter drops from 4 to 3.
		terminal.findViewById(R.id.button_refresh).performClick();
		assertTrue(waitUntil(() -> rows(lv) == 3));

		terminal.findViewById(R.id.rb1).performClick();
		// Main is put on tab 1 first, so the later wait for tab 0 proves that the list click
		// switched Main's tab.
		MainJobsTest.giveTabHostItsViews(main.getTabHost());
		main.getTabHost().setCurrentTab(1);
		// With rb1 showing all five devices, position 4 is the fifth row, which the asserts below
		// show to be device 105.
		lv.performItemClick(null, 4, 4);
		assertEquals(105, appData().getSelectedDevice());
		assertEquals("Kid's Watch", appData().getSelectedDeviceName());
		assertEquals(300, appData().getSelectedDeviceModel());
		assertEquals(200, appData().getOldDeviceModel());
		assertEquals("0-0-0-0-0", appData().getCommand());
		assertTrue(waitUntil(() -> main.getTabHost().getCurrentTab() == 0));
	}

	@Test
	public void deviceListScreen() {
		logInWith(101);
		DeviceList screen = Robolectric.buildActivity(DeviceList.class).setup().get();
		ListView lv = (ListView) screen.findViewById(R.id.listView);
		// The five rows are there as soon as setup returns, so no waitUntil is needed here.
		assertEquals(5, rows(lv));
		screen.findViewById(R.id.button_online).performClick();
		assertEquals(4, rows(lv));
		// The pressed filter button turns its text opaque white (ARGB 0xFFFFFFFF).
		assertEquals(0xFFFFFFFF, ((TextView) screen.findViewById(R.id.button_online)).getCurrentTextColor());
		screen.findViewById(R.id.button_offline).performClick();
		assertEquals(1, rows(lv));
		screen.findViewById(R.id.btnMsg).performClick();
		assertEquals(0, rows(lv));
		screen.findViewById(R.id.button_all).performClick();

		screen.findViewById(R.id.button_add).performClick();
		// The started intent builds AddDevice, and its result code is handed back through
		// receiveResult in place of the framework's result delivery, after which the reload shows
		// six rows.
		Intent toAdd = nextStarted(screen);
		AddDevice add = Robolectric.buildActivity(AddDevice.class, toAdd).setup().get();
		((TextView) add.findViewById(R.id.editText_sn)).setText("358899050000106");
		add.findViewById(R.id.button_confirm).performClick();
		assertTrue(waitUntil(() -> add.isFinishing()));
		shadowOf(screen).receiveResult(toAdd, shadowOf(add).getResultCode(), null);
		assertTrue(waitUntil(() -> rows(lv) == 6));

		// An owner of 0 takes device 103 away from the user, so the refresh brings the list from 6
		// back to 5 rows.
		synchronized (server.model) {
			server.model.device(103).owner = 0;
		}
		screen.findViewById(R.id.button_refresh).performClick();
		assertTrue(waitUntil(() -> rows(lv) == 5));

		// Recorded before the click so the test can check that the previous model is kept as the
		// old model when a new device is chosen.
		int before = appData().getSelectedDeviceModel();
		lv.performItemClick(null, 1, 1);
		assertEquals(102, appData().getSelectedDevice());
		assertEquals(201, appData().getSelectedDeviceModel());
		assertEquals(before, appData().getOldDeviceModel()); // Main compares the two
		// The last broadcast is taken because earlier steps may have sent others; it must carry
		// the device action and the newly chosen id.
		List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
		Intent switched = sent.get(sent.size() - 1);
		assertEquals("com.fw.gps.device", switched.getAction());
		assertEquals(102, switched.getIntExtra("deviceId", 0));
	}

	@Test
	public void alarmMessages() {
		logInWith(101);
		addAlarms(101, 31);
		DeviceMessage messages = Robolectric.buildActivity(DeviceMessage.class, new Intent()).setup().get();
		ListView lv = (ListView) messages.findViewById(R.id.listView);
		// Pages hold 30 rows: the first load shows 30 of device 101's 35 alarms, and the scroll
		// fetches the remaining 5.
		assertTrue(waitUntil(() -> rows(lv) == 30));
		assertEquals("My Car", rowText(lv, 0, R.id.list_item_textView_Name));
		scrollToEnd(lv);
		assertTrue(waitUntil(() -> rows(lv) == 35));

		messages.findViewById(R.id.button_refresh).performClick();
		// The refresh empties the list at once, before the reload's reply arrives, so the count is
		// 0 without waiting.
		assertEquals(0, lv.getCount());
		assertTrue(waitUntil(() -> rows(lv) == 30));
		longPressThenConfirm(lv, 0);
		assertTrue(waitUntil(() -> rows(lv) == 29));
		// The confirmed delete also removes the alarm on the server: 35 alarms become 34.
		assertEquals(34, server.model.device(101).alarms.size());

		// a message the server no longer has stays listed, and the failure is told
		synchronized (server.model) {
			server.model.device(101).alarms.clear();
		}
		longPressThenConfirm(lv, 0);
		assertTrue(waitForToast(R.string.del_failed));
		assertEquals(29, rows(lv));
	}

	@Test
	public void deviceIdExtraAndNoAlarms() {
		logInWith(101);
		// The deviceId extra selects device 102, not the selected device 101, so only its two
		// alarms are listed.
		Intent forCar = new Intent().putExtra("deviceId", 102);
		ListView lv = (ListView) Robolectric.buildActivity(DeviceMessage.class, forCar).setup().get()
				.findViewById(R.id.listView);
		assertTrue(waitUntil(() -> rows(lv) == 2));
		assertEquals("Family Car", rowText(lv, 1, R.id.list_item_textView_Name));

		synchronized (server.model) {
			server.model.device(104).alarms.clear();
		}
		// Device 104 now has no alarms, and the empty reply is told with the no_result toast.
		Robolectric.buildActivity(DeviceMessage.class, new Intent().putExtra("deviceId", 104)).setup();
		assertTrue(waitForToast(R.string.no_result));
	}

	@Test
	public void alarmMessagesInTerminalTab() {
		Main main = main(logInWith(101));
		addAlarms(103, 25);
		TerminalActivity terminal = Robolectric.buildActivity(TerminalActivity.class, MainJobsTest.tab(main, "tab_list"))
				.setup().get();
		// rb5 swaps in the message fragment; the wait makes sure it is the visible fragment before
		// its list is read.
		terminal.findViewById(R.id.rb5).performClick();
		assertTrue(waitUntil(() -> terminal.getVisibleFragment() instanceof DeviceMsgFragment));
		ListView lv = fragmentList(terminal, DeviceMsgFragment.class);
		assertTrue(waitUntil(() -> rows(lv) == 30));
		scrollToEnd(lv);
		// The first page again holds 30 rows; the scroll loads the other 6 of the 36 alarms across
		// the user's devices.
		assertTrue(waitUntil(() -> rows(lv) == 36));

		addAlarms(104, 1);
		terminal.findViewById(R.id.button_refresh).performClick();
		// The alarm just added to device 104 comes first after the refresh; deleting it leaves
		// that device with one alarm on the server.
		assertTrue(waitUntil(() -> rows(lv) == 30 && "Van".equals(rowText(lv, 0, R.id.list_item_textView_Name))));
		longPressThenConfirm(lv, 0);
		assertTrue(waitUntil(() -> rows(lv) == 29));
		assertEquals(1, server.model.device(104).alarms.size());
	}

	@Test
	public void armDisarmUrgent() {
		ActivityController<StatusActivity> shown = Robolectric.buildActivity(StatusActivity.class,
				MainJobsTest.tab(main(logInWith(101)), "tab_message")).setup();
		StatusActivity status = shown.get();
		TextView title = (TextView) status.findViewById(R.id.textView_Title);
		// The title reads the device name, a hyphen, then the state text; while armed, the arm
		// button is disabled.
		String armed = "My Car-" + status.getString(R.string.defence_alarm);
		assertTrue(waitUntil(() -> armed.equals(title.getText().toString())));
		assertFalse(status.findViewById(R.id.btn_defence).isEnabled());
		assertEquals(R.drawable.ic_horn_open,
				shadowOf(((ImageView) status.findViewById(R.id.iv_horn)).getDrawable()).getCreatedFromResId());
		ListView lv = (ListView) status.findViewById(R.id.lv);
		assertEquals(4, rows(lv));
		ImageView lamp = (ImageView) lv.getAdapter().getView(1, null, lv).findViewById(R.id.iv1);
		// Row 1's lamp uses an AnimationDrawable that must already be running when the row is
		// built.
		assertTrue(((AnimationDrawable) lamp.getDrawable()).isRunning());

		status.findViewById(R.id.btn_Antidefence).performClick();
		String disarmed = "My Car-" + status.getString(R.string.defence_disalarm);
		assertTrue(waitUntil(() -> disarmed.equals(title.getText().toString())));
		assertTrue(status.findViewById(R.id.btn_defence).isEnabled());
		// The disarm reaches the server: the model's armed flag is 0 and the arm button is enabled
		// again.
		assertEquals(0, server.model.device(101).armed);

		status.findViewById(R.id.btn_urgent).performClick();
		String cut = status.getString(R.string.disconnect_the);
		assertTrue(waitUntil(() -> cut.equals(((TextView) status.findViewById(R.id.btn_urgent)).getText().toString())));

		// the refresh runs only while the screen is shown
		android.os.Handler refresh = ReflectionHelpers.getField(status, "refreshHandler");
		shown.pause();
		assertFalse(refresh.hasMessages(0));
		shown.resume();
		assertTrue(refresh.hasMessages(0));
	}

	@Test
	public void model201AndErrorReplies() {
		StatusActivity status = Robolectric.buildActivity(StatusActivity.class, MainJobsTest.tab(main(logInWith(102)), "tab_message"))
				.setup().get();
		ListView lv = (ListView) status.findViewById(R.id.lv);
		// Device 102's status list has only two rows and its urgent button is disabled.
		assertTrue(waitUntil(() -> rows(lv) == 2));
		assertFalse(status.findViewById(R.id.btn_urgent).isEnabled());
		status.findViewById(R.id.btn_Antidefence).performClick();
		TextView title = (TextView) status.findViewById(R.id.textView_Title);
		String disarmed = "Family Car-" + status.getString(R.string.defence_disalarm);
		assertTrue(waitUntil(() -> disarmed.equals(title.getText().toString())));
		// The disarm is the first command the server records for this test; the test checks its
		// type and parameter as the server stored them.
		Model.Command sent = server.model.commands.get(0);
		assertEquals("HTAF03 0000", sent.type + " " + sent.param);

		// the device is gone from the server: the error reply empties the list and tells the list view
		synchronized (server.model) {
			// With the device gone, the refresh's error reply empties the list, and a later arm
			// press shows the device_notexist toast.
			server.model.devices.remove(server.model.device(102));
		}
		status.findViewById(R.id.button_refresh).performClick();
		assertTrue(waitUntil(() -> lv.getCount() == 0));
		status.findViewById(R.id.btn_defence).performClick();
		assertTrue(waitForToast(R.string.device_notexist));
	}

	private ServiceController<Alert> startAlert() {
		// The listener is installed before the service is created, so every player made during
		// create or start is recorded; startCommand gets flags 0 and start id 1.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
		alert = Robolectric.buildService(Alert.class).create().startCommand(0, 1);
		return alert;
	}

	private static NotificationManager notifications() {
		return (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
	}

	private static Intent tapIntent(Notification notice) {
		// The notification's content PendingIntent keeps the intents it was built from; the first
		// one is what a tap would start.
		return shadowOf(notice.contentIntent).getSavedIntents()[0];
	}

	@Test
	public void alarmNotification() {
		logInWith(101);
		// Robolectric's media player needs media info for a data source before it can prepare it,
		// so the alarm sound's resource URI gets a 1000 ms clip with no preparation delay.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://com.fw.ht/" + R.raw.alarm),
				new ShadowMediaPlayer.MediaInfo(1000, 0));
		startAlert();
		assertTrue(waitUntil(() -> shadowOf(notifications()).size() == 1));
		Notification notice = shadowOf(notifications()).getNotification(1);
		// The alert is about Family Car (device 102) even though 101 is selected, and tapping it
		// opens that device's two alarms.
		assertTrue(shadowOf(notice).getContentTitle().toString().startsWith("Family Car"));
		assertTrue((notice.defaults & Notification.DEFAULT_VIBRATE) != 0);
		assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());

		Intent tap = tapIntent(notice);
		assertEquals(102, tap.getIntExtra("deviceId", 0));
		ListView lv = (ListView) Robolectric.buildActivity(DeviceMessage.class, tap).setup().get()
				.findViewById(R.id.listView);
		assertTrue(waitUntil(() -> rows(lv) == 2));
		assertEquals("Family Car", rowText(lv, 0, R.id.list_item_textView_Name));
	}

	@Test
	public void soundAndVibrationOff() {
		logInWith(101);
		appData().setAlertSound(false);
		appData().setAlertVibration(false);
		startAlert();
		assertTrue(waitUntil(() -> shadowOf(notifications()).size() == 1));
		// With sound and vibration both turned off, the notice has no vibrate default and no media
		// player is created.
		assertEquals(0, shadowOf(notifications()).getNotification(1).defaults & Notification.DEFAULT_VIBRATE);
		assertTrue(players.isEmpty());
	}

	/**
	 * Adds the voice message to device 105.
	 */
	private void addVoice(int id) {
		addVoice(105, id);
	}

	private void addVoice(int deviceId, int id) {
		Model.Voice voice = new Model.Voice();
		voice.id = id;
		voice.file = "v1.wav";
		voice.time = System.currentTimeMillis();
		synchronized (server.model) {
			server.model.device(deviceId).voices.add(voice);
		}
	}

	/**
	 * Reads the service's private voiceId by reflection; the waits below show it follows the
	 * newest voice message id the service has seen.
	 */
	private int voiceId() {
		return ReflectionHelpers.getField(alert.get(), "voiceId");
	}

	@Test
	public void voiceMessages() {
		logInWith(105);
		appData().setAlarmAlert(false);
		startAlert();
		// the first reply only records the newest voice message
		assertTrue(waitUntil(() -> voiceId() == 2));
		addVoice(3);
		assertTrue(waitUntil(() -> shadowOf(notifications()).size() == 1));
		Notification notice = shadowOf(notifications()).getNotification(1);
		assertEquals("Kid's Watch", shadowOf(notice).getContentTitle().toString());
		Intent tap = tapIntent(notice);
		assertEquals(VoiceComm.class.getName(), tap.getComponent().getClassName());
		assertEquals("Kid's Watch", tap.getStringExtra("deviceName"));

		ActivityController<VoiceComm> shown = Robolectric.buildActivity(VoiceComm.class, tap).setup();
		VoiceComm voices = shown.get();
		assertEquals("Kid's Watch", ((TextView) voices.findViewById(R.id.textView_Title)).getText().toString());
		// While VoiceComm is resumed it records the shown device, 105; pausing resets it to 0, as
		// checked further down.
		assertEquals(105, appData().getVoiceShowDevice());
		ListView lv = (ListView) voices.findViewById(R.id.lv);
		assertTrue(waitUntil(() -> rows(lv) == 3));
		String newest = ((TextView) lv.getAdapter().getView(0, null, lv)).getText().toString();
		// The rows are sorted newest first, so the first row's text compares greater than the
		// second's.
		assertTrue(newest.compareTo(((TextView) lv.getAdapter().getView(1, null, lv)).getText().toString()) > 0);

		// The tapped message is downloaded to files/voice/3.wav; media info is registered for that
		// path before the tap so the player can start, and the saved file must match the server's
		// v1.wav in length.
		String path = new File(voices.getFilesDir(), "voice/3.wav").getAbsolutePath();
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(1000, 0));
		lv.performItemClick(null, 0, 0);
		assertTrue(waitUntil(() -> players.size() == 1 && players.get(0).getState() == ShadowMediaPlayer.State.STARTED));
		assertEquals(new File("stubs/server/data/voice/v1.wav").length(), new File(path).length());

		// while the watch's voice messages are on screen, a new one raises no notice
		notifications().cancelAll();
		addVoice(4);
		assertTrue(waitUntil(() -> voiceId() == 4));
		assertEquals(0, shadowOf(notifications()).size());
		// but the list, reloaded while shown, holds it
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		assertTrue(waitUntil(() -> rows(lv) == 4));
		shown.pause();
		assertEquals(0, appData().getVoiceShowDevice());

		// after a switch, a notice from the other watch opens that watch's messages
		appData().setSelectedDevice(107);
		addVoice(107, 5);
		assertTrue(waitUntil(() -> shadowOf(notifications()).size() == 1));
		assertEquals(107, tapIntent(shadowOf(notifications()).getNotification(1)).getIntExtra("deviceId", 0));
	}

	@Test
	public void savedFilePlaysAndFailedDownloadIsTold() throws Exception {
		logInWith(105);
		// An empty voice/2.wav already exists, so tapping row 0 plays it without downloading; its
		// length staying 0 shows it was not replaced.
		File saved = new File(RuntimeEnvironment.getApplication().getFilesDir(), "voice/2.wav");
		saved.getParentFile().mkdirs();
		saved.createNewFile();
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(saved.getAbsolutePath()), new ShadowMediaPlayer.MediaInfo(1000, 0));
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
		synchronized (server.model) {
			// The server's first voice entry now names a file it lacks, so tapping the other row
			// fails and shows the voice_download_failed toast.
			server.model.device(105).voices.get(0).file = "missing.wav";
		}
		VoiceComm voices = Robolectric.buildActivity(VoiceComm.class, new Intent()).setup().get();
		ListView lv = (ListView) voices.findViewById(R.id.lv);
		assertTrue(waitUntil(() -> rows(lv) == 2));
		lv.performItemClick(null, 0, 0);
		assertTrue(waitUntil(() -> players.size() == 1 && players.get(0).getState() == ShadowMediaPlayer.State.STARTED));
		assertEquals(0, saved.length());
		lv.performItemClick(null, 1, 1);
		assertTrue(waitForToast(R.string.voice_download_failed));

		// a download that breaks midway fails, and leaves no file behind
		try (ServerSocket broken = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			new Thread(() -> {
				try (Socket s = broken.accept()) {
					BufferedReader request = new BufferedReader(new InputStreamReader(s.getInputStream()));
					while (!request.readLine().isEmpty()) {
					}
					s.getOutputStream().write("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n100\r\nRIFF".getBytes());
				} catch (IOException e) {
					throw new RuntimeException(e);
				}
			}).start();
			assertEquals(-1, DownloadVoice.downloadmp("http://127.0.0.1:" + broken.getLocalPort() + "/3.wav", "voice/", "3.wav"));
			assertFalse(new File(saved.getParentFile(), "3.wav").exists());
		}
	}
}
