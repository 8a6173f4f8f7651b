package keli.sensor.client.instrument.activity;

import static org.junit.Assert.*;
import static keli.sensor.client.instrument.activity.ScreenSteps.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentTabHost;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;


import keli.sensor.client.app.CUserBase;
import keli.sensor.client.smartInstrument.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.Data;
import standin.Data.Rec;
import standin.Servers;

/** Repair orders, starting and ending a service, the service record and its history, against the stand-ins. */
@RunWith(RobolectricTestRunner.class)
@Config(application = LoginStartTest.App.class) // no System.exit when Robolectric ends a test
public class RepairServiceTest {

	private SmartApplication app;

	@Before
	public void servers() {
		Servers.start(); // started once; each call re-reads stubs/data.txt
		app = (SmartApplication) RuntimeEnvironment.getApplication();
		Servers.applySettings(app);
	}

	/**
	 * Ends the client session that the test's login opened, so it does not keep running after the
	 * test.
	 */
	@After
	public void terminate() {
		app.getCUserClient().Terminate();
	}

	/**
	 * Compares only the latest toast with the string resource, idling the looper for up to 8 s; a
	 * toast with the same text shown earlier in the test would satisfy it at once.
	 */
	private static void toast(Activity a, int id) throws InterruptedException {
		String text = a.getString(id);
		assertTrue("no toast " + text, idleUntil(() -> text.equals(ShadowToast.getTextOfLatestToast()), 8000));
	}

	/**
	 * Does not idle the looper itself; callers follow it with toast, whose idling runs the click's
	 * effects.
	 */
	private static void positive() {
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	private static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/**
	 * Packs the serial into 8 bytes and looks it up in the client's device list, failing the test
	 * if it is absent; each call asks again, so polling callers see later changes.
	 */
	private CUserBase.GPRS_BASE_INFO device(String sn) {
		CUserBase.GPRS_BASE_INFO g = app.getCUserClient().new GPRS_BASE_INFO();
		byte[] b = new byte[8];
		Data.sn(b, 0, sn);
		assertTrue(app.getCUserClient().GprsBaseInfo(b, g));
		return g;
	}

	/** Waits until the client's device list shows the device's serviceFlag. */
	private void serviceFlag(String sn, int flag) throws InterruptedException {
		// Polls device for up to 10 s; for example a flag of 1 is awaited after a service is
		// started and 2 after a repair order is written.
		assertTrue("serviceFlag " + flag, idleUntil(() -> device(sn).serviceFlag == flag, 10000));
	}

	/** Logs in through the login screen and opens the device's repair-and-service menu from its function menu. */
	private RepairAndProtectionDeviceActivity menu(String user, String pass, String sn) throws Exception {
		// Builds the login screen directly instead of through ScreenSteps.typeLogin, then types
		// the given user and password.
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		((TextView) login.findViewById(R.id.edit_username)).setText(user);
		((TextView) login.findViewById(R.id.edit_user_password)).setText(pass);
		login.findViewById(R.id.btn_user_login).performClick();
		// Only consumes and checks the started intent; the start screen itself is never built.
		started(login, StartActivity.class); // logged in
		// Serialises the device info into the 84-byte form that the function menu reads from its
		// "gprs" extra.
		byte[] gprs = new byte[84];
		device(sn).Get(gprs, 0);
		DeviceFunctionMenuActivity menu = Robolectric.buildActivity(DeviceFunctionMenuActivity.class,
				new Intent(app, DeviceFunctionMenuActivity.class).putExtra("gprs", gprs)).setup().get();
		// The maintenance entry must start RepairAndProtectionDeviceActivity, which next builds
		// and returns.
		menu.findViewById(R.id.function_menu_device_maintenance).performClick();
		return next(menu, RepairAndProtectionDeviceActivity.class);
	}

	/**
	 * Clicks grid position n with no view and id 0, so the screen's item listener has only the
	 * position to choose its action from.
	 */
	private static void item(Activity a, int n) {
		((AdapterView<?>) a.findViewById(R.id.gridview_device_paras)).performItemClick(null, n, 0);
	}

	/** The service record of sn for user, on its comment tab (after the record tab has loaded it). */
	private ServiceInfoActivity record(String user, String pass, String sn) throws Exception {
		// Position 2 opens the service record, which loads it before the tab switch below can show
		// anything.
		RepairAndProtectionDeviceActivity menu = menu(user, pass, sn);
		item(menu, 2);
		// The wait on getServiceInfo makes sure the reply arrived before the tab is switched to
		// "commit".
		ServiceInfoActivity info = next(menu, ServiceInfoActivity.class);
		assertTrue(idleUntil(() -> info.getServiceInfo() != null, 8000));
		((FragmentTabHost) info.findViewById(android.R.id.tabhost)).setCurrentTabByTag("commit");
		// The comment tab's views exist only after the switch, so the acknowledge button is waited
		// for as well.
		assertTrue(idleUntil(() -> info.findViewById(R.id.service_info_ack_btn) != null, 2000));
		return info;
	}

	private static Rec service(String sn) {
		for (Rec s : Data.all("service"))
			if (s.get("sn").equals(sn) && s.get("terminate").isEmpty())
				return s;
		return null;
	}

	@Test
	public void aRepairOrderIsWrittenWithCommonFaultsReadBackAndDeleted() throws Exception {
		// Written as customer cust1 on the first device, which starts with no open repair order.
		RepairAndProtectionDeviceActivity menu = menu("cust1", "cust123", "2000000000000001");
		item(menu, 4);
		RepairOrdersActivity order = next(menu, RepairOrdersActivity.class);
		((TextView) order.findViewById(R.id.repair_order_contacts_people_edit)).setText("Dan");
		((TextView) order.findViewById(R.id.repair_order_contacts_phone_edit)).setText("13900000002");
		order.findViewById(R.id.repair_order_common_alm_condition_btn).performClick();
		// The common-fault dialog is added as the fragment tagged "alm" and appears only after the
		// looper runs.
		assertTrue(idleUntil(() -> order.getSupportFragmentManager().findFragmentByTag("alm") != null, 2000));
		View faults = ((DialogFragment) order.getSupportFragmentManager().findFragmentByTag("alm")).getDialog().getWindow().getDecorView();
		ListView list = (ListView) faults.findViewById(R.id.common_alm_listview);
		// Each item click ticks one fault row; confirming writes the ticked texts each followed by
		// a comma, so rows 0 and 1 give "No weight shown,Display blank,".
		for (int n : new int[] { 0, 1 })
			list.performItemClick(list.getAdapter().getView(n, null, list), n, 0);
		faults.findViewById(R.id.choose_alm_confirm_btn).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("No weight shown,Display blank,", text(order, R.id.repair_order_contents_edit));
		order.findViewById(R.id.repair_order_contents_commit_btn).performClick();
		toast(order, R.string.repair_order_commit_success);
		Rec r = Data.find("repair", "sn", "2000000000000001");
		// The four stored fields are joined with "|" so one assertion checks the writer, contact
		// name, phone and description together.
		assertEquals("cust1|Dan|13900000002|No weight shown,Display blank,", r.get("user") + "|" + r.get("name") + "|" + r.get("phone") + "|" + r.get("desc"));

		// the order is read back once the device shows it, then deleted by the user who wrote it
		serviceFlag("2000000000000001", 2);
		((TextView) order.findViewById(R.id.repair_order_contacts_people_edit)).setText("");
		order.findViewById(R.id.title_function_btn).performClick();
		assertTrue(idleUntil(() -> "Dan".equals(text(order, R.id.repair_order_contacts_people_edit)), 8000));
		// The order shows the user who wrote it, cust1, not the contact name.
		assertEquals("cust1", text(order, R.id.repair_order_people));
		order.findViewById(R.id.repair_order_contents_delete_btn).performClick();
		// Confirms the delete question that the delete button raises.
		positive();
		toast(order, R.string.repair_order_delete_success);
		assertNull(Data.find("repair", "sn", "2000000000000001"));
	}

	@Test
	public void aRepairOrderIsDeletedRightAfterItsCommit() throws Exception {
		RepairAndProtectionDeviceActivity menu = menu("cust1", "cust123", "2000000000000001");
		item(menu, 4);
		RepairOrdersActivity order = next(menu, RepairOrdersActivity.class);
		((TextView) order.findViewById(R.id.repair_order_contacts_people_edit)).setText("Dan");
		((TextView) order.findViewById(R.id.repair_order_contacts_phone_edit)).setText("13900000002");
		((TextView) order.findViewById(R.id.repair_order_contents_edit)).setText("No weight shown");
		// No fault is picked here; the description is typed straight into the contents field.
		order.findViewById(R.id.repair_order_contents_commit_btn).performClick();
		toast(order, R.string.repair_order_commit_success);
		order.findViewById(R.id.repair_order_contents_delete_btn).performClick(); // no refresh
		positive();
		toast(order, R.string.repair_order_delete_success);
		assertNull(Data.find("repair", "sn", "2000000000000001"));
	}

	@Test
	public void aServiceIsStartedWithCustomerAndSalesmanAndEnded() throws Exception {
		RepairAndProtectionDeviceActivity menu = menu("svcmain", "svc123", "2000000000000001");
		item(menu, 0);
		StartRepairProtectionActivity start = next(menu, StartRepairProtectionActivity.class);
		System.setProperty("robolectric.useRealSpinnerSelection", "true"); // selections reach the listener after layout, as on a phone
		((Spinner) start.findViewById(R.id.spinner_confirm_salesman)).setSelection(1); // customer cust1, salesman sale1
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
		start.findViewById(R.id.start_repair_and_protection_btn).performClick();
		toast(start, R.string.start_repair_success);
		// Fields create, person and check hold the service creator, the customer and the salesman.
		Rec s = service("2000000000000001");
		assertEquals("svcmain|cust1|sale1", s.get("create") + "|" + s.get("person") + "|" + s.get("check"));
		assertTrue(s.get("content").startsWith("Service started by svcmain, customer cust1, salesman sale1."));

		serviceFlag("2000000000000001", 1);
		// Position 1 ends the open service after its confirmation dialog is accepted.
		item(menu, 1);
		positive();
		toast(menu, R.string.end_service_info_success);
		// s is the same live record read before ending, so its "terminate" field now holds a
		// value.
		assertFalse(s.get("terminate").isEmpty());
		// With "terminate" filled no open service is left for this device, so service returns
		// null.
		assertNull(service("2000000000000001"));
	}

	@Test
	public void theServiceRecordIsShownCommentedAndAcknowledgedByTheCustomer() throws Exception {
		ServiceInfoActivity info = record("cust1", "cust123", "2000000000000002");
		TextView ack = (TextView) info.findViewById(R.id.service_info_ack_btn);
		assertEquals(View.VISIBLE, ack.getVisibility());
		assertEquals(info.getString(R.string.service_info_customer_ack), ack.getText().toString());

		((TextView) info.findViewById(R.id.service_info_edit)).setText("Please check sensor 3");
		info.findViewById(R.id.service_info_commit_btn).performClick();
		toast(info, R.string.service_info_commit_success);
		Rec s = service("2000000000000002");
		// The comment is appended to the record's content with the customer's name in front of it.
		assertTrue(s.get("content").endsWith("Customer cust1: Please check sensor 3"));

		Thread.sleep(500); // the channel takes one command at a time
		ack.performClick();
		toast(info, R.string.service_info_customer_ack_success);
		// The customer's acknowledgement sets stat to 1; the salesman's in the next tests sets it
		// to 2.
		assertEquals(1, s.num("stat"));
		assertFalse(s.get("userConfirm").isEmpty());
	}

	@Test
	public void aCustomerWhoIsAlsoTheSalesmanAcknowledgesAsTheCustomer() throws Exception {
		// put returns the record it changed, so s is the live open service now naming cust1 as its
		// salesman too.
		Rec s = service("2000000000000002").put("check", "cust1");
		ServiceInfoActivity info = record("cust1", "cust123", "2000000000000002");
		TextView ack = (TextView) info.findViewById(R.id.service_info_ack_btn);
		// With cust1 as both customer and salesman, the button still offers the customer
		// acknowledgement.
		assertEquals(info.getString(R.string.service_info_customer_ack), ack.getText().toString());
		ack.performClick();
		toast(info, R.string.service_info_customer_ack_success);
		assertEquals(1, s.num("stat"));
	}

	@Test
	public void onlyTheCustomerAndTheSalesmanMayAcknowledgeEachOnce() throws Exception {
		ServiceInfoActivity info = record("svcmain", "svc123", "2000000000000002"); // its creator
		assertEquals(View.GONE, info.findViewById(R.id.service_info_ack_btn).getVisibility());
		// The session is ended before the next login as another user.
		app.getCUserClient().Terminate();

		info = record("sale1", "sale123", "2000000000000002");
		TextView ack = (TextView) info.findViewById(R.id.service_info_ack_btn);
		assertEquals(info.getString(R.string.service_info_salesman_ack), ack.getText().toString());
		ack.performClick();
		toast(info, R.string.service_info_saleman_ack_success);
		// The salesman's acknowledgement sets stat to 2.
		assertEquals(2, service("2000000000000002").num("stat"));
		app.getCUserClient().Terminate();

		// The same salesman logging in again finds the button hidden, since the acknowledgement
		// was already given.
		info = record("sale1", "sale123", "2000000000000002");
		assertEquals(View.GONE, info.findViewById(R.id.service_info_ack_btn).getVisibility());
	}

	@Test
	public void theServiceHistoryPagesOnFromTheChosenDateThroughRecordsEndedSecondsApart() throws Exception {
		RepairAndProtectionDeviceActivity menu = menu("svcmain", "svc123", "2000000000000001");
		item(menu, 3);
		RepairProtectionHistoryActivity h = next(menu, RepairProtectionHistoryActivity.class);
		// The start date opens a DatePickerDialog, whose month counts from 0, so 0 below means
		// January.
		h.findViewById(R.id.search_start_date).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		DatePickerDialog pick = (DatePickerDialog) ShadowDialog.getLatestDialog();
		pick.updateDate(2024, 0, 1);
		pick.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("2024-01-01", text(h, R.id.search_start_date));
		h.findViewById(R.id.search_ok).performClick();
		ListView list = (ListView) h.findViewById(R.id.service_info_listview);
		String[] contents = { "Scale recalibrated.", "Sensor 2 replaced.", "Display cable fixed.", "Display cable tested." };
		// Each page adds one record below the rows already shown, and the adapter counts one
		// footer after them; after page n+1 the count is n+2 and the footer sits at position n+1.
		for (int n = 0; n < contents.length; n++) {
			int rows = n + 1;
			assertTrue(idleUntil(() -> list.getAdapter().getCount() == rows + 1, 8000));
			assertEquals(contents[n], text(list.getAdapter().getView(n, null, list), R.id.service_info_item_text));
			TextView footer = (TextView) list.getAdapter().getView(rows, null, list);
			assertEquals(h.getString(R.string.click_up_to_load), footer.getText().toString());
			footer.performClick();
		}
		// After four rows the footer sits at position 4; the waits below read this captured view,
		// so they rely on the adapter returning one footer view throughout.
		TextView footer = (TextView) list.getAdapter().getView(4, null, list);
		assertTrue(idleUntil(() -> h.getString(R.string.no_more_records).equals(footer.getText().toString()), 8000));
		h.findViewById(R.id.search_ok).performClick(); // a new search pages on again
		// The new search starts again from the first page: one row and the footer.
		assertTrue(idleUntil(() -> list.getAdapter().getCount() == 2 && h.getString(R.string.click_up_to_load).equals(footer.getText().toString()), 8000));
	}
}
