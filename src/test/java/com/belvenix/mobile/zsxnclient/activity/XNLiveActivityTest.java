/*
 * Tests the live channel screen. open builds XNLiveActivity and waits for its list adapter to
 * fill; row inflates one list row to read a child view. routePlaybills swaps the JVM-wide
 * ProxySelector so that playbill.php requests can be held back or sent to a local HttpServer,
 * while all other requests go through the selector saved in jvm, which is restored after each
 * test. The tests cover a channel picked while the first playbill is held, a one-day playbill and
 * an empty one, the three-day view with the current two-hour slot marked, playing and commenting,
 * and the logged-out, blank-comment, no-player and late-evening cases.
 */
package com.belvenix.mobile.zsxnclient.activity;

import static com.belvenix.mobile.zsxnclient.activity.ScreenTestBase.installPlayer;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belvenix.mobile.zsxnclient.PortalTestBase;
import com.belvenix.mobile.zsxnclient.R;
import com.belvenix.mobile.zsxnclient.common.DataModule;
import com.belvenix.mobile.zsxnclient.model.BusinessUtil;
import com.belvenix.mobile.zsxnclient.model.WAPI;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

public class XNLiveActivityTest extends PortalTestBase {
	private XNLiveActivity open() throws Exception {
		final XNLiveActivity a = Robolectric.buildActivity(XNLiveActivity.class).setup().get();
		// Channels and playbills load in the background, so an empty adapter means not ready yet.
		waitFor(() -> a.listView.getAdapter().getCount() > 0);
		return a;
	}

	private static View row(XNLiveActivity a, int i, int id) {
		// A null convertView makes the adapter build a fresh row, so the row's current data for
		// position i is read whether or not it is on screen.
		return a.listView.getAdapter().getView(i, null, a.listView).findViewById(id);
	}

	/**
	 * Captured when the test instance is created, before any test replaces the default.
	 */
	private final ProxySelector jvm = ProxySelector.getDefault();

	@After
	public void restoreProxy() {
		// The default selector is JVM-wide; restoring it keeps one test's routes out of the next
		// test.
		ProxySelector.setDefault(jvm);
	}

	/** Playbill requests are first given to route (which may hold them); a null proxy sends them on to the portal. */
	private void routePlaybills(Function<URI, Proxy> route) {
		ProxySelector.setDefault(new ProxySelector() {
			public List<Proxy> select(URI u) {
				// Only playbill.php paths reach route; a null from route falls through to the
				// saved selector, so those requests go on to the portal.
				Proxy p = u.getPath().endsWith("/playbill.php") ? route.apply(u) : null;
				return p == null ? jvm.select(u) : List.of(p);
			}

			public void connectFailed(URI u, SocketAddress sa, IOException e) {
			}
		});
	}

	/** Comment tapped before the channels are in; a channel chosen while the first one's playbill loads shows its own. */
	@Test
	public void channelChosenWhilePlaybillLoads() throws Exception {
		// asked opens when the first playbill request reaches the selector; go holds that request
		// inside route for up to 10 seconds.
		CountDownLatch asked = new CountDownLatch(1), go = new CountDownLatch(1);
		routePlaybills(u -> {
			asked.countDown();
			try {
				go.await(10, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
			}
			return null;
		});
		// Only create() runs, so the comment tap comes before any channel has loaded and must
		// start nothing.
		XNLiveActivity a = Robolectric.buildActivity(XNLiveActivity.class).create().get();
		a.findViewById(R.id.btn_comment).performClick();
		assertEquals(null, shadowOf(a).getNextStartedActivity());
		waitFor(() -> asked.getCount() == 0);
		((LinearLayout) a.findViewById(R.id.ll_category)).getChildAt(1).performClick();
		go.countDown();
		waitFor(() -> a.listView.getAdapter().getCount() > 0 && "经典电影".equals(((TextView) row(a, 0, R.id.tv_name)).getText()));
	}

	/** A playbill of one day, not today, after one of three days; an empty playbill answer shows no days. */
	@Test
	public void playbillOfOtherDayOrEmpty() throws Exception {
		// 100 days of 86400000 ms back from now, so the single day can never be today.
		long day = System.currentTimeMillis() - 100 * 86400000L;
		HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		s.createContext("/", x -> {
			// Query id=2 gets one day with a single programme starting at that day; every other
			// query gets an empty body.
			byte[] b = (x.getRequestURI().getQuery().equals("id=2") ? "[{\"id\":\"2\",\"list\":[{\"daytime\":" + day
					+ ",\"programme\":[{\"s\":" + day + ",\"t\":\"老电影\"}]}]}]" : "").getBytes(StandardCharsets.UTF_8);
			x.sendResponseHeaders(200, b.length);
			x.getResponseBody().write(b);
			x.close();
		});
		s.start();
		// id=1 still goes to the portal, so the screen opens normally; channel index 1 (id=2) and
		// index 2 go to the local server.
		routePlaybills(u -> u.getQuery().equals("id=1") ? null : new Proxy(Proxy.Type.HTTP, s.getAddress()));
		try {
			XNLiveActivity a = open();
			LinearLayout channels = a.findViewById(R.id.ll_category), days = a.findViewById(R.id.ll_categoryday);
			channels.getChildAt(1).performClick();
			waitFor(() -> "老电影".equals(((TextView) row(a, 0, R.id.tv_name)).getText()));
			assertEquals(1, days.getChildCount());
			channels.getChildAt(2).performClick();
			// An empty answer clears both the day tabs and the list.
			waitFor(() -> days.getChildCount() == 0 && a.listView.getAdapter().getCount() == 0);
		} finally {
			s.stop(0);
		}
	}

	@Test
	public void channelsPlaybillPlayAndComment() throws Exception {
		installPlayer();
		DataModule.getInstance().load(RuntimeEnvironment.getApplication());
		// A saved user lets the comment post directly, unlike the logged-out test below.
		BusinessUtil.saveUserInfo("test", "123456", "1", "normal");
		final XNLiveActivity a = open();
		LinearLayout channels = a.findViewById(R.id.ll_category), days = a.findViewById(R.id.ll_categoryday);
		assertEquals(3, channels.getChildCount());
		assertEquals("影视频道", ((TextView) channels.getChildAt(1)).getText());
		assertEquals(3, days.getChildCount());
		// yesterday's tab first, nothing marked; today's tab marks the two-hour slot playing now
		assertEquals(View.GONE, row(a, 0, R.id.tv_playnow).getVisibility());
		days.getChildAt(1).performClick();
		// Two-hour slots: at 15:xx, now is 7, the 14:00 row.
		int now = Calendar.getInstance().get(Calendar.HOUR_OF_DAY) / 2;
		assertEquals(12, a.listView.getAdapter().getCount());
		for (int i = 0; i < 12; i++) {
			// Rows start at 00:00 in two-hour steps, so row 5 reads "10:00".
			assertEquals(String.format("%02d:00", i * 2), ((TextView) row(a, i, R.id.tv_time)).getText());
			assertEquals(i == now ? View.VISIBLE : View.GONE, row(a, i, R.id.tv_playnow).getVisibility());
		}
		assertEquals("午间新闻", ((TextView) row(a, 2, R.id.tv_name)).getText());
		waitFor(() -> ((ImageView) a.findViewById(R.id.iv_livepic)).getDrawable() != null);

		a.findViewById(R.id.fl_images).performClick();
		// The player installed at the start makes this tap start the channel's m3u8 stream.
		assertEquals("http://live.tvportal.example/live/ch1.m3u8", shadowOf(a).getNextStartedActivity().getDataString());

		((EditText) a.findViewById(R.id.editText1)).setText("直播很清楚");
		a.findViewById(R.id.btn_comment).performClick();
		waitFor(() -> "评论提交成功".equals(ShadowToast.getTextOfLatestToast()));
		Intent comments = shadowOf(a).getNextStartedActivity();
		assertEquals(CommentActivity.class.getName(), comments.getComponent().getClassName());
		assertEquals("101", comments.getStringExtra("programId"));
		// The comment must also appear in the portal's comment list for programme 101.
		assertTrue(WAPI.get_content_from_remote_url("http://www.tvportal.example/mc/commentlist.php?newsid=101").contains("直播很清楚"));
	}

	@Test
	public void switchChannelLoginNeededEmptyCommentAndNoPlayer() throws Exception {
		DataModule.getInstance().load(RuntimeEnvironment.getApplication());
		// Without a user, a comment with text asks to log in first.
		BusinessUtil.deleteUserInfo();
		final XNLiveActivity a = open();
		LinearLayout channels = a.findViewById(R.id.ll_category);
		channels.getChildAt(2).performClick();
		waitFor(() -> "法治在线".equals(((TextView) row(a, 0, R.id.tv_name)).getText()));

		((EditText) a.findViewById(R.id.editText1)).setText("好节目");
		a.findViewById(R.id.btn_comment).performClick();
		AlertDialog login = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("您还没有登录，现在登录？", shadowOf(login).getMessage());
		login.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Runs the work posted by the dialog button before checking the started activity.
		ShadowLooper.idleMainLooper();
		assertEquals(LoginActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());

		((EditText) a.findViewById(R.id.editText1)).setText("  ");
		a.findViewById(R.id.btn_comment).performClick();
		Intent comments = shadowOf(a).getNextStartedActivity();
		assertEquals(CommentActivity.class.getName(), comments.getComponent().getClassName());
		assertEquals("111", comments.getStringExtra("programId"));
		assertEquals("2", comments.getStringExtra("categoryid"));

		// no video player: the handler's "unknown error" message
		a.findViewById(R.id.fl_images).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals("未知错误，请重试！", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());

		// in a zone where it is now 23:xx, past every start: the last programme is playing
		TimeZone zone = TimeZone.getDefault();
		int utc = Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY);
		// The offset (59 − utc) % 24 − 12 puts local time at 23:xx for any UTC hour: at UTC 13 it
		// gives GMT+10, so 13 + 10 = 23; at UTC 0, GMT-01 gives 23 of the day before.
		TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+03d:00", (59 - utc) % 24 - 12)));
		try {
			XNLiveActivity late = open();
			((LinearLayout) late.findViewById(R.id.ll_categoryday)).getChildAt(1).performClick();
			// At 23:xx the current slot is the last one, row 11 (22:00).
			assertEquals(View.VISIBLE, row(late, 11, R.id.tv_playnow).getVisibility());
		} finally {
			// Restoring the zone in finally keeps a failed assertion from leaving the JVM default
			// changed.
			TimeZone.setDefault(zone);
		}
	}
}
