/*
 * Shows the latest weighing records of the user's scales as a live list. While the fragment is
 * resumed, a Timer polls the client object about twice a second and converts the returned records
 * into HengMsg objects. On the UI thread it refills the shared list only when isCheckNewHeng finds
 * a difference. The adapter and the fragment hold one list instance, so every change (poll refill,
 * delete-all from the title button, long-press delete) is made in place and followed by
 * notifyDataSetChanged. A scroll listener shows a back-to-top button while the user drags downward
 * and hides it at the top. The timer task and the list callbacks use the activity, client and
 * adapter that onActivityCreated sets, which runs before onResume.
 */
package keli.sensor.client.instrument.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import keli.sensor.client.app.CTab;
import keli.sensor.client.app.CUserBase;
import keli.sensor.client.app.CUserClient;
import keli.sensor.client.instrument.activity.HengMsgHistoryActivity;
import keli.sensor.client.instrument.activity.MainActivity;
import keli.sensor.client.instrument.obj.HengMsg;
import keli.sensor.client.instrument.utils.Tools;
import keli.sensor.client.smartInstrument.R;

/**
 * Acts as the click listener for the back-to-top image and as the scroll listener for the list;
 * onActivityCreated registers both on this instance.
 */
public class HengMessageManagerFragment extends Fragment implements
		OnClickListener, OnScrollListener {
	private ListView mListView;
	/**
	 * The adapter receives this same instance. The code therefore only clears, refills or trims
	 * it, never reassigns it, since a new list would not be seen by the adapter.
	 */
	private List<HengMsg> mLocalHengMsgList = new ArrayList<HengMsg>();
	private HengMsgAdapter mAdapter;
	private ImageView mUptoTopBtn;
	/**
	 * True only while the finger drags the list. onScroll ignores callbacks while it is false, so
	 * flings do not toggle the button.
	 */
	private boolean scrollFlag = false;
	/**
	 * First visible row at the last drag step that moved; compared with the next step to tell the
	 * scroll direction.
	 */
	private int lastVisibleItemPosition = 0;
	private Timer mGetNewHengTimer;
	private MainActivity mActivity;
	private CUserClient mCUserClient;
	/**
	 * Kept across onCreateView calls so the inflated tree and the list inside it are reused when
	 * the fragment's view is recreated.
	 */
	private View mHengRootView = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflate and look up child views only once; later calls return the same tree.
		if (mHengRootView == null) {
			mHengRootView = inflater.inflate(
					R.layout.fragment_heng_message_manager_layout, container,
					false);
			mListView = (ListView) mHengRootView
					.findViewById(R.id.advance_user_device_heng_message_listview);
			mUptoTopBtn = (ImageView) mHengRootView
					.findViewById(R.id.up_to_top_btn);
		}
		// A cached view may still be attached to a container from an earlier onCreateView. Android
		// throws if a view that already has a parent is added again, so it is detached first.
		ViewGroup parent = (ViewGroup) mHengRootView.getParent();
		if (parent != null) {
			parent.removeView(mHengRootView);
		}
		return mHengRootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The cast requires the host to be MainActivity, which supplies the client object and the
		// title helpers.
		mActivity = (MainActivity) getActivity();
		mCUserClient = mActivity.getSmartApplication().getCUserClient();
		mActivity.setCustomTitle(getString(R.string.tab_heng));
		// The title button clears every record. The client is told to acknowledge all of them and
		// the shared list is emptied at once, so the list stays empty until a poll returns records
		// again.
		mActivity.enableTitleFunctionButton(R.drawable.icon_delete_msg,
				new OnClickListener() {
					@Override
					public void onClick(View v) {
						AlertDialog.Builder builder = new AlertDialog.Builder(
								mActivity);
						builder.setMessage(getString(R.string.heng_delete_all_message));
						builder.setPositiveButton(R.string.heng_delete_ok,
								new android.content.DialogInterface.OnClickListener() {

									@Override
									public void onClick(
											DialogInterface dialog, int which) {
										mCUserClient.AckAllHeng();
										mLocalHengMsgList.clear();
										mAdapter.notifyDataSetChanged();
									}
								});
						builder.setNegativeButton(R.string.heng_delete_cancel,
								null);
						builder.create().show();
					}
				});

		// The adapter gets the fragment's own list, not a copy, so whatever is put into
		// mLocalHengMsgList is what it shows after notifyDataSetChanged.
		mAdapter = new HengMsgAdapter(mActivity.getLayoutInflater(),
				mLocalHengMsgList);
		mListView.setAdapter(mAdapter);
		mUptoTopBtn.setOnClickListener(this);
		mListView.setOnScrollListener(this);
	}

	// Listview 滑动监听事件
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// Only a touch drag turns on direction tracking in onScroll; a fling or an idle state
		// turns it off.
		switch (scrollState) {
		case OnScrollListener.SCROLL_STATE_FLING:// 当用户由于之前划动屏幕并抬起手指，屏幕产生惯性滑动时
			scrollFlag = false;
			break;
		case OnScrollListener.SCROLL_STATE_IDLE:// 当屏幕停止滚动时为滚动状态0
			scrollFlag = false;
			// When scrolling stops, the button is shown if the last row is visible and hidden if
			// the first row is. When every row fits on screen both conditions hold and the later
			// check wins, so the button is hidden.
			if (mListView.getLastVisiblePosition() == (mListView.getCount() - 1)) {
				mUptoTopBtn.setVisibility(View.VISIBLE);
			}
			if (mListView.getFirstVisiblePosition() == 0) {
				mUptoTopBtn.setVisibility(View.GONE);
			}
			break;
		case OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:// 由于用户的操作，屏幕产生滚动时
			scrollFlag = true;
			break;
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// Example: a drag that moves the first visible row from 3 to 5 shows the button and stores
		// 5; dragging back to 4 hides it and stores 4. An unchanged position returns early, so the
		// stored value stays as it was.
		if (scrollFlag) {
			if (firstVisibleItem > lastVisibleItemPosition) {
				// 向下滚动
				mUptoTopBtn.setVisibility(View.VISIBLE);
			} else if (firstVisibleItem < lastVisibleItemPosition) {
				// 向上滚动
				mUptoTopBtn.setVisibility(View.GONE);
			} else {
				return;
			}
			lastVisibleItemPosition = firstVisibleItem;
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// A Timer cannot be scheduled again after cancel(), so every onResume cancels any previous
		// one and makes a new one, and onStop cancels it. The first poll comes after 50 ms, then
		// one every 500 ms (about two per second), and only while the logged-in user has
		// limitRealHeng.
		if (mGetNewHengTimer != null) {
			mGetNewHengTimer.cancel();
		}
		mGetNewHengTimer = new Timer();
		mGetNewHengTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				// Runs on the timer's background thread. The user's permission is checked on every
				// tick, so losing limitRealHeng stops updates without cancelling the timer.
				if (mActivity.getLoginedUserLimit().limitRealHeng()) {
					getNewHengMsg();
				}
			}
		}, 50, 500);
	}

	/**
	 * Runs on the timer thread. The list is refilled in place, not replaced, because the adapter
	 * holds this same list instance; the comparison, the refill and the adapter notification are
	 * posted to the UI thread.
	 */
	private void getNewHengMsg() {
		// Filled on the timer thread and captured as final so the UI-thread runnable can read it;
		// the runnable never changes it.
		final List<HengMsg> newHengMsgData = new ArrayList<HengMsg>();
		newHengMsgData.addAll(receiveRemoteHengMsg());
		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Comparing first avoids redrawing the list on every tick when nothing changed.
				if (isCheckNewHeng(mLocalHengMsgList, newHengMsgData)) {
					mLocalHengMsgList.clear();
					mLocalHengMsgList.addAll(newHengMsgData);
					mAdapter.notifyDataSetChanged();
				}
			}
		});
	}

	@Override
	public void onStop() {
		super.onStop();
		// Stops polling while the fragment is not visible; onResume creates a fresh timer.
		mGetNewHengTimer.cancel();
	}

	// 收取服务器数据
	private List<HengMsg> receiveRemoteHengMsg() {
		List<HengMsg> remoteHengData = new ArrayList<HengMsg>();
		// GetNewHeng fills HENG objects supplied by the caller, so all 256 slots are created
		// before the call. HENG is a non-static inner class, so each slot is built through the
		// mCUserClient instance. The returned count bounds the loop, and unfilled slots are
		// ignored.
		CUserBase.HENG[] newHeng = new CUserBase.HENG[256];
		for (int i = 0; i < 256; i++) { // 成员需要new 一下
			newHeng[i] = mCUserClient.new HENG();
		}
		int newHengNum = mCUserClient.GetNewHeng(newHeng);
		for (int j = 0; j < newHengNum; j++) {
			int hengNum = newHeng[j].hengNum;
			// Each field is copied into a fixed-size array owned by the new HengMsg, so the
			// message shares no arrays with the HENG slots. Address and serial copy the
			// destination length (32 and 8), so the source must be at least that long. The other
			// fields copy the source length, so the source must fit the destination.
			byte[] hengAddr = new byte[32];
			System.arraycopy(newHeng[j].addr, 0, hengAddr, 0, hengAddr.length);
			CUserBase.GPRS_HENG gprsHeng = newHeng[j].heng;
			byte[] hengSN = new byte[8];
			System.arraycopy(gprsHeng.gprsSn, 0, hengSN, 0, hengSN.length);
			byte[] hengCreateTime = new byte[8];
			System.arraycopy(gprsHeng.createTime, 0, hengCreateTime, 0,
					gprsHeng.createTime.length);
			byte[] hengCheHao = new byte[11];
			System.arraycopy(gprsHeng.hengRecord.cheHao, 0, hengCheHao, 0,
					gprsHeng.hengRecord.cheHao.length);
			byte[] hengHuoHao = new byte[19];
			System.arraycopy(gprsHeng.hengRecord.huoHao, 0, hengHuoHao, 0,
					gprsHeng.hengRecord.huoHao.length);
			byte[] hengSiBang = new byte[9];
			System.arraycopy(gprsHeng.hengRecord.siName, 0, hengSiBang, 0,
					gprsHeng.hengRecord.siName.length);
			byte[] hengChuHuo = new byte[24];
			System.arraycopy(gprsHeng.hengRecord.chuName, 0, hengChuHuo, 0,
					gprsHeng.hengRecord.chuName.length);
			byte[] hengRuHuo = new byte[24];
			System.arraycopy(gprsHeng.hengRecord.jinName, 0, hengRuHuo, 0,
					gprsHeng.hengRecord.jinName.length);
			byte[] beizhu1 = new byte[24];
			System.arraycopy(gprsHeng.hengRecord.bei1, 0, beizhu1, 0,
					gprsHeng.hengRecord.bei1.length);

			// Weights stay raw integers here; the state byte decides their unit and decimal places
			// when the row is drawn.
			int hengMaoZhong = gprsHeng.hengRecord.maoZhong;
			int hengPiZhong = gprsHeng.hengRecord.piZhong;
			int hengJingZhong = gprsHeng.hengRecord.jingZhong;
			byte hengState = gprsHeng.hengRecord.State0;
			HengMsg hengMsg = new HengMsg(hengNum, hengAddr, hengSN,
					hengCreateTime, hengCheHao, hengHuoHao, hengMaoZhong,
					hengPiZhong, hengJingZhong, hengState, hengSiBang,
					hengChuHuo, hengRuHuo, beizhu1);
			remoteHengData.add(hengMsg);
		}
		return remoteHengData;
	}

	/**
	 * Returns true when the list sizes differ, or when any pair at the same index differs in
	 * record number, in one of the three weights, or in a compared byte range. It returns false
	 * only when every pair matches. Order matters: the same records in another order count as a
	 * change. The state byte is not compared. Two empty lists give false.
	 */
	private boolean isCheckNewHeng(List<HengMsg> oldList, List<HengMsg> newList) {
		if (oldList.size() == newList.size()) {
			for (int i = 0; i < oldList.size(); i++) {
				// 判断重量信息是否改变
				if ((oldList.get(i).getHengJingZhong() != newList.get(i)
						.getHengJingZhong())
						|| (oldList.get(i).getHengMaoZhong() != newList.get(i)
								.getHengMaoZhong())
						|| (oldList.get(i).getHengNum() != newList.get(i)
								.getHengNum())
						|| (oldList.get(i).getHengPiZhong() != newList.get(i)
								.getHengPiZhong())) {
					return true;
				}
				// 判断随着的数据是否变化过
				if (!CTab.Equal(oldList.get(i).getHengAddr(), 0, newList
						.get(i).getHengAddr(), 0, 32)) {
					return true;
				}
				if (!CTab.Equal(oldList.get(i).getHengCheHao(), 0, newList
						.get(i).getHengCheHao(), 0, 12)) {
					return true;
				}
				if (!CTab.Equal(oldList.get(i).getHengCreateTime(), 0, newList
						.get(i).getHengCreateTime(), 0, 8)) {
					return true;
				}
				// Only the first 12 of the 19 huoHao bytes are compared, so a difference after
				// them does not count as a change.
				if (!CTab.Equal(oldList.get(i).getHengHuoHao(), 0, newList
						.get(i).getHengHuoHao(), 0, 12)) {
					return true;
				}
				if (!CTab.Equal(oldList.get(i).getHengSN(), 0, newList.get(i)
						.getHengSN(), 0, 8)) {
					return true;
				}
				if (!CTab.Equal(oldList.get(i).getHengSiBang(), 0, newList
						.get(i).getHengSiBang(), 0, 9)) {
					return true;
				}
				if (!CTab.Equal(oldList.get(i).getHengChuHuo(), 0, newList
						.get(i).getHengChuHuo(), 0, 24)) {
					return true;
				}
				if (!CTab.Equal(oldList.get(i).getHengRuHuo(), 0, newList
						.get(i).getHengRuHuo(), 0, 24)) {
					return true;
				}
				if (!CTab.Equal(oldList.get(i).getBeizhu1(), 0, newList.get(i)
						.getBeizhu1(), 0, 24)) {
					return true;
				}
			}
		} else {
			return true;
		}
		return false;
	}

	// 设置listview的当前位置
	private void setListViewPosition(int pos) {
		// smoothScrollToPosition exists from API level 8; older devices jump straight to the row
		// with setSelection.
		if (Build.VERSION.SDK_INT >= 8) {
			mListView.smoothScrollToPosition(pos);
		} else {
			mListView.setSelection(pos);
		}
	}

	/**
	 * Binds each HengMsg to a reused row view. It attaches a click handler that opens the history
	 * screen and a long-press handler that deletes the record.
	 */
	private final class HengMsgAdapter extends BaseAdapter {
		private LayoutInflater mInflater = null;
		private List<HengMsg> mHengMsgList = null;

		public HengMsgAdapter(LayoutInflater inflater, List<HengMsg> hengMsgList) {
			mInflater = inflater;
			mHengMsgList = hengMsgList;
		}

		@Override
		public int getCount() {
			// A null list is treated as empty.
			return mHengMsgList != null ? mHengMsgList.size() : 0;
		}

		@Override
		public HengMsg getItem(int position) {
			return mHengMsgList != null ? mHengMsgList.get(position) : null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			ViewHolder holder = null;
			// A row whose tag is not a ViewHolder is inflated anew, so only views this adapter
			// built are reused.
			if (convertView != null && convertView.getTag() instanceof ViewHolder) {
				holder = (ViewHolder) convertView.getTag();
			} else {
				convertView = mInflater.inflate(
						R.layout.list_item_heng_message_layout, parent, false);
				holder = new ViewHolder();
				holder.mHengAddrTextView = (TextView) convertView
						.findViewById(R.id.heng_addr);
				holder.mHengCheHaoTextView = (TextView) convertView
						.findViewById(R.id.heng_car_num);
				holder.mHengCreateTimeTextView = (TextView) convertView
						.findViewById(R.id.heng_create_time);
				holder.mHengHuoHaoTextView = (TextView) convertView
						.findViewById(R.id.heng_gross_num);
				holder.mHengJingZhongTextView = (TextView) convertView
						.findViewById(R.id.heng_jing_zhong_num);
				holder.mHengMaoZhongTextView = (TextView) convertView
						.findViewById(R.id.heng_mao_zhong_num);
				holder.mHengNumTextView = (TextView) convertView
						.findViewById(R.id.heng_num);
				holder.mHengPiZhongTextView = (TextView) convertView
						.findViewById(R.id.heng_pi_zhong_num);
				holder.mHengSNTextView = (TextView) convertView
						.findViewById(R.id.heng_sn);
				holder.mHengSiBangTextView = (TextView) convertView
						.findViewById(R.id.heng_si_bang);
				holder.mHengChuHuoTextView = (TextView) convertView
						.findViewById(R.id.heng_chu_huo);
				holder.mHengRuHuoTextView = (TextView) convertView
						.findViewById(R.id.heng_ru_huo);
				holder.mHengBeizhu1TextView = (TextView) convertView
						.findViewById(R.id.heng_beizhu_1);
				convertView.setTag(holder);
			}
			holder.mHengMsg = getItem(position);
			// Text fields are byte arrays decoded with Tools.transferGbkByteToString over the
			// whole array.
			holder.mHengAddrTextView.setText(Tools.transferGbkByteToString(
					holder.mHengMsg.getHengAddr(),
					holder.mHengMsg.getHengAddr().length));
			holder.mHengCheHaoTextView.setText(Tools.transferGbkByteToString(
					holder.mHengMsg.getHengCheHao(),
					holder.mHengMsg.getHengCheHao().length));
			holder.mHengCreateTimeTextView.setText(Tools
					.transformByteTimeToString(holder.mHengMsg
							.getHengCreateTime()));
			holder.mHengHuoHaoTextView.setText(Tools.transferGbkByteToString(
					holder.mHengMsg.getHengHuoHao(),
					holder.mHengMsg.getHengHuoHao().length));
			// 根据解析到的标志做出处理，如果解析出来是吨，则单位都用T,其他使用kg
			String unit;
			// Bit 0x04 of the state selects tonnes ("t") over kg. Bits 0x03 give the number of
			// decimal places (0 to 3) applied to the raw integer weights, and the four branches
			// below cover every value of those two bits. Example: state 0x06 with a raw net weight
			// of 12345 shows "123.45 ( t )", and state 0x01 shows "1234.5 ( kg )".
			byte state = holder.mHengMsg.getHengState();
			if ((state & 0x04) == 0x04) {
				unit = "t";
			} else {
				unit = "kg";
			}
			// 判断解析到的数据是否带有小数点
			if ((state & 0x03) == 0x00) {
				int jingZhongWeight, maoZhongWeight, piZhongWeight;
				jingZhongWeight = holder.mHengMsg.getHengJingZhong();
				maoZhongWeight = holder.mHengMsg.getHengMaoZhong();
				piZhongWeight = holder.mHengMsg.getHengPiZhong();
				holder.mHengJingZhongTextView.setText(new StringBuilder(String
						.format(Locale.getDefault(), "%d", jingZhongWeight))
						.append(" ( ").append(unit).append(" )").toString());
				holder.mHengMaoZhongTextView.setText(new StringBuilder(String
						.format(Locale.getDefault(), "%d", maoZhongWeight))
						.append(" ( ").append(unit).append(" )").toString());
				holder.mHengPiZhongTextView.setText(new StringBuilder(String
						.format(Locale.getDefault(), "%d", piZhongWeight))
						.append(" ( ").append(unit).append(" )").toString());
			} else if ((state & 0x03) == 0x01) {
				float jingZhongWeight, maoZhongWeight, piZhongWeight;
				// Formatting uses the device locale, so the decimal separator may be a comma.
				jingZhongWeight = holder.mHengMsg.getHengJingZhong() / 10.0F;
				maoZhongWeight = holder.mHengMsg.getHengMaoZhong() / 10.0F;
				piZhongWeight = holder.mHengMsg.getHengPiZhong() / 10.0F;
				holder.mHengJingZhongTextView.setText(new StringBuilder(String
						.format(Locale.getDefault(), "%.1f", jingZhongWeight))
						.append(" ( ").append(unit).append(" )").toString());
				holder.mHengMaoZhongTextView.setText(new StringBuilder(String
						.format(Locale.getDefault(), "%.1f", maoZhongWeight))
						.append(" ( ").append(unit).append(" )").toString());
				holder.mHengPiZhongTextView.setText(new StringBuilder(String
						.format(Locale.getDefault(), "%.1f", piZhongWeight))
						.append(" ( ").append(unit).append(" )").toString());
			} else if ((state & 0x03) == 0x02) {
				float jingZhongWeight, maoZhongWeight, piZhongWeight;
				jingZhongWeight = holder.mHengMsg.getHengJingZhong() / 100.0F;
				maoZhongWeight = holder.mHengMsg.getHengMaoZhong() / 100.0F;
				piZhongWeight = holder.mHengMsg.getHengPiZhong() / 100.0F;
				holder.mHengJingZhongTextView.setText(new StringBuilder(String
						.format(Locale.getDefault(), "%.2f", jingZhongWeight))
						.append(" ( ").append(unit).append(" )").toString());
				holder.mHengMaoZhongTextView.setText(new StringBuilder(String
						.format(Locale.getDefault(), "%.2f", maoZhongWeight))
						.append(" ( ").append(unit).append(" )").toString());
				holder.mHengPiZhongTextView.setText(new StringBuilder(String
						.format(Locale.getDefault(), "%.2f", piZhongWeight))
						.append(" ( ").append(unit).append(" )").toString());
			} else if ((state & 0x03) == 0x03) {
				float jingZhongWeight, maoZhongWeight, piZhongWeight;
				jingZhongWeight = holder.mHengMsg.getHengJingZhong() / 1000.0F;
				maoZhongWeight = holder.mHengMsg.getHengMaoZhong() / 1000.0F;
				piZhongWeight = holder.mHengMsg.getHengPiZhong() / 1000.0F;
				holder.mHengJingZhongTextView.setText(new StringBuilder(String
						.format(Locale.getDefault(), "%.3f", jingZhongWeight))
						.append(" ( ").append(unit).append(" )").toString());
				holder.mHengMaoZhongTextView.setText(new StringBuilder(String
						.format(Locale.getDefault(), "%.3f", maoZhongWeight))
						.append(" ( ").append(unit).append(" )").toString());
				holder.mHengPiZhongTextView.setText(new StringBuilder(String
						.format(Locale.getDefault(), "%.3f", piZhongWeight))
						.append(" ( ").append(unit).append(" )").toString());
			}
			holder.mHengSNTextView.setText(Tools.snByteToString(holder.mHengMsg
					.getHengSN()));
			// Counts above 9 get the wider badge background. A count of 0 hides the badge, and
			// anything above 99 is shown as "99+".
			if (holder.mHengMsg.getHengNum() > 9) {
				holder.mHengNumTextView.setBackgroundResource(R.drawable.err_msg_num_big);
			} else {
				holder.mHengNumTextView
						.setBackgroundResource(R.drawable.err_msg_num_small);
			}
			int hengNum = holder.mHengMsg.getHengNum();
			if (hengNum != 0) {
				holder.mHengNumTextView.setVisibility(View.VISIBLE);
				if (hengNum > 99) {
					holder.mHengNumTextView.setText("99+");
				} else {
					holder.mHengNumTextView.setText(String.valueOf(hengNum));
				}
			} else {
				holder.mHengNumTextView.setVisibility(View.GONE);
			}
			holder.mHengSiBangTextView.setText(Tools.transferGbkByteToString(
					holder.mHengMsg.getHengSiBang(), holder.mHengMsg
							.getHengSiBang().length));
			String chuHuoStr = Tools.transferGbkByteToString(
					holder.mHengMsg.getHengChuHuo(), holder.mHengMsg
							.getHengChuHuo().length);
			// Empty decoded text is replaced by a dash placeholder so the field is not blank; the
			// same rule is used for the goods-in and remark fields.
			if (chuHuoStr.equals("")) {
				holder.mHengChuHuoTextView.setText("— — — — — —");
			} else {
				holder.mHengChuHuoTextView.setText(chuHuoStr);
			}
			String ruHuoStr = Tools.transferGbkByteToString(holder.mHengMsg
					.getHengRuHuo(), holder.mHengMsg.getHengRuHuo().length);
			if (ruHuoStr.equals("")) {
				holder.mHengRuHuoTextView.setText("— — — — — —");
			} else {
				holder.mHengRuHuoTextView.setText(ruHuoStr);
			}
			String beiZhuStr1 = Tools.transferGbkByteToString(holder.mHengMsg
					.getBeizhu1(), holder.mHengMsg.getBeizhu1().length);
			if (beiZhuStr1.equals("")) {
				holder.mHengBeizhu1TextView.setText("— — — — — —");
			} else {
				holder.mHengBeizhu1TextView.setText(beiZhuStr1);
			}
			// 点击打开该衡器信息的历史记录
			convertView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					// The record is looked up at tap time, using the position captured when the
					// row was bound. The whole HengMsg goes to the history screen under the key
					// "hengMsg".
					HengMsg hm = getItem(position);
					Intent intent = new Intent(mActivity,
							HengMsgHistoryActivity.class);
					intent.putExtra("hengMsg", hm);
					startActivity(intent);
				}
			});
			// 长按删除该衡器信息
			convertView.setOnLongClickListener(new OnLongClickListener() {
				@Override
				public boolean onLongClick(View view) {
					AlertDialog.Builder builder = new AlertDialog.Builder(
							mActivity);
					builder.setMessage(R.string.heng_delete_message);
					builder.setPositiveButton(R.string.heng_delete_ok,
							new android.content.DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									// The client is asked to remove the record by its 8-byte
									// serial. The element is then removed from the shared list,
									// and the adapter is notified so the row disappears at once.
									HengMsg hm = getItem(position);
									// 按序列号消除该衡器信息
									byte[] hengSn = new byte[8];
									System.arraycopy(hm.getHengSN(), 0, hengSn,
											0, hm.getHengSN().length);
									mCUserClient.DisappearHeng(hengSn);
									mLocalHengMsgList.remove(hm);
									mAdapter.notifyDataSetChanged();
								}
							});
					builder.setNegativeButton(R.string.heng_delete_cancel, null);
					builder.create().show();
					// Returning true consumes the long press, so the row's click handler does not
					// also open the history screen.
					return true;
				}
			});
			return convertView;
		}
	}

	/**
	 * Caches the child views of one row and is stored as the row's tag; mHengMsg is the record
	 * most recently bound to that row.
	 */
	private final class ViewHolder {
		HengMsg mHengMsg;
		TextView mHengAddrTextView;
		TextView mHengCheHaoTextView;
		TextView mHengCreateTimeTextView;
		TextView mHengHuoHaoTextView;
		TextView mHengJingZhongTextView;
		TextView mHengMaoZhongTextView;
		TextView mHengSNTextView;
		TextView mHengNumTextView;
		TextView mHengSiBangTextView;
		TextView mHengChuHuoTextView;
		TextView mHengRuHuoTextView;
		TextView mHengBeizhu1TextView;
		TextView mHengPiZhongTextView;
	}

	@Override
	public void onClick(View v) {
		// Only the back-to-top image is registered with this listener; it scrolls back to the
		// first row.
		switch (v.getId()) {
		case R.id.up_to_top_btn:
			setListViewPosition(0);
			break;
		}
	}
}
