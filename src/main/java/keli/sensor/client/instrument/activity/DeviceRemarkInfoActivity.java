/*
 * Loads and edits the remark fields (address, company, contact person, phone and a free-text note)
 * kept for one device. The device is identified by a serialized base-info record passed in the
 * intent. On create the record is parsed, the views are wired and command 0x2003 is sent at once.
 * Its reply is parsed into a detail record and pushed to the widgets on the UI thread. Saving
 * checks the GBK byte lengths, packs the fields into a 128-byte block behind the 8-byte serial and
 * sends command 0x200a. For big users an installed checkbox, guarded by a confirm dialog, sets
 * installedFlag. That flag is shared by the listener, the dialog callbacks, updateView and the
 * writer.
 */
package keli.sensor.client.instrument.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import keli.sensor.client.app.CTab;
import keli.sensor.client.app.CUserBase;
import keli.sensor.client.app.CUserClient;
import keli.sensor.client.instrument.obj.ServerRemarkInfo;
import keli.sensor.client.instrument.utils.Log;
import keli.sensor.client.instrument.utils.Tools;
import keli.sensor.client.instrument.widget.ConfirmDialog;
import keli.sensor.client.smartInstrument.R;

public class DeviceRemarkInfoActivity extends SuperActivity implements
		View.OnClickListener, ConfirmDialog.onDialogItemClickListener {

	private EditText mRemarkAddrEditText;
	private EditText mRemarkCompanyEditText;
	private EditText mRemarkPeopleEditText;
	private EditText mRemarkPhoneEditText;
	private EditText mRemarkBeizhuEditText;
	private CheckBox mIsInstalledCheckbox;
	/**
	 * Sent with every write as 1 or 0 in byte 15 of the phone field, and cleared whenever the
	 * checkbox is unchecked.
	 */
	private boolean installedFlag = false;
	private TextView mInstallTimeText;
	/**
	 * True only while updateView sets the checkbox from server data, so the change listener does
	 * not open the confirm dialog for a change the user did not make.
	 */
	private boolean isNotFromUser = false;
	private CUserClient mCUserClient;
	private ConfirmDialog mConfirmInstalledDialog;
	/**
	 * Raw base-info record from the intent extra "gprs". It is parsed into mGprs, whose gprsSn
	 * addresses every read and write request.
	 */
	private byte[] mGprsByte;
	private CUserBase.GPRS_BASE_INFO mGprs;

	@Override
	protected void onCreate(Bundle savedInstances) {
		super.onCreate(savedInstances);
		setContentView(R.layout.activity_instrument_remark_info_layout);

		setCustomTitle(getString(R.string.instrument_remark_title));
		enableTitleBackButton(R.drawable.back_arrow, new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				onBackPressed();
			}
		});

		/*
		 * Get gprs sn, the device which use to send cmd request to server!
		 */
		mCUserClient = getSmartApplication().getCUserClient();
		mGprsByte = getIntent().getByteArrayExtra("gprs");

		// Parsing must come before readDeviceRemarkInfo below, because that call sends
		// mGprs.gprsSn.
		mGprs = mCUserClient.new GPRS_BASE_INFO();
		mGprs.Set(mGprsByte, 0);

		initView();
		readDeviceRemarkInfo();

	}

	private void initView() {
		mRemarkAddrEditText = (EditText) findViewById(R.id.instrument_remarks_address_edit);
		mRemarkCompanyEditText = (EditText) findViewById(R.id.instrument_remarks_company_edit);
		mRemarkPeopleEditText = (EditText) findViewById(R.id.instrument_remarks_people_edit);
		mRemarkPhoneEditText = (EditText) findViewById(R.id.instrument_remarks_phone_edit);
		mRemarkBeizhuEditText = (EditText) findViewById(R.id.instrument_remarks_beizhu_edit);
		mConfirmInstalledDialog = new ConfirmDialog(this);
		mIsInstalledCheckbox = (CheckBox) findViewById(R.id.is_installed_checkbox);
		mInstallTimeText = (TextView) findViewById(R.id.install_time_text);

		// Only big users can see and toggle the checkbox. For anyone else installedFlag stays
		// false, so every write sends 0.
		if (mCUserClient.IsBigUser()) {
			mIsInstalledCheckbox.setVisibility(View.VISIBLE);
			mIsInstalledCheckbox
					.setOnCheckedChangeListener(mCheckChangedListener);
		} else {
			mIsInstalledCheckbox.setVisibility(View.GONE);
		}

		Button readBtn = (Button) findViewById(R.id.read_remark_info_btn);
		readBtn.setOnClickListener(this);

		Button writeBtn = (Button) findViewById(R.id.write_remark_info_btn);
		writeBtn.setOnClickListener(this);
	}

	/*
	 * Record the device is installed permanently or not!
	 */
	private CompoundButton.OnCheckedChangeListener mCheckChangedListener = new CompoundButton.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton checkButton, boolean isCheck) {
			if (isCheck) {
				// Checking the box opens the confirm dialog instead of setting the flag. The flag
				// becomes true only in onConfirmListener.
				if (!isNotFromUser) {
					confirmCheckedChangedDialog();
				}
			} else {
				installedFlag = false;
			}
		}
	};

	private void confirmCheckedChangedDialog() {
		mConfirmInstalledDialog.show(getSupportFragmentManager(),
				"confirmInstalled");
		mConfirmInstalledDialog
				.setWarnText(getString(R.string.confirm_installed_device_tip));
		mConfirmInstalledDialog.setConfirmText(getString(R.string.installed_device_ok));
		mConfirmInstalledDialog.setCancelText(getString(R.string.installed_device_cancel));
	}

	@Override
	public void onConfirmListener(View v) {
		// installedFlag is set true here, or in updateView when the server reports the device as
		// installed.
		installedFlag = true;
		mConfirmInstalledDialog.dismiss();
	}

	@Override
	public void onCancelListener(View v) {
		installedFlag = false;
		// Unchecking fires the change listener with false, which clears installedFlag as well.
		mIsInstalledCheckbox.setChecked(false);
		mConfirmInstalledDialog.dismiss();
	}

	private void updateView(final CUserBase.GPRS_DETAIL_INFO gprsInfo) {
		// Widgets are updated through runOnUiThread, so the response handler can call this from
		// any thread.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Each field is decoded from its GBK byte array over the array's full length.
				mRemarkAddrEditText.setText(Tools.transferGbkByteToString(
						gprsInfo.addr, gprsInfo.addr.length));
				mRemarkCompanyEditText.setText(Tools.transferGbkByteToString(
						gprsInfo.company, gprsInfo.company.length));
				mRemarkPeopleEditText.setText(Tools.transferGbkByteToString(
						gprsInfo.person, gprsInfo.person.length));
				mRemarkPhoneEditText.setText(Tools.transferGbkByteToString(
						gprsInfo.personPhone, gprsInfo.personPhone.length));
				mRemarkBeizhuEditText.setText(Tools.transferGbkByteToString(
						gprsInfo.desc, gprsInfo.desc.length));

				CUserBase.GPRS_BASE_INFO baseInfo = mCUserClient.new GPRS_BASE_INFO();
				// The installed state comes from the client's base info for the same serial, not
				// from the detail record.
				mCUserClient.GprsBaseInfo(mGprs.gprsSn, baseInfo);

				Log.i("baseInfo.isInstalled= " + (int) baseInfo.isInstalled);

				if (mCUserClient.IsBigUser()) {
					if (baseInfo.isInstalled == 1) {
						// isNotFromUser is raised before setChecked so the listener skips the
						// confirm dialog, and it is lowered again at the end of run.
						isNotFromUser = true;
						installedFlag = true;
					}
					mIsInstalledCheckbox
							.setChecked(baseInfo.isInstalled == 1 ? true
									: false);
				}

				// installDate holds the year in bytes 0 and 1, read with CTab.BinToShort, the
				// month in byte 2 and the day in byte 3.
				int year = CTab.BinToShort(gprsInfo.installDate, 0);
				int month = gprsInfo.installDate[2];
				int day = gprsInfo.installDate[3];
				mInstallTimeText.setText("(安装时间:" + year + "-" + pad(month) + "-"
						+ pad(day) + ")");
				isNotFromUser = false;
			}
		});
	}

	@Override
	protected void getCmdResponse(int sendCmdCode, byte[] realResponse,
			final int resultCode) {
		super.getCmdResponse(sendCmdCode, realResponse, resultCode);

		// For a write reply with result 0, only a length of exactly 32 bytes counts as success.
		// Any other length shows the failure tip.
		if (sendCmdCode == 0x200a) {
			if (resultCode == 0) {
				if (realResponse.length == 32) {
					showTip(getString(R.string.remark_info_write_success));
				} else {
					showTip(getString(R.string.remark_info_write_fail));
				}
			} else {
				showTip(getResultString(resultCode));
			}
		} else if (sendCmdCode == 0x2003) {
			if (resultCode == 0) {
				// A read reply must be 32 bytes plus a 1080-byte detail record, which is parsed
				// from offset 32. Any other length is ignored without a tip.
				if (realResponse.length == 32 + 1080) {
					CUserBase.GPRS_DETAIL_INFO gprsInfo = getSmartApplication()
							.getCUserClient().new GPRS_DETAIL_INFO();
					gprsInfo.Set(realResponse, 32);
					updateView(gprsInfo);
				}
			} else {
				showTip(getResultString(resultCode));
			}
		}
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.read_remark_info_btn:
			readDeviceRemarkInfo();
			break;
		case R.id.write_remark_info_btn:
			// Writing needs the logged-in user's remark-info permission. Without it a tip naming
			// the user is shown.
			if (getLoginedUserLimit().limitRemarkInfo()){
				writeServerRemarkInfo();
			} else {
				showTip(getString(R.string.write_para_no_limit, getSmartApplication().getUsername()));
			}
			break;
		default:
			break;
		}
	}

	private void readDeviceRemarkInfo() {
		sendCmdRequest(0x2003, mGprs.gprsSn,
				getString(R.string.waiting_for_loading_info));
	}

	@Override
	protected boolean sendCmdRequest(int cmdCode, byte[] cmdData,
			String waitingMsg) {
		return super.sendCmdRequest(cmdCode, cmdData, waitingMsg);
	}

	private void writeServerRemarkInfo() {
		String addr = mRemarkAddrEditText.getEditableText().toString().trim();
		String company = mRemarkCompanyEditText.getEditableText().toString()
				.trim();
		String people = mRemarkPeopleEditText.getEditableText().toString()
				.trim();
		String phone = mRemarkPhoneEditText.getEditableText().toString().trim();
		String desc = mRemarkBeizhuEditText.getEditableText().toString().trim();

		/*
		 * Regular all data.
		 */
		boolean regularFlag = regularRemarkInfo(company, addr, people, phone,
				desc);
		// Nothing is sent when validation fails, because regularRemarkInfo has already shown its
		// tip.
		if (regularFlag) {
			ServerRemarkInfo remarkInfo = new ServerRemarkInfo();
			// address
			byte[] addrByte = Tools.transferStringToGBKByte(addr);
			// Each copy uses the encoded length, which the validation above has already capped to
			// that field's limit.
			System.arraycopy(addrByte, 0, remarkInfo.addressName, 0,
					addrByte.length);
			// company
			byte[] companyByte = Tools.transferStringToGBKByte(company);
			System.arraycopy(companyByte, 0, remarkInfo.companyName, 0,
					companyByte.length);
			// people
			byte[] peopleByte = Tools.transferStringToGBKByte(people);
			System.arraycopy(peopleByte, 0, remarkInfo.contactPeople, 0,
					peopleByte.length);
			// phone
			System.arraycopy(Tools.transferStringToGBKByte(phone), 0, remarkInfo.contactPhone, 0,
					Tools.transferStringToGBKByte(phone).length);
			if (installedFlag) {
				remarkInfo.contactPhone[15] = 1;
			} else {
				remarkInfo.contactPhone[15] = 0;
			}

			// beizhu
			byte[] beizhuByte = Tools.transferStringToGBKByte(desc);
			System.arraycopy(beizhuByte, 0, remarkInfo.beizhu, 0,
					beizhuByte.length);

			// remark info
			byte[] data = new byte[128];
			remarkInfo.get(data, 0);

			// send data
			byte[] sendData = new byte[8 + data.length];
			System.arraycopy(mGprs.gprsSn, 0, sendData, 0, 8);
			System.arraycopy(data, 0, sendData, 8, data.length);

			sendCmdRequest(0x200a, sendData,
					getString(R.string.waiting_for_loading_info));

		}
	}

	/*
	 * Check that every field fits its byte limit, showing a tip otherwise.
	 */
	private boolean regularRemarkInfo(String company, String addr,
			String people, String phone, String beizhu) {
		boolean valid = false;
		// Fields are checked in order, and only the first one that is too long gets a tip. Address
		// and company, people, phone and beizhu are measured in GBK bytes.
		if (Tools.transferStringToGBKByte(addr).length > 32) {
			showTip(getString(R.string.remark_addr_length_error));
		} else if (Tools.transferStringToGBKByte(company).length > 32) {
			showTip(getString(R.string.remark_company_length_error));
		} else if (Tools.transferStringToGBKByte(people).length > 16) {
			showTip(getString(R.string.remark_people_length_error));
		} else if (Tools.transferStringToGBKByte(phone).length > 15) {
			showTip(getString(R.string.remark_phone_length_error));
		} else if (Tools.transferStringToGBKByte(beizhu).length > 32) {
			showTip(getString(R.string.remark_beizhu_length_error));
		} else {
			valid = true;
		}

		return valid;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The install-state fields are reset on destroy.
		mCUserClient = null;
		installedFlag = false;
		isNotFromUser = false;
	}

}
