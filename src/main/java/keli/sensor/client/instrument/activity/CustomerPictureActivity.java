/*
 * Lets the user pick a new start picture and logo, then uploads the chosen file to the file
 * server. Either picture can come from the camera or the album, through the two dialogs, which
 * call back the four take* methods. onActivityResult re-encodes the chosen image as JPEG into a
 * fixed cache file and shows it. An upload button hands that file to a CFileClient. A Timer then
 * checks the client every 100 ms and reports the outcome on the UI thread. While mFileClient is
 * non-null, an upload is running and further upload clicks are ignored.
 */
package keli.sensor.client.instrument.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Timer;
import java.util.TimerTask;

import keli.sensor.client.app.CFileClient;
import keli.sensor.client.instrument.utils.DataStoragedManager;
import keli.sensor.client.instrument.utils.Log;
import keli.sensor.client.instrument.utils.Tools;
import keli.sensor.client.instrument.widget.TakeLogoPicDialog;
import keli.sensor.client.instrument.widget.TakeStartPicDialog;
import keli.sensor.client.smartInstrument.R;

/**
 * 自定义图片：开机图片（normalpic）和企业 logo（normallogo）。拍照或从相册选取后，用 CFileClient 上传
 * 到文件服务器（8721），下次登录时开机界面和 logo 即显示新图片。
 */
public class CustomerPictureActivity extends SuperActivity implements TakeStartPicDialog.onTakeStartPicListener,
		TakeLogoPicDialog.onTakeLogoPicListener {
	/**
	 * Request codes. onActivityResult uses them to tell start picture from logo, and camera
	 * (thumbnail in extras) from album (content Uri).
	 */
	private static final int START_CAMERA = 1, START_ALBUM = 2, LOGO_CAMERA = 3, LOGO_ALBUM = 4;

	private ImageView mStartPicImg, mLogoPicImg;
	/** 选取的图片，上传前保存在缓存目录中 */
	private File mStartPicFile, mLogoPicFile;
	/**
	 * Set by upload and cleared on the UI thread when the upload ends, or in onDestroy; being
	 * non-null is what blocks a second upload.
	 */
	private CFileClient mFileClient;
	private Timer mTimer;

	@Override
	protected void onCreate(Bundle savedInstances) {
		super.onCreate(savedInstances);
		setContentView(R.layout.activity_upload_pic_layout);
		setCustomTitle(getString(R.string.upload_pic_title));
		enableTitleBackButton(R.drawable.back_arrow, null);

		String cachePath = DataStoragedManager.getCachePath(getApplicationContext());
		// Fixed names, so each new pick overwrites the previous one; upload treats a missing file
		// as "nothing chosen yet".
		mStartPicFile = new File(cachePath + "take_normalpic.jpg");
		mLogoPicFile = new File(cachePath + "take_normallogo.jpg");
		mStartPicImg = (ImageView) findViewById(R.id.start_pic_img);
		mLogoPicImg = (ImageView) findViewById(R.id.logo_pic_img);
		// 显示当前的开机图片和 logo
		String user = getSmartApplication().getUsername();
		// decodeFile returns null when the user's file is not in the cache yet, which leaves the
		// view empty.
		mStartPicImg.setImageBitmap(BitmapFactory.decodeFile(cachePath + user + "_normalpic.jpg"));
		mLogoPicImg.setImageBitmap(BitmapFactory.decodeFile(cachePath + user + "_normallogo.jpg"));

		final String[] ways = getResources().getStringArray(R.array.take_photo_array);
		findViewById(R.id.take_start_photo).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The dialog answers through onTakeStartPicListener, i.e. takeStartPicFromCamera
				// or takeStartPicFromAlbum below.
				TakeStartPicDialog.getInstance(ways).show(getSupportFragmentManager(), "take_start_pic");
			}
		});
		findViewById(R.id.take_logo_photo).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				TakeLogoPicDialog.getInstance(ways).show(getSupportFragmentManager(), "take_logo_pic");
			}
		});
		findViewById(R.id.upload_start_pic_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				upload(mStartPicFile, "normalpic", R.string.start_pic_display_tip);
			}
		});
		findViewById(R.id.upload_logo_pic_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				upload(mLogoPicFile, "normallogo", R.string.logo_pic_diaplay_tip);
			}
		});
	}

	@Override
	public void takeStartPicFromCamera() {
		// Without EXTRA_OUTPUT the camera app only returns a small bitmap in the result extras.
		startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), START_CAMERA);
	}

	@Override
	public void takeStartPicFromAlbum() {
		startActivityForResult(new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI), START_ALBUM);
	}

	@Override
	public void takeLogoPicFromCamera() {
		startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), LOGO_CAMERA);
	}

	@Override
	public void takeLogoPicFromAlbum() {
		startActivityForResult(new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI), LOGO_ALBUM);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled pick leaves both the cache file and the preview unchanged.
		if (resultCode != RESULT_OK || data == null)
			return;
		// Any code that is not a start code is one of the logo codes.
		boolean start = requestCode == START_CAMERA || requestCode == START_ALBUM;
		try {
			Bitmap bitmap;
			if (requestCode == START_CAMERA || requestCode == LOGO_CAMERA) {
				bitmap = (Bitmap) data.getExtras().get("data"); // 相机返回的缩略图
			} else {
				InputStream is = getContentResolver().openInputStream(data.getData());
				bitmap = BitmapFactory.decodeStream(is);
				is.close();
			}
			// Turns a failed decode into the same error path, before the cache file is touched.
			if (bitmap == null)
				throw new IOException("bitmap decode failed");
			// Overwrites the cache file; this file, not the preview bitmap, is what gets uploaded.
			FileOutputStream fos = new FileOutputStream(start ? mStartPicFile : mLogoPicFile);
			try {
				bitmap.compress(Bitmap.CompressFormat.JPEG, 90, fos);
			} finally {
				fos.close();
			}
			(start ? mStartPicImg : mLogoPicImg).setImageBitmap(bitmap);
		} catch (IOException | RuntimeException e) {
			// Failures are only logged, so the previous picture stays in place.
			Log.e("take picture", e);
		}
	}

	/** 上传图片，name 为文件服务器上的文件名 */
	private void upload(File file, String name, int noPicTip) {
		if (mFileClient != null)
			return;
		if (!file.exists()) {
			showTip(getString(noPicTip));
			return;
		}
		// The GBK bytes go to the start of zero-filled 16-byte buffers, so the user name and
		// password must fit in 16 bytes.
		byte[] username = new byte[16], password = new byte[16], serverIp = new byte[128];
		byte[] u = Tools.transferStringToGBKByte(getSmartApplication().getUsername());
		byte[] p = Tools.transferStringToGBKByte(getSmartApplication().getUserPassword());
		System.arraycopy(u, 0, username, 0, u.length);
		System.arraycopy(p, 0, password, 0, p.length);
		getSmartApplication().getServerIp(serverIp);
		mFileClient = new CFileClient();
		// If Begin fails, the client is dropped right away so the next click can try again.
		if (!mFileClient.Begin(username, password, serverIp, file.getPath(),
				DataStoragedManager.getCachePath(getApplicationContext()), name, false)) {
			mFileClient = null;
			showTip(getString(R.string.upload_fail));
			return;
		}
		showWaitingDialog(getString(R.string.waiting_for_upload_pic));
		// 每 100 ms 检查一次上传结果
		mTimer = new Timer();
		// The first check comes after 100 ms, then every 100 ms on the Timer's own thread.
		mTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				// Copied to a local because the UI thread sets mFileClient to null once the result
				// is handled.
				final CFileClient client = mFileClient;
				if (client != null && (client.Sucess() || client.Fail())) {
					// Cancelling first keeps later ticks from reporting the same result a second
					// time.
					mTimer.cancel();
					final boolean ok = client.Sucess();
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// Terminate and clearing the field both happen on the UI thread, which
							// unlocks upload for the next click.
							client.Terminate();
							mFileClient = null;
							hidenWaitingDialog();
							showTip(getString(ok ? R.string.upload_success : R.string.upload_fail));
						}
					});
				}
			}
		}, 100, 100);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops the polling and ends an upload that is still running when the screen closes.
		if (mTimer != null)
			mTimer.cancel();
		if (mFileClient != null) {
			mFileClient.Terminate();
			mFileClient = null;
		}
	}
}
