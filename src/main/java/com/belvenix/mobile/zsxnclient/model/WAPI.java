/*
 * Wraps every portal call. The builders join BASE with a script name and form-encoded parameters,
 * request sends them over HttpURLConnection, and the parse methods turn the XML reply into maps
 * and model lists. All parsing goes through parse, which walks the root's direct children once;
 * entries keeps only those with one tag name, and fill copies each child value onto the model
 * field of the same name by reflection. Network and parse errors never reach callers: request
 * returns "" and parse stops, leaving whatever it had already filled.
 */
package com.belvenix.mobile.zsxnclient.model;

import android.content.Context;
import android.util.Xml;

import org.app.util.StreamUtils;
import org.xmlpull.v1.XmlPullParser;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 门户接口：请求门户地址并解析其应答。
 * 应答统一为 &lt;response&gt;：叶子元素（code、message、nextpage……）为标量，
 * 含子元素的 item、recommend、relation 为列表项，子元素名即模型字段名；picture 为图片地址。
 */
public class WAPI {
	/**
	 * Every endpoint is appended to this prefix, so it must end with a slash.
	 */
	private static final String BASE = "http://www.tvportal.example/mc/";
	/**
	 * In milliseconds, used for both the connect and the read timeout.
	 */
	private static final int TIMEOUT = 20000;

	/**
	 * GET 读取地址内容（UTF-8），地址为空或请求失败时返回 ""
	 */
	public static String get_content_from_remote_url(String url) {
		return request(url, null);
	}

	public static void save_to_private_file(Context context, String content, String filename) {
		try {
			// MODE_PRIVATE replaces any existing file of that name in the app's private storage;
			// errors are only printed.
			FileOutputStream fos = context.openFileOutput(filename, Context.MODE_PRIVATE);
			fos.write(content.getBytes("UTF-8"));
			fos.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static String get_search_list_url(String keywords) {
		// Returns a GET url rather than content; form percent-encodes the keyword as UTF-8.
		return BASE + "search.php?" + form("keyword", keywords);
	}

	public static String getLoginResult(String username, String password) {
		// The credentials travel in the POST body, not in the url.
		return request(BASE + "login.php", form("username", username, "password", password));
	}

	public static String getotherLoginResult(String loginType, String username, String uid) {
		return request(BASE + "otherlogin.php", form("type", loginType, "username", username, "uid", uid));
	}

	public static String getRegisterResult(String username, String password, String email) {
		return request(BASE + "register.php", form("username", username, "password", password, "email", email));
	}

	public static String getChangePwdResult(String username, String oldpwd, String newpwd) {
		return request(BASE + "changepwd.php", form("username", username, "oldpwd", oldpwd, "newpwd", newpwd));
	}

	public static String getCommentComitResult(String newsid, String categoryid, String username, String userid, String content) {
		return request(BASE + "comment.php", form("newsid", newsid, "categoryid", categoryid, "username", username,
				"userid", userid, "content", content));
	}

	public static String getServerInfoResult() {
		return request(BASE + "serverinfo.php", null);
	}

	/**
	 * @param pushtime 调用方已做 URL 编码的上次消息时间
	 */
	public static String getPushInfoResult(String pushtime, String imei) {
		// pushtime is inserted as it is while form encodes imei, because encoding pushtime here
		// would encode it twice.
		return request(BASE + "push.php?pushtime=" + pushtime + "&" + form("imei", imei), null);
	}

	public static String get_content_from_subscribe_url(String imei) {
		return request(BASE + "subscribe.php?" + form("imei", imei), null);
	}

	/**
	 * 提交本机订阅的栏目id（逗号分隔）
	 */
	public static String get_content_from_commit_subscribe_url(String imei, List<SubscribeInfo> list) {
		StringBuilder ids = new StringBuilder();
		for (SubscribeInfo si : list) {
			// Only entries whose subscribe is exactly "yes" are sent. For example, subscribed ids
			// 3 and 7 are sent as ids=3%2C7 once form encodes the comma.
			if ("yes".equals(si.subscribe))
				ids.append(ids.length() > 0 ? "," : "").append(si.id);
		}
		return request(BASE + "subscribecommit.php", form("imei", imei, "ids", ids.toString()));
	}

	public static int get_version_info(Map<String, String> map) {
		// Scalars such as code, message, url and version land in the caller's map. A failed
		// request gives empty content, which leaves code out of the map and makes this return 1.
		parse(request(BASE + "getversion.php", null), map, null);
		return "0".equals(map.get("code")) ? 0 : 1;
	}

	public static void parse_ucenter_result(String content, Map<String, String> map) {
		// This and the parsers below copy only leaf elements into map; with entries null, elements
		// that have children are dropped.
		parse(content, map, null);
	}

	public static void parse_comment_comit_result(String content, Map<String, String> map) {
		parse(content, map, null);
	}

	public static void parse_server_info_result(String content, Map<String, String> map) {
		parse(content, map, null);
	}

	public static void parse_push_result(String content, Map<String, String> map) {
		parse(content, map, null);
	}

	public static void parse_commit_subscribe_detail_list_content(String content, Map<String, String> map) {
		parse(content, map, null);
	}

	public static void parse_upload_result(String content, Map<String, String> map) {
		parse(content, map, null);
	}

	/**
	 * 首页：头条、幻灯及背景、广告图片（bgimage、image、duration 放入 imgInfo）
	 * @return 0 成功
	 */
	public static int parse_home_content(String content, List<NewsInfo> newsList, List<RecommendInfo> recommendList,
			Map<String, String> imgInfo) {
		parse_news_entries(content, imgInfo, newsList, recommendList);
		// The home response carries its code in the same map as the image info.
		return "0".equals(imgInfo.get("code")) ? 0 : 1;
	}

	public static int parse_category_content(String content, List<CategoryInfo> categoryList) {
		Map<String, String> map = new HashMap<String, String>();
		// Only item elements become categories; the code is read from the scalars gathered during
		// the same pass.
		for (Map<String, String> e : entries(content, map, "item"))
			categoryList.add(fill(new CategoryInfo(), e));
		return "0".equals(map.get("code")) ? 0 : 1;
	}

	/**
	 * 分类列表的一页；recommendList 不为空时收集幻灯，下一页地址记入 category
	 */
	public static void parse_category_detail_list_content(String content, List<NewsInfo> dataList,
			List<RecommendInfo> recommendList, CategoryInfo category) {
		Map<String, String> map = new HashMap<String, String>();
		parse_news_entries(content, map, dataList, recommendList);
		// Always overwrites the stored address; a response with no nextpage stores "", replacing
		// the old one.
		category.setNextpage(nextpage(map));
	}

	/**
	 * item 放入 newsList；recommendList 不为空时 recommend 放入 recommendList；标量放入 map
	 */
	private static void parse_news_entries(String content, Map<String, String> map, List<NewsInfo> newsList,
			List<RecommendInfo> recommendList) {
		List<Map<String, String>> entries = new ArrayList<Map<String, String>>();
		parse(content, map, entries);
		for (Map<String, String> e : entries) {
			// Entries are told apart by the element name that parse keeps under the "#" key.
			if ("item".equals(e.get("#")))
				newsList.add(fill(new NewsInfo(), e));
			else if (recommendList != null && "recommend".equals(e.get("#")))
				recommendList.add(fill(new RecommendInfo(), e));
		}
	}

	public static void parse_search_list_content(String content, List<NewsInfo> dataList, CategoryInfo nextPageInfo) {
		Map<String, String> map = new HashMap<String, String>();
		for (Map<String, String> e : entries(content, map, "item"))
			dataList.add(fill(new NewsInfo(), e));
		nextPageInfo.setNextpage(nextpage(map));
	}

	/**
	 * @return 正文 html
	 */
	public static String parse_news_detail_content(String content, Map<String, String> newsInfo) {
		parse(content, newsInfo, null);
		// Detail fields come as leaf elements, so the whole detail lands in newsInfo; content is
		// also returned, as "" when it is absent.
		return value(newsInfo, "content");
	}

	/**
	 * @return 正文 html
	 */
	public static String parse_video_detail_content(String content, Map<String, String> newsInfo,
			List<RelationInfo> relationInfos) {
		// The detail's scalars go into newsInfo, while relation elements become RelationInfo
		// objects.
		for (Map<String, String> e : entries(content, newsInfo, "relation"))
			relationInfos.add(fill(new RelationInfo(), e));
		return value(newsInfo, "content");
	}

	/**
	 * @return 图集标题，没有时为 null
	 */
	public static String parse_picture_detail_content(String content, List<String> picUrlList, Map<String, String> newsInfo) {
		// Each picture element is a leaf, so its url is the text that parse keeps under #text.
		for (Map<String, String> e : entries(content, newsInfo, "picture"))
			picUrlList.add(e.get("#text"));
		return newsInfo.get("title");
	}

	/**
	 * @return 下一页地址，没有时为 ""
	 */
	public static String parse_comment_detail_content(String content, List<CommentInfo> commentInfos) {
		Map<String, String> map = new HashMap<String, String>();
		for (Map<String, String> e : entries(content, map, "item"))
			commentInfos.add(fill(new CommentInfo(), e));
		return nextpage(map);
	}

	public static void parse_live_list_content(String content, List<LiveInfo> liveList) {
		// The scalar map is thrown away here, so the response code is not checked.
		for (Map<String, String> e : entries(content, new HashMap<String, String>(), "item"))
			liveList.add(fill(new LiveInfo(), e));
	}

	public static void parse_xnlive_list_content(String content, List<XNLiveInfo> xnLiveList) {
		for (Map<String, String> e : entries(content, new HashMap<String, String>(), "item"))
			xnLiveList.add(fill(new XNLiveInfo(), e));
	}

	public static void parse_subscribe_detail_list_content(String content, List<SubscribeInfo> dataList) {
		for (Map<String, String> e : entries(content, new HashMap<String, String>(), "item"))
			dataList.add(fill(new SubscribeInfo(), e));
	}

	private static String nextpage(Map<String, String> map) {
		return value(map, "nextpage");
	}

	/**
	 * Turns a missing key into "", so callers need no null check.
	 */
	private static String value(Map<String, String> map, String key) {
		String s = map.get(key);
		return s == null ? "" : s;
	}

	/**
	 * 解析 &lt;response&gt;：叶子元素放入 map；根下每个元素（"#" 为元素名，叶子的文字在 "#text"）
	 * 放入 entries。entries 为 null 时只取标量。
	 */
	private static void parse(String content, Map<String, String> map, List<Map<String, String>> entries) {
		// Empty content, which is what request returns on failure, leaves map and entries
		// untouched.
		if (content == null || content.length() == 0)
			return;
		try {
			XmlPullParser p = Xml.newPullParser();
			p.setInput(new StringReader(content));
			for (int ev = p.getEventType(); ev != XmlPullParser.END_DOCUMENT; ev = p.next()) {
				// Only start tags at depth 2, the root's direct children, begin an entry; the root
				// itself is at depth 1.
				if (ev != XmlPullParser.START_TAG || p.getDepth() != 2)
					continue;
				Map<String, String> e = new HashMap<String, String>();
				String name = p.getName();
				StringBuilder text = new StringBuilder();
				// Reads up to the element's own end tag at depth 2. nextText takes each
				// grandchild's text and end tag, so a grandchild that has child elements makes it
				// throw, which ends the whole parse.
				while ((ev = p.next()) != XmlPullParser.END_TAG || p.getDepth() > 2) {
					if (ev == XmlPullParser.TEXT)
						text.append(p.getText());
					else if (ev == XmlPullParser.START_TAG)
						e.put(p.getName(), p.nextText());
				}
				// An element with no children is a scalar: its text goes into map and also under
				// #text for list callers. For example, <code>0</code> gives code=0 in map and the
				// entry {#text=0, #=code}.
				if (e.isEmpty()) {
					// A repeated leaf name overwrites the earlier value in map.
					map.put(name, text.toString());
					e.put("#text", text.toString());
				}
				e.put("#", name);
				if (entries != null)
					entries.add(e);
			}
		} catch (Exception e) {
			// Malformed XML stops parsing here, keeping whatever was already added to map and
			// entries.
			e.printStackTrace();
		}
	}

	/**
	 * 取出名为 tag 的列表项
	 */
	private static List<Map<String, String>> entries(String content, Map<String, String> map, String tag) {
		List<Map<String, String>> entries = new ArrayList<Map<String, String>>();
		parse(content, map, entries);
		List<Map<String, String>> result = new ArrayList<Map<String, String>>();
		for (Map<String, String> e : entries) {
			if (tag.equals(e.get("#")))
				result.add(e);
		}
		return result;
	}

	/**
	 * 按字段名把列表项的值填入模型（int 字段转换数字）
	 */
	private static <T> T fill(T o, Map<String, String> e) {
		for (Map.Entry<String, String> f : e.entrySet()) {
			try {
				// getDeclaredField sees only fields declared on the model's own class, not
				// inherited ones; keys with no such field, such as # and #text, land in the catch.
				Field field = o.getClass().getDeclaredField(f.getKey());
				// Needed for private fields such as those of CategoryInfo and LiveInfo, which have
				// no setters.
				field.setAccessible(true);
				// An int field gets the trimmed text parsed, so " 12 " becomes 12. Any other field
				// gets the raw string, so set throws for a field that is neither String nor int
				// and that value is skipped.
				field.set(o, field.getType() == int.class ? Integer.valueOf(f.getValue().trim()) : f.getValue());
			} catch (Exception ex) {
				// 模型没有该字段或数字格式不对时忽略
			}
		}
		return o;
	}

	/**
	 * 表单编码：键、值交替
	 */
	private static String form(String... kv) {
		StringBuilder sb = new StringBuilder();
		try {
			for (int i = 0; i < kv.length; i += 2) {
				// Keys are appended without encoding and only values go through URLEncoder, with
				// null sent as empty; for example, ("u", null, "p", "a b") gives u=&p=a+b.
				sb.append(i > 0 ? "&" : "").append(kv[i]).append('=')
						.append(URLEncoder.encode(kv[i + 1] == null ? "" : kv[i + 1], "UTF-8"));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return sb.toString();
	}

	/**
	 * post 为 null 时 GET，否则以表单 POST；失败返回 ""
	 */
	private static String request(String url, String post) {
		// A null url returns at once without opening a connection.
		if (url == null)
			return "";
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(TIMEOUT);
			conn.setReadTimeout(TIMEOUT);
			// Any non-null post switches to POST, even an empty one.
			if (post != null) {
				conn.setDoOutput(true);
				conn.setRequestMethod("POST");
				conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
				OutputStream os = conn.getOutputStream();
				os.write(post.getBytes("UTF-8"));
				os.close();
			}
			// Any status other than 200 gives "", the same as a network error, so callers cannot
			// tell the two apart.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK)
				return "";
			InputStream is = conn.getInputStream();
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			StreamUtils.copy(is, bos);
			is.close();
			// The body is always decoded as UTF-8, whatever charset the server declares.
			return new String(bos.toByteArray(), "UTF-8");
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		} finally {
			// Runs on every path once the connection is open, including the early return on a bad
			// status.
			if (conn != null)
				conn.disconnect();
		}
	}
}
