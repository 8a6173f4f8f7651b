/*
 * Edits a device's network parameters through the server. onCreate requests the unit's detailed
 * info with command 8195 using the "gprs_sn" extra. The Read and Write buttons send a packed
 * CommandHolder as commands 4350 and 4351, each prefixed by the serial twice, and getCmdResponse
 * routes the replies by command code, parses NET_PARA and shows it through updateView. networkPara
 * is the shared byte image: updateView refills it from each parameter set read, the switch
 * listener and writeNetworkPara patch it from the controls, and a write is skipped when it still
 * equals mNetPara.
 */
package keli.sensor.client.instrument.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import keli.sensor.client.app.CTab;
import keli.sensor.client.app.CUserBase;
import keli.sensor.client.app.CUserClient;
import keli.sensor.client.instrument.cmd.CommandHolder;
import keli.sensor.client.instrument.obj.DevicePara;
import keli.sensor.client.instrument.obj.NET_PARA;
import keli.sensor.client.instrument.utils.Tools;
import keli.sensor.client.instrument.widget.IpEditText;
import keli.sensor.client.instrument.widget.OrientationSupportSwitch;
import keli.sensor.client.smartInstrument.R;

public class NetworkParaActivity extends SuperActivity implements View.OnClickListener{

    private CUserClient mCUserClient = null;
    private byte[] mGprsSnByte = null;

    /**
     * Written into networkPara when the user turns the switch on; turning it off writes 0.
     */
    private static final int NETWORK_ON = 1;

    private IpEditText mIpAddress;
    private IpEditText mDefaultGateWay;
    private IpEditText mSubnetMask;
    private IpEditText mRemoteHost;
    private EditText mRemotePort;
    private OrientationSupportSwitch mNetworkEnableSwitch = null;

    private Button mReadBtn;
    private Button mWriteBtn;

    /**
     * This is the 28-byte image written to the device. Offsets 0-3 hold the IP, 4-7 the gateway,
     * 8-11 the mask, 20-23 the host, 24-25 the port and 26 the enable flag. updateView fills it
     * from the parameters read, so the other bytes are written back as read.
     */
    private byte[] networkPara = new byte[28];
    /**
     * The last parameters read. writeNetworkPara compares against it, so before any successful
     * read it is a default NET_PARA.
     */
    private NET_PARA mNetPara = new NET_PARA();

    @Override
    protected void onCreate(Bundle savedInstances) {
        super.onCreate(savedInstances);
        setContentView(R.layout.activity_network_para_layout);

        setCustomTitle(getString(R.string.network_para_title));
        enableTitleBackButton(R.drawable.back_arrow, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        mCUserClient = getSmartApplication().getCUserClient();
        mGprsSnByte = getIntent().getByteArrayExtra("gprs_sn");

        initView();
        readNetworkParaFromServer();
    }

    private void readNetworkParaFromServer() {
        sendCmdRequest(8195, mGprsSnByte, getString(R.string.waiting_for_loading_info));
    }

    @Override
    protected boolean sendCmdRequest(int cmdCode, byte[] cmdData, String waitingMsg) {
        return super.sendCmdRequest(cmdCode, cmdData, waitingMsg);
    }

    private void initView() {
        mIpAddress = ((IpEditText) findViewById(R.id.ipEdit_ip_address));
        mDefaultGateWay = (IpEditText) findViewById(R.id.ipEdit_gateway);
        mSubnetMask = ((IpEditText) findViewById(R.id.ipEdit_subnet_mask));
        mRemoteHost = ((IpEditText) findViewById(R.id.ipEdit_remote_host));
        mRemotePort = (EditText) findViewById(R.id.network_remote_port_edit);
        mNetworkEnableSwitch = (OrientationSupportSwitch) findViewById(R.id.network_function_enable_switch);
        mNetworkEnableSwitch.setOnCheckedChangeListener(mCheckChangedListener);

        mReadBtn = (Button) findViewById(R.id.network_para_read);
        mReadBtn.setOnClickListener(this);
        mWriteBtn = (Button) findViewById(R.id.network_para_write);
        mWriteBtn.setOnClickListener(this);
    }

    private OrientationSupportSwitch.OnCheckedChangeListener mCheckChangedListener = new OrientationSupportSwitch.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(OrientationSupportSwitch buttonView, boolean isChecked, boolean fromUser) {
            // Changes not flagged fromUser leave the flag byte as updateView copied it from the
            // parameters read.
            if (fromUser) {
                if (isChecked) {
                    networkPara[26] = NETWORK_ON;
                } else {
                    networkPara[26] = 0;
                }
            }
        }
    };

    @Override
    public void onClick(View view) {

        // A fresh base-info snapshot is fetched on every click; inited == 1 is the online test
        // both buttons use before sending anything.
        CUserBase.GPRS_BASE_INFO gprsBaseInfo = mCUserClient.new GPRS_BASE_INFO();
        mCUserClient.GprsBaseInfo(mGprsSnByte, gprsBaseInfo);

        switch (view.getId()) {
            case R.id.network_para_read: //读取
                if (gprsBaseInfo.inited == 1) {
                    readNetworkPara();
                } else {
                    gprsOfflineTip(mGprsSnByte);
                }
                break;
            case R.id.network_para_write: //保存
                // The permission check comes before the online check, so a user without setting
                // rights gets the permission tip even when the unit is offline.
                if (getLoginedUserLimit().limitSettingPara()) {
                    if (gprsBaseInfo.inited == 1) {
                        writeNetworkPara();
                    } else {
                        gprsOfflineTip(mGprsSnByte);
                    }

                } else {
                    showTip(getString(R.string.write_para_no_limit, getSmartApplication().getUsername()));
                }

                break;
        }
    }

    private void readNetworkPara() {
        // Layout: the serial at 0 and again at 8, then the packed command from 16; the packed
        // command must be at most 7 bytes or arraycopy throws.
        byte[] sendData = new byte[23];

        //设备序列号
        System.arraycopy(mGprsSnByte, 0, sendData, 0, 8);
        System.arraycopy(mGprsSnByte, 0, sendData, 8, 8);

        CommandHolder command = new CommandHolder((byte) 2, (byte) 11);
        byte[] toD39Cmd = command.packCommand();
        System.arraycopy(toD39Cmd, 0, sendData, 16, toD39Cmd.length);

        //发送
        sendCmdRequest(4350, sendData, getString(R.string.waiting_for_loading_info));
    }

    /**
     * The four addresses are copied into networkPara before the port is checked, so a rejected
     * port still leaves them there; only bytes 24-25 depend on checkHostPortFormat succeeding.
     */
    private void writeNetworkPara() {

        //ip address
        byte[] ip = new byte[4];
        mIpAddress.getText(ip);
        System.arraycopy(ip, 0, networkPara, 0, 4);
        //gateway
        byte[] gateway = new byte[4];
        mDefaultGateWay.getText(gateway);
        System.arraycopy(gateway, 0, networkPara, 4, 4);
        //subnet mask
        byte[] maskip = new byte[4];
        mSubnetMask.getText(maskip);
        System.arraycopy(maskip, 0, networkPara, 8, 4);
        //host IP address
        byte[] hostIp = new byte[4];
        mRemoteHost.getText(hostIp);
        System.arraycopy(hostIp, 0, networkPara, 20, 4);
        if (checkHostPortFormat()) {

            // mNetPara is serialised into the same 28-byte layout so that a byte-for-byte compare
            // detects any edit; e.g. changing only the port differs at bytes 24-25 and triggers a
            // write.
            byte[] oldNetworkPara = new byte[28];
            mNetPara.get(oldNetworkPara, 0);

            if (!CTab.Equal(oldNetworkPara, 0, networkPara, 0, networkPara.length)) {
                CommandHolder command = new CommandHolder((byte) 3, (byte) 3, networkPara);
                byte[] commandByte = command.packCommand();
                // 16 extra bytes hold the serial twice ahead of the packed command, the same
                // prefix used by the read request.
                byte[] writeData = new byte[commandByte.length + 16];

                System.arraycopy(mGprsSnByte, 0, writeData, 0, 8);
                System.arraycopy(mGprsSnByte, 0, writeData, 8, 8);
                System.arraycopy(commandByte, 0, writeData, 16, commandByte.length);
                sendCmdRequest(4351, writeData, getString(R.string.waiting_for_write_para));
            } else {
                showTip(getString(R.string.network_para_not_changed));
            }
        }

    }

    /**
     * Accepts 1024 to 65535 except 8080, and each rejection shows one tip and returns false. On
     * success the port is written into bytes 24-25 as a short; e.g. 50000 casts to -15536, but its
     * 16 bits are the same.
     */
    private boolean checkHostPortFormat() {

        boolean result = false;
        String portStr = mRemotePort.getEditableText().toString().trim();

        if (Tools.isNumeric(portStr)) {
            int port = Integer.parseInt(portStr);
            if (port < 1024 || port > 65535) {
                showTip(getString(R.string.network_port_format_err));
            } else if (port == 8080) {
                showTip(getString(R.string.network_port_not_8080));
            } else {
                byte[] bin = new byte[2];
                CTab.ShortToBin(bin, 0, (short) port);
                System.arraycopy(bin, 0, networkPara, 24, 2);
                result = true;
            }
        } else {
            showTip(getString(R.string.network_port_format_err));
        }

        return result;
    }

    @Override
    protected void getCmdResponse(int sendCmdCode, final byte[] realResponse, int resultCode) {
        super.getCmdResponse(sendCmdCode, realResponse, resultCode);
        switch (sendCmdCode) {

            case 8195:
                if (resultCode == 0) {
                    // The detail block is the 1080 bytes after the 32-byte header; its paraInfo is
                    // decoded from offset 24 into DevicePara, whose netPara replaces mNetPara.
                    byte[] gprsDetailInfoByte = new byte[1080]; //size: 1080
                    System.arraycopy(realResponse, 32, gprsDetailInfoByte, 0, gprsDetailInfoByte.length);

                    CUserBase.GPRS_DETAIL_INFO gprsDetailInfo = getSmartApplication().getCUserClient().new GPRS_DETAIL_INFO();
                    gprsDetailInfo.Set(gprsDetailInfoByte, 0);
                    byte[] deviceParaByte = gprsDetailInfo.paraInfo;
                    DevicePara devicePara = new DevicePara();
                    devicePara.set(deviceParaByte, 24);
                    mNetPara = devicePara.netPara;

                    updateView(mNetPara);
                } else {
                    // A failed 8195 request leaves mNetPara and the views unchanged; only a tip is
                    // shown.
                    showTip(getResultString(resultCode));
                }
                break;

            case 4350:

                if (resultCode == 0) {
                    // The data from getData starts with an 8-byte serial; replies for another unit
                    // fail the compare and are dropped without a tip.
                    if (realResponse.length > 32) {
                        byte[] data = getData(realResponse);
                        byte[] snByte = new byte[8];
                        System.arraycopy(data, 0, snByte, 0, snByte.length);

                        if (CTab.Equal(mGprsSnByte, 0, snByte, 0, snByte.length)) {
                            // cmd is the device command that follows the serial, and IsD39Cmd must
                            // accept it before anything is parsed.
                            byte[] cmd = new byte[data.length - 8];
                            System.arraycopy(data, 8, cmd, 0, cmd.length);
                            if (getSmartApplication().getCUserClient().IsD39Cmd(cmd, cmd.length)) {
                                // The parameter fields start at offset 5 of the device command;
                                // updateView also copies them into networkPara, so the next write
                                // compares against these values.
                                mNetPara.set(cmd, 5);
                                updateView(mNetPara);
                                showTip(getString(R.string.read_network_para_success));
                            }
                        }
                    } else {
                        showTip(getString(R.string.server_data_abnormal));
                    }
                } else {
                    showTip(getResultString(resultCode));
                }
                break;

            case 4351:

                if (resultCode == 0) {
                    if (realResponse.length > 32) {
                        byte[] data = getData(realResponse);
                        byte[] responseSNByte = new byte[8];
                        System.arraycopy(data, 0, responseSNByte, 0, responseSNByte.length);

                        if (CTab.Equal(mGprsSnByte, 0, responseSNByte, 0, responseSNByte.length)) {
                            byte[] cmd = new byte[data.length - 8];
                            System.arraycopy(data, responseSNByte.length, cmd, 0, cmd.length);
                            if (getSmartApplication().getCUserClient().IsD39Cmd(cmd, cmd.length)) {
                                // Byte 5 of the device reply is the write status: 1 shows success
                                // and 2 shows failure, while any other value shows no tip.
                                if (cmd[5] == 1) {
                                    showTip(getString(R.string.write_para_success));
                                } else if (cmd[5] == 2) {
                                    showTip(getString(R.string.write_para_fail));
                                }
                            }
                        }
                    } else {
                        showTip(getString(R.string.server_data_abnormal));
                    }
                } else {
                    showTip(getResultString(resultCode));
                }
                break;
        }
    }

    /**
     * networkPara is refilled from netPara first, on the calling thread, so the next write starts
     * from the values just read; only the widget updates are posted with runOnUiThread.
     */
    private void updateView(final NET_PARA netPara) {
        netPara.get(networkPara, 0);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The switch shows on only when Switch is exactly 1.
                mNetworkEnableSwitch.setChecked(netPara.Switch == 1);
                mIpAddress.setText(netPara.IPAddress);
                mDefaultGateWay.setText(netPara.GateWayAddress);
                mSubnetMask.setText(netPara.MaskAddress);
                mRemoteHost.setText(netPara.HostIPAddress);
                mRemotePort.setText(String.valueOf(netPara.Port));
            }
        });

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The references are cleared once the activity is destroyed.
        mGprsSnByte = null;
        mNetPara = null;
        mCUserClient = null;
    }
}
