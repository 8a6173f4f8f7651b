/*
 * Shows the alarm messages of remote devices in a list and keeps that list current.
 * onActivityCreated wires a delete-all title button, the client object and an adapter that wraps
 * this fragment's own mLocalErrMsgData, so the fragment and the adapter edit one shared list. From
 * onResume until onStop a Timer polls the client every 500 ms, turns each alarm into an AlarmMsg
 * and, on the UI thread, replaces the list only when isCheckErrMsg finds a difference. A tap opens
 * the record screen; a long press opens HandleAlmMsgDialog, whose callbacks dismiss it and then
 * open device functions, delete the message or start analysis.
 */
package keli.sensor.client.instrument.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import keli.sensor.client.app.CTab;
import keli.sensor.client.app.CUserBase;
import keli.sensor.client.app.CUserClient;
import keli.sensor.client.instrument.activity.AlarmMsgRecordActivity;
import keli.sensor.client.instrument.activity.AlmAnalyzeActivity;
import keli.sensor.client.instrument.activity.DeviceFunctionMenuActivity;
import keli.sensor.client.instrument.activity.MainActivity;
import keli.sensor.client.instrument.obj.AlarmMsg;
import keli.sensor.client.instrument.utils.Log;
import keli.sensor.client.instrument.utils.Tools;
import keli.sensor.client.instrument.widget.HandleAlmMsgDialog;
import keli.sensor.client.smartInstrument.R;

public class AlarmMessageManagerFragment extends Fragment implements
		HandleAlmMsgDialog.HandleAlmMsgListener {
	/**
	 * Set in onActivityCreated; the listeners, the timer task and the adapter all read it, so none
	 * of them may run before that point.
	 */
	private MainActivity mActivity;
	private CUserClient mCUserClient;
	private View mAlmRootView;
	private ListView mErrMsgListView;
	private ErrorMsgListAdapter mAdapter;
	/**
	 * The adapter holds this same instance, so clearing or filling it here, or in swapData,
	 * changes what the list view shows once notifyDataSetChanged is called.
	 */
	private List<AlarmMsg> mLocalErrMsgData = new ArrayList<AlarmMsg>();
	private Timer mGetNewAlmTimer;
	/**
	 * Holds the dialog from the most recent long press; each HandleAlmMsgListener callback
	 * dismisses it before acting.
	 */
	private HandleAlmMsgDialog dialog;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The root view is inflated once and kept for later calls, so the list view is looked up
		// only on the first call.
		if (mAlmRootView == null) {
			mAlmRootView = inflater.inflate(
					R.layout.fragment_alarm_message_manager_layout, container,
					false);
			mErrMsgListView = (ListView) mAlmRootView
					.findViewById(R.id.advance_user_device_err_message_listview);

		}
		// A kept root may still sit in the container of an earlier view; Android refuses to add a
		// view that already has a parent, so it is detached first.
		ViewGroup parent = (ViewGroup) mAlmRootView.getParent();
		if (parent != null) {
			parent.removeView(mAlmRootView);
		}
		return mAlmRootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		mActivity = (MainActivity) getActivity();
		mActivity.setCustomTitle(getString(R.string.tab_message));
		mActivity.enableTitleFunctionButton(R.drawable.icon_delete_msg,
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// delete all error messages
						AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
						builder.setMessage(getString(R.string.err_msg_delete_all_message));
						builder.setPositiveButton(
								R.string.err_msg_item_delete_ok,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										// Only the local copy is cleared here; the next poll
										// refills it with whatever GetNewAlm still reports.
										mCUserClient.AckAllAlm();
										mLocalErrMsgData.clear();
										mAdapter.notifyDataSetChanged();
									}
								});
						builder.setNegativeButton(
								R.string.err_msg_item_delete_cancel, null);
						builder.create().show();
					}
				});
		mCUserClient = mActivity.getSmartApplication().getCUserClient();
		mAdapter = new ErrorMsgListAdapter(mActivity.getLayoutInflater(),
				mLocalErrMsgData);
		mErrMsgListView.setAdapter(mAdapter);

	}

	@Override
	public void onResume() {
		super.onResume();
		// A cancelled Timer cannot schedule again, so each resume cancels any old one and builds a
		// new one; onStop cancels it.
		if (mGetNewAlmTimer != null) {
			mGetNewAlmTimer.cancel();
		}
		mGetNewAlmTimer = new Timer();
		// The task first runs after 50 ms and then every 500 ms on the timer's own thread, which
		// is where receiveRemoteNewErrMsg runs.
		mGetNewAlmTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				// A fresh list per tick, so the background thread never writes to
				// mLocalErrMsgData.
				final List<AlarmMsg> data = new ArrayList<AlarmMsg>();
				data.addAll(receiveRemoteNewErrMsg());
				// The comparison, the refill and the adapter notification are posted to the UI
				// thread, where the adapter reads the shared list.
				mActivity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (isCheckErrMsg(mLocalErrMsgData, data)) {
							mLocalErrMsgData.clear();
							mLocalErrMsgData.addAll(data);
							mAdapter.notifyDataSetChanged();
						}
					}
				});
			}
		}, 50, 500);
	}

	/**
	 * Returns true when the lists differ: sizes differ, or at some index the count, code, 32-byte
	 * address, 8-byte time or 8-byte SN differ. Order counts, so the same alarms in another order
	 * are a change. Two empty lists give false, so no refresh. Example: old holds 2 alarms and new
	 * holds 3, giving true at once; the same 2 with one count going from 1 to 2 give true at that
	 * index.
	 */
	private boolean isCheckErrMsg(List<AlarmMsg> oldList, List<AlarmMsg> newList) {
		if (oldList.size() == newList.size()) {
			for (int i = 0; i < oldList.size(); i++) {
				if (oldList.get(i).getDeviceErrorMsgNum() != newList.get(i)
						.getDeviceErrorMsgNum()
						|| oldList.get(i).getDeviceErrorMsgCode() != newList
								.get(i).getDeviceErrorMsgCode())
					return true;
				else {
					if (!CTab.Equal(oldList.get(i).getDeviceAddress(), 0,
							newList.get(i).getDeviceAddress(), 0, 32)) {
						return true;
					}
					if (!CTab.Equal(oldList.get(i).getDeviceErrorMsgTime(), 0,
							newList.get(i).getDeviceErrorMsgTime(), 0, 8)) {
						return true;
					}
					if (!CTab.Equal(oldList.get(i).getDeviceSN(), 0, newList
							.get(i).getDeviceSN(), 0, 8)) {
						return true;
					}
				}
			}
		} else {
			return true;
		}
		return false;
	}

	@Override
	public void onStop() {
		super.onStop();
		// Stops polling; the next onResume builds a new Timer.
		mGetNewAlmTimer.cancel();
	}

	/**
	 * Gives -1 when CTab.CompareByteTime is true for (alarm1, alarm2), 1 when it is true the other
	 * way round, and 0 for equal times.
	 */
	private static final Comparator<AlarmMsg> RECORD_COMPARATOR = new Comparator<AlarmMsg>() {
		@Override
		public int compare(AlarmMsg alarm1, AlarmMsg alarm2) {
			// When neither time is earlier the result is 0, and Collections.sort is stable, so
			// such alarms keep their incoming order.
			return CTab.CompareByteTime(alarm1.getDeviceErrorMsgTime(),
					alarm2.getDeviceErrorMsgTime()) ? -1 : CTab.CompareByteTime(
					alarm2.getDeviceErrorMsgTime(), alarm1.getDeviceErrorMsgTime()) ? 1 : 0;
		}
	};

	/**
	 * Reads the AlarmMsg that getView stored in the row's HoldView tag and keeps the dialog in a
	 * field so the callbacks can dismiss it.
	 */
	private final View.OnLongClickListener mLongClickListener = new View.OnLongClickListener() {
		@Override
		public boolean onLongClick(View v) {
			HoldView holder = (HoldView) v.getTag();
			final AlarmMsg dem = holder.mDem;
			dialog = HandleAlmMsgDialog.newInstance(dem);
			dialog.show(getFragmentManager(), "dialog");
			return true;
		}
	};
	/**
	 * Hides the count badge on this row view only; the next getView for an alarm with a nonzero
	 * count shows it again.
	 */
	private final View.OnClickListener mListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			HoldView holder = (HoldView) v.getTag();
			final AlarmMsg dem = holder.mDem;
			holder.mErrMsgNum.setVisibility(View.GONE);
			Intent intent = new Intent(mActivity, AlarmMsgRecordActivity.class);
			intent.putExtra("dem", dem);
			startActivity(intent);
		}
	};

	/**
	 * Scans the device list from the activity and compares the first snByte.length bytes of each
	 * gprsSn. It returns the first match's devType, or 0 when none matches; getView shows 0 as a
	 * bare SN.
	 */
	private byte getDeviceTypeBySN(byte[] snByte) {
		List<CUserBase.GPRS_BASE_INFO> gprsBaseInfoList = mActivity
				.receiveRemoteDevices();
		int length = gprsBaseInfoList.size();
		for (int i = 0; i < length; i++) {
			if (CTab.Equal(snByte, 0, gprsBaseInfoList.get(i).gprsSn, 0,
					snByte.length)) {
				return gprsBaseInfoList.get(i).devType;
			}
		}
		return 0x00;
	}

	private List<AlarmMsg> receiveRemoteNewErrMsg() {
		List<AlarmMsg> remoteErrMsgData = new ArrayList<AlarmMsg>();
		// 256 slots are allocated and passed to GetNewAlm, whose return value is taken as the
		// number filled, so only that many are read. Each slot is built with mCUserClient.new
		// because ALM is an inner class bound to that client.
		CUserBase.ALM[] newAlm = new CUserBase.ALM[256];
		for (int i = 0; i < 256; i++) {
			newAlm[i] = mCUserClient.new ALM();
		}
		int newAlmNumber = mCUserClient.GetNewAlm(newAlm);
		for (int i = 0; i < newAlmNumber; i++) {
			int almNum = newAlm[i].almNum;
			CUserBase.GPRS_ALM alm = newAlm[i].alm;
			byte[] gprsSNbyte = alm.gprsSn;
			byte errCodeByte = alm.code;
			byte errAddrByte = alm.addr;
			byte[] gprsAddrByte = newAlm[i].addr;
			byte[] errTimeByte = alm.createTime;
			// The device list is fetched again for every alarm, inside the lookup.
			byte type = getDeviceTypeBySN(gprsSNbyte);
			AlarmMsg dem = new AlarmMsg(gprsSNbyte, gprsAddrByte,
					errCodeByte, errAddrByte, errTimeByte, almNum, type);
			remoteErrMsgData.add(dem);
		}
		return remoteErrMsgData;
	}

	/**
	 * On confirm, the client is told by the message's SN, and the local list drops the first
	 * element equal to dem; a later poll restores it if the client still reports it.
	 */
	private void deleteErrMsg(final AlarmMsg dem) {
		AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
		builder.setMessage(getString(R.string.err_msg_item_delete));
		builder.setPositiveButton(R.string.err_msg_item_delete_ok,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						mCUserClient.DisappearAlm(dem.getDeviceSN());
						mLocalErrMsgData.remove(dem);
						mAdapter.notifyDataSetChanged();
					}
				});
		builder.setNegativeButton(R.string.err_msg_item_delete_cancel, null);
		builder.create().show();
	}

	/**
	 * Ignored unless the fragment is resumed; otherwise it sorts the caller's list in place and
	 * then copies it into the shared list through swapData.
	 */
	public void notifyNewErrMsg(ArrayList<AlarmMsg> historyList) {
		if (isResumed()) {
			Collections.sort(historyList, RECORD_COMPARATOR);
			mAdapter.swapData(historyList);
		}
	}

	private class ErrorMsgListAdapter extends BaseAdapter {
		private LayoutInflater mInflater;
		private List<AlarmMsg> mErrMsgList;

		public ErrorMsgListAdapter(LayoutInflater inflater,
				List<AlarmMsg> errMsgList) {
			mInflater = inflater;
			mErrMsgList = errMsgList;
		}

		/**
		 * The list view is told of every swap, also of one that leaves the list empty.
		 */
		public void swapData(List<AlarmMsg> data) {
			// A null argument leaves the list empty.
			mErrMsgList.clear();
			if (data != null) {
				mErrMsgList.addAll(data);
			}
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return mErrMsgList.size();
		}

		@Override
		public AlarmMsg getItem(int position) {
			return mErrMsgList.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Every row reports id 0, so ids carry no identity.
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			HoldView holder;
			if (convertView == null) {
				convertView = mInflater.inflate(
						R.layout.list_item_alarm_message_layout, parent, false);
				holder = new HoldView();
				holder.mErrMsgSN = (TextView) convertView
						.findViewById(R.id.error_msg_sn_text);
				holder.mErrMsgTime = (TextView) convertView
						.findViewById(R.id.error_msg_time_text);
				holder.mErrMsgDeviceAddress = (TextView) convertView
						.findViewById(R.id.error_msg_address_text);
				holder.mErrMsgContent = (TextView) convertView
						.findViewById(R.id.error_msg_content_text);
				holder.mErrMsgAddr = (TextView) convertView
						.findViewById(R.id.error_msg_addr_text);
				holder.mErrMsgNum = (TextView) convertView
						.findViewById(R.id.error_msg_num_text);
				holder.mErrorIcon = (ImageView) convertView
						.findViewById(R.id.error_msg_icon);
				holder.mErrorMsgCheatTip = (TextView) convertView
						.findViewById(R.id.alm_cheat_tip);
				convertView.setTag(holder);
			} else {
				holder = (HoldView) convertView.getTag();
			}
			// Rebound on every call, because the click listeners read the message from this holder
			// rather than from the position.
			holder.mDem = mErrMsgList.get(position);
			// sn
			if (holder.mDem.getDeviceType() == 1) {
				// Type 1 and type 2 get a bracketed type label before the SN; any other type,
				// including 0 from a failed lookup, shows the bare SN.
				holder.mErrMsgSN.setText("("
						+ getString(R.string.device_type_digital) + ") "
						+ Tools.snByteToString(holder.mDem.getDeviceSN()));
			} else if (holder.mDem.getDeviceType() == 2) {
				holder.mErrMsgSN.setText("("
						+ getString(R.string.device_type_analog) + ") "
						+ Tools.snByteToString(holder.mDem.getDeviceSN()));
			} else {
				holder.mErrMsgSN.setText(Tools.snByteToString(holder.mDem.getDeviceSN()));
			}

			// time
			holder.mErrMsgTime.setText(Tools.transformByteTimeToString(holder
					.mDem.getDeviceErrorMsgTime()));
			// address
			holder.mErrMsgDeviceAddress.setText(Tools.transferGbkByteToString(
					holder.mDem.getDeviceAddress(), holder.mDem.getDeviceAddress().length));
			// low 7 bits: alarm code; high bit set: alarm raised, clear: recovered
			int code = CTab.ByteToUint8(holder.mDem.getDeviceErrorMsgCode());
			Log.i("code= " + code);
			// The configuration is keyed by the low seven bits as a decimal string: byte 0x84
			// gives code 132 and key "4". An absent key shows the no-code text.
			if (mActivity.getSmartApplication()
					.loadDefaultErrorMsgConfiguration()
					.get(String.valueOf(code & 0x7F)) != null) {
				// For these nine codes a set high bit adds the suspected-cheating tip and the
				// break icon, and a clear bit shows recovery text. Every other known code uses the
				// generic icon, with the raised or recovered suffix chosen by the high bit.
				if ((code & 0x7F) == 4 || (code & 0x7F) == 33
						|| (code & 0x7F) == 34 || (code & 0x7F) == 54
						|| (code & 0x7F) == 55 || (code & 0x7F) == 67
						|| (code & 0x7F) == 56 || (code & 0x7F) == 63
						|| (code & 0x7F) == 64) {
					if (code >= 0x80) {
						holder.mErrorMsgCheatTip
								.setText(getString(R.string.suspected_cheating));
						// Code 67 appends a fixed literal phrase after the raised suffix.
						if ((code & 0x7F) == 67) {
							holder.mErrMsgContent.setText(mActivity.getSmartApplication()
									.loadDefaultErrorMsgConfiguration()
									.get(String.valueOf(code & 0x7F))
									+ getString(R.string.err_msg_make)
									+ ",疑似雷击、强电、断路");
						} else {
							holder.mErrMsgContent.setText(mActivity.getSmartApplication()
									.loadDefaultErrorMsgConfiguration()
									.get(String.valueOf(code & 0x7F))
									+ getString(R.string.err_msg_make));
						}
						holder.mErrorIcon
								.setImageResource(R.drawable.icon_safe_break);
					} else {
						// The tip is cleared because a recycled row may still show the previous
						// row's tip.
						holder.mErrorMsgCheatTip.setText("");
						holder.mErrMsgContent.setText(mActivity.getSmartApplication()
								.loadDefaultErrorMsgConfiguration()
								.get(String.valueOf(code & 0x7F))
								+ getString(R.string.err_msg_recovery));
						holder.mErrorIcon
								.setImageResource(R.drawable.icon_safe_recovery);
					}
				} else {
					holder.mErrorMsgCheatTip.setText("");
					holder.mErrMsgContent.setText(mActivity.getSmartApplication()
							.loadDefaultErrorMsgConfiguration()
							.get(String.valueOf(code & 0x7F))
							+ (code >= 0x80 ? getString(R.string.err_msg_make)
									: getString(R.string.err_msg_recovery)));
					holder.mErrorIcon.setImageResource(R.drawable.icon_error_msg);
				}
			} else {
				holder.mErrorMsgCheatTip.setText("");
				holder.mErrMsgContent
						.setText(getString(R.string.err_msg_no_code));
				holder.mErrorIcon.setImageResource(R.drawable.icon_error_msg);
			}
			// 0x80 and 0x81 both show the device text, 0xFF shows the server text, and 1 to 16
			// fill the sensor text with that number. Any other value sets nothing, so the view
			// keeps its earlier text.
			int errAddr = CTab.ByteToUint8(holder.mDem.getDeviceAlmAddr());
			if (errAddr == 0x80) {
				holder.mErrMsgAddr.setText(getString(R.string.err_msg_device));
			} else if (errAddr == 0x81) {
				holder.mErrMsgAddr.setText(getString(R.string.err_msg_device));
			} else if (errAddr == 0xFF) {
				holder.mErrMsgAddr.setText(getString(R.string.err_msg_server));
			} else if (errAddr >= 0x01 && errAddr <= 0x10) {
				holder.mErrMsgAddr.setText(getString(R.string.err_msg_sensor,
						errAddr));
			}
			// Counts from 10 up get the wider badge background.
			if (holder.mDem.getDeviceErrorMsgNum() > 9) {
				holder.mErrMsgNum
						.setBackgroundResource(R.drawable.err_msg_num_big);
			} else {
				holder.mErrMsgNum
						.setBackgroundResource(R.drawable.err_msg_num_small);
			}
			int errMsgNum = holder.mDem.getDeviceErrorMsgNum();
			// A count of 0 hides the badge, 1 to 99 show the number, and above 99 shows "..."; for
			// example, 100 gives "...".
			if (errMsgNum != 0) {
				holder.mErrMsgNum.setVisibility(View.VISIBLE);
				if (errMsgNum > 99) {
					holder.mErrMsgNum.setText("...");
				} else {
					holder.mErrMsgNum.setText(String.valueOf(errMsgNum));
				}
			} else {
				holder.mErrMsgNum.setVisibility(View.GONE);
			}
			// The same two listener instances are attached to every row; each one finds its
			// message through the view tag.
			convertView.setOnClickListener(mListener);
			convertView.setOnLongClickListener(mLongClickListener);
			return convertView;
		}
	}

	/**
	 * Stored as the row view's tag, so a recycled row reuses its looked-up views and carries the
	 * message it shows.
	 */
	private final class HoldView {
		AlarmMsg mDem;
		TextView mErrMsgTime;
		TextView mErrMsgDeviceAddress;
		TextView mErrMsgSN;
		TextView mErrMsgContent;
		TextView mErrMsgAddr;
		TextView mErrMsgNum;
		ImageView mErrorIcon;
		TextView mErrorMsgCheatTip;
	}

	@Override
	public void turnToDeviceFunction(byte[] sn) {
		Log.i("turnToDeviceFunction");
		// Fills the device's base info for this SN, writes it into an 84-byte array from offset 0
		// and sends that array as the "gprs" extra.
		CUserBase.GPRS_BASE_INFO gbi = mCUserClient.new GPRS_BASE_INFO();
		mCUserClient.GprsBaseInfo(sn, gbi);
		byte[] gprsBaseInfoByte = new byte[84];
		gbi.Get(gprsBaseInfoByte, 0);
		dialog.dismiss();
		Intent intent = new Intent(mActivity,
				DeviceFunctionMenuActivity.class);
		intent.putExtra("gprs", gprsBaseInfoByte);
		startActivity(intent);
	}

	@Override
	public void deleteAlmMsg(AlarmMsg msg) {
		// delete msg
		dialog.dismiss();
		// The dismissed dialog is followed by the confirmation dialog; nothing is deleted until
		// that dialog is confirmed.
		deleteErrMsg(msg);
	}

	@Override
	public void analyzeAlm(byte code) {
		// analyze alm msg
		dialog.dismiss();
		Intent intent = new Intent(mActivity, AlmAnalyzeActivity.class);
		// The byte is passed on exactly as the dialog supplied it.
		intent.putExtra("err_code", code);
		Log.i("code= " + code);
		startActivity(intent);
	}
}
