/*
 * Lets a user view and edit a device's area (province and city), industry and weighing-platform
 * figures, then writes them back to the device. On create it loads the province and city table
 * from City.json, fills the fixed industry list, decodes the device base record passed in the
 * intent, and requests the device detail with command 0x2003. getCmdResponse decodes a 1112-byte
 * reply from offset 32, and updateView maps its 1-based province, city and industry codes onto
 * those lists to fill the fields. The area and industry pickers return new codes through
 * onActivityResult. The set button checks the user limit, validates the inputs in regularInfo and
 * sends a 24-byte 0x2010 request built in setInfo.
 */
package keli.sensor.client.instrument.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import keli.sensor.client.app.CUserBase;
import keli.sensor.client.app.CUserClient;
import keli.sensor.client.instrument.obj.WeighingPlatformInfo;
import keli.sensor.client.instrument.utils.Log;
import keli.sensor.client.instrument.utils.Tools;
import keli.sensor.client.smartInstrument.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SetIndustryInfoActivity extends SuperActivity {

    /**
     * Request codes for the two picker screens, used by onActivityResult to tell which picker
     * returned.
     */
    private static final int AREA = 0;
    private static final int INDUSTRY = 1;

    private TextView mAreaTextView;
    private TextView mIndustryTextView;
    private EditText mWidthEdit;
    private EditText mHeighEdit;
    private EditText mSizeEdit;
    private Spinner mTypeSpinner;
    private Button mSetBtn;

    /**
     * Codes sent in the 0x2010 request. updateView treats them as 1-based indices into
     * mProvinceList, the province's city list and mIndustryList, and 0 leaves the matching text
     * empty.
     */
    private int mIndustryCode = 0x00;
    private int mProvinceCode = 0x00;
    private int mCityCode = 0x00;

    private CUserBase.GPRS_BASE_INFO mGprs;
    private byte[] mGprsByte;
    private CUserClient mCUserClient;

    private Map<String, List<String>> mCityMap = new HashMap<>();
    private List<String> mProvinceList = new ArrayList<>();
    private List<String> mIndustryList = new ArrayList<>();

    /**
     * Filled by regularInfo only after a field parses and passes its range check; setInfo copies
     * them into the platform info. mWidth holds tenths of the entered width.
     */
    private byte mWidth = 0x00;
    private byte mHeigh = 0x00;
    private short mSize = 0x00;
    /**
     * Spinner position of the platform type, stays -1 until the spinner reports a selection.
     */
    private byte mType = -1;

    private JSONObject mJsonObj;
    private JSONArray mJsonArray;

    @Override
    protected void onCreate(Bundle savedInstances) {
        super.onCreate(savedInstances);
        setContentView(R.layout.activity_industy_layout);

        setCustomTitle("行业信息");
        enableTitleBackButton(R.drawable.back_arrow, null);
        initData();
        // The order of this list is the code mapping used by updateView: industry code 1 shows the
        // first entry, code 18 the last.
        String[] ds = new String[] {"矿山", "粮食", "建筑、商砼", "石场、砂场", "冶金、钢铁", "石油",
                "化工", "水电、能源", "路政", "运输", "港口", "垃圾、资源再生", "机械、设备",
                "电子", "农林牧渔(除粮食)", "轻工(食品、服装、家具等)", "公磅", "其他"
        };
        for (String s : ds) {
            mIndustryList.add(s);
        }

        mCUserClient = getSmartApplication().getCUserClient();
        // The "gprs" extra is decoded from offset 0, and its gprsSn identifies the device in both
        // the 0x2003 and 0x2010 requests.
        mGprsByte = getIntent().getByteArrayExtra("gprs");
        mGprs = mCUserClient.new GPRS_BASE_INFO();
        mGprs.Set(mGprsByte, 0);

        mAreaTextView = (TextView) this.findViewById(R.id.area_text);
        mAreaTextView.setOnClickListener(mListener);
        mIndustryTextView = (TextView) this.findViewById(R.id.industry_text);
        mIndustryTextView.setOnClickListener(mListener);
        mWidthEdit = (EditText) this.findViewById(R.id.weighing_platform_width_edit);
        mHeighEdit = (EditText) this.findViewById(R.id.weighing_platform_heigh_edit);
        mSizeEdit = (EditText) this.findViewById(R.id.weighing_platform_size_edit);
        mTypeSpinner = (Spinner) this.findViewById(R.id.spinner_weighing_platform_type);
        // Spinner entries come from pw_type_array, and the chosen position becomes mType.
        String[] dataArray = this.getResources().getStringArray(R.array.pw_type_array);
        ArrayAdapter<String> spinnerArrayadapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, dataArray);
        mTypeSpinner.setAdapter(spinnerArrayadapter);
        spinnerArrayadapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        mTypeSpinner.setOnItemSelectedListener(mItemSelectListener);

        mSetBtn = (Button) this.findViewById(R.id.set_industry_info_btn);
        mSetBtn.setOnClickListener(mListener);

        // Runs last because the reply fills the views found above, through updateView.
        readDeviceDetailInfo();
    }

    private void readDeviceDetailInfo() {
        // The device serial alone is the payload; the reply is handled in getCmdResponse under
        // 0x2003.
        sendCmdRequest(0x2003, mGprs.gprsSn, getString(R.string.waiting_for_loading_info));
    }

    private void setArea() {
        Intent intent = new Intent(SetIndustryInfoActivity.this, ProvinceActivity.class);//为页面跳转ing
        SetIndustryInfoActivity.this.startActivityForResult(intent, AREA);
    }

    private void setIndustry() {
        Intent intent = new Intent(SetIndustryInfoActivity.this, IndustryActivity.class);//为页面跳转ing
        SetIndustryInfoActivity.this.startActivityForResult(intent, INDUSTRY);
    }

    /**
     * Parses the three fields in order and stops at the first bad one with a tip and false. Width
     * may have a decimal and is stored in tenths: "3.2" gives 32, "3.25" gives 32 after the int
     * cast, "12.8" gives 128 and is rejected. Height must be a whole number up to 127 and size a
     * whole number up to 32767, so that each fits its byte or short. An empty field throws
     * NumberFormatException and ends up in the catch.
     */
    private boolean regularInfo() {
        String widthStr = mWidthEdit.getEditableText().toString().trim();
        String heighStr = mHeighEdit.getEditableText().toString().trim();
        String sizeStr = mSizeEdit.getEditableText().toString().trim();
        try {
            float width_f = Float.parseFloat(widthStr);
            int width = (int) (width_f * 10);
            if (width > 127) {
                showTip("输入的秤台宽度不符合规定范围");
                return false;
            } else {
                mWidth = (byte) (width);
            }
        } catch (NumberFormatException e) {
            Log.e(e.getMessage());
            showTip("input width error");
            return false;
        }
        try {
            int heigh = Integer.parseInt(heighStr);
            if (heigh > 127) {
                showTip("输入的秤台长度不符合规定范围");
                return false;
            } else {
                mHeigh = (byte) (heigh);
            }
        } catch (NumberFormatException e) {
            Log.e(e.getMessage());
            showTip("input heigh error");
            return false;
        }
        try {
            int size = Integer.parseInt(sizeStr);
            if (size > 32767) {
                showTip("输入的秤台量程不符合规定范围");
                return false;
            } else {
                mSize = (short) (size);
            }
        } catch (NumberFormatException e) {
            Log.e(e.getMessage());
            showTip("input size error");
            return false;
        }
        return true;
    }

    private void setInfo() {
        // Nothing is sent unless every field passes regularInfo, so the byte and short fields are
        // never stale from a failed parse of this click.
        if (regularInfo()) {//通过 编辑规则
            WeighingPlatformInfo wpi = new WeighingPlatformInfo();
            wpi.setScaleWidth(mWidth);
            wpi.setScaleHeigh(mHeigh);
            wpi.setScaleSize(mSize);
            wpi.setScaleType(mType);
            byte[] wpInfo = new byte[8];
            wpi.get(wpInfo, 0);
            // The payload is 24 bytes: byte 0 is 0x03, the serial from offset 4, province, city
            // and industry codes at 12 to 14, and the 8-byte platform info at 16 to 23. The code
            // copies at 12 and 16 run after the serial copy, so they win wherever the two overlap.
            byte[] sendData = new byte[wpInfo.length + 4 + 12];
            sendData[0] = 0x03;
            System.arraycopy(mGprs.gprsSn, 0, sendData, 4, mGprs.gprsSn.length);
            byte[] temp = new byte[4];
            // Codes are truncated to one byte each, and the fourth byte of temp stays 0.
            temp[0] = (byte) mProvinceCode;
            temp[1] = (byte) mCityCode;
            temp[2] = (byte) mIndustryCode;
            System.arraycopy(temp, 0, sendData, 3 * 4, temp.length);
            System.arraycopy(wpInfo, 0, sendData, 16, wpInfo.length);
            sendCmdRequest(0x2010, sendData, "正在提交信息");
        }
    }

    private final AdapterView.OnItemSelectedListener mItemSelectListener = new AdapterView.OnItemSelectedListener() {

        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            ((TextView) view).setGravity(17);
            // The position is stored as the type byte. Selections made by updateView also arrive
            // here, so the loaded type becomes mType.
            mType = (byte) position;
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }

    };

    @Override
    protected void getCmdResponse(int sendCmdCode, byte[] realResponse, int resultCode) {
        super.getCmdResponse(sendCmdCode, realResponse, resultCode);
        if (sendCmdCode == 0x2010) {
            if (resultCode == 0) {
                if (realResponse.length == 32) {
                    showTip("设置成功");
                } else {
                    showTip("设置失败");
                }
            } else {
                showTip(getResultString(resultCode));
            }
        } else if (sendCmdCode == 0x2003) {
            if (resultCode == 0) {
                if (realResponse.length == 1112) {
                    CUserBase.GPRS_DETAIL_INFO gprsInfo = getSmartApplication().getCUserClient().new GPRS_DETAIL_INFO();
                    gprsInfo.Set(realResponse, 32);
                    updateView(gprsInfo);
                }
            } else {
                showTip(getResultString(resultCode));
            }
        }
    }

    /**
     * Builds mProvinceList and mCityMap from the "data" array of City.json. The province order
     * sets the province codes used by updateView. A city value such as ["A","B"] is stripped of
     * quotes and brackets to A,B and split into [A, B]. A JSON error stops the loop, leaving the
     * lists holding only the entries read so far.
     */
    private void initData() {
        String citySets = Tools.getStringFromAssets(
                getApplicationContext(), "City.json");

        try {
            mJsonObj = new JSONObject(citySets);
            mJsonArray = mJsonObj.getJSONArray("data");
            /**
             * 遍历JSONArray，获得JSONObject model：City
             */
            for (int i = 0; i < mJsonArray.length(); i++) {
                JSONObject obj = (JSONObject) mJsonArray.get(i);
                String province = obj.getString("province");
                mProvinceList.add(province);
                String city = obj.getString("city").replaceAll("\"", "").replace("[", "").replace("]", "");
                List<String> citySet = Arrays.asList(city.split(","));
                mCityMap.put(province, citySet);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * The area and industry texts open their pickers. The set button sends only when the logged-in
     * user's limitRemarkInfo allows it, and otherwise shows a tip.
     */
    private View.OnClickListener mListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            switch (v.getId()) {
                case R.id.area_text:
                    setArea();
                    break;
                case R.id.industry_text:
                    setIndustry();
                    break;
                case R.id.set_industry_info_btn:
                    if (getLoginedUserLimit().limitRemarkInfo()) {
                        setInfo();
                    } else {
                        showTip("无权限");
                    }
                    break;
            }
        }
    };

    /**
     * The update is posted to the UI thread, so views are touched only there. It overwrites the
     * codes with the device's values, replacing any earlier picker choice.
     */
    private void updateView(final CUserBase.GPRS_DETAIL_INFO gprsInfo) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mProvinceCode = gprsInfo.province;
                mCityCode = gprsInfo.city;
                mIndustryCode = gprsInfo.industry;
                String province = "";
                String city = "";
                String industry = "";
                // Both codes must be at least 1. For example, province 3 and city 2 show the third
                // province and the second city in that province's list.
                if (mProvinceCode >= 1 && mCityCode >= 1) {
                    province = mProvinceList.get(mProvinceCode - 1);
                    List<String> cityList = mCityMap.get(province);
                    city = cityList.get(mCityCode - 1);
                }
                if (mIndustryCode >= 1) {
                    industry = mIndustryList.get(mIndustryCode - 1);
                }
                mAreaTextView.setText(province + " "
                        + city);
                mIndustryTextView.setText(industry);
                mWidthEdit
                        .setText(String.format(Locale.US, "%.1f", gprsInfo.wpi.getScaleWidth() / 10f));
                mHeighEdit.setText(String.valueOf(gprsInfo.wpi.getScaleHeigh()));
                mSizeEdit.setText(String.valueOf(gprsInfo.wpi.getScaleSize()));
                // Types 0 to 2 select that spinner position, and any other value selects position
                // 2.
                if (gprsInfo.wpi.getScaleType() >= 0 && gprsInfo.wpi.getScaleType() <= 2)
                    mTypeSpinner.setSelection(gprsInfo.wpi.getScaleType(), true);
                else {
                    mTypeSpinner.setSelection(2, true);
                }
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK && data != null) {
            switch (requestCode) {
                case AREA:
                    Bundle bundle = data.getExtras();
                    String province = bundle.getString("province");
                    String city = bundle.getString("city");
                    mProvinceCode = bundle.getInt("province_code");
                    mCityCode = bundle.getInt("city_code");
                    mAreaTextView.setText(province + " "
                            + city);
                    break;
                case INDUSTRY:
                    Bundle industryBundle = data.getExtras();
                    String industry = industryBundle.getString("industry");
                    mIndustryCode = industryBundle.getInt("industry_code");
                    mIndustryTextView.setText(industry);
                    break;
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Resets the codes to the unset value 0.
        mIndustryCode = 0x00;
        mProvinceCode = 0x00;
        mCityCode = 0x00;
    }
}
