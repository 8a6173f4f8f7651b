/*
 * Shows the personal-center menu inside a MainActivity host and opens a different screen for each
 * tapped row. onCreateView inflates the layout and looks up its rows only once, then returns that
 * cached view every time. onActivityCreated stores the host, sets the title, and shows or hides
 * rows from the login's limits and the application's big-user flag. It then attaches one shared
 * click listener. That listener picks a target activity by view id and starts it with an explicit
 * Intent, and some targets are permission-checked at click time.
 */
package keli.sensor.client.instrument.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import keli.sensor.client.instrument.activity.AccountManagerActivity;
import keli.sensor.client.instrument.activity.AlmCountAnalyzeActivity;
import keli.sensor.client.instrument.activity.AppVersionActivity;
import keli.sensor.client.instrument.activity.CustomerDefineActivity;
import keli.sensor.client.instrument.activity.MainActivity;
import keli.sensor.client.instrument.activity.MiCroAppActivity;
import keli.sensor.client.instrument.activity.SearchMultipleDeviceHengRecordCountActivity;
import keli.sensor.client.instrument.activity.SearchMultipleDeviceHistoryHengRecordActivity;
import keli.sensor.client.instrument.activity.SettingMenuActivity;
import keli.sensor.client.instrument.activity.UserFeedbackActivity;
import keli.sensor.client.instrument.activity.UserManageActivity;
import keli.sensor.client.instrument.w1504.ConfigRAK473_Activity;
import keli.sensor.client.instrument.w1504.SimpleConfigActivity;
import keli.sensor.client.smartInstrument.R;

/**
 * 首页fragment
 */
public class MyFragment extends Fragment {
    /**
     * Kept for the fragment's lifetime, so inflation and the findViewById lookups run only on the
     * first onCreateView and later calls reuse the same view and child references.
     */
    private View mHomeRootView = null;
    private TextView mMyUserManagertextView;
    private TextView mMyFunctionSettingTextView;
    private TextView mMyUserFeedbacktextView;
    private TextView mMyVersionTextView;
    private TextView mMyDeviceWiFiTextView;
    private TextView mMyAccountTextView;
    private TextView mMyCustomerDefineTextView;
    /**
     * Assigned in onActivityCreated before any click listener is attached, so every branch of
     * mListener sees it set.
     */
    private MainActivity mActivity;
    private ImageView mLogoImg;

    /**
     * One listener serves every row and dispatches on the clicked view's id; an id without a case
     * falls to default and does nothing.
     */
    private View.OnClickListener mListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.my_user_manager_text:
                    myUserManager();
                    break;
                case R.id.my_device_Wifi_text:
                    myDeviceConfig();
                    break;
                case R.id.my_device_rak473_text:
                    startActivity(new Intent(mActivity, ConfigRAK473_Activity.class));
                    break;
                case R.id.function_customer_define_text:
                    // A visible row does not grant access by itself: the logged-in user's limit is
                    // read again on each click, and a refusal shows a tip instead of opening the
                    // screen.
                    if (mActivity.getLoginedUserLimit().limitCustomerDefine()) {
                        customerDefine();
                    } else {
                        mActivity.showTip(getString(R.string.no_customer_define_permission));
                    }
                    break;
                case R.id.function_micro_app_text:
                    // Same click-time permission gate as the customer-define row, with its own tip
                    // text.
                    if (mActivity.getLoginedUserLimit().limitMicroApp()) {
                        startActivity(new Intent(mActivity, MiCroAppActivity.class));
                    } else {
                        mActivity.showTip(getString(R.string.no_micro_app_permission));
                    }
                    break;
                case R.id.function_alm_analyze_text:
                    startActivity(new Intent(mActivity, AlmCountAnalyzeActivity.class));
                    break;
                case R.id.function_mul_device_heng_count:
                    mulDeviceHengCount();
                    break;
                case R.id.function_mul_device_heng_history:
                    mulDeviceHengHistory();
                    break;
                case R.id.my_user_feedback_text:
                    myUserFeedback();
                    break;
                case R.id.function_setting_text:
                    myMessageSetting();
                    break;
                case R.id.my_version_text:
                    myAppVersion();
                    break;
                case R.id.my_account_text:
                    myAccountManager();
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A non-null root means the view was built on an earlier call, so inflation and field
        // lookups are skipped and only the detach step below runs.
        if (mHomeRootView == null) {
            mHomeRootView = inflater.inflate(R.layout.my_home_layout, container, false);
            mMyUserManagertextView = (TextView) mHomeRootView.findViewById(R.id.my_user_manager_text);
            mMyFunctionSettingTextView = (TextView) mHomeRootView.findViewById(R.id.function_setting_text);
            mMyDeviceWiFiTextView = (TextView) mHomeRootView.findViewById(R.id.my_device_Wifi_text);
            mMyUserFeedbacktextView = (TextView) mHomeRootView.findViewById(R.id.my_user_feedback_text);
            mMyVersionTextView = (TextView) mHomeRootView.findViewById(R.id.my_version_text);
            mMyAccountTextView = (TextView) mHomeRootView.findViewById(R.id.my_account_text);
            mMyCustomerDefineTextView = (TextView) mHomeRootView.findViewById(R.id.function_customer_define_text);
            mLogoImg = (ImageView) mHomeRootView.findViewById(R.id.sw_logo_img);
        }

        // A cached root view may still be attached to a previous container
        ViewGroup parent = (ViewGroup) mHomeRootView.getParent();
        if (parent != null) {
            parent.removeView(mHomeRootView);
        }
        return mHomeRootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The cast requires the host to be MainActivity; any other host throws ClassCastException
        // here.
        mActivity = (MainActivity) getActivity();
        mActivity.setCustomTitle(getString(R.string.tab_home));

        // The logo is shown, with its drawable set as background, only when the login's limit
        // allows it; otherwise it is removed from layout with GONE.
        if (mActivity.getLoginedUserLimit().limitDisplayShareWeighLogo()) {
            mLogoImg.setVisibility(View.VISIBLE);
            mLogoImg.setBackgroundResource(R.drawable.swlogo);
        } else {
            mLogoImg.setVisibility(View.GONE);
        }

        // User management is offered only when the application's big-user flag is set.
        if (mActivity.getSmartApplication().getBigUserFlag()) {
            mMyUserManagertextView.setVisibility(View.VISIBLE);
        } else {
            mMyUserManagertextView.setVisibility(View.GONE);
        }

        // Customer define follows the same big-user flag, so both rows appear or disappear
        // together.
        if (mActivity.getSmartApplication().getBigUserFlag()) {
            mMyCustomerDefineTextView.setVisibility(View.VISIBLE);
            mMyCustomerDefineTextView.setOnClickListener(mListener);
        } else {
            mMyCustomerDefineTextView.setVisibility(View.GONE);
        }

        mMyUserManagertextView.setOnClickListener(mListener);
        mMyFunctionSettingTextView.setOnClickListener(mListener);
        mMyDeviceWiFiTextView.setOnClickListener(mListener);
        // This row has no field, so it is looked up again on every onActivityCreated.
        mHomeRootView.findViewById(R.id.my_device_rak473_text).setOnClickListener(mListener);
        mMyUserFeedbacktextView.setOnClickListener(mListener);
        mMyVersionTextView.setOnClickListener(mListener);
        mMyAccountTextView.setOnClickListener(mListener);
        mMyCustomerDefineTextView.setOnClickListener(mListener);
        // The micro-app row copies the customer-define row's current visibility, so it must run
        // after the block that sets that visibility. Example: flag false makes customer define
        // GONE, and micro app becomes GONE too.
        mHomeRootView.findViewById(R.id.function_micro_app_text).setVisibility(mMyCustomerDefineTextView.getVisibility());
        mHomeRootView.findViewById(R.id.function_micro_app_text).setOnClickListener(mListener);
        mHomeRootView.findViewById(R.id.function_alm_analyze_text).setOnClickListener(mListener);
        mHomeRootView.findViewById(R.id.function_mul_device_heng_count).setOnClickListener(mListener);
        mHomeRootView.findViewById(R.id.function_mul_device_heng_history).setOnClickListener(mListener);
    }

    /**
     * 个人中心--用户管理
     */
    private void myUserManager() {
        // Each navigation helper builds an explicit Intent with the host activity as context and
        // starts the target screen, with no extras and no result expected.
        Intent toUserManagerIntent = new Intent(mActivity, UserManageActivity.class);
        startActivity(toUserManagerIntent);
    }

    /**
     * 个人中心--消息设置
     */
    private void myMessageSetting() {
        Intent intent = new Intent(mActivity,SettingMenuActivity.class);
        startActivity(intent);
    }

    /**
     * 个人中心--设备WiFi配置
     */

    private void myDeviceConfig() {
        Intent ufb = new Intent(mActivity, SimpleConfigActivity.class);
        startActivity(ufb);
    }


    /**
     * 个人中心--用户建议
     */

    private void myUserFeedback() {
        Intent toVersionInfoIntent = new Intent(mActivity, UserFeedbackActivity.class);
        startActivity(toVersionInfoIntent);
    }

    /**
     * 个人中心--版本信息
     */
    private void myAppVersion() {
        Intent toVersionInfoIntent = new Intent(mActivity, AppVersionActivity.class);
        startActivity(toVersionInfoIntent);
    }

    /**
     * 个人中心--账号管理
     */
    private void myAccountManager() {
        Intent toUserMansgerIntent = new Intent(mActivity, AccountManagerActivity.class);
        startActivity(toUserMansgerIntent);
    }

    /**
     * 个人中心--个性定制
     */
    private void customerDefine() {
        Intent customerDefine = new Intent(mActivity, CustomerDefineActivity.class);
        startActivity(customerDefine);
    }

    /**
     * 个人中心--多机同步恒值计数
     */
    private void mulDeviceHengCount() {
        Intent mulDeviceHengCount = new Intent(mActivity, SearchMultipleDeviceHengRecordCountActivity.class);
        startActivity(mulDeviceHengCount);
    }

    /**
     * 个人中心--多机同步历史恒重记录
     */
    private void mulDeviceHengHistory() {
        Intent mulDeviceHengHis = new Intent(mActivity, SearchMultipleDeviceHistoryHengRecordActivity.class);
        startActivity(mulDeviceHengHis);
    }
}
