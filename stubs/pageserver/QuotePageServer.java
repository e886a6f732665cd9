/*
 * Replacement for the outside quote pages that FinanceUtility reads (tw.money.yahoo.com,
 * finance.yahoo.com and tw.stock.yahoo.com, which cannot be reached here): own code, a small page
 * server on 127.0.0.1 that answers the three page paths FinanceUtility requests with the markers it
 * parses. Every answer is computed from a rates file (java.util.Properties) read at each request:
 * "rate.XXX=n" says how many units of currency XXX one US dollar buys, so 1 FROM = rate.TO / rate.FROM
 * TO; "stock.CODE=n" is the price of a stock. Unknown codes get 404. The host names point here
 * through the JVM's hosts file (stubs/pageserver/hosts, -Djdk.net.hosts.file=...).
 *
 * Run: java stubs/pageserver/QuotePageServer.java [port (80)] [rates file (stubs/pageserver/rates.properties)]
 */
package pageserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class QuotePageServer {
	final HttpServer mServer;
	final Path mRates;

	public QuotePageServer(int port, Path rates) throws IOException {
		mRates = rates;
		mServer = HttpServer.create(new InetSocketAddress(InetAddress.getByAddress(new byte[] { 127, 0, 0, 1 }), port), 0);
		// tw.money.yahoo.com/currency_exc_result?amt=1&from=FROM&to=TO
		mServer.createContext("/currency_exc_result", ex -> {
			Map<String, String> q = query(ex);
			Double r = cross(q.get("from"), q.get("to"));
			reply(ex, r, StandardCharsets.UTF_8, "<html><body><p>" + q.get("from") + " " + q.get("to")
					+ " 經過計算後，1 " + q.get("from") + " = <em>" + r + "</em> " + q.get("to") + "</p></body></html>");
		});
		// finance.yahoo.com/q?s=FROMTO%3dx&ql=1
		mServer.createContext("/q", ex -> {
			String s = query(ex).getOrDefault("s", "").replace("=x", "");
			Double r = s.length() == 6 ? cross(s.substring(0, 3), s.substring(3)) : null;
			reply(ex, r, StandardCharsets.UTF_8, "<html><body><span id=\"yfs_l10_" + s.toLowerCase() + "=x\">" + r
					+ "</span></body></html>");
		});
		// tw.stock.yahoo.com/q/q?s=CODE, a Big5 page
		mServer.createContext("/q/q", ex -> {
			Double p = number("stock." + query(ex).get("s"));
			reply(ex, p, Charset.forName("Big5"), "<html><body><table><tr><td><a>加到投資組合</a></td><td><b>" + p
					+ "</b></td></tr></table></body></html>");
		});
	}

	public QuotePageServer start() {
		mServer.start();
		return this;
	}

	public void stop() {
		mServer.stop(0);
	}

	/** 1 from = ? to, or null when either code is not in the file. */
	Double cross(String from, String to) throws IOException {
		Double f = number("rate." + from), t = number("rate." + to);
		return f == null || t == null ? null : t / f;
	}

	Double number(String key) throws IOException {
		Properties p = new Properties();
		try (Reader r = Files.newBufferedReader(mRates, StandardCharsets.UTF_8)) {
			p.load(r);
		}
		String v = p.getProperty(key);
		return v == null ? null : Double.valueOf(v.trim());
	}

	static Map<String, String> query(HttpExchange ex) {
		Map<String, String> m = new HashMap<String, String>();
		String raw = ex.getRequestURI().getRawQuery();
		for (String kv : raw == null ? new String[0] : raw.split("&")) {
			int i = kv.indexOf('=');
			if (i > 0)
				m.put(kv.substring(0, i), URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
		}
		return m;
	}

	static void reply(HttpExchange ex, Double value, Charset cs, String page) throws IOException {
		byte[] body = (value == null ? "<html><body>not found</body></html>" : page).getBytes(cs);
		ex.getResponseHeaders().set("Content-Type", "text/html; charset=" + cs.name());
		ex.sendResponseHeaders(value == null ? 404 : 200, body.length);
		try (InputStream in = ex.getRequestBody(); OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 80;
		Path rates = Paths.get(args.length > 1 ? args[1] : "stubs/pageserver/rates.properties");
		new QuotePageServer(port, rates).start();
		System.out.println("Quote pages on 127.0.0.1:" + port + " from " + rates.toAbsolutePath());
	}
}
