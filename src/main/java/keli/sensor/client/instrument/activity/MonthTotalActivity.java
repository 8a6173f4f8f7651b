/*
 * Shows the current month's totals for one GPRS unit. onCreate decodes the GPRS_BASE_INFO passed
 * in the "gprs" extra and sends command 8345 with its gprsSn; the refresh button sends the same
 * request again. getCmdResponse accepts only a 60-byte reply, decodes the 28 bytes after the
 * 32-byte header into a MonthTotal, and updateView shows the five values on the UI thread. The two
 * double totals are shown divided by 1000 with three decimals.
 */
package keli.sensor.client.instrument.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import java.util.Calendar;
import java.util.Locale;

import keli.sensor.client.app.CTab;
import keli.sensor.client.app.CUserBase;
import keli.sensor.client.app.CUserClient;
import keli.sensor.client.instrument.utils.Log;
import keli.sensor.client.instrument.utils.Tools;
import keli.sensor.client.smartInstrument.R;

public class MonthTotalActivity extends SuperActivity {

    private CUserClient mCUserClient;
    private byte[] mGprsByte;
    private CUserBase.GPRS_BASE_INFO mGprs;

    private TextView mAlmTotalTextView;
    private TextView mNormalHengTotalTextView;
    private TextView mAbnormalHengTotalTextView;
    private TextView mNormalNetTotalTextView;
    private TextView mAbnormalNetTotalTextView;

    @Override
    protected void onCreate(Bundle savedInstances) {
        super.onCreate(savedInstances);
        setContentView(R.layout.activity_month_add_layout);

        // Calendar.MONTH is zero-based, so it is shifted by one for display; e.g. March yields 2
        // and the title shows 3.
        Calendar calendar=Calendar.getInstance();
        int month=calendar.get(Calendar.MONTH);
        setCustomTitle(getString(R.string.month_total_title, month + 1));
        enableTitleFunctionButton(R.drawable.icon_refresh_info, new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                getMonthTotalData();
            }
        });

        mCUserClient = getSmartApplication().getCUserClient();
        mGprsByte = getIntent().getByteArrayExtra("gprs");
        // GPRS_BASE_INFO is an inner class, so it is created through the client instance; Set
        // decodes the extra from offset 0.
        mGprs = mCUserClient.new GPRS_BASE_INFO();
        mGprs.Set(mGprsByte, 0);

        initView();

        getMonthTotalData();
    }

    private void initView() {
        mAlmTotalTextView = (TextView) findViewById(R.id.month_alm_total_text);
        mNormalHengTotalTextView = (TextView) findViewById(R.id.month_nomal_heng_total_text);
        mAbnormalHengTotalTextView = (TextView) findViewById(R.id.month_abnormal_heng_total_text);
        mNormalNetTotalTextView = (TextView) findViewById(R.id.month_normal_net_total_text);
        mAbnormalNetTotalTextView = (TextView) findViewById(R.id.month_abnormal_net_total_text);
    }

    private void getMonthTotalData() {
        // The unit's serial from the decoded base info is the whole request payload; the reply is
        // matched in getCmdResponse by the same code 8345.
        sendCmdRequest(8345, this.mGprs.gprsSn, getString(R.string.waiting_for_loading_info));
    }

    @Override
    protected void getCmdResponse(int sendCmdCode, final byte[] realResponse, int resultCode) {
        super.getCmdResponse(sendCmdCode, realResponse, resultCode);
        // 60 bytes is the 32-byte header plus the 28-byte totals block; only the length is tested,
        // so replies of any other size are ignored without a tip.
        if (sendCmdCode == 8345 && realResponse.length == 60) {
            // 报警数(4) 正常无功(4) 超标无功(4) 正常有功(8) 超标有功(8)
            byte[] total = new byte[28];
            System.arraycopy(realResponse, 32, total, 0, total.length);
            Log.i("total= " + Tools.bytesToHexString(total, " "));
            MonthTotal mt = new MonthTotal();
            mt.set(total, 0);
            updateView(mt);
        }
    }

    /**
     * runOnUiThread lets this be called from any thread, including the one delivering command
     * responses.
     */
    public void updateView(final MonthTotal monthTotal) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mAlmTotalTextView.setText(String.valueOf(monthTotal.almNum));
                mNormalHengTotalTextView.setText(String.valueOf(monthTotal.normalHengNum));
                mAbnormalHengTotalTextView.setText(String.valueOf(monthTotal.abnormalHengNum));
                // The stored doubles are divided by 1000 for display; e.g. 12345.0 is shown as
                // 12.345, with the default locale's decimal separator.
                mNormalNetTotalTextView.setText(String.format(Locale.getDefault(), "%.3f", monthTotal.normalNetNum / 1000d));
                mAbnormalNetTotalTextView.setText(String.format(Locale.getDefault(), "%.3f", monthTotal.abnormalNetNum / 1000d));
            }
        });
    }

    /**
     * 28-byte layout: three 4-byte ints at offsets 0, 4 and 8, then two 8-byte doubles at 12 and
     * 20; size matches the copy length used in getCmdResponse.
     */
    class MonthTotal {
        public static final int size = 28;
        int almNum; //报警数量
        int normalHengNum; //正常无功
        int abnormalHengNum; //超标无功
        double normalNetNum; //正常有功
        double abnormalNetNum; //超标有功

        public MonthTotal() {}

        /**
         * Returns false only for null data or a negative pos; the length is not checked, and the
         * reads step up to pos + 28, so the caller must supply at least that many bytes.
         */
        public boolean set(byte[] data, int pos) {
            if (data == null || pos < 0) return false;

            int idx = pos;
            almNum = CTab.BinToInt(data, idx);
            idx += 4;
            normalHengNum = CTab.BinToInt(data, idx);
            idx += 4;
            abnormalHengNum = CTab.BinToInt(data, idx);
            idx += 4;
            normalNetNum = CTab.BinToDouble(data, idx);
            idx += 8;
            abnormalNetNum = CTab.BinToDouble(data, idx);
            idx += 8;

            return true;
        }
    }

}
