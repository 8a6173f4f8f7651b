/*
 * Shows live readings for one device and keeps them refreshed; the device is identified by a
 * serial and a GBK-encoded address passed in the intent. While the screen is resumed, a Timer
 * ticks every 10 ms on a background thread. Each cycle sends command 0x1003 through the shared
 * user client, polls up to five seconds for the answer, then waits 500 ms before sending again. A
 * parsed answer becomes a DeviceData, and refreshView moves to the UI thread to set tare, net,
 * clock, overload count and units, and to fill a two-cell grid with the stable and zero flags.
 */
package keli.sensor.client.instrument.activity;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.util.ArrayMap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import keli.sensor.client.instrument.obj.DeviceData;
import keli.sensor.client.instrument.utils.Tools;
import keli.sensor.client.smartInstrument.R;

public class RealInstrumentActivity extends SuperActivity {

	/**
	 * Created in onResume and cancelled in onStop, so polling runs only between those calls.
	 */
	private Timer mTimer = null;
	private TextView mTareTextView = null;
	private TextView mNetTextView = null;
	private TextView mGprsTimeTextView = null;
	private TextView mOverloadNumTextView;

	private GridView mGridView;
	private GprsStateGridviewAdapter mAdapter;

	/**
	 * Polling state shared across timer ticks: isSendCmdOut is true while an answer to
	 * mSendCmdCode is awaited. mSendCmdTime is when the last command was accepted; it starts at 0,
	 * so the first tick sends at once.
	 */
	private boolean isSendCmdOut = false;
	private long mSendCmdTime = 0;
	private int mSendCmdCode = 0;
	private byte[] mGprsSN;
	/**
	 * Counts timer ticks and is never reset, so it keeps counting across resumes; at one tick per
	 * 10 ms the 60 * 1000 limit is passed after about ten minutes, which finishes the screen.
	 */
	private int timeCount = 0;

	@Override
	protected void onCreate(Bundle savedInstances) {
		super.onCreate(savedInstances);

		setContentView(R.layout.activity_real_instrument_layout);

		setCustomTitle(getString(R.string.sync_device_state_title));

		// mGprsSN needs at least 8 bytes, because readDeviceRemoteData copies its first 8 into
		// each half of the request.
		mGprsSN = getIntent().getByteArrayExtra("gprs_sn");
		final byte[] gprsAddr = getIntent().getByteArrayExtra("gprs_addr");

		enableTitleBackButton(R.drawable.back_arrow, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				RealInstrumentActivity.this.onBackPressed();
			}
		});

		TextView gprsSNTextView = (TextView) findViewById(R.id.real_gprs_sn);
		gprsSNTextView.setText(Tools.snByteToString(mGprsSN));

		TextView gprsAddrTextView = (TextView) findViewById(R.id.real_gprs_addr);
		// The whole address array is decoded as GBK text.
		gprsAddrTextView.setText(Tools.transferGbkByteToString(gprsAddr,
				gprsAddr.length));

		mTareTextView = (TextView) findViewById(R.id.real_gprs_pi);
		mNetTextView = (TextView) findViewById(R.id.real_gprs_jing);
		mGprsTimeTextView = (TextView) findViewById(R.id.real_gprs_time);
		mOverloadNumTextView = (TextView) findViewById(R.id.overload_num_text);

		mAdapter = new GprsStateGridviewAdapter(getLayoutInflater());
		mGridView = (GridView) findViewById(R.id.real_gprs_state_gridview);
		mGridView.setAdapter(mAdapter);
	}

	/**
	 * Builds the two grid cells from a two-slot flag array. Slot 0 chooses the stable or
	 * not-stable icon and slot 1 the zeroed or not-zeroed icon. They are labelled with entries 1
	 * and 2 of the gprs_state string array; entry 0 is not used here.
	 */
	private List<Map<String, Object>> initGprsState(int[] state) {
		List<Map<String, Object>> localData = new ArrayList<Map<String, Object>>();

		String[] item_state = getResources().getStringArray(R.array.gprs_state);

		Map<String, Object> stableMap = new ArrayMap<String, Object>();
		stableMap.put("state", item_state[1]);
		if (state[0] == 0) {
			stableMap.put("icon", R.drawable.real_gprs_not_stability);
		} else if (state[0] == 1) {
			stableMap.put("icon", R.drawable.real_gprs_stability);
		}
		localData.add(stableMap);

		Map<String, Object> zeroMap = new ArrayMap<String, Object>();
		zeroMap.put("state", item_state[2]);
		if (state[1] == 0) {
			zeroMap.put("icon", R.drawable.real_gprs_not_zero);
		} else if (state[1] == 1) {
			zeroMap.put("icon", R.drawable.real_gprs_zero);
		}
		localData.add(zeroMap);

		return localData;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The dialog stays up until receive fetches its first answer.
		showWaitingDialog(getString(R.string.waiting_for_loading_info));

		// Cancel the earlier Timer so a second poller is not started alongside it.
		if (mTimer != null) {
			mTimer.cancel();
		}
		mTimer = new Timer();
		mTimer.schedule(new TimerTask() {

			@Override
			public void run() {
				timeCount++;
				if (timeCount > 60 * 1000) {
					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							RealInstrumentActivity.this.finish();
						}
					});
				}
				// Two-phase loop: while a command is outstanding, poll for its answer and give up
				// after five seconds; otherwise send a new one once 500 ms have passed since the
				// last accepted send. For example, a send at t=0 with no answer is dropped on the
				// first tick after t=5000, and the next send follows on the next tick, since more
				// than 500 ms have already passed.
				if (isSendCmdOut) {
					// 最多等待五秒，如果超过五秒没有数据返回，设置发送命令标志为false（发送命令失败）
					if ((System.currentTimeMillis() - mSendCmdTime) > 5 * 1000) {
						isSendCmdOut = false;
					} else if (receive()) {
						isSendCmdOut = false;
					}
				} else {
					if ((System.currentTimeMillis() - mSendCmdTime) > 500) {
						// mSendCmdTime moves only on an accepted send, so a refused send is tried
						// again on each later tick.
						if (readDeviceRemoteData()) {
							isSendCmdOut = true;
							mSendCmdTime = System.currentTimeMillis();
						}
					}
				}
			}
		}, 10, 10);
	}

	/**
	 * Stays false until the first answer passes checkUserInfo; until then every fetched answer
	 * hides the waiting dialog.
	 */
	private boolean flag = false;

	/**
	 * 接收获取设备实时数据的命令返回结果，并根据指定的协议类解析数据
	 * 
	 * @return 如果解析成功返回true，否则返回false
	 */
	private boolean receive() {
		boolean result = false;
		// The client fills the 1024-byte buffer with the answer to mSendCmdCode and reports its
		// size in length[0].
		byte[] response = new byte[1024];
		int[] length = new int[1];
		int[] resultCode = new int[1];
		if (getSmartApplication().getCUserClient().GetChanelCmd(mSendCmdCode,
				response, 0, length, resultCode)) {
			if (!flag) {
				hidenWaitingDialog();
			}

			// realResponse is sized from the reported length and passed to checkUserInfo with the
			// stored user name and password. The payload is parsed only when that call returns
			// true.
			byte[] realResponse = new byte[length[0]];
			String userName = getSmartApplication().getUsername();
			String userPassword = getSmartApplication().getUserPassword();
			if (checkUserInfo(response, realResponse, userName, userPassword)) {
				DeviceData gprsDevice = new DeviceData();
				// The device record is the 324 bytes at offsets 62 to 385 of the raw buffer,
				// copied to the start of gprsData and parsed from offset 0.
				byte[] gprsData = new byte[324];
				System.arraycopy(response, 62, gprsData, 0,
						gprsData.length);
				gprsDevice.set(gprsData, 0);
				refreshView(gprsDevice);
				flag = true;
				result = true;
			}

		}
		return result;
	}

	/**
	 * Sends the real-time data request 0x1003 and returns whether the client accepted it; nothing
	 * is sent when not logged in. The 16-byte payload is the first 8 bytes of the device serial
	 * written twice, at offsets 0 and 8.
	 */
	private boolean readDeviceRemoteData() {
		boolean result = false;

		byte[] data = new byte[16];
		System.arraycopy(mGprsSN, 0, data, 0, 8);
		System.arraycopy(mGprsSN, 0, data, 8, 8);

		// 如果已经登录
		if (getSmartApplication().getCUserClient().IsLogin()) {
			// When stat[2] is nonzero, the answer to command stat[0] is fetched into a local
			// buffer and dropped before the new command is set.
			int[] stat = new int[4];
			getSmartApplication().getCUserClient().ChanelCmdStat(stat);
			if (stat[2] != 0) {
				byte[] response = new byte[1024];
				int[] length = new int[1];
				int[] resultCode = new int[1];
				getSmartApplication().getCUserClient().GetChanelCmd(stat[0],
						response, 0, length, resultCode);
			}
			if (getSmartApplication().getCUserClient().SetChanelCmd(0x1003,
					data, 0, data.length)) {
				// Recorded so receive asks the client for this command's answer.
				mSendCmdCode = 0x1003;
				result = true;
			}
		}

		return result;
	}

	/**
	 * Called from the Timer thread through receive, so all view work is posted to the UI thread.
	 * Bit tests on deviceData.state decide what is shown: bit 0x20 of state[0] picks t over kg,
	 * and bit 0x20 of state[1] replaces the clock with an error tip.
	 */
	private void refreshView(final DeviceData deviceData) {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				// A nonzero overload count is shown in red; zero shows fixed text in black.
				if (deviceData.overloadCount != 0) {

					mOverloadNumTextView.setText(String
							.valueOf(deviceData.overloadCount));
					mOverloadNumTextView.setTextColor(Color.RED);

				} else {
					mOverloadNumTextView.setText("0,(Нет перегрузки.)");
					mOverloadNumTextView.setTextColor(Color.BLACK);

				}
				// 根据重量单位数据更改重量单位信息
				String unit;
				if ((deviceData.state[0] & 0x20) == 0x20) {
					unit = "t";
				} else {
					unit = "kg";
				}

				TextView jingzhongUnit = (TextView) findViewById(R.id.real_gprs_jing_unit);
				jingzhongUnit.setText(getString(R.string.real_gprs_jingzhong,
						unit));
				TextView pizhongUnit = (TextView) findViewById(R.id.real_gprs_pi_unit);
				pizhongUnit.setText(getString(R.string.real_gprs_pizhong, unit));

				// 根据时间错误信息显示实时时间
				if ((deviceData.state[1] & 0x20) == 0x20) {
					mGprsTimeTextView.setText(getString(R.string.real_gprs_time_error_tip));
				} else {
					mGprsTimeTextView.setText(Tools
							.transformByteTimeToString(deviceData.clockTime));
				}

				// This local flag shadows the field of the same name and only records whether any
				// entry in chuanData reports an error bit.
				boolean flag = false;

				final DeviceData.CHUAN_DATA[] chuanData = deviceData.chuanData;

				// Only the first chuanNum entries are checked. The loop stops at the first entry
				// with state[0] bit 0x20 or 0x80 set, or state[1] bit 0x01, 0x04, 0x40 or 0x80
				// set.
				for (int i = 0; i < deviceData.chuanNum; i++) {
					if ((chuanData[i].state[0] & 0x20) == 0x20
							|| (chuanData[i].state[0] & 0x80) == 0x80
							|| (chuanData[i].state[1] & 0x01) == 1
							|| (chuanData[i].state[1] & 0x04) == 4
							|| (chuanData[i].state[1] & 0x40) == 64
							|| (chuanData[i].state[1] & 0x80) == 128) {
						flag = true;
						break;
					}
				}
				// Net is shown only when no entry flagged an error, state[0] bit 0x10 is clear,
				// and state[1] bits 0x08 and 0x10 are both set. Otherwise net shows an error tip
				// and only tare is shown.
				if (!flag && (deviceData.state[0] & 0x10) != 0x10
						&& (deviceData.state[1] & 0x08) == 0x08
						&& (deviceData.state[1] & 0x10) == 0x10) {
					// state[1] & 0xC0 sets the decimal places: 0x00 none, 0x40 one, 0x80 two, 0xC0
					// three. For example, Tare 12345 with 0x80 is shown as 123.45.
					if ((deviceData.state[1] & 0xC0) == 0x00) {
						mTareTextView.setText(String.format(
								Locale.getDefault(), "%d",
								deviceData.Tare));
						mNetTextView.setText(String.format(
								Locale.getDefault(), "%d",
								deviceData.Net));
					} else if ((deviceData.state[1] & 0xC0) == 0x40) {
						mTareTextView.setText(String.format(
								Locale.getDefault(), "%.1f",
								deviceData.Tare / 10f));
						mNetTextView.setText(String.format(
								Locale.getDefault(), "%.1f",
								deviceData.Net / 10f));
					} else if ((deviceData.state[1] & 0xC0) == 0x80) {
						mTareTextView.setText(String.format(
								Locale.getDefault(), "%.2f",
								deviceData.Tare / 100f));
						mNetTextView.setText(String.format(
								Locale.getDefault(), "%.2f",
								deviceData.Net / 100f));
					} else if ((deviceData.state[1] & 0xC0) == 0xC0) {
						mTareTextView.setText(String.format(
								Locale.getDefault(), "%.3f",
								deviceData.Tare / 1000f));
						mNetTextView.setText(String.format(
								Locale.getDefault(), "%.3f",
								deviceData.Net / 1000f));
					}

					// Bit 0x02 of state[1] is the stable flag and bit 0x04 the zero flag, each
					// mapped to 1 or 0 for initGprsState.
					int[] state = new int[2];
					if ((deviceData.state[1] & 0x02) == 0x02) {
						state[0] = 1;
					} else {
						state[0] = 0;
					}
					if ((deviceData.state[1] & 0x04) == 0x04) {
						state[1] = 1;
					} else {
						state[1] = 0;
					}
					mAdapter.swapData(initGprsState(state));
				} else {
					// Tare follows the same decimal rule as the branch above.
					mNetTextView.setText(getString(R.string.real_gprs_jing_error_tip));
					if ((deviceData.state[1] & 0xC0) == 0x00) {
						mTareTextView.setText(String.format(Locale.getDefault(),"%d",
								deviceData.Tare));
					} else if ((deviceData.state[1] & 0xC0) == 0x40) {
						mTareTextView.setText(String.format(Locale.getDefault(),"%.1f",
								deviceData.Tare / 10f));
					} else if ((deviceData.state[1] & 0xC0) == 0x80) {
						mTareTextView.setText(String.format(Locale.getDefault(),"%.2f",
								deviceData.Tare / 100f));
					} else if ((deviceData.state[1] & 0xC0) == 0xC0) {
						mTareTextView.setText(String.format(Locale.getDefault(),"%.3f",
								deviceData.Tare / 1000f));
					}
					int[] state = new int[2];
					if ((deviceData.state[1] & 0x02) == 0x02) {
						state[0] = 1;
					} else {
						state[0] = 0;
					}
					if ((deviceData.state[1] & 0x04) == 0x04) {
						state[1] = 1;
					} else {
						state[1] = 0;
					}
					mAdapter.swapData(initGprsState(state));
				}
			}
		});
	}

	@Override
	protected void onStop() {
		// onResume builds a new Timer, so polling resumes when the screen returns.
		mTimer.cancel();
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		if (mTimer != null) {
			// Only drops the reference; the Timer was already cancelled in onStop.
			mTimer = null;
		}
		super.onDestroy();
	}

	/**
	 * 定义实时GPRS数据稳定状态和isZeroed的GridView适配器
	 * 
	 */
	private final class GprsStateGridviewAdapter extends BaseAdapter {

		/**
		 * Holds the cells shown; swapData replaces its contents in place.
		 */
		private List<Map<String, Object>> mList = new ArrayList<Map<String, Object>>();
		private LayoutInflater mInflater;

		public GprsStateGridviewAdapter(LayoutInflater inflater) {
			super();
			mInflater = inflater;
		}

		@Override
		public int getCount() {
			return mList == null ? 0 : mList.size();
		}

		@Override
		public Map<String, Object> getItem(int position) {
			return mList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// A recycled cell is reused only when its tag is a ViewHolder; otherwise a new cell is
			// inflated and tagged.
			if (convertView != null && convertView.getTag() instanceof ViewHolder) {
				holder = (ViewHolder) convertView.getTag();
			} else {
				// 新建convertView视图
				convertView = mInflater.inflate(
						R.layout.gridview_item_real_gprs_state, parent, false);
				holder = new ViewHolder();

				// 初始化
				holder.mStateIcon = (ImageView) convertView
						.findViewById(R.id.gprs_state_icon);

				convertView.setTag(holder);
			}

			holder.mItem = mList.get(position);

			// The icon entry is a drawable id stored as an Integer by initGprsState; the state
			// text entry is not displayed by this view.
			holder.mStateIcon.setImageResource((Integer) holder.mItem
					.get("icon"));

			return convertView;
		}

		/**
		 * Clears the current cells and copies in the new list. The grid is told to redraw only
		 * when addAll returns true, which needs at least one item.
		 */
		public void swapData(List<Map<String, Object>> list) {
			mList.clear();
			if (list != null) {
				if (mList.addAll(list)) {
					notifyDataSetChanged();
				}
			}
		}

	}

	/**
	 * GridView适配器的Item子View的ViewHolder
	 */
	private class ViewHolder {

		Map<String, Object> mItem;

		ImageView mStateIcon = null;
	}
}
