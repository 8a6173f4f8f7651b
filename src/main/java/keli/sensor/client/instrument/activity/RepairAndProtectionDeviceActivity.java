/*
 * Shows a five-cell grid of maintenance actions for one device and sends each tap through a check
 * before its action. The device record arrives as bytes in the "gprs" extra and is parsed once
 * into mGprs, whose serial is passed to each child screen and to the end command. Starting
 * maintenance needs a big user, the start permission and at least two user base info entries.
 * Ending it or viewing its info first queries the device's current base info and needs serviceFlag
 * equal to 1. Ending sends command 0x2109 after a confirmation dialog, and getCmdResponse reports
 * the outcome.
 */
package keli.sensor.client.instrument.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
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
import keli.sensor.client.app.CUserClient;
import keli.sensor.client.instrument.adapter.DeviceFunctionAdaper;
import keli.sensor.client.smartInstrument.R;

/**
 * 设备维保模块
 * 
 */
public class RepairAndProtectionDeviceActivity extends SuperActivity {

	private List<Map<String, Object>> mList = new ArrayList<Map<String, Object>>(); // 适配器数据
	private GridView mGridView = null; // 适配器视图
	private DeviceFunctionAdaper mAdapter = null; // 视图的适配器
	/**
	 * Shared user client, used for the live service-state queries below.
	 */
	private CUserClient mCUserClient = null;

	private byte[] mGprsByte;
	private CUserBase.GPRS_BASE_INFO mGprs;

	@Override
	protected void onCreate(Bundle savedInstances) {
		super.onCreate(savedInstances);

		setContentView(R.layout.activity_device_function_gridview_layout);

		setCustomTitle(getString(R.string.repair_and_protection_title));
		enableTitleBackButton(R.drawable.back_arrow, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				RepairAndProtectionDeviceActivity.this.onBackPressed();
			}
		});

		mCUserClient = getSmartApplication().getCUserClient();

		mGprsByte = getIntent().getByteArrayExtra("gprs");
		// GPRS_BASE_INFO is an inner class of the client, so it is created through the client
		// instance and filled from offset 0 of the extra.
		mGprs = getSmartApplication().getCUserClient().new GPRS_BASE_INFO();
		mGprs.Set(mGprsByte, 0);

		// Fills mList before the adapter is created with it.
		initGridview();

		mGridView = (GridView) findViewById(R.id.gridview_device_paras);
		mAdapter = new DeviceFunctionAdaper(getLayoutInflater(), mList);
		mGridView.setAdapter(mAdapter);
		mGridView.setOnItemClickListener(mOnItemListener);
	}

	private void initGridview() {
		String[] repairAndProtectionArray = getResources().getStringArray(R.array.repair_and_protection_array);

		// Icons are paired with the string array by index, so the array can hold at most five
		// entries.
		int[] repairAndProtectionIcon = new int[] { R.drawable.icon_repair_start,
				R.drawable.icon_repair_end, R.drawable.icon_repair_info, R.drawable.icon_repair_history,
				R.drawable.icon_repair_order };

		for (int i = 0; i < repairAndProtectionArray.length; i++) {
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("text", repairAndProtectionArray[i]);
			map.put("icon", repairAndProtectionIcon[i]);
			mList.add(map);
		}
	}

	private AdapterView.OnItemClickListener mOnItemListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// Positions match the icon order: start, end, info, history and order.
			switch (position) {
			case 0:
				// Each failed check shows its own tip naming the logged-in user.
				if (getSmartApplication().getCUserClient().IsBigUser()) {
					// 判断当前用户是否有启动设备维保的权限
					if (getLoginedUserLimit().limitStartServiceProtection()) {
						if (mCUserClient.UserBaseInfoNum() >= 2) {
							startRepairAndProtection();
						} else {
							showTip(getString(R.string.start_repair_and_protection_pre_factor,
									getSmartApplication().getUsername()));
						}
					} else {
						showTip(getString(R.string.start_service_info_limit_not_commit,
								getSmartApplication().getUsername()));
					}
				} else {
					showTip(getString(R.string.repair_and_protection_start_no_permit,
							getSmartApplication().getUsername()));
				}
				break;
			case 1:
				// The service state is read fresh from the client rather than from mGprs; if the
				// query fails, nothing is shown.
				CUserBase.GPRS_BASE_INFO gprsBaseInfo = mCUserClient.new GPRS_BASE_INFO();
				// 查询设备的基本信息，得到服务状态
				if (mCUserClient.GprsBaseInfo(mGprs.gprsSn, gprsBaseInfo)) {
					if (gprsBaseInfo.serviceFlag == 1) {
						endServiceInfoDialog();
					} else {
						showTip(getString(R.string.end_service_info_not_permit));
					}
				}

				break;
			case 2:
				CUserBase.GPRS_BASE_INFO gprsBaseInfo1 = mCUserClient.new GPRS_BASE_INFO();
				// 查询设备的基本信息，得到服务状态
				if (mCUserClient.GprsBaseInfo(mGprs.gprsSn, gprsBaseInfo1)) {
					if (gprsBaseInfo1.serviceFlag == 1) {
						checkRepairProtectionInfo();
					} else {
						showTip(getString(R.string.service_info_not_permit));
					}
				}
				break;
			case 3:
				if (getLoginedUserLimit().limitCheckServiceProtectionHistory()) {
					checkRepairProtectionHistory();
				} else {
					showTip(getString(R.string.no_limit_check_service_info_history,
							getSmartApplication().getUsername()));
				}
				break;
			case 4:
				// This entry has no permission check here.
				commitDeviceRepairOrder();
				break;
			default:

				break;
			}
		}
	};

	private void commitDeviceRepairOrder() {
		Intent intent = new Intent(this, RepairOrdersActivity.class);
		intent.putExtra("gprs_sn", mGprs.gprsSn);
		startActivity(intent);
	}

	private void startRepairAndProtection() {
		Intent intent = new Intent(this, StartRepairProtectionActivity.class);
		intent.putExtra("gprs_sn", mGprs.gprsSn);
		startActivity(intent);
	}

	private void checkRepairProtectionInfo() {
		Intent intent = new Intent(this, ServiceInfoActivity.class);
		intent.putExtra("gprs_sn", mGprs.gprsSn);
		startActivity(intent);
	}

	private void checkRepairProtectionHistory() {
		Intent intent = new Intent(this, RepairProtectionHistoryActivity.class);
		intent.putExtra("gprs_sn", mGprs.gprsSn);
		startActivity(intent);
	}

	/**
	 * Nothing is sent until the user confirms; the cancel button only closes the dialog.
	 */
	private void endServiceInfoDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(getString(R.string.end_service_info_mesage));

		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				endRepairProtection();
			}
		});
		builder.setNegativeButton(R.string.cancel, null);
		builder.create().show();
	}

	private void endRepairProtection() {
		// The payload is the device serial, and the string is passed as the dialog message.
		sendCmdRequest(0x2109, mGprs.gprsSn, getString(R.string.end_service_info_waiting));
	}

	@Override
	protected boolean sendCmdRequest(int cmdCode, byte[] cmdData, String dialogMsg) {
		return super.sendCmdRequest(cmdCode, cmdData, dialogMsg);
	}

	@Override
	protected void getCmdResponse(int sendCmdCode, byte[] realResponse, int resultCode) {
		super.getCmdResponse(sendCmdCode, realResponse, resultCode);

		if (sendCmdCode == 0x2109) {
			if (resultCode == 0) {
				if (realResponse.length == 32) {
					showTip(getString(R.string.end_service_info_success));
				} else {
					showTip(getString(R.string.end_service_info_fail));
				}
			} else {
				showTip(getResultString(resultCode));
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
}
