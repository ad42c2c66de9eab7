// Stand-in for the Weibo sign-in SDK's AccessTokenKeeper: keeps the token in SharedPreferences.
package com.weibo.sdk.android.util;

import android.content.Context;

import com.weibo.sdk.android.Oauth2AccessToken;

public class AccessTokenKeeper {
	private static final String PREFERENCES_NAME = "weibo_token";

	public static void keepAccessToken(Context context, Oauth2AccessToken token) {
		context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE).edit()
				.putString("token", token.getToken())
				.putLong("expiresTime", token.getExpiresTime())
				.commit();
	}
}
