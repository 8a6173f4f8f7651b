/*
 * Base activity for screens that talk to the lower-level device through the application's user
 * client, and it also holds shared title-bar, toast, dialog and parsing helpers. A subclass calls
 * sendCmdRequest, which queues one command and records its code, its send time and a copy of its
 * data. A background thread started in onCreate posts a message about every 10 ms, and on each one
 * the handler polls GetChanelCmd for that code. A reply whose first 32 bytes decode to the
 * logged-in user's name and password goes to the overridable getCmdResponse; after 5 seconds
 * without a reply the command is resent once, then abandoned with a failure tip. Only one
 * outstanding command is tracked, so a new request replaces the code and time of an earlier one,
 * and onDestroy stops the thread.
 */
package keli.sensor.client.instrument.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import keli.sensor.client.app.CTab;
import keli.sensor.client.instrument.broadcast.NetworkBroadcastReceiver;
import keli.sensor.client.instrument.customer.Limit;
import keli.sensor.client.instrument.utils.Tools;
import keli.sensor.client.instrument.widget.MyToast;
import keli.sensor.client.instrument.widget.WaitingDialog;
import keli.sensor.client.smartInstrument.R;

/** Activity基类,用于子类继承。 */
public class SuperActivity extends FragmentActivity {
    /**
     * Set in onCreate from getApplication(); every device call goes through its getCUserClient(),
     * so no method that touches it may run before onCreate.
     */
    private SmartApplication   mSmartApp                = null;
    public NetworkBroadcastReceiver mReceiver              = null;
    /**
     * The dialog fragment currently shown, or null when none, so hidenWaitingDialog can be called
     * any number of times.
     */
    private WaitingDialog      mWaitingDialog           = null;
    /**
     * Stop flag for mThread, set in onDestroy and checked once per loop pass.
     */
    private boolean            isInterupted             = false;
    /**
     * Wall-clock time in ms of the last accepted send; the handler compares it with the current
     * time against the 5000 ms limit.
     */
    private long               mSendCmdTime             = 0;
    /**
     * Command code of the outstanding request; the handler polls GetChanelCmd with it and passes
     * it on to getCmdResponse.
     */
    private int                mSendCmdCode             = 0;
    /**
     * Private copy of the last sent data, kept so the timeout path can resend it; it is null for a
     * zero-length command and after a reply or the final timeout.
     */
    private byte []            mSendCmdData             = null;
    /**
     * True while a request awaits a reply; the handler does nothing on any tick while it is false.
     */
    private boolean            isSendCmdOut             = false;
    /**
     * Retry counter for the timeout path: 2 means no retry yet, 1 means the single retry has been
     * sent. It is reset to 2 after a reply or the final timeout.
     */
    private int                sendCmdNum               = 2;
    /**
     * Reused by every getLoginedUserLimit call, so all callers share one instance whose contents
     * each call overwrites.
     */
    private Limit              mLimit                   = null;

    /**
     * Tag under which the waiting dialog is added to the fragment manager.
     */
    private static final String FRAGMENT_WAITING_DIALOG = "waiting";
    
    /**
     * Message of the last request that showed a dialog, reused on a retry so the dialog reappears
     * with the same text.
     */
    private String             mWaitingMsg              = null;

    /**
     * Activity创建时启动线程，创建根据不同用户进行软件功能限制的实体.
     **/
    @Override
    protected void onCreate(Bundle savedInstances) {
        super.onCreate(savedInstances);
        // Must run before setContentView, which subclasses call only after super.onCreate returns,
        // so this order keeps the window free of a system title.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        /** 获得Application对象和加入当前Activity到所有管理的Activity队列 */
        mSmartApp = (SmartApplication) getApplication();
        // Paired with finishActivity in onDestroy, which takes the activity out of the
        // application's list again.
        mSmartApp.addActivity(this);
        
        // 启动循环线程
        mThread.start();

        // Created here, so getLoginedUserLimit works only after onCreate has run.
        mLimit = new Limit();
    };
    
    /**
     * 读取命令码得到下位机返回的命令及数据码，需重写.
     * 
     * @param sendCmdCode
     * <br>实参：（int）从下位机读取数据时使用的命令码.
     * @param realResponse
     * <br>实参：（byte[]）下位机返回的数据
     * @param resultCode
     * <br>实参：（int）下位机返回的结果代码
     */
    protected void getCmdResponse(int sendCmdCode,byte [] realResponse,int resultCode)
    {
        
    }

    /**
     * 向下位机发送命令码，并开启循环线程接下位机返回结果.
     * 
     * @param cmdCode
     * <br>实参：（int）发送命令码到下位机.
     * @param cmdData
     * <br>实参：（byte[]）发送的数据.
     * @return
     * <br>（boolean）发送是否成功
     */
    protected boolean sendCmdRequest(int cmdCode, byte[] cmdData,String waitingMsg) {
        // Stays false unless SetChanelCmd accepts the command; the not-logged-in path shows a tip
        // and leaves all request state unchanged.
        boolean result = false;
        if (cmdData != null)
        {
            // The caller's array is copied, so changing it after the call does not alter a later
            // resend.
            mSendCmdData = new byte[cmdData.length];
            System.arraycopy(cmdData, 0, mSendCmdData, 0, cmdData.length);
            if (mSmartApp.getCUserClient().IsLogin()) {
                // waitingMsg must be non-null here; an empty string sends silently with no dialog
                // and leaves mWaitingMsg as it was.
                if (!waitingMsg.equals("")) {
                    if (mSmartApp.getCUserClient().SetChanelCmd(cmdCode,
                            mSendCmdData, 0, mSendCmdData.length))
                    {
                        showWaitingDialog(waitingMsg);
                        isSendCmdOut = true;
                        mSendCmdCode = cmdCode;
                        // Stamping the time starts the 5-second window the handler checks; a
                        // resend from the handler stamps it again.
                        mSendCmdTime = System.currentTimeMillis();
                        mWaitingMsg = waitingMsg;
                        result = true;
                    }
                } else {
                    if (mSmartApp.getCUserClient().SetChanelCmd(cmdCode,
                            mSendCmdData, 0, mSendCmdData.length)) {
                        isSendCmdOut = true;
                        mSendCmdCode = cmdCode;
                        mSendCmdTime = System.currentTimeMillis();
                        result = true;
                    }
                }
            } else {
    
                showTip(getString(R.string.user_is_not_login,
                        mSmartApp.getUsername()));
            }
        }
        else
        {
            // With null data the command is sent with length 0, and the dialog is shown even for
            // an empty message.
            if (mSmartApp.getCUserClient().IsLogin()) 
            {
                if (mSmartApp.getCUserClient().SetChanelCmd(cmdCode,
                        cmdData, 0, 0))
                {
                    showWaitingDialog(waitingMsg);
                    isSendCmdOut = true;
                    mSendCmdCode = cmdCode;
                    mSendCmdTime = System.currentTimeMillis();
                    mWaitingMsg = waitingMsg;
                    result = true;
                }
            } 
            else 
            {
                showTip(getString(R.string.user_is_not_login,
                        mSmartApp.getUsername()));
            }
        }
        return result;
    }

    /**
     * 获得Application对象,返回值：SmartApplication.
     */
    public SmartApplication getSmartApplication() {
        return mSmartApp;
    }

    /**
     * Activity关闭时，资源的回收，停止循环线程，从Activity队列移除该Activity.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The flag is set before the interrupt, so once the interrupt wakes the thread from its
        // sleep, the loop condition ends it.
        isInterupted = true;
        mThread.interrupt();
        mSmartApp.finishActivity(this);
    }
    
    /**
     * 设置Activity定制标题，实参：（String）标题内容
     * @param title
     */
    public void setCustomTitle(String title) {
        // Views are looked up in the current layout and null-checked, so on a layout without a
        // title bar these title helpers do nothing.
        TextView textview = (TextView) findViewById(R.id.title);
        if (textview != null) {
            textview.setText(title);
            textview.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 给Activity返回按钮添加图标，实参： callback（OnClickListener）按键回调对象, 如果为null,默认动作是返回上一层。
     * 
     * imgId（int）添加的图形Id
     * 
     * @param imgId
     * @param listener
     */
    public void enableTitleBackButton(int imgId,
            View.OnClickListener listener) {
        ImageView backBtnImage = (ImageView) findViewById(R.id.title_back_btn);
        if (backBtnImage != null) {
            backBtnImage.setImageResource(imgId);
            backBtnImage.setVisibility(View.VISIBLE);
            // With no listener the back button falls back to onBackPressed, unlike the function
            // buttons, which then get no click action.
            if (listener != null) {
                backBtnImage.setOnClickListener(listener);
            } else {
                backBtnImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        onBackPressed();
                    }
                });
            }
        }
    }

    /**
     * 给Activity功能按键添加图形，实参：
     * 
     * callback（OnClickListener）按键回调对象,如果为null,不设置点击动作。
     * 
     * imgId（int）添加的图形Id
     * 
     * @param imgId
     * @param listener
     */
    public void enableTitleFunctionButton(int imgId,
            View.OnClickListener listener) {
        ImageView functionBtnImage = (ImageView) findViewById(R.id.title_function_btn);
        if (functionBtnImage != null) {
            functionBtnImage.setImageResource(imgId);
            functionBtnImage.setVisibility(View.VISIBLE);
            if (listener != null) {
                functionBtnImage.setOnClickListener(listener);
            }
        }
    }

    /**
     * 给Activity功能按键设置文字，实参：
     * 
     * callback（OnClickListener）按键回调对象,如果为null,不设置点击动作。
     * 
     * btnText（String）按键显示的文字
     * 
     * @param btnText
     * @param listener
     */
    public void enableTitleFunctionButton(String btnText,
            View.OnClickListener listener) {
        // The text variant uses a different view id from the image variant, so a layout may hold
        // either one or both.
        Button btn = (Button) findViewById(R.id.title_func_btn);
        if (btn != null) {
            btn.setText(btnText);
            btn.setVisibility(View.VISIBLE);
            if (listener != null) {
                btn.setOnClickListener(listener);
            }
        }
    }

    /**
     * 系统Toast提示，运行在UI线程中，实参：（String）提示信息.
     * @param msg 提示信息
     */
    public void showTip(final String msg) {
        // Posted via runOnUiThread, so background threads may call it; on the UI thread it runs at
        // once.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(SuperActivity.this, msg, Toast.LENGTH_SHORT)
                        .show();
            }
        });
    }

    /**
     * 自定义Toast提示，运行在UI线程中，实参：
     *
     * msg：（String）提示信息
     * 
     * duration：（int）提示时间长短
     * 
     * gravity：（int）提示信息显示的方位
     * 
     * @param msg
     * @param duration
     * @param gravity
     */
    public void showMyToast(final String msg, final int duration,
            final int gravity) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                MyToast toast = new MyToast(SuperActivity.this, msg, duration);
                toast.setGravity(gravity, 0, 0);
                toast.show();
            }
        });
    }

    /**
     * 显示等待信息Dialog,实参：（String）等待信息。
     */
    public void showWaitingDialog(String msg) {
        // Any earlier dialog is dismissed first, so at most one waiting dialog is tracked and a
        // retry does not stack a second one.
        hidenWaitingDialog();
        Bundle args = new Bundle();
        args.putString("message", msg);
        mWaitingDialog = (WaitingDialog) Fragment.instantiate(this,
                WaitingDialog.class.getName(), args);
        // commitAllowingStateLoss lets this run from the polling handler even after the activity
        // state has been saved, where a plain commit would throw.
        getSupportFragmentManager().beginTransaction()
                .add(mWaitingDialog, FRAGMENT_WAITING_DIALOG).commitAllowingStateLoss();
    }

    /**
     * 隐藏等待信息Dialog.
     */
    public void hidenWaitingDialog() {
        if (mWaitingDialog != null) {
            // dismissAllowingStateLoss likewise avoids an exception when called after the state
            // has been saved.
            mWaitingDialog.dismissAllowingStateLoss();
            mWaitingDialog = null;
        }
    }

    /**
     * 自定义循环工作线程，用于循环检查下位机返回信息.
     */
    private Thread mThread = new Thread(new Runnable() {
        @Override
        public void run() {
            // Each pass sleeps about 10 ms and then posts message 0, so the handler checks for a
            // reply roughly 100 times a second until onDestroy sets the flag.
            while (!isInterupted) {
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                // The Handler was created without a Looper argument, so it handles this message on
                // the thread that constructed the activity; the request fields are read and
                // written there, not on this thread.
                handler.sendEmptyMessage(0);
            }
            isInterupted = false;
        }
    });

    /**
     * Handles message 0 only. While a request is out, each tick either applies the 5-second
     * timeout or polls once for a reply. On a reply it clears all request state and hides the
     * dialog before parsing, so a reply that fails the later checks ends the request with no
     * callback or tip.
     */
    @SuppressLint("HandlerLeak")
    private Handler        handler         = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 0) {
                if (isSendCmdOut) {
                    // 超时5秒后重发一次，再次超时则提示失败
                    if (System.currentTimeMillis() - mSendCmdTime > 5000) {
                        // First timeout: sendCmdNum drops from 2 to 1 and the command is resent.
                        // Second timeout, with sendCmdNum at 1: the dialog is hidden, state is
                        // cleared, a failure tip is shown and the counter goes back to 2.
                        if (sendCmdNum == 2) {
                            sendCmdNum--;
                            // If the resend is rejected, the time stays 0, so the next tick is
                            // already past 5000 ms and goes straight to the failure branch; if it
                            // is accepted, sendCmdRequest stamps a fresh time. Example: sent at t,
                            // no reply by t+5001, resent then, failure near t+10002.
                            mSendCmdTime = 0;
                            sendCmdRequest(mSendCmdCode, mSendCmdData,
                                    mWaitingMsg != null ? mWaitingMsg : "");
                        } else if (sendCmdNum == 1) {
                            hidenWaitingDialog();
                            isSendCmdOut = false;
                            mSendCmdData = null;
                            mSendCmdCode = 0;
                            showTip(getString(R.string.loading_info_fail));
                            sendCmdNum = 2;
                        }
                    }
                    else
                    {
                        // Replies are read into a fixed 3072-byte buffer; length[0] and
                        // resultCode[0] are output slots filled by GetChanelCmd.
                        byte[] response = new byte[3072];
                        int[] length = new int[1];
                        int[] resultCode = new int[1];
                        if (mSmartApp.getCUserClient().GetChanelCmd(mSendCmdCode,
                                response, 0, length, resultCode)) {
                            hidenWaitingDialog();
                            isSendCmdOut = false;
                            mSendCmdData = null;
                            mSendCmdTime = 0;
                            sendCmdNum = 2;
                            // A reported length below 0 or above 3072 is dropped, and the request
                            // has already been cleared above.
                            if (length[0] >= 0 && length[0] <= response.length) {
                                byte[] realResponse = new byte[length[0]];

                                // checkUserInfo copies the first length[0] bytes into realResponse
                                // and accepts them only if there are at least 32 bytes whose name
                                // and password match the login; otherwise getCmdResponse is not
                                // called.
                                String loginUserName = mSmartApp.getUsername();
                                String loginUserPassword = mSmartApp.getUserPassword();
                                if (checkUserInfo(response, realResponse,
                                        loginUserName, loginUserPassword)) 
                                {
                                    getCmdResponse(mSendCmdCode,realResponse,resultCode[0]);
                                }
                            }
                        }
                    }
                }
            }
        }
    };
    
    
    /**
     * 获取像素转变
     * @param px
     * @return int
     */
    public int pxTodp(int px){   
        // Computes px * 160 / densityDpi, since DENSITY_DEFAULT is 160, and truncates; e.g. 300 px
        // at 480 dpi gives 100, while at 160 dpi the value is unchanged.
        DisplayMetrics metric = new DisplayMetrics();       
        getWindowManager().getDefaultDisplay().getMetrics(metric);  
        int density = metric.densityDpi;  
        
        return px * DisplayMetrics.DENSITY_DEFAULT / density;  
    }  
    
    /**
     * 获得登录用户权限的实体.
     * @return 
     * <br>(Limit) 用户权限类实体
     */
    public Limit getLoginedUserLimit() {
        // An 8-byte buffer is filled by the client and loaded into the shared mLimit.
        byte[] limit = new byte[8];
        mSmartApp.getCUserClient().GetLoginedUserLimit(limit);

        mLimit.setLimit(limit);
        return mLimit;
    }

    /**
     * 比较返回用户信息是否与登录用户信息一致.
     *
     * @param response
     * <br>实参：（byte[]）返回的字节数组
     * @param realResponse
     * <br>实参：（byte[]）真实的字节数组
     * @param userName
     * <br>实参：（String）登录的用户名
     * @param userPassword
     * <br>实参：（String）登录的用户密码
     * @return
     * <br>（boolean）如果返回的用户信息与登录的用户信息一致，返回true;否则返回false
     */
    public boolean checkUserInfo(byte[] response, byte[] realResponse,
            String userName, String userPassword) {
        // Returns false without touching realResponse unless both arrays exist, response is at
        // least as long, and realResponse has room for the 32-byte credential block.
        boolean isUser = false;
        if (response != null && realResponse != null &&
                response.length >= realResponse.length &&
                realResponse.length >= 32) {
            // This also fills realResponse, which the handler then passes to getCmdResponse, so
            // the check is what copies the reply out of the buffer.
            System.arraycopy(response, 0, realResponse, 0, realResponse.length);
            byte[] responUserNameByte = new byte[16];
            byte[] responseUserPasswordByte = new byte[16];
            // Bytes 0–15 hold the user name and bytes 16–31 the password. Each half goes through
            // CTab.SimpleDecode and then Tools.transferGbkByteToString, and both results must
            // equal the login values exactly.
            System.arraycopy(realResponse, 0, responUserNameByte, 0, responUserNameByte.length);
            System.arraycopy(realResponse, responUserNameByte.length,
                    responseUserPasswordByte, 0, responseUserPasswordByte.length);
            byte [] responseNameDecodeByte = new byte[16];
            byte [] responsePasswordDecodeByte = new byte[16];
            
            CTab.SimpleDecode(responUserNameByte, 0, responseNameDecodeByte, 0, responUserNameByte.length);
            CTab.SimpleDecode(responseUserPasswordByte, 0, responsePasswordDecodeByte, 0, responseUserPasswordByte.length);
            
            String responseUserName = Tools.transferGbkByteToString(responseNameDecodeByte, responseNameDecodeByte.length);
            String responseUserPassword = Tools.transferGbkByteToString(responsePasswordDecodeByte, responsePasswordDecodeByte.length);

            // userName and userPassword must be non-null; the handler takes them from the
            // application's stored login.
            if (userName.equals(responseUserName) &&
                    userPassword.equals(responseUserPassword)) {
                isUser = true;
            }
        }
        return isUser;
    }
    
    /**
     * 获得从下位机读取的数据信息
     * @param realResponse
     * @return
     */
    public static byte[] getData(byte[] realResponse) {
        // Reads a 4-byte length at offset 36 with CTab.BinToInt and the data from offset 50;
        // replies shorter than 50 bytes yield an empty array.
        if (realResponse == null || realResponse.length < 50) {
            return new byte[0];
        }
        byte[] dataLenByte = new byte[4];
        System.arraycopy(realResponse, 36,
                dataLenByte, 0, dataLenByte.length);
        int dataLength = CTab.BinToInt(dataLenByte, 0);
        // The length must fit after offset 50: for a 60-byte reply, a length of 10 returns bytes
        // 50–59, while 11 or a negative value returns an empty array.
        if (dataLength < 0 || dataLength > realResponse.length - 50) {
            return new byte[0];
        }
        byte [] dataByte = new byte[dataLength];
        System.arraycopy(realResponse, 50,
                dataByte, 0, dataByte.length);
        return dataByte;
    }
    
    /**
     * 获得下位机返回的结果代码的描述
     * @param resultCode
     * @return
     */
    public String getResultString(int resultCode) {
        String resultString = "";
        // Codes 0–11 and 129 are looked up by their decimal string in the application's
        // result-string configuration; any other code returns the empty string.
        switch (resultCode) {
        case 0:
            resultString = getSmartApplication().loadResultStringConfiguration()
                    .get(String.valueOf(0));
            break;
        case 1:
            resultString = getSmartApplication().loadResultStringConfiguration()
                    .get(String.valueOf(1));
            break;
        case 2:
            resultString = getSmartApplication().loadResultStringConfiguration()
                    .get(String.valueOf(2));
            break;
        case 3:
            resultString = getSmartApplication().loadResultStringConfiguration()
                    .get(String.valueOf(3));
            break;
        case 4:
            resultString = getSmartApplication().loadResultStringConfiguration()
                    .get(String.valueOf(4));
            break;
        case 5:
            resultString = getSmartApplication().loadResultStringConfiguration()
                    .get(String.valueOf(5));
            break;
        case 6:
            resultString = getSmartApplication().loadResultStringConfiguration()
                    .get(String.valueOf(6));
            break;
        case 7:
            resultString = getSmartApplication().loadResultStringConfiguration()
                    .get(String.valueOf(7));
            break;
        case 8:
            resultString = getSmartApplication().loadResultStringConfiguration()
                    .get(String.valueOf(8));
            break;
        case 9:
            resultString = getSmartApplication().loadResultStringConfiguration()
                    .get(String.valueOf(9));
            break;
        case 10:
            resultString = getSmartApplication().loadResultStringConfiguration()
                    .get(String.valueOf(10));
            break;
        case 11:
            resultString = getSmartApplication().loadResultStringConfiguration()
                    .get(String.valueOf(11));
            break;
        case 129:
            resultString = getSmartApplication().loadResultStringConfiguration()
                    .get(String.valueOf(129));
            break;
        default:
            break;
        }
        return resultString;
    }
    
    /**
     * 长时间不与服务器通信导致设备长时间离线提示
     * @param gprsSnByte 序列号的字节数数组
     */
    public void gprsOfflineTip(byte[] gprsSnByte) {
        // Builds a one-button alert naming the device serial, as converted by
        // Tools.snByteToString; the OK button has no listener, so it only closes the dialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.instrument_function_gprs_offline_title));
        builder.setIcon(R.drawable.icon_long_offline);
        String sn = Tools.snByteToString(gprsSnByte);
        builder.setMessage(getString(R.string.instrument_function_gprs_offline_message, sn));
        builder.setPositiveButton(R.string.ok, null);
        builder.create().show();
    }
    
    /**
     * 数字的字符长度不足时在前面补零
     * @param c 数字
     * @return String 返回的字符串
     */
    protected String pad(int c) {
        // Any value below 10 gets one leading zero: 7 becomes "07", while 12 stays "12".
        if (c >= 10) {
            return String.valueOf(c);
        } else {
            return "0" + String.valueOf(c);
        }
    }
}
