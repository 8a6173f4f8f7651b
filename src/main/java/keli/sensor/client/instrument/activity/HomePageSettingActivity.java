/*
 * Shows four switches, each tied to one boolean preference whose key comes from a string resource.
 * onCreate reads each stored value into its switch, and each switch's own listener writes changes
 * back under the same key. The listeners are attached before setChecked, so loading the saved
 * state also fires them. They save only when fromUser is true, so loading does not write the value
 * straight back. The switches share no state; each one is wired to its own listener and key.
 */
package keli.sensor.client.instrument.activity;

import android.os.Bundle;
import android.view.View;

import keli.sensor.client.instrument.utils.PrefsUtil;
import keli.sensor.client.instrument.widget.OrientationSupportSwitch;
import keli.sensor.client.smartInstrument.R;

public class HomePageSettingActivity extends SuperActivity {

	/**
	 * Each switch is bound in onCreate and pairs with one listener field and one preference key.
	 */
	private OrientationSupportSwitch mAlmFunctionShowSwitch;

	private OrientationSupportSwitch mAlarmNotificationSwitch;
	
	private OrientationSupportSwitch mHengFunctionShowSwitch;
	
	private OrientationSupportSwitch mHengNotificationSwitch;

	@Override
	protected void onCreate(Bundle savedInstance) {
		super.onCreate(savedInstance);
		setContentView(R.layout.activity_setting_parameters_layout);
		setCustomTitle(getString(R.string.home_page_setting_title));
		enableTitleBackButton(R.drawable.back_arrow, new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		// The listener is set first and setChecked second; the fromUser check in the listener
		// keeps this load from counting as a user change.
		mAlmFunctionShowSwitch = (OrientationSupportSwitch) findViewById(R.id.switch_alm_function);
		mAlmFunctionShowSwitch
				.setOnCheckedChangeListener(mCheckedAlmFunctionShowChangedListener);
		mAlmFunctionShowSwitch.setChecked(PrefsUtil.getBooleanPref(
				getApplicationContext(),
				getString(R.string.prefs_alm_function_show_key)));
		mAlarmNotificationSwitch = (OrientationSupportSwitch) findViewById(R.id.switch_alm_notification);
		mAlarmNotificationSwitch
				.setOnCheckedChangeListener(mCheckedAlarmNotifyChangedListener);
		mAlarmNotificationSwitch.setChecked(PrefsUtil.getBooleanPref(
				getApplicationContext(),
				getString(R.string.prefs_alm_notify_key)));
		mHengFunctionShowSwitch = (OrientationSupportSwitch) findViewById(R.id.switch_heng_function);
		mHengFunctionShowSwitch
				.setOnCheckedChangeListener(mCheckedHengFunctionShowChangedListener);
		mHengFunctionShowSwitch.setChecked(PrefsUtil.getBooleanPref(
				getApplicationContext(),
				getString(R.string.prefs_heng_function_show_key)));
		mHengNotificationSwitch = (OrientationSupportSwitch) findViewById(R.id.switch_heng_notification);
		mHengNotificationSwitch
				.setOnCheckedChangeListener(mCheckedHengNotifyChangedListener);
		mHengNotificationSwitch.setChecked(PrefsUtil.getBooleanPref(
				getApplicationContext(),
				getString(R.string.prefs_heng_notify_key)));
	}

	/**
	 * Saves the alm function show switch under prefs_alm_function_show_key.
	 */
	private OrientationSupportSwitch.OnCheckedChangeListener mCheckedAlmFunctionShowChangedListener = new OrientationSupportSwitch.OnCheckedChangeListener() {

		@Override
		public void onCheckedChanged(OrientationSupportSwitch buttonView,
				boolean isChecked, boolean fromUser) {
			// Changes made in code, such as the initial setChecked, arrive with fromUser false and
			// are not saved.
			if (fromUser) {
				PrefsUtil.savedBooleanPref(
						getApplicationContext(),
						getString(R.string.prefs_alm_function_show_key),
						isChecked);
			}

		}
	};

	/**
	 * Saves the alarm notification switch under prefs_alm_notify_key, only for user changes.
	 */
	private OrientationSupportSwitch.OnCheckedChangeListener mCheckedAlarmNotifyChangedListener = new OrientationSupportSwitch.OnCheckedChangeListener() {

		@Override
		public void onCheckedChanged(OrientationSupportSwitch buttonView,
				boolean isChecked, boolean fromUser) {
			if (fromUser) {
				PrefsUtil.savedBooleanPref(getApplicationContext(),
						getString(R.string.prefs_alm_notify_key), isChecked);
			}

		}
	};
	
	/**
	 * Saves the heng function show switch under prefs_heng_function_show_key, only for user
	 * changes.
	 */
	private OrientationSupportSwitch.OnCheckedChangeListener mCheckedHengFunctionShowChangedListener = new OrientationSupportSwitch.OnCheckedChangeListener() {

		@Override
		public void onCheckedChanged(OrientationSupportSwitch buttonView,
				boolean isChecked, boolean fromUser) {
			if (fromUser) {
				PrefsUtil.savedBooleanPref(
						getApplicationContext(),
						getString(R.string.prefs_heng_function_show_key),
						isChecked);
			}

		}
	};
	
	/**
	 * Saves the heng notification switch under prefs_heng_notify_key, only for user changes.
	 */
	private OrientationSupportSwitch.OnCheckedChangeListener mCheckedHengNotifyChangedListener = new OrientationSupportSwitch.OnCheckedChangeListener() {

		@Override
		public void onCheckedChanged(OrientationSupportSwitch buttonView,
				boolean isChecked, boolean fromUser) {
			if (fromUser) {
				PrefsUtil.savedBooleanPref(getApplicationContext(),
						getString(R.string.prefs_heng_notify_key), isChecked);
			}

		}
	};

}
