/*
 * Shows a wheel picker filled with a given list of time strings and reports the selected string,
 * or a cancel, to a listener. The wheel's value callback stores the chosen entry, and the confirm
 * button hands it to onConfirmListener; the list survives re-creation through the saved-state
 * bundle.
 */
package keli.sensor.client.instrument.widget;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import keli.sensor.client.smartInstrument.R;

public class PickCollectTimeDialog extends DialogFragment implements
		View.OnClickListener, Wheel3DPicker.OnValueChangedListener {
	private onTimePickDialogItemClickListener mListener;
	private Wheel3DPicker mWheel3DPicker;
	private Button mOkBtn;
	private Button mCancelBtn;
	private String[] array = {};
	private String time = "";
	private static final String KEY_TIMES = "pick_collect_time_dialog_times";
	/**
	 * Used by the framework when the dialog is re-created. The times are then restored from the
	 * saved state, and the listener is taken from the activity if the activity implements it.
	 */
	public PickCollectTimeDialog() {
	}
	/**
	 * The listener passed here is not saved with the state, so after re-creation only an activity
	 * that implements the interface is reached.
	 */
	public PickCollectTimeDialog(onTimePickDialogItemClickListener listener,String[] times) {
		mListener = listener;
		array = times;
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState != null) {
			// Restores the list that onSaveInstanceState stored under KEY_TIMES.
			array = savedInstanceState.getStringArray(KEY_TIMES);
			if (mListener == null && getActivity() instanceof onTimePickDialogItemClickListener)
				mListener = (onTimePickDialogItemClickListener) getActivity();
		}
		setStyle(DialogFragment.STYLE_NO_TITLE, getTheme());
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.time_pick_dialog_layout, container,
				false);
		mOkBtn = (Button) v.findViewById(R.id.timepick_dialog_confirm_btn);
		mCancelBtn = (Button) v.findViewById(R.id.timepick_dialog_cancel_btn);
		mWheel3DPicker = (Wheel3DPicker) v
				.findViewById(R.id.collect_time_picker);
		mOkBtn.setOnClickListener(this);
		mCancelBtn.setOnClickListener(this);
		return v;
	}

	@Override
	public void onActivityCreated(Bundle arg0) {
		super.onActivityCreated(arg0);
		// The picker is filled in onActivityCreated, after onCreateView has found it in the
		// inflated layout.
		mWheel3DPicker.setOnValueChangedListener(this);
		mWheel3DPicker.setDisplayedValues(array);
	}
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putStringArray(KEY_TIMES, array);
	}
	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		// Confirm passes the last value seen by onValueChanged, which stays the empty string if
		// the wheel was never moved. Neither button dismisses the dialog here.
		case R.id.timepick_dialog_confirm_btn:
			if(mListener!=null){
				mListener.onConfirmListener(view,time);
			}
			break;
		case R.id.timepick_dialog_cancel_btn:
			if(mListener!=null){
				mListener.onCancelListener(view);
			}
			break;
		default:
			break;
		}
	}
	public static interface onTimePickDialogItemClickListener {
		public void onConfirmListener(View view,String time);

		public void onCancelListener(View view);
	}
	@Override
	public void onValueChanged(Wheel3DPicker picker, int oldVal, int newVal) {
		// newVal is used as an index into the wheel's displayed values, which are the array given
		// to setDisplayedValues.
		time = picker.getDisplayedValues()[newVal];
	}

	@Override
	public void onValueChanged_1(Wheel3DPicker_1 picker, int oldVal, int newVal) {
		// not called: the wheel calls onValueChanged
	}
}
