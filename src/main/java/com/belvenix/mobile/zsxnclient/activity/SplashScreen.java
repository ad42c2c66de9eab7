/*
 * Startup screen: builds a full-screen loading view with a spinner, then decides whether and when
 * to load app data. Without a network it shows a notice dialog. With one it may first ask whether
 * to install a bundled video player, and the button pressed in that dialog continues startup. Data
 * loading runs on InitThread, whose int result is posted to handler on the UI thread: 0 opens the
 * advertisement or main screen and finishes this one, and 5 starts loading again. Dialog tags
 * 1000, 2000 and 5000 tell onMyAlertDialogButtonClicked which dialog a button belongs to.
 */
package com.belvenix.mobile.zsxnclient.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.belvenix.mobile.utils.CommonUtil;
import com.belvenix.mobile.utils.MyUtils;
import com.belvenix.mobile.zsxnclient.R;
import com.belvenix.mobile.zsxnclient.common.DataModule;
import com.belvenix.mobile.zsxnclient.common.MyAlertDialog;
import com.belvenix.mobile.zsxnclient.common.MyProfile;
import com.belvenix.mobile.zsxnclient.model.BusinessUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class SplashScreen extends Activity implements MyAlertDialog.OnMyAlertDialogButtonClickedListener {
	/**
	 * Message code for the no-network dialog, sent from onCreate and onActivityResult.
	 */
	private static final int MSG_FIRSTUSE_NONET = 28;
	/**
	 * If do_load returns this value, handler starts InitThread again, so loading repeats until it
	 * returns something else.
	 */
	private static final int MSG_NEWVERSION = 5;//有新版本
	private int WIFI_SET_REQUEST_CODE = 37474939;
	/**
	 * Created while the activity is constructed on the UI thread, so handleMessage runs there even
	 * for messages sent from InitThread.
	 */
	Handler handler = new Handler() {  
		
        @Override
        public void handleMessage(Message msg) {   
        	if (msg.what == 0) {
	        	Intent intent;
	        	// Whether a home-page image exists in the ad directory decides if the
	        	// advertisement screen comes before the main screen.
	        	Drawable drawable_ad = BusinessUtil.getHomePageImg(BusinessUtil.adDir);
				if (drawable_ad != null) {
					intent = new Intent(SplashScreen.this, AdvertisementActivity.class);
				}
				else {
					intent = new Intent(SplashScreen.this, MainActivity.class);
				}
				startActivity(intent);
				SplashScreen.this.finish();
				// Called right after finish so the switch fades instead of using the default
				// animation.
				overridePendingTransition(android.R.anim.fade_in,android.R.anim.fade_out);
        	}
        	else if(msg.what == MSG_NEWVERSION){
        		new InitThread().start();
        	}
        	else if(msg.what == MSG_FIRSTUSE_NONET){
            	// Tag 1000 routes this dialog's button clicks to the first branch of
            	// onMyAlertDialogButtonClicked.
            	AlertDialog.Builder ab = new AlertDialog.Builder(SplashScreen.this);
            	AlertDialog ad = ab.create();
            	MyAlertDialog dlg = new MyAlertDialog(SplashScreen.this, ad);
            	dlg.setTag(1000);
            	dlg.setTitle("提示");
            	dlg.setButtons("确定_black");
            	dlg.setMessage("没有检测到网络，请确保网络连接正常！");
            	dlg.setOnButtonClickedListener(SplashScreen.this);
            	ad.show();
            	ad.setContentView(dlg);
            }
        }
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);  
		RelativeLayout contentView = new RelativeLayout(this);
		contentView.setBackgroundColor(Color.BLACK);
		contentView.setBackgroundResource(R.drawable.bg_loading);
		LinearLayout ll = new LinearLayout(this);
		ll.setOrientation(LinearLayout.VERTICAL);
		ll.setBackgroundColor(Color.TRANSPARENT);
		ll.setId(1);
		// A full-width strip 100 dip2px units tall is pinned to the bottom, and the 40-by-40
		// spinner is centred inside it.
		RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, MyUtils.dip2px(this, 100));
		rlp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		contentView.addView(ll, rlp);
		ProgressBar mProgressBar = new ProgressBar(this);
		mProgressBar.setIndeterminate(true);
		mProgressBar.setId(2);
		LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(MyUtils.dip2px(this, 40), MyUtils.dip2px(this, 40));
		llp.gravity = Gravity.CENTER;
		ll.addView(mProgressBar, llp);
        setContentView(contentView);
        // Without a network only the dialog is shown, and loading does not start from here.
        if (!CommonUtil.isOpenNetwork(this)) {
        	handler.sendEmptyMessage(MSG_FIRSTUSE_NONET);
        }
        else {
        	initZsnt();
        }
	}
	
	/**
	 * Copies the bundled APK from assets to getFilesDir() in 1 KB chunks and makes it readable by
	 * everyone; returns false on IOException.
	 */
	private Boolean getAssetFile(){
		String apkFile = "com.mxtech.videoplayer.ad_53_111946.apk";
		AssetManager am = getAssets();
		try {
			InputStream is = am.open(apkFile);
			File file = new File(getFilesDir(), apkFile);
			FileOutputStream fos = new FileOutputStream(file);
			byte[] buffer = new byte[1024];
			int len = 0;
			while ((len = is.read(buffer)) != -1) {  
				fos.write(buffer, 0, len);
			}
			fos.flush();
			is.close();
			fos.close();
			file.setReadable(true, false);
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
		
		return true;
	}
	
	private void installPlayerApk() {
		
		if(getAssetFile()){
			String apkFile = "com.mxtech.videoplayer.ad_53_111946.apk";
			File file = new File(getFilesDir(), apkFile);
			if (file.exists()) {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.setDataAndType(Uri.parse("file://" + file.toString()), "application/vnd.android.package-archive");
				startActivity(intent);
			}
		}
		
	}

	/**
	 * Returns true when the prompt was already handled (config 0) or the player is installed, and
	 * initZsnt then starts loading; when it returns false, a tag-2000 dialog is shown and startup
	 * resumes from its button callback instead.
	 */
	Boolean checkPlayer()
	{
		int tips = MyProfile.get_player_install_tips_config(getBaseContext());
		if (tips == 0) {
			return true;
		}
			
		String pkgName = "com.mxtech.videoplayer.ad";
		Boolean hasMxPlayer = false;
		try {
			getApplicationContext().getPackageManager().getPackageInfo(pkgName, 0);
			hasMxPlayer = true;
		}
		catch (Exception e) {
			Log.v("", e.toString());
		}
		if (!hasMxPlayer) {
        	AlertDialog.Builder ab = new AlertDialog.Builder(this);
        	AlertDialog ad = ab.create();
        	MyAlertDialog dlg = new MyAlertDialog(this, ad);
        	dlg.setTag(2000);
        	dlg.setTitle("提示");
        	dlg.setButtons("安装_black,跳过_black");
        	dlg.setMessage("是否安装MXPlayer视频播放器？");
        	dlg.setOnButtonClickedListener(this);
        	ad.show();
        	ad.setContentView(dlg);
        }
		
		return hasMxPlayer;
	}
	
	@Override
	public void onMyAlertDialogButtonClicked(View v, AlertDialog alertDialog,
			int index) {
		// Clicks from views without a tag are ignored; the tag is expected to be the Integer
		// passed to setTag.
		if (v.getTag() == null)
			return;
		int tag = (Integer)v.getTag();
		if (tag == 1000) {
			// For the no-network dialog, index 0 closes the app and index 1 only dismisses the
			// dialog.
			if (index == 1) {
				alertDialog.dismiss();
			}
			else if (index == 0) {
				finish();
			}
		}
		else if (tag == 5000) {
			alertDialog.dismiss();
			new InitThread().start();
		}
		else if (tag == 2000) {
			alertDialog.dismiss();
			if (index == 0) {
				// Choosing install without an SD card shows the tag-5000 notice and returns early,
				// so the config is not saved and the prompt appears again on the next launch;
				// dismissing that notice starts loading.
				if (!MyUtils.checkSdCardExists()) {
					AlertDialog.Builder ab = new AlertDialog.Builder(this);
		        	AlertDialog ad = ab.create();
		        	MyAlertDialog dlg = new MyAlertDialog(this, ad);
		        	dlg.setTag(5000);
		        	dlg.setTitle("提示");
		        	dlg.setButtons("确定_black");
		        	dlg.setMessage("请插入SD卡后再安装！");
		        	dlg.setOnButtonClickedListener(this);
		        	ad.show();
		        	ad.setContentView(dlg);
					return;
				}
				// The installer is started and loading below still proceeds, so both happen at
				// once.
				installPlayerApk();
			}
			
			// Saving 0 makes checkPlayer return true on later launches without checking for the
			// player.
			MyProfile.save_player_install_tips_config(getBaseContext(), 0);
			
			new InitThread().start();
		}
	}
	
	private int do_load() {
		return DataModule.getInstance().load(this);
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// After returning from the request with this code, the network check runs again: loading
		// starts if a network is now available, otherwise the no-network dialog shows again.
		if (requestCode == WIFI_SET_REQUEST_CODE){
			if (CommonUtil.isOpenNetwork(this)) {
				initZsnt();
			}else {
				handler.sendEmptyMessage(MSG_FIRSTUSE_NONET);
			}
		}
	}
	
	private void initZsnt(){
		if (checkPlayer()) {
			new InitThread().start();
		}
	}
	
	/**
	 * Runs do_load off the UI thread, then waits one second before reporting; an interrupted sleep
	 * is ignored and the result is still sent.
	 */
	private class InitThread extends Thread {
        @Override  
        public void run() {       
        	int ret = do_load();
        	try {
        		Thread.sleep(1000);
        	} catch (Exception e) {
        	}
        	Message msg = new Message();
        	// The load result becomes the message code, so handler treats 0 as success and 5 as a
        	// retry; any other value leaves the splash screen as it is.
        	msg.what = ret;
        	handler.sendMessage(msg);
        }
    }
}
