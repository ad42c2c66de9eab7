/*
 * Opens NewsDetailActivity for a programId with categoryid 1 and waits until the article is handed
 * to the WebView through loadDataWithBaseURL. The tests then work the font, favourite, share and
 * comment buttons through ScreenTestBase's popup, install and next helpers. The chosen text size
 * carries over to the next article opened. Favourite state is read back through BusinessUtil.
 */
package com.belvenix.mobile.zsxnclient.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.belvenix.mobile.zsxnclient.R;
import com.belvenix.mobile.zsxnclient.model.BusinessUtil;
import com.belvenix.mobile.zsxnclient.model.CollectInfo;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

public class NewsDetailActivityTest extends ScreenTestBase {
	/**
	 * The article counts as loaded once the shadow WebView records a loadDataWithBaseURL call.
	 */
	static WebView open(String id) throws Exception {
		NewsDetailActivity a = Robolectric.buildActivity(NewsDetailActivity.class,
				new Intent().putExtra("programId", id).putExtra("categoryid", "1")).setup().get();
		WebView wv = a.findViewById(R.id.webview);
		waitFor(() -> shadowOf(wv).getLastLoadDataWithBaseURL() != null);
		return wv;
	}

	@Test
	public void articleTextSizeFavouriteShareAndComments() throws Exception {
		WebView wv = open("101");
		Activity a = (Activity) wv.getContext();
		assertTrue(shadowOf(wv).getLastLoadDataWithBaseURL().data.contains("会议总结了全年工作"));
		// Choosing the big size sets LARGER here, and article 103, opened afterwards, starts with
		// LARGER too.
		popup(a, R.id.btn_font, R.id.btn_big);
		assertEquals(WebSettings.TextSize.LARGER, wv.getSettings().getTextSize());
		assertEquals(WebSettings.TextSize.LARGER, open("103").getSettings().getTextSize());

		View fav = a.findViewById(R.id.btn_collect);
		// The first click stores the article with its title and type news; the second click
		// removes it.
		fav.performClick();
		assertEquals(a.getString(R.string.collect_success), ShadowToast.getTextOfLatestToast());
		List<CollectInfo> list = new ArrayList<CollectInfo>();
		BusinessUtil.getAllColllect(list);
		assertEquals("市政府召开年度工作会议", list.get(0).title);
		assertEquals("news", list.get(0).type);
		fav.performClick();
		assertFalse(BusinessUtil.hasCollect("101"));

		// Registers an app under that package for image sends. The share intent is then addressed
		// to it, with the article link (newsid=101) in the text and a picture stream.
		install("com.sina.weibo", Intent.ACTION_SEND, "image/*");
		popup(a, R.id.btn_share, R.id.btn_share_sina);
		Intent share = shadowOf(a).getNextStartedActivity();
		assertEquals("com.sina.weibo", share.getPackage());
		assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("getnewspage.php?newsid=101"));
		assertTrue(share.hasExtra(Intent.EXTRA_STREAM));
		// The other share target has no app registered, so a not-installed toast is shown instead
		// of an intent.
		popup(a, R.id.btn_share, R.id.btn_share_weixin);
		assertEquals("您还没有安装微信客户端！", ShadowToast.getTextOfLatestToast());

		a.findViewById(R.id.btn_comment).performClick();
		assertEquals("101", next(a, CommentActivity.class).getStringExtra("programId"));
	}

	@Test
	public void aMissingArticleCannotBeFavoured() throws Exception {
		// Article 999 does not exist, so the favourite click shows no toast and stores nothing.
		Activity a = (Activity) open("999").getContext();
		a.findViewById(R.id.btn_collect).performClick();
		assertNull(ShadowToast.getTextOfLatestToast());
		assertFalse(BusinessUtil.hasCollect("999"));
	}
}
