package keli.sensor.client.instrument;

import static keli.sensor.client.instrument.DeviceSteps.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentTabHost;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.LocalDate;

import keli.sensor.client.app.CUserClient;
import keli.sensor.client.instrument.activity.*;
import keli.sensor.client.smartInstrument.R;
import keli.sensor.client.vlc.VideoVLCActivity;
import standin.Instruments;
import standin.Servers;

/** The device jobs through their screens, against the stand-in server and its instruments. */
@RunWith(RobolectricTestRunner.class)
public class DevicesTest {
	private static final String D39 = "1000000000000001", D28 = "1000000000000004";

	@Before
	public void data() {
		Servers.start(); // started once; each call re-reads stubs/data.txt, so every test starts from the file
	}

	private static String row(ListAdapter a, int i, int id) {
		return DeviceSteps.text(a.getView(i, null, null), id);
	}

	/** The row of the device list that shows this SN. */
	private static int at(ListAdapter a, String sn) {
		for (int i = 0; i < a.getCount(); i++)
			if (row(a, i, R.id.device_sn_text).equals(sn))
				return i;
		return -1;
	}

	@Test
	public void deviceTabListsTheDevicesFindsOneAndOpensItsMenu() throws Exception {
		login("admin", "admin123");
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
		((FragmentTabHost) main.findViewById(android.R.id.tabhost)).setCurrentTabByTag("device");
		await(() -> main.findViewById(R.id.listview_device) != null);
		ListView list = (ListView) main.findViewById(R.id.listview_device);
		await(() -> list.getAdapter().getCount() == 4);
		ListAdapter a = list.getAdapter();
		int d39 = at(a, D39), d28 = at(a, D28);
		assertEquals(3, at(a, "1000000000000003")); // offline last
		assertEquals("North gate scale", row(a, d39, R.id.device_address_text));
		assertEquals("[ " + string(R.string.device_type_digital) + " ]", row(a, d39, R.id.device_type_text));
		assertTrue(row(a, d39, R.id.device_heng_record_text).contains("52.000"));
		long days = LocalDate.now().until(LocalDate.of(2030, 12, 31), java.time.temporal.ChronoUnit.DAYS);
		assertEquals(string(R.string.iot_deadline_day, String.valueOf(days)), row(a, d39, R.id.device_service_deadline_state_text));
		assertEquals(string(R.string.iot_deadline_is_not_set), row(a, d28, R.id.device_service_deadline_state_text));
		assertEquals(string(R.string.off_line), row(a, 3, R.id.device_work_state_text));
		assertEquals("", DeviceSteps.text(a.getView(d28, a.getView(d39, null, list), list), R.id.device_type_text)); // a recycled row

		main.findViewById(R.id.device_search_img).performClick();
		await(() -> main.getSupportFragmentManager().findFragmentByTag("pick_dialog") != null);
		DialogFragment pick = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("pick_dialog");
		AutoCompleteTextView box = (AutoCompleteTextView) pick.getView().findViewById(R.id.device_auto_textview);
		box.setText("2"); // one serial and one address hold it: each row shows the one that matched
		await(() -> box.getAdapter().getCount() == 2);
		for (int i = 0; i < 2; i++)
			assertTrue(DeviceSteps.text(box.getAdapter().getView(i, null, null), android.R.id.text1).contains("2"));
		box.setText("D28");
		await(() -> box.getAdapter().getCount() == 1);
		View hit = box.getAdapter().getView(0, null, null);
		assertEquals("D28 rail scale", DeviceSteps.text(hit, android.R.id.text1));
		box.getOnItemClickListener().onItemClick(null, hit, 0, 0);
		pick.getView().findViewById(R.id.pick_dialog_confirm_btn).performClick();
		await(() -> list.getSelectedItemPosition() == d28);

		a.getView(d28, null, list).performClick();
		DeviceFunctionMenuActivity menu = next(main);
		assertEquals(D28, DeviceSteps.text(menu, R.id.function_gprs_sn_text));
	}

	@Test
	public void realTimeDataShowsTheInstrumentsWeightsAndClock() throws Exception {
		RealInstrumentActivity real = open(menu(login("admin", "admin123"), D39), R.id.function_menu_real_device);
		await(() -> text(real, R.id.real_gprs_jing).equals("18000"));
		assertEquals("1200", text(real, R.id.real_gprs_pi));
		assertEquals(string(R.string.real_gprs_jingzhong, "kg"), text(real, R.id.real_gprs_jing_unit));
		assertTrue(text(real, R.id.real_gprs_time).matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
	}

	@Test
	public void sensorStatesListTheLoadCellsAndOpenOnesDetail() throws Exception {
		Activity menu = menu(login("admin", "admin123"), D39);
		menu.findViewById(R.id.function_menu_device_healthy).performClick();
		SensorsStateActivity sensors = open(menu, R.id.function_menu_sensor_detail_state);
		ListView list = (ListView) sensors.findViewById(R.id.seneor_state_listview);
		await(() -> list.getAdapter().getCount() == 4 && text(sensors, R.id.total_inside_code_text).length() > 0);
		View third = list.getAdapter().getView(2, null, list);
		assertEquals(string(R.string.inside_code, "15300"), DeviceSteps.text(third, R.id.sensor_state_inside_code));
		assertEquals(string(R.string.standarzed_zero, "1210"), DeviceSteps.text(third, R.id.sensor_state_standard_zero_code));
		assertEquals(string(R.string.total_inside_code, "60700"), text(sensors, R.id.total_inside_code_text));
		third.performClick();
		SensorDetailStateActivity detail = next(sensors);
		assertEquals(sensors.getResources().getStringArray(R.array.sensor_id_bind_state)[1],
				text(detail, R.id.sensor_datail_state_id_bind_device_info));
		assertEquals(sensors.getResources().getStringArray(R.array.sensor_second_state)[0], text(detail, R.id.sensor_datail_state_angle));
	}

	@Test
	public void gprsInformationShowsTheSignal() throws Exception {
		Activity paras = open(menu(login("admin", "admin123"), D39), R.id.function_menu_paras_manager);
		cell(paras, R.id.gridview_device_paras, 7);
		GprsInfoActivity gprs = next(paras);
		await(() -> text(gprs, R.id.gprs_info_phone_strength_text).equals("23"));
	}

	@Test
	public void theInstrumentIsLockedAndUnlocked() throws Exception {
		OperateDeviceActivity op = open(menu(login("admin", "admin123"), D39), R.id.function_menu_operate_device);
		String state = string(R.string.device_operate_state_tip, string(R.string.device_operate_state_unlock));
		await(() -> text(op, R.id.device_operate_state).equals(state));
		cell(op, R.id.gridview_device_paras, 0);
		answer(OK, "admin123");
		answer(OK, null);
		awaitToast(R.string.lock_device_success);
		assertTrue(Instruments.of(device(D39)).locked());
		assertEquals(string(R.string.device_operate_state_tip, string(R.string.device_operate_state_lock)), text(op, R.id.device_operate_state));
		cell(op, R.id.gridview_device_paras, 1);
		answer(OK, null);
		awaitToast(R.string.unlock_device_success);
		assertFalse(Instruments.of(device(D39)).locked());
	}

	@Test
	public void remarksAreReadAndWrittenAndANewDeviceIsMarkedInstalled() throws Exception {
		CUserClient c = login("admin", "admin123");
		DeviceRemarkInfoActivity remark = open(menu(c, D39), R.id.function_menu_device_remark_info);
		await(() -> text(remark, R.id.instrument_remarks_people_edit).equals("Zhang"));
		assertEquals("North gate scale", text(remark, R.id.instrument_remarks_address_edit));
		assertTrue(text(remark, R.id.install_time_text).contains("2023-03-15"));
		type(remark, R.id.instrument_remarks_address_edit, "West gate scale");
		remark.findViewById(R.id.write_remark_info_btn).performClick();
		awaitToast(R.string.remark_info_write_success);
		assertEquals("West gate scale", device(D39).get("addr"));
		assertEquals(1, device(D39).num("installed")); // the box, ticked from the server's data, sends 1

		Activity menu = menu(c, D28); // not installed: the menu asks for the remarks first
		answer(OK, null);
		DeviceRemarkInfoActivity d28 = next(menu);
		await(() -> text(d28, R.id.instrument_remarks_address_edit).equals("D28 rail scale"));
		((CheckBox) d28.findViewById(R.id.is_installed_checkbox)).setChecked(true);
		confirm(d28, "confirmInstalled");
		d28.findViewById(R.id.write_remark_info_btn).performClick();
		awaitToast(R.string.remark_info_write_success);
		assertEquals(1, device(D28).num("installed"));
		assertEquals(LocalDate.now().toString(), device(D28).get("installDate"));
	}

	@Test
	public void remarksTakeAChineseContactThatFitsItsGbkField() throws Exception {
		DeviceRemarkInfoActivity remark = open(menu(login("admin", "admin123"), D39), R.id.function_menu_device_remark_info);
		await(() -> text(remark, R.id.instrument_remarks_people_edit).equals("Zhang"));
		type(remark, R.id.instrument_remarks_people_edit, "张三李四王五"); // 12 GBK bytes of 16
		remark.findViewById(R.id.write_remark_info_btn).performClick();
		awaitToast(R.string.remark_info_write_success);
		assertEquals("张三李四王五", device(D39).get("person"));
	}

	@Test
	public void sensorsAreBoundBeforeRun() throws Exception {
		Activity before = open(menu(login("admin", "admin123"), D39), R.id.function_menu_before_run);
		BindSensorIdActivity bind = open(before, R.id.before_operate_bind_text);
		bind.findViewById(R.id.bind_sensor_id_btn).performClick();
		confirm(bind, "dialog");
		awaitToast(R.string.sensor_bind_success);
		assertEquals(0, Instruments.of(device(D39)).chuan[2][0] & 0x40);
	}

	@Test
	public void aDeviceIsTransferredToAnotherUser() throws Exception {
		login("admin", "admin123");
		Activity settings = Robolectric.buildActivity(SettingMenuActivity.class).setup().get();
		TransferDeviceActivity t = open(settings, R.id.transfer_device_setting);
		type(t, R.id.transfer_device_sn_edit, "3000000000000001");
		type(t, R.id.transfer_device_source_user_edit, "oper");
		type(t, R.id.transfer_device_target_user_edit, "nobody");
		t.findViewById(R.id.transfer_device_confirm_btn).performClick();
		String[] results = t.getResources().getStringArray(R.array.transfer_device_result);
		awaitToast(results[3]);
		type(t, R.id.transfer_device_target_user_edit, "admin");
		t.findViewById(R.id.transfer_device_confirm_btn).performClick();
		awaitToast(results[0]);
		assertEquals("admin", device("3000000000000001").get("owner"));
	}

	@Test
	public void theUsersWhoSeeADeviceAreListed() throws Exception {
		CheckDeviceDueToUserActivity due = open(menu(login("admin", "admin123"), D39), R.id.function_menu_device_due_to_user);
		ListView list = (ListView) due.findViewById(R.id.due_to_user_listview);
		await(() -> list.getAdapter().getCount() == 2);
		assertEquals("admin", DeviceSteps.text(list.getAdapter().getView(0, null, list), R.id.due_username_text));
		assertEquals("Acme North Yard", DeviceSteps.text(list.getAdapter().getView(1, null, list), R.id.due_user_company_text));
	}

	@Test
	public void theServiceDeadlineIsReadAndSet() throws Exception {
		Activity paras = open(menu(login("admin", "admin123"), D39), R.id.function_menu_paras_manager);
		cell(paras, R.id.gridview_device_paras, 6);
		ServiceDeadlineSettingActivity s = next(paras);
		await(() -> text(s, R.id.service_deadline_text).equals("2030-12-31"));
		s.findViewById(R.id.service_deadline_text).performClick();
		await(() -> s.getSupportFragmentManager().findFragmentByTag("date_picker") != null);
		DatePickerDialog d = (DatePickerDialog) ((DialogFragment) s.getSupportFragmentManager().findFragmentByTag("date_picker")).getDialog();
		d.updateDate(2031, 5, 30);
		d.getButton(OK).performClick();
		await(() -> !d.isShowing());
		assertEquals("2031-06-30", text(s, R.id.service_deadline_text));
		s.findViewById(R.id.setting_service_deadline_btn).performClick();
		awaitToast(R.string.setting_service_deadling_success);
		assertEquals("2031-06-30", device(D39).get("deadline"));
	}

	@Test
	public void theftAndShellStateIsReadFromServerAndDeviceAndTheTheftReset() throws Exception {
		Activity menu = menu(login("admin", "admin123"), D39);
		CheckStealAndShellActivity check = open(menu, R.id.function_check_steal_and_shell_textview);
		String[] theft = check.getResources().getStringArray(R.array.steal_history_enable_array);
		await(() -> text(check, R.id.steal_history_enable_text).equals(theft[1]));
		assertEquals(check.getResources().getStringArray(R.array.open_shell_check_open_history_array)[1],
				text(check, R.id.open_shell_check_open_history_text));
		assertEquals("2024-04-28 22:15:00", text(check, R.id.open_shell_date_and_time_text));

		StealAndOpenShellActivity reset = open(open(menu, R.id.function_menu_before_run), R.id.before_operate_recovery_text);
		await(() -> text(reset, R.id.steal_history_enable_text).equals(theft[1]));
		reset.findViewById(R.id.steal_state_recovery_btn).performClick();
		answer(OK, null);
		awaitToast(R.string.steal_state_recovery_success);
		check.findViewById(R.id.title_function_btn).performClick();
		awaitToast(R.string.refresh_steal_state_success);
		assertEquals(theft[0], text(check, R.id.steal_history_enable_text));
	}

	@Test
	public void theForcedDebugModeIsEnteredAndLeft() throws Exception {
		Activity before = open(menu(login("admin", "admin123"), D39), R.id.function_menu_before_run);
		before.findViewById(R.id.enter_debug_mode).performClick();
		awaitToast(R.string.entered_debug_mode);
		assertEquals(string(R.string.entered), text(before, R.id.debug_mode_show));
		assertTrue(Instruments.of(device(D39)).debug);
		before.findViewById(R.id.exit_debug_mode).performClick();
		awaitToast(R.string.exited_debug_mode);
		assertFalse(Instruments.of(device(D39)).debug);
	}

	@Test
	public void aVideoChannelIsStartedAndPlayed() throws Exception {
		NetworkVideoInfoActivity video = open(menu(login("admin", "admin123"), D28), R.id.function_menu_device_video);
		ListView list = (ListView) video.findViewById(R.id.video_listview);
		await(() -> list.getAdapter().getCount() == 2);
		assertEquals(string(R.string.video_name_tip) + 2, DeviceSteps.text(list.getAdapter().getView(1, null, list), R.id.network_video_name_textView));
		list.getAdapter().getView(1, null, list).performClick();
		awaitToast(R.string.start_video_channel_success);
		Intent play = shadowOf(video).getNextStartedActivity();
		assertEquals(VideoVLCActivity.class.getName(), play.getComponent().getClassName());
		assertEquals("rtsp://admin:admin@127.0.0.1:8027/h264/ch1/sub/av_stream&sn=" + D28 + "02000000", play.getStringExtra("video_url"));
		Robolectric.buildActivity(VideoVLCActivity.class, play).setup().get();
		list.getAdapter().getView(1, null, list).performClick();
		awaitToast(R.string.video_channel_is_start);
		assertEquals(2, list.getAdapter().getCount()); // the list was asked for once
	}
}
