package keli.sensor.client.instrument.widget;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import java.util.Calendar;

/**
 * Date picker dialog starting at today; the chosen date (month 0-based) goes to the listener.
 */
public class DatePickerFragment extends DialogFragment {
	private DatePickerDialog.OnDateSetListener mListener;

	public DatePickerFragment() {
	}

	public DatePickerFragment(DatePickerDialog.OnDateSetListener listener) {
		mListener = listener;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// After a recreation the listener is the host activity.
		if (mListener == null && getActivity() instanceof DatePickerDialog.OnDateSetListener) {
			mListener = (DatePickerDialog.OnDateSetListener) getActivity();
		}
		Calendar c = Calendar.getInstance();
		return new DatePickerDialog(getActivity(), mListener, c.get(Calendar.YEAR),
				c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
	}
}
