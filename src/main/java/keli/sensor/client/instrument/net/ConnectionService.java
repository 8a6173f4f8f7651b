/*
 * A started-only Android service (onBind returns null) whose work is picked by the start intent's
 * action: it polls the shared user client for pushed alarm or weighing records, downloads two
 * image sets into the cache directory, or hands an update package to the application. Polling
 * tasks run once a second on mTimer; each tick waits until the client reports a login, then pulls
 * the pending records and posts the newest one as a Message to DispatchHandler. If the session
 * drops, the tick tears it down and rebuilds it from stored credentials. The handler runs on the
 * main thread and turns each message into a notification, but only when the matching preference is
 * on.
 */
package keli.sensor.client.instrument.net;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;

import keli.sensor.client.app.CFileClient;
import keli.sensor.client.app.CTab;
import keli.sensor.client.app.CUserBase;
import keli.sensor.client.app.CUserClient;
import keli.sensor.client.instrument.activity.MainActivity;
import keli.sensor.client.instrument.activity.SmartApplication;
import keli.sensor.client.instrument.customer.Customer;
import keli.sensor.client.instrument.obj.AlarmMsg;
import keli.sensor.client.instrument.obj.HengMsg;
import keli.sensor.client.instrument.utils.DataStoragedManager;
import keli.sensor.client.instrument.utils.Log;
import keli.sensor.client.instrument.utils.PrefsUtil;
import keli.sensor.client.instrument.utils.Tools;
import keli.sensor.client.smartInstrument.R;

/**
 * Both polling tasks share userHasLogined and mCUserClient; they run one after another on mTimer's
 * single thread, so a tick of one never overlaps a tick of the other.
 */
public class ConnectionService extends Service {

    /**
     * Each of these four strings is an intent action that onStartCommand matches exactly; any
     * other action, or none, starts no work.
     */
    public static final String ACTION_INSTALL_UPDATE = "smartdoor.action.INSTALL_UPDATE";
    public static final String RECEIVE_ERR_MSG_REAL_TIME = "smart_instrument_real_alm_msg_action";
    public static final String RECEIVE_HENG_MSG_REAL_TIME = "smart_instrument_real_heng_msg_action";
    public static final String LOAD_PIC = "load_pic";

    private SmartApplication mSmartApp = null;

    private CUserClient mCUserClient = null;
    private CFileClient mCFileClient_pic;
    private CFileClient mCFileClient_logo;

    /**
     * This flag is set once a tick sees the client logged in, and cleared after a reconnect. Pulls
     * happen only while it is true.
     */
    private boolean userHasLogined = false;
    private Context mContext = null;
    /**
     * Alarm and weighing notifications both use this one id, so a newer notification of either
     * kind replaces the one shown.
     */
    private static final int
            NOTIFICATION_ERROR_MESSAGE = 0x00001000;
    private NotificationManager mNotificationManager;
    private DispatchHandler mDispatcher;
    /**
     * This timer has one background thread, created in onCreate and cancelled in onDestroy. Tasks
     * scheduled on it die with the service.
     */
    private Timer mTimer;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mTimer = new Timer();
        // The handler is built here, on the main thread, so it takes the main Looper and
        // handleMessage runs there, not on the timer thread.
        mDispatcher = new DispatchHandler(this);

        mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        mSmartApp = (SmartApplication) getApplication();

        mCUserClient = mSmartApp.getCUserClient();

        mContext = getApplicationContext();
        // These are built ahead of time. The LOAD_PIC watcher sets each field to null once its
        // download ends, and the load methods then make a fresh client.
        mCFileClient_pic = new CFileClient();
        mCFileClient_logo = new CFileClient();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String todo;

        if (intent == null) {
            todo = null;
        } else {
            todo = intent.getAction();
        }

        if (RECEIVE_ERR_MSG_REAL_TIME.equals(todo)) {
            // The first run comes after 100 ms, then one every 1000 ms. If the client is already
            // logged in, the 100 ms tick only sets the flag, and the first pull happens at 1100
            // ms.
            mTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    if (!userHasLogined) {
                        if (mCUserClient.IsLogin()) {
                            userHasLogined = true;
                        }
                    } else {
                        // The pull happens before the login check. After a lost session the client
                        // is terminated and rebuilt, and the flag is cleared, so pulls wait until
                        // the new session reports a login.
                        receiveGprsPushNewAlmMessage();
                        if (!mCUserClient.IsLogin()) {
                            mSmartApp.getCUserClient().Terminate();
                            reConnectServer();
                            userHasLogined = false;
                        }
                    }
                }
            }, 100, 1000);

        } else if (RECEIVE_HENG_MSG_REAL_TIME.equals(todo)) {
            mTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    if (!userHasLogined) {
                        if (mCUserClient.IsLogin()) {
                            userHasLogined = true;
                        }
                    } else {
                        receiveGprsPushNewHengMessage();
                        if (!mCUserClient.IsLogin()) {
                            mSmartApp.getCUserClient().Terminate();
                            reConnectServer();
                            userHasLogined = false;
                        }
                    }
                }
            }, 100, 1000);

        } else if (LOAD_PIC.equals(todo)) {
            // Both downloads are begun before the watcher starts, so its first check at 10 ms
            // already sees both clients.
            loadNormalPic();
            loadNormalLogo();
            // A separate local timer is used, so timer.cancel() below stops only this watcher and
            // leaves the polling tasks on mTimer running.
            final Timer timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // A client that reports either success or failure is terminated and dropped.
                    // One that is still running is checked again 10 ms later.
                    if (mCFileClient_pic != null) {
                        if (mCFileClient_pic.Sucess() || mCFileClient_pic.Fail()) {
                            mCFileClient_pic.Terminate();
                            mCFileClient_pic = null;
                        }
                    }

                    if (mCFileClient_logo != null) {
                        if (mCFileClient_logo.Sucess() || mCFileClient_logo.Fail()) {
                            mCFileClient_logo.Terminate();
                            mCFileClient_logo = null;
                        }
                    }
                    // The watcher cancels itself from inside its own run once both clients are
                    // gone. onDestroy does not touch this timer.
                    if (mCFileClient_pic == null  && mCFileClient_logo == null) {
                        Log.i("download pic finish...");
                        timer.cancel();
                    }
                }
            }, 10, 10);
        } else if (ACTION_INSTALL_UPDATE.equals(todo)) {
            Uri updateApkFile = intent.getData();
            mSmartApp.installUpgradePackage(updateApkFile);
            String username = mSmartApp.getUsername();
            // With no stored user name the service stops right after the install; otherwise it
            // keeps running for polling.
            if (TextUtils.isEmpty(username)) {
                stopSelf();
            }
        }

        // START_STICKY makes the system recreate the service after it is killed, delivering a null
        // intent, which onStartCommand treats as a no-op.
        return START_STICKY;

    }

    /**
     * Name and password are copied into 16-byte zero-filled buffers. Their GBK encoding must fit
     * in 16 bytes, or arraycopy throws. The server IP is written into a 128-byte buffer.
     */
    private void loadNormalPic() {
        byte[] username_byte = new byte[16];
        byte[] password_byte = new byte[16];
        System.arraycopy(Tools.transferStringToGBKByte(mSmartApp.getUsername()), 0, username_byte, 0, Tools.transferStringToGBKByte(mSmartApp.getUsername()).length);
        System.arraycopy(Tools.transferStringToGBKByte(mSmartApp.getUserPassword()), 0, password_byte, 0, Tools.transferStringToGBKByte(mSmartApp.getUserPassword()).length);

        byte[] serverIp = new byte[128];
        mSmartApp.getServerIp(serverIp);

        // The timer drops the client once a download ends, so a later load_pic makes a new one.
        CFileClient picClient = mCFileClient_pic;
        if (picClient == null) mCFileClient_pic = picClient = new CFileClient();
        // The download goes to the app cache path under the "normalpic" name. The empty string and
        // the true flag are passed as they stand.
        picClient.Begin(username_byte, password_byte, serverIp, "", DataStoragedManager.getCachePath(getApplicationContext()), "normalpic", true);
    }

    /**
     * Builds the same credential and IP buffers as loadNormalPic, but runs the logo client with
     * the "normallogo" name.
     */
    private void loadNormalLogo() {
        byte[] username_byte = new byte[16];
        byte[] password_byte = new byte[16];
        System.arraycopy(Tools.transferStringToGBKByte(mSmartApp.getUsername()), 0, username_byte, 0, Tools.transferStringToGBKByte(mSmartApp.getUsername()).length);
        System.arraycopy(Tools.transferStringToGBKByte(mSmartApp.getUserPassword()), 0, password_byte, 0, Tools.transferStringToGBKByte(mSmartApp.getUserPassword()).length);

        byte[] serverIp = new byte[128];
        mSmartApp.getServerIp(serverIp);

        CFileClient logoClient = mCFileClient_logo;
        if (logoClient == null) mCFileClient_logo = logoClient = new CFileClient();
        logoClient.Begin(username_byte, password_byte, serverIp, "", DataStoragedManager.getCachePath(getApplicationContext()), "normallogo", true);
    }

    /**
     * Rebuilds the session from stored credentials. The fixed sizes are 16 bytes for name,
     * password and custom code, 128 for the IP and 4 for the port. Any unused tail stays zero. Name
     * and password are GBK-encoded, as in loadNormalPic.
     */
    private void reConnectServer() {
        // The old session is terminated before any buffer is built, so Begin below always starts
        // on a stopped client.
        mCUserClient.Terminate();

        byte[] userName = new byte[16];
        byte[] userPass = new byte[16];
        System.arraycopy(Tools.transferStringToGBKByte(mSmartApp.getUsername()), 0, userName, 0, Tools.transferStringToGBKByte(mSmartApp.getUsername()).length);
        System.arraycopy(Tools.transferStringToGBKByte(mSmartApp.getUserPassword()), 0, userPass, 0, Tools.transferStringToGBKByte(mSmartApp.getUserPassword()).length);
        byte[] customCode = new byte[16];
        // The customer code follows the same rule as name and password: at most 16 GBK bytes,
        // zero-padded.
        System.arraycopy(Tools.transferStringToGBKByte(Customer.CUSTOMER), 0, customCode, 0, Tools.transferStringToGBKByte(Customer.CUSTOMER).length);
        byte[] serverIp = new byte[128];
        mSmartApp.getServerIp(serverIp);
        byte[] serverPort = new byte[4];
        mSmartApp.getServerPort(serverPort);

        mCUserClient.Begin(userName, userPass, customCode, serverIp, serverPort, CTab.CurPath(mContext));
    }

    @Override
    public void onDestroy() {
        // Cancelling mTimer ends every polling task scheduled on it. A task already running
        // finishes its current tick.
        super.onDestroy();
        mTimer.cancel();
    }

    /**
     * Fetches every GPRS base record from the client (indices are 1-based, so three records are
     * read as 1, 2, 3). Then it compares the first snByte.length bytes of each serial, returns the
     * devType of the first match, or 0 if none matches.
     */
    private byte getDeviceTypeBySN(byte[] snByte) {
        List<CUserBase.GPRS_BASE_INFO> remoteGprsData = new ArrayList<CUserBase.GPRS_BASE_INFO>();
        int GPRSNum = mSmartApp.getCUserClient().GprsBaseInfoNum();
        for (int i = 0; i < GPRSNum; i++) {
            CUserBase.GPRS_BASE_INFO gprs = mSmartApp.getCUserClient().new GPRS_BASE_INFO();
            mSmartApp.getCUserClient().GprsBaseInfo(i + 1, gprs);
            remoteGprsData.add(gprs);
        }
        for (int i = 0, length = remoteGprsData.size(); i < length; i++) {
            if (CTab.Equal(snByte, 0, remoteGprsData.get(i).gprsSn, 0, snByte.length)) {
                return remoteGprsData.get(i).devType;
            }
        }
        return 0;
    }

    private void receiveGprsPushNewAlmMessage() {

        // GetTipAlm fills caller-supplied objects, so 256 slots are pre-built. Only the first
        // tipAlmNum slots, as returned, are read below.
        CUserBase.ALM[] TipAlm = new CUserBase.ALM[256];
        for (int i = 0; i < 256; i++) {
            // requireNonNull throws NullPointerException here if the application handed out no
            // user client.
            TipAlm[i] = Objects.requireNonNull(mCUserClient).new ALM();
        }

        int tipAlmNum = mCUserClient.GetTipAlm(TipAlm);
        List<AlarmMsg> tipAlmData = new ArrayList<>();
        for (int i = 0; i < tipAlmNum; i++) {
            int almNum = TipAlm[i].almNum;
            CUserBase.GPRS_ALM alm;
            alm = TipAlm[i].alm;
            byte[] gprsSNbyte = alm.gprsSn;
            byte errCodeByte = alm.code;
            byte errAddrByte = alm.addr;
            byte[] gprsAddrByte = TipAlm[i].addr;
            byte[] errTimeByte = alm.createTime;

            byte type;

            // Each record costs a full scan of the base records. The type is looked up again for
            // the newest record below.
            type = getDeviceTypeBySN(alm.gprsSn);

            AlarmMsg dem = new AlarmMsg(gprsSNbyte, gprsAddrByte, errCodeByte, errAddrByte, errTimeByte, almNum, type);
            tipAlmData.add(dem);
        }

        // Only the last record is dispatched, with its count replaced by the number pulled. For
        // example, three records give one message built from the third, with total 3. Zero records
        // send nothing.
        if (tipAlmData.size() > 0) {
            byte[] latestSN = tipAlmData.get(tipAlmData.size() - 1).getDeviceSN();
            byte[] latestAddr = tipAlmData.get(tipAlmData.size() - 1).getDeviceAddress();
            byte latestContent = tipAlmData.get(tipAlmData.size() - 1).getDeviceErrorMsgCode();
            byte latestErrAddr = tipAlmData.get(tipAlmData.size() - 1).getDeviceAlmAddr();
            byte[] latestTime = tipAlmData.get(tipAlmData.size() - 1).getDeviceErrorMsgTime();
            int totalNum = tipAlmData.size();
            byte type = getDeviceTypeBySN(latestSN);


            AlarmMsg alarm = new AlarmMsg(latestSN, latestAddr, latestContent, latestErrAddr, latestTime, totalNum, type);
            Message message = new Message();
            message.obj = alarm;
            // what 0 is the code DispatchHandler reads as an alarm.
            message.what = 0;
            mDispatcher.sendMessage(message);
        }
        tipAlmData.clear();
    }

    private void receiveGprsPushNewHengMessage() {

        // Same pattern as the alarm pull: 256 pre-built HENG slots, of which GetTipHeng reports
        // how many it filled.
        CUserBase.HENG[] TipHeng = new CUserBase.HENG[256];
        for (int i = 0; i < 256; i++) {
            TipHeng[i] = Objects.requireNonNull(mCUserClient).new HENG();
        }

        int tipHengNum = mCUserClient.GetTipHeng(TipHeng);
        List<HengMsg> tipHengData = new ArrayList<>();
        for (int i = 0; i < tipHengNum; i++) {
            int hengNum = TipHeng[i].hengNum;
            byte[] hengAddr = TipHeng[i].addr;
            CUserBase.GPRS_HENG heng;
            heng = TipHeng[i].heng;
            byte[] hengSN = heng.gprsSn;
            byte[] hengCreateTime = heng.createTime;
            byte[] hengCheHao = heng.hengRecord.cheHao;
            byte[] hengHuoHao = heng.hengRecord.huoHao;
            int hengMaoZhong = heng.hengRecord.maoZhong;
            int hengPiZhong = heng.hengRecord.piZhong;
            int hengJingZhong = heng.hengRecord.jingZhong;
            byte hengState = heng.hengRecord.State0;
            byte[] hengSiBang = heng.hengRecord.siName;
            byte[] hengChuHuo = heng.hengRecord.chuName;
            byte[] hengRuHuo = heng.hengRecord.jinName;
            byte[] hengBeizhu1 = heng.hengRecord.bei1;
            HengMsg hengMsg = new HengMsg(hengNum, hengAddr, hengSN, hengCreateTime, hengCheHao, hengHuoHao, hengMaoZhong,
                    hengPiZhong, hengJingZhong, hengState, hengSiBang, hengChuHuo, hengRuHuo, hengBeizhu1);
            tipHengData.add(hengMsg);
        }

        // Only the newest weighing record is sent. Its first constructor argument becomes the
        // number of records pulled, so notifyHengMessage shows that count.
        if (tipHengData.size() > 0) {
            byte[] latestAddr = tipHengData.get(tipHengData.size() - 1).getHengAddr();
            byte[] latestSN = tipHengData.get(tipHengData.size() - 1).getHengSN();
            byte[] latestTime = tipHengData.get(tipHengData.size() - 1).getHengCreateTime();
            byte[] latestCheHao = tipHengData.get(tipHengData.size() - 1).getHengCheHao();
            byte[] latestHuoHao = tipHengData.get(tipHengData.size() - 1).getHengHuoHao();
            int latestMaoZhong = tipHengData.get(tipHengData.size() - 1).getHengMaoZhong();
            int latestPiZhong = tipHengData.get(tipHengData.size() - 1).getHengPiZhong();
            int latestJingZhong = tipHengData.get(tipHengData.size() - 1).getHengJingZhong();
            byte latestState = tipHengData.get(tipHengData.size() - 1).getHengState();
            int totalNum = tipHengData.size();
            byte[] latestSiBang = tipHengData.get(tipHengData.size() - 1).getHengSiBang();
            byte[] latestChuHuo = tipHengData.get(tipHengData.size() - 1).getHengChuHuo();
            byte[] latestRuHuo = tipHengData.get(tipHengData.size() - 1).getHengRuHuo();
            byte[] latestBeizhu1 = tipHengData.get(tipHengData.size() - 1).getBeizhu1();
            HengMsg hengMsg = new HengMsg(totalNum, latestAddr, latestSN, latestTime, latestCheHao, latestHuoHao, latestMaoZhong,
                    latestPiZhong, latestJingZhong, latestState, latestSiBang, latestChuHuo, latestRuHuo, latestBeizhu1);

            Message message = new Message();
            message.obj = hengMsg;
            // what 1 is the code DispatchHandler reads as a weighing record.
            message.what = 1;
            mDispatcher.sendMessage(message);

        }
        tipHengData.clear();
    }

    /**
     * A notification is raised only when the preference stored under this key reads true;
     * otherwise the message is dropped.
     */
    private void reportAlmMsg(Bundle data) {
        if (PrefsUtil.getBooleanPref(getApplicationContext(),
                getString(R.string.prefs_alm_notify_key))) {
            notifyAlmMessage(data);
        }
    }

    /**
     * Gated by a separate preference key, so alarm and weighing notifications can be switched off
     * independently.
     */
    private void reportHengMsg(Bundle data) {
        if (PrefsUtil.getBooleanPref(getApplicationContext(),
                getString(R.string.prefs_heng_notify_key))) {
            notifyHengMessage(data);
        }
    }

    private void notifyAlmMessage(Bundle data) {

        AlarmMsg dem = data.getParcelable("alm_msg_info");
        String content;
        CharSequence contentText;

        if (dem != null) {

            byte[] snByte = dem.getDeviceSN();
            String sn = Tools.snByteToString(snByte);
            // The byte code is sign-extended into an int. Masking with 0x7f below still gives a
            // key from 0 to 127: code byte 0x85 becomes -123 here, and -123 & 0x7f is 5, so key
            // "5".
            int code = dem.getDeviceErrorMsgCode();

            // The table is keyed by the low 7 bits (as the alarm screens look it up); a code missing
            // from it gives null content.
            content = mSmartApp.loadDefaultErrorMsgConfiguration().get(String.valueOf(code & 0x7f));

            contentText = content;
            int number = dem.getDeviceErrorMsgNum();

            PendingIntent pi = makeNotificationPendingIntent(dem);

            NotificationCompat.Builder nb = new NotificationCompat.Builder(this);

            nb.setContentIntent(pi);
            nb.setSmallIcon(R.drawable.company_logo);
            nb.setContentTitle(sn);
            nb.setContentText(contentText);

            // The badge number is the count of alarms pulled in the tick that sent this message.
            nb.setNumber(number);
            nb.setTicker(getResources().getString(R.string.notification_new_message));
            nb.setAutoCancel(true);
            nb.setDefaults(Notification.DEFAULT_ALL);

            mNotificationManager.notify(NOTIFICATION_ERROR_MESSAGE, nb.build());

        }
    }

    /**
     * Both overloads use request code 0 and the same target activity, and PendingIntent matching
     * ignores extras. So FLAG_UPDATE_CURRENT puts the newest extras into the one shared
     * PendingIntent, and tapping an older notification opens with them.
     */
    private PendingIntent makeNotificationPendingIntent(AlarmMsg dem) {
        Intent topIntent = new Intent(mSmartApp, MainActivity.class);
        topIntent.putExtra("dem", dem);

        return PendingIntent.getActivity(
                this,
                0,
                topIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private void notifyHengMessage(Bundle data) {

        HengMsg hengMsg = data.getParcelable("heng_msg_info");
        int number;
        if (hengMsg != null) {
            byte[] snByte = hengMsg.getHengSN();
            String sn = Tools.snByteToString(snByte);
            // hengNum here holds the count set in receiveGprsPushNewHengMessage, not the value of
            // the single record.
            number = hengMsg.getHengNum();

            PendingIntent pi = makeNotificationPendingIntent(hengMsg);

            NotificationCompat.Builder nb = new NotificationCompat.Builder(this);

            nb.setContentIntent(pi);
            nb.setSmallIcon(R.drawable.company_logo);
            nb.setContentTitle(sn);
            // Unlike alarms, the text is a fixed string resource; only the title (the serial)
            // changes.
            nb.setContentText((getString(R.string.heng_new_msg_notification_content)));
            nb.setNumber(number);
            nb.setTicker(getResources().getString(R.string.notification_new_message));
            nb.setAutoCancel(true);
            nb.setDefaults(Notification.DEFAULT_ALL);

            mNotificationManager.notify(NOTIFICATION_ERROR_MESSAGE, nb.build());

        }
    }

    private PendingIntent makeNotificationPendingIntent(HengMsg hengMsg) {
        Intent topIntent = new Intent(mSmartApp, MainActivity.class);
        // The activity receives the record under "hengMsg", while the alarm overload uses "dem".
        topIntent.putExtra("hengMsg", hengMsg);

        return PendingIntent.getActivity(
                this,
                0,
                topIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * The handler keeps only a weak reference, so queued messages do not keep a destroyed service
     * in memory. If the service has been collected, the message is dropped without a notification.
     */
    private static class DispatchHandler extends Handler {

        final WeakReference<ConnectionService> mRef;

        public DispatchHandler(ConnectionService service) {
            mRef = new WeakReference<>(service);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            ConnectionService service = mRef.get();
            if (service != null) {
                // The codes 0 and 1 must match the what values set by the two pull methods. Any
                // other value is ignored.
                if (msg.what == 0) { // ALM

                    AlarmMsg almMsgInfo = (AlarmMsg) msg.obj;
                    Bundle bundle = new Bundle();
                    bundle.putParcelable("alm_msg_info", almMsgInfo);

                    service.reportAlmMsg(bundle);

                } else if (msg.what == 1) { // HENG

                    HengMsg hengMsgInfo = (HengMsg) msg.obj;
                    Bundle bundle = new Bundle();
                    bundle.putParcelable("heng_msg_info", hengMsgInfo);

                    service.reportHengMsg(bundle);
                }
            }
        }
    }

}
