/*
 * Edits an IPv4 address as four separate fields, loaded from and written to a four-byte array. A
 * text watcher on each field checks the value on every change and clears the field with a toast
 * when it is outside 0 to 255. In the first three fields, the watcher also moves focus to the next
 * field once three characters are entered. setText fills the fields from the bytes. getText checks
 * all four again with checkSubIp and writes the array only if every part passes.
 */
package keli.sensor.client.instrument.widget;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import keli.sensor.client.app.CTab;
import keli.sensor.client.instrument.utils.Log;
import keli.sensor.client.instrument.utils.Tools;
import keli.sensor.client.smartInstrument.R;

/**
 *IP地址编辑框
 */
public class IpEditText extends LinearLayout{
    private EditText mIpFirstEdit = null;
    private EditText mIpSecondEdit = null;
    private EditText mIpThirdEdit = null;
    private EditText mIpFourthEdit = null;

    /**
     * The layout must be inflated before the watchers are attached, because operateIpEdit uses the
     * field references set in initView.
     */
    public IpEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
        operateIpEdit(context);
    }

    /**
     * 初始化控件
     * @param context
     */
    private void initView(Context context) {
        // Inflating with this as root adds the four fields as children of this LinearLayout.
        View view = LayoutInflater.from(context).inflate(R.layout.ip_edit_layout, this);
        mIpFirstEdit = (EditText) view.findViewById(R.id.ip_first_edit);
        mIpSecondEdit = (EditText) view.findViewById(R.id.ip_second_edit);
        mIpThirdEdit = (EditText) view.findViewById(R.id.ip_third_edit);
        mIpFourthEdit = (EditText) view.findViewById(R.id.ip_fourth_edit);
    }

    /**
     * IP编辑框逻辑处理
     * @param context
     */
    private void operateIpEdit(final Context context){

        mIpFirstEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String str = s.toString();
                // The watcher acts only on text that Tools.isNumeric accepts; any other text is
                // left as it is.
                if(!str.equals(" ") && Tools.isNumeric(str)){
                    try {
                        // parseInt throws for digit strings beyond the int range, such as
                        // 99999999999; the catch below only logs it.
                        int num = Integer.parseInt(str);
                        if(num < 0 || num > 255){
                            Toast.makeText(getContext(), context.getString(R.string.ip_is_not_available), Toast.LENGTH_LONG).show();
                            // Clearing the field triggers this watcher again with the new, empty
                            // text.
                            mIpFirstEdit.setText("");
                        } else {  //如果已经输入三个数值，自动跳转下一个编辑框
                            // substring(0, length) is the whole text, so this tests for three
                            // characters. Typing 192 moves focus to the second field, while 256 is
                            // rejected above before focus can move.
                            String s1 = s.toString().substring(0, s.length());
                            if(s1.length() == 3){
                                mIpSecondEdit.setFocusable(true);
                                mIpSecondEdit.requestFocus();
                            }
                        }
                    }catch(Exception e){
                        Log.e("out of the int range", e);
                    }
                }

            }

            @Override
            public void afterTextChanged(Editable edit) {
            }
        });
        // The second and third watchers repeat the first, each moving focus one field further.
        mIpSecondEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {


            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String str = s.toString();

                if(!str.equals(" ") && Tools.isNumeric(str)){
                    try {
                        int num = Integer.parseInt(str);
                        if(num < 0 || num > 255){
                            Toast.makeText(getContext(), context.getString(R.string.ip_is_not_available), Toast.LENGTH_LONG).show();
                            mIpSecondEdit.setText("");
                        } else {
                            String s1 = s.toString().substring(0, s.length());
                            if(s1.length() == 3){
                                mIpThirdEdit.setFocusable(true);
                                mIpThirdEdit.requestFocus();
                            }
                        }
                    }catch(Exception e){
                        Log.e("out of the int range", e);
                    }

                }

            }

            @Override
            public void afterTextChanged(Editable edit) {
            }
        });
        mIpThirdEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {


            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String str = s.toString();
                if(!str.equals(" ") && Tools.isNumeric(str)){
                    try {
                        int num = Integer.parseInt(str);
                        if(num < 0 || num > 255){
                            Toast.makeText(getContext(), context.getString(R.string.ip_is_not_available), Toast.LENGTH_LONG).show();
                            mIpThirdEdit.setText("");
                        } else {  //若该子IP已经输入三位，自动跳到下一个输入框
                            String s1 = s.toString().substring(0, s.length());
                            if(s1.length() == 3){
                                mIpFourthEdit.setFocusable(true);
                                mIpFourthEdit.requestFocus();
                            }
                        }
                    }catch(Exception e){
                        Log.e("out of the int range", e);
                    }

                }

            }

            @Override
            public void afterTextChanged(Editable edit) {
            }
        });
        mIpFourthEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String str = s.toString();
                // The last field is only checked, since there is no next field to move focus to.
                if(!str.equals(" ") && Tools.isNumeric(str)){
                    try {
                        int num = Integer.parseInt(str);
                        if(num < 0 || num > 255){
                            Toast.makeText(getContext(), context.getString(R.string.ip_is_not_available), Toast.LENGTH_LONG).show();
                            mIpFourthEdit.setText("");
                        }
                    }catch(Exception e){
                        Log.e("out of the int range", e);
                    }

                }
            }

            @Override
            public void afterTextChanged(Editable edit) {
            }
        });
    }

    /**
     * 初始化IP编辑框
     * @param data 四位子IP地址
     */
    public void setText(byte[] data){
        // data needs at least four elements; each byte goes through CTab.ByteToUint8 and is shown
        // in decimal.
        mIpFirstEdit.setText(String.valueOf(CTab.ByteToUint8(data[0])));
        mIpSecondEdit.setText(String.valueOf(CTab.ByteToUint8(data[1])));
        mIpThirdEdit.setText(String.valueOf(CTab.ByteToUint8(data[2])));
        mIpFourthEdit.setText(String.valueOf(CTab.ByteToUint8(data[3])));
    }

    /**
     * 获取四位子IP地址
     * @param data 子IP
     */
    public void getText(byte[] data){
        // trim removes spaces around the text before the check, so " 10 " is checked as "10".
        String ipFirst = mIpFirstEdit.getEditableText().toString().trim();
        String ipSecond = mIpSecondEdit.getEditableText().toString().trim();
        String ipThird = mIpThirdEdit.getEditableText().toString().trim();
        String ipFourth = mIpFourthEdit.getEditableText().toString().trim();
        // If any part fails, data is left unchanged and the only sign is a toast from checkSubIp,
        // so the caller sees whatever data held before the call.
        if(checkSubIp(ipFirst) && checkSubIp(ipSecond) && checkSubIp(ipThird)
                && checkSubIp(ipFourth)){
            // The cast keeps the low 8 bits, so 255 is stored as -1 and 192 as -64.
            data[0] = (byte) Integer.parseInt(ipFirst);
            data[1] = (byte) Integer.parseInt(ipSecond);
            data[2] = (byte) Integer.parseInt(ipThird);
            data[3] = (byte) Integer.parseInt(ipFourth);
        }
    }

    /**
     * 检查输入的IP地址
     * @param str 尝试获取的IP
     * @return 子IP通过返回true, 否则返回false
     */
    private boolean checkSubIp(String str){
        // Values out of range, including ones that overflow int and become -1, show a toast and
        // fail. Text that Tools.isNumeric rejects fails without a toast.
        boolean b = true;
        if(Tools.isNumeric(str)){
            int num;
            try {
                num = Integer.parseInt(str);
            } catch (NumberFormatException e) {
                num = -1;
            }
            if(num < 0 || num > 255){
                Toast.makeText(getContext(),
                        getContext().getString(R.string.ip_is_not_available), Toast.LENGTH_LONG).show();
                b = false;
            }
        } else {
            b = false;
        }
        return b;
    }
}
