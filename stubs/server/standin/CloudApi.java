// Stands in for the module cloud's HTTP API that com.nornetix.iotsdk.ExxApiConfig calls (/api/v2/...
// on the HTTP stand-in; new ExxApiConfig(Servers.cloudHost(), false)). Requests carry a flat JSON body
// (POST) or none (GET) and the header userkey; answers are JSON {"message":..,"data":..} with 200, or
// {"message":..} with 400 (bad request), 401 (wrong password or key), 404 (no such record) or 409 (taken).
// Accounts are data.txt "cloud" lines, products "product" lines, devices "clouddevice" lines (one an
// account, as the device calls, device/<userkey>/..., name no device); *_verify keeps a "cloudverify" line whose session the next
// call must name with the code of the "cloudsms" line (the text message these machines cannot send).
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

import standin.Data.Rec;

/**
 * Answers each request by reading the body as JSON, with an empty body read as {}, and taking the
 * userkey header, then routing the path after /api/v2/ through answer while Data.LOCK is held, so
 * each call's reads and writes of the records happen together. Paths of three parts go to a
 * product lookup or to device, which first checks that the key names an account; any other path is
 * looked up by name. A Refused carries its own status and message into the reply, and a
 * JSONException becomes 400. A verify call stores a session that verified later checks against the
 * first cloudsms code and then removes, so each session can be used once.
 */
public final class CloudApi implements HttpHandler {
	private static final String[] DEVICE = { "name", "mac", "latitude", "longitude", "country", "province", "city",
			"region", "options", "group_id" };

	private static final class Refused extends Exception {
		final int code;

		Refused(int code, String message) {
			super(message);
			this.code = code;
		}
	}

	@Override
	public void handle(HttpExchange x) throws IOException {
		JSONObject out = new JSONObject();
		int code = 200;
		try {
			String body = new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			JSONObject in = new JSONObject(body.isEmpty() ? "{}" : body);
			String key = String.valueOf(x.getRequestHeaders().getFirst("userkey"));
			synchronized (Data.LOCK) {
				out.put("message", "ok").putOpt("data", answer(x.getRequestURI().getPath().substring("/api/v2/".length()), in, key));
			}
		} catch (Refused e) {
			code = e.code;
			out = new JSONObject();
			put(out, "message", e.getMessage());
		} catch (JSONException e) {
			code = 400;
			out = new JSONObject();
			put(out, "message", "bad request");
		}
		byte[] b = out.toString().getBytes(StandardCharsets.UTF_8);
		x.sendResponseHeaders(code, b.length);
		try (OutputStream os = x.getResponseBody()) {
			os.write(b);
		}
		x.close();
	}

	private static void put(JSONObject o, String k, String v) {
		try {
			o.put(k, v);
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	private static Object answer(String api, JSONObject in, String key) throws Refused, JSONException {
		String[] p = api.split("/");
		if (p[0].equals("product") && p.length == 3)
			return fields(need(Data.find("product", "uuid", p[1]), "no such product"), "uuid", "name", "model");
		if (p[0].equals("device") && p.length == 3)
			return device(p[2], p[1], in);
		String mobile = in.optString("mobile"), email = in.optString("email");
		switch (api) {
		case "mobile_register_verify":
			return verify("register", mobile, Data.find("cloud", "mobile", mobile) == null);
		case "mobile_reset_password_verify":
			return verify("reset", mobile, Data.find("cloud", "mobile", mobile) != null);
		case "change_mobile_verify":
			account(key);
			return verify("change", mobile, Data.find("cloud", "mobile", mobile) == null);
		case "mobile_register":
			Rec r = Data.add(new Rec("cloud").put("userkey", UUID.randomUUID().toString().replace("-", ""))
					.put("mobile", verified("register", in).get("mobile")).put("password", in.getString("password")));
			return fields(r, "userkey");
		case "mobile_reset_password":
			Data.find("cloud", "mobile", verified("reset", in).get("mobile")).put("password", in.getString("password"));
			return null;
		case "change_mobile":
			Rec a = account(key);
			Rec v = verified("change", in);
			if (!v.get("mobile").equals(in.optString("new_mobile")))
				throw new Refused(400, "verified another number");
			a.put("mobile", v.get("mobile"));
			return null;
		case "email_register":
			if (!email.contains("@") || in.optString("password").isEmpty())
				throw new Refused(400, "email and password needed");
			if (Data.find("cloud", "email", email) != null)
				throw new Refused(409, "email registered");
			return fields(Data.add(new Rec("cloud").put("userkey", UUID.randomUUID().toString().replace("-", ""))
					.put("email", email).put("password", in.getString("password"))), "userkey");
		case "active_email":
			need(Data.find("cloud", "email", email), "no such email");
			return null;
		case "change_email":
		case "update_email":
			if (!email.contains("@"))
				throw new Refused(400, "email needed");
			account(key).put("email", email);
			return null;
		case "login":
			Rec u = mobile.isEmpty() ? Data.find("cloud", "email", email) : Data.find("cloud", "mobile", mobile);
			if (u == null || mobile.isEmpty() && email.isEmpty() || !u.get("password").equals(in.optString("password")))
				throw new Refused(401, "wrong account or password");
			return fields(u, "userkey", "mobile", "email");
		case "direct_login":
			Rec d = Data.find("cloud", "appkey", in.optString("app_key"));
			if (d == null || in.optString("app_key").isEmpty())
				throw new Refused(401, "unknown app key");
			return fields(d, "userkey", "mobile", "email");
		case "get_user_info":
			return fields(account(key), "mobile", "email", "address", "contact");
		case "update_user_info":
			account(key).put("address", in.optString("address")).put("contact", in.optString("contact"));
			return null;
		default: // oauth_login among them: no third party answers here
			throw new Refused(404, "unknown api");
		}
	}

	private static Rec need(Rec r, String message) throws Refused {
		if (r == null)
			throw new Refused(404, message);
		return r;
	}

	private static Rec account(String key) throws Refused {
		Rec a = Data.find("cloud", "userkey", key);
		if (a == null || key.isEmpty())
			throw new Refused(401, "unknown userkey");
		return a;
	}

	private static JSONObject fields(Rec r, String... keys) throws JSONException {
		JSONObject o = new JSONObject();
		for (String k : keys)
			o.put(k, r.get(k));
		return o;
	}

	/** Sends the code (kept as a cloudverify line) when the number may be used for purpose. */
	private static JSONObject verify(String purpose, String mobile, boolean allowed) throws Refused, JSONException {
		if (!mobile.matches("\\+?[0-9]{5,20}"))
			throw new Refused(400, "mobile invalid");
		if (!allowed)
			throw new Refused(409, purpose.equals("reset") ? "mobile not registered" : "mobile registered");
		String session = UUID.randomUUID().toString().replace("-", "");
		Data.add(new Rec("cloudverify").put("session", session).put("purpose", purpose).put("mobile", mobile));
		return new JSONObject().put("verify_session", session);
	}

	/** The verification that the request names with its code, used up. */
	private static Rec verified(String purpose, JSONObject in) throws Refused {
		Rec v = Data.find("cloudverify", "session", in.optString("verify_session"));
		if (v == null || !v.get("purpose").equals(purpose) || in.optString("verify_session").isEmpty())
			throw new Refused(401, "no such verify session");
		if (!in.optString("key").equals(Data.all("cloudsms").get(0).get("code")))
			throw new Refused(401, "wrong code");
		Data.remove(v);
		return v;
	}

	private static Object device(String op, String key, JSONObject in) throws Refused, JSONException {
		account(key);
		Rec d = Data.find("clouddevice", "key", key);
		switch (op) {
		case "add":
			if (Data.find("product", "uuid", in.optString("product_uuid")) == null)
				throw new Refused(404, "no such product");
			if (d == null)
				d = Data.add(new Rec("clouddevice").put("key", key));
			d.put("product", in.optString("product_uuid"));
		case "update":
			need(d, "no device");
			for (String f : DEVICE)
				d.put(f, in.optString("device_" + f));
			return null;
		case "get":
			JSONObject o = fields(need(d, "no device"), DEVICE);
			return o.put("product_uuid", d.get("product"));
		case "delete":
			Data.remove(need(d, "no device"));
			return null;
		default:
			throw new Refused(404, "unknown api");
		}
	}
}
