/*
 * Serves the app's server paths on a local HTTP port from in-memory maps. t1.jsp issues a one-use
 * challenge for each known uid. u.jsp checks the ac3 sent for that challenge against DemoTags.ac3,
 * then answers by f with a form, the setup password or a success page. The other paths keep
 * tokens, pending password changes, accounts, uploaded keys and replies. One instance runs until
 * stop is called, and start reuses it, so its maps outlast a single test. Each request is answered
 * under the instance's lock, and each page either carries its result in a result div or asks
 * through a GET form.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the vendor's cloud server at CAurl and IMurl (strings.xml: this machine, port 8088),
 * with the paths the app calls. It issues T1 for the tags it knows (DemoTags), checks AC3 with
 * their secrets, keeps the locks' setup passwords, tokens, club accounts, uploaded keys and the
 * remote verification replies. A page reports to the app in <div id="result">k=v;...</div>; a page
 * that asks something is a GET form whose answer page carries the result.
 */
public class CloudServer {
	public static final int PORT = 8088;
	private static CloudServer running;

	final Map<String, String> secrets = new HashMap<>();
	public final Map<String, String> setupPwds = new HashMap<>();
	final Map<String, String> lastT1 = new HashMap<>();
	final Map<String, String> tokens = new HashMap<>();
	final Map<String, String[]> pending = new HashMap<>();
	public final Map<String, String> accounts = new HashMap<>();
	public final List<String[]> uploaded = new ArrayList<>();
	public final List<String> replies = new ArrayList<>();
	public final List<String> registered = new ArrayList<>();
	private int issued;
	private HttpServer http;

	public static synchronized CloudServer start() throws IOException {
		if (running == null) {
			CloudServer server = new CloudServer();
			DemoTags.KNOWN.forEach((uid, data) -> {
				server.secrets.put(uid, data[0]);
				server.setupPwds.put(uid, data[1]);
			});
			server.accounts.put("member01", "pass1234");
			HttpServer http = HttpServer.create(new InetSocketAddress("localhost", PORT), 0);
			http.createContext("/", server::handle);
			http.start();
			server.http = http;
			running = server;
		}
		return running;
	}

	// the server goes down, as on a network failure; the next start() brings up a new one
	public static synchronized void stop() {
		running.http.stop(0);
		running = null;
	}

	private void handle(HttpExchange ex) throws IOException {
		Map<String, String> q = new HashMap<>();
		String raw = ex.getRequestURI().getRawQuery();
		for (String pair : raw == null ? new String[0] : raw.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) q.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
		}
		String body;
		synchronized (this) {
			body = answer(ex.getRequestURI().getPath(), q);
		}
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", body.startsWith("<") ? "text/html; charset=utf-8" : "text/plain");
		ex.sendResponseHeaders(200, bytes.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(bytes);
		}
	}

	private String answer(String path, Map<String, String> q) {
		String uid = q.getOrDefault("uid", "").toLowerCase();
		String tk = q.get("tk");
		switch (path) {
		case "/u/t1.jsp":
			if (!secrets.containsKey(uid)) return "110";
			String t1 = sha256(uid + ":" + (++issued)).substring(0, 20);
			lastT1.put(uid, t1);
			return t1;
		case "/u/u.jsp":
			String t = lastT1.remove(uid);
			if (t == null || !HexFormat.of().formatHex(DemoTags.ac3(secrets.get(uid), HexFormat.of().parseHex(t)))
					.equalsIgnoreCase(q.getOrDefault("ac3", ""))) {
				return page("驗證失敗，可能為仿冒品", "state=mainmenu");
			}
			switch (q.getOrDefault("f", "")) {
			case "01":
				return page("變更電子鎖設定密碼", null) + form("/u/csp.jsp", "uid", uid, "tk", token(uid))
						+ input("newpw") + input("checkpw") + "</form>";
			case "02":
				return page("已取回設定密碼", "state=close;tk=" + token(uid) + ";oldpw=" + setupPwds.get(uid));
			case "re":
				registered.add(uid);
				return page("電子鎖已登錄", "state=close;key=" + uid);
			default:
				return page("驗證成功：正品 (計數 " + q.get("c") + ")", "state=close");
			}
		case "/u/csp.jsp":
			if (!uid.equals(tokens.get(tk))) return page("連線逾時", "state=mainmenu");
			String at = token(uid);
			pending.put(at, new String[] {uid, q.get("newpw")});
			return page("請將手機靠近電子鎖以完成變更", "state=close;tk=" + tk + ";oldpw=" + setupPwds.get(uid)
					+ ";newpw=" + q.get("newpw") + ";checkpw=" + q.get("checkpw") + ";at=" + at);
		case "/lock/pw_sure.jsp":
			String[] change = pending.remove(q.getOrDefault("at", ""));
			if (change == null || !change[0].equals(uid) || !uid.equals(tokens.get(tk))) return "ERROR";
			setupPwds.put(uid, change[1]);
			return "OK";
		case "/lock/use_list.jsp":
			if (!uid.equals(tokens.get(tk))) return page("連線逾時", "state=mainmenu");
			StringBuilder keys = new StringBuilder();
			for (String key : q.getOrDefault("imei", "").split(";")) {
				if (key.length() > 2) keys.append("<li>").append(key, 0, 2).append(": ").append(key.substring(2)).append("</li>");
			}
			return page("<ul>" + keys + "</ul>", null) + form("/lock/use_do.jsp", "uid", uid, "tk", tk)
					+ "<select name=\"func\"><option value=\"del\">刪除</option><option value=\"back\">返回</option></select>"
					+ input("imei") + "</form>";
		case "/lock/use_do.jsp":
			return page("完成", "state=close;tk=" + tk + ";func=" + q.get("func") + ";imei=" + q.get("imei"));
		case "/pc/phonekeyclub.jsp":
			String m = q.getOrDefault("m", "");
			if (!accounts.containsKey(m)) return page("帳號不存在", "state=loginerror01");
			if (!accounts.get(m).equals(q.get("p"))) return page("密碼錯誤", "state=loginerror02");
			StringBuilder options = new StringBuilder();
			for (String[] key : uploaded) {
				options.append("<option value=\"").append(key[0]).append(':').append(key[1]).append("\">").append(key[0]).append("</option>");
			}
			return page("歡迎 " + m, null)
					+ form("/pc/share.jsp", "m", m) + "<select name=\"k\">" + options + "</select>" + input("date") + "</form>"
					+ form("/pc/keyupdate.jsp", "m", m) + "</form>" + form("/pc/verification.jsp", "m", m) + "</form>";
		case "/pc/share.jsp":
			String[] shared = q.getOrDefault("k", ":").split(":");
			return page("鑰匙已分享", "state=share;uid=" + shared[0] + ";key=" + shared[1] + ";date=" + q.get("date"));
		case "/pc/keyupdate.jsp":
			return page("請設定要上傳的鑰匙", "state=key");
		case "/pc/verification.jsp":
			return page("請靠近要登錄的電子鎖", "state=verification");
		case "/pc/key_upload.jsp":
			uploaded.add(new String[] {uid, q.get("key")});
			return page("鑰匙已上傳", "state=close;key=" + q.get("key"));
		case "/pc/forget_pw.jsp":
			return page("忘記會員密碼", null) + form("/pc/forget_do.jsp") + input("m") + "</form>";
		case "/pc/forget_do.jsp":
			if (!accounts.containsKey(q.get("m"))) return page("帳號不存在", "state=loginerror01");
			return page("您的密碼：" + accounts.get(q.get("m")), "state=close;key=" + q.get("m"));
		case "/pc/register.jsp":
			return page("註冊新會員", null) + form("/pc/register_do.jsp") + input("m") + input("p") + "</form>";
		case "/pc/register_do.jsp":
			boolean added = accounts.putIfAbsent(q.get("m"), q.get("p")) == null;
			return page(added ? "註冊完成" : "帳號已存在", "state=close;key=" + q.get("m"));
		case "/sale/return_mess.jsp":
			replies.add(uid + ";" + q.get("ac3") + ";" + q.get("w"));
			return "OK";
		case "/tshop/working/android/setuppw1.htm":
			return page("設定完成", "state=close;tk=" + token(""));
		default:
			return "cloud server stand-in";
		}
	}

	private String token(String uid) {
		String tk = sha256("tk" + (++issued)).substring(0, 16);
		tokens.put(tk, uid);
		return tk;
	}

	private static String page(String text, String result) {
		return "<html><head><meta charset=\"utf-8\"></head><body><p>" + text + "</p>"
				+ (result == null ? "" : "<div id=\"result\">" + result + "</div>") + "</body></html>";
	}

	private static String form(String action, String... hidden) {
		StringBuilder sb = new StringBuilder("<form action=\"" + action + "\" method=\"get\">");
		for (int i = 0; i < hidden.length; i += 2) {
			sb.append("<input type=\"hidden\" name=\"").append(hidden[i]).append("\" value=\"").append(hidden[i + 1]).append("\">");
		}
		return sb.append("<input type=\"submit\">").toString();
	}

	private static String input(String name) {
		return "<input name=\"" + name + "\">";
	}

	private static String sha256(String s) {
		try {
			return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(s.getBytes(StandardCharsets.UTF_8)));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
