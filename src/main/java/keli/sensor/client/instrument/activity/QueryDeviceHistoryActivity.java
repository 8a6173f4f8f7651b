/*
 * Shows a two-entry grid menu of history queries, alarm messages and HENG messages, for the device
 * whose base info arrives as the "gprs" extra. Each tap checks the logged-in user's matching
 * permission. If allowed, it opens the matching search screen with the device's serial number and
 * address. If not, it shows a tip naming the user.
 */
package keli.sensor.client.instrument.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import keli.sensor.client.app.CUserBase;
import keli.sensor.client.instrument.adapter.DeviceFunctionAdaper;
import keli.sensor.client.smartInstrument.R;

/**
 * 
 * 实现历史查询模块的功能，包括告警信息和HENG消息的历史查询
 */
public class QueryDeviceHistoryActivity extends SuperActivity {

	private GridView mDeviceHistoryGridview = null;
	private DeviceFunctionAdaper mAdapter = null;
	/**
	 * Menu rows as maps with "text" and "icon" keys; they are filled before the adapter is built
	 * from this list.
	 */
	private List<Map<String, Object>> data = new ArrayList<Map<String, Object>>();
	private byte[] mGprsByte = null;
	private CUserBase.GPRS_BASE_INFO mGprs = null;
	
	@Override
	protected void onCreate(Bundle savedInstances) {
		super.onCreate(savedInstances);

		setContentView(R.layout.activity_device_function_gridview_layout);
		setCustomTitle(getString(R.string.function_menu_history_query));
		
		enableTitleBackButton(R.drawable.back_arrow, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		
		mGprsByte = getIntent().getByteArrayExtra("gprs");
		mGprs = getSmartApplication().getCUserClient().new GPRS_BASE_INFO();
		// Parsed from offset 0; queryAlarmMsgHistory and queryHengMsgHistory read gprsSn and addr
		// from it.
		mGprs.Set(mGprsByte, 0);
		
		initDeviceHistoryGridview();
		mDeviceHistoryGridview = (GridView) findViewById(R.id.gridview_device_paras);
		mAdapter = new DeviceFunctionAdaper(getLayoutInflater(),data);
		mDeviceHistoryGridview.setAdapter(mAdapter);
		mDeviceHistoryGridview.setOnItemClickListener(mItemClickListener);
	}
	
	/**
	 * 初始化设备功能菜单
	 */
	private void initDeviceHistoryGridview() {
		String[] deviceParasText = getResources().getStringArray(R.array.history_query_array);
		// Icons are paired by index with history_query_array, so the array may hold at most two
		// entries or the loop throws.
		int[] deviceParasIcon = { R.drawable.function_error_icon, R.drawable.function_history_icon };
		for (int i = 0; i < deviceParasText.length; i++) {
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("text", deviceParasText[i]);
			map.put("icon", deviceParasIcon[i]);
			data.add(map);
		}
	}
	
	private AdapterView.OnItemClickListener mItemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// Positions follow the array order: 0 is the alarm history and 1 is the HENG history;
			// other positions do nothing.
			switch (position)
			{
				case 0:
					if(getLoginedUserLimit().limitSearchAlarmHistory()){
						queryAlarmMsgHistory();
					}else{
						showTip(getString(R.string.search_alm_msg_history_no_permit, getSmartApplication().getUsername()));
					}
					break;
					
				case 1:
					if(getLoginedUserLimit().limitSearchHengHistory()){
						queryHengMsgHistory();
					}else{
						showTip(getString(R.string.search_heng_msg_history_no_permit, getSmartApplication().getUsername()));
					}
					break;
					
				default:
					break;
			}
		}

	};
	
	/**
	 * 跳转到HENG消息查询界面
	 */
	private void queryHengMsgHistory(){
		Intent toHengMsgHistoryIntent = new Intent(QueryDeviceHistoryActivity.this, SearchHengMsgHistoryActivity.class);
		// Both search screens receive the same two extras, "gprs_sn" and "gprs_addr".
		toHengMsgHistoryIntent.putExtra("gprs_sn", mGprs.gprsSn);
		toHengMsgHistoryIntent.putExtra("gprs_addr", mGprs.addr);
		startActivity(toHengMsgHistoryIntent);
	}
	
	/**
	 * 跳转到报警消息查询界面
	 */
	private void queryAlarmMsgHistory(){
		Intent toAlarmMsgHistoryIntent = new Intent(QueryDeviceHistoryActivity.this, SearchAlarmMsgHistoryActivity.class);
		toAlarmMsgHistoryIntent.putExtra("gprs_sn", mGprs.gprsSn);
		toAlarmMsgHistoryIntent.putExtra("gprs_addr", mGprs.addr);
		startActivity(toAlarmMsgHistoryIntent);
	}

}
