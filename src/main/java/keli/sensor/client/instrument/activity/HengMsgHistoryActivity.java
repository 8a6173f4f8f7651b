/*
 * Shows the stored HENG history for one device, identified by the HengMsg passed in the "hengMsg"
 * intent extra. onCreate shows that message's serial number and address. Each onResume then
 * acknowledges the device, reloads up to 256 HENG records into a shared list, and sorts them by
 * create time. It also binds a fresh adapter and installs a delete button that clears both the
 * client-side records and the list. The adapter formats each record's weights with a unit and a
 * number of decimals taken from the record's state byte.
 */
package keli.sensor.client.instrument.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import keli.sensor.client.app.CTab;
import keli.sensor.client.app.CUserBase;
import keli.sensor.client.instrument.obj.HengMsg;
import keli.sensor.client.instrument.utils.Tools;
import keli.sensor.client.smartInstrument.R;

public class HengMsgHistoryActivity extends SuperActivity {

	/**
	 * Source message from the intent; its serial number keys the acknowledge, load and delete
	 * calls to the user client.
	 */
	private HengMsg mHengMsg;
	private TextView mHengSNTextView;
	private TextView mHengAddrTextView;
	
	/**
	 * Shared by reference with the adapter, so clearing or refilling it shows on screen only after
	 * notifyDataSetChanged or a new adapter.
	 */
	private List<HengMsg> mHengHistoryList = new ArrayList<HengMsg>();
	
	private HengHistoryListAdapter mAdapter;

	@Override
	protected void onCreate(Bundle savedInstances) {
		super.onCreate(savedInstances);
		setContentView(R.layout.activity_heng_msg_history_layout);
		setCustomTitle(getString(R.string.heng_history_title));
		enableTitleBackButton(R.drawable.back_arrow, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		
		// getParcelableExtra yields null when the extra is absent; finishing inside onCreate skips
		// onStart and onResume, so the later uses of mHengMsg are not reached in that case.
		mHengMsg = getIntent().getParcelableExtra("hengMsg");
		if(mHengMsg == null) {
			finish();
		} else {
			mHengSNTextView = (TextView) findViewById(R.id.heng_history_sn_text);
			mHengAddrTextView = (TextView) findViewById(R.id.heng_history_addr_text);
			
			mHengSNTextView.setText(Tools.snByteToString(mHengMsg.getHengSN()));
			// The address bytes are decoded as GBK over the whole array length.
			mHengAddrTextView.setText(Tools.transferGbkByteToString(mHengMsg.getHengAddr(), mHengMsg.getHengAddr().length));
			
		}		
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Runs on every resume, before the history is reloaded, so returning to the screen
		// acknowledges again and refreshes the list.
		getSmartApplication().getCUserClient().AckGprsHeng(mHengMsg.getHengSN());
		
		loadHengHistory();
		ListView listview = (ListView) findViewById(R.id.heng_history_listview);
		
		// A new adapter is built on each resume, but it wraps the same list instance that
		// loadHengHistory just refilled.
		mAdapter = new HengHistoryListAdapter(getLayoutInflater(), mHengHistoryList);
		listview.setAdapter(mAdapter);
		
		enableTitleFunctionButton(R.drawable.icon_delete_msg, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AlertDialog.Builder builder = new AlertDialog.Builder(HengMsgHistoryActivity.this);
				builder.setMessage(getString(R.string.heng_history_delete));
				builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Deletes on the client side and then empties the local list in place; no
						// reload happens until the next onResume.
						getSmartApplication().getCUserClient().DelHeng(mHengMsg.getHengSN());
						mHengHistoryList.clear();
						mAdapter.notifyDataSetChanged();
					}
				});
				builder.setNegativeButton(R.string.cancel, null);
				builder.create().show();
			}
		});
	}
	
	
	
	/**
	 * GetGprsHeng fills a caller-supplied array and returns how many entries it wrote. Only the
	 * first num entries are converted, and a count of zero or less leaves the list empty. The list
	 * is cleared first so repeated resumes do not duplicate records.
	 */
	private void loadHengHistory() {
		mHengHistoryList.clear();
		CUserBase.HENG[] hengList = new CUserBase.HENG[256];
		for(int index = 0; index < hengList.length; index++) {
			// HENG is created through the client instance, so each slot is a fresh inner-class
			// object bound to that client.
			hengList[index] = getSmartApplication().getCUserClient().new HENG();
		}
		int num = getSmartApplication().getCUserClient().GetGprsHeng(mHengMsg.getHengSN(), hengList);
		for(int index = 0; index < num; index++) {
			hengHistoryInfo(hengList[index], mHengHistoryList);
		}
		Collections.sort(mHengHistoryList, RECORD_COMPARATOR);
	}
	
	/**
	 * Copies every byte field into a freshly sized array so the new HengMsg holds its own buffers.
	 * System.arraycopy throws if a source array is longer than its target. A shorter source leaves
	 * the trailing bytes zero; for example, a 6-byte addr fills bytes 0 to 5 of the 32-byte array.
	 */
	private void hengHistoryInfo(CUserBase.HENG heng, List<HengMsg> data) {
		short hengNum = heng.hengNum;
		
		byte[] hengAddr = new byte[32];
		System.arraycopy(heng.addr, 0, hengAddr, 0, heng.addr.length);
		
		CUserBase.GPRS_HENG gprsHeng = heng.heng;
		
		byte[] hengSN = new byte[8];
		System.arraycopy(gprsHeng.gprsSn, 0, hengSN, 0, gprsHeng.gprsSn.length);
		
		byte[] hengCreateTime = new byte[8];
		System.arraycopy(gprsHeng.createTime, 0, hengCreateTime, 0, gprsHeng.createTime.length);
		
		CUserBase.HENG_RECORD hengRecord = gprsHeng.hengRecord;
		
		byte[] hengCheHao = new byte[11];
		System.arraycopy(hengRecord.cheHao, 0, hengCheHao, 0, hengRecord.cheHao.length);
		
		byte[] hengHuoHao = new byte[19];
		System.arraycopy(hengRecord.huoHao, 0, hengHuoHao, 0, hengRecord.huoHao.length);
		
		byte[] hengSiBang = new byte[9];
		System.arraycopy(gprsHeng.hengRecord.siName, 0, hengSiBang, 0, gprsHeng.hengRecord.siName.length);
		
		byte[] hengChuHuo = new byte[24];
		System.arraycopy(gprsHeng.hengRecord.chuName, 0, hengChuHuo, 0, gprsHeng.hengRecord.chuName.length);
		
		byte[] hengRuHuo = new byte[24];
		System.arraycopy(gprsHeng.hengRecord.jinName, 0, hengRuHuo, 0, gprsHeng.hengRecord.jinName.length);
		
		byte[] hengBeizhu1 = new byte[24];
		System.arraycopy(gprsHeng.hengRecord.bei1, 0, hengBeizhu1, 0, gprsHeng.hengRecord.bei1.length);
		
		// Weights stay as raw integers here; getView scales them using the decimal bits of the
		// state byte.
		int hengMaoZhong = hengRecord.maoZhong;
		int hengPiZhong = hengRecord.piZhong;
		int hengJingZhong = hengRecord.jingZhong;
		
		// State0 carries the unit bit and the two decimal-count bits that getView decodes.
		byte hengState = hengRecord.State0;
		
		HengMsg hengMsg = new HengMsg(hengNum, hengAddr, hengSN, hengCreateTime, hengCheHao, hengHuoHao,
				hengMaoZhong, hengPiZhong, hengJingZhong, hengState, hengSiBang, hengChuHuo, hengRuHuo, hengBeizhu1);
		data.add(hengMsg);
	}

	private static final Comparator<HengMsg> RECORD_COMPARATOR = new Comparator<HengMsg>() {
		@Override
		public int compare(HengMsg hm1, HengMsg hm2) {
			// Order depends only on CTab.CompareByteTime applied to the two create times, checked
			// both ways so that equal times are reported as equal.
			boolean first = CTab.CompareByteTime(hm1.getHengCreateTime(), hm2.getHengCreateTime());
			boolean second = CTab.CompareByteTime(hm2.getHengCreateTime(), hm1.getHengCreateTime());
			if (first == second) {
				return 0;
			}
			// When CompareByteTime is true only for (hm1, hm2), hm1 sorts before hm2;
			// Collections.sort is stable, so records with equal times keep their load order.
			return first ? -1 : 1;
		}
	};

	/**
	 * Reads mHengHistory live, so its count and items always match the activity's list at the
	 * moment the ListView asks.
	 */
	private final class HengHistoryListAdapter extends BaseAdapter {
		private LayoutInflater mInflater = null;
		private List<HengMsg> mHengHistory = null;

		public HengHistoryListAdapter(LayoutInflater inflater, List<HengMsg> list) {
			mInflater = inflater;
			mHengHistory = list;
		}

		@Override
		public int getCount() {
			return mHengHistory.size();
		}

		@Override
		public HengMsg getItem(int position) {
			return mHengHistory.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Every row reports id 0; nothing here depends on stable ids.
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// A row view is inflated and its child views looked up only once; recycled views get
			// their holder back from the tag.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.list_item_history_heng_message_layout, parent, false);
				holder = new ViewHolder();  
				holder.mHengCheHaoTextView = (TextView) convertView.findViewById(R.id.heng_history_car_num);
				holder.mHengCreateTimeTextView = (TextView) convertView.findViewById(R.id.heng_history_create_time);
				holder.mHengHuoHaoTextView = (TextView) convertView.findViewById(R.id.heng_history_gross_num);
				holder.mHengJingZhongTextView = (TextView) convertView.findViewById(R.id.heng_history_jing_zhong_num);
				holder.mHengMaoZhongTextView = (TextView) convertView.findViewById(R.id.heng_history_mao_zhong_num);
				holder.mHengPiZhongTextView = (TextView) convertView.findViewById(R.id.heng_history_pi_zhong_num);
				
				holder.mHengSiBangTextView = (TextView) convertView.findViewById(R.id.heng_si_bang_name);
				holder.mHengChuHuoTextView = (TextView) convertView.findViewById(R.id.heng_chu_huo_name);
				holder.mHengRuHuoTextView = (TextView) convertView.findViewById(R.id.heng_ru_huo_name);
				holder.mHengBeizhu1TextView = (TextView) convertView.findViewById(R.id.heng_beizhu_1);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			
			// The holder's message is replaced on every bind, because a recycled view may have
			// shown a different record.
			holder.mHengMsg = getItem(position);
			holder.mHengCheHaoTextView.setText(Tools.transferGbkByteToString(holder.mHengMsg.getHengCheHao(), holder.mHengMsg.getHengCheHao().length));
			holder.mHengCreateTimeTextView.setText(Tools.transformByteTimeToString(holder.mHengMsg.getHengCreateTime()));
			holder.mHengHuoHaoTextView.setText(Tools.transferGbkByteToString(holder.mHengMsg.getHengHuoHao(), holder.mHengMsg.getHengHuoHao().length));
			
			
			
			// Bit 0x04 selects tonnes over kilograms, and the low two bits (0 to 3) give the
			// number of decimals, with the raw value divided by 10 to that power. The four
			// branches cover every value of the two-bit mask, so one of them always runs. Example:
			// net 12345 with state 0x06 gives unit "t" and 0x06 & 0x03 = 2, shown as "123.45 ( t
			// )".
			byte unitState = holder.mHengMsg.getHengState();
			String unit = "";
			if((unitState & 0x04) == 4) {
				unit = "t";
			} else {
				unit = "kg";
			}

			if((unitState & 0x03) == 0) {
				holder.mHengJingZhongTextView.setText((String.format(Locale.getDefault(), "%d", holder.mHengMsg.getHengJingZhong())) + " ( " + unit + " )");
				holder.mHengMaoZhongTextView.setText((String.format(Locale.getDefault(), "%d", holder.mHengMsg.getHengMaoZhong())) + " ( " + unit + " )");
				holder.mHengPiZhongTextView.setText((String.format(Locale.getDefault(), "%d", holder.mHengMsg.getHengPiZhong())) + " ( " + unit + " )");
			} else if ((unitState & 0x03) == 1) {
				holder.mHengJingZhongTextView.setText((String.format(Locale.getDefault(), "%.1f", holder.mHengMsg.getHengJingZhong() / 10f)) + " ( " + unit + " )");
				holder.mHengMaoZhongTextView.setText((String.format(Locale.getDefault(), "%.1f", holder.mHengMsg.getHengMaoZhong() / 10f)) + " ( " + unit + " )");
				holder.mHengPiZhongTextView.setText((String.format(Locale.getDefault(), "%.1f", holder.mHengMsg.getHengPiZhong() / 10f)) + " ( " + unit + " )");
			} else if ((unitState & 0x03) == 2) {
				holder.mHengJingZhongTextView.setText((String.format(Locale.getDefault(), "%.2f", holder.mHengMsg.getHengJingZhong() / 100f)) + " ( " + unit + " )");
				holder.mHengMaoZhongTextView.setText((String.format(Locale.getDefault(), "%.2f", holder.mHengMsg.getHengMaoZhong() / 100f)) + " ( " + unit + " )");
				holder.mHengPiZhongTextView.setText((String.format(Locale.getDefault(), "%.2f", holder.mHengMsg.getHengPiZhong() / 100f)) + " ( " + unit + " )");
			} else if ((unitState & 0x03) == 3) {
				holder.mHengJingZhongTextView.setText((String.format(Locale.getDefault(), "%.3f", holder.mHengMsg.getHengJingZhong() / 1000f)) + " ( " + unit + " )");
				holder.mHengMaoZhongTextView.setText((String.format(Locale.getDefault(), "%.3f", holder.mHengMsg.getHengMaoZhong() / 1000f)) + " ( " + unit + " )");
				holder.mHengPiZhongTextView.setText((String.format(Locale.getDefault(), "%.3f", holder.mHengMsg.getHengPiZhong() / 1000f)) + " ( " + unit + " )");
			}
			// The SiBang name is shown as decoded, even when empty; only the three fields below
			// get the dash placeholder.
			holder.mHengSiBangTextView.setText(Tools.transferGbkByteToString(holder.mHengMsg.getHengSiBang(), holder.mHengMsg.getHengSiBang().length));
			String cHuo = Tools.transferGbkByteToString(holder.mHengMsg.getHengChuHuo(), holder.mHengMsg.getHengChuHuo().length);
			// An empty decoded string is replaced by a dash placeholder so the row keeps a visible
			// value.
			if(cHuo.equals("")) {
				holder.mHengChuHuoTextView.setText("— — — — — —");
			} else {
				holder.mHengChuHuoTextView.setText(cHuo);
			}
			
			String rHuo = Tools.transferGbkByteToString(holder.mHengMsg.getHengRuHuo(), holder.mHengMsg.getHengRuHuo().length);
			if(rHuo.equals("")) {
				holder.mHengRuHuoTextView.setText("— — — — — —");
			} else {
				holder.mHengRuHuoTextView.setText(rHuo);
			}
			
			String bz = Tools.transferGbkByteToString(holder.mHengMsg.getBeizhu1(), holder.mHengMsg.getBeizhu1().length);
			if(bz.equals("")) {
				holder.mHengBeizhu1TextView.setText("— — — — — —");
			} else {
				holder.mHengBeizhu1TextView.setText(bz);
			}
			
			return convertView;
		}
	}
	
	/**
	 * Caches a row's child views so getView avoids repeated findViewById calls; mHengMsg is the
	 * record currently bound to that row.
	 */
	private final class ViewHolder {
		HengMsg mHengMsg;
		TextView mHengCheHaoTextView;
		TextView mHengCreateTimeTextView;
		TextView mHengHuoHaoTextView;
		TextView mHengJingZhongTextView;
		TextView mHengMaoZhongTextView;
		TextView mHengPiZhongTextView;
		
		TextView mHengSiBangTextView;
		TextView mHengChuHuoTextView;
		TextView mHengRuHuoTextView;
		TextView mHengBeizhu1TextView;
	}

}
