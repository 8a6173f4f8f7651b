// Stands in for the HTTP servers: the survey file StartActivity reads (its URL is the PrefsUtil
// string "survey_url", set by Servers.applySettings) and the APK that DownloadFileService fetches
// from the login reply's appUrl. Serves /gxgbandroid/survey.txt ({"code":"<server survey>","url":
// the survey page files/survey.html, which SurveyActivity shows}) and
// every file under stubs/files/ as /files/<name>, the WeChat work API under /cgi-bin/ (WeChatApi) and
// the module cloud's API under /api/v2/ (CloudApi), on 127.0.0.1 and a free port.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;

public class HttpStandIn {
	public static final String SURVEY = "/gxgbandroid/survey.txt";
	private final HttpServer server;

	public HttpStandIn() throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext(SURVEY, x -> reply(x, ("{\"code\":\"" + Data.server("survey") + "\",\"url\":\"http://127.0.0.1:"
				+ port() + "/files/survey.html\"}").getBytes(Data.GBK)));
		server.createContext("/cgi-bin/", new WeChatApi());
		server.createContext("/api/v2/", new CloudApi());
		server.createContext("/files/", x -> {
			Path p = Data.DIR.resolve(x.getRequestURI().getPath().substring(1)).normalize();
			reply(x, p.startsWith(Data.DIR.resolve("files")) && Files.isRegularFile(p) ? Files.readAllBytes(p) : null);
		});
		server.start();
	}

	private static void reply(HttpExchange x, byte[] body) throws IOException {
		x.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
		if (body != null)
			try (OutputStream os = x.getResponseBody()) {
				os.write(body);
			}
		x.close();
	}

	public int port() {
		return server.getAddress().getPort();
	}

	public void close() {
		server.stop(0);
	}
}
