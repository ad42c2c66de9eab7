/*
 * Covers the static helpers of org.app.util against one Activity. The areas are font replacement
 * on inflated views, and the spans, face-image lists and HTML and list conversions in Tools. It
 * also checks a timer, webview cache removal, network type, and the file, drawable and storage
 * utilities, some of which fetch images from the test server.
 */
package org.app.util;

import static org.junit.Assert.*;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.text.Spannable;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.view.View;
import android.widget.TextView;

import com.belvenix.mobile.zsxnclient.R;
import com.javgame.simplehall.support.NoLineClickSpan;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import org.app.ServerTestBase;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowEnvironment;

public class HelpersTest extends ServerTestBase {
	/**
	 * JUnit makes a new instance per test, so each test gets its own activity.
	 */
	private final Activity a = Robolectric.buildActivity(Activity.class).setup().get();

	@Test
	public void commentShownInFontWithLinksFacesAndHighlight() throws Exception {
		// After this call, the inflated title must use the font1.jpg typeface while the back
		// button keeps a different one.
		LayoutInflaterUtil.changeDefaultTextViewStytle(a);
		View page = a.getLayoutInflater().inflate(R.layout.aboutactivity, null);
		TextView tv = page.findViewById(R.id.title_center_txt);
		assertTrue(Shadows.shadowOf(tv.getTypeface()).getFontDescription().getFamilyName().endsWith("font1.jpg"));
		assertFalse(((TextView) page.findViewById(R.id.btn_back)).getTypeface() == tv.getTypeface());
		String html = "<a href=\"http://news.example/1\">看新闻</a>，新闻<img src=\"face/3.gif\"/>";
		Spannable s = (Spannable) Tools.getSpanHighText(a, html, "新闻");
		// Tags are dropped: the link text, the comma, the second keyword, then U+FFFC standing for
		// the image.
		assertEquals("看新闻，新闻\uFFFC", s.toString());
		NoLineClickSpan link = s.getSpans(0, s.length(), NoLineClickSpan.class)[0];
		// The link span covers exactly the 3 characters of the link text.
		assertEquals(3, s.getSpanEnd(link) - s.getSpanStart(link));
		ForegroundColorSpan[] red = s.getSpans(0, s.length(), ForegroundColorSpan.class);
		// Both occurrences of the keyword are highlighted red. The second starts at 4, after the
		// link text and the comma.
		assertEquals(2, red.length);
		assertEquals(Color.RED, red[0].getForegroundColor());
		assertEquals(4, s.getSpanStart(red[1]));
		Rect face = s.getSpans(0, s.length(), ImageSpan.class)[0].getDrawable().getBounds();
		// The face drawable needs non-empty bounds, or the ImageSpan would draw nothing.
		assertTrue(face.toString(), face.width() > 0 && face.height() > 0);
		// the keyword is plain text, brackets included
		Spannable k = (Spannable) Tools.getSpanHighText(a, "f(x) = [1", "(x) = [");
		// If the brackets were treated as regex syntax the keyword would not match as typed. A
		// span at 1 shows it is searched literally.
		assertEquals(1, k.getSpanStart(k.getSpans(0, k.length(), ForegroundColorSpan.class)[0]));
		link.onClick(tv);
		assertEquals(Uri.parse("http://news.example/1"), Shadows.shadowOf(a).getNextStartedActivity().getData());
		// Only face/ image tags are collected, in order, and b.png is skipped. getNamesmap maps
		// each tag to its face number.
		Tools.setNames(html + "<img src=\"face/12.gif\"/><img src=\"b.png\"/>");
		assertEquals(Arrays.asList("<img src=\"face/3.gif\"/>", "<img src=\"face/12.gif\"/>"), Tools.getNames());
		assertEquals("12", Tools.getNamesmap().get("<img src=\"face/12.gif\"/>"));
	}

	@Test
	public void htmlAndListConversions() {
		String text = "a<b>&\"c\"\n";
		// Besides the four entity escapes, a newline becomes <br>, and decodeHtml reverses both
		// exactly.
		assertEquals("a&lt;b&gt;&amp;&quot;c&quot;<br>", Tools.encodeHtml(text));
		assertEquals(text, Tools.decodeHtml(Tools.encodeHtml(text)));
		// Decoding is single-pass: &amp;lt; gives &lt; rather than <, and &nbsp; becomes a plain
		// space.
		assertEquals("&lt; ", Tools.decodeHtml("&amp;lt;&nbsp;"));
		assertEquals(4, Tools.getPrefixName("face/3.gif"));
		assertEquals(1, Tools.getPrefixName("face/smile.gif"));
		assertEquals("1,2,3", Tools.list2String(new ArrayList<>(Arrays.asList(1, 2, 3))));
		// An empty list gives null, not an empty string.
		assertNull(Tools.list2String(new ArrayList<Integer>()));
		// Empty items are skipped and the numbers are appended to the list passed in. A blank
		// string gives null.
		assertEquals(Arrays.asList(9, 1, 2), Tools.string2List("1,,2", new ArrayList<>(Arrays.asList(9))));
		assertNull(Tools.string2List(" ", new ArrayList<Integer>()));
		assertEquals(Arrays.asList("a", "b"), Tools.array2string(new String[] { "a", "b" }));
		assertTrue(Tools.array2string(null).isEmpty());
		ArrayList<Integer> bind = new ArrayList<>(Arrays.asList(1, 2, 2, 3));
		// Keeps only the elements found in the second list, duplicates included, in their original
		// order.
		Tools.parseBindString(bind, Arrays.asList(2, 5));
		assertEquals(Arrays.asList(2, 2), bind);
	}

	@Test
	public void timerWebviewCacheAndNetworkType() throws Exception {
		int[] ticks = { 0 };
		// The handler counts messages, and the wait needs only the first one to arrive.
		Tools.startTimer(new Handler(Looper.getMainLooper(), m -> ++ticks[0] > 0), 50);
		await(() -> ticks[0] == 1);
		// A webview.db database is created so the clearing call has something to remove.
		a.openOrCreateDatabase("webview.db", 0, null).close();
		Tools.clearWebviewCacheFiles(a, null);
		assertFalse(Arrays.asList(a.databaseList()).contains("webview.db"));
		// no mobile radio, wifi off
		ConnectivityManager cm = (ConnectivityManager) a.getSystemService(Context.CONNECTIVITY_SERVICE);
		Shadows.shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
		// getNetworkType is an instance method, hence new Tools().
		assertEquals("none", new Tools().getNetworkType(a));
	}

	@Test
	public void filesDrawablesAndCard() throws Exception {
		File png = tmp.newFile("a.png"), dir = new File(tmp.getRoot(), "d/e");
		try (InputStream in = NetUtils.getInputStream(url("/img?w=8&h=4")); FileOutputStream out = new FileOutputStream(png)) {
			StreamUtils.copy(in, out);
		}
		// Creates d/e, including its missing parent d.
		FileUtils.checkFile(dir.getPath());
		assertTrue(FileUtils.isFileExists(dir.getPath()) && dir.isDirectory());
		FileUtils.copyFile(png, new File(dir, "b.png"));
		assertArrayEquals(Files.readAllBytes(png.toPath()), Files.readAllBytes(new File(dir, "b.png").toPath()));
		// Width 8 and height 4 come from the server image copied byte for byte.
		assertEquals(8, ((BitmapDrawable) DrawableUtil.getFromLocalURI(a, Uri.fromFile(new File(dir, "b.png")))).getBitmap().getWidth());
		assertEquals(4, ((BitmapDrawable) DrawableUtil.getFromNetUri(url("/img?w=8&h=4"))).getBitmap().getHeight());
		// A 404 with no body must give null rather than throw.
		assertNull(DrawableUtil.getFromNetUri(url("/r?s=404")));
		// deleteFile empties a directory (subdirectories too) and keeps it; deleteDirectory removes it
		File top = new File(tmp.getRoot(), "d");
		assertTrue(FileUtils.deleteFile(top));
		assertTrue(top.isDirectory() && top.list().length == 0);
		// Recreates d/e so deleteDirectory has a non-empty tree to remove.
		FileUtils.checkFile(dir.getPath());
		assertTrue(FileUtils.deleteDirectory(top));
		assertFalse(top.exists());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		assertTrue(SDCardUtils.isSDCardAvaiable() && Tools.hasSDCard());
		// Read-only storage counts as unavailable for both helpers.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED_READ_ONLY);
		assertFalse(SDCardUtils.isSDCardAvaiable() || Tools.hasSDCard());
	}
}
