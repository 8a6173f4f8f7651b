/*
 * Edits the company name inside a user detail record. onCreate shows the company bytes from the
 * intent and at once asks for the record with command 8197. getCmdResponse parses a successful
 * 864-byte reply into mUserInfo and sets mUserInfoLoaded. A commit encodes the trimmed input as
 * GBK, pads it to 32 bytes and, if it differs from the intent value, rebuilds the record with the
 * new company and sends it with command 8199. A 32-byte reply to 8199 counts as success and closes
 * the screen.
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

public class ModifyUserCompanyActivity extends SuperActivity {
	private byte[] mUserName = null;
	private byte[] mUserCompany = null;
	private CUserClient mCUserClient = null;
	private CUserBase.USER_DETAIL_INFO mUserInfo = null;
	/**
	 * Set only by a successful 8197 reply of exactly 864 bytes. It gates every write in
	 * commitUserCompany.
	 */
	private boolean mUserInfoLoaded = false;
	@Override
	protected void onCreate(Bundle savedInstances) {
		super.onCreate(savedInstances);
		setContentView(R.layout.activity_modify_user_company);
		setCustomTitle(getString(R.string.user_commpany_modify_title));
		enableTitleBackButton(R.drawable.back_arrow, new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				onBackPressed();
			}
		});
		mCUserClient = getSmartApplication().getCUserClient();
		mUserInfo = mCUserClient.new USER_DETAIL_INFO();
		mUserName = getIntent().getByteArrayExtra("common_user_name");
		mUserCompany = getIntent().getByteArrayExtra("small_user_company");
		
		((EditText) findViewById(R.id.user_company_edit)).setText(Tools.transferGbkByteToString(mUserCompany, mUserCompany.length));
		((Button) findViewById(R.id.user_company_commit_btn)).setOnClickListener(mListener);
		findViewById(R.id.delete_user_commpany_img).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				((EditText) findViewById(R.id.user_company_edit)).getText().clear();
			}
		});
		
		// Loading starts immediately. Until the 8197 reply is parsed, mUserInfo stays as
		// constructed, and a commit made earlier is refused and loading is requested again.
		syncSecondUserInfo();
	}
	
	private boolean syncSecondUserInfo() {
		byte[] userName = new byte[16];
		// The name goes into a zero-filled 16-byte field, so a 6-byte name is followed by 10 zero
		// bytes.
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
		// The superclass handles the reply first. The branches below react only to the two command
		// codes this screen sends.
		super.getCmdResponse(sendCmdCode, realResponse, resultCode);
		if(sendCmdCode == 8197) {
			if(resultCode == 0) {
				if(realResponse.length == 864) {
					// Parsing starts at offset 32, which leaves 832 bytes, the size of the buffers
					// filled by Get during a commit. A successful reply of any other length is
					// ignored, so the flag stays false and no tip appears.
					mUserInfo.Set(realResponse, 32);
					mUserInfoLoaded = true;
				}
			} else {
				showTip(getResultString(resultCode));
			}
		}
		else if(sendCmdCode == 8199) {
			if(resultCode == 0) {
				// A successful result whose reply is not 32 bytes long is still reported as a
				// failure, and the screen stays open for another try.
				if(realResponse.length == 32) {
					showTip(getString(R.string.user_company_modify_success));
					finish();
				} else {
					showTip(getString(R.string.user_company_modify_fail));
				}
			} else {
				showTip(getResultString(resultCode));
			}
		}
	}
	private View.OnClickListener mListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View view) {
			modifyCompany();
		}
	};
	
	private void modifyCompany() {
		String inputNewCompany = ((EditText) findViewById(R.id.user_company_edit)).getEditableText().toString().trim();
		byte[] inputNewCompanyByte = Tools.transferStringToGBKByte(inputNewCompany);
		byte[] newCompanyByte = new byte[32];
		// The limit counts encoded bytes, not characters. At two GBK bytes per Chinese character,
		// 16 such characters fill all 32 bytes.
		if(inputNewCompanyByte.length > 32) {
			showTip(getString(R.string.user_company_name_length_error));
		} else {
			System.arraycopy(inputNewCompanyByte, 0, newCompanyByte, 0, inputNewCompanyByte.length);
			// The padded 32 bytes, trailing zeros included, are compared with the intent value, so
			// an unchanged name stops here before the record is touched.
			if(CTab.Equal(newCompanyByte, 0, mUserCompany, 0, newCompanyByte.length)) {
				//company name has not changed
				showTip(getString(R.string.user_company_not_changed));
			} else {
				//send commit request
				commitUserCompany(newCompanyByte);
			}
		}
	}
	
	private void commitUserCompany(byte[] company) {
		// A commit made before loading finishes only shows the failure tip and asks for the record
		// again. The user has to commit once more after it arrives.
		if(!mUserInfoLoaded) {
			showTip(getString(R.string.user_company_modify_fail));
			syncSecondUserInfo();
			return;
		}
		// oldData holds the record as loaded. The edit goes into a second instance built from
		// those bytes, and newData is its serialized form, used both for the comparison and as the
		// request body.
		byte[] oldData = new byte[832];
		mUserInfo.Get(oldData, 0);
		CUserBase.USER_DETAIL_INFO userInfo = mCUserClient.new USER_DETAIL_INFO();
		userInfo.Set(oldData, 0);
		userInfo.company = company;
		byte[] newData = new byte[832];
		userInfo.Get(newData, 0);
		// When replacing the company does not change the serialized bytes, nothing is sent and the
		// not-changed tip appears.
		if(!CTab.Equal(oldData, 0, newData, 0, oldData.length)) {
			sendCmdRequest(8199, newData, getString(R.string.waiting_for_loading_info));
		} else {
			showTip(getString(R.string.user_company_not_changed));
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		mCUserClient = null;
	}
	
}
