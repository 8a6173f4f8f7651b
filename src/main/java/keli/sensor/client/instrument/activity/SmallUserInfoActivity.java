/*
 * Shows one small user's details fetched from the server and opens the screens that edit them.
 * onCreate takes the user name bytes from the launching intent. onResume and the title refresh
 * button both call syncSecondUserInfo, which sends command 8197. getCmdResponse parses a matching
 * reply into a USER_DETAIL_INFO, and updateView fills the text views on the UI thread and caches
 * the company, contact and phone bytes. onClick checks the logged-in user's limits before
 * launching a child screen, and the three field editors receive those cached bytes plus the same
 * name, so they stay closed until a first reply has been shown.
 */
package keli.sensor.client.instrument.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import keli.sensor.client.app.CUserBase;
import keli.sensor.client.app.CUserClient;
import keli.sensor.client.instrument.utils.Tools;
import keli.sensor.client.smartInstrument.R;

public class SmallUserInfoActivity extends SuperActivity implements
		View.OnClickListener {

	/**
	 * Raw name bytes from the intent extra "common_user_name"; used as the request key and
	 * forwarded unchanged to every child screen.
	 */
	private byte[] mSmallUserName;

	private CUserClient mCUserClient;

	private TextView mSmallUserNameTextView;
	private TextView mSmallUserCompanyTextView;
	private TextView mSmallUserContactPeopleTextView;
	private TextView mSmallUserContactPhoneTextView;

	/**
	 * Last received company, contact and phone bytes, null until updateView runs; the modify
	 * methods use null to decide whether to open their editor at all.
	 */
	private byte[] mSmallUserCompany;
	private byte[] mSmallUserContactPeople;
	private byte[] mSmallUserContactPhone;

	@Override
	protected void onCreate(Bundle savedInstances) {
		super.onCreate(savedInstances);
		setContentView(R.layout.activity_small_user_info_layout);
		setCustomTitle(getString(R.string.title_small_user_info));
		enableTitleBackButton(R.drawable.back_arrow, new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				onBackPressed();
			}
		});
		enableTitleFunctionButton(R.drawable.icon_refresh_info,
				new View.OnClickListener() {

					@Override
					public void onClick(View view) {
						syncSecondUserInfo();
					}
				});
		mCUserClient = getSmartApplication().getCUserClient();
		mSmallUserName = this.getIntent().getByteArrayExtra("common_user_name");
		initView();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Refetches on every resume, so values changed in one of the editor screens appear on
		// return.
		syncSecondUserInfo();
	}

	private void initView() {
		mSmallUserNameTextView = (TextView) this
				.findViewById(R.id.small_user_name);
		mSmallUserCompanyTextView = (TextView) this
				.findViewById(R.id.small_user_company);
		mSmallUserCompanyTextView.setOnClickListener(this);
		mSmallUserContactPeopleTextView = (TextView) this
				.findViewById(R.id.small_user_contact_people);
		mSmallUserContactPeopleTextView.setOnClickListener(this);
		mSmallUserContactPhoneTextView = (TextView) this
				.findViewById(R.id.small_user_contact_phone);
		mSmallUserContactPhoneTextView.setOnClickListener(this);

		TextView limitAllocate = (TextView) this
				.findViewById(R.id.second_user_limit_locate);
		limitAllocate.setOnClickListener(this);

		TextView managerDevice = (TextView) this
				.findViewById(R.id.small_user_manager_device);
		managerDevice.setOnClickListener(this);
	}

	@Override
	protected boolean sendCmdRequest(int cmdCode, byte[] cmdData,
			String waitingMsg) {
		return super.sendCmdRequest(cmdCode, cmdData, waitingMsg);
	}

	@Override
	protected void getCmdResponse(int sendCmdCode, byte[] realResponse,
			int resultCode) {
		super.getCmdResponse(sendCmdCode, realResponse, resultCode);
		// 8197: detailed user information request
		if (sendCmdCode == 8197) {
			// Any nonzero result code is shown as its mapped message, while a success reply of any
			// other length is dropped without a message.
			if (resultCode == 0) {
				// 32-byte header followed by the 832-byte detail record
				if (realResponse.length == 32 + 832) {
					// mCUserClient is null only after onDestroy, and USER_DETAIL_INFO is an inner
					// class needing that instance, so this check drops a reply that arrives then.
					if (mCUserClient != null) {
						CUserBase.USER_DETAIL_INFO userDetailInfo = mCUserClient.new USER_DETAIL_INFO();
						// Copying into a fresh 832-byte array lets Set parse from offset 0: byte
						// 32 of the reply becomes byte 0 of the record.
						byte[] userDetailInfoByte = new byte[832];
						System.arraycopy(realResponse, 32, userDetailInfoByte,
								0, userDetailInfoByte.length);
						userDetailInfo.Set(userDetailInfoByte, 0);
						updateView(userDetailInfo);
					}
				}
			} else {
				showTip(getResultString(resultCode));
			}
		}
	}

	/**
	 * Pads the name to the 16-byte key the request carries, so a 5-byte name is followed by 11
	 * zero bytes. The name must be non-null and at most 16 bytes, since arraycopy throws
	 * otherwise. Returns whatever sendCmdRequest returns; the data itself arrives later through
	 * getCmdResponse.
	 */
	private boolean syncSecondUserInfo() {
		byte[] smallUserName = new byte[16];
		System.arraycopy(mSmallUserName, 0, smallUserName, 0,
				mSmallUserName.length);
		return sendCmdRequest(8197,
				smallUserName, getString(R.string.waiting_for_loading_info));
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.small_user_company:
			if (isCongfigSmallUser()) {
				modifyUserCompany();
			}
			break;
		case R.id.small_user_contact_people:
			if (isCongfigSmallUser()) {
				modifyUserContactPeople();
			}
			break;
		case R.id.small_user_contact_phone:
			if (isCongfigSmallUser()) {
				modifyUserContactPhone();
			}
			break;
		case R.id.second_user_limit_locate:
			if (isCongfigSmallUser()) {
				// Allocating limits needs a second permission on top of the one isCongfigSmallUser
				// checks, and each refusal shows its own tip.
				if (getLoginedUserLimit().limitConfigSmallUserLimit()) {
					allocateCommonUserLimit();
				} else {
					showTip(getString(R.string.no_limit_config_small_user_limit));
				}
			}
			break;
		case R.id.small_user_manager_device:
			if (isCongfigSmallUser()) {
				managerCommonUserDevice();
			}
			break;
		}
	}

	/**
	 * Returns whether the logged-in user may configure small users and shows the refusal tip
	 * itself when not, so callers need no message of their own.
	 */
	private boolean isCongfigSmallUser() {
		boolean limit;
		if (getLoginedUserLimit().limitConfigSmallUser()) {
			limit = true;
		} else {
			showTip(getString(R.string.no_limit_config_small_user));
			limit = false;
		}
		return limit;
	}

	private void modifyUserCompany() {
		// Null until the first reply has been shown, so a tap before that does nothing.
		if (mSmallUserCompany != null) {
			Intent intent = new Intent(SmallUserInfoActivity.this,
					ModifyUserCompanyActivity.class);
			intent.putExtra("small_user_company", mSmallUserCompany);
			intent.putExtra("common_user_name", mSmallUserName);
			startActivity(intent);
		}
	}

	private void modifyUserContactPeople() {
		if (mSmallUserContactPeople != null) {
			Intent intent = new Intent(SmallUserInfoActivity.this,
					ModifyUserContactPeopleActivity.class);
			intent.putExtra("small_user_contact_people", mSmallUserContactPeople);
			intent.putExtra("common_user_name", mSmallUserName);
			startActivity(intent);
		}
	}

	private void modifyUserContactPhone() {
		if (mSmallUserContactPhone != null) {
			Intent intent = new Intent(SmallUserInfoActivity.this,
					ModifyUserContactPhoneActivity.class);
			intent.putExtra("small_user_contact_phone", mSmallUserContactPhone);
			intent.putExtra("common_user_name", mSmallUserName);
			startActivity(intent);
		}
	}

	/**
	 * Needs only the name, so unlike the three field editors it can open before any reply.
	 */
	private void allocateCommonUserLimit() {
		Intent intent = new Intent(SmallUserInfoActivity.this,
				AllocateSmallUserLimitActivity.class);
		intent.putExtra("common_user_name", mSmallUserName);
		startActivity(intent);
	}

	private void managerCommonUserDevice() {
		Intent intent = new Intent(SmallUserInfoActivity.this,
				ManagerCommonUserDeviceActivity.class);
		intent.putExtra("common_user_name", mSmallUserName);
		startActivity(intent);
	}

	// Year offset from 2000, stored in the upper 7 bits of the byte
	private int getCreateYear(byte time) {
		// Collects bits 1 to 7 into data[0..6] and sums them by weight, which equals 2000 + ((time
		// & 0xFF) >> 1), range 2000 to 2127; bit 0 belongs to the month. Example: 0x15 is 0001
		// 0101, whose top seven bits 0001010 give offset 10.
		int createYear;
		byte[] temp = new byte[8];
		// Each pass stores the current lowest bit and then shifts; the sign extension of a
		// negative byte only fills bits that are never read, so all eight bits come out right.
		for (int i = 0; i < 8; i++) {
			temp[i] = (byte) (time & 1);
			time = (byte) (time >> 1);
		}
		byte[] data = new byte[7];
		for (int i = 0; i < 7; i++) {
			data[i] = temp[i + 1];
		}
		createYear = data[0] + 2000 + (data[1] << 1) + (data[2] << 2)
				+ (data[3] << 3) + (data[4] << 4) + (data[5] << 5)
				+ (data[6] << 6);
		return createYear;
	}

	// Month spans the lowest bit of the first byte and the top 3 bits of the second
	private int getCreateMonth(byte time1, byte time2) {
		int createMonth;
		// temp1 and temp2 hold bits most significant first, so temp1[7] is bit 0 of time1 and
		// temp2[0..2] are bits 7, 6 and 5 of time2. The month is bit 0 of time1 times 8 plus those
		// three bits, range 0 to 15. Example: time1 ending in 1 and time2 starting 010 gives 8 + 2
		// = 10.
		byte[] temp = new byte[4];
		byte[] temp1 = new byte[8];
		byte[] temp2 = new byte[8];
		for (int i = 0; i < 8; i++) {
			temp1[7 - i] = (byte) (time1 & 1);
			time1 = (byte) (time1 >> 1);

			temp2[7 - i] = (byte) (time2 & 1);
			time2 = (byte) (time2 >> 1);
		}
		temp[0] = temp1[7];
		temp[1] = temp2[0];
		temp[2] = temp2[1];
		temp[3] = temp2[2];

		createMonth = temp[3] + (temp[2] << 1) + (temp[1] << 2) + (temp[0] << 3);
		return createMonth;
	}

	// Day is stored in the lower 5 bits of the byte
	private int getCreateDay(byte time) {
		// Bits are stored most significant first, so temp[3..7] are bits 4 down to 0 and the sum
		// equals time & 0x1F, range 0 to 31. Example: 0x4F (0100 1111) gives 01111 = 15, while its
		// top bits 010 feed the month.
		int createDay;
		byte[] temp = new byte[8];
		for (int i = 0; i < 8; i++) {
			temp[7 - i] = (byte) (time & 1);
			time = (byte) (time >> 1);
		}

		byte[] data = new byte[5];
		for (int i = 0; i < 5; i++) {
			data[i] = temp[i + 3];
		}

		createDay = data[4] + (data[3] << 1) + (data[2] << 2)
				+ (data[1] << 3) + (data[0] << 4);
		return createDay;
	}

	/**
	 * Posts the work with runOnUiThread so the views change on the UI thread whichever thread
	 * delivered the reply; the cached byte fields are written on that thread too.
	 */
	private void updateView(CUserBase.USER_DETAIL_INFO info) {
		final CUserBase.USER_DETAIL_INFO finalInfo = info;
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				// Each field is decoded as GBK over its whole array length.
				mSmallUserNameTextView.setText(Tools.transferGbkByteToString(
						finalInfo.userName, finalInfo.userName.length));

				mSmallUserCompanyTextView
						.setText(Tools.transferGbkByteToString(
								finalInfo.company, finalInfo.company.length));

				TextView createTimeTextView = (TextView) findViewById(R.id.small_user_create_time);
				StringBuilder createTime = new StringBuilder();

				// createtime[0] and createtime[1] pack 7 year bits, 4 month bits and 5 day bits in
				// that order, split apart by the three helpers.
				String year = String.valueOf(getCreateYear(finalInfo.createtime[0]));

				String month;

				// Month and day below 10 get a leading zero, so month 3 and day 7 print as 03 and
				// 07.
				if (getCreateMonth(finalInfo.createtime[0], finalInfo.createtime[1]) < 10) {
					month = String.valueOf("0" + getCreateMonth(finalInfo.createtime[0], finalInfo.createtime[1]));
				} else {
					month = String.valueOf(getCreateMonth(finalInfo.createtime[0], finalInfo.createtime[1]));
				}

				String day;

				if (getCreateDay(finalInfo.createtime[1]) < 10) {
					day = String.valueOf("0" + getCreateDay(finalInfo.createtime[1]));
				} else {
					day = String.valueOf(getCreateDay(finalInfo.createtime[1]));
				}

				createTime.append(year).append("—").append(month).append("—")
						.append(day);

				createTimeTextView.setText(createTime.toString());

				// These cached arrays are what the editor screens receive when a field is tapped.
				mSmallUserCompany = finalInfo.company;

				mSmallUserContactPeopleTextView
						.setText(Tools.transferGbkByteToString(
								finalInfo.manager, finalInfo.manager.length));
				mSmallUserContactPeople = finalInfo.manager;

				mSmallUserContactPhoneTextView.setText(Tools
						.transferGbkByteToString(finalInfo.managerPhone,
								finalInfo.managerPhone.length));
				mSmallUserContactPhone = finalInfo.managerPhone;
			}
		});
	}

	@Override
	protected void onDestroy() {
		mCUserClient = null;
		mSmallUserName = null;
		mSmallUserCompany = null;
		mSmallUserContactPeople = null;
		mSmallUserContactPhone = null;
		super.onDestroy();
	}
}
