/*
 * Static helpers shared by the app's screens. Images are downloaded into folders under basepath,
 * written to a temp file first, and read back by file name. Other helpers start detail, web, video
 * and share screens through intents. Account, favorite and uploaded-draft data are stored in
 * ZsntDB tables, so ZsntDB must already be open (DataModule.load) before the storage methods run.
 * Draft attachments are packed into three parallel columns joined with "|", and
 * convertSingleObject fills public fields of plain objects from JSON by reflection.
 */
package com.belvenix.mobile.zsxnclient.model;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.widget.Toast;

import com.belvenix.mobile.utils.MyUtils;
import com.belvenix.mobile.utils.StringUtil;
import com.belvenix.mobile.zsxnclient.activity.CommentActivity;
import com.belvenix.mobile.zsxnclient.activity.NewsDetailActivity;
import com.belvenix.mobile.zsxnclient.activity.PictureDetailActivity;
import com.belvenix.mobile.zsxnclient.activity.VideoDetailActivity;
import com.belvenix.mobile.zsxnclient.activity.WebViewActivity;
import com.belvenix.mobile.zsxnclient.common.ZsntDB;
import com.weibo.sdk.android.Weibo;
import com.weibo.sdk.android.WeiboAuthListener;

import org.app.util.NetUtils;
import org.app.util.StreamUtils;
import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.math.BigDecimal;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 业务公共方法：本地图片缓存、页面跳转、视频播放、分享，以及账号、收藏、上传稿件的本地存储
 */
public class BusinessUtil {
	/**
	 * Root folder on external storage for all files this class writes.
	 */
	public static final String basepath = Environment.getExternalStorageDirectory() + "/zsxn";
	public static final String adDir = basepath + "/ad";	//广告图片目录
	public static final String bgDir = basepath + "/bg";	//主页背景图片目录
	/**
	 * Set by the home activity; null means the home screen is not running.
	 */
	public static Activity mainactivity;	//主页，未启动时为null

	private static final String MXPLAYER = "com.mxtech.videoplayer.ad";
	private static final String SINA_APP_KEY = "YOUR_SINA_APP_KEY";
	private static final String SINA_REDIRECT_URL = "http://www.tvportal.example/mc/sinacallback.php";
	/**
	 * SEP joins attachment values; SEP_REGEX is the escaped form split() needs, since "|" alone is
	 * a regex alternation.
	 */
	private static final String SEP = "|", SEP_REGEX = "\\|";	//稿件附件各列中的分隔符

	/* ---------------- 图片缓存 ---------------- */

	private static String imageName(String url) {
		// File name from the URL's last path segment, with every character other than letters,
		// digits, underscore, dot and minus replaced: "a/b/photo 1.jpg" gives "photo_1.jpg". Two
		// URLs with the same last segment share one file.
		return url.substring(url.lastIndexOf('/') + 1).replaceAll("[^\\w.-]", "_");
	}

	/** 目录中的图片，没有时返回null */
	public static Drawable getHomePageImg(String dir) {
		// listFiles() returns null when the folder is missing; its order is not defined, so with
		// several files any one of them may be returned.
		File[] files = new File(dir).listFiles();
		if (files != null) {
			for (File f : files) {
				Drawable d = Drawable.createFromPath(f.getPath());
				if (d != null) {
					return d;
				}
			}
		}
		return null;
	}

	public static boolean existImage(String url, String dir) {
		// Existence alone is checked; the name matches saveImage's final name, never its temp
		// file.
		return new File(dir, imageName(url)).exists();
	}

	/** 下载图片到目录，先写临时文件，完成后改名 */
	public static boolean saveImage(String url, String dir) {
		new File(dir).mkdirs();
		// Writing to a ".tmp" name means a partly downloaded image never has the final name that
		// existImage and getHomePageImg look for.
		File tmp = new File(dir, imageName(url) + ".tmp");
		HttpURLConnection conn = null;
		try {
			conn = NetUtils.openConnection(url);
			InputStream in = conn.getInputStream();
			OutputStream out = new FileOutputStream(tmp);
			StreamUtils.copy(in, out);
			out.close();
			in.close();
			// The rename is the success result, so true means the full file is in place.
			return tmp.renameTo(new File(dir, imageName(url)));
		} catch (Exception e) {
			e.printStackTrace();
			// On any failure only the temp file is removed; an older image with the final name is
			// left alone.
			tmp.delete();
			return false;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	public static void DeleteAllPic(String dir) {
		File[] files = new File(dir).listFiles();
		if (files != null) {
			for (File f : files) {
				f.delete();
			}
		}
	}

	/* ---------------- 页面跳转 ---------------- */

	private static void showDetail(Context context, Class<?> cls, Object programid, Object categoryid) {
		Intent intent = new Intent(context, cls);
		// Both ids are passed as text extras, whether given as int or String.
		intent.putExtra("programId", String.valueOf(programid));
		intent.putExtra("categoryid", String.valueOf(categoryid));
		context.startActivity(intent);
	}

	public static void showNewsDetail(Context context, int programid, int categoryid) {
		showDetail(context, NewsDetailActivity.class, programid, categoryid);
	}

	public static void showPictureDetail(Context context, int programid, int categoryid) {
		showDetail(context, PictureDetailActivity.class, programid, categoryid);
	}

	public static void showCommentDetail(Context context, String programid, String categoryid) {
		showDetail(context, CommentActivity.class, programid, categoryid);
	}

	/** categoryType为"news"时取新闻接口，其余取视频接口 */
	public static void showVideoDetail(Context context, int programid, int categoryid, String categoryType) {
		Intent intent = new Intent(context, VideoDetailActivity.class);
		intent.putExtra("programId", String.valueOf(programid));
		intent.putExtra("categoryid", String.valueOf(categoryid));
		// The detail screen picks its data source from categoryType.
		intent.putExtra("categoryType", categoryType);
		context.startActivity(intent);
	}

	public static void showUrl(Context context, String url) {
		showUrl(context, url, true);
	}

	/**
	 * 打开网页；不缩放的页面是应用页或论坛页，标题栏按页面显示
	 */
	public static void showUrl(Context context, String url, boolean supportzoom) {
		Intent intent = new Intent(context, WebViewActivity.class);
		intent.putExtra("url", url);
		// Zoom is sent as "1" or "0" rather than a boolean.
		intent.putExtra("supportzoom", supportzoom ? "1" : "0");
		if (!supportzoom) {
			// E.g. a non-zoom URL containing "forum.php" gives "bbs"; any other gives "app".
			intent.putExtra("curpage", url.indexOf("forum.php") != -1 ? "bbs" : "app");
		}
		context.startActivity(intent);
	}

	/* ---------------- 对话框 ---------------- */

	public static void showMsgDialog(Activity activity, String msg) {
		new AlertDialog.Builder(activity).setTitle("提示").setMessage(msg)
				.setPositiveButton("确定", null).create().show();
	}

	public static ProgressDialog getDownloadProgressDialog(Context context) {
		ProgressDialog pd = new ProgressDialog(context);
		pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		pd.setMax(100);
		pd.setMessage("正在下载...");
		return pd;
	}

	/* ---------------- 视频播放 ---------------- */

	/** 本地文件（"/..."或"file:/..."）转成file Uri，其余按网址解析 */
	private static Uri videoUri(String url) {
		if (url.startsWith("/") || url.startsWith("file:")) {
			return Uri.fromFile(new File(url.replaceFirst("^file:/*", "/")));
		}
		return Uri.parse(url);
	}

	private static boolean startVideo(Context context, String url, String pkg) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(videoUri(url), "video/*");
		// A null package lets any installed app that plays video match.
		intent.setPackage(pkg);
		// Checking first avoids ActivityNotFoundException when nothing can handle the intent;
		// false tells the caller to try something else.
		if (context.getPackageManager().resolveActivity(intent, 0) == null) {
			return false;
		}
		context.startActivity(intent);
		return true;
	}

	/**
	 * 优先用自带的MX播放器，没有时用任一视频播放器；都没有时向handler发送262
	 */
	public static void playVideo(Activity activity, String url, Handler handler) {
		// A null URL skips both attempts; otherwise the MXPLAYER package is tried first and any
		// player second, and 262 is sent only when both fail.
		if (url == null || !(startVideo(activity, url, MXPLAYER) || startVideo(activity, url, null))) {
			handler.sendEmptyMessage(262);
		}
	}

	/** 用系统中的视频播放器播放 */
	public static void playVideoBySysPlayer(Activity activity, String url) {
		if (!startVideo(activity, url, null)) {
			Toast.makeText(activity, "没有找到可用的视频播放器！", Toast.LENGTH_SHORT).show();
		}
	}

	/* ---------------- 账号 ---------------- */

	/** 只保留一个登录账号 */
	public static void saveUserInfo(String username, String password, String userid, String loginType) {
		ZsntDB db = ZsntDB.getInstance();
		// Clearing the table first keeps at most one account row.
		db.execSQL("delete from userinfo");
		// A null password is stored as an empty string.
		db.execSQL("insert into userinfo(username,password,userid,logintype) values(?,?,?,?)",
				new Object[] { username, password == null ? "" : password, userid, loginType });
	}

	private static String userColumn(String column) {
		String result = "";
		// Column is joined into the SQL text, so only fixed column names from this class may be
		// passed; the row with the highest sid is read.
		Cursor c = ZsntDB.getInstance().query("select " + column + " from userinfo order by sid desc limit 1", null);
		if (c != null) {
			// An empty table or a NULL value gives "".
			if (c.moveToFirst() && !c.isNull(0)) {
				result = c.getString(0);
			}
			c.close();
		}
		return result;
	}

	/** 登录的用户名，未登录时为"" */
	public static String getUsername() {
		return userColumn("username");
	}

	public static int getUserID() {
		// No account gives "", which parses to 0.
		return StringUtil.parseStrToInt(userColumn("userid"), 0);
	}

	/** normal、qq或weibo */
	public static String getLoginType() {
		return userColumn("logintype");
	}

	public static void deleteUserInfo() {
		ZsntDB.getInstance().execSQL("delete from userinfo");
	}

	/* ---------------- 收藏 ---------------- */

	public static boolean hasCollect(String newsid) {
		boolean result = false;
		// True when at least one favorite row has this newsid.
		Cursor c = ZsntDB.getInstance().query("select sid from collectinfo where newsid=?", new String[] { newsid });
		if (c != null) {
			result = c.moveToFirst();
			c.close();
		}
		return result;
	}

	/** 收藏详情页的数据（id、categoryid、categoryType、type、title、publishtime、thumburl、picnum） */
	public static void collectNews(Map<String, String> info) {
		// Deleting first keeps one row per newsid, so collecting the same item again replaces its
		// row rather than adding another.
		uncollectNews(info.get("id"));
		ZsntDB.getInstance().execSQL("insert into collectinfo(type,title,publishtime,thumburl,picnum,newsid,categoryid,categoryType)"
				+ " values(?,?,?,?,?,?,?,?)", new Object[] { info.get("type"), info.get("title"), info.get("publishtime"),
				info.get("thumburl"), info.get("picnum"), info.get("id"), info.get("categoryid"), info.get("categoryType") });
	}

	public static void uncollectNews(String newsid) {
		ZsntDB.getInstance().execSQL("delete from collectinfo where newsid=?", new Object[] { newsid });
	}

	/** 把全部收藏按时间倒序加入list */
	public static void getAllColllect(List<CollectInfo> list) {
		Cursor c = ZsntDB.getInstance().query("select type,title,publishtime,thumburl,picnum,newsid,categoryid,categoryType"
				+ " from collectinfo order by sid desc", null);
		if (c == null) {
			return;
		}
		// A fresh cursor starts before the first row, so moveToNext visits every row.
		while (c.moveToNext()) {
			CollectInfo ci = new CollectInfo();
			ci.type = c.getString(0);
			ci.title = c.getString(1);
			ci.publishtime = c.getString(2);
			ci.thumburl = c.getString(3);
			ci.picnum = c.getString(4);
			ci.newsid = c.getString(5);
			ci.categoryid = c.getString(6);
			ci.categoryType = c.getString(7);
			list.add(ci);
		}
		c.close();
	}

	/* ---------------- 上传稿件 ---------------- */

	private static final String UPLOAD_COLUMNS = "sid,title,description,contactname,contactphone,filetypes,filenames,thumbnames,updatestate,datetime";

	private static ArrayList<UploadInfo> queryUploadInfos(String where, String[] args) {
		ArrayList<UploadInfo> list = new ArrayList<UploadInfo>();
		// Where must be empty or begin with a space, as " where sid=?" does.
		Cursor c = ZsntDB.getInstance().query("select " + UPLOAD_COLUMNS + " from uploadinfo" + where + " order by sid desc", args);
		if (c == null) {
			return list;
		}
		while (c.moveToNext()) {
			UploadInfo ui = new UploadInfo();
			ui.setId(c.getInt(0));
			ui.setTitle(c.getString(1));
			ui.setDescription(c.getString(2));
			ui.setUserName(c.getString(3));
			ui.setUserPhone(c.getString(4));
			ArrayList<FileItem> files = new ArrayList<FileItem>();
			// An empty filenames column means no attachments; the other two columns are not read
			// then.
			if (!"".equals(c.getString(6))) {
				// The -1 limit keeps trailing empty values, so "a.jpg|" splits into two entries;
				// types and thumbnames must have at least as many entries as filenames.
				String[] types = c.getString(5).split(SEP_REGEX, -1);
				String[] names = c.getString(6).split(SEP_REGEX, -1);
				String[] thumbs = c.getString(7).split(SEP_REGEX, -1);
				for (int i = 0; i < names.length; i++) {
					FileItem fi = new FileItem();
					fi.setFiletype(types[i]);
					fi.setFilename(names[i]);
					fi.setThumbname(thumbs[i]);
					files.add(fi);
				}
			}
			ui.setFiles(files);
			ui.setUpdatestate(c.getString(8));
			ui.setDatetime(c.getString(9));
			list.add(ui);
		}
		c.close();
		return list;
	}

	/** 全部稿件，新的在前；没有时返回null */
	public static ArrayList<UploadInfo> loadUploadInfos() {
		ArrayList<UploadInfo> list = queryUploadInfos("", null);
		// No drafts gives null rather than an empty list, so callers must check for null.
		return list.size() == 0 ? null : list;
	}

	public static UploadInfo loadUploadInfoById(int id) {
		ArrayList<UploadInfo> list = queryUploadInfos(" where sid=?", new String[] { String.valueOf(id) });
		// Sid is unique per row, so the list holds at most one draft.
		return list.size() == 0 ? null : list.get(0);
	}

	/** 附件的类型、路径、缩略图三列 */
	private static String[] fileColumns(UploadInfo info) {
		// Builds the three "|"-joined columns in one pass so entry i of each belongs to the same
		// file: two files give "t1|t2", "n1|n2", "m1|m2"; no files give three empty strings. A "|"
		// inside a value would break the split on reading.
		StringBuilder types = new StringBuilder(), names = new StringBuilder(), thumbs = new StringBuilder();
		ArrayList<FileItem> files = info.getFiles();
		for (int i = 0; files != null && i < files.size(); i++) {
			String sep = i == 0 ? "" : SEP;
			types.append(sep).append(files.get(i).getFiletype());
			names.append(sep).append(files.get(i).getFilename());
			thumbs.append(sep).append(files.get(i).getThumbname());
		}
		return new String[] { types.toString(), names.toString(), thumbs.toString() };
	}

	/** 新增稿件，成功后把记录号写回info */
	public static void insertUploadInfo(UploadInfo info) {
		String[] f = fileColumns(info);
		ZsntDB db = ZsntDB.getInstance();
		// execSQL reports success; the id is looked up only after a successful insert.
		if (db.execSQL("insert into uploadinfo(title,description,contactname,contactphone,filetypes,filenames,thumbnames,updatestate)"
				+ " values(?,?,?,?,?,?,?,?)", new Object[] { info.getTitle(), info.getDescription(), info.getUserName(),
				info.getUserPhone(), f[0], f[1], f[2], info.getUpdatestate() })) {
			// The largest sid is taken to be the row just inserted.
			Cursor c = db.query("select max(sid) from uploadinfo", null);
			if (c != null) {
				if (c.moveToFirst()) {
					info.setId(c.getInt(0));
				}
				c.close();
			}
		}
	}

	public static void updateUploadInfo(UploadInfo info) {
		String[] f = fileColumns(info);
		// Info must carry the sid from insertUploadInfo or a load, or no row matches.
		ZsntDB.getInstance().execSQL("update uploadinfo set title=?,description=?,contactname=?,contactphone=?,"
				+ "filetypes=?,filenames=?,thumbnames=?,updatestate=? where sid=?", new Object[] { info.getTitle(),
				info.getDescription(), info.getUserName(), info.getUserPhone(), f[0], f[1], f[2], info.getUpdatestate(),
				info.getId() });
	}

	public static void deleteUplaodInfo(UploadInfo info) {
		ZsntDB.getInstance().execSQL("delete from uploadinfo where sid=?", new Object[] { info.getId() });
	}

	/* ---------------- JSON ---------------- */

	/**
	 * 按JSON对象的键填充target的同名public字段，嵌套对象和数组一并转换
	 */
	public static void convertSingleObject(Object target, String json) {
		try {
			fill(target, new JSONObject(json));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private static void fill(Object target, JSONObject jo) throws Exception {
		// getFields() gives every public field, including inherited ones.
		for (Field f : target.getClass().getFields()) {
			// Static and final fields are skipped; keys that are missing or JSON null leave the
			// field as it was.
			if (!Modifier.isStatic(f.getModifiers()) && !Modifier.isFinal(f.getModifiers())
					&& jo.has(f.getName()) && !jo.isNull(f.getName())) {
				f.set(target, jsonValue(f.getType(), jo.get(f.getName())));
			}
		}
	}

	private static Object jsonValue(Class<?> type, Object v) throws Exception {
		// Arrays are built element by element through the same conversion, so arrays of nested
		// objects work.
		if (type.isArray()) {
			JSONArray ja = (JSONArray) v;
			Object arr = Array.newInstance(type.getComponentType(), ja.length());
			for (int i = 0; i < ja.length(); i++) {
				Array.set(arr, i, jsonValue(type.getComponentType(), ja.get(i)));
			}
			return arr;
		}
		if (type == String.class) {
			// Any JSON value becomes its text, e.g. the number 5 becomes "5".
			return v.toString();
		}
		if (type == long.class) {
			// Accepts numbers or numeric text and drops any fraction: 12.9 gives 12.
			return new BigDecimal(v.toString()).longValue();
		}
		// Every other type is treated as a nested object: it needs a public no-argument
		// constructor and v must be a JSONObject. Other field types throw here, and
		// convertSingleObject then stops, leaving fields already set in place.
		Object obj = type.newInstance();
		fill(obj, (JSONObject) v);
		return obj;
	}

	/* ---------------- 第三方 ---------------- */

	/** 新浪微博授权，结果由listener收到 */
	public static void login2Sina(Activity activity, WeiboAuthListener listener) {
		// The Weibo SDK runs the authorization and reports success, error or cancel to listener.
		Weibo.getInstance(SINA_APP_KEY, SINA_REDIRECT_URL).authorize(activity, listener);
	}

	public static void share2Sina(Activity activity, String title, Bitmap bmp, String url) {
		share(activity, "com.sina.weibo", "新浪微博", title, bmp, url);
	}

	public static void share2WeiXin(Activity activity, String title, Bitmap bmp, String url) {
		share(activity, "com.tencent.mm", "微信", title, bmp, url);
	}

	/** 用分享Intent把标题、网址和图片交给指定的应用 */
	private static void share(Activity activity, String pkg, String appName, String title, Bitmap bmp, String url) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setPackage(pkg);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_SUBJECT, title);
		intent.putExtra(Intent.EXTRA_TEXT, title + " " + url);
		// share.jpg is overwritten on each share; with no bitmap, or if saving fails, only the
		// text is sent and the type stays text/plain.
		if (MyUtils.saveBitmap(bmp, basepath, "share.jpg")) {
			intent.setType("image/*");
			intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(basepath, "share.jpg")));
		}
		// Shows a "not installed" toast instead of starting the share when the target package has
		// no matching activity.
		if (activity.getPackageManager().resolveActivity(intent, 0) == null) {
			Toast.makeText(activity, "您还没有安装" + appName + "客户端！", Toast.LENGTH_SHORT).show();
			return;
		}
		activity.startActivity(intent);
	}
}
