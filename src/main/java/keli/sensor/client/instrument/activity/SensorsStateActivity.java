/*
 * Shows the live state of each sensor channel behind one GPRS unit, whose serial number arrives as
 * the "gprs_sn" extra. On create it tries to send command 0x2003 once to fetch the calibrated zero
 * values. From resume to stop, a 10 ms timer alternates between sending 0x1003 and polling the
 * command channel for the reply. Parsed 0x1003 replies become per-channel records shown by the
 * list adapter, while the zero values fill a list the adapter reads by row position. isSendCmdOut,
 * mSendCmdTime and mSendCmdCode carry the request state between the timer thread and these
 * methods, and tapping a row opens a detail screen for that channel.
 */
package keli.sensor.client.instrument.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import keli.sensor.client.app.CUserBase;
import keli.sensor.client.instrument.obj.DeviceData;
import keli.sensor.client.instrument.obj.DeviceData.CHUAN_DATA;
import keli.sensor.client.instrument.obj.SERVER_CHUAN_PARA;
import keli.sensor.client.smartInstrument.R;

/**
 * 传感器状态--传感器具体状态
 */
public class SensorsStateActivity extends SuperActivity {
	/**传感器状态列表*/
	private ListView mListView = null;
	/**发送命令时间*/
	private long mSendCmdTime = 0L;
	/**是否发送命令*/
	private boolean isSendCmdOut = false;
	/**发送的命令*/
	private int mSendCmdCode = 0;
	/**GPRS的sn*/
	private byte[] mGprsSNByte;
	/**定时刷新数据*/
	private Timer mTimer;
	private SensorStateListViewAdapter mAdapter;
	/**
	 * Starts empty; the adapter copies it at creation and each later update replaces the adapter's
	 * copy.
	 */
	private List<CHUAN_DATA> mData = new ArrayList<DeviceData.CHUAN_DATA>();
	private TextView mSensorsOwnerTextView;
	private TextView mSensorsTotalISNTextView;
	/**
	 * Counts timer ticks; once it passes 60000 ticks, at least ten minutes at the 10 ms period,
	 * the screen finishes itself.
	 */
	private int timeCount = 0;
	/**标定后的0点值*/
	private List<String> mStandardizedZeroList = new ArrayList<String>();
	/**是否第一次获取到从数据*/
	private boolean flag = false;
	
	@Override
	protected void onCreate(Bundle savedInstances) {
		super.onCreate(savedInstances);
		setContentView(R.layout.activity_sensors_state_layout);
		mGprsSNByte = getIntent().getByteArrayExtra("gprs_sn");
		setCustomTitle(getString(R.string.sensor_state_detail_title));
		enableTitleBackButton(R.drawable.back_arrow, new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				SensorsStateActivity.this.onBackPressed();
			}
		});
		// Only the request goes out here; its reply is collected later by the timer through
		// receive(), because mSendCmdCode is left at 0x2003 and isSendCmdOut at true.
		readSensorParasFromServer();
		mSensorsOwnerTextView = (TextView)findViewById(R.id.sensors_owner_text);
		mSensorsTotalISNTextView = (TextView)findViewById(R.id.total_inside_code_text);
		mListView = (ListView)findViewById(R.id.seneor_state_listview);
		mAdapter = new SensorStateListViewAdapter(getLayoutInflater());
		mAdapter.swapData(mData);
		mListView.setAdapter(mAdapter);
	}
	
	/**
	 * Setting flag makes the first good 0x1003 reply hide the waiting dialog shown here; if the
	 * user is not logged in, only a tip is shown and no command is sent.
	 */
	private void readSensorParasFromServer(){
		showWaitingDialog(getString(R.string.waiting_for_loading_info));
		flag = true;
		if(getSmartApplication().getCUserClient().IsLogin()){
			// A reply still pending on the channel is drained first so it cannot be read as the
			// answer to this request.
			clrCmd();
			if(getSmartApplication().getCUserClient().SetChanelCmd(0x2003, mGprsSNByte, 0, mGprsSNByte.length)){
				isSendCmdOut = true;
				mSendCmdCode = 0x2003;
				// This timestamp starts the 5000 ms reply window that the timer checks.
				mSendCmdTime = System.currentTimeMillis();
			}
		}else{
			showTip(getString(R.string.user_is_not_login, getSmartApplication().getUsername()));
		}
	}
	
	/**清楚命令通道*/
	private void clrCmd(){
		// ChanelCmdStat fills stat; when it succeeds and both stat[0] and stat[1] are non-zero,
		// one pending reply with code stat[0] is read into a 256 KiB buffer (4096 × 64) and thrown
		// away.
		int[] stat = new int[3];
		if (getSmartApplication().getCUserClient().ChanelCmdStat(stat) && (stat[0]!=0) && (stat[1]!=0)){
			byte[] buf = new byte[4096*64];
			int[] err = new int[1];
			int[] length = new int[1];
			getSmartApplication().getCUserClient().GetChanelCmd(stat[0], buf, 0, length, err);
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// A new Timer is made on every resume because onStop cancels the old one (as does a resume
		// that came without a stop), so polling runs only between onResume and onStop.
		if(mTimer != null){
			mTimer.cancel();
		}
		mTimer = new Timer();
		mTimer.schedule(new TimerTask() {
			
			@Override
			public void run() {
			    timeCount ++;
			    if (timeCount > 60000) {
			    	runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							finish();
						}
					});
			    }
				// While a command is out, the channel is polled each tick until a reply arrives or
				// 5000 ms pass. Afterwards a new 0x1003 goes out once more than 500 ms have passed
				// since the last send, e.g. sent at 0 ms, answered at 120 ms, next send just after
				// 500 ms.
				if(isSendCmdOut){
					if((System.currentTimeMillis() - mSendCmdTime) >= 5000){
						isSendCmdOut = false;
					}else{
						if(receive()){
							isSendCmdOut = false;
						}
					}
				}else{
					if((System.currentTimeMillis() - mSendCmdTime) > 500){
						if(syncGPRSStateRealTime()){
							isSendCmdOut = true;
							mSendCmdTime = System.currentTimeMillis();
						}
					}
				}
			}
		}, 500, 10);
	}
	
	private boolean syncGPRSStateRealTime(){
		boolean isSendCmdSucc = false;
		byte[] data = new byte[16];
		// The first 8 serial bytes are written twice, so the payload is the serial number
		// repeated; mGprsSNByte must hold at least 8 bytes.
		System.arraycopy(mGprsSNByte, 0, data, 0, 8);
		System.arraycopy(mGprsSNByte, 0, data, 8, 8);
		if(getSmartApplication().getCUserClient().IsLogin()){
			/**先清楚命令通道*/
			int[] stat = new int[4];
			getSmartApplication().getCUserClient().ChanelCmdStat(stat);
			// A non-zero stat[2] means a reply is waiting; it is read and dropped so the coming
			// poll only sees the reply to this request.
			if(stat[2] != 0){
				byte[] response = new byte[2048];
				int[] length = new int[1];
				int[] resultCode = new int[1];
				getSmartApplication().getCUserClient().GetChanelCmd(stat[0], response, 0, length, resultCode);
			}
			// mSendCmdTime is not set here; the timer sets it when this returns true.
			if(getSmartApplication().getCUserClient().SetChanelCmd(0x1003, data, 0, data.length)){
			    mSendCmdCode = 0x1003;
			    isSendCmdSucc = true;
			}
		}
		return isSendCmdSucc;
	}
	/**
	 * @title 使用收到的数据
	 * @return true 成功收到数据， false 未收到数据
	 */
	private boolean receive(){
		boolean isReceiveSucc = false;
		byte[] response = new byte[2048];
		int[] length = new int[1];
		int[] resultCode = new int[1];
		// Reads the reply for whichever command was last sent, so one method serves both 0x1003
		// and 0x2003.
		if(getSmartApplication().getCUserClient().GetChanelCmd(mSendCmdCode, response, 0, length, resultCode)){
			// Sized to the reported reply length and passed with the raw buffer to checkUserInfo;
			// nothing is parsed unless that check returns true.
			final byte[] realResponse = new byte[length[0]];
			String userName = getSmartApplication().getUsername();
			String userPassword = getSmartApplication().getUserPassword();
			if(checkUserInfo(response, realResponse, userName, userPassword)){
				if(mSendCmdCode == 0x1003){
					if(flag){
						hidenWaitingDialog();
					}
					DeviceData gprsDevice = new DeviceData();
					byte[] gprsData = new byte[324];
					// The 324-byte device record starts at offset 62, so the reply must be at
					// least 386 bytes long.
					System.arraycopy(realResponse, 62, gprsData, 0, gprsData.length);
					gprsDevice.set(gprsData, 0);
					CHUAN_DATA[] chuanData = gprsDevice.chuanData;
					List<CHUAN_DATA> list = new ArrayList<DeviceData.CHUAN_DATA>();
					float totalISN = 0;
					// Only the first chuanNum entries are used; their currentISN values are summed
					// as a float and later shown cut to an int.
					for(int i=0;i<gprsDevice.chuanNum;i++){
						list.add(chuanData[i]);
						totalISN += chuanData[i].currentISN;
					}
					updateView(list, totalISN);
					isReceiveSucc = true;
					// Cleared so later replies no longer try to hide the dialog.
					flag = false;
				}else if(mSendCmdCode == 0x2003){
					/**获取标定点值*/
					if(resultCode[0] == 0){
						byte[] gprsDetailInfoByte = new byte[1080];
						// The 1080-byte detail block starts at offset 32 of the reply; the channel
						// parameters sit 168 bytes into its paraInfo.
						System.arraycopy(realResponse, 32, gprsDetailInfoByte, 0, gprsDetailInfoByte.length);
						CUserBase.GPRS_DETAIL_INFO gprsDetailInfo = getSmartApplication().getCUserClient().new GPRS_DETAIL_INFO();
						gprsDetailInfo.Set(gprsDetailInfoByte, 0);
						byte[] paraInfoByte = gprsDetailInfo.paraInfo;
						byte [] serverChuanParaData = new byte[260];
						System.arraycopy(paraInfoByte, 168, serverChuanParaData, 0, serverChuanParaData.length);
						SERVER_CHUAN_PARA serverChuanPara = new SERVER_CHUAN_PARA();
						serverChuanPara.set(serverChuanParaData,0);
						for(int i=0;i < serverChuanPara.num;i++){
							// Values are appended in channel order, so index i is the zero value
							// for list row i.
							mStandardizedZeroList.add(String.valueOf((int)serverChuanPara.ZeroISN[i]));
						}
						isReceiveSucc = true;
					}else{
						showTip(getResultString(resultCode[0]));
					}
				}
			}
		}
		return isReceiveSucc;
	}
	
	/**
	 * @title 更新数据
	 * @param list 传感器数据
	 * @param totalISN 内码总和
	 */
	private void updateView(final List<CHUAN_DATA> list, final float totalISN){
		// receive() runs on the timer thread, so view changes are posted to the UI thread.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mSensorsOwnerTextView.setVisibility(View.VISIBLE);
				mSensorsTotalISNTextView.setVisibility(View.VISIBLE);
				mSensorsTotalISNTextView.setText(getString(R.string.total_inside_code, String.valueOf((int)totalISN)));
				ImageView sensorStateImg = (ImageView)findViewById(R.id.sensor_state_img);
				sensorStateImg.setVisibility(View.VISIBLE);
				mAdapter.swapData(list);
			}
		});
	}
	
	@Override
	protected void onStop() {
		// Polling stops before the channel is drained, so no new request can arrive after the
		// drain.
		mTimer.cancel();
		clrCmd();
		super.onStop();
	}
	
	@Override
	protected void onDestroy() {
		if(mTimer != null){
			mTimer = null;
		}
		mStandardizedZeroList.clear();
		mStandardizedZeroList = null;
		// Drains the channel once more and hides the dialog, which is still showing if no 0x1003
		// reply ever came.
		clrCmd();
		hidenWaitingDialog();
		super.onDestroy();
	}
	
	private final class SensorStateListViewAdapter extends BaseAdapter{

		private List<CHUAN_DATA> mList = new ArrayList<DeviceData.CHUAN_DATA>();
		private LayoutInflater mInflater;
		
		public SensorStateListViewAdapter(LayoutInflater inflater){
			mInflater = inflater;
		}
		
		/**
		 * @title 更新数据
		 * @param list
		 */
		private void swapData(List<CHUAN_DATA> list){
			// The old rows are always cleared, but notifyDataSetChanged runs only when addAll
			// changed the list, that is, when the new list is non-null and not empty.
			mList.clear();
			if(list != null){
				if(mList.addAll(list)){
					notifyDataSetChanged();
				}
			}
		}
		
		@Override
		public int getCount() {
			return mList.size();
		}

		@Override
		public CHUAN_DATA getItem(int position) {
			return mList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			if((convertView == null)){
				holder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.sensor_state_detai_list_item, parent,false);
				holder.mSensorNumTextView = (TextView) convertView.findViewById(R.id.sensor_state_num_text);
				holder.mSensorInsideCodeTextView = (TextView) convertView.findViewById(R.id.sensor_state_inside_code);
				holder.mSensorStandardizedZeroCodeTextView = (TextView) convertView.findViewById(R.id.sensor_state_standard_zero_code);
				holder.mSensorMaxInsideCodeTextView = (TextView) convertView.findViewById(R.id.sensor_state_max_inside_code);
				holder.mSensorMinInsideCodeTextView = (TextView) convertView.findViewById(R.id.sensor_state_min_inside_code);
				convertView.setTag(holder);
			}else{
				holder = (ViewHolder) convertView.getTag();
			}
			holder.mChuanData = getItem(position);
			
			// A row is marked faulty when bit 0x20, 0x40 or 0x80 of state[0] is set, when state[1]
			// has any bit set, or when currentISN is below -500; e.g. state[0] = 0x21 has bit 0x20
			// set and takes the error background.
			if ( ((holder.mChuanData.state[0] & 0x20) != 0) ||
					((holder.mChuanData.state[0] & 0x40) != 0) ||
					((holder.mChuanData.state[0] & 0x80) != 0) ||
					(holder.mChuanData.state[1] & 0xff) !=0 || 
					holder.mChuanData.currentISN < -500){
				holder.mSensorNumTextView.setBackgroundResource(R.drawable.sensor_state_err_background);
			}else {
				holder.mSensorNumTextView.setBackgroundResource(R.drawable.sensor_state_normal_background);
			}
			holder.mSensorNumTextView.setText(String.valueOf(position + 1));
			holder.mSensorInsideCodeTextView.setText(getString(R.string.inside_code, String.valueOf((int)holder.mChuanData.currentISN)));
			// The zero value is looked up by row position once any values exist, so the zero list
			// needs an entry for every row shown.
			if(mStandardizedZeroList.size() > 0){
				holder.mSensorStandardizedZeroCodeTextView.setText(getString(R.string.standarzed_zero,mStandardizedZeroList.get(position)));
			}
			holder.mSensorMaxInsideCodeTextView.setText(getString(R.string.sensor_max_inside_code, String.valueOf((int)holder.mChuanData.MAX_isn)));
			holder.mSensorMinInsideCodeTextView.setText(getString(R.string.sensor_min_inside_code, String.valueOf((int)holder.mChuanData.MIN_isn)));
			// The click handler finds the row's data through the holder stored as the view's tag
			// when the view was first inflated.
			convertView.setOnClickListener(mClickListener);
			return convertView;
		}
		
	}
	
	private final class ViewHolder{
		/**传感器第几个*/
		TextView mSensorNumTextView;
		/**传感器内码*/
		TextView mSensorInsideCodeTextView;
		/**
		 * Shows the calibrated zero value for the channel.
		 */
		TextView mSensorStandardizedZeroCodeTextView;
		/**传感器最大内码(历史)*/
		TextView mSensorMaxInsideCodeTextView;
		/**传感器最小内码(历史)*/
		TextView mSensorMinInsideCodeTextView;
		/**传感器数据*/
		CHUAN_DATA mChuanData;
	}
	
	/**
	 * Passes the tapped channel's state bytes under "sensor_state", inside a Bundle stored as the
	 * "sensor_data" extra.
	 */
	private OnClickListener mClickListener = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			ViewHolder holder = (ViewHolder)v.getTag();
			Intent intent = new Intent(SensorsStateActivity.this, SensorDetailStateActivity.class);
			Bundle bundle = new Bundle();
			bundle.putByteArray("sensor_state", holder.mChuanData.state);
			intent.putExtra("sensor_data", bundle);
			startActivity(intent);
		}
	};
}
