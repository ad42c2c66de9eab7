/*
 * Covers registration through LoginActivityTest's submit, waitFinished and waitToast helpers,
 * against the portal and the database opened in setUp. The first test starts registration from the
 * login screen and feeds the register result back into the login: a canceled result keeps the
 * login open, and an OK one finishes it and passes on the username. The second test submits bad
 * field values one at a time, then a name the portal already holds.
 */
package com.belvenix.mobile.zsxnclient.activity;

import static com.belvenix.mobile.zsxnclient.activity.LoginActivityTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.belvenix.mobile.zsxnclient.PortalTestBase;
import com.belvenix.mobile.zsxnclient.R;
import com.belvenix.mobile.zsxnclient.model.BusinessUtil;

import org.junit.*;
import org.robolectric.Robolectric;

public class RegisterActivityTest extends PortalTestBase {
	@Before
	public void setUp() {
		openDb();
	}

	/** From the login screen: a new account is registered at the portal, saved as the user, and the login returns it. */
	@Test
	public void registersNewAccount() throws Exception {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		login.findViewById(R.id.btn_register).performClick();
		Intent intent = shadowOf(login).getNextStartedActivity();
		// The intent the login started is reused, so the register result can later be delivered
		// for that same request.
		RegisterActivity a = Robolectric.buildActivity(RegisterActivity.class, intent).setup().get();
		submit(a, R.id.btn_bigregister, R.id.edt_username, "小王", R.id.edt_pwd, "pw1", R.id.edt_email, "wang@mail.example");
		waitFinished(a);
		// A successful registration saves the user with the normal login type.
		assertEquals("小王", BusinessUtil.getUsername());
		assertEquals("normal", BusinessUtil.getLoginType());
		shadowOf(login).receiveResult(intent, Activity.RESULT_CANCELED, null); // back without an account
		assertFalse(login.isFinishing());
		// The register screen's own result code and intent are passed back to the login.
		shadowOf(login).receiveResult(intent, shadowOf(a).getResultCode(), shadowOf(a).getResultIntent());
		assertTrue(login.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
		assertEquals("小王", shadowOf(login).getResultIntent().getStringExtra("username"));
	}

	/** Each empty field and a malformed email are refused here; a taken name gets the portal's message. */
	@Test
	public void refusesEmptyBadEmailAndTakenName() throws Exception {
		RegisterActivity a = Robolectric.buildActivity(RegisterActivity.class).setup().get();
		// Each call sets only the fields it names.
		assertEquals("用户名不能为空", submit(a, R.id.btn_bigregister, R.id.edt_username, "", R.id.edt_pwd, "p", R.id.edt_email, "a@b.cn"));
		assertEquals("密码不能为空", submit(a, R.id.btn_bigregister, R.id.edt_username, "u", R.id.edt_pwd, " "));
		assertEquals("邮箱不能为空", submit(a, R.id.btn_bigregister, R.id.edt_pwd, "p", R.id.edt_email, ""));
		assertEquals("邮箱格式不正确", submit(a, R.id.btn_bigregister, R.id.edt_email, "a@b"));
		// With every field valid, the portal rejects the taken name; the screen stays open and no
		// user is saved, so the username stays empty.
		submit(a, R.id.btn_bigregister, R.id.edt_username, "test", R.id.edt_email, "t2@mail.example");
		waitToast("用户名已存在！");
		assertFalse(a.isFinishing());
		assertEquals("", BusinessUtil.getUsername());
	}
}
