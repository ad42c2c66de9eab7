/*
 * Opens NewsActivity with a "page" extra (news, video, life, or "Video" in other letters) and
 * waits for rows to arrive through ScreenTestBase's waitFor. Row counts come from the adapter
 * inside the list's HeaderViewListAdapter, so the slide header and footers are not counted. The
 * news page adds category tabs and a slide header, pages further on scrolling to the end, and
 * reloads when a tab is tapped. The other pages have no header. Started screens are read with
 * next(), which checks the target class and returns the intent.
 */
package com.belvenix.mobile.zsxnclient.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.ViewGroup;
import android.widget.HeaderViewListAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.belvenix.mobile.utils.MyUtils;
import com.belvenix.mobile.zsxnclient.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class NewsActivityTest extends ScreenTestBase {
	/**
	 * The cast works only while the list holds a header or footer view, since ListView wraps its
	 * adapter only then; the video page has no header but still passes.
	 */
	static int count(ListView lv) {
		return ((HeaderViewListAdapter) lv.getAdapter()).getWrappedAdapter().getCount();
	}

	static NewsActivity open(String page) {
		return Robolectric.buildActivity(NewsActivity.class, new Intent().putExtra("page", page)).setup().get();
	}

	@Test
	public void newsPageListsPagesSwitchesCategoriesAndOpensItems() throws Exception {
		NewsActivity a = open("news");
		ListView lv = a.listView;
		// The first news page gives 5 rows. The slide header is built after the list, so both are
		// waited on.
		waitFor(() -> count(lv) == 5 && a._slideView != null && a._slideView.getChildCount() > 0);
		LinearLayout cats = a.findViewById(R.id.ll_category);
		assertEquals(2, cats.getChildCount());
		assertEquals("要闻", ((TextView) cats.getChildAt(0)).getText().toString());
		assertEquals(2, a._slideView.getAdapter().getCount());
		// The slide header is measured only after the list's pending layout finishes; it must keep
		// its 180dp height inside the list.
		waitFor(() -> !lv.isLayoutRequested());
		assertEquals(MyUtils.dip2px(a, 180), a._slideView.getHeight()); // the header keeps its height in the list
		// In a slide page, child 1 is the title text.
		ViewGroup slide = (ViewGroup) a._slideView.getChildAt(0);
		assertEquals("城市交通新变化", ((TextView) slide.getChildAt(1)).getText().toString());
		slide.performClick();
		assertEquals("102", next(a, VideoDetailActivity.class).getStringExtra("programId"));

		// Scrolling to the end fetches the next page, taking the count from 5 to 7.
		scrollToEnd(lv);
		waitFor(() -> count(lv) == 7);
		// The second tab's list has 2 rows. Returning to the first shows 7 again rather than its
		// first page of 5.
		cats.getChildAt(1).performClick();
		waitFor(() -> count(lv) == 2);
		cats.getChildAt(0).performClick();
		waitFor(() -> count(lv) == 7);

		// The slide header is position 0, so position 1 is the first item (101, an article) and
		// position 2 the second (102, a video with type news).
		lv.performItemClick(null, 1, 0);
		Intent i = next(a, NewsDetailActivity.class);
		assertEquals("101", i.getStringExtra("programId"));
		assertEquals("1", i.getStringExtra("categoryid"));
		lv.performItemClick(null, 2, 0);
		i = next(a, VideoDetailActivity.class);
		assertEquals("102", i.getStringExtra("programId"));
		assertEquals("news", i.getStringExtra("categoryType"));
		lv.performItemClick(null, 0, 0); // the slide header row
		assertNull(shadowOf(a).getNextStartedActivity());
	}

	@Test
	public void videoPageHasNoSlidesAndItsLastPageLoadsNoMore() throws Exception {
		NewsActivity a = open("video");
		waitFor(() -> count(a.listView) == 3);
		assertEquals("点播", ((TextView) a.findViewById(R.id.title_center_txt)).getText().toString());
		// The video page has no slide header, so its rows start at position 0.
		assertEquals(0, a.listView.getHeaderViewsCount());
		scrollToEnd(a.listView);
		// The video list is a single page; scrolling to its end shows no toast.
		assertNull(ShadowToast.getTextOfLatestToast());
		a.listView.performItemClick(null, 0, 0);
		Intent i = next(a, VideoDetailActivity.class);
		assertEquals("201", i.getStringExtra("programId"));
		assertEquals("video", i.getStringExtra("categoryType"));
	}

	@Test
	public void lifePageAndAPageNameInOtherLettersLoadTheirLists() throws Exception {
		NewsActivity life = open("life");
		waitFor(() -> count(life.listView) == 3);
		assertEquals("生活", ((TextView) life.findViewById(R.id.title_center_txt)).getText().toString());
		assertEquals(0, life.listView.getHeaderViewsCount());
		// "Video" in other letters still resolves to the video page, with its title and 3 rows.
		NewsActivity video = open("Video");
		waitFor(() -> count(video.listView) == 3);
		assertEquals("点播", ((TextView) video.findViewById(R.id.title_center_txt)).getText().toString());
	}

	@Test
	public void offlineTapsAreRefusedButSearchStillOpens() throws Exception {
		NewsActivity a = open("news");
		waitFor(() -> count(a.listView) == 5);
		// Offline, a category tap and an item tap are both refused with the no-network toast, and
		// neither queues a screen. Search is still opened without a network.
		shadowOf((ConnectivityManager) a.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		((LinearLayout) a.findViewById(R.id.ll_category)).getChildAt(1).performClick();
		a.listView.performItemClick(null, 1, 0);
		assertEquals(a.getString(R.string.msg_nonet), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(a).getNextStartedActivity());
		a.findViewById(R.id.btn_search).performClick();
		next(a, SearchActivity.class);
	}
}
