/*
 * Lets the user change their password. The click listener reads three text fields and checks them
 * against the cached password and a format rule. If they pass, it sends the new password as a
 * 16-byte zero-padded payload with command 0x2008. getCmdResponse updates the cached password only
 * when that command succeeds, and it reads newPassword, so the field must keep the value from the
 * click until the reply arrives.
 */
package keli.sensor.client.instrument.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import keli.sensor.client.instrument.utils.Tools;
import keli.sensor.client.smartInstrument.R;

public class ModifyUserPasswordActivity extends SuperActivity {

	/**
	 * These hold the last trimmed entries; newPassword is read again in getCmdResponse, so it must
	 * not be cleared while a request is pending.
	 */
	private String oldPassword = null;
	private String newPassword = null;
	private String newPasswordVerify = null;

	@Override
	protected void onCreate(Bundle savedInstances) {
		super.onCreate(savedInstances);
		setContentView(R.layout.activity_modify_user_password);

		setCustomTitle(getString(R.string.modify_password_title));
		enableTitleBackButton(R.drawable.back_arrow, new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				onBackPressed();
			}
		});

		Button modifyBtn = (Button) findViewById(R.id.commit_new_password_btn);
		modifyBtn.setOnClickListener(mListener);
	}

	/**
	 * The checks run in order and stop at the first failure, so only one tip is shown; e.g. a
	 * wrong old password together with mismatched new entries reports only the old-password error.
	 */
	private View.OnClickListener mListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			oldPassword = ((EditText) findViewById(R.id.input_old_pwd)).getEditableText().toString().trim();
			newPassword = ((EditText) findViewById(R.id.input_new_pwd)).getEditableText().toString().trim();
			newPasswordVerify = ((EditText) findViewById(R.id.input_new_pwd_again)).getEditableText().toString().trim();

			// check format
			if (!oldPassword.equals(getSmartApplication().getUserPassword())) {
				showTip(getString(R.string.modify_password_input_old_password_error));
			} else if (!newPassword.equals(newPasswordVerify)) {
				showTip(getString(R.string.modify_password_input_new_password_not_same));
			} else if (!Tools.checkStringRegular(newPassword)) {
				showTip(getString(R.string.modify_password_format_error));
			} else if (newPassword.length() > 16 || newPassword.length() < 4) {
				showTip(getString(R.string.password_length_error));
			} else {
				// Unused trailing bytes stay zero; e.g. "abcd" fills bytes 0-3 and leaves 12 zero
				// bytes.
				byte[] pwd = new byte[16];
				System.arraycopy(newPassword.getBytes(), 0, pwd, 0, newPassword.length());
				sendCmdRequest(0x2008, pwd, getString(R.string.modify_password_waiting));
			}

		}
	};


	@Override
	protected boolean sendCmdRequest(int cmdCode, byte[] cmdData, String waitingMsg) {
		return super.sendCmdRequest(cmdCode, cmdData, waitingMsg);
	}

	@Override
	protected void getCmdResponse(int sendCmdCode, final byte[] realResponse, int resultCode) {
		super.getCmdResponse(sendCmdCode, realResponse, resultCode);

		if (sendCmdCode == 0x2008) {
			if (resultCode == 0) {
				// Success needs resultCode 0 and exactly 32 bytes; a zero result with any other
				// length shows no tip and leaves the cached password unchanged.
				if (realResponse.length == 32) {
					getSmartApplication().setUserPassword(newPassword);//modify password success,update memory cache data
					showTip(getString(R.string.modify_password_success));
				}
			} else {
				// Any non-zero result is turned into a message by getResultString, and the cached
				// password is left as it was.
				showTip(getResultString(resultCode));
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
}
