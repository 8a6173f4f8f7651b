/*
 * Shows the normal user's logo text (company, two contacts, rights line and URL) in edit boxes and
 * uploads the edited values to the server. onCreate takes the application and its user client,
 * binds the views, fills them by decoding the stored logo record's byte fields, then hooks the
 * title function button to upLoadLogoInfo. That method checks the input, encodes each value to
 * bytes, checks byte limits, writes the values into a LOGO record built from the stored one, and
 * sends it as command 8262. getCmdResponse handles the reply by checking the returned username and
 * password against the current login.
 */
package keli.sensor.client.instrument.activity;

import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import java.util.Objects;

import keli.sensor.client.app.CTab;
import keli.sensor.client.app.CUserBase;
import keli.sensor.client.app.CUserClient;
import keli.sensor.client.instrument.utils.Tools;
import keli.sensor.client.smartInstrument.R;

public class CustomerTextActivity extends SuperActivity{
    /**
     * Holds the stored logo record and login credentials; set in onCreate and cleared in
     * onDestroy.
     */
    private SmartApplication mSmartApp;

    /**
     * Needed to create the LOGO inner-class instance in upLoadLogoInfo.
     */
    private CUserClient mCUserClient;

    /*公司名称*/
    private EditText mCustomerDefineCompany;

    private EditText mCustomerDefineContact1;

    private EditText mCustomerDefineContact2;

    private EditText mCustomerDefineCompanyRight;

    private EditText mCustomerDefineCompanyUrl;

    /** common用户的代码 */
    private final String LOGO_CODE = "normal";

    @Override
    protected void onCreate(Bundle savedInstances)
    {
        // findViews must run before initData, because initData writes into the EditText fields it
        // assigns, and mSmartApp must be set first as the data source.
        super.onCreate(savedInstances);
        setContentView(R.layout.fragment_customer_text_layout);
        setCustomTitle(getString(R.string.customer_define_base_info));
        enableTitleBackButton(R.drawable.back_arrow, null);

        mSmartApp = getSmartApplication();
        mCUserClient = mSmartApp.getCUserClient();

        findViews();
        initData();
        setListeners();

    }

    /*初始化各个控件*/
    private void findViews()
    {
        mCustomerDefineCompany = (EditText) findViewById(R.id.customer_define_company_edit);

        mCustomerDefineContact1 = (EditText) findViewById(R.id.customer_define_contact_1_edit);

        mCustomerDefineContact2 = (EditText) findViewById(R.id.customer_define_contact_2_edit);

        mCustomerDefineCompanyRight= (EditText) findViewById(R.id.customer_define_right_description_edit);

        mCustomerDefineCompanyUrl = (EditText) findViewById(R.id.customer_define_company_url_edit);

    }

    /*程序开始时会自动初始化相关数据*/
    private void initData()
    {
        // Each field decodes the full length of its fixed-size array, and getNormalUserLogoInfo()
        // is called twice per field, once for the bytes and once for their length.
        mCustomerDefineCompany.setText(Tools.transferGbkByteToString(mSmartApp.getNormalUserLogoInfo().company,
                mSmartApp.getNormalUserLogoInfo().company.length));
        mCustomerDefineContact1.setText(Tools.transferGbkByteToString(mSmartApp.getNormalUserLogoInfo().phone_1,
                mSmartApp.getNormalUserLogoInfo().phone_1.length));
        mCustomerDefineContact2.setText(Tools.transferGbkByteToString(mSmartApp.getNormalUserLogoInfo().phone_2,
                mSmartApp.getNormalUserLogoInfo().phone_2.length));
        mCustomerDefineCompanyRight.setText(Tools.transferGbkByteToString(mSmartApp.getNormalUserLogoInfo().right,
                mSmartApp.getNormalUserLogoInfo().right.length));
        mCustomerDefineCompanyUrl.setText(Tools.transferGbkByteToString(mSmartApp.getNormalUserLogoInfo().url,
                mSmartApp.getNormalUserLogoInfo().url.length));

    }

    private void setListeners()
    {
        // The title function button is the only trigger for an upload from this screen.
        enableTitleFunctionButton(getString(R.string.customer_define_set_info), new View.OnClickListener()
        {
            @Override
            public void onClick(View arg0)
            {
                CustomerTextActivity.this.upLoadLogoInfo();
            }
        });
    }

    private void upLoadLogoInfo()
    {
        String username = mSmartApp.getUsername();
        // Values are trimmed, so input made only of spaces counts as empty in the checks below.
        String companyName = mCustomerDefineCompany.getEditableText().toString().trim();
        String contact1 = mCustomerDefineContact1.getEditableText().toString().trim();
        String contact2 = mCustomerDefineContact2.getEditableText().toString().trim();
        String companyRight = mCustomerDefineCompanyRight.getEditableText().toString().trim();
        String companyUrl = mCustomerDefineCompanyUrl.getEditableText().toString().trim();
        // Only contact 1 and the rights line are required; company, contact 2 and URL may be left
        // empty. Only the first failing check shows a tip.
        if(contact1.equals(""))
        {
            showTip(getString(R.string.input_phone_1));
        }
        else if(companyRight.equals(""))
        {
            showTip(getString(R.string.input_company_name));
        }
        else
        {

            byte[] username_byte = Tools.transferStringToGBKByte(username);
            byte[] company_byte = Tools.transferStringToGBKByte(companyName);
            byte[] contact1_byte = Tools.transferStringToGBKByte(contact1);
            byte[] contact2_byte = Tools.transferStringToGBKByte(contact2);
            byte[] right_byte = Tools.transferStringToGBKByte(companyRight);
            byte[] url_byte = Tools.transferStringToGBKByte(companyUrl);
            byte[] code_byte = Tools.transferStringToGBKByte(LOGO_CODE);

            // Limits count encoded bytes, not characters: with two bytes per character, 16
            // characters fill the 32-byte company limit and a 17th is rejected. The rights line
            // allows 48 bytes and the URL 64.
            if(company_byte.length > 32)
            {
                showTip(getString(R.string.input_company_introduce_too_long));
            }
            else if(contact1_byte.length > 32)
            {
                showTip(getString(R.string.input_phone_1_too_long));
            }
            else if(contact2_byte.length > 32)
            {
                showTip(getString(R.string.input_phone_2_too_long));
            }
            else if(right_byte.length >48)
            {
                showTip(getString(R.string.input_company_name_too_long));
            }
            else if(url_byte.length > 64)
            {
                showTip(getString(R.string.input_company_net_too_long));
            }
            else
            {
                /*上传前更新一下数据*/
                byte[] data = new byte[352];
                // Serializing the stored record first means any LOGO fields this screen does not
                // edit keep their current values in the upload.
                mSmartApp.getNormalUserLogoInfo().Get(data,0);


                // LOGO is an inner class of the client, so it needs a client instance;
                // requireNonNull throws at once if the client is null.
                CUserBase.LOGO logo = Objects.requireNonNull(mCUserClient).new LOGO();
                logo.Set(data,0);
                // Each field is zeroed before the copy so a shorter new value leaves no tail of
                // the old one; e.g. writing "ab" over "abcd" leaves "ab" followed by zeros.
                CTab.ClrBytes(logo.userName,logo.userName.length);
                System.arraycopy(username_byte,0,logo.userName,0,username_byte.length);
                CTab.ClrBytes(logo.company,logo.company.length);
                System.arraycopy(company_byte,0,logo.company,0,company_byte.length);
                CTab.ClrBytes(logo.phone_1,logo.phone_1.length);
                System.arraycopy(contact1_byte,0,logo.phone_1,0,contact1_byte.length);
                CTab.ClrBytes(logo.phone_2,logo.phone_2.length);
                System.arraycopy(contact2_byte,0,logo.phone_2,0,contact2_byte.length);
                CTab.ClrBytes(logo.right,logo.right.length);
                System.arraycopy(right_byte,0,logo.right,0,right_byte.length);
                CTab.ClrBytes(logo.url,logo.url.length);
                System.arraycopy(url_byte,0,logo.url,0,url_byte.length);
                // The code field is set to the "normal" constant on every upload.
                CTab.ClrBytes(logo.code,logo.code.length);
                System.arraycopy(code_byte, 0, logo.code, 0, code_byte.length);

                // The record is serialized to the same 352-byte size it was read from, and the
                // reply arrives in getCmdResponse under code 8262.
                byte[] sendData = new byte[352];
                logo.Get(sendData,0);
                sendCmdRequest(8262, sendData,getString(R.string.uploading_info));
            }
        }

    }

    /**
     * Only delegates to the superclass; the upload's waiting message is passed through unchanged.
     */
    @Override
    protected boolean sendCmdRequest(int cmdCode, byte[] cmdData, String waitingMsg)
    {
        return super.sendCmdRequest(cmdCode, cmdData, waitingMsg);
    }

    @Override
    protected void getCmdResponse(int sendCmdCode, byte[] realResponse, int resultCode)
    {
        super.getCmdResponse(sendCmdCode, realResponse, resultCode);
        // Only the logo upload is handled; any other command code falls to default and does
        // nothing here.
        switch (sendCmdCode)
        {
            case 8262: // 设置用户 logo
            {
                if (resultCode == 0)
                {
                    // The reply carries two 16-byte encoded blocks: bytes 0–15 hold the username
                    // and bytes 16–31 the password.
                    byte[] decode_response_username = new byte[16];
                    CTab.SimpleDecode(realResponse, 0, decode_response_username, 0,
                            decode_response_username.length);
                    byte[] decode_response_password = new byte[16];
                    CTab.SimpleDecode(realResponse, 16, decode_response_password, 0,
                            decode_response_password.length);
                    String decode_name = Tools.transferGbkByteToString(decode_response_username,
                            decode_response_username.length);
                    String decode_password = Tools.transferGbkByteToString(decode_response_password,
                            decode_response_password.length);

                    // A zero result code alone is not taken as success; both decoded values must
                    // equal the current username and password, or the failure tip is shown.
                    if (mSmartApp.getUsername().equals(decode_name)
                            && mSmartApp.getUserPassword().equals(decode_password))
                    {
                        showMyToast(getString(R.string.set_success), Toast.LENGTH_SHORT, Gravity.CENTER);
                    }
                    else
                    {
                        showTip(getString(R.string.set_fail));
                    }
                }
                else
                {
                    // A nonzero result code is turned into its message text by getResultString.
                    showTip(getResultString(resultCode));
                }

                break;
            }
            default:
                break;
        }
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // Cleared after super.onDestroy so the activity no longer holds the application or the
        // client.
        mSmartApp = null;
        mCUserClient = null;
    }
}
