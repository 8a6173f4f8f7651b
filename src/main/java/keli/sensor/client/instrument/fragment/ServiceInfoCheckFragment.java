/*
 * Fetches a device's service information from the server through the host ServiceInfoActivity's
 * client and shows it as scrollable text. onActivityCreated sends command 8455 with the device
 * serial. If the send succeeds, the fragment records it as pending with a timestamp and shows a
 * waiting dialog. While resumed, a Timer posts message 0 to the handler every 10 ms. The handler
 * polls for the reply while a command is pending, gives up after 5000 ms, and on a valid full-size
 * reply stores, displays and refreshes the service info. onStop cancels the timer, and onResume
 * starts a new one.
 */
package keli.sensor.client.instrument.fragment;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.Timer;
import java.util.TimerTask;

import keli.sensor.client.app.CUserBase;
import keli.sensor.client.instrument.activity.ServiceInfoActivity;
import keli.sensor.client.instrument.utils.Tools;
import keli.sensor.client.smartInstrument.R;

/**
 * keli.sensor.client.instrument.fragment.ServiceInfoCheckFragment
 *
 * @Description 客户端程序 查看服务信息
 */
public class ServiceInfoCheckFragment extends Fragment {
    /**
     * Pending-command flag: set only after a successful send, cleared on timeout or reply; while
     * false, timer ticks do nothing.
     */
    private boolean isSendCmdOut = false;
    private int mSendCmdCode = 0;
    /**
     * Send time in epoch milliseconds, used for the 5000 ms timeout.
     */
    private long mSendCmdTime = 0;
    private ServiceInfoActivity mActivity;
    private Timer mTimer = null;
    private TextView mServiceInfoTextView;
    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Each tick either times out the pending command or polls the client once for its
            // reply.
            if (msg.what == 0) {
                if (isSendCmdOut) {
                    long currentMs = System.currentTimeMillis();
                    // Example: sent at t=1000, a tick at t=6001 gives 5001 > 5000, so the wait
                    // ends with a timeout tip. A tick at t=6000 still polls.
                    if (currentMs - mSendCmdTime > 5000) {
                        isSendCmdOut = false;
                        mActivity.hidenWaitingDialog();
                        mActivity.showTip(getString(R.string.connect_server_overtime));
                    } else {
                        // The buffer is sized to the one reply length accepted below for command
                        // 8455.
                        byte[] response = new byte[19636];
                        int[] length = new int[1];
                        int[] resultCode = new int[1];
                        if (mActivity.getCUserClient().GetChanelCmd(mSendCmdCode, response, 0, length, resultCode)) {
                            isSendCmdOut = false;
                            mActivity.hidenWaitingDialog();
                            // Sized to the length the client reported; it goes to checkUserInfo,
                            // and the payload copy below reads from it.
                            byte[] realResponse = new byte[length[0]];
                            String userName = mActivity.getSmartApplication().getUsername();
                            String userPassword = mActivity.getSmartApplication().getUserPassword();
                            if (mActivity.checkUserInfo(response, realResponse, userName, userPassword)) {
                                switch (mSendCmdCode) {
                                    case 8455:
                                        if (resultCode[0] == 0) {
                                            // Replies of any other length are dropped without a
                                            // tip, although the dialog is already hidden.
                                            if (length[0] == 19636) {
                                                CUserBase.SERVICE_INFO serviceInfo = mActivity.getCUserClient().new SERVICE_INFO();
                                                // Service info payload follows a 32-byte header
                                                byte[] data = new byte[19604];
                                                // Copies reply bytes 32 through 19635 (19636 − 32 =
                                                // 19604) into the buffer that SERVICE_INFO.Set
                                                // parses.
                                                System.arraycopy(realResponse, 32, data, 0, data.length);
                                                serviceInfo.Set(data, 0);
                                                mActivity.setServiceInfo(serviceInfo);
                                                updateView(serviceInfo);
                                                mActivity.getCUserClient().RefreshServiceInfo(serviceInfo);
                                            }
                                        } else {
                                            // A non-zero result code is turned into a message by
                                            // the host and shown instead of updating the view.
                                            mActivity.showTip(mActivity.getResultString(resultCode[0]));
                                        }
                                        break;
                                    default:
                                        break;
                                }
                            }
                        }
                    }
                }
            }
        }

        private void updateView(final CUserBase.SERVICE_INFO serviceInfo) {
            // The text update is posted through runOnUiThread, and the content is converted with
            // Tools.transferGbkByteToString over its full length.
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mServiceInfoTextView.setText(Tools.transferGbkByteToString(serviceInfo.content, serviceInfo.content.length));
                }
            });
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.service_info_check, container, false);
        mServiceInfoTextView = (TextView) v.findViewById(R.id.service_info_text);
        mServiceInfoTextView.setMovementMethod(ScrollingMovementMethod.getInstance());
        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mActivity = (ServiceInfoActivity) getActivity();
        syncDeviceServiceInfo();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Cancelling any earlier timer keeps only one polling timer alive across repeated resumes.
        if (mTimer != null) {
            mTimer.cancel();
        }
        mTimer = new Timer();
        // A new Timer is created each time because a cancelled Timer cannot schedule again. The
        // first tick comes after 10 ms and then every 10 ms.
        mTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                mHandler.sendEmptyMessage(0);
            }
        }, 10, 10);
    }

    @Override
    public void onStop() {
        // Stops polling while the fragment is not visible; a pending command resumes polling, and
        // its timeout check, on the next onResume.
        mTimer.cancel();
        super.onStop();
    }

    private void syncDeviceServiceInfo() {
        byte[] snByte = mActivity.getGprsSn();
        // Only a logged-in client sends; otherwise a tip naming the stored username is shown and
        // nothing becomes pending.
        if (mActivity.getCUserClient().IsLogin()) {
            // If the send fails, no dialog is shown and the flag stays false, so the timer ticks
            // have nothing to poll.
            if (mActivity.getCUserClient().SetChanelCmd(8455, snByte, 0, snByte.length)) {
                mActivity.showWaitingDialog(this.getString(R.string.waiting_for_loading_info));
                isSendCmdOut = true;
                mSendCmdCode = 8455;
                mSendCmdTime = System.currentTimeMillis();
            }
        } else {
            mActivity.showTip(getString(R.string.user_is_not_login, mActivity.getSmartApplication().getUsername()));
        }
    }
}
