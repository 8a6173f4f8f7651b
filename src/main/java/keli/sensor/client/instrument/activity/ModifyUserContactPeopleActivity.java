/*
 * Edits the contact-person field (manager) of a user detail record. As soon as the screen opens it
 * asks for the record with command 8197, and it fills mUserInfo only from a successful reply of
 * exactly 864 bytes. On commit the trimmed input is GBK encoded, limited to 16 bytes and zero
 * padded, then compared with the value passed in the intent. Changed input is written into a copy
 * of the loaded record, which is sent with command 8199. A 32-byte reply to that command means
 * success and closes the screen.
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

public class ModifyUserContactPeopleActivity extends SuperActivity {
	private byte[] mUserName = null;
	private byte[] mUserContactPeople = null;
	private CUserClient mCUserClient = null;
	private CUserBase.USER_DETAIL_INFO mUserInfo = null;
	/**
	 * Becomes true only after a valid 8197 reply, and commitUserContactPeople refuses to build a
	 * write until then.
	 */
	private boolean mUserInfoLoaded = false;
	@Override
	protected void onCreate(Bundle savedInstances) {
		super.onCreate(savedInstances);
		setContentView(R.layout.activity_modify_contacts_people);
		setCustomTitle(getString(R.string.user_contact_people_modify_title));
		enableTitleBackButton(R.drawable.back_arrow, new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				onBackPressed();
			}
		});
		mCUserClient = getSmartApplication().getCUserClient();
		mUserInfo = mCUserClient.new USER_DETAIL_INFO();
		mUserName = getIntent().getByteArrayExtra("common_user_name");
		mUserContactPeople = getIntent().getByteArrayExtra("small_user_contact_people");
		
		((EditText) findViewById(R.id.user_contacts_people_edit)).setText(Tools.transferGbkByteToString(mUserContactPeople, mUserContactPeople.length));
		((Button) findViewById(R.id.user_contacts_people_commit_btn)).setOnClickListener(mListener);
		findViewById(R.id.delete_user_contacts_people_img).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				((EditText) findViewById(R.id.user_contacts_people_edit)).getText().clear();
			}
		});
		
		// Loading starts immediately. Until the 8197 reply is parsed, mUserInfo stays as
		// constructed, and a commit made earlier requests the record again instead of writing.
		syncSecondUserInfo();
	}
	
	private boolean syncSecondUserInfo() {
		byte[] smallUserName = new byte[16];
		// The user name is zero padded into a fixed 16-byte request, so a 5-byte name carries 11
		// trailing zeros.
		System.arraycopy(mUserName, 0, smallUserName, 0, mUserName.length);
		return sendCmdRequest(8197, smallUserName, getString(R.string.waiting_for_loading_info));
	}
	@Override
	protected boolean sendCmdRequest(int cmdCode, byte[] cmdData,
			String waitingMsg) {
		return super.sendCmdRequest(cmdCode, cmdData, waitingMsg);
	}
	@Override
	protected void getCmdResponse(int sendCmdCode, byte[] realResponse,
			int resultCode) {
		// The superclass sees every reply first. Here only replies to 8197 and 8199 are acted on.
		super.getCmdResponse(sendCmdCode, realResponse, resultCode);
		if(sendCmdCode == 8197) {
			if(resultCode == 0) {
				if(realResponse.length == 864) {
					// The record is read from offset 32 of the reply, and the 832 bytes left match
					// the buffers used in commitUserContactPeople. A successful reply of another
					// length leaves the flag false without any message.
					mUserInfo.Set(realResponse, 32);
					mUserInfoLoaded = true;
				}
			} else {
				showTip(getResultString(resultCode));
			}
		} else if(sendCmdCode == 8199) {
			if(resultCode == 0) {
				// Only a 32-byte reply counts as success. Any other length shows the failure tip
				// and keeps the screen open.
				if(realResponse.length == 32) {
					showTip(getString(R.string.user_contact_people_modify_success));
					finish();
				} else {
					showTip(getString(R.string.user_contact_people_modify_fail));
				}
			} else {
				showTip(getResultString(resultCode));
			}
		}
	}
	private View.OnClickListener mListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View view) {
			modifySmallUserContactPeople();
		}
	};
	
	private void modifySmallUserContactPeople() {
		String inputNewContactPeople = ((EditText) findViewById(R.id.user_contacts_people_edit)).getEditableText().toString().trim();
		byte[] contactPeople = Tools.transferStringToGBKByte(inputNewContactPeople);
		byte[] contactPeopleByte = new byte[16];
		// Length is checked in GBK bytes, so 8 Chinese characters at two bytes each reach the
		// 16-byte limit exactly.
		if(contactPeople.length > 16) {
			showTip(getString(R.string.user_contact_people_length_error));
		} else {
			System.arraycopy(contactPeople, 0, contactPeopleByte, 0, contactPeople.length);
			// The zero-padded 16 bytes are compared with the value from the intent, so trailing
			// zeros take part in the comparison.
			if(CTab.Equal(contactPeopleByte, 0, mUserContactPeople, 0, contactPeopleByte.length)) {
				//contact people has not changed
				showTip(getString(R.string.user_contact_people_not_changed));
			} else {
				//send commit request
				commitUserContactPeople(contactPeopleByte);
			}
		}
	}
	
	private void commitUserContactPeople(byte[] contactPeople) {
		if(!mUserInfoLoaded) {
			// Unlike the company and phone screens, no tip is shown here. Only the record is
			// requested again, so the first tap does nothing visible beyond that request.
			syncSecondUserInfo();
			return;
		}
		// oldData is the loaded record serialized, and a second instance built from it carries the
		// edit. Both serialized forms are compared so that nothing is sent when the manager field
		// leaves the bytes unchanged.
		byte[] oldData = new byte[832];
		mUserInfo.Get(oldData, 0);
		CUserBase.USER_DETAIL_INFO userInfo = mCUserClient.new USER_DETAIL_INFO();
		userInfo.Set(oldData, 0);
		userInfo.manager = contactPeople;
		byte[] newData = new byte[832];
		userInfo.Get(newData, 0);
		if(!CTab.Equal(oldData, 0, newData, 0, oldData.length)) {
			// The full 832-byte record, with only the manager field replaced, is the request body.
			sendCmdRequest(8199, newData, getString(R.string.waiting_for_loading_info));
		} else {
			//contact people has not changed
			showTip(getString(R.string.user_contact_people_not_changed));
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		mCUserClient = null;
	}
	
}
