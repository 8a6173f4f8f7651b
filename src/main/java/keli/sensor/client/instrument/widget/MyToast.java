package keli.sensor.client.instrument.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import keli.sensor.client.smartInstrument.R;

/**
 * Toast with the app's own look: an icon and the message on a rounded background.
 */
public class MyToast extends Toast {

	public MyToast(Context context, String msg, int duration) {
		super(context);
		View view = LayoutInflater.from(context).inflate(R.layout.toast_layout, null);
		((TextView) view.findViewById(R.id.toast_text)).setText(msg);
		setView(view);
		setDuration(duration);
	}
}
