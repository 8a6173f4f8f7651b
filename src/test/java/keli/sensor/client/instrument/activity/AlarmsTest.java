package keli.sensor.client.instrument.activity;

import static org.junit.Assert.*;
import static keli.sensor.client.instrument.activity.ScreenSteps.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentTabHost;
import android.view.View;
import android.widget.AdapterView;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;


import keli.sensor.client.app.CUserBase;
import keli.sensor.client.instrument.net.ConnectionService;
import keli.sensor.client.instrument.obj.AlarmMsg;
import keli.sensor.client.instrument.utils.Tools;
import keli.sensor.client.smartInstrument.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import standin.Data;
import standin.Servers;

/** The alarm tab, a device's alarm records, alarm analysis and types, alarm history, against the stand-ins. */
@RunWith(RobolectricTestRunner.class)
@Config(application = LoginStartTest.App.class) // no System.exit when Robolectric ends a test
public class AlarmsTest {

	private SmartApplication app;

	@Before
	public void servers() {
		Servers.start(); // started once; each call re-reads stubs/data.txt
		app = (SmartApplication) RuntimeEnvironment.getApplication();
		Servers.applySettings(app);
	}

	@After
	public void terminate() {
		// Ends the client's session after every test, so the next test's login does not find a
		// live session.
		app.getCUserClient().Terminate();
	}

	/** Logs in through the login screen and opens the main screen (its first tab is the alarm tab). */
	private MainActivity login(String user, String pass) throws Exception {
		started(typeLogin(user, pass), StartActivity.class); // logged in
		// The main screen is built only after login succeeds; setup() takes it through create,
		// start and resume, so its first tab loads the logged-in user's alarms.
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	/**
	 * Polls for up to 8 s until the adapter exists and its count, minus footer views, equals
	 * count. For example, a search page of 10 records plus a load-more footer has an adapter count
	 * of 11 and passes rows(..., 10).
	 */
	private static ListView rows(Activity a, int id, int count) throws InterruptedException {
		ListView list = (ListView) a.findViewById(id);
		assertTrue("rows of " + a.getClass().getSimpleName(), idleUntil(() -> list.getAdapter() != null
				&& list.getAdapter().getCount() - ((ListView) list).getFooterViewsCount() == count, 8000));
		return list;
	}

	private static View row(ListView list, int n) {
		// Builds a fresh view from the adapter with no view to reuse, so the texts match the
		// adapter's current data. A footer position returns the footer view itself, as the history
		// test relies on.
		return list.getAdapter().getView(n, null, list);
	}

	private static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	/** Long-presses the alarm tab's row n and clicks the handling dialog's entry id. */
	private static void handle(MainActivity main, ListView list, int n, int id) throws InterruptedException {
		row(list, n).performLongClick();
		// The long press shows the handling dialog as a fragment tagged "dialog", which may attach
		// a little later, so the helper waits up to 2 s before clicking the entry.
		assertTrue(idleUntil(() -> main.getSupportFragmentManager().findFragmentByTag("dialog") != null, 2000));
		DialogFragment d = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("dialog");
		d.getDialog().findViewById(id).performClick();
	}

	private static void positive() {
		// Confirms the latest AlertDialog. The delete, acknowledge-all and delete-all prompts all
		// use this helper.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	/** The search screen of a device's alarm history, reached through its function menu. */
	private SearchAlarmMsgHistoryActivity search(String sn) throws Exception {
		login("svcmain", "svc123");
		// GPRS_BASE_INFO is an inner class, so it is created through the client instance that
		// fills it.
		CUserBase.GPRS_BASE_INFO g = app.getCUserClient().new GPRS_BASE_INFO();
		byte[] snb = new byte[8];
		// The 8-byte serial buffer that GprsBaseInfo takes, filled by Data.sn from the 16-digit
		// string.
		Data.sn(snb, 0, sn);
		assertTrue(app.getCUserClient().GprsBaseInfo(snb, g));
		byte[] gprs = new byte[84];
		// The base info is serialised into 84 bytes and passed as the "gprs" extra, from which the
		// menu screen shows the device's serial.
		g.Get(gprs, 0);
		DeviceFunctionMenuActivity menu = Robolectric.buildActivity(DeviceFunctionMenuActivity.class,
				new Intent(app, DeviceFunctionMenuActivity.class).putExtra("gprs", gprs)).setup().get();
		menu.findViewById(R.id.function_menu_hoistory_query).performClick();
		QueryDeviceHistoryActivity query = next(menu, QueryDeviceHistoryActivity.class);
		AdapterView<?> grid = (AdapterView<?>) query.findViewById(R.id.gridview_device_paras);
		// Clicking grid position 0 opens the alarm history search screen.
		grid.performItemClick(null, 0, 0);
		return next(query, SearchAlarmMsgHistoryActivity.class);
	}

	/** Picks a date (and 00:00) in the date-and-time dialog that view opens. */
	private static void pickDate(Activity a, int view, int y, int m, int d) {
		a.findViewById(view).performClick();
		// The latest AlertDialog is the date-and-time dialog that the click on view has just
		// opened.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((DatePicker) dialog.findViewById(R.id.date_picker)).updateDate(y, m, d);
		((TimePicker) dialog.findViewById(R.id.time_picker)).setHour(0);
		((TimePicker) dialog.findViewById(R.id.time_picker)).setMinute(0);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs the queued main-thread work, so the view already shows the picked date when the
		// helper returns.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void theAlarmTabListsNewAlarmsPerDeviceOpensTheirScreensRemovesAndAcknowledges() throws Exception {
		MainActivity main = login("svcmain", "svc123");
		ListView list = rows(main, R.id.advance_user_device_err_message_listview, 2);
		View newest = row(list, 0);
		// The newest alarm comes first, and the second row's badge counts that device's 2 new
		// alarms.
		assertTrue(text(newest, R.id.error_msg_sn_text).contains("2000000000000002"));
		assertEquals("Fault data received with errors, raised,疑似雷击、强电、断路", text(newest, R.id.error_msg_content_text));
		assertEquals("Source: sensor 3", text(newest, R.id.error_msg_addr_text));
		assertEquals("2", text(row(list, 1), R.id.error_msg_num_text));

		// the explanation of the alarm's code and the device's function menu, from the handling dialog
		handle(main, list, 0, R.id.alm_analyze_text);
		AlmAnalyzeActivity analyze = next(main, AlmAnalyzeActivity.class);
		// The explanation screen receives the raw code as a byte extra.
		assertEquals((byte) 0xC3, analyze.getIntent().getByteExtra("err_code", (byte) 0));
		handle(main, list, 0, R.id.turn_to_device_function_page);
		DeviceFunctionMenuActivity menu = next(main, DeviceFunctionMenuActivity.class);
		assertEquals("2000000000000002", ((TextView) menu.findViewById(R.id.function_gprs_sn_text)).getText().toString());

		// a device's records (which acknowledges them), then it is removed from the list
		row(list, 1).performClick();
		next(main, AlarmMsgRecordActivity.class);
		// Opening the records acknowledges them: the row stays, but its new-alarm badge is hidden.
		assertTrue(idleUntil(() -> list.getAdapter().getCount() == 2 && row(list, 1).findViewById(R.id.error_msg_num_text).getVisibility() == View.GONE, 3000));
		// Deleting the row (after confirmation) drops the adapter count from 2 to 1.
		handle(main, list, 1, R.id.delete_alm_message);
		positive();
		assertTrue(idleUntil(() -> list.getAdapter().getCount() == 1, 3000));

		// acknowledge all empties the tab for good
		main.findViewById(R.id.title_function_btn).performClick();
		positive();
		// Lets any background reload run before the check, so rows(..., 0) shows that the list
		// stays empty rather than catching it before a refresh.
		Thread.sleep(1500);
		rows(main, R.id.advance_user_device_err_message_listview, 0);
	}

	@Test
	public void aRowOfADeviceOfAnotherTypeShowsItsOwnSerialWhenRecycled() throws Exception {
		// Added before login, so the servers deliver a third device's alarm with the list's first
		// load.
		Data.add(new Data.Rec("alarm").put("sn", "2000000000000003").put("code", "0x84").put("addr", "128").put("time", "2024-05-03 10:00:00"));
		MainActivity main = login("svcmain", "svc123");
		ListView list = rows(main, R.id.advance_user_device_err_message_listview, 3);
		int d28 = 0;
		// Finds the added device's row by its address text, since its position in the list is not
		// fixed.
		while (!text(row(list, d28), R.id.error_msg_address_text).equals("Order rail scale"))
			d28++;
		// The row view from the next position (index wrapping at 3, so 2 reuses row 0) is passed
		// as the view to reuse. The adapter must overwrite the serial it already shows.
		View recycled = list.getAdapter().getView(d28, row(list, (d28 + 1) % 3), list); // a digital device's row
		assertEquals("2000000000000003", text(recycled, R.id.error_msg_sn_text));
	}

	@Test
	public void aDevicesRecordsShowTimeTextAndSourceAndAreDeleted() throws Exception {
		MainActivity main = login("svcmain", "svc123");
		ListView tab = rows(main, R.id.advance_user_device_err_message_listview, 2);
		row(tab, 1).performClick();
		// Built from the intent that the row click started, so the test holds the controller and
		// can pause and resume the screen.
		ActivityController<AlarmMsgRecordActivity> c = Robolectric.buildActivity(AlarmMsgRecordActivity.class,
				shadowOf(main).getNextStartedActivity()).setup();
		AlarmMsgRecordActivity records = c.get();
		// The header shows the device's type in brackets before its serial.
		assertEquals("( Digital )2000000000000001", ((TextView) records.findViewById(R.id.err_msg_history_sn_text)).getText().toString());
		assertEquals("Service yard scale", ((TextView) records.findViewById(R.id.err_msg_history_addr_text)).getText().toString());
		c.pause().resume(); // coming back reloads the list without repeating it
		ListView list = rows(records, R.id.err_msg_history_listview, 2);
		assertEquals("2024-05-03 08:05:00", text(row(list, 0), R.id.err_msg_history_time));
		assertEquals("Working power lost, recovered", text(row(list, 0), R.id.err_msg_history_content));
		assertEquals("Working power lost, raised", text(row(list, 1), R.id.err_msg_history_content));
		assertEquals("Suspected cheating", text(row(list, 1), R.id.alm_cheat_tip));
		assertEquals("Source: device", text(row(list, 1), R.id.err_msg_history_addr));

		records.findViewById(R.id.title_function_btn).performClick();
		positive();
		// Confirming delete-all empties the list, and the later pause and resume show that it
		// stays empty.
		rows(records, R.id.err_msg_history_listview, 0);
		c.pause().resume();
		rows(records, R.id.err_msg_history_listview, 0);
	}

	@Test
	public void theExplanationShowsTypeCauseAndRemedyOfTheCode() throws Exception {
		MainActivity main = login("svcmain", "svc123");
		ListView list = rows(main, R.id.advance_user_device_err_message_listview, 2);
		handle(main, list, 1, R.id.alm_analyze_text); // 0x84: working power lost
		AlmAnalyzeActivity a = next(main, AlmAnalyzeActivity.class);
		// The type line shows the code with its top bit cleared: 0x84 gives 0x04. The history test
		// shows that the top bit separates raised (0xA1) from recovered (0x21).
		assertEquals("Working power lost (0x04)", ((TextView) a.findViewById(R.id.alm_type)).getText().toString());
		assertTrue(((TextView) a.findViewById(R.id.alm_make)).getText().toString().contains("power supply of the device is cut"));
		assertTrue(((TextView) a.findViewById(R.id.alm_solve)).getText().toString().contains("power supply of the secondary device"));
	}

	@Test
	public void theHomeTabOpensTheListOfAllAlarmTypes() throws Exception {
		MainActivity main = login("svcmain", "svc123");
		((FragmentTabHost) main.findViewById(android.R.id.tabhost)).setCurrentTabByTag("home");
		// Switching tabs attaches the home fragment later, so the test waits until its view is
		// present before clicking.
		assertTrue(idleUntil(() -> main.findViewById(R.id.function_alm_analyze_text) != null, 2000));
		main.findViewById(R.id.function_alm_analyze_text).performClick();
		AlmCountAnalyzeActivity types = next(main, AlmCountAnalyzeActivity.class);
		// The type list holds 16 entries, each numbered with a "、" prefix.
		ListView list = rows(types, R.id.alm_analyze_listview, 16);
		assertEquals("1、QR code download failed (0x38)", text(row(list, 0), R.id.alm_type));
		assertEquals("Remedy: contact the service provider.", text(row(list, 15), R.id.alm_solve));
	}

	@Test
	public void theHistorySearchPagesOnFromTheLastAlarmsTimeAndOpensAnExplanation() throws Exception {
		SearchAlarmMsgHistoryActivity s = search("2000000000000003");
		pickDate(s, R.id.search_start_date, 2024, 4, 2);
		pickDate(s, R.id.search_end_date, 2024, 4, 2);
		// Only the first 17 characters are compared, which covers the date and 00:00 but not the
		// seconds.
		assertEquals("2024-05-02 00:00:", ((TextView) s.findViewById(R.id.search_start_date)).getText().toString().substring(0, 17));
		s.findViewById(R.id.search_ok).performClick();
		// The first page holds 10 records, with the load-more footer after them at index 10.
		ListView list = rows(s, R.id.search_alarm_msg_listview, 10);
		assertEquals("2024-05-02 08:45:00", text(row(list, 9), R.id.err_msg_history_time));
		TextView footer = (TextView) row(list, 10);
		assertEquals(s.getString(R.string.click_up_to_load), footer.getText().toString());

		footer.performClick(); // the next page starts one second after 08:45:00
		// The second page adds 2 records, starting one second after the last time shown
		// (08:45:00), so 08:45:00 is not repeated.
		rows(s, R.id.search_alarm_msg_listview, 12);
		assertEquals("2024-05-02 08:50:00", text(row(list, 10), R.id.err_msg_history_time));
		assertEquals("2024-05-02 08:55:00", text(row(list, 11), R.id.err_msg_history_time));
		footer.performClick();
		// A further load finds nothing, and the footer's text changes to the no-more-records
		// message.
		assertTrue(idleUntil(() -> s.getString(R.string.no_more_records).equals(footer.getText().toString()), 8000));
		assertEquals(12, list.getAdapter().getCount() - 1);

		row(list, 4).performClick();
		AlmAnalyzeActivity a = next(s, AlmAnalyzeActivity.class);
		// Clicking a history row opens the explanation with that row's code, 0x8E.
		assertEquals((byte) 0x8E, a.getIntent().getByteExtra("err_code", (byte) 0));
		assertEquals("Key state abnormal (0x0E)", ((TextView) a.findViewById(R.id.alm_type)).getText().toString());
	}

	@Test
	public void anAlarmsTextTellsRaisedFromRecoveredAndNamesItsSource() throws Exception {
		SearchAlarmMsgHistoryActivity s = search("2000000000000003");
		pickDate(s, R.id.search_start_date, 2024, 4, 2);
		pickDate(s, R.id.search_end_date, 2024, 4, 1); // an end day before the start is refused
		s.findViewById(R.id.search_ok).performClick();
		// The refusal appears only as a toast; the list is not loaded.
		assertTrue(idleUntil(() -> s.getString(R.string.date_setting_error).equals(ShadowToast.getTextOfLatestToast()), 2000));

		// The title button is clicked before the same dates are picked again as a valid range.
		s.findViewById(R.id.title_function_btn).performClick();
		pickDate(s, R.id.search_start_date, 2024, 4, 2);
		pickDate(s, R.id.search_end_date, 2024, 4, 2);
		s.findViewById(R.id.search_ok).performClick();
		ListView list = rows(s, R.id.search_alarm_msg_listview, 10);
		// 0xA1: battery low raised (a break icon and the cheating tip), 0x21 recovered, from the server
		assertEquals("Backup battery voltage low, raised", text(row(list, 0), R.id.err_msg_history_content));
		assertEquals("Suspected cheating", text(row(list, 0), R.id.alm_cheat_tip));
		assertEquals("Backup battery voltage low, recovered", text(row(list, 1), R.id.err_msg_history_content));
		// A recovered alarm shows an empty tip, and its source can be the server.
		assertEquals("", text(row(list, 1), R.id.alm_cheat_tip));
		assertEquals("Source: server", text(row(list, 1), R.id.err_msg_history_addr));
		assertEquals("Source: sensor 5", text(row(list, 2), R.id.err_msg_history_addr));
		// 0x8E: key state raised, a code without the cheating tip
		assertEquals("Key state abnormal, raised", text(row(list, 4), R.id.err_msg_history_content));
		assertEquals("", text(row(list, 4), R.id.alm_cheat_tip));
		// Clicking the footer loads the second page.
		row(list, 10).performClick();
		rows(s, R.id.search_alarm_msg_listview, 12);
		// The code 0x99 has no known text, so the row shows the no-code message.
		assertEquals(s.getString(R.string.err_msg_no_code), text(row(list, 11), R.id.err_msg_history_content)); // 0x99
	}

	@Test
	public void aNewAlarmPostsANotificationWhoseTapOpensTheDevicesRecords() throws Exception {
		// The controller is created before login but set up afterwards, so the main screen runs
		// with a logged-in client.
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class);
		login("svcmain", "svc123");
		main.setup(); // the running main screen, which gets the notification's tap
		// Starting the service with the real-time alarm action makes it fetch new alarms and post
		// a notification for them.
		ServiceController<ConnectionService> service = Robolectric.buildService(ConnectionService.class,
				new Intent(ConnectionService.RECEIVE_ERR_MSG_REAL_TIME)).create().startCommand(0, 1);
		try {
			NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
			assertTrue(idleUntil(() -> !shadowOf(nm).getAllNotifications().isEmpty(), 8000));
			// The notification's title is the device's serial and its text is the alarm's
			// description.
			Notification n = shadowOf(nm).getAllNotifications().get(0);
			assertEquals("2000000000000002", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
			assertEquals("Fault data received with errors", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

			assertEquals(ActivityInfo.LAUNCH_SINGLE_TOP, app.getPackageManager()
					.getActivityInfo(new ComponentName(app, MainActivity.class), 0).launchMode);
			main.newIntent(shadowOf(n.contentIntent).getSavedIntent());
			AlarmMsgRecordActivity records = next(main.get(), AlarmMsgRecordActivity.class);
			// The records screen receives the alarm as the parcelable "dem" extra, whose serial
			// identifies the device.
			AlarmMsg dem = records.getIntent().getParcelableExtra("dem");
			assertEquals("2000000000000002", Tools.snByteToString(dem.getDeviceSN()));
			rows(records, R.id.err_msg_history_listview, 1);

			// a lost login is taken up again with the stored address and credentials
			app.getCUserClient().Terminate();
			// With the service still running, a terminated session becomes logged in again within
			// 8 s.
			assertTrue(idleUntil(() -> app.getCUserClient().IsLogin(), 8000));
		} finally {
			// Destroyed in finally, so the service stops even when an assertion fails.
			service.destroy();
		}
	}
}
