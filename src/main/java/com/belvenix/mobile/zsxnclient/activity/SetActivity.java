/*
 * Settings screen: shows the app version, sends taps on its rows to other activities, and switches
 * between a logged-in panel and a login prompt. On creation the stored username and login type are
 * read first, then the views are bound, and initUserManager shows the panel that matches isLogin
 * and logintype. Logout, and a login result arriving in onActivityResult, change that state and
 * call initUserManager again. The version check runs UpdateManager.checkUpdate on a new thread.
 * When the player package is missing, a bundled APK can be copied from assets into the private
 * files directory and handed to the system installer.
 */
package com.belvenix.mobile.zsxnclient.activity;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mobstat.StatActivity;
import com.belvenix.mobile.utils.CommonUtil;
import com.belvenix.mobile.utils.MyUtils;
import com.belvenix.mobile.zsxnclient.R;
import com.belvenix.mobile.zsxnclient.model.BusinessUtil;
import com.belvenix.mobile.zsxnclient.model.UpdateManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class SetActivity extends StatActivity implements View.OnClickListener{
	
	private TextView title_txt;
	private Button btn_back;
	private Button btn_search;
	private TextView tx_version;
	private RelativeLayout about;
	private RelativeLayout checkVersion;
	private RelativeLayout version;
	private RelativeLayout myCollect;
	private RelativeLayout myDownload;
	private RelativeLayout mySubscribe;
	private RelativeLayout userbind;
	private RelativeLayout changepwd;
	private RelativeLayout logout;
	private LinearLayout ll_userInfo;
	private LinearLayout ll_userlogin;
	private TextView tx_username;
	
	/**
	 * Set only by checkLogin, doLogout and onActivityResult; initUserManager reads it to decide
	 * which panel is visible.
	 */
	private boolean isLogin;
	private String username;
	private String tag = "SetActivity";
	/**
	 * Asset name of the bundled player package, also used as the file name of the copy under
	 * getFilesDir().
	 */
	private final String apkFile = "com.mxtech.videoplayer.ad_53_111946.apk";
	
	private Toast toast;
	/**
	 * Only the value "normal" shows the change-password row; it stays "normal" until checkLogin or
	 * onActivityResult replaces it.
	 */
	private String logintype = "normal";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        // Must come before setContentView, or the framework rejects the feature request.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.setactivity);
        
        // Runs before initMainViews because that method writes username into tx_username and ends
        // with initUserManager, which reads isLogin and logintype.
        checkLogin();//检查是否登录
        initMainViews();
	}

	@Override
	protected void onDestroy() {
		
		super.onDestroy();
		MyUtils.showLog("onDestroy");
	}
	
	/**
	 * 检查是否登录
	 */
	private void checkLogin(){
		username = BusinessUtil.getUsername();
		// Any stored username other than the empty string counts as logged in, and only then is
		// the login type read.
		if(!"".equals(username)){
			isLogin = true;
			logintype = BusinessUtil.getLoginType();
		}
	}
	/**
	 * 初始化布局
	 */
	private void initMainViews(){
		
		title_txt = (TextView)findViewById(R.id.title_center_txt);
		title_txt.setText(R.string.menu_settings);
		btn_back = (Button)findViewById(R.id.btn_back);
		btn_back.setVisibility(View.VISIBLE);
		btn_back.setOnClickListener(this);
		btn_search = (Button)findViewById(R.id.btn_search);
		btn_search.setVisibility(View.VISIBLE);
		btn_search.setOnClickListener(this);
		ll_userInfo = (LinearLayout)findViewById(R.id.ll_userInfo);
		ll_userlogin = (LinearLayout)findViewById(R.id.ll_userlogin);
		about = (RelativeLayout)findViewById(R.id.rl_about);
		checkVersion = (RelativeLayout)findViewById(R.id.rl_checkVersion);
		version = (RelativeLayout)findViewById(R.id.rl_version);
		myCollect = (RelativeLayout)findViewById(R.id.rl_mycollect);
		myDownload = (RelativeLayout)findViewById(R.id.rl_mydownload);
		mySubscribe = (RelativeLayout)findViewById(R.id.rl_mysubscribe);
		userbind = (RelativeLayout)findViewById(R.id.rl_userbind);
		tx_username = (TextView)findViewById(R.id.tx_username);
		tx_username.setText("用户："+username);
		changepwd = (RelativeLayout)findViewById(R.id.rl_changepwd);
		logout = (RelativeLayout)findViewById(R.id.rl_logout);
		
		tx_version = (TextView)findViewById(R.id.tx_version);
		try {
			// On lookup failure the stack trace is printed and tx_version keeps the text from the
			// layout. Example: versionName 1.2 is shown as V1.2.
			PackageInfo pi = this.getPackageManager().getPackageInfo(this.getPackageName(), 0);
			tx_version.setText("V"+pi.versionName);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		about.setOnClickListener(this);
		checkVersion.setOnClickListener(this);
		version.setOnClickListener(this);
		// initUserManager below clears this listener again for logins that are not "normal".
		changepwd.setOnClickListener(this);
		logout.setOnClickListener(this);
		myCollect.setOnClickListener(this);
		myDownload.setOnClickListener(this);
		mySubscribe.setOnClickListener(this);
		initUserManager();
	}
	/**
	 * 初始化用户管理模块
	 */
	private void initUserManager(){
		if(isLogin){
			ll_userlogin.setVisibility(View.GONE);
			ll_userInfo.setVisibility(View.VISIBLE);
			// The bind row opens the login screen only while logged out; removing its listener
			// keeps a logged-in user from starting a second login.
			userbind.setOnClickListener(null);
			// Example: logintype "normal" keeps password change visible and clickable, and any
			// other value hides it.
			if(!logintype.equals("normal")){
				changepwd.setVisibility(View.GONE);
				changepwd.setOnClickListener(null);
			}
			else{
				changepwd.setVisibility(View.VISIBLE);
				changepwd.setOnClickListener(this);
			}
		}
		else{
			ll_userlogin.setVisibility(View.VISIBLE);
			ll_userInfo.setVisibility(View.GONE);
			userbind.setOnClickListener(this);
		}
	}
	
	
	@Override
	public void onClick(View v) {
		Log.v(tag, "vid:" + v.getId());
		// Each case matches a view id registered in initMainViews or initUserManager; clicks on
		// any other id do nothing.
		switch (v.getId()) {
		case R.id.btn_back:
			Log.v(tag, "click btn_back");
			finish();
			break;
		case R.id.rl_about:
			Log.v(tag, "click about");
			Intent aboutIntent = new Intent(this,AboutActivity.class);
			startActivity(aboutIntent);
			
			break;
		case R.id.rl_checkVersion:
			Log.v(tag, "click checkVersion");
			showToast(R.string.msg_check_version);
			// The toast appears at once, and checkUpdate runs on a separate thread rather than on
			// the UI thread.
			UpdateManager updateManager = new UpdateManager(this);
			UpdateRunnable runnable = new UpdateRunnable(updateManager);
			Thread thread = new Thread(runnable);
			thread.start();
			break;
		case R.id.rl_userbind:
			Log.v(tag, "click userbind");
			Intent intent_login = new Intent(this,LoginActivity.class);
			// Request code 1 is the value onActivityResult checks for to pick up the new login.
			startActivityForResult(intent_login, 1);
			break;
		case R.id.rl_changepwd:
			Log.v(tag, "click changepwd");
			Intent intent_changepwd = new Intent(this,ChangepwdActivity.class);
			startActivity(intent_changepwd);
			break;
		case R.id.rl_logout:
			Log.v(tag, "click logout");
			doLogout();
			break;
		case R.id.btn_search:
			Intent intent = new Intent(this,SearchActivity.class);
			startActivity(intent);
			break;
		case R.id.rl_mysubscribe:
			Intent subscibeIntent = new Intent(this,SubscribeActivity.class);
			startActivity(subscibeIntent);
			break;
		case R.id.rl_mycollect:
			Intent collectIntent = new Intent(this,CollectActivity.class);
			startActivity(collectIntent);
			break;
		case R.id.rl_mydownload:
			Intent downloadIntent = new Intent(this,DownloadActivity.class);
			startActivity(downloadIntent);
			break;
		}
	}
	/**
	 * 注销登录
	 */
	private void doLogout(){
		// Clears the stored login and refreshes the panels; logintype is left unchanged until the
		// next login result overwrites it.
		BusinessUtil.deleteUserInfo();
		isLogin = false;
		initUserManager();
	}
	
	/**
	 * Checks for the player package first, then for an SD card, and installs only when both checks
	 * pass; each failing case just shows a toast.
	 */
	public void doInstallPlayer(){
		String pkgName = "com.mxtech.videoplayer.ad";
		Boolean hasMxPlayer = false;
		try {
			// getPackageInfo throws when the package is absent, so reaching the next line means it
			// is installed.
			getApplicationContext().getPackageManager().getPackageInfo(pkgName, 0);
			hasMxPlayer = true;
		}
		catch (Exception e) {
			Log.v("", e.toString());
		}
		if (hasMxPlayer) {
			showToast(R.string.msg_installed);
		}
		else if(!MyUtils.checkSdCardExists()){
			showToast(R.string.msg_installSDCard);
		}
		else {
			installPlayerApk();
		}
	}
	/**
	 * Starts the installer only when the asset copy succeeded and the file exists afterwards;
	 * otherwise nothing happens.
	 */
	private void installPlayerApk() {
		if(getAssetFile()){
			File file = new File(getFilesDir(), apkFile);
			if (file.exists()) {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				// The package-archive MIME type lets the system route the file to its package
				// installer.
				intent.setDataAndType(Uri.parse("file://" + file.toString()), "application/vnd.android.package-archive");
				startActivity(intent);
			}
		}
		
	}
	
	/**
	 * Copies the bundled APK asset into getFilesDir() in 1 KB chunks, overwriting any earlier
	 * copy. Returns false on any IOException; both streams are closed either way.
	 */
	private Boolean getAssetFile(){
		AssetManager am = getAssets();
		File file = new File(getFilesDir(), apkFile);
		try (InputStream is = am.open(apkFile); FileOutputStream fos = new FileOutputStream(file)) {
			byte[] buffer = new byte[1024];
			int len = 0;
			while ((len = is.read(buffer)) != -1) {  
				fos.write(buffer, 0, len);
			}
			fos.flush();
			// ownerOnly=false grants read permission to everyone, since the copy sits in the app's
			// private files directory.
			file.setReadable(true, false);
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
		
		return true;
	}
	
	/**
	 * 操作提示
	 * @param messageId
	 */
	private void showToast(int messageId){
		// The toast field keeps the most recent toast; each call asks CommonUtil for an instance
		// built from the resolved string.
		toast = CommonUtil.getToastInstance(this, getString(messageId), -1);
		toast.show();
	}
	
	/**
	 * Static, so it holds no implicit reference to the enclosing SetActivity, only the
	 * UpdateManager passed in; run calls checkUpdate on the thread started in onClick.
	 */
	private static class UpdateRunnable implements Runnable{
		UpdateManager mUpdateManager;
		public UpdateRunnable(UpdateManager updateManager){
			mUpdateManager = updateManager;
		}

		@Override
		public void run() {
			mUpdateManager.checkUpdate();
			
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only results for request code 1 that carry data are handled; resultCode is not checked,
		// so any returned Intent is treated as a completed login.
		if(requestCode == 1 && data != null){
			String username = data.getExtras().getString("username");
			Log.v(tag, "username:"+username);
			isLogin = true;
			String typeString = data.getExtras().getString("loginType");
			// A missing loginType extra falls back to "normal", which makes the change-password
			// row visible in initUserManager.
			if(typeString == null){
				logintype = "normal";
			}else{
				logintype = typeString;
			}
			
			tx_username.setText("用户："+username);
			initUserManager();
		}
	}
}
