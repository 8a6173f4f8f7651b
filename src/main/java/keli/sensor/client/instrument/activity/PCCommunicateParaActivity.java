/*
 * Reads and writes a device's PC serial-port parameters (instrument address, baud rate,
 * communication mode, check mode) through the server connection. The device is identified by the
 * "gprs_sn" extra. On creation it requests command 8195 to fill the form from the server's stored
 * copy. The read and write buttons send 4350 and 4351, which wrap a device command behind the
 * serial number. All replies come back through getCmdResponse, keyed by the request code. The
 * spinner listeners keep writeComPara in step with the form, while mComPara holds the last values
 * read and lets an unchanged write be skipped.
 */
package keli.sensor.client.instrument.activity;

import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import keli.sensor.client.app.CTab;
import keli.sensor.client.app.CUserBase;
import keli.sensor.client.app.CUserClient;
import keli.sensor.client.instrument.cmd.CommandHolder;
import keli.sensor.client.instrument.obj.COM_PARA;
import keli.sensor.client.instrument.obj.DevicePara;
import keli.sensor.client.instrument.utils.Tools;
import keli.sensor.client.smartInstrument.R;

/**
 * 实现功能：PC通讯参数的读取和设置
 */

public class PCCommunicateParaActivity extends SuperActivity implements View.OnClickListener {

    private CUserClient mCUserClient;
    /**
     * Device serial number; every request starts with its first 8 bytes (twice for device
     * commands), and replies are only acted on when they echo the same 8 bytes, so it must hold at
     * least 8 bytes.
     */
    private byte[] mGprsSNByte;

    /**
     * Values to be written, in the same 4-byte order the device reports them; [1..3] are filled
     * only by the spinner listeners and [0] only by writePcPara after validation.
     */
    private byte writeComPara[] = new byte[4]; // 串口参数缓冲区 addr baudrate comtype echoflg
    /**
     * Last parameters read: replaced by a new object on an 8195 reply, overwritten in place on a
     * 4350 reply, and compared against writeComPara before any write.
     */
    private COM_PARA mComPara;

    private EditText mPcParaInstrumentAddrEdit; // 仪表地址
    private Spinner mPcParaBaudRateSpinner; // 仪表波特率
    private Spinner mPcParaCommunicateModeSpinner; // 通讯模式
    private Spinner mPcParaCheckModeSpinner; // 校验模式

    private Button mReadPcParaBtn;
    private Button mWritePcParaBtn;

    @Override
    protected void onCreate(Bundle savedInstances) {
        super.onCreate(savedInstances);

        setContentView(R.layout.activity_pc_communicate_para_layout);
        setCustomTitle(getString(R.string.pc_para_title));
        enableTitleBackButton(R.drawable.back_arrow, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        mCUserClient = getSmartApplication().getCUserClient();

        mGprsSNByte = getIntent().getByteArrayExtra("gprs_sn");

        mComPara = new COM_PARA();

        initView();
        // Runs after initView because the reply ends in updateView, which needs the views to
        // exist.
        readPcParaFromServer();
    }

    /**
     * 从服务器读取设备对应的PC通讯参数
     */
    private void readPcParaFromServer(){
        // The payload is just the serial number; the reply is handled under case 8195 in
        // getCmdResponse.
        sendCmdRequest(8195, mGprsSNByte, getString(R.string.waiting_for_loading_info));

    }

    @Override
    protected boolean sendCmdRequest(int cmdCode, byte[] cmdData, String waitingMsg) {
        return super.sendCmdRequest(cmdCode, cmdData, waitingMsg);
    }

    @Override
    protected void getCmdResponse(int sendCmdCode, byte[] realResponse, int resultCode) {
        // The base class handles the reply first; this switch then acts only on the three codes
        // this screen sends, and any other code is ignored.
        super.getCmdResponse(sendCmdCode, realResponse, resultCode);
        switch (sendCmdCode) {
            case 4350: //读PC参数
                if (resultCode == 0) {
                    // Replies of 32 bytes or fewer are reported as abnormal; a reply for a
                    // different serial, or one IsD39Cmd rejects, is dropped without any tip.
                    if (realResponse.length > 32) {
                        byte[] readPcPara = getData(realResponse);
                        byte[] snByte = new byte[8];
                        System.arraycopy(readPcPara, 0, snByte, 0, snByte.length);
                        if (CTab.Equal(mGprsSNByte, 0, snByte, 0, snByte.length)) {
                            byte[] cmd = new byte[readPcPara.length - 8];
                            System.arraycopy(readPcPara, 8, cmd, 0, cmd.length);
                            // The four parameters sit at bytes 5..8 of the device command, e.g.
                            // {1, 4, 0, 2} gives address 1, baud spinner index 2, mode 0, check 2.
                            if (getSmartApplication().getCUserClient().IsD39Cmd(cmd, cmd.length)) {
                                byte[] data = new byte[4];
                                System.arraycopy(cmd, 5, data, 0, 4);
                                // Storing the device's own values makes a later write of the same
                                // values report "not changed" instead of sending.
                                mComPara.set(data, 0);
                                updateView(data);
                                showTip(getString(R.string.pc_para_read_success));
                            }
                        }
                    }else{
                        showTip(getString(R.string.server_data_abnormal));
                    }
                } else {
                    showTip(getResultString(resultCode));
                }
                break;

            case 4351: //写PC参数
                if(resultCode == 0){
                    if(realResponse.length > 32){
                        byte[] writePcPara = getData(realResponse);
                        byte[] snByte = new byte[8];
                        System.arraycopy(writePcPara, 0, snByte, 0, snByte.length);
                        if (CTab.Equal(mGprsSNByte, 0, snByte, 0, snByte.length)) {
                            byte[] cmd = new byte[writePcPara.length - 8];
                            System.arraycopy(writePcPara, 8, cmd, 0, cmd.length);
                            if (getSmartApplication().getCUserClient().IsD39Cmd(cmd, cmd.length)) {
                               // Byte 5 carries the device's write status: 1 is success, 2 is
                               // failure, and any other value shows nothing.
                               if(cmd[5] == 1){
                                   showTip(getString(R.string.write_para_success));
                               }else if(cmd[5] == 2){
                                   showTip(getString(R.string.write_para_fail));
                               }
                            }
                        }
                    }else{
                        showTip(getString(R.string.server_data_abnormal));
                    }
                }else{
                    showTip(getResultString(resultCode));
                }
                break;

            case 8195:
                // There is no length check here: the copy needs realResponse to hold at least 32 +
                // 1080 = 1112 bytes.
                if (resultCode == 0) {
                    byte[] gprsDetailInfoByte = new byte[1080];
                    System.arraycopy(realResponse, 32, gprsDetailInfoByte, 0, gprsDetailInfoByte.length);
                    CUserBase.GPRS_DETAIL_INFO gprsDetailInfo = getSmartApplication().getCUserClient().new GPRS_DETAIL_INFO();
                    gprsDetailInfo.Set(gprsDetailInfoByte, 0);
                    byte[] deviceParaByte = gprsDetailInfo.paraInfo;
                    DevicePara devicePara = new DevicePara();
                    // The device parameters are parsed starting at offset 24 of the paraInfo
                    // block.
                    devicePara.set(deviceParaByte, 24);
                    mComPara = devicePara.comPara;
                    byte[] comParaByte = new byte[4];
                    // The parameters are serialised back to the same 4-byte layout the 4350 reply
                    // uses, so one updateView serves both paths.
                    mComPara.get(comParaByte, 0);
                    updateView(comParaByte);
                } else {
                   showTip(getResultString(resultCode));
                }
                break;

            default:
                break;
        }
    }

    /**
     * 告知主线程从服务器获得的PC参数
     * @param data
     */
    private void updateView(byte[] data){
        // Views may only be touched on the UI thread; runOnUiThread runs the block directly when
        // already on it, otherwise it posts it.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mPcParaInstrumentAddrEdit.setText(String.valueOf(data[0]));
                // Baud codes start at 2, so code 2 selects index 0 and code 5 selects index 3; the
                // baud listener adds the 2 back.
                mPcParaBaudRateSpinner.setSelection((data[1] - 2), true);
                mPcParaCommunicateModeSpinner.setSelection(CTab.ByteToUint8(data[2]), true);
                // The check byte and the mode byte are used directly as spinner indexes, so each
                // array's order must match the device's codes.
                mPcParaCheckModeSpinner.setSelection(data[3], true);
            }
        });
    }

    /**
     * Binds each spinner to its string array and to the listener that turns a position into a
     * parameter code, then wires both buttons to onClick.
     */
    private void initView() {
        String[] baudRateArray = getResources().getStringArray(R.array.pc_para_baud_rate_array);
        String[] communicateModeArray = getResources().getStringArray(R.array.pc_para_communicate_type);
        String[] checkModeArray = getResources().getStringArray(R.array.pc_para_check_type);

        mPcParaInstrumentAddrEdit = (EditText) findViewById(R.id.pc_para_addr_edit);

        mPcParaBaudRateSpinner = (Spinner) findViewById(R.id.spinner_pc_baud_rate);
        ArrayAdapter<String> baudRateAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, baudRateArray);
        mPcParaBaudRateSpinner.setAdapter(baudRateAdapter);
        baudRateAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mPcParaBaudRateSpinner.setOnItemSelectedListener(mBaudRateOnItemSelectedListener);

        mPcParaCommunicateModeSpinner = (Spinner) findViewById(R.id.spinner_pc_communicate_mode);
        ArrayAdapter<String> communicateModeAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, communicateModeArray);
        mPcParaCommunicateModeSpinner.setAdapter(communicateModeAdapter);
        communicateModeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mPcParaCommunicateModeSpinner.setOnItemSelectedListener(mCommunicateModeOnItemSelectedListener);

        mPcParaCheckModeSpinner = (Spinner) findViewById(R.id.spinner_pc_check_mode);
        ArrayAdapter<String> checkModeAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, checkModeArray);
        mPcParaCheckModeSpinner.setAdapter(checkModeAdapter);
        checkModeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mPcParaCheckModeSpinner.setOnItemSelectedListener(mCheckModeOnItemSelectedListener);

        mReadPcParaBtn = (Button) findViewById(R.id.pc_para_read_btn);
        mReadPcParaBtn.setOnClickListener(this);
        mWritePcParaBtn = (Button) findViewById(R.id.pc_para_write_btn);
        mWritePcParaBtn.setOnClickListener(this);
    }

    /**
     * The cast assumes the row view is the TextView from simple_spinner_item. Position 3 stores
     * baud code 5, the inverse of updateView.
     */
    private final AdapterView.OnItemSelectedListener mBaudRateOnItemSelectedListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            ((TextView) view).setGravity(Gravity.CENTER_HORIZONTAL|Gravity.CENTER_VERTICAL);

            writeComPara[1] = (byte) (position + 2);
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {

        }
    };

    /**
     * Stores the position directly as the communication-mode code.
     */
    private final AdapterView.OnItemSelectedListener mCommunicateModeOnItemSelectedListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            ((TextView) view).setGravity(Gravity.CENTER_HORIZONTAL|Gravity.CENTER_VERTICAL);

            writeComPara[2] = (byte) position;
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {

        }
    };

    /**
     * Stores the position directly as the check-mode code.
     */
    private final AdapterView.OnItemSelectedListener mCheckModeOnItemSelectedListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            ((TextView) view).setGravity(Gravity.CENTER_HORIZONTAL|Gravity.CENTER_VERTICAL);

            writeComPara[3] = (byte) position;
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {

        }
    };

    @Override
    public void onClick(View v) {
        // Online state is fetched again on every click; inited == 1 is treated as online, and
        // anything else shows the offline tip.
        CUserBase.GPRS_BASE_INFO gprsBaseInfo = mCUserClient.new GPRS_BASE_INFO();
        mCUserClient.GprsBaseInfo(mGprsSNByte, gprsBaseInfo);
        switch (v.getId()) {
            case R.id.pc_para_read_btn:
                if (gprsBaseInfo.inited == 1) {
                    readPcParaFromDevice();
                } else {
                    gprsOfflineTip(mGprsSNByte);
                }
                break;

            case R.id.pc_para_write_btn:
                // Writing is checked in order: setting permission, then online state, then the
                // serial-number rule; the first check that fails decides the tip shown.
                if(getLoginedUserLimit().limitSettingPara()){
                    if (gprsBaseInfo.inited == 1){
                        if (isAvailableModifyCom()) {
                            writePcPara();
                        }else{
                            showTip(getString(R.string.pc_para_can_not_modify));
                        }
                    }else{
                        gprsOfflineTip(mGprsSNByte);
                    }
                }else{
                    showTip(getString(R.string.write_para_no_limit, getSmartApplication().getUsername()));
                }
                break;

            default:
                break;
        }
    }

    /**
     * 序列号前四个字节均为15的设备不允许修改PC通讯参数
     */
    private boolean isAvailableModifyCom(){
        // Only the first four serial bytes are examined, so mGprsSNByte needs at least 4 bytes; a
        // serial whose first four bytes are each 15 gives false.
        boolean available = true;

        if(mGprsSNByte[0] == 15){
            if(mGprsSNByte[1] == 15){
                if(mGprsSNByte[2] == 15){
                    if(mGprsSNByte[3] == 15){
                        available = false;
                    }
                }
            }
        }

        return available;
    }

    /**
     * 从设备读取PC通讯参数
     */
    private void readPcParaFromDevice() {
        // Layout: serial at 0..7, serial again at 8..15, packed command from 16; with 23 bytes the
        // command must pack to at most 7 bytes or the copy throws.
        byte[] sendData = new byte[23];
        System.arraycopy(mGprsSNByte, 0, sendData, 0, 8);
        System.arraycopy(mGprsSNByte, 0, sendData, 8, 8);
        CommandHolder command = new CommandHolder((byte) 2, (byte) 10);
        System.arraycopy(command.packCommand(), 0, sendData, 16, command.packCommand().length);
        sendCmdRequest(4350, sendData, getString(R.string.waiting_for_loading_info));
    }

    /**
     * 写PC通讯参数
     */
    private void writePcPara(){
        // The address must pass Tools.isNumeric and lie in 0..99: "42" stores 42, while "120" or
        // "" shows the input error and returns before anything is sent.
        String addr = mPcParaInstrumentAddrEdit.getEditableText().toString().trim();
        if(Tools.isNumeric(addr)){
            int paraAddr = Integer.parseInt(addr);
            if(paraAddr >= 0 && paraAddr <= 99){
                writeComPara[0] = (byte) paraAddr;
            }else{
                showTip(getString(R.string.pc_para_addr_input_error));
                return;
            }
        }else{
            showTip(getString(R.string.pc_para_addr_input_error));
            return;
        }

        byte oldComParaData[] = new byte[4];
        mComPara.get(oldComParaData, 0);

        // All four bytes are compared: if the form still shows exactly what was last read, no
        // request is sent.
        if(!CTab.Equal(writeComPara, 0, oldComParaData, 0, 4)){
            CommandHolder command = new CommandHolder((byte) 3, (byte) 2, writeComPara);
            byte[] commandData = command.packCommand();
            // Unlike the read request, this buffer is sized from the packed command, so its length
            // follows the command.
            byte[] sendWriteData = new byte[16 + commandData.length];
            System.arraycopy(mGprsSNByte, 0, sendWriteData, 0, 8);
            System.arraycopy(mGprsSNByte, 0, sendWriteData, 8, 8);
            System.arraycopy(commandData, 0, sendWriteData, 16, commandData.length);
            sendCmdRequest(4351, sendWriteData, getString(R.string.waiting_for_loading_info));
        }else{
            showTip(getString(R.string.pc_para_not_changed));
        }
    }

    @Override
    protected void onDestroy() {
        // Drops the activity's references before the base class tears down.
        writeComPara = null;
        mCUserClient = null;
        super.onDestroy();
    }

}
