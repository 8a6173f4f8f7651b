/*
 * Shows a device's theft and shell-opening flags and time, read either from the server or directly
 * from the device. On start the SN from the intent is sent as command 8195. The reply's device
 * data block supplies a 4-byte status and an 8-byte time. The refresh button re-checks the
 * device's online state and, if online, sends a packed device command wrapped in 16 bytes of SN as
 * command 4350. Both replies are reduced to the same 12-byte layout and drawn by updateView on the
 * UI thread, so the two sources render identically.
 */
package keli.sensor.client.instrument.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import keli.sensor.client.app.CTab;
import keli.sensor.client.app.CUserBase;
import keli.sensor.client.app.CUserClient;
import keli.sensor.client.instrument.cmd.CommandHolder;
import keli.sensor.client.instrument.obj.DeviceData;
import keli.sensor.client.instrument.utils.Tools;
import keli.sensor.client.smartInstrument.R;

public class CheckStealAndShellActivity extends SuperActivity {

    private TextView mOpenShellCheckBattleState_text;//用于表示当前电池是否处于正常状态
    private TextView mOpenShellCheckCircuitText;//用于表示当前开关盖检查控制电路是否处于正常状态
    private TextView mOpenShellCheckCurrentStateText;//用于表示当前开关盖是否处于开盖状态
    private TextView mOpenShellCheckOpenHistoryText;//用于表示当前是否有开盖事件
    private TextView mOpenShellDateAndTimeText;//用于表示当前开盖时间
    private TextView mStealCurrentStateEnableText;//用于表示当前设备是否处于被盗欠压状态
    private TextView mStealHistoryEnableText;//用于表示当前被盗欠压事件是否被置为有效状态
    /**
     * Set to null in onDestroy; the 8195 handler checks for null so a reply arriving after
     * destruction is dropped.
     */
    private CUserClient mCUserClient = null;
    private byte[] mGprsSNByte = null;
    
    @Override
    protected void onCreate(Bundle savedInstances) {
        super.onCreate(savedInstances);
        setContentView(R.layout.activity_check_steal_and_shell_layout);
        setCustomTitle(getString(R.string.steal_state_title));
        mCUserClient = getSmartApplication().getCUserClient();
        mGprsSNByte = getIntent().getByteArrayExtra("gprs_sn");
        enableTitleBackButton(R.drawable.back_arrow, new android.view.View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        enableTitleFunctionButton(R.drawable.icon_refresh_info, new android.view.View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                // Online state is queried afresh on every tap, unlike the initial server read,
                // which is sent without checking.
                CUserBase.GPRS_BASE_INFO gprsBaseInfo = mCUserClient.new GPRS_BASE_INFO();
                mCUserClient.GprsBaseInfo(mGprsSNByte, gprsBaseInfo);
                if (gprsBaseInfo.inited == 1) {
                    readStealAndOpenShellStateFromDevice();
                } else {
                    gprsOfflineTip(mGprsSNByte);
                }
            }
        });
        initView();
        // initView must come first, because the response path writes into the text views it looks
        // up.
        readStealAndShellStateFromServer();
    }
    
    @Override
    protected boolean sendCmdRequest(int cmdCode, byte[] cmdData,String waitingMsg) {
        return super.sendCmdRequest(cmdCode, cmdData, waitingMsg);
    }
    private void readStealAndShellStateFromServer() {
        // Command 8195 carries only the 8-byte SN and is answered from the server's stored device
        // data.
        sendCmdRequest(8195,mGprsSNByte, getString(R.string.waiting_for_loading_info));
    }
    
    private void initView() {
        mStealHistoryEnableText = (TextView) findViewById(R.id.steal_history_enable_text);
        mStealCurrentStateEnableText = (TextView) findViewById(R.id.steal_current_state_enable_text);
        mOpenShellCheckCircuitText = (TextView) findViewById(R.id.open_shell_check_circuit_state_text);
        mOpenShellCheckBattleState_text = (TextView) findViewById(R.id.open_shell_check_battle_state_text);
        mOpenShellCheckCurrentStateText = (TextView) findViewById(R.id.open_shell_check_current_state_text);
        mOpenShellCheckOpenHistoryText = (TextView) findViewById(R.id.open_shell_check_open_history_text);
        mOpenShellDateAndTimeText = (TextView) findViewById(R.id.open_shell_date_and_time_text);
    }
    
    private void readStealAndOpenShellStateFromDevice() {
        // The packed command is appended after the SN header below; its meaning is defined by
        // CommandHolder.
        CommandHolder command = new CommandHolder((byte)2,(byte)13);
        byte[] steal = command.packCommand();
        // Layout: bytes 0–7 hold the SN, bytes 8–15 hold the SN again, and the packed command
        // follows from byte 16. A 10-byte command therefore gives 26 bytes. mGprsSNByte must hold
        // at least 8 bytes.
        byte[] sendData = new byte[steal.length + 16];
        System.arraycopy(mGprsSNByte, 0, sendData, 0, 8);
        System.arraycopy(mGprsSNByte, 0, sendData, 8, 8);
        System.arraycopy(steal, 0, sendData, 16, steal.length);
        sendCmdRequest(4350, sendData, getString(R.string.waiting_for_loading_info));
    }
    
    private void updateView(final byte[] data) {
        runOnUiThread(new Runnable() {
            
            @Override
            public void run() {
                //通过十进制换算为二进制来查看一个字节中的每一位，通过位运算
                if ((data[0] & 1) == 1) {
                    mStealHistoryEnableText.setText(getResources().getStringArray(R.array.steal_history_enable_array)[1]);
                    LinearLayout stealTimeLinearlayout = (LinearLayout) findViewById(R.id.linearlayout_shell_time);
                    stealTimeLinearlayout.setVisibility(View.VISIBLE);
                    byte[] time = new byte[8];
                    // The 8 time bytes sit at offsets 4–11 of data and are shown only when bit 0
                    // is set; otherwise the time row is hidden.
                    System.arraycopy(data, 4, time, 0, time.length);
                    mOpenShellDateAndTimeText.setText(Tools.transformByteTimeToString(time));
                } else {
                    mStealHistoryEnableText.setText(getResources().getStringArray(R.array.steal_history_enable_array)[0]);
                    LinearLayout stealTimeLinearlayout = (LinearLayout) findViewById(R.id.linearlayout_shell_time);
                    stealTimeLinearlayout.setVisibility(View.GONE);
                }
                
                if ((data[0] & (1<<1)) == (1<<1)) {
                    mStealCurrentStateEnableText.setText(getResources().getStringArray(R.array.steal_current_state_enable_array)[1]);
                } else {
                    mStealCurrentStateEnableText.setText(getResources().getStringArray(R.array.steal_current_state_enable_array)[0]);
                }
                
                if ((data[0] & (1<<2)) == (1<<2)) {
                    mOpenShellCheckCircuitText.setText(getResources().getStringArray(R.array.open_shell_check_circuit_array)[1]);
                } else {
                    mOpenShellCheckCircuitText.setText(getResources().getStringArray(R.array.open_shell_check_circuit_array)[0]);
                }
                
                if ((data[0] & (1<<3)) == (1<<3)) {
                    mOpenShellCheckBattleState_text.setText(getResources().getStringArray(R.array.open_shell_check_battle_state_array)[1]);
                } else {
                    mOpenShellCheckBattleState_text.setText(getResources().getStringArray(R.array.open_shell_check_battle_state_array)[0]);
                }
                
                if ((data[0] & (1<<4)) == (1<<4)) {
                    mOpenShellCheckCurrentStateText.setText(getResources().getStringArray(R.array.open_shell_check_current_state_array)[1]);
                } else {
                    mOpenShellCheckCurrentStateText.setText(getResources().getStringArray(R.array.open_shell_check_current_state_array)[0]);
                }
                if ((data[0] & (1<<5)) == (1<<5)) {
                    mOpenShellCheckOpenHistoryText.setText(getResources().getStringArray(R.array.open_shell_check_open_history_array)[1]);
                } else {
                    mOpenShellCheckOpenHistoryText.setText(getResources().getStringArray(R.array.open_shell_check_open_history_array)[0]);
                }
            }
        });
    }
    
    @Override
    protected void getCmdResponse(int sendCmdCode, byte[] realResponse,
            int resultCode) {
        super.getCmdResponse(sendCmdCode, realResponse, resultCode);
        switch (sendCmdCode) {
        case 8195:
            // Guards against use after onDestroy has cleared the client.
            if (mCUserClient == null) {
                break;
            }
            if (resultCode == 0) {
                // The 1080-byte detail block starts after a 32-byte header. Its gprsData supplies
                // the first 324 bytes that DeviceData parses.
                byte[]gprsDetailInfoByte = new byte[1080];
                System.arraycopy(realResponse, 32, gprsDetailInfoByte, 0, gprsDetailInfoByte.length);
                CUserBase.GPRS_DETAIL_INFO gprsDetailInfo = mCUserClient.new GPRS_DETAIL_INFO();
                gprsDetailInfo.Set(gprsDetailInfoByte, 0);
                byte[] deviceDataByte = new byte[324];
                System.arraycopy(gprsDetailInfo.gprsData, 0, deviceDataByte, 0, deviceDataByte.length);
                DeviceData deviceData = new DeviceData();
                deviceData.set(deviceDataByte, 0);
                // Packs the status into bytes 0–3 and the time into bytes 4–11, the layout
                // updateView reads. biStat must fit in 4 bytes and biTime in 8, or arraycopy
                // throws.
                byte[] data = new byte[12];
                System.arraycopy(deviceData.biStat, 0, data, 0, deviceData.biStat.length);
                System.arraycopy(deviceData.biTime, 0, data, 4, deviceData.biTime.length);
                updateView(data);
            } else {
                showTip(getResultString(resultCode));
            }
            break;
        case 4350:
            if (resultCode == 0) {
                // The payload starts with the 8-byte SN of the replying device, followed by the
                // device's command bytes.
                byte[] stealAndOpenShell = getData(realResponse);
                byte[] snByte = new byte[8];
                System.arraycopy(stealAndOpenShell, 0, snByte, 0, snByte.length);
                // Replies for any other SN are ignored silently, with no tip.
                if (CTab.Equal(mGprsSNByte, 0, snByte, 0, snByte.length)) {
                    byte[] cmd = new byte[stealAndOpenShell.length - 8];
                    System.arraycopy(stealAndOpenShell, 8, cmd, 0, cmd.length);
                    // Only a reply accepted by IsD39Cmd updates the view and shows the success
                    // tip; anything else is dropped without a message.
                    if (getSmartApplication().getCUserClient().IsD39Cmd(cmd,
                            cmd.length)) {
                        byte[] data = new byte[12];//布尔型值4个字节，占32位；数据长度我们指定为12个字节也就是96位。
                        // The 12 state bytes begin at offset 5 of the command, so cmd must be at
                        // least 17 bytes long.
                        System.arraycopy(cmd, 5, data, 0, data.length);
                        updateView(data);
                        showTip(getString(R.string.refresh_steal_state_success));
                    }
                }
            } else {
                showTip(getResultString(resultCode));
            }
            break;

        default:
            break;
        }
    }
    
    @Override
    protected void onDestroy() {
        // Clearing the client before super.onDestroy makes any later 8195 reply hit the null check
        // and stop.
        mCUserClient = null;
        super.onDestroy();
    }
}
