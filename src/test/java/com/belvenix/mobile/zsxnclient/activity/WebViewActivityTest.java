/*
 * Tests the in-app web page screen. page taps a main-screen button and builds WebViewActivity from
 * the Intent that tap started; title reads the centred header text. link pulls an href out of the
 * apps page as fetched through WAPI, so the tests use links the portal actually serves. The first
 * test follows an in-site link and checks that back steps through history before btn_back
 * finishes. The second covers tel: links behind a confirm dialog, live stream links handed to a
 * video player, and image links opened with ACTION_VIEW.
 */
package com.belvenix.mobile.zsxnclient.activity;

import static com.belvenix.mobile.zsxnclient.activity.ScreenTestBase.installPlayer;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.belvenix.mobile.zsxnclient.PortalTestBase;
import com.belvenix.mobile.zsxnclient.R;
import com.belvenix.mobile.zsxnclient.model.WAPI;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class WebViewActivityTest extends PortalTestBase {
	/**
	 * The URL the apps button loads, also fetched directly by link to find real links.
	 */
	private static final String APPS = "http://www.tvportal.example/mc/xnweb/index.php";

	/** The page the main screen's button opens. */
	private static WebViewActivity page(MainActivity m, int button) {
		m.findViewById(button).performClick();
		return Robolectric.buildActivity(WebViewActivity.class, shadowOf(m).getNextStartedActivity()).setup().get();
	}

	private static String title(WebViewActivity a) {
		return ((TextView) a.findViewById(R.id.title_center_txt)).getText().toString();
	}

	/** A link of the apps page as the portal serves it. */
	private static String link(String start) {
		Matcher m = Pattern.compile("href=\"(" + Pattern.quote(start) + "[^\"]*)\"").matcher(WAPI.get_content_from_remote_url(APPS));
		// Asserting find() first gives a clear failure instead of the IllegalStateException
		// group() throws after a failed match.
		assertTrue(m.find());
		return m.group(1);
	}

	@Test
	public void appsPageLinkLoadsInPlaceAndBackWalksHistory() throws Exception {
		WebViewActivity a = page(Robolectric.buildActivity(MainActivity.class).setup().get(), R.id.btn_apps);
		WebView web = a.findViewById(R.id.webview);
		ShadowWebView sw = shadowOf(web);
		assertEquals("应用推荐", title(a));
		assertEquals(APPS, sw.getLastLoadedUrl());
		// History is filled by hand with pushEntryToHistory so the back key has an earlier entry
		// to return to.
		sw.pushEntryToHistory(APPS);
		String forum = "http://www.tvportal.example" + link("/forum");
		// True means the client handled the URL itself, loading it in the same WebView, as the
		// next line checks.
		assertTrue(sw.getWebViewClient().shouldOverrideUrlLoading(web, forum));
		assertEquals(forum, sw.getLastLoadedUrl());
		sw.pushEntryToHistory(forum);
		// With history present, back must go back to APPS and leave the activity running; btn_back
		// then finishes it.
		a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(APPS, web.getOriginalUrl());
		assertFalse(a.isFinishing());
		a.findViewById(R.id.btn_back).performClick();
		assertTrue(a.isFinishing());
	}

	@Test
	public void forumTitleTelAsksM3u8ToSystemPlayerImagesToBrowser() throws Exception {
		MainActivity m = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertEquals("论坛", title(page(m, R.id.btn_bbs)));
		WebViewActivity a = page(m, R.id.btn_apps);
		WebView web = a.findViewById(R.id.webview);
		WebViewClient client = shadowOf(web).getWebViewClient();

		String tel = link("tel:");
		for (int button = 1; button >= 0; button--) { // cancel, then confirm
			client.shouldOverrideUrlLoading(web, tel);
			AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
			// The dialog's button row is reached as the parent of the view with id 0, and the
			// row's parent's second child holds the message, which must show the number.
			ViewGroup buttons = (ViewGroup) d.findViewById(0).getParent();
			assertTrue(((TextView) ((ViewGroup) buttons.getParent()).getChildAt(1)).getText().toString().contains("02812345678"));
			buttons.getChildAt(button).performClick();
			assertFalse(d.isShowing());
			Intent call = shadowOf(a).getNextStartedActivity();
			// Cancel starts nothing; confirm starts ACTION_CALL carrying the tel: URL unchanged.
			if (button == 1)
				assertNull(call);
			else
				assertEquals(Intent.ACTION_CALL + " " + tel, call.getAction() + " " + call.getDataString());
		}

		String live = link("http://live.");
		// With no player installed, the stream link only shows a toast.
		client.shouldOverrideUrlLoading(web, live);
		assertEquals("没有找到可用的视频播放器！", ShadowToast.getTextOfLatestToast());
		installPlayer();
		client.shouldOverrideUrlLoading(web, live);
		Intent play = shadowOf(a).getNextStartedActivity();
		assertEquals(live + " video/* null", play.getDataString() + " " + play.getType() + " " + play.getPackage());
		assertEquals(APPS, shadowOf(web).getLastLoadedUrl());

		// An image URL is opened with ACTION_VIEW rather than loaded in the page.
		client.shouldOverrideUrlLoading(web, "http://www.tvportal.example/files/live.png");
		Intent view = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW + " http://www.tvportal.example/files/live.png", view.getAction() + " " + view.getDataString());
	}
}
