/*
 * Shows service records for a device, fetched one record per request over a command channel,
 * starting from a date the user picks. Confirming a search clears the list and posts a
 * BACK_FORWARD message carrying an 8-byte time; the handler then sends command 8458 and sets the
 * loading flags. A background thread posts message 0 every 10 ms, and on each one the handler
 * polls for the reply. It gives up after 5 seconds, or on success appends one record and offers a
 * footer that requests the next one. isLoading and isSearching block new requests while one is
 * outstanding, and onDestroy ends the polling loop.
 */
package keli.sensor.client.instrument.activity;

import android.app.DatePickerDialog.OnDateSetListener;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Handler.Callback;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import keli.sensor.client.app.CTab;
import keli.sensor.client.app.CUserBase;
import keli.sensor.client.app.CUserClient;
import keli.sensor.client.instrument.utils.Tools;
import keli.sensor.client.instrument.widget.DatePickerFragment;
import keli.sensor.client.smartInstrument.R;

public class RepairProtectionHistoryActivity extends SuperActivity
		implements OnClickListener,OnDateSetListener {

	/**
	 * What value for the request message, kept apart from 0, which the polling thread posts.
	 */
	private final int BACK_FORWARD = 0x10;
	private ListView mServiceInfoListView;
	private ServiceInfoHistoryAdapter mAdapter;
	/**
	 * Device serial from the launching intent, copied to the front of every request.
	 */
	private byte[] mGprsSn = null;
	private int mYear = 0,mMonth = 0,mDayOfMonth = 0;
	private TextView mStartDateTextView;
	/**
	 * These always end up 0 after settingSearchTime, so a search starts at midnight of the chosen
	 * day.
	 */
	private int mHour = 0,mMinute = 0,mSecond = 0;
	private View mFootView = null;
	private List<String> mServiceInfoList = new ArrayList<String>();
	private boolean isInterupted = false;
	/**
	 * Command code and send time of the outstanding request; the poll uses them to fetch its reply
	 * and to time it out.
	 */
	private int mSendCmdCode = 0;
	private long mSendCmdTime = 0;
	/**
	 * isLoading gates polling, isLoading or isSearching blocks new requests, and isLoadFinish
	 * records that the device reported no further records.
	 */
	private boolean isLoading = false;
	private boolean isSearching = false;
	private boolean isLoadFinish = false;
	
	private CUserClient mCUserClient = null;
	
	@Override
	protected void onCreate(Bundle savedInstances) {
		super.onCreate(savedInstances);
		setContentView(R.layout.activity_repair_protection_history_layout);
		setCustomTitle(getString(R.string.repair_protection_history_title));
		
		// Opens the search panel at once, so the screen starts by asking for a date.
		settingSearchTime();
		
		enableTitleBackButton(R.drawable.back_arrow, new OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		
		enableTitleFunctionButton(R.drawable.search_history, new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				settingSearchTime();
			}
        });
		
		mGprsSn = getIntent().getByteArrayExtra("gprs_sn");
		mCUserClient = getSmartApplication().getCUserClient();
		initListView();
		
		// Started only after the client, list and adapter are set up, because each poll message
		// reads them.
		mThread.start();
	}
	
	private void initListView(){
		mServiceInfoListView = (ListView) findViewById(R.id.service_info_listview);
		LayoutInflater inflater = LayoutInflater.from(this);
		// The footer stays hidden until a reply arrives and updateView shows it.
		mFootView = inflater.inflate(R.layout.footview_history_layout, mServiceInfoListView, false);
		mFootView.setVisibility(View.GONE);
		mServiceInfoListView.addFooterView(mFootView);
		mAdapter = new ServiceInfoHistoryAdapter(this);
		mAdapter.swapData(mServiceInfoList);
		mServiceInfoListView.setAdapter(mAdapter);
	}
	
	private void settingSearchTime(){
		LinearLayout linearlayout = (LinearLayout) findViewById(R.id.search_time_linearlayout);
		linearlayout.setVisibility(View.VISIBLE);
		
		// Each opening of the panel resets the picked date to today and drops any earlier choice.
		Calendar calendar = Calendar.getInstance();
		mYear = calendar.get(Calendar.YEAR);
		mMonth = calendar.get(Calendar.MONTH);
		mDayOfMonth = calendar.get(Calendar.DAY_OF_MONTH);
		
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		mHour = calendar.get(Calendar.HOUR_OF_DAY);
		mMinute = calendar.get(Calendar.MINUTE);
		mSecond = calendar.get(Calendar.SECOND);
		
		mStartDateTextView = (TextView) linearlayout.findViewById(R.id.search_start_date);
		dateUpdateDisplay();
		// Clicks on the date field and on both buttons are routed to this activity's onClick.
		mStartDateTextView.setOnClickListener(this);
		Button searchCancel = (Button) linearlayout.findViewById(R.id.search_cancel);
		searchCancel.setOnClickListener(this);
		Button searchOK = (Button) linearlayout.findViewById(R.id.search_ok);
		searchOK.setOnClickListener(this);
	}
	
	private void dateUpdateDisplay() {
		mStartDateTextView.setText(new StringBuilder().append(mYear).append("-")
		.append(pad(mMonth + 1)).append("-").append(pad(mDayOfMonth)));
	}
	
	
	private void showDatePickDialog(){
		DatePickerFragment dpf = new DatePickerFragment(this);
		dpf.show(getSupportFragmentManager(), "date_picker");
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.search_start_date:
			showDatePickDialog();
			break;
		case R.id.search_cancel:
			findViewById(R.id.search_time_linearlayout).setVisibility(View.GONE);
			break;
		case R.id.search_ok:
			// A new search replaces the shown records instead of appending to them, and pages anew.
			mServiceInfoList.clear();
			isLoadFinish = false;
			mAdapter.swapData(mServiceInfoList);
			getServiceInfoHistory(getSearchStartTime());
			findViewById(R.id.search_time_linearlayout).setVisibility(View.GONE);
			break;
		}

	}
	
	@Override
	public void onDateSet(DatePicker arg0, int year, int monthOfYear, int dayOfMonth) {
		mYear = year;
		// monthOfYear is zero-based like Calendar.MONTH; the +1 is added only when the date is
		// displayed or encoded.
		mMonth = monthOfYear;
		mDayOfMonth = dayOfMonth;
		dateUpdateDisplay();
	}
	
	/**
	 * Builds the 8-byte start time: the year as a short via CTab in bytes 0-1, then the 1-based
	 * month, day, hour, minute and second, with byte 7 left zero. For example, Calendar month 2 is
	 * stored as 3.
	 */
	private byte[] getSearchStartTime(){
		byte[] time = new byte[8];
		CTab.ShortToBin(time, 0, (short)mYear);
		time[2] = (byte)(mMonth+1);
		time[3] = (byte)mDayOfMonth;
		time[4] = (byte)mHour;
		time[5] = (byte)mMinute;
		time[6] = (byte)mSecond;
		return time;
	}
	
	private void getServiceInfoHistory(byte[] time){
		// Dropping any queued request first leaves only the latest start time pending.
		mHandler.removeMessages(BACK_FORWARD);
		Message message = new Message();
		message.what = BACK_FORWARD;
		message.obj = time;
		mHandler.sendMessage(message);
	}
	
	private final Callback mCallback = new Callback(){
		@Override
		public boolean handleMessage(Message message) {
			switch(message.what){
			case 0:
				// Poll ticks do nothing unless a request is outstanding.
				if(isLoading){
					// After 5000 ms the request is abandoned and both flags are cleared, so a new
					// search can be sent.
					if(System.currentTimeMillis() - mSendCmdTime > 5000){
						hidenWaitingDialog();
						isLoading = false;
						isSearching = false;
						showTip(getString(R.string.loading_info_fail));
						break;
					}
					
					// GetChanelCmd reports the used length in responseLen and the status in
					// resultCode; a false return leaves the flags set, so the next tick polls
					// again.
					byte[] response = new byte[19636];
					int[] responseLen = new int[1];
					int[] resultCode = new int[1];
					if(mCUserClient.GetChanelCmd(mSendCmdCode, response, 0, responseLen, resultCode)){
						hidenWaitingDialog();
						isLoading = false;
						isSearching = false;
						// data is sized to the reported length and passed to checkUserInfo with
						// the raw reply; the record is read from it only when that check passes.
						byte[] data = new byte[responseLen[0]];
						String userName = getSmartApplication().getUsername();
						String userPsw = getSmartApplication().getUserPassword();
						if(checkUserInfo(response, data, userName, userPsw)){	
							if(resultCode[0] == 0){
								// A 32-byte reply has nothing past byte 32, where a record starts,
								// so it marks the end of the history. The footer then says there
								// are no more records, and no next time is offered.
								if(responseLen[0] == 32){
									isSearching = false;
									isLoadFinish = true;
									updateView(null);
									return false;
								}
								
								CUserBase.SERVICE_INFO serviceInfo = mCUserClient.new SERVICE_INFO();
								// The record is read from byte 32 of the reply data onward.
								serviceInfo.Set(data, 32);
								
								synchronized(mServiceInfoList){
									if(mServiceInfoList.size() > 0){
										mServiceInfoList.add(Tools.transferGbkByteToString(serviceInfo.content, serviceInfo.content.length));
									}else{
										mServiceInfoList.add(0, Tools.transferGbkByteToString(serviceInfo.content, serviceInfo.content.length));
									}
									// The start time for the next request is derived from this
									// record's terminate time by Tools.timeAddOneSecond and handed
									// to the footer.
									byte[] newTime = new byte[8];
									Tools.timeAddOneSecond(serviceInfo.terminateTime, newTime, 1);
									updateView(newTime);
								}
								// The adapter holds its own copy, so it must be swapped after
								// every change for the change to appear.
								mAdapter.swapData(mServiceInfoList);
								isSearching = false;
							}else{
								// A non-zero status is shown as a message, and the list stays
								// unchanged.
								showTip(getResultString(resultCode[0]));
							}
						}
					}
				}
				break;
			case BACK_FORWARD:
				// A request that arrives while one is outstanding is dropped, not queued.
				if(isSearching || isLoading){
					return true;
				}
				
				// The request is 16 bytes, with the serial copied from offset 0 and the 8-byte
				// start time from offset 8.
				byte[] searchTime = new byte[16];
				System.arraycopy(mGprsSn, 0, searchTime, 0, mGprsSn.length);
				byte[] time = (byte[])message.obj;
				System.arraycopy(time, 0, searchTime, 8, time.length);
				
				if(mCUserClient.IsLogin()){
					// State is set only when the command is accepted for sending; otherwise
					// nothing is outstanding and no dialog appears.
					if(mCUserClient.SetChanelCmd(8458, searchTime, 0, searchTime.length)){
						mSendCmdCode = 8458;
						mSendCmdTime = System.currentTimeMillis();
						isLoading = true;
						isSearching = true;
						showWaitingDialog(getString(R.string.waiting_for_loading_info));
					}
				}else{
					showTip(getString(R.string.user_is_not_login, getSmartApplication().getUsername()));
				}
				break;
			}
			
			return true;
		}
	};

	private void updateView(final byte[] startTime){
		runOnUiThread(new Runnable(){
			@Override
			public void run() {
				mFootView.setVisibility(View.VISIBLE);
				TextView footText = (TextView) mFootView.findViewById(R.id.footer_text);
				// More can be loaded only when the end hasn't been reported and a next start time
				// exists; a click sends that time as a new request.
				if(!isLoadFinish && startTime != null){
					footText.setText(R.string.click_up_to_load);
					footText.setOnClickListener(new OnClickListener(){
						@Override
						public void onClick(View arg0) {
							getServiceInfoHistory(startTime);
						}
						
					});
				}else{
					footText.setText(R.string.no_more_records);
				}
			}
			
		});
	}
	
	// Polls the handler every 10 ms so it can check for the pending command response
	private Thread mThread = new Thread(new Runnable(){
		@Override
		public void run() {
			// Runs until onDestroy sets isInterupted, after which the flag is cleared again.
			while(!isInterupted){
				mHandler.sendEmptyMessage(0);
				try {
					Thread.sleep(10);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			isInterupted = false;
		}
	});
	/**
	 * Created during activity construction, so messages, including the poll ticks, are handled on
	 * the UI thread.
	 */
	private Handler mHandler = new Handler(mCallback);

	@Override
	protected void onDestroy() {
		reset();
		// Setting the flag ends the polling loop after its current sleep.
		isInterupted = true;
		super.onDestroy();
	}
	
	private void reset(){
		synchronized(mServiceInfoList){
			mServiceInfoList.clear();
		}
		// Passing null leaves the adapter empty.
		mAdapter.swapData(null);
	}

	private class ServiceInfoHistoryAdapter extends BaseAdapter{
		private List<String> mList = new ArrayList<String>();
		private LayoutInflater mInflater;

		public ServiceInfoHistoryAdapter(Context context) {
			mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		/**
		 * The adapter keeps its own copy of the list; observers are notified on every swap.
		 */
		public void swapData(List<String> list) {
			mList.clear();
			if(list != null){
				mList.addAll(list);
			}
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return mList.size();
		}

		@Override
		public String getItem(int position) {
			return mList.get(position);
		}
	
		@Override
		public long getItemId(int position) {
			// Every row reports id 0.
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder; 
			// Rows are inflated once and then recycled, and the holder stored in the tag spares a
			// findViewById on each rebind.
			if(convertView == null){
				holder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.list_item_service_info, parent, false);
				holder.mServiceInfoTextView = (TextView) convertView.findViewById(R.id.service_info_item_text);
				convertView.setTag(holder);
			}else{
				holder = (ViewHolder) convertView.getTag();
			}
			
			holder.mServiceInfoTextView.setText(getItem(position));
			
			return convertView;
		}
	}
	
	private class ViewHolder{
		TextView mServiceInfoTextView;
	}
}
