/*
 * Shows the calibration parameters of one GPRS-linked device, identified by serial bytes passed in
 * the launching intent. On creation it asks the server for the stored parameters with command
 * 8195. The title refresh button first checks the GPRS unit's base info: if the unit is up, it
 * sends a framed device query with command 4350, otherwise it shows an offline tip. Both replies
 * arrive in getCmdResponse, which decodes a BIAO_PARA from either layout. updateView then writes
 * it to the screen on the UI thread, mapping coded fields to string-array entries and scaling raw
 * integers by the decimal-place code.
 */
package keli.sensor.client.instrument.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import java.util.Locale;

import keli.sensor.client.app.CTab;
import keli.sensor.client.app.CUserBase;
import keli.sensor.client.app.CUserClient;
import keli.sensor.client.instrument.cmd.CommandHolder;
import keli.sensor.client.instrument.obj.BIAO_PARA;
import keli.sensor.client.instrument.obj.DevicePara;
import keli.sensor.client.smartInstrument.R;

/**
 * 仪表标定参数 Activity
 */
public class StandardizedParaActivity extends SuperActivity {

    /**
     * Client handle fetched in onCreate; the refresh button uses it to query GPRS base info. It is
     * cleared in onDestroy.
     */
    private CUserClient mCUserClient = null;
    /**
     * Serial bytes from the "gprs_sn" intent extra, used both as request payload and to match
     * device replies. The device frame copies it to offsets 0 and 8 of a 23-byte buffer, and
     * replies are compared over 8 bytes, so it must be present and 8 bytes long.
     */
    private byte[] mGprsSnByte = null;

    @Override
    protected void onCreate(Bundle savedInstances) {
        super.onCreate(savedInstances);

        setContentView(R.layout.activity_standardize_para_layout);
        setCustomTitle(getString(R.string.standardized_para_title));
        enableTitleBackButton(R.drawable.back_arrow, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // Read after super.onCreate so the application object is ready. The refresh button's
        // listener depends on this field being set.
        mCUserClient = getSmartApplication().getCUserClient();

        Intent mIntent = getIntent();
        // Every request in this screen depends on this array, so a missing extra leaves both
        // readers without a serial.
        mGprsSnByte = mIntent.getByteArrayExtra("gprs_sn");

        enableTitleFunctionButton(R.drawable.icon_refresh_info, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // GPRS_BASE_INFO is an inner class, so it is created through the client instance
                // with the qualified new syntax.
                CUserBase.GPRS_BASE_INFO sbaseInfo = mCUserClient.new GPRS_BASE_INFO();
                // When GprsBaseInfo returns false, the click does nothing, and no tip is shown.
                if (mCUserClient.GprsBaseInfo(mGprsSnByte, sbaseInfo)) {
                    // Only inited == 1 counts as online; any other value takes the offline-tip
                    // path instead of querying the device.
                    if (sbaseInfo.inited == 1) {
                        readStandardizedParaFromDevice();
                    } else {
                        gprsOfflineTip(mGprsSnByte);
                    }
                }
            }
        });
        // The first load comes from the server's stored copy, so the screen can fill even when the
        // unit is not online.
        readStandardizedParaFromServer();
    }

    /**
     * Builds a 23-byte frame: serial in bytes 0–7, the same serial again in bytes 8–15, and the
     * packed command in bytes 16–22. For example, an 8-byte serial fills 0–7 and 8–15, leaving 7
     * bytes for the command.
     */
    private void readStandardizedParaFromDevice() {
        byte[] sendData = new byte[23];

        System.arraycopy(mGprsSnByte, 0, sendData, 0, mGprsSnByte.length);
        System.arraycopy(mGprsSnByte, 0, sendData, 8, mGprsSnByte.length);

        // packCommand is called twice below, once for the data and once for its length, so the
        // packed command must fit in the 7 remaining bytes.
        CommandHolder cmdHolder = new CommandHolder((byte) 2, (byte) 7);
        System.arraycopy(cmdHolder.packCommand(), 0, sendData, 16, cmdHolder
                .packCommand().length);

        // Code 4350 is the value getCmdResponse matches to route the reply into the
        // device-decoding branch.
        sendCmdRequest(4350, sendData, getString(R.string.waiting_for_loading_info));
    }

    private void readStandardizedParaFromServer() {
        // The server query sends only the serial bytes; its reply is handled by the 8195 branch of
        // getCmdResponse.
        sendCmdRequest(8195, mGprsSnByte, getString(R.string.waiting_for_loading_info));
    }

    @Override
    protected boolean sendCmdRequest(int cmdCode, byte[] cmdData, String msg) {
        return super.sendCmdRequest(cmdCode, cmdData, msg);
    }

    /**
     * Posts all view updates to the UI thread, so it can be called from whichever thread delivers
     * command responses. Each coded field indexes its string array directly. A code outside the
     * handled values leaves that TextView showing its previous text.
     */
    private void updateView(final BIAO_PARA para) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                TextView standardizedDividingValue = (TextView) findViewById(R.id.standardized_dividing_value_text);
                String[] standardizedDividingValueArray = getResources().getStringArray(R.array.standardized_dividing_value_array);

                // Codes 0–6 pick the matching entry; for example, diag 3 shows the fourth string
                // in the dividing-value array.
                if (para.diag == 0) {
                    standardizedDividingValue.setText(standardizedDividingValueArray[0]);
                } else if (para.diag == 1) {
                    standardizedDividingValue.setText(standardizedDividingValueArray[1]);
                } else if (para.diag == 2) {
                    standardizedDividingValue.setText(standardizedDividingValueArray[2]);
                } else if (para.diag == 3) {
                    standardizedDividingValue.setText(standardizedDividingValueArray[3]);
                } else if (para.diag == 4) {
                    standardizedDividingValue.setText(standardizedDividingValueArray[4]);
                } else if (para.diag == 5) {
                    standardizedDividingValue.setText(standardizedDividingValueArray[5]);
                } else if (para.diag == 6) {
                    standardizedDividingValue.setText(standardizedDividingValueArray[6]);
                }

                TextView standardizedDecimalPlace = (TextView) findViewById(R.id.standardized_decimal_place_text);
                String[] standardizedDecimalPlaceArray = getResources().getStringArray(R.array.standardized_decimal_place_array);

                // The same point code also chooses the scaling applied to full scale and the two
                // switch values further down.
                if (para.point == 0) {
                    standardizedDecimalPlace.setText(standardizedDecimalPlaceArray[0]);
                } else if (para.point == 1) {
                    standardizedDecimalPlace.setText(standardizedDecimalPlaceArray[1]);
                } else if (para.point == 2) {
                    standardizedDecimalPlace.setText(standardizedDecimalPlaceArray[2]);
                } else if (para.point == 3) {
                    standardizedDecimalPlace.setText(standardizedDecimalPlaceArray[3]);
                }

                TextView standardizedFilterMethod = (TextView) findViewById(R.id.standardized_filter_method_text);
                String[] standardizedFilterMethodArray = getResources().getStringArray(R.array.standardized_filter_method_array);

                // Filter method codes 0–4 map one-to-one onto the array entries.
                if (para.filtType == 0) {
                    standardizedFilterMethod.setText(standardizedFilterMethodArray[0]);
                } else if (para.filtType == 1) {
                    standardizedFilterMethod.setText(standardizedFilterMethodArray[1]);
                } else if (para.filtType == 2) {
                    standardizedFilterMethod.setText(standardizedFilterMethodArray[2]);
                } else if (para.filtType == 3) {
                    standardizedFilterMethod.setText(standardizedFilterMethodArray[3]);
                } else if (para.filtType == 4) {
                    standardizedFilterMethod.setText(standardizedFilterMethodArray[4]);
                }

                TextView standardizedMeasureUnit = (TextView) findViewById(R.id.standardized_measure_unit_text);
                String[] standardizedMeasureUnitArray = getResources().getStringArray(R.array.standardized_measure_unit_array);

                // Only codes 0 and 1 are shown for the unit; other values keep the old text.
                if (para.Unit == 0) {
                    standardizedMeasureUnit.setText(standardizedMeasureUnitArray[0]);
                } else if (para.Unit == 1) {
                    standardizedMeasureUnit.setText(standardizedMeasureUnitArray[1]);
                }

                TextView standardizedTradeMode = (TextView) findViewById(R.id.standardized_trade_mode_text);
                String[] standardizedTradeModeArray = getResources().getStringArray(R.array.standardized_trade_mode_array);

                // The trade-mode setting has only two displayed states, codes 0 and 1.
                if (para.PN_Trade == 0) {
                    standardizedTradeMode.setText(standardizedTradeModeArray[0]);
                } else if (para.PN_Trade == 1) {
                    standardizedTradeMode.setText(standardizedTradeModeArray[1]);
                }

                TextView standardizedZeroRangeAfterPeel = (TextView) findViewById(R.id.standardized_zero_range_after_peel_text);
                String[] standardizedZeroRangeAfterPeelArray = getResources().getStringArray(R.array.standardized_zero_range_after_peel_array);

                // Codes 0–3 select the zero range after tare.
                if (para.PN_NRTZeroTrackRate == 0) {
                    standardizedZeroRangeAfterPeel.setText(standardizedZeroRangeAfterPeelArray[0]);
                } else if (para.PN_NRTZeroTrackRate == 1) {
                    standardizedZeroRangeAfterPeel.setText(standardizedZeroRangeAfterPeelArray[1]);
                } else if (para.PN_NRTZeroTrackRate == 2) {
                    standardizedZeroRangeAfterPeel.setText(standardizedZeroRangeAfterPeelArray[2]);
                } else if (para.PN_NRTZeroTrackRate == 3) {
                    standardizedZeroRangeAfterPeel.setText(standardizedZeroRangeAfterPeelArray[3]);
                }

                TextView standardizedZeroTrackRange = (TextView) findViewById(R.id.standardized_zero_track_range_text);
                String[] standardizedZeroTrackRangeArray = getResources().getStringArray(R.array.standardized_zero_track_range_array);

                // This field has the widest range, codes 0–9, so its array needs at least ten
                // entries.
                if (para.PN_ZeroTrackArea == 0) {
                    standardizedZeroTrackRange.setText(standardizedZeroTrackRangeArray[0]);
                } else if (para.PN_ZeroTrackArea == 1) {
                    standardizedZeroTrackRange.setText(standardizedZeroTrackRangeArray[1]);
                } else if (para.PN_ZeroTrackArea == 2) {
                    standardizedZeroTrackRange.setText(standardizedZeroTrackRangeArray[2]);
                } else if (para.PN_ZeroTrackArea == 3) {
                    standardizedZeroTrackRange.setText(standardizedZeroTrackRangeArray[3]);
                } else if (para.PN_ZeroTrackArea == 4) {
                    standardizedZeroTrackRange.setText(standardizedZeroTrackRangeArray[4]);
                } else if (para.PN_ZeroTrackArea == 5) {
                    standardizedZeroTrackRange.setText(standardizedZeroTrackRangeArray[5]);
                } else if (para.PN_ZeroTrackArea == 6) {
                    standardizedZeroTrackRange.setText(standardizedZeroTrackRangeArray[6]);
                } else if (para.PN_ZeroTrackArea == 7) {
                    standardizedZeroTrackRange.setText(standardizedZeroTrackRangeArray[7]);
                } else if (para.PN_ZeroTrackArea == 8) {
                    standardizedZeroTrackRange.setText(standardizedZeroTrackRangeArray[8]);
                } else if (para.PN_ZeroTrackArea == 9) {
                    standardizedZeroTrackRange.setText(standardizedZeroTrackRangeArray[9]);
                }

                TextView standardizedManualZeroRange = (TextView) findViewById(R.id.standardized_manual_zero_range_text);
                String[] standardizedManualZeroRangeArray = getResources().getStringArray(R.array.standardized_manual_zero_range_array);

                // Codes 0–5 select the manual zero range.
                if (para.PN_ZeroManualArea == 0) {
                    standardizedManualZeroRange.setText(standardizedManualZeroRangeArray[0]);
                } else if (para.PN_ZeroManualArea == 1) {
                    standardizedManualZeroRange.setText(standardizedManualZeroRangeArray[1]);
                } else if (para.PN_ZeroManualArea == 2) {
                    standardizedManualZeroRange.setText(standardizedManualZeroRangeArray[2]);
                } else if (para.PN_ZeroManualArea == 3) {
                    standardizedManualZeroRange.setText(standardizedManualZeroRangeArray[3]);
                } else if (para.PN_ZeroManualArea == 4) {
                    standardizedManualZeroRange.setText(standardizedManualZeroRangeArray[4]);
                } else if (para.PN_ZeroManualArea == 5) {
                    standardizedManualZeroRange.setText(standardizedManualZeroRangeArray[5]);
                }

                TextView standardizedPowerZeroRange = (TextView) findViewById(R.id.standardized_power_zero_range_text);
                String[] standardizedPowerZeroRangeArray = getResources().getStringArray(R.array.standardized_power_zero_range_array);

                // Codes 0–5 select the power-on zero range.
                if (para.PN_ZeroStartArea == 0) {
                    standardizedPowerZeroRange.setText(standardizedPowerZeroRangeArray[0]);
                } else if (para.PN_ZeroStartArea == 1) {
                    standardizedPowerZeroRange.setText(standardizedPowerZeroRangeArray[1]);
                } else if (para.PN_ZeroStartArea == 2) {
                    standardizedPowerZeroRange.setText(standardizedPowerZeroRangeArray[2]);
                } else if (para.PN_ZeroStartArea == 3) {
                    standardizedPowerZeroRange.setText(standardizedPowerZeroRangeArray[3]);
                } else if (para.PN_ZeroStartArea == 4) {
                    standardizedPowerZeroRange.setText(standardizedPowerZeroRangeArray[4]);
                } else if (para.PN_ZeroStartArea == 5) {
                    standardizedPowerZeroRange.setText(standardizedPowerZeroRangeArray[5]);
                }

                TextView standardizedFullScale = (TextView) findViewById(R.id.standardized_full_scale_text);
                TextView standardizedSwitchValueOne = (TextView) findViewById(R.id.standardized_switch_value_one_text);
                TextView standardizedSwitchValueTwo = (TextView) findViewById(R.id.standardized_switch_value_two_text);

                // The raw integers are divided by 10 to the power of point and printed with that
                // many decimals. For example, fullWeight 15000 with point 2 prints "150.00", and
                // with point 0 it prints "15000". A point above 3 leaves these three views
                // unchanged. Locale.getDefault means the decimal separator follows the device
                // locale.
                if (para.point == 0) {
                    standardizedFullScale.setText(String.valueOf(para.fullWeight));
                    standardizedSwitchValueOne.setText(String.valueOf(para.diagChang1));
                    standardizedSwitchValueTwo.setText(String.valueOf(para.diagChang2));
                } else if (para.point == 1) {
                    standardizedFullScale.setText(String.format(Locale.getDefault(), "%.1f", para.fullWeight / 10.0F));
                    standardizedSwitchValueOne.setText(String.format(Locale.getDefault(), "%.1f", para.diagChang1 / 10.0F));
                    standardizedSwitchValueTwo.setText(String.format(Locale.getDefault(), "%.1f", para.diagChang2 / 10.0F));
                } else if (para.point == 2) {
                    standardizedFullScale.setText(String.format(Locale.getDefault(), "%.2f", para.fullWeight / 100.0F));
                    standardizedSwitchValueOne.setText(String.format(Locale.getDefault(), "%.2f", para.diagChang1 / 100.0F));
                    standardizedSwitchValueTwo.setText(String.format(Locale.getDefault(), "%.2f", para.diagChang2 / 100.0F));
                } else if (para.point == 3) {
                    standardizedFullScale.setText(String.format(Locale.getDefault(), "%.3f", para.fullWeight / 1000.0F));
                    standardizedSwitchValueOne.setText(String.format(Locale.getDefault(), "%.3f", para.diagChang1 / 1000.0F));
                    standardizedSwitchValueTwo.setText(String.format(Locale.getDefault(), "%.3f", para.diagChang2 / 1000.0F));
                }

                TextView standardizedZeroInsideCode = (TextView) findViewById(R.id.standardized_zero_inside_code_text);
                // Shown as linearZero0 offset by 100000; for example, linearZero0 = -2500 displays
                // "97500.0".
                standardizedZeroInsideCode.setText(String.format(Locale.getDefault(), "%.1f", (100000.0f + para.linearZero0)));

                TextView standardizedLinearZero = (TextView) findViewById(R.id.standardized_linear_zero_text);
                // The zero-segment slope is printed with five decimals and no offset.
                standardizedLinearZero.setText(String.format(Locale.getDefault(), "%.5f", (para.linearSlop0)));

                TextView standardizedSecondLoadpointInsideCode = (TextView) findViewById(R.id.standardized_second_loadpoint_inside_code_text);
                // Values up to 950000 are shown offset by 100000, for example 20000 displays
                // "120000.0". Larger values show the fixed text "999999.9" instead.
                if (para.linearZero1 <= 950000f) {
                    standardizedSecondLoadpointInsideCode.setText(String.format(Locale.getDefault(), "%.1f", (100000.0f + para.linearZero1)));
                } else {
                    standardizedSecondLoadpointInsideCode.setText("999999.9");
                }

                TextView standardizedLinearOne = (TextView) findViewById(R.id.standardized_linear_one_text);
                standardizedLinearOne.setText(String.format(Locale.getDefault(), "%.5f", (para.linearSlop1)));
            }
        });
    }

    /**
     * The superclass runs first, then the reply is routed by the code that was sent. A resultCode
     * of 0 means success; any other code is shown as text from getResultString.
     */
    @Override
    protected void getCmdResponse(int sendCmdCode, byte[] realResponse, int resultCode) {
        super.getCmdResponse(sendCmdCode, realResponse, resultCode);

        if (4350 == sendCmdCode) {
            if (resultCode == 0) {
                // Replies of 32 bytes or fewer are reported as abnormal server data. Longer ones
                // are unwrapped by getData.
                if (realResponse.length > 32) {
                    byte[] standardizePara = getData(realResponse);

                    // The first 8 payload bytes must equal this screen's serial. A reply for
                    // another device is dropped silently, with no tip.
                    byte[] snByte = new byte[8];
                    System.arraycopy(standardizePara, 0, snByte, 0, snByte.length);
                    if (CTab.Equal(mGprsSnByte, 0, snByte, 0, snByte.length)) {
                        // The bytes after the serial are the device's command frame. Only frames
                        // accepted by IsD39Cmd are decoded; any other frame is ignored silently.
                        byte[] cmd = new byte[standardizePara.length - 8];
                        System.arraycopy(standardizePara, 8, cmd, 0, cmd.length);
                        if (getSmartApplication().getCUserClient().IsD39Cmd(cmd, cmd.length)) {

                            // The parameter block is 44 bytes starting at offset 5 of the frame,
                            // so the frame must hold at least 49 bytes. BIAO_PARA parses it from
                            // offset 0.
                            byte[] standardizedParaResponse = new byte[44];
                            System.arraycopy(cmd, 5, standardizedParaResponse, 0, standardizedParaResponse.length);

                            BIAO_PARA standardizedPara = new BIAO_PARA();
                            standardizedPara.set(standardizedParaResponse, 0);

                            updateView(standardizedPara);

                            // The success tip appears only on this device path; the server load
                            // updates the views without a tip.
                            showTip(getString(R.string.refresh_standardized_para_success));
                        }
                    }
                } else {
                    showTip(getString(R.string.server_data_abnormal));
                }
            } else {
                showTip(getResultString(resultCode));
            }
        } else if (8195 == sendCmdCode) {
            // The detail record is 1080 bytes taken from offset 32 of the reply, so a successful
            // reply must carry at least 1112 bytes.
            if (resultCode == 0) {
                byte[] gprsDetailInfoByte = new byte[1080];
                System.arraycopy(realResponse, 32, gprsDetailInfoByte, 0, gprsDetailInfoByte.length);

                CUserBase.GPRS_DETAIL_INFO gprsDetailInfo = getSmartApplication().getCUserClient().new GPRS_DETAIL_INFO();
                gprsDetailInfo.Set(gprsDetailInfoByte, 0);

                // paraInfo holds a DevicePara record parsed from offset 24. Its biaoPara member
                // has the same structure as the device reply, so both paths share updateView.
                byte[] deviceParaByte = gprsDetailInfo.paraInfo;
                DevicePara devicePara = new DevicePara();
                devicePara.set(deviceParaByte, 24);

                BIAO_PARA biaoPara = devicePara.biaoPara;

                updateView(biaoPara);
            } else {
                showTip(getResultString(resultCode));
            }
        }
    }

    @Override
    protected void onDestroy() {
        // References are dropped before the superclass teardown; any callback arriving after this
        // would find both fields null.
        mGprsSnByte = null;
        mCUserClient = null;

        super.onDestroy();
    }
}
