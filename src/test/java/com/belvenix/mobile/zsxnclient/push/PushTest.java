/*
 * Starts PushService twice under Robolectric and checks the notification it posts and the push
 * time it saves. The first start must post a notification opening a news item. The second must
 * open a video item, leave one notification in the list and move the saved time forward.
 */
package com.belvenix.mobile.zsxnclient.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.belvenix.mobile.zsxnclient.PortalTestBase;
import com.belvenix.mobile.zsxnclient.activity.NewsDetailActivity;
import com.belvenix.mobile.zsxnclient.activity.VideoDetailActivity;
import com.belvenix.mobile.zsxnclient.common.MyProfile;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

/** Push: the service's NoticeThread polls and posts a notification for each newer message. */
public class PushTest extends PortalTestBase {
	private final Context app = RuntimeEnvironment.getApplication();
	private final ShadowNotificationManager notices = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));

	/** Starts the service as the host does and waits for a notification of the given class. */
	private Intent pushOpens(Class<?> cls) throws InterruptedException {
		Robolectric.buildService(PushService.class).create();
		// A one-slot array lets the lambda hand the matched intent out, since captured locals must
		// be effectively final.
		Intent[] it = new Intent[1];
		// Polls until the first notification's content intent targets cls. The assignment inside
		// the condition keeps the intent that matched.
		waitFor(() -> notices.size() > 0
				&& cls.getName().equals((it[0] = shadowOf(notices.getAllNotifications().get(0).contentIntent).getSavedIntent()).getComponent().getClassName()));
		return it[0];
	}

	@Test
	public void newerMessagePostsNotificationOpeningItsItem() throws Exception {
		Intent it = pushOpens(NewsDetailActivity.class);
		assertEquals("101", it.getStringExtra("programId"));
		assertEquals("1", it.getStringExtra("categoryid"));
		assertEquals("市政府召开年度工作会议", notices.getAllNotifications().get(0).tickerText.toString());
		String first = MyProfile.get_pushtime_config(app);
		assertNotEquals("", first);

		it = pushOpens(VideoDetailActivity.class);
		assertEquals("102", it.getStringExtra("programId"));
		// Still one entry, whose first notification now opens the video item, so the new notice
		// took the old one's place.
		assertEquals(1, notices.size());
		// The saved push time is a string compared lexically, and it must sort after the first
		// value.
		assertTrue(MyProfile.get_pushtime_config(app).compareTo(first) > 0);
	}
}
