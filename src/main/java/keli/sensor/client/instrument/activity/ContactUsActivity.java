/*
 * Shows two customer hotline numbers and lets the user call either one after confirming. initView
 * decodes the GBK phone fields of the normal-user logo info and decides, for each of the two text
 * views, whether to show that number, leave the view blank, or fall back to a default. Only views
 * that display something get the shared click listener. A click reads the shown text back, strips
 * any label before a colon in regularPhone, asks for confirmation in detailPhoneDialog and, on OK,
 * detailPhone starts the call.
 */
package keli.sensor.client.instrument.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import keli.sensor.client.instrument.utils.Tools;
import keli.sensor.client.smartInstrument.R;

/**
 * 联系我们Activity界面
 */
public class ContactUsActivity extends SuperActivity {

    @Override
    protected void onCreate(Bundle savedInstances) {
        super.onCreate(savedInstances);
        setContentView(R.layout.activity_contact_us_layout);
        setCustomTitle(getString(R.string.contact_us_title));
        enableTitleBackButton(R.drawable.back_arrow, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        initView();
    }

    private void initView() {
        TextView customerHotline400 = (TextView) findViewById(R.id.comsumer_hotline_400_text);
        TextView customerHotline800 = (TextView) findViewById(R.id.comsumer_hotline_800_text);
        // Both numbers are fixed GBK byte arrays decoded over their full length; the branches
        // below treat an empty decoded string as no number in that slot.
        byte[] phone_1_byte = getSmartApplication().getNormalUserLogoInfo().phone_1;
        String phone_1 = Tools.transferGbkByteToString(phone_1_byte, phone_1_byte.length);
        byte[] phone_2_byte = getSmartApplication().getNormalUserLogoInfo().phone_2;
        String phone_2 = Tools.transferGbkByteToString(phone_2_byte, phone_2_byte.length);
        //如果400_1不为空，设置展示400_1；否则如果400_2不为空，把400_1控件设置为空；否则设置为默认的电话号码
        if (!phone_1.equals("")) {
            customerHotline400.setText(phone_1);
            customerHotline400.setOnClickListener(mListener);
        } else if (!phone_2.equals("")) {//如果400_2不为空，把400_1控件设置为空
            // The view stays blank and gets no listener, so tapping it does nothing while the
            // second number alone is shown in the 800 view.
            customerHotline400.setText("");
        } else {//否则设为默认的电话号码
            // Reached only when both normal-user numbers are empty: if the first byte of
            // getUserLogoInfo().userName is 0 the built-in string resource is shown, otherwise
            // that info's own phone_1 is decoded, and the view is made clickable either way.
            customerHotline400.setText(getSmartApplication().getUserLogoInfo().userName[0] == 0 ? getString(R.string.customer_hotline_400) : Tools.transferGbkByteToString(getSmartApplication().getUserLogoInfo().
                    phone_1, getSmartApplication().getUserLogoInfo().phone_1.length));
            customerHotline400.setOnClickListener(mListener);
        }

        if (!phone_2.equals("")) {
            customerHotline800.setText(phone_2);
            customerHotline800.setOnClickListener(mListener);
        } else if (!phone_1.equals("")) { //如果800_2为空，且400_1不为空，把800_2控件设置为空
            customerHotline800.setText("");
        } else { //否则设为默认的电话号码
            // Same fallback as the 400 view, using the 800 string resource or
            // getUserLogoInfo().phone_2.
            customerHotline800.setText(getSmartApplication().getUserLogoInfo().userName[0] == 0 ? getString(R.string.customer_hotline_800) : Tools.transferGbkByteToString(getSmartApplication().getUserLogoInfo().
                    phone_2, getSmartApplication().getUserLogoInfo().phone_2.length));
            customerHotline800.setOnClickListener(mListener);
        }
    }

    /**
     * Created as a field initializer, so it already exists when onCreate calls initView; both
     * hotline views share it and branch on the view id.
     */
    private View.OnClickListener mListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.comsumer_hotline_400_text://拨打400热线电话
                    // The number is re-read from the view rather than from phone_1 or phone_2
                    // because the view may hold the fallback text instead.
                    TextView customerHotline400 = (TextView) findViewById(R.id.comsumer_hotline_400_text);
                    String phone400 = customerHotline400.getText().toString();
                    detailPhoneDialog(regularPhone(phone400));
                    break;
                case R.id.comsumer_hotline_800_text://拨打800热线电话
                    TextView customerHotline800 = (TextView) findViewById(R.id.comsumer_hotline_800_text);
                    String phone800 = customerHotline800.getText().toString();
                    detailPhoneDialog(regularPhone(phone800));
                    break;
            }
        }
    };

    /**
     * 提取联系方式中冒号后的号码
     */
    private String regularPhone(String phone) {
        String[] phoneNum = null;
        // Splits on every colon and keeps segment 1, so "Tel:4001234567" yields "4001234567" and
        // "A:1:2" yields "1"; text without a colon is returned unchanged.
        if (!phone.equals("")) {
            if (phone.contains(":")) {
                phoneNum = phone.split("\\:");
                phone = phoneNum[1];
            }
        } else {
            phone = "";
        }
        return phone;
    }

    /**
     * 转到...拨打界面
     */
    private void detailPhone(String phone) {
        if (!phone.equals("")) {
            // ACTION_CALL places the call directly instead of only opening the dialer; an empty
            // number skips the call entirely.
            Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + phone));
            startActivity(intent);
        }
    }

    /**
     * 拨打热线电话的对话框
     */
    private void detailPhoneDialog(final String phone) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // The cleaned number is inserted into the confirmation text; the negative button has no
        // listener, so Cancel only dismisses the dialog.
        builder.setMessage(getString(R.string.detail_hotline_message, phone));
        builder.setPositiveButton(R.string.detail_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                detailPhone(phone);
            }
        });
        builder.setNegativeButton(R.string.detail_cancel, null);
        builder.create().show();
    }

}
