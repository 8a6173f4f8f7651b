package keli.sensor.client.instrument;

import static keli.sensor.client.instrument.DeviceSteps.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.Spinner;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import keli.sensor.client.app.CTab;
import keli.sensor.client.smartInstrument.R;
import standin.Instruments;
import standin.Servers;

/** The K9W screens, from the device menu, against a K9W device of the stand-in's data. */
@RunWith(RobolectricTestRunner.class)
@Config(application = DeviceSteps.App.class)
public class K9wTest {
	private static final String SN = "1000000000000002";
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

	private static Instruments.State instrument() {
		return Instruments.of(device(SN));
	}

	/** Cell n of the K9W parameter menu, opened from the device menu. */
	private Activity paras(int n) throws Exception {
		Activity manager = open(menu, R.id.function_menu_paras_manager);
		cell(manager, R.id.gridview_device_paras, n);
		return next(manager);
	}

	@Test
	public void realTimeDataShowsTheInstrumentsWeights() throws Exception {
		Activity real = open(menu, R.id.function_menu_real_device);
		await(() -> "7000".equals(text(real, R.id.real_gprs_jing)));
		assertEquals("500", text(real, R.id.real_gprs_pi));
		real.finish();
	}

	@Test
	public void operationLocksAndUnlocksTheInstrument() throws Exception {
		Activity op = open(menu, R.id.function_menu_operate_device);
		awaitToast(R.string.refresh_success);
		tap(op, R.id.k9w_unlock_device_btn);
		awaitToast(R.string.device_operate_state_unlock_ing);

		tap(op, R.id.k9w_lock_device_btn);
		answer(OK, "wrong");
		awaitToast(R.string.device_operate_check_user_pass_fail);
		tap(op, R.id.k9w_lock_device_btn);
		answer(OK, "admin123");
		answer(OK, null);
		awaitToast(R.string.lock_device_success);
		assertTrue(instrument().locked());

		tap(op, R.id.k9w_unlock_device_btn);
		answer(OK, null);
		awaitToast(R.string.unlock_device_success);
		assertFalse(instrument().locked());
	}

	@Test
	public void calibrationIsReadFromTheInstrument() throws Exception {
		Activity cal = paras(0);
		awaitToast(R.string.refresh_standardized_para_success);
		assertEquals("8", text(cal, R.id.k9w_standard_para_CalRati_text));
		assertEquals("2", text(cal, R.id.k9w_standard_para_Decp_text));
		assertEquals("60000", text(cal, R.id.k9w_standard_para_CalFull_text));
	}

	@Test
	public void communicationIsReadChangedWrittenAndReadBack() throws Exception {
		Activity com = paras(2);
		awaitToast(R.string.pc_para_read_success);
		Spinner addr = (Spinner) com.findViewById(R.id.spinner_k9w_com_addr);
		await(() -> addr.getSelectedItemPosition() == 4);
		addr.setSelection(9, true);
		shadowOf(Looper.getMainLooper()).idle();
		tap(com, R.id.k9w_com_para_write_btn);
		awaitToast(R.string.write_para_success);
		assertArrayEquals(new byte[] { 10, 3, 1, 0 }, instrument().paras.get(0x3A));
		addr.setSelection(0, true);
		tap(com, R.id.k9w_com_para_read_btn);
		awaitToast(R.string.pc_para_read_success);
		await(() -> addr.getSelectedItemPosition() == 9);
	}

	@Test
	public void printMinimumWeightIsWrittenBackInTheInstrumentsUnits() throws Exception {
		Activity print = paras(1);
		awaitToast(R.string.print_para_read_success);
		assertEquals("12.34", text(print, R.id.k9w_print_min_weight_edit));
		// what was read, written back unchanged, is the same block
		tap(print, R.id.k9w_print_para_write_btn);
		awaitToast(R.string.print_para_not_changed);

		type(print, R.id.k9w_print_min_weight_edit, "15.5");
		tap(print, R.id.k9w_print_para_write_btn);
		awaitToast(R.string.write_para_success);
		assertEquals(1550f, CTab.BinToFloat(instrument().paras.get(0x39), 4), 0.001f);
		type(print, R.id.k9w_print_min_weight_edit, "");
		tap(print, R.id.k9w_print_para_read_btn);
		awaitToast(R.string.print_para_read_success);
		assertEquals("15.5", text(print, R.id.k9w_print_min_weight_edit));

		type(print, R.id.k9w_print_feed_paper_edit, "300");
		tap(print, R.id.k9w_print_para_write_btn);
		awaitToast(R.string.k9w_print_feed_paper_num_over);
	}
}
