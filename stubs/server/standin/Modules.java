// Stands in for the Wi-Fi modules (devices) of stubs/data.txt's "module" lines, all on 127.0.0.1:
// - SimpleConfig (UDP 18864): takes the profile that the SCLibrary stand-in sends ("ssid=..&psk=..&
//   ip=..&pin=..") and every module that knows that network (its ssid and psk) answers "mac=..&ip=..&
//   name=.."; a wrong password gets no answer.
// - the RAK415/425/413/423 control protocol (UDP 55555; ParametersSettings sends from 55556): frames
//   [cmd, 0, length lo, length hi, 0, 0, payload, XOR of all before], answered in kind by the first
//   RAK41x/42x module: 0x0F log in ("user_name=..&user_password=.." against its parameters; byte 4 of
//   the answer 0 ok, 1 refused), 0x06 version (15 bytes, then the text), 0x03 its parameters (gb2312
//   key=value&...), 0x05 set (kept; a set with an unknown key or a code out of range gets no answer),
//   0x01 reset, 0x02 factory reset (the data file's parameters back).
// - the RAK473/475/476/477 HTTP interface (that com.nornetix.iotsdk.ApConfig talks to; a free TCP port,
//   Servers.moduleHost()) of the first RAK47x module: HTTP basic authentication against its
//   user_name/user_password (else 401), GET /certificate, /version ("module_version=..&"), /parameters,
//   POST /parameters (the set: result="0", or result="1" when refused as above), /reset,
//   /factory_reset, /ssid (the networks it sees, "ssid=..&rssi=..&...").
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;

import standin.Data.Rec;

public final class Modules {
	private static final String MODE = "0,1,2,STA,AP,AP+STA", SOCKET = "0,1,2,3,tcp,ltcp,udp,ludp";
	/** The coded parameters and the values (codes or the labels ModuleParameters gives them) a module takes. */
	private static final Map<String, String> CODES = Map.of("wlan_mode", MODE, "wifi_mode", MODE, "power_mode",
			"0,1,full,save", "socketA_type", SOCKET, "socketB_type", SOCKET);
	private final DatagramSocket simpleConfig, control;
	private final HttpServer http;

	public Modules() throws IOException {
		InetAddress lo = InetAddress.getLoopbackAddress();
		simpleConfig = new DatagramSocket(new InetSocketAddress(lo, 18864));
		control = new DatagramSocket(new InetSocketAddress(lo, 55555));
		http = HttpServer.create(new InetSocketAddress(lo, 0), 0);
		http.createContext("/", this::http);
		http.start();
		serve(simpleConfig, this::profile);
		serve(control, this::frame);
	}

	public int httpPort() {
		return http.getAddress().getPort();
	}

	public void close() {
		simpleConfig.close();
		control.close();
		http.stop(0);
	}

	private interface Answer {
		byte[][] to(byte[] datagram) throws Exception;
	}

	private static void serve(DatagramSocket s, Answer a) {
		Thread t = new Thread(() -> {
			byte[] buf = new byte[4096];
			while (!s.isClosed())
				try {
					DatagramPacket p = new DatagramPacket(buf, buf.length);
					s.receive(p);
					byte[] d = java.util.Arrays.copyOf(p.getData(), p.getLength());
					synchronized (Data.LOCK) {
						for (byte[] r : a.to(d))
							s.send(new DatagramPacket(r, r.length, p.getSocketAddress()));
					}
				} catch (Exception e) {
					if (!s.isClosed())
						e.printStackTrace();
				}
		}, "standin-module-" + s.getLocalPort());
		t.setDaemon(true);
		t.start();
	}

	/** A SimpleConfig profile: the answers of the modules that join its network. */
	private byte[][] profile(byte[] d) {
		Map<String, String> p = pairs(new String(d, StandardCharsets.UTF_8));
		return Data.all("module").stream()
				.filter(m -> m.get("ssid").equals(p.get("ssid")) && m.get("psk").equals(p.getOrDefault("psk", "")))
				.map(m -> ("mac=" + m.get("mac") + "&ip=" + m.get("ip") + "&name=" + m.get("name")).getBytes(StandardCharsets.UTF_8))
				.toArray(byte[][]::new);
	}

	/** A control frame of a RAK41x/42x module: its answer, or none. */
	private byte[][] frame(byte[] d) throws Exception {
		Rec m = module("RAK41", "RAK42");
		int xor = 0;
		for (int i = 0; i < d.length - 1; i++)
			xor ^= d[i];
		if (m == null || d.length < 7 || (byte) xor != d[d.length - 1])
			return new byte[0][];
		String text = new String(d, 6, d.length - 7, "gb2312");
		byte[] payload = new byte[0];
		int status = 0;
		switch (d[0]) {
		case 0x0F:
			Map<String, String> u = pairs(text);
			status = login(m, u.get("user_name"), u.get("user_password")) ? 0 : 1;
			break;
		case 0x06:
			byte[] v = m.get("version").getBytes(StandardCharsets.US_ASCII);
			payload = new byte[15 + v.length];
			System.arraycopy(v, 0, payload, 15, v.length);
			break;
		case 0x03:
			payload = m.get("params").getBytes("gb2312");
			break;
		case 0x05:
			if (!set(m, text))
				return new byte[0][];
			break;
		case 0x02:
			factoryReset(m);
			break;
		case 0x01:
			break;
		default:
			return new byte[0][];
		}
		byte[] r = new byte[payload.length + 7];
		r[0] = d[0];
		r[2] = (byte) payload.length;
		r[3] = (byte) (payload.length >> 8);
		r[4] = (byte) status;
		System.arraycopy(payload, 0, r, 6, payload.length);
		for (int i = 0; i < r.length - 1; i++)
			r[r.length - 1] ^= r[i];
		return new byte[][] { r };
	}

	private void http(HttpExchange x) throws IOException {
		String body = "";
		int code = 200;
		synchronized (Data.LOCK) {
			Rec m = module("RAK47");
			String auth = x.getRequestHeaders().getFirst("Authorization"), user = "";
			if (auth != null && auth.startsWith("Basic "))
				user = new String(Base64.getDecoder().decode(auth.substring(6)), StandardCharsets.UTF_8);
			int colon = user.indexOf(':');
			String path = x.getRequestURI().getPath(), in = new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			if (m == null)
				code = 404;
			else if (colon < 0 || !login(m, user.substring(0, colon), user.substring(colon + 1))) {
				code = 401;
				x.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"module\"");
			} else if (path.equals("/version"))
				body = "module_version=" + m.get("version") + "&";
			else if (path.equals("/parameters"))
				body = x.getRequestMethod().equals("POST") ? (set(m, in) ? "result=\"0\"" : "result=\"1\"") : m.get("params");
			else if (path.equals("/factory_reset"))
				factoryReset(m);
			else if (path.equals("/ssid"))
				for (String n : m.get("sees").split(","))
					body += "ssid=" + n.substring(0, n.lastIndexOf(':')) + "&rssi=" + n.substring(n.lastIndexOf(':') + 1) + "&";
			else if (!path.equals("/certificate") && !path.equals("/reset"))
				code = 404;
		}
		byte[] b = body.getBytes(StandardCharsets.UTF_8);
		x.sendResponseHeaders(code, b.length == 0 ? -1 : b.length);
		if (b.length > 0)
			try (OutputStream os = x.getResponseBody()) {
				os.write(b);
			}
		x.close();
	}

	/** The first module whose type starts with one of the prefixes, or null. */
	private static Rec module(String... types) {
		for (Rec m : Data.all("module"))
			for (String t : types)
				if (m.get("type").startsWith(t))
					return m;
		return null;
	}

	/** key=value&... in order; the value runs to the next '&'. */
	private static Map<String, String> pairs(String text) {
		Map<String, String> p = new LinkedHashMap<>();
		for (String kv : text.split("&")) {
			int eq = kv.indexOf('=');
			if (eq > 0)
				p.put(kv.substring(0, eq), kv.substring(eq + 1));
		}
		return p;
	}

	private static boolean login(Rec m, String user, String pass) {
		Map<String, String> p = pairs(m.get("params"));
		return p.get("user_name").equals(user) && p.get("user_password").equals(pass);
	}

	/** Keeps a set of key=value&... when every key is the module's and every code in range. */
	private static boolean set(Rec m, String text) {
		Map<String, String> p = pairs(m.get("params")), in = pairs(text);
		for (Map.Entry<String, String> e : in.entrySet())
			if (!p.containsKey(e.getKey()) || CODES.containsKey(e.getKey()) && !(',' + CODES.get(e.getKey()) + ',').contains(',' + e.getValue() + ','))
				return false;
		p.putAll(in);
		m.f.putIfAbsent("factory", m.get("params"));
		m.put("params", String.join("&", p.entrySet().stream().map(e -> e.getKey() + "=" + e.getValue()).toArray(String[]::new)));
		return true;
	}

	private static void factoryReset(Rec m) {
		if (m.f.containsKey("factory"))
			m.put("params", m.f.remove("factory"));
	}
}
