/*
 * Lets the user pick one user from a list passed in the fragment arguments by typing part of the
 * username or company into an auto-complete field. newInstance stores the list, onCreateView finds
 * the views, and onActivityCreated sets the texts, takes the hosting activity as listener if it
 * implements AutoPickListener, and attaches the filtering adapter. Clicking a drop-down row stores
 * that user's position in the full argument list in mIndex. Confirm reports mIndex to the
 * listener, if there is one, and closes the dialog, while cancel only closes it.
 */
package keli.sensor.client.instrument.widget;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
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

import keli.sensor.client.instrument.obj.UserInfo;
import keli.sensor.client.smartInstrument.R;

public class AutoPickUserDialog extends DialogFragment implements View.OnClickListener{
	private static final String UserInfo_SET = "UserInfo"; 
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
	 * Packs the user list into the arguments under UserInfo_SET, where the framework keeps it if
	 * it recreates the fragment.
	 */
	public static AutoPickUserDialog newInstance(ArrayList<UserInfo> UserInfoSet){
		Bundle b=new Bundle();
		b.putParcelableArrayList(UserInfo_SET, UserInfoSet);
		AutoPickUserDialog fragment=new AutoPickUserDialog();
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
		// The device-pick layout and button texts are reused; only the tip and title are set to
		// user texts.
		mPickCancleBtn.setText(getActivity().getString(R.string.pick_device_cancel));
		mPickCancleBtn.setOnClickListener(this);
		mPickConfirmBtn.setText(getActivity().getString(R.string.pick_device_confirm));
		mPickConfirmBtn.setOnClickListener(this);
		mPickTipTextView.setText(getActivity().getString(R.string.user_pick_tip));
		mPickTitle.setText(getActivity().getString(R.string.user_pick_title));
		mClearImageView.setOnClickListener(this);
		// The listener is the hosting activity; if it doesn't implement AutoPickListener,
		// mListener stays null and confirm only closes the dialog.
		Activity mActivity=getActivity();
		if (mActivity instanceof AutoPickListener) {
			setAutoPickListener((AutoPickListener)mActivity);
		}
		// This one list object backs both the adapter's snapshot and the click lookup below, so
		// the index the listener gets is a position in it.
		final ArrayList<UserInfo> UserInfoSets=getArguments().getParcelableArrayList(UserInfo_SET);
		final UserInfoAutoCompleteAdapter adapter=new UserInfoAutoCompleteAdapter(UserInfoSets,getActivity());
		mAutoCompleteTextView.setAdapter(adapter);
		//在AutoCompleteTextView下拉列表中选值后的操作
		mAutoCompleteTextView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				TextView textview=(TextView)view; //the list item view in AutoCompleteTextView
				String content=textview.getText().toString();//type of CharSequence->String
				// Parallel lists of usernames and companies, rebuilt from the full argument list
				// on each click so that indexOf returns a position in the argument list.
				List<String> list1=new ArrayList<String>(UserInfoSets.size());//username
				List<String> list2=new ArrayList<String>(UserInfoSets.size());//userCompany
				int index = 0;
				for (int i=0;i<UserInfoSets.size();i++) {
					list1.add(UserInfoSets.get(i).getUsername());
					list2.add(UserInfoSets.get(i).getUserCompany());
				}
				// The row text is the username or the company, whichever the row's user matched, so
				// the lookup searches that same field. Matching against the full argument list
				// gives the position in that list, not in the filtered drop-down. With a shared
				// company the first user with it wins.
				if (content.equals(adapter.getItem(position).getUsername())) {//compare with username
					index=list1.indexOf(content);
					mIndex=index;
				}else {//compare with userCompany
					index=list2.indexOf(content);
					mIndex=index;
				}
				// Puts the chosen text in the field; which user was picked is kept only in mIndex.
				mAutoCompleteTextView.setText(content);
			}
		});
	}
	private void setAutoPickListener(AutoPickListener listener){
		mListener=listener;
	}
	/**
	 * 自动完成的接口
	 *
	 */
	public interface AutoPickListener{
		void onAutoPickUser(int index);//返回选中的条目对应的index
	}
	/**
	 * 装配在该对话框的AutoCompleteTextView的适配器，按用户名或公司过滤用户
	 */
	private class UserInfoAutoCompleteAdapter extends BaseAdapter implements Filterable{
		/**
		 * The users shown now: the argument list at first, then whatever publishResults last
		 * delivered.
		 */
		private List<UserInfo> mUserInfoList;
		private Context mContext;
		private LayoutInflater mInflater;
		/**
		 * Snapshot of the full list taken on the first filter run; every later query searches this
		 * copy, not the shown list, which shrinks.
		 */
		private ArrayList<UserInfo> unFilterData;
		/**
		 * Starts empty, so before any filter run getView shows usernames, because every string
		 * contains the empty string.
		 */
		private CharSequence mConstraint="";//the text of the last filter run
		private ArrayFilter mFilter;
		public UserInfoAutoCompleteAdapter(List<UserInfo> list,Context context){
			mUserInfoList=list;
			this.mContext=context;
			this.mInflater=LayoutInflater.from(this.mContext);
		}
		@Override
		public int getCount() {
			return mUserInfoList.size();
		}
		@Override
		public UserInfo getItem(int position) {
			return mUserInfoList.get(position);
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
				mViewHolder1.mUsernameTextView=(TextView) convertView.findViewById(android.R.id.text1);
				mViewHolder1.mUsernameTextView.setTextColor(getResources().getColor(android.R.color.black));
				convertView.setTag(mViewHolder1);
			}else {
				mViewHolder1=(ViewHolder1) convertView.getTag();
			}
			// Each row shows the field that matched during filtering, the username first, so
			// onItemClick can find the row text again in the same field.
			if (getItem(position).getUsername().contains(mConstraint)) {
				mViewHolder1.mUsernameTextView.setText(getItem(position).getUsername());
			}
			else {
				mViewHolder1.mUsernameTextView.setText(getItem(position).getUserCompany());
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
				// Copies mUserInfoList while it still holds the full list, since publishResults
				// has not replaced it yet.
				if (unFilterData==null) {
					unFilterData=new ArrayList<UserInfo>(mUserInfoList);	
				}
				// A null or empty constraint shows every user.
				if (constraint==null||constraint.length()==0) {
					ArrayList<UserInfo> list=unFilterData;	
					filterResults.values=list;
					filterResults.count=list.size();
				}else{
					ArrayList<UserInfo> unfilterValues=unFilterData;//unfilterValues has values
					int num=unfilterValues.size();			
					ArrayList<UserInfo> newValues=new ArrayList<UserInfo>(num);
					for (int i=0;i<num;i++){
						String value1=unfilterValues.get(i).getUsername();				
						String value2=unfilterValues.get(i).getUserCompany();		
						// Case-sensitive substring match on the username, then on the company; a
						// user who matches both is added once. Example: constraint "an" keeps
						// username "Dan", and keeps username "Bo" with company "Sanko" through the
						// company.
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
				mUserInfoList=(List<UserInfo>) results.values;
				mUserInfoList.size();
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
			mListener.onAutoPickUser(mIndex);
		}
		this.dismiss();
	}
	private final class ViewHolder1{
		public TextView mUsernameTextView;
	}
}
