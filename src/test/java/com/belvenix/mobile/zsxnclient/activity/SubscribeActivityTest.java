/*
 * Tests subscriptions kept by the portal for each device id. Each test sets the telephony device
 * id, opens the screen, waits for four rows, and reads each row's title and button background. A
 * toggle changes only the screen until the commit button sends it; reopening with the same id
 * shows what the portal kept. A failed commit is forced by pointing the HTTP proxy port at a
 * closed socket.
 */
package com.belvenix.mobile.zsxnclient.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.TextView;

import com.belvenix.mobile.zsxnclient.PortalTestBase;
import com.belvenix.mobile.zsxnclient.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.net.ServerSocket;

public class SubscribeActivityTest extends PortalTestBase {
	private static SubscribeActivity open(String imei) throws Exception {
		shadowOf((TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId(imei);
		final SubscribeActivity a = Robolectric.buildActivity(SubscribeActivity.class).setup().get();
		// Waits for all four rows, since the list is filled only after the portal answers.
		waitFor(() -> a.listView.getAdapter().getCount() == 4);
		return a;
	}

	private static View row(SubscribeActivity a, int i, int id) {
		return a.listView.getAdapter().getView(i, null, a.listView).findViewById(id);
	}

	/** Titles and states ("+" add, "-" delete button) of the rows. */
	private static String states(SubscribeActivity a) {
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < 4; i++)
			b.append(((TextView) row(a, i, R.id.tv_title)).getText()).append(shadowOf(row(a, i, R.id.btn_subscribe).getBackground())
					.getCreatedFromResId() == R.drawable.btn_subscribe_del ? "-" : "+");
		return b.toString();
	}

	private static void commit(SubscribeActivity a, String toast) throws Exception {
		// Resetting first keeps an earlier toast with the same text from satisfying the wait.
		ShadowToast.reset();
		a.findViewById(R.id.btn_search).performClick();
		waitFor(() -> toast.equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void toggleCommitAndReopen() throws Exception {
		SubscribeActivity a = open("860000000000001");
		assertEquals("要闻速递-本地新闻-综艺节目+天气预报+", states(a));
		// Rows 0 and 2 flip: the first from - to +, the third from + to -, and the reopened screen
		// shows the portal kept both changes.
		row(a, 0, R.id.btn_subscribe).performClick();
		row(a, 2, R.id.btn_subscribe).performClick();
		commit(a, "订阅成功");
		assertEquals("要闻速递+本地新闻-综艺节目-天气预报+", states(open("860000000000001")));
	}

	@Test
	public void togglesStayLocalUntilCommitAndFailedCommit() throws Exception {
		SubscribeActivity a = open("860000000000002");
		row(a, 3, R.id.btn_subscribe).performClick();
		assertEquals("要闻速递-本地新闻-综艺节目+天气预报-", states(a));
		// A new screen for the same id still shows the portal's state, so the toggle stayed local.
		assertEquals("要闻速递-本地新闻-综艺节目+天气预报+", states(open("860000000000002")));
		// the portal cannot be reached: the commit tells of the failure
		String port = System.getProperty("http.proxyPort");
		// Binding port 0 picks a free port, and closing it leaves a port with no listener, so
		// requests through the proxy fail.
		ServerSocket closed = new ServerSocket(0);
		closed.close();
		System.setProperty("http.proxyPort", "" + closed.getLocalPort());
		try {
			commit(a, "订阅失败");
		} finally {
			// The property is put back so that later requests in this run reach the portal again.
			System.setProperty("http.proxyPort", port);
		}
		assertEquals("要闻速递-本地新闻-综艺节目+天气预报+", states(open("860000000000002")));
	}
}
