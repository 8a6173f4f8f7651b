/*
 * Shows the logged-in manager's list of sub-users and keeps it current with a Timer that polls the
 * user client every second while the screen is in front. Each tick reads the user records from
 * CUserClient and compares them with the shown list. Only when something differs does it sort the
 * new records by name and swap them into mLocalUserList on the UI thread, where the adapter reads
 * them. Tapping a row opens that user's detail screen. Long-pressing asks to delete the user,
 * which sends a channel command and then polls for the reply on a Handler with a 5-second limit.
 * The header buttons go back, open user creation with the names already in use, or open a search
 * dialog whose pick scrolls the list.
 */
package keli.sensor.client.instrument.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import keli.sensor.client.app.CUserBase;
import keli.sensor.client.app.CUserClient;
import keli.sensor.client.instrument.obj.UserInfo;
import keli.sensor.client.instrument.utils.Tools;
import keli.sensor.client.instrument.widget.AutoPickUserDialog;
import keli.sensor.client.smartInstrument.R;

public class UserManageActivity extends SuperActivity implements View.OnClickListener,
        AutoPickUserDialog.AutoPickListener {

    /**
     * The list the adapter shows. The adapter holds this same object, so it is only cleared and
     * refilled, never reassigned. That refill happens on the UI thread, followed by
     * notifyDataSetChanged.
     */
    private List<CUserBase.USER_BASE_INFO> mLocalUserList = new ArrayList<CUserBase.USER_BASE_INFO>();

    private TextView mNetworkNoAvailableTextView;

    private Timer mSyncCommonUserTimer;
    /**
     * Login state last seen by the timer, read and written only on the Timer thread. It starts
     * true, so the first tick checks IsLogin and either refreshes or shows the tip. When the login
     * drops, the tip is shown once and refreshing stops. When it returns, one tick sets this back
     * to true, and the next tick hides the tip and refreshes.
     */
    private boolean isLogined = true;

    private CUserClient mCUserClient;

    private ManagerCommonUserAdapter mAdapter;

    private AutoPickUserDialog mAutoPickUserDialog;

    private Handler mHandler;

    @Override
    protected void onCreate(Bundle savedInstances) {
        super.onCreate(savedInstances);
        setContentView(R.layout.activity_big_manager_small_layout);
        mCUserClient = getSmartApplication().getCUserClient();

        // Created in onCreate on the main thread, so the delete reply runnables posted to it run
        // on the UI thread and can touch dialogs directly.
        mHandler = new Handler();

        initView();
    }

    /**
     * Wires the three header buttons to this activity's onClick and binds the list to an adapter
     * over mLocalUserList, which stays empty until the first refresh finds data.
     */
    private void initView() {
        ((ImageView) findViewById(R.id.user_manager_back)).setOnClickListener(this);
        ((ImageView) findViewById(R.id.user_manager_add_new)).setOnClickListener(this);
        ((ImageView) findViewById(R.id.user_manager_search)).setOnClickListener(this);
        ((TextView) findViewById(R.id.user_manager_text)).setText(getString(R.string.user_manager_title));
        mNetworkNoAvailableTextView = (TextView) findViewById(R.id.network_not_available);
        ListView listview = (ListView) findViewById(R.id.listview_user);
        mAdapter = new ManagerCommonUserAdapter(getLayoutInflater(), mLocalUserList);
        listview.setAdapter(mAdapter);
    }

    /**
     * Only a big user can add users, and only when the login limit allows it. A non-big user gets
     * no response, and a blocked one gets a tip with the current username. The decoded names of
     * every shown user go to CreateSmallUserActivity under "usernameSets".
     */
    private void addNewUser() {
        if (getSmartApplication().getCUserClient().IsBigUser()) {
            if (getLoginedUserLimit().limitCreateSmallUser()) {
                ArrayList<String> usernameSets = new ArrayList<String>();
                for (int i = 0; i < mLocalUserList.size(); i++) {
                    String username = Tools.transferGbkByteToString(mLocalUserList.get(i).userName,
                            mLocalUserList.get(i).userName.length);
                    usernameSets.add(username);
                }
                Intent intent = new Intent(this, CreateSmallUserActivity.class);
                intent.putStringArrayListExtra("usernameSets", usernameSets);
                startActivity(intent);
            } else {
                showTip(getString(R.string.big_manager_add_small_user_no_limit, getSmartApplication().getUsername()));
            }
        }
    }

    /**
     * Builds one UserInfo per shown user, with name and company, in list order, so a position
     * picked in the dialog matches the same ListView row in onAutoPickUser. onClick only calls
     * this when at least one user is shown.
     */
    private void searchUser() {
        ArrayList<UserInfo> userInfoSets = new ArrayList<UserInfo>();

        int length = mLocalUserList.size();
        for (int i = 0; i < length; i++) {
            String username = Tools.transferGbkByteToString(mLocalUserList.get(i).userName,
                    mLocalUserList.get(i).userName.length);
            String company = Tools.transferGbkByteToString(mLocalUserList.get(i).company,
                    mLocalUserList.get(i).company.length);
            UserInfo userInfo = new UserInfo(username, company);
            userInfoSets.add(userInfo);
        }
        mAutoPickUserDialog = AutoPickUserDialog.newInstance(userInfoSets);
        mAutoPickUserDialog.show(getSupportFragmentManager(), "pick_dialog");
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.user_manager_back:
                onBackPressed();
                break;
            case R.id.user_manager_add_new:
                addNewUser();
                break;
            case R.id.user_manager_search:
                if (mLocalUserList.size() > 0) {
                    searchUser();
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // A new Timer is made on each resume, replacing any earlier one, and cancelled in onStop.
        // It first runs after 100 ms, then every 1000 ms.
        if (mSyncCommonUserTimer != null) {
            mSyncCommonUserTimer.cancel();
        }
        mSyncCommonUserTimer = new Timer();
        mSyncCommonUserTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // This task runs on the Timer's own thread, so UI changes below go through
                // runOnUiThread. While logged in, each tick hides the tip and checks for new data.
                // While logged out, a tick only watches for the login to return.
                if (isLogined) {
                    if (getSmartApplication().getCUserClient().IsLogin()) {
                        hidenNetworkNoAvailableTip();
                        displayLatestUserInfo();
                    } else {
                        isLogined = false;
                        displayNetworkNoAvailableTip();
                    }
                } else {
                    if (getSmartApplication().getCUserClient().IsLogin()) {
                        isLogined = true;
                    }
                }
            }
        }, 100, 1000);
    }

    /**
     * Decides whether the shown list is stale and, if so, rebuilds it. Unchanged data leaves the
     * UI untouched, so the list is not redrawn every second.
     */
    private void displayLatestUserInfo() {
        boolean isChanged = false;
        List<CUserBase.USER_BASE_INFO> data = new ArrayList<CUserBase.USER_BASE_INFO>();
        data.addAll(syncCommonUserInfo());
        int i, j;
        // Any size difference counts as a change. With equal sizes, each shown user is looked up
        // by the first 16 bytes of its name among the fetched records. A missing name marks a
        // change, as does a match whose login state, login type or first 32 company bytes differ,
        // and either one stops the scan. Example: shown [A online] and fetched [A offline] have
        // equal size and A is found, but logined differs, so the list is rebuilt.
        if (data.size() == mLocalUserList.size()) {
            boolean flag = false;
            for (i = 0; i < mLocalUserList.size(); i++) {
                flag = false;
                byte[] localUserNameByte = mLocalUserList.get(i).userName;
                byte[] localCompanyByte = mLocalUserList.get(i).company;
                short localIsLogin = mLocalUserList.get(i).logined;
                short localType = mLocalUserList.get(i).loginType;

                for (j = 0; j < data.size(); j++) {
                    byte[] remoteUserNameByte = data.get(j).userName;
                    byte[] remoteCompanyByte = data.get(j).company;
                    short remoteIsLogin = data.get(j).logined;
                    short remoteType = data.get(j).loginType;
                    if (Tools.compareByteIsEqual(localUserNameByte, remoteUserNameByte, 16)) {
                        flag = true;
                        if (localIsLogin != remoteIsLogin || remoteType != localType
                                || Tools.compareByteIsEqual(localCompanyByte, remoteCompanyByte, 32) == false) {
                            isChanged = true;
                        }
                        break;
                    }
                }
                if (isChanged == true || flag == false) {
                    isChanged = true;
                    break;
                }
            }

        } else {
            isChanged = true;
        }
        if (isChanged) {
            final List<CUserBase.USER_BASE_INFO> list = new ArrayList<CUserBase.USER_BASE_INFO>();

            // Sort by username order
            int[] index = new int[data.size()];
            for (i = 0; i < index.length; i++) {
                index[i] = i;
            }
            String[] usernameArray = new String[data.size()];
            for (i = 0; i < data.size(); i++) {
                usernameArray[i] = Tools.transferGbkByteToString(data.get(i).userName, data.get(i).userName.length);
            }
            String temp;
            int temp1;
            // Bubble sort on the decoded names with String.compareTo, swapping index in step so
            // index[k] ends as the position in data of the k-th smallest name. Example: names
            // ["b","a","c"] give index [1,0,2], so list becomes data[1], data[0], data[2]. Equal
            // names are never swapped and keep their fetched order.
            for (i = 0; i < data.size() - 1; i++) {
                for (j = 0; j < data.size() - i - 1; j++) {
                    if (usernameArray[j].compareTo(usernameArray[j + 1]) > 0) {
                        temp = usernameArray[j];
                        temp1 = index[j];
                        usernameArray[j] = usernameArray[j + 1];
                        usernameArray[j + 1] = temp;
                        index[j] = index[j + 1];
                        index[j + 1] = temp1;
                    }
                }
            }
            for (i = 0; i < data.size(); i++) {
                list.add(data.get(index[i]));
            }

            // This method runs on the Timer thread, so the list update, title text and adapter
            // notification are posted to the UI thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Clearing and refilling, rather than assigning a new list, keeps the instance
                    // the adapter reads.
                    mLocalUserList.clear();
                    mLocalUserList.addAll(list);
                    // Counts users whose logined is 1. The title is the plain title followed by
                    // the online and total counts. Example: 3 users with 2 online fill
                    // user_online_num with 2 and user_total_num with 3.
                    int onLineNum = 0;
                    for (int i = 0, size = mLocalUserList.size(); i < size; i++) {
                        if (mLocalUserList.get(i).logined == 1) {
                            onLineNum++;
                        }
                    }
                    String string = getString(R.string.user_manager_title);
                    String string1 = getString(R.string.user_online_num, onLineNum);
                    String string2 = getString(R.string.user_total_num, mLocalUserList.size());
                    ((TextView) findViewById(R.id.user_manager_text)).setText(string + string1 + string2);
                    mAdapter.notifyDataSetChanged();
                }

            });
        }
    }

    /**
     * Called from the Timer thread, hence the post to the UI thread, as in the hide method below.
     */
    private void displayNetworkNoAvailableTip() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mNetworkNoAvailableTextView.setVisibility(View.VISIBLE);
            }
        });
    }

    private void hidenNetworkNoAvailableTip() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mNetworkNoAvailableTextView.setVisibility(View.GONE);
            }
        });
    }

    @Override
    public void onStop() {
        super.onStop();
        // Stops the polling while the screen is not visible. onResume builds a fresh Timer, since
        // a cancelled Timer cannot be scheduled again.
        mSyncCommonUserTimer.cancel();
    }

    /**
     * Asks the client for its record count, then fills a fresh USER_BASE_INFO for each index from
     * 1 through that count. A count of 0 gives an empty list, which the compare treats as a change
     * whenever users are shown.
     */
    private List<CUserBase.USER_BASE_INFO> syncCommonUserInfo() {
        List<CUserBase.USER_BASE_INFO> remoteUserList = new ArrayList<CUserBase.USER_BASE_INFO>();
        int commonUserNum = mCUserClient.UserBaseInfoNum();
        for (int i = 0; i < commonUserNum; i++) {
            CUserBase.USER_BASE_INFO commonUser = mCUserClient.new USER_BASE_INFO();
            mCUserClient.UserBaseInfo(i + 1, commonUser);
            remoteUserList.add(commonUser);
        }
        return remoteUserList;
    }

    /**
     * The row's tag is the ViewHolder set in getView, whose mSecondUser is the record last bound
     * to that row. The record's raw name bytes, not a decoded string, go to SmallUserInfoActivity
     * as "common_user_name".
     */
    private final View.OnClickListener mListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            ViewHolder holder = (ViewHolder) v.getTag();
            CUserBase.USER_BASE_INFO ubi = holder.mSecondUser;
            Intent intent = new Intent(UserManageActivity.this, SmallUserInfoActivity.class);
            intent.putExtra("common_user_name", ubi.userName);
            startActivity(intent);
        }
    };

    /**
     * Opens the delete confirmation for the bound record. Returning true consumes the long press
     * so it does not also fire the tap listener.
     */
    private final View.OnLongClickListener mLongClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            ViewHolder holder = (ViewHolder) v.getTag();
            CUserBase.USER_BASE_INFO ubi = holder.mSecondUser;
            deleteSecondUserDialog(ubi);
            return true;
        }
    };

    /**
     * Confirming re-checks that the login is a big user and that the limit allows deleting. A
     * non-big user's confirm does nothing, and a blocked one gets a tip naming the current user.
     * The negative button has no listener and only closes the dialog.
     */
    private void deleteSecondUserDialog(final CUserBase.USER_BASE_INFO ubi) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getString(R.string.is_delete_user_info));
        builder.setPositiveButton(R.string.delete_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (getSmartApplication().getCUserClient().IsBigUser()) {
                    if (getLoginedUserLimit().limitDeleteSmallUser()) {
                        deleteCommonUser(ubi);
                    } else {
                        showTip(getString(R.string.big_manager_delete_small_user_no_limit,
                                getSmartApplication().getUsername()));
                    }
                }
            }
        });
        builder.setNegativeButton(R.string.delete_cancel, null);
        builder.create().show();
    }

    /**
     * The record's raw name bytes are sent as the whole payload of command 8198, from offset 0 for
     * their full length.
     */
    private void deleteCommonUser(CUserBase.USER_BASE_INFO userInfo) {
        byte[] username = userInfo.userName;
        showWaitingDialog(getString(R.string.waiting_for_delete_common_user));
        if (mCUserClient.IsLogin()) {
            // The same command code is polled in mCheckDeleteUserResponseRunnable, so the two must
            // stay equal. If sending fails, the waiting dialog is hidden and neither runnable is
            // posted.
            if (mCUserClient.SetChanelCmd(8198, username, 0, username.length)) {
                // Whichever of these two runnables finishes first removes both, so only one
                // outcome is shown. The check runs every 100 ms until the reply arrives; if none
                // has arrived within 5 seconds, the 5-second runnable ends the wait with the
                // failure tip.
                mHandler.postDelayed(mDeleteUserWaitingRunnable, 5000);
                mHandler.postDelayed(mCheckDeleteUserResponseRunnable, 100);
            } else {
                hidenWaitingDialog();
            }
        } else {
            showTip(getString(R.string.user_is_not_login, getSmartApplication().getUsername()));
        }
    }

    /**
     * Timeout path. It runs 5 seconds after sending unless the reply check has already removed it,
     * and ends the wait with the failure tip.
     */
    private final Runnable mDeleteUserWaitingRunnable = new Runnable() {
        @Override
        public void run() {
            hidenWaitingDialog();
            mHandler.removeCallbacks(mDeleteUserWaitingRunnable);
            mHandler.removeCallbacks(mCheckDeleteUserResponseRunnable);
            showTip(getString(R.string.delete_user_fail));
        }
    };

    /**
     * Polls for the reply to command 8198 into a 1024-byte buffer, with the reply length and
     * result code returned through one-element arrays. Once a reply arrives, both runnables are
     * removed before the result is read, so the timeout cannot show a second tip. A result is only
     * reported when checkUserInfo returns true for this reply and the stored username and
     * password. A code of 0 shows success only when the reply is 32 bytes long, and any other code
     * shows the text from getResultString.
     */
    private final Runnable mCheckDeleteUserResponseRunnable = new Runnable() {
        @Override
        public void run() {
            byte[] response = new byte[1024];
            int[] length = new int[1];
            int[] resultCode = new int[1];
            if (mCUserClient.GetChanelCmd(8198, response, 0, length, resultCode)) {
                hidenWaitingDialog();
                mHandler.removeCallbacks(mDeleteUserWaitingRunnable);
                mHandler.removeCallbacks(mCheckDeleteUserResponseRunnable);
                byte[] realResponse = new byte[length[0]];
                String userName = getSmartApplication().getUsername();
                String userPassword = getSmartApplication().getUserPassword();
                if (checkUserInfo(response, realResponse, userName, userPassword)) {
                    if (resultCode[0] == 0) {
                        if (length[0] == 32) {
                            showTip(getString(R.string.delete_user_success));
                        }
                    } else {
                        showTip(getResultString(resultCode[0]));
                    }
                }
            } else {
                // Reposting this same runnable means removeCallbacks on it also stops the loop.
                mHandler.postDelayed(this, 100);
            }
        }
    };

    /**
     * The position indexes the list given to the search dialog, which was built in mLocalUserList
     * order, so it scrolls the ListView to that user's row.
     */
    @Override
    public void onAutoPickUser(int position) {
        ListView listview = (ListView) findViewById(R.id.listview_user);
        listview.setSelection(position);
    }

    /**
     * Reads straight from the activity's mLocalUserList, not a copy. getItemId returns 0 for every
     * row, so rows are told apart by the record stored in each ViewHolder.
     */
    private final class ManagerCommonUserAdapter extends BaseAdapter {

        private LayoutInflater mInflater;
        private List<CUserBase.USER_BASE_INFO> mCommonUserList;

        public ManagerCommonUserAdapter(LayoutInflater inflater, List<CUserBase.USER_BASE_INFO> list) {

            mInflater = inflater;
            mCommonUserList = list;
        }

        @Override
        public int getCount() {
            return mCommonUserList.size();
        }

        @Override
        public CUserBase.USER_BASE_INFO getItem(int position) {
            // Returns null only for an empty list. Otherwise the position is used directly.
            return mCommonUserList.size() != 0 ? mCommonUserList.get(position) : null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        /**
         * Inflates the row layout and keeps its views in a ViewHolder set as the row's tag, which
         * the click listeners read back. It then binds the record: icon, state text and colour for
         * logined 0 or 1, and a phone or PC badge for an online user with login type 0 or 1. Name
         * and company are decoded from their whole byte arrays.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            if (convertView == null || holder instanceof ViewHolder == false) {
                convertView = mInflater.inflate(R.layout.list_item_small_user_layout, parent, false);

                holder = new ViewHolder();
                holder.mUserIcon = (ImageView) convertView.findViewById(R.id.icon_user);
                holder.mUserState = (TextView) convertView.findViewById(R.id.user_state);
                holder.mUserName = (TextView) convertView.findViewById(R.id.common_user_name_text);
                holder.mUserCompany = (TextView) convertView.findViewById(R.id.common_user_company_text);
                holder.mUserStateType = (ImageView) convertView.findViewById(R.id.user_online_type);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            holder.mSecondUser = getItem(position);
            int userState = holder.mSecondUser.logined;
            int userLoginType = holder.mSecondUser.loginType;
            // 0: offline, 1: online
            if (userState == 0) {
                holder.mUserIcon.setImageResource(R.drawable.icon_second_user_offline);
                // Index 1 of the user_state array is used for offline and index 0 for online.
                holder.mUserState.setText(getResources().getStringArray(R.array.user_state)[1]);
                holder.mUserState.setTextColor(getResources().getColor(R.color.user_state_offline));
                holder.mUserStateType.setVisibility(View.GONE);
            }
            if (userState == 1) {
                holder.mUserIcon.setImageResource(R.drawable.icon_second_user_online);
                holder.mUserState.setText(getResources().getStringArray(R.array.user_state)[0]);
                holder.mUserState.setTextColor(getResources().getColor(R.color.user_state_online));
                // The badge is hidden first and only shown again for a login type of 0 or 1.
                holder.mUserStateType.setVisibility(View.GONE);
                // 0: phone login, 1: PC login
                if (userLoginType == 0) {
                    holder.mUserStateType.setVisibility(View.VISIBLE);
                    holder.mUserStateType.setImageResource(R.drawable.icon_phone_online);
                }
                if (userLoginType == 1) {
                    holder.mUserStateType.setVisibility(View.VISIBLE);
                    holder.mUserStateType.setImageResource(R.drawable.icon_pc_online);
                }

            }
            holder.mUserName.setText(Tools.transferGbkByteToString(holder.mSecondUser.userName,
                    holder.mSecondUser.userName.length));
            holder.mUserCompany.setText(Tools.transferGbkByteToString(holder.mSecondUser.company,
                    holder.mSecondUser.company.length));
            convertView.setOnClickListener(mListener);
            convertView.setOnLongClickListener(mLongClickListener);
            return convertView;
        }
    }

    /**
     * One row's views plus the record last bound to it, which the tap and long-press listeners use
     * to know which user was touched.
     */
    private class ViewHolder {
        ImageView mUserIcon;
        ImageView mUserStateType;
        TextView mUserState;
        TextView mUserName;
        TextView mUserCompany;
        CUserBase.USER_BASE_INFO mSecondUser;
    }
}
