/*
 * Edits one device's SMS alarm settings, all held in a single shared SmsPhone, mSmsPhone. Command
 * 8204 loads an 80-byte record into it, and the screen is filled from a separate copy. After that,
 * the two switches set or clear bits in msgFlag[0], and the two picker dialogs write
 * collectionDuration and the send hour and minute, all only in memory. Nothing reaches the device
 * until the Set button calls writeSmsPhone, which stores the typed phone and sends the whole
 * record with command 8203, while the refresh button reloads and so discards unsent edits.
 */
package keli.sensor.client.instrument.activity;

import java.util.Arrays;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import keli.sensor.client.instrument.obj.SmsPhone;
import keli.sensor.client.instrument.utils.Tools;
import keli.sensor.client.instrument.widget.OrientationSupportSwitch;
import keli.sensor.client.instrument.widget.PickCollectTimeDialog;
import keli.sensor.client.instrument.widget.PickSMSSendTimeDialog;
import keli.sensor.client.smartInstrument.R;

public class SMSCollectionSettingActivity extends SuperActivity implements View.OnClickListener, PickCollectTimeDialog.onTimePickDialogItemClickListener, PickSMSSendTimeDialog.onPickTimeClickListener{
	private EditText mSmsCollectionPhoneEdit;
	private TextView mRecordCollectionTimeTextView;	//无键时录音时长
	private TextView mSendSMSTimeTextView;	//无键时报警时间
	
	/**
	 * Kept in fields so the confirm and cancel callbacks can dismiss the dialog that is showing;
	 * each tap on a time text replaces the stored dialog with a new one.
	 */
	private PickCollectTimeDialog mCollectTimePickDialog;
	private PickSMSSendTimeDialog mSendTimePickDialog;
	
	private OrientationSupportSwitch mAlmCollectionSwitch;	//无键时报警switch
	private OrientationSupportSwitch mHengCollectionSwitch;	//无键时录音switch
	
	private Button mSetBtn;
	
	/**
	 * Working copy of the device record: the switch listeners and picker callbacks edit it, and
	 * writeSmsPhone serializes it, so it must exist before any of them can fire.
	 */
	private SmsPhone mSmsPhone;
	
	@Override
	protected void onCreate(Bundle savedInstances) {
		super.onCreate(savedInstances);
		setContentView(R.layout.activity_sms_collect_layout);
        setCustomTitle(getString(R.string.sms_collection_setting_title));
        enableTitleBackButton(R.drawable.back_arrow, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        enableTitleFunctionButton(R.drawable.icon_refresh_info, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                readSmsPhone();
            }
        });
		mSmsPhone = new SmsPhone();
		
		mRecordCollectionTimeTextView = (TextView) findViewById(R.id.record_collection_time_text);
		mRecordCollectionTimeTextView.setOnClickListener(this);
		
		mSendSMSTimeTextView = (TextView) findViewById(R.id.sms_collection_send_time);
		mSendSMSTimeTextView.setOnClickListener(this);
		
		mSmsCollectionPhoneEdit = (EditText) findViewById(R.id.sms_collection_phone_edit);
		
		mAlmCollectionSwitch = (OrientationSupportSwitch) findViewById(R.id.alm_collection_switch);
		mAlmCollectionSwitch.setOnCheckedChangeListener(onAlmChangedListener);
		mHengCollectionSwitch = (OrientationSupportSwitch) findViewById(R.id.heng_collection_switch);
		mHengCollectionSwitch.setOnCheckedChangeListener(onHengChangedListener);
		
		mSetBtn = (Button) findViewById(R.id.sms_collection_set_btn);
		mSetBtn.setOnClickListener(this);
		
		// Loads the current settings as soon as the screen opens; the reply is handled in
		// getCmdResponse under code 8204.
		readSmsPhone();
	}

	
	private OrientationSupportSwitch.OnCheckedChangeListener onHengChangedListener = new OrientationSupportSwitch.OnCheckedChangeListener(){
		@Override
		public void onCheckedChanged(OrientationSupportSwitch buttonView, boolean isChecked, boolean fromUser) {
			// Only changes flagged fromUser edit msgFlag; any other change leaves the loaded
			// record as it was.
			if(fromUser){
				if(isChecked){
					mSmsPhone.msgFlag[0] = (byte) (mSmsPhone.msgFlag[0] | 0x20);
				}else{
					// ANDing with 0xdf clears just the 0x20 bit and keeps the rest, e.g. 0x35 &
					// 0xdf gives 0x15.
					mSmsPhone.msgFlag[0] =  (byte) (mSmsPhone.msgFlag[0] & 0xdf);
				}
			}
		}
	};
	
	private OrientationSupportSwitch.OnCheckedChangeListener onAlmChangedListener = new OrientationSupportSwitch.OnCheckedChangeListener(){
		@Override
		public void onCheckedChanged(OrientationSupportSwitch buttonView, boolean isChecked, boolean fromUser) {
			if(fromUser){
				// Same scheme as the other switch, on the 0x10 bit: 0x05 | 0x10 gives 0x15, and
				// 0x15 & 0xef gives 0x05.
				if(isChecked){
					mSmsPhone.msgFlag[0] =  (byte) (mSmsPhone.msgFlag[0] | 0x10);
				}else{
					mSmsPhone.msgFlag[0] =  (byte) (mSmsPhone.msgFlag[0] & 0xef);
				}
			}
		}
	};
	
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.record_collection_time_text:
			displayCollectionTimeDialog();
			break;
		case R.id.sms_collection_send_time:
			displaySendTimeDialog();
			break;
		case R.id.sms_collection_set_btn:
			writeSmsPhone();
			break;

		default:
			break;
		}
	}
	
	private void readSmsPhone(){
		// Sends no payload; the reply carries the 80-byte record after a 32-byte prefix.
		sendCmdRequest(8204, null, getString(R.string.waiting_for_loading_info));
	}
	
	private void writeSmsPhone(){
		// Trimming first keeps surrounding spaces out of both the length check and the bytes sent.
		String phone = mSmsCollectionPhoneEdit.getEditableText().toString().trim();
		// The 16-byte limit is measured on the GBK encoding, not on the character count. A number
		// that is too long and one that fails Tools.PhoneFormatOk show the same tip.
		if(Tools.transferStringToGBKByte(phone).length>16){
			showTip(getString(R.string.sms_receive_phone_format_error));
		}else if(!Tools.PhoneFormatOk(phone)){
			showTip(getString(R.string.sms_receive_phone_format_error));
		}else{
			// 清除旧号码，避免新号码较短时残留旧数据
			Arrays.fill(mSmsPhone.hengMsgPhone_2, (byte) 0);
			// The copy uses phone.getBytes() in the platform default charset, not the GBK bytes
			// measured above.
			System.arraycopy(phone.getBytes(), 0, mSmsPhone.hengMsgPhone_2, 0, phone.getBytes().length);
			// Serializes the whole record, including any unsent switch and time edits, into the
			// same 80 bytes the read path unpacks.
			byte[] sendSmsPhoneData = new byte[80];
			mSmsPhone.get(sendSmsPhoneData, 0);
			sendCmdRequest(8203, sendSmsPhoneData, getString(R.string.sms_collection_is_setting));
		}
	}
	
	@Override
	protected void getCmdResponse(int sendCmdCode, byte[] realResponse,
			int resultCode) {
		super.getCmdResponse(sendCmdCode, realResponse, resultCode);
		switch (sendCmdCode) {
		case 8204:
			if(resultCode == 0){
				byte[] smsPhoneByte = new byte[80];
				// The record starts 32 bytes into the reply, so a reply shorter than 112 bytes
				// makes arraycopy throw.
				System.arraycopy(realResponse, 32, smsPhoneByte, 0, smsPhoneByte.length);
				// mSmsPhone takes the loaded values, replacing any edits made since the last read,
				// while a second SmsPhone parsed from the same bytes feeds updateView.
				mSmsPhone.set(smsPhoneByte, 0);
				
				SmsPhone smsPhone = new SmsPhone();
				smsPhone.set(smsPhoneByte, 0);
				updateView(smsPhone);
				showTip(getString(R.string.refresh_success));
			}else{
				showTip(getResultString(resultCode));
			}
			break;
		case 8203:
			if(resultCode == 0){
				// Success is confirmed only by a reply of exactly 32 bytes; a longer reply with
				// result code 0 still shows the failure tip.
				if(realResponse.length==32){
					showTip(getString(R.string.sms_collection_setting_success));
				}else{
					showTip(getString(R.string.sms_collection_setting_fail));
				}
			}else{
				showTip(getResultString(resultCode));
			}
			break;

		default:
			break;
		}
	}
	
	@Override
	protected boolean sendCmdRequest(int cmdCode, byte[] cmdData,
			String waitingMsg) {
		return super.sendCmdRequest(cmdCode, cmdData, waitingMsg);
	}
	
	private void updateView(final SmsPhone smsPhone){
		// Widgets are changed only inside runOnUiThread, so this can be called straight from
		// getCmdResponse.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// The phone field decodes the stored bytes as GBK over the whole array length.
				mSmsCollectionPhoneEdit.setText(Tools.transferGbkByteToString(smsPhone.hengMsgPhone_2, smsPhone.hengMsgPhone_2.length));
				// Each switch is on when its bit is set in msgFlag[0]: a flag of 0x30 turns both
				// on, and 0x10 turns on only the alarm switch.
				mAlmCollectionSwitch.setChecked((smsPhone.msgFlag[0] & 0x10) == 0x10);
				mHengCollectionSwitch.setChecked((smsPhone.msgFlag[0] & 0x20) == 0x20);
				mRecordCollectionTimeTextView.setText(collectTimeFormat(smsPhone.collectionDuration));
				mSendSMSTimeTextView.setText(sendTimeFormat(smsPhone.collectSndHour, smsPhone.collectSndMinute));
			}
		});
		
	}
	/**
	 * 无键时录音时长格式化
	 */
	private String collectTimeFormat(byte b){
		StringBuilder sb = new StringBuilder();
		// Values 0 to 9 gain a leading zero, so 5 gives "05:00" and 12 gives "12:00"; the minutes
		// part is always "00".
		if(b>=0x00 && b<=0x09){
			return sb.append("0").append(b).append(":").append("00").toString();
		}else{
			return sb.append(b).append(":").append("00").toString();
		}
		
	}
	
	/**
	 * 无键时报警发送时间格式化
	 */
	private String sendTimeFormat(byte hour, byte minute){
		StringBuilder sb = new StringBuilder();
		// The hour is padded like the duration, and the minute goes through pad: hour 7 with
		// minute 30 gives "07:30", and hour 14 with minute 0 gives "14:00".
		if(hour>=0x00 && hour<=0x09){
			return sb.append("0").append(hour).append(":").append(pad(minute)).toString();
		}else{
			return sb.append(hour).append(":").append(pad(minute)).toString();
		}
	}
	
	private String pad(byte minute){
		// Only zero gains a leading digit, giving "00"; any other value prints as is, so 30 stays
		// "30".
		if(minute == (byte)0x00){
			return "0"+minute;
		}else{
			return String.valueOf(minute);
		}
	}
	
	/**
	 * 弹出无键时录音时间选择框
	 */
	private void displayCollectionTimeDialog() {
		// The choices come from the default_collection_time string array; a new dialog is stored
		// on each tap, so the confirm and cancel callbacks dismiss the one shown.
		String[] array = this.getResources().getStringArray(R.array.default_collection_time);
		mCollectTimePickDialog = new PickCollectTimeDialog(this, array);
		mCollectTimePickDialog.show(getSupportFragmentManager(), "collect_time_pick_dialog");
	}
	
	/**
	 * 弹出无键时报警时间选择框
	 */
	private void displaySendTimeDialog() {
		// Hours and minutes come from two separate string arrays, passed to the dialog in that
		// order.
		String[] hourArray = this.getResources().getStringArray(R.array.default_send_time_hour);
		String[] minuteArray = this.getResources().getStringArray(R.array.default_send_time_minute);
		mSendTimePickDialog  = new PickSMSSendTimeDialog(this, hourArray, minuteArray);
		mSendTimePickDialog.show(getSupportFragmentManager(), "send_time_pick_dialog");
	}


	@Override
	public void onConfirmListener(View v, String time) {
		// An empty choice is shown as "00:00" and still goes to formatTimeToByte, which maps it to
		// 0, the same as "00:00".
		if(time.equals("")){
			mRecordCollectionTimeTextView.setText("00:00");
		}else{
			mRecordCollectionTimeTextView.setText(time);
		}
		// The duration changes only in mSmsPhone and reaches the device on the next Set.
		mSmsPhone.collectionDuration = formatTimeToByte(time);
		mCollectTimePickDialog.dismiss();
	}
	
	private byte formatTimeToByte(String time){
		// Only the exact strings "01:00" through "23:00" map to their hour, e.g. "15:00" gives
		// 0x0f; "00:00", an empty string and any other text give 0.
		byte b = 0x00;
		if (!time.equals("00:00")) {
			if (time.equals("01:00")) {
				b = 0x01;
			} else if (time.equals("02:00")) {
				b = 0x02;
			} else if (time.equals("03:00")) {
				b = 0x03;
			} else if (time.equals("04:00")) {
				b = 0x04;
			} else if (time.equals("05:00")) {
				b = 0x05;
			} else if (time.equals("06:00")) {
				b = 0x06;
			} else if (time.equals("07:00")) {
				b = 0x07;
			} else if (time.equals("08:00")) {
				b = 0x08;
			} else if (time.equals("09:00")) {
				b = 0x09;
			} else if (time.equals("10:00")) {
				b = 0x0a;
			} else if (time.equals("11:00")) {
				b = 0x0b;
			} else if (time.equals("12:00")) {
				b = 0x0c;
			} else if (time.equals("13:00")) {
				b = 0x0d;
			} else if (time.equals("14:00")) {
				b = 0x0e;
			} else if (time.equals("15:00")) {
				b = 0x0f;
			} else if (time.equals("16:00")) {
				b = 0x10;
			} else if (time.equals("17:00")) {
				b = 0x11;
			} else if (time.equals("18:00")) {
				b = 0x12;
			} else if (time.equals("19:00")) {
				b = 0x13;
			} else if (time.equals("20:00")) {
				b = 0x14;
			} else if (time.equals("21:00")) {
				b = 0x15;
			} else if (time.equals("22:00")) {
				b = 0x16;
			} else if (time.equals("23:00")) {
				b = 0x17;
			} 
		}
		return b;
	}

	@Override
	public void onCancelListener(View v) {
		mCollectTimePickDialog.dismiss();
	}


	@Override
	public void onConfirmListener(View v, String hour, String minute) {
		// Each empty part is shown as "00", so hour "08" with no minute reads "08:00".
		if(hour.equals("") && minute.equals("")){
			mSendSMSTimeTextView.setText("00:00");
		}else if(hour.equals("") && !minute.equals("")){
			mSendSMSTimeTextView.setText("00:"+minute);
		}else if(!hour.equals("") && minute.equals("")){
			mSendSMSTimeTextView.setText(hour+":"+"00");
		}else{
			mSendSMSTimeTextView.setText(hour+":"+minute);
		}
		
		// The same empty-part cases are applied to mSmsPhone; like the duration, the time is sent
		// only on the next Set.
		formatSendTime(hour, minute, mSmsPhone);
		mSendTimePickDialog.dismiss();
	}
	/**
	 * 格式化报警发送时间，将其格式化为二进制形式
	 */
	private void formatSendTime(String hour, String minute, SmsPhone smsPhone){
		// An empty hour or minute is stored as 0, matching what onConfirmListener displays for it.
		if(hour.equals("") && minute.equals("")){
			smsPhone.collectSndHour = 0x00;
			smsPhone.collectSndMinute = 0x00;
		}else if(hour.equals("") && !minute.equals("")){
			smsPhone.collectSndHour = 0x00;
			smsPhone.collectSndMinute = formatMinute(minute);
		}else if(!hour.equals("") && minute.equals("")){
			smsPhone.collectSndHour = formatHour(hour);
			smsPhone.collectSndMinute = 0x00;
		}else{
			smsPhone.collectSndHour = formatHour(hour);
			smsPhone.collectSndMinute = formatMinute(minute);
		}
	}
	
	private byte formatMinute(String minute){
		byte b = 0x00;
		// Only "30" maps to a nonzero value, 0x1e (30); "00" and any other string give 0.
		if(!minute.equals("00")){
			if(minute.equals("30")){
				b = 0x1e;
			}
		}
		return b;
	}
	
	private byte formatHour(String hour){
		byte b = 0x00;
		// The strings "01" to "23" map to their numeric hour, e.g. "10" gives 0x0a; "00" and
		// unmatched strings give 0.
		if(!hour.equals("00")){
			if(hour.equals("01")){
				b = 0x01;
			}else if(hour.equals("02")){
				b = 0x02;
			}else if(hour.equals("03")){
				b = 0x03;
			}else if(hour.equals("04")){
				b = 0x04;
			}else if(hour.equals("05")){
				b = 0x05;
			}else if(hour.equals("06")){
				b = 0x06;
			}else if(hour.equals("07")){
				b = 0x07;
			}else if(hour.equals("08")){
				b = 0x08;
			}else if(hour.equals("09")){
				b = 0x09;
			}else if(hour.equals("10")){
				b = 0x0a;
			}else if(hour.equals("11")){
				b = 0x0b;
			}else if(hour.equals("12")){
				b = 0x0c;
			}else if(hour.equals("13")){
				b = 0x0d;
			}else if(hour.equals("14")){
				b = 0x0e;
			}else if(hour.equals("15")){
				b = 0x0f;
			}else if(hour.equals("16")){
				b = 0x10;
			}else if(hour.equals("17")){
				b = 0x11;
			}else if(hour.equals("18")){
				b = 0x12;
			}else if(hour.equals("19")){
				b = 0x13;
			}else if(hour.equals("20")){
				b = 0x14;
			}else if(hour.equals("21")){
				b = 0x15;
			}else if(hour.equals("22")){
				b = 0x16;
			}else if(hour.equals("23")){
				b = 0x17;
			}
		}
		return b;
	}

	@Override
	public void onCancelDialogListener(View v) {
		mSendTimePickDialog.dismiss();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		mSmsPhone.clr();
		mSmsPhone = null;
	}
}
