/*
 * Runs the app's main tabbed screen once the user is signed in. On creation it builds the tabs,
 * telling the shared client whether alarm and heng messages are allowed based on which optional
 * tabs the preferences turn on. It then compares the server's app version with the installed one
 * and shows an update dialog, a general tip, or the last-login notice. Finally it starts three
 * actions on ConnectionService. Each resume reloads the device list into the application object,
 * and each tab switch increments a per-tab counter stored there. New intents carrying a parcelable
 * message open the matching detail screen, and two back presses within two seconds end the
 * process.
 */
package keli.sensor.client.instrument.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTabHost;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import keli.sensor.client.app.CUserBase;
import keli.sensor.client.app.CUserClient;
import keli.sensor.client.instrument.fragment.AlarmMessageManagerFragment;
import keli.sensor.client.instrument.fragment.DeviceManageFragment;
import keli.sensor.client.instrument.fragment.HengMessageManagerFragment;
import keli.sensor.client.instrument.fragment.MyFragment;
import keli.sensor.client.instrument.net.ConnectionService;
import keli.sensor.client.instrument.obj.AlarmMsg;
import keli.sensor.client.instrument.obj.HengMsg;
import keli.sensor.client.instrument.utils.Log;
import keli.sensor.client.instrument.utils.PrefsUtil;
import keli.sensor.client.instrument.utils.Tools;
import keli.sensor.client.smartInstrument.R;

@SuppressWarnings("deprecation")
public class MainActivity extends SuperActivity implements
		TabHost.OnTabChangeListener {
	/**
	 * Tags given to the tab specs in setupTabs; onTabChanged compares against them to pick which
	 * counter to bump.
	 */
	private static final String TAB_ALARM = "alarm";
	private static final String TAB_HENG = "heng";
	private static final String TAB_DEVICE = "device";
	private static final String TAB_HOME = "home";

	private FragmentTabHost mTabHost;// fragment
	private TabWidget mTabWidget;
	private FragmentManager mFm;

	/**
	 * Scratch copies only: the real counts live in the application object and are read,
	 * incremented and written back on each tab change.
	 */
	private int mAlarmClickNum = 0;
	private int mHengClickNum = 0;
	private int mDeviceClickNum = 0;
	private int mHomeClickNum = 0;

	private CUserClient mCuserClient;

	/**
	 * Time of the last back press in milliseconds; starting at 0 makes the first press always show
	 * the exit tip.
	 */
	private long mExitTime;

	@Override
	protected void onCreate(Bundle savedInstances) {
		super.onCreate(savedInstances);
		setContentView(R.layout.activity_main_layout);
		mCuserClient = super.getSmartApplication().getCUserClient();
		mFm = getSupportFragmentManager();
		mTabWidget = (TabWidget) findViewById(android.R.id.tabs);
		mTabHost = (FragmentTabHost) findViewById(android.R.id.tabhost);
		mTabHost.setOnTabChangedListener(this);

		// FragmentTabHost must be set up with the fragment manager and container before setupTabs
		// adds any tab.
		mTabHost.setup(this, mFm, R.id.fragment_container);

		setupTabs();
		// Only a newer server version leads to a dialog: tipType 1 offers the download, 2 shows a
		// plain tip, and any other value shows nothing; the last-login prompt appears only when no
		// update is needed.
		if (checkApkNeedUpdate()) {
			if (mCuserClient.tipType() == 1) {
				updateApk();
			} else if (mCuserClient.tipType() == 2) {
				displayCommonTips();
			}
		} else {
			promptLastLoginTime();
		}
		// The same service is started three times with different actions, one per background task.
		startReceiveRealAlmMsgService();
		startReceiveRealHengMsgService();
		startReceivePicService();
	}

	/**
	 * Besides the comparison, this reads the server's URL and stores it via setApkPath on every
	 * call. Example: server version 12 against installed 11 returns true; 11 against 11 returns
	 * false.
	 */
	private boolean checkApkNeedUpdate() {
		boolean needUpdate = false;
		int serverApkVersion = getSmartApplication().getCUserClient()
				.AppVersion();
		// Fixed 256-byte buffer filled by the client and decoded as GBK over its full length.
		byte[] urlByte = new byte[256];
		getSmartApplication().getCUserClient().AppUrl(urlByte);
		String url = Tools.transferGbkByteToString(urlByte, urlByte.length);
		Log.i("url= " + url);
		getSmartApplication().setApkPath(url);
		int localApkVersion = getSmartApplication().getClientVersionCode(this);
		if (serverApkVersion > localApkVersion) {
			needUpdate = true;
		}

		return needUpdate;
	}

	/**
	 * Shows the server's tip text; confirming starts the download service from the application's
	 * upgrade intent and shows a tip, while cancel just closes the dialog.
	 */
	private void updateApk() {
		TextView contentText = new TextView(this);
		// Tip text is read into a fixed 255-byte buffer, the same size displayCommonTips uses.
		byte[] content = new byte[255];
		mCuserClient.tipContent(content);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.apk_update_title));
		builder.setView(contentText);
		contentText.setText(Tools.transferGbkByteToString(content,
				content.length));
		contentText.setTextSize(18);
		contentText.setPadding(8, 5, 8, 5);
		builder.setPositiveButton(R.string.apk_load_ok,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						Intent downloadIntent = getSmartApplication()
								.createUpgradIntent();
						startService(downloadIntent);
						showTip(getString(R.string.apk_download_message));
					}
				});
		builder.setNegativeButton(R.string.cancel, null);
		builder.create().show();
	}
	
	private void displayCommonTips() {
		TextView contentText = new TextView(this);
		byte[] content = new byte[255];
		mCuserClient.tipContent(content);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.common_tip_title));
		builder.setView(contentText);
		contentText.setText(Tools.transferGbkByteToString(content,
				content.length));
		contentText.setTextSize(18);
		contentText.setPadding(8, 5, 8, 5);
		builder.setPositiveButton(R.string.ok, null);
		builder.create().show();
	}

	private void promptLastLoginTime() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.title_last_login_tip);
		builder.setIcon(android.R.drawable.ic_dialog_alert);
		// The client writes the last login time as 8 raw bytes, which Tools turns into display
		// text.
		byte[] lastLoginTimeByte = new byte[8];
		getSmartApplication().getCUserClient()
				.GetLastLoginTime(lastLoginTimeByte);
		String lastLoginTime = Tools
				.transformByteTimeToString(lastLoginTimeByte);
		String loginUsername = getSmartApplication().getUsername();
		builder.setMessage(getString(R.string.last_login_time_message,
				loginUsername, lastLoginTime));
		builder.setPositiveButton(R.string.ok, null);
		builder.create().show();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Reloads the device list on every resume so the application's copy reflects the client's
		// current data.
		receiveRemoteDevices();
	}

	private void startReceiveRealAlmMsgService() {
		Intent intent = new Intent(this, ConnectionService.class);
		intent.setAction("smart_instrument_real_alm_msg_action");
		startService(intent);
	}

	private void startReceiveRealHengMsgService() {
		Intent intent = new Intent(this, ConnectionService.class);
		intent.setAction("smart_instrument_real_heng_msg_action");
		startService(intent);
	}

	private void startReceivePicService() {
		Intent intent = new Intent(this, ConnectionService.class);// 服务
		intent.setAction("load_pic");// 加载图片服务
		startService(intent);
	}

	/**
	 * The client's device indices are 1-based, so loop index i fetches entry i+1. Example:
	 * GprsBaseInfoNum of 3 fetches entries 1, 2 and 3. With 0 devices, an empty list is returned
	 * and the application's list is not replaced.
	 */
	public List<CUserBase.GPRS_BASE_INFO> receiveRemoteDevices() {
		List<CUserBase.GPRS_BASE_INFO> remoteGprsData = new ArrayList<CUserBase.GPRS_BASE_INFO>();
		int GPRSNum = super.getSmartApplication().getCUserClient()
				.GprsBaseInfoNum();
		for (int i = 0; i < GPRSNum; i++) {
			CUserBase.GPRS_BASE_INFO gprs = super.getSmartApplication().getCUserClient().new GPRS_BASE_INFO();
			super.getSmartApplication().getCUserClient().GprsBaseInfo(i + 1, gprs);
			remoteGprsData.add(gprs);
			super.getSmartApplication().setAdvanceUserGPRSList(remoteGprsData);
		}
		return remoteGprsData;
	}

	/**
	 * Alarm and heng tabs are added only when their preference flags are true, while device and
	 * home are always added; the order of addTab calls fixes the tab order.
	 */
	private void setupTabs() {
		Resources resourse = getResources();
		/** 根据配置参数添加或者不添加tab选项卡 */
		if (PrefsUtil.getBooleanPref(getApplicationContext(),
				getString(R.string.prefs_alm_function_show_key))) {
			mTabHost.addTab(
					createTab(TAB_ALARM,
							resourse.getString(R.string.tab_message),
							resourse.getDrawable(R.drawable.tab_message_background)),
					AlarmMessageManagerFragment.class, null);
			// 如果可以显示alm功能就默认调拨权限给服务器，否则 权限指示为false
			getSmartApplication().getCUserClient().AlmPermit(true);
		} else {
			getSmartApplication().getCUserClient().AlmPermit(false);
		}

		if (PrefsUtil.getBooleanPref(getApplicationContext(),
				getString(R.string.prefs_heng_function_show_key))) {
			mTabHost.addTab(
					createTab(TAB_HENG,
							resourse.getString(R.string.tab_heng),
							resourse.getDrawable(R.drawable.tab_heng_background)),
					HengMessageManagerFragment.class, null);
			// 如果可以显示heng功能就默认调拨权限给服务器，否则 权限指示为false
			getSmartApplication().getCUserClient().HengPermit(true);
		} else {
			getSmartApplication().getCUserClient().HengPermit(false);
		}

		mTabHost.addTab(createTab(TAB_DEVICE,
				resourse.getString(R.string.tab_device),
				resourse.getDrawable(R.drawable.tab_device_background)),
				DeviceManageFragment.class, null);
		mTabHost.addTab(
				createTab(TAB_HOME, resourse.getString(R.string.tab_home),
						resourse.getDrawable(R.drawable.tab_setting_background)),
				MyFragment.class, null);
	}

	/**
	 * The tab view is inflated against mTabWidget without attaching it, so it gets layout params
	 * from the widget; the icon is placed above the label as the top compound drawable.
	 */
	private TabHost.TabSpec createTab(String tag, CharSequence label, Drawable icon) {
		LayoutInflater inflate = LayoutInflater.from(this);
		View tabView = inflate.inflate(R.layout.tab_item, mTabWidget, false);
		TextView tabIconView = (TextView) tabView.findViewById(R.id.iconAndText);
		tabIconView.setCompoundDrawablesWithIntrinsicBounds(null, icon, null,
				null);
		tabIconView.setText(label);
		return mTabHost.newTabSpec(tag).setIndicator(tabView);
	}

	@Override
	public void onTabChanged(String tab) {
		// Tags other than the four known ones change no counter.
		if (tab.equals(TAB_ALARM)) {
			mAlarmClickNum = getSmartApplication().getAlmFragmentClickNum();
			mAlarmClickNum++;
			getSmartApplication().setAlmFragmentClickNum(mAlarmClickNum);
		} else if (tab.equals(TAB_HENG)) {
			mHengClickNum = getSmartApplication().getHengFragmentClickNum();
			mHengClickNum++;
			getSmartApplication().setHengFragmentClickNum(mHengClickNum);
		} else if (tab.equals(TAB_DEVICE)) {
			mDeviceClickNum = getSmartApplication()
					.getDeviceFragmentClickNum();
			mDeviceClickNum++;
			getSmartApplication().setDeviceFragmentClickNum(mDeviceClickNum);
		} else if (tab.equals(TAB_HOME)) {
			mHomeClickNum = getSmartApplication().getMyFragmentClickNum();
			mHomeClickNum++;
			getSmartApplication().setMyFragmentClickNum(mHomeClickNum);

		}
	}

	/**
	 * 从Intent中获取告警信息并跳转到对应详情界面
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Both extras are checked independently, so an intent carrying an alarm and a heng message
		// starts both detail screens.
		AlarmMsg dem = (AlarmMsg) intent.getParcelableExtra("dem");
		if (dem != null) {
			Intent toDetailntent = new Intent(MainActivity.this,
					AlarmMsgRecordActivity.class);
			toDetailntent.putExtra("dem", dem);
			startActivity(toDetailntent);
		}

		HengMsg hengMsg = (HengMsg) intent.getParcelableExtra("hengMsg");
		if (hengMsg != null) {
			Intent toDetailntent = new Intent(MainActivity.this,
					HengMsgHistoryActivity.class);
			toDetailntent.putExtra("hengMsg", hengMsg);
			startActivity(toDetailntent);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = false;
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getAction() == KeyEvent.ACTION_DOWN) {
			// A press more than 2000 ms after the previous one only shows the tip and records the
			// time; a second press within that window calls System.exit. The back key is consumed
			// either way.
			if ((System.currentTimeMillis() - mExitTime) > 2000) {
				showTip(getString(R.string.exit_app_tip));
				mExitTime = System.currentTimeMillis();
			} else {
				System.exit(0);
			}
			result = true;
		} else {
			// Keys other than back fall through to the default handling.
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}
}
