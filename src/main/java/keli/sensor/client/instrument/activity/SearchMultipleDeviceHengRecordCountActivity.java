/*
 * Builds a count query over records of several chosen devices, sends it, and shows the returned
 * tare, gross and net weights in kg. The user opens the condition panel set up by
 * setSearchCondition. Start and end times come through DateAndTimePickDialog, devices through
 * SelectMultiChoiceItemDialog, and text or weight filters through the nested MultiEditDialog, and
 * each of these writes into this activity's fields. Pressing OK checks the date range, packs
 * device serials, dates and filters into a 720-byte payload, and sends it with command 8465
 * through sendCmdRequest. getCmdResponse decodes a 44-byte block at offset 32 as a HengCount, and
 * updateView fills the result panel on the UI thread.
 */
package keli.sensor.client.instrument.activity;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import keli.sensor.client.app.CTab;
import keli.sensor.client.app.CUserBase;
import keli.sensor.client.instrument.obj.HengCount;
import keli.sensor.client.instrument.utils.Log;
import keli.sensor.client.instrument.utils.Tools;
import keli.sensor.client.instrument.widget.DateAndTimePickDialog;
import keli.sensor.client.instrument.widget.SelectMultiChoiceItemDialog;
import keli.sensor.client.smartInstrument.R;

public class SearchMultipleDeviceHengRecordCountActivity extends SuperActivity implements View.OnClickListener,
		DateAndTimePickDialog.MyTimePickDialogListener, SelectMultiChoiceItemDialog.selectSNListener {
	/**
	 * Command code sent with the request and matched again in getCmdResponse to recognise its
	 * reply.
	 */
	private static final int CMD_CODE_SEARCH_MULTIPLE_DEVICES_HENG_RECORD_COUNT_CODE = 8465;

	private TextView mStartDateTextView;
	private TextView mEndDateTextView;

	// 用于判断选择的是开始时间还是结束时间，便于调用
	// 1 start date 2 end date
	private int dateFlag = 0;

	/**
	 * Start time parts held as Calendar values. The month is 0-based like Calendar.MONTH, so
	 * January is 0, and both the display and the packing add 1.
	 */
	private int mStartYear;
	private int mStartMonth;
	private int mStartDay;
	private int mStartHour;
	private int mStartMinute;
	private int mStartSecond;

	/**
	 * End time parts. isDateAvailable overwrites the hour, minute and second with 23:59:59, and
	 * getStartAndEndDate packs 23:59:59 whatever these hold.
	 */
	private int mEndYear;
	private int mEndMonth;
	private int mEndDay;
	private int mEndHour;
	private int mEndMinute;
	private int mEndSecond;

	/**
	 * Text filters written by MultiEditDialog. Each must encode to at most 32 GBK bytes because
	 * each gets a fixed 32-byte slot in the request.
	 */
	private String mConditionCheHao = "";
	private String mConditionHuoHao = "";
	private String mConditionChuHuo = "";
	private String mConditionRuHuo = "";
	private String mConditionYunShu = "";
	private String mConditionSiBang = "";
	private String mConditionBandTitle = "";
	private String mConditionBeizhu1 = "";
	private String mConditionBeizhu2 = "";
	/**
	 * Net weight bounds, packed as 4-byte ints. They stay 0 until the user enters numbers in
	 * MultiEditDialog.
	 */
	private int mConditionJingZhongStart = 0;
	private int mConditionJingZhongEnd = 0;

	/**
	 * Serials picked in SelectMultiChoiceItemDialog. setSelectedSNList replaces the contents
	 * rather than the list object, so this reference never changes.
	 */
	private List<String> choosedSN = new ArrayList<String>();

	/**
	 * Kept so positiveListener can read the picked values back. A new dialog is made each time the
	 * matching text view is tapped.
	 */
	private DateAndTimePickDialog mStartPickDialog;
	private DateAndTimePickDialog mEndPickDialog;

	@Override
	protected void onCreate(Bundle savedInstances) {
		super.onCreate(savedInstances);

		setContentView(R.layout.activity_search_mul_devices_heng_count_layout);

		setCustomTitle(getString(R.string.multiple_device_count_heng_title));

		// Shows the condition panel at once. The title search button calls the same method again,
		// which also resets both times to their defaults.
		setSearchCondition();

		enableTitleBackButton(R.drawable.back_arrow, null);

		enableTitleFunctionButton(R.drawable.search_history, new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				setSearchCondition();
			}
		});

	}

	// initialize condition choose layout
	private void setSearchCondition() {

		// Cancel and OK in onClick hide this panel, and making it visible here reopens it.
		LinearLayout linearlayout = (LinearLayout) findViewById(R.id.mul_condition_choose_layout);
		linearlayout.setVisibility(View.VISIBLE);

		// initialize condition date
		Calendar calendar = Calendar.getInstance();
		// Start defaults to today at 00:00:00. The date is read first, then hour, minute and
		// second are zeroed and read back as 0, 0 and 0.
		mStartYear = calendar.get(Calendar.YEAR);
		mStartMonth = calendar.get(Calendar.MONTH);
		mStartDay = calendar.get(Calendar.DAY_OF_MONTH);
		// 此处获取开始时间戳时，把时分秒设为0
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		mStartHour = calendar.get(Calendar.HOUR_OF_DAY);
		mStartMinute = calendar.get(Calendar.MINUTE);
		mStartSecond = calendar.get(Calendar.SECOND);

		// End defaults to the current date and time of day.
		Calendar calendar1 = Calendar.getInstance();
		mEndYear = calendar1.get(Calendar.YEAR);
		mEndMonth = calendar1.get(Calendar.MONTH);
		mEndDay = calendar1.get(Calendar.DAY_OF_MONTH);

		mEndHour = calendar1.get(Calendar.HOUR_OF_DAY);
		mEndMinute = calendar1.get(Calendar.MINUTE);
		mEndSecond = calendar1.get(Calendar.SECOND);

		// Listeners are attached again on every call, but setOnClickListener replaces any earlier
		// listener, so repeated calls do not stack handlers.
		mStartDateTextView = (TextView) linearlayout.findViewById(R.id.search_start_date);
		startDateUpdateDisplay();
		mStartDateTextView.setOnClickListener(this);

		mEndDateTextView = (TextView) linearlayout.findViewById(R.id.search_end_date);
		endDateUpdateDisplay();
		mEndDateTextView.setOnClickListener(this);

		TextView chooseDevice = (TextView) findViewById(R.id.choose_device);
		chooseDevice.setOnClickListener(this);

		TextView other = (TextView) findViewById(R.id.other_condition_text);
		other.setOnClickListener(this);

		TextView searchCancel = (TextView) linearlayout.findViewById(R.id.search_cancel);
		searchCancel.setOnClickListener(this);

		TextView searchOK = (TextView) linearlayout.findViewById(R.id.search_ok);
		searchOK.setOnClickListener(this);

	}

	/**
	 * The dialog calls positiveListener on this activity. dateFlag, set just before this call in
	 * onClick, tells which of the two dialogs to read.
	 */
	private void showStartDateAndTimeDialog() {

		mStartPickDialog = new DateAndTimePickDialog(this);
		mStartPickDialog.showDateAndTimePickerDialog();

	}

	private void showEndDateAndTimeDialog() {
		mEndPickDialog = new DateAndTimePickDialog(this);
		mEndPickDialog.showDateAndTimePickerDialog();

	}

	/**
	 * Formats the start as year-month-day hour:minute:second. Each part after the year goes
	 * through pad, and month 0 is passed as pad(1).
	 */
	private void startDateUpdateDisplay() {
		mStartDateTextView.setText(new StringBuilder().append(mStartYear).append("-").append(pad(mStartMonth + 1)).append("-")
				.append(pad(mStartDay)).append(" ").append(pad(mStartHour)).append(":").append(pad(mStartMinute)).append(":")
				.append(pad(mStartSecond)));
	}

	private void endDateUpdateDisplay() {
		mEndDateTextView.setText(new StringBuilder().append(mEndYear).append("-").append(pad(mEndMonth + 1)).append("-")
				.append(pad(mEndDay)).append(" ").append(pad(mEndHour)).append(":").append(pad(mEndMinute)).append(":")
				.append(pad(mEndSecond)));
	}

	/**
	 * Returns true only when the end, taken at 23:59:59 of its picked day, is strictly after the
	 * start. As a side effect it stores 23:59:59 in the end hour, minute and second fields, but
	 * the end text view is not redrawn. Example: a start of today 00:00:00 and an end of today
	 * differ by 86399 seconds, so the check passes. An end day before the start day fails.
	 */
	private boolean isDateAvailable() {
		Calendar date1 = Calendar.getInstance();
		date1.set(mStartYear, mStartMonth, mStartDay, mStartHour, mStartMinute, mStartSecond);
		long d1 = date1.getTimeInMillis();

		// 结束时间固定为当天 23:59:59
		Calendar tDate = Calendar.getInstance();
		tDate.set(Calendar.HOUR_OF_DAY, 23);
		tDate.set(Calendar.MINUTE, 59);
		tDate.set(Calendar.SECOND, 59);
		mEndHour = tDate.get(Calendar.HOUR_OF_DAY);
		mEndMinute = tDate.get(Calendar.MINUTE);
		mEndSecond = tDate.get(Calendar.SECOND);

		Calendar date2 = Calendar.getInstance();
		date2.set(mEndYear, mEndMonth, mEndDay, mEndHour, mEndMinute, mEndSecond);
		long d2 = date2.getTimeInMillis();

		long diff = d2 - d1;
		boolean res = diff > 0;
		return res;
	}

	/**
	 * Fills two 8-byte arrays. The year goes in through CTab.ShortToBin at offset 0, then bytes 2
	 * to 6 hold month (1-based), day, hour, minute and second, and byte 7 stays zero. Reading the
	 * values back through a Calendar normalises any out-of-range parts.
	 */
	private void getStartAndEndDate(byte[] start, byte[] end) {

		Calendar st = Calendar.getInstance();
		st.set(mStartYear, mStartMonth, mStartDay);
		st.set(Calendar.HOUR_OF_DAY, mStartHour);
		st.set(Calendar.MINUTE, mStartMinute);
		st.set(Calendar.SECOND, mStartSecond);
		CTab.ShortToBin(start, 0, (short) st.get(Calendar.YEAR));
		start[2] = (byte) (st.get(Calendar.MONTH) + 1);
		start[3] = (byte) st.get(Calendar.DAY_OF_MONTH);
		start[4] = (byte) st.get(Calendar.HOUR_OF_DAY);
		start[5] = (byte) st.get(Calendar.MINUTE);
		start[6] = (byte) st.get(Calendar.SECOND);

		// The end is always packed as 23:59:59 of the end day, so the hour and minute picked for
		// the end never reach the request.
		Calendar et = Calendar.getInstance();
		et.set(mEndYear, mEndMonth, mEndDay);
		et.set(Calendar.HOUR_OF_DAY, 23);
		et.set(Calendar.MINUTE, 59);
		et.set(Calendar.SECOND, 59);

		CTab.ShortToBin(end, 0, (short) et.get(Calendar.YEAR));
		end[2] = (byte) (et.get(Calendar.MONTH) + 1);
		end[3] = (byte) et.get(Calendar.DAY_OF_MONTH);
		end[4] = (byte) et.get(Calendar.HOUR_OF_DAY);
		end[5] = (byte) et.get(Calendar.MINUTE);
		end[6] = (byte) et.get(Calendar.SECOND);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.search_start_date:
			dateFlag = 1;
			showStartDateAndTimeDialog();
			break;
		case R.id.search_end_date:
			dateFlag = 2;
			showEndDateAndTimeDialog();
			break;
		// Opens the filter dialog, which copies its inputs straight into this activity's condition
		// fields when its OK button is pressed.
		case R.id.other_condition_text:
			MultiEditDialog multiEditDialog = new MultiEditDialog();
			multiEditDialog.show(getSupportFragmentManager(), "multi");
			break;
		case R.id.search_cancel:
			View layout = findViewById(R.id.mul_condition_choose_layout);
			layout.setVisibility(View.GONE);
			break;
		// The panel is hidden before the range is checked. On a bad range the user sees the tip
		// and must reopen the panel with the title button.
		case R.id.search_ok:
			layout = findViewById(R.id.mul_condition_choose_layout);
			layout.setVisibility(View.GONE);

			if (isDateAvailable()) {
				searchMultiDevicesHengCal();
			} else {
				showTip(getString(R.string.date_setting_error));
			}
			break;
		case R.id.choose_device:
			showChooseDevicesDialog();
			break;
		default:
			break;
		}
	}

	/**
	 * Lists the serial of every GPRS entry from the application, in list order. The dialog reports
	 * the selection back through setSelectedSNList.
	 */
	private void showChooseDevicesDialog() {
		List<CUserBase.GPRS_BASE_INFO> gprsList = getSmartApplication().getAdvanceUserGPRSList();
		ArrayList<String> data = new ArrayList<String>();
		for (int i = 0; i < gprsList.size(); i++) {
			CUserBase.GPRS_BASE_INFO gprs = gprsList.get(i);

			String sn = Tools.snByteToString(gprs.gprsSn);

			data.add(sn);

		}

		SelectMultiChoiceItemDialog selectSNDialog = SelectMultiChoiceItemDialog.newInstance(data);
		selectSNDialog.show(getSupportFragmentManager(), "select_device");
	}

	/**
	 * Shared by both date dialogs, with dateFlag choosing which fields and which dialog to read.
	 * Seconds come from the current clock, not the picker, so the stored second is whatever the
	 * clock shows when OK is pressed. When dateFlag is 0, nothing changes.
	 */
	@Override
	public void positiveListener() {
		if (dateFlag == 1) {
			mStartYear = mStartPickDialog.getYear();
			mStartMonth = mStartPickDialog.getMonth();
			mStartDay = mStartPickDialog.getDay();
			mStartHour = mStartPickDialog.getHour();
			mStartMinute = mStartPickDialog.getMinute();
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

	/**
	 * Lays out the 720-byte payload as bytes 0-255 for the device set, 256-263 for the start,
	 * 264-271 for the end and 272-591 for the conditions, and the last 128 bytes stay zero. It
	 * returns false without sending when more than 32 devices are chosen or any text filter
	 * encodes to over 32 GBK bytes. It returns true once the request is handed to sendCmdRequest.
	 */
	private boolean searchMultiDevicesHengCal() {
		byte[] snSet = new byte[256];
		// 32 slots of 8 bytes fill the 256-byte set exactly.
		if (choosedSN == null || choosedSN.size() > 32) {
			return false;
		}

		// add sn set
		for (int i = 0; i < choosedSN.size(); i++) {
			// Only 16-character serials are packed, each into 8 bytes by CTab.StrToBin. Skipped
			// entries still use up index i, so their slot stays zero and later serials do not
			// shift. Example: a bad entry at i = 1 leaves bytes 8-15 zero, and i = 2 still lands
			// at offset 16.
			if (choosedSN.get(i).length() != 16) {
				continue;
			}
			byte[] sn = new byte[8];
			CTab.StrToBin(choosedSN.get(i).getBytes(), 16, sn, false);
			System.arraycopy(sn, 0, snSet, i * sn.length, sn.length);
		}

		// add date
		byte[] start = new byte[8];
		byte[] end = new byte[8];
		getStartAndEndDate(start, end);

		// add condition
		byte[] condition = new byte[320];

		// Nine text filters take 32-byte slots at offsets 0, 32, up to 256, ending at 288. Each is
		// first copied into a zeroed 32-byte buffer, so a shorter value is followed by zero
		// padding.
		byte[] chehao = new byte[32];
		byte[] chehao_byte = Tools.transferStringToGBKByte(mConditionCheHao);
		if (chehao_byte.length > 32) {
			return false;
		}
		System.arraycopy(chehao_byte, 0, chehao, 0, chehao_byte.length);
		System.arraycopy(chehao, 0, condition, 0, chehao.length);

		byte[] huohao = new byte[32];
		byte[] huohao_byte = Tools.transferStringToGBKByte(mConditionHuoHao);
		if (huohao_byte.length > 32) {
			return false;
		}
		System.arraycopy(huohao_byte, 0, huohao, 0, huohao_byte.length);
		System.arraycopy(huohao, 0, condition, 32, huohao.length);

		byte[] chuHuo = new byte[32];
		byte[] chuhuo_byte = Tools.transferStringToGBKByte(mConditionChuHuo);
		if (chuhuo_byte.length > 32) {
			return false;
		}
		System.arraycopy(chuhuo_byte, 0, chuHuo, 0, chuhuo_byte.length);
		System.arraycopy(chuHuo, 0, condition, 32 * 2, chuHuo.length);

		byte[] ruHuo = new byte[32];
		byte[] ruhuo_byte = Tools.transferStringToGBKByte(mConditionRuHuo);
		if (ruhuo_byte.length > 32) {
			return false;
		}
		System.arraycopy(ruhuo_byte, 0, ruHuo, 0, ruhuo_byte.length);
		System.arraycopy(ruHuo, 0, condition, 32 * 3, ruHuo.length);

		byte[] yunshu = new byte[32];
		byte[] yunshu_byte = Tools.transferStringToGBKByte(mConditionYunShu);
		if (yunshu_byte.length > 32) {
			return false;
		}
		System.arraycopy(yunshu_byte, 0, yunshu, 0, yunshu_byte.length);
		System.arraycopy(yunshu, 0, condition, 32 * 4, yunshu.length);

		byte[] sibang = new byte[32];
		byte[] sibang_byte = Tools.transferStringToGBKByte(mConditionSiBang);
		if (sibang_byte.length > 32) {
			return false;
		}
		System.arraycopy(sibang_byte, 0, sibang, 0, sibang_byte.length);
		System.arraycopy(sibang, 0, condition, 32 * 5, sibang.length);

		byte[] bandTitle = new byte[32];
		byte[] bandTitle_byte = Tools.transferStringToGBKByte(mConditionBandTitle);
		if (bandTitle_byte.length > 32) {
			return false;
		}
		System.arraycopy(bandTitle_byte, 0, bandTitle, 0, bandTitle_byte.length);
		System.arraycopy(bandTitle, 0, condition, 32 * 6, bandTitle.length);

		byte[] beizhu1 = new byte[32];
		byte[] beizhu1_byte = Tools.transferStringToGBKByte(mConditionBeizhu1);
		if (beizhu1_byte.length > 32) {
			return false;
		}
		System.arraycopy(beizhu1_byte, 0, beizhu1, 0, beizhu1_byte.length);
		System.arraycopy(beizhu1, 0, condition, 32 * 7, beizhu1.length);

		byte[] beizhu2 = new byte[32];
		byte[] beizhu2_byte = Tools.transferStringToGBKByte(mConditionBeizhu2);
		if (beizhu2_byte.length > 32) {
			return false;
		}
		System.arraycopy(beizhu2_byte, 0, beizhu2, 0, beizhu2_byte.length);
		System.arraycopy(beizhu2, 0, condition, 32 * 8, beizhu2.length);

		// The weight bounds follow at offsets 288 and 292 (32 * 9 + 4), four bytes each via
		// CTab.IntToBin, and bytes 296-319 of the block stay zero.
		byte[] minWeight = new byte[4];
		CTab.IntToBin(minWeight, 0, mConditionJingZhongStart);
		System.arraycopy(minWeight, 0, condition, 32 * 9, minWeight.length);

		byte[] maxWeight = new byte[4];
		CTab.IntToBin(maxWeight, 0, mConditionJingZhongEnd);
		System.arraycopy(maxWeight, 0, condition, 288 + 4, maxWeight.length);

		// add sn set, date and condition to data
		byte[] data = new byte[720];
		// The end goes at 256 + 8 = 264 and the conditions at 256 + 8 + 8 = 272.
		System.arraycopy(snSet, 0, data, 0, snSet.length);
		System.arraycopy(start, 0, data, 256, start.length);
		System.arraycopy(end, 0, data, 256 + start.length, end.length);
		System.arraycopy(condition, 0, data, 256 + start.length + end.length, condition.length);

		sendCmdRequest(CMD_CODE_SEARCH_MULTIPLE_DEVICES_HENG_RECORD_COUNT_CODE, data, getString(R.string.waiting_for_loading_info));

		return true;
	}

	/**
	 * Only forwards to SuperActivity.
	 */
	@Override
	protected boolean sendCmdRequest(int cmdCode, byte[] cmdData, String waitingMsg) {
		return super.sendCmdRequest(cmdCode, cmdData, waitingMsg);
	}

	/**
	 * The superclass handles the reply first, and only replies to this command are processed
	 * further here. On success the reply must hold at least 76 bytes; the first 32 are skipped and
	 * the next 44 are decoded as one HengCount. A shorter reply shows the abnormal-data tip, and a
	 * non-zero result code shows the text from getResultString.
	 */
	@Override
	protected void getCmdResponse(int sendCmdCode, byte[] realResponse, int resultCode) {
		super.getCmdResponse(sendCmdCode, realResponse, resultCode);

		if (sendCmdCode == CMD_CODE_SEARCH_MULTIPLE_DEVICES_HENG_RECORD_COUNT_CODE) {
			if (resultCode == 0) {
				if (realResponse.length >= 32 + 44) {
					byte[] result = new byte[44];
					System.arraycopy(realResponse, 32, result, 0, result.length);
					HengCount hc = new HengCount(result, 0);
					updateView(hc);
				} else {
					showTip(getString(R.string.server_data_abnormal));
				}
			} else {
				showTip(getResultString(resultCode));
			}
		}
	}

	/**
	 * Updates are posted with runOnUiThread, so they run on the UI thread whichever thread calls
	 * this. The result panel becomes visible on the first result. Weights get a " (kg)" suffix,
	 * while money, both marks and the getTime value in the truck-count view are shown as plain
	 * numbers.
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

				tare.setText(new StringBuilder(String.valueOf(hc.getPi())).append(" (kg)").toString());

				gross.setText(new StringBuilder(String.valueOf(hc.getMao())).append(" (kg)").toString());

				net.setText(new StringBuilder(String.valueOf(hc.getJing())).append(" (kg)").toString());

				shi_zhong.setText(new StringBuilder(String.valueOf(hc.getCount())).append(" (kg)").toString());

				money.setText(String.valueOf((hc.getMoney())));

				mark1.setText(String.valueOf(hc.getMark1()));

				mark2.setText(String.valueOf(hc.getMark2()));

				totalNum.setText(String.valueOf(hc.getTime()));

			}
		});
	}

	/**
	 * Copies the dialog's selection into the existing list and drops earlier choices, so an empty
	 * selection clears it.
	 */
	@Override
	public void setSelectedSNList(List<String> choosedSNList) {
		if (choosedSN != null) {
			choosedSN.clear();
			choosedSN.addAll(choosedSNList);
		}
	}

	/**
	 * A nested class that writes its results straight into the hosting activity's condition fields.
	 */
	public static class MultiEditDialog extends DialogFragment {

		/**
		 * Input fields bound in onCreateView. initView fills them from the activity, and
		 * checkCondition reads them back.
		 */
		private EditText mConditionCheHaoEdit;
		private EditText mConditionHuoHaoEdit;
		private EditText mConditionChuHuoEdit;
		private EditText mConditionRuHuoEdit;
		private EditText mConditionYunShuEdit;
		private EditText mConditionSiBangEdit;
		private EditText mConditionBangTitleEdit;
		private EditText mConditionBeizhu1Edit;
		private EditText mConditionBeizhu2Edit;
		private TextView mOKBtn;
		private TextView mCancelBtn;
		private EditText mConditionJingZhongStartEdit;
		private EditText mConditionJingZhongEndEdit;

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			// Removes the dialog title bar while keeping the current theme.
			setStyle(DialogFragment.STYLE_NO_TITLE, getTheme());
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			View view = inflater.inflate(R.layout.multi_edit_dialog_layout, container, false);

			mConditionCheHaoEdit = (EditText) view.findViewById(R.id.condition_che_hao_edit);
			mConditionHuoHaoEdit = (EditText) view.findViewById(R.id.condition_huo_hao_edit);
			mConditionChuHuoEdit = (EditText) view.findViewById(R.id.condition_chu_huo_edit);
			mConditionRuHuoEdit = (EditText) view.findViewById(R.id.condition_chu_ru_edit);
			mConditionYunShuEdit = (EditText) view.findViewById(R.id.condition_yun_shu_edit);
			mConditionSiBangEdit = (EditText) view.findViewById(R.id.condition_si_bang_edit);
			mConditionBangTitleEdit = (EditText) view.findViewById(R.id.condition_bang_title_edit);
			mConditionBeizhu1Edit = (EditText) view.findViewById(R.id.condition_bei_zhu_1_edit);
			mConditionBeizhu2Edit = (EditText) view.findViewById(R.id.condition_bei_zhu_2_edit);
			mConditionJingZhongStartEdit = (EditText) view.findViewById(R.id.condition_jing_zhong_start_edit);
			mConditionJingZhongEndEdit = (EditText) view.findViewById(R.id.condition_jing_zhong_end_edit);

			mOKBtn = (TextView) view.findViewById(R.id.condition_ok_btn);
			mCancelBtn = (TextView) view.findViewById(R.id.condition_cancel_btn);

			return view;
		}

		/**
		 * Reads each field trimmed and stores it in the activity only if its GBK encoding fits in
		 * 32 bytes, the slot size that searchMultiDevicesHengCal checks again. Fields are handled
		 * in order, and the first one that is too long stops the method with a tip. Fields before
		 * it are already stored, and later ones keep their old values. This assumes the host is
		 * this activity, since the cast fails otherwise.
		 */
		private void checkCondition() {
			SearchMultipleDeviceHengRecordCountActivity activity = (SearchMultipleDeviceHengRecordCountActivity) getActivity();
			String cheHao = mConditionCheHaoEdit.getEditableText().toString().trim();
			byte[] cheHaoByte = Tools.transferStringToGBKByte(cheHao);
			if (cheHaoByte.length > 32) {
				activity.showTip(getResources().getString(R.string.input_car_num_length_error));
				return;
			} else {
				activity.mConditionCheHao = cheHao;
			}

			String huoHao = mConditionHuoHaoEdit.getEditableText().toString().trim();
			byte[] huoHaoByte = Tools.transferStringToGBKByte(huoHao);
			if (huoHaoByte.length > 32) {
				activity.showTip(getResources().getString(R.string.input_gross_num_length_error));
				return;
			} else {
				activity.mConditionHuoHao = huoHao;
			}

			String chuHuo = mConditionChuHuoEdit.getEditableText().toString().trim();
			byte[] chuHuoByte = Tools.transferStringToGBKByte(chuHuo);
			if (chuHuoByte.length > 32) {
				activity.showTip(getResources().getString(R.string.input_chu_huo_length_error));
				return;
			} else {
				activity.mConditionChuHuo = chuHuo;
			}

			String ruHuo = mConditionRuHuoEdit.getEditableText().toString().trim();
			byte[] ruhuoByte = Tools.transferStringToGBKByte(ruHuo);
			if (ruhuoByte.length > 32) {
				activity.showTip(getResources().getString(R.string.input_ru_huo_length_error));
				return;
			} else {
				activity.mConditionRuHuo = ruHuo;
			}

			String yunshu = mConditionYunShuEdit.getEditableText().toString().trim();
			byte[] yunshuByte = Tools.transferStringToGBKByte(yunshu);
			if (yunshuByte.length > 32) {
				activity.showTip(getResources().getString(R.string.input_yun_shu_length_error));
				return;
			} else {
				activity.mConditionYunShu = yunshu;
			}

			String siBang = mConditionSiBangEdit.getEditableText().toString().trim();
			byte[] siBangByte = Tools.transferStringToGBKByte(siBang);
			if (siBangByte.length > 32) {
				activity.showTip(getResources().getString(R.string.input_si_bang_length_error));
				return;
			} else {
				activity.mConditionSiBang = siBang;
			}

			String bangTitle = mConditionBangTitleEdit.getEditableText().toString().trim();
			byte[] bangTitleByte = Tools.transferStringToGBKByte(bangTitle);
			if (bangTitleByte.length > 32) {
				activity.showTip(getResources().getString(R.string.input_bang_title_length_error));
				return;
			} else {
				activity.mConditionBandTitle = bangTitle;
			}

			String beizhu1 = mConditionBeizhu1Edit.getEditableText().toString().trim();
			byte[] beizhu1Byte = Tools.transferStringToGBKByte(beizhu1);
			if (beizhu1Byte.length > 32) {
				activity.showTip(getResources().getString(R.string.input_beizhu1_length_error));
				return;
			} else {
				activity.mConditionBeizhu1 = beizhu1;
			}

			String beizhu2 = mConditionBeizhu2Edit.getEditableText().toString().trim();
			byte[] beizhu2Byte = Tools.transferStringToGBKByte(beizhu2);
			if (beizhu2Byte.length > 32) {
				activity.showTip(getResources().getString(R.string.input_beizhu2_length_error));
				return;
			} else {
				activity.mConditionBeizhu2 = beizhu2;
			}
			// Both weights must parse as int, and an empty field also throws
			// NumberFormatException. If the start parses and the end does not, the start has
			// already been stored.
			String jingZhongStart = mConditionJingZhongStartEdit.getEditableText().toString().trim();
			String jingZhongEnd = mConditionJingZhongEndEdit.getEditableText().toString().trim();
			try {
				activity.mConditionJingZhongStart = Integer.parseInt(jingZhongStart);
				activity.mConditionJingZhongEnd = Integer.parseInt(jingZhongEnd);
			} catch (NumberFormatException e) {
				Log.e("input digital format exception", e);
				activity.showTip(getString(R.string.condition_jing_zhong_format_error));
				return;
			}

		}

		/**
		 * Prefills the fields from the activity, so reopening the dialog shows the last stored
		 * filters. Weights are shown as text, so 0 appears as "0".
		 */
		private void initView() {
			SearchMultipleDeviceHengRecordCountActivity activity = (SearchMultipleDeviceHengRecordCountActivity) getActivity();
			mConditionCheHaoEdit.setText(activity.mConditionCheHao);
			mConditionHuoHaoEdit.setText(activity.mConditionHuoHao);
			mConditionChuHuoEdit.setText(activity.mConditionChuHuo);
			mConditionRuHuoEdit.setText(activity.mConditionRuHuo);
			mConditionYunShuEdit.setText(activity.mConditionYunShu);
			mConditionSiBangEdit.setText(activity.mConditionSiBang);
			mConditionBangTitleEdit.setText(activity.mConditionBandTitle);
			mConditionBeizhu1Edit.setText(activity.mConditionBeizhu1);
			mConditionBeizhu2Edit.setText(activity.mConditionBeizhu2);
			mConditionJingZhongStartEdit.setText(String.valueOf(activity.mConditionJingZhongStart));
			mConditionJingZhongEndEdit.setText(String.valueOf(activity.mConditionJingZhongEnd));

		}

		/**
		 * initView runs here because by this point the views from onCreateView exist and
		 * getActivity returns the host.
		 */
		@Override
		public void onActivityCreated(Bundle arg0) {
			super.onActivityCreated(arg0);
			initView();
			mOKBtn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// The dialog closes even when checkCondition stopped on an error. The tip is
					// then the only signal, and partly stored values stay as checkCondition left
					// them.
					checkCondition();
					dismiss();
				}
			});

			mCancelBtn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					dismiss();
				}
			});

		}

	}

}
