package keli.sensor.client.instrument.widget;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The 3D wheel of Wheel3DPicker_1 with its own listener type, so that one class can listen to
 * both kinds of wheel (onValueChanged here, onValueChanged_1 there). Its listener is also one of
 * Wheel3DPicker_1's, so that setOnValueChangedListener(this) of a class that is both
 * (PickSMSSendTimeDialog) picks this wheel's setter; calls from this wheel arrive at onValueChanged.
 */
public class Wheel3DPicker extends Wheel3DPicker_1 {

	public interface OnValueChangedListener extends OnValueChangedListener_1 {
		void onValueChanged(Wheel3DPicker picker, int oldVal, int newVal);
	}

	public Wheel3DPicker(Context context) {
		super(context);
	}

	public Wheel3DPicker(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public Wheel3DPicker(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	public void setOnValueChangedListener(final OnValueChangedListener listener) {
		super.setOnValueChangedListener(listener == null ? null : new OnValueChangedListener_1() {
			@Override
			public void onValueChanged_1(Wheel3DPicker_1 picker, int oldVal, int newVal) {
				listener.onValueChanged(Wheel3DPicker.this, oldVal, newVal);
			}
		});
	}
}
