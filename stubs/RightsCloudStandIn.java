/*
 * Stands in for the remote Rights Cloud web service that RalmelorServlet forwards to, which cannot be had here.
 * It keeps what it is sent in memory, keyed by request path, behind Basic auth: POST or PUT stores the body (200,
 * Result: stored), GET reads it back (200, Result: found), DELETE removes it (204, Result: deleted); a missing item
 * gives 404 and wrong credentials 401, each with a JSON error body.
 * Arguments: <port> <user> <password>.
 */
package stubs;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.io.IOUtils;
import org.apache.sling.commons.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class RightsCloudStandIn {

	private final Map<String, byte[]> items = new ConcurrentHashMap<>();
	private final String authorization;
	private final HttpServer server;

	public static void main(String[] args) throws IOException {
		RightsCloudStandIn cloud = new RightsCloudStandIn(Integer.parseInt(args[0]), args[1], args[2]);
		System.out.println("Rights Cloud stand-in serving on http://127.0.0.1:" + cloud.port());
	}

	public RightsCloudStandIn(int port, String user, String password) throws IOException {
		authorization = "Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8));
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", this::exchange);
		server.start();
	}

	public int port() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	private void exchange(HttpExchange exchange) throws IOException {
		String method = exchange.getRequestMethod();
		String path = exchange.getRequestURI().getPath();
		if (!authorization.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
			answer(exchange, HttpURLConnection.HTTP_UNAUTHORIZED, null, error("wrong or missing credentials"));
		} else if ("POST".equals(method) || "PUT".equals(method)) {
			byte[] body = IOUtils.toByteArray(exchange.getRequestBody());
			items.put(path, body);
			answer(exchange, HttpURLConnection.HTTP_OK, "stored", body);
		} else if (!"GET".equals(method) && !"DELETE".equals(method)) {
			answer(exchange, HttpURLConnection.HTTP_BAD_METHOD, null, error(method + " is not allowed"));
		} else {
			byte[] item = "DELETE".equals(method) ? items.remove(path) : items.get(path);
			if (item == null) {
				answer(exchange, HttpURLConnection.HTTP_NOT_FOUND, null, error("no item at " + path));
			} else if ("DELETE".equals(method)) {
				answer(exchange, HttpURLConnection.HTTP_NO_CONTENT, "deleted", null);
			} else {
				answer(exchange, HttpURLConnection.HTTP_OK, "found", item);
			}
		}
	}

	private static byte[] error(String message) {
		return ("{\"error\":" + JSONObject.quote(message) + "}").getBytes(StandardCharsets.UTF_8);
	}

	private static void answer(HttpExchange exchange, int status, String result, byte[] body) throws IOException {
		if (result != null) {
			exchange.getResponseHeaders().set("Result", result);
		}
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(status, body == null ? -1 : body.length);
		if (body != null) {
			exchange.getResponseBody().write(body);
		}
		exchange.close();
	}
}
