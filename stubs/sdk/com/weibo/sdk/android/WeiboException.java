// Stand-in for the Weibo sign-in SDK's WeiboException: an error answered by Weibo.
package com.weibo.sdk.android;

public class WeiboException extends Exception {
}
