/*
 * Presents a camera-or-album choice for the start picture, labelled from the array given to
 * getInstance. The selection is reported to the activity through onTakeStartPicListener, after
 * which the dialog closes. onActivityCreated is the only place the listener is assigned, and only
 * when the activity implements the interface; both click handlers then call it without checking.
 * array[0] labels the camera option and array[1] the album option, so fewer than two entries
 * cannot fill both labels.
 */
package keli.sensor.client.instrument.widget;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import keli.sensor.client.smartInstrument.R;

public class TakeStartPicDialog extends DialogFragment {
	private TextView mCameraTextView;
	private TextView mAlbumTextView;
	private onTakeStartPicListener mListener;
	
	public interface onTakeStartPicListener{
		public void takeStartPicFromCamera();
		public void takeStartPicFromAlbum();
	}
	
	/**
	 * Keeps the labels in the fragment arguments under "take_photo_way", where onActivityCreated
	 * reads them back.
	 */
	public static TakeStartPicDialog getInstance(String[] array){
		Bundle bundle = new Bundle();
		bundle.putStringArray("take_photo_way", array);
		TakeStartPicDialog tspd = new TakeStartPicDialog();
		tspd.setArguments(bundle);
		return tspd;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.take_photo_layout, container, false);
		mCameraTextView = (TextView) v.findViewById(R.id.take_photo_camera);
		mAlbumTextView = (TextView) v.findViewById(R.id.take_photo_album);
		return v;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setStyle(STYLE_NO_TITLE, getTheme());
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		Activity activity = getActivity();
		if (activity instanceof onTakeStartPicListener) {
			setOnTakeStartPicListener((onTakeStartPicListener)activity);
		}
		String[] array = getArguments().getStringArray("take_photo_way");
		mCameraTextView.setText(array[0]);
		mAlbumTextView.setText(array[1]);
		mCameraTextView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The listener is called before dismissAllowingStateLoss, which still closes the
				// dialog after the activity's state has been saved.
				mListener.takeStartPicFromCamera();
				dismissAllowingStateLoss();
			}
		});
		mAlbumTextView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mListener.takeStartPicFromAlbum();
				dismissAllowingStateLoss();
			}
		});
	}
	
	
	private void setOnTakeStartPicListener(onTakeStartPicListener listener){
		mListener = listener;
	}

}
