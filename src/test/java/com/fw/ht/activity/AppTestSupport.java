package com.fw.ht.activity;

import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.widget.Button;
import android.widget.EditText;

import com.fw.gps.util.AppData;
import com.fw.ht.R;

import standin.server.Model;
import standin.server.TrackingServer;

/** Starts the stand-in server with its seed for each test, and waits for replies on the main looper. */
public abstract class AppTestSupport {

	protected TrackingServer server;

	@Before
	public void startServer() {
		server = TrackingServer.start(8090, new File("stubs/server/seed.json"));
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/** Moves every fix of the device an hour back, so that it counts as offline. */
	protected void goOffline(int deviceId) {
		synchronized (server.model) {
			server.model.device(deviceId).positions.forEach(p -> p.time -= 60 * Model.MINUTE);
		}
	}

	/** Idles the main looper until the condition holds (10 s at most). */
	public static boolean waitUntil(BooleanSupplier condition) {
		for (int i = 0; i < 1000; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return true;
			}
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
		return false;
	}

	public static String latestToast() {
		return ShadowToast.getTextOfLatestToast();
	}

	public static boolean waitForToast(int stringId) {
		String text = RuntimeEnvironment.getApplication().getString(stringId);
		return waitUntil(() -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	/** The host has Google Maps (and Play services) installed. */
	public static void installGoogleMaps() {
		for (String name : new String[] { "com.google.android.gms", "com.google.android.apps.maps" }) {
			PackageInfo info = new PackageInfo();
			info.packageName = name;
			info.applicationInfo = new android.content.pm.ApplicationInfo();
			info.applicationInfo.packageName = name;
			shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
		}
	}

	public static <T extends Activity> T start(Class<T> type, Intent intent) {
		ActivityController<T> controller = Robolectric.buildActivity(type, intent);
		return controller.setup().get();
	}

	public static AppData appData() {
		return AppData.GetInstance(RuntimeEnvironment.getApplication());
	}

	/** Opens Login, types the name and password in and taps login. */
	public static Login typeIn(String name, String pass) {
		Login login = Robolectric.buildActivity(Login.class).setup().get();
		((EditText) login.findViewById(R.id.editText_UserName)).setText(name);
		((EditText) login.findViewById(R.id.editText_Password)).setText(pass);
		((Button) login.findViewById(R.id.button_login)).performClick();
		return login;
	}

	/** Logs demo in through Login and returns the intent Login starts Main with. */
	public static Intent logIn() {
		installGoogleMaps();
		Login login = typeIn("demo", "123456");
		waitUntil(() -> login.isFinishing());
		return shadowOf(login).getNextStartedActivity();
	}

	/** Logs demo in with this device selected; returns the intent for Main. */
	public static Intent logInWith(int deviceId) {
		appData().setUserId(1);
		appData().setSelectedDevice(deviceId);
		return logIn();
	}

	/** Logs demo in with this device selected, and loads the URL set as Main does. */
	public static void logInThroughMain(int deviceId) {
		Main main = Robolectric.buildActivity(Main.class, logInWith(deviceId)).setup().get();
		waitUntil(() -> appData().getSaleUrl().length() > 0);
		main.finish();
	}

	public static Intent nextStarted(Activity activity) {
		return shadowOf(activity).getNextStartedActivity();
	}

	/** The first view under root showing exactly this text. */
	public static View findByText(View root, String text) {
		if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) {
			return root;
		}
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				View found = findByText(((ViewGroup) root).getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	public static void clickText(Activity activity, int stringId) {
		findByText(activity.getWindow().getDecorView(), activity.getString(stringId)).performClick();
	}

	public static AlertDialog latestDialog() {
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	/** Clicks a button of the latest dialog and runs its handler. */
	public static void clickDialog(int which) {
		latestDialog().getButton(which).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	public static void pressBack(Activity activity) {
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
	}
}
