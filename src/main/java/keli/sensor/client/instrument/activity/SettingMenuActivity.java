/*
 * Settings menu that sends taps to sub-screens, shows device transfer only for a big user whose
 * limit allows transfer, and loads the corp id, secret and URL that the push screen needs. The
 * refresh button sends 0x2020 with the username and password. getCmdResponse decodes the name and
 * password echoed in the reply with CTab.SimpleDecode and keeps the id, secret and URL only when
 * both match the logged-in user. microChartPushMsg opens the push screen only when all three are
 * non-empty, so a refresh must succeed first.
 */
package keli.sensor.client.instrument.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import keli.sensor.client.app.CTab;
import keli.sensor.client.instrument.utils.Tools;
import keli.sensor.client.smartInstrument.R;

public class SettingMenuActivity extends SuperActivity {

    /**
     * Empty until a matching 0x2020 reply fills them, and passed to the push screen in the
     * "wx_push" bundle.
     */
    private String mId = "";
    private String mSecret = "";
    private String mUrl = "";

    @Override
    protected void onCreate(Bundle savedInstances) {
        super.onCreate(savedInstances);
        setContentView(R.layout.activity_setting_menu_layout);

        setCustomTitle(getString(R.string.user_setting_title));
        enableTitleBackButton(R.drawable.back_arrow, null);
        enableTitleFunctionButton(R.drawable.icon_refresh_info, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //获取公众号id
                getCorpIdAndSecret();
            }
        });

        initView();
    }

    private void initView() {
        ((TextView) this.findViewById(R.id.heng_and_alm_setting)).setOnClickListener(mClickListener);
        ((TextView) this.findViewById(R.id.sms_collection_setting_text)).setOnClickListener(mClickListener);
        ((TextView) this.findViewById(R.id.phone_microchart_push_setting)).setOnClickListener(mClickListener);
        displaytransferDeviceFuction();
    }

    private void displaytransferDeviceFuction() {
        // The transfer entry gets a click listener only when visible, so a hidden entry has none.
        if (getSmartApplication().getBigUserFlag() && getLoginedUserLimit().limitDeviceTransfer()) {
            ((TextView) this.findViewById(R.id.transfer_device_setting)).setVisibility(View.VISIBLE);
            ((TextView) this.findViewById(R.id.transfer_device_setting)).setOnClickListener(mClickListener);
        } else {
            ((TextView) this.findViewById(R.id.transfer_device_setting)).setVisibility(View.GONE);
        }
    }

    private View.OnClickListener mClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Each entry opens its own screen, except push, which first needs the loaded id,
            // secret and URL.
            switch (v.getId()) {
                case R.id.heng_and_alm_setting://过磅单首页设置（警戒线设置）
                    settingHengAndAlmFunction();
                    break;
                case R.id.transfer_device_setting://设备转让
                    transferDeviceFuction();
                    break;
                case R.id.sms_collection_setting_text://短信采集设置
                    startActivity(new Intent(SettingMenuActivity.this, SMSCollectionSettingActivity.class));
                    break;
                case R.id.phone_microchart_push_setting://微信推送设置
                    microChartPushMsg();
                    break;
            }
        }
    };

    private void settingHengAndAlmFunction() {
        Intent intent = new Intent(SettingMenuActivity.this, HomePageSettingActivity.class);
        startActivity(intent);
    }

    private void transferDeviceFuction() {
        Intent intent = new Intent(SettingMenuActivity.this, TransferDeviceActivity.class);
        startActivity(intent);
    }

    private void microChartPushMsg() {
        // All three values must be non-empty, otherwise a tip asks the user to press the refresh
        // button.
        if (!mId.equals("") && !mSecret.equals("") && !mUrl.equals("")) {
            Intent intent = new Intent(SettingMenuActivity.this, WeChartPushActivity.class);
            Bundle data = new Bundle();
            data.putString("id", mId);
            data.putString("secret", mSecret);
            data.putString("url", mUrl);
            intent.putExtra("wx_push", data);
            startActivity(intent);
        } else {
            showTip("请点击右上角刷新按钮");
        }
    }

    /*请求读取用户公司ID、密钥和Logo地址*/
    private void getCorpIdAndSecret() {
        // Username and password are GBK-encoded and zero-padded into 16-byte slots. The 32-byte
        // payload holds the name at bytes 0 to 15 and the password at 16 to 31.
        byte[] userNameByte = Tools.transferStringToGBKByte(getSmartApplication().getUsername()), userPasswordByte =
                Tools.transferStringToGBKByte(getSmartApplication().getUserPassword());
        byte[] userNameByte_t = new byte[16], userPasswordByte_t = new byte[16];
        System.arraycopy(userNameByte, 0, userNameByte_t, 0, userNameByte.length);
        System.arraycopy(userPasswordByte, 0, userPasswordByte_t, 0, userPasswordByte.length);
        byte[] sendByte = new byte[32];
        System.arraycopy(userNameByte_t, 0, sendByte, 0, userNameByte_t.length);
        System.arraycopy(userPasswordByte_t, 0, sendByte, 16, userPasswordByte_t.length);
        sendCmdRequest(0x2020, sendByte, "加载信息...");
    }

    @Override
    protected void getCmdResponse(int sendCmdCode, byte[] realResponse, int resultCode) {
        super.getCmdResponse(sendCmdCode, realResponse, resultCode);
        // Reply layout read here: encoded name at bytes 0 to 15, encoded password at 16 to 31, id
        // in the 128 bytes from 32, secret in the 512 bytes from 160, and URL in the 256 bytes
        // from 672. The reply therefore must be at least 928 bytes.
        if (sendCmdCode == 0x2020) {
            byte[] nameByte = new byte[16], passByte = new byte[16];
            System.arraycopy(realResponse, 0, nameByte, 0, nameByte.length);
            System.arraycopy(realResponse, 16, passByte, 0, passByte.length);
            byte[] name = new byte[16], pass = new byte[16];
            CTab.SimpleDecode(nameByte, 0, name, 0, nameByte.length);
            CTab.SimpleDecode(passByte, 0, pass, 0, passByte.length);
            String userName = Tools.transferGbkByteToString(name, name.length), userPassword = Tools.transferGbkByteToString
                    (pass, pass.length);
            // Values are kept only when the decoded name and password equal the logged-in ones, so
            // a reply for another account leaves the stored values unchanged.
            if (getSmartApplication().getUsername().equals(userName) && getSmartApplication().getUserPassword()
                    .equals(userPassword)) {
                byte[] idByte = new byte[128], secretByte = new byte[512], urlByte = new byte[256];
                System.arraycopy(realResponse, 32, idByte, 0, idByte.length);
                System.arraycopy(realResponse, 32 + 128, secretByte, 0, secretByte.length);
                System.arraycopy(realResponse, 32 + 128 + 512, urlByte, 0, urlByte.length);
                mId = Tools.transferGbkByteToString(idByte, idByte.length);
                mSecret = Tools.transferGbkByteToString(secretByte, secretByte.length);
                mUrl = Tools.transferGbkByteToString(urlByte, urlByte.length);
            }
        }
    }
}
