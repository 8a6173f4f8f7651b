/*
 * Lets the user pick one device from a list passed in the fragment arguments by typing part of its
 * serial or address into an auto-complete field. newInstance stores the list, onCreateView finds
 * the views, and onActivityCreated sets the texts, looks up the listener and attaches the
 * filtering adapter. Clicking a drop-down row stores, in mIndex, that entry's position in the full
 * argument list. Confirm reports mIndex to the listener, if there is one, and closes the dialog,
 * while cancel only closes it.
 */
package keli.sensor.client.instrument.widget;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import keli.sensor.client.instrument.obj.DeviceInfo;
import keli.sensor.client.smartInstrument.R;

/**
 * 
 *@description 自动识别已经连接的探测器序列号
 */
public class AutoPickDeviceDialog extends DialogFragment implements View.OnClickListener{
	private static final String DEVICEINFO_SET = "deviceInfo";
	private TextView mPickConfirmBtn,mPickCancleBtn,mPickTipTextView,mPickTitle;
	private AutoCompleteTextView mAutoCompleteTextView;
	private ImageView mClearImageView;
	/**
	 * Position in the full argument list of the last drop-down row clicked; it stays 0 until a row
	 * is clicked, and confirmPick reports whatever it holds.
	 */
	private int mIndex;
	private AutoPickListener mListener;
	/**
	 * Packs the device list into the arguments under DEVICEINFO_SET, where the framework keeps it
	 * if it recreates the fragment.
	 */
	public static AutoPickDeviceDialog newInstance(ArrayList<DeviceInfo> deviceInfoSet){
		Bundle b=new Bundle();
		b.putParcelableArrayList(DEVICEINFO_SET, deviceInfoSet);
		AutoPickDeviceDialog fragment=new AutoPickDeviceDialog();
		fragment.setArguments(b);
		return fragment;
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// STYLE_NO_TITLE removes the dialog's own title bar, since the layout has its own title
		// view.
		setStyle(DialogFragment.STYLE_NO_TITLE, getTheme());
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v=inflater.inflate(R.layout.pick_dialog_view, container, false);
		mPickConfirmBtn=(TextView) v.findViewById(R.id.pick_dialog_confirm_btn);
		mPickCancleBtn=(TextView) v.findViewById(R.id.pick_dialog_cancel_btn);
		mAutoCompleteTextView=(AutoCompleteTextView) v.findViewById(R.id.device_auto_textview);
		mPickTipTextView=(TextView) v.findViewById(R.id.dialog_pick_tip);
		mClearImageView=(ImageView) v.findViewById(R.id.delete_device_sn_img);
		mPickTitle=(TextView) v.findViewById(R.id.dialog_pick_title);
		return v;
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The views were found in onCreateView, which runs before this method, so they can be used
		// here.
		mPickCancleBtn.setText(getActivity().getString(R.string.pick_device_cancel));
		mPickCancleBtn.setOnClickListener(this);
		mPickConfirmBtn.setText(getActivity().getString(R.string.pick_device_confirm));
		mPickConfirmBtn.setOnClickListener(this);
		mPickTipTextView.setText(getActivity().getString(R.string.pick_device_tip));
		mPickTitle.setText(getActivity().getString(R.string.pick_device_title));
		mClearImageView.setOnClickListener(this);
		// The listener is the fragment tagged "device" in the same fragment manager; if there is
		// none, or it doesn't implement AutoPickListener, mListener stays null and confirm only
		// closes the dialog.
		Fragment mFragment=getFragmentManager().findFragmentByTag("device");
		if (mFragment instanceof AutoPickListener) {
			setAutoPickListener((AutoPickListener)mFragment);
		}
		// This one list object backs both the adapter's snapshot and the click lookup below, so
		// the index the listener gets is a position in it.
		final ArrayList<DeviceInfo> deviceInfoSets=getArguments().getParcelableArrayList(DEVICEINFO_SET);
		final DevicesAutoCompleteAdapter adapter=new DevicesAutoCompleteAdapter(deviceInfoSets,getActivity());
		mAutoCompleteTextView.setAdapter(adapter);
		//在AutoCompleteTextView下拉列表中选值后的操作
		mAutoCompleteTextView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				TextView textview=(TextView)view; //the list item view in AutoCompleteTextView
				String content=textview.getText().toString();//type of CharSequence->String
				// Parallel lists of serials and addresses, rebuilt from the full argument list on
				// each click so that indexOf returns a position in the argument list.
				List<String> list1=new ArrayList<String>(deviceInfoSets.size());//deviceSn
				List<String> list2=new ArrayList<String>(deviceInfoSets.size());//deviceAddr
				int index = 0;
				for (int i=0;i<deviceInfoSets.size();i++) {
					list1.add(deviceInfoSets.get(i).getDeviceSn());
					list2.add(deviceInfoSets.get(i).getDeviceAddr());
				}
				// The row text is the serial or the address, whichever the row's entry matched, so
				// the lookup searches that same field. Matching against the full argument list
				// gives the position in that list, not in the filtered drop-down. With duplicates
				// the first match wins.
				if (content.equals(adapter.getItem(position).getDeviceSn())) {//compare with deviceSn
					index=list1.indexOf(content);
					mIndex=index;
				}else {//compare with deviceAddr
					index=list2.indexOf(content);
					mIndex=index;
				}
				// Puts the chosen text in the field; which entry was picked is kept only in
				// mIndex.
				mAutoCompleteTextView.setText(content);
			}
		});
	}
	//设置确认选择时被通知的监听者
	private void setAutoPickListener(AutoPickListener listener){
		mListener=listener;
	}
	/**
	 * 自动完成的接口
	 *
	 */
	public interface AutoPickListener{
		void onAutoPickDevice(int index);//返回选中的条目对应的index
	}
	/**
	 * 装配在该对话框的AutoCompleteTextView的适配器，按序列号或地址过滤设备
	 */
	private class DevicesAutoCompleteAdapter extends BaseAdapter implements Filterable{
		/**
		 * The entries shown now: the argument list at first, then whatever publishResults last
		 * delivered.
		 */
		private List<DeviceInfo> mDeviceInfoList;
		private Context mContext;
		private LayoutInflater mInflater;
		/**
		 * Snapshot of the full list taken on the first filter run; every later query searches this
		 * copy, not the shown list, which shrinks.
		 */
		private ArrayList<DeviceInfo> unFilterData;
		/**
		 * Starts empty, so before any filter run getView shows serials, because every string
		 * contains the empty string.
		 */
		private CharSequence mConstraint="";//the text of the last filter run
		private ArrayFilter mFilter;
		public DevicesAutoCompleteAdapter(List<DeviceInfo> list,Context c){
			mDeviceInfoList=list;
			this.mContext=c;
			this.mInflater=LayoutInflater.from(this.mContext);
		}
		@Override
		public int getCount() {
			return mDeviceInfoList.size();
		}
		@Override
		public DeviceInfo getItem(int position) {
			return mDeviceInfoList.get(position);
		}
		@Override
		public long getItemId(int position) {
			// Row ids are not used; every row reports 0.
			return 0;
		}
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder1 mViewHolder1=null;
			// A recycled row already carries its holder in its tag, so inflating and finding text1
			// happen only for new rows; the text is set again below on every call.
			if (convertView==null) {
				mViewHolder1=new ViewHolder1();
				convertView=mInflater.inflate(android.R.layout.simple_list_item_1, parent, false);
				mViewHolder1.mDeviceSNTextView=(TextView) convertView.findViewById(android.R.id.text1);
				mViewHolder1.mDeviceSNTextView.setTextColor(getResources().getColor(android.R.color.black));
				convertView.setTag(mViewHolder1);
			}else {
				mViewHolder1=(ViewHolder1) convertView.getTag();
			}
			// Each row shows the field that matched during filtering, the serial first, so
			// onItemClick can find the row text again in the same field.
			if (getItem(position).getDeviceSn().contains(mConstraint)) {
				mViewHolder1.mDeviceSNTextView.setText(getItem(position).getDeviceSn());
			}
			else {
				mViewHolder1.mDeviceSNTextView.setText(getItem(position).getDeviceAddr());
			}
			return convertView;
		}
		@Override
		public Filter getFilter() {
			// One filter is created on first request and reused for every query.
			if (mFilter==null) {
				mFilter=new ArrayFilter();
			}
			return mFilter;
		}
		private class ArrayFilter extends Filter{

			@Override
			protected FilterResults performFiltering(CharSequence constraint) {//this is called in the worker thread
				FilterResults filterResults=new FilterResults();	
				// Copies mDeviceInfoList while it still holds the full list, since publishResults
				// has not replaced it yet.
				if (unFilterData==null) {
					unFilterData=new ArrayList<DeviceInfo>(mDeviceInfoList);	
				}
				// A null or empty constraint shows every entry.
				if (constraint==null||constraint.length()==0) {
					ArrayList<DeviceInfo> list=unFilterData;	
					filterResults.values=list;
					filterResults.count=list.size();
				}else{
					ArrayList<DeviceInfo> unfilterValues=unFilterData;//unfilterValues has values
					int num=unfilterValues.size();			
					ArrayList<DeviceInfo> newValues=new ArrayList<DeviceInfo>(num);
					for (int i=0;i<num;i++){
						String value1=unfilterValues.get(i).getDeviceSn();				
						String value2=unfilterValues.get(i).getDeviceAddr();		
						// Case-sensitive substring match on the serial, then on the address; an
						// entry that matches both is added once. Example: constraint "12" keeps
						// serial "A123", and keeps serial "B9" with address "0x12" through its
						// address.
						if (value1.contains(constraint)) {
							newValues.add(unfilterValues.get(i));
						}else if (value2.contains(constraint)) {
							newValues.add(unfilterValues.get(i));
						}
					}
					filterResults.values=newValues;
					filterResults.count=newValues.size();
				}
				return filterResults;//the result of the filter operation
			}
			@SuppressWarnings("unchecked")//不检查类型安全性
			@Override
			protected void publishResults(CharSequence constraint, FilterResults results) {//this is called in the UI thread
				// Swaps in the result list and stores the constraint so getView can tell which
				// field matched; a null constraint becomes "" so contains never gets null.
				mDeviceInfoList=(List<DeviceInfo>) results.values;
				mDeviceInfoList.size();
				mConstraint=constraint==null?"":constraint;
				notifyDataSetChanged();
			}		
		}		
	}
	@Override
	public void onClick(View v) {
		// The three views share this handler and are told apart by view id.
		switch (v.getId()) {
		case R.id.pick_dialog_cancel_btn:
			this.dismiss();
			break;
		case R.id.pick_dialog_confirm_btn:
			confirmPick();
			break;
		case R.id.delete_device_sn_img:
			// Empties the typed text only; mIndex keeps the last pick.
			mAutoCompleteTextView.getEditableText().clear();
			break;
		default:
			break;
		}
	}
	private void confirmPick(){
		// With no listener the pick is dropped and the dialog just closes.
		if (mListener!=null) {
			mListener.onAutoPickDevice(mIndex);
		}
		this.dismiss();
	}
	private final class ViewHolder1{
		public TextView mDeviceSNTextView;
	}
}
