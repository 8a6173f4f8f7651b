package keli.sensor.client.instrument.activity;

import static keli.sensor.client.instrument.activity.RecordsScreens.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.GridView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import keli.sensor.client.instrument.net.ConnectionService;
import keli.sensor.client.instrument.utils.DataStoragedManager;
import keli.sensor.client.smartInstrument.R;
import standin.Servers;

/** The records tab, a device's records, a record's pictures and the record notification, against the stand-ins. */
@RunWith(RobolectricTestRunner.class)
@Config(application = LoginStartTest.App.class)
public class HengRecordsTest {

	@Before
	public void servers() {
		Servers.start(); // started once; each call re-reads stubs/data.txt
	}

	/**
	 * Switches to the "heng" tab and waits up to 10 s for two rows, one per device with new
	 * records in the stub data.
	 */
	static ListView recordsTab(MainActivity main) throws InterruptedException {
		tab(main, "heng");
		ListView list = main.findViewById(R.id.advance_user_device_heng_message_listview);
		waitFor(() -> list.getAdapter().getCount() == 2, 10000);
		return list;
	}

	@Test
	public void recordsTabListsNewRecordsPerDeviceRemovesOneOpensADeviceAndAcksAll() throws Exception {
		MainActivity main = login();
		ListView list = recordsTab(main);
		// Newest device first: its record of 14:00 is later than the other's of 10:30, which the row shows.
		View second = row(list, 0), first = row(list, 1);
		// Row 0 is the 1000000000000002 device because its newest record is later; the counts 2
		// and 3 match the records each device's history holds, as the three opened below show.
		assertEquals("1000000000000002", text(second, R.id.heng_sn));
		assertEquals("2", text(second, R.id.heng_num));
		assertEquals("1000000000000001", text(first, R.id.heng_sn));
		assertEquals("3", text(first, R.id.heng_num));
		assertEquals("C24680", text(first, R.id.heng_car_num));
		assertEquals("North gate scale", text(first, R.id.heng_addr));

		first.performClick();
		HengMsgHistoryActivity history = open(HengMsgHistoryActivity.class);
		assertEquals("1000000000000001", text(history, R.id.heng_history_sn_text));
		assertEquals(3, ((ListView) history.findViewById(R.id.heng_history_listview)).getAdapter().getCount());

		// A long press asks to remove that device's row; confirming leaves one row, and the title
		// button then clears the rest.
		second.performLongClick();
		confirm();
		assertEquals(1, list.getAdapter().getCount());

		main.findViewById(R.id.title_function_btn).performClick();
		confirm();
		assertEquals(0, list.getAdapter().getCount());
		// Acknowledged records stay away on the next polls.
		Thread.sleep(1200);
		// Idling after the 1.2 s sleep lets any poll that ran meanwhile reach the list before the
		// count is checked again.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, list.getAdapter().getCount());
	}

	@Test
	public void aDevicesRecordsShowTheirWeightsAndAreDeletedAndARecordsPicturesAreFetchedAndShown() throws Exception {
		MainActivity main = login();
		// Row 1 is the 1000000000000001 device, as in the test above; the history is built from
		// the intent that tap started, under a controller, so it can be paused and resumed later.
		row(recordsTab(main), 1).performClick();
		ActivityController<HengMsgHistoryActivity> c = Robolectric.buildActivity(HengMsgHistoryActivity.class,
				started(HengMsgHistoryActivity.class, 5000)).setup();
		ListView records = c.get().findViewById(R.id.heng_history_listview);
		// Newest first; the 10:30 record is in tonnes with one decimal (state 13).
		assertEquals("2024-05-02 10:30:00", text(row(records, 0), R.id.heng_history_create_time));
		assertEquals("42.5 ( t )", text(row(records, 0), R.id.heng_history_mao_zhong_num));
		assertEquals("27.5 ( t )", text(row(records, 0), R.id.heng_history_jing_zhong_num));
		assertEquals("2024-05-01 09:20:00", text(row(records, 2), R.id.heng_history_create_time));
		assertEquals("18000 ( kg )", text(row(records, 2), R.id.heng_history_jing_zhong_num));
		// Deleting all empties the adapter at once; the pause and resume then check the deletion
		// still holds when the screen comes back.
		c.get().findViewById(R.id.title_function_btn).performClick();
		confirm();
		assertEquals(0, records.getAdapter().getCount());
		c.pause().resume();
		assertEquals(0, ((ListView) c.get().findViewById(R.id.heng_history_listview)).getAdapter().getCount());

		// The record of 1 May has two pictures on the picture server.
		GridView grid = picturesOfTheFirstOfMay();
		assertEquals(2, grid.getAdapter().getCount());
		// The expected cache file of the first picture; waiting for it to exist tells the test
		// that the first tap's fetch finished before the second tap opens the detail screen.
		File pic = new File(DataStoragedManager.getCachePath(grid.getContext()), "1000000000000001_1001_1.jpg");
		grid.getAdapter().getView(0, null, grid).performClick();
		waitFor(pic::exists, 8000);
		grid.getAdapter().getView(0, null, grid).performClick();
		HengRecordDetailActivity detail = open(HengRecordDetailActivity.class);
		// Of the record's two pictures only the fetched one is shown.
		assertEquals(1, ((ViewPager) detail.findViewById(R.id.viewPager)).getAdapter().getCount());
	}

	@Test
	public void sharingARecordsPictureSendsTheShownPicture() throws Exception {
		login();
		GridView grid = picturesOfTheFirstOfMay();
		File pic = new File(DataStoragedManager.getCachePath(grid.getContext()), "1000000000000001_1001_2.jpg");
		grid.getAdapter().getView(1, null, grid).performClick();
		waitFor(pic::exists, 8000);
		grid.getAdapter().getView(1, null, grid).performClick();
		HengRecordDetailActivity detail = open(HengRecordDetailActivity.class);
		// Only the second picture is fetched, so the one page shows it and sharing sends it.
		detail.findViewById(R.id.title_function_btn).performClick();
		// Sharing starts a chooser; the intent it wraps under EXTRA_INTENT carries the picture's
		// file Uri as its stream.
		Intent chooser = shadowOf(detail).getNextStartedActivity();
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Uri.fromFile(pic), share.getParcelableExtra(Intent.EXTRA_STREAM));
	}

	@Test
	public void aNewRecordPostsANotificationThatOpensTheDevicesRecords() throws Exception {
		// Built before login but set up after, so the main screen exists for the logged-in user
		// and can take the tap intent through newIntent.
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class);
		login();
		main.setup();
		Context app = RuntimeEnvironment.getApplication();
		Robolectric.buildService(ConnectionService.class, new Intent(app, ConnectionService.class)
				.setAction(ConnectionService.RECEIVE_HENG_MSG_REAL_TIME)).create().startCommand(0, 1);
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		waitFor(() -> shadowOf(nm).getAllNotifications().size() == 1, 8000);
		Notification n = shadowOf(nm).getAllNotifications().get(0);
		Intent tap = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
		// Clears earlier started activities, so the one open reads next comes from MainActivity
		// handling the tap.
		shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
		main.newIntent(tap);
		HengMsgHistoryActivity history = open(HengMsgHistoryActivity.class);
		// The newest record of all, 14:00 on the second device.
		assertEquals("1000000000000002", text(history, R.id.heng_history_sn_text));
	}

	/**
	 * These lists carry header or footer views, so getAdapter returns a HeaderViewListAdapter; the
	 * wrapped adapter counts only data rows, and it is null once a screen has dropped its rows.
	 */
	static ListAdapter rows(ListView list) {
		return ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
	}

	/** The picture grid of 1000000000000001's record of 1 May, from a history search of that morning. */
	private static GridView picturesOfTheFirstOfMay() throws Exception {
		// Searches 1000000000000001's history from midnight to noon on 1 May, which holds exactly
		// one record, and returns that row's picture grid.
		SearchHengMsgHistoryActivity search = searchHistory("1000000000000001");
		pickDateTime(search, R.id.search_start_date, 2024, 5, 1, 0, 0);
		pickDateTime(search, R.id.search_end_date, 2024, 5, 1, 12, 0);
		search.findViewById(R.id.search_ok).performClick();
		ListView list = search.findViewById(R.id.search_alarm_msg_listview);
		waitFor(() -> rows(list).getCount() == 1, 8000);
		return row(list, 0).findViewById(R.id.heng_record_pic_gridview);
	}

	/** The device's weighing history, as the device menu's history query opens it. */
	static SearchHengMsgHistoryActivity searchHistory(String sn) throws Exception {
		deviceMenu(sn).findViewById(R.id.function_menu_hoistory_query).performClick();
		QueryDeviceHistoryActivity query = open(QueryDeviceHistoryActivity.class);
		GridView grid = query.findViewById(R.id.gridview_device_paras);
		grid.performItemClick(grid.getAdapter().getView(1, null, grid), 1, 1);
		return open(SearchHengMsgHistoryActivity.class);
	}
}
