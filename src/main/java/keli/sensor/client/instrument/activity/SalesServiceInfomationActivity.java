/*
 * Shows and edits the sales-service contact stored on one device, whose serial-number bytes arrive
 * in the "gprs_sn" intent extra. Both requests start with that serial number twice, followed by a
 * CommandHolder packet. A read (code 4350) sends type 2,2 with no data, and a write (code 4351)
 * sends type 3,4 carrying a 68-byte DeviceSalesServiceInfo. A reply is used only when the first 8
 * bytes of getData's payload equal the serial number and the rest passes IsD39Cmd; a read then
 * fills the three fields, and a write reports its status byte.
 */
package keli.sensor.client.instrument.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import keli.sensor.client.app.CTab;
import keli.sensor.client.app.CUserClient;
import keli.sensor.client.instrument.cmd.CommandHolder;
import keli.sensor.client.instrument.obj.DeviceSalesServiceInfo;
import keli.sensor.client.instrument.utils.Tools;
import keli.sensor.client.smartInstrument.R;

/**
 * 设备客服信息页面
 */
public class SalesServiceInfomationActivity extends SuperActivity implements View.OnClickListener{

    /**
     * Device serial number from the intent; the request layout and the reply comparison both rely
     * on it being 8 bytes long.
     */
    private byte[] mGprsSNByte = null;
    
    private EditText mRemarkCompanyEditText = null;
    private EditText mRemarkPeopleEditText = null;
    private EditText mRemarkPhoneEditText = null;

    /**
     * Taken from the application at creation and used only to check reply commands; once it is
     * null, replies no longer update the screen or show a status.
     */
    private CUserClient mCUserClient = null;
    
    @Override
    protected void onCreate(Bundle savedInstances) {
        super.onCreate(savedInstances);
        setContentView(R.layout.activity_device_service_info_layout);
        setCustomTitle(getString(R.string.sales_service_title));
        enableTitleBackButton(R.drawable.back_arrow, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        mCUserClient = getSmartApplication().getCUserClient();
        
        mGprsSNByte = getIntent().getByteArrayExtra("gprs_sn");
        
        initView();
    }
    
    private void initView(){
        mRemarkCompanyEditText = (EditText) findViewById(R.id.sales_service_company_name_edit);
        mRemarkPeopleEditText = (EditText) findViewById(R.id.sales_service_people_name_edit);
        mRemarkPhoneEditText = (EditText) findViewById(R.id.sales_service_phone_edit);
        Button readBtn = (Button) findViewById(R.id.read_sales_service_info_btn);
        readBtn.setOnClickListener(this);
        Button writeBtn = (Button) findViewById(R.id.write_sales_service_info_btn);
        writeBtn.setOnClickListener(this);
    }
    
    private void updateView(final DeviceSalesServiceInfo salesServiceInfo){
        runOnUiThread(new Runnable() {
            
            @Override
            public void run() {
                // All three fields are decoded from GBK over the whole length of their fixed-size
                // arrays.
                mRemarkCompanyEditText.setText(Tools.transferGbkByteToString(salesServiceInfo.deviceCompanyName, salesServiceInfo.deviceCompanyName.length));
                mRemarkPeopleEditText.setText(Tools.transferGbkByteToString(salesServiceInfo.deviceContactPeople, salesServiceInfo.deviceContactPeople.length));
                final String phone = Tools.transferGbkByteToString(salesServiceInfo.deviceContactPhone, salesServiceInfo.deviceContactPhone.length);
                mRemarkPhoneEditText.setText(phone);
                // The call icon is shown and wired only when a phone number was read; a click
                // starts ACTION_CALL with a tel: URI built from that number.
                if(!phone.equals("")){
                    ImageView callPhone = (ImageView) findViewById(R.id.call_service_phone_img);
                    callPhone.setVisibility(View.VISIBLE);
                    callPhone.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:"+phone));
                            startActivity(intent);
                        }
                    });
                }
            }
        });
    }
    
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.read_sales_service_info_btn:
                readDeviceSalesServiceInfo();
                break;
            case R.id.write_sales_service_info_btn:
                // Reading is open to any user, but writing needs the limitModifySaleInfo
                // permission; without it, a tip naming the current user is shown and nothing is
                // sent.
                if(getLoginedUserLimit().limitModifySaleInfo()){
                    writeDeviceRemarkInfo();
                }else{
                    showTip(getString(R.string.write_para_no_limit, getSmartApplication().getUsername()));
                }
                break;

            default:
                break;
        }
    }

    @Override
    protected boolean sendCmdRequest(int cmdCode, byte[] cmdData, String waitingMsg) {
        return super.sendCmdRequest(cmdCode, cmdData, waitingMsg);
    }

    @Override
    protected void getCmdResponse(int sendCmdCode, byte[] realResponse, int resultCode) {
        super.getCmdResponse(sendCmdCode, realResponse, resultCode);
        switch (sendCmdCode) {
        case 4350:
            if (resultCode == 0){
                // A reply of 32 bytes or fewer counts as abnormal data; a longer one is unwrapped
                // by getData before the serial-number check.
                if (realResponse.length > 32) {
                    byte[] serviceInfoRes = getData(realResponse);
                    byte[] snByte = new byte[8];
                    System.arraycopy(serviceInfoRes, 0, snByte, 0, snByte.length);
                    // A reply for another device is dropped without a tip, as is a command that
                    // IsD39Cmd rejects.
                    if(CTab.Equal(snByte, 0, mGprsSNByte, 0, snByte.length)) {
                        byte[] cmd = new byte[serviceInfoRes.length - 8];
                        System.arraycopy(serviceInfoRes, 8, cmd, 0, cmd.length);
                        if (mCUserClient != null && mCUserClient.IsD39Cmd(cmd, cmd.length)) {
                            // The 68-byte record starts 5 bytes into the command, which is the
                            // same size the write path packs.
                            byte[] salesService = new byte[68];
                            System.arraycopy(cmd, 5, salesService, 0, salesService.length);
                            DeviceSalesServiceInfo salesServiceInfo = new DeviceSalesServiceInfo();
                            salesServiceInfo.set(salesService, 0);
                            updateView(salesServiceInfo);
                        }
                    }
                }else{
                    showTip(getString(R.string.server_data_abnormal));
                }
            }else{
                showTip(getResultString(resultCode));
            }
            break;
        case 4351:
            if (resultCode == 0){
                if (realResponse.length > 32) {
                    byte[] writeRemarkRes = getData(realResponse);
                    byte[] snByte = new byte[8];
                    System.arraycopy(writeRemarkRes, 0, snByte, 0, snByte.length);
                    if(CTab.Equal(snByte, 0, mGprsSNByte, 0, snByte.length)) {
                        byte[] cmd = new byte[writeRemarkRes.length - snByte.length];
                        System.arraycopy(writeRemarkRes, snByte.length, cmd, 0, cmd.length);
                        if(mCUserClient != null && mCUserClient.IsD39Cmd(cmd, cmd.length)){
                            // Byte 5 of the command is the write status: 0x01 shows success, 0x02
                            // shows failure, and any other value shows nothing.
                            if(cmd[5]==0x01){
                                showTip(getString(R.string.write_para_success));
                            }else if(cmd[5]==0x02){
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

        default:
            break;
        }
    }
    
    private void readDeviceSalesServiceInfo(){
        // The serial number goes at 0 and again at offset 8 for an 8-byte serial, then the packed
        // command at 16; 23 bytes leave room for a command of at most 7 bytes, and a longer one
        // makes arraycopy throw.
        byte[] sendData = new byte[23];
        System.arraycopy(mGprsSNByte, 0, sendData, 0, mGprsSNByte.length);
        System.arraycopy(mGprsSNByte, 0, sendData, mGprsSNByte.length, mGprsSNByte.length);
        CommandHolder command = new CommandHolder((byte) 2, (byte) 2);
        byte[] data = command.packCommand();
        System.arraycopy(data, 0, sendData, 16, data.length);
        sendCmdRequest(4350, sendData, getString(R.string.waiting_for_loading_info));
    }
    
    private void writeDeviceRemarkInfo(){
        String company = mRemarkCompanyEditText.getEditableText().toString().trim();
        String people = mRemarkPeopleEditText.getEditableText().toString().trim();
        String phone = mRemarkPhoneEditText.getEditableText().toString().trim();
        // Nothing is sent unless all three lengths pass; regularServiceInfo has already shown the
        // tip for the first one that failed.
        if(regularServiceInfo(company, people, phone)){
            DeviceSalesServiceInfo deviceRemarkInfo = new DeviceSalesServiceInfo();
            byte[] companyByte = Tools.transferStringToGBKByte(company);
            // Company and contact are copied as GBK bytes and the phone as getBytes(), the same
            // encodings regularServiceInfo measured.
            System.arraycopy(companyByte, 0, deviceRemarkInfo.deviceCompanyName, 0, companyByte.length);
            byte[] peopleByte = Tools.transferStringToGBKByte(people);
            System.arraycopy(peopleByte, 0, deviceRemarkInfo.deviceContactPeople, 0, peopleByte.length);
            System.arraycopy(phone.getBytes(), 0, deviceRemarkInfo.deviceContactPhone, 0, phone.getBytes().length);
            byte [] deviceRemarkInfoData = new byte[68];
            deviceRemarkInfo.get(deviceRemarkInfoData, 0);
            CommandHolder command = new CommandHolder((byte) 3, (byte) 4, deviceRemarkInfoData);
            byte[] commandData = command.packCommand();
            // Same framing as the read: two copies of the serial number fill the first 16 bytes,
            // then the packed command follows.
            byte[] sendData = new byte[commandData.length + 8 + 8];
            System.arraycopy(mGprsSNByte, 0, sendData, 0, mGprsSNByte.length);
            System.arraycopy(mGprsSNByte, 0, sendData, 8, mGprsSNByte.length);
            System.arraycopy(commandData, 0, sendData, 16, commandData.length);
            sendCmdRequest(4351, sendData, getString(R.string.remark_info_write_waiting));
        }
       
    }
    
    /**
     * The limits count encoded bytes, not characters. The company name uses GBK, where a Chinese
     * character takes 2 bytes, so 10 characters (20 bytes) pass the 21-byte limit and 11 do not.
     * The contact is measured in GBK too, and the phone with getBytes().
     */
    private boolean regularServiceInfo(String company, String people, String phone){
        // Checks run in order and return at the first failure, so at most one tip appears.
        if(Tools.transferStringToGBKByte(company).length>21){
            showTip(getString(R.string.remark_company_length_error));
            return false;
        }
        
        if(Tools.transferStringToGBKByte(people).length>9){
            showTip(getString(R.string.remark_people_length_error));
            return false;
        }
        
        if(phone.getBytes().length>15){
            showTip(getString(R.string.remark_phone_length_error));
            return false;
        }
        
        return true;
    }
    
    @Override
    protected void onDestroy() {
        // With the client null, later replies fail the mCUserClient null checks in getCmdResponse
        // instead of using it.
        mCUserClient = null;
        super.onDestroy();
    }
}
