package keli.sensor.client.vlc;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.VideoView;

import keli.sensor.client.smartInstrument.R;

/**
 * Plays one video channel: the RTSP address in "video_url" (built by NetworkVideoInfoActivity)
 * on the platform's VideoView, titled with "video_name". The stop button closes the screen.
 */
public class VideoVLCActivity extends Activity {

	private VideoView mVideoView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_video_vlcc);
		((TextView) findViewById(R.id.video_name)).setText(getIntent().getStringExtra("video_name"));
		findViewById(R.id.stop_play_video_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		mVideoView = (VideoView) findViewById(R.id.video_surface);
		mVideoView.setVideoURI(Uri.parse(getIntent().getStringExtra("video_url")));
		mVideoView.start();
	}

	@Override
	protected void onDestroy() {
		mVideoView.stopPlayback();
		super.onDestroy();
	}
}
