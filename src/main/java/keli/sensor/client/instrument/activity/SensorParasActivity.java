/*
 * Lists per-sensor parameters (standard zero, corner parameter and bind ID) for the GPRS unit
 * whose 8-byte serial arrives in the intent extra "gprs_sn". On create it sends command 8195 with
 * the serial to fetch the parameters held by the server. The title refresh button checks the
 * unit's base info and, when it reports inited == 1, sends command 4350 to read them from the
 * device itself; otherwise it shows an offline tip. Replies come back through getCmdResponse. It
 * parses a CHUAN_PARA (device path) or a SERVER_CHUAN_PARA inside GPRS_DETAIL_INFO (server path)
 * into SensorPara rows and hands them to updateView, which swaps the adapter data and fills the
 * sensor type label on the UI thread.
 */
package keli.sensor.client.instrument.activity;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import keli.sensor.client.app.CTab;
import keli.sensor.client.app.CUserBase;
import keli.sensor.client.app.CUserClient;
import keli.sensor.client.instrument.cmd.CommandHolder;
import keli.sensor.client.instrument.obj.CHUAN_PARA;
import keli.sensor.client.instrument.obj.SERVER_CHUAN_PARA;
import keli.sensor.client.instrument.obj.SensorPara;
import keli.sensor.client.smartInstrument.R;

/**
 * 传感器参数页面
 * 
 */
public class SensorParasActivity extends SuperActivity {

	/**
	 * Activity Variable
	 */
	private byte[] mGprsSnByte = null;

	/**
	 * Client used to query GPRS base info for the refresh button; it is cleared in onDestroy.
	 */
	private CUserClient mCUserClient = null;
	
	private ListView mSensorParasListView = null;
	private sensorParasAdapter mSensorParasAdapter = null;

	@Override
	protected void onCreate(Bundle savedInstances) {
		super.onCreate(savedInstances);

		setContentView(R.layout.activity_sensor_paras_layout);

		setCustomTitle(getString(R.string.sensor_para_title));

		enableTitleBackButton(R.drawable.back_arrow, new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});

		mCUserClient = getSmartApplication().getCUserClient();
		// The serial is sent as the request payload and is also compared against the serial echoed
		// in device replies.
		mGprsSnByte = getIntent().getByteArrayExtra("gprs_sn");

		enableTitleFunctionButton(R.drawable.icon_refresh_info, new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// GPRS_BASE_INFO is an inner class, so it is created on the client instance. When
				// GprsBaseInfo returns false, the tap does nothing and shows no tip.
				CUserBase.GPRS_BASE_INFO gprsBaseInfo = mCUserClient.new GPRS_BASE_INFO();
				boolean bExist = mCUserClient.GprsBaseInfo(mGprsSnByte,
						gprsBaseInfo);

				if (bExist) {
					// Only inited == 1 counts as online; any other value takes the offline branch.
					boolean bInited = gprsBaseInfo.inited == 1 ? true : false;

					if (bInited) {
						readSensorParasFromDevice();

					} else {// GPRS离线，不允许读取参数
						gprsOfflineTip(mGprsSnByte);
					}
				}
			}
		});

		// initView runs before the first request so the adapter already exists when the reply
		// reaches updateView.
		initView();
		readSensorParasFromServer();
	}

	/**
	 * Initial Layout View
	 */
	private void initView() {
		mSensorParasListView = (ListView) findViewById(R.id.sensor_paras_listview);
		mSensorParasAdapter = new sensorParasAdapter(getLayoutInflater());
		mSensorParasListView.setAdapter(mSensorParasAdapter);
	}

	/**
	 * 更新视图
	 * 
	 * @param list
	 *            要显示的参数
	 * @param type
	 *            传感器类型
	 * @param extendType
	 *            传感器扩展类型
	 */
	private void updateView(final List<SensorPara> list, final int type, final int extendType) {
		// The views and adapter are touched inside runOnUiThread, whatever thread calls
		// updateView.
		runOnUiThread(new Runnable() {

			@Override
			public void run() {

				LinearLayout linearlayout = (LinearLayout)findViewById(R.id.linearlayout_type);
				linearlayout.setVisibility(View.VISIBLE);	
				
				mSensorParasAdapter.swapData(list);

				TextView typeTextview = (TextView) findViewById(
						R.id.sensor_protocal_type_text);
				// The type picks an index into R.array.sensor_type. Types 1, 2 and 4 append an
				// extended-type code looked up by the string form of extendType; type 4 uses the
				// E-type table, like type 2. A type outside 0 to 6 leaves the label text
				// unchanged.
				switch (type) {
				case 0:
					typeTextview.setText(getResources().getStringArray(R.array.sensor_type)[0]);
					break;
				case 1:
					String cTypeSensorCode = getSmartApplication()
							.loadCTypeSensorConfiguration()
							.get(String.valueOf(extendType));
					
					typeTextview.setText(getResources().getStringArray(R.array.sensor_type)[1] + "( " + cTypeSensorCode + " )");
					break;
				case 2:
					String eTypeSensorCode = getSmartApplication()
							.loadETypeSensorConfiguration()
							.get(String.valueOf(extendType));
					
					typeTextview.setText(getResources().getStringArray(R.array.sensor_type)[2] + "( " + eTypeSensorCode + " )");
					break;
				case 3:
					typeTextview.setText(getResources().getStringArray(R.array.sensor_type)[3]);
					break;
				case 4:
					String canTypeSensorCode = getSmartApplication()
							.loadETypeSensorConfiguration()
							.get(String.valueOf(extendType));
					
					typeTextview.setText(getResources().getStringArray(R.array.sensor_type)[4] + "( " + canTypeSensorCode + " )");
					break;
				case 5:
					typeTextview.setText(getResources().getStringArray(R.array.sensor_type)[5]);
					break;
				case 6:
					typeTextview.setText(getResources().getStringArray(R.array.sensor_type)[6]);
					break;
				}
			}
		});
	}

	/**
	 * Override function
	 */
	protected boolean sendCmdRequest(int cmdCode, byte[] cmdData, String waitingMsg) {
		return super.sendCmdRequest(cmdCode, cmdData, waitingMsg);
	}

	/**
	 * 发送读取传感器参数请求
	 */
	private void readSensorParasFromServer() {
		// The server request carries only the 8-byte serial.
		sendCmdRequest(8195, mGprsSnByte, getString(R.string.waiting_for_loading_info));
	}

	/**
	 * 发送读取传感器参数请求
	 */
	private boolean readSensorParasFromDevice() {
		
		// Packet layout: serial in bytes 0 to 7, the same serial again in bytes 8 to 15, and the
		// packed command from byte 16. The command must therefore pack to at most 7 bytes, or the
		// arraycopy throws.
		byte[] sendData = new byte[23];
		System.arraycopy(mGprsSnByte, 0, sendData, 0, 8);
		System.arraycopy(mGprsSnByte, 0, sendData, 8, 8);

		CommandHolder command = new CommandHolder((byte) 2,
				(byte) 8);
		System.arraycopy(command.packCommand(), 0, sendData, 16,
				command.packCommand().length);

		return sendCmdRequest(4350, sendData, getString(R.string.waiting_for_loading_info));
	}

	/**
	 * Override function
	 */
	protected void getCmdResponse(int sendCmdCode, byte[] realResponse, int resultCode) {
		
		// The base class handles the reply before the per-command parsing below.
		super.getCmdResponse(sendCmdCode, realResponse, resultCode);
		switch (sendCmdCode) {
		case 4350:

			if (resultCode == 0) {// 且可能还有返回数据

				// A device reply of 32 bytes or fewer is reported as abnormal server data.
				if (realResponse.length > 32) {
					byte[] sensorParas = getData(realResponse);
					byte[] sn = new byte[8];

					System.arraycopy(sensorParas, 0, sn, 0, sn.length);
					// A reply for a different serial is dropped silently, with no tip.
					boolean isEqual = CTab.Equal(mGprsSnByte, 0, sn, 0,
							sn.length);

					if (isEqual) {
						// Whatever follows the 8-byte serial is treated as the device command
						// frame.
						byte[] cmd = new byte[sensorParas.length - 8];
						System.arraycopy(sensorParas, 8, cmd, 0, cmd.length);

						boolean isD39Cmd = getSmartApplication().getCUserClient().IsD39Cmd(cmd, cmd.length);

						// Frames that IsD39Cmd rejects are ignored without a tip.
						if (isD39Cmd) {

							// Takes 196 bytes starting at offset 5 of the frame, so the frame must
							// be at least 201 bytes long.
							byte[] chuanParaData = new byte[196];
							System.arraycopy(cmd, 5, chuanParaData,
									0, chuanParaData.length);

							CHUAN_PARA chuanPara = new CHUAN_PARA();
							chuanPara.set(chuanParaData, 0);

							int sensorType = chuanPara.type;
							int sensorExtendType = chuanPara.exttype;

							List<SensorPara> list = new ArrayList<SensorPara>();
							// One row per sensor; ZeroISN, cornerPara and bindId must each hold at
							// least num entries.
							for (int i = 0; i < chuanPara.num; i++) {
								float sensorStandardZero = chuanPara.ZeroISN[i];
								float sensorCornerPara = chuanPara.cornerPara[i];
								int bindId = chuanPara.bindId[i];

								SensorPara sensorPara = new SensorPara(
										sensorStandardZero, sensorCornerPara,
										bindId);
								list.add(sensorPara);
							}

							updateView(list, sensorType, sensorExtendType);
							showTip(getString(R.string.refresh_sensor_para_success));
						}
					}

				} else {
					showTip(getString(R.string.server_data_abnormal));
				}
			} else {
				showTip(getResultString(resultCode));
			}

			break;
		case 8195:
			if (resultCode == 0) {// 且可能还有返回数据

				// Copies 1080 bytes from offset 32, so this path needs a reply of at least 1112
				// bytes. Unlike the 4350 path, it does not check the length first.
				byte[] gprsDetailInfoByte = new byte[1080];
				System.arraycopy(realResponse, 32, gprsDetailInfoByte, 0,
						gprsDetailInfoByte.length);

				CUserBase.GPRS_DETAIL_INFO gprsDetailInfo = getSmartApplication()
						.getCUserClient().new GPRS_DETAIL_INFO();
				gprsDetailInfo.Set(gprsDetailInfoByte, 0);

				byte[] paraInfoByte = gprsDetailInfo.paraInfo;
				// The server copy of the parameters occupies bytes 168 to 427 of paraInfo.
				byte[] serverChuanParaData = new byte[260];
				System.arraycopy(paraInfoByte, 168,
						serverChuanParaData, 0, serverChuanParaData.length);

				SERVER_CHUAN_PARA serverChuanPara = new SERVER_CHUAN_PARA();
				serverChuanPara.set(serverChuanParaData, 0);

				int sensorType = serverChuanPara.type;
				int sensorExtendType = serverChuanPara.exttype;

				List<SensorPara> list = new ArrayList<SensorPara>();
				for (int i = 0; i < serverChuanPara.num; i++) {
					float sensorStandardZero = serverChuanPara.ZeroISN[i];
					float sensorCornerPara = serverChuanPara.cornerPara[i];
					int bindId = serverChuanPara.bindId[i];

					SensorPara sensorPara = new SensorPara(sensorStandardZero, sensorCornerPara, bindId);
					list.add(sensorPara);
				}

				// The server path updates the list without the success tip that the device path
				// shows.
				updateView(list, sensorType, sensorExtendType);
				
			} else {
				showTip(getResultString(resultCode));
			}

			break;
		}
	}

	@Override
	protected void onDestroy() {

		// References are released before the base class finishes destroying the activity.
		mGprsSnByte = null;
		mCUserClient = null;

		super.onDestroy();
	}

	/******************************************************************************************/

	private final class ViewHolder {

		TextView mSensorNumberTextView;
		TextView mSensorStandardZeroTextView;
		TextView mSensorCornerModulusTextView;
		TextView mSensorBindedIdTextView;
		SensorPara mSensorPara;
	}

	/**
	 * Keeps its own list; swapData replaces the contents instead of the reference, so later
	 * changes to the caller's list do not reach the rows.
	 */
	private class sensorParasAdapter extends BaseAdapter {

		private List<SensorPara> mList = new ArrayList<SensorPara>();

		private LayoutInflater mInflater = null;

		public sensorParasAdapter(LayoutInflater inflater) {
			this.mInflater = inflater;
		}

		@Override
		public int getCount() {
			return mList.size();
		}

		@Override
		public SensorPara getItem(int position) {
			return mList.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Every row reports ID 0; nothing here relies on stable IDs.
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			ViewHolder holder = null;

			// A recycled row is reused only when its tag is a ViewHolder; otherwise a fresh row is
			// inflated and tagged.
			if (null != convertView && convertView.getTag() instanceof ViewHolder) {

				holder = (ViewHolder) convertView.getTag();
			} else {

				convertView = mInflater.inflate(R.layout.list_item_sensor_paras_layout, parent, false);

				holder = new ViewHolder();
				holder.mSensorNumberTextView = (TextView) convertView.findViewById(R.id.sensor_number_text);
				holder.mSensorStandardZeroTextView = (TextView) convertView.findViewById(R.id.sensor_standard_zero_text);
				holder.mSensorCornerModulusTextView = (TextView) convertView.findViewById(R.id.sensor_corner_modulus_text);
				holder.mSensorBindedIdTextView = (TextView) convertView.findViewById(R.id.sensor_binded_id_text);
				convertView.setTag(holder);
			}

			holder.mSensorPara = mList.get(position);
			// Row numbers are 1-based, so position 0 shows "1".
			holder.mSensorNumberTextView.setText(String.valueOf(position + 1));
			// Formatting follows the device locale, for example 1.5 shows as "1.50" or "1,50", and
			// a corner value of 0.1234567 shows as "0.123457" with six decimals.
			holder.mSensorStandardZeroTextView.setText(String.format(
					Locale.getDefault(),"%.2f", holder.mSensorPara.getSensorStandardZero()));
			holder.mSensorCornerModulusTextView.setText(String.format(
					Locale.getDefault(),"%.6f", holder.mSensorPara.getSensorCornerPara()));
			holder.mSensorBindedIdTextView.setText(String.valueOf(holder.mSensorPara.getBindId()));

			return convertView;
		}

		/**
		 * 重置adapter数据
		 * 
		 * @param list
		 *            SensorPara.java
		 * @see SensorPara
		 */
		public void swapData(List<SensorPara> list) {
			
			// The old rows are always cleared. A null or empty list leaves the adapter empty, and
			// notifyDataSetChanged always runs.
			this.mList.clear();
			if (null != list) {
				mList.addAll(list);
			}
			notifyDataSetChanged();
		}
	}
}
