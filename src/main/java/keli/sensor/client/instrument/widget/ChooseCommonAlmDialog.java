/*
 * Shows the alarm strings from the fragment arguments with a checkbox beside each and returns the
 * checked ones. The adapter keeps a map from position to checked state. Tapping a row toggles its
 * checkbox and writes the new state into the map, and getView reads the map back so recycled rows
 * show the right state. Confirm walks every position, collects the checked strings in list order
 * and passes them to the hosting activity if it implements choosedAlmListener, then closes; cancel
 * closes without reporting.
 */
package keli.sensor.client.instrument.widget;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import keli.sensor.client.smartInstrument.R;

public class ChooseCommonAlmDialog extends DialogFragment {
	private static final String ALMS="alms";
	private ListView mAlmListView;
	private ChooseAlmAdapter mAdapter;
	private TextView mChooseAlmConfirmBtn,mChooseAlmCancelBtn;
	private choosedAlmListener mListener;
	/**
	 * Packs the alarm strings into the arguments under ALMS, where the framework keeps them if it
	 * recreates the fragment.
	 */
	public static ChooseCommonAlmDialog newInstance(ArrayList<String> almList){
		Bundle args=new Bundle();
		args.putStringArrayList(ALMS, almList);
		ChooseCommonAlmDialog ccad=new ChooseCommonAlmDialog();
		ccad.setArguments(args);
		return ccad;
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setStyle(DialogFragment.STYLE_NO_TITLE, getTheme());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v=inflater.inflate(R.layout.common_alm_layout, container, false);
		mChooseAlmConfirmBtn=(TextView) v.findViewById(R.id.choose_alm_confirm_btn);
		mChooseAlmCancelBtn=(TextView) v.findViewById(R.id.choose_alm_cancel_btn);
		// Cancel closes the dialog without calling the listener.
		mChooseAlmCancelBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				ChooseCommonAlmDialog.this.dismiss();
			}
		});
		mAlmListView=(ListView) v.findViewById(R.id.common_alm_listview);
		return v;
	}
	@Override
	public void onActivityCreated(Bundle arg0) {
		super.onActivityCreated(arg0);
		ArrayList<String> data=getArguments().getStringArrayList(ALMS);
		mAdapter=new ChooseAlmAdapter(getActivity().getLayoutInflater(), data);
		mAlmListView.setAdapter(mAdapter);
		mAlmListView.setItemsCanFocus(false);//条目中的控件不获取焦点，点击交给ListView条目处理
		mAlmListView.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE);   //这种是多选出现对号，单选出现圆按钮  
		mAlmListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
				// The holder comes from the tag set in getView; toggling the box and then storing
				// its new state keeps the map and the shown checkbox in step.
				ViewHolder holder=(ViewHolder)view.getTag();
				holder.mAlmChoosedCheckBox.toggle();
				mAdapter.isChoosed.put(position, holder.mAlmChoosedCheckBox.isChecked());
			}
		});
		Activity mActivity=getActivity();
		// If the hosting activity doesn't implement choosedAlmListener, mListener stays null and
		// confirm only closes the dialog.
		if (mActivity instanceof choosedAlmListener) {
			setChoosedAlmListener((choosedAlmListener)mActivity);
		}
		mChooseAlmConfirmBtn.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				List<String> choosedAlm=new ArrayList<String>();
				// The list's count equals the adapter's item count, so each position is checked
				// once and checked strings keep list order. Example: items A, B, C with B and C
				// ticked give [B, C]; no ticks give an empty list.
				for (int i = 0; i < mAlmListView.getCount(); i++) {
					boolean isS = mAdapter.isChoosed.get(i);
					if(isS){
						String alm=mAdapter.mAlmList.get(i);
						choosedAlm.add(alm);
					}
				}
				// With no listener the selection is dropped and the dialog just closes.
				if (mListener != null) {
					mListener.setChoosedAlm(choosedAlm);
				}
				ChooseCommonAlmDialog.this.dismiss();
			}
		});
	}
	private void setChoosedAlmListener(choosedAlmListener listener){
		this.mListener=listener;
	}
	
	public interface choosedAlmListener{
		void setChoosedAlm(List<String> almList);
	}
	/**
	 * Adapter for choosing some common alarms, holding them in the list and tracking which are checked
	 *
	 */
	private class ChooseAlmAdapter extends BaseAdapter{
		private LayoutInflater mInflater;
		/**
		 * Replaced by the constructor's list, which holds the argument strings.
		 */
		private List<String> mAlmList=new ArrayList<String>();
		private SparseBooleanArray isChoosed; //用来记录哪些checkbox被选中了
		public ChooseAlmAdapter(LayoutInflater light, List<String> list){
			this.mInflater=light;
			mAlmList=list;
			init();
		}
		/**
		 * Every position starts unchecked, so a fresh dialog shows no ticks and confirming without
		 * taps reports an empty list.
		 */
		private void init(){
			isChoosed=new SparseBooleanArray();
			for (int i = 0; i < mAlmList.size(); i++) {//set checkboxs in non-select state at first
				isChoosed.put(i, false);
			}
		}
		@Override
		public int getCount() {
			return mAlmList.size();
		}
		@Override
		public String getItem(int position) {
			return mAlmList.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Row ids are not used; every row reports 0.
			return 0;
		}
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// New rows are inflated once and keep their views in a holder tag; recycled rows reuse
			// it, so the text and checkbox are both set again below.
			if (convertView==null) {
				holder=new ViewHolder();
				convertView=mInflater.inflate(R.layout.common_alm_item_layout,parent,false);
				holder.mAlmContentTextView=(TextView) convertView.findViewById(R.id.common_alm_contents_text);
				holder.mAlmChoosedCheckBox=(CheckBox) convertView.findViewById(R.id.common_alm_checkbox);
				convertView.setTag(holder);
			}else {
				holder=(ViewHolder) convertView.getTag();
			}
			holder.mAlmContentTextView.setText(this.getItem(position));
			holder.mAlmChoosedCheckBox.setChecked(isChoosed.get(position));//用BooleanArray的数据来更新Checkbox的状态
			return convertView;
		}
	}
	/**
	 * Holds a row's text and checkbox; stored as the row view's tag and read by both getView and
	 * the item click handler.
	 */
	private final class ViewHolder{
		TextView mAlmContentTextView;
		CheckBox mAlmChoosedCheckBox;         
	}
}
