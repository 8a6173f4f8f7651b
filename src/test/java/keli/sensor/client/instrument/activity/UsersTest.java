/*
 * Drives the app's account screens under Robolectric against in-process servers whose records live
 * in Data. Each test logs in through LoginActivity, then clicks through the home tab, the sub-user
 * list, the detail editors, the permission screens, the password, cache and logout. Most helpers
 * follow one pattern: a click, then idleUntil pumps the main looper in real time until a toast, a
 * started Intent, an adapter count or a fragment shows up, so that replies arriving from server
 * threads get handled. The setup method must run before any screen is built, because it points the
 * application at the servers; the teardown method ends the user client and flags the application
 * as ended.
 */
package keli.sensor.client.instrument.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTabHost;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.security.Permission;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import keli.sensor.client.instrument.utils.DataStoragedManager;
import keli.sensor.client.instrument.widget.OrientationSupportSwitch;
import keli.sensor.client.smartInstrument.R;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import standin.Data;
import standin.Servers;

/** The home tab, sub-users and their permissions, password, cache and logout, against the stand-ins. */
@RunWith(RobolectricTestRunner.class)
@Config(application = UsersTest.App.class)
public class UsersTest {

	/**
	 * The app's SmartApplication. Robolectric calls onTerminate after each test, where the real one
	 * ends the JVM, so that call is left out; the app's own call (logout) runs the real one.
	 */
	public static class App extends SmartApplication {
		boolean ended;

		@Override
		public void onTerminate() {
			if (!ended)
				super.onTerminate();
		}
	}

	private App app;

	@Before
	public void servers() {
		// Must come before applySettings, which configures the application with the running
		// servers' settings, and both must come before any activity is built.
		Servers.start(); // started once; each call re-reads stubs/data.txt
		app = (App) RuntimeEnvironment.getApplication();
		Servers.applySettings(app);
		InstrumentationRegistry.getInstrumentation().setInTouchMode(true); // as on a phone
	}

	@After
	public void terminate() {
		// Ends the user client's session before the flag is set, so the onTerminate call
		// Robolectric makes after this method only reaches the guard in App.
		app.getCUserClient().Terminate();
		app.ended = true;
	}

	/** Runs the main looper, its clock going on with real time, until cond holds, for at most ms. */
	private static boolean idleUntil(BooleanSupplier cond, long ms) throws InterruptedException {
		// The deadline uses the wall clock, not the looper clock, because idleFor moves the shadow
		// clock on its own while server replies arrive in real time.
		long end = System.currentTimeMillis() + ms;
		while (true) {
			// Advancing the looper 20 ms per round runs delayed posts as well as queued ones, so
			// the UI's timers keep roughly in step with real time.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			// The condition is tested only after an idle, so even a condition that already holds
			// costs one 20 ms round.
			if (cond.getAsBoolean())
				return true;
			// On timeout this returns false instead of failing; callers either wrap it in
			// assertTrue or, as next and home do, check the state afterwards.
			if (System.currentTimeMillis() > end)
				return false;
			// Real sleep gives the server threads time to answer before the next idle.
			Thread.sleep(20);
		}
	}

	private void awaitToast(String text) throws InterruptedException {
		// Only the latest toast is compared, so a match shown earlier and covered by a newer toast
		// is missed; tests call ShadowToast.reset before waiting for the same text a second time.
		assertTrue("no toast " + text, idleUntil(() -> text.equals(ShadowToast.getTextOfLatestToast()), 8000));
	}

	private static Intent next(Activity a) throws InterruptedException {
		// A one-slot array holds the result because the lambda cannot assign a local;
		// getNextStartedActivity removes the Intent it returns, so each call yields the next
		// started activity.
		Intent[] next = new Intent[1];
		idleUntil(() -> (next[0] = shadowOf(a).getNextStartedActivity()) != null, 10000);
		assertNotNull("no activity started", next[0]);
		return next[0];
	}

	/** Clicks a view of a and builds the activity that the click starts, which must be a cls. */
	private static <T extends Activity> ActivityController<T> open(Activity a, int id, Class<T> cls) throws Exception {
		// Returns the controller, not just the activity, so callers can later pause, resume or
		// recreate the screen.
		a.findViewById(id).performClick();
		// The new screen is built from the same Intent the click started, so its extras, such as
		// which sub-user was picked, reach it.
		Intent i = next(a);
		assertEquals(cls.getName(), i.getComponent().getClassName());
		return Robolectric.buildActivity(cls, i).setup();
	}

	/** Waits until the screen's request got its reply (its waiting dialog is gone). */
	private static void loaded(FragmentActivity a) throws InterruptedException {
		// This passes at once if the "waiting" fragment was never added, so it proves a reply
		// arrived only on screens that show that dialog before their request.
		assertTrue(idleUntil(() -> a.getSupportFragmentManager().findFragmentByTag("waiting") == null, 8000));
	}

	private static String text(Activity a, int id) {
		// Throws ClassCastException if the view is not a TextView.
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/**
	 * Sets the text directly instead of sending key events; text watchers on the field still fire.
	 */
	private static void type(Activity a, int id, String s) {
		((EditText) a.findViewById(id)).setText(s);
	}

	/** Logs in through the login screen and opens the main screen on its home tab. */
	private MainActivity home(String user, String pass) throws Exception {
		// A fresh login screen is built on each call, so a second call within a test logs in again
		// in the same application, as the tests at the sub-user check and the password change do.
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		type(login, R.id.edit_username, user);
		type(login, R.id.edit_user_password, pass);
		login.findViewById(R.id.btn_user_login).performClick();
		// Consumes the Intent the login started without checking its target; MainActivity is then
		// built on its own, not from that Intent.
		next(login);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		((FragmentTabHost) main.findViewById(android.R.id.tabhost)).setCurrentTabByTag("home");
		// The result is ignored; if the view never appears, the caller's later findViewById
		// returns null and the test fails there.
		idleUntil(() -> main.findViewById(R.id.my_account_text) != null, 2000);
		return main;
	}

	private AccountManagerActivity account(String user, String pass) throws Exception {
		return open(home(user, pass), R.id.my_account_text, AccountManagerActivity.class).get();
	}

	/** Logs admin in and opens the information of the first of its two sub-users. */
	private SmallUserInfoActivity firstSubUser() throws Exception {
		// The data file must hold exactly two sub-users of admin, or the count check below times
		// out.
		UserManageActivity users = open(home("admin", "admin123"), R.id.my_user_manager_text, UserManageActivity.class).get();
		ListView list = (ListView) users.findViewById(R.id.listview_user);
		assertTrue(idleUntil(() -> list.getAdapter().getCount() == 2, 5000));
		// Row 0 is the first sub-user in the adapter's order, which the rest of the file treats as
		// small1.
		clickRow(list, 0, false);
		SmallUserInfoActivity info = Robolectric.buildActivity(SmallUserInfoActivity.class, next(users)).setup().get();
		loaded(info);
		return info;
	}

	private static void clickRow(ListView list, int position, boolean longClick) {
		// A new row view is built with no view to reuse, and clicked directly, so this works only
		// where the adapter sets click listeners on the row itself rather than relying on the
		// ListView's item listener.
		View row = list.getAdapter().getView(position, null, list);
		if (longClick)
			row.performLongClick();
		else
			row.performClick();
	}

	private static void positive() {
		// Acts on the latest AlertDialog only; with no dialog shown this throws a
		// NullPointerException.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	/** Ticks the rows of the shown SelectMultiChoiceItemDialog whose text starts with one of sns, then OK. */
	private static void pickDevices(FragmentActivity a, String... sns) throws InterruptedException {
		assertTrue(idleUntil(() -> a.getSupportFragmentManager().findFragmentByTag("select_device") != null, 2000));
		View d = ((DialogFragment) a.getSupportFragmentManager().findFragmentByTag("select_device")).getDialog()
				.getWindow().getDecorView();
		ListView list = (ListView) d.findViewById(R.id.select_device_listview);
		// Each row is compared with every prefix, so a row matching two prefixes would be clicked
		// twice and end up unticked.
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			for (String sn : sns)
				if (((String) list.getAdapter().getItem(i)).startsWith(sn))
					list.performItemClick(list.getAdapter().getView(i, null, list), i, 0);
		// The looper is idled after OK so that the selection the dialog hands back is applied
		// before the caller checks the screen.
		d.findViewById(R.id.select_device_dialog_ok).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void homeTabEntriesOpenTheirScreensAndFollowTheUsersKind() throws Exception {
		MainActivity main = home("admin", "admin123");
		assertEquals(View.VISIBLE, main.findViewById(R.id.my_user_manager_text).getVisibility());
		assertEquals(View.VISIBLE, main.findViewById(R.id.function_customer_define_text).getVisibility());
		// ids and screens are paired by index: the click on ids[i] must start screens[i].
		int[] ids = { R.id.my_user_manager_text, R.id.function_setting_text, R.id.my_device_Wifi_text,
				R.id.my_user_feedback_text, R.id.my_version_text, R.id.my_account_text, R.id.function_customer_define_text };
		Class<?>[] screens = { UserManageActivity.class, SettingMenuActivity.class,
				keli.sensor.client.instrument.w1504.SimpleConfigActivity.class, UserFeedbackActivity.class,
				AppVersionActivity.class, AccountManagerActivity.class, CustomerDefineActivity.class };
		for (int i = 0; i < ids.length; i++) {
			// next removes each Intent as it checks it, so the following click is checked against
			// its own Intent, not a leftover one.
			main.findViewById(ids[i]).performClick();
			assertEquals(screens[i].getName(), next(main).getComponent().getClassName());
		}

		// a sub-user has neither user management nor customisation
		MainActivity small = home("small2", "small456");
		assertEquals(View.GONE, small.findViewById(R.id.my_user_manager_text).getVisibility());
		assertEquals(View.GONE, small.findViewById(R.id.function_customer_define_text).getVisibility());
		assertEquals(View.VISIBLE, small.findViewById(R.id.my_account_text).getVisibility());
	}

	@Test
	public void bigUserListsSearchesCreatesAndDeletesSubUsers() throws Exception {
		// With the two sub-users already in the data file, these six make the "total 8" the list
		// header must show.
		for (int i = 1; i <= 6; i++) // more than the screen holds
			Data.add(new Data.Rec("user")).put("name", "admin_s" + i).put("pass", "pass1234").put("parent", "admin").put("company", "small lot " + i);
		UserManageActivity users = open(home("admin", "admin123"), R.id.my_user_manager_text, UserManageActivity.class).get();
		ListView list = (ListView) users.findViewById(R.id.listview_user);
		assertTrue(idleUntil(() -> text(users, R.id.user_manager_text).contains("total 8"), 5000));
		// In name order admin_s1 to admin_s6 come first, then small1 and small2, so small2 sits at
		// index 7.
		View row = list.getAdapter().getView(7, null, list); // sorted by name
		assertEquals("small2", ((TextView) row.findViewById(R.id.common_user_name_text)).getText().toString());
		assertEquals("Acme South Yard", ((TextView) row.findViewById(R.id.common_user_company_text)).getText().toString());
		// Before the search the list starts at the top, which makes the scroll checked below a
		// real change.
		assertEquals(0, list.getFirstVisiblePosition());

		// search by company: the pick scrolls the list to that user
		users.findViewById(R.id.user_manager_search).performClick();
		assertTrue(idleUntil(() -> users.getSupportFragmentManager().findFragmentByTag("pick_dialog") != null, 2000));
		View pick = ((DialogFragment) users.getSupportFragmentManager().findFragmentByTag("pick_dialog")).getDialog()
				.getWindow().getDecorView();
		AutoCompleteTextView box = (AutoCompleteTextView) pick.findViewById(R.id.device_auto_textview);
		// a text in some users' names and in other users' companies: the drop-down is told, each row shows its own match
		boolean[] told = {false};
		// The observer shows the adapter notified the drop-down, not just that its count changed.
		box.getAdapter().registerDataSetObserver(new android.database.DataSetObserver() { @Override public void onChanged() { told[0] = true; } });
		box.setText("small");
		// "small" is in two names and in the six companies "small lot 1" to "small lot 6", hence 8
		// matches.
		assertTrue(idleUntil(() -> box.getAdapter().getCount() == 8 && told[0], 3000));
		for (int i = 0; i < 8; i++)
			assertTrue(((TextView) box.getAdapter().getView(i, null, null)).getText().toString().contains("small"));
		// Only small2's company contains "South", so one match is left.
		box.setText("South");
		assertTrue(idleUntil(() -> box.getAdapter().getCount() == 1, 3000));
		// The listener is called directly with a null parent, as a tap on the drop-down's first
		// row would call it.
		box.getOnItemClickListener().onItemClick(null, box.getAdapter().getView(0, null, null), 0, 0); // the drop-down's row
		pick.findViewById(R.id.pick_dialog_confirm_btn).performClick();
		// After confirming, index 7 must be the last visible row and the first visible row must no
		// longer be 0, which shows the list scrolled.
		assertTrue(idleUntil(() -> list.getLastVisiblePosition() == 7 && list.getFirstVisiblePosition() > 0, 2000));

		// create admin_new1 with one device
		CreateSmallUserActivity create = open(users, R.id.user_manager_add_new, CreateSmallUserActivity.class).get();
		// The screen prefixes new names with the parent's name and an underscore, so typing "new1"
		// yields "admin_new1".
		assertEquals("admin_", text(create, R.id.host_username_text));
		type(create, R.id.add_username_edit, "new1");
		type(create, R.id.add_user_company_edit, "Acme East Yard");
		type(create, R.id.add_user_contacts_people_edit, "Carl");
		type(create, R.id.add_user_contacts_phone_edit, "13800000003");
		create.findViewById(R.id.add_device_img).performClick();
		pickDevices(create, "1000000000000004");
		assertEquals(1, ((ListView) create.findViewById(R.id.selected_device_listview)).getAdapter().getCount());
		// The create button asks for confirmation first; positive presses the dialog's OK.
		create.findViewById(R.id.add_user_btn).performClick();
		positive();
		awaitToast(app.getString(R.string.create_new_second_user_success));
		assertTrue(create.isFinishing());
		Data.Rec made = Data.user("admin_new1");
		assertEquals("admin", made.get("parent"));
		// No password was typed, so the created user gets "123456".
		assertEquals("123456", made.get("pass"));
		assertEquals("Acme East Yard", made.get("company"));
		assertEquals("1000000000000004", made.get("devices"));
		// 8 users plus the new one.
		assertTrue(idleUntil(() -> list.getAdapter().getCount() == 9, 5000));

		// delete it again (long press on its row, the first by name)
		clickRow(list, 0, true);
		// Holding Data.LOCK keeps the server from answering while the confirm click and 300 ms of
		// looper time run; the reply goes out only once the block releases the lock.
		synchronized (Data.LOCK) { // the stand-in answers after the first check, as over a slow network
			positive();
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
		}
		awaitToast(app.getString(R.string.delete_user_success));
		// The record is gone from Data, not just from the list.
		assertNull(Data.user("admin_new1"));
		assertTrue(idleUntil(() -> list.getAdapter().getCount() == 8, 5000));
	}

	@Test
	public void aSubUserReplacedElsewhereIsReplacedInTheList() throws Exception {
		UserManageActivity users = open(home("admin", "admin123"), R.id.my_user_manager_text, UserManageActivity.class).get();
		ListView list = (ListView) users.findViewById(R.id.listview_user);
		assertTrue(idleUntil(() -> text(users, R.id.user_manager_text).contains("total 2"), 5000));
		// another session deletes small2 and creates small3, so the count stays
		Data.remove(Data.user("small2"));
		Data.add(new Data.Rec("user")).put("name", "small3").put("pass", "pass1234").put("parent", "admin");
		// small3 sorts after small1, so it takes row 1 where small2 was.
		assertTrue(idleUntil(() -> ((TextView) list.getAdapter().getView(1, null, list)
				.findViewById(R.id.common_user_name_text)).getText().toString().equals("small3"), 5000));
	}

	@Test
	public void subUserDetailsCompanyContactAndPhoneAreChanged() throws Exception {
		UserManageActivity users = open(home("admin", "admin123"), R.id.my_user_manager_text, UserManageActivity.class).get();
		ListView list = (ListView) users.findViewById(R.id.listview_user);
		assertTrue(idleUntil(() -> list.getAdapter().getCount() == 2, 5000));
		clickRow(list, 0, false);
		// The controller is kept so that the details screen can be paused and resumed at the end.
		ActivityController<SmallUserInfoActivity> infoC = Robolectric.buildActivity(SmallUserInfoActivity.class, next(users)).setup();
		SmallUserInfoActivity info = infoC.get();
		// The company text is filled only when the server's reply arrives, hence the wait before
		// the other fields are read.
		assertTrue(idleUntil(() -> "Acme North Yard".equals(text(info, R.id.small_user_company)), 5000));
		assertEquals("small1", text(info, R.id.small_user_name));
		assertEquals("Bob", text(info, R.id.small_user_contact_people));
		assertEquals("2024—03—15", text(info, R.id.small_user_create_time));

		ModifyUserCompanyActivity company = open(info, R.id.small_user_company, ModifyUserCompanyActivity.class).get();
		loaded(company);
		type(company, R.id.user_company_edit, "Acme West Yard");
		company.findViewById(R.id.user_company_commit_btn).performClick();
		awaitToast(app.getString(R.string.user_company_modify_success));
		// The company editor finishes itself after a successful save.
		assertTrue(company.isFinishing());

		ModifyUserContactPeopleActivity people = open(info, R.id.small_user_contact_people, ModifyUserContactPeopleActivity.class).get();
		loaded(people);
		type(people, R.id.user_contacts_people_edit, "Dave");
		people.findViewById(R.id.user_contacts_people_commit_btn).performClick();
		awaitToast(app.getString(R.string.user_contact_people_modify_success));

		ModifyUserContactPhoneActivity phone = open(info, R.id.small_user_contact_phone, ModifyUserContactPhoneActivity.class).get();
		loaded(phone);
		// Saving the phone field as loaded is refused with a "not changed" toast and sends
		// nothing.
		phone.findViewById(R.id.user_contacts_phone_commit_btn).performClick(); // unchanged
		awaitToast(app.getString(R.string.user_contact_phone_not_changed));
		type(phone, R.id.user_contacts_phone_edit, "13900000009");
		phone.findViewById(R.id.user_contacts_phone_commit_btn).performClick();
		awaitToast(app.getString(R.string.user_contact_phone_modify_success));

		Data.Rec small1 = Data.user("small1");
		assertEquals("Acme West Yard", small1.get("company"));
		assertEquals("Dave", small1.get("manager"));
		assertEquals("13900000009", small1.get("phone"));
		// Editing the details must leave the stored password as it was.
		assertEquals("small123", small1.get("pass"));
		// Pausing and resuming the same activity, rather than building a new one, checks that the
		// details reload on resume.
		infoC.pause().resume(); // back on the details, which reload
		assertTrue(idleUntil(() -> "Acme West Yard".equals(text(info, R.id.small_user_company)), 5000));
		assertEquals("13900000009", text(info, R.id.small_user_contact_phone));
	}

	@Test
	public void subUserPermissionsAndDevicesAreChanged() throws Exception {
		// Set before the list opens, so the permission screen reads this mask.
		Data.user("small1").put("limit", "0000FF0800000000"); // with the camera bit
		SmallUserInfoActivity info = firstSubUser();

		AllocateSmallUserLimitActivity limits = open(info, R.id.second_user_limit_locate, AllocateSmallUserLimitActivity.class).get();
		loaded(limits);
		OrientationSupportSwitch paras = (OrientationSupportSwitch) limits.findViewById(R.id.switch_allocate_limit_setting_paras);
		assertFalse(paras.isChecked());
		assertTrue(((OrientationSupportSwitch) limits.findViewById(R.id.switch_allocate_limit_real_heng_info)).isChecked());
		assertTrue(((OrientationSupportSwitch) limits.findViewById(R.id.switch_allocate_limit_check_scene_video)).isChecked());
		paras.performClick();
		awaitToast(app.getString(R.string.allocate_common_user_limit_success));
		// Switching parameter setting on changes only the second byte, from 00 to 10; the rest of
		// the mask is kept.
		assertEquals("0010FF0800000000", Data.user("small1").get("limit"));

		ManagerCommonUserDeviceActivity devices = open(info, R.id.small_user_manager_device, ManagerCommonUserDeviceActivity.class).get();
		ListView bound = (ListView) devices.findViewById(R.id.common_user_owned_device_listview);
		// small1 starts with two bound devices.
		assertTrue(idleUntil(() -> bound.getAdapter().getCount() == 2, 5000));
		devices.findViewById(R.id.add_new_device_btn).performClick();
		pickDevices(devices, "1000000000000003");
		// The picked device is added to the bound list at once, before anything is saved.
		assertEquals(3, bound.getAdapter().getCount());
		devices.findViewById(R.id.modify_user_info_btn).performClick();
		positive();
		awaitToast(app.getString(R.string.small_user_info_modify_success));
		// The saved list keeps the original order and appends the new device.
		assertEquals("1000000000000001,1000000000000002,1000000000000003", Data.user("small1").get("devices"));
	}

	@Test
	public void aSubUsersDeviceAddedAndSavedIsRemovedAndSavedAgain() throws Exception {
		SmallUserInfoActivity info = firstSubUser();
		ManagerCommonUserDeviceActivity devices = open(info, R.id.small_user_manager_device, ManagerCommonUserDeviceActivity.class).get();
		ListView bound = (ListView) devices.findViewById(R.id.common_user_owned_device_listview);
		assertTrue(idleUntil(() -> bound.getAdapter().getCount() == 2, 5000));
		devices.findViewById(R.id.add_new_device_btn).performClick();
		pickDevices(devices, "1000000000000003");
		devices.findViewById(R.id.modify_user_info_btn).performClick();
		positive();
		awaitToast(app.getString(R.string.small_user_info_modify_success));
		// Cleared so that the null check after the next modify click means no toast at all was
		// shown.
		ShadowToast.reset();

		// Row 2 is the device added above; its delete icon asks for confirmation.
		bound.getAdapter().getView(2, null, bound).findViewById(R.id.delete_device_sn_img).performClick();
		positive();
		shadowOf(Looper.getMainLooper()).idle();
		devices.findViewById(R.id.modify_user_info_btn).performClick();
		// After an add, a save and a removal, pressing modify must not report "not changed"; it
		// goes on to the confirmation dialog.
		assertNull(ShadowToast.getTextOfLatestToast()); // not "not changed"
		positive();
		awaitToast(app.getString(R.string.small_user_info_modify_success));
		assertEquals("1000000000000001,1000000000000002", Data.user("small1").get("devices"));
	}

	@Test
	public void ownPermissionsShowCustomerLimitsBitsAndHideWhatASubUserLacks() throws Exception {
		// Index 0 of the array is the "granted" text, index 1 the "not granted" text.
		String yes = app.getResources().getStringArray(R.array.user_limit_state)[0];
		String no = app.getResources().getStringArray(R.array.user_limit_state)[1];
		Data.user("admin").put("limit", "0F10000000000000"); // sub-user management and parameters only
		UserLimitStateActivity big = open(account("admin", "admin123"), R.id.user_limit_state_text, UserLimitStateActivity.class).get();
		assertEquals(yes, text(big, R.id.limit_add_small_user));
		assertEquals(yes, text(big, R.id.limit_config_small_user));
		assertEquals(yes, text(big, R.id.limit_delete_small_user));
		assertEquals(yes, text(big, R.id.limit_para_setting));
		assertEquals(no, text(big, R.id.limit_remark_info));
		assertEquals(no, text(big, R.id.limit_start_service));
		// For this big user these two permission rows are hidden, not shown as refused.
		assertEquals(View.GONE, big.findViewById(R.id.bind_id_linearlayout).getVisibility());
		assertEquals(View.GONE, big.findViewById(R.id.operate_device_linearlayout).getVisibility());

		// small1 may see remarks, live and history records and sales info (byte 2), nothing of byte 1
		UserLimitStateActivity small = open(account("small1", "small123"), R.id.user_limit_state_text, UserLimitStateActivity.class).get();
		assertEquals(yes, text(small, R.id.small_limit_remark_info));
		assertEquals(yes, text(small, R.id.small_limit_check_record_history));
		assertEquals(yes, text(small, R.id.small_limit_sale_service_info));
		assertEquals(no, text(small, R.id.small_limit_para_setting));
		assertEquals(no, text(small, R.id.small_limit_repair_order_commit));
		// A sub-user's screen hides these rows instead of showing them as refused.
		assertEquals(View.GONE, small.findViewById(R.id.limit_bind_id_linearlayout).getVisibility());
		assertEquals(View.GONE, small.findViewById(R.id.lock_device_linearlayout).getVisibility());
	}

	@Test
	public void aBigUserWithoutAPermissionIsRefusedItsEntries() throws Exception {
		// With only this bit set, customisation and the other sub-user actions must be refused.
		Data.user("admin").put("limit", "0100000000000000"); // may add sub-users only
		MainActivity main = home("admin", "admin123");
		main.findViewById(R.id.function_customer_define_text).performClick();
		awaitToast(app.getString(R.string.no_customer_define_permission));
		// The refusal shows a toast and starts no activity.
		assertNull(shadowOf(main).getNextStartedActivity());

		UserManageActivity users = open(main, R.id.my_user_manager_text, UserManageActivity.class).get();
		ListView list = (ListView) users.findViewById(R.id.listview_user);
		assertTrue(idleUntil(() -> list.getAdapter().getCount() == 2, 5000));
		clickRow(list, 0, true);
		positive();
		// The toast text is formatted with the big user's name.
		awaitToast(app.getString(R.string.big_manager_delete_small_user_no_limit, "admin"));
		// The refused delete leaves the record in Data.
		assertNotNull(Data.user("small1"));
		clickRow(list, 0, false);
		SmallUserInfoActivity info = Robolectric.buildActivity(SmallUserInfoActivity.class, next(users)).setup().get();
		loaded(info);
		info.findViewById(R.id.small_user_company).performClick();
		// Without the configure permission, opening an editor from the details is refused with a
		// toast.
		awaitToast(app.getString(R.string.no_limit_config_small_user));
		assertNull(shadowOf(info).getNextStartedActivity());
	}

	/**
	 * Types the old password and the new one twice, then submits without waiting; callers wait for
	 * the toast.
	 */
	private void changePassword(Activity account, String old, String pass) throws Exception {
		ModifyUserPasswordActivity pw = open(account, R.id.modify_user_password, ModifyUserPasswordActivity.class).get();
		type(pw, R.id.input_old_pwd, old);
		type(pw, R.id.input_new_pwd, pass);
		type(pw, R.id.input_new_pwd_again, pass);
		pw.findViewById(R.id.commit_new_password_btn).performClick();
	}

	@Test
	public void passwordChangeKeepsLaterRequestsWorkingAndTheNextLoginTakesIt() throws Exception {
		AccountManagerActivity account = account("admin", "admin123");
		changePassword(account, "admin123", "admin456");
		awaitToast(app.getString(R.string.modify_password_success));
		// The application's stored password follows the change, so later requests carry the new
		// one.
		assertEquals("admin456", app.getUserPassword());
		assertEquals("admin456", Data.user("admin").get("pass"));
		// a later request goes out and is answered with the new password
		changePassword(account, "admin456", "admin789");
		awaitToast(app.getString(R.string.modify_password_success));
		assertEquals("admin789", Data.user("admin").get("pass"));

		// Ends the session, so the next login must succeed with the new password alone.
		app.getCUserClient().Terminate();
		home("admin", "admin789");
		assertTrue(app.getCUserClient().IsLogin());
	}

	@Test
	public void aRefusedPasswordChangeKeepsTheOldPasswordWorking() throws Exception {
		// The expected text is read from the app's result-string table under key "3" rather than
		// written out here.
		String refused = app.loadResultStringConfiguration().get("3");
		AccountManagerActivity account = account("small2", "small456"); // fixpass=1 in data.txt
		changePassword(account, "small456", "small999");
		awaitToast(refused);
		// A refused change must leave the stored password as it was.
		assertEquals("small456", app.getUserPassword());
		// the session still carries the old password, so the next request is answered too
		ShadowToast.reset();
		// The second attempt again uses the old password; it is answered only if the session still
		// carries it.
		changePassword(account, "small456", "small999");
		awaitToast(refused);
		assertTrue(app.getCUserClient().IsLogin());
		assertEquals("small456", Data.user("small2").get("pass"));
	}

	@Test
	public void cacheSizeIsShownAndTheCacheCleared() throws Exception {
		// 2048 bytes at the top plus 1024 in a subdirectory make 3072 bytes, shown as "3.00KB", so
		// the size counts subdirectories too.
		File cache = new File(DataStoragedManager.getCachePath(app));
		Files.write(new File(cache, "admin_normalpic.jpg").toPath(), new byte[2048]);
		File sub = new File(cache, "pics");
		sub.mkdirs();
		Files.write(new File(sub, "1.jpg").toPath(), new byte[1024]);
		AccountManagerActivity account = account("admin", "admin123");
		assertEquals("3.00KB", text(account, R.id.cache_size_text));
		account.findViewById(R.id.clean_cache_text).performClick();
		awaitToast(app.getString(R.string.clean_app_cache_ok));
		// After clearing, the size text is empty rather than showing zero.
		assertTrue(idleUntil(() -> text(account, R.id.cache_size_text).isEmpty(), 2000));
		// The waiting dialog must be gone before the directory is listed, or files may still be
		// being deleted.
		assertTrue(idleUntil(() -> account.getSupportFragmentManager().findFragmentByTag("waiting") == null, 2000));
		// The subdirectory is removed as well, not just emptied.
		assertEquals(0, cache.listFiles().length);
		// opened again, the empty cache shows no size
		assertEquals("", text(Robolectric.buildActivity(AccountManagerActivity.class).setup().get(), R.id.cache_size_text));
	}

	@Test
	public void logoutSendsItToTheServerAndEndsTheApp() throws Exception {
		AccountManagerActivity account = account("admin", "admin123");
		// The server counts one login for admin at this point.
		assertEquals(1, Data.user("admin").num("logined"));
		account.findViewById(R.id.exit_current_account).performClick();
		// The logout question is a dialog fragment tagged "dialog"; its button sits in the
		// fragment's own view.
		assertTrue(idleUntil(() -> account.getSupportFragmentManager().findFragmentByTag("dialog") != null, 2000));
		View dialog = ((DialogFragment) account.getSupportFragmentManager().findFragmentByTag("dialog")).getView();
		SecurityManager before = System.getSecurityManager();
		Integer[] exit = new Integer[1];
		// Every permission is allowed so the test can keep running and restore the old manager;
		// only exit is stopped, its status recorded and a SecurityException thrown so the JVM
		// keeps running.
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(Permission perm) {
			}

			@Override
			public void checkExit(int status) {
				exit[0] = status;
				throw new SecurityException("exit");
			}
		});
		try {
			dialog.findViewById(R.id.dialog_confirm_btn).performClick();
			// Idles until the exit status is recorded or 5 seconds pass; the exception thrown by
			// checkExit surfaces from idle and is swallowed here.
			for (long end = System.currentTimeMillis() + 5000; exit[0] == null && System.currentTimeMillis() < end; Thread.sleep(20)) {
				try {
					shadowOf(Looper.getMainLooper()).idle();
				} catch (SecurityException e) {
					// System.exit at the end of SmartApplication.onTerminate
				}
			}
		} finally {
			// Restored in finally, so a failure here cannot leave exit blocked for later tests.
			System.setSecurityManager(before);
		}
		// The app exits with status 0.
		assertEquals(Integer.valueOf(0), exit[0]);
		// The logout reached the server, whose login count is back to 0.
		assertTrue(idleUntil(() -> Data.user("admin").num("logined") == 0, 3000));
		assertTrue(account.isFinishing());
	}

	@Test
	public void logoutQuestionOutlivesATurnOfTheScreen() throws Exception {
		// The controller is kept so that the screen can be recreated as it would be on rotation.
		ActivityController<AccountManagerActivity> c = open(home("admin", "admin123"), R.id.my_account_text, AccountManagerActivity.class);
		c.get().findViewById(R.id.exit_current_account).performClick();
		assertTrue(idleUntil(() -> c.get().getSupportFragmentManager().findFragmentByTag("dialog") != null, 2000));
		// Recreating destroys and rebuilds the activity; the fragment manager restores the dialog,
		// which the next lines find under the same tag.
		c.recreate();
		shadowOf(Looper.getMainLooper()).idle();
		View dialog = ((DialogFragment) c.get().getSupportFragmentManager().findFragmentByTag("dialog")).getView();
		// The restored dialog must still carry the logout question, not an empty or default text.
		assertEquals(app.getString(R.string.exit_current_account_message), ((TextView) dialog.findViewById(R.id.dialog_warn_content)).getText().toString());
	}
}
