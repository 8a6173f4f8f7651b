/*
 * Holds process-wide state: the two server clients, login credentials and server address, a list
 * of open activities, per-device alarm messages, and counters and flags shared between screens.
 * onCreate builds the CUserClient, the CPicClient and the two LOGO objects bound to the user
 * client, which login and the logo getters rely on. login stores the credentials and starts the
 * picture client, then starts CDebug with both clients only if that succeeds. The load methods
 * turn paired string-array resources into lookup maps, and the upgrade helpers build the download
 * service intent and the APK install intent.
 */
package keli.sensor.client.instrument.activity;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import keli.sensor.client.app.CDebug;
import keli.sensor.client.app.CPicClient;
import keli.sensor.client.app.CTab;
import keli.sensor.client.app.CUserBase;
import keli.sensor.client.app.CUserClient;
import keli.sensor.client.instrument.broadcast.NetworkBroadcastReceiver;
import keli.sensor.client.instrument.net.ConnectionService;
import keli.sensor.client.instrument.net.DownloadFileService;
import keli.sensor.client.instrument.obj.AlarmMsg;
import keli.sensor.client.instrument.utils.CrashHandler;
import keli.sensor.client.instrument.utils.Log;
import keli.sensor.client.instrument.utils.Tools;
import keli.sensor.client.smartInstrument.R;

public class SmartApplication extends Application {

    /**
     * Application context saved in onCreate for static access through getAppContext; null until
     * then.
     */
    private static Context mContext;
    private CrashHandler mCrashHandler = null;
    /**
     * Activities registered through addActivity; finishActivity removes an entry, while
     * exitAllActivity finishes every entry but leaves it in the list.
     */
    private List<Activity> mActivitys = new ArrayList<Activity>();
    private CUserClient mCUserClient = null;
    private List<CUserBase.GPRS_BASE_INFO> mAdvanceUserGPRSList = new ArrayList<CUserBase.GPRS_BASE_INFO>();

    /**
     * Alarm messages keyed by device serial number; a second put for the same serial replaces the
     * first, and an unknown serial returns null.
     */
    private Map<String, AlarmMsg> mDemMap = new HashMap<String, AlarmMsg>();

    private CPicClient mCPicClient = null;
    private CDebug mCDebug = new CDebug();

    /**
     * Per-tab click counts stored on the application, so they outlive any one fragment instance.
     */
    private int mAlmFragmentClickNum = 0;
    private int mHengFragmentClickNum = 0;
    private int mDeviceFragmentClickNum = 0;
    private int mMyFragmentClickNum = 0;

    private boolean isBigUserFlag = false;

    private String mApkPath;

    /**
     * Reused by every call to the logo getters, which overwrite them in place.
     */
    private CUserBase.LOGO mLogo = null;
    private CUserBase.LOGO mNormalLogo = null;

    public NetworkBroadcastReceiver mReceiver;

    public void setAlmFragmentClickNum(int almFragmentClickNum) {
        this.mAlmFragmentClickNum = almFragmentClickNum;
    }

    public int getAlmFragmentClickNum() {
        return mAlmFragmentClickNum;
    }

    public void setHengFragmentClickNum(int hengFragmentClickNum) {
        this.mHengFragmentClickNum = hengFragmentClickNum;
    }

    public int getHengFragmentClickNum() {
        return mHengFragmentClickNum;
    }

    public void setDeviceFragmentClickNum(int deviceFragmentClickNum) {
        this.mDeviceFragmentClickNum = deviceFragmentClickNum;
    }

    public int getDeviceFragmentClickNum() {
        return mDeviceFragmentClickNum;
    }

    public void setMyFragmentClickNum(int myFragmentClickNum) {
        this.mMyFragmentClickNum = myFragmentClickNum;
    }

    public int getMyFragmentClickNum() {
        return mMyFragmentClickNum;
    }

    public String getApkPath() {
        return mApkPath;
    }

    public void setApkPath(String apkPath) {
        this.mApkPath = apkPath;
    }

    public void setBigUserFlag(boolean flag) {
        isBigUserFlag = flag;
    }

    public boolean getBigUserFlag() {
        return isBigUserFlag;
    }

    public void addActivity(Activity activity) {
        mActivitys.add(activity);
    }

    /**
     * Null is ignored; removing first keeps the list from holding the finished activity.
     */
    public void finishActivity(Activity activity) {
        if (activity != null) {
            mActivitys.remove(activity);
            activity.finish();
        }
    }

    public void exitAllActivity() {
        for (Activity activity : mActivitys) {
            if (activity != null) {
                activity.finish();
            }
        }
    }

    public AlarmMsg getDeviceErrorMsg(String sn) {
        return mDemMap.get(sn);
    }

    public void setDeviceErrorMsg(String sn, AlarmMsg dem) {
        mDemMap.put(sn, dem);
    }

    /**
     * Stores the caller's list itself, so later changes the caller makes to it are seen here.
     */
    public void setAdvanceUserGPRSList(List<CUserBase.GPRS_BASE_INFO> list) {
        mAdvanceUserGPRSList = list;
    }

    public List<CUserBase.GPRS_BASE_INFO> getAdvanceUserGPRSList() {
        return mAdvanceUserGPRSList;
    }

    private String mUsername;

    public void setUserName(String username) {
        mUsername = username;
    }

    public String getUsername() {
        return mUsername;
    }

    private String mUserPassword;

    public void setUserPassword(String password) {
        mUserPassword = password;
    }

    public String getUserPassword() {
        return mUserPassword;
    }

    public void login(String username, String password) {
        setUserName(username);
        // Arrays.copyOf pads or cuts each GBK-encoded credential to 16 bytes: a 6-byte password
        // gets 10 zero bytes, a 20-byte one loses its last 4. The credentials are stored before
        // Begin is tried, so they remain set even if it fails.
        setUserPassword(password);
        // The server's debug switch (0x21FF) is served by CDebug, which reports through both clients.
        if (mCPicClient.Begin(Arrays.copyOf(Tools.transferStringToGBKByte(username), 16), Arrays.copyOf(Tools.transferStringToGBKByte(password), 16), mServerIp, CTab.CurPath(this)))
            mCDebug.Begin(mCUserClient, mCPicClient);
    }

    /**
     * Fixed 128-byte buffer handed to CPicClient.Begin in login, so the address must be set before
     * login.
     */
    private byte[] mServerIp = new byte[128];

    /**
     * Copies ip.length bytes over the front; ip must be at most 128 bytes, and bytes past
     * ip.length keep their earlier contents.
     */
    public void setServerIp(byte[] ip) {
        System.arraycopy(ip, 0, mServerIp, 0, ip.length);
    }

    /**
     * Copies ip.length bytes into the caller's array, so the caller chooses how much to read and
     * must ask for at most 128.
     */
    public void getServerIp(byte[] ip) {
        System.arraycopy(mServerIp, 0, ip, 0, ip.length);
    }

    /**
     * setServerPort copies port.length bytes (at most 4), while getServerPort always copies all 4,
     * so its target needs at least 4.
     */
    private byte[] mServerPort = new byte[4];

    public void setServerPort(byte[] port) {
        System.arraycopy(port, 0, mServerPort, 0, port.length);
    }

    public void getServerPort(byte[] port) {
        System.arraycopy(mServerPort, 0, port, 0, mServerPort.length);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mCrashHandler = CrashHandler.getInstance();
        mCrashHandler.init();
        // The user client is built first because both LOGO objects are inner-class instances bound
        // to it.
        mCUserClient = new CUserClient();
        mCPicClient = new CPicClient();
        mLogo = mCUserClient.new LOGO();
        mNormalLogo = mCUserClient.new LOGO();
        mContext = getApplicationContext();
    }

    public static Context getAppContext() {
        return mContext;
    }

    public CPicClient getCPicClient() {
        return mCPicClient;
    }

    public CUserClient getCUserClient() {
        return mCUserClient;
    }

    //判断网络是否连接
    public boolean isNetworkConnected() {
        // Reports false when there is no active network, and also when one exists but is not
        // available or not connected.
        ConnectivityManager cm = (ConnectivityManager) this.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni = cm.getActiveNetworkInfo();
        return ni != null && ni.isAvailable() && ni.isConnected();
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        // Teardown runs client, activities, stored address bytes, connection service, then the
        // process exit, which must stay last since nothing after System.exit runs.
        mCUserClient.Terminate();
        exitAllActivity();
        CTab.ClrBytes(mServerIp, mServerIp.length);
        CTab.ClrBytes(mServerPort, mServerPort.length);
        stopService(new Intent(SmartApplication.this, ConnectionService.class));
        System.exit(0);
    }

    public HashMap<String, String> loadDefaultErrorMsgConfiguration() {
        HashMap<String, String> defaultErrMsgConfiguration = new HashMap<String, String>();
        Resources res = getResources();
        String[] errCode = res.getStringArray(R.array.err_msg_code);
        String[] errMsg = res.getStringArray(R.array.err_msg);
        // Pairs err_msg_code[i] with err_msg[i]; the code array sets the count, so err_msg needs
        // at least as many items or an ArrayIndexOutOfBoundsException is thrown, and a repeated
        // code keeps its last message.
        for (int i = 0; i < errCode.length; i++) {
            defaultErrMsgConfiguration.put(errCode[i], errMsg[i]);
        }
        return defaultErrMsgConfiguration;
    }

    public String getAppVersion() {
        String versionName;
        try {
            PackageInfo pi = getPackageManager().getPackageInfo(getPackageName(), 0);
            versionName = pi.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            // Falls back to an empty string when the package lookup fails.
            versionName = "";
        }
        return versionName;
    }

    /**
     * Returns 0 when the lookup fails; the package looked up is the one named by the given
     * context.
     */
    public int getClientVersionCode(Context context) {
        int verCode = 0;
        PackageManager pm = context.getPackageManager();
        try {
            PackageInfo pi = pm.getPackageInfo(getApkName(context), 0);
            verCode = pi.versionCode;
        } catch (PackageManager.NameNotFoundException ex) {
            Log.e("Not found package.", ex);
        }
        return verCode;
    }

    public static String getApkName(Context context) {
        String apkname = context.getPackageName();
        return apkname;
    }

    public HashMap<String, String> loadCTypeSensorConfiguration() {
        HashMap<String, String> cTypeSensorConfiguration = new HashMap<String, String>();
        Resources res = getResources();
        String[] cTypeCode = res.getStringArray(R.array.C_type_code);
        String[] cTypeContent = res.getStringArray(R.array.C_type_code_content);
        // Same index pairing as the error-message map: the code array sets the count and a
        // repeated code keeps its last content.
        for (int i = 0; i < cTypeCode.length; i++) {
            cTypeSensorConfiguration.put(cTypeCode[i], cTypeContent[i]);
        }
        return cTypeSensorConfiguration;
    }

    public HashMap<String, String> loadETypeSensorConfiguration() {
        HashMap<String, String> eTypeSensorConfiguration = new HashMap<String, String>();
        Resources res = getResources();
        String[] eTypeCode = res.getStringArray(R.array.E_type_code);
        String[] eTypeContent = res.getStringArray(R.array.E_type_code_content);
        for (int i = 0; i < eTypeCode.length; i++) {
            eTypeSensorConfiguration.put(eTypeCode[i], eTypeContent[i]);
        }
        return eTypeSensorConfiguration;
    }

    public HashMap<String, String> loadResultStringConfiguration() {
        HashMap<String, String> resultStringConfiguration = new HashMap<String, String>();
        Resources res = getResources();
        String[] resultCode = res.getStringArray(R.array.result_code);
        String[] resultString = res.getStringArray(R.array.result_string);
        // Same pairing again; resultCode drives the loop, so result_string must be at least as
        // long.
        for (int i = 0; i < resultCode.length; i++) {
            resultStringConfiguration.put(resultCode[i], resultString[i]);
        }
        return resultStringConfiguration;
    }

    /**
     * Needs setApkPath first: the saved path is sent both as the download URL and, through
     * Tools.getFilename, as the file name, with notify set to true.
     */
    public Intent createUpgradIntent() {
        Intent intent = new Intent(this, DownloadFileService.class);
        String fileURL = getApkPath();
        String fileName = Tools.getFilename(fileURL);
        intent.setAction("kelismartinstrument.action.download_apk");
        intent.putExtra("fileName", fileName);
        intent.putExtra("fileUrl", fileURL);
        intent.putExtra("notify", true);
        return intent;
    }

    public void installUpgradePackage(Uri packageFile){
        Intent update = new Intent(Intent.ACTION_VIEW);
        update.setDataAndType(packageFile, "application/vnd.android.package-archive");
        // FLAG_ACTIVITY_NEW_TASK is required because startActivity is called from the application
        // context rather than from an activity.
        update.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(update);
    }

    /**
     * Fills a 352-byte buffer from the user client and parses it into mLogo only when
     * GetCustomInfo succeeds; on failure the previous mLogo contents come back unchanged. The same
     * object is returned on every call, so a later call changes what earlier callers hold.
     */
    public CUserBase.LOGO getUserLogoInfo() {
        byte[] logoInfo = new byte[352];
        if(mCUserClient.GetCustomInfo(logoInfo)) {
            mLogo.Set(logoInfo, 0);
        }
        return mLogo;
    }

    /**
     * Works like getUserLogoInfo but for the normal-customer logo, kept in mNormalLogo.
     */
    public CUserBase.LOGO getNormalUserLogoInfo () {
        byte[] logoInfo = new byte[352];
        if(mCUserClient.GetNormalCustomerInfo(logoInfo)) {
            mNormalLogo.Set(logoInfo, 0);
        }
        return mNormalLogo;
    }
}
