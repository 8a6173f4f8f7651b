/*
 * Shows a sensor unit's theft and shell-opening status and lets a permitted user reset it. On
 * creation it asks the server for stored data with command 8195. The refresh button asks the
 * device itself with command 4350, and the reset button sends command 4351 after a confirmation
 * dialog. getCmdResponse checks each reply's result code and unpacks its payload; both reads build
 * a 12-byte block with status bits in byte 0 and the opening time in bytes 4 to 11, which
 * updateView shows on the UI thread.
 */
package keli.sensor.client.instrument.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import keli.sensor.client.app.CTab;
import keli.sensor.client.app.CUserBase;
import keli.sensor.client.app.CUserClient;
import keli.sensor.client.instrument.cmd.CommandHolder;
import keli.sensor.client.instrument.obj.DeviceData;
import keli.sensor.client.instrument.utils.Tools;
import keli.sensor.client.smartInstrument.R;

public class StealAndOpenShellActivity extends SuperActivity implements View.OnClickListener{

	private Button mRefreshStealStateBtn;
	private Button mRecoveryStealStateBtn;
	private CUserClient mCUserClient = null;
	/**
	 * Serial bytes from the intent extra "gprs_sn"; every request copies its first 8 bytes, so it
	 * must hold at least 8.
	 */
	private byte[] mGprsSNByte = null;
	private TextView mStealHistoryEnableText;
	private TextView mStealCurrentStateEnableText;
	private TextView mOpenShellCheckCircuitText;
	private TextView mOpenShellCheckBattleState_text;
	private TextView mOpenShellCheckCurrentStateText;
	private TextView mOpenShellCheckOpenHistoryText;
	private TextView mOpenShellDateAndTimeText;
	@Override
	protected void onCreate(Bundle savedInstances) {
		super.onCreate(savedInstances);
		setContentView(R.layout.activity_steal_state_layout);
		setCustomTitle(getString(R.string.steal_state_title));
		enableTitleBackButton(R.drawable.back_arrow, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});	
		initView();
		mCUserClient = getSmartApplication().getCUserClient();
		mGprsSNByte = getIntent().getByteArrayExtra("gprs_sn");
		// The first load reads stored data from the server; the live device read only happens when
		// the refresh button is pressed.
		readStealAndShellStateFromServer();
	}
	/**
	 * Passes straight to the parent; replies to the codes sent here come back through
	 * getCmdResponse.
	 */
	protected boolean sendCmdRequest(int cmdCode,byte[] cmdData,String waitingMsg){
		return super.sendCmdRequest(cmdCode, cmdData, waitingMsg);
	}
	// 读取服务器历史数据中的盗拆信息
	private void readStealAndShellStateFromServer(){
		sendCmdRequest(
				8195, 
				mGprsSNByte, 
				getString(R.string.waiting_for_loading_info));
	}
	private void initView(){
		mStealHistoryEnableText = (TextView)findViewById(R.id.steal_history_enable_text);
		mStealCurrentStateEnableText = (TextView)findViewById(R.id.steal_current_state_enable_text);
		mOpenShellCheckCircuitText = (TextView)findViewById(R.id.open_shell_check_circuit_state_text);
		mOpenShellCheckBattleState_text = (TextView)findViewById(R.id.open_shell_check_battle_state_text);
		mOpenShellCheckCurrentStateText = (TextView)findViewById(R.id.open_shell_check_current_state_text);
		mOpenShellCheckOpenHistoryText = (TextView)findViewById(R.id.open_shell_check_open_history_text);
		mOpenShellDateAndTimeText = (TextView)findViewById(R.id.open_shell_date_and_time_text);
		mRefreshStealStateBtn = (Button)findViewById(R.id.steal_state_refresh_btn);
		mRecoveryStealStateBtn = (Button)findViewById(R.id.steal_state_recovery_btn);
		mRefreshStealStateBtn.setOnClickListener(this);
		mRecoveryStealStateBtn.setOnClickListener(this);
	}
	// 读取D39设备的盗拆信息
	private void readStealAndOpenShellStateFromDevice(){
		CommandHolder command = 
				new CommandHolder(
						(byte) 2, 
						(byte) 13);
		byte[] steal = command.packCommand();
		// Serial in bytes 0-7, the same serial again in bytes 8-15, then the packed command from
		// byte 16.
		byte[] sendData = new byte[16 + steal.length];
		System.arraycopy(
				mGprsSNByte, 
				0,
				sendData, 
				0, 
				8);
		System.arraycopy(
				mGprsSNByte, 
				0,
				sendData, 
				8, 
				8);
		System.arraycopy(
				steal, 
				0, 
				sendData, 
				16, 
				steal.length);
		sendCmdRequest(
				4350, 
				sendData, 
				getString(R.string.waiting_for_loading_info));
	}
	// data[0] 为盗拆状态位，data[4]起的8字节为开壳时间
	private void updateView(final byte[] data){
		// View changes are posted to the UI thread, since Android views may only be touched there.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Each status bit picks entry 1 of its string array when set and entry 0 when
				// clear. Example: data[0] = 0x05 sets bits 0 and 2, so the history and circuit
				// texts show entry 1, the time row is made visible, and the other four texts show
				// entry 0.
				if((data[0] & 1) == 1){
					mStealHistoryEnableText.setText(
							getResources().getStringArray(R.array.steal_history_enable_array)[1]);
					LinearLayout stealTimeLinearlayout = (LinearLayout)findViewById(R.id.linearlayout_shell_time);
					stealTimeLinearlayout.setVisibility(View.VISIBLE);
					// Only bit 0 uses the time; bytes 4-11 go to Tools.transformByteTimeToString.
					// When the bit is clear the row is hidden and its earlier text is left
					// unchanged.
					byte[] time = new byte[8];
					System.arraycopy(
							data, 
							4, 
							time, 
							0, 
							time.length);
					mOpenShellDateAndTimeText.setText(Tools.transformByteTimeToString(time));
				}else{
					mStealHistoryEnableText.setText(
							getResources().getStringArray(R.array.steal_history_enable_array)[0]);
					LinearLayout stealTimeLinearlayout = (LinearLayout)findViewById(R.id.linearlayout_shell_time);
					stealTimeLinearlayout.setVisibility(View.GONE);
				}
				if((data[0] & 2) == 2){
					mStealCurrentStateEnableText.setText(
							getResources().getStringArray(R.array.steal_current_state_enable_array)[1]);
				}else{
					mStealCurrentStateEnableText.setText(
							getResources().getStringArray(R.array.steal_current_state_enable_array)[0]);
				}
				if((data[0] & 4) == 4){
					mOpenShellCheckCircuitText.setText(
							getResources().getStringArray(R.array.open_shell_check_circuit_array)[1]);
				}else{
					mOpenShellCheckCircuitText.setText(
							getResources().getStringArray(R.array.open_shell_check_circuit_array)[0]);
				}
				if((data[0] & 8) == 8){
					mOpenShellCheckBattleState_text.setText(
							getResources().getStringArray(R.array.open_shell_check_battle_state_array)[1]);
				}else{
					mOpenShellCheckBattleState_text.setText(
							getResources().getStringArray(R.array.open_shell_check_battle_state_array)[0]);
				}
				if((data[0] & 0x10) == 0x10){
					mOpenShellCheckCurrentStateText.setText(
							getResources().getStringArray(R.array.open_shell_check_current_state_array)[1]);
				}else{
					mOpenShellCheckCurrentStateText.setText(
							getResources().getStringArray(R.array.open_shell_check_current_state_array)[0]);
				}
				if((data[0] & 0x20) == 0x20){
					mOpenShellCheckOpenHistoryText.setText(
							getResources().getStringArray(R.array.open_shell_check_open_history_array)[1]);
				}else{
					mOpenShellCheckOpenHistoryText.setText(
							getResources().getStringArray(R.array.open_shell_check_open_history_array)[0]);
				}
			}
		});
	}
	protected void getCmdResponse(int sendCmdCode,byte[] realResponse,int resultCode){
		// Parent handling runs first for every code; the switch then acts on the three codes this
		// screen sends and ignores any other.
		super.getCmdResponse(sendCmdCode, realResponse, resultCode);
		switch (sendCmdCode) {
		case 8195:
			// Null after onDestroy, in which case the reply is dropped.
			if(mCUserClient == null){
				break;
			}
			if(resultCode == 0){
				// The detail record starts at byte 32 of the reply and is 1080 bytes long, so the
				// reply must be at least 1112 bytes or arraycopy throws.
				byte[] gprsDetailInfoByte = new byte[1080];
				System.arraycopy(
						realResponse, 
						32, 
						gprsDetailInfoByte, 
						0, 
						gprsDetailInfoByte.length);
				CUserBase.GPRS_DETAIL_INFO gprsDetailInfo = mCUserClient.new GPRS_DETAIL_INFO();
				gprsDetailInfo.Set(gprsDetailInfoByte,0);
				byte[]	deviceDataByte = new byte[324];
				System.arraycopy(
						gprsDetailInfo.gprsData, 
						0, 
						deviceDataByte, 
						0,
						deviceDataByte.length);
				DeviceData deviceData = new DeviceData();
				deviceData.set(deviceDataByte, 0);
				// Rebuilds the same 12-byte layout the device read gives: biStat from index 0 and
				// biTime from index 4, so biTime must be no longer than 8 bytes to fit.
				byte[] data = new byte[12];
				System.arraycopy(deviceData.biStat, 0, data, 0, deviceData.biStat.length);
				System.arraycopy(
						deviceData.biTime, 
						0, 
						data,
						4,
						deviceData.biTime.length);
				updateView(data);
			}else{
				showTip(getResultString(resultCode));
			}
			break;
		case 4350:
			if(resultCode == 0){
				// The payload starts with the 8-byte serial; a reply for another serial, or one
				// that IsD39Cmd rejects, is dropped with no tip.
				byte[] stealAndOpenShell = getData(realResponse);
				byte[] snByte = new byte[8];
				System.arraycopy(
						stealAndOpenShell, 
						0,
						snByte, 
						0,
						snByte.length);
				if(CTab.Equal(mGprsSNByte, 0 , snByte, 0, snByte.length)){
					byte[] cmd = new byte[stealAndOpenShell.length - 8];
					System.arraycopy(stealAndOpenShell, 8, cmd, 0, cmd.length);
					boolean isD39Cmd = getSmartApplication().getCUserClient().IsD39Cmd(cmd, cmd.length);
					if(isD39Cmd){
						// The status block starts at byte 5 of the device command, so cmd must
						// hold at least 17 bytes.
						byte[] data = new byte[12];
						System.arraycopy(
								cmd, 
								5, 
								data, 
								0, 
								data.length);
						updateView(data);
						showTip(getString(R.string.refresh_steal_state_success));
					}
				}
			}else{
				showTip(getResultString(resultCode));
			}
			break;
		case 4351:
			if(resultCode == 0){
				byte[] recoveryData = getData(realResponse);
				byte[] snByte = new byte[8];
				System.arraycopy(
						recoveryData, 
						0,
						snByte, 
						0,
						snByte.length);
				if(CTab.Equal(mGprsSNByte, 0 , snByte, 0, snByte.length)){
					byte[] cmd = new byte[recoveryData.length - 8];
					System.arraycopy(recoveryData, 8, cmd, 0, cmd.length);
					boolean isD39Cmd = getSmartApplication().getCUserClient().IsD39Cmd(cmd, cmd.length);
					if(isD39Cmd){
						// A signed Java byte can't hold 134, so the byte goes through
						// CTab.ByteToUint8 before the compare.
						short dataValue = CTab.ByteToUint8(cmd[3]);
						if(dataValue == 134){
							// Only cmd[4] == 1 is handled; cmd[5] of 1 shows the success tip, 2
							// shows the failure tip, and any other value shows nothing.
							if(cmd[4] == 1){
								if(cmd[5] == 1){
									showTip(getString(R.string.steal_state_recovery_success));
								}else if(cmd[5] == 2){
									showTip(getString(R.string.steal_state_recovery_fail));
								}
							}
						}
					}
				}
			}else{
				showTip(getResultString(resultCode));
			}
			break;
		default:
			break;
		}
	}
	// 复位盗拆状态
	private void recoveryStealState(){
		// 16 bytes of doubled serial plus 7 for the packed command, so packCommand must return no
		// more than 7 bytes or the copy throws.
		byte[] recoveryStealSendData = new byte[23];
		System.arraycopy(mGprsSNByte, 0, recoveryStealSendData, 0, 8);
		System.arraycopy(mGprsSNByte, 0, recoveryStealSendData, 8, 8);
		CommandHolder command = new CommandHolder((byte)6, (byte)1);
		System.arraycopy(command.packCommand(), 0, recoveryStealSendData, 16, command.packCommand().length);
		sendCmdRequest(
				4351, 
				recoveryStealSendData, 
				getString(R.string.waiting_for_recovery_steal));
	}
	private void recoveryStealStateDialog(){
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(getString(R.string.steal_state_recovery_message));
		// Only the positive button sends the reset; the negative button has no listener and just
		// closes the dialog.
		builder.setPositiveButton(
				R.string.steal_state_recovery_ok,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						recoveryStealState();
					}
				});
		builder.setNegativeButton(R.string.cancel, null);
		builder.create().show();
	}
	@Override
	public void onClick(View v) {
		// Base info is fetched on every click before the button is known; a request is sent only
		// when inited is 1, otherwise gprsOfflineTip is shown.
		CUserBase.GPRS_BASE_INFO gprsBaseInfo = mCUserClient.new GPRS_BASE_INFO();
    	mCUserClient.GprsBaseInfo(mGprsSNByte, gprsBaseInfo);
		switch (v.getId()) {
		case R.id.steal_state_refresh_btn:
			if(gprsBaseInfo.inited == 1){
				readStealAndOpenShellStateFromDevice();
			}else{
				gprsOfflineTip(mGprsSNByte);
			}
			break;
		case R.id.steal_state_recovery_btn:
			// The permission check comes before the online check, so a user without the right gets
			// the refusal tip even when the unit is offline.
			if(getLoginedUserLimit().limitRecoverySteal()){
				if(gprsBaseInfo.inited == 1){
					recoveryStealStateDialog();
				}else{
					gprsOfflineTip(mGprsSNByte);
				}
			}else{
				showTip(getString(R.string.steal_state_recovery_no_permit,
						getSmartApplication().getUsername()));

			}
			break;
		default:
			break;
		}
	}
	@Override
	protected void onDestroy() {
		// After this, a late 8195 response is ignored because the client is null.
		mCUserClient = null;
		super.onDestroy();
	}
}
