/*
 * Loads one user's record by name and lets the screen turn single limit bits on or off through
 * twenty switches. On start it sends command 8197 with the name bytes from the launching intent.
 * When a 864-byte success reply arrives, it parses the record from offset 32, copies its limit
 * bytes into switchLimit and sets each switch from one bit. Each user toggle flips one bit in
 * switchLimit, then sends command 8199 with a copy of the loaded record whose limit bytes are
 * replaced by all of switchLimit. If nothing could be sent, the bit and the switch are put back
 * and a tip is shown; replies to 8199 only produce tips.
 */
package keli.sensor.client.instrument.activity;

import android.os.Bundle;
import android.view.View;

import keli.sensor.client.app.CTab;
import keli.sensor.client.app.CUserBase;
import keli.sensor.client.app.CUserClient;
import keli.sensor.client.instrument.utils.Tools;
import keli.sensor.client.instrument.widget.OrientationSupportSwitch;
import keli.sensor.client.smartInstrument.R;

/**
 * 设置普通用户的权限
 */
public class AllocateSmallUserLimitActivity extends SuperActivity{
	
	/**
	 * Name bytes taken from the intent extra. Each 8197 request copies them into the front of a
	 * 16-byte buffer, so this must be non-null and at most 16 bytes long or that copy throws.
	 */
	private byte[] mUserName;
	private CUserClient mCUserClient;
	private CUserBase.USER_DETAIL_INFO mUserInfo;
	/**
	 * Only a 864-byte success reply to 8197 sets this to true, and nothing clears it. While it is
	 * false, modifyLimitSetting sends no 8199 request and asks for the record again instead.
	 */
	private boolean mUserInfoLoaded = false;
	/**
	 * Working copy of the limit bytes, all zero until the 8197 reply overwrites it. Each toggle
	 * edits one bit here and sends the whole array. Bits that no switch touches, such as all of
	 * byte 7 and index 1 of byte 1, therefore go out as that reply left them.
	 */
	private byte[] switchLimit = new byte[8];

	protected void onCreate(Bundle savedInstances){
		super.onCreate(savedInstances);
		setContentView(R.layout.activity_limit_small_user_state);
		setCustomTitle(getString(R.string.allocate_commom_user_limit_title));
		// The title's back arrow goes through onBackPressed, so it leaves the screen the same way
		// as the system back key.
		enableTitleBackButton(R.drawable.back_arrow, 
				new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						onBackPressed();
					}
				});
		// initView has to run before syncSecondUserInfo below. The 8197 reply handler calls
		// displaySecondUserInfo, which uses every switch field assigned in initView.
		initView();
		// getByteArrayExtra returns null when the extra is absent, and syncSecondUserInfo would
		// then throw on mUserName.length.
		mUserName = getIntent().getByteArrayExtra("common_user_name");
		// The client comes from the application. Because USER_DETAIL_INFO is an inner class of
		// CUserBase, instances of it are created through this client with mCUserClient.new, both
		// here and in modifyLimitSetting.
		mCUserClient = getSmartApplication().getCUserClient();
		// mUserInfo is created through the client instance and stays empty until the 8197 reply
		// fills it. modifyLimitSetting builds every 8199 request from it, and until then sends
		// none and asks for the record again.
		mUserInfo = mCUserClient.new USER_DETAIL_INFO();
		byte[] userLimit = new byte[8];
		mCUserClient.GetLoginedUserLimit(userLimit);
		// Starts the record load. Until its reply is handled, every toggle is refused and rolled
		// back, and the switches keep whatever state the layout gave them.
		syncSecondUserInfo();
	}
	
	private OrientationSupportSwitch mLimitSettingParasSwitch;
	private OrientationSupportSwitch mLimitBindSensorSwitch;
	private OrientationSupportSwitch mLimitLockDeviceSwitch;
	private OrientationSupportSwitch mLimitRecoveryStealSwitch;
	private OrientationSupportSwitch mLimitModifySalesInfoSwitch;
	private OrientationSupportSwitch mLimitDebugDeviceSwitch;
	private OrientationSupportSwitch mLimitRealDeviceSwitch;
	private OrientationSupportSwitch mLimitCommunicationConstructorSwitch;
	private OrientationSupportSwitch mLimitRealHengInfoSwitch;
	private OrientationSupportSwitch mLimitRealAlarmInfoSwitch;
	private OrientationSupportSwitch mLimitHistoryHengInfoSwitch;
	private OrientationSupportSwitch mLimitHistoryAlarmInfoSwitch;
	private OrientationSupportSwitch mLimitCheckSceneVideoSwitch;
	private OrientationSupportSwitch mLimitModifyRemarkInfoSwitch;
	private OrientationSupportSwitch mLimitCommitServicePaperSwitch;
	private OrientationSupportSwitch mLimitShieldAdvertiseSwitch;
	private OrientationSupportSwitch mLimitCommitServiceInfoSwitch;
	private OrientationSupportSwitch mLimitCheckServiceHistorySwitch;
	private OrientationSupportSwitch mLimitOverloadNoAlarmSwitch;
	private OrientationSupportSwitch mLimitShowSwLogoSwitch;
	/**
	 * One listener serves all twenty switches, each case on its own byte of switchLimit and bit
	 * index. A case splits the byte into 8 bit entries, inverts one entry, packs the byte back and
	 * stores it, then sends the full array through modifyLimitSetting. When that returns false,
	 * the same entry is inverted again, the byte is restored and the switch is set from it. This
	 * keeps switchLimit and the screen at their state from before the tap.
	 */
	private OrientationSupportSwitch.OnCheckedChangeListener mCheckChangedListener = new OrientationSupportSwitch.OnCheckedChangeListener() {
		
		@Override
		public void onCheckedChanged(OrientationSupportSwitch buttonView,
				boolean isChecked, boolean fromUser) {
			// Changes from views whose id matches no case fall through and do nothing.
			switch(buttonView.getId()){
			case R.id.switch_allocate_limit_setting_paras:
				// Only changes reported as made by the user take effect. A report with fromUser
				// false leaves switchLimit alone and sends nothing.
				if(fromUser){
					byte temp[] = new byte[8];
					for(int j = 0; j < 8; j++){
						temp[j] = Tools.byteToBitArray(switchLimit[1])[j];
					}
					// The new value comes from the stored bit rather than from isChecked: a stored
					// 0 becomes 1 and a stored 1 becomes 0. switchLimit therefore follows its own
					// last value even if the switch and the array disagree.
					temp[4] = (byte) (Tools.byteToBitArray(switchLimit[1])[4] == 0 ? 1 : 0);
					byte tempCheck2 =Tools.bitArrayToByte(temp);
					// switchLimit is written before the request goes out, and every later toggle
					// sends all 8 bytes from it, this change included unless it could not be sent.
					switchLimit[1] = tempCheck2;

					// A false result means no 8199 request went out. Either the record is not
					// loaded yet, and a fresh 8197 request was sent instead, or sendCmdRequest
					// returned false.
					boolean isPermited = modifyLimitSetting(switchLimit);
					if(!isPermited){
						showTip(getString(R.string.allocate_common_user_limit_cmd_no_send));
						// temp still holds the flipped entries, so inverting index 4 again and
						// packing restores the byte from before the tap. For example, an entry
						// that went from 0 to 1 goes back to 0.
						temp[4] = (byte) (temp[4] == 0 ? 1 : 0);
						switchLimit[1] = Tools.bitArrayToByte(temp);
						// The user's tap already moved the switch, so it is set again from the
						// restored bit.
						mLimitSettingParasSwitch.setChecked(
								Tools.byteToBitArray(switchLimit[1])[4] == 1 ? true : false);
					}
				}
				break;
				
			case R.id.switch_allocate_limit_bind_sensor:
				if(fromUser){
					byte temp[] = new byte[8];
					for(int j = 0; j < 8; j++){
						temp[j] = Tools.byteToBitArray(switchLimit[1])[j];
					}
					temp[7] = (byte) (Tools.byteToBitArray(switchLimit[1])[7] == 0 ? 1 : 0);
					byte tempCheck2 =Tools.bitArrayToByte(temp);
					switchLimit[1] = tempCheck2;
					
					boolean isPermited = modifyLimitSetting(switchLimit);
					if(!isPermited){
						showTip(getString(R.string.allocate_common_user_limit_cmd_no_send));
						temp[7] = (byte) (temp[7] == 0 ? 1 : 0);
						switchLimit[1] = Tools.bitArrayToByte(temp);
						mLimitBindSensorSwitch.setChecked(
								Tools.byteToBitArray(switchLimit[1])[7] == 1 ? true : false);
					}
				}
				break;
			
			case R.id.switch_allocate_limit_lock_device:
				if(fromUser){
					byte temp[] = new byte[8];
					for(int j = 0; j < 8; j++){
						temp[j] = Tools.byteToBitArray(switchLimit[1])[j];
					}
					temp[5] = (byte) (Tools.byteToBitArray(switchLimit[1])[5] == 0 ? 1 : 0);
					byte tempCheck2 =Tools.bitArrayToByte(temp);
					switchLimit[1] = tempCheck2;
					
					boolean isPermited = modifyLimitSetting(switchLimit);
					if(!isPermited){
						showTip(getString(R.string.allocate_common_user_limit_cmd_no_send));
						temp[5] = (byte) (temp[5] == 0 ? 1 : 0);
						switchLimit[1] = Tools.bitArrayToByte(temp);
						mLimitLockDeviceSwitch.setChecked(
								Tools.byteToBitArray(switchLimit[1])[5] == 1 ? true : false);
					}
				}
				break;
				
			case R.id.switch_allocate_limit_recovery_steal:
				if(fromUser){
					byte temp[] = new byte[8];
					for(int j = 0; j < 8; j++){
						temp[j] = Tools.byteToBitArray(switchLimit[1])[j];
					}
					temp[6] = (byte) (Tools.byteToBitArray(switchLimit[1])[6] == 0 ? 1 : 0);
					byte tempCheck2 =Tools.bitArrayToByte(temp);
					switchLimit[1] = tempCheck2;
					
					boolean isPermited = modifyLimitSetting(switchLimit);
					if(!isPermited){
						showTip(getString(R.string.allocate_common_user_limit_cmd_no_send));
						temp[6] = (byte) (temp[6] == 0 ? 1 : 0);
						switchLimit[1] = Tools.bitArrayToByte(temp);
						mLimitRecoveryStealSwitch.setChecked(
								Tools.byteToBitArray(switchLimit[1])[6] == 1 ? true : false);
					}
				}
				break;
				
			case R.id.switch_allocate_limit_modify_sales_info:
				if(fromUser){
					byte temp[] = new byte[8];
					for(int j = 0; j < 8; j++){
						// Eight cases share byte 2, one for each index 0 to 7, so every bit of
						// that byte has a switch. Each case still rewrites the whole byte but
						// changes only its own index.
						temp[j] = Tools.byteToBitArray(switchLimit[2])[j];
					}
					temp[0] = (byte) (Tools.byteToBitArray(switchLimit[2])[0] == 0 ? 1 : 0);
					byte tempCheck2 =Tools.bitArrayToByte(temp);
					switchLimit[2] = tempCheck2;
					
					boolean isPermited = modifyLimitSetting(switchLimit);
					if(!isPermited){
						showTip(getString(R.string.allocate_common_user_limit_cmd_no_send));
						temp[0] = (byte) (temp[0] == 0 ? 1 : 0);
						switchLimit[2] = Tools.bitArrayToByte(temp);
						mLimitModifySalesInfoSwitch.setChecked(
								Tools.byteToBitArray(switchLimit[2])[0] == 1 ? true : false);
					}
				}
				break;
				
			case R.id.switch_allocate_limit_debug_device:
				if(fromUser){
					byte temp[] = new byte[8];
					for(int j = 0; j < 8; j++){
						// Bytes 0, 3, 4, 5 and 6 each have a single case like this one, so the
						// other seven indexes of those bytes are sent back exactly as they were
						// loaded.
						temp[j] = Tools.byteToBitArray(switchLimit[5])[j];
					}
					temp[6] = (byte) (Tools.byteToBitArray(switchLimit[5])[6] == 0 ? 1 : 0);
					byte tempCheck2 =Tools.bitArrayToByte(temp);
					switchLimit[5] = tempCheck2;
					
					boolean isPermited = modifyLimitSetting(switchLimit);
					if(!isPermited){
						showTip(getString(R.string.allocate_common_user_limit_cmd_no_send));
						temp[6] = (byte) (temp[6] == 0 ? 1 : 0);
						switchLimit[5] = Tools.bitArrayToByte(temp);
						mLimitDebugDeviceSwitch.setChecked(
								Tools.byteToBitArray(switchLimit[5])[6] == 1 ? true : false);
					}
				}
				break;
				
			case R.id.switch_allocate_limit_real_device:
				if(fromUser){
					byte temp[] = new byte[8];
					for(int j = 0; j < 8; j++){
						temp[j] = Tools.byteToBitArray(switchLimit[2])[j];
					}
					temp[2] = (byte) (Tools.byteToBitArray(switchLimit[2])[2] == 0 ? 1 : 0);
					byte tempCheck2 =Tools.bitArrayToByte(temp);
					switchLimit[2] = tempCheck2;
					
					boolean isPermited = modifyLimitSetting(switchLimit);
					if(!isPermited){
						showTip(getString(R.string.allocate_common_user_limit_cmd_no_send));
						temp[2] = (byte) (temp[2] == 0 ? 1 : 0);
						switchLimit[2] = Tools.bitArrayToByte(temp);
						mLimitRealDeviceSwitch.setChecked(
								Tools.byteToBitArray(switchLimit[2])[2] == 1 ? true : false);
					}
				}
				break;
				
			case R.id.switch_allocate_limit_communication_constructor:
				if(fromUser){
					byte temp[] = new byte[8];
					for(int j = 0; j < 8; j++){
						temp[j] = Tools.byteToBitArray(switchLimit[2])[j];
					}
					temp[3] = (byte) (Tools.byteToBitArray(switchLimit[2])[3] == 0 ? 1 : 0);
					byte tempCheck2 =Tools.bitArrayToByte(temp);
					switchLimit[2] = tempCheck2;
					
					boolean isPermited = modifyLimitSetting(switchLimit);
					if(!isPermited){
						showTip(getString(R.string.allocate_common_user_limit_cmd_no_send));
						temp[3] = (byte) (temp[3] == 0 ? 1 : 0);
						switchLimit[2] = Tools.bitArrayToByte(temp);
						mLimitCommunicationConstructorSwitch.setChecked(
								Tools.byteToBitArray(switchLimit[2])[3] == 1 ? true : false);
					}
				}
				break;
				
			case R.id.switch_allocate_limit_real_heng_info:
				if(fromUser){
					byte temp[] = new byte[8];
					for(int j = 0; j < 8; j++){
						temp[j] = Tools.byteToBitArray(switchLimit[2])[j];
					}
					temp[4] = (byte) (Tools.byteToBitArray(switchLimit[2])[4] == 0 ? 1 : 0);
					byte tempCheck2 =Tools.bitArrayToByte(temp);
					switchLimit[2] = tempCheck2;
					
					boolean isPermited = modifyLimitSetting(switchLimit);
					if(!isPermited){
						showTip(getString(R.string.allocate_common_user_limit_cmd_no_send));
						temp[4] = (byte) (temp[4] == 0 ? 1 : 0);
						switchLimit[2] = Tools.bitArrayToByte(temp);
						mLimitRealHengInfoSwitch.setChecked(
								Tools.byteToBitArray(switchLimit[2])[4] == 1 ? true : false);
					}
				}
				break;
				
			case R.id.switch_allocate_limit_real_alarm_info:
				if(fromUser){
					byte temp[] = new byte[8];
					for(int j = 0; j < 8; j++){
						temp[j] = Tools.byteToBitArray(switchLimit[2])[j];
					}
					temp[6] = (byte) (Tools.byteToBitArray(switchLimit[2])[6] == 0 ? 1 : 0);
					byte tempCheck2 =Tools.bitArrayToByte(temp);
					switchLimit[2] = tempCheck2;
					
					boolean isPermited = modifyLimitSetting(switchLimit);
					if(!isPermited){
						showTip(getString(R.string.allocate_common_user_limit_cmd_no_send));
						temp[6] = (byte) (temp[6] == 0 ? 1 : 0);
						switchLimit[2] = Tools.bitArrayToByte(temp);
						mLimitRealAlarmInfoSwitch.setChecked(
								Tools.byteToBitArray(switchLimit[2])[6] == 1 ? true : false);
					}
				}
				break;
				
			case R.id.switch_allocate_limit_history_heng_info:
				if(fromUser){
					byte temp[] = new byte[8];
					for(int j = 0; j < 8; j++){
						temp[j] = Tools.byteToBitArray(switchLimit[2])[j];
					}
					temp[5] = (byte) (Tools.byteToBitArray(switchLimit[2])[5] == 0 ? 1 : 0);
					byte tempCheck2 =Tools.bitArrayToByte(temp);
					switchLimit[2] = tempCheck2;
					
					boolean isPermited = modifyLimitSetting(switchLimit);
					if(!isPermited){
						showTip(getString(R.string.allocate_common_user_limit_cmd_no_send));
						temp[5] = (byte) (temp[5] == 0 ? 1 : 0);
						switchLimit[2] = Tools.bitArrayToByte(temp);
						mLimitHistoryHengInfoSwitch.setChecked(
								Tools.byteToBitArray(switchLimit[2])[5] == 1 ? true : false);
					}
				}
				break;
				
			case R.id.switch_allocate_limit_history_alarm_info:
				if(fromUser){
					byte temp[] = new byte[8];
					for(int j = 0; j < 8; j++){
						temp[j] = Tools.byteToBitArray(switchLimit[2])[j];
					}
					temp[7] = (byte) (Tools.byteToBitArray(switchLimit[2])[7] == 0 ? 1 : 0);
					byte tempCheck2 =Tools.bitArrayToByte(temp);
					switchLimit[2] = tempCheck2;
					
					boolean isPermited = modifyLimitSetting(switchLimit);
					if(!isPermited){
						showTip(getString(R.string.allocate_common_user_limit_cmd_no_send));
						temp[7] = (byte) (temp[7] == 0 ? 1 : 0);
						switchLimit[2] = Tools.bitArrayToByte(temp);
						mLimitHistoryAlarmInfoSwitch.setChecked(
								Tools.byteToBitArray(switchLimit[2])[7] == 1 ? true : false);
					}
				}
				break;
				
			case R.id.switch_allocate_limit_check_scene_video:
				if(fromUser){
					byte temp[] = new byte[8];
					for(int j = 0; j < 8; j++){
						temp[j] = Tools.byteToBitArray(switchLimit[3])[j];
					}
					temp[3] = (byte) (Tools.byteToBitArray(switchLimit[3])[3] == 0 ? 1 : 0);
					byte tempCheck2 =Tools.bitArrayToByte(temp);
					switchLimit[3] = tempCheck2;
					
					boolean isPermited = modifyLimitSetting(switchLimit);
					if(!isPermited){
						showTip(getString(R.string.allocate_common_user_limit_cmd_no_send));
						temp[3] = (byte) (temp[3] == 0 ? 1 : 0);
						switchLimit[3] = Tools.bitArrayToByte(temp);
						mLimitCheckSceneVideoSwitch.setChecked(
								Tools.byteToBitArray(switchLimit[3])[3] == 1 ? true : false);
					}
				}
				break;
				
			case R.id.switch_allocate_limit_modify_remark_info:
				if(fromUser){
					byte temp[] = new byte[8];
					for(int j = 0; j < 8; j++){
						temp[j] = Tools.byteToBitArray(switchLimit[2])[j];
					}
					temp[1] = (byte) (Tools.byteToBitArray(switchLimit[2])[1] == 0 ? 1 : 0);
					byte tempCheck2 =Tools.bitArrayToByte(temp);
					switchLimit[2] = tempCheck2;
					
					boolean isPermited = modifyLimitSetting(switchLimit);
					if(!isPermited){
						showTip(getString(R.string.allocate_common_user_limit_cmd_no_send));
						temp[1] = (byte) (temp[1] == 0 ? 1 : 0);
						switchLimit[2] = Tools.bitArrayToByte(temp);
						mLimitModifyRemarkInfoSwitch.setChecked(
								Tools.byteToBitArray(switchLimit[2])[1] == 1 ? true : false);
					}
				}
				break;
				
			case R.id.switch_allocate_limit_commit_service_paper:
				if(fromUser){
					byte temp[] = new byte[8];
					for(int j = 0; j < 8; j++){
						temp[j] = Tools.byteToBitArray(switchLimit[1])[j];
					}
					temp[0] = (byte) (Tools.byteToBitArray(switchLimit[1])[0] == 0 ? 1 : 0);
					byte tempCheck2 =Tools.bitArrayToByte(temp);
					switchLimit[1] = tempCheck2;
					
					boolean isPermited = modifyLimitSetting(switchLimit);
					if(!isPermited){
						showTip(getString(R.string.allocate_common_user_limit_cmd_no_send));
						temp[0] = (byte) (temp[0] == 0 ? 1 : 0);
						switchLimit[1] = Tools.bitArrayToByte(temp);
						mLimitCommitServicePaperSwitch.setChecked(
								Tools.byteToBitArray(switchLimit[1])[0] == 1 ? true : false);
					}
				}
				break;
				
			case R.id.switch_allocate_limit_shield_advertisement:
				if(fromUser){
					byte temp[] = new byte[8];
					for(int j = 0; j < 8; j++){
						temp[j] = Tools.byteToBitArray(switchLimit[0])[j];
					}
					temp[5] = (byte) (Tools.byteToBitArray(switchLimit[0])[5] == 0 ? 1 : 0);
					byte tempCheck2 =Tools.bitArrayToByte(temp);
					switchLimit[0] = tempCheck2;
					
					boolean isPermited = modifyLimitSetting(switchLimit);
					if(!isPermited){
						showTip(getString(R.string.allocate_common_user_limit_cmd_no_send));
						temp[5] = (byte) (temp[5] == 0 ? 1 : 0);
						switchLimit[0] = Tools.bitArrayToByte(temp);
						mLimitShieldAdvertiseSwitch.setChecked(
								Tools.byteToBitArray(switchLimit[0])[5] == 1 ? true : false);
					}
				}
				break;
				
			case R.id.switch_allocate_limit_commit_servicc_info:
				if(fromUser){
					byte temp[] = new byte[8];
					for(int j = 0; j < 8; j++){
						temp[j] = Tools.byteToBitArray(switchLimit[1])[j];
					}
					temp[2] = (byte) (Tools.byteToBitArray(switchLimit[1])[2] == 0 ? 1 : 0);
					byte tempCheck2 =Tools.bitArrayToByte(temp);
					switchLimit[1] = tempCheck2;
					
					boolean isPermited = modifyLimitSetting(switchLimit);
					if(!isPermited){
						showTip(getString(R.string.allocate_common_user_limit_cmd_no_send));
						temp[2] = (byte) (temp[2] == 0 ? 1 : 0);
						switchLimit[1] = Tools.bitArrayToByte(temp);
						mLimitCommitServiceInfoSwitch.setChecked(
								Tools.byteToBitArray(switchLimit[1])[2] == 1 ? true : false);
					}
				}
				break;
				
			case R.id.switch_allocate_limit_check_service_history:
				if(fromUser){
					byte temp[] = new byte[8];
					for(int j = 0; j < 8; j++){
						temp[j] = Tools.byteToBitArray(switchLimit[1])[j];
					}
					temp[3] = (byte) (Tools.byteToBitArray(switchLimit[1])[3] == 0 ? 1 : 0);
					byte tempCheck2 =Tools.bitArrayToByte(temp);
					switchLimit[1] = tempCheck2;
					
					boolean isPermited = modifyLimitSetting(switchLimit);
					if(!isPermited){
						showTip(getString(R.string.allocate_common_user_limit_cmd_no_send));
						temp[3] = (byte) (temp[3] == 0 ? 1 : 0);
						switchLimit[1] = Tools.bitArrayToByte(temp);
						mLimitCheckServiceHistorySwitch.setChecked(
								Tools.byteToBitArray(switchLimit[1])[3] == 1 ? true : false);
					}
				}
				break;
				
			case R.id.switch_allocate_limit_overload_no_alarm:
				if(fromUser){
					byte temp[] = new byte[8];
					for(int j = 0; j < 8; j++){
						temp[j] = Tools.byteToBitArray(switchLimit[4])[j];
					}
					temp[2] = (byte) (Tools.byteToBitArray(switchLimit[4])[2] == 0 ? 1 : 0);
					byte tempCheck2 =Tools.bitArrayToByte(temp);
					switchLimit[4] = tempCheck2;
					
					boolean isPermited = modifyLimitSetting(switchLimit);
					if(!isPermited){
						showTip(getString(R.string.allocate_common_user_limit_cmd_no_send));
						temp[2] = (byte) (temp[2] == 0 ? 1 : 0);
						switchLimit[4] = Tools.bitArrayToByte(temp);
						mLimitOverloadNoAlarmSwitch.setChecked(
								Tools.byteToBitArray(switchLimit[4])[2] == 1 ? true : false);
					}
				}
				break;
				
			case R.id.switch_allocate_limit_show_sw_logo:
				if(fromUser){
					byte temp[] = new byte[8];
					for(int j = 0; j < 8; j++){
						temp[j] = Tools.byteToBitArray(switchLimit[6])[j];
					}
					temp[2] = (byte) (Tools.byteToBitArray(switchLimit[6])[2] == 0 ? 1 : 0);
					byte tempCheck2 =Tools.bitArrayToByte(temp);
					switchLimit[6] = tempCheck2;
					
					boolean isPermited = modifyLimitSetting(switchLimit);
					if(!isPermited){
						showTip(getString(R.string.allocate_common_user_limit_cmd_no_send));
						temp[2] = (byte) (temp[2] == 0 ? 1 : 0);
						switchLimit[6] = Tools.bitArrayToByte(temp);
						mLimitShowSwLogoSwitch.setChecked(
								Tools.byteToBitArray(switchLimit[6])[2] == 1 ? true : false);
					}
				}
				break;
			}
		}
	};
	
	/**
	 * Finds each of the twenty switches by id and attaches the shared listener. These ids must
	 * match the case labels in mCheckChangedListener, or changes on that switch are ignored.
	 */
	private void initView(){
		mLimitSettingParasSwitch = (OrientationSupportSwitch) findViewById(R.id.switch_allocate_limit_setting_paras);
		mLimitSettingParasSwitch.setOnCheckedChangeListener(mCheckChangedListener);
		
		mLimitBindSensorSwitch = (OrientationSupportSwitch) findViewById(R.id.switch_allocate_limit_bind_sensor);
		mLimitBindSensorSwitch.setOnCheckedChangeListener(mCheckChangedListener);
		
		mLimitLockDeviceSwitch = (OrientationSupportSwitch) findViewById(R.id.switch_allocate_limit_lock_device);
		mLimitLockDeviceSwitch.setOnCheckedChangeListener(mCheckChangedListener);
		
		mLimitRecoveryStealSwitch = (OrientationSupportSwitch) findViewById(R.id.switch_allocate_limit_recovery_steal);
		mLimitRecoveryStealSwitch.setOnCheckedChangeListener(mCheckChangedListener);
		
		mLimitModifySalesInfoSwitch = (OrientationSupportSwitch) findViewById(R.id.switch_allocate_limit_modify_sales_info);
		mLimitModifySalesInfoSwitch.setOnCheckedChangeListener(mCheckChangedListener);
		
		mLimitDebugDeviceSwitch = (OrientationSupportSwitch) findViewById(R.id.switch_allocate_limit_debug_device);
		mLimitDebugDeviceSwitch.setOnCheckedChangeListener(mCheckChangedListener);
		
		mLimitRealDeviceSwitch = (OrientationSupportSwitch) findViewById(R.id.switch_allocate_limit_real_device);
		mLimitRealDeviceSwitch.setOnCheckedChangeListener(mCheckChangedListener);
		
		mLimitCommunicationConstructorSwitch = (OrientationSupportSwitch) findViewById(R.id.switch_allocate_limit_communication_constructor);
		mLimitCommunicationConstructorSwitch.setOnCheckedChangeListener(mCheckChangedListener);
		
		mLimitRealHengInfoSwitch = (OrientationSupportSwitch) findViewById(R.id.switch_allocate_limit_real_heng_info);
		mLimitRealHengInfoSwitch.setOnCheckedChangeListener(mCheckChangedListener);
		
		mLimitRealAlarmInfoSwitch = (OrientationSupportSwitch) findViewById(R.id.switch_allocate_limit_real_alarm_info);
		mLimitRealAlarmInfoSwitch.setOnCheckedChangeListener(mCheckChangedListener);
		
		mLimitHistoryHengInfoSwitch = (OrientationSupportSwitch) findViewById(R.id.switch_allocate_limit_history_heng_info);
		mLimitHistoryHengInfoSwitch.setOnCheckedChangeListener(mCheckChangedListener);
		
		mLimitHistoryAlarmInfoSwitch = (OrientationSupportSwitch) findViewById(R.id.switch_allocate_limit_history_alarm_info);
		mLimitHistoryAlarmInfoSwitch.setOnCheckedChangeListener(mCheckChangedListener);
		
		mLimitCheckSceneVideoSwitch = (OrientationSupportSwitch) findViewById(R.id.switch_allocate_limit_check_scene_video);
		mLimitCheckSceneVideoSwitch.setOnCheckedChangeListener(mCheckChangedListener);
		
		mLimitModifyRemarkInfoSwitch = (OrientationSupportSwitch) findViewById(R.id.switch_allocate_limit_modify_remark_info);
		mLimitModifyRemarkInfoSwitch.setOnCheckedChangeListener(mCheckChangedListener);
		
		mLimitCommitServicePaperSwitch = (OrientationSupportSwitch) findViewById(R.id.switch_allocate_limit_commit_service_paper);
		mLimitCommitServicePaperSwitch.setOnCheckedChangeListener(mCheckChangedListener);
		
		mLimitShieldAdvertiseSwitch = (OrientationSupportSwitch) findViewById(R.id.switch_allocate_limit_shield_advertisement);
		mLimitShieldAdvertiseSwitch.setOnCheckedChangeListener(mCheckChangedListener);
		
		mLimitCommitServiceInfoSwitch = (OrientationSupportSwitch) findViewById(R.id.switch_allocate_limit_commit_servicc_info);
		mLimitCommitServiceInfoSwitch.setOnCheckedChangeListener(mCheckChangedListener);
		
		mLimitCheckServiceHistorySwitch = (OrientationSupportSwitch) findViewById(R.id.switch_allocate_limit_check_service_history);
		mLimitCheckServiceHistorySwitch.setOnCheckedChangeListener(mCheckChangedListener);
		
		mLimitOverloadNoAlarmSwitch = (OrientationSupportSwitch) findViewById(R.id.switch_allocate_limit_overload_no_alarm);
		mLimitOverloadNoAlarmSwitch.setOnCheckedChangeListener(mCheckChangedListener);
		
		mLimitShowSwLogoSwitch = (OrientationSupportSwitch) findViewById(R.id.switch_allocate_limit_show_sw_logo);
		mLimitShowSwLogoSwitch.setOnCheckedChangeListener(mCheckChangedListener);
	}
	
	/**
	 * 同步被授权用户的分级权限
	 */
	private void syncSecondUserInfo(){
		// The name goes into the start of a zeroed 16-byte field. A 5-byte name, for example, is
		// followed by 11 zero bytes, and a name longer than 16 bytes makes arraycopy throw.
		byte[] msg = new byte[16];
		System.arraycopy(mUserName, 0, msg, 0, mUserName.length);
		// The reply is handled in getCmdResponse under the same code 8197. That handler is the
		// only place that fills mUserInfo and switchLimit.
		sendCmdRequest(8197, msg,
				getString(R.string.waiting_for_loading_info));
	}
	
	/**
	 * Only passes through to the base class. Its boolean result is what modifyUserLimit returns,
	 * and the listener uses it to decide whether to undo a toggle.
	 */
	@Override
	protected boolean sendCmdRequest(int cmd, byte[] msg, String tip) {
		return super.sendCmdRequest(cmd, msg, tip);
	}
	
	/**
	 * Every caller passes the full switchLimit array as newLimit. Without a loaded record it
	 * returns false before building any request; otherwise it returns what sendCmdRequest reports
	 * for the 8199 request.
	 */
	private boolean modifyLimitSetting(byte[] newLimit){
		if(!mUserInfoLoaded){
			// Each tap made before the first usable reply sends one more 8197 request here, and
			// each such reply later overwrites switchLimit.
			syncSecondUserInfo();
			return false;
		}
		// The loaded record is serialized into an 832-byte buffer and parsed into a fresh
		// USER_DETAIL_INFO. The limit bytes are then replaced on that fresh object rather than on
		// mUserInfo.
		byte[] data = new byte[832];
		mUserInfo.Get(data, 0);
		
		CUserBase.USER_DETAIL_INFO userInfo = mCUserClient.new USER_DETAIL_INFO();
		userInfo.Set(data, 0);
		// Copies newLimit.length bytes, 8 here, into userInfo.limit, so that array must hold at
		// least 8 bytes. Any bytes beyond the eighth keep their loaded values.
		System.arraycopy(newLimit, 0, userInfo.limit, 0, newLimit.length);
		
		byte[] msg = new byte[832];
		// The request body is 832 bytes, the same count that getCmdResponse parses from an 8197
		// reply after skipping its first 32 bytes.
		userInfo.Get(msg, 0);
		
		return modifyUserLimit(msg);
	}
	
	/**
	 * Sends the prepared record under code 8199 with this screen's waiting text. Its outcome is
	 * reported in getCmdResponse.
	 */
	private boolean modifyUserLimit(byte[] msg){
		return sendCmdRequest(8199, msg, 
				getString(R.string.allocate_common_user_limit_waiting));
	}
	
	/**
	 * The base-class handling runs first for every command. This override then reacts only to
	 * codes 8197 and 8199 and ignores all others.
	 */
	@Override
	protected void getCmdResponse(int cmd, byte[] msg, int result) {
		super.getCmdResponse(cmd, msg, result);
		//更新子用户的详细信息
		if(cmd == 8197){
			if(result == 0){
				int len = msg.length;
				// Only a reply of exactly 864 bytes is used, and the record is parsed from offset
				// 32: 864 - 32 = 832 bytes, matching the buffers in modifyLimitSetting. A zero
				// result of any other length is dropped with no tip, and the record stays
				// unloaded.
				if(len == 864){
					mUserInfo.Set(msg, 32);
					mUserInfoLoaded = true;
					// Copies mUserInfo.limit.length bytes, so that array must not exceed the 8
					// bytes of switchLimit. Every accepted 8197 reply overwrites switchLimit and
					// the switches, including a late reply to a reload sent by an earlier refused
					// tap.
					System.arraycopy(mUserInfo.limit, 0, switchLimit, 0, mUserInfo.limit.length);
					displaySecondUserInfo(mUserInfo);
				}
			}else{
				// A nonzero result only shows its text. mUserInfoLoaded keeps its value, so before
				// the first good load the next toggle asks for the record again.
				showTip(getResultString(result));
			}
		}
		
		if(cmd == 8199){
			if(result == 0){
				int len = msg.length;
				// For 8199, a zero result counts as success only with a 32-byte reply; any other
				// length shows the failure tip. Neither branch touches mUserInfo, so only
				// switchLimit carries the edited bits.
				if(len == 32){
					showTip(getString(R.string.allocate_common_user_limit_success));
				}else{
					showTip(getString(R.string.allocate_common_user_limit_fail));
				}
			}else{
				showTip(getResultString(result));
			}
		}
	}
	
	/**
	 * 显示二级用户信息
	 * @param userInfo
	 */
	private void displaySecondUserInfo(CUserBase.USER_DETAIL_INFO userInfo){
		// The byte and index pairs here mirror the listener cases: limit[0] index 5; limit[1]
		// indexes 0 and 2 to 7; limit[2] indexes 0 to 7; limit[3] index 3; limit[4] index 2;
		// limit[5] index 6; limit[6] index 2.
		byte[] limit = new byte[userInfo.limit.length];
		// Works on a copy of the record's limit bytes. limit[6] is read, so the array must hold at
		// least 7 bytes.
		System.arraycopy(userInfo.limit, 0, limit, 0, limit.length);
		// Each switch shows on only when its bit entry equals 1; any other value shows as off.
		mLimitSettingParasSwitch.setChecked(Tools.byteToBitArray(limit[1])[4] == 1 ? true : false);
		mLimitBindSensorSwitch.setChecked(Tools.byteToBitArray(limit[1])[7] == 1 ? true : false);
		mLimitLockDeviceSwitch.setChecked(Tools.byteToBitArray(limit[1])[5] == 1 ? true : false);
		mLimitRecoveryStealSwitch.setChecked(Tools.byteToBitArray(limit[1])[6] == 1 ? true : false);
		mLimitModifySalesInfoSwitch.setChecked(Tools.byteToBitArray(limit[2])[0] == 1 ? true : false);
		mLimitDebugDeviceSwitch.setChecked(Tools.byteToBitArray(limit[5])[6] == 1 ? true : false);
		mLimitRealDeviceSwitch.setChecked(Tools.byteToBitArray(limit[2])[2] == 1 ? true : false);
		mLimitCommunicationConstructorSwitch.setChecked(Tools.byteToBitArray(limit[2])[3] == 1 ? true : false);
		mLimitRealHengInfoSwitch.setChecked(Tools.byteToBitArray(limit[2])[4] == 1 ? true : false);
		mLimitRealAlarmInfoSwitch.setChecked(Tools.byteToBitArray(limit[2])[6] == 1 ? true : false);
		mLimitHistoryHengInfoSwitch.setChecked(Tools.byteToBitArray(limit[2])[5] == 1 ? true : false);
		mLimitHistoryAlarmInfoSwitch.setChecked(Tools.byteToBitArray(limit[2])[7] == 1 ? true : false);
		mLimitCheckSceneVideoSwitch.setChecked(Tools.byteToBitArray(limit[3])[3] == 1 ? true : false);
		mLimitModifyRemarkInfoSwitch.setChecked(Tools.byteToBitArray(limit[2])[1] == 1 ? true : false);
		mLimitCommitServicePaperSwitch.setChecked(Tools.byteToBitArray(limit[1])[0] == 1 ? true : false);
		mLimitShieldAdvertiseSwitch.setChecked(Tools.byteToBitArray(limit[0])[5] == 1 ? true : false);
		mLimitCommitServiceInfoSwitch.setChecked(Tools.byteToBitArray(limit[1])[2] == 1 ? true : false);
		mLimitCheckServiceHistorySwitch.setChecked(Tools.byteToBitArray(limit[1])[3] == 1 ? true : false);
		mLimitOverloadNoAlarmSwitch.setChecked(Tools.byteToBitArray(limit[4])[2] == 1 ? true : false);
		mLimitShowSwLogoSwitch.setChecked(Tools.byteToBitArray(limit[6])[2] == 1 ? true : false);
	}
	
	@Override
	protected void onDestroy() {
		//清空数据
		CTab.ClrBytes(switchLimit, switchLimit.length);
		// switchLimit is null once this line has run, so nothing may read it after onDestroy
		// starts.
		switchLimit = null;
		super.onDestroy();
	}

}
