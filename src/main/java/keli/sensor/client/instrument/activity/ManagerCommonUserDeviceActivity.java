/*
 * Lets the user view and edit which GPRS device serial numbers are bound to one secondary user,
 * whose name arrives as a byte array in the intent. Creation sends command 8197. A well-formed
 * response fills mUserInfo and appends the bound serial numbers to mGprsSnList, which the adapter
 * copies and shows. Adding opens a multi-choice dialog of the application's devices not yet bound,
 * and deleting a row rebuilds mGprsSnList from the adapter's copy. Neither change reaches the
 * server until the modify button serializes the record, compares it with the loaded one, and sends
 * it with command 8199 after confirmation.
 */
package keli.sensor.client.instrument.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import keli.sensor.client.app.CTab;
import keli.sensor.client.app.CUserBase;
import keli.sensor.client.app.CUserClient;
import keli.sensor.client.instrument.utils.Tools;
import keli.sensor.client.instrument.widget.SelectMultiChoiceItemDialog;
import keli.sensor.client.smartInstrument.R;

public class ManagerCommonUserDeviceActivity extends SuperActivity implements
		View.OnClickListener, SelectMultiChoiceItemDialog.selectSNListener {

	private CUserBase.USER_DETAIL_INFO mUserInfo;
	private CUserClient mCUserClient;
	private byte[] mUserName;
	private ListView mListView;
	private SelectedSNListAdapter mAdapter;
	/**
	 * Remembers the exact bytes sent with 8199 so a successful response can commit them into
	 * mUserInfo.
	 */
	private byte[] mSubmittedData;
	/**
	 * Set only after a well-formed 8197 response; modifyUserInfo refuses to build a request until
	 * then.
	 */
	private boolean mUserInfoLoaded = false;

	/**
	 * The list of bound serial numbers that GetUserInfo packs into the request; the adapter keeps
	 * its own copy for display.
	 */
	private List<String> mGprsSnList = Collections
			.synchronizedList(new ArrayList<String>());

	@Override
	protected void onCreate(Bundle savedInstances) {
		super.onCreate(savedInstances);
		setContentView(R.layout.activity_manager_common_user_device_layout);
		setCustomTitle(getString(R.string.manager_commom_user_device_title));
		enableTitleBackButton(R.drawable.back_arrow,
				new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						onBackPressed();
					}
				});
		mUserName = getIntent().getByteArrayExtra("common_user_name");
		mCUserClient = getSmartApplication().getCUserClient();
		mUserInfo = mCUserClient.new USER_DETAIL_INFO();
		initView();
		mAdapter = new SelectedSNListAdapter(getLayoutInflater());
		mListView.setAdapter(mAdapter);
		syncSecondUserInfo();
	}

	private void syncSecondUserInfo() {
		// The name must be non-null and at most 16 bytes; shorter names are zero-padded to the
		// 16-byte field.
		byte[] userName = new byte[16];
		System.arraycopy(mUserName, 0, userName, 0, mUserName.length);
		sendCmdRequest(8197, userName,
				getString(R.string.waiting_for_loading_info));
	}

	/**
	 * Delegates unchanged to the base implementation.
	 */
	@Override
	protected boolean sendCmdRequest(int cmdCode, byte[] cmdData,
			String waitingMsg) {
		return super.sendCmdRequest(cmdCode, cmdData, waitingMsg);
	}

	private void initView() {
		mListView = (ListView) findViewById(R.id.common_user_owned_device_listview);
		Button addNewDeviceBtn = (Button) findViewById(R.id.add_new_device_btn);
		addNewDeviceBtn.setOnClickListener(this);
		Button modifyUserInfoBtn = (Button) findViewById(R.id.modify_user_info_btn);
		modifyUserInfoBtn.setOnClickListener(this);
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.add_new_device_btn:
			showDialog();
			break;

		case R.id.modify_user_info_btn:
			modifyUserInfo();
			break;

		default:
			break;
		}
	}

	/**
	 * Offers only devices from the application's list whose serial strings are not already in
	 * mGprsSnList. Example: known A, B, C with B bound offers A and C.
	 */
	private void showDialog() {
		List<CUserBase.GPRS_BASE_INFO> gprsList = getSmartApplication()
				.getAdvanceUserGPRSList();
		ArrayList<String> data = new ArrayList<String>();
		for (int i = 0; i < gprsList.size(); i++) {
			CUserBase.GPRS_BASE_INFO gprs = gprsList.get(i);
			String sn = Tools.snByteToString(gprs.gprsSn);
			data.add(sn);
		}
		data.removeAll(mGprsSnList);
		SelectMultiChoiceItemDialog selectSNDialog = SelectMultiChoiceItemDialog
				.newInstance(data);
		selectSNDialog.show(getSupportFragmentManager(), "select_device");
	}

	/*********************** 以下为函数功能 **************************/
	// 修改用户信息
	// 将原来保存的所有的用户信息的数据转为byte流 保存在oldData中
	// 将新的用户信息转为byte流 保存在newData
	// 比较这两个byte流，有变化时经确认后将newData提交更新
	private void modifyUserInfo() {
		// Before any record has loaded there is nothing to compare against, so this shows the
		// failure tip and asks for the record again.
		if (!mUserInfoLoaded) {
			showTip(getString(R.string.small_user_info_modify_fail));
			syncSecondUserInfo();
			return;
		}
		byte[] oldData = new byte[832];
		// The new record starts as a byte copy of the loaded one, so only the serial-number fields
		// that GetUserInfo rewrites can differ.
		mUserInfo.Get(oldData, 0);
		CUserBase.USER_DETAIL_INFO userInfo = mCUserClient.new USER_DETAIL_INFO();
		userInfo.Set(oldData, 0);
		GetUserInfo(userInfo);
		final byte[] newData = new byte[832];
		userInfo.Get(newData, 0);
		// The confirmation dialog appears when CTab.Equal returns false for the two 832-byte
		// images; otherwise the "not changed" tip is shown.
		boolean diff = CTab.Equal(oldData, 0, newData, 0,
				832);
		if (!diff) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(getString(R.string.small_user_info_modify_message));
			builder.setPositiveButton(R.string.small_user_info_modify_ok,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							ModifyUser(newData);
						}
					});
			builder.setNegativeButton(R.string.small_user_info_modify_cancel,
					null);
			builder.create().show();
		} else {
			showTip(getString(R.string.small_user_info_not_changed));
		}
	}

	// mGprsSnList里面存放的即为已经绑定到本用户的所有gprs的sn
	// 设置小用户信息时把mGprsSnList里面的sn存放到userInfo.gprsSn数组里面
	private void GetUserInfo(CUserBase.USER_DETAIL_INFO userInfo) {
		// Each entry must be a 16-character string that converts to 8 bytes, and it is written at
		// offset i*8. An entry failing the check leaves zeros in its slot but still counts toward
		// gprsNum. Example: two valid entries fill bytes 0–7 and 8–15 and set gprsNum to 2.
		byte[] sn = new byte[8];// 8
		byte[] snSets = new byte[userInfo.gprsSn.length];// byte类型的默认值为0
		short i = 0;
		for (i = 0; i < mGprsSnList.size(); i++) {
			if (mGprsSnList.get(i).length() == 16
					&& CTab.StrToBin(mGprsSnList.get(i).getBytes(), (short) 16, sn, false) == 8) {
				System.arraycopy(sn, 0, snSets, i * 8,
						8);
			}
		}
		// The whole array is overwritten, so slots past the current entries become zero rather
		// than keeping earlier serial numbers.
		System.arraycopy(snSets, 0, userInfo.gprsSn, 0, snSets.length);
		userInfo.gprsNum = (short) mGprsSnList.size();
	}

	// 将更新的信息以byte流的形式发送给服务器
	private void ModifyUser(byte[] data) {
		// Saved before sending so the response handler knows what was submitted.
		mSubmittedData = data;
		sendCmdRequest(8199, data,
				getString(R.string.waiting_for_loading_info));
	}

	/*********************** 以下为网络请求响应 **************************/

	@Override
	protected void getCmdResponse(int sendCmdCode, byte[] realResponse,
			int resultCode) {
		super.getCmdResponse(sendCmdCode, realResponse, resultCode);
		// A successful 8197 reply must be exactly 832 + 32 bytes, and the record is read from
		// offset 32; any other length with result 0 is ignored and the record stays unloaded.
		if (sendCmdCode == 8197) {
			if (resultCode == 0) {
				if (realResponse.length == (832 + 32)) {
					mUserInfo.Set(realResponse, 32);
					mUserInfoLoaded = true;
					displaySecondUserInfo(mUserInfo);
				}
			} else {
				showTip(getResultString(resultCode));
			}
		} else if (sendCmdCode == 8199) {
			if (resultCode == 0) {
				// Success also needs a 32-byte reply; mUserInfo then adopts the submitted bytes,
				// so the next modify compares against what the server accepted.
				if (realResponse.length == 32) {
					mUserInfo.Set(mSubmittedData, 0);
					showTip(getString(R.string.small_user_info_modify_success));
				} else {
					showTip(getString(R.string.small_user_info_modify_fail));
				}
			} else {
				showTip(getResultString(resultCode));
			}
		}
	}

	// 给mGprsSnList添加值，当mGprsSnList有值就会在UI上显示出来，就是那个用户绑定的gprs的sn
	// 这个地方是真正设置adapter的值
	private void displaySecondUserInfo(CUserBase.USER_DETAIL_INFO userInfo) {
		// Only the first gprsNum slots are read, and slots equal to CTab.IDLE_SN are skipped;
		// matching serial numbers are appended to mGprsSnList.
		for (int i = 0; i < userInfo.gprsNum; i++) {
			if (!CTab.Equal(CTab.IDLE_SN, 0, userInfo.gprsSn, i
					* 8, 8)) {
				mGprsSnList.add(CTab.SnToString(userInfo.gprsSn, i
						* 8, false));
			}
		}
		mAdapter.swapData(mGprsSnList);

	}

	/*********************** 以下为生命周期事件 **************************/
	@Override
	protected void onDestroy() {
		super.onDestroy();
		mUserName = null;
		mCUserClient = null;
		mUserInfo = null;
		// The list is nulled after clearing, which setSelectedSNList checks for callbacks arriving
		// after destruction.
		mGprsSnList.clear();
		mGprsSnList = null;
	}

	/*********************** 以下为Dialog回调函数 **************************/
	// 选择设备对话框确认后的回调，将选中的sn加入mGprsSnList
	@Override
	public void setSelectedSNList(List<String> snList) {
		// Callbacks arriving after onDestroy find a null list and are ignored.
		if (mGprsSnList != null) {
			mGprsSnList.addAll(snList);// mGprsSnList对应的是界面上显示的已绑定的gprs的sn
			mAdapter.swapData(mGprsSnList);
		}
	}

	/*********************** 以下为内部类 **************************/
	private class SelectedSNListAdapter extends BaseAdapter {

		// LayoutInflater：取得xml文件中的layout的view，取得layout的实例化
		private LayoutInflater mInflater;
		// 界面上显示的已绑定的GPRS的sn，由swapData赋值
		private List<String> mSnList = new ArrayList<String>();

		public SelectedSNListAdapter(LayoutInflater inflater) {
			mInflater = inflater;
		}

		@Override
		public int getCount() {
			return mSnList.size();
		}

		@Override
		public String getItem(int position) {
			return mSnList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			ViewHolder holder;

			// Rows are recycled through the ViewHolder in the tag; the fixed label text is set
			// only when a row is first inflated.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = mInflater.inflate(
						R.layout.selected_device_listview_item, parent, false);
				TextView snTip = (TextView) convertView
						.findViewById(R.id.device_SN_tip_textview);
				snTip.setText(getString(R.string.add_user_device_sn));
				holder.mSN = (TextView) convertView
						.findViewById(R.id.device_SN_textview);
				holder.mDeleteSNImg = (ImageView) convertView
						.findViewById(R.id.delete_device_sn_img);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			// 每个条目显示对应位置的sn
			holder.mSN.setText(getItem(position));

			// The delete listener is rebound on every getView so it captures the row's current
			// position.
			holder.mDeleteSNImg.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					AlertDialog.Builder builder = new AlertDialog.Builder(
							ManagerCommonUserDeviceActivity.this);
					builder.setMessage(getString(
							R.string.small_user_delete_device_message,
							getItem(position)));
					builder.setPositiveButton(
							R.string.small_user_delete_ok,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									// Removes the row from the adapter's copy, then rebuilds
									// mGprsSnList from it so both lists match; the server is
									// updated only by a later modify.
									mSnList.remove(position);
									mGprsSnList.clear();
									mGprsSnList.addAll(mSnList);
									notifyDataSetChanged();
								}
							});
					builder.setNegativeButton(
							R.string.small_user_delete_cancel, null);
					builder.create().show();
				}
			});
			return convertView;
		}

		/**
		 * Always clears the adapter's copy, but calls notifyDataSetChanged only when addAll added
		 * something. Example: passing an empty list empties the data without a notify.
		 */
		public void swapData(List<String> list) {
			mSnList.clear();
			if (list != null && mSnList.addAll(list)) {
				// 通知adapter重新通过getCount和getItem获取要显示的内容
				notifyDataSetChanged();
			}
		}
	}

	/**
	 * Caches a row's serial-number text and delete icon so getView skips repeated findViewById
	 * calls.
	 */
	private final class ViewHolder {
		TextView mSN;
		ImageView mDeleteSNImg;
	}
}
