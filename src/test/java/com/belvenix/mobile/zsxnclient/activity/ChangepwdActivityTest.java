/*
 * Uses LoginActivityTest's helpers: submit fills the given field ids, presses the button and
 * returns a message, and waitToast waits for a toast. After the change, logging in proves that the
 * portal now takes the new password and refuses the old one.
 */
package com.belvenix.mobile.zsxnclient.activity;

import static com.belvenix.mobile.zsxnclient.activity.LoginActivityTest.*;
import static org.junit.Assert.*;

import com.belvenix.mobile.zsxnclient.PortalTestBase;
import com.belvenix.mobile.zsxnclient.R;
import com.belvenix.mobile.zsxnclient.model.BusinessUtil;

import org.junit.*;
import org.robolectric.Robolectric;

public class ChangepwdActivityTest extends PortalTestBase {
	/** Empty fields refused (the new one first); a wrong old password gets the portal's message; the right one changes it at the portal. */
	@Test
	public void changesPassword() throws Exception {
		openDb();
		BusinessUtil.saveUserInfo("test", "123456", "1", "normal");
		ChangepwdActivity a = Robolectric.buildActivity(ChangepwdActivity.class).setup().get();
		// The new password is checked before the old one, and a single space counts as empty.
		assertEquals("新密码不能为空", submit(a, R.id.btn_change, R.id.edt_oldpwd, "", R.id.edt_newpwd, " "));
		assertEquals("原密码不能为空", submit(a, R.id.btn_change, R.id.edt_newpwd, "new2"));
		submit(a, R.id.btn_change, R.id.edt_oldpwd, "bad");
		waitToast("原密码错误！");
		assertFalse(a.isFinishing());
		submit(a, R.id.btn_change, R.id.edt_oldpwd, "123456");
		waitToast("修改密码成功！");
		assertTrue(a.isFinishing());
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		// The old password is now refused.
		submit(login, R.id.btn_login, R.id.edt_username, "test", R.id.edt_pwd, "123456");
		waitToast("用户名或密码错误！");
		submit(login, R.id.btn_login, R.id.edt_pwd, "new2");
		waitFinished(login);
	}
}
