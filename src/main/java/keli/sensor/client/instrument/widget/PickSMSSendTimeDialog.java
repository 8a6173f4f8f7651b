/*
 * Shows a title-less dialog with two wheel pickers, one for the hour and one for the minute,
 * filled from string arrays given to the constructor. When the confirm button is pressed it
 * reports the chosen pair to a listener. The chosen strings are recorded only by the pickers'
 * value-changed callbacks, so mHour and mMinute hold whatever the last callback stored. Views are
 * looked up in onCreateView and filled in onActivityCreated, which runs after it. The arrays go
 * through the saved instance state; on re-creation the listener is taken from the activity if the
 * activity implements onPickTimeClickListener.
 */
package keli.sensor.client.instrument.widget;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import keli.sensor.client.smartInstrument.R;

public class PickSMSSendTimeDialog extends DialogFragment implements
		View.OnClickListener, Wheel3DPicker.OnValueChangedListener,
		Wheel3DPicker_1.OnValueChangedListener_1 {

	private onPickTimeClickListener mListener;
	private Wheel3DPicker mSendHourPicker;
	private Wheel3DPicker_1 mSendMinutePicker;

	private String[] hourArray = new String[] {};
	private String[] minuteArray = new String[] {};

	/**
	 * Empty until onValueChanged fires for the hour picker, so confirming before that reports an
	 * empty hour; mMinute behaves the same way for the minute picker.
	 */
	private String mHour = "";
	private String mMinute = "";

	private static final String KEY_HOURS = "pick_sms_send_time_dialog_hours";
	private static final String KEY_MINUTES = "pick_sms_send_time_dialog_minutes";

	/**
	 * Used by the framework when the dialog is re-created. The hours and minutes are then restored
	 * from the saved state, and the listener is taken from the activity if the activity implements
	 * it.
	 */
	public PickSMSSendTimeDialog() {
	}

	/**
	 * The listener passed here is not saved in the bundle, so after re-creation only the activity
	 * fallback in onCreate can supply one.
	 */
	public PickSMSSendTimeDialog(onPickTimeClickListener listener,
			String[] hour, String[] minute) {
		mListener = listener;
		hourArray = hour;
		minuteArray = minute;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.pick_sms_send_time_layout,
				container, false);
		Button cancelBtn = (Button) v.findViewById(R.id.cancel_btn);
		cancelBtn.setOnClickListener(this);
		Button confirmBtn = (Button) v.findViewById(R.id.ok_btn);
		confirmBtn.setOnClickListener(this);
		mSendHourPicker = (Wheel3DPicker) v.findViewById(R.id.send_hour_picker);
		mSendMinutePicker = (Wheel3DPicker_1) v.findViewById(R.id.send_minute_picker);
		
		return v;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState != null) {
			hourArray = savedInstanceState.getStringArray(KEY_HOURS);
			minuteArray = savedInstanceState.getStringArray(KEY_MINUTES);
			// After re-creation through the no-argument constructor, mListener is null here.
			// Without this fallback, both buttons would do nothing.
			if (mListener == null && getActivity() instanceof onPickTimeClickListener)
				mListener = (onPickTimeClickListener) getActivity();
		}
		setStyle(STYLE_NO_TITLE, getTheme());
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Both wheels report to this one object, and the id checks in the two onValueChanged
		// methods keep the hour and minute values apart.
		mSendHourPicker.setOnValueChangedListener(this);
		mSendMinutePicker.setOnValueChangedListener(this);
		mSendHourPicker.setDisplayedValues(hourArray);
		mSendMinutePicker.setDisplayedValues(minuteArray);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putStringArray(KEY_HOURS, hourArray);
		outState.putStringArray(KEY_MINUTES, minuteArray);
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.cancel_btn:
			if (mListener != null) {
				mListener.onCancelDialogListener(view);
			}
			break;
		case R.id.ok_btn:
			if (mListener != null) {
				mListener.onConfirmListener(view, mHour, mMinute);
			}
			break;

		default:
			break;
		}
	}

	public interface onPickTimeClickListener {
		public void onCancelDialogListener(View view);

		public void onConfirmListener(View view, String hour, String minute);
	}

	@Override
	public void onValueChanged(Wheel3DPicker picker, int oldValue, int newValue) {
		if (picker.getId() == R.id.send_hour_picker) {
			// The new index is mapped through the picker's own displayed values; for example,
			// newValue 3 over {"00","01","02","03"} stores "03".
			mHour = picker.getDisplayedValues()[newValue];
		}
	}

	@Override
	public void onValueChanged_1(Wheel3DPicker_1 picker, int oldValue, int newValue) {
		// Same mapping as for the hour, limited to the minute picker's id.
		if (picker.getId() == R.id.send_minute_picker) {
			mMinute = picker.getDisplayedValues()[newValue];
		}
	}

}
