/*
 * Drives MainActivity through Robolectric and reads what it starts from the shadow activity's
 * intent and service queues. Most tests build the screen and wait for the home feed, marked by the
 * slide indicator radios appearing. They then click headlines, slides and menu buttons. Cached
 * images, the saved home.xml and the ad duration in MyProfile show what the feed wrote. Network
 * loss is simulated by clearing the active network on the shadow ConnectivityManager. One test
 * restarts Portal on its own data folder and restores the default in a finally block so later
 * tests see the usual feed.
 */
package com.belvenix.mobile.zsxnclient.activity;

import static com.belvenix.mobile.zsxnclient.activity.ScreenTestBase.find;
import static com.belvenix.mobile.zsxnclient.activity.ScreenTestBase.nextStarted;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.View;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.belvenix.mobile.zsxnclient.PortalTestBase;
import com.belvenix.mobile.zsxnclient.R;
import com.belvenix.mobile.zsxnclient.common.MyProfile;
import com.belvenix.mobile.zsxnclient.model.BusinessUtil;
import com.belvenix.mobile.zsxnclient.push.PushService;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;

import portal.Portal;

/** Main screen: home feed, cached images, headline and slide clicks, menu buttons, exit dialog. */
public class MainActivityTest extends PortalTestBase {
	private final Context app = RuntimeEnvironment.getApplication();
	/**
	 * Its shadow is used to drop the active network and, in the menu test, to put the saved one
	 * back.
	 */
	private final ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);

	@Before
	public void noImagesCached() {
		// Empties both image folders before every test, so a bg.png or ad.png found later was
		// written by this run's feed.
		BusinessUtil.DeleteAllPic(BusinessUtil.bgDir);
		BusinessUtil.DeleteAllPic(BusinessUtil.adDir);
	}

	/**
	 * The radio group gets one indicator per slide only after the feed is parsed, so a non-empty
	 * group means the feed is in.
	 */
	private MainActivity loaded() throws Exception {
		MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
		RadioGroup radios = a.findViewById(R.id.radioGroup);
		waitFor(() -> radios.getChildCount() > 0);
		return a;
	}

	/**
	 * Passing null for programId or type asserts that the extra is absent, as for news articles
	 * and web pages.
	 */
	private static void assertOpens(Intent it, Class<?> cls, String programId, String type) {
		assertEquals(cls.getName(), it.getComponent().getClassName());
		assertEquals(programId, it.getStringExtra("programId"));
		assertEquals(type, it.getStringExtra("categoryType"));
	}

	@Test
	public void homeFeedShowsSlidesStepsHeadlinesAndCachesImages() throws Exception {
		// Sets 9 first so that reading "3" afterwards proves the feed overwrote the stored
		// duration.
		MyProfile.save_ad_duration(app, "9");
		MainActivity a = loaded();
		// Setup also starts the push service, which is the first service queued.
		assertEquals(PushService.class.getName(), shadowOf(a).getNextStartedService().getComponent().getClassName());
		// Five slides give five indicator radios and five adapter pages.
		assertEquals(5, ((RadioGroup) a.findViewById(R.id.radioGroup)).getChildCount());
		assertEquals(5, a._slideView.getAdapter().getCount());
		// The raw feed is saved as home.xml in the app's files folder.
		assertTrue(new String(Files.readAllBytes(new File(a.getFilesDir(), "home.xml").toPath()), "UTF-8").contains("<recommend>"));
		assertTrue(new File(BusinessUtil.bgDir, "bg.png").length() > 0);
		assertTrue(new File(BusinessUtil.adDir, "ad.png").length() > 0);
		assertEquals("3", MyProfile.get_ad_duration(app));

		TextView news = a.findViewById(R.id.tv_news);
		// The headline ticker rotates on its own; the test waits for each headline before
		// clicking, because a click opens whichever item is shown at that moment.
		waitFor(() -> "新闻联播：城市交通新变化".equals(news.getText().toString()));
		news.performClick();
		assertOpens(nextStarted(a), VideoDetailActivity.class, "102", "news");
		// The next headline is a plain article, so it opens NewsDetailActivity with no
		// categoryType.
		waitFor(() -> "全市秋粮喜获丰收".equals(news.getText().toString()));
		news.performClick();
		assertOpens(nextStarted(a), NewsDetailActivity.class, "103", null);
	}

	@Test
	public void slideOpensWhatItsActionSays() throws Exception {
		MainActivity a = loaded();
		RadioGroup radios = a.findViewById(R.id.radioGroup);
		// Each row holds the slide title, the screen it should open, the expected programId and
		// the expected categoryType. Row 3 is a web page whose url extra is also checked.
		Object[][] slides = { { "年度工作会议召开", NewsDetailActivity.class, "101", null },
				{ "欢乐周末第十期", VideoDetailActivity.class, "201", "video" }, { "城市夜景", PictureDetailActivity.class, "301", null },
				{ "文明城市专题", WebViewActivity.class, null, null }, { "交通新变化", VideoDetailActivity.class, "102", "news" } };
		for (int i = 0; i < slides.length; i++) {
			// The change is made without animation and the looper is then idled so the page
			// listener checks the matching radio. Radio ids equal slide indexes, so slide 2 checks
			// id 2.
			a._slideView.setCurrentItem(i, false);
			ShadowLooper.idleMainLooper();
			assertEquals(i, radios.getCheckedRadioButtonId());
			((View) find(a._slideView, (String) slides[i][0]).getParent()).performClick();
			Intent it = shadowOf(a).getNextStartedActivity();
			assertOpens(it, (Class<?>) slides[i][1], (String) slides[i][2], (String) slides[i][3]);
			if (i == 3)
				assertEquals("http://www.tvportal.example/mc/xnweb/index.php", it.getStringExtra("url"));
		}
		// With no active network, the same slide click is refused with the no-network toast and
		// queues nothing.
		shadowOf(cm).setActiveNetworkInfo(null);
		((View) find(a._slideView, "交通新变化").getParent()).performClick();
		assertNull(shadowOf(a).getNextStartedActivity());
		assertEquals(app.getString(R.string.msg_nonet), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void menuButtonsOpenTheirScreensOrToast() throws Exception {
		// Kept so the network can be restored after the offline checks.
		NetworkInfo net = cm.getActiveNetworkInfo();
		shadowOf(cm).setActiveNetworkInfo(null);
		MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Starting offline already shows the no-network toast; the toast state is reset so the
		// next assert sees only the button's own toast.
		assertEquals(app.getString(R.string.msg_nonet), ShadowToast.getTextOfLatestToast());
		ShadowToast.reset();
		a.findViewById(R.id.btn_news).performClick();
		assertNull(shadowOf(a).getNextStartedActivity());
		assertEquals(app.getString(R.string.msg_nonet), ShadowToast.getTextOfLatestToast());

		shadowOf(cm).setActiveNetworkInfo(net);
		// Each row holds a button id, its target screen and an expected extra. The extra is read
		// as "page" for NewsActivity and "url" for WebViewActivity; a null value means no extra is
		// checked.
		Object[][] menu = { { R.id.btn_search, SearchActivity.class, null }, { R.id.btn_information, PicturesActivity.class, null },
				{ R.id.btn_download, DownloadActivity.class, null }, { R.id.btn_life, SubscribeActivity.class, null },
				{ R.id.btn_live, XNLiveActivity.class, null }, { R.id.btn_set, SetActivity.class, null },
				{ R.id.btn_game, CollectActivity.class, null }, { R.id.btn_news, NewsActivity.class, "news" },
				{ R.id.btn_on_demand, NewsActivity.class, "video" },
				{ R.id.btn_apps, WebViewActivity.class, "http://www.tvportal.example/mc/xnweb/index.php" },
				{ R.id.btn_bbs, WebViewActivity.class, "http://i.tvportal.example/forum.php?mobile=yes" } };
		for (Object[] m : menu) {
			a.findViewById((Integer) m[0]).performClick();
			Intent it = shadowOf(a).getNextStartedActivity();
			assertEquals(((Class<?>) m[1]).getName(), it.getComponent().getClassName());
			if (m[2] != null)
				assertEquals(m[2], it.getStringExtra(m[1] == NewsActivity.class ? "page" : "url"));
		}
		// Upload is refused with the SD-card toast until the shadow environment reports external
		// storage as mounted.
		a.findViewById(R.id.btn_upload).performClick();
		assertNull(shadowOf(a).getNextStartedActivity());
		assertEquals(app.getString(R.string.msg_needSDCard), ShadowToast.getTextOfLatestToast());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		a.findViewById(R.id.btn_upload).performClick();
		assertEquals(UploadActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void feedWithoutImagesEmptiesTheirFolders() throws Exception {
		// Seeds both folders with copies of the portal's own images and sets the duration to 7, so
		// the test can watch the feed clear the folders and keep the duration.
		for (String[] f : new String[][] { { BusinessUtil.bgDir, "bg.png" }, { BusinessUtil.adDir, "ad.png" } }) {
			new File(f[0]).mkdirs();
			Files.copy(new File("stubs/portal/data/" + f[1]).toPath(), new File(f[0], f[1]).toPath());
		}
		MyProfile.save_ad_duration(app, "7");
		// The replacement data folder holds only a one-line portal.txt. The property is set
		// between stop and start so that the restarted server reads it.
		Path data = Files.createTempDirectory("portal");
		Files.write(data.resolve("portal.txt"), "H|||\n".getBytes());
		Portal.stop();
		System.setProperty("portal.data", data.toString());
		Portal.start();
		try {
			MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
			// Right after setup, before the feed arrives, the button area already has a bitmap
			// background, taken from the seeded bg.png.
			assertTrue(a.findViewById(R.id.ll_indexbtn_bg).getBackground() instanceof BitmapDrawable);
			// home.xml being written marks the feed as handled. Both image folders must then be
			// empty.
			waitFor(() -> new File(a.getFilesDir(), "home.xml").exists() && new File(BusinessUtil.bgDir).list().length == 0
					&& new File(BusinessUtil.adDir).list().length == 0);
			// This feed leaves the stored duration at 7.
			assertEquals("7", MyProfile.get_ad_duration(app));
		} finally {
			Portal.stop();
			System.clearProperty("portal.data");
			Portal.start();
		}
	}

	@Test
	public void aClosedMainScreenStopsItsHeadlineTicker() throws Exception {
		// Threads are listed before and after setup; the new one whose class name ends in
		// $ScrollThread is taken to be the headline ticker.
		Set<Thread> before = Thread.getAllStackTraces().keySet();
		ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
		Thread ticker = null;
		for (Thread t : Thread.getAllStackTraces().keySet())
			if (!before.contains(t) && t.getClass().getName().endsWith("$ScrollThread"))
				ticker = t;
		assertTrue(ticker.isAlive());
		// The thread must end once the screen is paused, stopped and destroyed.
		c.pause().stop().destroy();
		Thread t = ticker;
		waitFor(() -> !t.isAlive());
	}

	@Test
	public void backAsksBeforeLeaving() throws Exception {
		MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Back asks for confirmation instead of leaving. The negative button closes the dialog
		// after the looper is idled, and the activity is not finishing.
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(d.isShowing());
		assertEquals("是否要退出掌上西宁？", shadowOf(d).getMessage().toString());
		d.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertFalse(d.isShowing());
		assertFalse(a.isFinishing());
	}
}
