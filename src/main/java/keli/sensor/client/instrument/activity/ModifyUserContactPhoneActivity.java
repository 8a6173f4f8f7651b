/*
 * Edits the contact phone (managerPhone) of a user detail record. onCreate shows the phone bytes
 * from the intent and immediately asks for the full record with command 8197. getCmdResponse
 * stores a successful 864-byte reply in mUserInfo and marks it loaded. On commit, input that
 * differs from the intent value is placed into a copy of that record and sent with command 8199. A
 * 32-byte reply ends the screen with a success tip, and other outcomes show a tip and stay.
 */
package keli.sensor.client.instrument.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import keli.sensor.client.app.CTab;
import keli.sensor.client.app.CUserBase;
import keli.sensor.client.app.CUserClient;
import keli.sensor.client.instrument.utils.Tools;
import keli.sensor.client.smartInstrument.R;

public class ModifyUserContactPhoneActivity extends SuperActivity {
	private byte[] mUserName = null;
	private byte[] mUserContactPhone = null;
	private CUserClient mCUserClient = null;
	private CUserBase.USER_DETAIL_INFO mUserInfo = null;
	/**
	 * Guards the write path. It is false until a successful 8197 reply of exactly 864 bytes has
	 * been parsed.
	 */
	private boolean mUserInfoLoaded = false;
	@Override
	protected void onCreate(Bundle savedInstances) {
		super.onCreate(savedInstances);
		setContentView(R.layout.activity_modify_contacts_phone);
		setCustomTitle(getString(R.string.user_contact_phone_modify_title));
		enableTitleBackButton(R.drawable.back_arrow, new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				onBackPressed();
			}
		});
		mCUserClient = getSmartApplication().getCUserClient();
		mUserInfo = mCUserClient.new USER_DETAIL_INFO();
		mUserName = getIntent().getByteArrayExtra("common_user_name");
		mUserContactPhone = getIntent().getByteArrayExtra("small_user_contact_phone");
		
		((EditText) findViewById(R.id.user_contacts_phone_edit)).setText(Tools.transferGbkByteToString(mUserContactPhone, mUserContactPhone.length));
		((Button) findViewById(R.id.user_contacts_phone_commit_btn)).setOnClickListener(mListener);
		findViewById(R.id.delete_user_contacts_phone_img).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				((EditText) findViewById(R.id.user_contacts_phone_edit)).getText().clear();
			}
		});
		
		// Loading starts immediately. Until the 8197 reply is parsed, mUserInfo stays as
		// constructed, and a commit made earlier is refused and loading is requested again.
		syncSecondUserInfo();
	}
	
	private boolean syncSecondUserInfo() {
		byte[] userName = new byte[16];
		// The name is copied into a zero-filled 16-byte request, so a 4-byte name is followed by
		// 12 zeros.
		System.arraycopy(mUserName, 0, userName, 0, mUserName.length);
		return sendCmdRequest(8197, userName, getString(R.string.waiting_for_loading_info));
	}
	
	@Override
	protected boolean sendCmdRequest(int cmdCode, byte[] cmdData,
			String waitingMsg) {
		return super.sendCmdRequest(cmdCode, cmdData, waitingMsg);
	}
	@Override
	protected void getCmdResponse(int sendCmdCode, byte[] realResponse,
			int resultCode) {
		// The superclass processes each reply first, and only commands 8197 and 8199 get
		// screen-specific handling.
		super.getCmdResponse(sendCmdCode, realResponse, resultCode);
		if(sendCmdCode == 8197) {
			if(resultCode == 0) {
				if(realResponse.length == 864) {
					// The record is parsed from offset 32, and the remaining 832 bytes match the
					// buffer size used in commitUserContactPhone. A successful reply with any
					// other length is dropped without a tip, and loading stays incomplete.
					mUserInfo.Set(realResponse, 32);
					mUserInfoLoaded = true;
				}
			} else {
				showTip(getResultString(resultCode));
			}
		} else if(sendCmdCode == 8199) {
			if(resultCode == 0) {
				// Success needs both result code 0 and a 32-byte reply. Anything else keeps the
				// screen open so the user can retry.
				if(realResponse.length == 32) {
					showTip(getString(R.string.user_contact_phone_modify_success));
					finish();
				} else {
					showTip(getString(R.string.user_contact_phone_modify_fail));
				}
			} else {
				showTip(getResultString(resultCode));
			}
		}
	}
	private View.OnClickListener mListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View view) {
			modifySmallUserContactPhone();
		}
	};
	
	/**
	 * Input is trimmed, GBK encoded and rejected above 16 bytes. Accepted input is zero padded
	 * into a 16-byte buffer, the size of the managerPhone field, so an 11-digit number leaves 5
	 * zeros. That buffer is compared with the stored value.
	 */
	private void modifySmallUserContactPhone() {
		String inputNewContactPhone = ((EditText) findViewById(R.id.user_contacts_phone_edit)).getEditableText().toString().trim();
		byte[] contactPhone = Tools.transferStringToGBKByte(inputNewContactPhone);
		byte[] contactPhoneByte = new byte[16];
		if(contactPhone.length > 16) {
			showTip(getString(R.string.user_contact_phone_length_error));
		} else {
			System.arraycopy(contactPhone, 0, contactPhoneByte, 0, contactPhone.length);
			if(CTab.Equal(contactPhoneByte, 0, mUserContactPhone, 0, contactPhoneByte.length)) {
				//contact phone has not changed
				showTip(getString(R.string.user_contact_phone_not_changed));
			} else {
				//send commit request
				commitUserContactPhone(contactPhoneByte);
			}
		}
	}
	
	private void commitUserContactPhone(byte[] contactPhone) {
		if(!mUserInfoLoaded) {
			// Committing before the record arrives shows the failure tip and requests the record
			// again. The edited text stays in the field for the next tap.
			showTip(getString(R.string.user_contact_phone_modify_fail));
			syncSecondUserInfo();
			return;
		}
		// The loaded record is serialized into oldData, rebuilt into a separate instance that
		// takes the new phone, and serialized again into newData. This leaves the loaded bytes
		// intact as the comparison baseline.
		byte[] oldData = new byte[832];
		mUserInfo.Get(oldData, 0);
		CUserBase.USER_DETAIL_INFO userInfo = mCUserClient.new USER_DETAIL_INFO();
		userInfo.Set(oldData, 0);
		userInfo.managerPhone = contactPhone;
		byte[] newData = new byte[832];
		userInfo.Get(newData, 0);
		// Sending happens only when the serialized record differs. Otherwise the user sees the
		// not-changed tip, just as when the input equals the intent value.
		if(!CTab.Equal(oldData, 0, newData, 0, oldData.length)) {
			sendCmdRequest(8199, newData, getString(R.string.waiting_for_loading_info));
		} else {
			showTip(getString(R.string.user_contact_phone_not_changed));
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		mCUserClient = null;
	}
	
}
