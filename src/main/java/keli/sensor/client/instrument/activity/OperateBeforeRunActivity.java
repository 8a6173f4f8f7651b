/*
 * Shows the pre-run operations for one gateway, whose base info arrives as bytes in the "gprs"
 * extra and is parsed into GPRS_BASE_INFO. Taps open the remark screen, the sensor-binding screen
 * (only when inited is 1, else a dialog that closes this screen), or the anti-theft recovery
 * screen with the SN. The two debug buttons send command 8208 to enter or leave debug mode. flag
 * records which of the two was sent, so that a 44-byte reply with function code 5 and the same SN
 * shows the matching tip and status text.
 */
package keli.sensor.client.instrument.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import keli.sensor.client.app.CTab;
import keli.sensor.client.app.CUserBase;
import keli.sensor.client.instrument.utils.Log;
import keli.sensor.client.instrument.utils.Tools;
import keli.sensor.client.smartInstrument.R;

/**
 * 启动仪器前的设置操作界面
 */
public class OperateBeforeRunActivity extends SuperActivity {

	private TextView mDebugStateTextView;
	/**
	 * Raw info bytes, kept so they can be passed on unchanged to the remark and binding screens.
	 */
	private byte[] mGprsByte = null;
	private CUserBase.GPRS_BASE_INFO mGprs = null;

	/**
	 * 0 means no debug request pending, 1 enter, 2 exit; reset after a matching reply.
	 */
	private int flag = 0; // 进入调试模式和退出调试模式的标记

	@Override
	protected void onCreate(Bundle savedInstances) {
		super.onCreate(savedInstances);
		setContentView(R.layout.activity_operate_before_layout);
		setCustomTitle(getString(R.string.operate_before_run_title));
		enableTitleBackButton(R.drawable.back_arrow, null);
		// 获取GPRS信息
		mGprsByte = getIntent().getByteArrayExtra("gprs");
		mGprs = getSmartApplication().getCUserClient().new GPRS_BASE_INFO();
		mGprs.Set(mGprsByte, 0);
		initView();
		mDebugStateTextView = (TextView) findViewById(R.id.debug_mode_show);
	}

	private void initView() {
		TextView remark = (TextView) findViewById(R.id.before_operate_remark_text);
		remark.setOnClickListener(mListener);
		TextView bind = (TextView) findViewById(R.id.before_operate_bind_text);
		bind.setOnClickListener(mListener);
		TextView recovery = (TextView) findViewById(R.id.before_operate_recovery_text);
		recovery.setOnClickListener(mListener);
		Button enterDebugMode = (Button) findViewById(R.id.enter_debug_mode);
		enterDebugMode.setOnClickListener(mListener);
		Button exitDebugMode = (Button) findViewById(R.id.exit_debug_mode);
		exitDebugMode.setOnClickListener(mListener);
	}

	private View.OnClickListener mListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			switch (view.getId()) {
			case R.id.before_operate_remark_text:
				Intent intent = new Intent(OperateBeforeRunActivity.this, DeviceRemarkInfoActivity.class);
				intent.putExtra("gprs", mGprsByte);
				startActivity(intent);
				break;
			case R.id.before_operate_bind_text:
				// An inited value of 1 is taken as online; any other value shows the offline
				// dialog.
				if (mGprs.inited == 1) {
					bindSensorId(); // 开启关联传感器的界面
				} else {
					promptGprsOffline(); // GPRS离线，提醒用户
				}
				break;
			case R.id.before_operate_recovery_text:
				recoverSteal(); // 开启恢复防盗线的过程
				break;
			case R.id.enter_debug_mode:
				enterDebugMode(); // 进入调试模式的过程
				break;
			case R.id.exit_debug_mode:
				exitDebugMode(); // 退出调试模式的过程
				break;
			}
		}
	};

	/** 1.进入调试模式 */
	private void enterDebugMode() {
		// Builds a 16-byte payload: function code 5 in 4 bytes, the 8-byte SN, then a 4-byte state
		// of 1.
		byte[] funCodeByte = new byte[4];
		byte[] sn = new byte[8];
		byte[] forceDebugStateByte = new byte[4];

		CTab.IntToBin(funCodeByte, 0, 5); // 0x0005
		// gprsSn must be at most 8 bytes or the copy throws; shorter SNs leave trailing zeros.
		System.arraycopy(mGprs.gprsSn, 0, sn, 0, mGprs.gprsSn.length);
		/* 写入00 00 00 01则表示进入强制调试模式，此时不会上报传感器状态，需要解除强制调试模式需要重新以SN+0000的格式请求 */
		CTab.IntToBin(forceDebugStateByte, 0, 1); // 1表示进入调试模式

		byte[] cmd = new byte[funCodeByte.length + sn.length + forceDebugStateByte.length];
		int pos = 0;
		System.arraycopy(funCodeByte, 0, cmd, pos, funCodeByte.length);
		pos += funCodeByte.length;
		System.arraycopy(sn, 0, cmd, pos, sn.length);
		pos += sn.length;
		System.arraycopy(forceDebugStateByte, 0, cmd, pos, forceDebugStateByte.length);
		sendCmdRequest(8208, cmd, getString(R.string.setting_enter_debug_mode));
		// flag is set after the request is handed to the base class; getCmdResponse reads it to
		// pick the tip.
		flag = 1; // 进入调试模式
	}

	/** 2.退出调试模式 */
	private void exitDebugMode() {
		// Same 16-byte layout as enterDebugMode, but with state 0.
		byte[] funCodeByte = new byte[4];
		byte[] sn = new byte[8];
		byte[] forceDebugStateByte = new byte[4];

		CTab.IntToBin(funCodeByte, 0, 5); // 0x0005
		System.arraycopy(mGprs.gprsSn, 0, sn, 0, mGprs.gprsSn.length);
		/* 写入00 00 00 01则表示进入强制调试模式，此时不会上报传感器状态，需要解除强制调试模式需要重新以SN+0000的格式请求 */
		CTab.IntToBin(forceDebugStateByte, 0, 0); // 0x0表示退出调试模式

		byte[] cmd = new byte[funCodeByte.length + sn.length + forceDebugStateByte.length];
		int pos = 0;
		System.arraycopy(funCodeByte, 0, cmd, pos, funCodeByte.length);
		pos += funCodeByte.length;
		System.arraycopy(sn, 0, cmd, pos, sn.length);
		pos += sn.length;
		System.arraycopy(forceDebugStateByte, 0, cmd, pos, forceDebugStateByte.length);
		sendCmdRequest(8208, cmd, getString(R.string.setting_exit_debug_mode));
		flag = 2; // 退出调试模式
	}

	// 开启关联传感器的界面
	private void bindSensorId() {
		Intent intent = new Intent(this, BindSensorIdActivity.class);
		intent.putExtra("gprs", mGprsByte);
		startActivity(intent);
	}

	// 3.开启恢复防盗线的过程
	private void recoverSteal() {
		Intent intent = new Intent(this, StealAndOpenShellActivity.class);
		intent.putExtra("gprs_sn", mGprs.gprsSn);
		startActivity(intent);
	}

	// GPRS离线提醒用户
	private void promptGprsOffline() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.instrument_function_gprs_offline_title));
		builder.setIcon(R.drawable.icon_long_offline);
		String sn = Tools.snByteToString(mGprs.gprsSn);
		builder.setMessage(getString(R.string.instrument_function_gprs_offline_message, sn));
		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Confirming the offline dialog closes this screen.
				OperateBeforeRunActivity.this.finish();
			}
		});
		builder.create().show();
	}

	@Override
	protected boolean sendCmdRequest(int cmdCode, byte[] cmdData, String loadingMessage) {
		return super.sendCmdRequest(cmdCode, cmdData, loadingMessage);
	}

	@Override
	protected void getCmdResponse(int sendCmdCode, byte[] realResponse, int recvCode) {
		super.getCmdResponse(sendCmdCode, realResponse, recvCode);
		if (sendCmdCode == 8208) {
			Log.i("realResponse= " + Tools.bytesToHexString(realResponse, " "));
			// Only a 44-byte reply is parsed, with the function code at 32–35 and the SN at 36–43;
			// other lengths and other SNs leave flag unchanged.
			if (realResponse.length == 44) {
				byte[] funCodeByte = new byte[4];
				byte[] snByte = new byte[8];
				System.arraycopy(realResponse, 32, funCodeByte, 0, funCodeByte.length);
				System.arraycopy(realResponse, 36, snByte, 0, snByte.length);
				if (CTab.BinToInt(funCodeByte, 0) == 5) {
					if (CTab.Equal(snByte, 0, mGprs.gprsSn, 0, snByte.length)) {
						if (flag == 1) {
							showTip(getString(R.string.entered_debug_mode));
							update(getString(R.string.entered));
						}
						if (flag == 2) {
							showTip(getString(R.string.exited_debug_mode));
							update(getString(R.string.exited));
						}
						flag = 0;
					}
				}
			}
		}
	}

	/**
	 * The status text is always set through runOnUiThread.
	 */
	private void update(final String s) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mDebugStateTextView.setText(s);
			}
		});
	}
}
