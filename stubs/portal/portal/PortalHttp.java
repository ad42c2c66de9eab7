package portal;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for the portal's HTTP servers: answers every address the app and WAPI use, by path
 * whatever the host, computing each answer from data/portal.txt (format in its comments) and its
 * own state: users, comments, subscriptions per device. Answers are WAPI's &lt;response&gt; XML,
 * JSON playbills, HTML pages, HLS playlists and files with Range support.
 */
class PortalHttp implements HttpHandler {
	private static final int PAGE = 5;
	private static final String FILES = "http://www.tvportal.example/files/";
	private final File dir;
	private final int ugcPort;
	private final long start = now();
	private final List<String[]> rows = new ArrayList<String[]>();
	private final Map<String, String[]> users = new HashMap<String, String[]>(); // 用户名 -> 密码, 邮箱, id
	private final Map<String, String> others = new HashMap<String, String>(); // 类型:uid -> id
	private final List<String[]> comments = new ArrayList<String[]>(); // 条目id, 用户名, 时间, 内容
	private final Map<String, Set<String>> subs = new HashMap<String, Set<String>>();
	private int lastId;

	PortalHttp(File dir, int ugcPort) throws IOException {
		this.dir = dir;
		this.ugcPort = ugcPort;
		for (String line : Files.readAllLines(new File(dir, "portal.txt").toPath())) {
			if (line.isEmpty() || line.startsWith("#"))
				continue;
			String[] f = line.split("\\|", -1);
			rows.add(f);
			if (f[0].equals("U"))
				users.put(f[1], new String[] { f[2], f[3], "" + ++lastId });
			else if (f[0].equals("M"))
				comments.add(new String[] { f[1], f[2], "" + (start - Long.parseLong(f[3]) * 60000), f[4] });
		}
	}

	public void handle(HttpExchange x) throws IOException {
		String path = x.getRequestURI().getPath(), host = x.getRequestHeaders().getFirst("Host");
		try {
			Map<String, String> q = params(x.getRequestURI().getRawQuery());
			q.putAll(params(new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
			if (path.startsWith("/files/")) {
				file(x, new File(dir, new File(path.substring(7)).getName()));
				return;
			}
			String type = "text/xml", body;
			synchronized (this) {
				if (path.endsWith(".m3u8")) {
					type = "application/vnd.apple.mpegurl";
					body = row("L", path.replaceAll(".*/ch(\\d+)\\.m3u8$", "$1")) == null ? null
							: "#EXTM3U\n#EXT-X-TARGETDURATION:10\n#EXTINF:10,\n" + FILES + "clip.mp4\n#EXT-X-ENDLIST\n";
				} else if (path.equals("/mc/playbill.php")) {
					type = "application/json";
					body = playbill(row("L", q.get("id")));
				} else if (path.endsWith("/getnewspage.php") || path.endsWith("/index.php") || path.endsWith("/forum.php")) {
					type = "text/html";
					body = page(path, q.get("newsid"));
				} else {
					body = answer(path, q, "http://" + host + path + "?" + strip(x.getRequestURI().getRawQuery()));
				}
			}
			send(x, body == null ? 404 : 200, type, body == null ? "" : body);
		} catch (RuntimeException e) {
			e.printStackTrace();
			send(x, 500, "text/plain", e.toString());
		}
	}

	private String answer(String path, Map<String, String> q, String self) {
		String id = q.get("newsid");
		StringBuilder b = ok();
		switch (path) {
		case "/mc/home.php": {
			String[] h = rows("H").get(0);
			v(b, "bgimage", h[1].isEmpty() ? "" : FILES + h[1]);
			v(b, "image", h[2].isEmpty() ? "" : FILES + h[2]);
			v(b, "duration", h[3]);
			List<String[]> heads = entries("news", "video", null);
			heads.sort(Comparator.comparingInt((String[] f) -> Integer.parseInt(f[6])));
			for (String[] f : heads.subList(0, Math.min(PAGE, heads.size())))
				news(b, f, false);
			slides(b, "0");
			break;
		}
		case "/mc/getcategory.php":
			for (String[] f : rows("C"))
				if (f[2].equals(q.get("type")))
					item(b, "item", "id", f[1], "title", f[3]);
			break;
		case "/mc/getnewslist.php":
			if (page(b, entries("news", "video", q.get("categoryid")), q, self, false) == 1)
				slides(b, q.get("categoryid"));
			break;
		case "/mc/getvoidslist.php":
			page(b, entries("vod", null, q.get("categoryid")), q, self, false);
			break;
		case "/mc/getpicturelist.php":
			page(b, entries("picture", null, q.get("categoryid")), q, self, false);
			break;
		case "/mc/search.php":
			List<String[]> found = new ArrayList<String[]>();
			String key = q.get("keyword");
			for (String[] f : rows("N"))
				if (key != null && !key.isEmpty() && f[4].contains(key))
					found.add(f);
			page(b, found, q, self, true);
			break;
		case "/mc/getnewsdetail.php":
		case "/mc/getvoiddetail.php":
		case "/mc/getpicturedetail.php": {
			String[] f = row("N", id);
			if (f == null)
				return error(1, "内容不存在");
			detail(b, f);
			v(b, "content", "<p>" + f[9] + "</p>");
			for (String file : f[8].split(","))
				if (f[3].equals("picture"))
					v(b, "picture", FILES + file);
			int n = 0;
			for (String[] r : rows("N"))
				if (f[3].contains("v") && r[3].equals(f[3]) && r[2].equals(f[2]) && r != f && n++ < 4)
					item(b, "relation", "id", r[1], "categoryid", r[2], "title", r[4]);
			break;
		}
		case "/mc/commentlist.php": {
			List<String[]> list = comments(id);
			int p = pageNo(q);
			for (String[] c : list.subList(Math.min((p - 1) * PAGE, list.size()), Math.min(p * PAGE, list.size())))
				item(b, "item", "username", c[1], "publishtime", time(Long.parseLong(c[2]), "yyyy-MM-dd HH:mm"), "content", c[3]);
			if (p * PAGE < list.size())
				v(b, "nextpage", self + "&page=" + (p + 1));
			break;
		}
		case "/mc/comment.php":
			if (blank(q.get("content")))
				return error(1, "评论内容不能为空！");
			if (blank(q.get("username")) || blank(q.get("userid")))
				return error(1, "请先登录！");
			if (row("N", id) == null)
				return error(1, "内容不存在");
			comments.add(new String[] { id, q.get("username"), "" + now(), q.get("content") });
			v(b, "message", "评论成功！");
			break;
		case "/mc/getlive.php":
			for (String[] f : rows("L"))
				item(b, "item", "newsid", f[4], "categoryid", row("N", f[4])[2], "title", f[2], "url", stream(f),
						"playbill", "http://" + self.split("/")[2] + "/mc/playbill.php?id=" + f[1], "imgurl", FILES + "live.png");
			break;
		case "/cms/ntapi/nt-live.jsp":
			for (String[] f : rows("L"))
				item(b, "item", "title", f[2], "playUrl", stream(f));
			break;
		case "/mc/login.php": {
			String[] u = users.get(q.get("username"));
			if (blank(q.get("username")) || blank(q.get("password")))
				return error(1, "用户名和密码不能为空！");
			if (u == null || !u[0].equals(q.get("password")))
				return error(1, "用户名或密码错误！");
			v(b, "userid", u[2]);
			break;
		}
		case "/mc/register.php":
			if (blank(q.get("username")) || blank(q.get("password")))
				return error(1, "用户名和密码不能为空！");
			if (!String.valueOf(q.get("email")).matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+"))
				return error(1, "邮箱格式不正确！");
			if (users.containsKey(q.get("username")))
				return error(1, "用户名已存在！");
			users.put(q.get("username"), new String[] { q.get("password"), q.get("email"), "" + ++lastId });
			v(b, "userid", "" + lastId);
			break;
		case "/mc/otherlogin.php": {
			if (blank(q.get("type")) || blank(q.get("uid")))
				return error(1, "登录信息不完整！");
			String k = q.get("type") + ":" + q.get("uid");
			if (!others.containsKey(k))
				others.put(k, "" + ++lastId);
			v(b, "userid", others.get(k));
			break;
		}
		case "/mc/changepwd.php": {
			String[] u = users.get(q.get("username"));
			if (u == null || !u[0].equals(q.get("oldpwd")))
				return error(1, "原密码错误！");
			if (blank(q.get("newpwd")))
				return error(1, "新密码不能为空！");
			u[0] = q.get("newpwd");
			break;
		}
		case "/mc/subscribe.php":
			for (String[] f : rows("T"))
				item(b, "item", "id", f[1], "title", f[2], "subscribe", subs(q.get("imei")).contains(f[1]) ? "yes" : "no");
			break;
		case "/mc/subscribecommit.php": {
			Set<String> s = subs(q.get("imei"));
			s.clear();
			for (String t : String.valueOf(q.get("ids")).split(","))
				if (row("T", t) != null)
					s.add(t);
			v(b, "message", "订阅成功！");
			break;
		}
		case "/mc/push.php": {
			long since = 0, now = now();
			try {
				since = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(q.get("pushtime")).getTime();
			} catch (Exception e) {
				// 没有上次时间：从最早的消息起
			}
			String[] best = null;
			long bestTime = 0;
			for (String[] f : rows("P")) {
				long t = (start + Long.parseLong(f[1]) * 60000) / 1000 * 1000;
				if (t > since && t <= now && (best == null || t < bestTime)) {
					best = f;
					bestTime = t;
				}
			}
			if (best != null) {
				v(b, "message", best[3]);
				v(b, "newsid", best[2]);
				v(b, "categoryid", row("N", best[2])[2]);
				v(b, "msgtime", time(bestTime, "yyyy-MM-dd HH:mm:ss"));
			}
			break;
		}
		case "/mc/serverinfo.php":
			v(b, "host", "127.0.0.1");
			v(b, "port", "" + ugcPort);
			break;
		case "/mc/getversion.php": {
			String[] f = rows("V").get(0);
			v(b, "version", f[1]);
			v(b, "name", f[2]);
			v(b, "url", FILES + f[3]);
			break;
		}
		default:
			return null;
		}
		return b.append("</response>").toString();
	}

	/** 分页输出条目，返回页号 */
	private int page(StringBuilder b, List<String[]> list, Map<String, String> q, String self, boolean search) {
		int p = pageNo(q);
		for (String[] f : list.subList(Math.min((p - 1) * PAGE, list.size()), Math.min(p * PAGE, list.size())))
			news(b, f, search);
		if (p * PAGE < list.size())
			v(b, "nextpage", self + "&page=" + (p + 1));
		return p;
	}

	private void news(StringBuilder b, String[] f, boolean search) {
		String type = f[3].equals("vod") ? (search ? "dvideo" : "video") : f[3];
		item(b, "item", "id", f[1], "categoryid", f[2], "type", type, "title", f[4], "source", f[5],
				"publishtime", time(start - Long.parseLong(f[6]) * 60000, "yyyy-MM-dd HH:mm"), "thumburl", FILES + f[7],
				"picnum", "" + (f[3].equals("picture") ? f[8].split(",").length : 0),
				"downurl", f[3].contains("v") ? FILES + f[8] : "");
	}

	private void detail(StringBuilder b, String[] f) {
		boolean video = f[3].contains("v");
		v(b, "id", f[1]);
		v(b, "categoryid", f[2]);
		v(b, "type", video ? "video" : f[3]);
		v(b, "title", f[4]);
		v(b, "source", f[5]);
		v(b, "publishtime", time(start - Long.parseLong(f[6]) * 60000, "yyyy-MM-dd HH:mm"));
		v(b, "thumburl", FILES + f[7]);
		v(b, "picnum", "" + (f[3].equals("picture") ? f[8].split(",").length : 0));
		v(b, "downurl", video ? FILES + f[8] : "");
		v(b, "playurl", video ? FILES + f[8] : "");
	}

	private void slides(StringBuilder b, String categoryid) {
		for (String[] s : rows("S"))
			if (s[2].equals(categoryid))
				item(b, "recommend", "id", s[1], "title", s[3], "imageUrl", FILES + s[4], "action", s[5], "param1", s[6],
						"param2", s[7], "link", s[8]);
	}

	/** 节目单：昨天、今天、明天，每档两小时；s 按客户端的约定加 8 小时 */
	private String playbill(String[] f) {
		if (f == null)
			return null;
		String[] names = f[3].split(",");
		long today = LocalDate.now().atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli();
		StringBuilder b = new StringBuilder("[{\"id\":\"" + f[1] + "\",\"list\":[");
		for (int d = -1; d <= 1; d++) {
			long day = today + d * 86400000L;
			b.append(d > -1 ? "," : "").append("{\"daytime\":").append(day).append(",\"programme\":[");
			for (int k = 0; k < 12; k++)
				b.append(k > 0 ? "," : "").append("{\"s\":").append(day + k * 7200000L + 28800000L).append(",\"t\":\"")
						.append(names[k % names.length]).append("\"}");
			b.append("]}");
		}
		return b.append("]}]").toString();
	}

	/** 网页：分享的新闻页、应用页（直播与电话链接）、论坛页（最新评论） */
	private String page(String path, String id) {
		StringBuilder b = new StringBuilder("<html><head><meta charset=\"utf-8\"></head><body>");
		if (path.endsWith("/getnewspage.php")) {
			String[] f = row("N", id);
			if (f == null)
				return null;
			b.append("<h3>").append(esc(f[4])).append("</h3><p>").append(esc(f[9])).append("</p>");
		} else if (path.endsWith("/index.php")) {
			for (String[] f : rows("L"))
				b.append("<p><a href=\"").append(stream(f)).append("\">").append(esc(f[2])).append("</a></p>");
			for (String[] f : rows("A"))
				b.append("<p><a href=\"tel:").append(f[2]).append("\">").append(esc(f[1])).append("</a></p>");
			b.append("<p><a href=\"/forum.php?mobile=yes\">论坛</a></p>");
		} else {
			List<String[]> list = comments(null);
			for (String[] c : list.subList(0, Math.min(20, list.size()))) {
				String[] f = row("N", c[0]);
				b.append("<p>").append(esc(c[1])).append("：").append(esc(c[3])).append(" —— <a href=\"/mc/getnewspage.php?newsid=")
						.append(c[0]).append("\">").append(esc(f == null ? "" : f[4])).append("</a></p>");
			}
		}
		return b.append("</body></html>").toString();
	}

	/** 条目：种类 kind 或 kind2（null 为任意），分类 categoryid（null 为任意） */
	private List<String[]> entries(String kind, String kind2, String categoryid) {
		List<String[]> list = new ArrayList<String[]>();
		for (String[] f : rows("N"))
			if ((kind == null || f[3].equals(kind) || f[3].equals(kind2)) && (categoryid == null || f[2].equals(categoryid)))
				list.add(f);
		return list;
	}

	/** 条目的评论（newsid 为 null 时全部），新的在前 */
	private List<String[]> comments(String newsid) {
		List<String[]> list = new ArrayList<String[]>();
		for (String[] c : comments)
			if (newsid == null || c[0].equals(newsid))
				list.add(c);
		list.sort(Comparator.comparingLong((String[] c) -> -Long.parseLong(c[2])));
		return list;
	}

	private List<String[]> rows(String kind) {
		List<String[]> list = new ArrayList<String[]>();
		for (String[] f : rows)
			if (f[0].equals(kind))
				list.add(f);
		return list;
	}

	private String[] row(String kind, String id) {
		for (String[] f : rows(kind))
			if (f[1].equals(id))
				return f;
		return null;
	}

	private Set<String> subs(String imei) {
		String k = imei == null ? "" : imei;
		if (!subs.containsKey(k)) {
			Set<String> s = new HashSet<String>();
			for (String[] f : rows("T"))
				if (f[3].equals("yes"))
					s.add(f[1]);
			subs.put(k, s);
		}
		return subs.get(k);
	}

	private static String stream(String[] channel) {
		return "http://live.tvportal.example/live/ch" + channel[1] + ".m3u8";
	}

	/** 文件，支持 Range（206 + Content-Range） */
	private static void file(HttpExchange x, File f) throws IOException {
		if (!f.isFile() || f.getName().equals("portal.txt")) {
			send(x, 404, "text/plain", "");
			return;
		}
		long len = f.length(), from = 0, to = len - 1;
		String range = x.getRequestHeaders().getFirst("Range");
		int code = 200;
		if (range != null && range.matches("bytes=\\d+-\\d*")) {
			String[] r = range.substring(6).split("-", -1);
			from = Long.parseLong(r[0]);
			if (!r[1].isEmpty())
				to = Math.min(to, Long.parseLong(r[1]));
			if (from > to) {
				x.getResponseHeaders().set("Content-Range", "bytes */" + len);
				x.sendResponseHeaders(416, -1);
				x.close();
				return;
			}
			code = 206;
			x.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + len);
		}
		String name = f.getName();
		x.getResponseHeaders().set("Accept-Ranges", "bytes");
		x.getResponseHeaders().set("Content-Type", name.endsWith(".png") ? "image/png" : name.endsWith(".jpg") ? "image/jpeg"
				: name.endsWith(".mp4") ? "video/mp4" : "application/vnd.android.package-archive");
		byte[] data = new byte[(int) (to - from + 1)];
		RandomAccessFile in = new RandomAccessFile(f, "r");
		in.seek(from);
		in.readFully(data);
		in.close();
		x.sendResponseHeaders(code, data.length);
		OutputStream os = x.getResponseBody();
		os.write(data);
		os.close();
	}

	private static void send(HttpExchange x, int code, String type, String body) throws IOException {
		byte[] data = body.getBytes(StandardCharsets.UTF_8);
		x.getResponseHeaders().set("Content-Type", type + "; charset=UTF-8");
		x.sendResponseHeaders(code, data.length == 0 ? -1 : data.length);
		OutputStream os = x.getResponseBody();
		os.write(data);
		os.close();
	}

	private static Map<String, String> params(String s) {
		Map<String, String> m = new HashMap<String, String>();
		if (s != null && !s.isEmpty())
			for (String kv : s.split("&")) {
				int i = kv.indexOf('=');
				if (i > 0)
					m.put(kv.substring(0, i), URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
			}
		return m;
	}

	/** 去掉查询串中的 page 参数，供下一页地址使用 */
	private static String strip(String query) {
		return query == null ? "" : query.replaceAll("(^|&)page=[^&]*", "");
	}

	private static int pageNo(Map<String, String> q) {
		try {
			return Math.max(1, Integer.parseInt(q.get("page")));
		} catch (Exception e) {
			return 1;
		}
	}

	private static StringBuilder ok() {
		return new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<response><code>0</code>");
	}

	private static String error(int code, String message) {
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<response><code>" + code + "</code><message>" + esc(message)
				+ "</message></response>";
	}

	private static void v(StringBuilder b, String k, String value) {
		b.append('<').append(k).append('>').append(esc(value)).append("</").append(k).append('>');
	}

	private static void item(StringBuilder b, String tag, String... kv) {
		b.append('<').append(tag).append('>');
		for (int i = 0; i < kv.length; i += 2)
			v(b, kv[i], kv[i + 1]);
		b.append("</").append(tag).append('>');
	}

	private static String esc(String s) {
		return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	private static boolean blank(String s) {
		return s == null || s.trim().isEmpty();
	}

	private static String time(long t, String pattern) {
		return new SimpleDateFormat(pattern).format(new Date(t));
	}

	/** 实际时钟（与客户端 Calendar 一致） */
	private static long now() {
		return Instant.now().toEpochMilli();
	}
}
