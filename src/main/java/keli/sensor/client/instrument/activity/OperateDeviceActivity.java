/*
 * Shows a screen for locking and unlocking one remote data-acquisition device, identified by the
 * serial in the "gprs" intent extra. Every action starts with command 4099, which reads the device
 * status; getCmdResponse reads the lock bit from the reply and updates the label. A lock goes
 * through a password check and a confirm dialog, then a fresh 4099 read; the reply handler then
 * sends command 4351 if the user's limits or the device's status bits allow it. An unlock sends
 * 4351 at once after confirmation. The isClickLock flag carries the lock request from the dialog
 * to the reply handler.
 */
package keli.sensor.client.instrument.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import keli.sensor.client.app.CTab;
import keli.sensor.client.app.CUserBase;
import keli.sensor.client.instrument.adapter.DeviceFunctionAdaper;
import keli.sensor.client.instrument.cmd.CommandHolder;
import keli.sensor.client.instrument.obj.DeviceData;
import keli.sensor.client.instrument.utils.Tools;
import keli.sensor.client.smartInstrument.R;

/**
 * 数采仪操作功能：
 * 
 * 1. 锁死功能 2. 恢复功能
 */
public class OperateDeviceActivity extends SuperActivity {

	/**
	 * mDeviceState starts at 0, which matches neither constant. Until the first status reply
	 * arrives, both grid items show a "busy" tip instead of acting.
	 */
	private static final int DEVICE_STATE_LOCK = 1;
	private static final int DEVICE_STATE_UNLOCK = 2;

	private GridView mOperateDeviceGridview;

	private DeviceFunctionAdaper mAdapter = null;
	private List<Map<String, Object>> data = new ArrayList<Map<String, Object>>();

	/**
	 * Raw bytes from the "gprs" intent extra, parsed once into mGprs in onCreate.
	 */
	private byte[] mGprsByte = null;

	private CUserBase.GPRS_BASE_INFO mGprs = null;

	/**
	 * Holds DEVICE_STATE_LOCK or DEVICE_STATE_UNLOCK once a reply sets it. The item click handler
	 * uses it to decide whether lock or unlock is allowed.
	 */
	private int mDeviceState = 0;

	/**
	 * When true, the next 4099 status reply goes on to the lock check and may send the lock
	 * command. When false, the reply only refreshes the screen.
	 */
	private boolean isClickLock = false;

	private TextView mOperateDeviceStateTextView;

	@Override
	protected void onCreate(Bundle savedInstances) {
		super.onCreate(savedInstances);
		setContentView(R.layout.activity_device_function_gridview_layout);

		setCustomTitle(getString(R.string.function_menu_operate_device));
		enableTitleBackButton(R.drawable.back_arrow, new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});

		mGprsByte = getIntent().getByteArrayExtra("gprs");
		// GPRS_BASE_INFO is an inner class, so it is created through the application's CUserClient
		// instance and then filled from offset 0 of the extra.
		mGprs = getSmartApplication().getCUserClient().new GPRS_BASE_INFO();
		mGprs.Set(mGprsByte, 0);

		mOperateDeviceStateTextView = (TextView) findViewById(R.id.device_operate_state);
		
		initOperateDeviceGridview();

		mOperateDeviceGridview = (GridView) findViewById(R.id.gridview_device_paras);
		// The adapter is built here but is attached to the grid only in updateView, so the grid
		// stays empty until a status reply arrives.
		mAdapter = new DeviceFunctionAdaper(getLayoutInflater(), data);

		enableTitleFunctionButton(R.drawable.icon_refresh_info, new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Clears the flag so a manual refresh never sets off a pending lock request.
				isClickLock = false;
				readDeviceRemoteData();
			}
		});

		if (isGprsOnline()) {
			readDeviceRemoteData();
		} else {
			// With the device offline, no request is sent; the dialog's OK button closes the
			// activity.
			promptGprsOffline();
		}

	}

	/**
	 * 读取数采仪远程数据
	 * 
	 */
	private boolean readDeviceRemoteData() {
		boolean send = false;

		// 发送命令
		byte[] data = new byte[16];
		// The request body is the 8-byte serial written twice, at offsets 0 and 8. gprsSn must
		// hold at least 8 bytes, or arraycopy throws.
		System.arraycopy(mGprs.gprsSn, 0, data, 0, 8);
		System.arraycopy(mGprs.gprsSn, 0, data, 8, 8);

		// 检查用户登录
		int loginError = 0;
		if (getSmartApplication().getCUserClient().IsLogin()) {
			// 清空网络操作
			int[] callState = new int[4];
			getSmartApplication().getCUserClient().ChanelCmdStat(callState);
			// callState[2] != 0 is treated as a result still waiting on the channel. That result
			// is read into local buffers and dropped, so it is not taken for the reply to the new
			// request.
			if (callState[2] != 0) {
				byte[] realResponse = new byte[1024];
				int[] realSendCmd = new int[1];
				int[] resultCode = new int[1];
				// 取得服务器返回值
				getSmartApplication().getCUserClient().GetChanelCmd(callState[0], realResponse, 0, realSendCmd, resultCode);
			}

			// 发送请求命令
			send = sendCmdRequest(4099, data, getString(R.string.device_operate_state_get_waiting));

		} else {
			loginError = 1;
		}
		// Returns false when the user is not logged in; a tip names the current user.
		if (loginError == 1) {
			showTip(getString(R.string.user_is_not_login, getSmartApplication().getUsername()));
		}
		return send;
	}

	@Override
	protected boolean sendCmdRequest(int cmdCode, byte[] cmdData, String waitingMsg) {

		// Only delegates to the superclass.
		return super.sendCmdRequest(cmdCode, cmdData, waitingMsg);
	}

	private void initOperateDeviceGridview() {

		String[] deviceParasText = getResources().getStringArray(R.array.operate_device_array);
		// Icons are matched to the strings by index. The operate_device_array resource must have
		// at most two entries, or the icon lookup throws ArrayIndexOutOfBoundsException.
		int[] deviceParasIcon = { R.drawable.function_protected_icon, R.drawable.function_recovery_icon };
		for (int i = 0; i < deviceParasText.length; i++) {
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("text", deviceParasText[i]);
			map.put("icon", deviceParasIcon[i]);
			data.add(map);
		}

	}

	private boolean isGprsOnline() {
		// Online means the parsed info's inited field equals exactly 1.
		return mGprs.inited == 1;
	}

	private void promptGprsOffline() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.instrument_function_gprs_offline_title));
		builder.setIcon(R.drawable.icon_long_offline);
		String sn = Tools.snByteToString(mGprs.gprsSn);
		builder.setMessage(getString(R.string.instrument_function_gprs_offline_message, sn));
		builder.setPositiveButton(R.string.ok, new android.content.DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				finish();
			}
		});
		builder.create().show();
	}

	private AdapterView.OnItemClickListener mItemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

			// Position 0 is the lock item and position 1 the unlock item, following the order
			// built in initOperateDeviceGridview. Both require the device online and the
			// limitLockDevcie permission.
			switch (position) {
			case 0:
				if (isGprsOnline()) {
					if (getLoginedUserLimit().limitLockDevcie()) {

						// Lock is offered only when the last known state is unlocked. Otherwise,
						// including the initial state 0, a tip is shown.
						if (mDeviceState == DEVICE_STATE_UNLOCK) {
							checkUserPass();
						} else {
							showTip(getString(R.string.device_operate_state_lock_ing));
						}
					} else {
						showTip(getString(R.string.instrument_function_no_limit, getSmartApplication().getUsername()));
					}
				} else {
					promptGprsOffline();
				}
				break;
			case 1:
				if (isGprsOnline()) {
					if (getLoginedUserLimit().limitLockDevcie()) {

						if (mDeviceState == DEVICE_STATE_LOCK) {
							unlockDeviceDialog();
						} else {
							showTip(getString(R.string.device_operate_state_unlock_ing));
						}
					} else {
						showTip(getString(R.string.instrument_function_no_limit, getSmartApplication().getUsername()));
					}
				} else {
					promptGprsOffline();
				}
				break;
			default:
				break;
			}

		}
	};
	
	/**
	 * 对账户进行密码确认
	 */
	private void checkUserPass() {
		
		final EditText edit = new EditText(this);
		edit.setBackgroundResource(R.drawable.ip_edit_bg);
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setView(edit);
		builder.setTitle(getString(R.string.device_operate_check_user_pass_title));
		builder.setMessage(getString(R.string.device_operate_check_user_pass_message));
		builder.setIcon(android.R.drawable.ic_dialog_alert);
		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				
				// Leading and trailing spaces are trimmed before the input is compared with the
				// stored password.
				String pass = edit.getEditableText().toString().trim();
				if (pass.equals(getSmartApplication().getUserPassword())) {
					lockDeviceDialog();
				} else {
					showTip(getString(R.string.device_operate_check_user_pass_fail));
				}
			}
		});
		builder.setNegativeButton(R.string.cancel, null);
		builder.create().show();
	}
	

	private void lockDeviceDialog() {

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(getString(R.string.lock_device));
		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {

				// Rather than locking at once, this sets the flag and re-reads the status.
				// getCmdResponse then judges the lock conditions against fresh device data.
				isClickLock = true;
				readDeviceRemoteData();
			}
		});
		builder.setNegativeButton(R.string.cancel, null);
		builder.create().show();

	}

	/**
	 * 恢复数采仪确认对话框
	 */
	private void unlockDeviceDialog() {

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(getString(R.string.unlock_device));
		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				operateUnlockDevice();
			}
		});
		builder.setNegativeButton(R.string.cancel, null);
		builder.create().show();

	}

	/**
	 * 锁死仪器操作
	 */
	private void operateLockDevice() {
		
		// Layout of the 23 bytes: the serial at 0 and 8, then the packed command from offset 16.
		// The packed command must fit in the remaining 7 bytes, or arraycopy throws.
		byte[] sendData = new byte[23];
		System.arraycopy(mGprs.gprsSn, 0, sendData, 0, 8);
		System.arraycopy(mGprs.gprsSn, 0, sendData, 8, 8);
		
		CommandHolder command = new CommandHolder((byte) 4, (byte) 1);
		System.arraycopy(command.packCommand(), 0, sendData, 16, command.packCommand().length);
		
		sendCmdRequest(4351, sendData, getString(R.string.waiting_for_lock_device));
	}

	/**
	 * 恢复仪器操作
	 */
	private void operateUnlockDevice() {
		byte[] sendData = new byte[23];
		System.arraycopy(mGprs.gprsSn, 0, sendData, 0, 8);
		System.arraycopy(mGprs.gprsSn, 0, sendData, 8, 8);
		
		// Same layout as operateLockDevice. Only the second CommandHolder argument differs (2
		// here, 1 for lock).
		CommandHolder command = new CommandHolder((byte) 4, (byte) 2);
		System.arraycopy(command.packCommand(), 0, sendData, 16, command.packCommand().length);
		
		sendCmdRequest(4351, sendData, getString(R.string.waiting_for_unlock_device));
	}
	
	
	
	@Override
	protected void getCmdResponse(int sendCmdCode, byte[] realResponse, int resultCode) {
		super.getCmdResponse(sendCmdCode, realResponse, resultCode);
		if (resultCode == 0) {
			
			// Replies of 32 bytes or less are reported as abnormal. Replies whose first 8 data
			// bytes do not match this device's serial are ignored without any tip.
			if (realResponse.length > 32) {

				byte[] data = getData(realResponse);
				byte[] snByte = new byte[8];
				System.arraycopy(data, 0, snByte, 0, snByte.length);
				
				if(CTab.Equal(mGprs.gprsSn, 0, snByte, 0, 8)){
					
					if(sendCmdCode == 4099){
						DeviceData gprsDevice = new DeviceData();
						byte[] gprsData = new byte[324];
						// The device record is the 324 bytes starting at offset 12 of data, so
						// data must hold at least 336 bytes.
						System.arraycopy(data, 12, gprsData, 0, gprsData.length);
						gprsDevice.set(gprsData, 0);
						
						//获取数采仪当前的锁死状态
						if(Tools.byteToBitArray(gprsDevice.state[0])[4] == 1){
							mDeviceState = DEVICE_STATE_LOCK;
						}else{
							mDeviceState = DEVICE_STATE_UNLOCK;
						}
						
						updateView();
						
						showTip(getString(R.string.refresh_success));
						
						// Users with limitLockDeviceUnCondition lock without any check. Other
						// users lock only if lockDevice accepts the device status just read.
						if(isClickLock){
							//如果是锁死仪器操作，则执行锁死条件判断，如果符合，则锁死
							if(getLoginedUserLimit().limitLockDeviceUnCondition()){
								operateLockDevice();
							}else{
								if(lockDevice(gprsDevice)){
									operateLockDevice();
								}else{
									showTip(getString(R.string.no_condition_to_operate));
								}
							}
						}
						
					}else{
						
						// Any reply code other than 4099, such as 4351, is handled here. The
						// command bytes start after the 8-byte serial.
						byte[] cmd = new byte[data.length - 8];
						System.arraycopy(data, 8, cmd, 0, cmd.length);
						if(getSmartApplication().getCUserClient().IsD39Cmd(cmd, cmd.length)){
							
							// ByteToUint8 reads cmd[3] as unsigned, so the byte 0x84 (signed value
							// -124) compares as 132. cmd[5] of 1 is success and 2 is failure. Only
							// success changes mDeviceState; other values change nothing but still
							// refresh the view.
							if(CTab.ByteToUint8(cmd[3]) == 132 && cmd[4] == 1){
								if(cmd[5] == 1){
									mDeviceState = DEVICE_STATE_LOCK;
									showTip(getString(R.string.lock_device_success));
								}else if(cmd[5] == 2){
									showTip(getString(R.string.lock_device_fail));
								}
								
								updateView();
							}else if(CTab.ByteToUint8(cmd[3]) == 132 && cmd[4] == 2){
								if(cmd[5] == 1){
									mDeviceState = DEVICE_STATE_UNLOCK;
									showTip(getString(R.string.unlock_device_success));
								}else if(cmd[5] == 2){
									showTip(getString(R.string.unlock_device_fail));
								}
								
								updateView();
							}
							
						}
					}
				}
				
			} else {
				showTip(getString(R.string.server_data_abnormal));
			}
		} else {
			showTip(getResultString(resultCode));
		}
	}

	/**
	 * 判断是否符合锁死条件
	 */
	private boolean lockDevice(DeviceData deviceData){

		
		boolean ret = false;
		
		// Returns true if any one of three flags is 1: element 3 of the bit array from state[0],
		// or element 0 or 5 of the bit array from biStat[0].
		if(Tools.byteToBitArray(deviceData.state[0])[3] == 1 ||
				Tools.byteToBitArray(deviceData.biStat[0])[0] == 1 ||
				Tools.byteToBitArray(deviceData.biStat[0])[5] == 1 
				){
			
			ret = true;
		}
		
		return ret;
	}
	
	private void updateView(){
		
		// runOnUiThread lets the response handler call this from any thread.
		runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				
				// With state 0 the label keeps its current visibility and text.
				if(mDeviceState == DEVICE_STATE_LOCK){
					mOperateDeviceStateTextView.setVisibility(View.VISIBLE);
					mOperateDeviceStateTextView.setText(getString(R.string.device_operate_state_tip, getString(R.string.device_operate_state_lock)));
				}else if(mDeviceState == DEVICE_STATE_UNLOCK){
					mOperateDeviceStateTextView.setVisibility(View.VISIBLE);
					mOperateDeviceStateTextView.setText(getString(R.string.device_operate_state_tip, getString(R.string.device_operate_state_unlock)));
				}
				
				// The adapter and click listener are attached on every refresh, so the grid
				// becomes usable only after a status reply.
				mOperateDeviceGridview.setAdapter(mAdapter);
				mOperateDeviceGridview.setOnItemClickListener(mItemClickListener);
			}
		});
	}

	@Override
	protected void onDestroy() {
		// Clears a pending lock request so it cannot act after the screen closes.
		isClickLock = false;
		super.onDestroy();
	}
}
