// Stand-in for the QQ sign-in SDK's Tencent. It calls no network: login signs in the account a test gave with
// setTestAccount and answers onCancel while there is none; requestAsync answers for the signed-in account.
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.tencent.open.HttpStatusException;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class Tencent {
	private static String testOpenId;
	private static String testNickname;

	private String openId;
	private String nickname;

	/** For tests: the QQ account that login signs in; a null openid takes it away, so login is cancelled again. */
	public static void setTestAccount(String openid, String nickname) {
		testOpenId = openid;
		testNickname = nickname;
	}

	public static Tencent createInstance(String appId, Context context) {
		return new Tencent();
	}

	public boolean isSessionValid() {
		// Only the openid counts here, unlike the QQ SDK, whose session also needs an access token
		// that has not expired.
		return openId != null;
	}

	public String getOpenId() {
		return openId;
	}

	/** Answers on the caller's thread. */
	public void login(Activity activity, String scope, IUiListener listener) {
		if (testOpenId == null) {
			listener.onCancel();
			return;
		}
		openId = testOpenId;
		nickname = testNickname;
		listener.onComplete(answer("openid", openId));
	}

	public void reAuth(Activity activity, String scope, IUiListener listener) {
		login(activity, scope, listener);
	}

	public void logout(Context context) {
		openId = null;
		nickname = null;
	}

	/** Answers on the caller's thread, for the two paths the app asks. */
	public void requestAsync(String graphPath, Bundle params, String httpMethod, IRequestListener listener, Object state) {
		if (isSessionValid() && "oauth2.0/m_me".equals(graphPath)) {
			listener.onComplete(answer("openid", openId), state);
		} else if (isSessionValid() && "user/get_simple_userinfo".equals(graphPath)) {
			listener.onComplete(answer("nickname", nickname), state);
		} else {
			listener.onHttpStatusException(new HttpStatusException("not served: " + graphPath), state);
		}
	}

	private static JSONObject answer(String key, String value) {
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("ret", 0);
		map.put(key, value);
		return new JSONObject(map);
	}
}
