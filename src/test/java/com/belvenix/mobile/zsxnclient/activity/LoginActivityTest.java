package com.belvenix.mobile.zsxnclient.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Bundle;
import android.widget.EditText;

import com.belvenix.mobile.zsxnclient.PortalTestBase;
import com.belvenix.mobile.zsxnclient.R;
import com.belvenix.mobile.zsxnclient.common.DataModule;
import com.belvenix.mobile.zsxnclient.model.BusinessUtil;
import com.tencent.tauth.IRequestListener;
import com.tencent.tauth.Tencent;
import com.weibo.sdk.android.Weibo;

import org.junit.*;
import org.robolectric.*;
import org.robolectric.shadows.*;

import java.io.IOException;

public class LoginActivityTest extends PortalTestBase {
	/** The app's start-up data load, with a database of this test's own. */
	static void openDb() {
		freshDb();
		DataModule.getInstance().load(RuntimeEnvironment.getApplication());
	}

	@Before
	public void setUp() {
		openDb();
	}

	@After
	public void signOut() {
		Tencent.setTestAccount(null, null);
		Weibo.setTestToken(null, 0);
	}

	/** Types into the fields (ids and texts alternating), clicks; the toast shown then. */
	static String submit(Activity a, int button, Object... fields) {
		for (int i = 0; i < fields.length; i += 2)
			((EditText) a.findViewById((Integer) fields[i])).setText((String) fields[i + 1]);
		// Cleared first so the result is the toast from this click, or null when it shows none.
		ShadowToast.reset();
		a.findViewById(button).performClick();
		return ShadowToast.getTextOfLatestToast();
	}

	static void waitToast(String text) throws Exception {
		waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	static void waitFinished(Activity a) throws Exception {
		waitFor(() -> a.isFinishing());
	}

	/** Empty fields refused, a wrong password gets the portal's message, the right one saves the user and returns it. */
	@Test
	public void logsIn() throws Exception {
		LoginActivity a = Robolectric.buildActivity(LoginActivity.class).setup().get();
		// A username of only a space is refused like an empty one.
		assertEquals("用户名不能为空", submit(a, R.id.btn_login, R.id.edt_username, " ", R.id.edt_pwd, "123456"));
		assertEquals("密码不能为空", submit(a, R.id.btn_login, R.id.edt_username, "test", R.id.edt_pwd, ""));
		// Only the password is retyped; the username "test" stays from the submit before.
		submit(a, R.id.btn_login, R.id.edt_pwd, "wrong");
		waitToast("用户名或密码错误！");
		// A refused login leaves no user saved.
		assertEquals("", BusinessUtil.getUsername());
		submit(a, R.id.btn_login, R.id.edt_pwd, "123456");
		waitFinished(a);
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
		assertEquals("test", shadowOf(a).getResultIntent().getStringExtra("username"));
		assertEquals("normal", BusinessUtil.getLoginType());
		assertEquals(1, BusinessUtil.getUserID());
	}

	/** QQ: cancelled without an account; with one, the portal's third-party login saves and returns the QQ user. */
	@Test
	public void qqSignIn() throws Exception {
		LoginActivity a = Robolectric.buildActivity(LoginActivity.class).setup().get();
		assertEquals("认证取消！", submit(a, R.id.btn_loginqq));
		Tencent.setTestAccount("QQ0001", "小明");
		a.findViewById(R.id.btn_loginqq).performClick();
		waitFinished(a);
		assertEquals("小明", shadowOf(a).getResultIntent().getStringExtra("username"));
		assertEquals("qq", shadowOf(a).getResultIntent().getStringExtra("loginType"));
		assertEquals("小明", BusinessUtil.getUsername());
		assertEquals("qq", BusinessUtil.getLoginType());
		assertTrue(BusinessUtil.getUserID() > 1); // an id the portal gave
	}

	/** QQ answers off the main thread, as its SDK does: a failed request, or no openid yet, ends the wait with a message. */
	@Test
	public void qqRequestFails() throws Exception {
		Tencent.setTestAccount("QQ0001", "小明");
		// Each case gets a new screen, and mTencent is replaced after setup and before the button
		// is clicked.
		for (boolean noOpenId : new boolean[] { false, true }) {
			LoginActivity a = Robolectric.buildActivity(LoginActivity.class).setup().get();
			a.mTencent = new Tencent() {
				public String getOpenId() {
					return noOpenId ? null : super.getOpenId();
				}

				public void requestAsync(String path, Bundle b, String method, IRequestListener l, Object state) {
					// The listener is called on a new thread, so the screen must take the answer
					// back to the main thread itself.
					new Thread(() -> {
						// Without an openid the unchanged request runs, and its own error text is
						// expected in the toast.
						if (noOpenId)
							super.requestAsync(path, b, method, l, state);
						else
							l.onIOException(new IOException("network is unreachable"), state);
					}).start();
				}
			};
			a.findViewById(R.id.btn_loginqq).performClick();
			// The wait dialog is already up right after the click, so the wait below shows that
			// the failure closed it.
			assertTrue(a.progressDialog.isShowing());
			waitFor(() -> !a.progressDialog.isShowing());
			assertEquals(noOpenId ? "login and get openId first, please!" : "登录失败！", ShadowToast.getTextOfLatestToast());
			// A failed sign-in keeps the screen open.
			assertFalse(a.isFinishing());
		}
	}

	/** Weibo: a cancelled answer leaves the screen as it was; a lapsed token is refused. */
	@Test
	public void weiboSignIn() throws Exception {
		LoginActivity a = Robolectric.buildActivity(LoginActivity.class).setup().get();
		// With no token set the answer counts as cancelled: no toast, and the screen stays.
		assertNull(submit(a, R.id.btn_loginsina));
		assertFalse(a.isFinishing());
		// A token with expiry 0 is expected to be refused.
		Weibo.setTestToken("2.00LAPSED", 0);
		assertEquals("认证失败！", submit(a, R.id.btn_loginsina));
		assertEquals("", BusinessUtil.getUsername());
	}
}
