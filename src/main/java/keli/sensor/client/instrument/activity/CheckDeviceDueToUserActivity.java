/*
 * Shows which users a device's SN is assigned to, and lets the user search by a different SN. On
 * start, the SN passed in the intent is displayed and sent as command 8209. A tap on the search
 * button checks the typed text as 16 hex characters, packs it into 8 bytes and sends the same
 * command. getCmdResponse decodes fixed-size GBK name and company records into mDueUserInfoList.
 * That list is the same object DueUserAdapter reads, so refreshing the adapter on the UI thread
 * redraws the ListView.
 */
package keli.sensor.client.instrument.activity;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import keli.sensor.client.app.CTab;
import keli.sensor.client.instrument.utils.Tools;
import keli.sensor.client.smartInstrument.R;

public class CheckDeviceDueToUserActivity extends SuperActivity {

    private DueUserAdapter mAdapter = null;
    private ListView mListView = null;
    /**
     * SN bytes from the launching intent, used only for the first query in onCreate; later
     * searches build their own 8-byte array from the edit text.
     */
    private byte[] mSNByte = null;
    /**
     * The adapter keeps a reference to this same list, so entries added or cleared here appear
     * after notifyDataSetChanged without rebuilding the adapter.
     */
    private List<DueUserInfo> mDueUserInfoList = new ArrayList<CheckDeviceDueToUserActivity.DueUserInfo>();

    @Override
    protected void onCreate(Bundle savedInstances) {
        super.onCreate(savedInstances);
        setContentView(R.layout.activity_check_device_due_to_user_layout);
        setCustomTitle(getString(R.string.device_due_to_user_title));
        enableTitleBackButton(R.drawable.back_arrow, new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        initView();
        // initView must run first: it reads mSNByte from the intent and creates mAdapter, which
        // the response handler notifies.
        getDueUserInfo(mSNByte);
    }

    private void initView() {
        mSNByte = getIntent().getByteArrayExtra("gprs_sn");//当前操作的设备的SN号
        EditText snEdit = (EditText) findViewById(R.id.check_device_sn_edit);
        snEdit.setText(Tools.snByteToString(mSNByte));
        final Button checkBtn = (Button) findViewById(R.id.check_user_search_btn);
        checkBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The pressed colours stay until a response with at least one record restores the
                // normal background and black text on the UI thread.
                checkBtn.setBackgroundColor(getResources().getColor(R.color.button_selected_color));
                checkBtn.setTextColor(getResources().getColor(android.R.color.white));
                // Old results are cleared before the new request, so a failed or empty search
                // leaves the list blank rather than showing the previous device's users.
                mDueUserInfoList.clear();
                mAdapter.notifyDataSetChanged();
                EditText snEdit = (EditText) findViewById(R.id.check_device_sn_edit);
                String sn = snEdit.getEditableText().toString().trim();
                // Eight bytes suffice because isRegularSN lets through only 16-character strings,
                // which give exactly 8 hex pairs.
                byte[] snByte = new byte[8];
                if(isRegularSN(sn)) {
                    snStringToBytes(snByte,sn);
                    getDueUserInfo(snByte);
                }
            }
        });
        mListView = (ListView) findViewById(R.id.due_to_user_listview);
        mAdapter = new DueUserAdapter(mDueUserInfoList, getLayoutInflater());
        mListView.setAdapter(mAdapter);
    }
    
    private boolean isLetterOrDigital(String c) {
        // Despite the method name, only hexadecimal characters match, and the '+' rejects an empty
        // string; "00A1" passes, "00G1" fails.
        String regx = "^[a-fA-F0-9]+$";
        return c.matches(regx);
    }
    
    //判断用户输入的SN格式是否正确
    private boolean isRegularSN(String sn) {
        // The length is checked before the character set, so a wrong-length string reports only
        // the length error. A tip is shown for whichever check fails, and true is returned only
        // when both pass.
        boolean isRegular = false;
        if(sn.length() != 16) {
            showTip(getString(R.string.input_sn_length_error));
        } else if (!isLetterOrDigital(sn)) {
            showTip(getString(R.string.input_sn_regular_error));
        } else {
            isRegular = true;
        }
        return isRegular;
    }
    
    //把字符串转换为字节数组
    private void snStringToBytes(byte[]snByte, String sn) {
        // Each pair of hex characters becomes one byte, e.g. "0AFF…" gives snByte[0]=0x0A and
        // snByte[1]=(byte)255=-1. The caller must supply an array of at least sn.length()/2 bytes.
        for(int i = 0;i<sn.length()/2;i++) {
            int a = Integer.valueOf(sn.substring(i*2+0, i*2+2), 16);
            snByte[i] = (byte)a;
        }
    }
    
    private void getDueUserInfo(byte[] snByte) {
        // Command 8209 carries the raw SN bytes; the reply arrives through getCmdResponse.
        sendCmdRequest(8209, snByte, getString(R.string.waiting_for_loading_info));
    }
    
    @Override
    protected boolean sendCmdRequest(int cmdCode, byte[] cmdData, String waitingMsg) {
        // Delegates unchanged to SuperActivity.
        return super.sendCmdRequest(cmdCode, cmdData, waitingMsg);
    }
    
    @Override
    protected void getCmdResponse(int sendCmdCode, byte[] realResponse,
            int resultCode) {
        super.getCmdResponse(sendCmdCode, realResponse, resultCode);
        // resultCode 0 means success; any other code is turned into a message by getResultString.
        if (resultCode == 0) {
            // The first 32 bytes are skipped; the total record count is a 4-byte integer at offset
            // 32 and a second count at offset 36, with records starting at offset 40.
            if (realResponse.length > 32) {
                byte[] allUserByte = new byte[4];
                System.arraycopy(realResponse, 32, allUserByte, 0, 4);
                int allUserNum = CTab.BinToInt(allUserByte,0);
                byte[] bigUserByte = new byte[4];
                System.arraycopy(realResponse, 36, bigUserByte, 0, 4);
                int bigUserNum = CTab.BinToInt(bigUserByte,0);
                // The second count is used only here, so that "no relative user" is shown when
                // both counts are zero; only allUserNum drives the loop below.
                if (allUserNum == 0 && bigUserNum == 0) {
                    showTip(getString(R.string.not_check_relative_user));
                } else {
                    // Each record is 48 bytes: a 16-byte GBK name followed by a 32-byte GBK
                    // company. For i=1, the name is read from offset 88 and the company from
                    // offset 104.
                    for(int i = 0;i < allUserNum;i++) {
                        byte[] usernameByte = new byte[16];
                        byte[] companyByte = new byte[32];
                        System.arraycopy(realResponse, 40 + i*48, usernameByte, 0, 16);
                        System.arraycopy(realResponse, 56 + i*48, companyByte, 0, 32);
                        String name = Tools.transferGbkByteToString(usernameByte,usernameByte.length);
                        String company = Tools.transferGbkByteToString(companyByte,companyByte.length);
                        DueUserInfo dueUser = new DueUserInfo(name, company);
                        mDueUserInfoList.add(dueUser);
                        // A UI update is posted once per record. Each one restores the search
                        // button's normal style and refreshes the list with whatever has been
                        // added by then.
                        runOnUiThread(new Runnable() {
                            
                            @SuppressLint("NewApi")
                            @Override
                            public void run() {
                                Button checkBtn = (Button) findViewById(R.id.check_user_search_btn);
                                checkBtn.setBackground(getResources().getDrawable(R.drawable.round_cornor_background));
                                checkBtn.setTextColor(getResources().getColor(android.R.color.black));
                                mAdapter.notifyDataSetChanged();
                            }
                        });
                    }
                }
            } else {
                showTip(getString(R.string.server_data_abnormal));
            }
        } else {
            showTip(getResultString(resultCode));
        }
    }
    
    private class DueUserAdapter extends BaseAdapter {

        /**
         * This initial list is replaced in the constructor by the activity's own list, which is
         * what keeps the two in step.
         */
        private List<DueUserInfo> mUserList = new ArrayList<CheckDeviceDueToUserActivity.DueUserInfo>();
        private LayoutInflater mInflater;
        
        public DueUserAdapter(List<DueUserInfo> list,LayoutInflater inflater) {
            this.mInflater = inflater;
            this.mUserList = list;
        }
        
        @Override
        public int getCount() {
            return mUserList.size();
        }

        @Override
        public DueUserInfo getItem(int position) {
            return mUserList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Every row reports id 0, so the ListView cannot tell rows apart by id.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // A new row view is inflated only when there is no recycled view; the ViewHolder
            // stored as its tag saves repeating findViewById on reuse.
            if(convertView == null) {
                holder = new ViewHolder();
                convertView = mInflater.inflate(R.layout.list_due_user_item_layout, parent, false);
                holder.usernameTextView = (TextView) convertView.findViewById(R.id.due_username_text);
                holder.usercompanyTextView = (TextView) convertView.findViewById(R.id.due_user_company_text);
                holder.userPositionTextView = (TextView) convertView.findViewById(R.id.due_user_position);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            // Positions are shown 1-based in parentheses, so the first row reads "(1)".
            holder.userPositionTextView.setText(String.valueOf("(" +(position +1) + ")"));
            holder.usernameTextView.setText(getItem(position).getDueUsername());
            String company = getItem(position).getDueUserCompany();
            // An empty decoded company string is replaced by a placeholder text in the
            // long-offline colour; otherwise the company is shown in the normal company colour.
            if(company.equals("")) {
                holder.usercompanyTextView.setText(getString(R.string.due_user_company_empty));
                holder.usercompanyTextView.setTextColor(getResources().getColor(R.color.device_list_long_offline));
            } else {
                holder.usercompanyTextView.setText(company);
                holder.usercompanyTextView.setTextColor(getResources().getColor(R.color.due_user_company_color));
            }
            return convertView;
        }
 
    }
    
    private class DueUserInfo {
        private String username;
        private String userCompany;
        
        public DueUserInfo(String name,String company) {
            this.username = name;
            userCompany = company;
        }
        
        public String getDueUsername() {
            return username;
        }
        
        public String getDueUserCompany() {
            return userCompany;
        }
    }
    
    private final class ViewHolder {
        TextView userPositionTextView;
        TextView usercompanyTextView;
        TextView usernameTextView;
    }
}
