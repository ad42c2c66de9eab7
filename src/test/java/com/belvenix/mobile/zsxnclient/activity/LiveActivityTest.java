/*
 * Drives LiveActivity through Robolectric against the portal set up by PortalTestBase. Each test
 * waits for the channel list to replace its loading footer, then taps rows and checks what
 * follows. A tap either queues an ACTION_VIEW intent for the stream or shows an error, depending
 * on whether a video player is installed and a network is active.
 */
package com.belvenix.mobile.zsxnclient.activity;

import static com.belvenix.mobile.zsxnclient.activity.ScreenTestBase.installPlayer;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.widget.TextView;

import com.belvenix.mobile.zsxnclient.PortalTestBase;
import com.belvenix.mobile.zsxnclient.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** The live list is read from the code's fixed address; the JVM proxy takes it to the portal stand-in. */
public class LiveActivityTest extends PortalTestBase {
	/**
	 * setup() runs the whole create-to-resume lifecycle. The wait ends when the footer count
	 * reaches zero, which the loading-row test shows is one until the list is in.
	 */
	private LiveActivity open() throws Exception {
		final LiveActivity a = Robolectric.buildActivity(LiveActivity.class).setup().get();
		waitFor(() -> a.listView.getFooterViewsCount() == 0);
		return a;
	}

	@Test
	public void channelsListedAndRowPlays() throws Exception {
		// Registers a handler for the video intent; noPlayerOrNoNetwork skips this and gets an
		// error dialog instead of a started activity.
		installPlayer();
		LiveActivity a = open();
		assertEquals(3, a.listView.getAdapter().getCount());
		assertEquals("公共频道", ((TextView) a.listView.getAdapter().getView(2, null, a.listView).findViewById(R.id.tv_title)).getText());
		a.listView.performItemClick(null, 1, 1);
		Intent play = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, play.getAction());
		assertEquals("http://live.tvportal.example/live/ch2.m3u8", play.getDataString());
		assertEquals("video/*", play.getType());
	}

	/** The loading row tapped before the list is in plays nothing. */
	@Test
	public void loadingRowTapped() throws Exception {
		// create() alone leaves the list unloaded, so the footer is the only row and position 0 is
		// that row.
		LiveActivity a = Robolectric.buildActivity(LiveActivity.class).create().get();
		assertEquals(1, a.listView.getFooterViewsCount());
		a.listView.performItemClick(null, 0, 0);
		assertEquals(null, shadowOf(a).getNextStartedActivity());
	}

	@Test
	public void noPlayerOrNoNetwork() throws Exception {
		LiveActivity a = open();
		a.listView.performItemClick(null, 0, 0);
		// The dialog is posted to the main looper and only exists after idling it.
		ShadowLooper.idleMainLooper();
		assertEquals("未知错误，请重试！", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		shadowOf((ConnectivityManager) a.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		a.listView.performItemClick(null, 0, 0);
		assertEquals("网络不可用，请检查网络连接", ShadowToast.getTextOfLatestToast());
		// Nothing was taken from the started-activity queue before this, so null covers both taps.
		assertEquals(null, shadowOf(a).getNextStartedActivity());
	}
}
