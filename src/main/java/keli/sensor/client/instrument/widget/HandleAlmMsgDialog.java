/*
 * Shows a titleless menu for one alarm message, which newInstance passes in as a Parcelable
 * argument. Its three entries pass on the message's device serial number, the message itself, or
 * its device error code. They go to a listener looked up in onActivityCreated as the fragment
 * tagged "alarm". If that fragment is missing or does not implement HandleAlmMsgListener, the
 * entries do nothing.
 */
package keli.sensor.client.instrument.widget;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import keli.sensor.client.instrument.obj.AlarmMsg;
import keli.sensor.client.smartInstrument.R;

/**
 * 处理告警信息（删除告警信息、查看下属设备、告警信息分析）
 */
public class HandleAlmMsgDialog extends DialogFragment {

    private TextView turnTextView;
    private TextView deleteTextView;
    private TextView analyzeAlmMsgTextView;

    private HandleAlmMsgListener mHandlerListener;

    public interface HandleAlmMsgListener {
        void turnToDeviceFunction(byte[] serialNumber);

        void deleteAlmMsg(AlarmMsg msg);

        void analyzeAlm(byte errorCode);
    }

    /**
     * Keeping the message in the arguments bundle lets a re-created dialog read it again in
     * onActivityCreated.
     */
    public static HandleAlmMsgDialog newInstance(AlarmMsg almMsg) {
        Bundle bundle = new Bundle();
        bundle.putParcelable("almMsg", almMsg);
        HandleAlmMsgDialog hamd = new HandleAlmMsgDialog();
        hamd.setArguments(bundle);
        return hamd;
    }

    private void setHandleAlmMsgListener(HandleAlmMsgListener listener) {
        this.mHandlerListener = listener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_TITLE, getTheme());
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.handle_alm_message_dialog_layout, container, false);

        // Views are only found here; their click handlers are attached in onActivityCreated, which
        // runs after onCreateView and needs these references.
        turnTextView = (TextView) v.findViewById(R.id.turn_to_device_function_page);
        deleteTextView = (TextView) v.findViewById(R.id.delete_alm_message);
        analyzeAlmMsgTextView = (TextView) v.findViewById(R.id.alm_analyze_text);


        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // 由标记为"alarm"的Fragment处理点击事件
        Fragment fragment = getFragmentManager().findFragmentByTag("alarm");
        if (fragment instanceof HandleAlmMsgListener) {
            setHandleAlmMsgListener((HandleAlmMsgListener) fragment);
        }


        // msg is read once and shared by all three handlers; each handler reads its field from msg
        // when it is clicked.
        final AlarmMsg msg = getArguments().getParcelable("almMsg");
        turnTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mHandlerListener != null) {
                    mHandlerListener.turnToDeviceFunction(msg.getDeviceSN());
                }
            }
        });

        deleteTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mHandlerListener != null) {
                    mHandlerListener.deleteAlmMsg(msg);
                }
            }
        });

        analyzeAlmMsgTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mHandlerListener != null) {
                    mHandlerListener.analyzeAlm(msg.getDeviceErrorMsgCode());
                }
            }
        });

    }
}
