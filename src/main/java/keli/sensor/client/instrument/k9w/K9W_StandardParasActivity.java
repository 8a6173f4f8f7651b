/*
 * Screen that asks one device, picked by the GPRS serial passed in the intent, for its calibration
 * parameters and shows them. onCreate reads the serial and the user client, wires a refresh button
 * that first checks whether the device is online, then loads once through
 * readStandardizedParaFromDevice. That method builds a 23-byte request and sends it with code
 * 0x10fe through the inherited sendCmdRequest. The reply is handled in getCmdResponse, which
 * checks length, serial and frame type, then fills a K9W_StandardPara for updateView. updateView
 * sets each text field on the UI thread and hands four fields to helper methods.
 */
package keli.sensor.client.instrument.k9w;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import keli.sensor.client.app.CTab;
import keli.sensor.client.app.CUserBase;
import keli.sensor.client.app.CUserClient;
import keli.sensor.client.instrument.activity.SuperActivity;
import keli.sensor.client.instrument.cmd.CommandHolder;
import keli.sensor.client.smartInstrument.R;

/**
 * K9W标定参数界面
 */
public class K9W_StandardParasActivity extends SuperActivity {
	// 用户管理类API
	private CUserClient mCUserClient = null;

	// GPRS设备SN
	private byte[] mGprsSnByte = null;

	@Override
	protected void onCreate(Bundle savedInstances) {
		super.onCreate(savedInstances);
		setContentView(R.layout.k9w_activity_standardize_para_layout);
		setCustomTitle(getString(R.string.standardized_para_title));
		enableTitleBackButton(R.drawable.back_arrow,
				new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						K9W_StandardParasActivity.this.onBackPressed();
					}
				});
		mCUserClient = getSmartApplication().getCUserClient();
		// The serial must be set here, before the first load below, because the request copies it
		// into its header.
		mGprsSnByte = getIntent().getByteArrayExtra("gprs_sn");

		// 刷新按钮，设备在线时重新加载数据
		enableTitleFunctionButton(R.drawable.icon_refresh_info,
				new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						CUserBase.GPRS_BASE_INFO gprsBaseInfo = mCUserClient.new GPRS_BASE_INFO();
						// If GprsBaseInfo returns false, nothing happens: there is no reload and
						// no offline tip. If it returns true, inited == 1 counts as online and
						// anything else shows the offline tip.
						if (mCUserClient.GprsBaseInfo(mGprsSnByte, gprsBaseInfo)) {
							if (gprsBaseInfo.inited == 1) {
								readStandardizedParaFromDevice();
							} else {
								gprsOfflineTip(mGprsSnByte);
							}
						}
					}
				});
		// The first load is sent without the online check that the refresh button does.
		readStandardizedParaFromDevice();
	}

	private void readStandardizedParaFromDevice() {
		// 向设备请求数据
		byte[] sendData = new byte[23];
		// The serial is written twice, at bytes 0-7 and 8-15, so it is expected to be at most 8
		// bytes. The packed command starts at byte 16, which leaves 7 bytes for it.
		System.arraycopy(mGprsSnByte, 0, sendData, 0, mGprsSnByte.length);
		System.arraycopy(mGprsSnByte, 0, sendData, 8, mGprsSnByte.length);
		// 读标准化参数命令
		CommandHolder command = new CommandHolder((byte) 0x02, (byte) 0x37);
		System.arraycopy(command.packCommand(), 0, sendData, 16,
				command.packCommand().length);

		// 发送读标准化参数命令
		sendCmdRequest(0x10fe, sendData, getString(R.string.waiting_for_loading_info));
	}

	/**
	 * Only delegates to the parent, so requests behave exactly as in SuperActivity.
	 */
	@Override
	protected boolean sendCmdRequest(int cmdCode, byte[] cmdData,
			String waitingMsg) {
		return super.sendCmdRequest(cmdCode, cmdData, waitingMsg);
	}

	@Override
	protected void getCmdResponse(int sendCmdCode, byte[] realResponse,
			int resultCode) {
		// The parent runs first. This override then acts only on the 0x10fe read; replies to other
		// codes are ignored here.
		super.getCmdResponse(sendCmdCode, realResponse, resultCode);
		if (0x10fe == sendCmdCode) {
			// A non-zero resultCode is turned into a message by getResultString, and no fields are
			// updated.
			if (resultCode == 0) {
				// 检查服务器返回的数据
				if (realResponse.length > 32) {
					// 读取服务器返回结果，获取D39发送的标定参数
					byte[] standardizePara = this.getData(realResponse);

					// 获取D39发送的标定参数，并校验SN
					byte[] snByte = new byte[8];
					// The first 8 payload bytes echo the device serial. If they don't match
					// mGprsSnByte, the reply is dropped without any tip.
					System.arraycopy(standardizePara, 0, snByte, 0,
							snByte.length);
					// 检验SN
					if (CTab.Equal(mGprsSnByte, 0, snByte, 0, snByte.length)) {
						// 获取标准化参数
						byte[] cmd = new byte[standardizePara.length - 8];
						// Everything after the serial is the device frame, and IsD39Cmd must
						// accept it. A rejected frame is also dropped silently.
						System.arraycopy(standardizePara, 8, cmd, 0,
								cmd.length);
						if (this.getSmartApplication().getCUserClient()
								.IsD39Cmd(cmd, cmd.length)) {
							byte[] k9w_standardizedParaResponse = new byte[24];
							// The 24 parameter bytes start at offset 5 of the frame, so the frame
							// must be at least 29 bytes long.
							System.arraycopy(cmd, 5,
									k9w_standardizedParaResponse, 0,
									k9w_standardizedParaResponse.length);
							K9W_StandardPara standardizedPara = new K9W_StandardPara();
							standardizedPara
									.set(k9w_standardizedParaResponse, 0);

							// 显示消息，更新数据列表
							showTip(getString(R.string.refresh_standardized_para_success));
							// The success tip comes before the fields change. updateView itself
							// moves the work onto the UI thread.
							updateView(standardizedPara);
						}
					}
				} else {
					// 服务器返回数据异常
					showTip(getString(R.string.server_data_abnormal));
				}
			} else {
				showTip(getResultString(resultCode));
			}
		}
	}

	/**
	 * 更新显示参数列表
	 * 
	 * @param para
	 *            用于获取生效数据的存放值
	 */
	private void updateView(final K9W_StandardPara para) {
		// Posting with runOnUiThread lets updateView be called from whatever thread delivers the
		// command reply.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// 标定系数
				TextView CalRati = (TextView) K9W_StandardParasActivity.this
						.findViewById(R.id.k9w_standard_para_CalRati_text);
				CalRati.setText(String.valueOf(CTab.ByteToUint8(para.CalRati)));
				// 小数点位数
				TextView Decp = (TextView) K9W_StandardParasActivity.this
						.findViewById(R.id.k9w_standard_para_Decp_text);
				Decp.setText(String.valueOf(CTab.ByteToUint8(para.Decp)));
				// 标定满刻度
				displayCalFull(CTab.ByteToUint8(para.Decp), para);
				// 使用情况
				TextView Use_situation = (TextView) K9W_StandardParasActivity.this
						.findViewById(R.id.k9w_standard_para_Use_situation_text);
				String UserSituationArray[] = getResources().getStringArray(
						R.array.k9w_user_situation_array);
				// Only 0 and 1 have labels. Any other value leaves whatever text the field already
				// had.
				if (CTab.ByteToUint8(para.Use_situation) == 0x00) {
					Use_situation.setText(UserSituationArray[0]);
				} else if (CTab.ByteToUint8(para.Use_situation) == 0x01) {
					Use_situation.setText(UserSituationArray[1]);
				}
				// 稳定度
				TextView Stab_range = (TextView) K9W_StandardParasActivity.this
						.findViewById(R.id.k9w_standard_para_Stab_range_text);
				// Values 0-9 map to (v+1)*0.5 mV, so 0 gives 0.5mV and 3 gives 2.0mV. Values
				// outside that range leave the old text.
				if (CTab.ByteToUint8(para.Stab_range) >= 0
						&& CTab.ByteToUint8(para.Stab_range) <= 9) {
					Stab_range.setText(String
							.valueOf((CTab.ByteToUint8(para.Stab_range) + 0x01) * 0.5)
							+ "mV");
				}
				// 零点跟踪范围
				TextView Zero_Trace = (TextView) K9W_StandardParasActivity.this
						.findViewById(R.id.k9w_standard_para_Zero_Trace_text);
				// Unlike stability there is no +1 here: 0 shows 0.0e and 4 shows 2.0e. Values
				// above 9 leave the old text.
				if (CTab.ByteToUint8(para.Zero_Trace) >= 0
						&& CTab.ByteToUint8(para.Zero_Trace) <= 9) {
					Zero_Trace.setText(String.valueOf(CTab
							.ByteToUint8(para.Zero_Trace) * 0.5)
							+ "e");
				}
				// 开机零位零点范围
				String zeroRangeArray[] = getResources().getStringArray(
						R.array.k9w_zero_range_array);
				// Both zero-range fields index the same string array, so it needs at least six
				// entries.
				displayZeroRange(para, zeroRangeArray);
				// 快速、手动置零范围
				displaySetZeroRange(para, zeroRangeArray);
				// 线性系数A
				TextView linearSlopA = (TextView) K9W_StandardParasActivity.this
						.findViewById(R.id.k9w_standard_para_linearSlopA_text);
				// Both linear coefficients are shown as 16-bit values through CTab.ShortToUint16.
				linearSlopA.setText(String.valueOf(CTab
						.ShortToUint16(para.linearSlopA)));
				// 线性系数B
				TextView linearSlopB = (TextView) K9W_StandardParasActivity.this
						.findViewById(R.id.k9w_standard_para_linearSlopB_text);
				linearSlopB.setText(String.valueOf(CTab
						.ShortToUint16(para.linearSlopB)));
				// 信号滤波
				displayFilterArray(para);
				// 差值1
				TextView dialogChange1 = (TextView) K9W_StandardParasActivity.this
						.findViewById(R.id.k9w_standard_para_dialogChange1_text);
				// The difference values are printed as stored, with no unsigned conversion.
				dialogChange1.setText(String.valueOf(para.diagChang1));
				// 差值2
				TextView dialogChange2 = (TextView) K9W_StandardParasActivity.this
						.findViewById(R.id.k9w_standard_para_dialogChange2_text);
				dialogChange2.setText(String.valueOf(para.diagChang2));
			}
		});
	}

	/**
	 * 显示标定满刻度
	 * 
	 * @param decp
	 *            标定满刻度小数位
	 * @param para
	 *            用于获取生效数据的存放值
	 */
	private void displayCalFull(int decp, K9W_StandardPara para) {
		TextView CalFull = (TextView) this
				.findViewById(R.id.k9w_standard_para_CalFull_text);
		// The full-scale value is divided by 10, 100 or 1000 for 1, 2 or 3 decimal places. Any
		// decp above 3 leaves the field unchanged.
		switch (decp) {
		case 0x00:
			CalFull.setText(String.valueOf(para.CalFull));
			break;
		case 0x01:
			CalFull.setText(String.valueOf(para.CalFull / 10));
			break;
		case 0x02:
			CalFull.setText(String.valueOf(para.CalFull / 100));
			break;
		case 0x03:
			CalFull.setText(String.valueOf(para.CalFull / 1000));
			break;
		default:
			break;
		}
	}

	/**
	 * 显示开机零位零点范围
	 * 
	 * @param para
	 *            用于获取生效数据的存放值
	 * @param zeroRangeArray
	 *            List/text值，由此获取显示值
	 */
	private void displayZeroRange(K9W_StandardPara para, String[] zeroRangeArray) {
		TextView Start_zero_range = (TextView) this
				.findViewById(R.id.k9w_standard_para_Start_zero_range_text);
		// Codes 0-4 get an "F.S" suffix, and code 5 shows its array entry alone. Codes above 5
		// leave the old text.
		if (CTab.ByteToUint8(para.Startzero_range) >= 0
				&& CTab.ByteToUint8(para.Startzero_range) <= 5) {
			switch (CTab.ByteToUint8(para.Startzero_range)) {
			case 0x00:
				Start_zero_range.setText(zeroRangeArray[0x00] + "F.S");
				break;
			case 0x01:
				Start_zero_range.setText(zeroRangeArray[0x01] + "F.S");
				break;
			case 0x02:
				Start_zero_range.setText(zeroRangeArray[0x02] + "F.S");
				break;
			case 0x03:
				Start_zero_range.setText(zeroRangeArray[0x03] + "F.S");
				break;
			case 0x04:
				Start_zero_range.setText(zeroRangeArray[0x04] + "F.S");
				break;
			case 0x05:
				Start_zero_range.setText(zeroRangeArray[0x05]);
				break;
			default:
				break;
			}
		}
	}

	/**
	 * 显示手动、快速置零范围
	 * 
	 * @param para
	 *            用于获取生效数据的存放值
	 * @param zeroRangeArray
	 *            List/text值，由此获取显示值
	 */
	private void displaySetZeroRange(K9W_StandardPara para,
			String[] zeroRangeArray) {
		TextView Set_zero_range = (TextView) this
				.findViewById(R.id.k9w_standard_para_Set_zero_range_text);
		// Same mapping as the power-on zero range, applied to Setzero_range and its own text
		// field.
		if (CTab.ByteToUint8(para.Setzero_range) >= 0
				&& CTab.ByteToUint8(para.Setzero_range) <= 5) {
			switch (CTab.ByteToUint8(para.Setzero_range)) {
			case 0x00:
				Set_zero_range.setText(zeroRangeArray[0x00] + "F.S");
				break;
			case 0x01:
				Set_zero_range.setText(zeroRangeArray[0x01] + "F.S");
				break;
			case 0x02:
				Set_zero_range.setText(zeroRangeArray[0x02] + "F.S");
				break;
			case 0x03:
				Set_zero_range.setText(zeroRangeArray[0x03] + "F.S");
				break;
			case 0x04:
				Set_zero_range.setText(zeroRangeArray[0x04] + "F.S");
				break;
			case 0x05:
				Set_zero_range.setText(zeroRangeArray[0x05]);
				break;
			default:
				break;
			}
		}
	}

	/**
	 * 显示信号滤波状态
	 * 
	 * @param para
	 *            用于获取生效数据的存放值
	 */
	private void displayFilterArray(K9W_StandardPara para) {
		String filterArray[] = getResources().getStringArray(
				R.array.k9w_filter_array);
		TextView Filter = (TextView) this
				.findViewById(R.id.k9w_standard_para_Filter_text);
		// Codes 0-3 index k9w_filter_array directly, so the array needs at least four entries.
		// Higher codes leave the old text.
		if (CTab.ByteToUint8(para.Filter) >= 0
				&& CTab.ByteToUint8(para.Filter) <= 3) {
			switch (CTab.ByteToUint8(para.Filter)) {
			case 0x00:
				Filter.setText(filterArray[0x00]);
				break;
			case 0x01:
				Filter.setText(filterArray[0x01]);
				break;
			case 0x02:
				Filter.setText(filterArray[0x02]);
				break;
			case 0x03:
				Filter.setText(filterArray[0x03]);
				break;
			default:
				break;
			}
		}
	}

	@Override
	protected void onDestroy() {
		// Dropping these references when the screen is destroyed means a later refresh click on
		// this instance would find them null.
		mGprsSnByte = null;
		mCUserClient = null;
		super.onDestroy();
	}
}
