/*
 * Lets the user pick a date range of up to 31 days and optional car-number and gross-weight
 * filters, then asks the server for one day's totals at a time and lists them with summed totals
 * in a footer. The search button checks the range, clears the rows, fixes the start bytes and
 * sends the first request. A background thread started in onCreate polls for each reply, adds one
 * row per good reply and requests the next day until intervalDay rows exist, then fills the list
 * on the UI thread. The sending code and that thread share isSendCmdOut, mSendCmdCode and
 * mSendCmdTime, and clickFlag blocks a new search until a sequence ends or fails.
 */
package keli.sensor.client.instrument.activity;

import android.app.DatePickerDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import keli.sensor.client.app.CTab;
import keli.sensor.client.app.CUserBase;
import keli.sensor.client.app.CUserClient;
import keli.sensor.client.instrument.utils.Tools;
import keli.sensor.client.instrument.widget.DatePickerFragment;
import keli.sensor.client.smartInstrument.R;

public class DeviceDataCalculateActivity extends SuperActivity implements DatePickerDialog.OnDateSetListener{
	/**
	 * Months are zero-based, as Calendar and DatePicker give them; one is added only for display
	 * and for the request bytes.
	 */
	private int mStartYear, mStartMonth, mStartDay; //开始查询时间年月日
	private int mEndYear, mEndMonth, mEndDay; 		//结束查询时间年月日
	private TextView mStartDateTextView = null; 	//开始查询时间
	private TextView mEndDateTextView = null;		//结束查询时间
	private EditText mCarNumEdit = null;
	private EditText mGrossNumEdit = null;
	private ListView mListView = null;
	/**
	 * Raw bytes of the "gprs" intent extra, from which mGprs is built; its gprsSn goes into the
	 * last 8 bytes of every request.
	 */
	private byte[] mGprsByte = null;
	private CUserBase.GPRS_BASE_INFO mGprs = null;
	private String mCarNum = "";
	private String mGrossNum = "";
	private CUserClient mCUserClient = null;
	/**
	 * Volatile because the UI thread and the polling thread both read and write these.
	 */
	private volatile boolean isInterupted = false, isSendCmdOut = false;
	private volatile int mSendCmdCode = 0;
	private volatile long mSendCmdTime = 0;
	private int dateFlag = 0; //1代表开始查询时间选择框,2代表结束查询时间选择框
	/**
	 * Number of days in the range, counting both ends, set by checkIntervalDay; the polling thread
	 * stops requesting once mList holds this many rows.
	 */
	private int intervalDay = 0;
	/**
	 * True while no request sequence is running; a search tap is ignored while it is false, and
	 * every end or failure path sets it back.
	 */
	private boolean clickFlag = true;
	private View mHeader;
	private View mFootView;
	/**
	 * One map per day with "car" and "weight" as decimal strings; the polling thread appends to it
	 * and the adapter reads the same list.
	 */
	private List<Map<String, String>> mList = new ArrayList<Map<String, String>>();
	private byte[] mSearchStart = null; // the start of the search that gave the rows, which label them
	
	@Override
	protected void onCreate(Bundle savedInstances) {
		super.onCreate(savedInstances);
		setContentView(R.layout.activity_device_data_calculate_layout);
		setCustomTitle(getString(R.string.function_menu_data_count));
		// Runs before initView and sets both dates to today, so the form always opens on a one-day
		// range.
		settingSearchDeviceData();
		initView();
		
		enableTitleBackButton(R.drawable.back_arrow, new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				onBackPressed();
			}
		});
		
        // Must be set before mGprs is built below and before the polling thread starts, since both
        // use it.
        mCUserClient = getSmartApplication().getCUserClient();
		
		enableTitleFunctionButton(R.drawable.search_history, new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				findViewById(R.id.data_calculate_linearlayout).setVisibility(View.VISIBLE);
				// Reopening the form resets both dates to today and binds the listeners again.
				settingSearchDeviceData();
			}
		});
		
		mGprsByte = getIntent().getByteArrayExtra("gprs");

		mGprs = mCUserClient.new GPRS_BASE_INFO();
		mGprs.Set(mGprsByte, 0);
		
		// Started only after mGprs is built, because every request copies mGprs.gprsSn.
		mThread.start();
	}
	
	private void initView() {
		
		LayoutInflater inflater = LayoutInflater.from(this);
		mListView = (ListView) findViewById(R.id.device_data_listview);
		
		mHeader = inflater.inflate(R.layout.headerview_day_data_layout, mListView, false);
		mHeader.setVisibility(View.GONE);
		mListView.addHeaderView(mHeader);
		
		mFootView = inflater.inflate(R.layout.footview_day_data_layout, mListView, false);
		mFootView.setVisibility(View.GONE);
		mListView.addFooterView(mFootView);
	}
	
	private void settingSearchDeviceData() {

		final Calendar calendar = Calendar.getInstance();
		mStartYear = calendar.get(Calendar.YEAR);
		mStartMonth = calendar.get(Calendar.MONTH);
		mStartDay = calendar.get(Calendar.DAY_OF_MONTH);
		
		mEndYear = calendar.get(Calendar.YEAR);
		mEndMonth = calendar.get(Calendar.MONTH);
		mEndDay = calendar.get(Calendar.DAY_OF_MONTH);
		
		mStartDateTextView = (TextView) findViewById(R.id.data_calculate_start_date);
		startDateUpdateDisplay();
		mStartDateTextView.setOnClickListener(mListener);
		
		mEndDateTextView = (TextView) findViewById(R.id.data_calculate_end_date);
		endDateUpdateDisplay();
		mEndDateTextView.setOnClickListener(mListener);
		
		mCarNumEdit = (EditText) findViewById(R.id.data_calculate_car_num_edit);
		
		mGrossNumEdit = (EditText) findViewById(R.id.data_calculate_gross_num_edit);
		
		Button searchOk = (Button) findViewById(R.id.data_calculate_search_ok);
		searchOk.setOnClickListener(mListener);
		
		Button searchCancle = (Button) findViewById(R.id.data_calculate_search_cancle);
		searchCancle.setOnClickListener(mListener); 
	}
	
	/**
	 * Both dates are set to midnight and the gap is counted in whole days plus one: equal dates
	 * give 1, dates 30 days apart give 31 (allowed), 31 days apart give 32 (refused). Math.round
	 * absorbs small gaps that are not whole days, such as a daylight-saving hour (an example 30.96
	 * rounds to 31) or leftover milliseconds, since set() does not clear them. An end before the
	 * start shows an error and returns false.
	 */
	private boolean checkIntervalDay() {
		
		boolean result = false;
		
		Calendar startCalendar = Calendar.getInstance();
		startCalendar.set(mStartYear, mStartMonth, mStartDay, 0, 0, 0);
		
		Calendar endCalendar = Calendar.getInstance();
		endCalendar.set(mEndYear, mEndMonth, mEndDay, 0, 0, 0);
		
		if ((endCalendar.getTimeInMillis() - startCalendar.getTimeInMillis()) >= 0) {
			intervalDay = ((int)Math.round((endCalendar.getTimeInMillis() - startCalendar.getTimeInMillis())/(1000.0*24*3600))) + 1;
			if (intervalDay > 31) {
				showTip(getString(R.string.inout_date_interval_overtime));
			}else {
				result = true;
			}
		}else {
			showTip(getString(R.string.input_date_error));
		}
		return result;
	}
	
	/**
	 * 8-byte time layout used in requests: year as a short at bytes 0-1 via CTab.ShortToBin,
	 * one-based month at 2, day at 3; bytes 4-7 stay zero.
	 */
	private byte[] getStartTime(){
		byte[] time = new byte[8];
		CTab.ShortToBin(time, 0, (short)mStartYear);
		time[2] = (byte)(mStartMonth+1);
		time[3] = (byte)mStartDay;
		return time;
	}
	
	/**
	 * Turns the start bytes into a Date through Tools, adds intervalVal days so Calendar handles
	 * month and year rollover, and writes the result into end in the getStartTime layout,
	 * including hour, minute and second at bytes 4-6; adding 2 to the last day of a 31-day month
	 * gives day 2 of the next month.
	 */
	private void getAddIntervalDate(byte[] start, byte[] end, int intervalVal) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(Tools.transferTime(Tools.transformByteTimeToString(start)));
		cal.add(Calendar.DAY_OF_MONTH, intervalVal);
		CTab.ShortToBin(end, 0, (short)cal.get(Calendar.YEAR));
		end[2] = (byte)(cal.get(Calendar.MONTH)+1);
		end[3] = (byte)cal.get(Calendar.DAY_OF_MONTH);
		end[4] = (byte)cal.get(Calendar.HOUR_OF_DAY);
		end[5] = (byte)(cal.get(Calendar.MINUTE));
		end[6] = (byte)(cal.get(Calendar.SECOND));
	}
	
	/**
	 * Builds the 144-byte request: date at 0-7, car text as GBK at 8-71, gross text at 72-135,
	 * both zero-padded, and the serial at 136-143. The edit fields are read again for every day's
	 * request, so their current text is what is sent.
	 */
	private void syncRemoteData(byte[] start, int intervalVal) {
		byte[] startTimeByte = new byte[8];
		byte[] carNumByte = new byte[64];
		byte[] grossNumByte = new byte[64];
		byte[] snByte = new byte[8];
		getAddIntervalDate(start, startTimeByte, intervalVal);
		mCarNum = mCarNumEdit.getEditableText().toString().trim();
		byte[] car = Tools.transferStringToGBKByte(mCarNum);
		// Text over 64 bytes stops the sequence here: no request is pending, so the polling thread
		// sends nothing more.
		if (car.length > carNumByte.length) {
			showTip(getString(R.string.input_car_num_length_error));
			hidenWaitingDialog();
			clickFlag = true;
		}else {
			System.arraycopy(car, 0, carNumByte, 0, car.length);
			mGrossNum = mGrossNumEdit.getEditableText().toString().trim();
			byte[] gross = Tools.transferStringToGBKByte(mGrossNum);
			if (gross.length > grossNumByte.length) {
				showTip(getString(R.string.input_gross_num_length_error));
				hidenWaitingDialog();
				clickFlag = true;
			}else {
				System.arraycopy(gross, 0, grossNumByte, 0, gross.length);
				System.arraycopy(mGprs.gprsSn, 0, snByte, 0, mGprs.gprsSn.length);
				byte[] sendData = new byte[144];
				System.arraycopy(startTimeByte, 0, sendData, 0, startTimeByte.length);
				System.arraycopy(carNumByte, 0, sendData, 8, carNumByte.length);
				System.arraycopy(grossNumByte, 0, sendData, (carNumByte.length+8), grossNumByte.length);
				System.arraycopy(snByte, 0, sendData, (sendData.length-8), snByte.length);
				
				// On a sent command the code and time are recorded for respon, which polls for
				// that code and gives up after 5 seconds.
				if (mCUserClient.IsLogin()) {
					if (mCUserClient.SetChanelCmd(8462, sendData, 0, sendData.length)) {
						mSendCmdCode = 8462;
						mSendCmdTime = System.currentTimeMillis();
						isSendCmdOut = true;
					}else {
						hidenWaitingDialog();
						clickFlag = true;
					}
				}else {
					showTip(getString(R.string.user_is_not_login, getSmartApplication().getUsername()));
					hidenWaitingDialog();
					clickFlag = true;
				}
			}
		}
		
	}
	
	/**
	 * Polls replies every 10 ms. Each good reply adds one day's record. num is the number of
	 * records in mList, which each search clears first, and the next request asks for the start
	 * date plus num days. The first request, offset 0, is sent by the search button. After
	 * intervalDay records the list is shown.
	 */
	private Thread mThread = new Thread(new Runnable() {
		
		@Override
		public void run() {
			int num = 0;
			while(!isInterupted){
				if (respon()) {
					num = mList.size();
					// Each good reply added one row, so the row count is both the progress check
					// and the next day offset.
					if (num == intervalDay) {
						num = 0;
						clickFlag = true;
						updateView();
						hidenWaitingDialog();
					}else {
						syncRemoteData(getStartTime(),num);
					}
				}
				try {
					Thread.sleep(10);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			isInterupted = false;
		}
	});
	
	private View.OnClickListener mListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.data_calculate_start_date:
				dateFlag = 1;
				showDatePickerDialog();
				break;
			case R.id.data_calculate_end_date:
				dateFlag = 2;
				showDatePickerDialog();
				break;
			case R.id.data_calculate_search_ok:
				// Ignored while a sequence runs, so two searches never share mList.
				if (clickFlag) {
					findViewById(R.id.data_calculate_linearlayout).setVisibility(View.GONE);
					mHeader.setVisibility(View.GONE);
					mFootView.setVisibility(View.GONE);
					findViewById(R.id.day_data_search_linearlayout).setVisibility(View.GONE);
					mListView.setAdapter(null); // the old rows and their condition go, also for a refused period
					if(checkIntervalDay()){
						showWaitingDialog(getString(R.string.waiting_for_loading_info));
						clickFlag = false;
						mList.clear();
						mSearchStart = getStartTime();
						// Offset 0 requests the start day itself; the polling thread sends offsets
						// 1 to intervalDay-1.
						syncRemoteData(mSearchStart,0);
					}	
				}
				break;
			case R.id.data_calculate_search_cancle:
				findViewById(R.id.data_calculate_linearlayout).setVisibility(View.GONE);
				break;

			default:
				break;
			}
		}
	};
	
	private void showDatePickerDialog() {
		DatePickerFragment dpf = new DatePickerFragment(this);
		dpf.show(getSupportFragmentManager(), "date_picker");
	}

	@Override
	public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
		
		// dateFlag was set by the tapped date field and decides which date the picked value
		// replaces.
		if (dateFlag == 1) {
			mStartYear = year;
			mStartMonth = monthOfYear;
			mStartDay = dayOfMonth;
			startDateUpdateDisplay();
		}
		else if (dateFlag == 2) {
			mEndYear = year;
			mEndMonth = monthOfYear;
			mEndDay = dayOfMonth;
			endDateUpdateDisplay();
		}
		
	}
	
	private void startDateUpdateDisplay() {
		// The stored month is zero-based, so one is added before display.
		mStartDateTextView.setText(new StringBuilder()
        .append(mStartYear).append("-")
        .append(pad(mStartMonth + 1)).append("-")
        .append(pad(mStartDay)));
	}
	
	private void endDateUpdateDisplay() {
		mEndDateTextView.setText(new StringBuilder()
        .append(mEndYear).append("-")
        .append(pad(mEndMonth + 1)).append("-")
        .append(pad(mEndDay)));
	}
	
	/**
	 * Returns true only when a reply to the pending command passes checkUserInfo with result code
	 * 0 and a row has been added; every other case returns false, and those that end the sequence
	 * also set clickFlag.
	 */
	private boolean respon() {
		
		if (!isSendCmdOut) {
			return false;
		}
		
		// Measured from the last send, so each day's request gets its own 5 seconds; on timeout
		// the pending state is cleared and the rows so far are never shown.
		if (System.currentTimeMillis()-mSendCmdTime > 5000) {
			hidenWaitingDialog();
			isSendCmdOut = false;
			clickFlag = true;
			showTip(getString(R.string.connect_server_overtime));
			return false;
		}
		
		byte[] response = new byte[1024];
		int[] length = new int[1];
		int[] resultCode = new int[1];
		
		// No reply yet: the request stays pending and the thread polls again after 10 ms.
		if (!mCUserClient.GetChanelCmd(mSendCmdCode, response, 0, length, resultCode)) {
			return false;
		}
		
		hidenWaitingDialog();	//隐藏等待界面
		
		isSendCmdOut = false;		
		
		// The row values are read from realResponse, which checkUserInfo is given along with the
		// raw reply and the logged-in credentials.
		byte[] realResponse = new byte[length[0]];
		
		String loginedUserName = getSmartApplication().getUsername();
		String loginedUserPassword = getSmartApplication().getUserPassword();
		
		if (checkUserInfo(response, realResponse, loginedUserName, loginedUserPassword)) {
			
			if (resultCode[0] == 0) {
				
				byte[] responseCarNumByte = new byte[4];
				byte[] responseGrossWeightByte = new byte[4];
				// Car count is the 4 bytes at offset 32 and gross weight the 4 bytes at 36, each
				// decoded by CTab.BinToInt.
				System.arraycopy(realResponse, 32, responseCarNumByte, 0, 4);
				System.arraycopy(realResponse, 36, responseGrossWeightByte, 0, 4);
				int carNum = CTab.BinToInt(responseCarNumByte, 0);
				int grossNum = CTab.BinToInt(responseGrossWeightByte, 0);
				
				Map<String, String> map = new HashMap<String, String>();
				map.put("car", String.valueOf(carNum));
				map.put("weight", String.valueOf(grossNum));
				mList.add(map);
				return true;
				
			}else {
				// A nonzero code ends the sequence; pending was already cleared above, so no
				// further request is sent.
				showTip(getResultString(resultCode[0]));
				clickFlag = true;
				return false;
			}
			
		}
		
		// Reached when checkUserInfo refuses the reply; the sequence ends the same way.
		clickFlag = true;
		return false;
	}
	
	private void updateView() {
		// Called from the polling thread, so all view work is posted to the UI thread.
		runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				LinearLayout linearlyout = (LinearLayout) findViewById(R.id.day_data_search_linearlayout);
				linearlyout.setVisibility(View.VISIBLE);
				TextView condition = (TextView) findViewById(R.id.day_data_search_condition_text);
				
				// The condition text uses mCarNum and mGrossNum as read for the last request.
				if (mCarNum.equals("") && mGrossNum.equals("")) {
					condition.setText(getString(R.string.day_data_condition_all));
				}else if (mCarNum.equals("") && !mGrossNum.equals("")) {
					condition.setText(getString(R.string.day_data_condition_gross_num, mGrossNum));
				}else if (!mCarNum.equals("") && mGrossNum.equals("")) {
					condition.setText(getString(R.string.day_data_condition_car_num, mCarNum));
				}else if (!mCarNum.equals("") && !mGrossNum.equals("")) {
					condition.setText(getString(R.string.day_data_condition_car_num, mCarNum) + 
							", " + getString(R.string.day_data_condition_gross_num, mGrossNum));
				}
				
				mHeader.setVisibility(View.VISIBLE);
				mFootView.setVisibility(View.VISIBLE);
				
                TextView carNumTextView = (TextView) mFootView.findViewById(R.id.day_data_car_num_total);
                TextView weightTextView = (TextView) mFootView.findViewById(R.id.day_data_weight_total);
				DayDataListViewAdapter adapter = new DayDataListViewAdapter(mList, getLayoutInflater());
                
				//小计车厢数量
                int carNumTotal = 0;
                //小计毛重
                int weightTotal = 0;
                // Weights are kilograms; the footer shows their sum in tonnes with three decimals,
                // so 12345 becomes "12.345".
                for (int i = 0; i < mList.size(); i++) {
					int carNum = Integer.parseInt(mList.get(i).get("car"));
					int weight = Integer.parseInt(mList.get(i).get("weight"));
					carNumTotal += carNum;
					weightTotal += weight;
				}			               
				
				carNumTextView.setText(String.valueOf(carNumTotal));
                weightTextView.setText(String.format(Locale.getDefault(), "%.3f", (float)weightTotal/1000));
                
				mListView.setAdapter(adapter);
			}
		});
	}
	
	private class DayDataListViewAdapter extends BaseAdapter {

		private List<Map<String, String>> mList = new ArrayList<Map<String, String>>();
		private LayoutInflater mInflater;
		
		public DayDataListViewAdapter(List<Map<String, String>> list, LayoutInflater inflater) {
			// Keeps the caller's list itself, so the adapter sees the same rows the activity
			// holds.
			mList = list;
			mInflater = inflater;
		}
		@Override
		public int getCount() {
			return mList.size();
		}

		@Override
		public Map<String, String> getItem(int position) {
			return mList.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Every row gets the same id.
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			
			// Rows are inflated once and then reused with their ViewHolder from the tag, so each
			// call must set all three texts.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.list_item_day_data, parent, false);
				
				holder.mDateTextView = (TextView)convertView.findViewById(R.id.day_data_date);
                holder.mCarNumTextView = (TextView)convertView.findViewById(R.id.day_data_car);
                holder.mWeightTextView = (TextView)convertView.findViewById(R.id.day_data_weight);
                
                convertView.setTag(holder);
			}else {
				holder = (ViewHolder)convertView.getTag();
			}
			
			// The adapter position is the day offset from mSearchStart, because the header row is
			// not counted in adapter positions.
			holder.mDateTextView.setText(getDateString(position));
			
	        holder.mCarNumTextView.setText(getItem(position).get("car"));

	        //kg转吨
	        holder.mWeightTextView.setText(String.format(Locale.getDefault(), "%.3f", (float)Integer.parseInt(getItem(position).get("weight"))/1000));
			
			return convertView;
		}
		
	}
	
	private class ViewHolder {
		TextView mDateTextView;
        TextView mCarNumTextView;
        TextView mWeightTextView;
	}
	
	/**
	 * Adds dayAmount days to the search start and formats it as year-month-day with zero-padded
	 * month and day.
	 */
	private String getDateString(int dayAmount) {

		Calendar calendar = Calendar.getInstance();
		// The start of the search that gave the rows, not the form's dates, which may have changed since.
		calendar.setTime(Tools.transferTime(Tools.transformByteTimeToString(mSearchStart)));
		calendar.add(Calendar.DAY_OF_MONTH, dayAmount);

		int theYear = calendar.get(Calendar.YEAR);
		int theMonth = calendar.get(Calendar.MONTH);
		theMonth += 1;
		int theDay = calendar.get(Calendar.DAY_OF_MONTH);

		return String.format(Locale.getDefault(), "%d-%02d-%02d", theYear, theMonth, theDay);
	}
	
	@Override
	protected void onDestroy() {
		// The polling loop checks this flag every 10 ms, so the thread ends soon after the
		// activity is destroyed.
		isInterupted = true;
		super.onDestroy();
	}
	
}
