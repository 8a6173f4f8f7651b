/*
 * Lets a logged-in user fetch a micro-app configuration from the server and then query weighing
 * totals across chosen devices, a date range and filter values. On start it sends command 8210. A
 * background thread then posts a message every 50 ms to mHandler, which polls the client for the
 * reply and gives up after 5 seconds; on success it LZW-decodes the payload into a MicroApp that
 * fills up to nine optional filter spinners. Spinner picks, picked dates and the devices chosen in
 * a dialog are kept in fields, and pressing OK packs them into a 720-byte request sent as command
 * 8465, whose 44-byte reply is shown through a HengCount. Only one pending command is tracked at a
 * time, through isSendCmd, mSendCmdTime and mCmdCode.
 */
package keli.sensor.client.instrument.activity;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.example.clzw.Lzw;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import keli.sensor.client.app.CTab;
import keli.sensor.client.app.CUserBase;
import keli.sensor.client.instrument.obj.HengCount;
import keli.sensor.client.instrument.obj.MicroApp;
import keli.sensor.client.instrument.utils.Log;
import keli.sensor.client.instrument.utils.Tools;
import keli.sensor.client.instrument.widget.DateAndTimePickDialog;
import keli.sensor.client.instrument.widget.SelectMultiChoiceItemDialog;
import keli.sensor.client.smartInstrument.R;

/**
 * Implements two dialog callbacks: positiveListener and negativeListener from the date picker, and
 * setSelectedSNList from the device chooser.
 */
public class MiCroAppActivity extends SuperActivity implements
		DateAndTimePickDialog.MyTimePickDialogListener,
		SelectMultiChoiceItemDialog.selectSNListener {
	/**
	 * Moment the pending command was sent; mHandler compares it with the clock to enforce the 5000
	 * ms reply window.
	 */
	private long mSendCmdTime = 0;
	/**
	 * True while a command is outstanding. It is set only after SetChanelCmd succeeds and cleared
	 * on reply, timeout or destroy, so polls in between do nothing.
	 */
	private boolean isSendCmd = false;
	/**
	 * Set by onDestroy to end the loop in mThread; the loop sees it after its current 50 ms sleep.
	 */
	private boolean isInterupted = false;
	/**
	 * Which command (8210 or 8465) the pending reply belongs to; it picks the parser in mHandler,
	 * and each new send overwrites it.
	 */
	private int mCmdCode = 0;

	/**
	 * Start of the search range. The month is zero-based as Calendar returns it and gets +1 for
	 * display and for the request bytes.
	 */
	private int mStartYear;
	private int mStartMonth;
	private int mStartDay;
	private int mStartHour;
	private int mStartMinute;
	private int mStartSecond;

	/**
	 * End of the range; before a search, the hour, minute and second are forced to 23, 59 and 59,
	 * so only the end day counts.
	 */
	private int mEndYear;
	private int mEndMonth;
	private int mEndDay;
	private int mEndHour;
	private int mEndMinute;
	private int mEndSecond;

	private TextView mStartDateTextView;
	private TextView mEndDateTextView;
	private DateAndTimePickDialog mStartPickDialog;
	private DateAndTimePickDialog mEndPickDialog;

	/**
	 * 1 while the start picker is open, 2 for the end picker; positiveListener uses it to decide
	 * which set of fields to fill.
	 */
	private int dateFlag = 0;

	/**
	 * Serial numbers picked in the device dialog, replaced as a whole on each pick;
	 * searchMultiDevicesHengCal accepts 1 to 32 of them. Set to null in onDestroy.
	 */
	private List<String> choosedSN = new ArrayList<String>();

	private LinearLayout mAppSearchLayout;

	/**
	 * Last configuration decoded from an 8210 reply; it stays null until one arrives, which keeps
	 * the title search button and the spinner listeners inert until then.
	 */
	private MicroApp mMicroApp;
	/**
	 * Current value picked in each filter spinner. Each is GBK-encoded into its own 32-byte slot
	 * of the search condition, and a value over 32 bytes makes the search return without sending.
	 */
	private String mCheName = "";
	private String mHuoName = "";
	private String mChuName = "";
	private String mJinName = "";
	private String mYunName = "";
	private String mSiName = "";
	private String mBangName = "";
	private String mBei1Name = "";
	private String mBei2Name = "";

	// 专门开辟一个线程来检查是否获取到请求的信息，每50毫秒检查一次信息
	private Thread mThread = new Thread() {
		// An InterruptedException is only printed, so the loop keeps running; it stops only
		// through isInterupted.
		public void run() {
			while (!isInterupted) {
				try {
					Thread.sleep(50);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				// The Handler is created on the UI thread while the activity is constructed, so
				// each poll runs in handleMessage on that thread.
				mHandler.sendEmptyMessage(0);
			}
		};
	};

	// 此handler用于检测是否已经返回信息
	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				if (isSendCmd) {
					// With polls every 50 ms, the 5000 ms window gives about 100 attempts before
					// the request is abandoned.
					if (System.currentTimeMillis() - mSendCmdTime <= 5000) {
						// Fixed-size receive buffer; GetChanelCmd reports the filled length in
						// length[0] and the server's result in resultCode[0].
						byte[] response = new byte[131104];
						int[] length = new int[1];
						int[] resultCode = new int[1];
						// A false return means no reply yet; the next poll tries again until the
						// window closes.
						if (getSmartApplication().getCUserClient()
								.GetChanelCmd(mCmdCode, response, 0, length,
										resultCode)) {
							// The request is closed before parsing, so later polls stop even if
							// the reply is then rejected.
							hidenWaitingDialog();
							isSendCmd = false;
							// Sized to the reported length and passed to checkUserInfo together
							// with the raw buffer; both branches below read their payload from it,
							// starting after its first 32 bytes.
							byte[] realResponse = new byte[length[0]];
							String userName = getSmartApplication().getUsername();
							String userPassword = getSmartApplication().getUserPassword();
							if (checkUserInfo(response, realResponse,
									userName, userPassword)) {
								// Zero means success; any other code is turned into a message by
								// getResultString.
								if (resultCode[0] == 0) {
									if (mCmdCode == 8210) {
										// The payload after the 32-byte prefix is LZW-compressed;
										// for example, a 532-byte reply yields a 500-byte
										// compressed block.
										byte[] lzw_encode_byte = new byte[length[0] - 32];
										System.arraycopy(realResponse, 32,
												lzw_encode_byte, 0,
												lzw_encode_byte.length);
										byte[] temp = Lzw.Decode(lzw_encode_byte,
												lzw_encode_byte.length);
										// Copy of the decoder output, sized to what Decode
										// returned.
										byte[] lzw_decode_byte = new byte[temp.length];
										System.arraycopy(temp, 0,
												lzw_decode_byte, 0,
												temp.length);
										// Two MicroApp objects are parsed from the same bytes: one
										// fills the spinners now, and the other stays in mMicroApp
										// for the listeners and the title button. Because both
										// come from one decode, a spinner position indexes the
										// same list in each.
										MicroApp app = new MicroApp();
										app.set(0, lzw_decode_byte);
										mMicroApp = new MicroApp();
										mMicroApp.set(0, lzw_decode_byte);
										// This already runs on the UI thread, so runOnUiThread
										// inside updateView runs the update at once.
										updateView(app);
									} else if (mCmdCode == 8465) {
										// Reply to the totals query: a fixed 44-byte record
										// directly after the 32-byte prefix, parsed by HengCount
										// from offset 0.
										byte[] result = new byte[44];
										System.arraycopy(realResponse, 32, result, 0, result.length);
										HengCount hc = new HengCount(result, 0);
										updateView(hc);
									}
								} else {
									showTip(getResultString(resultCode[0]));
								}
							}
						}
					} else {
						// No reply within 5000 ms, so the request is dropped and a load failure is
						// shown; a reply arriving later is ignored because isSendCmd is now false.
						hidenWaitingDialog();
						isSendCmd = false;
						showTip(getString(R.string.loading_info_fail));
					}
				}
				break;
			}
		}
	};

	// 此监听器用于处理查询界面中的点击事件
	private View.OnClickListener mListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Clicks come from the five views wired up in initSearchView.
			switch (v.getId()) {
			// 起始时间
			case R.id.app_search_start_date:
				// dateFlag is set before the dialog opens, so positiveListener writes into the
				// matching start or end fields.
				dateFlag = 1;
				showStartDateAndTimeDialog();
				break;
			// 终止时间
			case R.id.app_search_end_date:
				dateFlag = 2;
				showEndDateAndTimeDialog();
				break;
			// 设备选择
			case R.id.app_choose_device:
				showChooseDevicesDialog();
				break;
			// 取消按钮
			case R.id.app_search_cancel:
				LinearLayout appLayout = (LinearLayout) findViewById(R.id.app_layout);
				appLayout.setVisibility(View.GONE);
				break;
			// The panel is hidden before validation, so a date error still closes it.
			case R.id.app_search_ok:
				LinearLayout appLayout1 = (LinearLayout) findViewById(R.id.app_layout);
				appLayout1.setVisibility(View.GONE);
				if (isDateAvailable()) {
					// Its return value is ignored; the method shows its own tips for device-count
					// errors.
					searchMultiDevicesHengCal();
				} else {
					showTip(getString(R.string.date_setting_error));
				}
				break;
			default:
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstances) {
		// Order matters here. Views are looked up in initSearchView, so setContentView must come
		// first, and the 8210 request is sent before mThread starts polling for its reply.
		super.onCreate(savedInstances);
		setContentView(R.layout.activity_micro_app_layout);
		setCustomTitle(getString(R.string.micro_app_title));
		enableTitleBackButton(R.drawable.back_arrow, null);
		enableTitleFunctionButton(R.drawable.search_history,
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// The filter panel can only open after the first 8210 reply has filled
						// mMicroApp.
						if (mMicroApp != null) {
							findViewById(R.id.app_layout).setVisibility(
									View.VISIBLE);
							appSearch(mMicroApp);
						}
					}
				});
		initSearchView();
		obtainMicroAppData();
		// The thread is a field created with the activity, so it is started once per activity
		// instance.
		mThread.start();
	}

	// 此函数用于生成mAppSearchLayout布局中的数据
	private void appSearch(MicroApp app) {
		// Each of the nine filter rows follows the same pattern. A row is shown only when its
		// title from the configuration is non-empty, and it gets a spinner listing its options
		// plus a listener that copies the pick into the matching name field. Rows with an empty
		// title keep whatever visibility the layout gives them.
		LinearLayout cheNameLayout = (LinearLayout) findViewById(R.id.che_name_layout);
		if (!app.getCheName().equals("")) {
			cheNameLayout.setVisibility(View.VISIBLE);
			TextView cheNameTextView = (TextView) cheNameLayout
					.findViewById(R.id.che_name_text);
			cheNameTextView.setText(app.getCheName());
			Spinner cheNameSpinner = (Spinner) cheNameLayout
					.findViewById(R.id.spinner_che_name);
			ArrayAdapter<String> cheNameAdapter = new ArrayAdapter<String>(
					this, android.R.layout.simple_spinner_item,
					app.getCheInfo());
			cheNameSpinner.setAdapter(cheNameAdapter);
			cheNameAdapter
					.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			cheNameSpinner.setOnItemSelectedListener(mCheNameSpinnerListener);
		}
		LinearLayout huoNameLayout = (LinearLayout) findViewById(R.id.huo_name_layout);
		if (!app.getHuoName().equals("")) {
			huoNameLayout.setVisibility(View.VISIBLE);
			TextView huoNameTextView = (TextView) huoNameLayout
					.findViewById(R.id.huo_name_text);
			huoNameTextView.setText(app.getHuoName());
			Spinner huoNameSpinner = (Spinner) huoNameLayout
					.findViewById(R.id.spinner_huo_name);
			ArrayAdapter<String> huoNameAdapter = new ArrayAdapter<String>(
					this, android.R.layout.simple_spinner_item,
					app.getHuoInfo());
			huoNameSpinner.setAdapter(huoNameAdapter);
			huoNameAdapter
					.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			huoNameSpinner.setOnItemSelectedListener(mHuoNameSpinnerListener);
		}
		LinearLayout chuNameLayout = (LinearLayout) findViewById(R.id.chu_name_layout);
		if (!app.getChuName().equals("")) {
			chuNameLayout.setVisibility(View.VISIBLE);
			TextView chuNameTextView = (TextView) chuNameLayout
					.findViewById(R.id.chu_name_text);
			chuNameTextView.setText(app.getChuName());
			Spinner chuNameSpinner = (Spinner) chuNameLayout
					.findViewById(R.id.spinner_chu_name);
			ArrayAdapter<String> chuNameAdapter = new ArrayAdapter<String>(
					this, android.R.layout.simple_spinner_item,
					app.getChuInfo());
			chuNameSpinner.setAdapter(chuNameAdapter);
			chuNameAdapter
					.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			chuNameSpinner.setOnItemSelectedListener(mChuNameSpinnerListener);
		}
		LinearLayout jinNameLayout = (LinearLayout) findViewById(R.id.jin_name_layout);
		if (!app.getJinName().equals("")) {
			jinNameLayout.setVisibility(View.VISIBLE);
			TextView jinNameTextView = (TextView) jinNameLayout
					.findViewById(R.id.jin_name_text);
			jinNameTextView.setText(app.getJinName());
			Spinner jinNameSpinner = (Spinner) jinNameLayout
					.findViewById(R.id.spinner_jin_name);
			ArrayAdapter<String> jinNameAdapter = new ArrayAdapter<String>(
					this, android.R.layout.simple_spinner_item,
					app.getJinInfo());
			jinNameSpinner.setAdapter(jinNameAdapter);
			jinNameAdapter
					.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			jinNameSpinner.setOnItemSelectedListener(mJinNameSpinnerListener);
		}
		LinearLayout yunNameLayout = (LinearLayout) findViewById(R.id.yun_name_layout);
		if (!app.getYunName().equals("")) {
			yunNameLayout.setVisibility(View.VISIBLE);
			TextView yunNameTextView = (TextView) yunNameLayout
					.findViewById(R.id.yun_name_text);
			yunNameTextView.setText(app.getYunName());
			Spinner yunNameSpinner = (Spinner) yunNameLayout
					.findViewById(R.id.spinner_yun_name);
			ArrayAdapter<String> yunNameAdapter = new ArrayAdapter<String>(
					this, android.R.layout.simple_spinner_item,
					app.getYunInfo());
			yunNameSpinner.setAdapter(yunNameAdapter);
			yunNameAdapter
					.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			yunNameSpinner.setOnItemSelectedListener(mYunNameSpinnerListener);
		}
		LinearLayout siNameLayout = (LinearLayout) findViewById(R.id.si_name_layout);
		if (!app.getSiName().equals("")) {
			siNameLayout.setVisibility(View.VISIBLE);
			TextView siNameTextView = (TextView) siNameLayout
					.findViewById(R.id.si_name_text);
			siNameTextView.setText(app.getSiName());
			Spinner siNameSpinner = (Spinner) siNameLayout
					.findViewById(R.id.spinner_si_name);
			ArrayAdapter<String> siNameAdapter = new ArrayAdapter<String>(this,
					android.R.layout.simple_spinner_item, app.getSiInfo());
			siNameSpinner.setAdapter(siNameAdapter);
			siNameAdapter
					.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			siNameSpinner.setOnItemSelectedListener(mSiNameSpinnerListener);
		}
		LinearLayout bangNameLayout = (LinearLayout) findViewById(R.id.bang_name_layout);
		if (!app.getBangName().equals("")) {
			bangNameLayout.setVisibility(View.VISIBLE);
			TextView bangNameTextView = (TextView) bangNameLayout
					.findViewById(R.id.bang_name_text);
			bangNameTextView.setText(app.getBangName());
			Spinner bangNameSpinner = (Spinner) bangNameLayout
					.findViewById(R.id.spinner_bang_name);
			ArrayAdapter<String> bangNameAdapter = new ArrayAdapter<String>(
					this, android.R.layout.simple_spinner_item,
					app.getBangInfo());
			bangNameSpinner.setAdapter(bangNameAdapter);
			bangNameAdapter
					.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			bangNameSpinner.setOnItemSelectedListener(mBangNameSpinnerListener);
		}
		LinearLayout bei1NameLayout = (LinearLayout) findViewById(R.id.bei1_name_layout);
		if (!app.getBei1Name().equals("")) {
			bei1NameLayout.setVisibility(View.VISIBLE);
			TextView bei1NameTextView = (TextView) bei1NameLayout
					.findViewById(R.id.bei1_name_text);
			bei1NameTextView.setText(app.getBei1Name());
			Spinner bei1NameSpinner = (Spinner) bei1NameLayout
					.findViewById(R.id.spinner_bei1_name);
			ArrayAdapter<String> bei1NameAdapter = new ArrayAdapter<String>(
					this, android.R.layout.simple_spinner_item,
					app.getBei1Info());
			bei1NameSpinner.setAdapter(bei1NameAdapter);
			bei1NameAdapter
					.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			bei1NameSpinner.setOnItemSelectedListener(mBei1SpinnerListener);
		}
		LinearLayout bei2NameLayout = (LinearLayout) findViewById(R.id.bei2_name_layout);
		if (!app.getBei2Name().equals("")) {
			bei2NameLayout.setVisibility(View.VISIBLE);
			TextView bei2NameTextView = (TextView) bei2NameLayout
					.findViewById(R.id.bei2_name_text);
			bei2NameTextView.setText(app.getBei2Name());
			Spinner bei2NameSpinner = (Spinner) bei2NameLayout
					.findViewById(R.id.spinner_bei2_name);
			ArrayAdapter<String> bei2NameAdapter = new ArrayAdapter<String>(
					this, android.R.layout.simple_spinner_item,
					app.getBei2Info());
			bei2NameSpinner.setAdapter(bei2NameAdapter);
			bei2NameAdapter
					.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			bei2NameSpinner.setOnItemSelectedListener(mBei2SpinnerListener);
		}
		// The date and device panel is shown last, after every row has been filled.
		mAppSearchLayout.setVisibility(View.VISIBLE);
	}

	private void initSearchView() {
		// Defaults: the start is today at 00:00:00 and the end is the current moment. For example,
		// opened at 14:05:09, the fields hold 00:00:00 and 14:05:09 of the same day.
		Calendar ca1 = Calendar.getInstance();
		mStartYear = ca1.get(Calendar.YEAR);
		mStartMonth = ca1.get(Calendar.MONTH);
		mStartDay = ca1.get(Calendar.DAY_OF_MONTH);
		// Only the time fields are zeroed here; year, month and day were already read and are not
		// affected.
		ca1.set(Calendar.HOUR_OF_DAY, 0);
		ca1.set(Calendar.MINUTE, 0);
		ca1.set(Calendar.SECOND, 0);
		mStartHour = ca1.get(Calendar.HOUR_OF_DAY);
		mStartMinute = ca1.get(Calendar.MINUTE);
		mStartSecond = ca1.get(Calendar.SECOND);

		Calendar ca2 = Calendar.getInstance();
		mEndYear = ca2.get(Calendar.YEAR);
		mEndMonth = ca2.get(Calendar.MONTH);
		mEndDay = ca2.get(Calendar.DAY_OF_MONTH);
		mEndHour = ca2.get(Calendar.HOUR_OF_DAY);
		mEndMinute = ca2.get(Calendar.MINUTE);
		mEndSecond = ca2.get(Calendar.SECOND);
		// All five clickable views share mListener, which switches on the view id.
		mAppSearchLayout = (LinearLayout) findViewById(R.id.app_search_time_layout);
		mStartDateTextView = (TextView) mAppSearchLayout
				.findViewById(R.id.app_search_start_date);
		startDateUpdateDisplay();
		mStartDateTextView.setOnClickListener(mListener);
		mEndDateTextView = (TextView) mAppSearchLayout
				.findViewById(R.id.app_search_end_date);
		endDateUpdateDisplay();
		mEndDateTextView.setOnClickListener(mListener);
		TextView chooseDevice = (TextView) mAppSearchLayout
				.findViewById(R.id.app_choose_device);
		chooseDevice.setOnClickListener(mListener);
		TextView appSearchCancel = (TextView) mAppSearchLayout
				.findViewById(R.id.app_search_cancel);
		appSearchCancel.setOnClickListener(mListener);
		TextView appSearchOk = (TextView) mAppSearchLayout
				.findViewById(R.id.app_search_ok);
		appSearchOk.setOnClickListener(mListener);
	}

	/**
	 * Lists every device serial from the user's GPRS list as a string; the selection comes back
	 * later through setSelectedSNList.
	 */
	private void showChooseDevicesDialog() {
		List<CUserBase.GPRS_BASE_INFO> gprsList = getSmartApplication()
				.getAdvanceUserGPRSList();
		ArrayList<String> data = new ArrayList<String>();
		for (int i = 0; i < gprsList.size(); i++) {
			CUserBase.GPRS_BASE_INFO gprs = gprsList.get(i);
			String sn = Tools.snByteToString(gprs.gprsSn);
			data.add(sn);
		}
		SelectMultiChoiceItemDialog selectSNDialog = SelectMultiChoiceItemDialog
				.newInstance(data);
		selectSNDialog.show(getSupportFragmentManager(), "select_device");
	}

	/**
	 * Sends command 8210 with no payload. The pending state is set only when SetChanelCmd returns
	 * true; if it returns false, nothing is awaited and no tip is shown.
	 */
	private void obtainMicroAppData() {
		if (getSmartApplication().getCUserClient().IsLogin()) {
			if (getSmartApplication()
					.getCUserClient()
					.SetChanelCmd(8210, null, 0, 0)) {
				// The timestamp is taken right after sending, so the 5000 ms window starts with
				// the request.
				mSendCmdTime = System.currentTimeMillis();
				showWaitingDialog(getString(R.string.waiting_for_loading_info));
				isSendCmd = true;
				mCmdCode = 8210;
			}
		} else {
			showTip(getString(R.string.user_is_not_login, getSmartApplication().getUsername()));
		}
	}

	/**
	 * Fills the totals panel from a HengCount. Weights get a " (kg)" suffix, money and marks are
	 * shown as plain numbers, and the truck-count view shows getTime.
	 */
	private void updateView(final HengCount hc) {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				LinearLayout ll = (LinearLayout) findViewById(R.id.linearlayout_smdc);
				ll.setVisibility(View.VISIBLE);
				TextView tare = (TextView) ll.findViewById(R.id.count_tare_text);
				TextView gross = (TextView) ll.findViewById(R.id.count_gross_text);
				TextView net = (TextView) ll.findViewById(R.id.count_net_text);
				TextView shi_zhong = (TextView) ll.findViewById(R.id.count_shi_zhong_text);
				TextView money = (TextView) ll.findViewById(R.id.count_money_text);
				TextView mark1 = (TextView) ll.findViewById(R.id.count_mark1_text);
				TextView mark2 = (TextView) ll.findViewById(R.id.count_mark2_text);
				TextView totalNum = (TextView) ll.findViewById(R.id.count_truck_num_text);
				tare.setText(String.valueOf(hc.getPi())+" (kg)");
				gross.setText(String.valueOf(hc.getMao())+" (kg)");
				net.setText(String.valueOf(hc.getJing())+" (kg)");
				shi_zhong.setText(String.valueOf(hc.getCount())+" (kg)");
				money.setText(String.valueOf(hc.getMoney()));
				mark1.setText(String.valueOf(hc.getMark1()));
				mark2.setText(String.valueOf(hc.getMark2()));
				totalNum.setText(String.valueOf(hc.getTime()));
			}
		});
	}

	/**
	 * Wraps appSearch so it can be called from any thread.
	 */
	private void updateView(final MicroApp app) {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				appSearch(app);
			}
		});
	}

	/**
	 * Compares the start with the end day at 23:59:59 and, as a side effect, stores 23, 59 and 59
	 * into the end time fields. For example, a start at 00:00:00 with the end on the same day
	 * gives a positive difference and passes; an end day before the start day fails, because the
	 * test is strictly greater than zero.
	 */
	private boolean isDateAvailable() {
		Calendar cal = Calendar.getInstance();
		cal.set(mStartYear, mStartMonth, mStartDay, mStartHour, mStartMinute,
				mStartSecond);
		long time1 = cal.getTimeInMillis();

		Calendar cal1 = Calendar.getInstance();
		// Setting these clock fields and reading them straight back yields 23, 59 and 59, which
		// replace the picked end time before the end date is applied.
		cal1.set(Calendar.HOUR_OF_DAY, 23);
		cal1.set(Calendar.MINUTE, 59);
		cal1.set(Calendar.SECOND, 59);
		mEndHour = cal1.get(Calendar.HOUR_OF_DAY);
		mEndMinute = cal1.get(Calendar.MINUTE);
		mEndSecond = cal1.get(Calendar.SECOND);
		cal1.set(mEndYear, mEndMonth, mEndDay, mEndHour, mEndMinute, mEndSecond);
		long time2 = cal1.getTimeInMillis();
		return (time2 - time1) > 0;
	}

	/**
	 * Encodes both ends into 8-byte arrays: the year at offset 0 via CTab.ShortToBin, then month,
	 * day, hour, minute and second in bytes 2 to 6; byte 7 is left as allocated. The end always
	 * encodes 23:59:59 of the end day.
	 */
	private void getStartAndEndDate(byte[] start, byte[] end) {
		Calendar cal1 = Calendar.getInstance();
		cal1.set(mStartYear, mStartMonth, mStartDay);
		cal1.set(Calendar.HOUR_OF_DAY, mStartHour);
		cal1.set(Calendar.MINUTE, mStartMinute);
		cal1.set(Calendar.SECOND, mStartSecond);
		CTab.ShortToBin(start, 0, (short) cal1.get(Calendar.YEAR));
		// Calendar months run 0 to 11, so January is stored as 1.
		start[2] = (byte) (cal1.get(Calendar.MONTH) + 1);
		start[3] = (byte) cal1.get(Calendar.DAY_OF_MONTH);
		start[4] = (byte) cal1.get(Calendar.HOUR_OF_DAY);
		start[5] = (byte) cal1.get(Calendar.MINUTE);
		start[6] = (byte) cal1.get(Calendar.SECOND);

		Calendar cal2 = Calendar.getInstance();
		cal2.set(mEndYear, mEndMonth, mEndDay);
		cal2.set(Calendar.HOUR_OF_DAY, 23);
		cal2.set(Calendar.MINUTE, 59);
		cal2.set(Calendar.SECOND, 59);
		CTab.ShortToBin(end, 0, (short) cal2.get(Calendar.YEAR));
		end[2] = (byte) (cal2.get(Calendar.MONTH) + 1);
		end[3] = (byte) cal2.get(Calendar.DAY_OF_MONTH);
		end[4] = (byte) cal2.get(Calendar.HOUR_OF_DAY);
		end[5] = (byte) cal2.get(Calendar.MINUTE);
		end[6] = (byte) cal2.get(Calendar.SECOND);
	}

	/**
	 * Builds the 720-byte request for command 8465. Its parts are 256 bytes of device serials, an
	 * 8-byte start, an 8-byte end and a 320-byte condition block, filling bytes 0 to 591; the rest
	 * stay zero. It returns false without sending if the device count is 0 or above 32, or if any
	 * filter value exceeds 32 GBK bytes; otherwise it returns true, whether or not the send
	 * succeeded.
	 */
	private boolean searchMultiDevicesHengCal() {
		byte[] snSet = new byte[256];
		// The null check covers calls after onDestroy, which sets the list to null.
		if (choosedSN == null || choosedSN.size() > 32) {
			showTip(getString(R.string.choosed_device_is_not_over_32));
			return false;
		}
		if (choosedSN.size() == 0) {
			showTip(getString(R.string.not_choosed_device));
			return false;
		}
		// Serial i goes to bytes i*8 through i*8+7, so the third serial lands at offset 16. A
		// serial that is not exactly 16 characters long is skipped and its slot stays zero, while
		// later serials keep their own positions.
		for (int i = 0; i < choosedSN.size(); i++) {
			if (choosedSN.get(i).length() == 16) {
				byte[] sn = new byte[8];
				CTab.StrToBin(choosedSN.get(i).getBytes(), 16, sn, false);
				System.arraycopy(sn, 0, snSet, i * 8, sn.length);
			}
		}
		byte[] start = new byte[8];
		byte[] end = new byte[8];
		getStartAndEndDate(start, end);
		// Ten 32-byte slots; the nine filter values fill slots 0 to 8 in the same order as the
		// rows in appSearch.
		byte[] condition = new byte[10 * 32];
		byte[] chehao = new byte[32];
		// Each value is GBK-encoded and copied into a zeroed 32-byte slot, so shorter values are
		// zero-padded; a 6-byte value, for example, leaves 26 trailing zero bytes.
		byte[] chehao_byte = Tools.transferStringToGBKByte(mCheName);
		if (chehao_byte.length > 32)
			return false;
		System.arraycopy(chehao_byte, 0, chehao, 0, chehao_byte.length);
		System.arraycopy(chehao, 0, condition, 0, chehao.length);
		byte[] huohao = new byte[32];
		byte[] huohao_byte = Tools.transferStringToGBKByte(mHuoName);
		if (huohao_byte.length > 32)
			return false;
		System.arraycopy(huohao_byte, 0, huohao, 0, huohao_byte.length);
		System.arraycopy(huohao, 0, condition, 32, huohao.length);
		byte[] chuHuo = new byte[32];
		byte[] chuhuo_byte = Tools.transferStringToGBKByte(mChuName);
		if (chuhuo_byte.length > 32)
			return false;
		System.arraycopy(chuhuo_byte, 0, chuHuo, 0, chuhuo_byte.length);
		System.arraycopy(chuHuo, 0, condition, 32 * 2, chuHuo.length);
		byte[] ruHuo = new byte[32];
		byte[] ruhuo_byte = Tools.transferStringToGBKByte(mJinName);
		if (ruhuo_byte.length > 32)
			return false;
		System.arraycopy(ruhuo_byte, 0, ruHuo, 0, ruhuo_byte.length);
		System.arraycopy(ruHuo, 0, condition, 32 * 3, ruHuo.length);
		byte[] yunshu = new byte[32];
		byte[] yunshu_byte = Tools.transferStringToGBKByte(mYunName);
		if (yunshu_byte.length > 32)
			return false;
		System.arraycopy(yunshu_byte, 0, yunshu, 0, yunshu_byte.length);
		System.arraycopy(yunshu, 0, condition, 32 * 4, yunshu.length);
		byte[] sibang = new byte[32];
		byte[] sibang_byte = Tools.transferStringToGBKByte(mSiName);
		if (sibang_byte.length > 32)
			return false;
		System.arraycopy(sibang_byte, 0, sibang, 0, sibang_byte.length);
		System.arraycopy(sibang, 0, condition, 32 * 5, sibang.length);
		byte[] bandTitle = new byte[32];
		byte[] bandTitle_byte = Tools.transferStringToGBKByte(mBangName);
		if (bandTitle_byte.length > 32)
			return false;
		System.arraycopy(bandTitle_byte, 0, bandTitle, 0, bandTitle_byte.length);
		System.arraycopy(bandTitle, 0, condition, 32 * 6, bandTitle.length);
		byte[] beizhu1 = new byte[32];
		byte[] beizhu1_byte = Tools.transferStringToGBKByte(mBei1Name);
		if (beizhu1_byte.length > 32)
			return false;
		System.arraycopy(beizhu1_byte, 0, beizhu1, 0, beizhu1_byte.length);
		System.arraycopy(beizhu1, 0, condition, 32 * 7, beizhu1.length);
		byte[] beizhu2 = new byte[32];
		byte[] beizhu2_byte = Tools.transferStringToGBKByte(mBei2Name);
		if (beizhu2_byte.length > 32)
			return false;
		System.arraycopy(beizhu2_byte, 0, beizhu2, 0, beizhu2_byte.length);
		System.arraycopy(beizhu2, 0, condition, 32 * 8, beizhu2.length);
		byte[] flag = new byte[4];
		flag[0] = 6;
		flag[0] = 7;
		flag[0] = 8;
		flag[0] = 9;
		// The four flag bytes go to offsets 296 to 299, inside the tenth slot.
		System.arraycopy(flag, 0, condition, 296, flag.length);
		byte[] data = new byte[720];
		System.arraycopy(snSet, 0, data, 0, snSet.length);
		// Offsets in the request: serials at 0, start at 256, end at 264 and conditions at 272.
		System.arraycopy(start, 0, data, snSet.length, start.length);
		System.arraycopy(end, 0, data, snSet.length + start.length, end.length);
		System.arraycopy(condition, 0, data, snSet.length + start.length
				+ end.length, condition.length);
		// Login is checked again at send time; if the user is logged out, only a tip is shown.
		if (getSmartApplication().getCUserClient().IsLogin()) {
			if (getSmartApplication()
					.getCUserClient()
					.SetChanelCmd(8465, data, 0, data.length)) {
				mSendCmdTime = System.currentTimeMillis();
				showWaitingDialog(getString(R.string.waiting_for_loading_info));
				isSendCmd = true;
				mCmdCode = 8465;
			}
		} else {
			showTip(getString(R.string.user_is_not_login, getSmartApplication().getUsername()));
		}
		return true;
	}

	/**
	 * 下拉框单个选项监听器
	 */
	private final AdapterView.OnItemSelectedListener mCheNameSpinnerListener = new AdapterView.OnItemSelectedListener() {

		// Each spinner listener left-aligns the selected view's text and, once mMicroApp exists,
		// stores the option at that position as the current filter value. The position matches the
		// list the adapter showed, because both lists were parsed from the same reply.
		@Override
		public void onItemSelected(AdapterView<?> paramAdapterView,
				View paramView, int position, long id) {
			((TextView) paramView).setGravity(Gravity.LEFT);
			if (mMicroApp != null) {
				mCheName = mMicroApp.getCheInfo().get(position);
				Log.i("position= " + position + ",mCheName= " + mCheName);
			}
		}

		@Override
		public void onNothingSelected(AdapterView<?> paramAdapterView) {
		}
	};

	private final AdapterView.OnItemSelectedListener mHuoNameSpinnerListener = new AdapterView.OnItemSelectedListener() {

		// Second row; the picked value fills the second 32-byte condition slot.
		@Override
		public void onItemSelected(AdapterView<?> paramAdapterView,
				View paramView, int position, long id) {
			((TextView) paramView).setGravity(Gravity.LEFT);
			if (mMicroApp != null) {
				mHuoName = mMicroApp.getHuoInfo().get(position);
				Log.i("position= " + position + ",mHuoName= " + mHuoName);
			}
		}

		@Override
		public void onNothingSelected(AdapterView<?> paramAdapterView) {
		}
	};

	private final AdapterView.OnItemSelectedListener mChuNameSpinnerListener = new AdapterView.OnItemSelectedListener() {

		// Third row; the value fills the third condition slot, at offset 64.
		@Override
		public void onItemSelected(AdapterView<?> paramAdapterView,
				View paramView, int position, long id) {
			((TextView) paramView).setGravity(Gravity.LEFT);
			if (mMicroApp != null) {
				mChuName = mMicroApp.getChuInfo().get(position);
				Log.i("position= " + position + ",mChuName= " + mChuName);
			}
		}

		@Override
		public void onNothingSelected(AdapterView<?> paramAdapterView) {
		}
	};

	private final AdapterView.OnItemSelectedListener mJinNameSpinnerListener = new AdapterView.OnItemSelectedListener() {

		// Fourth row; the value fills condition offset 96.
		@Override
		public void onItemSelected(AdapterView<?> paramAdapterView,
				View paramView, int position, long id) {
			((TextView) paramView).setGravity(Gravity.LEFT);
			if (mMicroApp != null) {
				mJinName = mMicroApp.getJinInfo().get(position);
			}
		}

		@Override
		public void onNothingSelected(AdapterView<?> paramAdapterView) {
		}
	};

	private final AdapterView.OnItemSelectedListener mYunNameSpinnerListener = new AdapterView.OnItemSelectedListener() {

		// Fifth row; the value fills condition offset 128.
		@Override
		public void onItemSelected(AdapterView<?> paramAdapterView,
				View paramView, int position, long id) {
			((TextView) paramView).setGravity(Gravity.LEFT);
			if (mMicroApp != null) {
				mYunName = mMicroApp.getYunInfo().get(position);
			}
		}

		@Override
		public void onNothingSelected(AdapterView<?> paramAdapterView) {
		}
	};

	private final AdapterView.OnItemSelectedListener mSiNameSpinnerListener = new AdapterView.OnItemSelectedListener() {

		// Sixth row; the value fills condition offset 160.
		@Override
		public void onItemSelected(AdapterView<?> paramAdapterView,
				View paramView, int position, long id) {
			((TextView) paramView).setGravity(Gravity.LEFT);
			if (mMicroApp != null) {
				mSiName = mMicroApp.getSiInfo().get(position);
			}
		}

		@Override
		public void onNothingSelected(AdapterView<?> paramAdapterView) {
		}
	};

	private final AdapterView.OnItemSelectedListener mBangNameSpinnerListener = new AdapterView.OnItemSelectedListener() {

		// Seventh row; the value fills condition offset 192.
		@Override
		public void onItemSelected(AdapterView<?> paramAdapterView,
				View paramView, int position, long id) {
			((TextView) paramView).setGravity(Gravity.LEFT);
			if (mMicroApp != null) {
				mBangName = mMicroApp.getBangInfo().get(position);
			}
		}

		@Override
		public void onNothingSelected(AdapterView<?> paramAdapterView) {
		}
	};

	private final AdapterView.OnItemSelectedListener mBei1SpinnerListener = new AdapterView.OnItemSelectedListener() {

		// Eighth row; the value fills condition offset 224.
		@Override
		public void onItemSelected(AdapterView<?> paramAdapterView,
				View paramView, int position, long id) {
			((TextView) paramView).setGravity(Gravity.LEFT);
			if (mMicroApp != null) {
				mBei1Name = mMicroApp.getBei1Info().get(position);
			}
		}

		@Override
		public void onNothingSelected(AdapterView<?> paramAdapterView) {
		}
	};

	private final AdapterView.OnItemSelectedListener mBei2SpinnerListener = new AdapterView.OnItemSelectedListener() {

		// Ninth row; the value fills condition offset 256, the last filter slot.
		@Override
		public void onItemSelected(AdapterView<?> paramAdapterView,
				View paramView, int position, long id) {
			((TextView) paramView).setGravity(Gravity.LEFT);
			if (mMicroApp != null) {
				mBei2Name = mMicroApp.getBei2Info().get(position);
				Log.i("position= " + position + ",mBei2Name= " + mBei2Name);
			}
		}

		@Override
		public void onNothingSelected(AdapterView<?> paramAdapterView) {
		}
	};

	/**
	 * 跳出时间选择框
	 */
	private void showStartDateAndTimeDialog() {
		// A new picker is created each time and kept in the field, so positiveListener can read
		// the chosen values back from this instance.
		mStartPickDialog = new DateAndTimePickDialog(this);
		mStartPickDialog.showDateAndTimePickerDialog();
	}

	private void showEndDateAndTimeDialog() {
		// Kept in mEndPickDialog so positiveListener reads it when dateFlag is 2.
		mEndPickDialog = new DateAndTimePickDialog(this);
		mEndPickDialog.showDateAndTimePickerDialog();
	}

	// 日期
	private void startDateUpdateDisplay() {
		// Shows year-month-day hour:minute:second, with the zero-based month shown plus one and
		// each part after the year passed through pad.
		mStartDateTextView.setText(new StringBuilder().append(mStartYear)
				.append("-").append(pad(mStartMonth + 1)).append("-")
				.append(pad(mStartDay)).append(" ").append(pad(mStartHour))
				.append(":").append(pad(mStartMinute)).append(":")
				.append(pad(mStartSecond)));
	}

	// 日期
	private void endDateUpdateDisplay() {
		// Same format as the start display, built from the end fields.
		mEndDateTextView.setText(new StringBuilder().append(mEndYear)
				.append("-").append(pad(mEndMonth + 1)).append("-")
				.append(pad(mEndDay)).append(" ").append(pad(mEndHour))
				.append(":").append(pad(mEndMinute)).append(":")
				.append(pad(mEndSecond)));
	}

	@Override
	protected void onDestroy() {
		// Stops polling and drops any pending request. The list is then set to null, which
		// setSelectedSNList and searchMultiDevicesHengCal both check for.
		super.onDestroy();
		isSendCmd = false;
		mSendCmdTime = 0;
		isInterupted = true;
		choosedSN.clear();
		choosedSN = null;
	}

	@Override
	/**
	 * 授时正点击监听器
	 */
	public void positiveListener() {
		// dateFlag tells which picker was confirmed; with any other value, the click changes
		// nothing.
		if (dateFlag == 1) {
			mStartYear = mStartPickDialog.getYear();
			mStartMonth = mStartPickDialog.getMonth();
			mStartDay = mStartPickDialog.getDay();
			mStartHour = mStartPickDialog.getHour();
			mStartMinute = mStartPickDialog.getMinute();
			// The picker supplies no seconds, so the second of the current clock is used.
			mStartSecond = Calendar.getInstance().get(Calendar.SECOND);
			startDateUpdateDisplay();
		} else if (dateFlag == 2) {
			mEndYear = mEndPickDialog.getYear();
			mEndMonth = mEndPickDialog.getMonth();
			mEndDay = mEndPickDialog.getDay();
			mEndHour = mEndPickDialog.getHour();
			mEndMinute = mEndPickDialog.getMinute();
			mEndSecond = Calendar.getInstance().get(Calendar.SECOND);
			endDateUpdateDisplay();
		}
	}

	@Override
	public void negativeListener() {
	}

	@Override
	public void setSelectedSNList(List<String> snList) {
		// Replaces the whole selection with the dialog's list and updates the count label on the
		// UI thread; it does nothing once onDestroy has set the list to null.
		if (choosedSN != null) {
			choosedSN.clear();
			choosedSN.addAll(snList);
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					TextView text = (TextView) findViewById(R.id.choosed_device_text);
					text.setText(getString(R.string.choosed_device,
							String.valueOf(choosedSN.size())));
				}
			});
		}
	}
}
