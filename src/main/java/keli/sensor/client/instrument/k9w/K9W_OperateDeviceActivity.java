/*
 * Lets the user remotely lock or unlock a K9W device through its GPRS module, gated on online
 * status and the user's lock permission. On start and on the title refresh button it sends command
 * 0x1003 to read the device status, and getCmdResponse derives mDeviceState from a status bit.
 * Locking runs a password check, a confirmation, a fresh status read with isClickLock set, a
 * condition check, then a 0x10FF pass-through command. Unlocking sends 0x10FF straight after
 * confirmation. clickType records which pass-through was last sent, so the 0x10FF reply can be
 * read as a lock or an unlock result.
 */
package keli.sensor.client.instrument.k9w;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import keli.sensor.client.app.CTab;
import keli.sensor.client.app.CUserBase;
import keli.sensor.client.instrument.activity.SuperActivity;
import keli.sensor.client.instrument.cmd.CommandHolder;
import keli.sensor.client.instrument.obj.DeviceData;
import keli.sensor.client.instrument.utils.Tools;
import keli.sensor.client.smartInstrument.R;

/**
 * 远程锁(解锁)机（K9W使用）
 */
public class K9W_OperateDeviceActivity extends SuperActivity implements View.OnClickListener {
	/**锁车状态*/
	private static final int DEVICE_STATE_LOCK = 1;
	/**车辆未锁车状态*/
	private static final int DEVICE_STATE_UNLOCK = 2;
	private Button mLockDeviceBtn;
	private Button mUnLockDeviceBtn;
	private CUserBase.GPRS_BASE_INFO mGprs;// 设备的GPRS基本信息
	/**GPRS设备的原始数据*/
	private byte[] mGprsByte;
	/**服务器的设备状态值*/
	private int mDeviceState = 0;
	/**记录是否点击了锁车功能项*/
	private boolean isClickLock = false;
	/**点地锁车（或者解锁）按键的类型（1为锁车；2为解锁）*/
	private int clickType = 0;

	@Override
	protected void onCreate(Bundle savedInstances) {
		super.onCreate(savedInstances);
		setContentView(R.layout.activity_k9w_operate_layout);
		setCustomTitle(getString(R.string.function_menu_operate_device));
		// The "gprs" extra is parsed from offset 0 into mGprs, whose gprsSn and inited every later
		// request and check rely on, so it must be set before the first read.
		mGprsByte = getIntent().getByteArrayExtra("gprs");
		mGprs = getSmartApplication().getCUserClient().new GPRS_BASE_INFO();
		mGprs.Set(mGprsByte, 0);

		enableTitleBackButton(R.drawable.back_arrow, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});

		enableTitleFunctionButton(R.drawable.icon_refresh_info, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Clearing the flag makes a manual refresh only update the state, so its reply
				// never goes on to send the lock command.
				isClickLock = false;
				readDeviceRemoteData();// 读取设备遥控数据
			}
		});

		initView();
		readDeviceRemoteData();// 读取最新的设备数据
	}

	private void initView() {
		mLockDeviceBtn = (Button) findViewById(R.id.k9w_lock_device_btn);
		mUnLockDeviceBtn = (Button) findViewById(R.id.k9w_unlock_device_btn);
		
		mLockDeviceBtn.setOnClickListener(this);
		mUnLockDeviceBtn.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.k9w_lock_device_btn:// 锁车
			lock();
			break;

		case R.id.k9w_unlock_device_btn:// 解锁
			unLock();
			break;

		default:
			break;
		}
	}
	
	/**
	 * 锁车
	 */
	private void lock() {
		// Both buttons run the same checks in order: online, then lock permission, then the last
		// read state. Before the first 0x1003 reply arrives mDeviceState is 0, so either button
		// only shows the state tip.
		if (isGprsOnline()) {// GPRS在线（是否允许锁车功能）
			if (!getLoginedUserLimit().limitLockDevcie()) {// 无权限
				showTip(getString(R.string.instrument_function_no_limit, getSmartApplication().getUsername()));
				return;
			}
			
			// Unlike unlocking, locking goes through a password prompt before the confirmation
			// dialog.
			if (mDeviceState == DEVICE_STATE_UNLOCK) {
				checkUserPass();
			} else {
				showTip(getString(R.string.device_operate_state_lock_ing));
			}
		} else {// GPRS离线
			promptGprsOffline();// 提示GPRS离线
		}
	}

	/**
	 * 解锁
	 */
	private void unLock() {
		if (isGprsOnline()) {// GPRS在线（是否允许锁车功能）
			if (!getLoginedUserLimit().limitLockDevcie()) {// 无权限
				showTip(getString(R.string.instrument_function_no_limit, getSmartApplication().getUsername()));
				return;
			}

			// Unlocking skips the password prompt and the fresh status read; confirming sends the
			// command at once.
			if (mDeviceState == DEVICE_STATE_LOCK) {
				unlockDeviceDialog();// 解锁设备消息确认框
			} else {
				showTip(getString(R.string.device_operate_state_unlock_ing));
			}
		} else {// GPRS离线
			promptGprsOffline();// 提示GPRS离线
		}
	}
	
	/**
	 * 读取设备遥控数据
	 * @return
	 */
	private boolean readDeviceRemoteData() {
		boolean isOk = false;
		// The 16-byte payload holds the 8-byte serial twice, in bytes 0-7 and 8-15; the 0x10FF
		// payloads start with the same two-copy prefix.
		byte[] b = new byte[16];
		System.arraycopy(mGprs.gprsSn, 0, b, 0, 8);
		System.arraycopy(mGprs.gprsSn, 0, b, 8, 8);

		if (getSmartApplication().getCUserClient().IsLogin()) {
			int[] recvSize = new int[4];
			// ChanelCmdStat fills recvSize. A non-zero element 2 makes one queued command get
			// pulled into a throwaway 1024-byte buffer and dropped, using the length in element 0;
			// only one is pulled per call.
			getSmartApplication().getCUserClient().ChanelCmdStat(recvSize);
			if (recvSize[2] != 0) {
				// 初始取一次数据，清空客户端命令队列的命令
				byte[] alarm = new byte[1024];
				int[] flag = new int[1];
				int[] info = new int[1];
				getSmartApplication().getCUserClient().GetChanelCmd(recvSize[0], alarm, 0, flag, info);
			}

			// isOk mirrors whether the request was sent; the status reply itself arrives later
			// through getCmdResponse.
			if (sendCmdRequest(0x1003, b, getString(R.string.device_operate_state_get_waiting))) {
				isOk = true;
			}
		} else {// 未登录
			showTip(getString(R.string.user_is_not_login, getSmartApplication().getUsername()));
		}
		return isOk;
	}
	
	/**
	 * 是否在线
	 * @return
	 */
	private boolean isGprsOnline() {
		// Online means inited equals 1 in the record parsed at start; it is never re-read here, so
		// it reflects the data passed in with the intent.
		return (mGprs.inited == 1);
	}

	/**
	 * 通信的设备GPRS离线提示框
	 */
	private void promptGprsOffline() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.instrument_function_gprs_offline_title));
		builder.setIcon(R.drawable.icon_long_offline);

		String sn = Tools.snByteToString(mGprs.gprsSn);
		builder.setMessage(getString(R.string.instrument_function_gprs_offline_message, sn));
		
		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				finish();// 结束当前的UI界面
			}
		});

		builder.create().show();
	}
	
	/**
	 * 锁车的消息确认框
	 */
	private void lockDeviceDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(getString(R.string.lock_device));
		
		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Setting the flag before the read is what makes the next 0x1003 reply go on to
				// check lock conditions and send the lock command.
				isClickLock = true;
				readDeviceRemoteData();// 获取最新的设备数据
			}
		});
		
		builder.setNegativeButton(R.string.cancel, null);
		builder.create().show();
	}
	
	/**
	 * 检验用户的登录密码
	 */
	private void checkUserPass() {
		final EditText edit = new EditText(this);
		edit.setBackgroundResource(R.drawable.ip_edit_bg);

		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setView(edit);// 添加输入框
		builder.setTitle(getString(R.string.device_operate_check_user_pass_title));
		builder.setMessage(getString(R.string.device_operate_check_user_pass_message));
		builder.setIcon(android.R.drawable.ic_dialog_alert);// 设置图标
		
		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				String pass = edit.getEditableText().toString().trim();
				// The typed text, trimmed, is compared exactly with the stored login password; a
				// mismatch only shows a tip and ends the flow.
				if (pass.equals(getSmartApplication().getUserPassword())) {
					lockDeviceDialog();// 锁车的消息确认框
				} else {
					showTip(getString(R.string.device_operate_check_user_pass_fail));
				}
			}
		});
		
		builder.setNegativeButton(R.string.cancel, null);
		builder.create().show();
	}
	
	/**
	 * 显示解锁的提示框
	 */
	private void unlockDeviceDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(getString(R.string.unlock_device));
		
		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				operateUnlockDevice();// 执行解锁命令
			}
		});
		
		builder.setNegativeButton(R.string.cancel, null);
		builder.create().show();
	}
	
	/**
	 * 执行锁车命令
	 */
	private void operateLockDevice() {
		// The payload is 23 bytes: the serial twice (bytes 0-15), then the packed command from
		// offset 16, so packCommand must return at most 7 bytes or arraycopy throws. Lock uses
		// code 0x04 with sub-code 0x01.
		byte[] b = new byte[23];
		System.arraycopy(mGprs.gprsSn, 0, b, 0, 8);
		System.arraycopy(mGprs.gprsSn, 0, b, 8, 8);
		
		CommandHolder command = new CommandHolder((byte)0x04, (byte)0x01);
		System.arraycopy(command.packCommand(), 0, b, 16, command.packCommand().length);
		
		if (sendCmdRequest(0x10FF, b, getString(R.string.waiting_for_lock_device))) {
			// clickType is set only if the send succeeded, so the reply handler judges each reply
			// against the last command actually sent.
			clickType = 1;// 1为锁车
		}
	}
	
	/**
	 * 执行解锁命令
	 */
	private void operateUnlockDevice() {
		byte[] b = new byte[23];
		System.arraycopy(mGprs.gprsSn, 0, b, 0, 8);
		System.arraycopy(mGprs.gprsSn, 0, b, 8, 8);
		
		// This uses the same layout as the lock command, with sub-code 0x02.
		CommandHolder command = new CommandHolder((byte)0x04, (byte)0x02);
		System.arraycopy(command.packCommand(), 0, b, 16, command.packCommand().length);
		
		if (sendCmdRequest(0x10FF, b, getString(R.string.waiting_for_unlock_device))) {
			clickType = 2;// 2为解锁
		}
	}
	
	@Override
	protected boolean sendCmdRequest(int cmdCode, byte[] cmdData, String waitingMsg) {
		return super.sendCmdRequest(cmdCode, cmdData, waitingMsg);
	}

	@Override
	protected void getCmdResponse(int sendCmdCode, byte[] realResponse, int resultCode) {
		super.getCmdResponse(sendCmdCode, realResponse, resultCode);
		if (resultCode == 0) {// 成功获取数据
			// Replies of 32 bytes or fewer are reported as abnormal. For longer ones, the first 8
			// bytes of the data from getData must match this device's serial, or the reply is
			// ignored without a tip.
			if (realResponse.length > 32) {
				byte[] data = getData(realResponse);
				byte[] temp = new byte[8];
				System.arraycopy(data, 0, temp, 0, temp.length);
				if (CTab.Equal(mGprs.gprsSn, 0, temp, 0, 8)) {
					if (sendCmdCode == 0x1003) {//获取设备状态信息
						DeviceData gprsDevice = new DeviceData();
						byte[] b = new byte[324];
						// The DeviceData record is the 324 bytes after a 12-byte header, so data
						// must hold at least 336 bytes or arraycopy throws.
						System.arraycopy(data, 12, b, 0, b.length);
						gprsDevice.set(b, 0);

						// 锁车状态（1，已锁车，此时按钮变为『解锁』功能）｜（2：车辆未锁车状态（默认状态），此时按钮变为『锁车』功能）
						if (Tools.byteToBitArray(gprsDevice.state[0])[4] == 1) {
							// Element 4 of state[0]'s bit array equal to 1 means locked; any other
							// value is taken as unlocked.
							mDeviceState = DEVICE_STATE_LOCK;
						} else {
							mDeviceState = DEVICE_STATE_UNLOCK;
						}

						showTip(getString(R.string.refresh_success));

						// Only a read started by the lock confirmation goes on to the lock
						// command; users with unconditional lock permission skip the lockDevice
						// check.
						if (isClickLock) {
							if (getLoginedUserLimit().limitLockDeviceUnCondition()) {// 无锁车条件限制
								operateLockDevice();// 下发锁车命令
							} else {//锁车条件限制
								if (lockDevice(gprsDevice)) {
									operateLockDevice();// 下发锁车命令
								} else {
									showTip(getString(R.string.no_condition_to_operate));
								}
							}
						}
					} else if (sendCmdCode == 0x10FF) {
						// 服务器透传命令
						byte[] cmd = new byte[data.length - 8];
						// Pass-through reply: the 8-byte serial is stripped, and the rest must
						// pass IsD39Cmd and carry 0x84 in byte 3, read as unsigned. Byte 5 then
						// gives the result: 1 for success, 2 for failure; any other value shows
						// nothing.
						System.arraycopy(data, 8, cmd, 0, cmd.length);
						if (getSmartApplication().getCUserClient().IsD39Cmd(cmd, cmd.length)) {
							if (CTab.ByteToUint8(cmd[3]) == 0x84) {
								switch (clickType) {
									// 锁车
									case 1:
										if (cmd[5] == 1) {// 成功 
											// Only a success changes mDeviceState; a failure keeps
											// the last read state, so the button checks stay as
											// they were.
											mDeviceState = DEVICE_STATE_LOCK;
											showTip(getString(R.string.lock_device_success));
										} else if (cmd[5] == 2) { // 失败状态
											showTip(getString(R.string.lock_device_fail));
										}
										break;

									// 解锁
									case 2:
										if (cmd[5] == 1) {// 解除锁车成功
											mDeviceState = DEVICE_STATE_UNLOCK;
											showTip(getString(R.string.unlock_device_success));
										} else if (cmd[5] == 2) { // 失败状态
											showTip(getString(R.string.unlock_device_fail));
										}
										break;

									default:
										break;
								}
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
	 * 锁车条件判断
	 * @param gprsDevice 设备状态实体
	 * @return
	 */
	private boolean lockDevice(DeviceData gprsDevice) {
//		模拟量输入2的低八位bit03为碰撞报警信号(1碰撞；0无)；
//		数字量输入2的低八位bit00为ACC(1开ACC；0未开ACC)
//		数字量输入2的低八位bit05为震动信号(1有震；0无)
		boolean isAlarm = (Tools.byteToBitArray(gprsDevice.state[0])[3] == 1
				|| Tools.byteToBitArray(gprsDevice.biStat[0])[0] == 1
				|| Tools.byteToBitArray(gprsDevice.biStat[0])[5] == 1) ? true : false;
		// The result is true when any of three bits is 1: element 3 of state[0], or element 0 or 5
		// of biStat[0]. Only then is the conditional lock command sent.
		return isAlarm;
	}

	@Override
	protected void onDestroy() {
		// Both flags return to their start values before the base class tears down.
		isClickLock = false;
		clickType = 0;
		super.onDestroy();
	}
}
