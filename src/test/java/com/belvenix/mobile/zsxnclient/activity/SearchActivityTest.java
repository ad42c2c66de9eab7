/*
 * Tests the search screen against the portal. A keyword search fills a paged list, an idle scroll
 * at the footer loads the next page, and rows open detail screens chosen by content type. Private
 * helpers type a keyword and press search, read a row title from a freshly built adapter view, and
 * click a row to report the started screen with its extras. One test starts a second search while
 * the first page load is still running and checks that only the second search's rows remain.
 */
package com.belvenix.mobile.zsxnclient.activity;

import static com.belvenix.mobile.zsxnclient.activity.ScreenTestBase.installPlayer;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.TextView;

import com.belvenix.mobile.zsxnclient.PortalTestBase;
import com.belvenix.mobile.zsxnclient.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

public class SearchActivityTest extends PortalTestBase {
	private static void search(SearchActivity a, String keyword) {
		EditText edt = a.findViewById(R.id.edt_search);
		shadowOf(a).setCurrentFocus(edt); // the host's activity keeps no focus of its own
		edt.setText(keyword);
		a.findViewById(R.id.btn_search).performClick();
	}

	private static String title(SearchActivity a, int i) {
		return ((TextView) a.listView.getAdapter().getView(i, null, a.listView).findViewById(R.id.tv_title)).getText().toString();
	}

	/** Clicks row i and gives the started detail screen's class, programId, categoryid and categoryType. */
	private static String open(SearchActivity a, int i) {
		// The view is null, and position and id are both i.
		a.listView.performItemClick(null, i, i);
		Intent d = shadowOf(a).getNextStartedActivity();
		// A missing extra shows as the word null in the returned string, as in the results that
		// end with null below.
		return d.getComponent().getShortClassName() + " " + d.getStringExtra("programId") + " " + d.getStringExtra("categoryid") + " "
				+ d.getStringExtra("categoryType");
	}

	@Test
	public void resultsNextPageAndDetail() throws Exception {
		final SearchActivity a = Robolectric.buildActivity(SearchActivity.class).setup().get();
		search(a, "秋");
		waitFor(() -> a.listView.getAdapter().getCount() == 6); // five rows and the loading row
		assertEquals("全市秋粮喜获丰收", title(a, 0));
		// Selecting the footer row and idling the looper lays it out before the idle scroll state
		// is sent.
		a.listView.setSelection(5);
		ShadowLooper.idleMainLooper();
		shadowOf(a.listView).getOnScrollListener().onScrollStateChanged(a.listView, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		waitFor(() -> a.listView.getFooterViewsCount() == 0);
		// With no footer left, 6 counts data rows only: five from the first page plus one from the
		// second.
		assertEquals(6, a.listView.getAdapter().getCount());
		assertEquals("公园秋色", title(a, 5));
		// Row 5 opens the picture detail for program 302 in category 6, with no categoryType
		// extra.
		assertEquals(".activity.PictureDetailActivity 302 6 null", open(a, 5));
	}

	@Test
	public void aSearchStartedWhileAPageLoadsShowsItsOwnResults() throws Exception {
		final SearchActivity a = Robolectric.buildActivity(SearchActivity.class).setup().get();
		search(a, "秋");
		long end = System.currentTimeMillis() + 10000; // until the page load has begun, its answer not yet shown
		// Spins on the private isLoading flag, capped at ten seconds, so the second search is made
		// while the first load is still in flight.
		while (!ReflectionHelpers.<Boolean>getField(a, "isLoading") && System.currentTimeMillis() < end)
			Thread.yield();
		search(a, "城市");
		// Two rows and no footer: only the second keyword's results, with nothing left from the
		// first search.
		waitFor(() -> a.listView.getAdapter().getCount() == 2 && a.listView.getFooterViewsCount() == 0);
		assertEquals("新闻联播：城市交通新变化", title(a, 0));
		assertEquals("城市夜景", title(a, 1));
	}

	@Test
	public void emptyKeywordNoResultAndRowsByType() throws Exception {
		final SearchActivity a = Robolectric.buildActivity(SearchActivity.class).setup().get();
		// A keyword of only spaces is refused with a toast.
		search(a, "  ");
		assertEquals("请输入搜索关键字", ShadowToast.getTextOfLatestToast());
		// A keyword with no match hides the list and shows the message view.
		search(a, "火星");
		final TextView msg = a.findViewById(R.id.tv_msg_search);
		waitFor(() -> msg.getVisibility() == View.VISIBLE);
		assertEquals("没有找到相关内容", msg.getText());
		assertEquals(View.GONE, a.listView.getVisibility());

		// A later search with results hides the message and shows the list again.
		search(a, "秋");
		waitFor(() -> a.listView.getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, msg.getVisibility());
		// News rows open the news detail, and video rows open the video detail with categoryType
		// set: news for row 2 and video for row 3.
		assertEquals(".activity.NewsDetailActivity 103 1 null", open(a, 0));
		assertEquals(".activity.VideoDetailActivity 261 5 news", open(a, 2));
		assertEquals(".activity.VideoDetailActivity 262 5 video", open(a, 3));
		// a video row's play button plays its file, once a player is there
		a.listView.getAdapter().getView(2, null, a.listView).findViewById(R.id.btn_play).performClick();
		// With no player installed, play ends in an alert once the looper has run.
		ShadowLooper.idleMainLooper();
		assertEquals("未知错误，请重试！", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		// installPlayer registers an app for http and file video, so play now starts a view intent
		// with the clip's URL.
		installPlayer();
		a.listView.getAdapter().getView(3, null, a.listView).findViewById(R.id.btn_play).performClick();
		assertEquals("http://www.tvportal.example/files/clip.mp4", shadowOf(a).getNextStartedActivity().getDataString());
	}
}
