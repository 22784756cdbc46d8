/*
 * Exercises the account screens end to end against the stub server that AppTestSupport provides.
 * It covers login and device selection, the input checks on Login, RegistA, ForgotPwdA and
 * AddDevice, exiting and logging out, the update prompt and the privacy dialog. Each test drives
 * real activities through Robolectric by clicking views and dialog buttons, then checks toasts,
 * started intents, AppData values or the stub server's model.
 */
package com.fw.ht.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;

import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermission;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.Locale;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Process;
import android.util.TypedValue;
import android.widget.EditText;

import com.fw.gps.util.Application;
import com.fw.ht.R;
import com.fw.ht.service.Alert;

@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest extends AppTestSupport {

	@Test
	public void logInSelectsTheFirstDevice() {
		Intent main = logIn();
		assertEquals(Main.class.getName(), main.getComponent().getClassName());
		assertEquals(5, Application.GetDeviceListArray().length());
		// With no saved selection, the first device of the five is chosen: id 101, model 200,
		// named My Car.
		assertEquals(101, appData().getSelectedDevice());
		assertEquals(200, appData().getSelectedDeviceModel());
		assertEquals("My Car", appData().getSelectedDeviceName());
		assertEquals(1, appData().getUserId());
		// device 101's alarm list holds a red entry
		assertTrue(main.getBooleanExtra("isRed", false));
	}

	@Test
	public void keepsSavedSelectionThatStillExists() {
		// A saved user and a device that the list still contains survive login rather than being
		// replaced by the first device.
		appData().setUserId(1);
		appData().setSelectedDevice(102);
		Intent main = logIn();
		assertEquals(102, appData().getSelectedDevice());
		assertEquals(201, appData().getSelectedDeviceModel());
		// Device 102 has no red alarm entry, so isRed is false even though true is passed as the
		// default.
		assertFalse(main.getBooleanExtra("isRed", true));
	}

	@Test
	public void refusedInputsAreTold() {
		// Google Maps is not installed yet, so even a plausible login stops at the map check and
		// Login stays open.
		Login login = typeIn("demo", "123456");
		assertTrue(waitForToast(R.string.not_support_google_map));
		assertFalse(login.isFinishing());

		// From here each bad input gets its own toast, in the order name, password, credentials.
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
	public void exitAndLogOut() {
		// Back on Login asks sure_to_exit; confirming kills the process, which ShadowProcess
		// records and the test clears before the next part.
		Login login = Robolectric.buildActivity(Login.class).setup().get();
		pressBack(login);
		assertEquals(login.getString(R.string.sure_to_exit), shadowOf(latestDialog()).getMessage());
		clickDialog(DialogInterface.BUTTON_POSITIVE);
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
		ShadowProcess.clearKilledProcesses();

		Intent main = logIn();
		Main mainActivity = Robolectric.buildActivity(Main.class, main).setup().get();
		pressBack(mainActivity);
		// On Main the negative button leaves the process alive and the positive one kills it.
		clickDialog(DialogInterface.BUTTON_NEGATIVE);
		assertFalse(ShadowProcess.wasKilled(Process.myPid()));
		pressBack(mainActivity);
		clickDialog(DialogInterface.BUTTON_POSITIVE);
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
		ShadowProcess.clearKilledProcesses();

		Home home = Robolectric.buildActivity(Home.class).setup().get();
		// Home starts the Alert service when set up; logging out must stop that same service, open
		// Login and finish Home.
		assertEquals(Alert.class.getName(), shadowOf(home).getNextStartedService().getComponent().getClassName());
		clickText(home, R.string.logout);
		assertEquals(home.getString(R.string.sure_to_logout), shadowOf(latestDialog()).getMessage());
		clickDialog(DialogInterface.BUTTON_POSITIVE);
		assertEquals(Alert.class.getName(), shadowOf(home).getNextStoppedService().getComponent().getClassName());
		assertEquals(Login.class.getName(), nextStarted(home).getComponent().getClassName());
		assertTrue(home.isFinishing());
	}

	@Test
	public void register() {
		installGoogleMaps();
		Login login = Robolectric.buildActivity(Login.class).setup().get();
		// RegistA is built from the captured intent so that its result can be fed back to Login
		// later.
		login.findViewById(R.id.tv_reg).performClick();
		Intent toRegister = nextStarted(login);
		assertEquals(RegistA.class.getName(), toRegister.getComponent().getClassName());

		RegistA regist = Robolectric.buildActivity(RegistA.class, toRegister).setup().get();
		// Mismatched repeat, then an existing name, then a valid new name: only the last one
		// finishes the screen with RESULT_OK.
		fill(regist, "newuser", "secret", "other");
		assertTrue(waitForToast(R.string.confirm_password_error));
		fill(regist, "demo", "secret", "secret");
		assertTrue(waitForToast(R.string.username_exits));
		fill(regist, "newuser", "secret", "secret");
		assertTrue(waitUntil(() -> regist.isFinishing()));
		assertEquals(android.app.Activity.RESULT_OK, shadowOf(regist).getResultCode());
		int userId = appData().getUserId();
		// The new id must differ from and exceed the demo account's id of 1.
		assertTrue(userId > 1);

		// Handing RESULT_OK back to Login makes it open AddDevice for the new account.
		shadowOf(login).receiveResult(toRegister, android.app.Activity.RESULT_OK, null);
		Intent toAdd = nextStarted(login);
		assertEquals(AddDevice.class.getName(), toAdd.getComponent().getClassName());
		// the new account logs in and has no device yet
		AddDevice add = Robolectric.buildActivity(AddDevice.class, toAdd).setup().get();
		((EditText) add.findViewById(R.id.editText_sn)).setText("358899050000106");
		add.findViewById(R.id.button_confirm).performClick();
		assertTrue(waitUntil(() -> add.isFinishing()));
		assertEquals(android.app.Activity.RESULT_OK, shadowOf(add).getResultCode());
		// Exactly one device in the stub model now belongs to the new user.
		assertEquals(1, server.model.devices.stream().filter(d -> d.owner == userId).count());
	}

	/**
	 * Types all three fields and presses register; each call overwrites the previous values.
	 */
	private static void fill(RegistA regist, String name, String pass, String again) {
		((EditText) regist.findViewById(R.id.editText_UserName)).setText(name);
		((EditText) regist.findViewById(R.id.editText_Password)).setText(pass);
		((EditText) regist.findViewById(R.id.editText_Password2)).setText(again);
		regist.findViewById(R.id.button_reg).performClick();
	}

	@Test
	public void emptyFieldsAreTold() {
		RegistA regist = Robolectric.buildActivity(RegistA.class).setup().get();
		fill(regist, "", "secret", "secret");
		assertTrue(waitForToast(R.string.input_phoneNum));
		fill(regist, "newuser", "", "");
		assertTrue(waitForToast(R.string.password_cannot_be_null));
		assertFalse(regist.isFinishing());
	}

	@Test
	public void forgottenPassword() {
		installGoogleMaps();
		Login login = Robolectric.buildActivity(Login.class).setup().get();
		login.findViewById(R.id.textView_forgot).performClick();
		Intent intent = nextStarted(login);
		ForgotPwdA forgot = Robolectric.buildActivity(ForgotPwdA.class, intent).setup().get();
		EditText name = (EditText) forgot.findViewById(R.id.editText_UserName);
		forgot.findViewById(R.id.button_confirm).performClick();
		assertTrue(waitForToast(R.string.input_phoneNum));
		name.setText("nobody");
		forgot.findViewById(R.id.button_confirm).performClick();
		// An unknown name gets forgot_password_unknown, and demo gets forgot_password_sent.
		assertTrue(waitForToast(R.string.forgot_password_unknown));
		name.setText("demo");
		forgot.findViewById(R.id.button_confirm).performClick();
		assertTrue(waitForToast(R.string.forgot_password_sent));
	}

	@Test
	public void addDevice() {
		appData().setUserId(1);
		AddDevice add = Robolectric.buildActivity(AddDevice.class).setup().get();
		EditText sn = (EditText) add.findViewById(R.id.editText_sn);
		add.findViewById(R.id.button_confirm).performClick();
		assertTrue(waitForToast(R.string.input_sn));
		// A serial of 000 is refused with add_device_unsuc and the screen stays open; a known
		// serial is then assigned to user 1.
		sn.setText("000");
		add.findViewById(R.id.button_confirm).performClick();
		assertTrue(waitForToast(R.string.add_device_unsuc));
		assertFalse(add.isFinishing());
		sn.setText("358899050000107");
		add.findViewById(R.id.button_confirm).performClick();
		assertTrue(waitUntil(() -> add.isFinishing()));
		assertEquals(android.app.Activity.RESULT_OK, shadowOf(add).getResultCode());
		assertEquals(1, server.model.device(107).owner);
	}

	@Test
	public void update() throws Exception {
		// A newer server version makes login offer an update before it goes on.
		server.model.version = "2.0";
		// an older package kept private: the new one must still reach the installer, another app
		java.io.File old = new java.io.File(RuntimeEnvironment.getApplication().getFilesDir(), "update.apk");
		old.createNewFile();
		// Owner-only mode on the old file; the downloaded apk must end up with OTHERS_READ and the
		// stub's full length, not the empty old file.
		Files.setPosixFilePermissions(old.toPath(), PosixFilePermissions.fromString("rw-------"));
		installGoogleMaps();
		Login login = typeIn("demo", "123456");
		// The prompt arrives after the login reply, so the test polls until the new-version dialog
		// is showing.
		assertTrue(waitUntil(() -> latestDialog() != null && latestDialog().isShowing()
				&& login.getString(R.string.find_new_version).equals(shadowOf(latestDialog()).getMessage())));
		clickDialog(DialogInterface.BUTTON_POSITIVE);
		// A second confirmation, on the download prompt, leads to an ACTION_VIEW install intent of
		// the apk type.
		assertEquals(login.getString(R.string.update_download), shadowOf(latestDialog()).getMessage());
		clickDialog(DialogInterface.BUTTON_POSITIVE);
		assertTrue(waitUntil(() -> shadowOf(login).peekNextStartedActivity() != null));
		Intent install = nextStarted(login);
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		java.io.File apk = new java.io.File(install.getData().getPath());
		assertTrue(Files.getPosixFilePermissions(apk.toPath()).contains(PosixFilePermission.OTHERS_READ));
		assertEquals(new java.io.File("stubs/server/data/update.apk").length(), apk.length());
		assertFalse(login.isFinishing());

		// cancel goes on with the login
		Login again = typeIn("demo", "123456");
		assertTrue(waitUntil(() -> latestDialog() != null && latestDialog().isShowing()
				&& again.getString(R.string.find_new_version).equals(shadowOf(latestDialog()).getMessage())));
		clickDialog(DialogInterface.BUTTON_NEGATIVE);
		assertTrue(waitUntil(() -> again.isFinishing()));
		assertEquals(Main.class.getName(), nextStarted(again).getComponent().getClassName());
	}

	@Test
	@Config(qualifiers = "zh-rCN")
	public void privacyConsentInChinese() {
		// The zh-rCN qualifier sets the resources, while Locale.setDefault also sets the JVM
		// default, and the finally block restores it.
		Locale saved = Locale.getDefault();
		Locale.setDefault(Locale.CHINA);
		try {
			privacyConsent();
		} finally {
			Locale.setDefault(saved);
		}
	}

	/**
	 * Three Login starts share AppData: declining finishes the first, accepting keeps the second
	 * open and stores the consent, and the third shows no dialog at all.
	 */
	private static void privacyConsent() {
		Login first = Robolectric.buildActivity(Login.class).setup().get();
		assertEquals(first.getString(R.string.privacy_title), shadowOf(latestDialog()).getTitle());
		// a light dialog, so that the text in the light theme's colours reads
		TypedValue background = new TypedValue();
		latestDialog().getContext().getTheme().resolveAttribute(android.R.attr.colorBackground, background, true);
		// A red channel above 0xC0 out of 0xFF marks a light background; e.g. white has 0xFF.
		assertTrue(Color.red(background.data) > 0xC0);
		clickDialog(DialogInterface.BUTTON_NEGATIVE);
		assertTrue(first.isFinishing());

		// Clears the recorded dialogs, so latestDialog refers only to the next Login.
		ShadowDialog.reset();
		Login second = Robolectric.buildActivity(Login.class).setup().get();
		assertTrue(latestDialog().isShowing());
		clickDialog(DialogInterface.BUTTON_POSITIVE);
		assertFalse(second.isFinishing());
		assertTrue(appData().getPrivacyAgreed());

		ShadowDialog.reset();
		Robolectric.buildActivity(Login.class).setup().get();
		assertNull(latestDialog());
	}
}
