/*
 * Lets a user bind the sensor of one instrument, identified by a serialized GPRS record passed in
 * the launching intent. A button tap checks that the instrument is online, then that the logged-in
 * user may bind sensors, then asks for confirmation through ConfirmDialog. Confirming sends a bind
 * command under code 0x10FF. getCmdResponse keeps only replies whose leading serial matches this
 * instrument and shows a success or failure tip. An offline instrument gets an alert whose OK
 * button closes the screen.
 */
package keli.sensor.client.instrument.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import keli.sensor.client.app.CTab;
import keli.sensor.client.app.CUserBase;
import keli.sensor.client.instrument.cmd.CommandHolder;
import keli.sensor.client.instrument.obj.DeviceData;
import keli.sensor.client.instrument.utils.Tools;
import keli.sensor.client.instrument.widget.ConfirmDialog;
import keli.sensor.client.smartInstrument.R;

public class BindSensorIdActivity extends SuperActivity implements View.OnClickListener,
    ConfirmDialog.onDialogItemClickListener {

  private TextView mBindSensorBtn;

  private byte[] mGprsByte;
  private CUserBase.GPRS_BASE_INFO mGprs;
  
  private ConfirmDialog mConfirmDialog;
  
  @Override
  protected void onCreate(Bundle savedInstances) {
    
    super.onCreate(savedInstances);
    
    setContentView(R.layout.activity_bind_sensor_id_layout);
    
    setCustomTitle(getString(R.string.bind_sensor_id_title));
    enableTitleBackButton(R.drawable.back_arrow, new View.OnClickListener() {
      
      @Override
      public void onClick(View v) {
        onBackPressed();
      }
    });
    // The record is parsed from the intent extra gprs, starting at offset 0. mGprs then supplies
    // the serial and the online flag for every later step.
    mGprsByte = getIntent().getByteArrayExtra("gprs");
    mGprs = getSmartApplication().getCUserClient().new GPRS_BASE_INFO();
    mGprs.Set(mGprsByte, 0);
    
    setCustomTitle(getString(R.string.bind_sensor_id_title));
    mBindSensorBtn = (TextView) findViewById(R.id.bind_sensor_id_btn);
    mBindSensorBtn.setOnClickListener(this);
    
    mConfirmDialog = new ConfirmDialog(this);
    
  }

  @Override
  public void onClick(View v) {
    switch (v.getId()) {
      case R.id.bind_sensor_id_btn:
        operateBindSensorId();
        break;
      default:
        break;
    }

  }

  @Override
  protected boolean sendCmdRequest(int cmdCode, byte[] cmdData, String waitingMsg) {
    return super.sendCmdRequest(cmdCode, cmdData, waitingMsg);
  }

  private boolean isGprsOnline() {
    // Only an inited value of exactly 1 counts as online.
    return mGprs.inited == 1;
  }

  private void promptGprsOffline() {
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setTitle(getString(R.string.instrument_function_gprs_offline_title));
    builder.setIcon(R.drawable.icon_long_offline);
    String sn = Tools.snByteToString(mGprs.gprsSn);

    builder.setMessage(getString(R.string.instrument_function_gprs_offline_message, sn));
    builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

      @Override
      public void onClick(DialogInterface dialog, int which) {
        finish();
      }
    });

    AlertDialog dialogPrompt = builder.create();
    dialogPrompt.show();
  }
  
  /**
   * 实现 绑定传感器和仪器。
   */
  private void operateBindSensorId(){
    // The online check comes before the permission check, so an offline instrument always gets the
    // offline alert, even for a user without bind permission.
    if (isGprsOnline()) {
      
      if (this.getLoginedUserLimit().limitBindSensor()) {
        //绑定传感器点确定弹框。
        deviceBindSensorsDialog();
      }else {
        showTip(getString(R.string.device_operate_bind_id_no_permit,this.getSmartApplication().getUsername()));
      }

    }else {
      promptGprsOffline();
    }
  }
  
  /**
   * 绑定传感器界面确认框。
   */
  private void deviceBindSensorsDialog(){
    mConfirmDialog.setCancelText(getString(R.string.cancel));
    mConfirmDialog.setConfirmText(getString(R.string.bind));
    mConfirmDialog.setWarnText(getString(R.string.device_bind_sensors_prompt));
    
    mConfirmDialog.show(this.getSupportFragmentManager(), "dialog");
  }
  
  private void deviceBindSensorsOperate(){
    //绑定传感器的指令。
    byte[] bindOperateSendData = new byte[8+8+3+4];
    CommandHolder command = new CommandHolder((byte)0x05, (byte)0x01);
    System.arraycopy(mGprs.gprsSn, 0, bindOperateSendData, 0, 8);
    System.arraycopy(mGprs.gprsSn, 0, bindOperateSendData, 8, 8);
    System.arraycopy(command.packCommand(), 0, bindOperateSendData, 16, command.packCommand().length);
    
    // The reply arrives in getCmdResponse with sendCmdCode 0x10FF, so it takes the non-0x1003
    // branch there.
    sendCmdRequest(0x10FF, bindOperateSendData, getString(R.string.waiting_for_bind_device_and_sensor));
  }
  @Override
  protected void getCmdResponse(int sendCmdCode, byte[] realResponse, int resultCode) {
    super.getCmdResponse(sendCmdCode, realResponse, resultCode);
    
    // A non-zero resultCode shows the matching result text. A reply of 32 bytes or fewer is
    // reported as abnormal server data.
    if(resultCode == 0){
      if(realResponse.length > 32){
        byte[] data = getData(realResponse);
        //返回数据前 8 字节为仪器序列号。
        byte[] snByte = new byte[8];
        System.arraycopy(data, 0, snByte, 0, snByte.length);
        // Replies carrying another instrument's serial are dropped without any tip.
        if(CTab.Equal(mGprs.gprsSn, 0, snByte, 0, 8)){
          // For code 0x1003 the 324-byte device record starts 12 bytes into the payload, so the
          // payload must be at least 336 bytes long.
          if (sendCmdCode == 0x1003) {
            DeviceData gprsDevice = new DeviceData();
            byte[] gprsData = new byte[324];
            System.arraycopy(data, 12, gprsData, 0, gprsData.length);
            gprsDevice.set(gprsData, 0);
          } else {
            
            // Everything after the 8-byte serial is treated as the instrument command.
            byte[] cmd = new byte[data.length - 8];
            System.arraycopy(data, 8, cmd , 0, cmd.length);
            
            if(this.getSmartApplication().getCUserClient().IsD39Cmd(cmd, cmd.length)){
                // A bind result needs logic id 0x85, with byte 3 read as unsigned, and byte 4
                // equal to 1. Byte 5 then means success at 1 and failure at 2; any other value
                // shows nothing.
                int logicId = CTab.ByteToUint8(cmd[3]);
                if(logicId == 0x85 && cmd[4]==1){
                  if(cmd[5]==1){
                    showTip(getString(R.string.sensor_bind_success));
                  }else if(cmd[5]==2){
                    showTip(getString(R.string.sensor_bind_fail));
                  }
                }
            } 
          }
        }
      }else{
        showTip(getString(R.string.server_data_abnormal));
      }
    }else{
      showTip(getResultString(resultCode));
    }
  }

  
  @Override
  protected void onDestroy() {
    super.onDestroy();
  }

  @Override
  public void onConfirmListener(View v) {
    
    // The bind command is sent before the dialog is dismissed; clicks from any other view are
    // ignored.
    if(v.getId() == R.id.dialog_confirm_btn){
      if(mConfirmDialog != null){
        
        deviceBindSensorsOperate();
        mConfirmDialog.dismiss();
      }
    }
  }

  @Override
  public void onCancelListener(View v) {
    if(v.getId() == R.id.dialog_cancel_btn){
      if(mConfirmDialog != null){
        mConfirmDialog.dismiss();
      }
    }
  }

}
