// Stand-in for the Weibo sign-in SDK's Oauth2AccessToken: a token that is valid until it expires.
package com.weibo.sdk.android;

public class Oauth2AccessToken {
	private String token;
	private long expiresTime;

	/** expiresIn: the lifetime in seconds from now. */
	public Oauth2AccessToken(String token, String expiresIn) {
		this.token = token;
		try {
			expiresTime = System.currentTimeMillis() + Long.parseLong(expiresIn) * 1000;
		} catch (NumberFormatException e) {
			// no known expiry: not valid
		}
	}

	public boolean isSessionValid() {
		return token != null && token.length() > 0 && System.currentTimeMillis() < expiresTime;
	}

	public String getToken() {
		return token;
	}

	public long getExpiresTime() {
		return expiresTime;
	}
}
