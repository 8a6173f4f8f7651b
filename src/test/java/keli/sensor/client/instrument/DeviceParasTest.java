/*
 * Walks the parameter screens reached from one device's menu, using the DeviceSteps helpers to
 * drive Robolectric activities and wait for text and toasts. logIn opens a fresh device menu
 * before each test. Each test then opens a screen by its grid cell, waits for the instrument's
 * values, edits a field, writes it, and decodes the stored block through block() to check the
 * write. Reading back after clearing a field shows the value came from the instrument and not from
 * the edit box. Bad input is checked by the toast that appears instead of a write. The servers run
 * once for the whole class.
 */
package keli.sensor.client.instrument;

import static keli.sensor.client.instrument.DeviceSteps.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.ListView;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import keli.sensor.client.instrument.activity.GprsInfoActivity;
import keli.sensor.client.instrument.activity.ServiceDeadlineSettingActivity;
import keli.sensor.client.instrument.obj.NET_PARA;
import keli.sensor.client.instrument.obj.PRINT_PARA;
import keli.sensor.client.smartInstrument.R;
import standin.Data;
import standin.Instruments;
import standin.Servers;

/** The D39 parameter screens and the industry information, from the device menu, against the stand-in instrument. */
@RunWith(RobolectricTestRunner.class)
@Config(application = DeviceSteps.App.class)
public class DeviceParasTest {
	/**
	 * The serial whose menu every test opens and whose blocks block() reads.
	 */
	private static final String SN = "1000000000000001";
	private Activity menu;

	@BeforeClass
	public static void up() {
		Servers.start();
	}

	@AfterClass
	public static void down() {
		Servers.stop();
	}

	@Before
	public void logIn() throws Exception {
		menu = menu(SN);
	}

	/** Cell n of the parameter menu, opened from the device menu. */
	private Activity paras(int n) throws Exception {
		// Opens the manager each time, taps cell n and returns the activity that tap started. In
		// these tests cell 2 is print, 3 PC communication, 4 network and 5 sales service.
		Activity manager = open(menu, R.id.function_menu_paras_manager);
		cell(manager, R.id.gridview_device_paras, n);
		return next(manager);
	}

	private static byte[] block(int guest) {
		// Raw bytes of the instrument's numbered parameter block; each test decodes them with the
		// matching class from obj.
		return Instruments.of(device(SN)).paras.get(guest);
	}

	@Test
	public void calibrationSensorsDeadlineAndGprsScreensOpenAndShowTheInstrument() throws Exception {
		Activity manager = open(menu, R.id.function_menu_paras_manager);
		cell(manager, R.id.gridview_device_paras, 0);
		Activity cal = next(manager);
		// first the server's copy, then the instrument itself
		await(() -> "60000.00".equals(text(cal, R.id.standardized_full_scale_text)));
		// The title button asks the instrument itself, and the success toast confirms that second
		// read.
		tap(cal, R.id.title_function_btn);
		awaitToast(R.string.refresh_standardized_para_success);
		assertEquals("0.00", text(cal, R.id.standardized_decimal_place_text));
		assertEquals("10", text(cal, R.id.standardized_dividing_value_text));

		cell(manager, R.id.gridview_device_paras, 1);
		Activity sensors = next(manager);
		ListView list = (ListView) sensors.findViewById(R.id.sensor_paras_listview);
		// The sensor list fills asynchronously; four rows is this instrument's count.
		await(() -> list.getAdapter().getCount() == 4);
		tap(sensors, R.id.title_function_btn);
		awaitToast(R.string.refresh_sensor_para_success);

		// Cells 6 and 7 are checked only for the screen class they start.
		cell(manager, R.id.gridview_device_paras, 6);
		assertEquals(ServiceDeadlineSettingActivity.class, next(manager).getClass());
		cell(manager, R.id.gridview_device_paras, 7);
		assertEquals(GprsInfoActivity.class, next(manager).getClass());
	}

	@Test
	public void printParametersAreReadChangedWrittenAndReadBack() throws Exception {
		Activity print = paras(2);
		awaitToast(R.string.print_para_read_success);
		assertEquals("200", text(print, R.id.print_min_print_weight_edit));
		assertEquals("Acme Weighbridge", text(print, R.id.print_pound_paper_title_edit));
		type(print, R.id.print_min_print_weight_edit, "350");
		tap(print, R.id.print_para_write_btn);
		awaitToast(R.string.write_para_success);
		PRINT_PARA p = new PRINT_PARA();
		// Block 9 holds the print parameters. Decoding it from offset 0 shows the new minimum,
		// while the auto-print flag and the title keep the values that were read.
		p.set(block(9), 0);
		assertEquals(350, p.mMinPrintWeight);
		assertEquals(1, p.mAutoPrint);
		assertEquals("Acme Weighbridge", Data.text(p.mPaundPaperTitle, 0, 21));

		// Putting 0 in the field before the read shows that the 350 seen afterwards came from the
		// instrument.
		type(print, R.id.print_min_print_weight_edit, "0");
		tap(print, R.id.print_para_read_btn);
		awaitToast(R.string.print_para_read_success);
		assertEquals("350", text(print, R.id.print_min_print_weight_edit));

		// a value out of range is refused before anything is sent; the same values again are not sent
		type(print, R.id.print_back_zero_limit_edit, "100");
		tap(print, R.id.print_para_write_btn);
		awaitToast(R.string.print_back_zero_limit_input_error);
		// With the original value restored, the form again matches what was read, so the write is
		// skipped with the not-changed toast.
		type(print, R.id.print_back_zero_limit_edit, "0");
		tap(print, R.id.print_para_write_btn);
		awaitToast(R.string.print_para_not_changed);
	}

	@Test
	public void pcCommunicationIsReadChangedWrittenAndReadBack() throws Exception {
		Activity pc = paras(3);
		// The screen reads on opening. Address 1 appears once that read lands, before the explicit
		// read below.
		await(() -> "1".equals(text(pc, R.id.pc_para_addr_edit)));
		tap(pc, R.id.pc_para_read_btn);
		awaitToast(R.string.pc_para_read_success);
		type(pc, R.id.pc_para_addr_edit, "7");
		tap(pc, R.id.pc_para_write_btn);
		awaitToast(R.string.write_para_success);
		// Block 0x0A has four bytes, and the write changes only the first one, the address, from 1
		// to 7.
		assertArrayEquals(new byte[] { 7, 3, 1, 0 }, block(0x0A));
		type(pc, R.id.pc_para_addr_edit, "");
		tap(pc, R.id.pc_para_read_btn);
		awaitToast(R.string.pc_para_read_success);
		assertEquals("7", text(pc, R.id.pc_para_addr_edit));

		// An address of 100 is refused with the input-error toast.
		type(pc, R.id.pc_para_addr_edit, "100");
		tap(pc, R.id.pc_para_write_btn);
		awaitToast(R.string.pc_para_addr_input_error);
	}

	@Test
	public void networkWriteKeepsTheDnsAndTheSwitchThatWereRead() throws Exception {
		Activity net = paras(4);
		// Only the port is edited. The checks below show that the IP, both DNS addresses and the
		// switch are written back as they were read.
		await(() -> "9000".equals(text(net, R.id.network_remote_port_edit)));
		type(net, R.id.network_remote_port_edit, "9100");
		tap(net, R.id.network_para_write);
		awaitToast(R.string.write_para_success);
		NET_PARA p = new NET_PARA();
		p.set(block(0x0B), 0);
		assertEquals(9100, p.Port);
		assertArrayEquals(new byte[] { (byte) 192, (byte) 168, 1, 20 }, p.IPAddress);
		assertArrayEquals(new byte[] { 114, 114, 114, 114 }, p.DNSAddress1);
		assertArrayEquals(new byte[] { 8, 8, 8, 8 }, p.DNSAddress2);
		assertEquals(1, p.Switch);

		type(net, R.id.network_remote_port_edit, "");
		tap(net, R.id.network_para_read);
		awaitToast(R.string.read_network_para_success);
		assertEquals("9100", text(net, R.id.network_remote_port_edit));

		// Ports 8080 and 80 are each refused with their own toast.
		type(net, R.id.network_remote_port_edit, "8080");
		tap(net, R.id.network_para_write);
		awaitToast(R.string.network_port_not_8080);
		type(net, R.id.network_remote_port_edit, "80");
		tap(net, R.id.network_para_write);
		awaitToast(R.string.network_port_format_err);
	}

	@Test
	public void salesServiceIsReadChangedWrittenAndReadBack() throws Exception {
		Activity sales = paras(5);
		tap(sales, R.id.read_sales_service_info_btn);
		await(() -> "Acme Service".equals(text(sales, R.id.sales_service_company_name_edit)));
		type(sales, R.id.sales_service_company_name_edit, "Beta Service");
		tap(sales, R.id.write_sales_service_info_btn);
		awaitToast(R.string.write_para_success);
		// Block 2 holds fixed-width text: the company name in bytes 0 to 21, then a 10-byte field
		// from byte 22 that the write leaves as it was read.
		assertEquals("Beta Service", Data.text(block(2), 0, 22));
		assertEquals("Zhang", Data.text(block(2), 22, 10));
		type(sales, R.id.sales_service_company_name_edit, "");
		tap(sales, R.id.read_sales_service_info_btn);
		await(() -> "Beta Service".equals(text(sales, R.id.sales_service_company_name_edit)));

		// A 16-digit phone gets a length error.
		type(sales, R.id.sales_service_phone_edit, "1234567890123456");
		tap(sales, R.id.write_sales_service_info_btn);
		awaitToast(R.string.remark_phone_length_error);
	}

	@Test
	public void industryInformationIsPickedWrittenAndReadBack() throws Exception {
		Activity info = open(menu, R.id.function_menu_industry);
		// A blank area and a width of 0.0 show the device has no industry information yet.
		await(() -> " ".equals(text(info, R.id.area_text)) && "0.0".equals(text(info, R.id.weighing_platform_width_edit)));

		// The area is chosen in two lists, province then city. Robolectric does not hand results
		// back to the opener by itself, so receiveResult passes each picker's result to info.
		Activity area = open(info, R.id.area_text);
		((ListView) area.findViewById(R.id.province_listview)).performItemClick(null, 2, 2);
		((ListView) area.findViewById(R.id.city_listview)).performItemClick(null, 1, 1);
		shadowOf(info).receiveResult(area.getIntent(), shadowOf(area).getResultCode(), shadowOf(area).getResultIntent());
		Activity industry = open(info, R.id.industry_text);
		((ListView) industry.findViewById(R.id.industry_listview)).performItemClick(null, 1, 1);
		shadowOf(info).receiveResult(industry.getIntent(), shadowOf(industry).getResultCode(), shadowOf(industry).getResultIntent());
		assertEquals("河北 唐山", text(info, R.id.area_text));
		assertEquals("粮食", text(info, R.id.industry_text));

		// A width of 13 is outside the accepted range and is refused; 3.5 below is accepted.
		type(info, R.id.weighing_platform_width_edit, "13");
		tap(info, R.id.set_industry_info_btn);
		awaitToast("输入的秤台宽度不符合规定范围");
		type(info, R.id.weighing_platform_width_edit, "3.5");
		type(info, R.id.weighing_platform_heigh_edit, "18");
		type(info, R.id.weighing_platform_size_edit, "30000");
		tap(info, R.id.set_industry_info_btn);
		awaitToast("设置成功");
		// The province clicked at list position 2 is stored on the device as 3.
		assertEquals(3, device(SN).num("province"));

		// The screen is opened again from the menu, so the values shown come from the stored
		// record and not from the earlier activity.
		Activity again = open(menu, R.id.function_menu_industry);
		await(() -> "河北 唐山".equals(text(again, R.id.area_text)));
		assertEquals("粮食", text(again, R.id.industry_text));
		assertEquals("3.5", text(again, R.id.weighing_platform_width_edit));
		assertEquals("30000", text(again, R.id.weighing_platform_size_edit));
	}
}
