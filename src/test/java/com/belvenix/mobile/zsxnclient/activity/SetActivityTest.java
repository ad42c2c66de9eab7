/*
 * Tests the settings screen: which login panel is visible, the rows that open other screens, how
 * the stored login type affects change password, and the version check against the portal. Logging
 * in uses a real LoginActivity started from settings, and its result is handed back through
 * receiveResult as the system would. The version test stops the portal to force a failure and
 * restarts it in finally, so the portal is running again when the test ends.
 */
package com.belvenix.mobile.zsxnclient.activity;

import static com.belvenix.mobile.zsxnclient.activity.LoginActivityTest.*;
import static com.belvenix.mobile.zsxnclient.activity.ScreenTestBase.nextStarted;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.view.View;
import android.widget.TextView;

import com.belvenix.mobile.zsxnclient.PortalTestBase;
import com.belvenix.mobile.zsxnclient.R;
import com.belvenix.mobile.zsxnclient.model.BusinessUtil;

import java.io.File;

import org.junit.*;
import org.robolectric.Robolectric;
import org.robolectric.shadows.*;

import portal.Portal;

public class SetActivityTest extends PortalTestBase {
	@Before
	public void setUp() {
		openDb();
	}

	/**
	 * Returns the class name of the activity the click started; if nothing was started,
	 * getNextStartedActivity gives null and this throws.
	 */
	private static String opens(Activity a, int row) {
		a.findViewById(row).performClick();
		return shadowOf(a).getNextStartedActivity().getComponent().getClassName();
	}

	private static int shown(Activity a, int id) {
		return a.findViewById(id).getVisibility();
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** Logged out it offers login; a login result shows the user and change password; logout; rows open their screens; the version. */
	@Test
	public void loginLogoutRowsAndVersion() throws Exception {
		SetActivity a = Robolectric.buildActivity(SetActivity.class).setup().get();
		assertEquals("V1.0", text(a, R.id.tx_version));
		// Logged out, the login panel is shown and the user panel is hidden.
		assertEquals(View.VISIBLE, shown(a, R.id.ll_userlogin));
		assertEquals(View.GONE, shown(a, R.id.ll_userInfo));
		a.findViewById(R.id.rl_userbind).performClick();
		Intent intent = shadowOf(a).getNextStartedActivity();
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
		// test with password 123456 is an account the portal accepts.
		submit(login, R.id.btn_login, R.id.edt_username, "test", R.id.edt_pwd, "123456");
		waitFinished(login);
		// Handing the login's result to settings switches it to the user panel with the name.
		shadowOf(a).receiveResult(intent, shadowOf(login).getResultCode(), shadowOf(login).getResultIntent());
		assertEquals(View.VISIBLE, shown(a, R.id.ll_userInfo));
		assertEquals("用户：test", text(a, R.id.tx_username));
		assertEquals(ChangepwdActivity.class.getName(), opens(a, R.id.rl_changepwd));
		// Logout brings back the login panel and clears the saved username.
		a.findViewById(R.id.rl_logout).performClick();
		assertEquals(View.VISIBLE, shown(a, R.id.ll_userlogin));
		assertEquals("", BusinessUtil.getUsername());
		assertEquals(AboutActivity.class.getName(), opens(a, R.id.rl_about));
		assertEquals(CollectActivity.class.getName(), opens(a, R.id.rl_mycollect));
		assertEquals(DownloadActivity.class.getName(), opens(a, R.id.rl_mydownload));
		assertEquals(SubscribeActivity.class.getName(), opens(a, R.id.rl_mysubscribe));
		// On the about screen, back finishes the activity.
		AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
		about.findViewById(R.id.btn_back).performClick();
		assertTrue(about.isFinishing());
	}

	/** A stored third-party login is shown at start without change password; a login result with no type counts as normal. */
	@Test
	public void loginTypeDecidesChangePassword() throws Exception {
		// Stores a user whose last argument, qq, is the login type, before the screen is built, so
		// the screen shows it as soon as it is created.
		BusinessUtil.saveUserInfo("小明", null, "5", "qq");
		SetActivity a = Robolectric.buildActivity(SetActivity.class).setup().get();
		assertEquals("用户：小明", text(a, R.id.tx_username));
		assertEquals(View.GONE, shown(a, R.id.ll_userlogin));
		// For this login type the change-password row is hidden, and clicking it starts nothing.
		assertEquals(View.GONE, shown(a, R.id.rl_changepwd));
		a.findViewById(R.id.rl_changepwd).performClick();
		assertNull(shadowOf(a).getNextStartedActivity());
		a.findViewById(R.id.rl_logout).performClick();
		a.findViewById(R.id.rl_userbind).performClick();
		// The result carries only a username, with no login type, and the row reappears, so a
		// missing type is handled like a normal login.
		shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivity(), Activity.RESULT_OK, new Intent().putExtra("username", "test"));
		assertEquals(View.VISIBLE, shown(a, R.id.rl_changepwd));
	}

	/** The version check offers the newer package and installs it once downloaded; "newest" when current; a failure message. */
	@Test
	public void versionCheck() throws Exception {
		SetActivity a = Robolectric.buildActivity(SetActivity.class).setup().get();
		a.findViewById(R.id.rl_checkVersion).performClick();
		// The checking toast appears at once, before the portal answers.
		assertEquals("正在检查新版本…", ShadowToast.getTextOfLatestToast());
		// The portal reports a newer version, so a dialog offers it; its positive button downloads
		// the package and starts an install intent.
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Intent in = nextStarted(a);
		assertEquals("application/vnd.android.package-archive", in.getType());
		// The downloaded file has the same length as the portal's package file.
		assertEquals(new File("stubs/portal/data/zsxn.apk").length(), new File(in.getData().getPath()).length());
		// With the installed versionCode raised to 2, the same check now reports the app as
		// current.
		shadowOf(a.getPackageManager()).getInternalMutablePackageInfo(a.getPackageName()).versionCode = 2;
		a.findViewById(R.id.rl_checkVersion).performClick();
		waitToast("已经是最新版本");
		// With the portal stopped, the check fails with its message; finally restarts the portal
		// even if the wait fails.
		Portal.stop();
		try {
			a.findViewById(R.id.rl_checkVersion).performClick();
			waitToast("检查更新失败！");
		} finally {
			Portal.start();
		}
	}
}
