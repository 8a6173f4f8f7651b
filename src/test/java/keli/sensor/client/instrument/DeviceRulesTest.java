/*
 * Checks which function-menu items a user sees or can use, and that a lock request fails for two
 * separate reasons. Servers.start runs before each test rather than once per class, so the flags
 * the lock test sets on an instrument begin fresh in every test. menu(user, serial) opens the
 * function menu for one device after DeviceSteps.login.
 */
package keli.sensor.client.instrument;

import static keli.sensor.client.instrument.DeviceSteps.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import keli.sensor.client.app.CUserClient;
import keli.sensor.client.instrument.activity.OperateDeviceActivity;
import keli.sensor.client.instrument.k9w.K9W_OperateDeviceActivity;
import keli.sensor.client.smartInstrument.R;
import standin.Instruments;
import standin.Servers;

/** The rules the device jobs rest on: the menu's gating, and a lock refused. */
@RunWith(RobolectricTestRunner.class)
public class DeviceRulesTest {
	@Before
	public void data() {
		Servers.start();
	}

	/**
	 * Returns a View visibility constant, which the tests compare with VISIBLE or GONE.
	 */
	private static int shown(Activity a, int id) {
		return a.findViewById(id).getVisibility();
	}

	@Test
	public void theMenuGatesItsItemsByPermissionOnlineStateAndType() throws Exception {
		CUserClient admin = login("admin", "admin123");
		Activity all = menu(admin, "1000000000000001");
		assertEquals(View.VISIBLE, shown(all, R.id.function_menu_operate_device));
		assertEquals(View.VISIBLE, shown(all, R.id.function_menu_device_healthy));
		assertEquals(View.VISIBLE, shown(all, R.id.function_menu_device_due_to_user));
		all.findViewById(R.id.function_menu_device_video).performClick(); // no channels
		awaitToast(R.string.no_video_belong_to_device);

		Activity offline = menu(admin, "1000000000000003");
		// On an offline device the tap opens an alert with the offline title instead of starting
		// the real-time screen, which the null next activity confirms.
		offline.findViewById(R.id.function_menu_real_device).performClick();
		assertEquals(string(R.string.instrument_function_gprs_offline_title), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		assertNull(shadowOf(offline).getNextStartedActivity());

		Activity k9w = menu(admin, "1000000000000002");
		// The device type decides which operate screen opens: the ...2 serial opens the K9W
		// screen, the ...4 serial the general one.
		assertTrue(open(k9w, R.id.function_menu_operate_device) instanceof K9W_OperateDeviceActivity);
		Activity d28 = menu(admin, "1000000000000004");
		answer(DialogInterface.BUTTON_NEGATIVE, null); // the remark prompt: not now
		assertTrue(open(d28, R.id.function_menu_operate_device) instanceof OperateDeviceActivity);
	}

	@Test
	public void aUserWithoutTheRightsSeesFewerItemsAndIsToldSo() throws Exception {
		Activity menu = menu(login("oper", "oper123"), "3000000000000001");
		assertEquals(View.VISIBLE, shown(menu, R.id.function_menu_operate_device));
		// This user lacks the health and due-date rights, so those two items are GONE while
		// operate stays visible.
		assertEquals(View.GONE, shown(menu, R.id.function_menu_device_healthy));
		assertEquals(View.GONE, shown(menu, R.id.function_menu_device_due_to_user));
		menu.findViewById(R.id.function_menu_device_video).performClick();
		awaitToast(R.string.no_permission_to_check_video);
	}

	@Test
	public void aLockIsRefusedWithoutALockConditionAndByAnInstrumentInDebugMode() throws Exception {
		OperateDeviceActivity op = open(menu(login("oper", "oper123"), "3000000000000001"), R.id.function_menu_operate_device);
		awaitToast(R.string.refresh_success);
		cell(op, R.id.gridview_device_paras, 0);
		// The lock first asks for the user's password; a wrong one fails before any lock condition
		// is checked.
		answer(OK, "wrong");
		awaitToast(R.string.device_operate_check_user_pass_fail);
		cell(op, R.id.gridview_device_paras, 0);
		answer(OK, "oper123");
		// The second dialog confirms the lock request itself.
		answer(OK, null);
		awaitToast(R.string.no_condition_to_operate); // neither the right to lock at will nor a reason to lock
		// Both refusals leave the instrument unlocked.
		assertFalse(Instruments.of(device("3000000000000001")).locked());

		Instruments.State beta = Instruments.of(device("3000000000000001"));
		beta.bi[0] = 1; // a theft: a reason to lock, but the instrument is in forced debug mode
		beta.debug = true;
		cell(op, R.id.gridview_device_paras, 0);
		answer(OK, "oper123");
		answer(OK, null);
		// There is now a reason to lock, but with debug mode set the instrument refuses and the
		// app shows the lock-failure toast.
		awaitToast(R.string.lock_device_fail);
		assertFalse(Instruments.of(device("3000000000000001")).locked());
	}
}
