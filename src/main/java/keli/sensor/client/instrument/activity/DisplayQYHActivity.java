/*
 * Downloads the image named by the "url" extra on a worker thread, with 8-second connect and read
 * timeouts, and shows it in corp_logo. A null or malformed URL, a network error or data that does
 * not decode as a bitmap all leave the bitmap null. In that case the UI thread shows a
 * loading-failure tip instead.
 */
package keli.sensor.client.instrument.activity;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import keli.sensor.client.instrument.utils.Log;
import keli.sensor.client.smartInstrument.R;

/**
 * 显示企业号二维码：从 "url" 下载图片并显示在 corp_logo 中。
 */
public class DisplayQYHActivity extends SuperActivity {

	@Override
	protected void onCreate(Bundle savedInstances) {
		super.onCreate(savedInstances);
		setContentView(R.layout.activity_display_qyh_code_layout);
		setCustomTitle(getString(R.string.wechat_scan_qr_code));
		enableTitleBackButton(R.drawable.back_arrow, null);

		final String url = getIntent().getStringExtra("url");
		final ImageView corpLogo = (ImageView) findViewById(R.id.corp_logo);
		// 网络请求不能在主线程中执行
		new Thread(new Runnable() {
			@Override
			public void run() {
				Bitmap bitmap = null;
				HttpURLConnection conn = null;
				try {
					conn = (HttpURLConnection) new URL(url).openConnection();
					conn.setConnectTimeout(8000);
					conn.setReadTimeout(8000);
					InputStream is = conn.getInputStream();
					// decodeStream returns null, rather than throwing, when the data is not an
					// image.
					bitmap = BitmapFactory.decodeStream(is);
					is.close();
				} catch (IOException e) {
					Log.e("load qr code", e);
				} finally {
					if (conn != null) {
						conn.disconnect();
					}
				}
				final Bitmap qrCode = bitmap;
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// A null bitmap here covers both a caught IOException and undecodable
						// data.
						if (qrCode != null) {
							corpLogo.setImageBitmap(qrCode);
						} else {
							showTip(getString(R.string.loading_info_fail));
						}
					}
				});
			}
		}).start();
	}
}
