// Stand-in for the Weibo sign-in SDK's Weibo. It calls no network: authorize hands over the token a test gave with
// setTestToken and answers onCancel while there is none.
package com.weibo.sdk.android;

import android.content.Context;
import android.os.Bundle;

public class Weibo {
	private static String testToken;
	private static long testExpiresIn;

	/** For tests: the token (and its lifetime in seconds) that authorize hands over; null takes it away. */
	public static void setTestToken(String token, long expiresIn) {
		testToken = token;
		testExpiresIn = expiresIn;
	}

	public static Weibo getInstance(String appKey, String redirectUrl) {
		return new Weibo();
	}

	/** Answers on the caller's thread. */
	public void authorize(Context context, WeiboAuthListener listener) {
		if (testToken == null) {
			listener.onCancel();
			return;
		}
		Bundle values = new Bundle();
		values.putString("access_token", testToken);
		values.putString("expires_in", String.valueOf(testExpiresIn));
		listener.onComplete(values);
	}
}
