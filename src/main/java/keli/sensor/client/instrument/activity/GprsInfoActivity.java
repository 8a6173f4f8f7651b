/*
 * Shows the signal strength of one device whose 8-byte serial arrives in the intent extra
 * "gprs_sn". Command 0x1003 is sent on create and again from the title refresh button. The reply
 * is checked, its embedded payload extracted and parsed into a DeviceData, and simData.csq is
 * shown on the UI thread.
 */
package keli.sensor.client.instrument.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import keli.sensor.client.app.CTab;
import keli.sensor.client.instrument.obj.DeviceData;
import keli.sensor.client.smartInstrument.R;

public class GprsInfoActivity extends SuperActivity {
	
	// Gprs sn
	private byte[] mGprsSnByte = null;

	@Override
	protected void onCreate(Bundle savedInstances) {
		super.onCreate(savedInstances);
		setContentView(R.layout.activity_gprs_info_layout);
		
		setCustomTitle(getString(R.string.gprs_info_title));
		enableTitleBackButton(R.drawable.back_arrow, new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				onBackPressed();
			}
		});
		
		mGprsSnByte = getIntent().getByteArrayExtra("gprs_sn");
		enableTitleFunctionButton(R.drawable.icon_refresh_info, new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				readGprsInfo();
			}
		});
		
		readGprsInfo();
	}
	
	@Override
	protected boolean sendCmdRequest(int cmdCode, byte[] cmdData,
			String waitingMsg) {
		return super.sendCmdRequest(cmdCode, cmdData, waitingMsg);
	}
	
	private void readGprsInfo() {
		// send data
		byte[] data = new byte[16];
		System.arraycopy(mGprsSnByte, 0, data, 0, 8);
		System.arraycopy(mGprsSnByte, 0, data, 8, 8);
		sendCmdRequest(0x1003, data, getString(R.string.waiting_for_loading_info));
	}
	
	@Override
	protected void getCmdResponse(int sendCmdCode, byte[] realResponse,
			int resultCode) {
		
		super.getCmdResponse(sendCmdCode, realResponse, resultCode);
		
		if (sendCmdCode == 0x1003) {
			if (resultCode == 0) {
				// The reply must reach offset 50, where the payload starts, and the payload length
				// is a 4-byte int at offset 36.
				if (realResponse == null || realResponse.length < 50) {
					return;
				}
				byte[] len = new byte[4];
				System.arraycopy(realResponse, 36, len, 0, len.length);
				
				int dataLength = CTab.BinToInt(len, 0);
				// The length must cover at least the 12-byte serial and description prefix and fit
				// after offset 50. For example, an 80-byte reply allows at most 30. Bad replies
				// are dropped without a tip.
				if (dataLength < 12 || dataLength > realResponse.length - 50) {
					return;
				}
				byte[] data = new byte[dataLength];
				System.arraycopy(realResponse, 50, data, 0, data.length);
				
				// The payload holds an 8-byte serial, then a 4-byte description, then the
				// DeviceData record.
				byte[] snByte = new byte[8];
				System.arraycopy(data, 0, snByte, 0, snByte.length);
				
				byte[] deviceDescription = new byte[4];
				System.arraycopy(data, 8, deviceDescription, 0,
						deviceDescription.length);
				DeviceData deviceData = new DeviceData();
				// The offset is 4 + 8 = 12, just past the serial and the description.
				deviceData.set(data, deviceDescription.length + 8);

				updateView(deviceData);
			} else {
				showTip(getResultString(resultCode));
			}
		}
	}
	
	private void updateView(final DeviceData deviceData) {
		// The update is posted to the UI thread, and only the csq signal value is displayed.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				DeviceData.SIM_DATA simData = deviceData.simData;
				
				TextView gprsInfoPhoneStrengthTextView = (TextView) findViewById(R.id.gprs_info_phone_strength_text);
				gprsInfoPhoneStrengthTextView.setText(String.valueOf(simData.csq));
			}
		});
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		mGprsSnByte = null;
		
	}


}
