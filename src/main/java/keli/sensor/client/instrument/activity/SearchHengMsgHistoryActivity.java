/*
 * Lets the user search a weighing terminal's stored weighing records by time range, optional text
 * conditions and net-weight bounds, and shows the results page by page with picture thumbnails. A
 * search becomes a 472-byte payload, built and sent when mHandler handles the BACKWARD message. A
 * background thread posts message 0 every 100 ms, and the same callback uses that tick to poll for
 * the reply, parse the 256-byte records after a 32-byte header, filter them by the capture
 * checkboxes and append them to mHengMsgHistoryList. The row adapter copies that list on each
 * swap, and each row's grid shows cached pictures or a placeholder; a click on an uncached one
 * starts a download tracked through the shared fields mLCV, mHengPicIndex and
 * isHengPicLoadingFlag. The isLoading and isSearching flags keep a single request outstanding at a
 * time.
 */
package keli.sensor.client.instrument.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import keli.sensor.client.app.CPicDown;
import keli.sensor.client.app.CTab;
import keli.sensor.client.app.CUserBase;
import keli.sensor.client.app.CUserBase.GPRS_HENG;
import keli.sensor.client.instrument.utils.DataStoragedManager;
import keli.sensor.client.instrument.utils.Log;
import keli.sensor.client.instrument.utils.Tools;
import keli.sensor.client.instrument.widget.DateAndTimePickDialog;
import keli.sensor.client.instrument.widget.LoadingCircleView;
import keli.sensor.client.instrument.widget.MyGridView;
import keli.sensor.client.smartInstrument.R;

/**
 * Acts as its own click, scroll and date-picker listener; the picker callbacks tell the start
 * picker from the end picker by dateFlag.
 */
public class SearchHengMsgHistoryActivity extends SuperActivity implements View.OnClickListener,
		DateAndTimePickDialog.MyTimePickDialogListener, android.widget.AbsListView.OnScrollListener {
	/**
	 * Records gathered across all pages of the current search, page after page; cleared when a new
	 * search starts or on destroy, and copied into the adapter by swapData after each change.
	 */
	private List<GPRS_HENG> mHengMsgHistoryList = new ArrayList<GPRS_HENG>();

	/**
	 * Picture downloader shared by every row; one download is tracked at a time, and onDestroy
	 * terminates it.
	 */
	private CPicDown mCPicDown;
	/**
	 * Zero-based grid position of the picture being downloaded; the progress handler reloads that
	 * slot on success and resets it to 0 on failure or timeout.
	 */
	private int mHengPicIndex;

	// 一次获取120条数据
	private final int MAX_NUM = 120;

	private ListView mHengMsgHistoryListView;
	private HengHistoryAdapter mAdapter;
	/**
	 * Footer under the list, hidden until the first reply; updateFooterView turns its text into
	 * the load-more button.
	 */
	private View mFootView;

	/**
	 * Device serial from the launching intent's "gprs_sn" extra; its first 8 bytes open every
	 * request payload.
	 */
	private byte[] mGprsSnByte;

	/**
	 * Time the current request was sent; the poll gives up once LOAD_HISTORY_TIME_OUT has passed
	 * since then.
	 */
	private long mStartLoadTime = 0;
	/**
	 * Set together with isLoading when a request goes out and cleared when a reply or timeout ends
	 * it; BACKWARD is ignored while either flag is true.
	 */
	private boolean isSearching = false;
	private boolean isLoading = false;
	/**
	 * True once a reply held no records or fewer than MAX_NUM; the footer then reports that there
	 * are no more records instead of loading another page.
	 */
	private boolean isLoadFinish = false;

	private DateAndTimePickDialog mStartPickDialog;
	private DateAndTimePickDialog mEndPickDialog;
	private int mStartYear;
	private int mStartMonth;
	private int mStartDay;
	private int mStartHour;
	private int mStartMinute;
	private int mStartSecond;

	private int mEndYear;
	private int mEndMonth;
	private int mEndDay;
	private int mEndHour;
	private int mEndMinute;
	private int mEndSecond;

	private TextView mStartDateTextView;
	private TextView mEndDateTextView;
	private CheckBox mMissCheckBox;
	private CheckBox mNotMissCheckBox;

	/**
	 * Progress circle of the picture being downloaded; set on click, set to null when the download
	 * ends, and the progress handler drops ticks while it is null.
	 */
	private LoadingCircleView mLCV;
	/**
	 * Set in onDestroy to end the polling thread's loop.
	 */
	private boolean isInterupted = false;
	/**
	 * 1 while the start picker is open, 2 for the end picker; positiveListener reads it to know
	 * which fields to fill.
	 */
	private int dateFlag = 0;

	/**
	 * Message code that builds and sends a request; message code 0 is the poll tick.
	 */
	private static final int BACKWARD = 0x11;

	/**
	 * Text conditions set by MultiEditDialog; a condition equal to "" leaves its 32-byte field in
	 * the payload all zeros.
	 */
	private String mConditionCheHao = "";
	private String mConditionHuoHao = "";
	private String mConditionChuHuo = "";
	private String mConditionRuHuo = "";
	private String mConditionYunShu = "";
	private String mConditionSiBang = "";
	private String mConditionBandTitle = "";
	private String mConditionBeizhu1 = "";
	private String mConditionBeizhu2 = "";

	/**
	 * Net-weight bounds from MultiEditDialog, written as 4-byte values at payload offsets 312 and
	 * 316.
	 */
	private int mConditionJingZhongStart = 0;
	private int mConditionJingZhongEnd = 0;

	/**
	 * Capture filters from the two checkboxes, kept mutually exclusive by mCheckedChangedListener;
	 * when both are false, a reply is shown unfiltered.
	 */
	private boolean missHengCheckedFlag = false;
	private boolean notMissHengCheckedFlag = false;
	/**
	 * False while a picture download runs; setting it true stops the progress ticker thread.
	 */
	private boolean isHengPicLoadingFlag = false;
	private TextView mHeaderTextView;

	/**
	 * Back-to-top button, shown and hidden by the scroll callbacks.
	 */
	private ImageView mBackTopView;
	/**
	 * Extension used in cached picture file names.
	 */
	private final String HENG_PIC_FORMAT = "jpg";

	/**
	 * Orders records by creation time through CTab.CompareByteTime. It returns 0 for records with
	 * equal times.
	 */
	private final static Comparator<CUserBase.GPRS_HENG> RECORD_COMPARATOR = new Comparator<CUserBase.GPRS_HENG>() {

		@Override
		public int compare(CUserBase.GPRS_HENG entry1, CUserBase.GPRS_HENG entry2) {
			if (CTab.CompareByteTime(entry1.createTime, entry2.createTime)) {
				return 1;
			} else if (CTab.CompareByteTime(entry2.createTime, entry1.createTime)) {
				return -1;
			} else {
				return 0;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstances) {
		// The content layout must be set before settingSearchTime and initListView look up their
		// views. The polling thread starts last and runs until onDestroy.
		super.onCreate(savedInstances);

		mCPicDown = new CPicDown();
		mGprsSnByte = getIntent().getByteArrayExtra("gprs_sn");

		setContentView(R.layout.activity_heng_msg_search_layout);

		setCustomTitle(getString(R.string.search_heng_title));
		settingSearchTime();
		enableTitleBackButton(R.drawable.back_arrow, new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		// The title search button reopens the search panel and resets both times to today's
		// defaults.
		enableTitleFunctionButton(R.drawable.search_history, new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				settingSearchTime();
			}
		});

		initListView();
		mThread.start();
	}

	/**
	 * The footer is added before setAdapter, which older ListView versions require; the adapter
	 * starts bound to the empty record list.
	 */
	private void initListView() {

		mHeaderTextView = (TextView) findViewById(R.id.header_text);
		mHengMsgHistoryListView = (ListView) findViewById(R.id.search_alarm_msg_listview);
		LayoutInflater inflater = LayoutInflater.from(this);
		mFootView = inflater.inflate(R.layout.footview_history_layout, mHengMsgHistoryListView, false);
		mFootView.setVisibility(View.GONE);
		mHengMsgHistoryListView.addFooterView(mFootView);
		mAdapter = new HengHistoryAdapter(this);
		mAdapter.swapData(mHengMsgHistoryList);
		mHengMsgHistoryListView.setAdapter(mAdapter);

		mHengMsgHistoryListView.setOnScrollListener(this);
		mBackTopView = (ImageView) findViewById(R.id.back_top_img);
		mBackTopView.setOnClickListener(this);
	}

	private void settingSearchTime() {
		// Shows the search panel and resets the range to today's midnight through the current
		// time; e.g. at 14:05:30 the panel reads today 00:00:00 to today 14:05:30. The not-missing
		// box starts ticked, and its flag is set by hand because on the first call setChecked runs
		// before its listener is attached. On later calls the listener is already attached, so
		// ticking the box, if it was unticked, also unticks the missing box.
		LinearLayout linearlayout = (LinearLayout) findViewById(R.id.setting_search_heng_time_linearlayout);
		linearlayout.setVisibility(View.VISIBLE);
		Calendar calendar = Calendar.getInstance();

		mStartYear = calendar.get(Calendar.YEAR);
		mStartMonth = calendar.get(Calendar.MONTH);
		mStartDay = calendar.get(Calendar.DAY_OF_MONTH);
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		mStartHour = calendar.get(Calendar.HOUR_OF_DAY);
		mStartMinute = calendar.get(Calendar.MINUTE);
		mStartSecond = calendar.get(Calendar.SECOND);

		// A second Calendar keeps the current hour, minute and second for the end time.
		Calendar calendar1 = Calendar.getInstance();

		mEndYear = calendar1.get(Calendar.YEAR);
		mEndMonth = calendar1.get(Calendar.MONTH);
		mEndDay = calendar1.get(Calendar.DAY_OF_MONTH);
		mEndHour = calendar1.get(Calendar.HOUR_OF_DAY);
		mEndMinute = calendar1.get(Calendar.MINUTE);
		mEndSecond = calendar1.get(Calendar.SECOND);

		mStartDateTextView = (TextView) linearlayout.findViewById(R.id.search_start_date);
		startDateUpdateDisplay();
		mStartDateTextView.setOnClickListener(this);
		mEndDateTextView = (TextView) linearlayout.findViewById(R.id.search_end_date);
		endDateUpdateDisplay();
		mEndDateTextView.setOnClickListener(this);

		TextView other = (TextView) findViewById(R.id.other_condition_text);
		other.setOnClickListener(this);

		mMissCheckBox = (CheckBox) findViewById(R.id.heng_record_missing_checkbox);
		mMissCheckBox.setOnCheckedChangeListener(mCheckedChangedListener);

		mNotMissCheckBox = (CheckBox) findViewById(R.id.heng_record_not_missing_checkbox);
		mNotMissCheckBox.setChecked(true);
		notMissHengCheckedFlag = true;
		mNotMissCheckBox.setOnCheckedChangeListener(mCheckedChangedListener);
		TextView searchCancel = (TextView) linearlayout.findViewById(R.id.search_cancel);
		searchCancel.setOnClickListener(this);
		TextView searchOK = (TextView) linearlayout.findViewById(R.id.search_ok);
		searchOK.setOnClickListener(this);

	}

	/**
	 * 弹出选择开始时时间的对话框
	 */
	private void showStartDateAndTimeDialog() {
		mStartPickDialog = new DateAndTimePickDialog(this);
		mStartPickDialog.showDateAndTimePickerDialog();

	}

	/**
	 * 弹出选择结束时时间的对话框
	 */
	private void showEndDateAndTimeDialog() {
		mEndPickDialog = new DateAndTimePickDialog(this);
		mEndPickDialog.showDateAndTimePickerDialog();
	}

	/**
	 * 更新日期显示
	 */
	private void startDateUpdateDisplay() {
		// Calendar months are zero-based, hence mStartMonth + 1 for display.
		mStartDateTextView.setText(new StringBuilder().append(mStartYear).append("-")
				.append(pad(mStartMonth + 1)).append("-").append(pad(mStartDay)).append(" ")
				.append(pad(mStartHour)).append(":").append(pad(mStartMinute)).append(":")
				.append(pad(mStartSecond)));
	}

	private void endDateUpdateDisplay() {
		// Mirrors startDateUpdateDisplay for the end fields.
		mEndDateTextView.setText(new StringBuilder().append(mEndYear).append("-").append(pad(mEndMonth + 1))
				.append("-").append(pad(mEndDay)).append(" ").append(pad(mEndHour)).append(":")
				.append(pad(mEndMinute)).append(":").append(pad(mEndSecond)));
	}

	/**
	 * 获得搜索的开始时间
	 * 
	 * @return
	 */
	private byte[] getSearchStartTime() {
		// Eight bytes: the year via CTab.ShortToBin at offset 0, then the 1-based month, day,
		// hour, minute and second at offsets 2 to 6, with offset 7 left zero; getStartAndEndDate
		// copies this layout into the payload.
		byte[] time = new byte[8];
		CTab.ShortToBin(time, 0, (short) mStartYear);
		time[2] = (byte) (mStartMonth + 1);
		time[3] = (byte) mStartDay;
		time[4] = (byte) mStartHour;
		time[5] = (byte) mStartMinute;
		time[6] = (byte) mStartSecond;
		return time;
	}

	/**
	 * 判断开始时间和结束时间设置是否合适
	 * 
	 * @return
	 */
	private boolean isDateAvailable() {
		// Side effect: the end-time fields are overwritten with 23:59:59 before the comparison, so
		// the end bound covers the whole end day whatever time was picked. Returns true only when
		// the end is strictly later; e.g. a start of today 08:00:00 with today as the end compares
		// 23:59:59 to 08:00:00 and passes, while a start on a later day than the end fails.
		Calendar startCal = Calendar.getInstance();
		startCal.set(mStartYear, mStartMonth, mStartDay, mStartHour, mStartMinute, mStartSecond);
		long time1 = startCal.getTimeInMillis();

		Calendar endCal = Calendar.getInstance();
		endCal.set(Calendar.HOUR_OF_DAY, 23);
		endCal.set(Calendar.MINUTE, 59);
		endCal.set(Calendar.SECOND, 59);
		mEndHour = endCal.get(Calendar.HOUR_OF_DAY);
		mEndMinute = endCal.get(Calendar.MINUTE);
		mEndSecond = endCal.get(Calendar.SECOND);
		endCal.set(mEndYear, mEndMonth, mEndDay, mEndHour, mEndMinute, mEndSecond);
		long time2 = endCal.getTimeInMillis();
		return (time2 - time1) > 0;
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.search_start_date:
			dateFlag = 1;
			showStartDateAndTimeDialog();
			break;
		case R.id.search_end_date:
			dateFlag = 2;
			showEndDateAndTimeDialog();
			break;
		case R.id.other_condition_text:
			// Edited conditions take effect only on the next search sent.
			MultiEditDialog multiEditDialog = new MultiEditDialog();
			multiEditDialog.show(getSupportFragmentManager(), "multi");
			break;
		case R.id.search_cancel:
			findViewById(R.id.setting_search_heng_time_linearlayout).setVisibility(View.GONE);
			break;
		case R.id.search_ok:
			// The panel is hidden before validation, so after a bad range the user reopens it
			// through the title button.
			findViewById(R.id.setting_search_heng_time_linearlayout).setVisibility(View.GONE);

			if (isDateAvailable()) {
				isLoadFinish = false;
				// loadRecord only queues the request, which runs after this click returns; by then
				// the list below has been cleared, so the first reply lands in an empty list.
				loadRecord(getSearchStartTime());
				mHeaderTextView.setVisibility(View.GONE);
				mHengMsgHistoryList.clear();
				mAdapter.swapData(mHengMsgHistoryList);

			} else {
				showTip(getString(R.string.date_setting_error));
			}

			break;
		case R.id.back_top_img:
			setListViewPosition(0);
			break;
		default:
			break;
		}
	}

	@Override
	protected void onDestroy() {
		// Stops the polling thread through isInterupted and the picture ticker through
		// isHengPicLoadingFlag, then ends any download.
		reset();
		isInterupted = true;
		missHengCheckedFlag = false;
		notMissHengCheckedFlag = false;
		isHengPicLoadingFlag = true;
		mCPicDown.Terminate();
		super.onDestroy();
	}

	private void reset() {
		// Clears the shared list under its lock and empties the adapter.
		synchronized (mHengMsgHistoryList) {
			mHengMsgHistoryList.clear();
		}

		mAdapter.swapData(null);

	}

	private void getStartAndEndDate(byte[] src, byte[] start, byte[] end) {

		// Copies the 8-byte start as given, either the panel start or a next-page time, and
		// rebuilds the end from the end date at 23:59:59 in the same layout as getSearchStartTime.
		// start must be at least as long as src.
		for (int i = 0; i < src.length; i++) {
			start[i] = src[i];
		}

		final Calendar cal = Calendar.getInstance();
		int year = mEndYear;
		int month = mEndMonth;
		int day = mEndDay;
		cal.set(year, month, day);
		cal.set(Calendar.HOUR_OF_DAY, 23);
		cal.set(Calendar.MINUTE, 59);
		cal.set(Calendar.SECOND, 59);
		CTab.ShortToBin(end, 0, (short) cal.get(Calendar.YEAR));
		end[2] = (byte) (cal.get(Calendar.MONTH) + 1);
		end[3] = (byte) cal.get(Calendar.DAY_OF_MONTH);
		end[4] = (byte) cal.get(Calendar.HOUR_OF_DAY);
		end[5] = (byte) cal.get(Calendar.MINUTE);
		end[6] = (byte) cal.get(Calendar.SECOND);

	}

	private void loadRecord(byte[] time) {

		// Drops any still-queued BACKWARD message before queuing this one, so only the latest time
		// is sent; the request itself is built in mCallback.
		mHandler.removeMessages(BACKWARD);

		final Message message = new Message();
		message.what = BACKWARD;
		message.obj = time;
		mHandler.sendMessage(message);
	}

	/**
	 * Keeps the two capture filters mutually exclusive: ticking one unticks the other and clears
	 * its flag. The nested setChecked call re-enters this listener with isCheck false, which only
	 * clears that flag again.
	 */
	private CompoundButton.OnCheckedChangeListener mCheckedChangedListener = new CompoundButton.OnCheckedChangeListener() {

		@Override
		public void onCheckedChanged(CompoundButton checkButton, boolean isCheck) {
			switch (checkButton.getId()) {
			case R.id.heng_record_missing_checkbox:
				// Unticking clears the box's filter too.
				missHengCheckedFlag = isCheck;
				if (isCheck) {
					if (notMissHengCheckedFlag) {
						mNotMissCheckBox.setChecked(false);
						notMissHengCheckedFlag = false;
					}
				}
				break;
			case R.id.heng_record_not_missing_checkbox:
				// Unticking clears the box's filter too.
				notMissHengCheckedFlag = isCheck;
				if (isCheck) {
					if (missHengCheckedFlag) {
						mMissCheckBox.setChecked(false);
						missHengCheckedFlag = false;
					}
				}
				break;
			default:
				break;
			}

		}
	};

	/**
	 * Builds num bitmaps for one record. Each slot starts as the placeholder decoded from
	 * R.drawable.heng_pic and is replaced by the cached file with the same name when one exists;
	 * e.g. for num 3 with only index 2 cached, the grid shows placeholder, cached picture,
	 * placeholder. It runs on every row bind, so the bitmaps are decoded again each time a row is
	 * shown.
	 */
	private void initPicData(int num, GPRS_HENG gprs_HENG, GridView grid) {
		Bitmap bitmap;
		List<Bitmap> picList = new ArrayList<Bitmap>();
		for (int k = 0; k < num; k++) {
			// Each slot opens a fresh stream, since decodeStream consumes it.
			InputStream is = getResources().openRawResource(R.drawable.heng_pic);
			try {
				bitmap = BitmapFactory.decodeStream(is);
			} finally {
				closeQuietly(is);
			}
			picList.add(bitmap);
		}

		File file = new File(DataStoragedManager.getCachePath(getApplicationContext()));
		String[] fileNameArray = file.list();

		for (int i = 0; i < num; i++) {
			// File numbering is 1-based while the list is 0-based, so slot i matches file i + 1.
			String picName = createFileName(gprs_HENG.gprsSn, gprs_HENG.hengRecord.picTime, i + 1,
					HENG_PIC_FORMAT.getBytes());
			for (String name : fileNameArray) {
				if (name.equals(picName)) {
					// Removing and then inserting at i keeps the slot count at num.
					picList.remove(i);
					bitmap = getLoacalBitmap(DataStoragedManager.getCachePath(getApplicationContext())
							+ picName);
					picList.add(i, bitmap);
				}
			}
		}

		PictureAdapter adapter = new PictureAdapter(gprs_HENG, picList, getLayoutInflater());
		adapter.setPictureAdapter(adapter);
		grid.setAdapter(adapter);

	}

	/**
	 * Row adapter over a private copy of the records; rows are reused through ViewHolder tags.
	 */
	private class HengHistoryAdapter extends BaseAdapter {
		private List<GPRS_HENG> mList = new ArrayList<GPRS_HENG>();
		private LayoutInflater mInflater = null;

		public HengHistoryAdapter(Context context) {
			mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		}

		/**
		 * Copies the data into the adapter's own list, so later changes to the source list need
		 * another swap. notifyDataSetChanged runs on every swap.
		 */
		private void swapData(List<GPRS_HENG> data) {
			mList.clear();
			if (data != null) {
				mList.addAll(data);
			}
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return mList != null ? mList.size() : 0;
		}

		@Override
		public GPRS_HENG getItem(int position) {
			return mList != null ? mList.get(position) : null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			ViewHolder holder;

			// Only a recycled view already tagged with a ViewHolder is reused; anything else is
			// inflated fresh.
			if (convertView != null && convertView.getTag() instanceof ViewHolder) {
				holder = (ViewHolder) convertView.getTag();
			} else {
				holder = new ViewHolder();

				convertView = mInflater.inflate(R.layout.list_item_history_heng_message_layout, parent, false);
				holder.mHengCheHaoTextView = (TextView) convertView.findViewById(R.id.heng_history_car_num);// 车号

				holder.mHengCreateTimeTextView = (TextView) convertView
						.findViewById(R.id.heng_history_create_time);// 时间
				holder.mHengHuoHaoTextView = (TextView) convertView.findViewById(R.id.heng_history_gross_num);// 货号
				holder.mHengJingZhongTextView = (TextView) convertView
						.findViewById(R.id.heng_history_jing_zhong_num);// 净重
				holder.mHengMaoZhongTextView = (TextView) convertView
						.findViewById(R.id.heng_history_mao_zhong_num);// 毛重
				holder.mHengPiZhongTextView = (TextView) convertView
						.findViewById(R.id.heng_history_pi_zhong_num);// 皮重

				holder.mHengSiBangTextView = (TextView) convertView.findViewById(R.id.heng_si_bang_name);// 司磅员
				holder.mHengChuHuoTextView = (TextView) convertView.findViewById(R.id.heng_chu_huo_name);// 出货单位
				holder.mHengRuHuoTextView = (TextView) convertView.findViewById(R.id.heng_ru_huo_name);// 收货单位
				holder.mHengBeizhu1TextView = (TextView) convertView.findViewById(R.id.heng_beizhu_1);// 备注1

				holder.mHengRecordPictureGridView = (MyGridView) convertView
						.findViewById(R.id.heng_record_pic_gridview);

				convertView.setTag(holder);
			}

			// The holder carries the record so that refreshView can read it.
			holder.mGPRS_HENG = getItem(position);

			final byte state = holder.mGPRS_HENG.hengRecord.State0;
			refreshView(holder, state);

			// Gives the row's grid a new PictureAdapter on each bind, with one slot per picture
			// counted in picNum.
			initPicData(getItem(position).hengRecord.picNum, getItem(position), holder.mHengRecordPictureGridView);

			return convertView;
		}
	}

	/**
	 * Per-row view lookups cached on the row's tag, together with the record currently bound.
	 */
	private static class ViewHolder {
		private GPRS_HENG mGPRS_HENG = null;
		TextView mHengCheHaoTextView;
		TextView mHengCreateTimeTextView;
		TextView mHengHuoHaoTextView;
		TextView mHengJingZhongTextView;
		TextView mHengMaoZhongTextView;
		TextView mHengPiZhongTextView;
		MyGridView mHengRecordPictureGridView;

		TextView mHengSiBangTextView;
		TextView mHengChuHuoTextView;
		TextView mHengRuHuoTextView;
		TextView mHengBeizhu1TextView;
	}

	/**
	 * Milliseconds the poll waits for a reply after a request is sent.
	 */
	private static final int LOAD_HISTORY_TIME_OUT = 5 * 1000;

	/**
	 * Runs on the main thread, since mHandler is created with the activity. Message 0 is the 100
	 * ms poll tick from mThread and does work only while isLoading; BACKWARD builds and sends a
	 * request.
	 */
	private Handler.Callback mCallback = new Handler.Callback() {

		@Override
		public boolean handleMessage(Message message) {
			switch (message.what) {
			case 0:
				if (isLoading) {
					// The timeout is checked first: 5000 ms without a reply ends the wait with a
					// failure tip.
					if (System.currentTimeMillis() - mStartLoadTime > LOAD_HISTORY_TIME_OUT) {
						hidenWaitingDialog();
						isLoading = false;
						isSearching = false;
						showTip(getString(R.string.loading_info_fail));
					} else {
						// Reply buffer filled by GetChanelCmd; length[0] receives the reply size
						// and resultCode[0] the server's result.
						byte[] response = new byte[131104];
						int[] length = new int[1];
						int[] resultCode = new int[1];
						if (getSmartApplication().getCUserClient().GetChanelCmd(
								8452, response, 0, length, resultCode)) {
							// Any reply ends the wait before it is checked, so a reply that fails
							// the later checks leaves the list unchanged and allows a new search.
							hidenWaitingDialog();
							isLoading = false;
							isSearching = false;
							byte[] realResponse = new byte[length[0]];
							String userName = getSmartApplication().getUsername();
							String userPassword = getSmartApplication().getUserPassword();
							if (checkUserInfo(response, realResponse, userName, userPassword)) {
								if (resultCode[0] == 0) {
									// A 32-byte reply carries no records, so the search is
									// finished and the footer offers no more.
									if (length[0] == 32) {
										isLoadFinish = true;
										isSearching = false;
										isLoading = false;
										updateFooterView(null);
										return false;
									} else if ((((length[0] - 32) % 256) == 0)) {
										List<GPRS_HENG> tempList = new ArrayList<GPRS_HENG>();
										byte[] data = new byte[256];
										for (int i = 0; i < (length[0] - 32) / 256; i++) {
											// GPRS_HENG is an inner class of the client object, so
											// each record is created through that instance.
											GPRS_HENG heng = getSmartApplication().getCUserClient().new GPRS_HENG();
											System.arraycopy(response, i * 256 + 32, data, 0, data.length);
											heng.Set(data, 0);
											tempList.add(heng);
										}

										// 根据创建时间来排序列表项
										Collections.sort(tempList, RECORD_COMPARATOR);

										List<GPRS_HENG> tempData = new ArrayList<GPRS_HENG>();
										// Bit 0x08 of State0 splits the records:
										// missHengCheckedFlag keeps those with the bit set,
										// notMissHengCheckedFlag keeps those without it, and with
										// neither flag all are kept.
										if (missHengCheckedFlag) {
											for (GPRS_HENG heng : tempList) {
												if ((heng.hengRecord.State0 & 0x08) == 0x08) {// 判断是否漏抓拍
													tempData.add(heng);
												}
											}
										} else if (notMissHengCheckedFlag) {
											for (GPRS_HENG heng : tempList) {
												if ((heng.hengRecord.State0 & 0x08) != 0x08) {// 判断是否漏抓拍
													tempData.add(heng);
												}
											}
										} else {
											tempData.addAll(tempList);
										}

										synchronized (mHengMsgHistoryList) {

											// Both branches put the new page after any earlier
											// pages.
											if (mHengMsgHistoryList.size() > 0) {
												mHengMsgHistoryList.addAll(tempData);
											} else {
												mHengMsgHistoryList.addAll(0, tempData);
											}

											// The page-full test counts all records in the reply,
											// before the capture filter. When it passes, the footer
											// is wired to request the next page from a time derived
											// from the last record's createTime.
											if (tempList.size() >= MAX_NUM) {
												// E.g. a 120-record reply of which 30 pass the
												// filter adds 30 rows yet still offers another page,
												// while a 119-record reply ends the search.
												byte[] newTime = new byte[8];
												Tools.timeAddOneSecond(
														tempList.get(tempList.size() - 1).createTime, newTime, 1);
												updateFooterView(newTime);
											} else {
												isLoadFinish = true;
												updateFooterView(null);
											}
										}

										// Header totals cover every record gathered so far, and
										// the adapter then gets a fresh copy of the list.
										updateHeaderView(mHengMsgHistoryList);
										mAdapter.swapData(mHengMsgHistoryList);
										isSearching = false;
									} else {
										return false;
									}
								} else {
									// A nonzero result code shows its matching message and keeps
									// the current list.
									showTip(getResultString(resultCode[0]));
								}
							}

						}
					}

				}
				break;
			case BACKWARD:
				// A request made while another is outstanding is dropped, not queued.
				if (!isLoading && !isSearching) {
					// Payload layout: serial at 0-7, start at 8-15, end at 16-23, then nine
					// 32-byte fields from offset 24 in the order CheHao, HuoHao, ChuHuo, RuHuo,
					// YunShu, SiBang, BandTitle, Beizhu1, Beizhu2, then the net-weight bounds at
					// 312 and 316; bytes 320 to 471 stay zero.
					byte[] load = new byte[472];
					byte[] start = new byte[8];
					byte[] end = new byte[8];
					byte[] src = (byte[]) message.obj;
					getStartAndEndDate(src, start, end);
					System.arraycopy(mGprsSnByte, 0, load, 0, 8);
					System.arraycopy(start, 0, load, 8, 8);
					System.arraycopy(end, 0, load, 16, 8);

					// Each text condition is GBK-encoded into a zeroed 32-byte field; the caps in
					// MultiEditDialog limit every condition to at most 24 bytes, so the copy fits.
					if (!mConditionCheHao.equals("")) {
						byte[] cheHaoByte = new byte[32];
						byte[] inputCheHao = Tools.transferStringToGBKByte(mConditionCheHao);
						System.arraycopy(inputCheHao, 0, cheHaoByte, 0, inputCheHao.length);
						System.arraycopy(cheHaoByte, 0, load, 8 + 8 + 8, cheHaoByte.length);
					}

					if (!mConditionHuoHao.equals("")) {
						byte[] huoHaoByte = new byte[32];
						byte[] inputHuoHao = Tools.transferStringToGBKByte(mConditionHuoHao);
						System.arraycopy(inputHuoHao, 0, huoHaoByte, 0, inputHuoHao.length);
						System.arraycopy(huoHaoByte, 0, load, 8 + 8 + 8 + 32, huoHaoByte.length);
					}

					if (!mConditionChuHuo.equals("")) {
						byte[] chuHuoByte = new byte[32];
						byte[] inputchuhuo = Tools.transferStringToGBKByte(mConditionChuHuo);
						System.arraycopy(inputchuhuo, 0, chuHuoByte, 0, inputchuhuo.length);
						System.arraycopy(chuHuoByte, 0, load, 8 + 8 + 8 + 32 + 32, chuHuoByte.length);
					}

					if (!mConditionRuHuo.equals("")) {
						byte[] ruhuoByte = new byte[32];
						byte[] inputRuhuo = Tools.transferStringToGBKByte(mConditionRuHuo);
						System.arraycopy(inputRuhuo, 0, ruhuoByte, 0, inputRuhuo.length);
						System.arraycopy(ruhuoByte, 0, load, 8 + 8 + 8 + 32 + 32 + 32, ruhuoByte.length);
					}

					if (!mConditionYunShu.equals("")) {
						byte[] yunshuByte = new byte[32];
						byte[] inputYunshu = Tools.transferStringToGBKByte(mConditionYunShu);
						System.arraycopy(inputYunshu, 0, yunshuByte, 0, inputYunshu.length);
						System.arraycopy(yunshuByte, 0, load, 8 + 8 + 8 + 32 + 32 + 32 + 32, yunshuByte.length);
					}

					if (!mConditionSiBang.equals("")) {
						byte[] siBangByte = new byte[32];
						byte[] inputSiBang = Tools.transferStringToGBKByte(mConditionSiBang);
						System.arraycopy(inputSiBang, 0, siBangByte, 0, inputSiBang.length);
						System.arraycopy(siBangByte, 0, load, 8 + 8 + 8 + 32 + 32 + 32 + 32 + 32,
								siBangByte.length);
					}

					if (!mConditionBandTitle.equals("")) {
						byte[] bangTitle = new byte[32];
						byte[] inputBangTitle = Tools.transferStringToGBKByte(mConditionBandTitle);
						System.arraycopy(inputBangTitle, 0, bangTitle, 0, inputBangTitle.length);
						System.arraycopy(bangTitle, 0, load, 8 + 8 + 8 + 32 + 32 + 32 + 32 + 32 + 32,
								bangTitle.length);
					}

					if (!mConditionBeizhu1.equals("")) {
						byte[] beizhu1 = new byte[32];
						byte[] inputBeizhu1 = Tools.transferStringToGBKByte(mConditionBeizhu1);
						System.arraycopy(inputBeizhu1, 0, beizhu1, 0, inputBeizhu1.length);
						System.arraycopy(beizhu1, 0, load, 8 + 8 + 8 + 32 + 32 + 32 + 32 + 32 + 32 + 32,
								beizhu1.length);
					}

					if (!mConditionBeizhu2.equals("")) {
						byte[] beizhu2 = new byte[32];
						byte[] inputBeizhu2 = Tools.transferStringToGBKByte(mConditionBeizhu2);
						System.arraycopy(inputBeizhu2, 0, beizhu2, 0, inputBeizhu2.length);
						System.arraycopy(beizhu2, 0, load,
								8 + 8 + 8 + 32 + 32 + 32 + 32 + 32 + 32 + 32 + 32, beizhu2.length);
					}

					// Both bounds are written unconditionally, so 0 is sent for a bound the user
					// never set.
					byte[] jz_start = new byte[4];
					CTab.IntToBin(jz_start, 0, mConditionJingZhongStart);
					System.arraycopy(jz_start, 0, load, 8 + 8 + 8 + 32 + 32 + 32 + 32 + 32 + 32 + 32 + 32
							+ 32, 4);

					byte[] jz_end = new byte[4];
					CTab.IntToBin(jz_end, 0, mConditionJingZhongEnd);
					System.arraycopy(jz_end, 0, load, 8 + 8 + 8 + 32 + 32 + 32 + 32 + 32 + 32 + 32 + 32
							+ 32 + 4, 4);
					// The request goes out only when logged in; if SetChanelCmd returns false,
					// nothing is shown and the flags stay clear, so the user can search again.
					if (getSmartApplication().getCUserClient().IsLogin()) {
						if (getSmartApplication().getCUserClient().SetChanelCmd(
								8452, load, 0, load.length)) {
							// Stamping the time and raising isLoading makes message 0 start
							// polling for the reply.
							mStartLoadTime = System.currentTimeMillis();
							isLoading = true;
							showWaitingDialog(getString(R.string.waiting_for_loading_info));
							isSearching = true;
						}
					} else {
						showTip(getString(R.string.user_is_not_login, getSmartApplication().getUsername()));
					}
				}
				break;
			}
			return true;
		}
	};

	/**
	 * Created while the activity is constructed on the main thread, so its callback runs there.
	 */
	private Handler mHandler = new Handler(mCallback);

	/**
	 * Ticks every 100 ms until onDestroy sets isInterupted, then clears that flag on exit; a
	 * Thread can be started only once, which happens in onCreate.
	 */
	private final Thread mThread = new Thread(new Runnable() {
		public void run() {
			while (!isInterupted) {
				try {
					Thread.sleep(100);

				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				mHandler.sendEmptyMessage(0);
			}
			isInterupted = false;
		}
	});

	/**
	 * Bit 0x04 of state selects t over kg, and the low two bits give 0 to 3 decimals by dividing
	 * the stored integers by 10, 100 or 1000. E.g. state 0x02 with jingZhong 12345 shows "123.45 (
	 * kg )", and state 0x05 with 25 shows "2.5 ( t )".
	 */
	private void refreshView(ViewHolder holder, byte state) {
		String unit;
		if ((state & 0x04) == 0x04) {
			unit = "t";
		} else {
			unit = "kg";
		}

		if ((state & 0x03) == 0x00) {
			holder.mHengJingZhongTextView.setText(new StringBuilder().append(
					String.format(Locale.getDefault(), "%d", holder.mGPRS_HENG.hengRecord.jingZhong))
					.append(" ( ").append(unit).append(" )").toString());
			holder.mHengMaoZhongTextView.setText(new StringBuilder().append(
					String.format(Locale.getDefault(), "%d", holder.mGPRS_HENG.hengRecord.maoZhong))
					.append(" ( ").append(unit).append(" )").toString());
			holder.mHengPiZhongTextView.setText(new StringBuilder().append(
					String.format(Locale.getDefault(), "%d", holder.mGPRS_HENG.hengRecord.piZhong))
					.append(" ( ").append(unit).append(" )").toString());
		} else if ((state & 0x03) == 0x01) {
			holder.mHengJingZhongTextView
					.setText(new StringBuilder().append(
							String.format(Locale.getDefault(), "%.1f",
									(float) holder.mGPRS_HENG.hengRecord.jingZhong / (float) 10))
							.append(" ( ").append(unit).append(" )").toString());
			holder.mHengMaoZhongTextView
					.setText(new StringBuilder().append(
							String.format(Locale.getDefault(), "%.1f",
									(float) holder.mGPRS_HENG.hengRecord.maoZhong / (float) 10))
							.append(" ( ").append(unit).append(" )").toString());
			holder.mHengPiZhongTextView
					.setText(new StringBuilder().append(
							String.format(Locale.getDefault(), "%.1f",
									(float) holder.mGPRS_HENG.hengRecord.piZhong / (float) 10))
							.append(" ( ").append(unit).append(" )").toString());
		} else if ((state & 0x03) == 0x02) {
			holder.mHengJingZhongTextView
					.setText(new StringBuilder().append(
							String.format(Locale.getDefault(), "%.2f",
									(float) holder.mGPRS_HENG.hengRecord.jingZhong / (float) 100))
							.append(" ( ").append(unit).append(" )").toString());
			holder.mHengMaoZhongTextView
					.setText(new StringBuilder().append(
							String.format(Locale.getDefault(), "%.2f",
									(float) holder.mGPRS_HENG.hengRecord.maoZhong / (float) 100))
							.append(" ( ").append(unit).append(" )").toString());
			holder.mHengPiZhongTextView
					.setText(new StringBuilder().append(
							String.format(Locale.getDefault(), "%.2f",
									(float) holder.mGPRS_HENG.hengRecord.piZhong / (float) 100))
							.append(" ( ").append(unit).append(" )").toString());
		} else if ((state & 0x03) == 0x03) {
			holder.mHengJingZhongTextView
					.setText(new StringBuilder().append(
							String.format(Locale.getDefault(), "%.3f",
									(float) holder.mGPRS_HENG.hengRecord.jingZhong / (float) 1000))
							.append(" ( ").append(unit).append(" )").toString());
			holder.mHengMaoZhongTextView
					.setText(new StringBuilder().append(
							String.format(Locale.getDefault(), "%.3f",
									(float) holder.mGPRS_HENG.hengRecord.maoZhong / (float) 1000))
							.append(" ( ").append(unit).append(" )").toString());
			holder.mHengPiZhongTextView
					.setText(new StringBuilder().append(
							String.format(Locale.getDefault(), "%.3f",
									(float) holder.mGPRS_HENG.hengRecord.piZhong / (float) 1000))
							.append(" ( ").append(unit).append(" )").toString());
		}

		holder.mHengCheHaoTextView.setText(Tools.transferGbkByteToString(holder.mGPRS_HENG.hengRecord.cheHao,
				holder.mGPRS_HENG.hengRecord.cheHao.length));// 车号
		holder.mHengCreateTimeTextView.setText(Tools
				.transformByteTimeToString(holder.mGPRS_HENG.createTime));
		holder.mHengHuoHaoTextView.setText(Tools.transferGbkByteToString(holder.mGPRS_HENG.hengRecord.huoHao,
				holder.mGPRS_HENG.hengRecord.huoHao.length));// 货号

		holder.mHengSiBangTextView.setText(Tools.transferGbkByteToString(holder.mGPRS_HENG.hengRecord.siName,
				holder.mGPRS_HENG.hengRecord.siName.length));
		String chuHuo = Tools.transferGbkByteToString(holder.mGPRS_HENG.hengRecord.chuName,
				holder.mGPRS_HENG.hengRecord.chuName.length);
		// An empty decoded field shows a row of dashes instead of blank text.
		if (chuHuo.equals("")) {
			holder.mHengChuHuoTextView.setText("— — — — — —");
		} else {
			holder.mHengChuHuoTextView.setText(chuHuo);
		}

		String ruHuo = Tools.transferGbkByteToString(holder.mGPRS_HENG.hengRecord.jinName,
				holder.mGPRS_HENG.hengRecord.jinName.length);
		if (ruHuo.equals("")) {
			holder.mHengRuHuoTextView.setText("— — — — — —");
		} else {
			holder.mHengRuHuoTextView.setText(ruHuo);
		}

		String beizhu1 = Tools.transferGbkByteToString(holder.mGPRS_HENG.hengRecord.bei1,
				holder.mGPRS_HENG.hengRecord.bei1.length);
		if (beizhu1.equals("")) {
			holder.mHengBeizhu1TextView.setText("— — — — — —");
		} else {
			holder.mHengBeizhu1TextView.setText(beizhu1);
		}
	}

	private void updateHeaderView(List<GPRS_HENG> list) {
		// Sums net weight in kg: after their decimals are applied, tonne records are scaled by
		// 1000, and the total is shown in tonnes with three decimals. E.g. a tonne record with
		// state 0x05 and value 25 adds 2500 and a kg record with state 0x00 and value 800 adds
		// 800, so the header reads 3.300. The count is the list size after the capture filter.
		float jingZhongTotal = 0;
		for (int i = 0; i < list.size(); i++) {
			GPRS_HENG gprsHeng = list.get(i);
			if ((gprsHeng.hengRecord.State0 & 0x04) == 0x04) {
				switch (gprsHeng.hengRecord.State0 & 0x03) {
				case 0x00:
					jingZhongTotal = jingZhongTotal + gprsHeng.hengRecord.jingZhong * 1000.0F;
					break;
				case 0x01:
					jingZhongTotal = jingZhongTotal + gprsHeng.hengRecord.jingZhong / 10.0F
							* 1000;
					break;
				case 0x02:
					jingZhongTotal = jingZhongTotal + gprsHeng.hengRecord.jingZhong / 100.0F
							* 1000;
					break;
				case 0x03:
					jingZhongTotal = jingZhongTotal + gprsHeng.hengRecord.jingZhong / 1000.0F
							* 1000;
					break;
				default:
					break;
				}
			} else {
				switch (gprsHeng.hengRecord.State0 & 0x03) {
				case 0x00:
					jingZhongTotal = jingZhongTotal + gprsHeng.hengRecord.jingZhong;
					break;
				case 0x01:
					jingZhongTotal = jingZhongTotal + gprsHeng.hengRecord.jingZhong / 10.0F;
					break;
				case 0x02:
					jingZhongTotal = jingZhongTotal + gprsHeng.hengRecord.jingZhong / 100.0F;
					break;
				case 0x03:
					jingZhongTotal = jingZhongTotal + gprsHeng.hengRecord.jingZhong / 1000.0F;
					break;
				default:
					break;
				}
			}
		}

		int carNumTotal = list.size();

		mHeaderTextView.setVisibility(View.VISIBLE);
		mHeaderTextView.setText(new StringBuilder().append(getString(R.string.heng_history_car_total))
				.append(String.valueOf(carNumTotal)).append(",")
				.append(getString(R.string.heng_history_jingzhong_total))
				.append(String.format(Locale.getDefault(), "%.3f", jingZhongTotal / 1000.0F))
				.append(getString(R.string.heng_history_total_unit)));
	}

	private void updateFooterView(final byte[] startTime) {
		// Posted to the UI thread. Each call replaces the footer's listener, so a click requests
		// the page that starts at the latest startTime; a null startTime marks the end, and the
		// click then only swaps the text to the no-more message.
		runOnUiThread(new Runnable() {
			public void run() {
				mFootView.setVisibility(View.VISIBLE);
				final TextView footText = (TextView) mFootView.findViewById(R.id.footer_text);
				footText.setText(R.string.click_up_to_load);
				footText.setTextColor(Color.BLACK);
				footText.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// isLoadFinish is read at click time, so a finished search reports no more
						// even if this listener holds a time.
						if (isLoadFinish || startTime == null) {
							footText.setText(R.string.no_more_records);
							footText.setTextColor(Color.RED);
						} else {
							loadRecord(startTime);
						}
					}
				});
			}
		});

	}

	/**
	 * Drives one picture download: each message carries a tick count for the progress circle, and
	 * each tick also checks the downloader for failure or success. It keeps its own copy of the
	 * grid's bitmap list and pushes that copy back to the adapter when the picture arrives.
	 */
	@SuppressLint("HandlerLeak")
	private class HengPicHandler extends Handler {
		private CUserBase.GPRS_HENG mGprs_Heng;
		private PictureAdapter mHengPicHandlerAdapter;
		private List<Bitmap> mBitmapList = new ArrayList<Bitmap>();

		public HengPicHandler(PictureAdapter adapter, CUserBase.GPRS_HENG gprs_heng, List<Bitmap> list) {
			this.mHengPicHandlerAdapter = adapter;
			this.mGprs_Heng = gprs_heng;
			mBitmapList.clear();
			mBitmapList.addAll(list);
		}

		@Override
		public void handleMessage(Message msg) {
			// Runs on the main thread, as the handler is created inside a click listener.
			// A tick queued before the download ended finds the circle gone; it is dropped.
			if (mLCV == null) return;
			mLCV.setProgress(msg.what);

			// Reaching the circle's maximum is treated as a timeout.
			if (msg.what == mLCV.getMax()) {
				mLCV.setVisibility(View.GONE);
				mLCV = null;
				isHengPicLoadingFlag = true;
				mCPicDown.Terminate();
				mHengPicIndex = 0;
				showTip(getString(R.string.heng_pic_load_overtime));
			}

			if (mCPicDown.Fail()) {
				mLCV.setVisibility(View.GONE);
				mLCV = null;
				isHengPicLoadingFlag = true;
				mCPicDown.Terminate();
				mHengPicIndex = 0;
				showTip(getString(R.string.heng_pic_load_fail));
			}

			// On success, the cached file for mHengPicIndex replaces its placeholder in the copy,
			// and the adapter is swapped to that copy.
			if (mCPicDown.Sucess()) {
				isHengPicLoadingFlag = true;
				mCPicDown.Terminate();
				mLCV.setVisibility(View.GONE);
				mLCV = null;

				// Already on the main thread, so runOnUiThread runs this at once.
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						String fileName = createFileName(mGprs_Heng.gprsSn, mGprs_Heng.hengRecord.picTime,
								mHengPicIndex + 1, HENG_PIC_FORMAT.getBytes());

						File file = new File(DataStoragedManager.getCachePath(getApplicationContext()));

						for (String name : file.list()) {
							if (name.equals(fileName)) {
								mBitmapList.remove(mHengPicIndex);
								Bitmap bitmap = getLoacalBitmap(DataStoragedManager
										.getCachePath(getApplicationContext()) + fileName);
								mBitmapList.add(mHengPicIndex, bitmap);
							}
						}
						mHengPicHandlerAdapter.swapPicData(mBitmapList);
					}
				});
			}

		}
	}

	private String createFileName(byte[] sn, int id, int index, byte[] tail) {
		// Builds the cache name from the 8 serial bytes as uppercase hex, id as unsigned, the
		// 1-based index and the trimmed tail; e.g. serial 01 02 03 04 05 06 07 08, id 5, index 2
		// and tail "jpg" give "0102030405060708_5_2.jpg". sn must hold at least 8 bytes.
		String fileName = String.format(Locale.getDefault(), "%02X%02X%02X%02X%02X%02X%02X%02X_%d_%d.%s",
				CTab.ByteToUint8(sn[0]), CTab.ByteToUint8(sn[1]), CTab.ByteToUint8(sn[2]),
				CTab.ByteToUint8(sn[3]), CTab.ByteToUint8(sn[4]), CTab.ByteToUint8(sn[5]),
				CTab.ByteToUint8(sn[6]), CTab.ByteToUint8(sn[7]), CTab.IntToUint32(id), index,
				new String(tail).trim());
		return fileName;
	}

	public static Bitmap getLoacalBitmap(String url) {
		// Decodes a file by path, returning null when the file does not exist; BitmapFactory also
		// returns null for data it cannot decode. Once opened, the stream is closed on every path.
		Bitmap bitmap;
		try {
			FileInputStream fis = new FileInputStream(url);
			try {
				bitmap = BitmapFactory.decodeStream(fis);
			} finally {
				closeQuietly(fis);
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			bitmap = null;
		}

		return bitmap;
	}

	private static void closeQuietly(Closeable c) {
		// Logs an IOException instead of throwing it, so a close inside a finally block does not
		// replace the decode result.
		try {
			c.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private void loadingHengPic(final HengPicHandler handler) {
		// Background ticker: sends tick counts 1 to 101 at 60 ms intervals, about 6 seconds in
		// all, and stops early once isHengPicLoadingFlag turns true. The handler decides timeout,
		// failure and success on each tick.
		Thread t = new Thread() {
			public void run() {
				int i = 0;
				while (i <= 100) {
					i++;

					if (isHengPicLoadingFlag) {
						break;
					}

					try {
						handler.sendEmptyMessage(i);
						Thread.sleep(60);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				super.run();
			}
		};
		t.start();
	}

	/**
	 * Cached lookups for one grid cell: the picture and its progress circle.
	 */
	private final class PictureViewHolder {
		ImageView mHengPic;
		LoadingCircleView mLCview;
	}

	/**
	 * Grid adapter for one record's pictures. It uses the list passed in directly rather than a
	 * copy. setPictureAdapter stores a reference to the adapter itself so the click listener can
	 * hand it to HengPicHandler; inside this class, mAdapter means that field, not the activity's
	 * row adapter.
	 */
	private class PictureAdapter extends BaseAdapter {
		private List<Bitmap> mPicList = new ArrayList<Bitmap>();
		private PictureAdapter mAdapter;
		private LayoutInflater mInflater;
		private GPRS_HENG mGprsHeng;

		public PictureAdapter(GPRS_HENG gprs_heng, List<Bitmap> list, LayoutInflater inflater) {

			this.mPicList = list;
			this.mInflater = inflater;
			this.mGprsHeng = gprs_heng;
		}

		public void setPictureAdapter(PictureAdapter adapter) {
			this.mAdapter = adapter;
		}

		public void swapPicData(List<Bitmap> data) {
			// notifyDataSetChanged runs only when data is non-empty; swapping in null or an empty
			// list clears the grid without a refresh.
			mPicList.clear();
			if (data != null && mPicList.addAll(data)) {
				notifyDataSetChanged();
			}
		}

		@Override
		public int getCount() {
			return mPicList.size();
		}

		@Override
		public Bitmap getItem(int position) {
			return mPicList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup container) {
			PictureViewHolder holder;
			if (convertView == null) {
				holder = new PictureViewHolder();
				convertView = mInflater.inflate(R.layout.heng_pic_gridview_item, container, false);
				holder.mHengPic = (ImageView) convertView.findViewById(R.id.loading_default_image);
				holder.mLCview = (LoadingCircleView) convertView.findViewById(R.id.loading_cirle_view);
				convertView.setTag(holder);
			} else {
				holder = (PictureViewHolder) convertView.getTag();
			}

			holder.mHengPic.setImageBitmap(getItem(position));

			// A cached picture opens HengRecordDetailActivity with the names of all of the
			// record's pictures; otherwise a download of this picture starts.
			convertView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					boolean picLoad = false;
					String url = createFileName(mGprsHeng.gprsSn, mGprsHeng.hengRecord.picTime, position + 1,
							HENG_PIC_FORMAT.getBytes());
					File file = new File(DataStoragedManager.getCachePath(getApplicationContext()));

					for (String name : file.list()) {
						if (name.equals(url)) {
							picLoad = true;
						}
					}

					if (picLoad) {
						// Names are built for every picture of the record, whether or not each one
						// is cached yet.
						ArrayList<String> PicList = new ArrayList<String>();
						for (int i = 0; i < mGprsHeng.hengRecord.picNum; i++) {
							String picName = createFileName(mGprsHeng.gprsSn, mGprsHeng.hengRecord.picTime,
									i + 1, HENG_PIC_FORMAT.getBytes());
							PicList.add(picName);
						}
						Intent intent = new Intent(SearchHengMsgHistoryActivity.this,
								HengRecordDetailActivity.class);
						Bundle data = new Bundle();
						data.putStringArrayList("pic_list", PicList);
						intent.putExtras(data);
						startActivity(intent);

					} else {
						// Downloads by 1-based index into the cache directory, and the shared
						// state changes only when Begin accepts. If Begin accepts a second
						// download before the first ends, the tracked circle and index move to the
						// new one.
						if (mCPicDown.Begin(mGprsHeng.gprsSn, mGprsHeng.hengRecord.picTime, position + 1, null,
								DataStoragedManager.getCachePath(getApplicationContext()))) {
							mHengPicIndex = position;
							PictureViewHolder holder = (PictureViewHolder) view.getTag();
							holder.mLCview.setVisibility(View.VISIBLE);
							mLCV = holder.mLCview;

							isHengPicLoadingFlag = false;
							// The handler is created here on the main thread and receives a copy
							// of the current bitmaps.
							final HengPicHandler handler = new HengPicHandler(mAdapter, mGprsHeng, mPicList);
							loadingHengPic(handler);
						}
					}
				}
			});

			return convertView;
		}
	}

	/**
	 * Dialog for the extra search conditions; it reads and writes the host activity's fields
	 * directly, so its host must be a SearchHengMsgHistoryActivity.
	 */
	public static class MultiEditDialog extends DialogFragment {
		private EditText mConditionCheHaoEdit;
		private EditText mConditionHuoHaoEdit;
		private EditText mConditionChuHuoEdit;
		private EditText mConditionRuHuoEdit;
		private EditText mConditionYunShuEdit;
		private EditText mConditionSiBangEdit;
		private EditText mConditionBangTitleEdit;
		private EditText mConditionBeizhu1Edit;
		private EditText mConditionBeizhu2Edit;
		private EditText mConditionJingZhongStartEdit;
		private EditText mConditionJingZhongEndEdit;

		private TextView mOKBtn;
		private TextView mCancelBtn;

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			setStyle(DialogFragment.STYLE_NO_TITLE, getTheme());
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			View view = inflater.inflate(R.layout.multi_edit_dialog_layout, container, false);
			mConditionCheHaoEdit = (EditText) view.findViewById(R.id.condition_che_hao_edit);
			mConditionHuoHaoEdit = (EditText) view.findViewById(R.id.condition_huo_hao_edit);
			mConditionChuHuoEdit = (EditText) view.findViewById(R.id.condition_chu_huo_edit);
			mConditionRuHuoEdit = (EditText) view.findViewById(R.id.condition_chu_ru_edit);
			mConditionYunShuEdit = (EditText) view.findViewById(R.id.condition_yun_shu_edit);
			mConditionSiBangEdit = (EditText) view.findViewById(R.id.condition_si_bang_edit);
			mConditionBangTitleEdit = (EditText) view.findViewById(R.id.condition_bang_title_edit);
			mConditionBeizhu1Edit = (EditText) view.findViewById(R.id.condition_bei_zhu_1_edit);
			mConditionBeizhu2Edit = (EditText) view.findViewById(R.id.condition_bei_zhu_2_edit);

			mConditionJingZhongStartEdit = (EditText) view.findViewById(R.id.condition_jing_zhong_start_edit);
			mConditionJingZhongEndEdit = (EditText) view.findViewById(R.id.condition_jing_zhong_end_edit);

			mOKBtn = (TextView) view.findViewById(R.id.condition_ok_btn);
			mCancelBtn = (TextView) view.findViewById(R.id.condition_cancel_btn);
			return view;
		}

		// 检测输入
		private void checkCondition() {
			// Validates the fields in order and stores each one that passes at once; the first
			// field over its GBK byte cap shows a tip and stops, so earlier fields keep their new
			// values and later ones keep their old values. The caps, in field order, are 11, 19,
			// 24, 24, 24, 9, 18, 24 and 24 bytes.
			SearchHengMsgHistoryActivity activity = (SearchHengMsgHistoryActivity) getActivity();
			String cheHao = mConditionCheHaoEdit.getEditableText().toString().trim();
			byte[] cheHaoByte = Tools.transferStringToGBKByte(cheHao);
			if (cheHaoByte.length > 11) {
				activity.showTip(getResources().getString(R.string.input_car_num_length_error));
			} else {
				activity.mConditionCheHao = cheHao;
				String huoHao = mConditionHuoHaoEdit.getEditableText().toString().trim();
				byte[] huoHaoByte = Tools.transferStringToGBKByte(huoHao);
				if (huoHaoByte.length > 19) {
					activity.showTip(getResources().getString(R.string.input_gross_num_length_error));
				} else {
					activity.mConditionHuoHao = huoHao;
					String chuHuo = mConditionChuHuoEdit.getEditableText().toString().trim();
					byte[] chuHuoByte = Tools.transferStringToGBKByte(chuHuo);
					if (chuHuoByte.length > 24) {
						activity.showTip(getResources().getString(R.string.input_chu_huo_length_error));
					} else {
						activity.mConditionChuHuo = chuHuo;

						String ruHuo = mConditionRuHuoEdit.getEditableText().toString().trim();
						byte[] ruhuoByte = Tools.transferStringToGBKByte(ruHuo);
						if (ruhuoByte.length > 24) {
							activity.showTip(getResources().getString(R.string.input_ru_huo_length_error));
						} else {
							activity.mConditionRuHuo = ruHuo;
							String yunshu = mConditionYunShuEdit.getEditableText().toString().trim();
							byte[] yunshuByte = Tools.transferStringToGBKByte(yunshu);
							if (yunshuByte.length > 24) {
								activity.showTip(getResources().getString(R.string.input_yun_shu_length_error));
							} else {
								activity.mConditionYunShu = yunshu;
								String siBang = mConditionSiBangEdit.getEditableText().toString().trim();
								byte[] siBangByte = Tools.transferStringToGBKByte(siBang);

								if (siBangByte.length > 9) {
									activity.showTip(getResources().getString(R.string.input_si_bang_length_error));
								} else {
									activity.mConditionSiBang = siBang;

									String bangTitle = mConditionBangTitleEdit.getEditableText().toString()
											.trim();
									byte[] bangTitleByte = Tools.transferStringToGBKByte(bangTitle);
									if (bangTitleByte.length > 18) {
										activity.showTip(getResources()
												.getString(R.string.input_bang_title_length_error));
									} else {
										activity.mConditionBandTitle = bangTitle;
										String beizhu1 = mConditionBeizhu1Edit.getEditableText().toString()
												.trim();
										byte[] beizhu1Byte = Tools.transferStringToGBKByte(beizhu1);
										if (beizhu1Byte.length > 24) {
											activity.showTip(getResources().getString(
													R.string.input_beizhu1_length_error));
										} else {
											activity.mConditionBeizhu1 = beizhu1;
											String beizhu2 = mConditionBeizhu2Edit.getEditableText()
													.toString().trim();
											byte[] beizhu2Byte = Tools.transferStringToGBKByte(beizhu2);
											if (beizhu2Byte.length > 24) {
												activity.showTip(getResources().getString(
														R.string.input_beizhu2_length_error));
											} else {
												activity.mConditionBeizhu2 = beizhu2;

												String jingZhongStart = mConditionJingZhongStartEdit
														.getEditableText().toString().trim();
												String jingZhongEnd = mConditionJingZhongEndEdit
														.getEditableText().toString().trim();
												// The start bound is stored before the end is
												// parsed, so a bad end value leaves the new start
												// paired with the old end; an empty box also fails
												// parseInt and shows the format tip.
												try {
													activity.mConditionJingZhongStart = Integer.parseInt(jingZhongStart);
													activity.mConditionJingZhongEnd = Integer.parseInt(jingZhongEnd);
												} catch (NumberFormatException ex) {
													Log.e("input digital format exception", ex);
													activity.showTip(getString(R.string.condition_jing_zhong_format_error));
												}
											}

										}

									}

								}

							}
						}
					}
				}
			}
		}

		private void initView() {
			// Fills the boxes with the current conditions, so the weight boxes show 0 until they
			// are set.
			SearchHengMsgHistoryActivity activity = (SearchHengMsgHistoryActivity) getActivity();
			mConditionCheHaoEdit.setText(activity.mConditionCheHao);
			mConditionHuoHaoEdit.setText(activity.mConditionHuoHao);
			mConditionChuHuoEdit.setText(activity.mConditionChuHuo);
			mConditionRuHuoEdit.setText(activity.mConditionRuHuo);
			mConditionYunShuEdit.setText(activity.mConditionYunShu);
			mConditionSiBangEdit.setText(activity.mConditionSiBang);
			mConditionBangTitleEdit.setText(activity.mConditionBandTitle);
			mConditionBeizhu1Edit.setText(activity.mConditionBeizhu1);
			mConditionBeizhu2Edit.setText(activity.mConditionBeizhu2);
			mConditionJingZhongStartEdit.setText(String.valueOf(activity.mConditionJingZhongStart));
			mConditionJingZhongEndEdit.setText(String.valueOf(activity.mConditionJingZhongEnd));
		}

		@Override
		public void onActivityCreated(Bundle savedInstanceState) {
			super.onActivityCreated(savedInstanceState);
			initView();

			// OK dismisses the dialog even when a check failed, after showing its tip.
			mOKBtn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					checkCondition();
					dismiss();
				}
			});

			mCancelBtn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					dismiss();
				}
			});

		}

	}

	/**
	 * First visible row at the last direction change, used to tell scrolling down from scrolling
	 * up.
	 */
	private int lastVisibleItemPosition = 0;// 标记上次滑动位置
	/**
	 * True during a finger drag; a fling clears it, so onScroll ignores flings.
	 */
	private boolean isScroll = false;// 是否正在滚动

	/**
	 * Scrolls smoothly above API level 8 and jumps otherwise.
	 */
	private void setListViewPosition(int position) {
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO) {
			mHengMsgHistoryListView.smoothScrollToPosition(position);
		} else {
			mHengMsgHistoryListView.setSelection(position);
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

		if (!isScroll) {
			return;
		}

		// Moving down the list shows the button and moving up hides it; an unchanged position
		// leaves the stored position as it was.
		if (firstVisibleItem > lastVisibleItemPosition) {
			// 上滑 显示
			mBackTopView.setVisibility(View.VISIBLE);
		} else if (firstVisibleItem < lastVisibleItemPosition) {
			mBackTopView.setVisibility(View.GONE);
		} else {
			return;
		}
		lastVisibleItemPosition = firstVisibleItem;
	}

	@Override
	public void onScrollStateChanged(AbsListView listview, int scrollState) {

		switch (scrollState) {
		case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
			isScroll = true;
			break;

		case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
			// getCount includes the footer, so this fires when the footer row is visible. The
			// first-row check runs second, so a list that fits on one screen ends with the button
			// hidden.
			if (mHengMsgHistoryListView.getLastVisiblePosition() == mHengMsgHistoryListView.getCount() - 1) {
				mBackTopView.setVisibility(View.VISIBLE);
			}
			if (mHengMsgHistoryListView.getFirstVisiblePosition() == 0) {
				mBackTopView.setVisibility(View.GONE);
			}
			break;
		case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
			isScroll = false;
			break;
		default:
			break;
		}

	}

	@Override
	public void positiveListener() {
		// Copies the picked values into the start or end fields according to dateFlag, with
		// seconds taken from the current clock rather than the picker. For the end,
		// isDateAvailable later replaces the time with 23:59:59.
		if (dateFlag == 1) {

			mStartYear = mStartPickDialog.getYear();
			mStartMonth = mStartPickDialog.getMonth();
			mStartDay = mStartPickDialog.getDay();
			mStartHour = mStartPickDialog.getHour();
			mStartMinute = mStartPickDialog.getMinute();
			Calendar calendar = Calendar.getInstance();
			mStartSecond = calendar.get(Calendar.SECOND);
			startDateUpdateDisplay();
		} else if (dateFlag == 2) {
			mEndYear = mEndPickDialog.getYear();
			mEndMonth = mEndPickDialog.getMonth();
			mEndDay = mEndPickDialog.getDay();
			mEndHour = mEndPickDialog.getHour();
			mEndMinute = mEndPickDialog.getMinute();
			Calendar calendar = Calendar.getInstance();
			mEndSecond = calendar.get(Calendar.SECOND);
			endDateUpdateDisplay();
		}
	}

	/**
	 * Cancelling a picker leaves both times unchanged.
	 */
	@Override
	public void negativeListener() {

	}

}
