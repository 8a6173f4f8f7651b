/*
 * The fields hold the current choice: they start at the construction time, each OK overwrites
 * them, and Cancel leaves them alone. Each show starts the pickers from these fields, so a second
 * show opens at the last confirmed value. Callers read the getters once positiveListener() fires.
 */
package keli.sensor.client.instrument.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TimePicker;

import java.util.Calendar;

import keli.sensor.client.smartInstrument.R;

/**
 * Dialog picking a date and a time (24 h), starting at now. OK stores the values and calls
 * positiveListener() of the context, Cancel calls negativeListener(); the context must
 * implement MyTimePickDialogListener to be told.
 */
public class DateAndTimePickDialog {
	private Context mContext;
	private MyTimePickDialogListener mListener;
	private int mYear;
	/** 0-based, as Calendar.MONTH. */
	private int mMonth;
	private int mDay;
	private int mHour;
	private int mMinute;

	public interface MyTimePickDialogListener {
		void positiveListener();

		void negativeListener();
	}

	public DateAndTimePickDialog(Context context) {
		mContext = context;
		// When the context does not implement the interface, the dialog still works and updates
		// the fields, but nobody is notified.
		if (context instanceof MyTimePickDialogListener) {
			mListener = (MyTimePickDialogListener) context;
		}
		Calendar c = Calendar.getInstance();
		mYear = c.get(Calendar.YEAR);
		mMonth = c.get(Calendar.MONTH);
		mDay = c.get(Calendar.DAY_OF_MONTH);
		mHour = c.get(Calendar.HOUR_OF_DAY);
		mMinute = c.get(Calendar.MINUTE);
	}

	public void showDateAndTimePickerDialog() {
		// No parent is given because the AlertDialog supplies the container through setView.
		View view = LayoutInflater.from(mContext).inflate(R.layout.dialog_date_and_time_layout, null);
		final DatePicker datePicker = (DatePicker) view.findViewById(R.id.date_picker);
		final TimePicker timePicker = (TimePicker) view.findViewById(R.id.time_picker);
		datePicker.init(mYear, mMonth, mDay, null);
		timePicker.setIs24HourView(true);
		timePicker.setCurrentHour(mHour);
		timePicker.setCurrentMinute(mMinute);

		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setView(view);
		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Clearing focus commits any value still being typed into a picker field, so the
				// reads below see it.
				datePicker.clearFocus();
				timePicker.clearFocus();
				mYear = datePicker.getYear();
				// 0-based, like Calendar.MONTH: March is read as 2.
				mMonth = datePicker.getMonth();
				mDay = datePicker.getDayOfMonth();
				// 24-hour clock, so the hour ranges from 0 to 23.
				mHour = timePicker.getCurrentHour();
				mMinute = timePicker.getCurrentMinute();
				if (mListener != null) {
					mListener.positiveListener();
				}
			}
		});
		builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (mListener != null) {
					mListener.negativeListener();
				}
			}
		});
		builder.create().show();
	}

	public int getYear() {
		return mYear;
	}

	public int getMonth() {
		return mMonth;
	}

	public int getDay() {
		return mDay;
	}

	public int getHour() {
		return mHour;
	}

	public int getMinute() {
		return mMinute;
	}
}
