/*
 * Shows the login screen: it fills the name and password fields from stored parameter data, and
 * offers a drop-down of stored users that fills both fields when a row is picked. Pressing login
 * validates the input and fills the shared byte buffers mUserNameByte, mUserPassByte and
 * mCustomCodeByte. A worker runnable then resolves the server host and sends message 1 to
 * mHandler, which passes the address to mCUserClient.Begin, or sends message 2 if the host is
 * unknown. A polling thread posts message 0 every second, so handleLogin checks timeout, forced
 * update, success and failure codes on the main thread. A successful check opens StartActivity.
 */
package keli.sensor.client.instrument.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

import keli.sensor.client.app.CParaInfo;
import keli.sensor.client.app.CTab;
import keli.sensor.client.app.CUserBase;
import keli.sensor.client.app.CUserClient;
import keli.sensor.client.instrument.customer.Customer;
import keli.sensor.client.instrument.net.ConnectionService;
import keli.sensor.client.instrument.utils.DataStoragedManager;
import keli.sensor.client.instrument.utils.Log;
import keli.sensor.client.instrument.utils.Tools;
import keli.sensor.client.instrument.widget.NetworkErrorDialog;
import keli.sensor.client.smartInstrument.R;

public class LoginActivity extends SuperActivity {
	
	/**
	 * Compared with the milliseconds since mStartLoginTime. Because polling runs at one-second
	 * steps, a timed-out attempt is reported roughly 10 to 11 seconds after login().
	 */
	private static final int LOGIN_OVER_TIME = 10 *  1000;
	
	//登录失败原因
	private final int LOGIN_FAIL_USERNAME_ERROR = 1;		// 用户名错误
	private final int LOGIN_FAIL_PASSWORD_ERROR = 2;		// 密码错误
	private final int LOGIN_FAIL_LOGINED_ANOTHER = 3;		// 该用户正在登录
	private final int LOGIN_FAIL_NOT_THIS_APP = 11;			// 应用未授权
	
	/**
	 * Caches the row's text view on the recycled row view, so getView looks it up only once per
	 * inflated row.
	 */
	private final class ViewHolder {
		TextView mUserNameTextView;
	}
	
	/**
	 * Lists the stored user names under the name field; picking a row copies that user's name and
	 * stored password into the edits.
	 */
	private final class DropDownAdapter extends BaseAdapter {
		
		 private LayoutInflater mInflater = null;
		 private List<String> mUserList = null;
		 
		 public DropDownAdapter(LayoutInflater inflater, List<String> list) {
			 mInflater = inflater;
			 mUserList = list;
		 }

		@Override
		public int getCount() {
			return mUserList.size();
		}

		@Override
		public String getItem(int position) {
			return mUserList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.dropdown_item_layout, parent, false);
				holder  = new ViewHolder();
				holder.mUserNameTextView = (TextView) convertView.findViewById(R.id.drop_down_item_username);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			
			holder.mUserNameTextView.setText(mUserList.get(position));
			// Set again on every bind because a recycled row can show a different position; the
			// final position captured here picks the right user.
			holder.mUserNameTextView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mUserNameEdit.setText(mUserList.get(position));

					// Matches the 16-byte password field. Unused trailing zero bytes become NUL
					// characters, which trim() strips because they are below U+0020.
					byte[] password = new byte[16];
					mParaInfo.GetPassByUser(mUserList.get(position), password);
					mUserPasswordEdit.setText(new String(password).trim());

					mDropDownPop.dismiss();
				}
			});
			
			return convertView;
		}
	}
	
	private ImageView mLogoImageView;		//动态显示不同背景
	
	private EditText mUserNameEdit;
	
	private EditText mUserPasswordEdit;
	
	private DropDownAdapter mAdapter;
	
	private ListView mUserListView;
	
	private PopupWindow mDropDownPop;
	
	
	/**
	 * Ends the polling loop in mThread once onDestroy sets it; the thread puts it back to false
	 * when it exits.
	 */
	private boolean isInterupted = false;
	
	/**
	 * True only while an attempt is running. handleLogin and message 2 check it, so polls outside
	 * an attempt do nothing.
	 */
	private boolean isLogining = false;
	private long mStartLoginTime = 0;
	
	@Override
	protected void onCreate(Bundle savedInstances) {
		super.onCreate(savedInstances);
		setContentView(R.layout.activity_login_layout);
		
		mCUserClient = getSmartApplication().getCUserClient();
		
		mParaInfo = new CParaInfo(CTab.CurPath(getApplicationContext()));
		
		// Byte 0 holds the show-password flag and byte 1 holds remember-password;
		// mCheckChangeListener writes the same two bytes.
		byte[] ParaData = new byte[132];
		mParaInfo.GetParaData(ParaData);
		
		mLogoImageView = (ImageView) findViewById(R.id.logo_img);		
		mUserNameEdit = (EditText) findViewById(R.id.edit_username);
		mUserPasswordEdit = (EditText) findViewById(R.id.edit_user_password);
		((CheckBox) findViewById(R.id.check_show_password)).setChecked(ParaData[0] != 0);
		((CheckBox) findViewById(R.id.check_remember_password)).setChecked(ParaData[1] != 0);
		mUserPasswordEdit.setInputType(ParaData[0] != 0 ? (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD) : (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD));
		
		byte[] UserName = new byte[16];
		byte[] UserPass = new byte[16];
		// Index 1 is read as the current user. The loop below also uses 1-based indices (i + 1).
		if(mParaInfo.UserInfo(1, UserName, UserPass))		//获取当前用户
		{
			mUserNameEdit.setText(new String(UserName).trim());
			if(ParaData[1] != 0)
				mUserPasswordEdit.setText(new String(UserPass).trim());
		}
		
		// Must run after the name field is filled, because the logo file name is built from that
		// name.
		initLogoImageView();
		
		((CheckBox) findViewById(R.id.check_show_password)).setOnCheckedChangeListener(mCheckChangeListener);
		((CheckBox) findViewById(R.id.check_remember_password)).setOnCheckedChangeListener(mCheckChangeListener);
		((Button) findViewById(R.id.btn_user_login)).setOnClickListener(mBtnListener);
		
		((Button) findViewById(R.id.btn_user_login)).setFocusable(true);

		((TextView) findViewById(R.id.app_local_version_text)).setText("V "+getSmartApplication().getAppVersion());

		((TextView) findViewById(R.id.app_common_problem)).setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(LoginActivity.this,CommonProblemTipActivity.class);
				startActivity(intent);

			}
		});


		List<String> data = new ArrayList<>();
		for (int i = 0; i < mParaInfo.UserNum(); i++) {
			mParaInfo.UserInfo(i+1, UserName, UserPass);
			String username = new String(UserName).trim();
			data.add(username);
		}
		
		mAdapter = new DropDownAdapter(getLayoutInflater(), data);
		mUserListView = new ListView(this);
		mUserListView.setBackgroundColor(getResources().getColor(android.R.color.white));
		mUserListView.setAdapter(mAdapter);
		
		ImageView dropDownArrow = (ImageView) findViewById(R.id.login_drop_down);
		dropDownArrow.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mDropDownPop == null) {
					// Built on the first tap rather than in onCreate, because the edit has no
					// width or height before layout. Its height is rows times the edit's height,
					// e.g. 3 users times 120 px gives 360 px; the size is fixed after this.
					mDropDownPop = new PopupWindow(mUserListView, mUserNameEdit.getWidth(), mAdapter.getCount() * mUserNameEdit.getHeight());
					// Not focusable, so the name edit keeps focus. Outside touches, onTouchEvent
					// and onBackPressed all close it.
					mDropDownPop.setFocusable(false);
					mDropDownPop.setOutsideTouchable(true);
				}
				
				if (mDropDownPop.isShowing()) {
					mDropDownPop.dismiss();
				} else {
					mDropDownPop.showAsDropDown(mUserNameEdit);
				}
			}
		});
		
		// From here mThread posts message 0 every second until onDestroy.
		mThread.start();
	}
	
	//按用户名加载缓存中的logo图片，没有则使用默认图片
	private void initLogoImageView(){
		// Builds "<name>_normallogo.jpg" in the cache directory; user "abc" gives
		// "abc_normallogo.jpg". If that file is missing or can't be decoded, the bundled logo is
		// used.
		StringBuilder sb = new StringBuilder();
		String name = mUserNameEdit.getEditableText().toString().trim();
		String ortherName = "normallogo";
		sb.append(name).append("_").append(ortherName).append(".jpg");
		String logoPic = sb.toString();
		Bitmap logoBitmap = getLoacalBitmap(DataStoragedManager.getCachePath(getApplicationContext())+ logoPic);
		if(logoBitmap != null){
			mLogoImageView.setImageBitmap(logoBitmap);
		}else{
			mLogoImageView.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.login_logo));
		}
	}
	
	/**
	 * Returns null when the file doesn't exist, because FileNotFoundException is caught, or when
	 * decodeStream can't decode it. The stream is closed in finally on both paths.
	 */
	public static Bitmap getLoacalBitmap(String url) {
		Bitmap bitmap = null;
		FileInputStream fis = null;
		try {
			fis = new FileInputStream(url);
			bitmap = BitmapFactory.decodeStream(fis);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} finally {
			if (fis != null) {
				try {
					fis.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return bitmap;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Checked on every resume, so the dialog also shows when the user comes back to the
		// screen.
		if (!getSmartApplication().isNetworkConnected()) {
			NetworkErrorDialog newwrokErrorDialo = new NetworkErrorDialog();
			newwrokErrorDialo.show(getSupportFragmentManager(), "network_error");
		}
	}
	
	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// onDestroy nulls mCUserClient, so messages still queued from the polling thread or
			// the resolver are dropped.
			if (mCUserClient == null) {
				return;
			}
			switch (msg.what) {
			case 0:
				handleLogin();
				break;
			case 1:
				Bundle data = msg.getData();
				if(mUserNameByte != null && mUserPassByte != null && mCustomCodeByte != null && data != null)
				{
					// The server address is stored in the application only when Begin accepts it.
					// If Begin refuses, isLogining stays true and the attempt ends through the
					// timeout in handleLogin.
					if(mCUserClient.Begin(mUserNameByte, mUserPassByte, mCustomCodeByte, data.getByteArray("server_ip"), data.getByteArray("server_port"), CTab.CurPath(getApplicationContext()))){
						getSmartApplication().setServerIp(data.getByteArray("server_ip"));
						getSmartApplication().setServerPort(data.getByteArray("server_port"));
					}
				}
				break;
			case 2:
				// Host resolution failed; it is reported only if the attempt hasn't already ended
				// by timeout.
				if (isLogining) {
					handleLoginFail();
					showTip(getString(R.string.err_network_connection));
				}
				break;
			default:
				break;
			}
		}
		
	};
	
	private void handleLogin() {
		if (isLogining) {
			// The timeout is tested first, so a session that logs in after 10 seconds is still
			// torn down as a failure.
			if (System.currentTimeMillis() - mStartLoginTime > LOGIN_OVER_TIME) {
				handleLoginFail();
				showTip(getString(R.string.login_server_overtime));
			} else if (mCUserClient.IsLogin()) {
				// A forced update blocks entry: the session is ended and the update dialog is
				// shown instead.
				if (checkApkMustNeedUpdate()) {
					handleLoginFail();
					mustUpdateApk();
				} else if (mCUserClient.GprsInfoOk()&&(!mCUserClient.IsBigUser() || (mCUserClient.IsBigUser() && mCUserClient.UserInfoOk()))) {
					if (((CheckBox) findViewById(R.id.check_remember_password)).isChecked()) {
						mParaInfo.RefreshUser(mUserName, mUserPass);
					} else {
						// Without "remember", five spaces are stored in place of the password;
						// trim() on the next load turns them into an empty field.
						mParaInfo.RefreshUser(mUserName, "     ");
					}

					// Cleared before finish() so any poll already queued does nothing.
					isLogining = false;
					hidenWaitingDialog();
					getSmartApplication().login(mUserName, mUserPass);
					getSmartApplication().setBigUserFlag(mCUserClient.IsBigUser());
					Intent intent = new Intent(LoginActivity.this, StartActivity.class);
					startActivity(intent);
					finish();
				}
			} else {
				// Only these four codes end the attempt at once. Any other result leaves it
				// running, so it is checked again each second until login or timeout.
				switch (mCUserClient.LoginResult()) {
				case LOGIN_FAIL_USERNAME_ERROR:
					handleLoginFail();
					showTip(getString(R.string.login_username_error));
					break;
				case LOGIN_FAIL_PASSWORD_ERROR:
					handleLoginFail();
					showTip(getString(R.string.login_password_error));
					break;
				case LOGIN_FAIL_LOGINED_ANOTHER:
					handleLoginFail();
					showTip(getString(R.string.login_server_haved_logined, mUserName));
					break;
                case LOGIN_FAIL_NOT_THIS_APP:
                    handleLoginFail();
                    showTip(getString(R.string.login_not_this_app, mUserName));
                    break;
				default:
					break;
				}
			}
		}
		
	}
	
	/**
	 * The common end of every failed attempt: it stops polling from acting, hides the waiting
	 * dialog and terminates the client session.
	 */
	private void handleLoginFail() {
		isLogining = false;
		hidenWaitingDialog();
		mCUserClient.Terminate();
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (mDropDownPop != null && mDropDownPop.isShowing()) {
			mDropDownPop.dismiss();
		}
		
		return super.onTouchEvent(event);
	}


	@Override
	public void onBackPressed() {
		if (mDropDownPop != null && mDropDownPop.isShowing()) {
			mDropDownPop.dismiss();
		} else {
			// Leaving the screen stops ConnectionService; a back press while the drop-down is open
			// only closes the drop-down.
			stopService(new Intent(LoginActivity.this, ConnectionService.class));
			super.onBackPressed();
		}
	}
	
	/**
	 * Sleeps one second, then posts message 0. An interrupt is only logged and the loop goes on;
	 * it stops once isInterupted is true.
	 */
	private Thread mThread = new Thread(
				new Runnable() {
					@Override
					public void run() {
						while (!isInterupted) {
							try {
								Thread.sleep(1000);
								mHandler.sendEmptyMessage(0);
							} catch (InterruptedException e) {
								Log.e("check login state thread is interupted exception", e);
							}
						}
						
						isInterupted = false;
					}
				});
	
	/*************************************************************/
	private CParaInfo mParaInfo =null;
	
	private CUserClient mCUserClient;
	
	private CompoundButton.OnCheckedChangeListener mCheckChangeListener = new CompoundButton.OnCheckedChangeListener() {
		
		@Override
		public void onCheckedChanged(CompoundButton checkButton, boolean isCheck) {
			// Only the show-password box changes the input type. Both boxes are saved by a
			// read-modify-write of the parameter data, which keeps every byte other than 0 and 1.
			if(checkButton.getId() == R.id.check_show_password)
				mUserPasswordEdit.setInputType(isCheck ? (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD) : (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD));
			byte [] ParaData = new byte[132];
			mParaInfo.GetParaData(ParaData);
            ParaData[0] = (byte) ( ((CheckBox)findViewById(R.id.check_show_password)).isChecked() ? 1 : 0 );
            ParaData[1] =  (byte) ( ((CheckBox)findViewById(R.id.check_remember_password)).isChecked() ? 1 : 0 );
            mParaInfo.RefreshParaData(ParaData);
		}
	}; 
	
	private View.OnClickListener mBtnListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			if(v.getId() == R.id.btn_user_login)
			{
				// Without a network the login isn't attempted; only a tip is shown.
				if( getSmartApplication().isNetworkConnected() ){
					login();
				 }else{ 
					showTip(getString(R.string.err_network_connection));
				 }
			}
		}
	};
	/************************************************************************************/
	
	private byte [] mUserNameByte = new byte[16];
	private byte [] mUserPassByte = new byte[16];
	private byte [] mCustomCodeByte = new byte[16];
	
	private String mUserName ="";
	private String mUserPass ="";
	
	/**
	 * Zeroes all three buffers so new input doesn't keep the tail of old input; without it,
	 * "abcdef" followed by "xy" would leave "xycdef".
	 */
	private void clr()
	{
		CTab.ClrBytes(mUserNameByte, mUserNameByte.length);
		CTab.ClrBytes(mUserPassByte, mUserPassByte.length);
		CTab.ClrBytes(mCustomCodeByte, mCustomCodeByte.length);
	}
	
	private void login()
	{
		// The earlier session is terminated and the buffers cleared before the fields are read
		// again.
		mCUserClient.Terminate();
		clr();

		mUserName = mUserNameEdit.getEditableText().toString().trim();		
		byte[] UserNameByte = Tools.transferStringToGBKByte(mUserName);
		// At most 15 GBK bytes are accepted, so a zero byte always ends the name inside the
		// 16-byte buffer. In GBK each Chinese character takes 2 bytes, so 8 of them (16 bytes) are
		// rejected.
		if((UserNameByte.length >= 16))
		{
			showTip(getString(R.string.usename_length_error));
			return;
		}
		System.arraycopy(UserNameByte, 0, mUserNameByte, 0, UserNameByte.length);
		
		mUserPass = mUserPasswordEdit.getEditableText().toString().trim();
		byte[] UserPassByte = Tools.transferStringToGBKByte(mUserPass);
		if((UserPassByte.length >= 16))
		{
			showTip(getString(R.string.password_length_error));
			return;
		}
		System.arraycopy(UserPassByte, 0, mUserPassByte, 0, UserPassByte.length);
		
		// After clr(), an empty trimmed field leaves byte 0 at zero, so this check catches empty
		// input.
		if(mUserNameByte[0]==0)
		{		
			showTip(getString(R.string.input_username));
			return;
		}
		if(mUserPassByte[0]==0)
		{	
			showTip(getString(R.string.input_user_password));
			return;
		}		
		// Further checks by CUserBase; a failure here is shown with the same length-error text.
		if(!CUserBase.UserOk(mUserNameByte, 0))
		{ 
			showTip(getString(R.string.usename_length_error));
			return;
		}
		if(!CUserBase.PassOk(mUserPassByte, 0))
		{			
			showTip(getString(R.string.password_length_error));
			return;
		}
		
		byte[] EncodeUserName = new byte[16];
		byte[] EncodeUserPass = new byte[16];
		CTab.SimpleEncode(mUserNameByte, 0, EncodeUserName, 0, mUserNameByte.length);
		CTab.SimpleEncode(mUserPassByte, 0, EncodeUserPass, 0, mUserPassByte.length);
		
		// The customer code is sent to Begin as GBK bytes in the same 16-byte buffer form as the
		// name and password.
		System.arraycopy(Tools.transferStringToGBKByte(Customer.CUSTOMER), 0, mCustomCodeByte, 0, Tools.transferStringToGBKByte(Customer.CUSTOMER).length);
		
		// The worker's reply reaches mHandler on the main thread only after login() returns, so
		// isLogining and mStartLoginTime are already set when the reply is handled.
		new Thread(runnable).start();
		isLogining = true;
		mStartLoginTime = System.currentTimeMillis();
		showWaitingDialog(getString(R.string.waiting_for_login));
	}
	
	private final Runnable runnable = new Runnable() {
		
		@Override
		public void run() {
			// getServerDNS fills a 64-byte host name and a 4-byte port for this user. The name is
			// resolved on this worker thread so the UI thread doesn't block; an unknown host sends
			// message 2.
			byte[] Dns_byte = new byte[64];
			byte[] Port_byte = new byte[4];
			
			mCUserClient.getServerDNS(CTab.CurPath(getApplicationContext()), mUserNameByte, Dns_byte, Port_byte);
			Message message = new Message();
			Bundle bundle = new Bundle();
			
			String dns = Tools.transferGbkByteToString(Dns_byte, Dns_byte.length);
			InetAddress inetAddress;
			try {
				inetAddress = InetAddress.getByName(dns);
				byte[] server_ip = inetAddress.getAddress();
				bundle.putByteArray("server_ip", server_ip);
				bundle.putByteArray("server_port", Port_byte);
				Log.i("server_ip= "+Tools.bytesToHexString(server_ip, " "));
				Log.i("server_port= "+CTab.BinToInt(Port_byte, 0));
				
				message.setData(bundle);
				message.what = 1;
				mHandler.sendMessage(message);
			} catch (UnknownHostException e) {
				e.printStackTrace();
				mHandler.sendEmptyMessage(2);
			}	
		}
	};
	
	/**
	 * apk更新
	 * @return 是否必须强制更新apk
	 */
	private boolean checkApkMustNeedUpdate() {

		// A forced update needs both the raw version and version/100 to be higher on the server.
		// For example, server 305 against local 299 gives 3 > 2, so the update is forced; against
		// local 301, 3 equals 3, so it is not. The download URL is stored in the application here
		// as well.
		boolean result = false;

		int newVersion = getSmartApplication().getCUserClient().AppVersion();
		byte[] url = new byte[256];
		getSmartApplication().getCUserClient().AppUrl(url);
		String apkPath = Tools.transferGbkByteToString(url, url.length);
		getSmartApplication().setApkPath(apkPath);
		int oldVersion = getSmartApplication().getClientVersionCode(LoginActivity.this);

		/** 服务器版本号除以100后大于本地版本时，必须强制更新客户端 ****/
		int newVersionCompare = newVersion/100;
		int oldVersionCompare = oldVersion/100;
		if ((newVersion > oldVersion) && (newVersionCompare>oldVersionCompare)) {
			result = true;
		}

		return result;
	}
	
	/**
	 * OK starts the upgrade service and shows a download tip; Cancel ends the whole process with
	 * System.exit(0).
	 */
	private void mustUpdateApk() {
		AlertDialog.Builder builder=new AlertDialog.Builder(LoginActivity.this);
		builder.setTitle(getString(R.string.apk_update_title));
		builder.setMessage(getString(R.string.apk_must_update_message));//设置内容
		builder.setPositiveButton(R.string.apk_load_ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				Intent intent = getSmartApplication().createUpgradIntent();
				startService(intent);
				showTip(getString(R.string.apk_download_message));
			}
		});
		builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				System.exit(0);
			}
		});
		//参数都设置完成了，创建并显示出来
		builder.create().show();
	}

	@Override
	protected void onDestroy() {
		// The polling thread exits within one second, queued messages are ignored because
		// mCUserClient is null, and the credential buffers are zeroed.
		isInterupted = true;		
		mParaInfo = null;
		mCUserClient = null;
		clr();
		super.onDestroy();
	}
	
	
}
