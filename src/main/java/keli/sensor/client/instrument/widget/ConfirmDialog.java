/*
 * Shows a titleless dialog with a warning text and confirm and cancel buttons. The three texts are
 * set through the setters before the dialog is shown, written to the saved state, and read back in
 * onCreate when the framework re-creates the dialog. Both buttons go through onClick to the
 * listener given to the constructor or, after re-creation, to the host activity if it implements
 * onDialogItemClickListener. With no listener a click has no effect, and nothing in this class
 * dismisses the dialog.
 */
package keli.sensor.client.instrument.widget;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import keli.sensor.client.smartInstrument.R;

/**
 * Implements View.OnClickListener itself so both buttons share one handler, which tells them apart
 * by view id.
 */
public class ConfirmDialog extends DialogFragment implements View.OnClickListener {

    private TextView mWarnContent;
    private TextView mConfirmBtn;
    private TextView mCancelBtn;

    private onDialogItemClickListener mListener;
    private String mConfirmText;
    private String mWarnText;
    private String mCancelText;

    private static final String KEY_WARN_TEXT = "confirm_dialog_warn_text";
    private static final String KEY_CONFIRM_TEXT = "confirm_dialog_confirm_text";
    private static final String KEY_CANCEL_TEXT = "confirm_dialog_cancel_text";

    /**
     * Used by the framework when the dialog is re-created. The texts are then restored from the
     * saved state, and the listener is taken from the activity if the activity implements it.
     */
    public ConfirmDialog() {
    }

    /**
     * This listener is not put in the saved state, so on re-creation the no-argument constructor
     * runs and onCreate falls back to the activity.
     */
    public ConfirmDialog(onDialogItemClickListener listener) {
        mListener = listener;
    }

    /**
     * The setters must be called before onCreateView, because initView copies the texts into the
     * views only once.
     */
    public void setWarnText(String content) {
        mWarnText = content;
    }

    public void setConfirmText(String confirm) {
        mConfirmText = confirm;
    }

    public void setCancelText(String cancel) {
        mCancelText = cancel;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            mWarnText = savedInstanceState.getString(KEY_WARN_TEXT);
            mConfirmText = savedInstanceState.getString(KEY_CONFIRM_TEXT);
            mCancelText = savedInstanceState.getString(KEY_CANCEL_TEXT);
            // The activity is used as listener only when restoring, and only if no listener is set
            // yet; a fresh dialog built with the no-argument constructor keeps a null listener.
            if (mListener == null && getActivity() instanceof onDialogItemClickListener)
                mListener = (onDialogItemClickListener) getActivity();
        }
        setStyle(DialogFragment.STYLE_NO_TITLE, getTheme());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.confirm_dialog_view, container, false);

        initView(v);

        return v;
    }

    private void initView(View v) {
        mWarnContent = (TextView) v.findViewById(R.id.dialog_warn_content);
        mWarnContent.setText(mWarnText);
        mConfirmBtn = (TextView) v.findViewById(R.id.dialog_confirm_btn);
        mConfirmBtn.setText(mConfirmText);
        mConfirmBtn.setOnClickListener(this);
        mCancelBtn = (TextView) v.findViewById(R.id.dialog_cancel_btn);
        mCancelBtn.setText(mCancelText);
        mCancelBtn.setOnClickListener(this);
    }

    @Override
    public void onActivityCreated(Bundle savedInstance) {
        super.onActivityCreated(savedInstance);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // These keys pair with the reads in onCreate; a text that was never set is stored as null
        // and restored as null.
        outState.putString(KEY_WARN_TEXT, mWarnText);
        outState.putString(KEY_CONFIRM_TEXT, mConfirmText);
        outState.putString(KEY_CANCEL_TEXT, mCancelText);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.dialog_cancel_btn:
                if (mListener != null)
                    mListener.onCancelListener(view);
                break;
            case R.id.dialog_confirm_btn:
                if (mListener != null)
                    mListener.onConfirmListener(view);
                break;
        }
    }

    /**
     * Both callbacks receive the button view that was clicked.
     */
    public interface onDialogItemClickListener {
        void onCancelListener(View v);     //取消事件
        void onConfirmListener(View v);    //确认事件
    }
}
