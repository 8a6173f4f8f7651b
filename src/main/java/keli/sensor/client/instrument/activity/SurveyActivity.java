/*
 * Shows a survey web page whose address is read from survey.txt in the cache directory, once, in
 * onCreate. The done button and the back key both open MainActivity and close this screen. A
 * progress bar follows the page load and hides when it reaches 100.
 */
package keli.sensor.client.instrument.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import keli.sensor.client.instrument.utils.DataStoragedManager;
import keli.sensor.client.instrument.utils.Log;
import keli.sensor.client.instrument.utils.Tools;
import keli.sensor.client.smartInstrument.R;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 用户调查界面：显示调查文件(StartActivity下载的survey.txt)中"url"所指的调查页面，完成或返回后进入主界面
 */
public class SurveyActivity extends SuperActivity {

	private ProgressBar mProgressBar;

	@Override
	protected void onCreate(Bundle savedInstances) {
		super.onCreate(savedInstances);
		setContentView(R.layout.activity_survey_layout);
		setCustomTitle(getString(R.string.my_home_user_survry));
		enableTitleFunctionButton(getString(R.string.survey_done), new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				turnToMainActivity();
			}
		});

		mProgressBar = (ProgressBar) findViewById(R.id.progressbar);
		WebView webView = (WebView) findViewById(R.id.webView);
		webView.getSettings().setJavaScriptEnabled(true);
		// A plain WebViewClient keeps link navigation inside this WebView instead of handing it to
		// a browser.
		webView.setWebViewClient(new WebViewClient());
		webView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				mProgressBar.setProgress(newProgress);
				// For example, 40 keeps the bar visible at 40, and 100 hides it.
				mProgressBar.setVisibility(newProgress < 100 ? View.VISIBLE : View.GONE);
			}
		});
		String url = getSurveyUrl();
		// Without an address the page stays blank, but both exits still work.
		if (url != null) {
			webView.loadUrl(url);
		}
	}

	/** 调查文件中的页面地址，没有则返回null */
	private String getSurveyUrl() {
		File file = new File(DataStoragedManager.getCachePath(getApplicationContext()), "survey.txt");
		// The buffer is sized to the whole file. A missing file reports length 0, and opening it
		// then throws, so the method returns null.
		byte[] buf = new byte[(int) file.length()];
		FileInputStream fis = null;
		try {
			fis = new FileInputStream(file);
			// A single read; Math.max turns the -1 of an empty stream into 0 bytes.
			int len = fis.read(buf);
			// The file bytes are decoded as GBK before being parsed.
			JSONObject json = new JSONObject(Tools.transferGbkByteToString(buf, Math.max(len, 0)));
			return json.has("url") ? json.getString("url") : null;
		} catch (IOException | JSONException e) {
			Log.e(e.getMessage());
			return null;
		} finally {
			// Errors on close are ignored, because the address has already been returned or given
			// up.
			try {
				if (fis != null)
					fis.close();
			} catch (IOException e) {
			}
		}
	}

	@Override
	public void onBackPressed() {
		turnToMainActivity();
	}

	private void turnToMainActivity() {
		Intent intent = new Intent(this, MainActivity.class);
		startActivity(intent);
		// Finishing means the back key in MainActivity does not return to this survey.
		finish();
	}
}
