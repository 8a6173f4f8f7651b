package keli.sensor.client.instrument.activity;

import static org.junit.Assert.*;
import static keli.sensor.client.instrument.activity.ScreenSteps.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTabHost;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import keli.sensor.client.instrument.net.ConnectionService;
import keli.sensor.client.instrument.net.DownloadFileService;
import keli.sensor.client.instrument.utils.DataStoragedManager;
import keli.sensor.client.instrument.utils.PrefsUtil;
import keli.sensor.client.instrument.widget.OrientationSupportSwitch;
import keli.sensor.client.instrument.widget.Wheel3DPicker_1;
import keli.sensor.client.smartInstrument.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import standin.Data;
import standin.FileServer;
import standin.Servers;

/** Settings, SMS and WeChat push, customisation, feedback, version and contact, against the stand-ins. */
@RunWith(RobolectricTestRunner.class)
@Config(application = SettingsTest.App.class)
public class SettingsTest {

	/** Robolectric ends each test with onTerminate, whose System.exit would end the test JVM. */
	public static class App extends SmartApplication {
		/**
		 * Replaces the inherited onTerminate without calling it, so ending a test only ends the
		 * client session.
		 */
		@Override
		public void onTerminate() {
			getCUserClient().Terminate();
		}
	}

	/**
	 * The application of the current test, used to read preferences, resources, started services
	 * and the cache path.
	 */
	private SmartApplication app;

	@Before
	public void servers() {
		Servers.start(); // started once; each call re-reads stubs/data.txt
		app = (SmartApplication) RuntimeEnvironment.getApplication();
		Servers.applySettings(app);
	}

	/**
	 * Matches only the latest toast, so tests that expect the same text twice call
	 * ShadowToast.reset in between; the failure message carries the last toast seen.
	 */
	private void awaitToast(String text) throws InterruptedException {
		assertTrue("no toast " + text + ", last " + ShadowToast.getTextOfLatestToast(), idleUntil(() -> text.equals(ShadowToast.getTextOfLatestToast()), 8000));
	}

	/** Clicks a view of a and builds the activity that the click starts, which must be a cls. */
	private static <T extends Activity> T open(Activity a, int id, Class<T> cls) throws Exception {
		// Uses a 10 s wait for the started intent and fails if its class differs from cls.
		a.findViewById(id).performClick();
		Intent i = next(a, 10000);
		assertEquals(cls.getName(), i.getComponent().getClassName());
		return Robolectric.buildActivity(cls, i).setup().get();
	}

	/** Waits until the screen's request got its reply (its waiting dialog is gone). */
	private static void loaded(FragmentActivity a) throws InterruptedException {
		// The request's waiting dialog is a fragment tagged "waiting"; its removal marks the
		// reply, with up to 8 s allowed.
		assertTrue(idleUntil(() -> a.getSupportFragmentManager().findFragmentByTag("waiting") == null, 8000));
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static void type(Activity a, int id, String s) {
		((EditText) a.findViewById(id)).setText(s);
	}

	/**
	 * The switches on these screens are OrientationSupportSwitch views; the cast fails for any
	 * other view.
	 */
	private static boolean checked(Activity a, int id) {
		return ((OrientationSupportSwitch) a.findViewById(id)).isChecked();
	}

	/** The content of the dialog fragment shown under tag. */
	private static View dialog(FragmentActivity a, String tag) throws InterruptedException {
		// Waits up to 2 s for the fragment to be added, then returns its own content view.
		assertTrue(tag, idleUntil(() -> a.getSupportFragmentManager().findFragmentByTag(tag) != null, 2000));
		return ((DialogFragment) a.getSupportFragmentManager().findFragmentByTag(tag)).getView();
	}

	/** Drags a wheel up by n items, as a finger does. */
	private static void turn(View wheel, int n) {
		// The height of one wheel item in pixels; for example density 1.5 gives 61.5, rounded to
		// 62, and each scrollBy of minus that amount moves the wheel by one item.
		int item = Math.round(41 * wheel.getResources().getDisplayMetrics().density); // WheelPickerStyle: 40dp + 1dp
		for (int i = 0; i < n; i++)
			((Wheel3DPicker_1) wheel).scrollBy(0, -item);
	}

	/** Clicks the positive button of the shown alert dialog. */
	private static void positive() {
		// Idles after the click so the dialog's button listener has taken effect before the caller
		// goes on.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static Data.Rec sms() {
		return Data.find("sms", "user", "admin");
	}

	/** Logs in through the login screen and opens the main screen on its home tab. */
	private MainActivity home(String user, String pass) throws Exception {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		type(login, R.id.edit_username, user);
		type(login, R.id.edit_user_password, pass);
		login.findViewById(R.id.btn_user_login).performClick();
		// peek leaves the started intent in place, so next below can take it; on failure the
		// message shows the last toast, such as a login error.
		assertTrue("login: " + ShadowToast.getTextOfLatestToast(), idleUntil(() -> shadowOf(login).peekNextStartedActivity() != null, 10000));
		next(login, 10000);
		// The main screen is built directly rather than from the consumed intent.
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		((FragmentTabHost) main.findViewById(android.R.id.tabhost)).setCurrentTabByTag("home");
		// Switching to the home tab inflates its entries; the result of this wait is not checked,
		// the next click fails instead if the entry is absent.
		idleUntil(() -> main.findViewById(R.id.function_setting_text) != null, 2000);
		return main;
	}

	private SettingMenuActivity menu() throws Exception {
		// Logs in as admin and opens the settings menu from the home tab.
		return open(home("admin", "admin123"), R.id.function_setting_text, SettingMenuActivity.class);
	}

	@Test
	public void settingsMenuOpensItsScreensAndTheHomePageSwitchesAreKept() throws Exception {
		SettingMenuActivity menu = menu();
		HomePageSettingActivity page = open(menu, R.id.heng_and_alm_setting, HomePageSettingActivity.class);
		// The alarm switch starts on; clicking it writes false to its preference while the heng
		// preference stays true.
		assertTrue(checked(page, R.id.switch_alm_function));
		page.findViewById(R.id.switch_alm_function).performClick();
		assertFalse(PrefsUtil.getBooleanPref(app, app.getString(R.string.prefs_alm_function_show_key)));
		assertTrue(PrefsUtil.getBooleanPref(app, app.getString(R.string.prefs_heng_function_show_key)));

		// These two screens are only checked to open with the right class.
		open(menu, R.id.transfer_device_setting, TransferDeviceActivity.class);
		open(menu, R.id.sms_collection_setting_text, SMSCollectionSettingActivity.class);
		// the WeChat entry needs the company read first (the title's refresh button)
		menu.findViewById(R.id.phone_microchart_push_setting).performClick();
		awaitToast("请点击右上角刷新按钮");
		assertNull(shadowOf(menu).getNextStartedActivity());
	}

	@Test
	public void smsCollectionReadsAndWritesTheRecord() throws Exception {
		SMSCollectionSettingActivity s = open(menu(), R.id.sms_collection_setting_text, SMSCollectionSettingActivity.class);
		loaded(s);
		assertEquals("13800000001", text(s, R.id.sms_collection_phone_edit));
		assertTrue(checked(s, R.id.alm_collection_switch));
		assertFalse(checked(s, R.id.heng_collection_switch));
		assertEquals("02:00", text(s, R.id.record_collection_time_text));
		assertEquals("08:30", text(s, R.id.sms_collection_send_time));

		s.findViewById(R.id.heng_collection_switch).performClick();
		s.findViewById(R.id.record_collection_time_text).performClick();
		View pick = dialog(s, "collect_time_pick_dialog");
		// Turning the collection wheel five items shows "05:00" and stores a duration of 5.
		turn(pick.findViewById(R.id.collect_time_picker), 5);
		pick.findViewById(R.id.timepick_dialog_confirm_btn).performClick();
		assertEquals("05:00", text(s, R.id.record_collection_time_text));
		s.findViewById(R.id.sms_collection_send_time).performClick();
		View send = dialog(s, "send_time_pick_dialog");
		// Nine items on the hour wheel and one on the minute wheel give "09:30", stored as hour 9
		// and minute 30.
		turn(send.findViewById(R.id.send_hour_picker), 9);
		turn(send.findViewById(R.id.send_minute_picker), 1);
		send.findViewById(R.id.ok_btn).performClick();
		assertEquals("09:30", text(s, R.id.sms_collection_send_time));

		type(s, R.id.sms_collection_phone_edit, "13911112222");
		s.findViewById(R.id.sms_collection_set_btn).performClick();
		awaitToast(s.getString(R.string.sms_collection_setting_success));
		assertEquals("13911112222", sms().get("heng2"));
		assertEquals("30000000", sms().get("flag"));
		assertEquals(5, sms().num("duration"));
		assertEquals(9, sms().num("hour"));
		assertEquals(30, sms().num("minute"));
	}

	@Test
	public void smsTimePickersOutliveATurnOfTheScreen() throws Exception {
		SettingMenuActivity menu = menu();
		menu.findViewById(R.id.sms_collection_setting_text).performClick();
		// The menu click's intent is consumed here, and the controller is kept so the screen can
		// be recreated below.
		ActivityController<SMSCollectionSettingActivity> c = Robolectric.buildActivity(SMSCollectionSettingActivity.class, next(menu, 10000)).setup();
		loaded(c.get());
		c.get().findViewById(R.id.record_collection_time_text).performClick();
		dialog(c.get(), "collect_time_pick_dialog");
		// Recreation rebuilds the activity; the dialog must come back under the same tag with its
		// wheel filled from the resource array again.
		c.recreate();
		shadowOf(Looper.getMainLooper()).idle();
		View pick = dialog(c.get(), "collect_time_pick_dialog");
		assertArrayEquals(app.getResources().getStringArray(R.array.default_collection_time), ((Wheel3DPicker_1) pick.findViewById(R.id.collect_time_picker)).getDisplayedValues());
		((DialogFragment) c.get().getSupportFragmentManager().findFragmentByTag("collect_time_pick_dialog")).dismiss();
		c.get().findViewById(R.id.sms_collection_send_time).performClick();
		dialog(c.get(), "send_time_pick_dialog");
		c.recreate();
		shadowOf(Looper.getMainLooper()).idle();
		View send = dialog(c.get(), "send_time_pick_dialog");
		assertArrayEquals(app.getResources().getStringArray(R.array.default_send_time_hour), ((Wheel3DPicker_1) send.findViewById(R.id.send_hour_picker)).getDisplayedValues());
		assertArrayEquals(app.getResources().getStringArray(R.array.default_send_time_minute), ((Wheel3DPicker_1) send.findViewById(R.id.send_minute_picker)).getDisplayedValues());
	}

	@Test
	public void smsPhoneInAWrongFormIsRefused() throws Exception {
		SMSCollectionSettingActivity s = open(menu(), R.id.sms_collection_setting_text, SMSCollectionSettingActivity.class);
		loaded(s);
		// One number starts with 0, one ends with a letter and one has 12 digits; each is refused
		// with the same toast, so the toast record is reset before each try.
		for (String phone : new String[] { "0391111222", "1391111222x", "139111122223" }) {
			ShadowToast.reset();
			type(s, R.id.sms_collection_phone_edit, phone);
			s.findViewById(R.id.sms_collection_set_btn).performClick();
			awaitToast(s.getString(R.string.sms_receive_phone_format_error));
		}
		idleUntil(() -> false, 300);
		// The record still holds the original phone.
		assertEquals("13800000001", sms().get("heng2"));
	}

	@Test
	public void weChatPushRegistersThePhoneShowsTheQrCodeAndSetsThePushedMessages() throws Exception {
		SettingMenuActivity menu = menu();
		menu.findViewById(R.id.title_function_btn).performClick(); // 0x2020: company id, secret, QR url
		loaded(menu);
		menu.findViewById(R.id.phone_microchart_push_setting).performClick();
		Intent push = next(menu, 10000);
		assertEquals(WeChartPushActivity.class.getName(), push.getComponent().getClassName());
		// The company data read by the refresh travels in the "wx_push" bundle extra.
		assertEquals("wwacme0001", push.getBundleExtra("wx_push").getString("id"));
		WeChartPushActivity wx = Robolectric.buildActivity(WeChartPushActivity.class, push).setup().get();
		assertTrue(idleUntil(() -> !Data.all("wxtoken").isEmpty(), 8000));
		idleUntil(() -> false, 500); // the member look-up finds no member yet

		SetWechartPhoneActivity phone = open(wx, R.id.input_phone, SetWechartPhoneActivity.class);
		type(phone, R.id.wechart_phone_edit, "13900000009");
		phone.findViewById(R.id.submit_wechart_phone_btn).performClick();
		// Success is shown as the literal toast text expected here.
		awaitToast("设置成功");
		Data.Rec m = Data.find("wxmember", "userid", "admin");
		assertEquals("13900000009", m.get("mobile"));
		assertEquals("wwacme0001", m.get("corp"));

		// opened again, the screen shows the registration and refuses a second one
		WeChartPushActivity again = Robolectric.buildActivity(WeChartPushActivity.class, push).setup().get();
		// Opened anew, the state text shows the registered state and, after a line break, the
		// phone.
		assertTrue(idleUntil(() -> text(again, R.id.wechat_push_state).equals("已申请\n13900000009"), 8000));
		again.findViewById(R.id.input_phone).performClick();
		// A second registration is refused with the expected toast and starts no phone screen.
		awaitToast("此账号已申请");

		DisplayQYHActivity qr = open(again, R.id.scan_QR_code, DisplayQYHActivity.class);
		// The QR screen counts as loaded once its image view holds a drawable.
		assertTrue(idleUntil(() -> ((ImageView) qr.findViewById(R.id.corp_logo)).getDrawable() != null, 8000));

		WeChartPushMsgSettingActivity msgs = open(again, R.id.open_wechart_push_limit, WeChartPushMsgSettingActivity.class);
		loaded(msgs);
		// The alarm push starts off; switching it on changes the record's flag to the string
		// checked below.
		assertFalse(checked(msgs, R.id.wechart_push_alm_switch));
		msgs.findViewById(R.id.wechart_push_alm_switch).performClick();
		awaitToast(msgs.getString(R.string.set_wechart_success));
		assertEquals("50000000", sms().get("flag"));
	}

	@Test
	public void customisationUploadsTheTextsAndThePicturesThatTheNextLoginShows() throws Exception {
		CustomerDefineActivity define = open(home("admin", "admin123"), R.id.function_customer_define_text,
				CustomerDefineActivity.class);
		CustomerTextActivity texts = open(define, R.id.customer_define_base_info, CustomerTextActivity.class);
		assertEquals("Acme Weighing Co.", text(texts, R.id.customer_define_company_edit));
		type(texts, R.id.customer_define_company_edit, "Beta Scales");
		type(texts, R.id.customer_define_contact_1_edit, "400-111-2222");
		texts.findViewById(R.id.title_func_btn).performClick();
		assertTrue(idleUntil(() -> "Beta Scales".equals(Data.find("logo", "normal", "1").get("company")), 8000));
		assertEquals("400-111-2222", Data.find("logo", "normal", "1").get("phone1"));
		assertEquals("normal", Data.find("logo", "normal", "1").get("code"));

		CustomerPictureActivity pics = open(define, R.id.customer_define_picture_info, CustomerPictureActivity.class);
		// start picture from the album
		pics.findViewById(R.id.take_start_photo).performClick();
		dialog(pics, "take_start_pic").findViewById(R.id.take_photo_album).performClick();
		// Choosing the album starts an ACTION_PICK intent, answered below as the photo picker
		// would.
		Intent album = next(pics, 10000);
		assertEquals(Intent.ACTION_PICK, album.getAction());
		Uri photo = Uri.parse("content://media/external/images/media/7");
		// The content Uri is made to read the stub JPEG's bytes, so the screen loads a real
		// picture from it.
		shadowOf(pics.getContentResolver()).registerInputStream(photo,
				new ByteArrayInputStream(Files.readAllBytes(Paths.get("stubs/files/start_admin.jpg"))));
		// Delivers the picker's result with the photo Uri, as onActivityResult would receive it.
		shadowOf(pics).receiveResult(album, Activity.RESULT_OK, new Intent().setData(photo));
		pics.findViewById(R.id.upload_start_pic_btn).performClick();
		awaitToast(pics.getString(R.string.upload_success));
		// logo from the camera
		pics.findViewById(R.id.take_logo_photo).performClick();
		dialog(pics, "take_logo_pic").findViewById(R.id.take_photo_camera).performClick();
		Intent camera = next(pics, 10000);
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		// The camera's answer is a 40 by 20 bitmap in the "data" extra.
		shadowOf(pics).receiveResult(camera, Activity.RESULT_OK,
				new Intent().putExtra("data", Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888)));
		// Cleared because the second upload shows the same success toast as the first.
		ShadowToast.reset();
		pics.findViewById(R.id.upload_logo_pic_btn).performClick();
		awaitToast(pics.getString(R.string.upload_success));

		String cache = DataStoragedManager.getCachePath(app);
		// The screen keeps both pictures in the cache directory before upload; the file server
		// must hold the same bytes under admin's names.
		byte[] start = Files.readAllBytes(Paths.get(cache + "take_normalpic.jpg"));
		byte[] logo = Files.readAllBytes(Paths.get(cache + "take_normallogo.jpg"));
		assertArrayEquals(start, FileServer.file("admin", "normalpic"));
		assertArrayEquals(logo, FileServer.file("admin", "normallogo"));

		// the next login downloads them for the start screen and the logo
		home("admin", "admin123");
		// The picture-loading service is run by hand, as Robolectric only records started
		// services.
		Robolectric.buildService(ConnectionService.class, new Intent(ConnectionService.LOAD_PIC)).create().startCommand(0, 1);
		File shownStart = new File(cache + "admin_normalpic.jpg"), shownLogo = new File(cache + "admin_normallogo.jpg");
		// Waits until both downloaded files reach the uploaded lengths, then compares their bytes.
		assertTrue(idleUntil(() -> shownStart.length() == start.length && shownLogo.length() == logo.length, 10000));
		assertArrayEquals(start, Files.readAllBytes(shownStart.toPath()));
		assertArrayEquals(logo, Files.readAllBytes(shownLogo.toPath()));
	}

	@Test
	public void feedbackIsSentAndListedInTheHistory() throws Exception {
		UserFeedbackActivity fb = open(home("admin", "admin123"), R.id.my_user_feedback_text, UserFeedbackActivity.class);
		type(fb, R.id.feedback_username_edit, "Alice");
		type(fb, R.id.feedback_contacts_content_edit, "13800000001");
		type(fb, R.id.feedback_content_edit, "Please add a monthly report.");
		fb.findViewById(R.id.feedback_content_commit_btn).performClick();
		awaitToast(fb.getString(R.string.feedback_commit_success));
		assertEquals("Please add a monthly report.", Data.find("feedback", "user", "admin").get("content"));

		// history from 2024-04-01: the sub-user's older feedback and today's
		UserFeedbackHistoryActivity h = open(fb, R.id.title_function_btn, UserFeedbackHistoryActivity.class);
		h.findViewById(R.id.feedback_history_start_date_text).performClick();
		assertTrue(idleUntil(() -> h.getSupportFragmentManager().findFragmentByTag("date_picker") != null, 2000));
		// The date dialog lives in a fragment tagged "date_picker"; its month counts from 0, so 3
		// means April.
		DatePickerDialog date = (DatePickerDialog) ((DialogFragment) h.getSupportFragmentManager().findFragmentByTag("date_picker")).getDialog();
		date.getDatePicker().updateDate(2024, 3, 1);
		date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("2024-04-01", text(h, R.id.feedback_history_start_date_text));
		h.findViewById(R.id.feedback_history_search_ok_btn).performClick();
		ListView list = (ListView) h.findViewById(R.id.feedback_history_listview);
		assertTrue(idleUntil(() -> list.getAdapter().getCount() == 3, 8000)); // 2 rows and the footer
		View first = list.getAdapter().getView(0, null, list);
		assertEquals("The north gate scale is slow to settle.",
				((TextView) first.findViewById(R.id.feedback_history_content_text)).getText().toString());
		View second = list.getAdapter().getView(1, null, list);
		// The second row is the feedback just sent, showing the typed name.
		assertEquals("Alice", ((TextView) second.findViewById(R.id.feedback_history_name_text)).getText().toString());
	}

	@Test
	public void aNewerVersionIsDownloadedAndHandedToTheInstaller() throws Exception {
		// Raises the server's app version to 2, above the app's own 1.0, so an update is offered.
		Data.all("server").get(0).put("appVersion", 2);
		AppVersionActivity v = open(home("admin", "admin123"), R.id.my_version_text, AppVersionActivity.class);
		// Each call removes one recorded service intent, so the loop empties the list and later
		// reads see only what the version screen starts.
		while (shadowOf(app).getNextStartedService() != null)
			; // the main screen's own services
		assertTrue(text(v, R.id.app_version).endsWith("1.0"));
		// Index 2 of the compound drawables is the end drawable, present only when a newer version
		// exists.
		assertNotNull(((TextView) v.findViewById(R.id.check_app_version)).getCompoundDrawables()[2]);
		v.findViewById(R.id.check_app_version).performClick();
		positive();
		Intent download = shadowOf(app).getNextStartedService();
		assertEquals(DownloadFileService.class.getName(), download.getComponent().getClassName());
		assertEquals(Servers.url("/files/smartinstrument.apk"), download.getStringExtra(DownloadFileService.FILE_URL));

		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED); // the phone's storage, where the APK goes
		Robolectric.buildService(DownloadFileService.class, download).create().startCommand(0, 1);
		Intent[] install = new Intent[1];
		// The finished download starts ConnectionService with the install action and the saved
		// file as its data, whose bytes must equal the stub APK.
		assertTrue(idleUntil(() -> (install[0] = shadowOf(app).getNextStartedService()) != null, 10000));
		assertEquals(ConnectionService.ACTION_INSTALL_UPDATE, install[0].getAction());
		assertArrayEquals(Files.readAllBytes(Paths.get("stubs/files/smartinstrument.apk")),
				Files.readAllBytes(Paths.get(install[0].getData().getPath())));
		// Run by hand, the service starts an ACTION_VIEW activity typed as an Android package for
		// the installer.
		Robolectric.buildService(ConnectionService.class, install[0]).create().startCommand(0, 1);
		Intent installer = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, installer.getAction());
		assertEquals("application/vnd.android.package-archive", installer.getType());

		// contact: the hotline of the logo record, dialled after confirming
		ContactUsActivity contact = open(v, R.id.about_contact_us_text, ContactUsActivity.class);
		assertEquals("400-000-0001", text(contact, R.id.comsumer_hotline_400_text));
		contact.findViewById(R.id.comsumer_hotline_400_text).performClick();
		// Accepting the dial question starts an ACTION_CALL to the hotline number.
		positive();
		Intent call = shadowOf(contact).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:400-000-0001", call.getDataString());
	}

	@Test
	public void aVersionThatIsNotNewerOffersNoDownloadAndTheQrCodeIsShown() throws Exception {
		AppVersionActivity v = open(home("admin", "admin123"), R.id.my_version_text, AppVersionActivity.class);
		// The server keeps its stub version here, which is not newer than the app.
		while (shadowOf(app).getNextStartedService() != null)
			; // the main screen's own services
		assertNull(((TextView) v.findViewById(R.id.check_app_version)).getCompoundDrawables()[2]);
		// Reset so that a null latest dialog below proves the click raised none.
		ShadowAlertDialog.reset();
		v.findViewById(R.id.check_app_version).performClick();
		awaitToast(v.getString(R.string.is_latest_apk));
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		// No download service was started.
		assertNull(shadowOf(app).getNextStartedService());
		v.findViewById(R.id.QR_code_load).performClick(); // the app's QR code in its dialog
		// The app's QR code appears in a dialog fragment tagged "qr_code".
		assertTrue(idleUntil(() -> v.getSupportFragmentManager().findFragmentByTag("qr_code") != null, 2000));
	}

	@Test
	public void commonProblemsOpenFromTheLoginScreen() throws Exception {
		// The tips screen opens from the login screen without logging in.
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		CommonProblemTipActivity tips = open(login, R.id.app_common_problem, CommonProblemTipActivity.class);
		assertEquals(tips.getString(R.string.common_problem_tip), text(tips, R.id.title));
		// The page's second and third children hold the network check text and the way to solve
		// it.
		ViewGroup page = (ViewGroup) ((ViewGroup) tips.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals(tips.getString(R.string.check_network_by_user), ((TextView) page.getChildAt(1)).getText().toString());
		assertEquals(tips.getString(R.string.solve_problem_way), ((TextView) page.getChildAt(2)).getText().toString());
	}
}
