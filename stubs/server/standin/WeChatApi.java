// Stands in for the WeChat work API (qyapi.weixin.qq.com, whose base the app reads from the PrefsUtil
// string "wx_api_base", set by Servers.applySettings): /cgi-bin/gettoken (corpid, corpsecret of a
// data.txt "corp" line -> a new access_token), /cgi-bin/user/get (access_token, userid -> the member)
// and POST /cgi-bin/user/create (access_token, JSON userid, name, mobile, department -> a new member).
// Members are the data.txt "wxmember" lines of the token's company; tokens are kept as "wxtoken" lines.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

import standin.Data.Rec;

/**
 * Answers WeChat work API calls from the data.txt records under Data.LOCK, always with HTTP 200
 * and errcode and errmsg in the JSON body.
 */
public final class WeChatApi implements HttpHandler {
	@Override
	public void handle(HttpExchange x) throws IOException {
		Map<String, String> q = new HashMap<>();
		String query = x.getRequestURI().getRawQuery();
		if (query != null)
			for (String kv : query.split("&")) {
				int eq = kv.indexOf('=');
				if (eq > 0)
					q.put(kv.substring(0, eq), URLDecoder.decode(kv.substring(eq + 1), "UTF-8"));
			}
		String path = x.getRequestURI().getPath();
		JSONObject out = new JSONObject();
		try {
			synchronized (Data.LOCK) {
				if (path.equals("/cgi-bin/gettoken"))
					token(q, out);
				else {
					Rec t = Data.find("wxtoken", "token", q.getOrDefault("access_token", ""));
					if (t == null || q.getOrDefault("access_token", "").isEmpty())
						answer(out, 40014, "invalid access_token");
					else if (path.equals("/cgi-bin/user/get"))
						get(t.get("corp"), q.getOrDefault("userid", ""), out);
					else if (path.equals("/cgi-bin/user/create") && x.getRequestMethod().equals("POST"))
						create(t.get("corp"), new JSONObject(new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)), out);
					else
						answer(out, 404, "unknown api");
				}
			}
		} catch (JSONException e) {
			out = new JSONObject();
			answer(out, 47001, "data format error");
		}
		byte[] body = out.toString().getBytes(StandardCharsets.UTF_8);
		x.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		x.sendResponseHeaders(200, body.length);
		try (OutputStream os = x.getResponseBody()) {
			os.write(body);
		}
		x.close();
	}

	private static void answer(JSONObject out, int code, String msg) {
		try {
			out.put("errcode", code).put("errmsg", msg);
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	private static void token(Map<String, String> q, JSONObject out) throws JSONException {
		Rec c = Data.find("corp", "id", q.getOrDefault("corpid", ""));
		if (c == null)
			answer(out, 40013, "invalid corpid");
		else if (!c.get("secret").equals(q.get("corpsecret")))
			answer(out, 40001, "invalid credential");
		else {
			// Each call here mints and stores a new token that this stub never expires, unlike the
			// WeChat work API, whose tokens stop working after expires_in seconds.
			String token = UUID.randomUUID().toString().replace("-", "");
			Data.add(new Rec("wxtoken").put("token", token).put("corp", c.get("id")));
			answer(out, 0, "ok");
			out.put("access_token", token).put("expires_in", 7200);
		}
	}

	private static Rec member(String corp, String key, String value) {
		for (Rec m : Data.all("wxmember"))
			if (m.get("corp").equals(corp) && m.get(key).equals(value))
				return m;
		return null;
	}

	private static void get(String corp, String userid, JSONObject out) throws JSONException {
		Rec m = member(corp, "userid", userid);
		if (m == null)
			answer(out, 60111, "userid not found");
		else {
			answer(out, 0, "ok");
			out.put("userid", m.get("userid")).put("name", m.get("name")).put("mobile", m.get("mobile"))
					.put("department", new org.json.JSONArray("[" + m.get("department") + "]"));
		}
	}

	private static void create(String corp, JSONObject in, JSONObject out) throws JSONException {
		String userid = in.optString("userid"), mobile = in.optString("mobile");
		if (userid.isEmpty() || in.optString("name").isEmpty())
			answer(out, 60112, "invalid username");
		else if (member(corp, "userid", userid) != null)
			answer(out, 60102, "userid existed");
		else if (!mobile.matches("\\+?[0-9]{5,20}"))
			answer(out, 60103, "mobile invalid");
		else if (member(corp, "mobile", mobile) != null)
			answer(out, 60104, "mobile existed");
		else {
			String dept = in.optJSONArray("department") == null ? "1" : in.getJSONArray("department").join(",");
			Data.add(new Rec("wxmember").put("corp", corp).put("userid", userid).put("name", in.optString("name"))
					.put("mobile", mobile).put("department", dept));
			answer(out, 0, "created");
		}
	}
}
