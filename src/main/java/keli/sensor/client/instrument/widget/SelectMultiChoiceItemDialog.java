/*
 * Lists the serial-number strings passed to newInstance, each row with a check box. It also offers
 * an auto-complete field that filters the same list by substring and scrolls the list to a picked
 * entry. Tapping a row toggles its box and stores the state by position in the list adapter's
 * SparseBooleanArray. That array decides what each row shows when it is redrawn. Pressing OK
 * gathers the checked strings in list order, passes them to the activity if it implements
 * selectSNListener, and dismisses; cancel only dismisses. Views are found in onCreateView, and
 * adapters and listeners are wired in the later onActivityCreated.
 */
package keli.sensor.client.instrument.widget;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import keli.sensor.client.smartInstrument.R;

public class SelectMultiChoiceItemDialog extends DialogFragment {

	/**
	 * Argument key that newInstance writes the list under and onActivityCreated reads it back
	 * from.
	 */
	private static final String AGS_SN = "device_sn";
	private SelectDeviceListAdapter mAdapter;
	private SnListAdpater mSNAdapter;

	private AutoCompleteTextView mAutoCompleteTextView;
	private ListView mSelectDeviceListView;
	private TextView mSelectDeviceOKTextView;
	private TextView mSelectDeviceCancelTextView;

	//定义一个接口，传递选择的序列号数据
	public interface selectSNListener {
		public void setSelectedSNList(List<String> list);
	}

	private selectSNListener mSelectedListener;

	//定义一个方法传输序列号期间使用的数据带
	public static SelectMultiChoiceItemDialog newInstance(ArrayList<String> sn) {
		Bundle args = new Bundle();
		args.putStringArrayList(AGS_SN, sn);
		SelectMultiChoiceItemDialog scd = new SelectMultiChoiceItemDialog();
		scd.setArguments(args);

		return scd;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setStyle(STYLE_NO_TITLE, getTheme());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.select_device_dialog_layout,
				container, false);
		mAutoCompleteTextView = (AutoCompleteTextView)v.findViewById(R.id.autoCompleteTextView);
		mSelectDeviceListView = (ListView) v
				.findViewById(R.id.select_device_listview);
		mSelectDeviceOKTextView = (TextView) v
				.findViewById(R.id.select_device_dialog_ok);
		mSelectDeviceCancelTextView = (TextView) v
				.findViewById(R.id.select_device_dialog_cancel);
		mSelectDeviceCancelTextView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				dismiss();
			}
		});
		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The same list feeds the check-box adapter, the suggestion adapter and the indexOf
		// lookup, so positions in it match list-view positions.
		final ArrayList<String> data = getArguments()
				.getStringArrayList(AGS_SN);
		mAdapter = new SelectDeviceListAdapter(getActivity()
				.getLayoutInflater(), data);
		mSelectDeviceListView.setAdapter(mAdapter);
		mSelectDeviceListView.setItemsCanFocus(false);
		mSelectDeviceListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		mSelectDeviceListView
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						// The tag is the ViewHolder set in getView. The toggled state is copied
						// into isSelected so that a recycled row later shows the right state.
						ViewHolder holder = (ViewHolder) view.getTag();
						holder.mCB.toggle();
						mAdapter.isSelected.put(position, holder.mCB
								.isChecked());
					}

				});

		// Without an activity that implements the interface, OK still dismisses but delivers no
		// result.
		Activity activity = getActivity();
		if (activity instanceof selectSNListener) {
			setSelectSNListener((selectSNListener) activity);
		}
		mSelectDeviceOKTextView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				List<String> selectedSN = new ArrayList<String>();
				// Walks every position in order; for example, with three rows where 0 and 2 are
				// checked, the result is [item 0, item 2].
				for (int i = 0; i < mSelectDeviceListView.getCount(); i++) {
					if (mAdapter.isSelected.get(i)) {
						String sn = mAdapter.mSNList.get(i);
						selectedSN.add(sn);
					}
				}
				if (mSelectedListener != null) {
					mSelectedListener.setSelectedSNList(selectedSN);
				}
				dismiss();
			}
		});
		
		mSNAdapter = new SnListAdpater(data, getActivity());
		mAutoCompleteTextView.setAdapter(mSNAdapter);
		mAutoCompleteTextView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				TextView snTextview = (TextView)view;
				String sn = snTextview.getText().toString();
				// Suggestions come from the same strings, so indexOf finds a list-view position.
				// With duplicate strings, it scrolls to the first occurrence.
				int index = data.indexOf(sn);
				mAdapter.notifyDataSetChanged();
				mSelectDeviceListView.setSelection(index);
			}
		});
	}

	private void setSelectSNListener(selectSNListener listener) {
		mSelectedListener = listener;
	}

	private class SelectDeviceListAdapter extends BaseAdapter {

		private LayoutInflater mInflater = null;
		private List<String> mSNList = new ArrayList<String>();
		/**
		 * Checked state keyed by position; init seeds every index with false so the OK loop reads
		 * a defined value for each row.
		 */
		private SparseBooleanArray isSelected;

		public SelectDeviceListAdapter(LayoutInflater inflater, List<String> list) {
			mInflater = inflater;
			mSNList = list;
			init();
		}

		private void init() {
			isSelected = new SparseBooleanArray();
			for (int i = 0; i < mSNList.size(); i++) {
				isSelected.put(i, false);
			}
		}

		@Override
		public int getCount() {
			return mSNList.size();
		}

		@Override
		public String getItem(int position) {
			return mSNList.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Every row reports id 0; all lookups in this class go by position instead.
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.select_device_list_item, parent, false);
				holder.mSN = (TextView) convertView.findViewById(R.id.select_device_sn_text);
				holder.mCB = (CheckBox) convertView.findViewById(R.id.selecte_device_check);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			holder.mSN.setText(getItem(position));
			// A reused convertView still carries the previous row's check state, so it is
			// overwritten from isSelected every time.
			holder.mCB.setChecked(isSelected.get(position));
			return convertView;
		}
	}

	/**
	 * Holds a row's text and check box and is stored as the row's tag, which the row click handler
	 * uses to reach the box.
	 */
	private final class ViewHolder {
		TextView mSN;
		CheckBox mCB;
	}

	/*
	 * < <序列号自动完成提示的适配器>> >
	 */
	private class SnListAdpater extends BaseAdapter implements Filterable{
		/**
		 * Holds the suggestions currently shown; starts as the full list and is replaced by each
		 * publishResults.
		 */
		private List<String> mList;
		private Context mContext;
		private LayoutInflater mInflater;

		public SnListAdpater(List<String> list, Context context) {
			mList = list;
			mContext = context;
			mInflater = LayoutInflater.from(mContext);
		}

		@Override
		public int getCount() {
			return mList.size();
		}

		@Override
		public String getItem(int position) {
			return mList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder1 holder = null;
			if (convertView == null) {
				holder = new ViewHolder1();
				convertView = mInflater.inflate(
						android.R.layout.simple_list_item_1, parent, false);
				holder.mSnTextView = (TextView) convertView
						.findViewById(android.R.id.text1);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder1) convertView.getTag();
			}
			holder.mSnTextView.setText(getItem(position));
			return convertView;
		}
		
		/* 自动完成提示工程 */
		private ArrayFilter mFilter;
		/**
		 * Copy of the full list taken on the first filtering pass, so every later prefix is
		 * matched against all entries rather than the previous result.
		 */
		private ArrayList<String> unFilterData;

		@Override
		public Filter getFilter() {
			if (mFilter == null) {
				mFilter = new ArrayFilter();
			}
			return mFilter;
		}

		private class ArrayFilter extends Filter {
			@Override
			protected FilterResults performFiltering(CharSequence prefix) {
				// Matching is a case-sensitive substring test, not a prefix test; for example,
				// "12" matches both "A1234" and "9912". A null or empty constraint returns the
				// full copy.
				FilterResults filterResult = new FilterResults();
				if (unFilterData == null) {
					unFilterData = new ArrayList<String>(mList);
				}
				if (prefix == null || prefix.length() == 0) {
					ArrayList<String> list = unFilterData;
					filterResult.count = list.size();
					filterResult.values = list;
					
				} else {
					ArrayList<String> unfilterValues = unFilterData;
					int count = unfilterValues.size();

					ArrayList<String> newValues = new ArrayList<String>(count);

					for (int i = 0; i < count; i++) {
						String str = unfilterValues.get(i);
						if (str.contains(prefix)) {
							newValues.add(str);
						}
					}
					filterResult.values = newValues;
					filterResult.count = newValues.size();
				}
				return filterResult;
			}

			@SuppressWarnings("unchecked")
			@Override
			protected void publishResults(CharSequence constraint,
					FilterResults results) {
				// Replaces the shown suggestions with the result list built in performFiltering.
				mList = (List) results.values;
				if (mList.size() == 0) {
					notifyDataSetChanged();
				} else {
					notifyDataSetInvalidated();
				}
			}
		}
	}

	private final class ViewHolder1 {
		private TextView mSnTextView;
	}
}
