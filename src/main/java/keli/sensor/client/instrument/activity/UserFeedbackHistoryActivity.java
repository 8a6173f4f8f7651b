/*
 * Shows a searchable history of user feedback records fetched from a server over channel command
 * 8260. The user picks a start date and time and an end date, and confirming posts a BACKWARD
 * message that builds a 20-byte request and sends it through the user client. A background thread
 * posts message 0 every 100 ms, and while isLoading is set each poll tries to read the reply,
 * giving up after 5 seconds. Replies are split into Feedback records and appended to mList, then
 * copied into the adapter. A full batch of 32 arms the list footer to request the next page,
 * starting one second after the last record's time.
 */
package keli.sensor.client.instrument.activity;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import keli.sensor.client.app.CTab;
import keli.sensor.client.instrument.obj.Feedback;
import keli.sensor.client.instrument.utils.Tools;
import keli.sensor.client.instrument.widget.DatePickerFragment;
import keli.sensor.client.instrument.widget.TimerPickerFragment;
import keli.sensor.client.smartInstrument.R;

public class UserFeedbackHistoryActivity extends SuperActivity implements View.OnClickListener, DatePickerDialog.OnDateSetListener, TimePickerDialog.OnTimeSetListener {
	/**
	 * Kept distinct from the poll code 0 so that removeMessages(BACKWARD) drops only queued
	 * requests and never the polling ticks.
	 */
	private static final int BACKWARD = 0x11;   //request records
	private ListView mFeedbackHistoryListView;
	private FeedbackAdapter mAdapter;
	private List<Feedback> mList = new ArrayList<Feedback>();
	private TextView mStartDateTextView, mStartTimeTextView, mEndDateTextView;
	//start time
	private int mStartYear, mStartMonth, mStartDay, mStartHour, mStartMinute, mStartSecond;
	//end time
	private int mEndYear, mEndMonth, mEndDay, mEndHour, mEndMinute, mEndSecond;
	private int dateFlag = 0; //1 while selecting the start date, 2 while selecting the end date
	/**
	 * A batch of exactly this many records is taken to mean the server may hold more, so the
	 * footer is armed for another page.
	 */
	private final int MAX_NUM = 32;//record num

	private View mFootView = null;
	private long mStartLoadTime = 0;
	/**
	 * isLoading and isSearching block a new request while one is pending; isLoadFinish stops the
	 * footer from requesting further pages.
	 */
	private boolean isSearching = false, isLoading = false, isLoadFinish = false;
	private boolean isInterupted = false;

	@Override
	protected void onCreate(Bundle savedInstances) {
		super.onCreate(savedInstances);
		setContentView(R.layout.activity_user_feedback_history_layout);
		setCustomTitle(getString(R.string.feedback_history_title));
		enableTitleFunctionButton(R.drawable.search_history, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A new search is allowed to page again, and settingSearchTime resets every picker
				// field to today.
				isLoadFinish = false;
				settingSearchTime();
			}
		});
		enableTitleBackButton(R.drawable.back_arrow, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		initView();
		// The thread is started once here; its ticks are delivered to mHandler, which binds the
		// looper of the thread that built the activity.
		mThread.start();
	}

	private void initView() {
		settingSearchTime();
		mFeedbackHistoryListView = (ListView) findViewById(R.id.feedback_history_listview);
		LayoutInflater inflater = LayoutInflater.from(this);
		mFootView = inflater.inflate(R.layout.footview_history_layout, mFeedbackHistoryListView, false);
		mFootView.setVisibility(View.GONE);
		mFeedbackHistoryListView.addFooterView(mFootView);
		mAdapter = new FeedbackAdapter(this);
		// swapData copies the entries into the adapter's own list, so later changes to mList reach
		// the screen only through another swapData call.
		mAdapter.swapData(mList);
		mFeedbackHistoryListView.setAdapter(mAdapter);
	}

	/**
	 * Shows the search panel with start and end dates set to today and the start time set to
	 * 00:00:00, then rebinds the click listeners.
	 */
	private void settingSearchTime() {
		RelativeLayout relativelayout = (RelativeLayout) findViewById(R.id.feedback_history_search_layout);
		relativelayout.setVisibility(View.VISIBLE);
		final Calendar calendar = Calendar.getInstance();
		mStartYear = calendar.get(Calendar.YEAR);
		mStartMonth = calendar.get(Calendar.MONTH);
		mStartDay = calendar.get(Calendar.DAY_OF_MONTH);
		mEndYear = calendar.get(Calendar.YEAR);
		mEndMonth = calendar.get(Calendar.MONTH);
		mEndDay = calendar.get(Calendar.DAY_OF_MONTH);
		calendar.set(Calendar.HOUR_OF_DAY, 0);    //default is start time 00:00:00
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		mStartHour = calendar.get(Calendar.HOUR_OF_DAY);
		mStartMinute = calendar.get(Calendar.MINUTE);
		mStartSecond = calendar.get(Calendar.SECOND);

		mStartDateTextView = (TextView) relativelayout.findViewById(R.id.feedback_history_start_date_text);
		startDateUpdateDisplay();
		mStartDateTextView.setOnClickListener(this);

		mStartTimeTextView = (TextView) relativelayout.findViewById(R.id.feedback_history_start_time_text);
		timeUpdateDisplay();
		mStartTimeTextView.setOnClickListener(this);

		mEndDateTextView = (TextView) relativelayout.findViewById(R.id.feedback_history_end_date_text);
		endDateUpdateDisplay();
		mEndDateTextView.setOnClickListener(this);

		Button searchCancel = (Button) relativelayout.findViewById(R.id.feedback_history_search_cancel_btn);
		searchCancel.setOnClickListener(this);
		Button searchOK = (Button) relativelayout.findViewById(R.id.feedback_history_search_ok_btn);
		searchOK.setOnClickListener(this);
	}

	private void startDateUpdateDisplay(){
		// Months are held 0-based as Calendar gives them, hence the +1, so January with day 5
		// shows as year-01-05 after pad.
		mStartDateTextView.setText(mStartYear + "-" + pad(mStartMonth + 1) + "-" + pad(mStartDay));
	}
	private void endDateUpdateDisplay(){
		mEndDateTextView.setText(mEndYear + "-" + pad(mEndMonth + 1) + "-" + pad(mEndDay));
	}
	private void timeUpdateDisplay(){
		mStartTimeTextView.setText(new StringBuilder().append(pad(mStartHour)).append(":")
		.append(pad(mStartMinute)).append(":").append(pad(mStartSecond)));
	}
	@Override
	public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
		// dateFlag is set by onClick before the picker opens; when it is 0 the chosen date is
		// ignored.
		if(dateFlag == 1){       //start time
			mStartYear = year;
			mStartMonth = monthOfYear;
			mStartDay = dayOfMonth;
			startDateUpdateDisplay();
		}else if(dateFlag == 2){ //end time
			mEndYear = year;
			mEndMonth = monthOfYear;
			mEndDay = dayOfMonth;
			endDateUpdateDisplay();
		}
	}

	@Override
	public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
		mStartHour = hourOfDay;
		mStartMinute = minute;
		// Only the start time is set here, and its seconds come from the current clock rather than
		// from the picker.
		mStartSecond = Calendar.getInstance().get(Calendar.SECOND);
		timeUpdateDisplay();
	}

	private void showDatePickDialog(){
		DatePickerFragment dpf = new DatePickerFragment(this);
		dpf.show(getSupportFragmentManager(), "date_picker");
	}

	private void showTimePickDialog(){
		TimerPickerFragment tpf = new TimerPickerFragment(this);
		tpf.show(getSupportFragmentManager(),"time_picker");
	}
	private void disappearSearchLayout(){
		RelativeLayout relativeLayout = (RelativeLayout) findViewById(R.id.feedback_history_search_layout);
		relativeLayout.setVisibility(View.GONE);
	}
	private byte[] getSearchStartTime(){
		// Layout: bytes 0-1 hold the year via CTab.ShortToBin, 2 the 1-based month, 3 the day, 4-6
		// hour, minute and second, and byte 7 stays 0.
		byte[] time = new byte[8];
		CTab.ShortToBin(time, 0, (short)mStartYear);
		time[2] = (byte)(mStartMonth + 1);
		time[3] = (byte)mStartDay;
		time[4] = (byte)mStartHour;
		time[5] = (byte)mStartMinute;
		time[6] = (byte)mStartSecond;
		return time;
	}

	/**
	 * The check compares the start date at 00:00:00, ignoring the chosen start time, with the end
	 * date at 23:59:59, so a search within a single day passes. It also sets the end hour, minute
	 * and second fields to 23:59:59.
	 */
	private boolean isDateAvailable(){ //check the start date and end date if is available
		Calendar startCal = Calendar.getInstance();
		startCal.set(mStartYear, mStartMonth, mStartDay, 0,0,0);
		long time1 = startCal.getTimeInMillis();

		Calendar endCal = Calendar.getInstance();
		endCal.set(Calendar.HOUR_OF_DAY, 23);
		endCal.set(Calendar.MINUTE, 59);
		endCal.set(Calendar.SECOND, 59);
		mEndHour = endCal.get(Calendar.HOUR_OF_DAY);
		mEndMinute = endCal.get(Calendar.MINUTE);
		mEndSecond = endCal.get(Calendar.SECOND);
		endCal.set(mEndYear, mEndMonth, mEndDay, mEndHour, mEndMinute, mEndSecond);
		long time2 = endCal.getTimeInMillis();
		return time2 - time1 > 0;
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()){
			case R.id.feedback_history_start_date_text:
				dateFlag = 1;
				showDatePickDialog();
				break;
			case R.id.feedback_history_start_time_text:
				showTimePickDialog();
				break;
			case R.id.feedback_history_end_date_text:
				dateFlag = 2;
				showDatePickDialog();
				break;
			case R.id.feedback_history_search_cancel_btn:
				disappearSearchLayout();
				break;
			case R.id.feedback_history_search_ok_btn:
				disappearSearchLayout();
				// The request is only queued here, so the clear below runs before the handler
				// processes it, and the first batch then lands in an empty mList.
				if(isDateAvailable()){
					loadRecord(getSearchStartTime());
				}else{
					showTip(getString(R.string.date_setting_error));
				}
				mList.clear();
				mAdapter.swapData(mList);
				break;
			default:
				break;
		}
	}

	private void loadRecord(byte[] time){
		// Dropping a still-queued request means only the latest start time is sent.
		mHandler.removeMessages(BACKWARD);
		Message message = new Message();
		message.what = BACKWARD;
		message.obj = time;
		mHandler.sendMessage(message);
	}

	/**
	 * start is a straight copy of src, so both need at least src.length bytes. end is always the
	 * chosen end date at 23:59:59, so paging moves only the start.
	 */
	private void getStartAndEndDate(byte[] src, byte[] start, byte[] end){
		for(int i = 0; i < src.length; i++){
			start[i] = src[i];
		}
		//end time is the end date at 23:59:59
		Calendar cal = Calendar.getInstance();
		cal.set(mEndYear, mEndMonth, mEndDay);
		cal.set(Calendar.HOUR_OF_DAY,  23);
		cal.set(Calendar.MINUTE, 59);
		cal.set(Calendar.SECOND, 59);
		CTab.ShortToBin(end, 0, (short)cal.get(Calendar.YEAR));
		end[2] = (byte)(cal.get(Calendar.MONTH) + 1);
		end[3] = (byte)cal.get(Calendar.DAY_OF_MONTH);
		end[4] = (byte)(cal.get(Calendar.HOUR_OF_DAY));
		end[5] = (byte)cal.get(Calendar.MINUTE);
		end[6] = (byte)cal.get(Calendar.SECOND);
	}

	private class FeedbackAdapter extends BaseAdapter {
		private List<Feedback> list = new ArrayList<Feedback>();
		private LayoutInflater inflater;
		public FeedbackAdapter(Context context) {
			inflater = (LayoutInflater)context.getSystemService(LAYOUT_INFLATER_SERVICE);
		}
		/**
		 * The adapter list is cleared first, and notifyDataSetChanged runs only when addAll
		 * changed it; null or empty data clears it without a notify.
		 */
		private void swapData(List<Feedback> data){
			list.clear();
			if(data != null && list.addAll(data)){
				notifyDataSetChanged();
			}
		}
		@Override
		public int getCount() {
			return list.size();
		}
		@Override
		public Feedback getItem(int position) {
			return list.get(position);
		}
		@Override
		public long getItemId(int position) {
			return 0;
		}
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// Rows are recycled: a new row is inflated only when no convertView is given, and its
			// TextViews are cached in the tag.
			if(convertView == null){
				holder = new ViewHolder();
				convertView = inflater.inflate(R.layout.item_feedback_layout, parent, false);
				holder.mContent = (TextView)convertView.findViewById(R.id.feedback_history_content_text);
				holder.mPhone = (TextView)convertView.findViewById(R.id.feedback_history_phone_text);
				holder.mName = (TextView)convertView.findViewById(R.id.feedback_history_name_text);
				holder.mTime = (TextView)convertView.findViewById(R.id.feedback_history_time_text);
				convertView.setTag(holder);
			}else{
				holder = (ViewHolder)convertView.getTag();
			}
			String time = Tools.transformByteTimeToString(getItem(position).getTime());
			// The name, phone and content fields are decoded as GBK using each array's full
			// length.
			String name = Tools.transferGbkByteToString(getItem(position).getName(), getItem(position).getName().length);
			String phone = Tools.transferGbkByteToString(getItem(position).getPhone(), getItem(position).getPhone().length);
			String content = Tools.transferGbkByteToString(getItem(position).getContent(), getItem(position).getContent().length);
			holder.mContent.setText(content);
			holder.mPhone.setText(phone);
			holder.mName.setText(name);
			holder.mTime.setText(time);
			return convertView;
		}
	}
	private Handler.Callback mCallback = new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			switch (msg.what){
				// A polling tick from mThread, which does nothing unless a request is pending.
				case 0:
					if(isLoading){
						// The window is measured from mStartLoadTime, set when SetChanelCmd
						// succeeded.
						if(System.currentTimeMillis() - mStartLoadTime <= 5000){
							byte[] response = new byte[65568];
							int[] length = new int[1];
							int[] resultCode = new int[1];
							// If no reply is available this returns false and isLoading stays set,
							// so the next tick 100 ms later tries again.
							if(getSmartApplication().getCUserClient()
									.GetChanelCmd(8260, response, 0, length, resultCode)){

								hidenWaitingDialog();
								isLoading = false;
								isSearching = false;
								// Parsing below reads realResponse, of the reported length, after
								// checkUserInfo has been given both buffers.
								byte[] realResponse = new byte[length[0]];
								String userName = getSmartApplication().getUsername();
								String userPassword = getSmartApplication().getUserPassword();
								//1.check user info
								if(checkUserInfo(response, realResponse, userName, userPassword)){
									//2.check the result code;
									if(resultCode[0] == 0){
										//3.check the records
										if(length[0] == 32 + 4){//no records,
											// A reply of only the 32-byte header plus the 4-byte
											// length field carries no records.
											isSearching = false;
											isLoadFinish = true;
											updateFooterView(null); //nothing to load
											return false;
										}
										// Each record after offset 36 is len + 88 bytes: 16
										// username, 8 time, 32 name, 32 phone, then len content
										// bytes. Example: len = 100 and length = 412 give (412-36)
										// % 188 == 0, so there are two records at offsets 36 and
										// 224.
										List<Feedback> tempList = new ArrayList<Feedback>();
										byte[] lengthByte = new byte[4];
										int len;
										System.arraycopy(realResponse, 32, lengthByte, 0 , 4);
										len = CTab.BinToInt(lengthByte, 0);
										// If the sizes do not divide evenly, the reply is dropped
										// with the loading flags already cleared and mList
										// untouched.
										if(len >= 0 && len <= length[0] - 32 - 4 - 88
												&& (length[0] - 32 - 4) % (len + 88) == 0) { //record length == n *(length + 88), n is the num
											for(int i = 0; i < (length[0] - 32 - 4) / (len + 88); i++){ //separate the records
												byte[] data = new byte[len + 88];
												System.arraycopy(realResponse, data.length * i + 36,  data, 0, data.length);
												byte[] usernameByte = new byte[16];
												byte[] timeByte = new byte[8];
												byte[] nameByte = new byte[32];
												byte[] phoneByte = new byte[32];
												byte[] contentByte = new byte[len];
												System.arraycopy(data, 0, usernameByte, 0, 16);
												System.arraycopy(data, 16, timeByte, 0, 8);
												System.arraycopy(data, 24, nameByte, 0, 32);
												System.arraycopy(data, 56, phoneByte, 0, 32);
												System.arraycopy(data, 88, contentByte, 0, len);
												Feedback fb = new Feedback(usernameByte, timeByte, nameByte, phoneByte, contentByte);
												tempList.add(fb);
											}
											synchronized (mList) {
												// A non-empty mList means this batch is a further
												// page asked for from the footer, since the OK
												// button empties mList.
												if(mList.size() > 0){//not refresh
													mList.addAll(tempList); //bottom
												}else{
													mList.addAll(0,tempList); //top
												}
												// The next page starts one second after the last
												// record's time, so that record is not fetched
												// again.
												if(tempList.size() == MAX_NUM){   //record number is 32 ,it may have more record on the server
													byte[] newTime = new byte[8];
													Tools.timeAddOneSecond(tempList.get(tempList.size() - 1).getTime(), newTime, 1);
													updateFooterView(newTime);
												}else{
													isLoadFinish = true;
													updateFooterView(null); //nothing to load
												}
												isSearching = false;
												mAdapter.swapData(mList);
											}
										}
									}else{
										// The flags were already cleared above, so a failing
										// result code ends the load after this tip.
										showTip(getResultString(resultCode[0]));
									}
								}
							}
						}else{//if loading time exceeds 5 seconds
							// After 5 seconds without a reply the pending request is abandoned,
							// and later replies are ignored because isLoading is false.
							hidenWaitingDialog();
							isLoading = false;
							isSearching = false;
							showTip(getString(R.string.loading_info_fail));
						}
					}
					break;
				case BACKWARD:
					// A request arriving while another is pending is dropped and never retried.
					if(!isLoading && !isSearching){
						byte[] start = new byte[8];
						byte[] end = new byte[8];
						byte[] src = (byte[])msg.obj;
						getStartAndEndDate(src, start, end); //get two kinds of time(8bytes)
						byte[] flag = new byte[4];
						// Layout: 4 zero flag bytes, then the 8-byte start time at offset 4 and
						// the 8-byte end time at offset 12.
						byte[] data = new byte[20];      //buffer to send
						System.arraycopy(flag, 0, data, 0, 4);//4 bytes is flag
						System.arraycopy(start, 0 , data, 4, 8); //8 bytes is start time
						System.arraycopy(end, 0, data, 12, 8);   //8 bytes is end time
						if(getSmartApplication().getCUserClient().IsLogin()){
							if(getSmartApplication().getCUserClient()
									.SetChanelCmd(8260, data, 0, data.length)){
								// The waiting state is entered only when the send succeeds;
								// otherwise nothing is shown and polling stays idle.
								mStartLoadTime = System.currentTimeMillis();
								isLoading = true;
								showWaitingDialog(getString(R.string.waiting_for_loading_info));
								isSearching = true;
							}
						}else{
							showTip(getString(R.string.user_is_not_login, getSmartApplication().getUsername()));
						}
					}
					break;
			}
			return true;
		}
	};
	private Handler mHandler = new Handler(mCallback);
	/**
	 * startTime is null when there is nothing more to load. Each call replaces the footer listener
	 * with one bound to the new start time, and the update is posted to the UI thread whoever
	 * calls it.
	 */
	private void updateFooterView(final byte[] startTime){
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mFootView.setVisibility(View.VISIBLE);
				final TextView footText = (TextView)mFootView.findViewById(R.id.footer_text);
				footText.setText(R.string.click_up_to_load);
				footText.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// isLoadFinish is read at click time, so a finished search leaves a footer
						// armed earlier inert.
						if(isLoadFinish || startTime == null){
							footText.setText(R.string.no_more_records);
						}else{
							loadRecord(startTime);
						}
					}
				});
			}
		});
	}
	private final class ViewHolder{
		TextView mContent, mPhone, mName, mTime;
	}
	//polls the response every 100 ms
	private final Thread mThread = new Thread(new Runnable() {
		@Override
		public void run() {
			// onDestroy sets isInterupted and interrupts the sleep; the caught exception only
			// prints, and the loop then rechecks the flag.
			while (!isInterupted) {
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				// Ticks are sent even when idle; case 0 ignores them unless isLoading is set.
				mHandler.sendEmptyMessage(0);
			}
			isInterupted = false;
		}
	});
	@Override
	protected void onDestroy() {
		super.onDestroy();
		dateFlag = 0;
		// The flag is set before interrupt() so the loop exits instead of sleeping again. Pending
		// ticks are removed before mList is nulled.
		isInterupted = true;
		isLoading = false;
		mHandler.removeCallbacksAndMessages(null);
		mList.clear();
		mList = null;
		mThread.interrupt();
	}
}
