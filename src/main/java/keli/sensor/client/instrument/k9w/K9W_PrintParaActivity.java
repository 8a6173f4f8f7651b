/*
 * Lets a user view and change the print settings of one GPRS-connected K9W instrument. Spinner
 * listeners and two input checks fill a 12-byte parameter buffer. readPrintParaFromDevice and
 * writePrintPara put the device serial twice in front of a packed command and send it as request
 * 0x10fe or 0x10ff. getCmdResponse checks the result code, the length and the echoed serial, then
 * either loads the 12 returned bytes into mPrintPara and refreshes the form, or reports whether
 * the write succeeded. The decimal-places byte from the last read scales the minimum weight in
 * both directions, so what gets written depends on that read.
 */
package keli.sensor.client.instrument.k9w;

import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import keli.sensor.client.app.CTab;
import keli.sensor.client.app.CUserBase;
import keli.sensor.client.app.CUserClient;
import keli.sensor.client.instrument.activity.SuperActivity;
import keli.sensor.client.instrument.cmd.CommandHolder;
import keli.sensor.client.instrument.utils.Tools;
import keli.sensor.client.smartInstrument.R;

public class K9W_PrintParaActivity extends SuperActivity implements View.OnClickListener {

	private CUserClient mCUserClient = null;
	/**
	 * Device serial from the "gprs_sn" intent extra; its first 8 bytes are copied twice into every
	 * request header and matched against the first 8 bytes of each response.
	 */
	private byte[] mGprsSnByte = null;

	private Spinner mK9WAutoModeSpinner;
	private Spinner mK9WPrinterTypeSpinner;
	private Spinner mK9WPrintLimitSpinner;
	private Spinner mK9WPrintFormatSpinner;
	private EditText mK9WPrintMinWeightEdit;
	private Spinner mK9WPrintUseKoulvSpinner;
	private Spinner mK9WPrintUserCarNumSpinner;
	private Spinner mK9WPrintUserGrossNumSpinner;
	private Spinner mK9WPrintUserUnitTSpinner;
	private EditText mK9WFeedPaperEdit;
	private Button mReadPrintParaBtn;
	private Button mWritePrintParaBtn;

	/**
	 * Outgoing parameter buffer: [0] auto mode, [1] printer type, [2] print limit, [3] format,
	 * [4..7] scaled minimum weight, [8] use-koulv flag, [9] flag bits, [10] feed-paper count, [11]
	 * decimal places.
	 */
	private byte[] printPara = new byte[12];
	/**
	 * Parameters from the most recent successful read; its decp scales the minimum weight, and
	 * writePrintPara compares against it to detect an unchanged form.
	 */
	private K9W_PrintPara mPrintPara = null;

	@Override
	protected void onCreate(Bundle savedInstances) {
		super.onCreate(savedInstances);
		setContentView(R.layout.k9w_activity_print_para_layout);
		setCustomTitle(getString(R.string.print_para_title));
		enableTitleBackButton(R.drawable.back_arrow, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				K9W_PrintParaActivity.this.onBackPressed();
			}
		});

		mCUserClient = getSmartApplication().getCUserClient();
		mGprsSnByte = getIntent().getByteArrayExtra("gprs_sn");
		mPrintPara = new K9W_PrintPara();
		initView();
		// Reads straight away so the form starts with the device's values; unlike the read button,
		// no online check is made first.
		readPrintParaFromDevice();
	}

	private void initView() {
		String[] printAutoMode = getResources().getStringArray(R.array.k9w_print_auto_mode_array);
		mK9WAutoModeSpinner = (Spinner) findViewById(R.id.k9w_spinner_print_auto_mode);

		ArrayAdapter<String> printAutoAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, printAutoMode);
		mK9WAutoModeSpinner.setAdapter(printAutoAdapter);
		// The drop-down resource is set after setAdapter; this still works because the adapter
		// only uses it when the list opens.
		printAutoAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);  // 显示样式
		mK9WAutoModeSpinner.setOnItemSelectedListener(mAutoPrintSpinnerListener);

		String[] printType = getResources().getStringArray(R.array.k9w_print_type_array);
		mK9WPrinterTypeSpinner = (Spinner) findViewById(R.id.k9w_spinner_print_type);

		ArrayAdapter<String> printerTypeSpinnerAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, printType);
		mK9WPrinterTypeSpinner.setAdapter(printerTypeSpinnerAdapter);
		printerTypeSpinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		mK9WPrinterTypeSpinner.setOnItemSelectedListener(mPrinterTypeSpinnerListener);

		String[] printLimtArray = getResources().getStringArray(R.array.k9w_print_limit);
		mK9WPrintLimitSpinner = (Spinner) findViewById(R.id.k9w_spinner_print_limit);

		ArrayAdapter<String> printLimitSpinnerAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, printLimtArray);
		mK9WPrintLimitSpinner.setAdapter(printLimitSpinnerAdapter);
		printLimitSpinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		mK9WPrintLimitSpinner.setOnItemSelectedListener(mPrintLimitSpinnerListener);

		String[] printFormatArray = getResources().getStringArray(R.array.k9w_print_format);
		mK9WPrintFormatSpinner = (Spinner) findViewById(R.id.k9w_spinner_print_format);

		ArrayAdapter<String> printFormatSpinnerAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, printFormatArray);
		mK9WPrintFormatSpinner.setAdapter(printFormatSpinnerAdapter);
		printFormatSpinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		mK9WPrintFormatSpinner.setOnItemSelectedListener(mPrintFormatSpinnerListener);

		mK9WPrintMinWeightEdit = (EditText) findViewById(R.id.k9w_print_min_weight_edit);

		String[] printEnableArray = getResources().getStringArray(R.array.k9w_enable_unit);
		mK9WPrintUseKoulvSpinner = (Spinner) findViewById(R.id.k9w_spinner_print_use_koulv);

		ArrayAdapter<String> printUseKoulvAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, printEnableArray);
		mK9WPrintUseKoulvSpinner.setAdapter(printUseKoulvAdapter);
		printUseKoulvAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		mK9WPrintUseKoulvSpinner.setOnItemSelectedListener(mPrintUseKoulvSpinnerListener);

		mK9WPrintUserCarNumSpinner = (Spinner) findViewById(R.id.k9w_spinner_print_use_car_num);

		ArrayAdapter<String> printUserCarNumSpinnerAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, printEnableArray);
		mK9WPrintUserCarNumSpinner.setAdapter(printUserCarNumSpinnerAdapter);
		printUserCarNumSpinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		mK9WPrintUserCarNumSpinner.setOnItemSelectedListener(mPrintUseCarNumSpinnerListener);

		mK9WPrintUserGrossNumSpinner = (Spinner) findViewById(R.id.k9w_spinner_print_use_gross_num);

		ArrayAdapter<String> printUserGrossNumSpinnerAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, printEnableArray);
		mK9WPrintUserGrossNumSpinner.setAdapter(printUserGrossNumSpinnerAdapter);
		printUserGrossNumSpinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		mK9WPrintUserGrossNumSpinner.setOnItemSelectedListener(mPrintUseGrossNumSpinnerListener);

		mK9WPrintUserUnitTSpinner = (Spinner) findViewById(R.id.k9w_spinner_print_use_unit_t);

		ArrayAdapter<String> printFormatUserUnitTSpinnerAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, printEnableArray);
		mK9WPrintUserUnitTSpinner.setAdapter(printFormatUserUnitTSpinnerAdapter);
		printFormatUserUnitTSpinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		mK9WPrintUserUnitTSpinner.setOnItemSelectedListener(mPrintUseUnitTSpinnerListener);

		mK9WFeedPaperEdit = (EditText)findViewById(R.id.k9w_print_feed_paper_edit);

		mReadPrintParaBtn = (Button) findViewById(R.id.k9w_print_para_read_btn);
		mReadPrintParaBtn.setOnClickListener(this);

		mWritePrintParaBtn = (Button) findViewById(R.id.k9w_print_para_write_btn);
		mWritePrintParaBtn.setOnClickListener(this);
	}

	private final AdapterView.OnItemSelectedListener mAutoPrintSpinnerListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position,
                                   long id) {
            TextView tv = (TextView) view;
            tv.setGravity(Gravity.LEFT);
			// Each listener casts the selected row to TextView to left-align it, then stores the
			// position. updateView's setSelection calls reach these listeners when a selection
			// changes, which copies the device's values back into printPara.
			printPara[0] = (byte)position;
        }
        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }
    };
	private final AdapterView.OnItemSelectedListener mPrinterTypeSpinnerListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position,
                                   long id) {
            TextView tv = (TextView) view;
			tv.setGravity(Gravity.LEFT);
			printPara[1] = (byte)position;
        }
        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }
    };
	private final AdapterView.OnItemSelectedListener mPrintLimitSpinnerListener = new AdapterView.OnItemSelectedListener() {
		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int position,
								   long id) {
			TextView tv = (TextView) view;
			tv.setGravity(Gravity.LEFT);

			// Byte 2 holds a percentage rather than the position, so the position is mapped
			// through setPrintLimit.
			setPrintLimit(position);

		}
		@Override
		public void onNothingSelected(AdapterView<?> parent) {
		}
	};
	private final AdapterView.OnItemSelectedListener mPrintFormatSpinnerListener = new AdapterView.OnItemSelectedListener() {
		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int position,
								   long id) {
			TextView tv = (TextView) view;
			tv.setGravity(Gravity.LEFT);
			printPara[3] = (byte)position;
		}
		@Override
		public void onNothingSelected(AdapterView<?> parent) {
		}
	};
	private final AdapterView.OnItemSelectedListener mPrintUseKoulvSpinnerListener = new AdapterView.OnItemSelectedListener() {
		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int position,
								   long id) {
			TextView tv = (TextView) view;
			tv.setGravity(Gravity.LEFT);
			// The shared yes/no array is used here and by the three flag spinners below, so
			// position 0 or 1 is stored directly.
			printPara[8] = (byte)position;
		}
		@Override
		public void onNothingSelected(AdapterView<?> parent) {
		}
	};
	private final AdapterView.OnItemSelectedListener mPrintUseCarNumSpinnerListener = new AdapterView.OnItemSelectedListener() {
		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int position,
								   long id) {
			TextView tv = (TextView) view;
			tv.setGravity(Gravity.LEFT);

			// The three flag spinners share byte 9 and change only their own bit: car number is
			// bit 0, gross is bit 1, unit T is bit 3. Bit 2 and bits 4 to 7 keep whatever value
			// they already had.
			printPara[9] = setByteItem(printPara[9], 0, position);
		}
		@Override
		public void onNothingSelected(AdapterView<?> parent) {
		}
	};
	private final AdapterView.OnItemSelectedListener mPrintUseGrossNumSpinnerListener = new AdapterView.OnItemSelectedListener() {
		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int position,
								   long id) {
			TextView tv = (TextView) view;
			tv.setGravity(Gravity.LEFT);

			printPara[9] = setByteItem(printPara[9], 1, position);
		}
		@Override
		public void onNothingSelected(AdapterView<?> parent) {
		}
	};
	private final AdapterView.OnItemSelectedListener mPrintUseUnitTSpinnerListener = new AdapterView.OnItemSelectedListener() {
		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int position,
								   long id) {
			TextView tv = (TextView) view;
			tv.setGravity(Gravity.LEFT);
			printPara[9] = setByteItem(printPara[9], 3, position);
		}
		@Override
		public void onNothingSelected(AdapterView<?> parent) {
		}
	};

	/**
	 * Maps positions 0..4 to the percentages 0, 25, 50, 75 and 99; for example, position 3 stores
	 * 75. Any other position leaves byte 2 unchanged. displayPrintLimit does the reverse mapping.
	 */
	private void setPrintLimit(int position) {
		switch(position) {
			case 0:
				printPara[2] = 0;
				break;
			case 1:
				printPara[2] = 25;
				break;
			case 2:
				printPara[2] = 50;
				break;
			case 3:
				printPara[2] = 75;
				break;
			case 4:
				printPara[2] = (byte)99;
				break;
			default:
				break;
		}
	}

	/**
	 * Replaces one bit of b with position and leaves the other bits as they were. An index below 0
	 * or above 8 returns 0 instead of b.
	 */
	private byte setByteItem(byte b, int index, int position) {
		byte result = 0;
		if(index < 0 || index > 8) {
			return result;
		}
		byte[] byteArray = new byte[8];
		// Unpacks lowest bit first, so byteArray[0] is bit 0. Because the loop reads exactly 8
		// bits, sign extension from shifting a negative byte never reaches the result.
		for(int i=0; i<8; i++) {
			byteArray[i] = (byte)(b & 0x01);
			b >>= 1;
		}

		// Example: b = 9 unpacks to [1,0,0,1,0,0,0,0]; index 1 with position 1 makes it
		// [1,1,0,1,0,0,0,0] before Tools.bitArrayToByte packs it.
		byteArray[index] = (byte)position;

		result = Tools.bitArrayToByte(byteArray);

		return result;
	}

	@Override
	public void onClick(View view) {
		// The connection status is fetched on every click. The read button only needs the device
		// to be online; the write button first checks the user's permission to change settings and
		// only then checks that the device is online.
		CUserBase.GPRS_BASE_INFO gprsBaseInfo = mCUserClient.new GPRS_BASE_INFO();
		mCUserClient.GprsBaseInfo(mGprsSnByte, gprsBaseInfo);
		switch(view.getId()) {
			case R.id.k9w_print_para_read_btn:
				if(gprsBaseInfo.inited != 1) {
					gprsOfflineTip(mGprsSnByte);
					return;
				}
				readPrintParaFromDevice();
				break;
			case R.id.k9w_print_para_write_btn:
				if(getLoginedUserLimit().limitSettingPara()) {
                    if(gprsBaseInfo.inited != 1) {
                        gprsOfflineTip(mGprsSnByte);
                        return;
                    }
                    writePrintPara();
				} else {
					showTip(getString(R.string.write_para_no_limit, getSmartApplication().getUsername()));
				}
				break;
		}
	}

	@Override
	protected boolean sendCmdRequest(int cmd, byte[] data, String dialogMsg) {
		return super.sendCmdRequest(cmd, data, dialogMsg);
	}

	private void readPrintParaFromDevice() {
		// send request to read the print parameters from device
		byte[] sendData = new byte[8 + 8 + 7];
		System.arraycopy(mGprsSnByte, 0, sendData, 0, 8);
		System.arraycopy(mGprsSnByte, 0, sendData, 8, 8);

		CommandHolder mCmdHolder = new CommandHolder((byte) 0x02, (byte) 0x39);
		// packCommand is called twice: once for the bytes and once for their length.
		System.arraycopy(mCmdHolder.packCommand(), 0, sendData, 16, mCmdHolder.packCommand().length);

		sendCmdRequest(0x10fe, sendData, getString(R.string.waiting_for_loading_info));
	}

	/**
	 * Parses the minimum-weight field and accepts only 0 to 999999, checked before any scaling. A
	 * valid value is written as a 4-byte float into printPara[4..7]. On failure the method returns
	 * false and shows a tip; both an unparsable and an out-of-range entry give the same tip.
	 */
	private boolean checkMinWeight() {
		boolean result = true;
		String minWeightString = mK9WPrintMinWeightEdit.getEditableText().toString().trim();
		float minWeight;
		try {
			minWeight = Float.parseFloat(minWeightString);
		} catch (NumberFormatException e) {
			showTip(getString(R.string.k9w_print_min_weight_over));
			return false;
		}

		if(minWeight < 0 || minWeight > 999999) {
			result = false;
			showTip(getString(R.string.k9w_print_min_weight_over));
		} else {
            byte[] weight = new byte[4];
            // Shown divided by 10^decp (displayMinWeight), so written back multiplied by it.
            CTab.FloatToBin(weight, 0, minWeight * (float) Math.pow(10, CTab.ByteToUint8(mPrintPara.decp)));
            System.arraycopy(weight, 0, printPara, 4, weight.length);
		}

		return result;
	}

	/**
	 * Accepts an integer from 0 to 255 and stores it as one unsigned byte in printPara[10]. For
	 * example, 200 is stored as (byte)-56, and updateView reads it back as 200 through
	 * ByteToUint8.
	 */
	private boolean checkFeedPaper() {
		boolean result = true;
		String numString = mK9WFeedPaperEdit.getEditableText().toString().trim();
		int num;
		try {
			num = Integer.parseInt(numString);
		} catch (NumberFormatException e) {
			showTip(getString(R.string.k9w_print_feed_paper_num_over));
			return false;
		}
		if(num < 0 || num > 255) {
			result = false;
			showTip(getString(R.string.k9w_print_feed_paper_num_over));
		} else {
			printPara[10] = (byte)num;
		}

		return result;
	}

	/**
	 * The two checks run first because they fill bytes 4..7 and 10. Byte 11 is then taken from the
	 * last read, so the decimal places never count as a change. If all 12 bytes match mPrintPara's
	 * serialized form, nothing is sent.
	 */
	private void writePrintPara() {
		if (!checkMinWeight()) {
			return;
		}
		if (!checkFeedPaper()) {
			return;
		}
		printPara[11] = mPrintPara.decp;
		byte[] oldPrintPara = new byte[12];
		mPrintPara.get(oldPrintPara, 0);
		if(CTab.Equal(oldPrintPara, 0, printPara, 0, oldPrintPara.length)) {
			showTip(getString(R.string.print_para_not_changed));
			return;
		}
		CommandHolder mCmdHolder = new CommandHolder((byte) 0x03, (byte) 0x35, printPara);
		byte[] commandByte = mCmdHolder.packCommand();
		// Same header layout as the read request, but sized from the packed command, because that
		// command now carries the 12 parameter bytes.
		byte[] sendWriteData = new byte[8 + 8 + commandByte.length];
		System.arraycopy(mGprsSnByte, 0, sendWriteData, 0, 8);
		System.arraycopy(mGprsSnByte, 0, sendWriteData, 8, 8);
		System.arraycopy(commandByte, 0, sendWriteData, 16, commandByte.length);

		sendCmdRequest(0x10ff, sendWriteData, getString(R.string.waiting_for_loading_info));
	}

	@Override
	protected void getCmdResponse(int sendCmdCode, byte[] loadStateData, int resultStateCode) {
		// The base class handles the response first; afterwards only the two request codes sent
		// here are acted on.
		super.getCmdResponse(sendCmdCode, loadStateData, resultStateCode);
		switch (sendCmdCode) {
			case 0x10fe:
				if (resultStateCode != 0) {
					showTip(getResultString(resultStateCode));
					return;
				}

				// 32 bytes or fewer is treated as a malformed reply and rejected before any
				// payload is extracted.
				if (loadStateData.length <= 32) {
					showTip(getString(R.string.server_data_abnormal));
					return;
				}
				byte[] data = getData(loadStateData);
				byte[] responseSNByte = new byte[8];
				System.arraycopy(data, 0, responseSNByte, 0, responseSNByte.length);
				// A reply whose serial differs from this device's is dropped without any tip.
				if (!CTab.Equal(mGprsSnByte, 0, responseSNByte, 0, responseSNByte.length)) {
					return;
				}
				byte[] cmd = new byte[data.length - 8];
				System.arraycopy(data, 8, cmd, 0, cmd.length);
				if (getSmartApplication().getCUserClient().IsD39Cmd(cmd, cmd.length)) {
					byte[] decpData = new byte[12];
					// The 12 parameter bytes begin at offset 5 of the returned command, matching
					// the layout of printPara.
					System.arraycopy(cmd, 5, decpData, 0, decpData.length);
					mPrintPara.set(decpData, 0);
                    updateView(mPrintPara);
					showTip(getString(R.string.print_para_read_success));
				}
				break;
			case 0x10ff:

				if (resultStateCode != 0) {
					showTip(getResultString(resultStateCode));
					return;
				}

				if (loadStateData.length <= 32) {
					showTip(getString(R.string.server_data_abnormal));
					return;
				}

				byte[] writeDecpResultData = getData(loadStateData);
				byte[] writeDecpResultSNByte = new byte[8];
				System.arraycopy(writeDecpResultData, 0, writeDecpResultSNByte, 0, writeDecpResultSNByte.length);
				if (CTab.Equal(mGprsSnByte, 0, writeDecpResultSNByte, 0, writeDecpResultSNByte.length)) {
					byte[] writeCmd = new byte[writeDecpResultData.length - 8];
					System.arraycopy(writeDecpResultData, 8, writeCmd, 0, writeCmd.length);
					if (getSmartApplication().getCUserClient().IsD39Cmd(writeCmd, writeCmd.length)) {
						// The status byte at offset 5 decides the tip: 0x01 means success and 0x02
						// means failure. Any other value, a failed IsD39Cmd check or a mismatched
						// serial produces no tip.
						if (writeCmd[5] == (byte) 0x01) {
							showTip(getString(R.string.write_para_success));
						} else if (writeCmd[5] == (byte) 0x02) {
							showTip(getString(R.string.write_para_fail));
						}
					}
				}
				break;
		}
	}

	private void updateView(final K9W_PrintPara para) {
		// Wrapped in runOnUiThread so the widgets are updated on the main thread, whatever thread
		// delivers the response.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mK9WAutoModeSpinner.setSelection(para.Print_Auto_Mode, true);
				mK9WPrinterTypeSpinner.setSelection(para.Print_Type, true);
				displayPrintLimit(CTab.ByteToUint8(para.Print_limit));
				mK9WPrintFormatSpinner.setSelection(para.Print_Format, true);
				displayMinWeight(para, CTab.ByteToUint8(para.decp));
				mK9WPrintUseKoulvSpinner.setSelection(para.Print_Use_Koulv, true);
				// Uses the same bit positions (0, 1 and 3 of Print_FlagA) that the flag listeners
				// write through setByteItem.
				mK9WPrintUserCarNumSpinner.setSelection(Tools.byteToBitArray(para.Print_FlagA)[0], true);
				mK9WPrintUserGrossNumSpinner.setSelection(Tools.byteToBitArray(para.Print_FlagA)[1], true);
				mK9WPrintUserUnitTSpinner.setSelection(Tools.byteToBitArray(para.Print_FlagA)[3], true);
				mK9WFeedPaperEdit.setText(String.valueOf(CTab.ByteToUint8(para.Feed_papers)));
			}
		});
	}

	/**
	 * Reverse of setPrintLimit. A value outside 0, 25, 50, 75 and 99 leaves the spinner's
	 * selection unchanged.
	 */
	private void displayPrintLimit(int printLimit) {
		switch(printLimit) {
			case 0:
				mK9WPrintLimitSpinner.setSelection(0, true);
				break;
			case 25:
				mK9WPrintLimitSpinner.setSelection(1, true);
				break;
			case 50:
				mK9WPrintLimitSpinner.setSelection(2, true);
				break;
			case 75:
				mK9WPrintLimitSpinner.setSelection(3, true);
				break;
			case 99:
				mK9WPrintLimitSpinner.setSelection(4, true);
				break;
		}
	}

	/**
	 * Shows the stored weight divided by 10^decp; for example, 1250 with decp 2 is shown as 12.5.
	 * A decp outside 0..3 leaves the field's text unchanged.
	 */
	private void displayMinWeight(K9W_PrintPara para, int decp) {
		switch (decp) {
			case 0:
				mK9WPrintMinWeightEdit.setText(String.valueOf(para.Print_Min_Weight));
				break;
			case 1:
				mK9WPrintMinWeightEdit.setText(String.valueOf(para.Print_Min_Weight / 10f));
				break;
			case 2:
				mK9WPrintMinWeightEdit.setText(String.valueOf(para.Print_Min_Weight / 100f));
				break;
			case 3:
				mK9WPrintMinWeightEdit.setText(String.valueOf(para.Print_Min_Weight / 1000f));
				break;
		}
	}

	@Override
	protected void onDestroy() {
		mGprsSnByte = null;
		printPara = null;
		mCUserClient = null;
		super.onDestroy();
	}

}
