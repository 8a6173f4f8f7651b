/*
 * Screen that moves a device from one user to another. transferDevice checks for a 16-character
 * hex serial and two user names of 4 to 16 bytes, packs them into a 44-byte payload and sends it
 * as command 8261 through the base class. The base class polling then calls getCmdResponse, which
 * turns the 4-byte code at offset 32 of a 36-byte reply into a message from two paired string
 * arrays. Each check that fails shows its own tip and sends nothing.
 */
package keli.sensor.client.instrument.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import java.util.HashMap;
import java.util.Map;

import keli.sensor.client.app.CTab;
import keli.sensor.client.instrument.utils.Tools;
import keli.sensor.client.smartInstrument.R;

/** 设备转用户. */
public class TransferDeviceActivity extends SuperActivity {

	private EditText mTransferDeviceEdit = null;
	private EditText mTransferSourceUseEdit = null;
	private EditText mTransferTargetUserEdit = null;
	private Button mTransferDeviceBtn = null;

	@Override
	protected void onCreate(Bundle savedInstances) {
		super.onCreate(savedInstances);
		setContentView(R.layout.activity_transfer_device_layout);
		setCustomTitle(getString(R.string.transfer_device_title));

		enableTitleBackButton(R.drawable.back_arrow,
				new View.OnClickListener() {
					@Override
					public void onClick(View View) {
						onBackPressed();
					}
				});

		initView();
	}

	private void initView() {
		mTransferDeviceEdit = (EditText) findViewById(R.id.transfer_device_sn_edit);
		mTransferSourceUseEdit = (EditText) findViewById(R.id.transfer_device_source_user_edit);
		mTransferTargetUserEdit = (EditText) findViewById(R.id.transfer_device_target_user_edit);
		mTransferDeviceBtn = (Button) findViewById(R.id.transfer_device_confirm_btn);
		
		mTransferDeviceBtn.setOnClickListener(mListener);
	}

	/**
	 * 点击事件监听器
	 */
	private View.OnClickListener mListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			transferDevice();
		}
	};

	/**
	 * 满足正则表达式时返回true
	 * 
	 * @param c
	 * @return
	 */
	private boolean isLetterOrDigital(String c) {
		/* 0-9a-fA-F------16进制 */
		String regx = "^[a-fA-F0-9]+$";
		
		// True only for a non-empty string made solely of 0-9, a-f and A-F.
		return c.matches(regx) ? true : false;
	}

	/**
	 * 将字符转换为字节
	 * 
	 * @param snByte
	 * @param sn
	 */
	private void snStringToBytes(byte[] snByte, String sn) {
		// Each pair of hex characters becomes one byte, e.g. "A1" gives 0xA1; the 16-character
		// serial fills all 8 bytes of snByte, and an odd trailing character would be skipped.
		for (int i = 0; i < sn.length() / 2; i++) {
			int value = Integer.valueOf(
					sn.substring(i * 2 + 0, i * 2 + 0 + 2), 16);
			snByte[i] = (byte) value;
		}
	}

	/**
	 * 设备转用户
	 */
	private void transferDevice() {
		/** 将输入框信息转换为字节 */
		byte[] cmdData = new byte[44];

		String deviceSN = mTransferDeviceEdit.getEditableText()
				.toString().trim();
		String sourseUser = mTransferSourceUseEdit.getEditableText()
				.toString().trim();
		String targetUser = mTransferTargetUserEdit.getEditableText()
				.toString().trim();

		// Length is measured with getBytes() in the platform charset, so the serial must be
		// exactly 16 bytes before the hex check runs.
		if (!(deviceSN.getBytes().length == 16)) {
			showTip(getString(R.string.transfer_device_sn_length_error));
		} else if (!(isLetterOrDigital(deviceSN))) {
			showTip(getString(R.string.transfer_device_sn_regular_error));
		} else if ((sourseUser.getBytes().length >= 4)
				&& (sourseUser.getBytes().length <= 16)) {
			if ((targetUser.getBytes().length >= 4)
					&& (targetUser.getBytes().length <= 16)) {
				// Payload layout: bytes 0–7 serial, 8–23 source user, 24–39 target user, 40–43 a
				// zero flag; shorter names stay zero-padded in their 16-byte fields.
				byte[] SnByte = new byte[8];
				byte[] sourseUserByte = new byte[16];
				byte[] targetUserByte = new byte[16];
				byte[] flag = new byte[4];

				snStringToBytes(SnByte, deviceSN);
				System.arraycopy(Tools.transferStringToGBKByte(sourseUser), 0,
						sourseUserByte, 0, Tools.transferStringToGBKByte(sourseUser).length);
				System.arraycopy(Tools.transferStringToGBKByte(targetUser), 0,
						targetUserByte, 0, Tools.transferStringToGBKByte(targetUser).length);
				System.arraycopy(SnByte, 0, cmdData, 0, SnByte.length);
				System.arraycopy(sourseUserByte, 0, cmdData, SnByte.length,
						sourseUserByte.length);
				System.arraycopy(targetUserByte, 0, cmdData,
						SnByte.length + sourseUserByte.length,
						targetUserByte.length);
				System.arraycopy(flag, 0, cmdData,
						SnByte.length+sourseUserByte.length + targetUserByte.length,
						flag.length);

				// 向下位机发送命令码，并开启循环线程接收返回的命令码进行下一步处理
				sendCmdRequest(
						8261,
						cmdData,getString(R.string.waiting_for_loading_info));
			} else {
				showTip(getString(R.string.transfer_device_target_user_length_error));
			}
		} else {
			showTip(getString(R.string.transfer_device_source_user_length_error));
		}
	}

	/**
	 * 父类中向下位机发送信息的方法
	 */
	@Override
	protected boolean sendCmdRequest(int cmdCode, byte[] cmdData,String waitingMsg) {
		return super.sendCmdRequest(cmdCode, cmdData, waitingMsg);
	}
	
	/**
	 * 获取下位机返回的信息
	 */
	@Override
	protected void getCmdResponse(int sendCmdCode, byte[] realResponse,
			int resultCode) {
		super.getCmdResponse(sendCmdCode, realResponse, resultCode);

		if (sendCmdCode == 8261) {

			if(resultCode == 0){
				// Only a 36-byte reply is read. The base class has already matched its first 32
				// bytes against the login, so the result code sits at bytes 32–35; any other
				// length shows nothing.
				if (realResponse.length == 36) {
					byte [] codeByte = new byte[4];
					System.arraycopy(realResponse, 32, codeByte, 0, 4);
					int code = CTab.BinToInt(codeByte, 0);
					
					showTip(getTransferResultByCode(String.valueOf(code)));
				}
			}else {
				// Non-zero result codes use the shared descriptions from getResultString.
				showTip(getResultString(resultCode));
			}
		}
	}

	/**
	 * 下位机返回的设备转用户的结果代码对应项
	 * @param code
	 * @return
	 */
	private String getTransferResultByCode(String code) {
		// The two arrays are paired by index, so transfer_device_code needs at least as many
		// entries as transfer_device_result; a code that is not listed yields null.
		String[] result = getResources().getStringArray(
				R.array.transfer_device_result);
		String[] result_code = getResources().getStringArray(
				R.array.transfer_device_code);

		Map<String, String> map = new HashMap<String, String>();
		for (int i = 0; i < result.length; i++) {
			map.put(result_code[i], result[i]);
		}
		return map.get(code);
	}
}
