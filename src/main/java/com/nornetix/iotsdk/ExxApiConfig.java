/*
 * Wraps a JSON REST API reached over HTTP or HTTPS. Each public request method builds a URL from
 * the scheme prefix, the host and an /api/v2 path, writes a JSON body by hand, and passes both
 * with a type code to get, which starts an AsyncTask. The task sends POST when the body is
 * non-empty and GET otherwise, and reads the whole reply into a Response tagged with that type
 * code. On the UI thread it then pulls out any verify_session value before handing the Response to
 * the single registered listener. Register, ResetPassword and ChangeMobile embed the session saved
 * from an earlier reply, so that reply must have been delivered before they are called.
 */
package com.nornetix.iotsdk;

import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

/**
 * Each instance keeps its own host, scheme, timeout, listener and saved session, but Userkey and
 * LicenseID are static and so are shared by every instance.
 */
public class ExxApiConfig {
    /**
     * Sent as the "userkey" header only when non-empty, and also placed as-is into the device URL
     * paths.
     */
    public static String Userkey = "YOUR_USERKEY";
    public static String LicenseID = "";

    /**
     * Copied into Response.type so one listener can tell which request a reply answers; LoginPhone
     * and LoginEmail both report LOGIN.
     */
    public static int REGISTERVERIFY = 0;
    public static int REGISTER = 1;
    public static int RESETPASSWORDVERIFY = 2;
    public static int RESETPASSWORD = 3;
    public static int CHANGEMOBILEVERIFY = 4;
    public static int CHANGEMOBILE = 5;
    public static int EMAILREGISTER = 6;
    public static int ACTIVEEMAIL = 7;
    public static int CHANGEEMAIL = 8;
    public static int BINDEMAIL = 9;
    public static int LOGIN = 10;
    public static int DIRECTLOGIN = 11;
    public static int OAUTHLOGIN = 12;
    public static int GETUSERINFO = 13;
    public static int APDATEUSERINFO = 14;
    public static int GETPRODUCTINFO = 15;
    public static int ADDDEVICE = 16;
    public static int GETDEVICE = 17;
    public static int UPDATEDEVICE = 18;
    public static int DELETEDEVICE = 19;

    /**
     * Called once for every request, failed ones included; on failure body holds the exception
     * text and statusCode may still be 0.
     */
    public interface OnExxResultListener {
        void onResult(Response response);
    }
    private OnExxResultListener _onExxResultListener;

    /**
     * Connect timeout in milliseconds; the read timeout is fixed at 15000 in the task and does not
     * follow this value.
     */
    private int _timeout = 5000;
    private String _host;
    private String _httpHeader = "http://";
    private boolean _enableHttps = false;
    /**
     * Last session value seen in any reply, empty until one arrives; any later reply containing
     * the key overwrites it.
     */
    private String verify_session = "";

    /**
     * Each key includes its opening quote and colon, so indexOf plus the key length lands on the
     * first character of the value.
     */
    private String message_key = "\"message\":\"";
    private String data_key = "\"data\":";
    private String verify_session_key = "\"verify_session\":\"";

    /**
     * host is used both in the URL and as the Host header, so it is given without a scheme;
     * enableHttps picks both the prefix and the connection class used by the task.
     */
    public ExxApiConfig(String host, boolean enableHttps) {
        _host = host;

        _enableHttps = enableHttps;
        if (_enableHttps) {
            _httpHeader = "https://";
        } else {
            _httpHeader = "http://";
        }
    }

    /**
     * body holds the reply lines joined together, or the exception text on failure; statusCode
     * stays 0 if the failure came before a status was read.
     */
    public class Response {
        public String body = "";
        public int statusCode = 0;
        public int type;
    }

    /**
     * The HTTP method is not chosen here but in the task, from whether body is empty; type travels
     * as a string because every AsyncTask parameter is a String. A new task is made each call
     * because an AsyncTask runs only once.
     */
    private void get(String url, String body, int type) {
        HttpAsyncTask http = new HttpAsyncTask();
        http.execute(url, body, Integer.toString(type));
    }

    // Escapes a value for use inside a JSON string literal
    private static String escapeJson(String value) {
        // The argument resolves to String.valueOf(Object), so a null argument becomes the text
        // null inside the quotes.
        String text = String.valueOf(value);
        StringBuilder sb = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            // Quote and backslash get a backslash prefix, so a"b becomes a\"b.
            if (c == '"' || c == '\\') {
                sb.append('\\').append(c);
            } else if (c < 0x20) {
                sb.append(String.format("\\u%04x", (int) c));
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    // Closes a stream if it was opened, ignoring errors while closing
    private static void closeQuietly(Closeable c) {
        // null is accepted because a stream may never have been opened when an earlier step threw.
        if (c != null) {
            try {
                c.close();
            } catch (IOException ignored) {
            }
        }
    }

    /**
     * doInBackground runs the network exchange off the main thread; onPostExecute then delivers
     * the result on the UI thread.
     */
    class HttpAsyncTask extends AsyncTask<String, Void, Response> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Response doInBackground(String... params) {
            String url = params[0];
            String body = params[1];
            Log.d("url", url);
            // Content-Length is taken from these same bytes, so the header matches exactly what is
            // written.
            byte[] entity = body.getBytes();
            int type = Integer.parseInt(params[2]);
            String way = "GET";

            Response response = new Response();
            response.type = type;
            // GetProductInfo, GetDevice and DeleteDevice pass an empty body and therefore go out
            // as GET.
            if (!body.equals("")) {
                way = "POST";
            }
            try {
                // The two branches differ only in connection class; the cast to HttpsURLConnection
                // holds because the constructor ties the https prefix to this flag.
                if (_enableHttps) {
                    HttpsURLConnection conn = (HttpsURLConnection) new URL(url).openConnection();
                    conn.setDoInput(true);
                    conn.setRequestProperty("Accept", "*/*");
                    conn.setRequestProperty("connection", "close");
                    conn.setRequestProperty("Host", _host);
                    // Userkey is read when the task runs, so a SetUserkey call made after a
                    // request is queued still changes that request's header.
                    if (!Userkey.equals("")) {
                        conn.setRequestProperty("userkey", Userkey);
                    }
                    // Output must be enabled before connect(), and only a POST writes a body.
                    if (way.equals("POST")) {
                        conn.setDoOutput(true);
                        conn.setRequestProperty("Content-Length", String.valueOf(entity.length));
                    } else {
                        conn.setDoOutput(false);
                    }
                    // The method and both timeouts must be set before connect(), which opens the
                    // connection.
                    conn.setRequestMethod(way);
                    conn.setConnectTimeout(_timeout);
                    conn.setReadTimeout(15000);
                    conn.connect();
                    OutputStream outStream = null;
                    BufferedReader br = null;
                    try {
                        if (way.equals("POST")) {
                            // The body is written before getResponseCode, because reading the
                            // status completes the request.
                            outStream = conn.getOutputStream();
                            outStream.write(entity);
                            outStream.flush();
                            outStream.close();
                        }
                        response.statusCode = conn.getResponseCode();
                        // For an error status getInputStream throws, so statusCode keeps the
                        // server's code while the catch below replaces body with the exception
                        // text.
                        InputStream inputs = conn.getInputStream();
                        br = new BufferedReader(new InputStreamReader(inputs));
                        String lines;
                        response.body = "";
                        // readLine drops line breaks, so a multi-line reply is joined into one
                        // line.
                        while ((lines = br.readLine()) != null) {
                            response.body += lines;
                        }
                        Log.d("body", response.body);
                    } finally {
                        // Runs on success and failure alike; closeQuietly swallows close errors so
                        // disconnect is still reached.
                        closeQuietly(br);
                        closeQuietly(outStream);
                        conn.disconnect();
                    }
                } else {
                    HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
                    conn.setDoInput(true);
                    conn.setRequestProperty("Accept", "*/*");
                    conn.setRequestProperty("connection", "close");
                    conn.setRequestProperty("Host", _host);
                    if (!Userkey.equals("")) {
                        conn.setRequestProperty("userkey", Userkey);
                    }
                    if (way.equals("POST")) {
                        conn.setDoOutput(true);
                        conn.setRequestProperty("Content-Length", String.valueOf(entity.length));
                    } else {
                        conn.setDoOutput(false);
                    }
                    conn.setRequestMethod(way);
                    conn.setConnectTimeout(_timeout);
                    conn.setReadTimeout(15000);
                    conn.connect();
                    OutputStream outStream = null;
                    BufferedReader br = null;
                    try {
                        if (way.equals("POST")) {
                            outStream = conn.getOutputStream();
                            outStream.write(entity);
                            outStream.flush();
                            outStream.close();
                        }
                        response.statusCode = conn.getResponseCode();
                        InputStream inputs = conn.getInputStream();
                        br = new BufferedReader(new InputStreamReader(inputs));
                        String lines;
                        response.body = "";
                        while ((lines = br.readLine()) != null) {
                            response.body += lines;
                        }
                        Log.d("body", response.body);
                    } finally {
                        closeQuietly(br);
                        closeQuietly(outStream);
                        conn.disconnect();
                    }
                }
            } catch (Exception e) {
                response.body = e.toString();
                Log.e("error", e.toString());
            }
            return response;
        }

        @Override
        protected void onPostExecute(Response result) {
            // Runs on the UI thread. The listener must be set before any request completes, since
            // it is called without a null check. A *_verify reply's session goes with the next call.
            int v = result.body.indexOf(verify_session_key);
            // Example: for body {"verify_session":"s1"} the 18-character key starts at 1, so v
            // becomes 19 and the next quote is at 21, giving s1. This runs for every reply type,
            // not only the verify calls.
            if (v >= 0) {
                v += verify_session_key.length();
                verify_session = result.body.substring(v, result.body.indexOf('"', v));
            }
            _onExxResultListener.onResult(result);
        }
    }

    /**
     * One listener per instance; a second call replaces the first.
     */
    public void setOnExxResultListener(OnExxResultListener l) {
        _onExxResultListener = l;
    }

    //set Userkey
    public void SetUserkey(String userkey) {
        Userkey = userkey;
    }

    //set LicenseID
    public void SetLicenseID(String licenseid) {
        LicenseID = licenseid;
    }

    /**
     * Changes only the connect timeout, and only for tasks that start afterwards.
     */
    public void SetConnectTimeout(int timeout) {
        _timeout = timeout;
    }

    /**
     * sms_channel is always sent as an empty string.
     */
    public void RegisterVerify(String phone) {
        get(_httpHeader + _host + "/api/v2/mobile_register_verify",
                "{\"mobile\":\"" + escapeJson(phone) + "\",\"sms_channel\":\"" + "" + "\"}", REGISTERVERIFY);
    }

    /**
     * Uses the session saved from the RegisterVerify reply; code is sent under the JSON name key.
     */
    public void Register(String password, String code) {
        get(_httpHeader + _host + "/api/v2/mobile_register",
                "{\"password\":\"" + escapeJson(password) + "\", \"verify_session\":\"" + verify_session + "\", \"key\":\"" + escapeJson(code) + "\"}", REGISTER);
    }

    public void ResetPasswordVerify(String phone) {
        get(_httpHeader + _host + "/api/v2/mobile_reset_password_verify",
                "{\"mobile\":\"" + escapeJson(phone) + "\",\"sms_channel\":\"" + "" + "\"}", RESETPASSWORDVERIFY);
    }

    /**
     * Like Register, this reads the session saved from the ResetPasswordVerify reply at call time.
     */
    public void ResetPassword(String password, String code) {
        get(_httpHeader + _host + "/api/v2/mobile_reset_password",
                "{\"password\":\"" + escapeJson(password) + "\", \"verify_session\":\"" + verify_session + "\", \"key\":\"" + escapeJson(code) + "\"}", RESETPASSWORD);
    }

    public void ChangeMobileVerify(String phone) {
        get(_httpHeader + _host + "/api/v2/change_mobile_verify",
                "{\"mobile\":\"" + escapeJson(phone) + "\",\"sms_channel\":\"" + "" + "\"}", CHANGEMOBILEVERIFY);
    }

    /**
     * The number goes under new_mobile, with the session from the ChangeMobileVerify reply.
     */
    public void ChangeMobile(String phone, String code) {
        get(_httpHeader + _host + "/api/v2/change_mobile",
                "{\"new_mobile\":\"" + escapeJson(phone) + "\",\"verify_session\":\"" + verify_session + "\",\"key\":\"" + escapeJson(code) + "\"}", CHANGEMOBILE);
    }

    public void EmailRegister(String email, String password) {
        get(_httpHeader + _host + "/api/v2/email_register",
                "{\"email\":\"" + escapeJson(email) + "\",\"password\":\"" + escapeJson(password) + "\"}", EMAILREGISTER);
    }

    public void ActiveEmail(String email) {
        get(_httpHeader + _host + "/api/v2/active_email", "{\"email\":\"" + escapeJson(email) + "\"}", ACTIVEEMAIL);
    }

    public void ChangeEmail(String email) {
        get(_httpHeader + _host + "/api/v2/change_email", "{\"email\":\"" + escapeJson(email) + "\"}", CHANGEEMAIL);
    }

    public void BindEmail(String email) {
        get(_httpHeader + _host + "/api/v2/update_email", "{\"email\":\"" + escapeJson(email) + "\"}", BINDEMAIL);
    }

    /**
     * Same endpoint and type code as LoginEmail; only the mobile versus email field differs.
     */
    public void LoginPhone(String phone, String password, String channelid, String platform) {
        get(_httpHeader + _host + "/api/v2/login",
                "{\"mobile\":\"" + escapeJson(phone) + "\",\"password\":\"" + escapeJson(password) + "\",\"channelid\":\"" + escapeJson(channelid) + "\",\"platform\":\"" + escapeJson(platform) + "\"}", LOGIN);
    }

    public void LoginEmail(String email, String password, String channelid, String platform) {
        get(_httpHeader + _host + "/api/v2/login",
                "{\"email\":\"" + escapeJson(email) + "\",\"password\":\"" + escapeJson(password) + "\",\"channelid\":\"" + escapeJson(channelid) + "\",\"platform\":\"" + escapeJson(platform) + "\"}", LOGIN);
    }

    /**
     * The space before the comma in the body is still valid JSON.
     */
    public void DirectLogin(String app_key, String platform_id, String channelid, String platform) {
        get(_httpHeader + _host + "/api/v2/direct_login",
                "{\"app_key\":\"" + escapeJson(app_key) + "\",\"platform_id\":\"" + escapeJson(platform_id) + "\",\"channelid\":\"" + escapeJson(channelid) + "\" ,\"platform\":\"" + escapeJson(platform) + "\"}", DIRECTLOGIN);
    }

    public void OauthLogin(String type) {
        get(_httpHeader + _host + "/api/v2/oauth_login", "{\"type\":\"" + escapeJson(type) + "\"}", OAUTHLOGIN);
    }

    public void GetUserInfo(String type) {
        get(_httpHeader + _host + "/api/v2/get_user_info", "{\"type\":\"" + escapeJson(type) + "\"}", GETUSERINFO);
    }

    public void UpdateUserInfo(String address, String contact) {
        get(_httpHeader + _host + "/api/v2/update_user_info",
                "{\"address\":\"" + escapeJson(address) + "\",\"contact\":\"" + escapeJson(contact) + "\"}", APDATEUSERINFO);
    }

    /**
     * product goes into the path as-is, and the empty body makes this a GET.
     */
    public void GetProductInfo(String product) {
        get(_httpHeader + _host + "/api/v2/product/" + product + "/get", "", GETPRODUCTINFO);
    }

    /**
     * latitude and longitude use Java's float-to-text form inside quotes, so 1.5f is sent as
     * "1.5"; Userkey in the path is read at call time.
     */
    public void AddDevice(String product, String deviceName, String deviceMac, float latitude, float longitude, String deviceCountry, String deviceProvince, String deviceCity, String deviceRegion, String deviceOptions, String deviceGroupID) {
        get(_httpHeader + _host + "/api/v2/device/" + Userkey + "/add",
                "{\"product_uuid\":\"" + escapeJson(product) +
                        "\",\"device_name\":\"" + escapeJson(deviceName) +
                        "\",\"device_mac\":\"" + escapeJson(deviceMac) +
                        "\",\"device_latitude\":\"" + latitude +
                        "\",\"device_longitude\":\"" + longitude +
                        "\",\"device_country\":\"" + escapeJson(deviceCountry) +
                        "\",\"device_province\":\"" + escapeJson(deviceProvince) +
                        "\",\"device_city\":\"" + escapeJson(deviceCity) +
                        "\",\"device_region\":\"" + escapeJson(deviceRegion) +
                        "\",\"device_options\":\"" + escapeJson(deviceOptions) +
                        "\",\"device_group_id\":\"" + escapeJson(deviceGroupID) +
                        "\"}", ADDDEVICE);
    }

    public void GetDevice() {
        get(_httpHeader + _host + "/api/v2/device/" + Userkey + "/get", "", GETDEVICE);
    }

    /**
     * Same body as AddDevice minus product_uuid, sent to the update path under the current
     * Userkey.
     */
    public void UpdateDevice(String deviceName, String deviceMac, float latitude, float longitude, String deviceCountry, String deviceProvince, String deviceCity, String deviceRegion, String deviceOptions, String deviceGroupID) {
        get(_httpHeader + _host + "/api/v2/device/" + Userkey + "/update",
                "{\"device_name\":\"" + escapeJson(deviceName) +
                        "\",\"device_mac\":\"" + escapeJson(deviceMac) +
                        "\",\"device_latitude\":\"" + latitude +
                        "\",\"device_longitude\":\"" + longitude +
                        "\",\"device_country\":\"" + escapeJson(deviceCountry) +
                        "\",\"device_province\":\"" + escapeJson(deviceProvince) +
                        "\",\"device_city\":\"" + escapeJson(deviceCity) +
                        "\",\"device_region\":\"" + escapeJson(deviceRegion) +
                        "\",\"device_options\":\"" + escapeJson(deviceOptions) +
                        "\",\"device_group_id\":\"" + escapeJson(deviceGroupID) +
                        "\"}", UPDATEDEVICE);
    }

    /**
     * Empty body, so this goes out as a GET to the delete path.
     */
    public void DeleteDevice() {
        get(_httpHeader + _host + "/api/v2/device/" + Userkey + "/delete", "", DELETEDEVICE);
    }
}
