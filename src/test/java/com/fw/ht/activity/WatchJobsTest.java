/*
 * Drives the watch screens under Robolectric against the server held in the inherited server
 * field: alarm clocks and their editor, the flower level, the pedometer with its calendar and
 * weight/pace editor, the phone book and the photo viewer. Screens that only exchange intents
 * (Clock, EditClock, PhoneBook) are checked by starting the recorded next activity and feeding its
 * result back by hand. Screens that talk to the server first get device 105 chosen through
 * selectWatch, and their replies are awaited with waitUntil and waitForToast. Every read or write
 * of server.model in this class sits inside a block synchronized on it.
 */
package com.fw.ht.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.ToggleButton;
import android.widget.ViewFlipper;

import com.fw.gps.util.AppData;
import com.fw.gps.util.KCalendar;
import com.fw.ht.R;

import standin.server.Model;

@RunWith(RobolectricTestRunner.class)
public class WatchJobsTest extends AppTestSupport {

	/** The watch of the seed is selected, in the phone's own time zone. */
	private static void selectWatch() {
		AppData appData = AppData.GetInstance(RuntimeEnvironment.getApplication());
		appData.setUserId(1);
		appData.setSelectedDevice(105);
		appData.setSelectedDeviceName("Kid's Watch");
		appData.setSelectedDeviceModel(300);
		// The offset is stored in hours as a decimal string: for a phone at UTC+5:30 it is
		// 19800000 / 3600000.0 = 5.5, stored as "5.5". Dividing by a double keeps half-hour zones
		// from being truncated.
		appData.setTimeZone(String.valueOf(TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 3600000.0));
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static void check(Activity activity, int id) {
		activity.findViewById(id).performClick();
	}

	private static boolean checked(Activity activity, int id) {
		return ((CheckBox) activity.findViewById(id)).isChecked();
	}

	@Test
	public void alarmClocks() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), Clock.class);
		// Three comma-separated slots, each split by "-" into time, on flag, type and, for the
		// third, a weekday mask read from Sunday: "0111110" gives Mon to Fri. The empty middle
		// slot shows as an empty time.
		intent.putExtra("clock", "07:30-1-1,,08:00-0-3-0111110");
		Clock clock = start(Clock.class, intent);
		assertEquals("07:30", text(clock, R.id.tv_time1));
		assertTrue(((ToggleButton) clock.findViewById(R.id.tbtn_clock1)).isChecked());
		assertEquals(View.VISIBLE, clock.findViewById(R.id.tv_open1).getVisibility());
		assertEquals(View.INVISIBLE, clock.findViewById(R.id.tv_close1).getVisibility());
		assertEquals("", text(clock, R.id.tv_time2));
		assertEquals("Mon Tue Wed Thu Fri ", text(clock, R.id.tv_week));

		// Toggling the third clock's switch turns its flag from 0 to 1, which reappears in the
		// saved string below.
		check(clock, R.id.tbtn_clock3);
		assertEquals(View.VISIBLE, clock.findViewById(R.id.tv_open3).getVisibility());
		check(clock, R.id.tv_time3);
		Intent toEdit = nextStarted(clock);
		assertEquals(EditClock.class.getName(), toEdit.getComponent().getClassName());
		assertEquals("2", toEdit.getStringExtra("type"));
		// The editor intent carries type "2" for the third slot and its time.
		assertEquals("08:00", toEdit.getStringExtra("time"));

		EditClock edit = start(EditClock.class, toEdit);
		TimePicker picker = (TimePicker) edit.findViewById(R.id.timePicker);
		assertEquals(8, picker.getHour());
		assertTrue(checked(edit, R.id.cb_week2) && !checked(edit, R.id.cb_week1));
		picker.setHour(6);
		picker.setMinute(45);
		// Ticking the first weekday box adds Sunday, turning the mask "0111110" into "1111110".
		check(edit, R.id.cb_week1);
		check(edit, R.id.btn_save);
		assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());
		Intent result = shadowOf(edit).getResultIntent();
		assertEquals("06:45", result.getStringExtra("time"));
		assertEquals("1111110", result.getStringExtra("str"));

		// Robolectric does not pass the editor's result back on its own, so it is handed to Clock
		// here with the same request intent.
		shadowOf(clock).receiveResult(toEdit, Activity.RESULT_OK, result);
		assertEquals("06:45", text(clock, R.id.tv_time3));
		assertEquals("Sun Mon Tue Wed Thu Fri ", text(clock, R.id.tv_week));
		check(clock, R.id.btn_save);
		assertEquals(Activity.RESULT_OK, shadowOf(clock).getResultCode());
		// Only the third slot changed: new time 06:45, flag 1 from the toggle, type still 3, new
		// mask.
		assertEquals("07:30-1-1,,06:45-1-3-1111110", shadowOf(clock).getResultIntent().getStringExtra("data"));
	}

	@Test
	public void onceClockHasNoWeekdaysAndBackReturnsNothing() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), Clock.class);
		// All three slots are empty, so the first one opens the editor with type "0".
		intent.putExtra("clock", ",,");
		Clock clock = start(Clock.class, intent);
		check(clock, R.id.tv_time1);
		Intent toEdit = nextStarted(clock);
		assertEquals("0", toEdit.getStringExtra("type"));
		EditClock edit = start(EditClock.class, toEdit);
		// With type "0" the weekday row is gone and the saved result has no "str" extra.
		assertEquals(View.GONE, edit.findViewById(R.id.ll_week).getVisibility());
		check(edit, R.id.btn_save);
		assertNull(shadowOf(edit).getResultIntent().getStringExtra("str"));

		// A second editor from the same intent checks that Back cancels without a result intent,
		// so Clock's data stays ",,".
		edit = start(EditClock.class, toEdit);
		check(edit, R.id.button_back);
		assertTrue(edit.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(edit).getResultCode());
		check(clock, R.id.btn_save);
		assertEquals(",,", shadowOf(clock).getResultIntent().getStringExtra("data"));
	}

	/** The waiting dialog Love showed last, or null. */
	private static android.app.Dialog waitingDialog(String message) {
		// All shown dialogs are scanned and the last one whose tip text matches wins; after
		// ShadowDialog.reset the list is empty and this returns null.
		android.app.Dialog found = null;
		for (android.app.Dialog dialog : ShadowDialog.getShownDialogs()) {
			TextView tip = (TextView) dialog.findViewById(R.id.tipTextView);
			if (tip != null && message.equals(tip.getText().toString())) {
				found = dialog;
			}
		}
		return found;
	}

	@Test
	public void flowers() {
		selectWatch();
		Love love = start(Love.class, new Intent());
		// The seed's flower level is 3, shown once the settings reply has filled the boxes.
		assertTrue(waitUntil(() -> checked(love, R.id.checkBox_Flower3)));
		assertFalse(checked(love, R.id.checkBox_Flower4));

		check(love, R.id.checkBox_Flower4);
		check(love, R.id.button_confirm);
		String waiting = love.getString(R.string.commandsendwaitresponse);
		assertTrue(waitForToast(R.string.commandsendsuccess));
		// Success is known only once the matching waiting dialog exists and has been dismissed.
		assertTrue(waitUntil(() -> waitingDialog(waiting) != null && !waitingDialog(waiting).isShowing()));
		synchronized (server.model) {
			assertEquals("4", server.model.device(105).settings.get("flower"));
		}
	}

	private int commands() {
		synchronized (server.model) {
			return server.model.commands.size();
		}
	}

	@Test
	public void levelRulesLostCommandAndOfflineWatch() throws InterruptedException {
		selectWatch();
		Love love = start(Love.class, new Intent());
		assertTrue(waitUntil(() -> checked(love, R.id.checkBox_Flower3)));
		// Ticking a box under the current level sets the level to that box.
		check(love, R.id.checkBox_Flower2); // below the level: the level becomes 2
		assertTrue(checked(love, R.id.checkBox_Flower2) && !checked(love, R.id.checkBox_Flower3));
		check(love, R.id.checkBox_Flower2); // the top box: one less
		assertTrue(checked(love, R.id.checkBox_Flower1) && !checked(love, R.id.checkBox_Flower2));
		check(love, R.id.checkBox_Flower1);
		assertFalse(checked(love, R.id.checkBox_Flower1));

		// the server forgets the command before the first poll: no_result, and the dialog goes
		check(love, R.id.button_confirm);
		// Polls up to 500 × 10 ms, about five seconds, for the command to reach the server, so
		// that clearing it below removes the command before the app asks for its result.
		for (int i = 0; i < 500 && commands() == 0; i++) {
			Thread.sleep(10);
		}
		synchronized (server.model) {
			server.model.commands.clear();
		}
		assertTrue(waitForToast(R.string.no_result));
		String waiting = love.getString(R.string.commandsendwaitresponse);
		assertTrue(waitUntil(() -> !waitingDialog(waiting).isShowing()));
		synchronized (server.model) {
			// The server's level is still the seed's 3, so the lost command changed nothing.
			assertEquals("3", server.model.device(105).settings.get("flower"));
		}
		goOffline(105);
		// Clearing the recorded dialogs lets the null check below prove that no waiting dialog was
		// shown for an offline watch.
		ShadowDialog.reset();
		check(love, R.id.button_confirm);
		assertTrue(waitForToast(R.string.device_offline));
		assertNull(waitingDialog(waiting));
	}

	private static final SimpleDateFormat DAY = new SimpleDateFormat("yyyy-MM-dd", Locale.US);

	/** Shows the month of the day daysAgo through the calendar's buttons and taps that day. */
	private static void tapDay(Pedometer pedometer, int daysAgo) {
		KCalendar calendar = (KCalendar) pedometer.findViewById(R.id.popupwindow_calendar);
		Calendar day = Calendar.getInstance();
		day.add(Calendar.DAY_OF_MONTH, -daysAgo);
		// Jumping back to the current month first makes one step back enough; this covers days in
		// this or the previous month only. For example, four days back from the 2nd of a month
		// lands in the previous month, so "last month" is pressed.
		check(pedometer, R.id.popupwindow_calendar_now);
		// getCalendarMonth is compared as 1-based, hence MONTH + 1.
		if (day.get(Calendar.MONTH) + 1 != calendar.getCalendarMonth()) {
			check(pedometer, R.id.popupwindow_calendar_last_month);
		}
		// Each day cell is found by its "yyyy-MM-dd" tag.
		calendar.findViewWithTag(DAY.format(day.getTime())).performClick();
	}

	@Test
	public void steps() {
		selectWatch();
		ActivityController<Pedometer> controller = Robolectric.buildActivity(Pedometer.class, new Intent()).setup();
		Pedometer pedometer = controller.get();
		assertTrue(waitUntil(() -> pedometer.findViewById(R.id.ll_data).getVisibility() == View.VISIBLE));
		assertEquals("3560", text(pedometer, R.id.tv_step_number));
		assertEquals("0", text(pedometer, R.id.tv_sleep_tumble));
		// 3560 steps × 60 cm = 213600 cm, shown as 2136 m.
		assertEquals("2136 m", text(pedometer, R.id.tv_mileag)); // 60 cm a step by default
		assertEquals("133 cal", text(pedometer, R.id.tv_calorie));

		// no weight or pace stored yet: EditPedometer is asked for
		assertTrue(waitUntil(() -> shadowOf(pedometer).peekNextStartedActivity() != null));
		Intent toEdit = nextStarted(pedometer);
		assertEquals(EditPedometer.class.getName(), toEdit.getComponent().getClassName());
		EditPedometer edit = start(EditPedometer.class, toEdit);
		((EditText) edit.findViewById(R.id.et_weight)).setText("50");
		((EditText) edit.findViewById(R.id.et_pace)).setText("70");
		check(edit, R.id.btn_save);
		assertTrue(waitForToast(R.string.save_successfully));
		assertTrue(edit.isFinishing());

		// Pausing and resuming makes the pedometer ask the server for the settings again, now
		// holding weight 50 and pace 70.
		controller.pause().resume(); // back from EditPedometer
		tapDay(pedometer, 1);
		assertTrue(waitUntil(() -> text(pedometer, R.id.tv_step_number).equals("8230")));
		// With the stored 70 cm pace: 8230 × 70 = 576100 cm, shown as 5761 m.
		assertEquals("5761 m", text(pedometer, R.id.tv_mileag));
		assertEquals("298 cal", text(pedometer, R.id.tv_calorie));
		// the settings reply, which the resume asked for again, may come after the day's
		assertTrue(waitUntil(() -> "50".equals(ReflectionHelpers.getField(pedometer, "weight"))));
		check(pedometer, R.id.button_edit);
		Intent edit2 = nextStarted(pedometer);
		assertEquals("50", edit2.getStringExtra("weight"));
		assertEquals("70", edit2.getStringExtra("pace"));
	}

	@Test
	public void calendarMonthsDaysWithoutRecordAndFutureDays() {
		selectWatch();
		synchronized (server.model) {
			// "tizhong" is the weight key the pedometer reads; seeding it keeps EditPedometer from
			// being started.
			server.model.device(105).settings.put("tizhong", "50");
		}
		Pedometer pedometer = start(Pedometer.class, new Intent());
		View data = pedometer.findViewById(R.id.ll_data);
		assertTrue(waitUntil(() -> data.getVisibility() == View.VISIBLE
				&& ShadowDialog.getShownDialogs().stream().noneMatch(android.app.Dialog::isShowing)));
		assertNull(nextStarted(pedometer)); // a weight alone is enough

		tapDay(pedometer, 4);
		// The day four back has no record, so the data block is hidden rather than showing zeros.
		assertTrue(waitUntil(() -> data.getVisibility() == View.INVISIBLE));

		Calendar now = Calendar.getInstance();
		// The header shows year and month without padding, so it is built the same way for
		// comparison.
		String thisMonth = now.get(Calendar.YEAR) + "/" + (now.get(Calendar.MONTH) + 1);
		check(pedometer, R.id.popupwindow_calendar_now);
		check(pedometer, R.id.popupwindow_calendar_next_month);
		assertFalse(thisMonth.equals(text(pedometer, R.id.popupwindow_calendar_month)));
		check(pedometer, R.id.popupwindow_calendar_now);
		assertEquals(thisMonth, text(pedometer, R.id.popupwindow_calendar_month));

		ShadowToast.reset();
		Calendar tomorrow = Calendar.getInstance();
		tomorrow.add(Calendar.DAY_OF_MONTH, 1);
		KCalendar calendar = (KCalendar) pedometer.findViewById(R.id.popupwindow_calendar);
		// A future day is tapped directly, since tomorrow is shown in the current month or next to
		// it.
		calendar.findViewWithTag(DAY.format(tomorrow.getTime())).performClick();
		// The refusal toast's text is matched by its fixed prefix, and the month shown does not
		// change.
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("不可选"));
		assertEquals(thisMonth, text(pedometer, R.id.popupwindow_calendar_month));
	}

	@Test
	public void blankOrRefusedWeightAndPace() {
		selectWatch();
		EditPedometer edit = start(EditPedometer.class, new Intent());
		((EditText) edit.findViewById(R.id.et_weight)).setText("50");
		check(edit, R.id.btn_save);
		// Idling the main looper runs any posted work, so the empty dialog and toast checks mean a
		// blank pace stops the save before anything is sent or shown.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertNull(ShadowDialog.getLatestDialog());
		assertNull(ShadowToast.getLatestToast());

		((EditText) edit.findViewById(R.id.et_pace)).setText("x");
		check(edit, R.id.btn_save);
		assertTrue(waitForToast(R.string.save_unsuccessfully));
		assertFalse(edit.isFinishing());
		synchronized (server.model) {
			// The server's weight setting is still the empty value asserted here, so the refused
			// save stored nothing.
			assertEquals("", server.model.device(105).settings.get("tizhong"));
		}
	}

	@Test
	public void phoneBook() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), PhoneBook.class);
		// Entries are split by "-" and each is "phone,name"; the third has a phone but no name.
		intent.putExtra("dhb", "13800000001,Mum-13800000002,Dad-13800000003,");
		PhoneBook book = start(PhoneBook.class, intent);
		assertEquals("13800000001", text(book, R.id.et_phone1));
		assertEquals("Mum", text(book, R.id.et_name1));
		assertEquals("Dad", text(book, R.id.et_name2));
		assertEquals("13800000003", text(book, R.id.et_phone3));
		assertEquals("", text(book, R.id.et_name3));
		((EditText) book.findViewById(R.id.et_name3)).setText("Gran");
		((EditText) book.findViewById(R.id.et_phone10)).setText("110");
		check(book, R.id.button_confirm);
		assertEquals(Activity.RESULT_OK, shadowOf(book).getResultCode());
		// The result always holds ten entries: unused ones become a bare ",", the tenth carries
		// only the phone 110, and there is no "-" after the last entry.
		assertEquals("13800000001,Mum-13800000002,Dad-13800000003,Gran-,-,-,-,-,-,-110,",
				shadowOf(book).getResultIntent().getStringExtra("dhbs"));
	}

	private static ActivityController<Pic> pic() {
		ActivityController<Pic> controller = Robolectric.buildActivity(Pic.class, new Intent()).setup();
		// Focus is given after setup, as a shown window would have it.
		controller.windowFocusChanged(true);
		return controller;
	}

	private static boolean loaded(ImageView view) {
		// An image counts as loaded once a bitmap drawable is set.
		return view.getDrawable() instanceof BitmapDrawable;
	}

	private static void swipe(Activity activity, float fromX, float toX) {
		long t = SystemClock.uptimeMillis();
		// Down, a midpoint move and up at y 300 within 40 ms; a move from 500 to 100 goes to the
		// next page, and 100 to 500 goes back.
		activity.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 300, 0));
		activity.onTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, 300, 0));
		activity.onTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, toX, 300, 0));
	}

	@Test
	public void photos() {
		selectWatch();
		synchronized (server.model) {
			Model.Photo old = new Model.Photo();
			old.id = 4;
			old.file = "p1.jpg";
			// Set one hour before the first seeded photo, so it sorts as the oldest of the four.
			old.time = server.model.device(105).photos.get(0).time - 3600000L;
			server.model.device(105).photos.add(old);
		}
		Pic pic = pic().get();
		assertEquals("Kid's Watch", text(pic, R.id.textView_Title));
		ViewFlipper flipper = (ViewFlipper) pic.findViewById(R.id.viewFlipper);
		// Four photos at three thumbnails a page need two pages.
		assertTrue(waitUntil(() -> flipper.getChildCount() == 2));
		ImageView main = (ImageView) pic.findViewById(R.id.imageView_Main);
		ImageView[] thumbs = new ImageView[4];
		for (int i = 0; i < 4; i++) {
			// Thumbnail i sits on page i / 3 at slot i % 3, so thumbs[3] is the first cell of page
			// two.
			thumbs[i] = (ImageView) ((android.view.ViewGroup) flipper.getChildAt(i / 3)).getChildAt(i % 3);
		}
		assertTrue(waitUntil(() -> loaded(main) && loaded(thumbs[0]) && loaded(thumbs[3])));
		// the big picture from imgUrl, thumbnails from smallUrl
		assertEquals(320, ((BitmapDrawable) main.getDrawable()).getBitmap().getWidth());
		assertEquals(120, ((BitmapDrawable) thumbs[3].getDrawable()).getBitmap().getWidth());
		String newest = text(pic, R.id.textView_Time);
		long newestTime;
		synchronized (server.model) {
			// The seed list's third photo is the newest, and it is the one first shown.
			newestTime = server.model.device(105).photos.get(2).time;
		}
		assertEquals(new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.US).format(newestTime), newest);
		// The first thumbnail is shown with the selected background.
		assertEquals(R.drawable.pic_bg_selected, shadowOf(thumbs[0].getBackground()).getCreatedFromResId());

		check(pic, R.id.button_next);
		assertEquals(1, flipper.getDisplayedChild());
		check(pic, R.id.button_pre);
		assertEquals(0, flipper.getDisplayedChild());
		swipe(pic, 500, 100);
		assertEquals(1, flipper.getDisplayedChild());
		swipe(pic, 100, 500);
		assertEquals(0, flipper.getDisplayedChild());

		// Selecting another thumbnail moves the selected background to it and changes the time
		// shown.
		thumbs[1].performClick();
		assertFalse(newest.equals(text(pic, R.id.textView_Time)));
		assertEquals(R.drawable.pic_bg_selected, shadowOf(thumbs[1].getBackground()).getCreatedFromResId());
		assertEquals(R.drawable.pic_bg, shadowOf(thumbs[0].getBackground()).getCreatedFromResId());

		check(pic, R.id.button_del);
		assertEquals(pic.getString(R.string.sure_del), shadowOf(latestDialog()).getMessage().toString());
		clickDialog(DialogInterface.BUTTON_POSITIVE);
		assertTrue(waitForToast(R.string.del_suc));
		// Deleting the selected photo, id 2, leaves three photos, which fit on one page.
		assertTrue(waitUntil(() -> flipper.getChildCount() == 1));
		synchronized (server.model) {
			assertFalse(server.model.device(105).photos.stream().anyMatch(p -> p.id == 2));
		}
	}

	@Test
	public void noPhotosToldAndCancelledDeleteKeepsThem() {
		selectWatch();
		Pic pic = pic().get();
		ViewFlipper flipper = (ViewFlipper) pic.findViewById(R.id.viewFlipper);
		assertTrue(waitUntil(() -> flipper.getChildCount() == 1));
		check(pic, R.id.button_del);
		clickDialog(DialogInterface.BUTTON_NEGATIVE);
		synchronized (server.model) {
			// The cancelled delete leaves the seed's three photos; clearing them makes the refresh
			// find none.
			assertEquals(3, server.model.device(105).photos.size());
			server.model.device(105).photos.clear();
		}
		check(pic, R.id.button_refresh);
		assertTrue(waitForToast(R.string.no_result));
	}
}
