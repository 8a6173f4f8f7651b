package keli.sensor.client.instrument.activity;

import static keli.sensor.client.instrument.activity.HengRecordsTest.rows;
import static keli.sensor.client.instrument.activity.HengRecordsTest.searchHistory;
import static keli.sensor.client.instrument.activity.RecordsScreens.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.time.LocalDateTime;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import keli.sensor.client.smartInstrument.R;
import standin.Data;
import standin.Servers;

/** History searches, multi-device history and totals, month totals, daily data and the micro app, against the stand-ins. */
@RunWith(RobolectricTestRunner.class)
@Config(application = LoginStartTest.App.class)
public class HengSearchTest {

	@Before
	public void servers() {
		Servers.start(); // started once; each call re-reads stubs/data.txt
	}

	/** Sets the range to 1 May 00:00 .. the end of 2 May 2024. */
	static void mayFirstAndSecond(Activity a, int start, int end) {
		pickDateTime(a, start, 2024, 5, 1, 0, 0);
		pickDateTime(a, end, 2024, 5, 2, 8, 0);
	}

	/** Opens the more-conditions dialog, fills the truck number, goods and net bounds, and confirms. */
	static void conditions(SuperActivity a, String truck, String goods, String min, String max) {
		// The dialog is found by its "multi" tag; as the tests below use it, a bound of "0" leaves
		// that side of the net range open.
		a.findViewById(R.id.other_condition_text).performClick();
		View v = dialog(a, "multi");
		((EditText) v.findViewById(R.id.condition_che_hao_edit)).setText(truck);
		((EditText) v.findViewById(R.id.condition_huo_hao_edit)).setText(goods);
		((EditText) v.findViewById(R.id.condition_jing_zhong_start_edit)).setText(min);
		((EditText) v.findViewById(R.id.condition_jing_zhong_end_edit)).setText(max);
		v.findViewById(R.id.condition_ok_btn).performClick();
	}

	/**
	 * Clicks search, then waits up to 8 s for exactly the expected data rows with the totals
	 * header visible; returns the count actually in the list.
	 */
	static int search(SearchHengMsgHistoryActivity s, int expected) throws InterruptedException {
		s.findViewById(R.id.search_ok).performClick();
		ListView list = s.findViewById(R.id.search_alarm_msg_listview);
		waitFor(() -> rows(list).getCount() == expected && s.findViewById(R.id.header_text).getVisibility() == View.VISIBLE, 8000);
		return rows(list).getCount();
	}

	@Test
	public void historySearchOfOneDeviceListsItsRecordsOfTheRangeWithTotals() throws Exception {
		login();
		SearchHengMsgHistoryActivity s = searchHistory("1000000000000001");
		mayFirstAndSecond(s, R.id.search_start_date, R.id.search_end_date);
		search(s, 2);
		ListView list = s.findViewById(R.id.search_alarm_msg_listview);
		// Captured records only (the default), oldest first.
		assertEquals("2024-05-01 09:20:00", text(row(list, 0), R.id.heng_history_create_time));
		assertEquals("2024-05-02 08:10:00", text(row(list, 1), R.id.heng_history_create_time));
		// The two captured records' nets, 18 t plus 19 t, give 37.000 t.
		assertEquals("Trucks: 2, net total: 37.000 t", text(s, R.id.header_text));
	}

	@Test
	public void theTextFiltersNetBoundsAndCaptureBoxesSelectTheRecordsAndTheTotalAddsTonnesAndKilograms() throws Exception {
		login();
		SearchHengMsgHistoryActivity s = searchHistory("1000000000000001");
		mayFirstAndSecond(s, R.id.search_start_date, R.id.search_end_date);
		// Neither box: every record, 18 t + 19 t + 27.5 t (kept in tonnes with one decimal).
		s.findViewById(R.id.heng_record_not_missing_checkbox).performClick();
		assertFalse(((CheckBox) s.findViewById(R.id.heng_record_not_missing_checkbox)).isChecked());
		search(s, 3);
		assertEquals("Trucks: 3, net total: 64.500 t", text(s, R.id.header_text));
		// Missed captures only.
		s.findViewById(R.id.heng_record_missing_checkbox).performClick();
		search(s, 1);
		assertEquals("C24680", text(row(s.findViewById(R.id.search_alarm_msg_listview), 0), R.id.heng_history_car_num));
		// A truck-number part and a lower net bound, over all records again.
		s.findViewById(R.id.heng_record_missing_checkbox).performClick();
		conditions(s, "A123", "", "18500", "0");
		search(s, 1);
		assertEquals("2024-05-02 08:10:00", text(row(s.findViewById(R.id.search_alarm_msg_listview), 0), R.id.heng_history_create_time));
		// Both bounds, no truck filter: only 27.5 t lies in 20000..30000 kg.
		conditions(s, "", "", "20000", "30000");
		search(s, 1);
		assertEquals("Trucks: 1, net total: 27.500 t", text(s, R.id.header_text));
		// Goods that no record carries.
		conditions(s, "", "GLASS", "0", "0");
		// search() would wait for the totals header, which stays hidden when nothing matches, so
		// the click is made here and a non-empty footer marks the reply.
		s.findViewById(R.id.search_ok).performClick();
		waitFor(() -> text(s.findViewById(R.id.search_alarm_msg_listview).getRootView(), R.id.footer_text).length() > 0, 8000);
		assertEquals(0, rows(s.findViewById(R.id.search_alarm_msg_listview)).getCount());
		assertEquals(View.GONE, s.findViewById(R.id.header_text).getVisibility()); // no totals of the last search
	}

	@Test
	public void pagingOnLoadsTheNextPageFromTheLastRecordUntilNoneIsLeft() throws Exception {
		// 130 records one minute apart from 08:00, each 1000 kg net, so the full total is 130 × 1
		// t.
		LocalDateTime t = LocalDateTime.of(2024, 6, 1, 8, 0);
		for (int i = 0; i < 130; i++)
			Data.add(new Data.Rec("heng").put("sn", "1000000000000001").put("time", t.plusMinutes(i).format(Data.TIME))
					.put("che", "P" + i).put("jing", 1000));
		login();
		SearchHengMsgHistoryActivity s = searchHistory("1000000000000001");
		pickDateTime(s, R.id.search_start_date, 2024, 6, 1, 0, 0);
		pickDateTime(s, R.id.search_end_date, 2024, 6, 1, 23, 0);
		// The first page holds 120 rows and the footer offers more; its click adds the remaining
		// 10.
		search(s, 120);
		ListView list = s.findViewById(R.id.search_alarm_msg_listview);
		TextView footer = list.getRootView().findViewById(R.id.footer_text);
		assertEquals(s.getString(R.string.click_up_to_load), footer.getText().toString());
		footer.performClick();
		waitFor(() -> rows(list).getCount() == 130, 8000);
		// P119 then P120 across the page boundary: the next page starts right after the last
		// record, with no gap or repeat.
		assertEquals("P119", text(row(list, 119), R.id.heng_history_car_num));
		assertEquals("P120", text(row(list, 120), R.id.heng_history_car_num));
		assertEquals("Trucks: 130, net total: 130.000 t", text(s, R.id.header_text));
		// With all 130 loaded, another click finds nothing and the footer says so.
		list.getRootView().findViewById(R.id.footer_text).performClick();
		assertEquals(s.getString(R.string.no_more_records), ((TextView) list.getRootView().findViewById(R.id.footer_text)).getText().toString());
	}

	@Test
	public void aFullPageWithAMissedCaptureStillPagesOnAndSoDoesANewSearchAfterTheLastPage() throws Exception {
		// The same 130 records, but record 5 gets state 8, which the default captured-only filter
		// drops: 119 of the first 120, and 129 in all.
		LocalDateTime t = LocalDateTime.of(2024, 6, 1, 8, 0);
		for (int i = 0; i < 130; i++)
			Data.add(new Data.Rec("heng").put("sn", "1000000000000001").put("time", t.plusMinutes(i).format(Data.TIME))
					.put("che", "P" + i).put("jing", 1000).put("state", i == 5 ? 8 : 0));
		login();
		SearchHengMsgHistoryActivity s = searchHistory("1000000000000001");
		pickDateTime(s, R.id.search_start_date, 2024, 6, 1, 0, 0);
		pickDateTime(s, R.id.search_end_date, 2024, 6, 1, 23, 0);
		ListView list = s.findViewById(R.id.search_alarm_msg_listview);
		TextView footer = list.getRootView().findViewById(R.id.footer_text);
		// The second pass searches anew after the last page and must again show 119 rows and page
		// on, rather than stay at no more records.
		for (int n = 0; n < 2; n++) { // a new search after the last page pages on as well
			search(s, 119); // the full first page less its missed capture
			footer.performClick();
			waitFor(() -> rows(list).getCount() == 129, 8000);
			footer.performClick();
			assertEquals(s.getString(R.string.no_more_records), footer.getText().toString());
		}
	}

	@Test
	public void multiDeviceHistoryListsTheChosenDevicesRecordsFromTheLzwReply() throws Exception {
		MainActivity main = login();
		tab(main, "home");
		main.findViewById(R.id.function_mul_device_heng_history).performClick();
		SearchMultipleDeviceHistoryHengRecordActivity s = open(SearchMultipleDeviceHistoryHengRecordActivity.class);
		chooseDevices(s, 0, 1);
		mayFirstAndSecond(s, R.id.search_start_date, R.id.search_end_date);
		s.findViewById(R.id.search_ok).performClick();
		ListView list = s.findViewById(R.id.multiple_device_listview);
		waitFor(() -> rows(list).getCount() == 4, 8000);
		String[] sn = new String[4];
		// Row positions 1 to 4 hold the four records; their serials alternate between the two
		// devices.
		for (int i = 0; i < 4; i++)
			sn[i] = text(row(list, i + 1), R.id.device_sn_text);
		assertArrayEquals(new String[] { "1000000000000001", "1000000000000002", "1000000000000001", "1000000000000002" }, sn);
		// Device 1's 37 t plus 31 t from device 2's two records give 68.000 t.
		assertEquals("Trucks: 4, net total: 68.000 t", text(list.getRootView(), R.id.header_text));
	}

	@Test
	public void multiDeviceTotalsAddUpTheSelectedRecords() throws Exception {
		MainActivity main = login();
		tab(main, "home");
		main.findViewById(R.id.function_mul_device_heng_count).performClick();
		SearchMultipleDeviceHengRecordCountActivity s = open(SearchMultipleDeviceHengRecordCountActivity.class);
		chooseDevices(s, 0, 1);
		mayFirstAndSecond(s, R.id.search_start_date, R.id.search_end_date);
		conditions(s, "", "STEEL", "0", "0");
		s.findViewById(R.id.search_ok).performClick();
		// The totals block becomes visible once the reply is shown.
		waitFor(() -> s.findViewById(R.id.linearlayout_smdc).getVisibility() == View.VISIBLE, 8000);
		// Only the two STEEL records count; net is gross less tare, 61000 − 24000 = 37000 kg.
		assertEquals("2", text(s, R.id.count_truck_num_text));
		assertEquals("61000 (kg)", text(s, R.id.count_gross_text));
		assertEquals("24000 (kg)", text(s, R.id.count_tare_text));
		assertEquals("37000 (kg)", text(s, R.id.count_net_text));
		assertEquals("64000 (kg)", text(s, R.id.count_shi_zhong_text));
		assertEquals("160.0", text(s, R.id.count_money_text));
	}

	@Test
	public void monthTotalsAndDailyDataOfADevice() throws Exception {
		// Records stamped now, to the minute, land in the current month's totals.
		String now = LocalDateTime.now().withSecond(0).format(Data.TIME);
		Data.add(new Data.Rec("heng").put("sn", "1000000000000001").put("time", now).put("mao", 30000).put("jing", 18000));
		Data.add(new Data.Rec("heng").put("sn", "1000000000000001").put("time", now).put("mao", 32000).put("jing", 20000));
		Data.add(new Data.Rec("alarm").put("sn", "1000000000000001").put("code", 3).put("time", now));
		login();
		DeviceFunctionMenuActivity menu = deviceMenu("1000000000000001");
		menu.findViewById(R.id.function_month_add).performClick();
		MonthTotalActivity month = open(MonthTotalActivity.class);
		// The alarm total reaching 1 marks that the totals have arrived.
		waitFor(() -> text(month, R.id.month_alm_total_text).equals("1"), 8000);
		// Over the device's limit of 18500 kg net: the 20000 kg record.
		assertEquals("1", text(month, R.id.month_nomal_heng_total_text));
		assertEquals("1", text(month, R.id.month_abnormal_heng_total_text));
		assertEquals("18.000", text(month, R.id.month_normal_net_total_text));
		assertEquals("20.000", text(month, R.id.month_abnormal_net_total_text));

		menu.findViewById(R.id.function_menu_data_count).performClick();
		DeviceDataCalculateActivity days = open(DeviceDataCalculateActivity.class);
		// 1 to 3 May gives three day rows; positions 2 and 3 below are 2 and 3 May.
		pickDate(days, R.id.data_calculate_start_date, 2024, 5, 1);
		pickDate(days, R.id.data_calculate_end_date, 2024, 5, 3);
		((EditText) days.findViewById(R.id.data_calculate_car_num_edit)).setText("A12");
		days.findViewById(R.id.data_calculate_search_ok).performClick();
		ListView list = days.findViewById(R.id.device_data_listview);
		waitFor(() -> days.findViewById(R.id.day_data_search_linearlayout).getVisibility() == View.VISIBLE, 8000);
		assertEquals(3, rows(list).getCount());
		assertEquals("2024-05-02", text(row(list, 2), R.id.day_data_date));
		assertEquals("1", text(row(list, 2), R.id.day_data_car));
		assertEquals("31.000", text(row(list, 2), R.id.day_data_weight));
		assertEquals("0", text(row(list, 3), R.id.day_data_car));
		// Two A12 trucks and 61 t in all; 2 May has one at 31 t and 3 May none, so 1 May holds one
		// at 30 t.
		assertEquals("2", text(list.getRootView(), R.id.day_data_car_num_total));
		assertEquals("61.000", text(list.getRootView(), R.id.day_data_weight_total));
		assertEquals("Truck A12", text(days, R.id.day_data_search_condition_text));
		// Opening the form and cancelling must leave the shown rows and their dates as they were.
		days.findViewById(R.id.title_function_btn).performClick(); // the form opens on today's dates
		days.findViewById(R.id.data_calculate_search_cancle).performClick();
		assertEquals("2024-05-02", text(row(list, 2), R.id.day_data_date)); // the rows keep their search's dates
		pickDate(days, R.id.data_calculate_start_date, 2024, 5, 1);
		// 1 May to 30 June spans 60 days, over the 31-day limit, so the search is refused and the
		// earlier rows are dropped.
		pickDate(days, R.id.data_calculate_end_date, 2024, 6, 30); // refused: more than 31 days
		days.findViewById(R.id.data_calculate_search_ok).performClick();
		assertNull(rows(list)); // no rows left to take the refused dates
		assertEquals(View.GONE, days.findViewById(R.id.day_data_search_linearlayout).getVisibility()); // nor their condition
	}

	@Test
	public void microAppOffersTheServersListsAndTotalsTheChosenDevices() throws Exception {
		MainActivity main = login();
		tab(main, "home");
		main.findViewById(R.id.function_micro_app_text).performClick();
		MiCroAppActivity app = open(MiCroAppActivity.class);
		// The search-time layout appears once the server's lists have arrived; the first goods and
		// sender entries come from them.
		waitFor(() -> app.findViewById(R.id.app_search_time_layout).getVisibility() == View.VISIBLE, 8000);
		assertEquals(View.GONE, app.findViewById(R.id.che_name_layout).getVisibility());
		assertEquals("Goods", text(app, R.id.huo_name_text));
		Spinner goods = app.findViewById(R.id.spinner_huo_name);
		assertEquals("STEEL-01", goods.getItemAtPosition(0));
		Spinner sender = app.findViewById(R.id.spinner_chu_name);
		assertEquals("Acme Steel", sender.getItemAtPosition(0));
		chooseDevices(app, 0, 1);
		// The header counts the chosen devices, here 2.
		assertEquals(app.getString(R.string.choosed_device, "2"), text(app, R.id.choosed_device_text));
		mayFirstAndSecond(app, R.id.app_search_start_date, R.id.app_search_end_date);
		app.findViewById(R.id.app_search_ok).performClick();
		waitFor(() -> app.findViewById(R.id.linearlayout_smdc).getVisibility() == View.VISIBLE, 8000);
		assertEquals("2", text(app, R.id.count_truck_num_text));
		assertEquals("37000 (kg)", text(app, R.id.count_net_text));
	}

	@Test
	public void theMicroAppEntryNeedsItsPermission() throws Exception {
		Data.user("admin").put("limit", "FFFFFFFFFFFFFDFF"); // all but the micro app (byte 6, bit 1)
		MainActivity main = login();
		tab(main, "home");
		main.findViewById(R.id.function_micro_app_text).performClick();
		// Waits up to 3 s for the no-permission toast; no activity may have started.
		waitFor(() -> main.getString(R.string.no_micro_app_permission).equals(ShadowToast.getTextOfLatestToast()), 3000);
		assertNull(shadowOf(main).getNextStartedActivity());
	}

	/** Taps a date field and answers its date picker (month from 1). */
	static void pickDate(DeviceDataCalculateActivity a, int id, int year, int month, int day) throws InterruptedException {
		a.findViewById(id).performClick();
		// The picker is a dialog fragment tagged "date_picker"; DatePicker months count from 0,
		// hence month - 1.
		dialog(a, "date_picker");
		DatePickerDialog d = (DatePickerDialog) ((DialogFragment) a.getSupportFragmentManager().findFragmentByTag("date_picker")).getDialog();
		d.updateDate(year, month - 1, day);
		d.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
		// Waiting for the fragment to go keeps the next pickDate from finding this dialog by its
		// tag.
		waitFor(() -> a.getSupportFragmentManager().findFragmentByTag("date_picker") == null, 2000);
	}
}
