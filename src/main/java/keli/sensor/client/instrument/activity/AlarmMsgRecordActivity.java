/*
 * Lists the alarm history of one device, whose AlarmMsg arrives in the "dem" intent extra; without
 * it the activity finishes at once. onCreate fills the header with device type, serial number and
 * address. Each onResume reloads up to 256 alarm records from CUserClient.GetGprsAlm, converts
 * them to AlarmMsg objects, sorts them by time and binds a fresh ErrMsgListAdapter over the same
 * list. Resuming also acknowledges the device's alarms, and the title delete button, after
 * confirmation, clears them on the client and on screen. The adapter turns each alarm's code byte
 * into message text, icon and location text.
 */
package keli.sensor.client.instrument.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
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

import keli.sensor.client.app.CTab;
import keli.sensor.client.app.CUserBase;
import keli.sensor.client.app.CUserClient;
import keli.sensor.client.instrument.obj.AlarmMsg;
import keli.sensor.client.instrument.utils.Tools;
import keli.sensor.client.smartInstrument.R;

public class AlarmMsgRecordActivity extends SuperActivity
{
	private TextView mErrMsgDeviceSN;
	private TextView mErrMsgDeviceAddr;
	private ListView mErrMsgListView = null;
	private AlarmMsg mDem = null;
	private ErrMsgListAdapter mAdapter = null;
	/**
	 * The adapter keeps this same list object, so clear() here and in the delete handler shows up
	 * in the list after notifyDataSetChanged.
	 */
	private List<AlarmMsg> mErrMsgHistoryList = new ArrayList<AlarmMsg>();
	private CUserClient mCUserClient = null;
	/**
	 * Returns -1 when CompareByteTime holds for (dem1, dem2) only, 1 when it holds for
	 * (dem2, dem1) only, and 0 when both or neither hold.
	 */
	private static final Comparator<AlarmMsg> RECORD_COMPARATOR = new Comparator<AlarmMsg>()
	{
		public int compare(AlarmMsg dem1, AlarmMsg dem2)
		{
			boolean ab = CTab.CompareByteTime(dem1.getDeviceErrorMsgTime(), dem2.getDeviceErrorMsgTime());
			boolean ba = CTab.CompareByteTime(dem2.getDeviceErrorMsgTime(), dem1.getDeviceErrorMsgTime());
			// Equal results cover both equal times and pairs that CompareByteTime reports in
			// neither order; because the two calls are mirrored, compare(a, b) is always the
			// negation of compare(b, a), as Collections.sort expects.
			if(ab == ba)
			{
				return 0;
			}
			return ab ? -1 : 1;
		}
	};

	@Override
	protected void onCreate(Bundle savedInstances)
	{
		super.onCreate(savedInstances);
		setContentView(R.layout.activity_alarm_msg_history_layout);
		mCUserClient = getSmartApplication().getCUserClient();
		mDem = getIntent().getParcelableExtra("dem");
		// getParcelableExtra gives null when the extra is missing; finishing here skips init, so
		// none of the header views are filled.
		if(mDem == null)
		{
			finish();
		}
		else
		{
			init();
		}
	}

	private void init()
	{
		setCustomTitle(getString(R.string.err_msg_history_title));
		enableTitleBackButton(R.drawable.back_arrow, new View.OnClickListener()
		{
			@Override
			public void onClick(View arg0)
			{
				onBackPressed();
			}
		});
		mErrMsgDeviceSN = (TextView) findViewById(R.id.err_msg_history_sn_text);
		// Type 1 is labelled digital and 2 analog; any other type leaves the serial number text as
		// the layout has it.
		if(mDem.getDeviceType() == 1)
		{
			mErrMsgDeviceSN.setText("( " + getString(R.string.device_type_digital) + " )" + Tools.snByteToString(mDem.getDeviceSN()));
		}
		else if(mDem.getDeviceType() == 2)
		{
			mErrMsgDeviceSN.setText("( " + getString(R.string.device_type_analog) + " )" + Tools.snByteToString(mDem.getDeviceSN()));
		}

		mErrMsgDeviceAddr = (TextView) findViewById(R.id.err_msg_history_addr_text);
		// The whole address byte array is decoded as GBK text.
		mErrMsgDeviceAddr.setText(Tools.transferGbkByteToString(mDem.getDeviceAddress(), mDem.getDeviceAddress().length));
		mErrMsgListView = (ListView) findViewById(R.id.err_msg_history_listview);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// The list is reloaded before the adapter is created, so the first layout already shows
		// the sorted records.
		loadErrMsgHistory();
		mAdapter = new ErrMsgListAdapter(getLayoutInflater(), mErrMsgHistoryList);
		mErrMsgListView.setAdapter(mAdapter);
		// Acknowledges this device's alarms on every resume, after they have been read.
		mCUserClient.AckGprsAlm(mDem.getDeviceSN());
		enableTitleFunctionButton(R.drawable.icon_delete_msg, new View.OnClickListener()
		{
			@Override
			public void onClick(View arg0)
			{
				AlertDialog.Builder abuilder = new AlertDialog.Builder(AlarmMsgRecordActivity.this);
				abuilder.setMessage(getString(R.string.err_msg_history_delete));
				abuilder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{
						// Deletes on the client by serial number, then empties the local list so
						// the screen clears without a reload.
						getSmartApplication().getCUserClient().DelAlm(mDem.getDeviceSN());
						mErrMsgHistoryList.clear();
						mAdapter.notifyDataSetChanged();
					}
				});
				abuilder.setNegativeButton(R.string.cancel, null);
				abuilder.create().show();
			}
		});
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	private void loadErrMsgHistory()
	{
		// GetGprsAlm fills these 256 preallocated records and returns a count; only the first
		// historyNum entries are converted.
		CUserBase.ALM[] alm = new CUserBase.ALM[256];
		for (int i = 0; i < alm.length; i++)
		{
			alm[i] = mCUserClient.new ALM();
		}
		int historyNum = mCUserClient.GetGprsAlm(mDem.getDeviceSN(), alm);
		mErrMsgHistoryList.clear(); // each onResume reloads the whole list
		for (int i = 0; i < historyNum; i++)
		{
			almMessageInfo(alm[i], mErrMsgHistoryList);
		}

		Collections.sort(mErrMsgHistoryList, RECORD_COMPARATOR);
	}

	/**
	 * Fetches every GPRS base info record, numbered from 1, and returns the devType of the first
	 * whose gprsSn begins with snByte, comparing snByte.length bytes; 0 means no match. It runs
	 * once per alarm, so each alarm repeats the full fetch.
	 */
	private byte getDeviceTypeBySN(byte[] snByte)
	{
		byte devType = 0;
		List<CUserBase.GPRS_BASE_INFO> remoteGprsData = new ArrayList<CUserBase.GPRS_BASE_INFO>();
		int GPRSNum = getSmartApplication().getCUserClient().GprsBaseInfoNum();
		for (int i = 0; i < GPRSNum; i++)
		{
			CUserBase.GPRS_BASE_INFO gprs = getSmartApplication().getCUserClient().new GPRS_BASE_INFO();
			getSmartApplication().getCUserClient().GprsBaseInfo(i + 1, gprs);
			remoteGprsData.add(gprs);
		}
		for (int i = 0, length = remoteGprsData.size(); i < length; i++)
		{
			if(CTab.Equal(snByte, 0, remoteGprsData.get(i).gprsSn, 0, snByte.length))
			{
				devType = remoteGprsData.get(i).devType;
				break;
			}
		}
		return devType;
	}

	/**
	 * Serial number, code, alarm address and time come from the nested GPRS_ALM, the device
	 * address and alarm count from the outer record, and the device type from getDeviceTypeBySN.
	 */
	private void almMessageInfo(CUserBase.ALM newAlm, List<AlarmMsg> demList)
	{
		int almNum = newAlm.almNum; // 报警条数
		byte[] gprsAddrByte = newAlm.addr;
		CUserBase.GPRS_ALM alm = newAlm.alm;
		byte[] gprsSNbyte = alm.gprsSn; // 设备序列号
		byte errCodeByte = alm.code; // 故障代号
		byte errAddrByte = alm.addr; // 故障地址
		byte[] errTimeByte = alm.createTime; // 故障时间
		byte deviceType = getDeviceTypeBySN(alm.gprsSn);
		AlarmMsg dem = new AlarmMsg(gprsSNbyte, gprsAddrByte, errCodeByte, errAddrByte, errTimeByte, almNum, deviceType);
		demList.add(dem);
	}

	private final class ErrMsgListAdapter extends BaseAdapter
	{
		private List<AlarmMsg> mList = new ArrayList<AlarmMsg>();
		private LayoutInflater mInflater;

		public ErrMsgListAdapter(LayoutInflater inflater, List<AlarmMsg> list)
		{
			mInflater = inflater;
			mList = list;
		}

		@Override
		public int getCount()
		{
			return mList.size() == 0 ? 0 : mList.size();
		}

		@Override
		public AlarmMsg getItem(int position)
		{
			return mList != null ? mList.get(position) : null;
		}

		@Override
		public long getItemId(int position)
		{
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			ViewHolder viewHolder = null;
			if(convertView == null || !(viewHolder instanceof ViewHolder))
			{
				viewHolder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.list_item_history_alarm_message_layout, parent, false);
				viewHolder.mErrMsgTime = (TextView) convertView.findViewById(R.id.err_msg_history_time);
				viewHolder.mErrMsgContent = (TextView) convertView.findViewById(R.id.err_msg_history_content);
				viewHolder.mErrMsgAddr = (TextView) convertView.findViewById(R.id.err_msg_history_addr);
				viewHolder.mErrMsgIcon = (ImageView) convertView.findViewById(R.id.error_msg_img);
				viewHolder.mSuspectedCheat = (TextView) convertView.findViewById(R.id.alm_cheat_tip);
				convertView.setTag(viewHolder);
			}
			else
			{
				viewHolder = (ViewHolder) convertView.getTag();
			}

			viewHolder.mDem = mList.get(position);
			viewHolder.mErrMsgTime.setText(Tools.transformByteTimeToString(viewHolder.mDem.getDeviceErrorMsgTime()));
			// The unsigned code has two parts: the low 7 bits are the key into the message map,
			// and bit 0x80 marks a raised alarm rather than a recovery. For example 0xA1 is 161,
			// its key is "33" (0x21), and since 161 >= 0x80 the row shows the suspected cheating
			// tip, the raised text and the safe break icon.
			int code = CTab.ByteToUint8(viewHolder.mDem.getDeviceErrorMsgCode());
			if(getSmartApplication().loadDefaultErrorMsgConfiguration().get(String.valueOf(code & 0x7f)) != null)
			{
				// These nine codes use the safe icons and, when raised, the suspected cheating
				// tip; 0x43 also appends the suspected alarm type text.
				if((code & 0x7f) == 0x04 || (code & 0x7f) == 0x21 || (code & 0x7f) == 0x22 || (code & 0x7f) == 0x36 || (code & 0x7f) == 0x37
						|| (code & 0x7f) == 0x43 || (code & 0x7f) == 0x38 || (code & 0x7f) == 0x3F || (code & 0x7f) == 0x40)
				{

					if(code >= 0x80)
					{
						viewHolder.mSuspectedCheat.setText(getString(R.string.suspected_cheating));
						if((code & 0x7f) == 0x43)
						{
							viewHolder.mErrMsgContent.setText(getSmartApplication().loadDefaultErrorMsgConfiguration().get(String.valueOf(code & 0x7f)) + getString(R.string.err_msg_make) + "," + getString(R.string.suspected_alm_type));
						}
						else
						{
							viewHolder.mErrMsgContent.setText(getSmartApplication().loadDefaultErrorMsgConfiguration().get(String.valueOf(code & 0x7f)) + getString(R.string.err_msg_make));
						}
						viewHolder.mErrMsgIcon.setImageResource(R.drawable.icon_safe_break);
					}
					else
					{
						viewHolder.mSuspectedCheat.setText("");
						viewHolder.mErrMsgContent.setText(getSmartApplication().loadDefaultErrorMsgConfiguration().get(String.valueOf(code & 0x7f)) + getString(R.string.err_msg_recovery));
						viewHolder.mErrMsgIcon.setImageResource(R.drawable.icon_safe_recovery);
					}
				}
				else if(code >= 0x80)
				{
					// Other known codes get the generic error icon and no tip, with raised text
					// here and recovery text in the branch below.
					viewHolder.mSuspectedCheat.setText("");
					viewHolder.mErrMsgContent.setText(getSmartApplication().loadDefaultErrorMsgConfiguration().get(String.valueOf(code & 0x7f)) + getString(R.string.err_msg_make));
					viewHolder.mErrMsgIcon.setImageResource(R.drawable.icon_error_msg);
				}
				else
				{
					viewHolder.mSuspectedCheat.setText("");
					viewHolder.mErrMsgContent.setText(getSmartApplication().loadDefaultErrorMsgConfiguration().get(String.valueOf(code & 0x7f)) + getString(R.string.err_msg_recovery));
					viewHolder.mErrMsgIcon.setImageResource(R.drawable.icon_error_msg);
				}
			}
			else
			{
				// A code missing from the map shows the no-code text whichever way bit 0x80 is
				// set.
				viewHolder.mSuspectedCheat.setText("");
				viewHolder.mErrMsgContent.setText(getString(R.string.err_msg_no_code));
				viewHolder.mErrMsgIcon.setImageResource(R.drawable.icon_error_msg);
			}
			// Alarm location: 0x80 and 0x81 both read as the device, 0xFF as the server, and 1 to
			// 16 as that sensor number; any other value leaves the address text unchanged.
			int errAddr = CTab.ByteToUint8(viewHolder.mDem.getDeviceAlmAddr());
			if(errAddr == 0x80)
				viewHolder.mErrMsgAddr.setText(getString(R.string.err_msg_device));
			else if(errAddr == 0x81)
				viewHolder.mErrMsgAddr.setText(getString(R.string.err_msg_device));
			else if(errAddr == 0xFF)
				viewHolder.mErrMsgAddr.setText(getString(R.string.err_msg_server));
			else if((1 <= errAddr) && (errAddr <= 16))
				viewHolder.mErrMsgAddr.setText(getString(R.string.err_msg_sensor, errAddr));
			viewHolder.mDem.getDeviceErrorMsgCode();
			convertView.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View arg0)
				{
				}
			});
			return convertView;
		}

	}

	/**
	 * Views of one row, stored as the row's tag, together with the AlarmMsg that the row shows.
	 */
	private final class ViewHolder
	{
		AlarmMsg mDem;
		TextView mErrMsgTime;
		TextView mErrMsgContent;
		TextView mErrMsgAddr;
		ImageView mErrMsgIcon;
		TextView mSuspectedCheat;
	}
}
