/*
 * Finds a video server address for the gateway SN passed as "gprs_sn", asks for that gateway's
 * camera list, shows one row per camera, and on a tap asks the gateway to open that channel before
 * starting the player. The worker thread resolves the address into targetIp, by UDP or from a
 * cache file. It then keeps posting to mHandler, which fires the list request once targetIp is
 * known and sets isInterupted. Both requests use command code 4351, and their replies both arrive
 * in getCmdResponse. There the length field at payload offset 8 tells them apart: 6 marks a
 * channel-start reply, and anything else is the list. mVideoUrl and mVideoName are set by the row
 * click and read when the start reply reports success.
 */
package keli.sensor.client.instrument.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

import keli.sensor.client.app.CTab;
import keli.sensor.client.app.CUserClient;
import keli.sensor.client.instrument.cmd.CommandHolder;
import keli.sensor.client.instrument.obj.VideoInfo;
import keli.sensor.client.instrument.utils.Log;
import keli.sensor.client.instrument.utils.Tools;
import keli.sensor.client.smartInstrument.R;
import keli.sensor.client.vlc.VideoVLCActivity;

/**
 * 自动获取视频通道信息并点击播放监控视频的Activity
 */
public class NetworkVideoInfoActivity extends SuperActivity {

	private ListView mVideoListView;
	private VideoListViewAdapter mAdapter;
	private CUserClient mCUserClient;
	/**
	 * At least 8 bytes are read from it; the reply check and the cache records compare exactly 8.
	 */
	private byte[] sn; // 存放网关SN
	/**
	 * Entries are appended for every list reply and handed to the adapter, which copies them into
	 * its own list.
	 */
	private List<VideoInfo> mList = new ArrayList<VideoInfo>();
	private String mVideoUrl = "";
	private String mVideoName = "";
	/**
	 * Filled in place by getVideoServerIP; a first byte of zero means no address is known yet.
	 */
	private byte targetIp[] = new byte[4];
	/**
	 * Ends the worker's posting loop; set by the handler once the list is requested, or by
	 * onDestroy.
	 */
	private boolean isInterupted = false;

	@Override
	protected void onCreate(Bundle savedInstances) {
		super.onCreate(savedInstances);
		setContentView(R.layout.activity_network_video_info_layout);
		enableTitleBackButton(R.drawable.back_arrow, null);
		setCustomTitle(getString(R.string.network_video_title));
		mCUserClient = getSmartApplication().getCUserClient();
		sn = getIntent().getByteArrayExtra("gprs_sn");
		mVideoListView = (ListView) findViewById(R.id.video_listview);
		mAdapter = new VideoListViewAdapter(getLayoutInflater());
		mVideoListView.setAdapter(mAdapter);
		mThread.start(); // 开启获取服务器
	}

	/**
	 * The worker first resolves the video server address, which may block for up to about 2 s. It
	 * then posts message 0 every 5 ms until the handler sets isInterupted, which stays set.
	 */
	private Thread mThread = new Thread(new Runnable() {

		@Override
		public void run() {

			// 开始获取视频服务信息
			getVideoServerIP(sn, targetIp, CTab.CurPath(getApplicationContext()));
			// An InterruptedException is only printed, and the loop goes on until the flag is set.
			while (!isInterupted) {
				try {
					Thread.sleep(5);
					mHandler.sendEmptyMessage(0);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	});

	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 0) {
				// A non-zero first byte of targetIp is the sign that an address was obtained,
				// either from the UDP reply or from the cache file. Until then the worker thread
				// keeps posting; the posts still queued after the first are ignored, so the list is
				// asked for once.
				if (targetIp[0] != 0 && !isInterupted) { // 当得到视频服务IP地址时

					isInterupted = true;

					// 中断服务器IP地址获取

					getVideoInfo(); // 开启获取视频查询信息的过程
				}
			}
		}
	};

	// 1.获取所有视频信息的界面

	private void getVideoInfo() {

		// With an 8-byte SN, bytes 0–7 and 8–15 both carry the SN and the packed command starts at
		// 16, so it must fit in the remaining 7 bytes.
		byte[] sendData = new byte[23]; // 发送请求数据

		System.arraycopy(sn, 0, sendData, 0, sn.length);

		System.arraycopy(sn, 0, sendData, sn.length, sn.length);

		CommandHolder ch = new CommandHolder((byte) 112, (byte) 1);

		System.arraycopy(ch.packCommand(), 0, sendData, sn.length * 2, ch.packCommand().length); // 命令类型“R01”

		// startPlayVideo uses the same code 4351, so getCmdResponse has to tell the two replies
		// apart by content.
		sendCmdRequest(4351, sendData, getString(R.string.waiting_for_loading_info));
	}

	@Override
	protected boolean sendCmdRequest(int cmdCode, byte[] cmdData, String loadingMessage) {
		return super.sendCmdRequest(cmdCode, cmdData, loadingMessage);
	}

	@Override
	protected void getCmdResponse(int sendCmdCode, byte[] realResponse, int recvCode) {
		super.getCmdResponse(sendCmdCode, realResponse, recvCode);
		if (recvCode == 0) {
			byte[] data;
			byte[] snByte;
			// Replies of 32 bytes or less are rejected; the payload from getData needs at least 10
			// bytes, for the SN plus the 2-byte length field.
			if (realResponse.length > 32) {
				data = getData(realResponse);
				if (data == null || data.length < 10) {
					showTip(getString(R.string.server_data_abnormal));
					return;
				}
				snByte = new byte[8];
				System.arraycopy(data, 0, snByte, 0, snByte.length);
				// Replies carrying another gateway's SN are dropped without a tip.
				if (CTab.Equal(sn, 0, snByte, 0, 8)) {
					if (sendCmdCode == 4351) { // D39转发功能请求
						byte len[] = new byte[2];
						System.arraycopy(data, 8, len, 0, len.length);
						// A length of 6 marks a channel-start reply; any other value is parsed as
						// the camera list.
						short length = CTab.BinToShort(len, 0);
						if (length != 6) {
							// List layout: user name in 16 bytes at 13, password in 16 at 29, port
							// bytes at 45, camera count at 50, then one type byte per camera from
							// 51.
							if (data.length < 51) {
								showTip(getString(R.string.server_data_abnormal));
								return;
							}
							byte user_names[] = new byte[16]; // 视频用户名
							System.arraycopy(data, 13, user_names, 0, 16);
							String user_name = Tools.transferGbkByteToString(user_names, user_names.length);
							byte user_pwds[] = new byte[16]; // 视频用密码
							System.arraycopy(data, 29, user_pwds, 0, 16);
							String user_pwd = Tools.transferGbkByteToString(user_pwds, user_pwds.length);
							byte ports[] = new byte[2]; // 视频端口
							System.arraycopy(data, 45, ports, 0, 2);

							// The count is a signed byte, so a value above 127 is negative and
							// adds no cameras.
							byte video_num = data[50];// 监控点个数

							// Example: count 3 and a 54-byte payload give cameras 1–3, with types
							// data[51..53]; a 52-byte payload would stop after camera 1.
							for (int i = 1; i <= video_num && i + 50 < data.length; i++) {
								VideoInfo vi = new VideoInfo();
								vi.setSn(Tools.snByteToString(sn));
								vi.setVideo_user_name(user_name); // 视频用户名
								vi.setVideo_user_pwd(user_pwd); // 视频密码

								StringBuilder video_ip = new StringBuilder();
								// Each octet of targetIp goes through CTab.ByteToUint8 and is
								// joined with dots.
								video_ip.append(CTab.ByteToUint8(targetIp[0])).append(".").append(CTab.ByteToUint8(targetIp[1])).append(".").append(CTab.ByteToUint8(targetIp[2])).append(".").append(CTab.ByteToUint8(targetIp[3]));
								vi.setVideo_ip(video_ip.toString()); // 视频IP地址

								vi.setVideo_port(8027); // 视频端口
								// Camera numbers are 1-based, matching startPlayVideo(position +
								// 1) in the row click.
								vi.setVideo_num((byte) i); // 视频号
								vi.setVideo_type(data[i + 50]);
								mList.add(vi);
							}

							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									mAdapter.swapData(mList);
								}
							});
						} else {
							if (data.length < 14) {
								showTip(getString(R.string.server_data_abnormal));
								return;
							}
							// These six bytes start at the length field; byte 3 equal to 240 and
							// byte 4 equal to 2 identify the start reply, and byte 5 is the
							// status.
							byte[] cmd = new byte[6];
							System.arraycopy(data, 8, cmd, 0, 6);
							if (CTab.ByteToUint8(cmd[3]) == 240/* 监听功能信息的类型 */&& cmd[4] == 2) {
								if (cmd[5] == 0) {
									showTip(getString(R.string.start_video_channel_success));
									Intent intent = new Intent(NetworkVideoInfoActivity.this, VideoVLCActivity.class);
									intent.putExtra("video_url", mVideoUrl);
									intent.putExtra("gprs_sn", sn);
									intent.putExtra("video_name", mVideoName);
									// The URL and name come from the last row click; status values
									// other than 0–3 show no tip.
									NetworkVideoInfoActivity.this.startActivity(intent);
								} else if (cmd[5] == 1) {
									showTip(getString(R.string.video_channel_is_start));
								} else if (cmd[5] == 2) {
									showTip(getString(R.string.start_video_channel_fail));
								} else if (cmd[5] == 3) {
									showTip(getString(R.string.video_channel_error));
								}
							}
						}
					}
				}
			} else
				showTip(getString(R.string.server_data_abnormal));
		} else
			showTip(getResultString(recvCode));
	}

	// 2.开始浏览视频----发送开启播放指令
	private void startPlayVideo(int position) {

		// CreateD39Cmd writes function 112, sub-code 2 and the 1-byte camera number into temp,
		// which is 32 bytes long, and returns the used length. That command is placed after the
		// SN, which is written twice and fills the first 16 bytes.
		byte[] temp = new byte[32];
		byte[] data = { (byte) position };
		int length = mCUserClient.CreateD39Cmd(temp, (byte) 112, (byte) 2, data, data.length);
		byte[] cmd = new byte[length];
		System.arraycopy(temp, 0, cmd, 0, length);
		byte[] sendData = new byte[length + 16];
		System.arraycopy(sn, 0, sendData, 0, sn.length);
		System.arraycopy(sn, 0, sendData, sn.length, sn.length);
		System.arraycopy(cmd, 0, sendData, 16, cmd.length);
		sendCmdRequest(4351, sendData, getString(R.string.waiting_for_loading_info));
	}

	/**
	 * 
	 * @param sn 网关SN
	 * @param targetIp 视频服务IP地址
	 * @param fileName 文件所在路径
	 * @return true 或者 false
	 */

	private boolean getVideoServerIP(byte[] sn, byte[] targetIp, String fileName) {

		// The result is true when a fresh address came back over UDP or a cached one was found for
		// this SN; a fresh address is also written to the cache file.
		boolean bNewVideoIP = false;
		short serverPort = 8090; // 服务器端口
		if (sn == null || targetIp == null)
			return false;
		byte[] data = new byte[128];
		System.arraycopy(sn, 0, data, 0, 8);

		// Bytes 0–7 hold the SN and 8–15 stay zero; each byte is raised by 170 and wraps in the
		// byte cast, so 5 becomes 175 and 100 becomes 270, stored as 14.
		for (int i = 0; i < 16; i++)
			data[i] = (byte) (CTab.ByteToUint8(data[i]) + 170);

		byte[] cmd = new byte[128];
		// CreateCmd_1 wraps the 16 encoded bytes into cmd and returns the frame length to send.
		int cmdLen = mCUserClient.CreateCmd_1(cmd, 65535, 0, 0xAAAAAAAA, data, 16);
		InetAddress dnsAddr = null;
		try {
			dnsAddr = InetAddress.getByName("dns.video-server.example");
		} catch (UnknownHostException e1) {
			Log.e(" the dnsAddr lookup fails", e1);
		}
		// A resolved address whose first byte is 0 is discarded, so no socket is opened.
		if (dnsAddr != null && dnsAddr.getAddress()[0] == 0)
			dnsAddr = null;

		DatagramSocket sock = null; // for UDP
		try {
			// Local port 33333 is fixed. If the name does not resolve or the port cannot be bound,
			// no request is sent and the cache file is read.
			if (dnsAddr != null)
				sock = new DatagramSocket(33333);
		} catch (SocketException e) {
			Log.e("creating or binding the socket exception", e);
		}
		// The packet is built even with a null address but is sent only when a socket exists.
		DatagramPacket p = new DatagramPacket(cmd, cmdLen, dnsAddr, serverPort);
		try {
			if (sock != null) {
				sock.setSoTimeout(10);
				sock.send(p);
			}
		} catch (SocketTimeoutException e) {
			e.printStackTrace();
		} catch (IOException e) {
			Log.e("send the packet error", e);
		}

		if (sock != null) {
			byte[] recBuf = new byte[33792];
			int recBufLen = 0;
			DatagramPacket receivePacket = new DatagramPacket(recBuf, 32768);
			long tick = System.currentTimeMillis();
			// Polls with a 10 ms receive timeout for up to 2000 ms; only a 36-byte reply is
			// accepted, and its address is read from offset 26.
			while (sock != null && System.currentTimeMillis() - tick <= 2000) {
				try {
					sock.setSoTimeout(10);
					sock.receive(receivePacket);
					recBufLen = receivePacket.getLength();
					if (recBufLen == 36) {// 正常
						byte[] Data2 = receivePacket.getData();
						System.arraycopy(Data2, 0, recBuf, 0, recBufLen);
						System.arraycopy(recBuf, 26, targetIp, 0, 4);
						bNewVideoIP = true;
						for (int i = 0; i < targetIp.length; i++)
							targetIp[i] = (byte) (CTab.ByteToUint8(targetIp[i]) - 170);
						break;
					}
				} catch (SocketTimeoutException e) {
					Log.e("socket timeout", e);
				} catch (IOException e) {
				}
			}
		}
		// Closing frees the fixed local port 33333 for the next call.
		if (sock != null)
			sock.close();

		byte[] data2 = new byte[21504]; // 1024 * 21
		// 缓存文件: 1024条记录, 每条20字节 (SN 8字节 + IP 4字节 + 保留)
		int readBytesCount = CTab.LoadFromFileByCrc32(fileName + "video_ip.bin", data2, 0, 20480 + 128);
		// A load that does not return exactly 20480 bytes leaves an all-zero table, which is the
		// same as an empty cache.
		if (readBytesCount != 20480) {
			CTab.ClrBytes(data2, 20480);
		}
		// On a fresh address, a record holding this SN is updated and saved only if its IP
		// changed. Otherwise the SN is put in the first empty slot and saved. With all 1024 slots
		// taken, nothing is stored.
		if (bNewVideoIP) {
			int index_free = -1; // 空闲位置
			boolean bFind = false;
			// Only records before a match are checked for free slots. Example: records 0 and 2
			// used, 1 empty, SN absent gives index_free 1.
			for (int i = 0; i < 1024;) {
				boolean bget = false;
				for (int j = 0; j < 8; j++) {
					// A record counts as empty when its 8 SN bytes are all zero.
					if (data2[i * 20 + j] != 0) {
						bget = true;
						break;
					}
				}
				if (index_free == -1 && bget == false)
					index_free = i;
				if (CTab.Equal(data2, i * 20, sn, 0, 8)) {
					if (false == CTab.Equal(data2, i * 20 + 8, targetIp, 0, 4)) {
						System.arraycopy(targetIp, 0, data2, i * 20 + 8, 4);
						CTab.SaveToFileByCrc32(fileName + "video_ip.bin", data2, 0, 20480);
					}
					bFind = true;
					break;
				}
				i++;
			}
			if (bFind == false && index_free != -1) {
				System.arraycopy(sn, 0, data2, index_free * 20, 8);
				System.arraycopy(targetIp, 0, data2, index_free * 20 + 8, 4);
				CTab.SaveToFileByCrc32(fileName + "video_ip.bin", data2, 0, 20480);
			}
		} else {
			// Without a fresh address, the cached IP for this SN is used; if none is found,
			// targetIp stays zero and the worker keeps posting until onDestroy.
			for (int i = 0; i < 1024; i++) {
				if (CTab.Equal(data2, i * 20, sn, 0, 8)) {
					System.arraycopy(data2, i * 20 + 8, targetIp, 0, 4);
					return true;
				}
			}
		}

		return bNewVideoIP;

	}

	private final class VideoListViewAdapter extends BaseAdapter {

		private List<VideoInfo> mVideoList = new ArrayList<VideoInfo>();
		private LayoutInflater mInflater;

		public VideoListViewAdapter(LayoutInflater inflater) {
			mInflater = inflater;
		}

		/**
		 * The adapter keeps its own list; it is cleared first and notifyDataSetChanged runs only
		 * when addAll added items.
		 */
		public void swapData(List<VideoInfo> list) {
			mVideoList.clear();
			if (list != null) {
				if (mVideoList.addAll(list))
					notifyDataSetChanged();
			}
		}

		@Override
		public int getCount() {
			return mVideoList.size();
		}

		@Override
		public VideoInfo getItem(int position) {
			return mVideoList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			HolderView holder;
			if (convertView == null) {
				holder = new HolderView();
				convertView = mInflater.inflate(R.layout.list_item_video_layout, parent, false);
				holder.VideoName = (TextView) convertView.findViewById(R.id.network_video_name_textView);
				convertView.setTag(holder);
			} else {
				holder = (HolderView) convertView.getTag();
			}
			// The row label is a fixed prefix plus the 1-based index.
			holder.VideoName.setText(getString(R.string.video_name_tip) + (position + 1));
			// The listener is set again on every bind, so a recycled row acts on its current
			// position.
			convertView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					// Type 1 and type 2 pick different RTSP getters; any other type keeps the URL
					// and name from an earlier click.
					startPlayVideo(position + 1);
					if (getItem(position).getVideo_type() == 1) { // 1.大华
						mVideoUrl = getItem(position).getDahuaRtsp();
						mVideoName = getString(R.string.video_name_tip) + (position + 1);
					}
					if (getItem(position).getVideo_type() == 2) {// 2.海康
						mVideoUrl = getItem(position).getHikvisionRtsp();
						mVideoName = getString(R.string.video_name_tip) + (position + 1);
					}
				}
			});
			return convertView;
		}

	}

	private final class HolderView {
		TextView VideoName;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Zeroes the SN bytes and sets isInterupted so the worker loop ends.
		CTab.ClrBytes(sn, sn.length);
		mAdapter = null;
		mVideoUrl = "";
		mVideoName = "";
		mCUserClient = null;
		isInterupted = true;
	}

}
