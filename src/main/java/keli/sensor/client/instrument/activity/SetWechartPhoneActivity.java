/*
 * Collects a phone number and registers the logged-in user at a remote user-create endpoint, using
 * the token passed in the intent. A click builds a JSON body with the username as both userid and
 * name, the phone as mobile and a fixed department list. It then posts the body on a background
 * thread through postDownloadJson. The reply's errcode is passed to mHandler as a message with
 * what 1, which shows a success tip for 0 and a tip about a repeated setting for any other code.
 */
package keli.sensor.client.instrument.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;

import keli.sensor.client.instrument.utils.Log;
import keli.sensor.client.smartInstrument.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SetWechartPhoneActivity extends SuperActivity {

    private EditText mPhoneEdit;
    private Button mBtn;

    /**
     * Taken from the "token" extra and appended to the request URL as access_token.
     */
    private String mToken = "";

    @Override
    protected void onCreate(Bundle savedInstances) {
        super.onCreate(savedInstances);
        setContentView(R.layout.activity_set_wechat_phone_layout);
        setCustomTitle("填写手机号");
        enableTitleBackButton(R.drawable.back_arrow, null);

        mToken = getIntent().getStringExtra("token");
        mPhoneEdit = (EditText) this.findViewById(R.id.wechart_phone_edit);
        mBtn = (Button) this.findViewById(R.id.submit_wechart_phone_btn);
        mBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                String phone = mPhoneEdit.getEditableText().toString().trim();
                try {
                    JSONObject obj = new JSONObject();
                    obj.put("userid", getSmartApplication().getUsername());
                    obj.put("name", getSmartApplication().getUsername());//显示的名字
                    obj.put("mobile", phone);
                    // Department ids 1 and 6 are sent for every user.
                    int[] array = new int[]{1, 6};
                    JSONArray jsonArray = new JSONArray();
                    for (int dept : array) {
                        jsonArray.put(dept);//部门id
                    }
                    obj.put("department", jsonArray);
                    final String post = obj.toString();
                    Log.i("post= " + post);
                    final String path = WeChartPushActivity.apiBase(getApplicationContext()) + "/cgi-bin/user/create?access_token=" + mToken;
                    // The request runs off the main thread, since Android rejects network calls on
                    // it, and results come back through mHandler.
                    new Thread(new Runnable() {

                        @Override
                        public void run() {
                            String result = postDownloadJson(path, post);
                            Log.i("result= " + result);
                            // A null result, from any failure inside postDownloadJson, sends no
                            // message and shows no tip. A reply without an integer errcode throws
                            // JSONException, which also shows no tip.
                            if (result != null) {
                                try {
                                    JSONObject object = new JSONObject(result);
                                    int errcode = object.getInt("errcode");
                                    Message msg = new Message();
                                    Bundle bundle = new Bundle();
                                    bundle.putInt("errcode", errcode);
                                    msg.setData(bundle);
                                    msg.what = 1;
                                    mHandler.sendMessage(msg);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }).start();
                } catch (JSONException e1) {
                    e1.printStackTrace();
                }
            }

        });
    }

    /**
     * Created with the no-argument constructor during activity construction, so messages are
     * handled on the main thread where showTip can touch views.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(android.os.Message msg) {
            if (msg.what == 1) {
                Bundle data = msg.getData();
                if (data != null) {
                    int code = data.getInt("errcode");
                    if (code == 0) {
                        showTip("设置成功");
                    } else {
                        showTip("已设置,请无重复设置");
                    }
                }
            }
        }
    };

    /**
     * Writes the body, reads the whole response in 1 KB chunks and decodes it as UTF-8. Any
     * exception returns null, including the one getInputStream throws for an HTTP error status.
     * The connection is disconnected in finally on every path.
     */
    private String postDownloadJson(String path, String post) {
        HttpURLConnection httpURLConnection = null;
        try {
            URL url = new URL(path);
            httpURLConnection = (HttpURLConnection) url.openConnection();
            httpURLConnection.setRequestMethod("POST");
            httpURLConnection.setDoOutput(true);
            httpURLConnection.setDoInput(true);
            PrintWriter printWriter = new PrintWriter(httpURLConnection.getOutputStream());
            printWriter.write(post);
            printWriter.flush();
            printWriter.close();

            BufferedInputStream bis = new BufferedInputStream(
                    httpURLConnection.getInputStream());
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] arr = new byte[1024];
            int len;
            while ((len = bis.read(arr)) != -1) {
                bos.write(arr, 0, len);
                bos.flush();
            }
            bis.close();
            bos.close();
            return bos.toString("UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (httpURLConnection != null) {
                httpURLConnection.disconnect();
            }
        }
        return null;
    }
}
