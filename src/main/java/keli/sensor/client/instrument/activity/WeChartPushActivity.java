/*
 * Shows whether the signed-in user has joined the corporate messaging account, and links to three
 * follow-up screens. onCreate reads the corp id, secret and logo url from the "wx_push" bundle,
 * wires up the three tappable text views, and starts a background thread. That thread first
 * fetches an access token with the id and secret, then looks up the member whose user id is the
 * app username. A successful lookup is posted as message 1 to mHandler, which sets isApplied and
 * shows the mobile number in green. onClick reads isApplied to block re-applying and passes the
 * token on to the phone-entry screen.
 */
package keli.sensor.client.instrument.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import keli.sensor.client.instrument.utils.Log;
import keli.sensor.client.instrument.utils.PrefsUtil;
import keli.sensor.client.smartInstrument.R;

import org.json.JSONException;
import org.json.JSONObject;

public class WeChartPushActivity extends SuperActivity implements View.OnClickListener
{
	private TextView mWechartStateTextView;
	private TextView mInputPhoneTextView;
	private TextView mScanQRCodeTextView;
	private TextView mOpenWechartPushLimitTextView;
	private String corpsecret_value = "";
	private String corpid_value = "";
	private String corplogo_value = "";
    /**
     * Empty until getAccessToken succeeds; getMemeber and inputPhone both use whatever value it
     * holds at the moment they run.
     */
    private String mAccessToken = "";
	/**
	 * Set only by mHandler after an "ok" member lookup, and reset in onDestroy; until the lookup
	 * returns it stays false, so the phone-entry screen can still be opened.
	 */
	private boolean isApplied = false;
	
	@Override
	protected void onCreate(Bundle savedInstances)
	{
		super.onCreate(savedInstances);
		// The launching intent must carry a "wx_push" bundle with the keys id, secret and url;
		// these feed the token request and the QR screen.
		final Bundle data = getIntent().getBundleExtra("wx_push");
		corpid_value = data.getString("id");
		corpsecret_value = data.getString("secret");
		corplogo_value = data.getString("url");
		setContentView(R.layout.activity_wechart_push_layout);
		setCustomTitle(getString(R.string.weichat_push_setting_title));
		enableTitleBackButton(R.drawable.back_arrow, null);
		
		mWechartStateTextView = (TextView)findViewById(R.id.wechat_push_state); 
		mInputPhoneTextView = (TextView)findViewById(R.id.input_phone);
		mInputPhoneTextView.setOnClickListener(this);
		mScanQRCodeTextView = (TextView)findViewById(R.id.scan_QR_code);
		mScanQRCodeTextView.setOnClickListener(this);
		mOpenWechartPushLimitTextView = (TextView)findViewById(R.id.open_wechart_push_limit);
		mOpenWechartPushLimitTextView.setOnClickListener(this);
		
		// Network calls run off the main thread because Android rejects them there with
		// NetworkOnMainThreadException.
		new Thread(runnable).start();
	}
		
	private Runnable runnable = new Runnable()
	{	
		@Override
		public void run()
		{
			// Order matters: getMemeber builds its URL from mAccessToken, so the token is fetched
			// first; if that fetch fails, the lookup is sent with whatever token is held,
			// initially empty.
			getAccessToken();
			getMemeber(getSmartApplication().getUsername());
		}
	};
	
	// The WeChat work API address: the setting wx_api_base, by default the official one
	static String apiBase(Context ctx)
	{
		String base = PrefsUtil.getStringPref(ctx, "wx_api_base");
		// Only a missing (null) setting falls back to the default host; any stored value is used
		// unchanged as the URL prefix.
		return base == null ? "https://qyapi.weixin.qq.com" : base;
	}

	// Performs an HTTPS GET request and returns the response body, or "" on failure
	private String httpsGet(String spec)
	{
		String result = "";
		StringBuffer buffer = new StringBuffer();
		HttpURLConnection httpUrlConn = null;
		BufferedReader bufferedReader = null;
		try
		{
			URL url = new URL(spec);
			httpUrlConn = (HttpURLConnection)url.openConnection();
			httpUrlConn.setDoInput(true);
			httpUrlConn.setDoOutput(false);
			httpUrlConn.setUseCaches(false);
			httpUrlConn.setRequestMethod("GET");
			// Connecting and reading each give up after 8000 ms, which surfaces as an IOException
			// and yields the empty result.
			httpUrlConn.setReadTimeout(8000);
			httpUrlConn.setConnectTimeout(8000);
			httpUrlConn.connect();
			// Any status other than 200 skips reading, so the caller gets "" just as it does after
			// an exception.
			if(httpUrlConn.getResponseCode() == 200)
			{
				InputStream is = httpUrlConn.getInputStream();
				InputStreamReader inputStreamReader = new InputStreamReader(is, "utf-8");
				bufferedReader = new BufferedReader(inputStreamReader);
				String str;
				while((str = bufferedReader.readLine()) != null)
				{
					// readLine drops line terminators, so a body spread over several lines comes
					// back joined into one string.
					buffer.append(str);
				}
				bufferedReader.close();
				inputStreamReader.close();
				is.close();
				httpUrlConn.disconnect();
				result = buffer.toString();
			}
		}
		catch (MalformedURLException e)
		{
			e.printStackTrace();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		finally
		{
			if(bufferedReader != null)
			{
				try
				{
					bufferedReader.close();
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
			if(httpUrlConn != null)
			{
				httpUrlConn.disconnect();
			}
		}
		return result;
	}
	
	// Requests the access token for the corp id and secret
	private void getAccessToken()
	{
		String spec = apiBase(this)+"/cgi-bin/gettoken"+"?"+
				   	  "corpid"+"="+corpid_value+"&"+
				      "corpsecret"+"="+corpsecret_value;				 
		final String result = httpsGet(spec);			
		// An empty result means the request failed, and mAccessToken keeps its previous value.
		if(!result.equals(""))
		{
			try
			{
				JSONObject jsonObj = new JSONObject(result);
				int errcode = jsonObj.getInt("errcode");
				String errmsg = jsonObj.getString("errmsg");
				// getInt and getString throw if errcode or access_token is absent, so mAccessToken
				// is replaced only when both fields are present in the reply.
				String access_token = jsonObj.getString("access_token");
				Log.i("errcode"+"= "+errcode);
				Log.i("errmsg"+"= "+errmsg);
				mAccessToken = access_token;
			}
			catch (JSONException e)
			{
				e.printStackTrace();
			}		
		}
	}
    
	// Fetches the member for the user id and passes its mobile number to the handler
	private void getMemeber(String userId)
	{
		String spec = apiBase(this)+"/cgi-bin/user/get"+"?"+
				   	  "access_token"+"="+mAccessToken+"&"+
				      "userid"+"="+userId;				 
		Log.i("userid"+"= "+userId);
		final String result = httpsGet(spec);	
		if(!result.equals(""))
		{
			Log.i("result"+"= "+result);
			try
			{
				JSONObject obj = new JSONObject(result);
				final String errmsg = obj.getString("errmsg");
				// A reply without errmsg or mobile throws JSONException here, so no message
				// reaches the handler and the screen keeps its initial state.
				final String mobile = obj.getString("mobile");
				final Bundle bundle = new Bundle();
				bundle.putString("errmsg", errmsg);
				bundle.putString("mobile", mobile);
				Message msg = new Message();
                msg.setData(bundle);
                // Code 1 is the only case mHandler acts on.
                msg.what = 1;
                mHandler.sendMessage(msg);
			}
			catch (JSONException e)
			{
				e.printStackTrace();
			}
		}			
	}
	
	/**
	 * Created while the activity is constructed, so it is bound to the main thread's looper and
	 * handleMessage runs there.
	 */
	private Handler mHandler = new Handler()
	{		
		@Override
		public void handleMessage(Message msg)
		{
			switch (msg.what) 
            { 
				case 1:
				{	
					Bundle data = msg.getData();
					if(null != data)
					{
						String errmsg = data.getString("errmsg");
						final String mobile = data.getString("mobile");
						// Only the exact errmsg "ok" counts as applied; any other text leaves
						// isApplied false and the label unchanged.
						if(errmsg.equals("ok"))
						{
							isApplied = true;
	    				    runOnUiThread(new Runnable()
	    				    {
	    				        @Override
	    				        public void run() 
	    				        {
							        // The fixed label text is followed by the member's mobile on a
							        // second line, drawn in opaque green (ARGB 0xFF00FF00).
							        mWechartStateTextView.setText("\u5df2\u7533\u8bf7"+"\n"+mobile);
							        mWechartStateTextView.setTextColor(0xFF00FF00);
	    				        }
	    				    });
						}
					}			
					break;
				}
				default:
					break;
            }			
		}
	};
	
	@Override
	public void onClick(View view)
	{
		switch(view.getId())
		{
		case R.id.input_phone:
			// Once the member lookup has reported ok, a tip is shown instead of opening the
			// phone-entry screen.
			if(!isApplied)
			{
				inputPhone();
			}
			else
			{
				showTip("\u6b64\u8d26\u53f7\u5df2\u7533\u8bf7");
			}
			break;
		case R.id.scan_QR_code:
			displayKeliQR();
			break;
		case R.id.open_wechart_push_limit:
			openWechartMsgLimit();
			break;	
		default:
			break;
		}
	}
	
	private void inputPhone()
	{
		Intent intent = new Intent(this,SetWechartPhoneActivity.class);
		// Passes the token as fetched so far; if the user taps before the background fetch ends,
		// it is still empty.
		intent.putExtra("token", mAccessToken);
		startActivity(intent);
	}

	private void displayKeliQR()
	{
		Intent intent = new Intent(this,DisplayQYHActivity.class);
		intent.putExtra("url", corplogo_value);
		startActivity(intent);
	}

	private void openWechartMsgLimit()
	{
		Intent intent = new Intent(this,WeChartPushMsgSettingActivity.class);
		startActivity(intent);
	}


	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		isApplied = false;
	}	
}
