/*
 * Sends the phone's current Wi-Fi name and a typed password to an RAK473 module through the
 * EasyConfig SDK. A static block loads the native library the SDK relies on before the class is
 * used. onCreate builds the view, fills in the SSID and then creates the EasyConfig instance and
 * registers its listeners. A button click reads both fields and runs the configuration on a new
 * thread so the UI thread is not blocked.
 */
package keli.sensor.client.instrument.w1504;

import android.graphics.Color;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.nornetix.iotsdk.EasyConfig;

import keli.sensor.client.instrument.activity.SuperActivity;
import keli.sensor.client.instrument.utils.Log;
import keli.sensor.client.smartInstrument.R;

public class ConfigRAK473_Activity extends SuperActivity {
     static {

		/* Load the 'simpleconfiglib' native library */
         System.loadLibrary("simpleconfiglib");
    }


    private TextView mSsidTextView;
    private EditText mPasswordEdit;
    private Button mConfigRakBtn;
    private TextView  mWiFiStatus;

    /**
     * Module type passed to the EasyConfig constructor.
     */
    private final String MODULE_TYPE = "RAK473";
    /**
     * Stays null until onCreate assigns it after initView, which is before any click can reach the
     * listener that uses it.
     */
    private EasyConfig mEasyConfig = null;

    /**
     * Shared by the connect button, which is wired up in initView.
     */
    private View.OnClickListener mListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            String ssid = mSsidTextView.getText().toString().trim();
            // Leading and trailing spaces are removed from the SSID; the password is sent as typed.
            String password = mPasswordEdit.getEditableText().toString();
            // Start configuration
            new Thread() { public void run() { mEasyConfig.start(ssid, password); } }.start();

        }
    };
    @Override
    protected void onCreate(Bundle savedInstances) {
        super.onCreate(savedInstances);
        setContentView(R.layout.activity_simple_config);
        initView();
        // Initialize EasyConfig
        mEasyConfig = new EasyConfig(getApplicationContext(),MODULE_TYPE);
        mEasyConfig.setOnProgressListener(new EasyConfig.OnProgressListener() {
            @Override
            public void onData(int status, String ip, String mac) {
                // Log ip and mac once both are reported
                if((ip != null)&&(mac != null)){
                    Log.i( "ip= " + ip + "mac= " + mac);
                }

            }
        });
        mEasyConfig.setOnStopListener(new EasyConfig.OnStopListener() {
            @Override
            public void onStop() {

            }
        });
    }

    /**
     * Looks up the widgets, attaches the click listener and shows either the current SSID or a red
     * no-network message.
     */
    private void initView(){
        mSsidTextView = (TextView)findViewById(R.id.ssid);
        mPasswordEdit = (EditText)findViewById(R.id.psk);
        mConfigRakBtn = (Button)findViewById(R.id.connect_network);
        mConfigRakBtn.setOnClickListener(mListener);
        mWiFiStatus = (TextView)findViewById(R.id.status);
        WifiManager wifi_service = (WifiManager) getSystemService(WIFI_SERVICE);
        if (wifi_service.isWifiEnabled()) {
            WifiInfo wifiInfo = wifi_service.getConnectionInfo();
            String ssid = wifiInfo.getSSID();

            // Strip the surrounding quotes from the SSID
            int index = ssid.indexOf ('\"');
            // Android reports a UTF-8 SSID in quotes, so "\"HomeNet\"" has a quote at index 0 and
            // substring(1, length - 1) yields HomeNet.
            if (index >= 0) {
                ssid = ssid.substring(index + 1, ssid.length() - 1);
            }
            mSsidTextView.setText(ssid);
            // Clears any earlier status text.
            mWiFiStatus.setText("");
        } else {
            mWiFiStatus.setTextColor(Color.RED);
            mWiFiStatus.setText(getString(R.string.no_effective_network));
        }
    }
}
