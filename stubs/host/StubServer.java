/*
 * Stand-in for the servers that the app talks to: the SDK's pay server (host pay.vellazo.example):
 * accounts, balances, purchases, pay channels, payment and SMS info, SMS records, phone-card,
 * Alipay and G-coin top-ups, and feedback; and the game's server (down.game-studio.example and
 * www.game-studio.example): the data pack's descriptor config.php, the pack itself (resumable with
 * a RANGE header) and the purchase ping reg.php. The pack is made here: the folders and the
 * marker file assets/Zzsoft/icon.png that the game checks for.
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
	/** Accounts by name: password, uid, email. */
	private static final Map<String, String[]> accounts = new HashMap<String, String[]>();
	/** Balances by account name: coupons, G-coins. */
	private static final Map<String, int[]> balances = new HashMap<String, int[]>();
	/** Top-up orders by number, with their state: 224 (card) or 2 (Alipay) while pending. */
	public static final Map<String, Integer> topUps = new HashMap<String, Integer>();
	/** Purchases paid from a balance, and the feedback posted. */
	public static final List<Map<String, String>> purchases = new ArrayList<Map<String, String>>();
	public static final List<String> comments = new ArrayList<String>();
	private static int serial;
	/** The game's data pack, its file name, and the purchase pings received. */
	public static byte[] pack;
	public static final String PACK_NAME = "xlcs_full.zip";
	public static final List<String> pings = new ArrayList<String>();

	static {
		prices.put("xlcs2012", 60);
	}

	/** A test's own call: sets an account's balance. Nothing else raises one. */
	public static synchronized void setBalance(String username, int coupons, int gcoins) {
		balances.put(username, new int[] { coupons, gcoins });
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
		if (host != null && host.startsWith("down.game-studio.example")) {
			game(exchange, path);
			return;
		} else if (host != null && host.startsWith("www.game-studio.example") && path.equals("/reg.php")) {
			pings.add(exchange.getRequestURI().getRawQuery());
			status = 200;
			body = "ok";
		} else if (host != null && host.startsWith("pay.vellazo.example")) {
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

	/** The pack: the folders before their files. */
	static synchronized byte[] pack() throws IOException {
		if (pack == null) {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			java.util.zip.ZipOutputStream zip = new java.util.zip.ZipOutputStream(bytes);
			zip.putNextEntry(new java.util.zip.ZipEntry("assets/"));
			zip.putNextEntry(new java.util.zip.ZipEntry("assets/Zzsoft/"));
			zip.putNextEntry(new java.util.zip.ZipEntry("assets/Zzsoft/icon.png"));
			zip.write(java.nio.file.Files.readAllBytes(java.nio.file.Paths.get("src/main/res/drawable-nodpi/logo.png")));
			// Filler, so that the download takes several ticks of the game's 100 KB each.
			zip.putNextEntry(new java.util.zip.ZipEntry("assets/Zzsoft/filler.bin"));
			byte[] filler = new byte[300 * 1024];
			new java.util.Random(7).nextBytes(filler);
			zip.write(filler);
			zip.close();
			pack = bytes.toByteArray();
		}
		return pack;
	}

	/** The game's server: config.php, the pack (RANGE: 206, or 416 past its end). */
	private static void game(HttpExchange exchange, String path) throws IOException {
		byte[] body;
		int status = 200;
		if (path.equals("/game/xlcs/config.php")) {
			body = ("pkg=" + PACK_NAME + ";vr=2;pk=" + PACK_NAME + ";vk=1;ps=4;vs=4;").getBytes("UTF-8");
		} else if (path.equals("/game/xlcs/" + PACK_NAME)) {
			byte[] whole = pack();
			String range = exchange.getRequestHeaders().getFirst("RANGE");
			int from = range == null ? 0 : Integer.parseInt(range.replaceAll("[^0-9]", ""));
			if (from >= whole.length) {
				// An offset at or past the pack's end gets 416 with no Content-Range header,
				// whereas an HTTP server names the full length in one.
				exchange.sendResponseHeaders(416, -1);
				exchange.close();
				return;
			}
			// A ranged answer always runs from the offset to the pack's last byte, whatever end
			// the RANGE header asks for, unlike an HTTP server, which keeps to the requested last
			// byte.
			if (range != null) {
				status = 206;
				exchange.getResponseHeaders().add("Content-Range", "bytes " + from + "-" + (whole.length - 1) + "/" + whole.length);
			}
			body = java.util.Arrays.copyOfRange(whole, from, whole.length);
		} else {
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
			return;
		}
		exchange.sendResponseHeaders(status, body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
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
		} else if (request.equals("register")) {
			if (accounts.containsKey(form.get("username"))) {
				return new String[] { "214", "" };
			}
			accounts.put(form.get("username"), new String[] { form.get("password"), String.valueOf(++serial), form.get("email") });
			return account(form.get("username"));
		} else if (request.equals("checkusername")) {
			return new String[] { accounts.containsKey(form.get("username")) ? "214" : "200", "{}" };
		} else if (request.equals("productname")) {
			return prices.containsKey(form.get("appkey")) ? new String[] { "200", "{\"name\":\"完整版解锁\"}" } : new String[] { "426", "" };
		} else if (request.equals("report")) {
			return new String[] { "200", "ok" };
		} else if (request.equals("cardinfo")) {
			return new String[] { "200", "{\"cardTypes\":[{\"id\":1,\"name\":\"移动充值卡\",\"amounts\":\"10,20,50,100\","
					+ "\"numberLength\":17,\"passwordLength\":18},{\"id\":2,\"name\":\"联通充值卡\",\"amounts\":\"20,30,50\","
					+ "\"numberLength\":15,\"passwordLength\":19}]}" };
		} else if (request.equals("cardresult") || request.equals("alipayresult")) {
			Integer state = topUps.get(form.get("order"));
			return new String[] { "200", "{\"resultCode\":" + (state == null ? 221 : state) + "}" };
		} else if (request.equals("comment")) {
			comments.add(form.get("content"));
			return new String[] { "200", "ok" };
		}
		// The rest act for a logged-in account.
		String[] account = accounts.get(form.get("username"));
		if (account == null) {
			return new String[] { "212", "" };
		}
		if (request.equals("cardorder") || request.equals("alipayorder")) {
			String order = (request.equals("cardorder") ? "C" : "A") + (++serial);
			topUps.put(order, request.equals("cardorder") ? 224 : 2);
			return new String[] { "200", "{\"resultCode\":1,\"orderNo\":\"" + order + "\",\"alipayParam\":\"order=" + order
					+ "&amount=" + form.get("amount") + "\"}" };
		}
		if (!account[0].equals(form.get("password"))) {
			return new String[] { "212", "" };
		}
		int[] balance = balances.get(form.get("username"));
		if (balance == null) {
			balance = new int[2];
			balances.put(form.get("username"), balance);
		}
		if (request.equals("login")) {
			return account(form.get("username"));
		} else if (request.equals("balance")) {
			return new String[] { "200", "{\"coupons\":" + balance[0] + ",\"gcoins\":" + balance[1] + "}" };
		} else if (request.equals("pay")) {
			Integer price = prices.get(form.get("appkey"));
			int amount = Integer.parseInt(form.get("amount"));
			if (price == null) {
				return new String[] { "426", "" };
			} else if (balance[0] < amount) {
				return new String[] { "219", "" };
			}
			balance[0] -= amount;
			purchases.add(form);
			return new String[] { "200", "<order_id>P" + (++serial) + "</order_id>" };
		} else if (request.equals("exchange")) {
			int coupons = Integer.parseInt(form.get("coupons"));
			if (coupons <= 0) {
				return new String[] { "200", "{\"resultCode\":-4}" };
			} else if (coupons * 60 > balance[1]) {
				return new String[] { "200", "{\"resultCode\":-7}" };
			}
			balance[1] -= coupons * 60;
			balance[0] += coupons;
			return new String[] { "200", "{\"resultCode\":1}" };
		}
		return new String[] { "404", "" };
	}

	private static String[] account(String username) {
		String[] account = accounts.get(username);
		return new String[] { "200", "{\"username\":\"" + username + "\",\"uid\":" + account[1] + ",\"email\":\"" + account[2] + "\"}" };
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
