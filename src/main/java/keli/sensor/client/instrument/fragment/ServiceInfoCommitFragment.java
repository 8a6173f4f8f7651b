/*
 * Lets the logged-in user either comment on a service order or acknowledge it, sends either one to
 * the server as channel command 0x2108, and waits for the reply. Both actions build the same
 * packet: an 8-byte GPRS serial prefix, the first 84 bytes of the serialized order, then a
 * 512-byte zero-padded GBK text block. An acknowledgement also replaces the last 4 header bytes
 * with a new stat. A successful send sets the wait fields and serviceInfoSort. A 10 ms timer
 * started in onResume ticks mHandler, which reads those fields, polls for the reply, times out
 * after 5 s and shows the outcome.
 */
package keli.sensor.client.instrument.fragment;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import java.util.Timer;
import java.util.TimerTask;

import keli.sensor.client.app.CUserBase;
import keli.sensor.client.app.CUserClient;
import keli.sensor.client.instrument.activity.ServiceInfoActivity;
import keli.sensor.client.instrument.utils.Tools;
import keli.sensor.client.smartInstrument.R;

public class ServiceInfoCommitFragment extends Fragment {
	
	private EditText mServiceInfoEdit = null;
	private Button mServiceInfoCommitBtn = null;
	private Button mServiceInfoAckBtn = null;
	private ServiceInfoActivity mActivity = null;
	
	/**
	 * Buttons get listeners only when this is non-null, so both send paths may dereference it
	 * without checking.
	 */
	private CUserBase.SERVICE_INFO mServiceInfo = null;
	private CUserClient mCUserClient = null;
	private Timer mTimer = null;
	/**
	 * Set only after SetChanelCmd accepts a packet; while true, every handler tick polls for the
	 * reply to mSendCmdCode and measures the timeout from mSendCmdTime.
	 */
	private boolean isSendCmdOut = false;
	private int mSendCmdCode = 0;
	private long mSendCmdTime = 0;
	/**
	 * 1 after a comment and 2 after an acknowledgement; the handler uses it to pick which result
	 * tip to show.
	 */
	private int serviceInfoSort = 0;
	

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.service_info_commit, container, false);
		mServiceInfoEdit = (EditText) view.findViewById(R.id.service_info_edit);
		mServiceInfoCommitBtn = (Button)view.findViewById(R.id.service_info_commit_btn);
		mServiceInfoAckBtn = (Button) view.findViewById(R.id.service_info_ack_btn);
		return view;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		mActivity = (ServiceInfoActivity) getActivity();
		mCUserClient = mActivity.getSmartApplication().getCUserClient();
		mServiceInfo = mActivity.getServiceInfo();
		if(mServiceInfo != null) {
			mServiceInfoCommitBtn.setOnClickListener(mListener);
			// The customer role is tested first, so a user who is both person and check user sees
			// the salesman button only once stat[0] already has bit 0x01 set.
			if(Tools.transferGbkByteToString(mServiceInfo.personUser, mServiceInfo.personUser.length).equals(mActivity.getSmartApplication().getUsername()) &&
					(mServiceInfo.stat[0]&0x01) !=0x01) {
				mServiceInfoAckBtn.setVisibility(View.VISIBLE);
				mServiceInfoAckBtn.setText(getString(R.string.service_info_customer_ack));
				mServiceInfoAckBtn.setOnClickListener(mAckListener);
			}
			else if(Tools.transferGbkByteToString(mServiceInfo.checkUser, mServiceInfo.checkUser.length).equals(mActivity.getSmartApplication().getUsername()) &&
					(mServiceInfo.stat[0]&0x02) !=0x02) {
				mServiceInfoAckBtn.setVisibility(View.VISIBLE);
				mServiceInfoAckBtn.setText(getString(R.string.service_info_salesman_ack));
				mServiceInfoAckBtn.setOnClickListener(mAckListener);
			}
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Cancelling the previous timer keeps at most one poller running across repeated resumes.
		if(mTimer != null)
			mTimer.cancel();
		mTimer = new Timer();
		// Runs on the Timer thread and only posts message 0, so the handler does all the polling
		// and UI work on its own looper.
		mTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				mHandler.sendEmptyMessage(0);
			}
		}, 10, 10);
	}
	
	@Override
	public void onStop() {
		// mTimer exists here because onResume always runs before onStop.
		mTimer.cancel();
		super.onStop();
	}

	private View.OnClickListener mListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			serviceInfoSort = 1;
			commitServiceInfo();
		}
	};
	
	private View.OnClickListener mAckListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			serviceInfoSort = 2;
			AckServiceInfo();
		}
	};
	
	//确认服务单
	private void AckServiceInfo() {
		// The order is serialized into 19604 bytes, but only its first 84-byte header is sent.
		byte[] serviceInfoByte = new byte[19604];
		mServiceInfo.Get(serviceInfoByte, 0);
		byte[] temp = new byte[84];
		System.arraycopy(serviceInfoByte, 0, temp, 0, temp.length);
		
		/***********************************************************************对stat状态位赋值并将服务反馈内容赋值******************************************/
		byte[] stat = new byte[4];
		String content = null;
		// The roles are tested in the same order as the button in onActivityCreated.
		if(Tools.transferGbkByteToString(mServiceInfo.personUser, mServiceInfo.personUser.length).equals(mActivity.getSmartApplication().getUsername()) &&
				(mServiceInfo.stat[0]&0x01) !=0x01) {
			content = getResources().getString(R.string.service_info_customer_ack_done, mActivity.getSmartApplication().getUsername());
			stat[0] = 1;
		}else if(Tools.transferGbkByteToString(mServiceInfo.checkUser, mServiceInfo.checkUser.length).equals(mActivity.getSmartApplication().getUsername())) {
			content = getResources().getString(R.string.service_info_saleman_ack_done, mActivity.getSmartApplication().getUsername());
			stat[0] = 2; // bit 1 of stat[0], where every reader looks for the salesman's mark
		}	
		
		byte[] contentByte = Tools.transferStringToGBKByte(content);
		byte[] contentByteData = new byte[512];
		System.arraycopy(contentByte, 0, contentByteData, 0, contentByte.length);
		// The stat is copied into temp[80..83]. The array is new, so only the caller's own bit is
		// sent. For example, a customer acknowledgement puts 1 at sendData[88] (8 + 80) and zeros
		// in the next three bytes.
		System.arraycopy(stat, 0, temp, temp.length - 4, stat.length);
		byte[] snByte = mActivity.getGprsSn();
		
		/*********************************************************************发送数据*******************************************************************/
		byte[] sendData = new byte[temp.length + 8 + contentByteData.length];
		// Layout: bytes 0-7 hold the serial, 8-91 the header and 92-603 the text, 604 in total; a
		// serial longer than 8 bytes would overrun into the header.
		System.arraycopy(snByte, 0, sendData, 0, snByte.length);
		System.arraycopy(temp, 0, sendData, 8, temp.length);
		System.arraycopy(contentByteData, 0, sendData, temp.length + 8, contentByteData.length);
		
		if(mCUserClient.IsLogin())
		{
			// If the client refuses the command, no wait state is entered and no tip is shown.
			if(mCUserClient.SetChanelCmd(0x2108, sendData, 0, sendData.length))
			{
				mActivity.showWaitingDialog(getString(R.string.service_info_ack_waiting));
				mSendCmdCode = 0x2108;
				mSendCmdTime = System.currentTimeMillis();
				isSendCmdOut = true;
			}
		}
		else
			mActivity.showTip(getString(R.string.user_is_not_login, mActivity.getSmartApplication().getUsername()));
	}
	
	//评论服务单
	private void commitServiceInfo() {
		String localUserName = mActivity.getSmartApplication().getUsername();//在线用户
		String editContent = mServiceInfoEdit.getEditableText().toString().trim();
		
		// Input is rejected if it is empty after trimming or longer than 300 GBK bytes; 151
		// two-byte Chinese characters make 302 bytes. The 300-byte body plus its role prefix must
		// fit the 512-byte block copied below, or arraycopy throws.
		if(editContent.equals(""))
			mActivity.showTip(getString(R.string.repair_order_contents_null));
		else if(Tools.transferStringToGBKByte(editContent).length > 300)
			mActivity.showTip(getString(R.string.repair_order_contents_over_limit));
		else {
			String content = null;
			if(mServiceInfo != null) {
				String createUser = Tools.transferGbkByteToString(mServiceInfo.createUser, mServiceInfo.createUser.length);//创建人
				String personUser = Tools.transferGbkByteToString(mServiceInfo.personUser, mServiceInfo.personUser.length);//人
				String checkUser = Tools.transferGbkByteToString(mServiceInfo.checkUser, mServiceInfo.checkUser.length);//业务员
							
				// The first match wins in the order creator, person, salesman, so a user holding
				// several roles is labelled with the earliest one.
				if(localUserName.equals(createUser)) {//创建人
					content = getString(R.string.service_info_createuser, createUser)+editContent;
				}else if(localUserName.equals(personUser)) {//人
					content = getString(R.string.service_info_personser, personUser)+editContent;
				}else if(localUserName.equals(checkUser)) {//业务员
					content = getString(R.string.service_info_checkuser, checkUser)+editContent;
				}else {//其他人
					content = getString(R.string.service_info_otheruser, localUserName)+editContent;
				}
			}

/*****************************************************整理发送数据*********************************************************************************/
			byte[] serviceInfoData = new byte[19604];
			mServiceInfo.Get(serviceInfoData, 0);
			byte[] temp = new byte[84];
			// Unlike an acknowledgement, a comment sends the header with its stat bytes unchanged.
			System.arraycopy(serviceInfoData, 0, temp, 0, temp.length);
			
			byte[] contentByte = Tools.transferStringToGBKByte(content);
			byte[] contentByteData = new byte[512];
			System.arraycopy(contentByte, 0, contentByteData, 0, contentByte.length);
			byte[] gprsSN = mActivity.getGprsSn();
			
			byte[] sendData = new byte[temp.length + 8 + contentByteData.length];
			System.arraycopy(gprsSN, 0, sendData, 0, gprsSN.length);
			System.arraycopy(temp, 0, sendData, 8, temp.length);
			System.arraycopy(contentByteData, 0, sendData, temp.length + 8, contentByteData.length);
			
			if(mCUserClient.IsLogin())
			{
				if(mCUserClient.SetChanelCmd(0x2108, sendData, 0, sendData.length))
				{
					mActivity.showWaitingDialog(getString(R.string.service_info_commit_waiting));
					mSendCmdCode = 0x2108;
					mSendCmdTime = System.currentTimeMillis();
					isSendCmdOut = true;
				}
			}
			else
				mActivity.showTip(getString(R.string.user_is_not_login, mActivity.getSmartApplication().getUsername()));
		}
	}

	
	/**
	 * Runs on the looper of the thread that created the fragment, and is ticked every 10 ms;
	 * message 0 is its only message.
	 */
	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			if(msg.what == 0) {
				if(isSendCmdOut)
				{
					// If the send happened at time t, the first tick after t + 5000 ms gives up,
					// hides the dialog and reports a server timeout.
					if(System.currentTimeMillis() - mSendCmdTime > 5000)
					{
						isSendCmdOut = false;
						mActivity.hidenWaitingDialog();
						mActivity.showTip(getString(R.string.connect_server_overtime));
					}
					else
					{
						// 0x4CB4 is 19636 bytes, which equals 32 + 19604, the reply offset below
						// plus the serialized order size.
						byte[] recvBackBuffer = new byte[0x4CB4];
						int[] recvBackBufferSize = new int[1];
						int[] errCode = new int[1];
						// False means no reply has arrived yet; the flag stays set, so the next
						// tick asks again.
						if(mCUserClient.GetChanelCmd(mSendCmdCode, recvBackBuffer, 0, recvBackBufferSize, errCode))
						{
							mActivity.hidenWaitingDialog();
							isSendCmdOut = false;

							byte[] recvBuffer = new byte[recvBackBufferSize[0]];
							String username = mActivity.getSmartApplication().getUsername();
							String password = mActivity.getSmartApplication().getUserPassword();
							// When this check fails, the reply is dropped with no tip, and the
							// dialog has already been hidden.
							if(mActivity.checkUserInfo(recvBackBuffer, recvBuffer, username, password))
							{
								if(errCode[0] == 0)
								{
									// A reply of any other length is ignored without a tip.
									if(recvBackBufferSize[0] == 0x4CB4)	
									{						
										if(mSendCmdCode == 0x2108)
										{	
											if(serviceInfoSort == 1) {
												mActivity.showTip(getString(R.string.service_info_commit_success));
											}else if(serviceInfoSort == 2) {
												CUserBase.SERVICE_INFO serviceInfo = mCUserClient.new SERVICE_INFO();
												// The returned order is read from offset 32 of
												// recvBuffer; at the required length 0x4CB4 that
												// leaves exactly 19604 bytes.
												serviceInfo.Set(recvBuffer, 32);
												
												// The role comes from the local copy of the order,
												// and the outcome comes from the stat in the reply.
												// A user who is both salesman and customer gets two
												// tips in a row.
												String checkuser = Tools.transferGbkByteToString(mServiceInfo.checkUser, mServiceInfo.checkUser.length);
												String tempName = mActivity.getSmartApplication().getUsername();
												if(checkuser.equals(tempName)) {
												
													if(Tools.byteToBitArray(serviceInfo.stat[0])[1] == 1) {//业务员
														mActivity.showTip(getString(R.string.service_info_saleman_ack_success));
													}else {
														mActivity.showTip(getString(R.string.service_info_saleman_ack_fail));
													}
													
												}
												
												if(Tools.transferGbkByteToString(mServiceInfo.personUser, mServiceInfo.personUser.length).equals(mActivity.getSmartApplication().getUsername())) {//用户
												
										
													if(Tools.byteToBitArray(serviceInfo.stat[0])[0] == 1)
														mActivity.showTip(getString(R.string.service_info_customer_ack_success));
													else {
														mActivity.showTip(getString(R.string.service_info_customer_ack_fail));
													}
												}										
											}
										}
										else
											mActivity.showTip(getString(R.string.service_info_commit_fail));
									}
								}
								else
									mActivity.showTip(mActivity.getResultString(errCode[0]));
							}
						}
					}
				}
			}
		}
	};
}
