/*
 * Lets a logged-in account create a sub-user whose name is the login name plus "_" plus the typed
 * name, optionally assigning devices by serial number. Tapping the add-device image lists the GPRS
 * devices in a SelectMultiChoiceItemDialog, which reports the picks back through
 * setSelectedSNList; the picks live in mSelectedSNList, the same list the
 * SelectedDeviceListAdapter shows and edits. Tapping create asks for confirmation, then
 * createNewSecondUser validates the fields, packs them into a USER_DETAIL_INFO, serializes it into
 * an 832-byte buffer and sends it as command 8199. getCmdResponse closes the screen on a
 * successful 8199 reply or shows the error text for a nonzero result.
 */
package keli.sensor.client.instrument.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import keli.sensor.client.app.CTab;
import keli.sensor.client.app.CUserBase;
import keli.sensor.client.instrument.utils.Log;
import keli.sensor.client.instrument.utils.Tools;
import keli.sensor.client.instrument.widget.SelectMultiChoiceItemDialog;
import keli.sensor.client.smartInstrument.R;

/**
 * 创建非管理员用户界面
 */
public class CreateSmallUserActivity extends SuperActivity implements SelectMultiChoiceItemDialog.selectSNListener {

    /**
     * 输入用户名
     */
    private EditText mCreateNewUserName;
    /**
     * 输入单位名
     */
    private EditText mAddUserCompany;
    /**
     * 输入联系人
     */
    private EditText mAddUserContactsPeople;
    /**
     * 输入手机号码
     */
    private EditText mAddUserContactsPhone;
    /**
     * 输入密码
     */
    private TextView mCreateNewUserPassword;
    /**
     * 保存已经选择的设备SN
     */
    private List<String> mSelectedSNList = new ArrayList<>();
    /**
     * Names of existing accounts, used to reject a duplicate full username; onCreate replaces this
     * empty list with the "usernameSets" intent extra.
     */
    private List<String> mUsernameList = new ArrayList<>();

    /**
     * Holds mSelectedSNList by reference, so that list must be changed in place rather than
     * reassigned, and deletions made in the adapter change which SNs get sent.
     */
    public SelectedDeviceListAdapter mAdapter;

    @Override
    protected void onCreate(Bundle savedInstances) {
        super.onCreate(savedInstances);
        setContentView(R.layout.activity_create_user_layout);
        setCustomTitle(getString(R.string.title_create_user));
        mUsernameList = getIntent().getStringArrayListExtra("usernameSets");
        enableTitleBackButton(R.drawable.back_arrow, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        initView();
    }

    /**
     * 初始化创建用户控件
     */
    private void initView() {
        //获取当前登录的主机名
        TextView hostUsername = (TextView) findViewById(R.id.host_username_text);
        // The prefix is shown beside the input because createNewSecondUser always prepends the
        // login name and "_" to what is typed.
        hostUsername.setText(getSmartApplication().getUsername() + "_");
        //用户注册名称控件
        mCreateNewUserName = (EditText) findViewById(R.id.add_username_edit);
        //用户注册密码控件
        mCreateNewUserPassword = (TextView) findViewById(R.id.add_user_password_text);
        //用户注册单位信息控件
        mAddUserCompany = (EditText) findViewById(R.id.add_user_company_edit);
        //用户注册联系人姓名
        mAddUserContactsPeople = (EditText) findViewById(R.id.add_user_contacts_people_edit);
        //用户注册联系人电话
        mAddUserContactsPhone = (EditText) findViewById(R.id.add_user_contacts_phone_edit);
        //添加设备img按钮
        ImageView addDeviceImg = (ImageView) findViewById(R.id.add_device_img);
        addDeviceImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showDialog();
            }
        });
        //创建用户btn按钮
        Button createNewUserBtn = (Button) findViewById(R.id.add_user_btn);
        createNewUserBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(
                    View v) {
                // Nothing is validated until the user confirms; validation errors then appear as
                // tips and the screen stays open for correction.
                AlertDialog.Builder builder = new AlertDialog.Builder(CreateSmallUserActivity.this);
                builder.setMessage(getString(R.string.create_new_second_user_message));
                //确认创建用户
                builder.setPositiveButton(R.string.create_new_second_user_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        //创建新的非管理员用户信息
                        createNewSecondUser();
                    }
                });
                //放弃创建用户
                builder.setNegativeButton(R.string.create_new_second_user_cancel, null);
                builder.create().show();
            }
        });

        ListView selectedDeviceListView = (ListView) findViewById(R.id.selected_device_listview);
        mAdapter = new SelectedDeviceListAdapter(getLayoutInflater(), mSelectedSNList);
        selectedDeviceListView.setAdapter(mAdapter);

    }

    /**
     * 显示设备SN选择对话框
     */
    private void showDialog() {
        // Each entry is the decoded SN, a newline and the GBK-decoded address; createNewSecondUser
        // later takes the first 16 characters of a picked entry as its SN.
        List<CUserBase.GPRS_BASE_INFO> gprsList = getSmartApplication().getAdvanceUserGPRSList();
        ArrayList<String> data = new ArrayList<>();
        for (int i = 0; i < gprsList.size(); i++) {
            CUserBase.GPRS_BASE_INFO gprs = gprsList.get(i);
            String sn = Tools.snByteToString(gprs.gprsSn);
            String addr = Tools.transferGbkByteToString(gprs.addr, gprs.addr.length);
            data.add(sn + "\n" + addr);
        }
        SelectMultiChoiceItemDialog selectSNDialog = SelectMultiChoiceItemDialog.newInstance(data);
        // Picks come back later through setSelectedSNList, which this activity implements for the
        // dialog.
        selectSNDialog.show(getSupportFragmentManager(), "select_device");
    }

    /**
     * 创建新的非管理员用户信息
     */
    private void createNewSecondUser() {
        String inputusername = mCreateNewUserName.getEditableText().toString().trim();
        String password = mCreateNewUserPassword.getText().toString().trim();
        String company = mAddUserCompany.getEditableText().toString().trim();
        String people = mAddUserContactsPeople.getEditableText().toString().trim();
        String phone = mAddUserContactsPhone.getEditableText().toString().trim();
        if (inputusername.equals("")) {
            showTip(getString(R.string.input_username_null));
        } else {
            //完整用户名：当前登录用户名 + "_" + 输入的用户名
            String username = getSmartApplication().getUsername() + "_" + inputusername;

            // Username bounds mix units: at least 4 GBK bytes but at most 16 characters, both
            // measured on the full name; with login "abc" and input "x", "abc_x" is 5 bytes and 5
            // characters, so it passes. The password uses the same bounds.
            if (Tools.transferStringToGBKByte(username).length < 4 || username.length() > 16) {
                showTip(getString(R.string.input_username_length_error));
            } else if (mUsernameList.contains(username)) {
                // Duplicates are checked against the full prefixed name, not only the typed part.
                showTip(getString(R.string.account_has_created, username));
            } else if (Tools.transferStringToGBKByte(password).length < 4 || password.length() > 16) {
                showTip(getString(R.string.input_user_password_length_error));

            } else if (!Tools.checkStringRegular(username)) {
                showTip(getString(R.string.input_username_error));

            } else if (!Tools.checkStringRegular(password)) {
                showTip(getString(R.string.input_password_error));

            } else if (Tools.transferStringToGBKByte(company).length > 32) {
                // Company, contact and phone have only upper limits on GBK bytes (32, 16 and 16),
                // so empty values pass.
                showTip(getString(R.string.input_user_company_length_error));

            } else if (Tools.transferStringToGBKByte(people).length > 16) {
                showTip(getString(R.string.input_user_contacts_people_length_error));

            } else if (Tools.transferStringToGBKByte(phone).length > 16) {
                showTip(getString(R.string.input_user_contacts_phone_length_error));
            } else {
                //保存添加设备SN信息流
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                // Selecting no devices is allowed: the loop writes nothing and gprsNum becomes 0.
                for (int i = 0; i < mSelectedSNList.size(); i++) {
                    // Takes the first 16 characters of the entry as the SN; per the note below, 16
                    // hex digits become 8 bytes, so two selected devices add 16 bytes to bos.
                    String sn = mSelectedSNList.get(i).substring(0, 16);
                    Log.i("sn= " + sn);
                    //将16位的SN号12F37B542F378B2A转换成十六进制的数组，相当于一个字节表示两个数
                    byte[] bin = new byte[8];
                    CTab.StrToBin(sn.getBytes(), sn.length(), bin, false);
                    try {
                        //将SN字节数组写入到流中
                        bos.write(bin);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    // Logs the whole accumulated buffer on each pass, not only the newest SN.
                    Log.i("bos= " + Tools.bytesToHexString(bos.toByteArray(), ""));
                }
                // USER_DETAIL_INFO is an inner class, so it is built from the client instance;
                // requireNonNull throws a NullPointerException here if getCUserClient returns
                // null.
                CUserBase.USER_DETAIL_INFO userDetailInfo = Objects.requireNonNull(getSmartApplication().getCUserClient()).new USER_DETAIL_INFO();
                //向创建用户信息实例化的userName拷贝数据
                System.arraycopy(username.getBytes(), 0, userDetailInfo.userName, 0, username.length());
                //向创建用户信息实例化的userPass拷贝数据
                System.arraycopy(password.getBytes(), 0, userDetailInfo.userPass, 0, password.length());
                //向创建用户信息实例化的company拷贝数据
                System.arraycopy(Tools.transferStringToGBKByte(company), 0, userDetailInfo.company, 0, Tools.transferStringToGBKByte(company).length);
                //向创建用户信息实例化的manager拷贝数据(联系人)
                System.arraycopy(Tools.transferStringToGBKByte(people), 0, userDetailInfo.manager, 0, Tools.transferStringToGBKByte(people).length);
                //向创建用户信息实例化的managerPhone拷贝数据(手机号)
                System.arraycopy(Tools.transferStringToGBKByte(phone), 0, userDetailInfo.managerPhone, 0, Tools.transferStringToGBKByte(phone).length);
                //保存GPRS的个数
                userDetailInfo.gprsNum = (short) mSelectedSNList.size();
                //拷贝已选设备的SN
                System.arraycopy(bos.toByteArray(), 0, userDetailInfo.gprsSn, 0, bos.toByteArray().length);
                // Get writes the record's fields into this fixed 832-byte buffer starting at
                // offset 0; 8199 is the same command code that getCmdResponse checks for.
                byte[] data = new byte[832];
                userDetailInfo.Get(data, 0);
                sendCmdRequest(8199, data, getString(R.string.waiting_for_create_new_user));
            }
        }
    }

    /**
     * Adds nothing to SuperActivity's behaviour and only passes the call through.
     */
    @Override
    protected boolean sendCmdRequest(int cmdCode, byte[] cmdData, String waitingMsg) {
        return super.sendCmdRequest(cmdCode, cmdData, waitingMsg);
    }

    @Override
    protected void getCmdResponse(int sendCmdCode, byte[] realResponse, int resultCode) {
        // The base class handles the response first; this override reacts only to command 8199.
        super.getCmdResponse(sendCmdCode, realResponse, resultCode);
        //创建用户的结果
        if (sendCmdCode == 8199) {
            if (resultCode == 0) {
                // Success needs both result 0 and a 32-byte reply; a 0 result with any other
                // length leaves the screen open without a tip.
                if (realResponse.length == 32) {
                    showTip(getString(R.string.create_new_second_user_success));
                    finish();
                }
            } else {
                showTip(getResultString(resultCode));
            }
        }
    }

    @Override
    public void setSelectedSNList(List<String> snList) {
        // Clears and refills the existing list instead of assigning a new one, so the adapter's
        // reference stays valid before notifying it.
        mSelectedSNList.clear();
        mSelectedSNList.addAll(snList);
        mAdapter.notifyDataSetChanged();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Caches each row's SN text and delete icon so recycled rows skip findViewById.
     */
    private final class ViewHolder {
        TextView mSN;
        ImageView mDeleteSNImg;
    }

    private class SelectedDeviceListAdapter extends BaseAdapter {
        private LayoutInflater mInflater;
        private List<String> mSNData;

        public SelectedDeviceListAdapter(LayoutInflater inflater, List<String> data) {
            mInflater = inflater;
            mSNData = data;
        }

        @Override
        public int getCount() {
            return mSNData.size();
        }

        @Override
        public String getItem(int position) {
            return mSNData.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // The fixed label is set only when a row is inflated, since recycled rows already
            // carry it.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = mInflater.inflate(R.layout.selected_device_listview_item, parent, false);
                TextView snTip = (TextView) convertView.findViewById(R.id.device_SN_tip_textview);
                snTip.setText(getString(R.string.add_user_device_sn));
                holder.mSN = (TextView) convertView.findViewById(R.id.device_SN_textview);
                holder.mDeleteSNImg = (ImageView) convertView.findViewById(R.id.delete_device_sn_img);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            holder.mSN.setText(getItem(position));
            // The listener is re-attached on every bind because a recycled row may now show a
            // different position; removing from mSNData also removes from mSelectedSNList, which
            // shrinks the set of SNs sent on create.
            holder.mDeleteSNImg.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mSNData.remove(position);
                    notifyDataSetChanged();
                }
            });
            return convertView;
        }

    }
}
