/*
 * Shows the logged-in user's remote devices in a list and refreshes it once a second from a Timer
 * started in onResume and cancelled in onStop. On each tick the timer thread asks the hosting
 * MainActivity whether the client is logged in, fetches the device records and sorts them. On the
 * UI thread it swaps them into the shared list only when their serialized bytes differ, then
 * updates the title counts and the adapter. The adapter renders each record's type, state,
 * weights, service and deadline info, and tapping a row opens the device menu with that record's
 * bytes. Scroll callbacks toggle a back-to-top button, and the search icon opens a picker dialog
 * whose choice selects a row.
 */
package keli.sensor.client.instrument.fragment;

import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import keli.sensor.client.app.CTab;
import keli.sensor.client.app.CUserBase;
import keli.sensor.client.app.CUserBase.GPRS_BASE_INFO;
import keli.sensor.client.instrument.activity.DeviceFunctionMenuActivity;
import keli.sensor.client.instrument.activity.MainActivity;
import keli.sensor.client.instrument.obj.DeviceInfo;
import keli.sensor.client.instrument.utils.Tools;
import keli.sensor.client.instrument.widget.AutoPickDeviceDialog;
import keli.sensor.client.instrument.widget.AutoPickDeviceDialog.AutoPickListener;
import keli.sensor.client.smartInstrument.R;

/**
 * onCreateView and onActivityCreated must both run before onResume, because the timer task uses
 * mActivity, mAdapter and the title view that they set up.
 */
public class DeviceManageFragment extends Fragment implements OnScrollListener, OnClickListener, AutoPickListener{
	/**
	 * Replaced on every onResume and cancelled in onStop; its task runs on the timer's own
	 * background thread, not the UI thread.
	 */
	private Timer mTimer;
	private ListView mInstrumentListview;
	private ManagerInstrumentListAdapter mAdapter;
	/**
	 * The same list object is handed to the adapter, so the adapter sees it change only after
	 * notifyDataSetChanged; it is only changed inside UI-thread runnables.
	 */
	private List<GPRS_BASE_INFO> mLocalInstrumentList = new ArrayList<GPRS_BASE_INFO>();
	private ImageView mBackTopImg;
	/**
	 * True only after a finger drag starts and false once a fling starts, so onScroll tracks
	 * direction only while the user drags.
	 */
	private boolean isScroll = false;
	/**
	 * First visible row seen at the last direction change; onScroll compares against it to tell up
	 * from down.
	 */
	private int lastVisibleItemPosition = 0;
	// Orders offline devices after online ones
	private final static Comparator<GPRS_BASE_INFO> INIT_COMPARATOR = new Comparator<GPRS_BASE_INFO>() {
		
		@Override
		public int compare(GPRS_BASE_INFO lhs, GPRS_BASE_INFO rhs) {
			// Devices with inited 0 map to 1 and all others to 0, so they sort last;
			// Collections.sort is stable, so order within each group is kept, e.g. [off A, on B,
			// off C] becomes [on B, off A, off C].
			int l = lhs.inited == 0 ? 1 : 0;
			int r = rhs.inited == 0 ? 1 : 0;
			return l - r;
		}
	};
	private TextView mDeviceListTitle;
	private MainActivity mActivity;
	private AutoPickDeviceDialog mAutoPickDialog;
	private TextView networkNotAvailableTextView;
	/**
	 * Written from the timer thread; once false, ticks only poll the login state and fetch nothing
	 * until a tick sees the client logged in again.
	 */
	private boolean isLogined = true;
	/**
	 * Kept across view recreation so the list and its state survive when the fragment's view is
	 * destroyed and rebuilt.
	 */
	private View mDeviceRootView = null;
	


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		if(mDeviceRootView == null){
			mDeviceRootView = inflater.inflate(R.layout.fragment_user_manager_instruments_layout, container, false);
			mInstrumentListview = (ListView) mDeviceRootView.findViewById(R.id.listview_device);
			mBackTopImg = (ImageView) mDeviceRootView.findViewById(R.id.back_top_img);
			networkNotAvailableTextView = (TextView) mDeviceRootView.findViewById(R.id.network_not_available);
		}
		// The cached view may still be attached to the parent of an earlier view; Android throws
		// IllegalStateException when a view that has a parent is added again, so it is detached
		// first.
		ViewGroup p = (ViewGroup) mDeviceRootView.getParent();
		if(p != null){
			p.removeView(mDeviceRootView);
		}
		return mDeviceRootView;
	}
		
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The cast requires MainActivity as host; the title and the search icon are found in the
		// activity's layout, not the fragment's.
		mActivity = (MainActivity)getActivity();
		mDeviceListTitle = (TextView) mActivity.findViewById(R.id.devices_list_title);
		mDeviceListTitle.setText(getString(R.string.tab_device));
		mAdapter = new ManagerInstrumentListAdapter(mActivity.getLayoutInflater(), mLocalInstrumentList);
		mInstrumentListview.setAdapter(mAdapter);
		mBackTopImg.setOnClickListener(this);
		mInstrumentListview.setOnScrollListener(this);
		ImageView ivPick = (ImageView) mActivity.findViewById(R.id.device_search_img);
		ivPick.setOnClickListener(this);
	}

	
	@Override
	public void onResume() {
		super.onResume();
		// onResume can run again after onPause without onStop, so the old timer is cancelled to
		// keep two tasks from polling at once.
		if(mTimer != null){
			mTimer.cancel();
		}
		mTimer = new Timer();
		// First run after 100 ms, then every 1000 ms; every view change is posted with
		// runOnUiThread because this runs off the UI thread.
		mTimer.schedule(new TimerTask() {
			
			@Override
			public void run() {
				if(isLogined){
					if(mActivity.getSmartApplication().getCUserClient().IsLogin()){
						mActivity.runOnUiThread(new Runnable() {
							
							@Override
							public void run() {
								networkNotAvailableTextView.setVisibility(View.GONE);
							}
						});
						// The fetched records go into a new list so that sorting cannot reorder
						// the collection returned by the activity.
						final List<GPRS_BASE_INFO> instrumentList = new ArrayList<CUserBase.GPRS_BASE_INFO>();
						instrumentList.addAll(mActivity.receiveRemoteDevices());
						Collections.sort(instrumentList, INIT_COMPARATOR);
						mActivity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								// The list is only replaced when it differs, but the counts and
								// notifyDataSetChanged still run on every tick.
								if(isCheckDevicesChanged(mLocalInstrumentList,instrumentList)){
									mLocalInstrumentList.clear();
									mLocalInstrumentList.addAll(instrumentList);
								}
								// Only inited 1 counts as online, while the total counts every
								// record, so a record with any other inited value is in the total
								// alone.
								int onlineSize = 0;
								int sizeCount = mLocalInstrumentList.size();
								for(int i = 0; i < sizeCount; i++){
									if(mLocalInstrumentList.get(i).inited == 1){
										onlineSize ++;
									}
								}
								String title = getString(R.string.tab_device);
								String onlineInfo = getString(R.string.device_online_num_tip, onlineSize);
								String deviceInfo = getString(R.string.device_total_num_tip, mLocalInstrumentList.size());
								mDeviceListTitle.setText(title + onlineInfo + deviceInfo);
								mAdapter.notifyDataSetChanged();
							}
						});
					}else{
						// After this the next tick that finds the client logged in only resets the
						// flag; fetching resumes on the tick after that, about one second later.
						isLogined = false;
						mActivity.runOnUiThread(new Runnable() {
							
							@Override
							public void run() {
								networkNotAvailableTextView.setVisibility(View.VISIBLE);
							}
						});
					}
				}else{
					if(mActivity.getSmartApplication().getCUserClient().IsLogin()){
						isLogined = true;
					}
				}
				
			}
		}, 100, 1000);
	}

	/**
	 * Returns true when the sizes differ; otherwise each pair at the same index is written to an
	 * 84-byte buffer with Get and the bytes compared, so the same devices in another order also
	 * count as a change. Two empty lists give false.
	 */
	private boolean isCheckDevicesChanged(List<GPRS_BASE_INFO> oldDevices, List<GPRS_BASE_INFO> newDevices){
		if(newDevices.size() == oldDevices.size()){
			for(int i = 0; i < oldDevices.size(); i++){
				byte[] oldBytes = new byte[84];
				oldDevices.get(i).Get(oldBytes, 0);
				byte[] newBytes = new byte[84];
				newDevices.get(i).Get(newBytes, 0);
				if(!CTab.Equal(oldBytes, 0, newBytes, 0, oldBytes.length)){
					return true;
				}
			}
			return false;
		}else{
			return true;
		}
	}
	
	@Override
	public void onStop() {
		super.onStop();
		// onStop always follows onResume, so mTimer is set here; runnables already posted to the
		// UI thread may still run once.
		mTimer.cancel();
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// While dragging, a larger first visible row (moving down, e.g. 3 to 5) shows the button
		// and a smaller one (5 to 4) hides it; an unchanged row returns without updating the
		// stored position.
		if(isScroll){
		if(firstVisibleItem > lastVisibleItemPosition){
			mBackTopImg.setVisibility(View.VISIBLE);
		}else if(firstVisibleItem < lastVisibleItemPosition){
			mBackTopImg.setVisibility(View.GONE);
		}else{
			return;
		}
		lastVisibleItemPosition = firstVisibleItem;
		}
		
	}
	
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		switch (scrollState) {
		case OnScrollListener.SCROLL_STATE_IDLE:
			// When scrolling stops at the end the button shows, and at the top it hides; if the
			// whole list fits on screen both hold and the later check wins, leaving it hidden.
			if(mInstrumentListview.getLastVisiblePosition() == mInstrumentListview.getCount()-1){
				mBackTopImg.setVisibility(View.VISIBLE);
			}
			if(mInstrumentListview.getFirstVisiblePosition() == 0){
				mBackTopImg.setVisibility(View.GONE);
			}
			break;
		case OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
			isScroll = true;
			break;
		case OnScrollListener.SCROLL_STATE_FLING:
			// During a fling isScroll is false, so onScroll leaves the button alone until the list
			// stops.
			isScroll = false;
			break;
		default:
			break;
		}
		
	}


	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back_top_img:
			setListViewPosition(0);
			break;
		case R.id.device_search_img:
			// The picker is opened only when there is at least one device to choose from.
			if(mLocalInstrumentList.size()>0){
				pickDeviceDialog();
			}
			break;
		default:
			break;
		}
	}


	private void pickDeviceDialog() {
		ArrayList<DeviceInfo> deviceSnSets = new ArrayList<DeviceInfo>();
		// Items are built in list order because onAutoPickDevice uses the chosen value directly as
		// a list row index.
		for(int i = 0, length = mLocalInstrumentList.size() ; i < length; i++){
			String deviceSn = Tools.snByteToString(mLocalInstrumentList.get(i).gprsSn);
			String deviceName = Tools.transferGbkByteToString(mLocalInstrumentList.get(i).addr, mLocalInstrumentList.get(i).addr.length);
			DeviceInfo deviceInfo = new DeviceInfo(deviceSn, deviceName);
			deviceSnSets.add(deviceInfo);
		}
		mAutoPickDialog = AutoPickDeviceDialog.newInstance(deviceSnSets);
		mAutoPickDialog.show(mActivity.getSupportFragmentManager(), "pick_dialog");
	}


	private void setListViewPosition(int position) {
		// API levels above FROYO animate the scroll; older ones jump straight to the row.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO) {
			mInstrumentListview.smoothScrollToPosition(position);
		} else {
			mInstrumentListview.setSelection(position);
		}
	}


	@Override
	public void onAutoPickDevice(int devicePosition) {
		// Jumps to the row with no animation.
		mInstrumentListview.setSelection(devicePosition);
	}
	

	/**
	 * Holds a row's views plus the record last bound to it; it is stored as the row's tag so
	 * mClickListener can read mDevice.
	 */
	private final class ViewHolder {
		ImageView mDeviceIcon;
		TextView mDeviceType;
		TextView mDeviceSN;
		TextView mDeviceAddress;
		TextView mDeviceWorkState;
		TextView mDeviceRepairAndProtectionState;
		TextView mDeviceHengRecord;
		TextView mDeviceInstalled;
		LinearLayout mDeviceServiceInfoLinearlayout;
		GPRS_BASE_INFO mDevice;
		TextView mDeviceServiceDeadlineState;
	}


	/**
	 * Renders the fragment's shared device list; it never copies or changes that list itself.
	 */
	private final class ManagerInstrumentListAdapter extends BaseAdapter{
		private LayoutInflater mInflater;
		private List<GPRS_BASE_INFO> mDeviceList = new ArrayList<CUserBase.GPRS_BASE_INFO>();

		public ManagerInstrumentListAdapter(LayoutInflater inflater,  List<GPRS_BASE_INFO> deviceList){
			mInflater = inflater;
			mDeviceList = deviceList;
		}


		@Override
		public int getCount() {
			return mDeviceList.size();
		}

		@Override
		public GPRS_BASE_INFO getItem(int position) {
			return mDeviceList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// For a recycled row this new holder is replaced by the one stored in the view's tag.
			ViewHolder holder = new ViewHolder();
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.list_item_instrument_layout, parent, false);
				holder.mDeviceIcon = (ImageView) convertView.findViewById(R.id.device_icon);
				holder.mDeviceType = (TextView) convertView.findViewById(R.id.device_type_text);
				holder.mDeviceSN = (TextView) convertView.findViewById(R.id.device_sn_text);
				holder.mDeviceAddress = (TextView) convertView.findViewById(R.id.device_address_text);
				holder.mDeviceWorkState = (TextView) convertView.findViewById(R.id.device_work_state_text);
				holder.mDeviceRepairAndProtectionState = (TextView) convertView.findViewById(R.id.device_repair_and_protection_state_text);
				holder.mDeviceServiceInfoLinearlayout = (LinearLayout) convertView.findViewById(R.id.service_info_linearlayout);
				holder.mDeviceHengRecord = (TextView) convertView.findViewById(R.id.device_heng_record_text);
				holder.mDeviceServiceDeadlineState = (TextView) convertView.findViewById(R.id.device_service_deadline_state_text);
				holder.mDeviceInstalled = (TextView) convertView.findViewById(R.id.device_installed_text);
				convertView.setTag(holder);
			}else{
				holder = (ViewHolder) convertView.getTag();
			}

			// Rebound on every call, so a recycled row's click opens the record now shown, not the
			// one it first showed.
			holder.mDevice = getItem(position);
			holder.mDeviceSN.setText(Tools.snByteToString(holder.mDevice.gprsSn));
			// Install text only applies to big users; array index 1 is the installed text and
			// index 0 the not-installed text.
			if(mActivity.getSmartApplication().getBigUserFlag()){
				String[] deviceStateArray = getResources().getStringArray(R.array.device_install_array);
				if(holder.mDevice.isInstalled == 1){
					holder.mDeviceInstalled.setText(deviceStateArray[1]);
					holder.mDeviceInstalled.setTextColor(getResources().getColor(R.color.device_installed_background));
				}else if(holder.mDevice.isInstalled == 0){
					holder.mDeviceInstalled.setText(deviceStateArray[0]);
					holder.mDeviceInstalled.setTextColor(getResources().getColor(R.color.device_not_install_background));
				}
				
			}
			// Online rows name only devType 1 and 2; other types keep the default icon and empty
			// type text.
			if(holder.mDevice.inited == 1){
				// Set before the type chain so unlisted devType values show an icon and no previous
				// device's type.
				holder.mDeviceType.setText("");
				holder.mDeviceIcon.setImageResource(R.drawable.device_online_icon);
				if(holder.mDevice.devType == 1){
					holder.mDeviceType.setText("[ " + getString(R.string.device_type_digital) + " ]");
					holder.mDeviceIcon.setImageResource(R.drawable.device_online_icon);
				}else if(holder.mDevice.devType == 2){
					holder.mDeviceType.setText("[ " + getString(R.string.device_type_analog) + " ]");
					holder.mDeviceIcon.setImageResource(R.drawable.device_k9w);
					
				}
				holder.mDeviceType.setTextColor(getResources().getColor(R.color.device_list_state_online));

				// stat 0 uses array index 0 in the online color; stat 1 to 8 use index stat+1 and
				// 255 uses index 1, all in red, e.g. stat 3 shows index 4.
				String workState = "";
				int instrumentState = holder.mDevice.stat;
				switch (instrumentState) {
				case 0:
					workState = getResources().getStringArray(R.array.instrument_state_array)[0];
					holder.mDeviceWorkState.setText(workState);
					holder.mDeviceWorkState.setTextColor(getResources().getColor(R.color.device_list_state_online));
					break;
				case 1:
					workState = getResources().getStringArray(R.array.instrument_state_array)[2];
					holder.mDeviceWorkState.setText(workState);
					holder.mDeviceWorkState.setTextColor(getResources().getColor(R.color.red));
					break;
				case 2:
					workState = getResources().getStringArray(R.array.instrument_state_array)[3];
					holder.mDeviceWorkState.setText(workState);
					holder.mDeviceWorkState.setTextColor(getResources().getColor(R.color.red));
					break;
				case 3:
					workState = getResources().getStringArray(R.array.instrument_state_array)[4];
					holder.mDeviceWorkState.setText(workState);
					holder.mDeviceWorkState.setTextColor(getResources().getColor(R.color.red));
					break;
				case 4:
					workState = getResources().getStringArray(R.array.instrument_state_array)[5];
					holder.mDeviceWorkState.setText(workState);
					holder.mDeviceWorkState.setTextColor(getResources().getColor(R.color.red));
					break;
				case 5:
					workState = getResources().getStringArray(R.array.instrument_state_array)[6];
					holder.mDeviceWorkState.setText(workState);
					holder.mDeviceWorkState.setTextColor(getResources().getColor(R.color.red));
					break;
				case 6:
					workState = getResources().getStringArray(R.array.instrument_state_array)[7];
					holder.mDeviceWorkState.setText(workState);
					holder.mDeviceWorkState.setTextColor(getResources().getColor(R.color.red));
					break;
				case 7:
					workState = getResources().getStringArray(R.array.instrument_state_array)[8];
					holder.mDeviceWorkState.setText(workState);
					holder.mDeviceWorkState.setTextColor(getResources().getColor(R.color.red));
					break;
				case 8:
					workState = getResources().getStringArray(R.array.instrument_state_array)[9];
					holder.mDeviceWorkState.setText(workState);
					holder.mDeviceWorkState.setTextColor(getResources().getColor(R.color.red));
					break;
				case 255:
					workState = getResources().getStringArray(R.array.instrument_state_array)[1];
					holder.mDeviceWorkState.setText(workState);
					holder.mDeviceWorkState.setTextColor(getResources().getColor(R.color.red));
					break;
				}

			}else if(holder.mDevice.inited == 0){
				// Set before the type chain so unlisted devType values still get an icon and no
				// previous device's type.
				holder.mDeviceType.setText("");
				holder.mDeviceIcon.setImageResource(R.drawable.device_online_icon);
				if(holder.mDevice.devType == 1){
					holder.mDeviceType.setText("[ " + getString(R.string.device_type_digital) + " ]");
					holder.mDeviceIcon.setImageResource(R.drawable.device_online_icon);
				}else if(holder.mDevice.devType == 2){
					holder.mDeviceType.setText("[ " + getString(R.string.device_type_analog) + " ]");
					holder.mDeviceIcon.setImageResource(R.drawable.device_k9w);
				}else if(holder.mDevice.devType == 6){
					holder.mDeviceType.setText("[ D39-WA ]");
					holder.mDeviceIcon.setImageResource(R.drawable.device_online_icon);
				}else if(holder.mDevice.devType == 7){
					holder.mDeviceType.setText("[ D39-WB ]");
					holder.mDeviceIcon.setImageResource(R.drawable.device_online_icon);
				}else if(holder.mDevice.devType == 8){
					holder.mDeviceType.setText("[ D39-W-CAN ]");
					holder.mDeviceIcon.setImageResource(R.drawable.device_online_icon);
				}else if(holder.mDevice.devType == 9){
					holder.mDeviceType.setText("[ K9-W ]");
					holder.mDeviceIcon.setImageResource(R.drawable.device_k9w);
				}else if(holder.mDevice.devType == 10){
					holder.mDeviceType.setText("[ 08-W ]");
					holder.mDeviceIcon.setImageResource(R.drawable.device_online_icon);
				}else if(holder.mDevice.devType == 11){
					holder.mDeviceType.setText("[ 12-W ]");
					holder.mDeviceIcon.setImageResource(R.drawable.device_online_icon);
				}else if(holder.mDevice.devType == 12){
					holder.mDeviceType.setText("[ T1-W ]");
					holder.mDeviceIcon.setImageResource(R.drawable.device_online_icon);
				}else if(holder.mDevice.devType == 13){
					holder.mDeviceType.setText("[ DK39-W ]");
					holder.mDeviceIcon.setImageResource(R.drawable.device_online_icon);
				}else if(holder.mDevice.devType == 14){
					holder.mDeviceType.setText("[ D28 ]");
					holder.mDeviceIcon.setImageResource(R.drawable.device_online_icon);
				}
				holder.mDeviceType.setTextColor(getResources().getColor(R.color.device_list_state_offline));

				// The default offline text set here is replaced just below for values from 0 up.
				holder.mDeviceWorkState.setText(getResources().getStringArray(R.array.device_state)[1]);
				holder.mDeviceWorkState.setTextColor(getResources().getColor(R.color.device_list_state_offline));

				// offOverTime is read through CTab.ByteToUint8; 8 or more shows the long-offline
				// text with the count (12 gives "12"), and 0 to 7 shows the plain off-line text,
				// both in red.
				int offLineDay = CTab.ByteToUint8(holder.mDevice.offOverTime);
				if(offLineDay >= 8){
					holder.mDeviceWorkState.setText(getString(R.string.device_long_offline, String.valueOf(offLineDay)));
					holder.mDeviceWorkState.setTextColor(Color.RED);
				}else if(offLineDay >= 0 && offLineDay <= 7){
					holder.mDeviceWorkState.setText(getString(R.string.off_line));
					holder.mDeviceWorkState.setTextColor(Color.RED);
				}

			}

			// Totals over 1000 are shown as thousands with three decimals in the default locale,
			// e.g. 2500 gives "2.500" plus the ton unit; 1000 or less is shown raw with the kg
			// unit, so exactly 1000 stays "1000".
			LinearLayout linearlayout = (LinearLayout) convertView.findViewById(R.id.linearlayout_device_heng_today);
			int jinAndChuWeight = holder.mDevice.totalWeight;
			int jinWeight = holder.mDevice.jinWeight;
			int chuWeight = holder.mDevice.chuWeight;
			
			String jinAndChuWeightString,jinWeightString,chuWeightString;
			if(jinAndChuWeight > 1000){
				float f = jinAndChuWeight/(float)1000;
				jinAndChuWeightString = String.valueOf(String.format(Locale.getDefault(), "%.3f", f)) + getString(R.string.device_heng_unit_weight_ton);
			}else{
				jinAndChuWeightString = jinAndChuWeight + getString(R.string.device_heng_unit_weight_kg);
			}
			if(jinWeight > 1000){
				float f = jinWeight/(float)1000;
				jinWeightString = String.valueOf(String.format(Locale.getDefault(), "%.3f", f)) + getString(R.string.device_heng_unit_weight_ton);
			}else{
				jinWeightString = jinWeight + getString(R.string.device_heng_unit_weight_kg);
			}
			if(chuWeight > 1000){
				float f = chuWeight/(float)1000;
				chuWeightString = String.valueOf(String.format(Locale.getDefault(), "%.3f", f)) + getString(R.string.device_heng_unit_weight_ton);
			}else{
				chuWeightString = chuWeight + getString(R.string.device_heng_unit_weight_kg);
			}
			// The weighing panel shows only if the user limit allows it; when both in and out
			// weights are 0 it shows the weighing count and total, otherwise the in and out
			// weights.
			if(mActivity.getLoginedUserLimit().limitRealHeng()){
				linearlayout.setVisibility(View.VISIBLE);
				if(jinWeight == 0 && chuWeight == 0){
					holder.mDeviceHengRecord.setText(holder.mDevice.hengNum + getString(R.string.device_heng_unit_car) + " , " + jinAndChuWeightString);
				}else{
					holder.mDeviceHengRecord.setText(getString(R.string.jin) + jinWeightString + " " + getString(R.string.chu) + chuWeightString);
				}
			}else{
				linearlayout.setVisibility(View.GONE);
			}

			// serviceFlag 0 hides the service row; 1 shows entry 1, or the new-message text when
			// serviceInfoChange is 1; 2 shows entry 2, all in red.
			int serviceFlag = holder.mDevice.serviceFlag;
			String[] serviceInfo = DeviceManageFragment.this.getResources().getStringArray(R.array.device_repair_and_protection_array);
			if(serviceFlag == 0){
				holder.mDeviceServiceInfoLinearlayout.setVisibility(View.GONE);
			}else if(serviceFlag == 1){
				holder.mDeviceServiceInfoLinearlayout.setVisibility(View.VISIBLE);
				holder.mDeviceRepairAndProtectionState.setText(serviceInfo[1]);
				holder.mDeviceRepairAndProtectionState.setTextColor(Color.RED);
				int serviceInfoChange  = holder.mDevice.serviceInfoChange;
				if(serviceInfoChange == 1){
					holder.mDeviceRepairAndProtectionState.setText(getString(R.string.device_repair_and_protection_new_message));
					holder.mDeviceRepairAndProtectionState.setTextColor(Color.RED);
				}else if(serviceInfoChange == 0){
					holder.mDeviceRepairAndProtectionState.setText(serviceInfo[1]);
					holder.mDeviceRepairAndProtectionState.setTextColor(Color.RED);
				}
			}else if(serviceFlag == 2){
				holder.mDeviceServiceInfoLinearlayout.setVisibility(View.VISIBLE);
				holder.mDeviceRepairAndProtectionState.setText(serviceInfo[2]);
				holder.mDeviceRepairAndProtectionState.setTextColor(Color.RED);
			}

			// The address bytes are decoded as GBK through Tools over their full length.
			String addr = Tools.transferGbkByteToString(holder.mDevice.addr, holder.mDevice.addr.length);
			holder.mDeviceAddress.setText(addr);

			// Two bytes from re at offset 0 are read with CTab.BinToShort; 9999 means not set, 0
			// means expired, and 1 or more is the days left, e.g. 30 shows the day text with "30".
			int IOT_deadline = CTab.BinToShort(holder.mDevice.re, 0);
			if(IOT_deadline == 9999){
				holder.mDeviceServiceDeadlineState.setText(getString(R.string.iot_deadline_is_not_set));
				holder.mDeviceServiceDeadlineState.setTextColor(getResources().getColor(R.color.device_list_long_offline));
			}else if(IOT_deadline == 0){
				holder.mDeviceServiceDeadlineState.setText(getString(R.string.iot_deadline_over));
				holder.mDeviceServiceDeadlineState.setTextColor(Color.RED);
			}else if(IOT_deadline >= 1){
				holder.mDeviceServiceDeadlineState.setText(getString(R.string.iot_deadline_day, String.valueOf(IOT_deadline)));
				holder.mDeviceServiceDeadlineState.setTextColor(getResources().getColor(R.color.device_list_long_offline));
			}
			
			// Every row shares one listener, which works out the device from the row's tag.
			convertView.setOnClickListener(mClickListener);
			
			return convertView;
		}
	}
	
	/**
	 * Writes the tapped row's record into an 84-byte array with Get, the same size
	 * isCheckDevicesChanged uses, and passes it as the "gprs" extra to DeviceFunctionMenuActivity.
	 */
	private OnClickListener mClickListener = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			ViewHolder holder = (ViewHolder) v.getTag();
			Intent intent = new Intent(mActivity, DeviceFunctionMenuActivity.class);
			GPRS_BASE_INFO gprs = holder.mDevice;
			byte[] gprsBytes = new byte[84];
			gprs.Get(gprsBytes, 0);
			intent.putExtra("gprs", gprsBytes);
			startActivity(intent);
		}
	};
	
}
