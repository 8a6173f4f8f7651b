/*
 * Shows the function menu for one GPRS device and opens the matching detail screen for each menu
 * row. The device record arrives as the "gprs" byte-array extra and is decoded once into mGprs in
 * onCreate. Every row is routed through the single onClick switch. Child screens get either the
 * raw record under "gprs", or just the serial and address bytes under "gprs_sn" and "gprs_addr".
 * The logged-in user's permission flags, the online flag (inited == 1) and devType decide which
 * rows are visible and which screen a tap opens.
 */
package keli.sensor.client.instrument.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import keli.sensor.client.app.CUserBase;
import keli.sensor.client.instrument.k9w.K9W_ManagerDeviceParasActivity;
import keli.sensor.client.instrument.k9w.K9W_OperateDeviceActivity;
import keli.sensor.client.instrument.k9w.K9W_RealInstrumentActivity;
import keli.sensor.client.instrument.utils.Tools;
import keli.sensor.client.smartInstrument.R;

/**
 * Serves as its own click listener for every menu row, so a new row needs both a
 * setOnClickListener(this) call in initView and a case in onClick.
 */
public class DeviceFunctionMenuActivity extends SuperActivity implements View.OnClickListener {

    /**
     * Kept undecoded so the record can be forwarded byte-for-byte to child screens under the
     * "gprs" key.
     */
    private byte[] mGprsByte;
    /**
     * Decoded view of mGprsByte; the shown code reads its fields (inited, devType, videoChanNum,
     * gprsSn, addr) but never writes them after decoding.
     */
    private CUserBase.GPRS_BASE_INFO mGprs;
    /**
     * Toggle state for the device-health panel: false means the next tap on the health row shows
     * the panel, true means it hides it.
     */
    private boolean displayDeviceHealthyItemFlag = false;

    @Override
    protected void onCreate(Bundle savedInstances) {
        super.onCreate(savedInstances);

        setContentView(R.layout.activity_fuction_menu_layout);
        setCustomTitle(getString(R.string.function_menu_title));
        enableTitleBackButton(R.drawable.back_arrow, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DeviceFunctionMenuActivity.this.onBackPressed();
            }
        });

        mGprsByte = getIntent().getByteArrayExtra("gprs");
        // GPRS_BASE_INFO is an inner class of the client object, so it must be created through
        // that instance; Set then decodes the record starting at offset 0 of the byte array.
        mGprs = getSmartApplication().getCUserClient().new GPRS_BASE_INFO();
        mGprs.Set(mGprsByte, 0);

        // Must run after decoding, because initView reads gprsSn and addr from mGprs.
        initView();

        // 如果没填设备备注，弹出先填备注信息弹出框
        if (mGprs.isInstalled == 0)
            promptIfInstalledDialog();
    }

    // 如果没填设备备注，弹出先填备注信息弹出框
    private void promptIfInstalledDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.if_device_install));
        builder.setMessage(getString(R.string.device_install_dialog_msg));
        // The OK button forwards the same raw record to the remark screen; the null listener on
        // Cancel just lets the dialog dismiss with no further action.
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent(DeviceFunctionMenuActivity.this, DeviceRemarkInfoActivity.class);
                intent.putExtra("gprs", mGprsByte);
                startActivity(intent);
            }
        });
        builder.setNegativeButton(R.string.cancel, null);
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * Fills the header first: the serial goes through Tools.snByteToString, and the address is
     * decoded as GBK over the whole addr array. The operate, health and due-to-user rows get
     * listeners only when the matching isDisplay helper makes them visible. All other rows are
     * always clickable and check permissions inside onClick.
     */
    private void initView() {
        ((TextView)findViewById(R.id.function_gprs_sn_text)).setText(Tools.snByteToString(mGprs.gprsSn));
        ((TextView)findViewById(R.id.function_gprs_addr_text)).setText(Tools.transferGbkByteToString(mGprs.addr, mGprs.addr.length));

        // 查询历史数据
        ((TextView)findViewById(R.id.function_menu_hoistory_query)).setOnClickListener(this);

        // 显示实时数据
        ((TextView)findViewById(R.id.function_menu_real_device)).setOnClickListener(this);

        // 设备防盗和外壳开盖
        ((TextView)findViewById(R.id.function_check_steal_and_shell_textview)).setOnClickListener(this);

        // 远程操作
        isDisplayOperateItem();
        ((TextView)findViewById(R.id.function_menu_paras_manager)).setOnClickListener(this);

        // 行业信息
        ((TextView)findViewById(R.id.function_menu_industry)).setOnClickListener(this);

        // 维修保养
        ((TextView)findViewById(R.id.function_menu_device_maintenance)).setOnClickListener(this);

        // 设备备注信息
        ((LinearLayout)findViewById(R.id.function_menu_device_remark_info)).setOnClickListener(this);

        // 历史数据统计
        ((TextView)findViewById(R.id.function_menu_data_count)).setOnClickListener(this);

        // 检测设备健康
        isDisplayDeviceHealthyItem();
        ((TextView)findViewById(R.id.function_menu_sensor_detail_state)).setOnClickListener(this);

        // 检测设备欠费
        isDisplayCheckDeviceDuetoUser();

        // 视频监控
        ((TextView)findViewById(R.id.function_menu_device_video)).setOnClickListener(this);

        // 操作前准备
        ((TextView)findViewById(R.id.function_menu_before_run)).setOnClickListener(this);

        // 月结
        ((TextView)findViewById(R.id.function_month_add)).setOnClickListener(this);
    }

    /**
     * A hidden row is given no listener, so the health case in onClick can only fire for users
     * whose limitDebugDevice permission holds.
     */
    private void isDisplayDeviceHealthyItem(){
        if(getLoginedUserLimit().limitDebugDevice()){
            ((TextView)findViewById(R.id.function_menu_device_healthy)).setVisibility(View.VISIBLE);
            ((TextView)findViewById(R.id.function_menu_device_healthy)).setOnClickListener(this);
        }else{
            ((TextView)findViewById(R.id.function_menu_device_healthy)).setVisibility(View.GONE);
        }
    }

    /**
     * Same show-and-wire-or-hide pattern as the health row, driven by the limitDeviceDueToUser
     * permission.
     */
    private void isDisplayCheckDeviceDuetoUser(){
        if(getLoginedUserLimit().limitDeviceDueToUser()){
            ((TextView)findViewById(R.id.function_menu_device_due_to_user)).setVisibility(View.VISIBLE);
            ((TextView)findViewById(R.id.function_menu_device_due_to_user)).setOnClickListener(this);
        }else{
            ((TextView)findViewById(R.id.function_menu_device_due_to_user)).setVisibility(View.GONE);
        }
    }

    // 远程操作显示条件
    private void isDisplayOperateItem(){
        // 用户没有远程操作权限时菜单不显示
        if(getLoginedUserLimit().limitLockDevcie()){
            ((TextView)findViewById(R.id.function_menu_operate_device)).setVisibility(View.VISIBLE);
            ((TextView)findViewById(R.id.function_menu_operate_device)).setOnClickListener(this);
        }else{
            ((TextView)findViewById(R.id.function_menu_operate_device)).setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View v){
        // Dispatches on the clicked view's id; an id with no case falls through to default and
        // does nothing.
        switch(v.getId()){
            case R.id.function_menu_hoistory_query: // 查询历史数据
                queryDeviceHistory();
                break;
            case R.id.function_menu_real_device: // 查看实时数据
                checkRealDeviceState();
                break;
            case R.id.function_menu_sensor_detail_state: // 传感器状态
                // The online check comes first, so an offline device shows the offline dialog even
                // to a user who lacks the sensor-state permission.
                if (mGprs.inited == 1) {
                    showSensorsDetailState();
                } else {
                    promptGprsOffline();
                }
                break;
            case R.id.function_menu_paras_manager: // 远程配置
                // Unlike remote operation, remote configuration opens without checking whether the
                // device is online.
                managerDeviceParas();
                break;
            case R.id.function_menu_industry: // 行业信息
                startActivity(new Intent(this, SetIndustryInfoActivity.class).putExtra("gprs", mGprsByte));
                break;
            case R.id.function_menu_operate_device: // 远程操作
                if (mGprs.inited == 1) {
                    operateDevice();
                } else {
                    promptGprsOffline();
                }
                break;
            case R.id.function_menu_device_video: // 网络视频
                int videoNum = mGprs.videoChanNum;
                // Only 1 to 8 video channels count as having video. For example, 0 or 9 shows the
                // no-video tip, while 3 goes on to the camera permission check. The inner breaks
                // leave the switch at once.
                if (videoNum < 1 || videoNum > 8) {
                    showTip(getString(R.string.no_video_belong_to_device));
                    break;
                }
                if(getLoginedUserLimit().limitCheckCamera()){
                    checkPlatformVideo();
                }else{
                    showTip(getString(R.string.no_permission_to_check_video));
                    break;
                }
                break;
            case R.id.function_menu_device_due_to_user: //用户设备欠费检查
                checkDeviceDueToUser();
                break;
            case R.id.function_menu_device_maintenance: // 维修保养
                repairAndProtectDevice();
                break;
            case R.id.function_menu_device_remark_info: //设备备注信息
                deviceRemarkInfo();
                break;
            case R.id.function_menu_data_count: // 历史数据统计
                // This row is always visible, so the permission is checked on tap and a tip naming
                // the current user explains a refusal.
                if(getLoginedUserLimit().limitSearchHengHistory())
                    countHistoryData();
                else {
                    showTip(getString(R.string.no_limit_calculate_heng_data, getSmartApplication().getUsername()));
                }
                break;
            case R.id.function_check_steal_and_shell_textview:
                checkDeviceStealAndShell();
                break;
            case R.id.function_menu_device_healthy: // 检测设备健康显示
                // The first tap shows device_healthy_layout and sets the flag; the second tap
                // hides it and clears the flag, and taps alternate from then on.
                if(!displayDeviceHealthyItemFlag) {
                    displayDeviceHealthyItemFlag = true;
                    ((LinearLayout)findViewById(R.id.device_healthy_layout)).setVisibility(View.VISIBLE);
                }else{
                    displayDeviceHealthyItemFlag = false;
                    ((LinearLayout)findViewById(R.id.device_healthy_layout)).setVisibility(View.GONE);
                }
                break;
            case R.id.function_menu_before_run: // 操作前准备
                operateBeforeRun();
                break;
            case R.id.function_month_add: // 月结
                monthAdd();
                break;
            default:
                break;
        }
    }

    // 月结
    private void monthAdd(){
        Intent intent = new Intent(this, MonthTotalActivity.class);
        intent.putExtra("gprs", mGprsByte);
        startActivity(intent);
    }

    // 操作前准备
    private void operateBeforeRun(){
        Intent intent = new Intent(this, OperateBeforeRunActivity.class);
        intent.putExtra("gprs", mGprsByte);
        startActivity(intent);
    }

    // 监控视频
    private void checkPlatformVideo() {
        // The video, steal/shell and due-to-user screens receive only the serial bytes under
        // "gprs_sn", not the full record.
        Intent intent = new Intent(this, NetworkVideoInfoActivity.class);
        intent.putExtra("gprs_sn", mGprs.gprsSn);
        startActivity(intent);
    }

    // 防盗和外壳状态
    private void checkDeviceStealAndShell() {
        Intent intent = new Intent(this, CheckStealAndShellActivity.class);
        intent.putExtra("gprs_sn", mGprs.gprsSn);
        startActivity(intent);
    }

    // 进行设备欠费检测
    private void checkDeviceDueToUser(){
        Intent intent = new Intent(this, CheckDeviceDueToUserActivity.class);
        intent.putExtra("gprs_sn", mGprs.gprsSn);
        startActivity(intent);
    }

    // 传感器状态
    private void showSensorsDetailState() {
        // The caller has already confirmed the device is online, so only the permission is checked
        // here.
        if (getLoginedUserLimit().limitCheckSensorsDetailState()) {
            Intent toSensorDetail = new Intent(this, SensorsStateActivity.class);
            toSensorDetail.putExtra("gprs_sn", mGprs.gprsSn);
            toSensorDetail.putExtra("gprs_addr", mGprs.addr);
            startActivity(toSensorDetail);
        } else {
            showTip(getString(R.string.instrument_function_no_limit, getSmartApplication().getUsername()));
        }
    }

    //查询历史数据
    private void queryDeviceHistory(){
        Intent intent=new Intent(this, QueryDeviceHistoryActivity.class);
        intent.putExtra("gprs", mGprsByte);
        startActivity(intent);
    }

    // 远程操作设备
    private void operateDevice() {
        // Types 1 and 14 open the same OperateDeviceActivity, and type 2 opens the K9W screen. Any
        // other devType falls to default, so the tap has no visible effect.
        switch (mGprs.devType) {
            case 1: // D39
                Intent D39_intent = new Intent(this, OperateDeviceActivity.class);
                D39_intent.putExtra("gprs", mGprsByte);
                startActivity(D39_intent);
                break;
            case 14: // D28
                Intent D28_intent = new Intent(this, OperateDeviceActivity.class);
                D28_intent.putExtra("gprs", mGprsByte);
                startActivity(D28_intent);
                break;
            case 2: // K9W
                Intent K9W_intent = new Intent(this, K9W_OperateDeviceActivity.class);
                K9W_intent.putExtra("gprs", mGprsByte);
                startActivity(K9W_intent);
                break;
            default:
                break;
        }
    }

    // 远程配置
    private void managerDeviceParas() {
        // Uses the same type split as operateDevice, with ManagerDeviceParasActivity for 1 and 14
        // and the K9W screen for 2. Any other type starts nothing.
        if (mGprs.devType == 1 || mGprs.devType == 14) {
            Intent intent = new Intent(this, ManagerDeviceParasActivity.class);
            intent.putExtra("gprs", mGprsByte);
            startActivity(intent);
        } else if (mGprs.devType == 2) {
            Intent intent = new Intent(this, K9W_ManagerDeviceParasActivity.class);
            intent.putExtra("gprs", mGprsByte);
            startActivity(intent);
        }
    }

    /**
     * Shared by every row that needs the device online; it formats the serial string into the
     * message, and OK only dismisses the dialog.
     */
    private void promptGprsOffline() {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        alertDialog.setTitle(getString(R.string.instrument_function_gprs_offline_title));
        alertDialog.setIcon(R.drawable.icon_long_offline);
        String sn = Tools.snByteToString(mGprs.gprsSn);
        alertDialog.setMessage(getString(R.string.instrument_function_gprs_offline_message, sn));
        alertDialog.setPositiveButton(R.string.ok, null);
        alertDialog.create().show();
    }

    // 查看实时数据
    private void checkRealDeviceState() {
        // For each supported type, the order is online check, then permission, then launch; both
        // branches pass serial and address and differ only in the target activity. A devType other
        // than 1, 14 or 2 does nothing.
        if (mGprs.devType == 1 || mGprs.devType == 14) {
            if(mGprs.inited == 1) {
                if (getLoginedUserLimit().limitCheckRealDevice()) {
                    Intent toSyncDeviceState = new Intent(this, RealInstrumentActivity.class);
                    toSyncDeviceState.putExtra("gprs_sn", mGprs.gprsSn);
                    toSyncDeviceState.putExtra("gprs_addr", mGprs.addr);
                    startActivity(toSyncDeviceState);
                }else {
                    showTip(getString(R.string.instrument_function_no_limit, getSmartApplication().getUsername()));
                }
            }else{
                promptGprsOffline();
            }
        }else if (mGprs.devType == 2) {
            if(mGprs.inited == 1) {
                if (getLoginedUserLimit().limitCheckRealDevice()) {
                    Intent intent = new Intent(this, K9W_RealInstrumentActivity.class);
                    intent.putExtra("gprs_sn", mGprs.gprsSn);
                    intent.putExtra("gprs_addr", mGprs.addr);
                    startActivity(intent);
                }else {
                    showTip(getString(R.string.instrument_function_no_limit, getSmartApplication().getUsername()));
                }
            }else{
                promptGprsOffline();
            }
        }
    }

    // 维修保养
    private void repairAndProtectDevice(){
        Intent intent=new Intent(this, RepairAndProtectionDeviceActivity.class);
        intent.putExtra("gprs", mGprsByte);
        startActivity(intent);
    }

    // 设备备注信息
    private void deviceRemarkInfo(){
        Intent intent=new Intent(this, DeviceRemarkInfoActivity.class);
        intent.putExtra("gprs", mGprsByte);
        startActivity(intent);
    }

    // 历史数据统计
    private void countHistoryData(){
        Intent intent=new Intent(this, DeviceDataCalculateActivity.class);
        intent.putExtra("gprs", mGprsByte);
        startActivity(intent);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clears the health-panel toggle as the activity is torn down.
        displayDeviceHealthyItemFlag = false;
    }

}
