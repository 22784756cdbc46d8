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
import org.robolectric.shadows.ShadowProcess;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Process;
import android.widget.Button;
import android.widget.EditText;

import com.fw.gps.util.AppData;
import com.fw.gps.util.Application;
import com.fw.ht.R;
import com.fw.ht.service.Alert;

@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest extends AppTestSupport {

	private static AppData appData() {
		return AppData.GetInstance(RuntimeEnvironment.getApplication());
	}

	@Test
	public void A1_logIn() {
		Intent main = logIn();
		assertEquals(Main.class.getName(), main.getComponent().getClassName());
		assertEquals(5, Application.GetDeviceListArray().length());
		assertEquals(101, appData().getSelectedDevice());
		assertEquals(200, appData().getSelectedDeviceModel());
		assertEquals("My Car", appData().getSelectedDeviceName());
		assertEquals(1, appData().getUserId());
		// device 101's alarm list holds a red entry
		assertTrue(main.getBooleanExtra("isRed", false));
	}

	@Test
	public void A1_keepsSavedSelectionThatStillExists() {
		appData().setUserId(1);
		appData().setSelectedDevice(102);
		Intent main = logIn();
		assertEquals(102, appData().getSelectedDevice());
		assertEquals(201, appData().getSelectedDeviceModel());
		assertFalse(main.getBooleanExtra("isRed", true));
	}

	private static Login typeIn(String name, String pass) {
		Login login = Robolectric.buildActivity(Login.class).setup().get();
		((EditText) login.findViewById(R.id.editText_UserName)).setText(name);
		((EditText) login.findViewById(R.id.editText_Password)).setText(pass);
		((Button) login.findViewById(R.id.button_login)).performClick();
		return login;
	}

	@Test
	public void A1_refusedInputsAreTold() {
		Login login = typeIn("demo", "123456");
		assertTrue(waitForToast(R.string.not_support_google_map));
		assertFalse(login.isFinishing());

		installGoogleMaps();
		typeIn("", "123456");
		assertTrue(waitForToast(R.string.input_phoneNum));
		typeIn("demo", "");
		assertTrue(waitForToast(R.string.password_cannot_be_null));
		login = typeIn("demo", "wrong");
		assertTrue(waitForToast(R.string.username_or_password_error));
		assertFalse(login.isFinishing());
	}

	@Test
	public void A7_exitAndLogOut() {
		Login login = Robolectric.buildActivity(Login.class).setup().get();
		pressBack(login);
		assertEquals(login.getString(R.string.sure_to_exit), shadowOf(latestDialog()).getMessage());
		clickDialog(DialogInterface.BUTTON_POSITIVE);
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
		ShadowProcess.clearKilledProcesses();

		Intent main = logIn();
		Main mainActivity = Robolectric.buildActivity(Main.class, main).setup().get();
		pressBack(mainActivity);
		clickDialog(DialogInterface.BUTTON_NEGATIVE);
		assertFalse(ShadowProcess.wasKilled(Process.myPid()));
		pressBack(mainActivity);
		clickDialog(DialogInterface.BUTTON_POSITIVE);
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
		ShadowProcess.clearKilledProcesses();

		Home home = Robolectric.buildActivity(Home.class).setup().get();
		assertEquals(Alert.class.getName(), shadowOf(home).getNextStartedService().getComponent().getClassName());
		clickText(home, R.string.logout);
		assertEquals(home.getString(R.string.sure_to_logout), shadowOf(latestDialog()).getMessage());
		clickDialog(DialogInterface.BUTTON_POSITIVE);
		assertEquals(Alert.class.getName(), shadowOf(home).getNextStoppedService().getComponent().getClassName());
		assertEquals(Login.class.getName(), nextStarted(home).getComponent().getClassName());
		assertTrue(home.isFinishing());
	}
}
