package com.nornetix.iotsdk;

import android.os.AsyncTask;
import android.util.Base64;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * The HTTP interface of the RAK473/475/476/477 modules: each call is one request to
 * http://<ip>/<path> (ip may carry ":port"), with HTTP basic authentication (username, password),
 * sent as GET when it has no body and as POST with a key=value&... body otherwise. The reply, with
 * its HTTP status and the call's type, goes to the listener on the UI thread.
 */
public class ApConfig {
	public static int CERTIFICATE_DEVICE = 0;
	public static int GET_VERSION_FORM_DEVICE = 1;
	public static int GET_PARAMETERS_FORM_DEVICE = 2;
	public static int SET_PARAMETERS_FORM_DEVICE = 3;
	public static int RESET_DEVICE = 4;
	public static int FAC_RESET_DEVICE = 5;
	public static int GET_SSID_FROM_DEVICE = 6;

	public interface OnResultListener {
		void onResult(Response response);
	}

	/** One result per request: the HTTP status (0 when no answer came), the call's type, the body. */
	public static class Response {
		public String body = "";
		public int statusCode = 0;
		public int type;
	}

	private OnResultListener _onResultListener;
	private String _ip;
	private String _username = "admin";
	private String _password;
	private String _moduleType;
	private int _timeout = 5000;
	private ArrayList<String> _rssiList = new ArrayList<String>();

	public ApConfig(String ip, String password, String moduleType) {
		_ip = ip;
		_password = password;
		_moduleType = moduleType;
	}

	public void setOnResultListener(OnResultListener l) {
		_onResultListener = l;
	}

	public void SetUsername(String username) {
		_username = username;
	}

	public void SetPassword(String password) {
		_password = password;
	}

	public void certificateDevice() {
		get("certificate", "", CERTIFICATE_DEVICE);
	}

	public void getVersion() {
		get("version", "", GET_VERSION_FORM_DEVICE);
	}

	public void getParameters() {
		get("parameters", "", GET_PARAMETERS_FORM_DEVICE);
	}

	public void setParameters(String config) {
		get("parameters", config, SET_PARAMETERS_FORM_DEVICE);
	}

	public void resetDevice() {
		get("reset", "", RESET_DEVICE);
	}

	public void facResetDevice() {
		get("factory_reset", "", FAC_RESET_DEVICE);
	}

	public void getSsidFromDevice() {
		get("ssid", "", GET_SSID_FROM_DEVICE);
	}

	/**
	 * The networks of a GET_SSID body, "ssid=<name>&rssi=<dBm>&..." one pair per network; their
	 * signal levels are kept for getRssiList.
	 */
	public ArrayList<String> decodeSsidFromDevice(String body) {
		ArrayList<String> ssidList = new ArrayList<String>();
		_rssiList = new ArrayList<String>();
		for (String kv : body.split("&")) {
			if (kv.startsWith("ssid=")) {
				ssidList.add(kv.substring(5));
			} else if (kv.startsWith("rssi=")) {
				_rssiList.add(kv.substring(5));
			}
		}
		return ssidList;
	}

	/** The signal levels of the last decoded list, in its order. */
	public ArrayList<String> getRssiList() {
		return _rssiList;
	}

	private void get(String path, String body, int type) {
		new HttpAsyncTask().execute("http://" + _ip + "/" + path, body, Integer.toString(type));
	}

	class HttpAsyncTask extends AsyncTask<String, Void, Response> {
		@Override
		protected Response doInBackground(String... params) {
			Response response = new Response();
			response.type = Integer.parseInt(params[2]);
			byte[] entity = params[1].getBytes();
			HttpURLConnection conn = null;
			try {
				conn = (HttpURLConnection) new URL(params[0]).openConnection();
				conn.setRequestProperty("connection", "close");
				conn.setRequestProperty("Authorization", "Basic "
						+ Base64.encodeToString((_username + ":" + _password).getBytes(), Base64.NO_WRAP));
				conn.setConnectTimeout(_timeout);
				conn.setReadTimeout(_timeout);
				if (entity.length > 0) {
					conn.setDoOutput(true);
					conn.setRequestMethod("POST");
					conn.setFixedLengthStreamingMode(entity.length);
					OutputStream outStream = conn.getOutputStream();
					try {
						outStream.write(entity);
					} finally {
						outStream.close();
					}
				}
				response.statusCode = conn.getResponseCode();
				if (response.statusCode == 200) {
					BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
					try {
						String line;
						while ((line = br.readLine()) != null) {
							response.body += line;
						}
					} finally {
						br.close();
					}
				}
			} catch (Exception e) {
				response.body = e.toString();
				Log.e("ApConfig", e.toString());
			} finally {
				if (conn != null) {
					conn.disconnect();
				}
			}
			return response;
		}

		@Override
		protected void onPostExecute(Response result) {
			_onResultListener.onResult(result);
		}
	}
}
