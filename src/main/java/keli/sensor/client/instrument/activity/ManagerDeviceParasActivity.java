/*
 * Shows a grid of device-parameter entries and sends each tap to a screen for one device. onCreate
 * decodes the byte array in the "gprs" extra into a GPRS_BASE_INFO, fills the item list, and then
 * attaches the adapter and the click listener. Every branch of the listener reads mGprs, so the
 * decoding has to finish before the grid can take taps. Positions 0 to 4 pass on the serial number
 * and address directly. Position 5 checks the record's state first and may show a dialog, position
 * 6 passes only the serial, and position 7 checks the serial first and may show a tip.
 */
package keli.sensor.client.instrument.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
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
import keli.sensor.client.instrument.utils.Tools;
import keli.sensor.client.smartInstrument.R;

public class ManagerDeviceParasActivity extends SuperActivity {
	private GridView mDeviceParasGridview = null;
	private DeviceFunctionAdaper mAdapter = null;
	private List<Map<String, Object>> data = new ArrayList<Map<String, Object>>();
	/**
	 * Raw bytes of the "gprs" intent extra, read once in onCreate and kept next to the parsed
	 * record.
	 */
	private byte[] mGprsByte = null;
	private CUserBase.GPRS_BASE_INFO mGprs = null;
	@Override
	protected void onCreate(Bundle savedInstances) {
		super.onCreate(savedInstances);
		setContentView(R.layout.activity_device_function_gridview_layout);
		setCustomTitle(getString(R.string.function_menu_paras_manager));
		enableTitleBackButton(R.drawable.back_arrow, new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				onBackPressed();
			}
		});
		mGprsByte = getIntent().getByteArrayExtra("gprs");
		// The record is created as an inner-class instance of the shared user client and filled
		// from offset 0 of the extra bytes.
		mGprs = getSmartApplication().getCUserClient().new GPRS_BASE_INFO();
		mGprs.Set(mGprsByte, 0);
		
		// Items are added to data before the adapter is built over that list, so the grid shows
		// them from its first layout.
		initDeviceParasGridview();
		mDeviceParasGridview = (GridView) findViewById(R.id.gridview_device_paras);
		mAdapter = new DeviceFunctionAdaper(getLayoutInflater(), data);
		mDeviceParasGridview.setAdapter(mAdapter);
		mDeviceParasGridview.setOnItemClickListener(mItemClickListener);
	}
	private void initDeviceParasGridview() {
		String[] deviceParasText = getResources().getStringArray(R.array.paras_manager_array);
		// Text and icon are paired by index, so entry i of paras_manager_array gets icon i and
		// sits at grid position i. The switch in mItemClickListener depends on this order. The
		// loop length comes from the string array and reads one icon per string.
		int[] deviceParasIcon = new int[] {
				R.drawable.function_standardized_para,
				R.drawable.function_sensor_para,
				R.drawable.function_print_para,
				R.drawable.function_pc_para,
				R.drawable.function_network_para,
				R.drawable.function_service_info_icon,
				R.drawable.function_service_deadline_icon,
				R.drawable.function_gprs_icon
		};
		for(int i = 0; i < deviceParasText.length; i++) {
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("text", deviceParasText[i]);
			map.put("icon", deviceParasIcon[i]);
			data.add(map);
		}
	}
	private AdapterView.OnItemClickListener mItemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> adapterView, View view, int position,
				long id) {
			// position is the index into data. For example, a tap on the third cell gives 2 and
			// opens PrintParasActivity with the serial number and address.
			switch (position) {
			case 0:
				Intent standardizedIntent = new Intent(ManagerDeviceParasActivity.this, StandardizedParaActivity.class);
				standardizedIntent.putExtra("gprs_sn", mGprs.gprsSn);
				standardizedIntent.putExtra("gprs_addr", mGprs.addr);
				ManagerDeviceParasActivity.this.startActivity(standardizedIntent);
				break;
			case 1:
				Intent sensorParas = new Intent(ManagerDeviceParasActivity.this, SensorParasActivity.class);
				sensorParas.putExtra("gprs_sn", mGprs.gprsSn);
				sensorParas.putExtra("gprs_addr", mGprs.addr);
				ManagerDeviceParasActivity.this.startActivity(sensorParas);
				break;
			case 2:
				Intent printParas = new Intent(ManagerDeviceParasActivity.this, PrintParasActivity.class);
				printParas.putExtra("gprs_sn", mGprs.gprsSn);
				printParas.putExtra("gprs_addr", mGprs.addr);
				ManagerDeviceParasActivity.this.startActivity(printParas);
				break;
			case 3:
				Intent PCParas = new Intent(ManagerDeviceParasActivity.this, PCCommunicateParaActivity.class);
				PCParas.putExtra("gprs_sn", mGprs.gprsSn);
				PCParas.putExtra("gprs_addr", mGprs.addr);
				ManagerDeviceParasActivity.this.startActivity(PCParas);
				break;
			case 4:
				Intent networkParaIntent = new Intent(ManagerDeviceParasActivity.this, NetworkParaActivity.class);
				networkParaIntent.putExtra("gprs_sn", mGprs.gprsSn);
				networkParaIntent.putExtra("gprs_addr", mGprs.addr);
				ManagerDeviceParasActivity.this.startActivity(networkParaIntent);
				break;
			case 5:
				// 查看售后服务台帐
				if(isGprsOnline()) {
					handleSalesServiceInfo();
				} else {
					promptGprsOffline();
				}
				break;
			case 6:
				// 设置开通服务期限
				Intent toSettingServiceDeadline = new Intent(ManagerDeviceParasActivity.this, ServiceDeadlineSettingActivity.class);
				// Unlike positions 0 to 5, this screen gets only the serial number and no address.
				toSettingServiceDeadline.putExtra("gprs_sn", mGprs.gprsSn);
				startActivity(toSettingServiceDeadline);
				break;
			case 7:
				//read gprs information
				if(isAvailableReadGPRS()) {
					takeToReadGprsInfo();
				} else {
					showTip(getString(R.string.not_available_read_gprs_info));
				}
				break;
			default:
				break;
			}
		}
	};
	
	private boolean isGprsOnline() {
		// Only the exact value 1 counts as online. 0 and every other value count as offline.
		if(mGprs.inited == 1) {
			return true;
		} 
		return false;
	}
	private void handleSalesServiceInfo() {
		Intent remarkInfoIntent = new Intent(this, SalesServiceInfomationActivity.class);
		remarkInfoIntent.putExtra("gprs_sn", mGprs.gprsSn);
		remarkInfoIntent.putExtra("gprs_addr", mGprs.addr);
		startActivity(remarkInfoIntent);
	}
	private void promptGprsOffline() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.instrument_function_gprs_offline_title));
		builder.setIcon(R.drawable.icon_long_offline);
		// The serial bytes are turned into text and inserted into the offline message format.
		String sn = Tools.snByteToString(mGprs.gprsSn);
		builder.setMessage(getString(R.string.instrument_function_gprs_offline_message, sn));
		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Confirming closes this whole menu as well as the dialog.
				finish();
			}
		});
		
		builder.create().show();
	}
	private void takeToReadGprsInfo() {
		Intent toGprsInfo = new Intent(this, GprsInfoActivity.class);
		// Only the serial number is sent to GprsInfoActivity.
		toGprsInfo.putExtra("gprs_sn", mGprs.gprsSn);
		startActivity(toGprsInfo);
	}
	private boolean isAvailableReadGPRS() {
		boolean isAvailable = true;
		// The serial is copied into a zero-filled 8-byte buffer, so positions 0 to 3 always exist.
		// A serial starting with four bytes of 15 returns false. A shorter serial is padded with
		// zeros there, so it returns true.
		byte[] sn = new byte[8];
		System.arraycopy(mGprs.gprsSn, 0, sn, 0, mGprs.gprsSn.length);
		if(sn[0] == 15 && sn[1] == 15 && sn[2] == 15 && sn[3] == 15) {
			isAvailable = false;
		}
		return isAvailable;
	}
}
