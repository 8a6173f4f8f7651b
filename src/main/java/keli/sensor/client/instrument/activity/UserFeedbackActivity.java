/*
 * Feedback form that sends name, contact and content text as command 8201. The click handler
 * requires all three fields to be non-empty, converts each with Tools.transferStringToGBKByte, and
 * rejects any that exceeds its field of 32, 32 or 1024 bytes. The rest are zero-padded into a
 * 1088-byte payload. Users for whom getBigUserFlag is true also get a title button that opens the
 * feedback history screen.
 */
package keli.sensor.client.instrument.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import keli.sensor.client.instrument.utils.Tools;
import keli.sensor.client.smartInstrument.R;

/** 用户反馈. */
public class UserFeedbackActivity extends SuperActivity {

	@Override
	protected void onCreate(Bundle savedInstances) {
		super.onCreate(savedInstances);
		setContentView(R.layout.activity_feedback_layout);
		setCustomTitle(getString(R.string.feedback_title));

		enableTitleBackButton(R.drawable.back_arrow,
				new View.OnClickListener() {
					@Override
					public void onClick(View View) {
						onBackPressed();
					}
				});
		
		/** 通过是否是大用户标志位来确定是否添加查看历史反馈按键 */
		if (getSmartApplication().getBigUserFlag()) {
			enableTitleFunctionButton(R.drawable.search_history,
					new View.OnClickListener(){
						@Override
						public void onClick(View view) {
							Intent intent = new Intent(UserFeedbackActivity.this,
									UserFeedbackHistoryActivity.class);
							startActivity(intent);
						}
					});
		}
		initView();
	}

	private void initView() {
		((Button) findViewById(R.id.feedback_content_commit_btn))
				.setOnClickListener(mListener);
	}

	/**
	 * 点击事件监听器
	 */
	private View.OnClickListener mListener = new View.OnClickListener() {
		public void onClick(View view) {
			String name = ((EditText) findViewById(R.id.feedback_username_edit))
					.getEditableText().toString().trim();
			String contacts = ((EditText) findViewById(R.id.feedback_contacts_content_edit))
					.getEditableText().toString().trim();
			String contents = ((EditText) findViewById(R.id.feedback_content_edit))
					.getEditableText().toString().trim();

			// Fields are trimmed first, so input of only spaces counts as empty and stops with
			// that field's tip.
			if (name.equals("")) {
				showTip(getString(R.string.feedback_username_null));
				return;
			}
			if (contacts.equals("")) {
				showTip(getString(R.string.feedback_contacts_null));
				return;
			}
			if (contents.equals("")) {
				showTip(getString(R.string.feedback_contents_null));
				return;
			}

			/** 将信息放入字节数组中 */
			byte[] nameByte = new byte[32];
			// A value of exactly 32 bytes fills the field with no zero after it; one byte more
			// stops the send with a length tip.
			if (Tools.transferStringToGBKByte(name).length <= 32) {
				System.arraycopy(Tools.transferStringToGBKByte(name), 0, nameByte, 0, 
						Tools.transferStringToGBKByte(name).length);
			} else {
				showTip(getString(R.string.feedback_username_length_error));
				return;
			}

			byte[] contactsByte = new byte[32];
			if (Tools.transferStringToGBKByte(contacts).length <= 32) {
				System.arraycopy(Tools.transferStringToGBKByte(contacts), 0, contactsByte,
						0, Tools.transferStringToGBKByte(contacts).length);
			} else {
				showTip(getString(R.string.feedback_contacts_length_error));
				return;
			}

			byte[] contentsByte = new byte[1024];
			if (Tools.transferStringToGBKByte(contents).length <= 1024) {
				System.arraycopy(Tools.transferStringToGBKByte(contents), 0, contentsByte,
						0, Tools.transferStringToGBKByte(contents).length);
			} else {
				showTip(getString(R.string.feedback_contends_length_error));
				return;
			}

			/** 将字节数组合并 */
			byte[] feedback = new byte[1088];
			// Layout: bytes 0–31 name, 32–63 contact, 64–1087 content, since 32 + 32 + 1024 =
			// 1088.
			System.arraycopy(nameByte, 0, feedback, 0, nameByte.length);
			System.arraycopy(contactsByte, 0, feedback, nameByte.length,
					contactsByte.length);
			System.arraycopy(contentsByte, 0, feedback, nameByte.length
					+ contactsByte.length, contentsByte.length);

			sendCmdRequest(8201, feedback,
					getString(R.string.feedback_commit_waiting));
		}
	};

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

		if (sendCmdCode == 8201) {

			if(resultCode == 0){
				// With resultCode 0, success needs a 32-byte reply, which is exactly the
				// credential block the base class has already matched against the login; any other
				// length shows the failure tip.
				if (realResponse.length == 32) {
					showTip(getString(R.string.feedback_commit_success));
				} else {
					showTip(getString(R.string.feedback_commit_fail));
				}
			}else 
			{
				// Non-zero result codes show the shared description from getResultString.
				showTip(getResultString(resultCode));
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
}
