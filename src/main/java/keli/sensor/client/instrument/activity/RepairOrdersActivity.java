/*
 * Shows, submits and deletes the repair order of one device, identified by the serial bytes passed
 * in the intent extra "gprs_sn". On create and on the title refresh button, the activity reads the
 * device's base info, and only when its serviceFlag is 2 it sends command 8459 to read the current
 * order. The reply arrives in getCmdResponse, which decodes it into the shared mRepairInfo and
 * fills the form on the UI thread. Commit (8460) and delete (8461) are allowed or refused based on
 * client type, user limits, serviceFlag and whether mRepairInfo.userName is empty or equals the
 * logged-in user. Alarm texts picked in the common-alarm dialog come back through setChoosedAlm
 * and are appended to the contents field.
 */
package keli.sensor.client.instrument.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import keli.sensor.client.app.CUserBase;
import keli.sensor.client.app.CUserClient;
import keli.sensor.client.instrument.utils.Tools;
import keli.sensor.client.instrument.widget.ChooseCommonAlmDialog;
import keli.sensor.client.smartInstrument.R;

/**
 * 仪器在线维护工单活动类,发出工单,查看工单
 * 集成常规报警选择对话框,选择的文本填入到报警内容中,生成报修工单
 */

public class RepairOrdersActivity  extends SuperActivity implements View.OnClickListener,
																 ChooseCommonAlmDialog.choosedAlmListener {
	//repair button
	private Button mRepairOrderCommitBtn;
	private Button mRepairOrderDeleteBtn;
	//repair button
	
	//contacts people and phone and contents
	private EditText mRepairOrderContactsPeopleEditText;
	private EditText mRepairOrderContactsPhoneEditText;
	/**
	 * Holds the alarm description that commit encodes; setChoosedAlm appends picked alarm texts to
	 * it.
	 */
	private EditText mRepairOrderContentsEditText; 
	//contacts people and phone
	///select Common Alarm
	private TextView mRepairOrderCommonAlmBtn;
	///select Common Alarm
	private CUserClient mCUserClient = null;
	/**
	 * Serial bytes from the intent, used as the whole payload of commands 8459 and 8461 and
	 * written at the start of the 8460 payload, ahead of the repair block at offset 8.
	 */
	private byte[] mGprsSnByte  = null;
	
	//report order info
	private CUserBase.REPAIR_INFO mRepairInfo;
	//report order info
	
	@Override
	protected void onCreate(Bundle savedInstances){
		super.onCreate(savedInstances);
		
		// Must come before initView, whose findViewById lookups need this layout.
		setContentView(R.layout.activity_repair_order_layout);
		//set title
		setCustomTitle(getString(R.string.repair_order_title));
		//set title
		
		//receive gprs sn
		mGprsSnByte = getIntent().getByteArrayExtra("gprs_sn");
		//client
		mCUserClient = getSmartApplication().getCUserClient();
		//repair info
		mRepairInfo = mCUserClient.new REPAIR_INFO();
		
		//back up
		enableTitleBackButton(R.drawable.back_arrow, new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				RepairOrdersActivity.this.onBackPressed();
			}
		});
		//back up
		
		
		//Refresh
		enableTitleFunctionButton(R.drawable.icon_refresh_info, new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Reruns the same serviceFlag-gated read, so when the flag is not 2 the button
				// sends nothing.
				syncRepairOrder();					
			}
		});
		//Refresh
	
		
		//init view
		initView();
		
		//read repair order
		syncRepairOrder();
		
	}
	
	//sync repair order info
	private void syncRepairOrder(){
		CUserBase.GPRS_BASE_INFO  GprsBaseInfo = mCUserClient.new GPRS_BASE_INFO();
		// GprsBaseInfo fills the passed object and returns whether it succeeded; on false no read
		// is sent and the form keeps its current text.
		if (mCUserClient.GprsBaseInfo(mGprsSnByte, GprsBaseInfo)) {
			if(GprsBaseInfo.serviceFlag == 2){
				//read repair order info
				readRepairOrder();
			}
		}
		
	}
	//sync repair order info
	
	//init view
	private void initView(){
		//contacts people
		mRepairOrderContactsPeopleEditText = (EditText)findViewById(R.id.repair_order_contacts_people_edit);
		
		//contacts phone
		mRepairOrderContactsPhoneEditText = (EditText)findViewById(R.id.repair_order_contacts_phone_edit);
		
		//contents
		mRepairOrderContentsEditText = (EditText)findViewById(R.id.repair_order_contents_edit);
		
		//repair button
		mRepairOrderCommitBtn = (Button)findViewById(R.id.repair_order_contents_commit_btn);
		mRepairOrderCommitBtn.setOnClickListener(this);
		
		//delete button
		mRepairOrderDeleteBtn = (Button)findViewById(R.id.repair_order_contents_delete_btn);
		mRepairOrderDeleteBtn.setOnClickListener(this);
		
		//Common ALm
		mRepairOrderCommonAlmBtn = (TextView)findViewById(R.id.repair_order_common_alm_condition_btn);
		mRepairOrderCommonAlmBtn.setOnClickListener(this);
		
	}
	
	
	//onclick listener
	@Override
	public void onClick(View v){
		switch(v.getId()){
			//choose Common Alm 
			case R.id.repair_order_common_alm_condition_btn:
				chooseCommonAlmConditionDialog();
				break;
			case R.id.repair_order_contents_commit_btn:
				// Big users get the same no-permission tip as users whose limits forbid
				// committing.
				if (!mCUserClient.IsBigUser()) {
					if (getLoginedUserLimit().limitCommitRepairPaper()) {
						CUserBase.GPRS_BASE_INFO GprsBaseInfo = mCUserClient.new GPRS_BASE_INFO();
						// If the base info cannot be fetched, the commit press ends with no tip.
						if( mCUserClient.GprsBaseInfo(mGprsSnByte, GprsBaseInfo)){
							// Flag 1 refuses the commit. Otherwise an existing order owned by
							// someone else is refused, and an empty owner or the current user's
							// own order goes on to commit; for example owner "" commits, and owner
							// "A" with logged-in user "B" shows the tip.
							if(GprsBaseInfo.serviceFlag == 1){
								showTip(getString(R.string.repair_order_commit_no_in_protection));			
							}else
								//is System no alm record
								if(!Tools.transferGbkByteToString(mRepairInfo.userName,mRepairInfo.userName.length).equals("")
								//is alm record is not yourname	
								&& !Tools.transferGbkByteToString(mRepairInfo.userName,mRepairInfo.userName.length).equals(getSmartApplication().getUsername())){
								//if current username alm condition is exit ,will be show username
								showTip(getString(R.string.repair_order_commit_is_not_repairname,getSmartApplication().getUsername()));
									
							}else{
								commitRepairOrder();
							}
						}
					}else{
						showTip(getString(R.string.repair_order_commit_no_peimit,getSmartApplication().getUsername()));
					}
					
				}else{
					//show unAuthorization
					showTip(getString(R.string.repair_order_commit_no_peimit,getSmartApplication().getUsername()));
				}
				
				break;
			// Delete is decided in order: flag 1 refuses, an empty owner means there is no order
			// to delete, the current user's own order opens a confirm dialog, and any other owner
			// is refused.
			case R.id.repair_order_contents_delete_btn:
				CUserBase.GPRS_BASE_INFO GprsBaseInfo = mCUserClient.new GPRS_BASE_INFO();
				if(mCUserClient.GprsBaseInfo(mGprsSnByte, GprsBaseInfo)){
					if(GprsBaseInfo.serviceFlag == 1){
						//send "no for delete,Equipment in protection"
						showTip(getString(R.string.repair_order_delete_no_in_protection));
					}else
						//send "no alm info,can't delete"
						if(Tools.transferGbkByteToString(mRepairInfo.userName,mRepairInfo.userName.length).equals("")){
							showTip(getString(R.string.repair_order_delete_fail_no_record));
					}else
					
					if(Tools.transferGbkByteToString(mRepairInfo.userName,mRepairInfo.userName.length).equals(getSmartApplication().getUsername())){
						//dialog for info
						deleteRepairOrderDialog();
					}else{
						//send "isn't your person,don't delete"
						showTip(getString(R.string.repair_order_delete_is_not_repairname,getSmartApplication().getUsername()));
					}
						
				}
				
				break;
		}
	}
	
	//choose common alarm dialog
	private void chooseCommonAlmConditionDialog(){
		// The resource array is copied into an ArrayList because ChooseCommonAlmDialog.newInstance
		// takes a list.
		String[] stringArray = getResources().getStringArray(R.array.common_alm_array);
		ArrayList<String> stringList = new ArrayList<String>();
		for(String arrayString : stringArray){
			stringList.add(arrayString);
		}
		ChooseCommonAlmDialog dialog = ChooseCommonAlmDialog.newInstance(stringList);
		// The selection comes back through setChoosedAlm, which this activity implements as
		// ChooseCommonAlmDialog.choosedAlmListener.
		dialog.show(getSupportFragmentManager(), "alm");
	}
	
	//dialog to check delete
	private void deleteRepairOrderDialog(){
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(getString(R.string.repair_order_delete_message));
		// Command 8461 is sent only from the positive button; the null negative listener just
		// dismisses.
		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				//delete repair order
				deleteRepairOrder();				 
			}
		});
		builder.setNegativeButton(R.string.cancel, null);
		
		AlertDialog dialog = builder.create();
		dialog.show();
	}
	
	//cmd 
	@Override
	protected boolean sendCmdRequest(int CmdType, byte[] Params, String waitText) {
		// Only delegates to the superclass, which sends the command and later reports the result
		// through getCmdResponse.
		return super.sendCmdRequest(CmdType, Params, waitText);
	}
	
	//read repair order info
	private void readRepairOrder(){
		// The payload is just the serial; the reply is decoded in the 8459 branch of
		// getCmdResponse.
		sendCmdRequest(8459, mGprsSnByte, getString(R.string.repair_order_info_read_waiting));
	}
	
	//commit alm condition to server
	private void commitRepairOrder(){
		//get contacts people and phone and contents
		String contacts_people = mRepairOrderContactsPeopleEditText.getEditableText().toString().trim();
		// The three fields are checked in the order people, phone, contents; the first empty or
		// oversized one shows its tip and nothing is sent.
		String contacts_phone = mRepairOrderContactsPhoneEditText.getEditableText().toString().trim();
		String contents = mRepairOrderContentsEditText.getEditableText().toString().trim();
		//repair info
		CUserBase.REPAIR_INFO repairInfo = mCUserClient.new REPAIR_INFO();
		// A fresh local REPAIR_INFO is built, so mRepairInfo only changes if the server confirms
		// the commit.
		System.arraycopy(mGprsSnByte, 0, repairInfo.gprsSn, 0, mGprsSnByte.length);
		//username
		byte[] userNameByte = Tools.transferStringToGBKByte(getSmartApplication().getUsername());
		// The logged-in user is stamped as owner, which later lets the delete ownership check
		// pass.
		System.arraycopy(userNameByte, 0, repairInfo.userName, 0, userNameByte.length);
		//if repair name
		if(contacts_people.equals("")){
			//repair name can't be null
			showTip(getString(R.string.repair_order_contacts_people_is_null));
		}else{
			byte[] repairNameByte = Tools.transferStringToGBKByte(contacts_people);
			// The limit is in GBK bytes, not characters: eight Chinese characters take 2 bytes
			// each and fill exactly 16, while nine would be refused.
			if(repairNameByte.length <= 16){
				System.arraycopy(repairNameByte, 0, repairInfo.repairName, 0, repairNameByte.length);
				//repair phone
				if(contacts_phone.equals("")){
					//repair phone can't be null
					showTip(getString(R.string.repair_order_contacts_phone_is_null));
				}else{
					//get repair phone byte
					byte[] repairPhoneByte = Tools.transferStringToGBKByte(contacts_phone);
					if(repairPhoneByte.length <= 16){
						//store byte
						System.arraycopy(repairPhoneByte, 0, repairInfo.repairPhone, 0, repairPhoneByte.length);
						//alm
						if(contents.equals("")){
							//contents can't be null
							showTip(getString(R.string.repair_order_contents_null));
						}else{
							//get repair alm byte
							byte[] repairAlmByte = Tools.transferStringToGBKByte(contents);
							// Contents may take up to 2048 GBK bytes, for example 1024 Chinese
							// characters.
							if(repairAlmByte.length <= 2048){
								//store byte
								System.arraycopy(repairAlmByte, 0, repairInfo.almDesc, 0, repairAlmByte.length);
								byte[] repairinfo = new byte[2624];
								// Get serializes the whole record into the 2624-byte buffer
								// starting at offset 0.
								repairInfo.Get(repairinfo, 0);
								//send: gprs sn followed by repair info
								byte[] sendData = new byte[2632];
								System.arraycopy(mGprsSnByte, 0, sendData, 0, mGprsSnByte.length);
								// 2632 = 8 + 2624: the serial sits in bytes 0 to 7, and the
								// serialized record is placed at offset 8.
								System.arraycopy(repairinfo, 0, sendData, 8, repairinfo.length);
								sendCmdRequest(8460, sendData, getString(R.string.repair_order_commit_waiting));
							}else{
								//contents can't be over length limit
								showTip(getString(R.string.repair_order_contents_over_limit));
							}
						}
					}else{
						//repair phone can' be over length limit
						showTip(getString(R.string.repair_order_contacts_phone_over_limit));
					}
				}
			}else
				//repair name can' be over length limit
				showTip(getString(R.string.repair_order_contacts_people_over_limit));
		}
		
	}
	
	
	//delete repair order
	private void deleteRepairOrder(){
		sendCmdRequest(8461, mGprsSnByte, getString(R.string.repair_order_delete_waiting));
	}
	
	//response info
	@Override
	protected void getCmdResponse(int sendCmdCode, byte[] realResponse, int result) {
		// The superclass handling runs first, then the command-specific results below.
		super.getCmdResponse(sendCmdCode, realResponse, result);
		if (sendCmdCode == 8459) {
			if (result == 0) {
				
				// A reply of only the 32-byte header carries no order, and the form is left
				// unchanged.
				if (realResponse.length > 32) {
					//store result data, repair info starts after the 32 byte header
					byte[] repairinfo = new byte[2624];
					// The record is taken from bytes 32 to 2655 of the reply, skipping the header.
					System.arraycopy(realResponse, 32, repairinfo, 0, repairinfo.length);
					// Set decodes into the shared mRepairInfo, whose userName drives the commit
					// and delete checks in onClick.
					mRepairInfo.Set(repairinfo, 0);
					updateView(mRepairInfo);
				}
			} else
				showTip(getResultString(result));
		}else
			if(sendCmdCode == 8460){
				if (result == 0) {
					// A successful commit reply is exactly the 32-byte header.
					if (realResponse.length == 32) {
						byte[] userNameByte = Tools.transferStringToGBKByte(getSmartApplication().getUsername());
						// The local owner is recorded without a re-read, so a following delete
						// press passes the ownership check; the other displayed fields keep what
						// the user typed.
						System.arraycopy(userNameByte, 0, mRepairInfo.userName, 0, userNameByte.length);
						showTip(getString(R.string.repair_order_commit_success));
					}else
						showTip(getString(R.string.repair_order_commit_fail));
					
				} else
					showTip(getResultString(result));
				
			}else
				//delete
				if(sendCmdCode == 8461){
					if(result == 0){
						// As with commit, success is a reply of exactly 32 bytes; mRepairInfo is
						// not cleared here, so its owner stays until the next read.
						if(realResponse.length == 32){
							showTip(getString(R.string.repair_order_delete_success));
						}else
							showTip(getString(R.string.repair_order_delete_fail));
					}else{
						showTip(getResultString(result));
					}
				}
	}
	
	//updata info view
	private void updateView(final CUserBase.REPAIR_INFO repairInfo){
		// View updates are posted to the UI thread, so getCmdResponse can call this from whatever
		// thread delivers the reply.
		this.runOnUiThread(new Runnable() {
			public void run() {
				//contacts people
				mRepairOrderContactsPeopleEditText.setText(Tools.transferGbkByteToString(repairInfo.repairName, repairInfo.repairName.length));
				//repair phone
				mRepairOrderContactsPhoneEditText.setText(Tools.transferGbkByteToString(repairInfo.repairPhone, repairInfo.repairPhone.length));
				//contents
				mRepairOrderContentsEditText.setText(Tools.transferGbkByteToString(repairInfo.almDesc,repairInfo.almDesc.length));
				LinearLayout repairOrderPeopleLinearlayout = (LinearLayout)findViewById(R.id.repair_order_people_linearlayout);
				// The owner row and commit-time row are shown only after an order has been read.
				repairOrderPeopleLinearlayout.setVisibility(View.VISIBLE);
				//repair user
				TextView textView = (TextView)findViewById(R.id.repair_order_people);
				textView.setText(Tools.transferGbkByteToString(repairInfo.userName,repairInfo.userName.length));
				LinearLayout repairOrderCommitTimeLinearlayout = (LinearLayout)findViewById(R.id.repair_order_commit_time_linearlayout);
				repairOrderCommitTimeLinearlayout.setVisibility(View.VISIBLE);
				TextView repairOrderCommitTimeTextView = (TextView)findViewById(R.id.repair_order_commit_time);
				// Tools.transformByteTimeToString formats the raw report-time bytes for display.
				repairOrderCommitTimeTextView.setText(Tools.transformByteTimeToString(repairInfo.repairReportTime));
				
			}
			
		});
		
	}
	
	//clear
	@Override
	protected void onDestroy(){
		// The order record is dropped before the superclass teardown.
		mRepairInfo = null;
		super.onDestroy();
	}

	
	//set choosed CommonAlm
	@Override
	public void setChoosedAlm(List<String> choosedAlmList) {
		StringBuilder builder = new StringBuilder();
		// Each picked alarm is followed by a comma, so ["A", "B"] becomes "A,B,".
		for(int i=0;i<choosedAlmList.size();i++){
			builder.append(choosedAlmList.get(i)).append(",");
		}
		// trim removes only whitespace, so the trailing comma stays.
		final String _commonAlm = builder.toString().trim();
		
		this.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				//content
				String contents = mRepairOrderContentsEditText.getEditableText().toString().trim();
				// The alarm text is appended to the trimmed existing text with no separator; for
				// example "x" plus "A,B," gives "xA,B,".
				mRepairOrderContentsEditText.setText(contents+_commonAlm);
				
			}
		});
		
		
	}
}
