/*
 * Shows a two-entry grid menu for one device, whose base info arrives as bytes in the "gprs"
 * intent extra and is parsed once into a GPRS_BASE_INFO. Tapping entry 0 opens
 * RealInstrumentActivity and entry 1 opens SensorsStateActivity. Each entry first requires the
 * parsed info to mark the device online and the logged-in user to hold the matching permission. On
 * success the device's SN and address are passed on as extras; otherwise a dialog or tip explains
 * why nothing opened.
 */
package keli.sensor.client.instrument.activity;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import keli.sensor.client.app.CUserBase;
import keli.sensor.client.instrument.adapter.DeviceFunctionAdaper;
import keli.sensor.client.instrument.utils.Tools;
import keli.sensor.client.smartInstrument.R;

public class CheckRealDeviceStateActivity extends SuperActivity {

    private GridView mDeviceRealStateGridview = null;
    private DeviceFunctionAdaper mAdapter = null;
    private List<Map<String, Object>> data = new ArrayList<Map<String, Object>>();
    private byte[] mGprsByte = null;
    /**
     * Snapshot parsed from the intent in onCreate. The online state read from it is never
     * refreshed while this screen is open.
     */
    private CUserBase.GPRS_BASE_INFO mGprs = null;

    @Override
    protected void onCreate(Bundle savedInstances) {
        super.onCreate(savedInstances);
        setContentView(R.layout.activity_device_function_gridview_layout);
        setCustomTitle(getString(R.string.function_menu_real_device));
        enableTitleBackButton(R.drawable.back_arrow, new android.view.View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        mGprsByte = getIntent().getByteArrayExtra("gprs");
        mGprs = getSmartApplication().getCUserClient().new GPRS_BASE_INFO();
        mGprs.Set(mGprsByte, 0);
        // The menu data is filled before the adapter is created, so the grid shows its entries
        // without needing notifyDataSetChanged.
        initDeviceRealStateGridview();
        mDeviceRealStateGridview = (GridView) findViewById(R.id.gridview_device_paras);
        mAdapter = new DeviceFunctionAdaper(getLayoutInflater(), data);
        mDeviceRealStateGridview.setAdapter(mAdapter);
        mDeviceRealStateGridview.setOnItemClickListener(mItemClickListener);
    }
    
    private void initDeviceRealStateGridview() {
        String deviceParasText[] = getResources().getStringArray(R.array.real_device_array);
        // Icons are indexed in step with real_device_array, so that array may hold at most two
        // entries; a third would throw ArrayIndexOutOfBoundsException.
        int[] deviceParasIcon = {R.drawable.function_instrument_icon,R.drawable.function_sensor_para};
        for(int i = 0;i<deviceParasText.length;i++) {
            Map<String, Object> map = new HashMap<String, Object>();
            map.put("text", deviceParasText[i]);
            map.put("icon", deviceParasIcon[i]);
            data.add(map);
        }
    }
    
    private AdapterView.OnItemClickListener mItemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position,
                long id) {
            switch (position) {
            // Entry 0: the online check comes before the permission check, so an offline device
            // shows the offline dialog even to a user without permission.
            case 0:
                if (isGprsOnline()) {
                    if (getLoginedUserLimit().limitCheckRealDevice()) {
                        Intent toSyncDeviceState = new Intent(CheckRealDeviceStateActivity.this,
                                RealInstrumentActivity.class);
                        toSyncDeviceState.putExtra("gprs_sn",mGprs.gprsSn);
                        toSyncDeviceState.putExtra("gprs_addr", mGprs.addr);
                        startActivity(toSyncDeviceState);
                    } else {
                        showTip(getString(R.string.instrument_function_no_limit, getSmartApplication().getUsername()));
                    }
                   
                } else {
                    promptGprsOffline();
                }
                break;
                
            // Entry 1 follows the same order of checks as entry 0, but uses the sensors-detail
            // permission and a different target screen.
            case 1:
                if (isGprsOnline()) {
                    if (getLoginedUserLimit().limitCheckSensorsDetailState()) {
                        Intent toSensorDetail = new Intent(CheckRealDeviceStateActivity.this,SensorsStateActivity.class);
                        toSensorDetail.putExtra("gprs_sn", mGprs.gprsSn);
                        toSensorDetail.putExtra("gprs_addr", mGprs.addr);
                        startActivity(toSensorDetail);
                    } else {
                        showTip(getString(R.string.instrument_function_no_limit, getSmartApplication().getUsername()));
                    }
                } else {
                    promptGprsOffline();
                }
                break;

            default:
                break;
            }
        }
    };
    
    private boolean isGprsOnline() {
        // Only inited equal to 1 counts as online; any other value is treated as offline.
        if (mGprs.inited == 1) {
            return true;
        } else {
            return false;
        }
    }

    private void promptGprsOffline() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.instrument_function_gprs_offline_title));
        builder.setIcon(R.drawable.icon_long_offline);
        // The SN bytes are formatted as text and filled into the offline message, so the dialog
        // names the device.
        String sn = Tools.snByteToString(mGprs.gprsSn);
        builder.setMessage(getString(R.string.instrument_function_gprs_offline_message,sn));
        builder.setPositiveButton(R.string.ok, null);
        builder.create().show();
    }
}
