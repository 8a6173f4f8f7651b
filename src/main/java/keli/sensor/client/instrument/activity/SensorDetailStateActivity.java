/*
 * Shows the health of one sensor as a list of labelled status lines, decoded from a raw state byte
 * array passed in through the launching intent. onCreate sets the layout and the title back
 * button, and reads the bytes from the "sensor_state" entry of the "sensor_data" bundle extra.
 * Only then does it call initView, because initView needs both the inflated layout and the loaded
 * bytes. initView maps bits 0x20, 0x40 and 0x80 of byte 0 and all eight bits of byte 1 to one text
 * view each. A set bit picks entry 1 of a string array and the error colour; a clear bit picks
 * entry 0 and keeps the layout's colour.
 */
package keli.sensor.client.instrument.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import keli.sensor.client.smartInstrument.R;

/**
 * Read-only screen; the bytes are decoded once, in onCreate, and are not refreshed while the
 * activity is open.
 */
public class SensorDetailStateActivity extends SuperActivity {

	/**
	 * Activity Widget
	 */
	private TextView mSensorCommunicateCodeTextView;
	private TextView mSensorIdBindDeviceInfoTextview;
	private TextView mSensorBasicCommunicateTextview;
	private TextView mSensorSimulationLoadTextview;
	private TextView mSensorTightnessTextview;
	private TextView mSensorAngleTextview;
	private TextView mSensorHumidityTextview;
	private TextView mSensorTemperatureTextview;
	private TextView mSensorIsOverloadTextview;
	private TextView mSensorADChipCrashTipTextview;
	private TextView mSensorADSignalInRangeTextview;
	
	/**
	 * Raw status bytes from the intent; only indexes 0 and 1 are read, so the array must hold at
	 * least two bytes.
	 */
	private byte[] mSensorState = null;
	
	@Override
	protected void onCreate(Bundle savedInstances) {
		super.onCreate(savedInstances);
		
		setContentView(R.layout.activity_sensor_detail_state_layout);
		
		setCustomTitle(getString(R.string.sensor_detail_state_title));
		
		enableTitleBackButton(R.drawable.back_arrow, new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		
		// The intent must carry the "sensor_data" bundle with a "sensor_state" byte array, since
		// initView indexes it without checks.
		mSensorState = getIntent().getBundleExtra("sensor_data").getByteArray("sensor_state");
		// Must come after setContentView, because every findViewById in initView looks up views in
		// that layout.
		initView();
	}
	
	private void initView() {
		
		mSensorCommunicateCodeTextView = (TextView) findViewById(R.id.sensor_datail_state_communicate_code);
		mSensorIdBindDeviceInfoTextview = (TextView) findViewById(R.id.sensor_datail_state_id_bind_device_info);
		mSensorBasicCommunicateTextview = (TextView) findViewById(R.id.sensor_datail_state_basic_communicate);
		mSensorSimulationLoadTextview = (TextView) findViewById(R.id.sensor_datail_state_simulation_load);
		mSensorTightnessTextview = (TextView) findViewById(R.id.sensor_datail_state_tightness);
		mSensorAngleTextview = (TextView) findViewById(R.id.sensor_datail_state_angle);
		mSensorHumidityTextview = (TextView) findViewById(R.id.sensor_datail_state_humidity);
		mSensorTemperatureTextview = (TextView) findViewById(R.id.sensor_datail_state_temperature);
		mSensorIsOverloadTextview = (TextView) findViewById(R.id.sensor_datail_state_is_overload);
		mSensorADChipCrashTipTextview = (TextView) findViewById(R.id.sensor_datail_AD_chip_crash_tip);
		mSensorADSignalInRangeTextview = (TextView) findViewById(R.id.sensor_datail_AD_signal_in_range);
		
		// Each block tests one bit with (byte & mask) == mask. For example, byte 0 = 0x60 sets
		// 0x20 and 0x40, so the communicate-code and ID-binding lines show entry 1 in the error
		// colour, while 0x80 is clear and the basic-communicate line shows entry 0. The low five
		// bits of byte 0 are never read.
		if ((mSensorState[0] & 0x20) == 0x20) {
			// Entry 1 of the shared sensor_second_state array is the text for a set bit and entry
			// 0 the text for a clear one; several views below reuse this array.
			mSensorCommunicateCodeTextView.setText(getResources().getStringArray(R.array.sensor_second_state)[1]);
			mSensorCommunicateCodeTextView.setTextColor(getResources().getColor(R.color.sensor_state_error));
        } else {
        	mSensorCommunicateCodeTextView.setText(getResources().getStringArray(R.array.sensor_second_state)[0]);
        }
		
		// The ID-binding bit has its own sensor_id_bind_state array instead of the shared
		// two-state text.
		if ((mSensorState[0] & 0x40) == 0x40) {
			mSensorIdBindDeviceInfoTextview.setText(getResources().getStringArray(R.array.sensor_id_bind_state)[1]);
			mSensorIdBindDeviceInfoTextview.setTextColor(getResources().getColor(R.color.sensor_state_error));
        } else {
        	mSensorIdBindDeviceInfoTextview.setText(getResources().getStringArray(R.array.sensor_id_bind_state)[0]);
        }
		
		// Sign extension does not break this test: (byte)0x80 promotes to 0xFFFFFF80, and masking
		// with 0x80 still yields 0x80.
		if ((mSensorState[0] & 0x80) == 0x80) {
			mSensorBasicCommunicateTextview.setText(getResources().getStringArray(R.array.sensor_second_state)[1]);
			mSensorBasicCommunicateTextview.setTextColor(getResources().getColor(R.color.sensor_state_error));
        } else {
        	mSensorBasicCommunicateTextview.setText(getResources().getStringArray(R.array.sensor_second_state)[0]);
        }
		
		// From here every bit of byte 1, from 0x01 up to 0x80, drives exactly one view.
		if ((mSensorState[1] & 0x01) == 0x01) {
			mSensorSimulationLoadTextview.setText(getResources().getStringArray(R.array.sensor_second_state)[1]);
			mSensorSimulationLoadTextview.setTextColor(getResources().getColor(R.color.sensor_state_error));
        } else {
        	mSensorSimulationLoadTextview.setText(getResources().getStringArray(R.array.sensor_second_state)[0]);
        }
		
		if ((mSensorState[1] & 0x02) == 0x02) {
			mSensorTightnessTextview.setText(getResources().getStringArray(R.array.sensor_second_state)[1]);
			mSensorTightnessTextview.setTextColor(getResources().getColor(R.color.sensor_state_error));
        } else {
        	mSensorTightnessTextview.setText(getResources().getStringArray(R.array.sensor_second_state)[0]);
        }
		
		if ((mSensorState[1] & 0x04) == 0x04) {
			mSensorAngleTextview.setText(getResources().getStringArray(R.array.sensor_second_state)[1]);
			mSensorAngleTextview.setTextColor(getResources().getColor(R.color.sensor_state_error));
        } else {
        	mSensorAngleTextview.setText(getResources().getStringArray(R.array.sensor_second_state)[0]);
        }
		
		if ((mSensorState[1] & 0x08) == 0x08) {
			mSensorHumidityTextview.setText(getResources().getStringArray(R.array.sensor_second_state)[1]);
			mSensorHumidityTextview.setTextColor(getResources().getColor(R.color.sensor_state_error));
        } else {
        	mSensorHumidityTextview.setText(getResources().getStringArray(R.array.sensor_second_state)[0]);
        }
		
		if ((mSensorState[1] & 0x10) == 0x10) {
			mSensorTemperatureTextview.setText(getResources().getStringArray(R.array.sensor_second_state)[1]);
			mSensorTemperatureTextview.setTextColor(getResources().getColor(R.color.sensor_state_error));
        } else {
        	mSensorTemperatureTextview.setText(getResources().getStringArray(R.array.sensor_second_state)[0]);
        }
		
		// Overload, AD chip and AD signal bits each use a dedicated string array rather than
		// sensor_second_state.
		if ((mSensorState[1] & 0x20) == 0x20) {
			mSensorIsOverloadTextview.setText(getResources().getStringArray(R.array.sensor_overload_state)[1]);
			mSensorIsOverloadTextview.setTextColor(getResources().getColor(R.color.sensor_state_error));
        } else {
        	mSensorIsOverloadTextview.setText(getResources().getStringArray(R.array.sensor_overload_state)[0]);
        }
		
		if ((mSensorState[1] & 0x40) == 0x40) {
			mSensorADChipCrashTipTextview.setText(getResources().getStringArray(R.array.sensor_ad_chip_state)[1]);
			mSensorADChipCrashTipTextview.setTextColor(getResources().getColor(R.color.sensor_state_error));
        } else {
        	mSensorADChipCrashTipTextview.setText(getResources().getStringArray(R.array.sensor_ad_chip_state)[0]);
        }
		
		if ((mSensorState[1] & 0x80) == 0x80) {
			mSensorADSignalInRangeTextview.setText(getResources().getStringArray(R.array.sensor_ad_signal_state)[1]);
			mSensorADSignalInRangeTextview.setTextColor(getResources().getColor(R.color.sensor_state_error));
        } else {
        	mSensorADSignalInRangeTextview.setText(getResources().getStringArray(R.array.sensor_ad_signal_state)[0]);
        }
		
	}

	

}
