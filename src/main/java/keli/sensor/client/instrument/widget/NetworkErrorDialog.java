/*
 * Builds an alert that reports a missing connection. Its positive button opens the system wireless
 * settings, and its negative button just closes it. show() is overridden so that repeated requests
 * with the same tag add the dialog only once.
 */
package keli.sensor.client.instrument.widget;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;

import keli.sensor.client.smartInstrument.R;

/**
 * Tells the user there is no network and offers the system's network settings.
 */
public class NetworkErrorDialog extends DialogFragment {

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setIcon(android.R.drawable.ic_dialog_alert);
		builder.setTitle(R.string.err_network_connection);
		builder.setMessage(R.string.check_network_by_user);
		builder.setPositiveButton(R.string.network_settings, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The fragment starts the settings screen through its host activity, and the
				// dialog closes once the button is tapped.
				startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS));
			}
		});
		// With no listener, Cancel simply dismisses the dialog.
		builder.setNegativeButton(R.string.cancel, null);
		return builder.create();
	}

	/** Shown once: onResume of the host asks again each time. */
	@Override
	public void show(FragmentManager manager, String tag) {
		// If a fragment with this tag is already in the manager, a second call returns without
		// adding another dialog.
		if (manager.findFragmentByTag(tag) == null) {
			super.show(manager, tag);
		}
	}
}
