/*
 * Signs a user in, either with a typed username and password or through a Weibo or QQ OAuth login
 * that is then exchanged for an account on the app's own server. onClick sets loginType and starts
 * one of three paths. The Weibo path makes two background GETs, for the uid and then the screen
 * name, whose replies come back through handler. The QQ path asks the SDK for the openid and then
 * the nickname through chained request listeners. Both third-party paths fill otherUID and
 * otherUName before otherLoginTask runs, while the password path feeds username and password to
 * LoginTask; a task reporting code "0" saves the user, returns username and loginType to the
 * caller and finishes.
 */
package com.belvenix.mobile.zsxnclient.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mobstat.StatActivity;
import com.belvenix.mobile.utils.CommonUtil;
import com.belvenix.mobile.utils.StringUtil;
import com.belvenix.mobile.zsxnclient.R;
import com.belvenix.mobile.zsxnclient.model.BusinessUtil;
import com.belvenix.mobile.zsxnclient.model.SinaGetUIDResponse;
import com.belvenix.mobile.zsxnclient.model.SinaGetUserINFOResponse;
import com.belvenix.mobile.zsxnclient.model.WAPI;
import com.tencent.open.HttpStatusException;
import com.tencent.open.NetworkUnavailableException;
import com.tencent.tauth.IRequestListener;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;
import com.weibo.sdk.android.Oauth2AccessToken;
import com.weibo.sdk.android.WeiboAuthListener;
import com.weibo.sdk.android.WeiboDialogError;
import com.weibo.sdk.android.WeiboException;
import com.weibo.sdk.android.util.AccessTokenKeeper;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends StatActivity implements View.OnClickListener {
	private String tag = "LoginActivity";
	private Toast toast;
	private EditText edt_username;
	private EditText edt_pwd;
	private Button btn_login;
	private Button btn_register;
	private Button btn_loginsina;
	private Button btn_loginqq;
	private String username;
	private String password;
	private RelativeLayout rl_titlebar;
	private TextView title_txt;
	private Button btn_back;
	/**
	 * Weibo token built from the auth callback's bundle; it is saved only when its session is
	 * valid.
	 */
	private Oauth2AccessToken mAccessToken;
	/**
	 * Raw Weibo token string, kept so the handler can send it again with the users/show request.
	 */
	String access_token;
	/**
	 * One dialog shared by all three login paths; it is shown when a network step starts and
	 * dismissed by the tasks or the failure branches.
	 */
	ProgressDialog progressDialog;

	// QQ
	public Tencent mTencent = null;
	static String QQAppID = "YOUR_QQ_APP_ID";

	private String SCOPE = "all";
	/**
	 * One of "normal", "weibo" or "qq", set by onClick before each path starts; it is sent to the
	 * server for third-party logins and returned to the caller.
	 */
	String loginType = "normal";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature has to run before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.loginactivity);

		initMainViews();
	}

	/**
	 * Every button shares this activity as its click listener, and the progress dialog is created
	 * once here and reused by each login attempt.
	 */
	private void initMainViews() {
		rl_titlebar = (RelativeLayout) findViewById(R.id.title);
		rl_titlebar.setBackgroundColor(Color.parseColor("#F5F5F5"));
		title_txt = (TextView) findViewById(R.id.title_center_txt2);
		title_txt.setVisibility(View.VISIBLE);
		title_txt.setTextColor(Color.BLACK);
		title_txt.setText(R.string.menu_login);
		btn_back = (Button) findViewById(R.id.btn_back);
		btn_back.setBackgroundResource(R.drawable.btn_back1);
		btn_back.setVisibility(View.VISIBLE);
		btn_back.setOnClickListener(this);
		btn_register = (Button) findViewById(R.id.btn_register);
		btn_register.setVisibility(View.VISIBLE);
		btn_register.setOnClickListener(this);

		edt_username = (EditText) findViewById(R.id.edt_username);
		edt_pwd = (EditText) findViewById(R.id.edt_pwd);

		btn_login = (Button) findViewById(R.id.btn_login);
		btn_login.setOnClickListener(this);

		btn_loginsina = (Button) findViewById(R.id.btn_loginsina);
		btn_loginsina.setOnClickListener(this);

		btn_loginqq = (Button) findViewById(R.id.btn_loginqq);
		btn_loginqq.setOnClickListener(this);

		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage("登录中...");

	}

	@Override
	public void onClick(View v) {

		Log.v(tag, "vid:" + v.getId());
		int id = v.getId();
		if (id == R.id.btn_back) {
			Log.v(tag, "click btn_back");
			finish();
		} else if (id == R.id.btn_login) {
			Log.v(tag, "click login");
			loginType = "normal";
			doLogin();
		} else if (id == R.id.btn_register) {
			Log.v(tag, "click register");

			Intent registerIntent = new Intent(this, RegisterActivity.class);
			// Request code 1 is the only one onActivityResult handles, and it forwards the
			// registration result.
			startActivityForResult(registerIntent, 1);
		} else if (id == R.id.btn_loginsina) {
			loginType = "weibo";
			BusinessUtil.login2Sina(LoginActivity.this, new AuthDialogListener());

		} else if (id == R.id.btn_loginqq) {
			loginType = "qq";
			login2QQ();
		}
	}

	/**
	 * 新浪微博认证回调
	 */
	class AuthDialogListener implements WeiboAuthListener {

		@Override
		public void onComplete(Bundle values) {
			access_token = values.getString("access_token");
			String expires_in = values.getString("expires_in");
			mAccessToken = new Oauth2AccessToken(access_token, expires_in);
			// Only a valid token goes on to the uid request; otherwise the flow ends with a toast.
			if (mAccessToken.isSessionValid()) {
				// 保存 Token
				AccessTokenKeeper.keepAccessToken(LoginActivity.this, mAccessToken);
				progressDialog.show();
				Log.i(tag, "令牌已获取");
				// 获取用户ID

				List<BasicNameValuePair> params = new LinkedList<BasicNameValuePair>();
				params.add(new BasicNameValuePair("access_token", access_token));
				// what 1 routes the reply to the handler's first branch, which chains the
				// users/show call as what 2.
				GetSinaData(handler, 1, "https://api.weibo.com/2/account/get_uid.json", params);

			} else {
				showToast("认证失败！");
			}
		}

		/**
		 * The dialog is shown only after a valid token arrives, so these callbacks have nothing to
		 * close.
		 */
		@Override
		public void onError(WeiboDialogError e) {
		}

		@Override
		public void onCancel() {
		}

		@Override
		public void onWeiboException(WeiboException e) {
		}
	}

	/**
	 * The no-argument Handler binds to the looper of the thread that builds the activity, so these
	 * replies from GetSinaData's worker threads are handled on the UI thread, where the dialog and
	 * toasts can be touched.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (msg.what == 1) {
				SinaGetUIDResponse sinaGetUIDResponse = new SinaGetUIDResponse();
				BusinessUtil.convertSingleObject(sinaGetUIDResponse, (String) msg.obj);
				Log.i(tag, "sinaGetUIDResponse.uid==" + sinaGetUIDResponse.uid);
				// A uid of 0 counts as failure and ends the Weibo flow.
				if (sinaGetUIDResponse.uid != 0) {
					otherUID = String.valueOf(sinaGetUIDResponse.uid);
					List<BasicNameValuePair> params = new LinkedList<BasicNameValuePair>();
					params.add(new BasicNameValuePair("access_token", access_token));
					params.add(new BasicNameValuePair("uid", String.valueOf(sinaGetUIDResponse.uid)));
					GetSinaData(handler, 2, "https://api.weibo.com/2/users/show.json", params);
				} else {
					progressDialog.dismiss();
					showToast("获取用户ID失败！");
				}

			} else if (msg.what == 2) {
				SinaGetUserINFOResponse sinaGetUserINFOResponse = new SinaGetUserINFOResponse();
				BusinessUtil.convertSingleObject(sinaGetUserINFOResponse, (String) msg.obj);
				otherUName = sinaGetUserINFOResponse.screen_name;
				Log.i(tag,"SinaUName=="+otherUName);
				progressDialog.dismiss();
				// With no screen name the server login is skipped; otherwise both otherUID and
				// otherUName are set when otherLoginTask starts.
				if (otherUName == null) {
					showToast("获取用户信息失败！");
					return;
				}
				new otherLoginTask().execute();
			}

		}
	};


	/*
	 * QQ相关 ***************
	 */
	BaseApiListener openIdListener = new BaseApiListener("m_me", true) {
		// Second QQ step. super.doComplete checks ret first and may start reauth, because this
		// listener was built with needReAuth true.
		@Override
		protected void doComplete(JSONObject response, Object state) {
			super.doComplete(response, state);
			try {
				otherUID = response.getString("openid");
			} catch (JSONException e) {
				e.printStackTrace();
				qqLoginFailed("登录失败！");
				return;
			}

			// ready shows the failure toast itself when the session or openid is missing.
			if (ready(LoginActivity.this)) {
				mTencent.requestAsync("user/get_simple_userinfo", null, "GET", userInfoListener,
						null);
			}
		}
	};
	
	/**
	 * Third-party user id: the Weibo uid as text or the QQ openid.
	 */
	String otherUID;
	/**
	 * Third-party display name: the Weibo screen_name or the QQ nickname; it becomes the saved and
	 * returned username.
	 */
	String otherUName;

	/**
	 * Last QQ step, built without reauth.
	 */
	BaseApiListener userInfoListener = new BaseApiListener("get_simple_userinfo", false) {
		@Override
		protected void doComplete(JSONObject response, Object state) {
			super.doComplete(response, state);
			try {
				otherUName = response.getString("nickname");

				Log.i(tag,"otherUID--"+otherUID+"--otherUName=="+otherUName);
				// Logging out here means the next QQ click in login2QQ starts a fresh login
				// instead of hitting its logout branch.
				mTencent.logout(LoginActivity.this);
				new otherLoginTask().execute();
			} catch (JSONException e) {
				e.printStackTrace();
				qqLoginFailed("登录失败！");
			}
		}
	};

	/**
	 * Appends the URL-encoded params after "?", for example "access_token=abc&uid=123". It then
	 * runs the GET on a new thread and posts the body, or null on a non-200 status or IO error, to
	 * the handler under the given what code.
	 */
	public void GetSinaData(final Handler handler, final int what, final String bUrl, final List<BasicNameValuePair> lp) {

		Thread thread = new Thread() {
			public void run() {
				String param = URLEncodedUtils.format(lp, "UTF-8");
				String baseUrl = bUrl;
				HttpGet getMethod = new HttpGet(baseUrl + "?" + param);

				HttpClient httpClient = new DefaultHttpClient();
				String responseBody = null;	// 请求失败时为null，handler提示失败
				try {
					HttpResponse response = httpClient.execute(getMethod); // 发起GET请求

					if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
						responseBody = EntityUtils.toString(response.getEntity(), "utf-8");
						Log.i(tag, "GetSinaData地址：" + baseUrl + "\nGetSinaData回复：" + responseBody);
					}
				} catch (ClientProtocolException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
				// The message is sent even on failure, so the handler always gets an answer for
				// this what code.
				Message message = handler.obtainMessage(what, responseBody);
				handler.sendMessage(message);
			}
		};
		thread.start();
	}

	/**
	 * 调用QQ登录
	 */
	public boolean login2QQ() {
		// Created lazily on the first QQ click and reused afterwards.
		if (null == mTencent) {
			mTencent = Tencent.createInstance(QQAppID, this);
		}

		// 已有有效会话时注销，否则发起登录
		if (!mTencent.isSessionValid()) {
			IUiListener listener = new BaseUiListener() {
				@Override
				protected void doComplete(JSONObject values) {
					super.doComplete(values);
					// The session is checked again after the login dialog before asking for the
					// openid.
					if (mTencent.isSessionValid()) {
						mTencent.requestAsync("oauth2.0/m_me", null, "GET", openIdListener,
								null);
					}
				}
			};
			mTencent.login(this, SCOPE, listener);
		} else {
			// With a session already open this click only logs out, so a second click starts the
			// login.
			mTencent.logout(this);
		}
		return true;
	}

	/**
	 * True only with a valid session and a known openid.
	 */
	public boolean ready(Activity activity) {
		boolean ready = mTencent.isSessionValid() && mTencent.getOpenId() != null;
		if (!ready)
			qqLoginFailed("login and get openId first, please!");
		return ready;
	}

	/** QQ的请求回调不在界面线程：在界面线程中关闭进度框并提示 */
	private void qqLoginFailed(final String msg) {
		runOnUiThread(new Runnable() {
			public void run() {
				progressDialog.dismiss();
				showToast(msg);
			}
		});
	}

	/**
	 * Log output only; nothing is shown to the user.
	 */
	public void showResult(String op, String msg) {
		Log.i(tag, op + ":" + msg);
	}

	private void doLogin() {
		// Both fields are trimmed, so input of only spaces counts as empty and stops the login
		// before the dialog appears.
		username = StringUtil.StrTrim(edt_username.getText().toString());
		password = StringUtil.StrTrim(edt_pwd.getText().toString());
		if ("".equals(username)) {
			showToast(R.string.notnull_username);
			return;
		}
		if ("".equals(password)) {
			showToast(R.string.notnull_pwd);
			return;
		}
		progressDialog.show();
		new LoginTask().execute();
	}

	private void showToast(int resid) {
		toast = CommonUtil.getToastInstance(this, getString(resid), -1);
		toast.show();
	}

	private void showToast(String msg) {
		toast = CommonUtil.getToastInstance(this, msg, -1);
		toast.show();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// No data back from registration leaves this screen open. Otherwise the registration
		// intent becomes this activity's result, so the caller receives a username as after a
		// normal login.
		switch (requestCode) {
		case 1:
			if (data == null)
				break;
			String username = data.getExtras().getString("username");
			Log.v(tag, "username:" + username);

			setResult(RESULT_OK, data);
			finish();
			break;
		}
	}

	/**
	 * UI回调
	 */
	private class BaseUiListener implements IUiListener {
		/**
		 * Shows the dialog before doComplete, which subclasses override to start the next request.
		 * reAuth uses the base class with its empty doComplete.
		 */
		@Override
		public void onComplete(JSONObject response) {
			progressDialog.show();
			doComplete(response);
		}

		protected void doComplete(JSONObject values) {

		}

		@Override
		public void onError(UiError e) {
			showToast("认证错误！");
		}

		@Override
		public void onCancel() {
			showToast("认证取消！");
		}
	}

	/**
	 * 数据回调
	 */
	private class BaseApiListener implements IRequestListener {
		/**
		 * Scope handed to reAuth when the server asks for it.
		 */
		private String mScope = "all";

		private Boolean mNeedReAuth = false;

		public BaseApiListener(String scope, boolean needReAuth) {
			mScope = scope;
			mNeedReAuth = needReAuth;
		}

		@Override
		public void onComplete(JSONObject response, Object state) {
			showResult("IRequestListener.onComplete:", response.toString());
			doComplete(response, state);
		}

		protected void doComplete(JSONObject response, Object state) {
			try {
				int ret = response.getInt("ret");
				// Reauth happens only when ret equals 100030 and the listener was built to allow
				// it.
				if (ret == 100030 && mNeedReAuth) {
					Runnable r = new Runnable() {
						public void run() {
							mTencent.reAuth(LoginActivity.this, mScope, new BaseUiListener());
						}
					};
					// The SDK calls these listeners off the UI thread, so reauth, which opens a
					// dialog, is posted to the UI thread.
					runOnUiThread(r);
				}
			} catch (JSONException e) {
				e.printStackTrace();
				Log.e("toddtest", response.toString());
			}
		}

		@Override
		public void onIOException(final IOException e, final Object state) {
			showResult("IRequestListener.onIOException:", e.getMessage());
			qqLoginFailed("登录失败！");
		}

		@Override
		public void onMalformedURLException(final MalformedURLException e, final Object state) {
			// Only logged; unlike the other failures it neither dismisses the dialog nor shows a
			// toast.
			showResult("IRequestListener.onMalformedURLException", e.toString());
		}

		@Override
		public void onJSONException(final JSONException e, final Object state) {
			showResult("IRequestListener.onJSONException:", e.getMessage());
			qqLoginFailed("登录失败！");
		}

		@Override
		public void onConnectTimeoutException(ConnectTimeoutException e, Object state) {
			showResult("IRequestListener.onConnectTimeoutException:", e.getMessage());
			qqLoginFailed("登录失败！");
		}

		@Override
		public void onSocketTimeoutException(SocketTimeoutException e, Object state) {
			showResult("IRequestListener.SocketTimeoutException:", e.getMessage());
			qqLoginFailed("登录失败！");
		}

		@Override
		public void onUnknowException(Exception e, Object state) {
			showResult("IRequestListener.onUnknowException:", e.getMessage());
			qqLoginFailed("登录失败！");
		}

		@Override
		public void onHttpStatusException(HttpStatusException e, Object state) {
			showResult("IRequestListener.HttpStatusException:", e.getMessage());
			qqLoginFailed("登录失败！");
		}

		@Override
		public void onNetworkUnavailableException(NetworkUnavailableException e, Object state) {
			showResult("IRequestListener.onNetworkUnavailableException:", e.getMessage());
			qqLoginFailed("登录失败！");
		}

	}
	
	/**
	 * The server call runs in doInBackground. onPostExecute reads the parsed map on the UI thread,
	 * so map is filled before it is read.
	 */
	private class LoginTask extends AsyncTask<Object, Void, Void> {
		private HashMap<String, String> map;

		@Override
		protected Void doInBackground(Object... params) {
			map = new HashMap<String, String>();
			String res = WAPI.getLoginResult(username, password);
			// Text before an XML prolog found past index 10 is cut off. For example, a prolog at
			// index 25 keeps the reply from index 25 on, while a prolog at 0 to 10, or none (-1),
			// leaves the reply as it is.
			int pos = res.indexOf("<?xml");
			if (pos > 10) {
				Log.i(tag, "返回错误代码--" + res);
				res = res.substring(pos, res.length());
			}
			// Fills map with the reply's fields; code, message and userid are read after the task.
			WAPI.parse_ucenter_result(res, map);
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// 获取返回值
			String code = StringUtil.StrTrim(map.get("code"));
			String message = StringUtil.StrTrim(map.get("message"));
			final String userid = StringUtil.StrTrim(map.get("userid"));

			progressDialog.dismiss();
			// An empty server message becomes the generic failure text, which is shown for any
			// code other than "0".
			if ("".equals(message))
				message = "登录失败！";
			// "0" is the only success code; the user is saved and username and loginType are
			// returned to the caller.
			if ("0".equals(code)) {
				BusinessUtil.saveUserInfo(username, password, userid, loginType);

				showToast("登录成功！");
				Intent data = new Intent();
				data.putExtra("username", username);
				data.putExtra("loginType", loginType);
				setResult(RESULT_OK, data);
				finish();
			} else {
				showToast(message);
			}

		}

	}
	
	/**
	 * Same result handling as LoginTask, but the server gets loginType, the third-party name and
	 * id, and the reply is parsed without the XML trimming.
	 */
	private class otherLoginTask extends AsyncTask<Object, Void, Void> {
		private HashMap<String, String> map;

		@Override
		protected Void doInBackground(Object... params) {
			map = new HashMap<String, String>();
			String res = WAPI.getotherLoginResult(loginType, otherUName, otherUID);
			WAPI.parse_ucenter_result(res, map);
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// 获取返回值
			String code = StringUtil.StrTrim(map.get("code"));
			String message = StringUtil.StrTrim(map.get("message"));
			final String userid = StringUtil.StrTrim(map.get("userid"));

			progressDialog.dismiss();
			if ("".equals(message))
				message = "登录失败！";
			if ("0".equals(code)) {
				// No password is kept for third-party logins.
				BusinessUtil.saveUserInfo(otherUName, null, userid, loginType);

				showToast("登录成功！");
				Intent data = new Intent();
				data.putExtra("username", otherUName);
				data.putExtra("loginType", loginType);
				setResult(RESULT_OK, data);
				finish();
			} else {
				showToast(message);
			}

		}

	}
}
