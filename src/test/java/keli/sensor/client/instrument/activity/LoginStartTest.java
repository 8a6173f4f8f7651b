package keli.sensor.client.instrument.activity;

import static org.junit.Assert.*;
import static keli.sensor.client.instrument.activity.ScreenSteps.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentTabHost;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;


import keli.sensor.client.instrument.utils.PrefsUtil;
import keli.sensor.client.smartInstrument.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import standin.Data;
import standin.Servers;

/** Log in, the start screen, the survey and the main screen, against the stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class LoginStartTest {

	/**
	 * The application of every test (robolectric.properties). Robolectric ends each test with
	 * onTerminate, whose System.exit would end the test JVM; the app's own call (logout) keeps it.
	 */
	public static class App extends SmartApplication {
		@Override
		public void onTerminate() {
			if (new Throwable().getStackTrace()[1].getClassName().startsWith("keli.")) {
				super.onTerminate();
				return;
			}
			// as SmartApplication's, less System.exit: a ConnectionService that a test left running
			// then finds no address to reconnect to
			setServerIp(new byte[128]);
			getCUserClient().Terminate();
			// the activities a test left open stop their polling threads, as when destroyed, so
			// that they do not flood the main looper of the tests that follow
			try {
				java.lang.reflect.Field open = SmartApplication.class.getDeclaredField("mActivitys");
				open.setAccessible(true);
				java.lang.reflect.Method destroy = Activity.class.getDeclaredMethod("onDestroy");
				destroy.setAccessible(true);
				for (Object a : new java.util.ArrayList<Object>((java.util.List<?>) open.get(this)))
					try {
						destroy.invoke(a);
					} catch (ReflectiveOperationException | RuntimeException e) {
						// an activity that cannot be destroyed outside its lifecycle keeps its thread
					}
			} catch (ReflectiveOperationException e) {
				throw new IllegalStateException(e);
			}
		}
	}

	private SmartApplication app;

	@Before
	public void servers() {
		Servers.start(); // started once; each call re-reads stubs/data.txt
		app = (SmartApplication) RuntimeEnvironment.getApplication();
		Servers.applySettings(app);
	}

	private static int listed(Activity a, int id) {
		ListView list = (ListView) a.findViewById(id);
		return list == null || list.getAdapter() == null ? 0 : list.getAdapter().getCount();
	}

	private static String rowText(Activity a, int listId, int textId) {
		ListView list = (ListView) a.findViewById(listId);
		View row = list.getAdapter().getView(0, null, list);
		return ((TextView) row.findViewById(textId)).getText().toString();
	}

	@Test
	public void loginGoesThroughTheStartScreenToTheMainScreenWithTheUsersDevicesAlarmsAndRecords() throws Exception {
		PrefsUtil.savedIntPref(app, "survey_code", 1); // the stand-in's survey is not newer
		LoginActivity login = typeLogin("admin", "admin123");
		Intent start = next(login, 10000);
		assertEquals(StartActivity.class.getName(), start.getComponent().getClassName());
		assertTrue(login.isFinishing());
		assertEquals("admin", app.getUsername());

		// the countdown goes on by itself
		StartActivity startActivity = Robolectric.buildActivity(StartActivity.class, start).setup().get();
		Intent main = next(startActivity, 8000);
		assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());

		MainActivity mainActivity = Robolectric.buildActivity(MainActivity.class, main).setup().get();
		AlertDialog lastLogin = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(shadowOf(lastLogin).getMessage().toString().contains("admin"));
		assertTrue(shadowOf(lastLogin).getMessage().toString().contains("2024-05-01 08:30"));

		// the alarm tab is first: one row per device with new alarms
		assertTrue(idleUntil(() -> listed(mainActivity, R.id.advance_user_device_err_message_listview) == 2, 5000));
		String sn = rowText(mainActivity, R.id.advance_user_device_err_message_listview, R.id.error_msg_sn_text);
		assertNotNull(sn, Data.find("alarm", "sn", sn.substring(sn.lastIndexOf(' ') + 1)));

		FragmentTabHost tabs = (FragmentTabHost) mainActivity.findViewById(android.R.id.tabhost);
		tabs.setCurrentTabByTag("heng");
		assertTrue(idleUntil(() -> listed(mainActivity, R.id.advance_user_device_heng_message_listview) == 2, 5000));

		tabs.setCurrentTabByTag("device");
		assertTrue(idleUntil(() -> listed(mainActivity, R.id.listview_device) == 4, 5000));
		assertTrue(((TextView) mainActivity.findViewById(R.id.devices_list_title)).getText().toString().contains("4"));
	}

	@Test
	public void aNewerServerVersionShowsTheUpdatePromptInsteadOfTheLastLogin() throws Exception {
		Data.all("server").get(0).put("appVersion", "2");
		next(typeLogin("admin", "admin123"), 10000);
		Robolectric.buildActivity(MainActivity.class).setup();
		AlertDialog tip = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.common_tip_title), shadowOf(tip).getTitle().toString());
	}

	@Test
	public void aWrongPasswordShowsTheAppsMessageAndStaysOnTheLoginScreen() throws Exception {
		LoginActivity login = typeLogin("admin", "wrong99");
		String expected = app.getString(R.string.login_password_error);
		assertTrue(idleUntil(() -> expected.equals(ShadowToast.getTextOfLatestToast()), 10000));
		assertNull(shadowOf(login).getNextStartedActivity());
		assertFalse(app.getCUserClient().IsLogin());
	}

	@Test
	public void backLeavesTheWaitingDialogOfALoginShown() throws Exception {
		LoginActivity login;
		synchronized (Data.LOCK) { // the stand-ins answer once it is released
			login = typeLogin("admin", "admin123");
			shadowOf(Looper.getMainLooper()).idle();
			DialogFragment waiting = (DialogFragment) login.getSupportFragmentManager().findFragmentByTag("waiting");
			waiting.getDialog().onBackPressed();
			shadowOf(Looper.getMainLooper()).idle();
			assertTrue(waiting.isAdded() && waiting.getDialog().isShowing());
		}
		next(login, 10000);
	}

	@Test
	public void anEmptyOrShortNameIsRefusedWithoutARequest() throws Exception {
		LoginActivity login = typeLogin("", "admin123");
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(app.getString(R.string.input_username), ShadowToast.getTextOfLatestToast());
		((EditText) login.findViewById(R.id.edit_username)).setText("adm");
		login.findViewById(R.id.btn_user_login).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(app.getString(R.string.usename_length_error), ShadowToast.getTextOfLatestToast());
		// the waiting dialog comes with the request: neither was made
		assertNull(login.getSupportFragmentManager().findFragmentByTag("waiting"));
		Thread.sleep(1200);
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(shadowOf(login).getNextStartedActivity());
		assertFalse(app.getCUserClient().IsLogin());
	}

	@Test
	public void aNewerSurveyOpensTheSurveyWhichThenGoesOnToTheMainScreen() throws Exception {
		StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
		// the survey file's code (1) is stored once fetched, being newer than none
		assertTrue(idleUntil(() -> PrefsUtil.getIntPref(app, "survey_code") == 1, 3000));
		start.findViewById(R.id.jump_btn).performClick();
		Intent survey = next(start, 1000);
		assertEquals(SurveyActivity.class.getName(), survey.getComponent().getClassName());

		SurveyActivity surveyActivity = Robolectric.buildActivity(SurveyActivity.class, survey).setup().get();
		assertEquals(Servers.url("/files/survey.html"), shadowOf((android.webkit.WebView) surveyActivity.findViewById(R.id.webView)).getLastLoadedUrl());
		surveyActivity.findViewById(R.id.title_func_btn).performClick();
		Intent main = next(surveyActivity, 1000);
		assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
		assertTrue(surveyActivity.isFinishing());
	}
}
