/*
 * Lets the user send the phone's current Wi-Fi network name and password to nearby devices through
 * the SCLibrary native configuration library, and then lists the devices that joined. When the
 * activity starts, it shows the connected network and any saved password. Pressing connect starts
 * a worker thread that waits for Wi-Fi and checks that the phone is on the named network. It then
 * stores the credentials in SCCtlOps's static fields, which configureAction reads on a second
 * worker. A third thread drives the progress dialog. The threads coordinate through the shared
 * flags isBack, connectAPProFlag, configureAPProFlag and TimesupFlag_cfg, and through rate.
 */
package keli.sensor.client.instrument.w1504;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.fenritor.simpleconfig_wizard.ConfigurationDevice;
import com.fenritor.simpleconfig_wizard.FileOps;
import com.fenritor.simpleconfig_wizard.SCCtlOps;
import com.nornetix.iotsdk.WifiApi;
import com.realtek.simpleconfiglib.SCLibrary;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import keli.sensor.client.instrument.activity.SuperActivity;
import keli.sensor.client.smartInstrument.R;

public class SimpleConfigActivity extends SuperActivity {

	private static final String defaultPINcode = "";
	/**
	 * Fixed size of configuredDevices; showConfiguredList fills its slots from index 0 upward.
	 */
	private static final int DEVICE_NUMBER = 32 ;
	private EditText mPskEdit;
	private WifiApi mWifiAdmin;
	private Button mConnectBtn;
	private TextView Status;
    private TextView mSsidTextView;
	private SCLibrary mSCLib = new SCLibrary();
	private FileOps mFileOps = new FileOps() ;
	private ConfigurationDevice.DeviceInfo[] configuredDevices;
	private boolean connectAPProFlag = false;
	private boolean configureAPProFlag = false;
	private final static int CONFIG_TIMEOUT = 1000*120;
	private Dialog mDialog;
	private Thread mConnectAPThread = null;
	private Thread mBackgroundThread = null;
	/**
	 * True whenever no broadcast is running. configureAction sets it false just before
	 * rtk_sc_start, and its wait loops end as soon as MsgHandler, the cancel button or exit sets
	 * it back to true.
	 */
	private volatile boolean TimesupFlag_cfg = true;
	private String PINSet=null;
	/**
	 * Progress percentage, written by the progress runnable on the UI thread and reset or forced
	 * to 100 from worker threads.
	 */
	private int rate= 0;
	/**
	 * Set by the cancel button and exit so that the progress loop stops and the timeout dialog is
	 * not shown.
	 */
	private boolean isBack =false; 

	static {
		// Runs once when the class is initialised, so the native library is loaded before the
		// instance field initialiser creates mSCLib.
		System.loadLibrary("simpleconfiglib");
	}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_simple_config);
        setCustomTitle(getString(R.string.config_device_easy_title));
        enableTitleBackButton(R.drawable.back_arrow, new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				exit();				
			}
		});
        initView();
        mWifiAdmin = new WifiApi(this);
        // The library is initialised and given its message handler before any other SCLibrary call
        // in this class; MsgHandler later receives its callbacks.
        mSCLib.rtk_sc_init();
		mSCLib.TreadMsgHandler = new MsgHandler();
		mSCLib.WifiInit(this);
		mFileOps.SetKey(mSCLib.WifiGetMacStr());
		// Clears any network left in the shared static state, so configureAction does nothing
		// until connectAction fills it again.
		SCCtlOps.ConnectedSSID = null;
		SCCtlOps.ConnectedPasswd = null;
		SCCtlOps.rtk_sc_control_reset();
		configuredDevices = new ConfigurationDevice.DeviceInfo[DEVICE_NUMBER];
		// Pre-creates every slot with empty values, so showConfiguredList only overwrites fields
		// and never creates objects.
		for(int i = 0;i<DEVICE_NUMBER;i++){
			configuredDevices[i] = new ConfigurationDevice.DeviceInfo();
			configuredDevices[i].setaliveFlag(1);
			configuredDevices[i].setName("");
			configuredDevices[i].setIP("");
			configuredDevices[i].setmacAdrress("");
			configuredDevices[i].setimg(null);
			configuredDevices[i].setconnectedflag(false);
		}
		
	}
    
	private void initView(){
		mSsidTextView = (TextView)findViewById(R.id.ssid);
		mPskEdit = (EditText)findViewById(R.id.psk);
		mConnectBtn = (Button)findViewById(R.id.connect_network);
		mConnectBtn.setOnClickListener(mConnectBtnClickListener);
		Status = (TextView) findViewById(R.id.status);
	}

    // 连接到指定的网络
    private View.OnClickListener mConnectBtnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			isBack = false;
			// With no network name shown, it only tries to switch Wi-Fi on in the background and
			// tells the user; no configuration is started.
			if (mSsidTextView.getText().toString().equals("")) {
				new Thread() { public void run() { waitingOpenWifi(); } }.start();
				showTip(getString(R.string.ssid_is_not_empty));
			} else {
				connectAPProFlag = true;
				mConnectAPThread = new Thread() {
					public void run() {
						waitingOpenWifi();

						// connectAction runs on this worker thread, and UI work is posted back
						// with runOnUiThread.
						if (connectAction()) {
							runOnUiThread(new Runnable() {

								@Override
								public void run() {
									// The flag is checked again on the UI thread and then cleared.
									// The configuration thread reads that cleared flag to decide
									// whether to close the dialog itself.
									if (connectAPProFlag) {
										PINSet = null;
										startToConfigure();
										connectAPProFlag = false;
									}
								}
							});

						} else {
							if (connectAPProFlag) {
								runOnUiThread(new Runnable() {

									@Override
									public void run() {
										AlertDialog.Builder errorAlert = new AlertDialog.Builder(
												SimpleConfigActivity.this);
										errorAlert
												.setTitle(getString(R.string.connect_wifi_fail_title));
										errorAlert
												.setMessage(getString(R.string.connect_wifi_fail_msg));
										errorAlert.setPositiveButton("OK",
												null);
										errorAlert.show();
									}
								});
							}
							// Message 0 only dismisses mDialog, and does so only if a
							// configuration dialog was created earlier.
							handler_pd.sendEmptyMessage(0);
						}
					}
				};
				mConnectAPThread.start();
			}
		}
    };
    
	/**
	 * 显示当前连接的wifi及保存的密码
	 */
    @Override
	protected void onStart() {
		super.onStart();
    	// 获取当前连接的ssid
		WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		if (wifiManager.isWifiEnabled()) {
			WifiInfo wifiInfo = wifiManager.getConnectionInfo();
			String ssidString = wifiInfo.getSSID();

			List<ScanResult> scanResults = wifiManager.getScanResults();
			// Looks for the scan entry with the same BSSID and the same SSID as the connection.
			// The connection's SSID has its first and last characters removed before the
			// comparison.
			for (ScanResult result : scanResults) {
				if (result.BSSID.equalsIgnoreCase(wifiInfo.getBSSID())
						&& result.SSID.equalsIgnoreCase(wifiInfo.getSSID()
								.substring(1,
										wifiInfo.getSSID().length() - 1))) {
					int frequency = result.frequency;
					// Frequencies are in MHz and integer division picks the band. For example,
					// 2437/2400 is 1, which enables the button, while 5180/2400 is 2, which
					// disables it and shows the 5 GHz warning.
					if(frequency/2400 == 1)
					{
						mConnectBtn.setEnabled(true);
						Status.setText("");
					}
					else
					{
						mConnectBtn.setEnabled(false);
						Status.setTextColor(Color.RED);
						Status.setText("The frequency of the network is 5GHz,"
								+ "it's unavailable to easyconfig, please switch network");

					}

					break;
				}

			}
			// When the delimiter character searched for is found, only the text after it is kept,
			// and the final character is dropped as well.
			int lm = ssidString.indexOf(34);
			if (lm >= 0) {
				ssidString = ssidString.substring(lm + 1, ssidString.length() - 1);
			}
			mSsidTextView.setText(ssidString);

		} else {
			Status.setTextColor(Color.RED);
			Status.setText(getString(R.string.no_effective_network));
		}		
		// 获取保存的密码
		String psk = "";
		try {
			// Passwords are kept in a preferences file named after the network, under the key psk.
			// This is the same file that connectAction writes.
			SharedPreferences sharedPreferences = getSharedPreferences(mSsidTextView.getText().toString()
					,0);
			psk = sharedPreferences.getString("psk","");
		} catch (IllegalArgumentException e) {
			// a network name containing a path separator cannot name a preferences file
		}
		mPskEdit.setText(psk);
    }
    
	/**
	 * This is called from a worker thread started by the click listener. It blocks there, polling
	 * once a second for at most 10 s until Wi-Fi reports enabled, then waits a further 2.5 s.
	 */
	private void waitingOpenWifi()
	{
		WifiManager WMgr = (WifiManager)getSystemService(Context.WIFI_SERVICE);
		if(WMgr.isWifiEnabled() == false)
		{
			mSCLib.WifiOpen();
			int tries = 0;
			do
			{
				SystemClock.sleep(1000);
				// The service is fetched again on each pass before re-checking the state. The loop
				// gives up after ten tries even if Wi-Fi is still off.
				WMgr = (WifiManager)getSystemService(Context.WIFI_SERVICE);
			}while(WMgr.isWifiEnabled() == false && ++tries < 10);
			
			SystemClock.sleep(2500);
		}			
	}
	
    private boolean connectAction(){
    	boolean connect_ok = false;
		mWifiAdmin = new  WifiApi(getApplicationContext());
		// A substring match is used, so the displayed name only has to appear somewhere in the
		// name WifiApi reports. When it is absent, nothing is saved and false is returned.
		if(mWifiAdmin.getSSID().contains(mSsidTextView.getText().toString())){
			connect_ok = true;
			connectAPProFlag = true;
    		try {
    			SharedPreferences ssidPsk = getSharedPreferences(mSsidTextView.
    					getText().toString(),0);
    			SharedPreferences.Editor editor = ssidPsk.edit();// 获取编辑器   
    			editor.putString("psk", mPskEdit.getText().toString());  			
    			editor.commit();
    		} catch (IllegalArgumentException e) {
    			// a network name containing a path separator cannot name a preferences file
    		}
      		
    		// These static fields pass the credentials to configureAction, which returns at once
    		// while ConnectedSSID is null.
    		SCCtlOps.ConnectedSSID = mSsidTextView.getText().toString();
    		SCCtlOps.ConnectedPasswd = mPskEdit.getText().toString();
    		
    	}
    	return connect_ok;
    }
    
	@SuppressLint("HandlerLeak")
	private Handler handler_pd = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Message 0 closes the configuration dialog. Message 1 blocks the handler's thread for
			// ten one-second sleeps and then dismisses mDialog.
			switch (msg.what) {
			case 0:
				// the dialog only exists once configuration has started
				if (mDialog != null) {
					mDialog.dismiss();
				}
				break;
			case 1:
				int timeout = 10 ;
				int coutDown = timeout;
				while (coutDown > 0) {
					
					try {
						Thread.sleep(1000);

					} catch (InterruptedException e) {
						e.printStackTrace();
					}

					coutDown--;
					if (coutDown == 0) {
						mDialog.dismiss();
					}
				}
				break;
			}
		}
	};

	/**
	 * Runs on the UI thread. It builds and shows a dialog that has a cancel button and a progress
	 * bar, then starts two threads: one advances the bar and the other runs configureAction and
	 * then shows the results.
	 */
	private void startToConfigure(){
		configureAPProFlag = true;
		final TextView progressNum;
		mDialog = new Dialog(SimpleConfigActivity.this, R.style.myDialogTheme);
	    LayoutInflater inflater = getLayoutInflater();
	    final View view = inflater.inflate(R.layout.dialog_admin, (ViewGroup)findViewById(R.id.dialog_admin1));
		TextView title = (TextView)view.findViewById(R.id.dialog_title);
		title.setText(getString(R.string.config_wifi_dialog_title));
		TextView note = (TextView)view.findViewById(R.id.dialog_note);
		note.setText(getString(R.string.config_wifi_dialog_note));

	    TextView okBtn = (TextView)view.findViewById(R.id.dialog_ok_btn);
	    okBtn.setVisibility(View.GONE);
	    TextView cancelBtn = (TextView)view.findViewById(R.id.dialog_cancel_btn);
	    cancelBtn.setText(getString(R.string.config_wifi_dialog_cancle));
	    final ProgressBar progressBar = (ProgressBar)view.findViewById(R.id.dialog_progress);
	      
	    progressNum = (TextView) view.findViewById(R.id.dialog_progress_num);
	    progressNum.setText("0%");
	    progressBar.setVisibility(View.VISIBLE);
	    progressNum.setVisibility(View.VISIBLE);
	    mDialog.setCanceledOnTouchOutside(false);
	    mDialog.setContentView(view);
	    cancelBtn.setOnClickListener(new View.OnClickListener() {
				
				@Override
			public void onClick(View v) {
				mDialog.dismiss();
				// Cancelling sets isBack and TimesupFlag_cfg. This ends the progress loop and the
				// wait loops in configureAction, and it keeps showConfiguredList from showing the
				// timeout dialog.
				isBack = true;
				configureAPProFlag = false;
				TimesupFlag_cfg = true;
				mSCLib.rtk_sc_stop();
                mBackgroundThread.interrupt();


			}
		});
	    
	    mDialog.show();
	    
	    mBackgroundThread = new Thread(new Runnable() {
			public void run() {
				try {
					rate  = 0;
					// Adds one percent every 1.2 s until isBack is set, rate reaches the bar's
					// maximum, or the thread is interrupted. With a maximum of 100 this takes
					// about 120 s, which matches the two wait phases of configureAction.
					while (!isBack && rate < progressBar.getMax()) {
						runOnUiThread(new Runnable(){
							 public void run(){
						rate = rate + 1;
						progressNum.setText(rate + "%");
						 progressBar.setProgress(rate);
					    	 }
						 });
						
						Thread.sleep(1200);
					}
				
				} catch (InterruptedException e) {
				}
			}
			});

	mBackgroundThread.start();
				
	Thread ConfigDeviceThread;
	ConfigDeviceThread = new Thread(){
				
		public void run(){
					configureAction();
					// connectAPProFlag is normally already false here, because the UI runnable
					// cleared it after calling startToConfigure. In that case the bar is forced to
					// 100, the progress thread is stopped and the dialog is closed.
					if(!connectAPProFlag){
						rate = 100;
						mBackgroundThread.interrupt();
						handler_pd.sendEmptyMessage(0);
					}
					runOnUiThread(new Runnable(){

						@Override
						public void run() {
							// The device list is shown only if nothing cleared configureAPProFlag,
							// such as the cancel button, while configuration was running.
							if(configureAPProFlag){
								configureAPProFlag = false;
								showConfiguredList();
							}

						}
					
					});
					
				}
			};
				
			ConfigDeviceThread.start();


	}
    
    private void  configureAction() {

		if(SCCtlOps.ConnectedSSID!=null)
		{
			
			int wifiIP;
			int connect_count = 200;
			
			wifiIP = mSCLib.WifiGetIpInt();
			// Calls WifiGetIpInt up to 200 more times in a row with no pause, stopping at the
			// first non-zero address. If every call returns 0, the user is only shown a tip and
			// nothing is broadcast.
			while(connect_count > 0 && wifiIP == 0)
			{
				wifiIP = mSCLib.WifiGetIpInt();	
				connect_count --;
				
			}
				
			if( 0 == wifiIP)
			{
				
				runOnUiThread(new Runnable(){

					@Override
					public void run() {
						showTip(getString(R.string.allocating_ip));
						
					}
				
				});
				
			}
			else
			{
				mSCLib.rtk_sc_reset();
				// When no PIN has been entered, the default PIN is set. A non-empty PINSet also
				// sets the default PIN, and an empty one skips it. In every case rtk_sc_set_pin
				// then receives PINSet.
				if(null == PINSet)
				{
					mSCLib.rtk_sc_set_default_pin(defaultPINcode);
				}
				else
				{
					if(PINSet.length() > 0 )
					{
						mSCLib.rtk_sc_set_default_pin(defaultPINcode);
					}
				}
				mSCLib.rtk_sc_set_pin(PINSet);

				mSCLib.rtk_sc_set_ssid(SCCtlOps.ConnectedSSID);
				// The password is passed only when SCCtlOps marks the network as not open.
				if(SCCtlOps.IsOpenNetwork==false)
				{
					mSCLib.rtk_sc_set_password(SCCtlOps.ConnectedPasswd);
				}
				TimesupFlag_cfg = false;					
				mSCLib.rtk_sc_set_ip(wifiIP);					
				mSCLib.rtk_sc_build_profile();					
				// The sending parameters are static fields of SCLibrary. exceptionAction may
				// override the packet interval, and both intervals, before rtk_sc_start reads
				// them.
				SCLibrary.ProfileSendTimeMillis = 120 * 1000;
				SCLibrary.ProfileSendTimeIntervalMs = 50;
				SCLibrary.PacketSendTimeIntervalMs = 0;
				SCLibrary.EachPacketSendCounts = 1;
				exceptionAction();
				mSCLib.rtk_sc_start();
				
				int i1 = 0;
				// First phase: waits in one-second steps for up to 30 s, or until TimesupFlag_cfg
				// turns true. An interrupt ends the wait early.
				do{
					try {
						Thread.sleep(1000);
						i1=i1+1000;
					} catch (InterruptedException e) {
						e.printStackTrace();
						break;
					}
				}while(!TimesupFlag_cfg && i1<30000);
				if(!TimesupFlag_cfg)
				{
					i1=0;
					// Second phase, reached only if no result has arrived yet. It slows the
					// sending to 200 ms per profile and 10 ms per packet.
					SCLibrary.ProfileSendTimeIntervalMs = 200;
					SCLibrary.PacketSendTimeIntervalMs = 10;
					SCLibrary.EachPacketSendCounts = 1;
					do{
						try {
							Thread.sleep(1000);
							i1++;
						} catch (InterruptedException e) {
							e.printStackTrace();
							break;
						}
					}while((90-i1)>=0 && !TimesupFlag_cfg);
					TimesupFlag_cfg = true;
					mSCLib.rtk_sc_stop();	
				}
			}
		}
	}
			
    /**
     * Adjusts the static send intervals by phone model, then applies a link-speed rule last, so
     * that rule overrides any model setting.
     */
    private void exceptionAction(){
		
		int lowspeed  = 200;
		if(Build.MANUFACTURER.equalsIgnoreCase("Samsung"))
		{
			if(Build.MODEL.equalsIgnoreCase("G9008"))
			{
				SCLibrary.PacketSendTimeIntervalMs = 10;
			}
			else if(Build.MODEL.contains("SM-G9208"))
			{
				SCLibrary.PacketSendTimeIntervalMs = 10;
			}
			else if(Build.MODEL.contains("N900"))
			{
				SCLibrary.PacketSendTimeIntervalMs = 5;
			}
			else if(Build.MODEL.contains("SM-N910U"))
			{
				SCLibrary.PacketSendTimeIntervalMs = 5;
			}
		}
		else if(Build.MANUFACTURER.equalsIgnoreCase("Xiaomi"))
		{
			if(Build.MODEL.equalsIgnoreCase("MI 4W"))
			{
				SCLibrary.PacketSendTimeIntervalMs = 5;

			}
		}
		else if(Build.MANUFACTURER.equalsIgnoreCase("Sony"))
		{
			int xp = Build.MODEL.indexOf("Xperia");
			// Only matches when "Xperia" occurs after the first character of the model name,
			// because an index of 0 fails the test.
			if(xp > 0)
			{
				SCLibrary.PacketSendTimeIntervalMs = 5;
			}

		}
		WifiManager wifi_service = (WifiManager) getSystemService(WIFI_SERVICE);	
		WifiInfo wifiinfo = wifi_service.getConnectionInfo();
		// The threshold is 200/2.54, which is about 78.7. A reported link speed of 150, for
		// example, exceeds it and sets intervals of 100 ms and 15 ms, while a speed of 72 keeps
		// the earlier values.
		if(wifiinfo.getLinkSpeed()>(lowspeed/2.54))
		{
		  	SCLibrary.ProfileSendTimeIntervalMs = 100;
		  	SCLibrary.PacketSendTimeIntervalMs = 15;
		}
	}
 
    
    @SuppressLint("HandlerLeak")
    private class MsgHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case -1:
				mSCLib.rtk_sc_stop();	
				break;
			case 0:
				mSCLib.rtk_sc_stop();

				TimesupFlag_cfg = true;
				List<HashMap<String, Object>> InfoList = new ArrayList<HashMap<String, Object>>();
				mSCLib.rtk_sc_get_connected_sta_info(InfoList);

				InfoList.get(0).get("IP").toString().equals("0.0.0.0");
				break;
			default:
				break;
			}
		}

    }
    
    /**
     * 显示已配置成功的设备
     */
    private void showConfiguredList() {
    	configureAPProFlag = false;
    	mSCLib.rtk_sc_stop();	
		mBackgroundThread.interrupt();
		handler_pd.sendEmptyMessage(0);
		List<HashMap<String, Object>> InfoList = new ArrayList<HashMap<String, Object>>();
		int itemNum;
		itemNum = mSCLib.rtk_sc_get_connected_sta_num();
		mSCLib.rtk_sc_get_connected_sta_info(InfoList);
	
		final boolean[] mMultiChoiceID = new boolean[itemNum] ;
		Arrays.fill(mMultiChoiceID, Boolean.TRUE);

		if(itemNum > 0){
			final String[] MacItem = new String[itemNum];
			for(int i=0;i<itemNum;i++){
				configuredDevices[i].setaliveFlag(1);
				// When a device reports no name, its MAC address is used as its display name.
				if(InfoList.get(i).get("Name")==null)
				{
					configuredDevices[i].setName((String)(InfoList.get(i).get("MAC")));
				}
				else
				{
					configuredDevices[i].setName((String)(InfoList.get(i).get("Name")));
				}
				configuredDevices[i].setmacAdrress((String)(InfoList.get(i).get("MAC")));
				configuredDevices[i].setIP((String)(InfoList.get(i).get("IP")));		
				MacItem[i] = configuredDevices[i].getName();
			}
	
			displayConfigDeviceSuccessDialog(itemNum);
		}
		else
		{
			// With no devices reported, the timeout dialog is shown only if the run finished on
			// its own and the user did not cancel or leave.
			if(TimesupFlag_cfg && !isBack){
				displayConfigTimeOutDialog();
			}
			handler_pd.sendEmptyMessage(0);
		}
	
    }
    
    /**
     * 显示超时对话框
     */
	private void displayConfigTimeOutDialog() {
		  final Dialog dialog = new Dialog(SimpleConfigActivity.this, R.style.myDialogTheme);
		  LayoutInflater inflater = getLayoutInflater();
		  final View view = inflater.inflate(R.layout.dialog_admin, (ViewGroup)findViewById(R.id.dialog_admin1));
		  TextView title = (TextView)view.findViewById(R.id.dialog_title);
		  title.setText(getString(R.string.config_timeout));
		  TextView note = (TextView)view.findViewById(R.id.dialog_note);
		  note.setText(getString(R.string.if_retry_config));
		  TextView okBtn = (TextView)view.findViewById(R.id.dialog_ok_btn);
		  okBtn.setText(getString(R.string.retry_config_ok));
		  TextView cancelBtn = (TextView)view.findViewById(R.id.dialog_cancel_btn);
		  cancelBtn.setVisibility(View.GONE);
		  dialog.setCanceledOnTouchOutside(true);
		  dialog.setContentView(view);
		  okBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dialog.dismiss();							
			}
		});
		  dialog.show();
		
	}
	
	private void displayConfigDeviceSuccessDialog(int itemNum) {

		  final Dialog dialog = new Dialog(SimpleConfigActivity.this, R.style.myDialogTheme);
		  LayoutInflater inflater = getLayoutInflater();
		  final View view = inflater.inflate(R.layout.dialog_admin, (ViewGroup)findViewById(R.id.dialog_admin1));
		  TextView title = (TextView)view.findViewById(R.id.dialog_title);
		  title.setText(getString(R.string.config_device_success));
		  TextView note = (TextView)view.findViewById(R.id.dialog_note);
		  // Joins the device names, one per line. Every colon is then removed by splitting on it
		  // and concatenating the pieces, so that "AA:BB:CC" appears as "AABBCC".
		  String deviceString = "";
		  for (int i = 0; i < itemNum; i++) {
			  deviceString += configuredDevices[i].getName();
			if(i != itemNum - 1){
				deviceString += "\n";
			}
		}
		  String[] array = deviceString.split(":");
		  StringBuilder sb = new StringBuilder();
		  for(String s : array){
			  sb.append(s);
		  }
		  note.setText(getString(R.string.device_mac_address, sb.toString()));
		  TextView okBtn = (TextView)view.findViewById(R.id.dialog_ok_btn);
		  okBtn.setText(getString(R.string.config_success_acquire));
		  TextView cancelBtn = (TextView)view.findViewById(R.id.dialog_cancel_btn);
		  cancelBtn.setVisibility(View.GONE);
		  dialog.setCanceledOnTouchOutside(false);
		  dialog.setContentView(view);
		  okBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				// Confirming a successful run also closes the activity through exit.
				exit();

			}
		});
		
		dialog.show();
		
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back stops configuration and finishes the activity. Every key event, including back,
		// returns false.
		if(keyCode == KeyEvent.KEYCODE_BACK){
			exit();
		}
		return false;
	}

	/**
	 * Shared by the title back button, the back key and the success dialog. It stops the native
	 * broadcast and the progress thread before finishing, which lets the wait loops and the
	 * progress loop end.
	 */
	private void exit(){
		isBack = true;
		if(mSCLib != null)
		{
			mSCLib.rtk_sc_stop();
		}
		if(mBackgroundThread != null){
			mBackgroundThread.interrupt();
		}
	    TimesupFlag_cfg = true;
		finish();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	    // Releases the native library and clears the shared credentials, so a later instance
	    // starts with no network chosen.
	    mSCLib.rtk_sc_exit();
		SCCtlOps.ConnectedSSID = null;
		SCCtlOps.ConnectedPasswd = null;
	}

}
