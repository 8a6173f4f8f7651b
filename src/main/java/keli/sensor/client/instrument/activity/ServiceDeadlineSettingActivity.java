/*
 * Lets the user read and change a device's service deadline. On create it sends command 8205 with
 * the serial number from the "gprs_sn" extra. When the reply carries the same serial, the 8-byte
 * date that follows it is shown. Tapping the date text opens a date picker whose choice goes into
 * mYear, mMonth and mDay. The button packs that date after the serial into a 16-byte payload and
 * sends command 8206. Replies come back through getCmdResponse, inherited from SuperActivity.
 */
package keli.sensor.client.instrument.activity;

import android.app.DatePickerDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.TextView;

import keli.sensor.client.app.CTab;
import keli.sensor.client.instrument.utils.Log;
import keli.sensor.client.instrument.utils.Tools;
import keli.sensor.client.instrument.widget.DatePickerFragment;
import keli.sensor.client.smartInstrument.R;

/**
 * @title 售后维护--设置仪器服务截止期
 */
public class ServiceDeadlineSettingActivity extends SuperActivity implements DatePickerDialog.OnDateSetListener, View.OnClickListener {
	/**年*/
	private int mYear;
	/**月*/
	private int mMonth;
	/**日*/
	private int mDay;
	private byte[] mGprsSn;
	
	@Override
	protected void onCreate(Bundle savedInstances) {
		super.onCreate(savedInstances);
		setContentView(R.layout.activity_service_deadline_setting_layout);
		setCustomTitle(getString(R.string.service_deadline_setting_title));
		enableTitleBackButton(R.drawable.back_arrow, new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				ServiceDeadlineSettingActivity.this.onBackPressed();
			}
			
		});
		mGprsSn = getIntent().getByteArrayExtra("gprs_sn");
		init();
		readDeviceServiceDeadline();
	}
	
	private void init(){
		((Button)findViewById(R.id.setting_service_deadline_btn)).setOnClickListener(this);
		((TextView)findViewById(R.id.service_deadline_text)).setOnClickListener(this);
	}

	@Override
	public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
		mYear = year;
		// monthOfYear is zero-based, as DatePicker gives it, so one is added wherever the month is
		// shown or sent.
		mMonth = monthOfYear;
		mDay = dayOfMonth;
		Log.i("mYear= " + mYear + ",mMonth= " + mMonth + ",mDay= " + mDay);
		updateDateDisplay();
	}

    private void updateDateDisplay() {
    	((TextView)findViewById(R.id.service_deadline_text)).setText(
                new StringBuilder()
                        .append(mYear).append("-")            
                        .append(pad(mMonth+1)).append("-")
                        .append(pad(mDay)));
    }

    private void showDatePickerDialog(){
    	DatePickerFragment dpf = new DatePickerFragment(this);
		dpf.show(getSupportFragmentManager(), "date_picker");
    }
    
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.service_deadline_text:
			showDatePickerDialog();
			break;
		case R.id.setting_service_deadline_btn:
			writeDeviceServiceDeadline();
			break;
		default:
			break;
		}
	}
	
	@Override
	protected boolean sendCmdRequest(int cmdCode, byte[] cmdData, String waitingMsg) {
		return super.sendCmdRequest(cmdCode, cmdData, waitingMsg);
	}
	
	private void readDeviceServiceDeadline(){
		sendCmdRequest(8205, mGprsSn, getString(R.string.waiting_for_loading_info));
	}
	
	private boolean getSettingDeadline(byte[] date){
		boolean isSuccess = false;
		if(date != null){
			// The fields start at 0, so a zero year or day means no date has been picked yet;
			// mMonth + 1 is zero only when mMonth is -1.
			if(mYear == 0 || (mMonth + 1) ==0 || mDay == 0){
				showTip(getString(R.string.tips_setting_date));
			}else{
				// Layout: year through CTab.ShortToBin in bytes 0 to 1, month 1 to 12 in byte 2,
				// day in byte 3, and bytes 4 to 7 left zero.
				byte[] deadline = new byte[8];
				CTab.ShortToBin(deadline, 0, (short)mYear);
				deadline[2] = (byte)(mMonth + 1);
				deadline[3] = (byte)mDay;
				System.arraycopy(deadline, 0, date, 0, deadline.length);
				isSuccess = true;
			}
		}
		return isSuccess;
	}
	
	private void writeDeviceServiceDeadline(){
		byte[] settingDate = new byte[8];
		byte[] sendData = new byte[16];
		// The serial fills the start of the payload and the date goes at offset 8, so the serial
		// must be at most 8 bytes long.
		System.arraycopy(mGprsSn, 0, sendData, 0, mGprsSn.length);
		if(getSettingDeadline(settingDate)){
			System.arraycopy(settingDate, 0, sendData, 8, settingDate.length);
			sendCmdRequest(8206, sendData, getString(R.string.waiting_for_write_para));
		}
	}
	
	@Override
	protected void getCmdResponse(final int sendCmdCode, final byte[] realResponse, int resultCode) {
		super.getCmdResponse(sendCmdCode, realResponse, resultCode);
		switch (sendCmdCode) {
		case 8205:
			if(resultCode == 0){
				byte[] sn = new byte[8];
				System.arraycopy(realResponse, 32, sn, 0 , sn.length);
				// The serial at offset 32 is compared with this screen's serial, and the date at
				// offset 40 is shown only for a match.
				if(CTab.Equal(mGprsSn, 0, sn, 0, sn.length)){
					byte[] date = new byte[8];
					System.arraycopy(realResponse, 40, date, 0, date.length);
					updateView(date);
				}
			}else{
				showTip(getResultString(resultCode));
			}
			break;
		case 8206:
			if(resultCode == 0){
				/**修改成功*/
				if(realResponse.length == 32){
					showTip(getString(R.string.setting_service_deadling_success));
				}else{
					showTip(getString(R.string.setting_service_deadline_fail));
				}
			}else{
				showTip(getResultString(resultCode));
			}
			break;
		default:
			break;
		}
	}
	
	/**
	 * The text change is posted to the UI thread, and Tools.transformByteDateToString turns the 8
	 * date bytes into text.
	 */
	private void updateView(final byte[] date){
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				((TextView)ServiceDeadlineSettingActivity.this.findViewById(R.id.service_deadline_text)).setText(Tools.transformByteDateToString(date));
			}
		});
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

}
