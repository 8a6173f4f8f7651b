/*
 * Shows a start screen with a countdown, then opens either the survey screen or the main screen. A
 * tick thread posts message 0 to the handler every second. The handler shows and lowers the
 * counter, and at zero compares the stored "survey_code" preference with localSurveyCode to choose
 * the next screen. A second thread downloads a JSON survey file, saves it to the cache directory,
 * raises the stored code if the remote one is higher, and records the previously stored code in
 * localSurveyCode. The skip button takes the same branch at once.
 */
package keli.sensor.client.instrument.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import keli.sensor.client.instrument.utils.DataStoragedManager;
import keli.sensor.client.instrument.utils.Log;
import keli.sensor.client.instrument.utils.PrefsUtil;
import keli.sensor.client.instrument.utils.Tools;
import keli.sensor.client.smartInstrument.R;

import org.json.JSONException;
import org.json.JSONObject;

public class StartActivity extends SuperActivity{
	
	private ImageView mStartImageView;
	private Button mJumpBtn;

	private TextView mSecondTime;

	/**
	 * Set on leaving the screen or in onDestroy so the tick loop stops posting.
	 */
	private boolean isInterupted = false;
	private Thread mThread;
	/**
	 * Seconds shown before leaving; starts at 4, so the first tick shows "4s" and the fourth shows
	 * "1s" and navigates.
	 */
	private int time = 4;
	/**
	 * Stays 0 until getSurveyCode reads the preference, so any stored code above 0 leads to the
	 * survey before the download finishes.
	 */
	private int localSurveyCode = 0;
	
	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler(){

		@Override
		public void handleMessage(Message msg) {
			// Runs on the main thread, so the text update and activity start are allowed here.
			if(msg.what == 0){
				mSecondTime.setText(new StringBuilder().append(time).append("s").toString());
				time--;
				// Trace: the ticks at 0, 1, 2 and 3 seconds leave time at 3, 2, 1 and 0, so
				// navigation happens on the fourth tick.
				if(time <= 0){
					// Stops the tick thread so no later message can start a second activity.
					isInterupted = true;
					if (PrefsUtil.getIntPref(getApplicationContext(),
							"survey_code") > localSurveyCode) {
						turnToSurvey();
					} else {
						turnToMainActivity();
					}
				}
			}
		}
		
	};
	
	private Runnable mRunnable = new Runnable(){

		@Override
		public void run() {
			// Sleeps after each post, so ticks are about one second apart and the first is
			// immediate.
			while(!isInterupted){
				try {
					mHandler.sendEmptyMessage(0);
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
		
	};
	
	@Override
	protected void onCreate(Bundle savedInstances) {
		super.onCreate(savedInstances);
		setContentView(R.layout.activity_start_layout);
		
		mStartImageView = (ImageView) findViewById(R.id.start_img);
		mJumpBtn = (Button) findViewById(R.id.jump_btn);
		mJumpBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				isInterupted = true;
				if (PrefsUtil
						.getIntPref(getApplicationContext(),
								"survey_code") > localSurveyCode) {
					turnToSurvey();
				} else {
					turnToMainActivity();
				}
			}
		});
		
		mSecondTime = (TextView) findViewById(R.id.second_time);
		
		// Loads the image before the countdown starts so the start picture shows from the first
		// frame.
		initView();
		mThread = new Thread(mRunnable);
		mThread.start();
		
		// The download runs off the main thread because network access is not allowed on it.
		Thread thread = new Thread(){

			@Override
			public void run() {
				getSurveyCode();
			}
			
		};
		thread.start();
	}
	
	private void initView(){
		StringBuilder builder = new StringBuilder();
		// Example: user "alice" gives "alice_normalpic.jpg"; it is appended to the cache path with
		// no separator added.
		builder.append(getSmartApplication().getUsername()).append("_").append("normalpic").append(".jpg");
		String startPic = builder.toString();
		
		Bitmap startBitmap = getLoacalBitmap(new StringBuilder().append(DataStoragedManager.getCachePath(getApplicationContext())).append(startPic).toString());
		// A missing or undecodable file gives null, which falls back to the bundled start image.
		if(startBitmap != null)
			mStartImageView.setImageBitmap(startBitmap);
		else
			mStartImageView.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.start_img));
	}
	
    /** 
     * 加载本地图片 
     */  
    public static Bitmap getLoacalBitmap(String url) {  
         // Returns null only when the file cannot be opened; a close failure is logged and the
         // decoded bitmap is still returned.
         try {  
              FileInputStream fis = new FileInputStream(url);  
              Bitmap bitmap = BitmapFactory.decodeStream(fis);
              try {
                   fis.close();
              } catch (IOException e) {
                   e.printStackTrace();
              }
              return bitmap;
         } catch (FileNotFoundException e) {  
              e.printStackTrace();  
              return null;
         }  
    }  
  
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	private void turnToMainActivity(){
		Intent intent = new Intent(this,MainActivity.class);
		startActivity(intent);
		finish();
	}
	
	private void turnToSurvey() {
		Intent i = new Intent(this, SurveyActivity.class);
		startActivity(i);
		finish();
	}
	
	/**
	 * Any network or IO failure is logged and leaves the stored code and localSurveyCode
	 * unchanged.
	 */
	private void getSurveyCode() {
		File file = new File(DataStoragedManager.getCachePath(getApplicationContext()));
		if (!file.exists()) {
			file.mkdir();
		}
		// The downloaded body is also written here, overwriting any earlier copy.
		File fileName = new File(file.getPath(), "/survey.txt");
		try {

			String path = PrefsUtil.getStringPref(getApplicationContext(), "survey_url");
			// Used when no "survey_url" preference is stored.
			if (path == null)
				path = "http://203.0.113.10/gxgbandroid/survey.txt";
			URL url = new URL(path);
			HttpURLConnection conn = (HttpURLConnection) url
					.openConnection();
			conn.setRequestMethod("GET");
			conn.setConnectTimeout(5000);
			conn.setReadTimeout(5000);
			try {
				conn.getContentLength();
				int code = conn.getResponseCode();
				if (code == 200) {
					InputStream inputStream = conn.getInputStream();
					try {
						OutputStream os = new FileOutputStream(fileName);
						try {
							// Keeps an in-memory copy of the bytes for parsing while the same
							// bytes are written to the file.
							ByteArrayOutputStream bos = new ByteArrayOutputStream();
							int len;
							byte buf[] = new byte[1024];
							while ((len = inputStream.read(buf)) != -1) {
								os.write(buf, 0, len);
								bos.write(buf, 0, len);
							}
							byte[] data = bos.toByteArray();
							// The body is decoded as GBK before being parsed as JSON.
							String string = Tools.transferGbkByteToString(data, data.length);
							Log.i(string);
							JSONObject json;
							try {
								json = new JSONObject(string);
								int remoteCode = Integer.parseInt(json.getString("code"));
								Log.i("remote code= " + remoteCode);
								// Read before the update, so it holds the old code that the
								// countdown compares against.
								localSurveyCode = PrefsUtil.getIntPref(
										getApplicationContext(), "survey_code");
								Log.i("local code= " + localSurveyCode);
								// The stored code is only ever raised, never lowered; an equal or
								// lower remote code leaves it as is.
								if (remoteCode > localSurveyCode) {
									PrefsUtil.savedIntPref(getApplicationContext(),
											"survey_code", remoteCode);
								}
							} catch (JSONException e) {
								Log.e(e.getMessage());
							}
						} finally {
							os.close();
						}
					} finally {
						inputStream.close();
					}
				}
			} finally {
				conn.disconnect();
			}
		} catch (MalformedURLException e) {
			Log.e(e.getMessage());
		} catch (IOException e) {
			Log.e(e.getMessage());
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Ends the tick loop within one sleep period.
		isInterupted = true;
		mThread.isInterrupted();
	}
}
