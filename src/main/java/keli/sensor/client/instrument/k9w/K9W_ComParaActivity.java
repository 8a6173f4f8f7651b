/*
 * Lets the user read and change an instrument's serial settings (address, baud rate and mode)
 * through the server link. onCreate builds three spinners and at once sends read command 4350.
 * getCmdResponse accepts only replies for this instrument's SN, stores the four parameter bytes in
 * mComPara and moves the spinners to match. Each spinner choice is copied straight into
 * writeComPara, and the write button sends command 4351 only when those bytes differ from the last
 * values read. Both buttons first check that the instrument is online, and writing also needs the
 * logged-in user's setting permission.
 */
package keli.sensor.client.instrument.k9w;

import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import keli.sensor.client.app.CTab;
import keli.sensor.client.app.CUserBase;
import keli.sensor.client.app.CUserClient;
import keli.sensor.client.instrument.activity.SuperActivity;
import keli.sensor.client.instrument.cmd.CommandHolder;
import keli.sensor.client.smartInstrument.R;

public class K9W_ComParaActivity extends SuperActivity implements View.OnClickListener {

	// 需要传入进来的仪表信息
	private CUserClient mCUserClient = null;
	/**
	 * SN bytes passed in under "gprs_sn". They are used to build each request and to accept only
	 * replies whose first 8 bytes match them.
	 */
	private byte[] mGprsSNByte = null; // 仪表SN
	/**
	 * Holds the last values read from the device and is the baseline writePcPara compares against.
	 * It is all zeros until a read succeeds.
	 */
	private K9W_ComPara mComPara = null; // 存储当前实时的设备参数的对象

	private Spinner mPcParaAddrSpinner;
	private Spinner mPcParaBaudRateSpinner;
	private Spinner mPcParaCommunicateModeSpinner;
	private Button mReadPcParaBtn;
	private Button mWritePcParaBtn;

	/**
	 * The four parameter bytes being edited: [0] address, [1] baud code and [2] mode code, each
	 * filled by a spinner listener. [3] is never set here and stays 0.
	 */
	private byte[] writeComPara = new byte[4]; // 需要设置的串口参数

	@Override
	protected void onCreate(Bundle savedInstances) {
		super.onCreate(savedInstances);
		setContentView(R.layout.k9w_activity_pc_communicate_para_layout);
		setCustomTitle(getString(R.string.pc_para_title));
		enableTitleBackButton(R.drawable.back_arrow, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		mCUserClient = getSmartApplication().getCUserClient();

		mGprsSNByte = getIntent().getByteArrayExtra("gprs_sn");
		mComPara = new K9W_ComPara();

		initView();

		// This read on open skips the online check the buttons make, so the spinners show device
		// values as soon as the reply arrives.
		readPcParaFromDevice();
	}

	@Override
	protected boolean sendCmdRequest(int cmdCode, byte[] cmdByte,
			String waitingMsg) {
		return super.sendCmdRequest(cmdCode, cmdByte, waitingMsg);
	}

	@Override
	protected void getCmdResponse(int sendCmdCode, byte[] realResponse,
			int resultCode) {
		super.getCmdResponse(sendCmdCode, realResponse, resultCode);
		switch (sendCmdCode) {
		// After getData, the read reply is an 8-byte SN followed by a D39 command whose bytes 5 to
		// 8 are address, baud, mode and the spare byte.
		case 4350: { // 读串口参数
			if (resultCode == 0) {
				// A reply of 32 bytes or less counts as carrying no data.
				if (realResponse.length > 32) {
					byte[] hasData = getData(realResponse);
					byte[] sn = new byte[8];
					System.arraycopy(hasData, 0, sn, 0, sn.length);
					// A reply for a different instrument is dropped with no tip.
					if (CTab.Equal(mGprsSNByte, 0, sn, 0, sn.length)) {
						byte[] Cmd2Ask = new byte[hasData.length - 8];
						System.arraycopy(hasData, 8, Cmd2Ask, 0, Cmd2Ask.length);
						if (getSmartApplication().getCUserClient().IsD39Cmd(
								Cmd2Ask, Cmd2Ask.length)) {
							byte[] modelParaBy = new byte[4];
							System.arraycopy(Cmd2Ask, 5, modelParaBy, 0,
									modelParaBy.length);
							// Stores the read values as the baseline for later write comparisons
							// before the spinners are updated.
							mComPara.set(modelParaBy, 0);
							updateView(modelParaBy);
							showTip(getString(R.string.pc_para_read_success));
						}
					}
				} else {
					showTip(getString(R.string.server_data_abnormal));
				}
			} else {
				showTip(getResultString(resultCode));
			}
		}
			break;
		// In the write reply, byte 5 of the D39 command is the result: 1 means success and 2 means
		// failure. Any other value shows no tip.
		case 4351: { // 写串口参数
			if (resultCode == 0) {
				if (realResponse.length > 32) {
					byte[] hasData = getData(realResponse);
					byte[] sn = new byte[8];
					System.arraycopy(hasData, 0, sn, 0, sn.length);
					if (CTab.Equal(mGprsSNByte, 0, sn, 0, sn.length)) {
						byte[] Cmd2Ask = new byte[hasData.length - 8];
						System.arraycopy(hasData, 8, Cmd2Ask, 0, Cmd2Ask.length);
						if (getSmartApplication().getCUserClient().IsD39Cmd(
								Cmd2Ask, Cmd2Ask.length)) {
							if (Cmd2Ask[5] == 1) {
								showTip(getString(R.string.write_para_success));
							} else if (Cmd2Ask[5] == 2) {
								showTip(getString(R.string.write_para_fail));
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
		default:
			break;
		}
	}

	/**
	 * 根据读取到的参数刷新界面
	 * 
	 * @param data
	 */
	private void updateView(final byte[] data) {
		// Posts the spinner changes to the UI thread, because views may only be touched there.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Addresses 1 to 26 map to position address minus 1, so 26 goes to position 25.
				// Any other value selects position 26, the entry after them.
				if (data[0] >= 0x01 && data[0] <= 26) {
					mPcParaAddrSpinner.setSelection(
							CTab.ByteToUint8((byte) (data[0] - 0x01)), true);
				} else {
					mPcParaAddrSpinner.setSelection(26, true);
				}

				// Baud codes 0 to 5 are used directly as positions. Other values select position
				// 6. The mode spinner below uses the same rule.
				if (data[1] >= 0x0 && data[1] <= 0x05) {
					mPcParaBaudRateSpinner.setSelection(data[1], true);
				} else {
					mPcParaBaudRateSpinner.setSelection(6, true);
				}

				if (data[2] >= 0x0 && data[2] <= 0x05) {
					mPcParaCommunicateModeSpinner.setSelection(
							CTab.ByteToUint8(data[2]), true);
				} else {
					mPcParaCommunicateModeSpinner.setSelection(6, true);
				}
			}
		});
	}

	/**
	 * Each spinner's item order must follow the device codes, because the listeners turn positions
	 * into codes by arithmetic.
	 */
	private void initView() {
		String[] comAddrArray = getResources().getStringArray(
				R.array.k9w_com_addr_array);
		String[] baudRateArray = getResources().getStringArray(
				R.array.k9w_com_baud_array);
		String[] communicateModeArray = getResources().getStringArray(
				R.array.k9w_com_mode_array);

		mPcParaAddrSpinner = (Spinner) findViewById(R.id.spinner_k9w_com_addr);
		ArrayAdapter<String> addrAdapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, comAddrArray);
		mPcParaAddrSpinner.setAdapter(addrAdapter);
		addrAdapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		mPcParaAddrSpinner
				.setOnItemSelectedListener(mComAddrOnItemSelectedListener);

		mPcParaBaudRateSpinner = (Spinner) findViewById(R.id.spinner_k9w_com_baud);
		ArrayAdapter<String> baudRateAdapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, baudRateArray);
		mPcParaBaudRateSpinner.setAdapter(baudRateAdapter);
		baudRateAdapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		mPcParaBaudRateSpinner
				.setOnItemSelectedListener(mBaudRateOnItemSelectedListener);

		mPcParaCommunicateModeSpinner = (Spinner) findViewById(R.id.spinner_k9w_com_mode);
		ArrayAdapter<String> communicateModeAdapter = new ArrayAdapter<String>(
				this, android.R.layout.simple_spinner_item,
				communicateModeArray);
		mPcParaCommunicateModeSpinner.setAdapter(communicateModeAdapter);
		communicateModeAdapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		mPcParaCommunicateModeSpinner
				.setOnItemSelectedListener(mCommunicateModeOnItemSelectedListener);

		mReadPcParaBtn = (Button) findViewById(R.id.k9w_com_para_read_btn);
		mReadPcParaBtn.setOnClickListener(this);
		mWritePcParaBtn = (Button) findViewById(R.id.k9w_com_para_write_btn);
		mWritePcParaBtn.setOnClickListener(this);
	}

	private final AdapterView.OnItemSelectedListener mComAddrOnItemSelectedListener = new AdapterView.OnItemSelectedListener() {
		@Override
		public void onItemSelected(AdapterView<?> parent, View view,
				int position, long id) {
			((TextView) view).setGravity(Gravity.CENTER);
			// Position 0 is address 1, so position 25 writes 26. Together with updateView, this
			// writes back an in-range address unchanged.
			writeComPara[0] = (byte) (0x01 + position);
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {
		}
	};

	private final AdapterView.OnItemSelectedListener mBaudRateOnItemSelectedListener = new AdapterView.OnItemSelectedListener() {
		@Override
		public void onItemSelected(AdapterView<?> parent, View view,
				int position, long id) {
			((TextView) view).setGravity(Gravity.CENTER);
			// The position is the baud code itself, the inverse of updateView's direct mapping.
			writeComPara[1] = (byte) position;
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {
		}
	};

	private final AdapterView.OnItemSelectedListener mCommunicateModeOnItemSelectedListener = new AdapterView.OnItemSelectedListener() {
		@Override
		public void onItemSelected(AdapterView<?> parent, View view,
				int position, long id) {
			((TextView) view).setGravity(Gravity.CENTER);
			// The position is the mode code itself.
			writeComPara[2] = (byte) position;
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {
		}
	};

	@Override
	public void onClick(View v) {
		// Online state is fetched fresh on each click, looked up by SN. inited equal to 1 counts
		// as online.
		CUserBase.GPRS_BASE_INFO gprsBaseInfo = mCUserClient.new GPRS_BASE_INFO();
		mCUserClient.GprsBaseInfo(mGprsSNByte, gprsBaseInfo);
		switch (v.getId()) {
		case R.id.k9w_com_para_read_btn: // 读串口参数
			if (gprsBaseInfo.inited == 1) {
				readPcParaFromDevice();
			} else {
				gprsOfflineTip(mGprsSNByte);
			}
			break;
		case R.id.k9w_com_para_write_btn: // 设置串口参数
			// Permission is checked before online state, so a user without rights sees the
			// permission tip even when the instrument is offline.
			if (getLoginedUserLimit().limitSettingPara()) {
				if (gprsBaseInfo.inited == 1) {
					writePcPara();
				} else {
					gprsOfflineTip(mGprsSNByte);
				}
			} else {
				showTip(getString(R.string.write_para_no_limit,
						getSmartApplication().getUsername()));
			}
			break;
		default:
			break;
		}
	}

	/**
	 * 读取仪表串口参数
	 */
	private void readPcParaFromDevice() {
		// The request is the SN twice (16 bytes), then the packed read command in the remaining 7
		// bytes.
		byte[] cmdRequestByte = new byte[23];
		System.arraycopy(mGprsSNByte, 0, cmdRequestByte, 0, 8);
		System.arraycopy(mGprsSNByte, 0, cmdRequestByte, 8, 8);
		CommandHolder commandHolder = new CommandHolder((byte) 2, (byte) 58);
		System.arraycopy(commandHolder.packCommand(), 0, cmdRequestByte, 16,
				commandHolder.packCommand().length);
		sendCmdRequest(4350, cmdRequestByte,
				getString(R.string.waiting_for_loading_info));
	}

	/**
	 * 根据界面上的选择项下发串口参数
	 */
	private void writePcPara() {
		byte[] cmdByte = new byte[4];
		mComPara.get(cmdByte, 0);
		// Compares all four bytes, including the spare one. Sending is skipped when the edited
		// bytes equal the last values read.
		boolean paraNotChanged = CTab.Equal(writeComPara, 0, cmdByte, 0, 4);
		if (!paraNotChanged) {
			// The four edited bytes become the payload of the packed write command.
			CommandHolder commandHolder = new CommandHolder((byte) 3,
					(byte) 50, writeComPara);
			byte[] cmdD39 = commandHolder.packCommand();
			// 前两段各8字节为仪表SN，其后为D39命令
			byte[] dataByte = new byte[cmdD39.length + 16];
			System.arraycopy(mGprsSNByte, 0, dataByte, 0, 8);
			System.arraycopy(mGprsSNByte, 0, dataByte, 8, 8);
			System.arraycopy(cmdD39, 0, dataByte, 16, cmdD39.length);
			// The reply comes back through getCmdResponse under code 4351.
			sendCmdRequest(4351, dataByte,
					getString(R.string.waiting_for_loading_info));
		} else {
			showTip(getString(R.string.pc_para_not_changed));
		}
	}

	@Override
	protected void onDestroy() {
		writeComPara = null;
		mCUserClient =null;
		super.onDestroy();
	}
}
