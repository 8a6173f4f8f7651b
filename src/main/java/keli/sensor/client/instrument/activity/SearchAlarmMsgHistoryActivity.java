/*
 * Lets the user choose a start and end time and then loads one device's alarm records from the
 * user client's command channel into a paged list. Confirming the search checks the range, clears
 * the list and posts a BACKWARD message carrying the start time. The handler answers that message
 * by sending a 24-byte request. A background thread then posts message 0 every 100 ms so the same
 * handler polls for the reply, giving up after 5 seconds. Each reply is parsed into 20-byte
 * records, sorted by time and appended. The footer then offers the next page, starting one second
 * after the last record, and isLoading and isSearching keep at most one request in flight.
 */
package keli.sensor.client.instrument.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import keli.sensor.client.app.CTab;
import keli.sensor.client.app.CUserBase.GPRS_ALM;
import keli.sensor.client.instrument.utils.Tools;
import keli.sensor.client.instrument.widget.DateAndTimePickDialog;
import keli.sensor.client.instrument.widget.DateAndTimePickDialog.MyTimePickDialogListener;
import keli.sensor.client.smartInstrument.R;

public class SearchAlarmMsgHistoryActivity extends SuperActivity implements
		OnClickListener, MyTimePickDialogListener {
	/**
	 * Message code for "send a request starting at the time in msg.obj"; code 0 is the polling
	 * tick.
	 */
	private static final int BACKWARD = 0x11;
	/**
	 * Device serial from the "gprs_sn" intent extra; its first 8 bytes open every request, so it
	 * must hold at least 8 bytes.
	 */
	private byte[] mGprsSnByte = null;
	private ListView mHistoryListView = null;
	/**
	 * Records gathered so far across pages; the adapter shows a copy, so changes appear only after
	 * swapData.
	 */
	private List<GPRS_ALM> mHistoryList = new ArrayList<GPRS_ALM>();
	private HistoryAdapter mAdapter = null;
	private View mFootView = null;
	/**
	 * Wall-clock time the current request was sent, used by the 5000 ms timeout in the polling
	 * case.
	 */
	private long mStartLoadTime = 0;
	private boolean isSearching = false;
	private boolean isLoading = false;
	/**
	 * Set when a reply carries only the 32-byte header, so the footer shows "no more records"
	 * instead of a load link.
	 */
	private boolean isLoadFinish = false;
	/**
	 * Stops the polling loop once set in onDestroy; the thread clears it again on exit.
	 */
	private boolean isInterupted = false;
	private DateAndTimePickDialog mStartTimePickDialog;
	private DateAndTimePickDialog mEndTimePickDialog;
	private TextView mStartDateTextView;
	private TextView mEndDateTextView;
	/**
	 * Start and end fields hold Calendar values, so months are 0-based and get +1 whenever shown
	 * or encoded.
	 */
	private int mStartYear;
	private int mStartMonth;
	private int mStartDay;
	private int mStartHour;
	private int mStartMinute;
	private int mStartSecond;
	private int mEndYear;
	private int mEndMonth;
	private int mEndDay;
	private int mEndHour;
	private int mEndMinute;
	private int mEndSecond;
	/**
	 * Tells positiveListener which picker was opened: 1 for start, 2 for end, 0 before either.
	 */
	private int mDateFlag = 0;
	/**
	 * Collections.sort is stable, so records that compare equal keep the order they had in the
	 * reply.
	 */
	private static final Comparator<GPRS_ALM> RECORD_COMPARATOR = new Comparator<GPRS_ALM>() {
		public int compare(GPRS_ALM alm1, GPRS_ALM alm2) {
			 // Order depends only on CTab.CompareByteTime, and equal times give 0.
			 boolean after = CTab.CompareByteTime(alm1.createTime, alm2.createTime);
			 boolean before = CTab.CompareByteTime(alm2.createTime, alm1.createTime);
			 if (after == before) {
				 return 0;
			 }
			 return after ? 1 : -1;
		}
	};

	@Override
	protected void onCreate(Bundle savedInstances) {
		super.onCreate(savedInstances);
		// The device serial must be read before any request can be built.
		mGprsSnByte = getIntent().getByteArrayExtra("gprs_sn");
		setContentView(R.layout.activity_msg_search_layout);
		setCustomTitle(getString(R.string.search_alm_title));
		settingSearchTime();
		enableTitleBackButton(R.drawable.back_arrow, new OnClickListener() {

			@Override
			public void onClick(View v) {
				SearchAlarmMsgHistoryActivity.this.onBackPressed();
			}
		});
		enableTitleFunctionButton(R.drawable.search_history,
				new OnClickListener() {

					@Override
					public void onClick(View v) {
						settingSearchTime();
					}
				});
		initListView();
		// The polling thread is started once here; a Thread object cannot be started a second
		// time.
		mThread.start();
	}

	private void initListView() {
		mHistoryListView = (ListView) findViewById(R.id.search_alarm_msg_listview);
		LayoutInflater layout = LayoutInflater.from(this);
		// Inflated with the list as parent but not attached, then kept hidden until the first
		// reply arrives.
		mFootView = layout.inflate(R.layout.footview_history_layout,
				mHistoryListView, false);
		mFootView.setVisibility(View.GONE);
		mHistoryListView.addFooterView(mFootView);
		mAdapter = new HistoryAdapter(this);
		mAdapter.swapData(mHistoryList);
		mHistoryListView.setAdapter(mAdapter);
	}
	
	/**
	 * Resets the search panel to today 00:00:00 through the current time and shows it. This runs
	 * both on create and from the title search button.
	 */
	private void settingSearchTime() {
		LinearLayout linearlayout = (LinearLayout) findViewById(R.id.setting_search_alm_time_linearlayout);
		linearlayout.setVisibility(View.VISIBLE);
		Calendar calendar = Calendar.getInstance();
		mStartYear = calendar.get(Calendar.YEAR);
		mStartMonth = calendar.get(Calendar.MONTH);
		mStartDay = calendar.get(Calendar.DAY_OF_MONTH);
		// Hour, minute and second are zeroed before being read back, so the default start is
		// midnight of the current day.
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		mStartHour = calendar.get(Calendar.HOUR_OF_DAY);
		mStartMinute = calendar.get(Calendar.MINUTE);
		mStartSecond = calendar.get(Calendar.SECOND);

		Calendar calendar1 = Calendar.getInstance();
		mEndYear = calendar1.get(Calendar.YEAR);
		mEndMonth = calendar1.get(Calendar.MONTH);
		mEndDay = calendar1.get(Calendar.DAY_OF_MONTH);
		mEndHour = calendar1.get(Calendar.HOUR_OF_DAY);
		mEndMinute = calendar1.get(Calendar.MINUTE);
		mEndSecond = calendar1.get(Calendar.SECOND);
		mStartDateTextView = (TextView) linearlayout
				.findViewById(R.id.search_start_date);
		startDateUpdateDisplay();
		mStartDateTextView.setOnClickListener(this);
		mEndDateTextView = (TextView) linearlayout
				.findViewById(R.id.search_end_date);
		endDateUpdateDisplay();
		mEndDateTextView.setOnClickListener(this);
		TextView searchCancel = (TextView) linearlayout
				.findViewById(R.id.search_cancel);
		searchCancel.setOnClickListener(this);
		TextView searchOK = (TextView) linearlayout
				.findViewById(R.id.search_ok);
		searchOK.setOnClickListener(this);
	}
	
	private void showStartDateAndTimeDialog(){
		mStartTimePickDialog = new DateAndTimePickDialog(this);
		mStartTimePickDialog.showDateAndTimePickerDialog();
	}
	
	private void showEndDateAndTimeDialog() {
		mEndTimePickDialog = new DateAndTimePickDialog(this);
		mEndTimePickDialog.showDateAndTimePickerDialog();
	}

	/**
	 * Formats as year-month-day hour:minute:second, shifting the 0-based month to 1-based for
	 * display.
	 */
	private void startDateUpdateDisplay() {
		mStartDateTextView.setText(new StringBuilder().append(mStartYear)
				.append("-").append(pad(mStartMonth + 1)).append("-")
				.append(pad(mStartDay))
				.append(" ")
				.append(pad(mStartHour)).append(":")
				.append(pad(mStartMinute)).append(":").append(pad(mStartSecond)));
	}
	
	private void endDateUpdateDisplay() {
		mEndDateTextView.setText(new StringBuilder().append(mEndYear)
				.append("-").append(pad(mEndMonth + 1)).append("-")
				.append(pad(mEndDay))
				.append(" ")
				.append(pad(mEndHour)).append(":")
				.append(pad(mEndMinute)).append(":").append(pad(mEndSecond)));
	}
	
	/**
	 * Encodes the start time into 8 bytes: year via ShortToBin at offsets 0–1, then 1-based month,
	 * day, hour, minute and second at 2–6. Byte 7 stays zero.
	 */
	private byte[] getSearchStartTime() {
		byte[] time = new byte[8];
		CTab.ShortToBin(time, 0, (short) (mStartYear));
		time[2] = (byte) (mStartMonth + 1);
		time[3] = (byte) mStartDay;
		time[4] = (byte) mStartHour;
		time[5] = (byte) mStartMinute;
		time[6] = (byte) mStartSecond;
		return time;
	}
	
	/**
	 * The end fields are overwritten with 23:59:59 before comparing, so only the end date counts.
	 * The start must be strictly earlier. For example, start today at 00:00:00 and end today gives
	 * a positive difference and passes.
	 */
	private boolean isDateAvailable() {
		Calendar startCal = Calendar.getInstance();
		startCal.set(mStartYear, mStartMonth, mStartDay, mStartHour, mStartMinute, mStartSecond);
		long time1 = startCal.getTimeInMillis();
		
		Calendar endCal = Calendar.getInstance();
		endCal.set(Calendar.HOUR_OF_DAY, 23);
		endCal.set(Calendar.MINUTE, 59);
		endCal.set(Calendar.SECOND, 59);
		// These writes persist, but the end text view is not refreshed, so it can still show the
		// picked time.
		mEndHour = endCal.get(Calendar.HOUR_OF_DAY);
		mEndMinute = endCal.get(Calendar.MINUTE);
		mEndSecond = endCal.get(Calendar.SECOND);
		endCal.set(mEndYear, mEndMonth, mEndDay, mEndHour, mEndMinute, mEndSecond);
		long time2 = endCal.getTimeInMillis();
		
		return (time2 - time1) > 0;
		
	}

	// Polls the handler every 100 ms until the activity is destroyed
	private final Thread mThread = new Thread(new Runnable() {

		@Override
		public void run() {
			while (!isInterupted) {
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				mHandler.sendEmptyMessage(0);
			}
			isInterupted = false;
		}
	});

	private final Handler.Callback mCallback = new Handler.Callback() {

		@Override
		public boolean handleMessage(Message msg) {
			switch (msg.what) {
			case 0: {
				if (isLoading) {
					// A request unanswered after 5000 ms is dropped and the user is told loading
					// failed.
					if (System.currentTimeMillis() - mStartLoadTime > 5000L) {
						hidenWaitingDialog();
						isLoading = false;
						isSearching = false;
						showTip(getString(R.string.loading_info_fail));
						break;
					}

					byte[] respones = new byte[131104];
					int[] len = new int[1];
					int[] result = new int[1];
					// A false return means no reply yet. The loop breaks and the next 100 ms tick
					// tries again.
					if (!getSmartApplication()
							.getCUserClient()
							.GetChanelCmd(8451, respones, 0, len, result)) {
						break;
					}
					hidenWaitingDialog();
					isLoading = false;
					isSearching = false;
					// After checkUserInfo passes, the reply body is read from temp, not from the
					// raw response buffer.
					byte[] temp = new byte[len[0]];

					if (checkUserInfo(respones, temp, getSmartApplication()
							.getUsername(), getSmartApplication()
							.getUserPassword())) {
						if (result[0] != 0) {
							showTip(getResultString(result[0]));
							break;
						} else {
							// A length of exactly 32 is the header alone, meaning no records
							// remain after the requested start.
							if (len[0] == 32) {
								isSearching = false;
								isLoadFinish = true;
								updateFooterView(null);
								return false;
							}

							// 32-byte header followed by 20-byte alarm records
							List<GPRS_ALM> tempList = new ArrayList<GPRS_ALM>();
							byte[] buf = new byte[20];
							// A body that isn't a whole number of records is dropped with no
							// change to the list. The waiting dialog is already hidden at this
							// point.
							if (((len[0] - 32) % 20) != 0) {
								return false;
							}
							// For example, len 92 gives (92 − 32) / 20 = 3 records, copied from
							// offsets 32, 52 and 72.
							for (int i = 0; i < (len[0] - 32) / 20; i++) {
								GPRS_ALM alarm = getSmartApplication()
										.getCUserClient().new GPRS_ALM();
								System.arraycopy(temp, i * 20 + 32, buf, 0,
										buf.length);
								alarm.Set(buf, 0);
								tempList.add(alarm);
							}

							// Sorting first makes the last element the latest record, which sets
							// the next page's start.
							Collections.sort(tempList, RECORD_COMPARATOR);
							synchronized (mHistoryList) {
								if (mHistoryList.size() > 0) {
									mHistoryList.addAll(tempList);
								} else {
									mHistoryList.addAll(0, tempList);
								}
								byte[] nextLoadTime = new byte[8];
								// The next page starts one second after the newest record
								// received, so that record is not fetched again.
								Tools.timeAddOneSecond(
										tempList.get(tempList.size() - 1).createTime,
										nextLoadTime, 1);
								updateFooterView(nextLoadTime);
							}
							mAdapter.swapData(mHistoryList);
							isSearching = false;
						}
					}
				}
				break;
			}
			case BACKWARD: {
				// A new request is ignored while one is pending, so a footer click during a load
				// is dropped.
				if (isLoading || isSearching) {
					break;
				}
				// Request layout: bytes 0–7 are the device serial, 8–15 the start time and 16–23
				// the end time.
				byte[] data = new byte[16 + 8];
				byte[] start = new byte[8];
				byte[] end = new byte[8];
				byte[] time = (byte[]) msg.obj;
				getStartAndEndDate(time, start, end);
				System.arraycopy(mGprsSnByte, 0, data, 0, 8);
				System.arraycopy(start, 0, data, 8, 8);
				System.arraycopy(end, 0, data, 16, 8);
				if (getSmartApplication().getCUserClient().IsLogin()) {
					if (getSmartApplication()
							.getCUserClient()
							.SetChanelCmd(8451, data, 0, data.length)) {
						// The flags and the timeout clock are set only if the send succeeds. A
						// failed send leaves no visible message.
						mStartLoadTime = System.currentTimeMillis();
						isLoading = true;
						showWaitingDialog(getString(R.string.waiting_for_loading_info));
						isSearching = true;
					}
				} else {
					showTip(getString(R.string.user_is_not_login,
							getSmartApplication().getUsername()));
				}
				break;
			}
			}
			return true;
		}
	};
	private Handler mHandler = new Handler(mCallback);

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.search_start_date:
			mDateFlag = 1;
			showStartDateAndTimeDialog();
			break;
		case R.id.search_end_date:
			mDateFlag = 2;
			showEndDateAndTimeDialog();
			break;
		case R.id.search_cancel:
			findViewById(R.id.setting_search_alm_time_linearlayout)
			.setVisibility(View.GONE);
			break;
		case R.id.search_ok:
			findViewById(R.id.setting_search_alm_time_linearlayout)
					.setVisibility(View.GONE);
			// The request is only posted here, so clearing the list below still runs before any
			// reply is handled.
			if (isDateAvailable()) {
				isLoadFinish = false;
				loadRecord(getSearchStartTime());
			} else {
				showTip(getString(R.string.date_setting_error));
			}
			mHistoryList.clear();
			mAdapter.swapData(mHistoryList);
			break;
		default:
			break;
		}
	}

	@Override
	protected void onDestroy() {
		reset();
		// The polling thread sees this flag within about 100 ms and leaves its loop.
		isInterupted = true;
		super.onDestroy();
	}

	private void reset() {
		synchronized (mHistoryList) {
			mHistoryList.clear();
		}
		mAdapter.swapData(null);
	}

	/**
	 * Copies the whole of src into start, so src must be no longer than 8 bytes. end is filled in
	 * the same layout as getSearchStartTime, using the chosen end day at 23:59:59.
	 */
	private void getStartAndEndDate(byte[] src, byte[] start, byte[] end) {
		for (int i = 0; i < src.length; i++) {
			start[i] = src[i];
		}
		Calendar cal = Calendar.getInstance();
		cal.set(mEndYear, mEndMonth, mEndDay);
		cal.set(Calendar.HOUR_OF_DAY, 23);
		cal.set(Calendar.MINUTE, 59);
		cal.set(Calendar.SECOND, 59);
		CTab.ShortToBin(end, 0, (short) (cal.get(Calendar.YEAR)));
		end[2] = (byte) (cal.get(Calendar.MONTH) + 1);
		end[3] = (byte) cal.get(Calendar.DAY_OF_MONTH);
		end[4] = (byte) cal.get(Calendar.HOUR_OF_DAY);
		end[5] = (byte) cal.get(Calendar.MINUTE);
		end[6] = (byte) cal.get(Calendar.SECOND);
	}

	private void loadRecord(byte[] time) {
		// Only the latest pending request is kept; any BACKWARD message not yet handled is dropped
		// first.
		mHandler.removeMessages(BACKWARD);
		Message message = new Message();
		message.what = BACKWARD;
		message.obj = time;
		mHandler.sendMessage(message);
	}

	/**
	 * A null startTime, or a finished load, shows "no more records". Otherwise the footer text
	 * reloads from startTime when clicked.
	 */
	private void updateFooterView(final byte[] startTime) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mFootView.setVisibility(View.VISIBLE);
				TextView footText = (TextView) mFootView
						.findViewById(R.id.footer_text);
				if (!isLoadFinish && startTime != null) {
					footText.setText(R.string.click_up_to_load);
					footText.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View arg0) {
							loadRecord(startTime);
						}
					});
				} else {
					footText.setText(R.string.no_more_records);
				}
			}
		});
	}

	/**
	 * The pickers supply values only down to the minute, so seconds come from the current clock.
	 */
	@Override
	public void positiveListener() {
		if(mDateFlag == 1){
			mStartYear = mStartTimePickDialog.getYear();
			mStartMonth = mStartTimePickDialog.getMonth();
			mStartDay = mStartTimePickDialog.getDay();
			mStartHour = mStartTimePickDialog.getHour();
			mStartMinute = mStartTimePickDialog.getMinute();
			mStartSecond = Calendar.getInstance().get(Calendar.SECOND);
			startDateUpdateDisplay();
		}else if(mDateFlag == 2){
			mEndYear = mEndTimePickDialog.getYear();
			mEndMonth = mEndTimePickDialog.getMonth();
			mEndDay = mEndTimePickDialog.getDay();
			mEndHour = mEndTimePickDialog.getHour();
			mEndMinute = mEndTimePickDialog.getMinute();
			mEndSecond = Calendar.getInstance().get(Calendar.SECOND);
			endDateUpdateDisplay();
		}
		
	}

	@Override
	public void negativeListener() {
		
	}	

	/**
	 * Keeps its own copy of the records so the activity list can change without the view seeing
	 * partial updates.
	 */
	private class HistoryAdapter extends BaseAdapter {

		private List<GPRS_ALM> mList = new ArrayList<GPRS_ALM>();
		private LayoutInflater mInflater = null;

		public HistoryAdapter(Context context) {
			mInflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		/**
		 * Null clears the copy, which reset uses on destroy.
		 */
		private void swapData(List<GPRS_ALM> data) {
			mList.clear();
			if (data != null) {
				mList.addAll(data);
			}
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return mList != null ? mList.size() : 0;
		}

		@Override
		public GPRS_ALM getItem(int position) {
			return mList != null ? mList.get(position) : null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView != null
					&& convertView.getTag() instanceof ViewHolder) {
				holder = (ViewHolder) convertView.getTag();
			} else {
				holder = new ViewHolder();
				convertView = mInflater
						.inflate(
								R.layout.list_item_history_alarm_message_layout,
								parent, false);
				holder.mErrMsgTime = (TextView) convertView
						.findViewById(R.id.err_msg_history_time);
				holder.mErrMsgContent = (TextView) convertView
						.findViewById(R.id.err_msg_history_content);
				holder.mErrMsgAddr = (TextView) convertView
						.findViewById(R.id.err_msg_history_addr);
				holder.mErrMsgIcon = (ImageView) convertView
						.findViewById(R.id.error_msg_img);
				holder.mSuspectedCheat = (TextView) convertView
						.findViewById(R.id.alm_cheat_tip);
				convertView.setTag(holder);
			}
			holder.mAlarmMsg = mList.get(position);
			holder.mErrMsgTime.setText(Tools
					.transformByteTimeToString(holder.mAlarmMsg.createTime));
			// The record's code byte is read unsigned. The low 7 bits pick the message key, given
			// as a decimal string, and a value of 128 or more (the high bit) selects the "make"
			// wording over "recovery". For example, 161 has the high bit set and gives key "33".
			int code = CTab.ByteToUint8(holder.mAlarmMsg.code);
			if (getSmartApplication()
					.loadDefaultErrorMsgConfiguration()
					.get(String.valueOf(code & (0x7F))) != null) {
				// These listed codes, when the high bit is set, also show the suspected-cheating
				// tip and the break icon. Without the high bit they show the recovery icon.
				if ((code & (0x7F)) == 4
						|| (code & (0x7F)) == 33
						|| (code & (0x7F)) == 34
						|| (code & (0x7F)) == 54
						|| (code & (0x7F)) == 55
						|| (code & (0x7F)) == 67
						|| (code & (0x7F)) == 56
						|| (code & (0x7F)) == 63
						|| (code & (0x7F)) == 64) {
					if (code >= 128) {
						holder.mSuspectedCheat.setText(getString(R.string.suspected_cheating));
						// Code 67 with the high bit set gets an extra fixed suffix after the
						// "make" text.
						if((code & (0x7F)) == 67){
							holder.mErrMsgContent.setText(getSmartApplication()
									.loadDefaultErrorMsgConfiguration()
									.get(String.valueOf(code & (0x7F)))
									+ getString(R.string.err_msg_make) + ",疑似雷击、强电、断路");
						}else{
							holder.mErrMsgContent.setText(getSmartApplication()
									.loadDefaultErrorMsgConfiguration()
									.get(String.valueOf(code & (0x7F)))
									+ getString(R.string.err_msg_make));
						}
						holder.mErrMsgIcon.setImageResource(R.drawable.icon_safe_break);
					} else {
						holder.mSuspectedCheat.setText("");
						holder.mErrMsgContent.setText(getSmartApplication()
								.loadDefaultErrorMsgConfiguration()
								.get(String.valueOf(code & (0x7F)))
								+ getString(R.string.err_msg_recovery));
						holder.mErrMsgIcon.setImageResource(R.drawable.icon_safe_recovery);
					}
				} else {
					// Every branch sets the cheat tip, content and icon, because recycled rows
					// keep text from earlier records.
					holder.mSuspectedCheat.setText("");
					holder.mErrMsgContent.setText(getSmartApplication()
							.loadDefaultErrorMsgConfiguration()
							.get(String.valueOf(code & (0x7F)))
							+ (code >= 128 ? getString(R.string.err_msg_make)
									: getString(R.string.err_msg_recovery)));
					holder.mErrMsgIcon.setImageResource(R.drawable.icon_error_msg);
				}
			} else {
				holder.mSuspectedCheat.setText("");
				holder.mErrMsgContent
						.setText(getString(R.string.err_msg_no_code));
				holder.mErrMsgIcon.setImageResource(R.drawable.icon_error_msg);
			}
			// Address 128 or 129 names the device and 255 the server. Values 1–16 are shown as a
			// sensor number, and any other value leaves the field blank.
			int errAddr = CTab.ByteToUint8(holder.mAlarmMsg.addr);
			if (errAddr == 128) {
				holder.mErrMsgAddr
						.setText(getString(R.string.err_msg_device));
			} else if (errAddr == 129) {
				holder.mErrMsgAddr
						.setText(getString(R.string.err_msg_device));
			} else if (errAddr == 255) {
				holder.mErrMsgAddr
						.setText(getString(R.string.err_msg_server));
			} else if (1 <= errAddr && errAddr <= 16) {
				holder.mErrMsgAddr.setText(getString(R.string.err_msg_sensor,
						errAddr));
			} else {
				holder.mErrMsgAddr.setText("");
			}
			
			 // The raw code byte is captured for this row, since the click listener is rebuilt on
			 // every bind.
			 final byte code_b = holder.mAlarmMsg.code;
			 convertView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View arg0) {
					Intent intent = new Intent(SearchAlarmMsgHistoryActivity.this,
							AlmAnalyzeActivity.class);
					intent.putExtra("err_code", code_b);
					startActivity(intent);
				}
			});
			return convertView;
		}
	}

	/**
	 * Row views found once and kept in the row's tag, plus the record currently bound to that row.
	 */
	private class ViewHolder {
		private GPRS_ALM mAlarmMsg = null;
		private TextView mErrMsgTime = null;
		private TextView mErrMsgContent = null;
		private TextView mErrMsgAddr = null;
		private ImageView mErrMsgIcon = null;
		private TextView mSuspectedCheat = null;
	}
}
