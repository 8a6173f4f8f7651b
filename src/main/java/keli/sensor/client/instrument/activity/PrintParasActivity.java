/*
 * Edits a device's print settings. Request 4350 sends D39 command (2, 9) to read them, and request
 * 4351 sends (3, 5) with a whole PRINT_PARA block to write them. getCmdResponse checks each reply
 * through getD39Reply. A read reply is stored in mPrintPara, marks mParaRead and refreshes the
 * widgets. A write always starts from that stored block: UI values are laid over a copy, and the
 * result is sent only if it differs. Both requests carry the 8-byte SN twice before the packed
 * command.
 */
package keli.sensor.client.instrument.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;

import keli.sensor.client.app.CTab;
import keli.sensor.client.app.CUserBase;
import keli.sensor.client.app.CUserClient;
import keli.sensor.client.instrument.cmd.CommandHolder;
import keli.sensor.client.instrument.obj.PRINT_PARA;
import keli.sensor.client.instrument.utils.Tools;
import keli.sensor.client.smartInstrument.R;

/**
 * 仪表打印参数：从设备读取（D39 2/9），修改后写回（D39 3/5），参数块为 64 字节的 PRINT_PARA。
 */
public class PrintParasActivity extends SuperActivity implements View.OnClickListener {

	/**
	 * Fifteen user-text rows; spinner i holds the selected position of mFillContent[i].
	 */
	private static final int[] USER_TEXT_IDS = {
			R.id.spinner_print_user_text_first_row, R.id.spinner_print_user_text_second_row,
			R.id.spinner_print_user_text_third_row, R.id.spinner_print_user_text_fourth_row,
			R.id.spinner_print_user_text_fifth_row, R.id.spinner_print_user_text_sixth_row,
			R.id.spinner_print_user_text_seventh_row, R.id.spinner_print_user_text_eighth_row,
			R.id.spinner_print_user_text_ninth_row, R.id.spinner_print_user_text_tenth_row,
			R.id.spinner_print_user_text_eleventh_row, R.id.spinner_print_user_text_twelfth_row,
			R.id.spinner_print_user_text_thirteenth_row, R.id.spinner_print_user_text_fourteenth_row,
			R.id.spinner_print_user_text_fifteenth_row };
	/**
	 * Six spacing fields, in the same order as mFillSpace.
	 */
	private static final int[] SPACE_IDS = {
			R.id.print_user_text_space_first_row_space_edit, R.id.print_user_text_space_row_height_edit,
			R.id.print_user_text_space_left_indent_edit, R.id.print_user_text_space_single_draft_width_edit,
			R.id.print_user_text_space_last_row_space_edit, R.id.print_user_text_space_paper_feed_compensation_edit };

	private CUserClient mCUserClient = null;
	/**
	 * The device SN from the intent. Each request starts with it twice, and replies whose data
	 * does not begin with it are dropped.
	 */
	private byte[] mGprsSnByte = null;
	/** 最近一次从设备读到的参数，写入时以它为底，未在界面上的字段原样写回 */
	private PRINT_PARA mPrintPara = new PRINT_PARA();
	/** 是否已从设备成功读到参数 */
	private volatile boolean mParaRead = false;

	private Spinner mAutoSpinner, mPrinterTypeSpinner, mDraftNumSpinner, mFormatSpinner;
	private Spinner mCarNumSpinner, mGrossNumSpinner, mHengRecordSpinner, mMicroPrintSpinner;
	private Spinner[] mUserTextSpinners = new Spinner[USER_TEXT_IDS.length];
	private EditText mBackZeroEdit, mMinWeightEdit, mDraftSpaceEdit, mTitleEdit;
	private EditText[] mSpaceEdits = new EditText[SPACE_IDS.length];

	@Override
	protected void onCreate(Bundle savedInstances) {
		super.onCreate(savedInstances);
		setContentView(R.layout.activity_print_para_layout);
		setCustomTitle(getString(R.string.print_para_title));
		enableTitleBackButton(R.drawable.back_arrow, null);

		mCUserClient = getSmartApplication().getCUserClient();
		mGprsSnByte = getIntent().getByteArrayExtra("gprs_sn");

		mAutoSpinner = initSpinner(R.id.spinner_print_autolly, R.array.print_auto_array);
		mPrinterTypeSpinner = initSpinner(R.id.spinner_print_printer_type, R.array.print_printer_type_array);
		mDraftNumSpinner = initSpinner(R.id.spinner_print_double_draft, R.array.print_liandan_num_array);
		mFormatSpinner = initSpinner(R.id.spinner_print_pound_format, R.array.print_bangdan_format_array);
		mCarNumSpinner = initSpinner(R.id.spinner_print_storage_print_car_num, R.array.print_enable_array);
		mGrossNumSpinner = initSpinner(R.id.spinner_print_storage_print_gross_num, R.array.print_enable_array);
		mHengRecordSpinner = initSpinner(R.id.spinner_print_print_pound_paper, R.array.print_enable_array);
		mMicroPrintSpinner = initSpinner(R.id.spinner_print_micro_print_type, R.array.print_microprint_type);
		for (int i = 0; i < USER_TEXT_IDS.length; i++) {
			mUserTextSpinners[i] = initSpinner(USER_TEXT_IDS[i], R.array.print_user_text_array);
		}
		mBackZeroEdit = (EditText) findViewById(R.id.print_back_zero_limit_edit);
		mMinWeightEdit = (EditText) findViewById(R.id.print_min_print_weight_edit);
		mDraftSpaceEdit = (EditText) findViewById(R.id.print_double_draft_space_edit);
		mTitleEdit = (EditText) findViewById(R.id.print_pound_paper_title_edit);
		for (int i = 0; i < SPACE_IDS.length; i++) {
			mSpaceEdits[i] = (EditText) findViewById(SPACE_IDS[i]);
		}
		findViewById(R.id.print_para_read_btn).setOnClickListener(this);
		findViewById(R.id.print_para_write_btn).setOnClickListener(this);

		// The first read is sent straight away, without the online check that onClick makes.
		readPrintParaFromDevice();
	}

	/**
	 * The item position is the raw value stored in the matching PRINT_PARA byte.
	 */
	private Spinner initSpinner(int id, int arrayId) {
		Spinner spinner = (Spinner) findViewById(id);
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item,
				getResources().getStringArray(arrayId));
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(adapter);
		return spinner;
	}

	@Override
	public void onClick(View v) {
		// Fills in the device's base info; inited other than 1 counts as offline.
		CUserBase.GPRS_BASE_INFO gprsBaseInfo = mCUserClient.new GPRS_BASE_INFO();
		mCUserClient.GprsBaseInfo(mGprsSnByte, gprsBaseInfo);
		// The permission check applies only to writing, and comes before the online check.
		if (v.getId() == R.id.print_para_write_btn && !getLoginedUserLimit().limitSettingPara()) {
			showTip(getString(R.string.write_para_no_limit, getSmartApplication().getUsername()));
		} else if (gprsBaseInfo.inited != 1) {
			gprsOfflineTip(mGprsSnByte);
		} else if (v.getId() == R.id.print_para_read_btn) {
			readPrintParaFromDevice();
		} else {
			writePrintPara();
		}
	}

	private void readPrintParaFromDevice() {
		// The 23 bytes hold the SN twice (16 bytes) and the packed command at offset 16, which
		// must be at most 7 bytes long.
		byte[] sendData = new byte[23];
		System.arraycopy(mGprsSnByte, 0, sendData, 0, 8);
		System.arraycopy(mGprsSnByte, 0, sendData, 8, 8);
		byte[] cmd = new CommandHolder((byte) 2, (byte) 9).packCommand();
		System.arraycopy(cmd, 0, sendData, 16, cmd.length);
		// getCmdResponse matches the reply by this 4350 code.
		sendCmdRequest(4350, sendData, getString(R.string.waiting_for_loading_info));
	}

	/** 读输入框中的整数，不在 [min,max] 内时提示 errId 并返回 -1 */
	private int readNumber(EditText edit, int min, int max, int errId) {
		// The limit of 9 characters keeps parseInt inside the int range (999999999 fits). So, for
		// example, "1000000" in the minimum-weight field fails the 999999 bound and returns -1,
		// rather than throwing.
		String text = edit.getEditableText().toString().trim();
		if (Tools.isNumeric(text) && text.length() <= 9) {
			int value = Integer.parseInt(text);
			if (value >= min && value <= max) {
				return value;
			}
		}
		showTip(getString(errId));
		// Every caller has a minimum of 0 or more, so -1 can never be a valid value.
		return -1;
	}

	private void writePrintPara() {
		// Writing before a successful read starts a read instead. This way, fields not on screen
		// are never written from a blank PRINT_PARA.
		if (!mParaRead) {
			readPrintParaFromDevice();
			return;
		}
		// The first invalid field shows its tip and stops the write; nothing is sent.
		int backZero = readNumber(mBackZeroEdit, 0, 99, R.string.print_back_zero_limit_input_error);
		if (backZero < 0) return;
		int minWeight = readNumber(mMinWeightEdit, 0, 999999, R.string.print_min_print_weight_input_error);
		if (minWeight < 0) return;
		int draftSpace = readNumber(mDraftSpaceEdit, 0, 255, R.string.print_draft_paper_space_input_error);
		if (draftSpace < 0) return;
		short[] space = new short[SPACE_IDS.length];
		for (int i = 0; i < space.length; i++) {
			int value = readNumber(mSpaceEdits[i], 0, 255, R.string.print_user_text_space_error);
			if (value < 0) return;
			space[i] = (short) value;
		}
		byte[] title = Tools.transferStringToGBKByte(mTitleEdit.getEditableText().toString().trim());
		// The limit is on GBK bytes, not characters, so a Chinese title stops at about 10
		// characters.
		if (title.length > 21) {
			showTip(getString(R.string.print_pound_paper_title_length_error));
			return;
		}

		// oldPara is a serialized snapshot; para is built from a copy of it, so mPrintPara itself
		// is not changed by a write.
		byte[] oldPara = new byte[PRINT_PARA.size];
		mPrintPara.get(oldPara, 0);
		PRINT_PARA para = new PRINT_PARA();
		para.set(oldPara, 0);
		// Each spinner position is cast to a byte and becomes the field value directly.
		para.mAutoPrint = (byte) mAutoSpinner.getSelectedItemPosition();
		para.mPrinterType = (byte) mPrinterTypeSpinner.getSelectedItemPosition();
		para.mBackZeroPrintLimit = (byte) backZero;
		para.mDraftNum = (byte) mDraftNumSpinner.getSelectedItemPosition();
		para.mMinPrintWeight = minWeight;
		para.mDraftSpace = (byte) draftSpace;
		para.mPrintFormat = (byte) mFormatSpinner.getSelectedItemPosition();
		para.mCarNumEnable = (byte) mCarNumSpinner.getSelectedItemPosition();
		para.mGrossNumEnable = (byte) mGrossNumSpinner.getSelectedItemPosition();
		para.mPrintHengRecord = (byte) mHengRecordSpinner.getSelectedItemPosition();
		para.mMicroPrintMode = (byte) mMicroPrintSpinner.getSelectedItemPosition();
		for (int i = 0; i < mUserTextSpinners.length; i++) {
			para.mFillContent[i] = (byte) mUserTextSpinners[i].getSelectedItemPosition();
		}
		para.mFillSpace = space;
		// Clearing the buffer first makes sure a shorter title leaves no bytes of the previous one
		// behind.
		CTab.ClrBytes(para.mPaundPaperTitle, para.mPaundPaperTitle.length);
		System.arraycopy(title, 0, para.mPaundPaperTitle, 0, title.length);

		byte[] newPara = new byte[PRINT_PARA.size];
		para.get(newPara, 0);
		// A byte-for-byte comparison with the snapshot, so an unchanged form sends nothing.
		if (CTab.Equal(oldPara, 0, newPara, 0, newPara.length)) {
			showTip(getString(R.string.print_para_not_changed));
			return;
		}
		byte[] cmd = new CommandHolder((byte) 3, (byte) 5, newPara).packCommand();
		byte[] sendData = new byte[16 + cmd.length];
		System.arraycopy(mGprsSnByte, 0, sendData, 0, 8);
		System.arraycopy(mGprsSnByte, 0, sendData, 8, 8);
		System.arraycopy(cmd, 0, sendData, 16, cmd.length);
		sendCmdRequest(4351, sendData, getString(R.string.waiting_for_write_para));
	}

	/** 取回复中的 D39 命令（SN 之后的部分），SN 不符或校验不过时返回 null */
	private byte[] getD39Reply(byte[] realResponse) {
		// Replies of 32 bytes or less are rejected as abnormal server data.
		if (realResponse.length <= 32) {
			showTip(getString(R.string.server_data_abnormal));
			return null;
		}
		byte[] data = getData(realResponse);
		// Replies for another SN are ignored without any tip.
		if (data.length <= 8 || !CTab.Equal(mGprsSnByte, 0, data, 0, 8)) {
			return null;
		}
		byte[] cmd = new byte[data.length - 8];
		System.arraycopy(data, 8, cmd, 0, cmd.length);
		// The command after the SN must pass IsD39Cmd; otherwise the reply is dropped.
		return mCUserClient.IsD39Cmd(cmd, cmd.length) ? cmd : null;
	}

	@Override
	protected void getCmdResponse(int sendCmdCode, byte[] realResponse, int resultCode) {
		super.getCmdResponse(sendCmdCode, realResponse, resultCode);
		if (resultCode != 0) {
			showTip(getResultString(resultCode));
			return;
		}
		byte[] cmd = getD39Reply(realResponse);
		if (cmd == null) {
			return;
		}
		// The block starts at offset 5 of the command, so a 64-byte PRINT_PARA needs a command of
		// at least 69 bytes. Shorter read replies are ignored.
		if (sendCmdCode == 4350 && cmd.length >= 5 + PRINT_PARA.size) {
			mPrintPara.set(cmd, 5);
			mParaRead = true;
			updateView(mPrintPara);
			showTip(getString(R.string.print_para_read_success));
		} else if (sendCmdCode == 4351) {
			// Status byte 1 means written and 2 means refused; any other value shows nothing.
			// mPrintPara keeps the values last read, and a later write compares against those.
			if (cmd[5] == 1) {
				showTip(getString(R.string.write_para_success));
			} else if (cmd[5] == 2) {
				showTip(getString(R.string.write_para_fail));
			}
		}
	}

	/** 设备值超出列表范围时不改变该下拉框 */
	private void select(Spinner spinner, byte value) {
		// Read unsigned, so 0xFF becomes position 255 rather than -1; a value beyond the list
		// keeps the current selection.
		int position = CTab.ByteToUint8(value);
		if (position < spinner.getCount()) {
			spinner.setSelection(position);
		}
	}

	private void updateView(final PRINT_PARA para) {
		// Posted to the UI thread, whatever thread delivered the reply.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				select(mAutoSpinner, para.mAutoPrint);
				select(mPrinterTypeSpinner, para.mPrinterType);
				select(mDraftNumSpinner, para.mDraftNum);
				select(mFormatSpinner, para.mPrintFormat);
				select(mCarNumSpinner, para.mCarNumEnable);
				select(mGrossNumSpinner, para.mGrossNumEnable);
				select(mHengRecordSpinner, para.mPrintHengRecord);
				select(mMicroPrintSpinner, para.mMicroPrintMode);
				for (int i = 0; i < mUserTextSpinners.length; i++) {
					select(mUserTextSpinners[i], para.mFillContent[i]);
				}
				mBackZeroEdit.setText(String.valueOf(CTab.ByteToUint8(para.mBackZeroPrintLimit)));
				mMinWeightEdit.setText(String.valueOf(para.mMinPrintWeight));
				mDraftSpaceEdit.setText(String.valueOf(CTab.ByteToUint8(para.mDraftSpace)));
				// The text is built from a copy, so mPaundPaperTitle keeps the bytes exactly as
				// read.
				byte[] title = para.mPaundPaperTitle.clone();
				mTitleEdit.setText(Tools.transferGbkByteToString(title, title.length));
				for (int i = 0; i < mSpaceEdits.length; i++) {
					mSpaceEdits[i].setText(String.valueOf(para.mFillSpace[i]));
				}
			}
		});
	}

	@Override
	protected void onDestroy() {
		// The client and SN are released before the superclass teardown.
		mGprsSnByte = null;
		mCUserClient = null;
		super.onDestroy();
	}
}
