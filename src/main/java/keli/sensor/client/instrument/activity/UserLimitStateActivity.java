/*
 * Shows which functions the logged-in user may use, as one row per permission bit, and only
 * displays them without changing them. onCreate gets the user client from the application and
 * fills the shared limit array. It then loads the big-user or small-user layout and fills that
 * layout's rows from bits in bytes 0 to 2. The layout must be set before the init method runs,
 * because each row is looked up by id in it. onDestroy passes the array to CTab and then drops it,
 * so limit is valid only between those two callbacks.
 */
package keli.sensor.client.instrument.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import keli.sensor.client.app.CTab;
import keli.sensor.client.app.CUserClient;
import keli.sensor.client.smartInstrument.R;

public class UserLimitStateActivity extends SuperActivity{
	
	/**
	 * Permission bits for the logged-in user, 8 bytes, read with the bytes and bits of
	 * customer/Limit. The array stays all zero until GetLoginedUserLimit fills it.
	 */
	private byte[] limit = new byte[8];
	/**
	 * Assigned once in onCreate and stays null until then; the field is only used in onCreate.
	 */
	private CUserClient mCUserClient = null;
	
	@Override
	protected void onCreate(Bundle savedInstances) {
		super.onCreate(savedInstances);
		// The client must be fetched before the next line, which reads the permission bytes
		// through it.
		mCUserClient = getSmartApplication().getCUserClient();
		// Runs before either init method, because both read limit; if the array were still
		// unfilled, every bit test would fail and every row would show as closed or hidden.
		mCUserClient.GetLoginedUserLimit(limit);
		
		// The big-user layout gets 15 rows and the small-user layout gets 9; each init method
		// looks up only ids from its own layout.
		if (mCUserClient.IsBigUser()) {
			// setContentView has to come before the init call: findViewById searches the current
			// content view, so reversing the order would return null and the first setText would
			// throw a NullPointerException.
			setContentView(R.layout.activity_limit_state);
			initBigUserLimitView();
		} else {
			setContentView(R.layout.activity_limit_smalluser_state);
			initSmallUserLimitView();
		}
		
		setCustomTitle(getString(R.string.limit_control_title));
		// The arrow runs onBackPressed, so tapping it behaves the same as the system back key.
		enableTitleBackButton(R.drawable.back_arrow, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		

	}
	
	private void initBigUserLimitView() {
		// Entry 0 is the open text and entry 1 the closed text, so the array needs at least two
		// entries or indexing throws ArrayIndexOutOfBoundsException.
		String[] userLimitState = 
				getResources().getStringArray(R.array.user_limit_state);
		
		/**大用户功能权限********************************************************/

		/**验证备注信息权限*/
		TextView limitRemarkInfo = (TextView)this.findViewById(R.id.limit_remark_info);
		// Each row tests one mask against one byte. For a set bit it shows entry 0 in the open
		// colour; for a cleared bit it shows entry 1 in the default colour. Example: limit[1] =
		// 0x50 shows parameter setting and recovery steal as open and hides the sensor binding row.
		if ((limit[2] & 0x02) ==  0x02) {
			limitRemarkInfo.setText(userLimitState[0]);
			limitRemarkInfo.setTextColor(getResources().getColor(R.color.limit_open_text_color));
		} else {
			// Only the open branch sets a colour, so a closed row keeps whatever text colour the
			// layout declares.
			limitRemarkInfo.setText(userLimitState[1]);
		}
		
		/**验证参数设置权限*/
		TextView limitParaSetting = (TextView)this.findViewById(R.id.limit_para_setting);
		// Byte 1 masks read here: 0x10 parameter setting, 0x20 terminal lock/unlock, 0x40 recovery
		// steal, 0x80 bind id; 0x02, 0x04 and 0x08 are not read by this class.
		if ((limit[1] & 0x10) == 0x10) {
			limitParaSetting.setText(userLimitState[0]);
			limitParaSetting.setTextColor(getResources().getColor(R.color.limit_open_text_color));
		} else {
			limitParaSetting.setText(userLimitState[1]);
		}
		
		/**验证修复窃电功能权限*/
		TextView limitRecoverySteal = (TextView)this.findViewById(R.id.limit_recovery_steal);
		if ((limit[1] & 0x40) == 0x40) {
			limitRecoverySteal.setText(userLimitState[0]);
			limitRecoverySteal.setTextColor(getResources().getColor(R.color.limit_open_text_color));
		} else {
			limitRecoverySteal.setText(userLimitState[1]);
		}
		
		/**验证绑定id权限*/
		TextView limitBindId = (TextView)this.findViewById(R.id.limit_bind_id);
		// Java bytes are signed, but the test still works: a stored 0x80 is -128, widens to
		// 0xFFFFFF80, and masking with 0x80 leaves 0x80, so the row shows as open.
		if ((limit[1] & 0x80) == 0x80) {
			limitBindId.setText(userLimitState[0]);
			limitBindId.setTextColor(getResources().getColor(R.color.limit_open_text_color));
		} else {
			((LinearLayout)findViewById(R.id.bind_id_linearlayout)).setVisibility(View.GONE);
			findViewById(R.id.limit_bind_id_line).setVisibility(View.GONE);
		}
		
		/**验证移动终端锁定解锁权限*/
		TextView limitOperateDevice = (TextView)this.findViewById(R.id.limit_operate_device);
		if ((limit[1] & 0x20) == 0x20) {
			limitOperateDevice.setText(userLimitState[0]);
			limitOperateDevice.setTextColor(getResources().getColor(R.color.limit_open_text_color));
		} else {
			((LinearLayout)findViewById(R.id.operate_device_linearlayout)).setVisibility(View.GONE);
			findViewById(R.id.limit_operate_device_line).setVisibility(View.GONE);
		}
		
		/**验证查看实时恒权限*/
		TextView limitRealHengRecord = (TextView)this.findViewById(R.id.limit_real_heng_record);
		// Byte 2 masks: 0x01 sale info (small user only), 0x02 remark, 0x04 real-time device, 0x08
		// network maintenance, 0x10 real-time record, 0x20 history record. Example: limit[2] =
		// 0x30 opens both record rows and closes the device and network rows.
		if ((limit[2] & 0x10) == 0x10) {
			limitRealHengRecord.setText(userLimitState[0]);
			limitRealHengRecord.setTextColor(getResources().getColor(R.color.limit_open_text_color));
		} else {
			limitRealHengRecord.setText(userLimitState[1]);
		}
		
		/**验证查看历史恒权限*/
		TextView limitHistoryHengRecord = (TextView)this.findViewById(R.id.limit_history_heng_record);
		if ((limit[2] & 0x20) == 0x20) {
			limitHistoryHengRecord.setText(userLimitState[0]);
			limitHistoryHengRecord.setTextColor(getResources().getColor(R.color.limit_open_text_color));
		} else {
			limitHistoryHengRecord.setText(userLimitState[1]);
		}
		
		/**验证查看实时设备权限*/
		TextView limitRealheng = (TextView)this.findViewById(R.id.limit_real_heng);
		if ((limit[2] & 0x04) == 0x04) {
			limitRealheng.setText(userLimitState[0]);
			limitRealheng.setTextColor(getResources().getColor(R.color.limit_open_text_color));
		} else {
			limitRealheng.setText(userLimitState[1]);
		}
		
		/**验证广播关闭权限*/
		TextView limitAdvertiseClose = (TextView)this.findViewById(R.id.limit_advertise_close);
		// Byte 0 masks: 0x01 add, 0x02 configure and 0x08 delete small user, 0x10 upload, 0x20
		// broadcast close, 0x40 start maintenance; 0x04 and 0x80 are not read, and bytes 3 to 7
		// are not read anywhere in this class.
		if ((limit[0] & 0x20) == 0x20) {
			limitAdvertiseClose.setText(userLimitState[0]);
			limitAdvertiseClose.setTextColor(getResources().getColor(R.color.limit_open_text_color));
		} else {
			limitAdvertiseClose.setText(userLimitState[1]);
		}
		
		/**验证上传信息权限*/
		TextView limitAdvertiseOpenSwitch = (TextView)this.findViewById(R.id.limit_advertise_open);
		if ((limit[0] & 0x10) == 0x10) {
			limitAdvertiseOpenSwitch.setText(userLimitState[0]);
			limitAdvertiseOpenSwitch.setTextColor(getResources().getColor(R.color.limit_open_text_color));
		} else {
			limitAdvertiseOpenSwitch.setText(userLimitState[1]);
		}
		
		/**验证添加小用户权限*/
		TextView limitAddSmallUser = (TextView)this.findViewById(R.id.limit_add_small_user);
		if ((limit[0] & 0x01) == 0x01) {
			limitAddSmallUser.setText(userLimitState[0]);
			limitAddSmallUser.setTextColor(getResources().getColor(R.color.limit_open_text_color));
		} else {
			limitAddSmallUser.setText(userLimitState[1]);
		}
		
		/**验证删除小用户权限*/
		TextView limitDeleteSmallUser = (TextView)this.findViewById(R.id.limit_delete_small_user);
		if ((limit[0] & 0x08) == 0x08) {
			limitDeleteSmallUser.setText(userLimitState[0]);
			limitDeleteSmallUser.setTextColor(getResources().getColor(R.color.limit_open_text_color));
		} else {
			limitDeleteSmallUser.setText(userLimitState[1]);
		}
		
		/**验证设置小用户权限*/
		TextView limitConfigSmallUser = (TextView)this.findViewById(R.id.limit_config_small_user);
		if ((limit[0] & 0x02) == 0x02) {
			limitConfigSmallUser.setText(userLimitState[0]);
			limitConfigSmallUser.setTextColor(getResources().getColor(R.color.limit_open_text_color));
		} else {
			limitConfigSmallUser.setText(userLimitState[1]);
		}
		
		/**验证组网维护权限*/
		TextView limitNetworkConstruct = (TextView)this.findViewById(R.id.limit_network_construct);
		if ((limit[2] & 0x08) == 0x08) {
			limitNetworkConstruct.setText(userLimitState[0]);
			limitNetworkConstruct.setTextColor(getResources().getColor(R.color.limit_open_text_color));
		} else {
			limitNetworkConstruct.setText(userLimitState[1]);
		}
		
		/**验证启动维护权限*/
		TextView limitStartService = (TextView)this.findViewById(R.id.limit_start_service);
		// The last row; each row is independent, so rows can be reordered or removed without
		// affecting the others.
		if ((limit[0] & 0x40) == 0x40) {
			limitStartService.setText(userLimitState[0]);
			limitStartService.setTextColor(getResources().getColor(R.color.limit_open_text_color));
		} else {
			limitStartService.setText(userLimitState[1]);
		}


	}
	
	/**
	 * Small-user rows read the same bytes and bits as the big-user rows and customer/Limit. The
	 * same open and closed texts are used.
	 */
	private void initSmallUserLimitView() {
		
		// Same two-entry open/closed array as in the big-user view, fetched again because this
		// method runs on its own.
		String[] userLimitState = 
				getResources().getStringArray(R.array.user_limit_state);
		
		/**小用户功能权限******************************************************************/

		/**验证备注信息权限*/
		TextView limitRemarkInfo = (TextView)this.findViewById(R.id.small_limit_remark_info);
		if ((limit[2] & 0x02) ==  0x02) {
			limitRemarkInfo.setText(userLimitState[0]);
			limitRemarkInfo.setTextColor(getResources().getColor(R.color.limit_open_text_color));
		} else {
			limitRemarkInfo.setText(userLimitState[1]);
		}
		
		/**验证参数设置权限*/
		TextView limitParaSetting = (TextView)this.findViewById(R.id.small_limit_para_setting);
		if ((limit[1] & 0x10) == 0x10) {
			limitParaSetting.setText(userLimitState[0]);
			limitParaSetting.setTextColor(getResources().getColor(R.color.limit_open_text_color));
		} else {
			limitParaSetting.setText(userLimitState[1]);
		}
		
		/**验证修复窃电功能权限*/
		TextView limitRecoverySteal = (TextView)this.findViewById(R.id.small_limit_recovery_steal);
		if ((limit[1] & 0x40) == 0x40) {
			limitRecoverySteal.setText(userLimitState[0]);
			limitRecoverySteal.setTextColor(getResources().getColor(R.color.limit_open_text_color));
		} else {
			limitRecoverySteal.setText(userLimitState[1]);
		}
		
		/**验证绑定id权限*/
		TextView limitBindId = (TextView)this.findViewById(R.id.small_limit_bind_id);
		if ((limit[1] & 0x80) == 0x80) {
			limitBindId.setText(userLimitState[0]);
			limitBindId.setTextColor(getResources().getColor(R.color.limit_open_text_color));
		} else {
			((LinearLayout)findViewById(R.id.limit_bind_id_linearlayout)).setVisibility(View.GONE);
			findViewById(R.id.small_limit_bind_id_line).setVisibility(View.GONE);
		}
		
		/**验证移动端锁定解锁权限*/
		TextView limitOperateDevice = (TextView)this.findViewById(R.id.small_limit_operate_device);
		if ((limit[1] & 0x20) == 0x20) {
			limitOperateDevice.setText(userLimitState[0]);
			limitOperateDevice.setTextColor(getResources().getColor(R.color.limit_open_text_color));
		} else {
			// No cast is used here; setVisibility is defined on View, so this works whatever view
			// type the layout uses for the container.
			findViewById(R.id.lock_device_linearlayout).setVisibility(View.GONE);
			findViewById(R.id.lock_device_line).setVisibility(View.GONE);
		}
		
		/**验证广播关闭功能权限*/
		TextView limitAdverClose = (TextView)this.findViewById(R.id.small_limit_advertise_close);
		if ((limit[0] & 0x20) == 0x20) {
			limitAdverClose.setText(userLimitState[0]);
			limitAdverClose.setTextColor(getResources().getColor(R.color.limit_open_text_color));
		} else {
			limitAdverClose.setText(userLimitState[1]);
		}
		
		/**验证查看记录历史恒功能权限*/
		TextView limitCheckRecordHistory = (TextView)this.findViewById(R.id.small_limit_check_record_history);
		if ((limit[2] & 0x20) == 0x20) {
			limitCheckRecordHistory.setText(userLimitState[0]);
			limitCheckRecordHistory.setTextColor(getResources().getColor(R.color.limit_open_text_color));
		} else {
			limitCheckRecordHistory.setText(userLimitState[1]);
		}
		
		/**验证维修订单提交功能权限*/
		TextView limitRepairOrderCommit = (TextView)this.findViewById(R.id.small_limit_repair_order_commit);
		// Byte 1 mask 0x01, repair order commit, appears only in the small-user view.
		if ((limit[1] & 0x01) == 0x01) {
			limitRepairOrderCommit.setText(userLimitState[0]);
			limitRepairOrderCommit.setTextColor(getResources().getColor(R.color.limit_open_text_color));
		} else {
			limitRepairOrderCommit.setText(userLimitState[1]);
		}
		
		/**验证销售信息维护功能权限*/
		TextView limitSaleServiceInfo = (TextView)this.findViewById(R.id.small_limit_sale_service_info);
		// Byte 2 mask 0x01, sale service info, also appears only in the small-user view.
		if ((limit[2] & 0x01) == 0x01) {
			limitSaleServiceInfo.setText(userLimitState[0]);
			limitSaleServiceInfo.setTextColor(getResources().getColor(R.color.limit_open_text_color));
		} else {
			limitSaleServiceInfo.setText(userLimitState[1]);
		}

	}
	
	@Override
	protected void onDestroy() {
		// The base class is torn down first; the remaining lines touch only this activity's own
		// field.
		super.onDestroy();
		// The whole array and its length, 8, go to CTab before the reference is released.
		CTab.ClrBytes(limit, limit.length);
		// After this, any read of limit would throw a NullPointerException; no code in this class
		// reads it after onDestroy.
		limit = null;
	}

	

	
}
