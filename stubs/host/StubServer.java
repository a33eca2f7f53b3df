/*
 * Stand-in for the servers that the app talks to: the SDK's pay server (host pay.vellazo.example).
 * One HTTP server on 127.0.0.1; start() points the JVM's http.proxyHost/http.proxyPort at it, so
 * the app's own URLs reach it unchanged, and it answers by host and path. It does the work for
 * real with what it holds in memory, and answers unpaid: nothing here sets a balance or completes
 * a top-up except a test's own call.
 */
package host;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public final class StubServer {
	private static HttpServer server;
	/** The SMS payment records posted, each as its form fields. */
	public static final List<Map<String, String>> smsPayments = new ArrayList<Map<String, String>>();
	/** Price of the game's unlock in coupons, by app key. */
	public static final Map<String, Integer> prices = new HashMap<String, Integer>();

	static {
		prices.put("xlcs2012", 60);
	}

	/** Starts the server once and points the proxy settings at it. */
	public static synchronized void start() throws IOException {
		if (server == null) {
			server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
			server.createContext("/", StubServer::handle);
			server.start();
		}
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
	}

	private static void handle(HttpExchange exchange) throws IOException {
		String host = exchange.getRequestHeaders().getFirst("Host");
		String path = exchange.getRequestURI().getPath();
		Map<String, String> form = form(exchange);
		int status = 404;
		String body = "";
		if (host != null && host.startsWith("pay.vellazo.example")) {
			synchronized (StubServer.class) {
				String[] answer = pay(path.substring(path.lastIndexOf('/') + 1), form);
				status = Integer.parseInt(answer[0]);
				body = answer[1];
			}
		}
		byte[] bytes = body.getBytes("UTF-8");
		exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		OutputStream out = exchange.getResponseBody();
		out.write(bytes);
		out.close();
	}

	private static String[] pay(String request, Map<String, String> form) {
		if (request.equals("channels")) {
			return new String[] { "200", "{\"resultCode\":1,\"channels\":[1,2,3]}" };
		} else if (request.equals("paymentinfo")) {
			Integer price = prices.get(form.get("appkey"));
			if (price == null) {
				return new String[] { "426", "" };
			}
			return new String[] { "200", "{\"resultCode\":1,\"payTypes\":\"jifengquan,sms\",\"amount\":" + price + "}" };
		} else if (request.equals("smsinfo")) {
			return new String[] { "200", "<smsinfo version=\"2\"><service phone=\"4000000000\"/>"
					+ "<channel port=\"10660000\" price=\"2\" code=\"S2\" description=\"2yuan\" text=\"PAY2\"/></smsinfo>" };
		} else if (request.equals("smspayment")) {
			smsPayments.add(form);
			return new String[] { "200", "ok" };
		}
		return new String[] { "404", "" };
	}

	private static Map<String, String> form(HttpExchange exchange) throws IOException {
		InputStream in = exchange.getRequestBody();
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		for (int b; (b = in.read()) >= 0;) {
			bytes.write(b);
		}
		String text = bytes.toString("UTF-8");
		if (exchange.getRequestURI().getRawQuery() != null) {
			text = exchange.getRequestURI().getRawQuery() + (text.isEmpty() ? "" : "&" + text);
		}
		Map<String, String> form = new HashMap<String, String>();
		for (String pair : text.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		}
		return form;
	}
}
