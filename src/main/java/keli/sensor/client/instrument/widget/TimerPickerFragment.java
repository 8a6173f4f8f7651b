package keli.sensor.client.instrument.widget;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import java.util.Calendar;

/**
 * 24-hour time picker dialog starting at now; the chosen time goes to the listener.
 */
public class TimerPickerFragment extends DialogFragment {
	private TimePickerDialog.OnTimeSetListener mListener;

	public TimerPickerFragment() {
	}

	public TimerPickerFragment(TimePickerDialog.OnTimeSetListener listener) {
		mListener = listener;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// After a recreation the listener is the host activity.
		if (mListener == null && getActivity() instanceof TimePickerDialog.OnTimeSetListener) {
			mListener = (TimePickerDialog.OnTimeSetListener) getActivity();
		}
		Calendar c = Calendar.getInstance();
		return new TimePickerDialog(getActivity(), mListener, c.get(Calendar.HOUR_OF_DAY),
				c.get(Calendar.MINUTE), true);
	}
}
