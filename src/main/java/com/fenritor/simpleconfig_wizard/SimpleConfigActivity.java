/*
 * Runs one Wi-Fi provisioning session through the native SCLibrary, which broadcasts the phone's
 * network SSID and password so nearby devices can join, then reports the first device that
 * answered. SimpleConfigInit must run first: it starts the library, installs MsgHandler and
 * refills the device table. SimpleConfigStart turns Wi-Fi on if needed, stores the credentials in
 * SCCtlOps globals and calls startToConfigure, which starts two threads. One thread sends progress
 * ticks to the listener; the other runs the timed send stages in Configure_action and then
 * showConfiguredList. TimesupFlag_cfg is shared by that thread, MsgHandler and SimpleConfigClose,
 * and any of them can end the waits early.
 */
package com.fenritor.simpleconfig_wizard;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;

import com.realtek.simpleconfiglib.SCLibrary;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public class SimpleConfigActivity implements Handler.Callback
{
/**
 * Capacity of ConfiguredDevices; showConfiguredList fills slots by the index of each station the
 * library reports.
 */
private static final int deviceNumber = 32;	
/**
 * Default PIN code
 */
private static final String defaultPINcode = ""; 
/**
 * Total configuration time
 */
private static final int configTimeout = 60000;
	
private SCLibrary SCLib = new SCLibrary();
private FileOps fileOps = new FileOps();

boolean ConnectAPProFlag = false;
boolean ConfigureAPProFlag = false;

private Thread backgroundThread = null;
private Thread ConfigDeviceThread = null;
/**
 * Volatile because the config thread, MsgHandler and SimpleConfigClose all write it; true means no
 * send is in progress, and both wait loops in Configure_action stop once it turns true.
 */
private volatile boolean TimesupFlag_cfg = true;
/**
 * Private and never assigned in this class, so it stays null and Configure_action always sets the
 * default PIN.
 */
private String PINSet = null;
private boolean ShowCfgSteptwo = false;
private ConfigurationDevice.DeviceInfo[] ConfiguredDevices;

Handler progressHandler=new Handler() {
	@Override
	public void handleMessage(Message msg) {
	}
};

Handler handler_pd=new Handler() {
	@Override
	public void handleMessage(Message msg) {
		switch (msg.what) {
		case 0:
			
			break;
		}
	}
};

	static {
		// Runs once when the class loads, before any SCLib call reaches native code.
		System.loadLibrary("simpleconfiglib");
	} 
	
    /**
     * Set by SimpleConfigClose so the progress loop stops at its next check; c is the 0..100 tick
     * count that is also passed in the final report.
     */
    boolean Is_back = false;
    int c = 0;
    int last_c = 0;
    private Runnable Cfg_changeMessage = new Runnable()
    {
        public void run()
        {
        }
    };
    /**
     * Must be set before startToConfigure, because both worker threads call it without a null
     * check.
     */
    private OnProgressListener _onProgressListener;
    private SimpleConfigActivity _self = this;
    
    private Context _ctx;
    public SimpleConfigActivity(Context ctx){
    	_ctx = ctx;
    }
    
    /**
     * A Handler built with no Looper argument binds to the calling thread's Looper, so this method
     * must run on a thread that has one. The device's own MAC string is passed to fileOps.SetKey.
     */
    public void SimpleConfigInit()
    {
    	Is_back = false;
    	SCLib.rtk_sc_init();
    	SCLib.TreadMsgHandler = new MsgHandler();
    	SCLib.WifiInit(_ctx);
    	fileOps.SetKey(SCLib.WifiGetMacStr());
        SCCtlOps.ConnectedSSID = null;								// reset global variables	
        SCCtlOps.ConnectedPasswd = null;
        SCCtlOps.rtk_sc_control_reset();
        // Every slot gets a blank entry, so showConfiguredList can call setters on slot i without
        // null checks.
        ConfiguredDevices = new ConfigurationDevice.DeviceInfo[deviceNumber];	
        for(int i = 0;i<deviceNumber;i++){
        	ConfiguredDevices[i] = new ConfigurationDevice.DeviceInfo();
        	ConfiguredDevices[i].setaliveFlag(1);
        	ConfiguredDevices[i].setName("");
        	ConfiguredDevices[i].setIP("");
        	ConfiguredDevices[i].setmacAdrress("");
        	ConfiguredDevices[i].setimg(null);
        	ConfiguredDevices[i].setconnectedflag(false);
        }
    }
    
    public void SimpleConfigClose(){
        // Is_back is set before the interrupts so the progress loop cannot start another tick, and
        // TimesupFlag_cfg = true ends Configure_action's wait loops.
        Is_back = true;
        if (SCLib != null)			// close Simple Config
            SCLib.rtk_sc_stop();
        if (backgroundThread != null)
            backgroundThread.interrupt();
        if (ConfigDeviceThread != null)
            ConfigDeviceThread.interrupt();
        TimesupFlag_cfg = true;
        SCLib.rtk_sc_exit();
        SCCtlOps.ConnectedSSID = null;								// reset global variables	
        SCCtlOps.ConnectedPasswd = null;
    }
	
    /**
	 * @param ssid AP's SSID which phone connects to
	 * @param psk Password of the AP which phone connects to
	 */
	public void SimpleConfigStart(String ssid,String psk){
		// Blocks the calling thread, polling once a second for at most 10 s until Wi-Fi reports
		// enabled, then waits 2.5 s more.
		WifiManager wifi = (WifiManager) _ctx.getSystemService(Context.WIFI_SERVICE);
	    if (!wifi.isWifiEnabled()) { 
	        SCLib.WifiOpen(); 
	        int tries = 0;
	        do {
	        	SystemClock.sleep(1000);
	            wifi = (WifiManager) _ctx.getSystemService(Context.WIFI_SERVICE);
	        } while (!wifi.isWifiEnabled() && ++tries < 10);
	        SystemClock.sleep(2500);
	    }
		
		// Configure_action reads these globals; a null ssid makes it skip sending and go straight
		// to the result report.
		SCCtlOps.ConnectedSSID = ssid;
		SCCtlOps.ConnectedPasswd = psk;
		startToConfigure();	 
	}

 	/**
 	 * The progress thread runs 100 ticks of 600 ms, about 60 000 ms, the same as configTimeout; it
 	 * ends early when showConfiguredList interrupts it or Is_back is set.
 	 */
 	public void startToConfigure() { 
		ConfigureAPProFlag = true;
		backgroundThread = new Thread(new Runnable() {
		    public void run() {
		    	try {
		    		c = 0;
		    		int totalProgressTime = 100;
		    		while((c<totalProgressTime)&&!Is_back){
		    			c++;
						if(c!=last_c)
							_onProgressListener.onData(c, null, null);
		    			Thread.sleep(600);
		    			progressHandler.sendMessage(progressHandler.obtainMessage()); 
		    			last_c=c;
		    		}
				} 
			    catch (InterruptedException e) {
			    }  
		    }
		});
		backgroundThread.start();
		
	    // Configuration and the result report run one after the other on this thread, so the
	    // report reads the station list only after sending has finished.
	    ConfigDeviceThread = new Thread() {
	        public void run() {
	        	Configure_action();
	        	showConfiguredList();
	        }
	    };
	    ConfigDeviceThread.start();
	}
	
	/**
	 * Busy-polls up to 200 times, with no sleep, for a non-zero phone IPv4 address, and stores the
	 * value in the profile even if it is still 0. Stage one sends fast (50 ms profile interval, 0
	 * ms packet interval, unless exception_action overrides them) for up to 30 000 ms. Stage two
	 * sends slower for about 31 s more.
	 */
	private void Configure_action() {	
		int stepOneTimeout = 30000;
		if(SCCtlOps.ConnectedSSID != null){
			int connect_count = 200;
			int ip_fortest = 0;
			ip_fortest = SCLib.WifiGetIpInt();
				
			while(connect_count > 0 && ip_fortest == 0 ){
				ip_fortest = SCLib.WifiGetIpInt();
				connect_count--;
			}
			SCLib.rtk_sc_reset();
			if(PINSet==null)
			{
				SCLib.rtk_sc_set_default_pin(defaultPINcode);
			}
			else if(PINSet.length()>0)
			{
				SCLib.rtk_sc_set_default_pin(defaultPINcode);
			}
			SCLib.rtk_sc_set_pin(PINSet);
			SCLib.rtk_sc_set_ssid(SCCtlOps.ConnectedSSID);
			// The password is only sent for networks not marked open.
			if(SCCtlOps.IsOpenNetwork == false)
				SCLib.rtk_sc_set_password(SCCtlOps.ConnectedPasswd);
				
				// Cleared before rtk_sc_start so that a completion message from the library
				// (MsgHandler case 0) can set it back to true and end both waits.
				TimesupFlag_cfg = false;
				SCLib.rtk_sc_set_ip(ip_fortest);
				SCLib.rtk_sc_build_profile();
				SCLibrary.TotalConfigTimeMs = configTimeout;
				SCLibrary.ProfileSendTimeIntervalMs = 50;
				SCLibrary.PacketSendTimeIntervalMs = 0;
				SCLibrary.EachPacketSendCounts = 1;
				// Called after the defaults are set, so its model-specific and link-speed values
				// win.
				exception_action();
				SCLib.rtk_sc_start();
				int cnt = 0;
				// first stage: wait until a device answers or the step times out
				while(TimesupFlag_cfg == false && cnt < stepOneTimeout) {
					try {
						Thread.sleep(1000);
						cnt += 1000;
						}
					catch(InterruptedException e) {
					e.printStackTrace();
					break;
					}
				}
				// Reached with the flag still false when 30 000 ms passed without a completion, or
				// when the sleep was interrupted.
				if(!TimesupFlag_cfg)
				{
					// second stage: slower sending for up to 30 more seconds
					int inc_count = 0;
					int total_v = 30;
					SCLibrary.ProfileSendTimeIntervalMs = 200;
					SCLibrary.PacketSendTimeIntervalMs = 10;
					SCLibrary.EachPacketSendCounts = 1;
					while (true) 
					{
						try {
							Thread.sleep(1000);
							inc_count++;
							// Breaks after the 31st sleep: inc_count 31 gives 30 - 31 = -1.
							if(total_v-inc_count<0)
				        		break;
				        	if(TimesupFlag_cfg)
				        		break;
				        	}
						catch(InterruptedException e)
						{
							e.printStackTrace();
							break;
						}
					}
				TimesupFlag_cfg = true;
				SCLib.rtk_sc_stop();
				}
			}
		}
		
		// Adjusts send intervals for specific phone models and fast links
		private void exception_action() {
			if (android.os.Build.MANUFACTURER.equalsIgnoreCase("Samsung"))
			{
	    			if (android.os.Build.MODEL.equalsIgnoreCase("G9008"))
	    				SCLibrary.PacketSendTimeIntervalMs = 10;
	    			else if (android.os.Build.MODEL.contains("SM-G9208"))
	    				SCLibrary.PacketSendTimeIntervalMs = 10;
	    			else if (android.os.Build.MODEL.contains("N900"))
	    				SCLibrary.PacketSendTimeIntervalMs = 5;
	    			else if (android.os.Build.MODEL.contains("SM-N910U"))
	    				SCLibrary.PacketSendTimeIntervalMs = 5;
			}
	    		else if (android.os.Build.MANUFACTURER.equalsIgnoreCase("Xiaomi"))
	    			{
	    			if (android.os.Build.MODEL.equalsIgnoreCase("MI 4W"))
	    				SCLibrary.PacketSendTimeIntervalMs = 5;
	    			}
	    		else if (android.os.Build.MANUFACTURER.equalsIgnoreCase("Sony"))			//Sony
	    		{
	    			if (android.os.Build.MODEL.indexOf("Xperia")>0)
	    				SCLibrary.PacketSendTimeIntervalMs = 5;
	    		}
			WifiManager wifi_service = (WifiManager)_ctx.getSystemService(Context.WIFI_SERVICE);
			WifiInfo wifiinfo = wifi_service.getConnectionInfo(); 
			// Link speed is in Mbps. It is checked last, so a fast link, such as 150 Mbps,
			// replaces any model-specific value with 100 ms between profiles and 15 ms between
			// packets.
			if(wifiinfo.getLinkSpeed() > 78)
			{
				SCLibrary.ProfileSendTimeIntervalMs = 100;
				SCLibrary.PacketSendTimeIntervalMs = 15;
			}
		}
		/**
		 * Stops the library and the progress thread, then copies each reported station into
		 * ConfiguredDevices[i] and uses the MAC as the name when "Name" is missing. Only device 0
		 * is passed to the listener, together with the current tick count c. When no device
		 * answered, the listener is not called.
		 */
		private void showConfiguredList()
	    {
	 		ShowCfgSteptwo = false;
	 		ConfigureAPProFlag = false;
	 		SCLib.rtk_sc_stop();
			backgroundThread.interrupt();	
			handler_pd.sendEmptyMessage(0);
			List <HashMap<String, Object>> InfoList = new ArrayList<HashMap<String, Object>>(); 
			int itemNum = SCLib.rtk_sc_get_connected_sta_num();
			SCLib.rtk_sc_get_connected_sta_info(InfoList);
			boolean[] isSelectedArray = new boolean[itemNum];
			Arrays.fill(isSelectedArray, Boolean.TRUE);
			if(itemNum > 0)
			{
				Log.e("itemNum",""+itemNum);
				String[] deviceList = new String[itemNum];
				for(int i = 0; i < itemNum; i++)
				{
					Log.e("itemNum",""+InfoList.get(i).get("MAC"));
					ConfiguredDevices[i].setaliveFlag(1);
					if(InfoList.get(i).get("Name")==null)
					{
						ConfiguredDevices[i].setName((String)InfoList.get(i).get("MAC"));
					}
					else
					{
						ConfiguredDevices[i].setName((String)InfoList.get(i).get("Name"));
					}
					ConfiguredDevices[i].setmacAdrress((String)InfoList.get(i).get("MAC"));
					ConfiguredDevices[i].setIP((String)InfoList.get(i).get("IP"));

					deviceList[i] = ConfiguredDevices[i].getName();
				}

				String deviceString = ConfiguredDevices[0].getName();
				String ipString = ConfiguredDevices[0].getIP();
				
				// reverse the byte order of the reported address
				String[] str = ConfiguredDevices[0].getIP().split("\\.");
				 if (str.length == 4) {
			            ipString = str[3]+"."+str[2]+"."+str[1]+"."+str[0];
			     }
				// The argument named MAC receives the device name, or the MAC used in its place,
				// in upper case.
				_onProgressListener.onData(c, ipString, deviceString.toUpperCase());

			}
			else
			{
				if(TimesupFlag_cfg && Is_back == false)
		    	{
		    	}
				handler_pd.sendEmptyMessage(0);
			}
	    }
		
		
		/**
		 * Installed as SCLib.TreadMsgHandler by SimpleConfigInit and bound to that thread's
		 * Looper. what 0 stops sending and sets TimesupFlag_cfg, which ends Configure_action's
		 * waits early; what -1 only stops sending.
		 */
		private class MsgHandler extends Handler {
	        MsgHandler() {
	        }
	        public void handleMessage(Message msg) {
	            switch(msg.what) {
	                case 0:
	                	SCLib.rtk_sc_stop();
	                	TimesupFlag_cfg =  true;
	                		List <HashMap<String, Object>> InfoList = new ArrayList<HashMap<String, Object>>(); 
	                		SCLib.rtk_sc_get_connected_sta_info(InfoList);
	                		if(InfoList.get(0).get("IP").toString().equals("0.0.0.0"))
	                		{
	                		}
	                		else
	                		{
	                		}	
	                	break;
	                case -1:
	                	SCLib.rtk_sc_stop();
	                	break;

	            }
	        }
	    }
		/**
		 * process is the tick count, 1 to 100; IP and MAC are null for progress ticks and filled
		 * only in the final report from showConfiguredList.
		 */
		public interface OnProgressListener{
			void onData(int process, String IP, String MAC);
		}
		
		public void setOnProgressListener(OnProgressListener onProgressListener){
			this._onProgressListener = onProgressListener;
		}

		/**
		 * Returning false from Handler.Callback leaves the message to the Handler's own
		 * handleMessage.
		 */
		public boolean handleMessage(Message msg) {
			return false;
		}
}
