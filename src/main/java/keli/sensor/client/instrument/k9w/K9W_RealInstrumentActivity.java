/*
 * Shows a live view of one remote weighing device. The serial number and address come from the
 * launching intent. A 10 ms timer then sends a read command through the application's user client,
 * polls for its reply and decodes the reply into a DeviceData. The timer thread alone updates the
 * send and wait fields (isSendCmdOut, mSendCmdTime, mSendCmdCode). Decoded data goes to
 * refreshView, which moves to the UI thread to set the tare, net, clock and unit texts and to
 * rebuild the two-item status grid. onResume starts the timer and onStop cancels it, so polling
 * runs between those two callbacks.
 */
package keli.sensor.client.instrument.k9w;

import android.os.Bundle;
import android.support.v4.util.ArrayMap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import keli.sensor.client.instrument.activity.SuperActivity;
import keli.sensor.client.instrument.obj.DeviceData;
import keli.sensor.client.instrument.utils.Tools;
import keli.sensor.client.smartInstrument.R;

public class K9W_RealInstrumentActivity extends SuperActivity {

    /**
     * Device serial number from the intent. readDeviceRemoteData copies its first 8 bytes twice
     * into every command, so it must hold at least 8 bytes.
     */
    private byte[] mGprsSN;
    private Timer mTimer = null;
    private TextView mTareTextView = null;
    private TextView mNetTextView = null;
    private TextView mGprsTimeTextView = null;
    private GridView mGridView;
    private GprsStateGridviewAdapter mAdapter;

    @Override
    protected void onCreate(Bundle savedInstances) {
        super.onCreate(savedInstances);
        setContentView(R.layout.activity_real_instrument_layout);
        setCustomTitle(getString(R.string.sync_device_state_title));
        mGprsSN = getIntent().getByteArrayExtra("gprs_sn");
        byte[] gprsAddr = getIntent().getByteArrayExtra("gprs_addr");
        enableTitleBackButton(R.drawable.back_arrow, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        TextView mGprsSNTextView = (TextView) findViewById(R.id.real_gprs_sn);
        mGprsSNTextView.setText(Tools.snByteToString(mGprsSN));
        TextView mGprsAddrTextView = (TextView) findViewById(R.id.real_gprs_addr);
        // The whole address array is decoded, so its length sets how much text is shown.
        mGprsAddrTextView.setText(Tools.transferGbkByteToString(gprsAddr, gprsAddr.length));
        mTareTextView = (TextView) findViewById(R.id.real_gprs_pi);
        mNetTextView = (TextView) findViewById(R.id.real_gprs_jing);
        mGprsTimeTextView = (TextView) findViewById(R.id.real_gprs_time);

        // The grid starts empty; rows appear only after the first accepted reply reaches swapData.
        mAdapter = new GprsStateGridviewAdapter(getLayoutInflater());
        mGridView = (GridView) findViewById(R.id.real_gprs_state_gridview);
        mGridView.setAdapter(mAdapter);
    }

    /**
     * Builds the two grid rows from flags that refreshView sets to 0 or 1: state[0] picks the
     * stable or not-stable icon, and state[1] picks the zero or not-zero icon. Labels come from
     * entries 1 and 2 of the gprs_state array, so that array needs at least three entries; entry 0
     * is not read here. Any other flag value leaves a row without an "icon" key.
     */
    private List<Map<String, Object>> initGprsState(int[] state) {
        List<Map<String, Object>> localData = new ArrayList<>();
        String[] item_state = getResources().getStringArray(R.array.gprs_state);
        Map<String, Object> stableMap = new ArrayMap<>();
        stableMap.put("state", item_state[1]);
        if (state[0] == 0) {
            stableMap.put("icon", R.drawable.real_gprs_not_stability);
        } else if (state[0] == 1) {
            stableMap.put("icon", R.drawable.real_gprs_stability);
        }
        localData.add(stableMap);

        Map<String, Object> zeroMap = new ArrayMap<>();
        zeroMap.put("state", item_state[2]);
        if (state[1] == 0) {
            zeroMap.put("icon", R.drawable.real_gprs_not_zero);
        } else if (state[1] == 1) {
            zeroMap.put("icon", R.drawable.real_gprs_zero);
        }
        localData.add(zeroMap);
        return localData;
    }

    /**
     * Fields shared by the timer ticks: isSendCmdOut marks a command still awaiting its reply,
     * mSendCmdTime records when it was sent, and mSendCmdCode says which reply to poll for.
     */
    private boolean isSendCmdOut = false;
    private long mSendCmdTime = 0;
    private int mSendCmdCode = 0;
    /**
     * Counts timer ticks since the timer was created.
     */
    private int timeCount = 0;

    @Override
    protected void onResume() {
        super.onResume();
        if (mTimer != null) {
            mTimer.cancel();
        }
        mTimer = new Timer();
        // Each 10 ms tick either waits for a reply or sends a new read. While waiting, it polls
        // for the reply until the reply arrives or 5000 ms pass. When idle, it sends a read once
        // more than 500 ms have passed since the last send. Example: a read sent at t=0 with no
        // reply is dropped after 5000 ms; that is already past 500 ms, so the next tick sends
        // again.
        mTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                timeCount++;
                // With a 10 ms period, 60000 ticks is about 600 seconds, after which the activity
                // finishes. finish is posted to the UI thread because this code runs on the timer
                // thread.
                if (timeCount > 60000) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            finish();
                        }
                    });
                }
                if (isSendCmdOut) {
                    if (System.currentTimeMillis() - mSendCmdTime > 5000) {
                        isSendCmdOut = false;
                    } else {
                        if (receive()) {
                            isSendCmdOut = false;
                        }
                    }
                } else {
                    if (System.currentTimeMillis() - mSendCmdTime > 500) {
                        // mSendCmdTime changes only on a successful send, so a failed send is
                        // retried on the next tick.
                        if (readDeviceRemoteData()) {
                            isSendCmdOut = true;
                            mSendCmdTime = System.currentTimeMillis();
                        }
                    }
                }
            }
        }, 10, 10);
    }

    /**
     * Asks the client for the reply to mSendCmdCode. It returns true only when a reply is fetched
     * and checkUserInfo accepts it with the stored user name and password; the device block is
     * then decoded and shown. A false result keeps the timer waiting until the 5000 ms limit.
     */
    private boolean receive() {
        boolean result = false;
        byte[] response = new byte[1024];
        int[] length = new int[1];
        int[] resultCode = new int[1];
        if (getSmartApplication().getCUserClient().GetChanelCmd(mSendCmdCode, response, 0,
                length, resultCode)) {
            byte[] realResponse = new byte[length[0]];
            String userName = getSmartApplication().getUsername();
            String userPassword = getSmartApplication().getUserPassword();
            if (checkUserInfo(response, realResponse, userName, userPassword)) {
                DeviceData gprsDevice = new DeviceData();
                byte[] gprsData = new byte[324];
                // The device block starts 62 bytes into the reply and is 324 bytes long, so the
                // 1024-byte buffer holds the 62 + 324 = 386 bytes it needs.
                System.arraycopy(response, 62, gprsData, 0, 324);
                gprsDevice.set(gprsData, 0);
                refreshView(gprsDevice);
                result = true;
            }
        }
        return result;
    }

    /**
     * Sends read command 0x1003 with a 16-byte payload that holds the first 8 serial bytes twice.
     * It returns false without sending when the client is not logged in, and also returns false
     * when the send fails.
     */
    private boolean readDeviceRemoteData() {
        boolean result = false;
        byte[] data = new byte[2 * 8];
        System.arraycopy(mGprsSN, 0, data, 0, 8);
        System.arraycopy(mGprsSN, 0, data, 8, 8);
        if (getSmartApplication().getCUserClient().IsLogin()) {
            int[] stat = new int[4];
            // When the channel status reports a nonzero stat[2], the reply for the code in stat[0]
            // is fetched and discarded before the new command goes out.
            getSmartApplication().getCUserClient().ChanelCmdStat(stat);
            if (stat[2] != 0) {
                byte[] response = new byte[1024];
                int[] length = new int[1];
                int[] resultCode = new int[1];
                getSmartApplication().getCUserClient().GetChanelCmd(stat[0], response, 0,
                        length, resultCode);
            }
            if (getSmartApplication().getCUserClient().SetChanelCmd(0x1003, data, 0, data.length)) {
                // receive polls with this code until the reply arrives or times out.
                this.mSendCmdCode = 0x1003;
                result = true;
            }
        }
        return result;
    }

    /**
     * Decodes the status bytes on the UI thread. In state[0], bit 0x04 chooses "t" over "kg", and
     * bits 0xC0 give the decimals for tare and net: 0x00 none, 0x40 one, 0x80 two, 0xC0 three. In
     * state[1], bit 0x20 replaces the clock with an error tip. Example: a Tare of 12345 with bits
     * 0x80 shows as 123.45.
     */
    private void refreshView(final DeviceData deviceData) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String unit;
                if ((deviceData.state[0] & 0x04) == 0x04) {
                    unit = "t";
                } else {
                    unit = "kg";
                }
                ((TextView) findViewById(R.id.real_gprs_jing_unit)).setText(
                        getString(R.string.real_gprs_jingzhong, unit));
                ((TextView) findViewById(R.id.real_gprs_pi_unit)).setText(
                        getString(R.string.real_gprs_pizhong, unit));
                // 时钟异常
                if ((deviceData.state[1] & 0x20) == 0x20) {
                    mGprsTimeTextView.setText(getString(R.string.real_gprs_time_error_tip));
                } else {
                    mGprsTimeTextView.setText(Tools.transformByteTimeToString(deviceData.clockTime));
                }
                // 状态异常：净重显示错误提示
                if (((deviceData.state[0] & 0x10) == 0x10) ||
                        ((deviceData.state[0] & 0x20) == 0x20) ||
                        ((deviceData.state[1] & 0x08) != 0x08) ||
                        ((deviceData.state[1] & 0x01) == 0x01)) {
                    // Reached when state[0] has 0x10 or 0x20 set, when state[1] lacks 0x08, or
                    // when state[1] has 0x01 set. Net then shows the error tip, but tare and the
                    // status grid are still updated before the early return.
                    mNetTextView.setText(getString(R.string.real_gprs_jing_error_tip));
                    if ((deviceData.state[0] & 0xC0) == 0x00) {
                        mTareTextView.setText(String.format(Locale.getDefault(), "%d", deviceData.Tare));
                    } else if ((deviceData.state[0] & 0xC0) == 0x40) {
                        mTareTextView.setText(String.format(Locale.getDefault(), "%.1f", (float) deviceData.Tare / 10));
                    } else if ((deviceData.state[0] & 0xC0) == 0x80) {
                        mTareTextView.setText(String.format(Locale.getDefault(), "%.2f", (float) deviceData.Tare / 100));
                    } else if ((deviceData.state[0] & 0xC0) == 0xC0) {
                        mTareTextView.setText(String.format(Locale.getDefault(), "%.3f", (float) deviceData.Tare / 1000));
                    }
                    // Bits 0x02 and 0x04 of state[1] become the stable and zero flags for
                    // initGprsState; the normal path below uses the same mapping.
                    int[] state = new int[2];
                    if ((deviceData.state[1] & 0x02) == 0x02) {
                        state[0] = 1;
                    } else {
                        state[0] = 0;
                    }
                    if ((deviceData.state[1] & 0x04) == 0x04) {
                        state[1] = 1;
                    } else {
                        state[1] = 0;
                    }
                    mAdapter.swapData(initGprsState(state));
                    return;
                }
                // Normal path: tare and net use the same decimal scaling taken from state[0].
                if ((deviceData.state[0] & 0xC0) == 0x00) {
                    mTareTextView.setText(String.format(Locale.getDefault(), "%d", deviceData.Tare));
                    mNetTextView.setText(String.format(Locale.getDefault(), "%d", deviceData.Net));
                } else if ((deviceData.state[0] & 0xC0) == 0x40) {
                    mTareTextView.setText(String.format(Locale.getDefault(), "%.1f", (float) deviceData.Tare / 10));
                    mNetTextView.setText(String.format(Locale.getDefault(), "%.1f", (float) deviceData.Net / 10));
                } else if ((deviceData.state[0] & 0xC0) == 0x80) {
                    mTareTextView.setText(String.format(Locale.getDefault(), "%.2f", (float) deviceData.Tare / 100));
                    mNetTextView.setText(String.format(Locale.getDefault(), "%.2f", (float) deviceData.Net / 100));
                } else if ((deviceData.state[0] & 0xC0) == 0xC0) {
                    mTareTextView.setText(String.format(Locale.getDefault(), "%.3f", (float) deviceData.Tare / 1000));
                    mNetTextView.setText(String.format(Locale.getDefault(), "%.3f", (float) deviceData.Net / 1000));
                }
                int[] state = new int[2];
                if ((deviceData.state[1] & 0x02) == 0x02) {
                    state[0] = 1;
                } else {
                    state[0] = 0;
                }
                if ((deviceData.state[1] & 0x04) == 0x04) {
                    state[1] = 1;
                } else {
                    state[1] = 0;
                }
                mAdapter.swapData(initGprsState(state));
            }
        });
    }

    @Override
    protected void onStop() {
        // Stops polling; onResume builds a new timer when the screen returns.
        mTimer.cancel();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        if (mTimer != null) {
            mTimer = null;
        }
        super.onDestroy();
    }

    /**
     * Feeds the status grid from a list of maps. Each cell shows only the drawable stored under
     * "icon", so each map must carry an Integer there.
     */
    private final class GprsStateGridviewAdapter extends BaseAdapter {
        private List<Map<String, Object>> mList = new ArrayList<>();
        private LayoutInflater mInflater;

        public GprsStateGridviewAdapter(LayoutInflater inflater) {
            mInflater = inflater;
        }

        @Override
        public int getCount() {
            return mList == null ? 0 : mList.size();
        }

        @Override
        public Map<String, Object> getItem(int position) {
            return mList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Reuses a recycled cell only when its tag is a ViewHolder; otherwise it inflates a
            // new cell and tags it.
            if (convertView != null && (convertView.getTag() instanceof ViewHolder)) {
                holder = (ViewHolder) convertView.getTag();
            } else {
                convertView = mInflater.inflate(R.layout.gridview_item_real_gprs_state,
                        parent, false);
                holder = new ViewHolder();
                holder.mStateIcon = (ImageView) convertView.findViewById(R.id.gprs_state_icon);
                convertView.setTag(holder);
            }
            holder.mItem = mList.get(position);
            holder.mStateIcon.setImageResource((Integer) holder.mItem.get("icon"));
            return convertView;
        }

        /**
         * Replaces the rows with the entries of list. notifyDataSetChanged runs only when list is
         * non-null and non-empty, because addAll returns false for an empty list.
         */
        public void swapData(List<Map<String, Object>> list) {
            mList.clear();
            if (list != null && mList.addAll(list)) {
                this.notifyDataSetChanged();
            }
        }
    }

    private class ViewHolder {
        ImageView mStateIcon = null;
        Map<String, Object> mItem;
    }
}
