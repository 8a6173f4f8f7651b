package keli.sensor.client.instrument.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import keli.sensor.client.instrument.utils.Log;

/**
 * Network change receiver. It only logs the action it receives; SmartApplication and
 * SuperActivity hold it as a field but do not register it yet.
 */
public class NetworkBroadcastReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.i("NetworkBroadcastReceiver: " + (intent == null ? null : intent.getAction()));
	}
}
