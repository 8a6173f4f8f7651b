/*
 * Shows a spinning, indeterminate progress dialog that cannot be cancelled, with a message taken
 * from the "message" argument. The message is saved so a re-created dialog shows the same text.
 */
package keli.sensor.client.instrument.widget;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

public class WaitingDialog extends DialogFragment {
	private String mMessage;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setStyle(STYLE_NO_TITLE, getTheme());
		Bundle args = getArguments();
		if (args != null) {
			mMessage = args.getString("message");
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// A saved message takes precedence over the one read from the arguments in onCreate.
		if (savedInstanceState != null) {
			mMessage = savedInstanceState.getString("message");
		}
		ProgressDialog dialog = new ProgressDialog(getActivity());
		dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		dialog.setIndeterminate(true);
		dialog.setMessage(mMessage);
		dialog.setCancelable(false);
		// DialogFragment applies its own cancelable flag to the dialog it shows, so the flag is
		// also cleared here to stop back presses from closing it.
		setCancelable(false);
		dialog.setCanceledOnTouchOutside(false);

		return dialog;
	}

	@Override
	public void onSaveInstanceState(Bundle out) {
		super.onSaveInstanceState(out);
		out.putString("message", mMessage);
	}
}
