/*
 * Tests start-up: the splash screen, its dialogs, the player-prompt setting in MyProfile, and the
 * hand-off to the ad screen or the main screen. Dialogs are checked by searching the latest
 * dialog's decor view for a view with the given text, which also asserts that the dialog is
 * showing. The setting becomes 0 when the prompt is skipped or the install is started, and stays 1
 * on the no-network and no-card paths. Each test starts with the ad folder emptied, so no cached
 * ad sends the splash down the ad path.
 */
package com.belvenix.mobile.zsxnclient.activity;

import static com.belvenix.mobile.zsxnclient.activity.ScreenTestBase.find;
import static com.belvenix.mobile.zsxnclient.activity.ScreenTestBase.nextStarted;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import com.belvenix.mobile.zsxnclient.PortalTestBase;
import com.belvenix.mobile.zsxnclient.common.MyProfile;
import com.belvenix.mobile.zsxnclient.model.BusinessUtil;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;

/** Start-up: splash, no-network dialog, player prompt, load, ad screen or main screen. */
public class StartupTest extends PortalTestBase {
	private final Context app = RuntimeEnvironment.getApplication();

	@Before
	public void noAdCached() {
		// Removes cached ad images so that only a test that copies one in reaches the ad screen.
		BusinessUtil.DeleteAllPic(BusinessUtil.adDir);
	}

	private static View dialogView(String text) {
		Dialog d = ShadowDialog.getLatestDialog();
		assertTrue(d.isShowing());
		// The text is matched exactly against every TextView in the dialog, and it is also used as
		// the failure message when nothing matches.
		View v = find(d.getWindow().getDecorView(), text);
		assertNotNull(text, v);
		return v;
	}

	@Test
	public void firstRunAsksForPlayerThenLoadsAndOpensMain() throws Exception {
		SplashScreen s = Robolectric.buildActivity(SplashScreen.class).setup().get();
		dialogView("是否安装MXPlayer视频播放器？");
		dialogView("跳过").performClick();
		// Skipping stores 0, so the prompt is not offered again.
		assertEquals(0, MyProfile.get_player_install_tips_config(app));
		assertEquals(MainActivity.class.getName(), nextStarted(s).getComponent().getClassName());
		assertTrue(s.isFinishing());

		Dialog prompt = ShadowDialog.getLatestDialog();
		s = Robolectric.buildActivity(SplashScreen.class).setup().get();
		// The second splash raises no new dialog: the latest one is still the earlier prompt.
		assertEquals(prompt, ShadowDialog.getLatestDialog());
		assertEquals(MainActivity.class.getName(), nextStarted(s).getComponent().getClassName());
	}

	@Test
	public void withoutNetworkTheDialogButtonClosesTheApp() throws Exception {
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		SplashScreen s = Robolectric.buildActivity(SplashScreen.class).setup().get();
		// Runs queued main-thread work before the test looks for the dialog.
		shadowOf(Looper.getMainLooper()).idle();
		dialogView("没有检测到网络，请确保网络连接正常！");
		dialogView("确定").performClick();
		assertTrue(s.isFinishing());
		// Closing from the no-network dialog leaves the setting at 1.
		assertEquals(1, MyProfile.get_player_install_tips_config(app));
	}

	@Test
	public void installAsksForSdCardThenOffersThePlayerPackage() throws Exception {
		SplashScreen s = Robolectric.buildActivity(SplashScreen.class).setup().get();
		// Install with no card mounted shows the insert-card dialog; confirming it moves on to
		// main and keeps the setting at 1.
		dialogView("安装").performClick();
		dialogView("请插入SD卡后再安装！");
		dialogView("确定").performClick();
		assertEquals(MainActivity.class.getName(), nextStarted(s).getComponent().getClassName());
		assertEquals(1, MyProfile.get_player_install_tips_config(app));

		// With the card mounted, install starts a package-install intent for a non-empty file,
		// then main, and stores 0.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		s = Robolectric.buildActivity(SplashScreen.class).setup().get();
		dialogView("安装").performClick();
		Intent install = nextStarted(s);
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertTrue(new File(install.getData().getPath()).length() > 0);
		assertEquals(MainActivity.class.getName(), nextStarted(s).getComponent().getClassName());
		assertEquals(0, MyProfile.get_player_install_tips_config(app));
	}

	@Test
	public void cachedAdIsShownForTheSavedSecondsThenMain() throws Exception {
		// The prompt is turned off, an ad image is copied into the ad folder and the duration is
		// set to one second, so the splash starts the ad screen.
		MyProfile.save_player_install_tips_config(app, 0);
		new File(BusinessUtil.adDir).mkdirs();
		Files.copy(new File("stubs/portal/data/ad.png").toPath(), new File(BusinessUtil.adDir, "ad.png").toPath());
		MyProfile.save_ad_duration(app, "1");
		SplashScreen s = Robolectric.buildActivity(SplashScreen.class).setup().get();
		Intent ad = nextStarted(s);
		assertEquals(AdvertisementActivity.class.getName(), ad.getComponent().getClassName());

		long t0 = System.currentTimeMillis();
		AdvertisementActivity a = Robolectric.buildActivity(AdvertisementActivity.class, ad).setup().get();
		assertNotNull(((ImageView) a.findViewById(com.belvenix.mobile.zsxnclient.R.id.imageView_ad)).getDrawable());
		waitFor(a::isFinishing);
		// The ad screen finishes only after at least 1000 ms, the saved duration of one second.
		assertTrue(System.currentTimeMillis() - t0 >= 1000);
		assertEquals(MainActivity.class.getName(), nextStarted(a).getComponent().getClassName());

		BusinessUtil.DeleteAllPic(BusinessUtil.adDir);
		// With the ad folder empty, the ad screen shows no image and goes straight to main.
		a = Robolectric.buildActivity(AdvertisementActivity.class).setup().get();
		assertNull(((ImageView) a.findViewById(com.belvenix.mobile.zsxnclient.R.id.imageView_ad)).getDrawable());
		assertEquals(MainActivity.class.getName(), nextStarted(a).getComponent().getClassName());
	}
}
