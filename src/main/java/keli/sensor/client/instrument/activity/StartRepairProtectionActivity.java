/*
 * Starts a repair-and-protection service for the device whose GPRS serial arrives in the intent.
 * It lists the client's users as customers, and the salesman list repeats them with the logged-in
 * user added at the end. Each selection is copied as GBK bytes into mServiceInfo. The button
 * checks the device's service flag, then builds a 604-byte packet and sends channel command 8456.
 * A polling thread pings the handler every 10 ms. While a command is pending, the handler asks for
 * the reply until it arrives or 5 seconds pass.
 */
package keli.sensor.client.instrument.activity;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import keli.sensor.client.app.CTab;
import keli.sensor.client.app.CUserBase;
import keli.sensor.client.app.CUserClient;
import keli.sensor.client.instrument.utils.Tools;
import keli.sensor.client.smartInstrument.R;

public class StartRepairProtectionActivity extends SuperActivity{

	/**
	 * Copied byte for byte into the service record and the packet header, so it must hold at least
	 * 8 bytes.
	 */
	private byte[] mGprsSnByte = null;
	
	private CUserClient mCUserClient = null;
	private String[] userNameArray = null;
	private String[] confirmSalesmanArray = null;
	
	private Spinner mSpinnerConfirmCustomer;
	private Spinner mSpinnerConfirmSalesman;
	private Button mStartRepairAndProtectBtn;
	
	/**
	 * Built once and filled in step by step by the spinner listeners and startServiceInfo before
	 * it is serialised.
	 */
	private CUserBase.SERVICE_INFO mServiceInfo = null;
	
	/**
	 * True from a successful send until a reply or the timeout; the handler does nothing while it
	 * is false.
	 */
	private boolean isSendCmdOut = false;
	private boolean isInterupted = false;
	private int mSendCmdCode = 0;
	private long mSendCmdTime = 0;
	@Override
	protected void onCreate(Bundle savedInstances) {
		super.onCreate(savedInstances);
		setContentView(R.layout.activity_start_repair_and_protection_layout);
        setCustomTitle(getString(R.string.start_repair_and_protection_title));
		mGprsSnByte = getIntent().getByteArrayExtra("gprs_sn");
		
		mCUserClient = getSmartApplication().getCUserClient();
		mServiceInfo = mCUserClient.new SERVICE_INFO();
		getUserNameInfo();
		
		// Needs userNameArray to be filled first; the one extra slot holds the logged-in user's
		// name.
		confirmSalesmanArray = new String[userNameArray.length + 1];
		
        enableTitleBackButton(R.drawable.back_arrow, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            	onBackPressed();                
            }
        });
		initView();
		
		// The field thread is created when the activity is built and polls until onDestroy.
		mThread.start();
	}
	
	private void getUserNameInfo(){
		// Users are fetched with 1-based indexes, so entry i of the array comes from
		// UserBaseInfo(i + 1).
		int userNum = mCUserClient.UserBaseInfoNum();
		userNameArray = new String[userNum];
		
		CUserBase.USER_BASE_INFO userBaseInfo = null;
		for(int i = 0 ; i < userNum ; i ++){
			userBaseInfo = mCUserClient.new USER_BASE_INFO();
			mCUserClient.UserBaseInfo(i + 1, userBaseInfo);
			userNameArray[i] = Tools.transferGbkByteToString(userBaseInfo.userName,userBaseInfo.userName.length);
		}
	}
	
	private void initView(){
		mSpinnerConfirmCustomer = (Spinner) findViewById(R.id.spinner_confirm_customer);
		ArrayAdapter<String> customerAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, userNameArray);
		mSpinnerConfirmCustomer.setAdapter(customerAdapter);
		customerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		mSpinnerConfirmCustomer.setOnItemSelectedListener(mCustomerSelectedListener);
		
		mSpinnerConfirmSalesman = (Spinner) findViewById(R.id.spinner_confirm_salesman);
		for(int i = 0 ; i < userNameArray.length ; i ++){
			confirmSalesmanArray[i] = userNameArray[i];
		}
		// The current user is always the last salesman choice, so the salesman index equals the
		// customer index for every other entry.
		confirmSalesmanArray[userNameArray.length] = getSmartApplication().getUsername();
		
		ArrayAdapter<String> salesmanAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, confirmSalesmanArray);
		mSpinnerConfirmSalesman.setAdapter(salesmanAdapter);
		salesmanAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		mSpinnerConfirmSalesman.setOnItemSelectedListener(mSalesmanSelectedListener);
		
		mStartRepairAndProtectBtn = (Button) findViewById(R.id.start_repair_and_protection_btn);
		mStartRepairAndProtectBtn.setOnClickListener(mListener);
	}
	
	private final AdapterView.OnItemSelectedListener mSalesmanSelectedListener = new AdapterView.OnItemSelectedListener() {
		@Override
		public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
			((TextView) view).setGravity(Gravity.CENTER);
			byte[] saleman = Tools.transferStringToGBKByte(confirmSalesmanArray[position]);
			// The name is copied only when CTab.ClrBytes on the field returns true, and its GBK
			// bytes must fit within checkUser or the copy throws.
			if (CTab.ClrBytes(mServiceInfo.checkUser, mServiceInfo.checkUser.length)) {
				System.arraycopy(saleman, 0, mServiceInfo.checkUser, 0, saleman.length);
			}
		}
		
		@Override
		public void onNothingSelected(AdapterView<?> adapterView) {
		}
	};
	
	private final AdapterView.OnItemSelectedListener mCustomerSelectedListener = new AdapterView.OnItemSelectedListener() {
		@Override
		public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
			((TextView) view).setGravity(Gravity.CENTER);
			byte[] customer = Tools.transferStringToGBKByte(userNameArray[position]);
			// Same rule as the salesman field: copied only when ClrBytes returns true, and it must
			// fit within personUser.
			if (CTab.ClrBytes(mServiceInfo.personUser, mServiceInfo.personUser.length)) {
				System.arraycopy(customer, 0, mServiceInfo.personUser, 0, customer.length);
			}
		}
		
		@Override
		public void onNothingSelected(AdapterView<?> adapterView) {
		}
	};
	
	private View.OnClickListener mListener = new View.OnClickListener(){

		@Override
		public void onClick(View view) {
			CUserBase.GPRS_BASE_INFO gprsBaseInfo = mCUserClient.new GPRS_BASE_INFO();
			mCUserClient.GprsBaseInfo(mGprsSnByte, gprsBaseInfo);
			// A serviceFlag of 1 shows the already-under-repair tip and sends nothing.
			if(gprsBaseInfo.serviceFlag == 1){
				showTip(getString(R.string.start_repair_device_is_repairing));
			}else{
				startServiceInfo();
			}
		}
		
	};
	
	private void startServiceInfo(){
		// Sets the creating user and the device serial before the record is serialised, so they
		// are part of the bytes that are sent.
		System.arraycopy(Tools.transferStringToGBKByte(getSmartApplication().getUsername()), 0, mServiceInfo.createUser, 0, Tools.transferStringToGBKByte(getSmartApplication().getUsername()).length);
		System.arraycopy(mGprsSnByte, 0, mServiceInfo.gprsSn, 0, mGprsSnByte.length);
		
		// The whole record is written into this buffer, but only its first 84 bytes are sent.
		byte[] serviceInfo = new byte[19604];
		mServiceInfo.Get(serviceInfo, 0); 
		byte[] temp= new byte[84];
		System.arraycopy(serviceInfo, 0, temp, 0, temp.length);
		
		String personUser = Tools.transferGbkByteToString(mServiceInfo.personUser, mServiceInfo.personUser.length);
		String checkUser = Tools.transferGbkByteToString(mServiceInfo.checkUser, mServiceInfo.checkUser.length);
		// Blocks the request when the same name is picked as customer and salesman.
		if(personUser.equals(checkUser)){
			showTip(getString(R.string.personUser_is_cannot_equal_checkUser));
		}else{
			String contentTitle = getString(R.string.start_repair_content_title, getSmartApplication().getUsername(), 
					personUser, checkUser);
			// The title is zero-padded to a fixed 512 bytes; a GBK title longer than that would
			// make the copy throw.
			byte[] contentTitleByte = new byte[512];
			System.arraycopy(Tools.transferStringToGBKByte(contentTitle), 0, contentTitleByte, 0, Tools.transferStringToGBKByte(contentTitle).length);

			// Layout: bytes 0-7 serial, 8-91 record prefix, 92-603 title, since 8 + 84 + 512 =
			// 604.
			byte[] sendData = new byte[604];
			System.arraycopy(mGprsSnByte, 0, sendData, 0, 8);
			System.arraycopy(temp, 0, sendData, 8, temp.length);
			System.arraycopy(contentTitleByte, 0, sendData, temp.length+8, contentTitleByte.length);
			if(mCUserClient.IsLogin()){
				// If the send is refused, nothing is shown and no reply is awaited.
				if(mCUserClient.SetChanelCmd(8456,sendData,0,sendData.length)){
					showWaitingDialog(StartRepairProtectionActivity.this.getString(R.string.start_repair_waitting));
					isSendCmdOut = true;
					mSendCmdCode = 8456;
					// Start time for the 5-second timeout the handler checks.
					mSendCmdTime = System.currentTimeMillis();
				}
			}else{
				showTip(getString(R.string.user_is_not_login, getSmartApplication().getUsername()));
			}
			
		}
	}
	
	private Thread mThread = new Thread(new Runnable(){

		@Override
		public void run() {
			while(!isInterupted){
				mHandler.sendEmptyMessage(0);
				try {
					Thread.sleep(10);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			// Resets the flag after the loop ends.
			isInterupted = false;
		}
		
	});

	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler(){

		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 0 && isSendCmdOut) {
				// A reply that arrives after 5000 ms is never read; the dialog closes with a
				// timeout tip.
				if(System.currentTimeMillis() - mSendCmdTime > 5 * 1000){
					hidenWaitingDialog();
					isSendCmdOut = false;
					showTip(getString(R.string.connect_server_overtime));
				}else{
					// Sized for the largest expected reply; success also requires that exactly
					// this many bytes come back.
					byte response[] = new byte[19636];
					int[] len = new int[1];
					int[] resultCode = new int[1];
					boolean res;
					// Returns false while no reply is ready, so the next 10 ms tick asks again.
					res = mCUserClient.GetChanelCmd(mSendCmdCode, response, 0, len, resultCode);
					
					if(res){
						hidenWaitingDialog();
						isSendCmdOut = false;
						byte[] realResponse = new byte[len[0]];
						
						String userName = getSmartApplication().getUsername();
						String userPassword =  getSmartApplication().getUserPassword();
						
						// The realResponse array, sized to the reported length, goes to
						// checkUserInfo with the stored credentials. A result tip appears only
						// when that call returns true.
						if (checkUserInfo(response, realResponse, userName, userPassword)) {
							// Result 0 with a full-length reply counts as success; a shorter reply
							// is reported as a failure.
							if(resultCode[0] == 0){
								if(len[0] == 19636){
									showTip(StartRepairProtectionActivity.this.getString(R.string.start_repair_success));
								}else{
									showTip(StartRepairProtectionActivity.this.getString(R.string.start_repair_fail));
								}
							}else{
								// Any non-zero result code is turned into a message by
								// getResultString.
								showTip(getResultString(resultCode[0]));
							}
						}
					}
				}
			}
		}
		
	};
	
	@Override
	protected void onDestroy() {
		// Set before the superclass teardown so the polling loop stops sending messages.
		isInterupted = true;
		super.onDestroy();
	}
}
