/*
 * Shows a web page, passed in by intent extras, inside a WebView with a custom title bar. Link
 * taps are routed by WebViewClient rules: some open in the external browser, some go to the system
 * video player, and tel: links ask for confirmation before dialing. The confirm choice comes back
 * through onMyAlertDialogButtonClicked, which reads the number stored in curPlayUrl. A Handler
 * built in onCreate turns numbered messages into progress updates, playback or result dialogs.
 */
package com.belvenix.mobile.zsxnclient.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;

import com.baidu.mobstat.StatActivity;
import com.belvenix.mobile.utils.StringUtil;
import com.belvenix.mobile.zsxnclient.R;
import com.belvenix.mobile.zsxnclient.common.MyAlertDialog;
import com.belvenix.mobile.zsxnclient.model.BusinessUtil;

public class WebViewActivity extends StatActivity implements View.OnClickListener,
		MyAlertDialog.OnMyAlertDialogButtonClickedListener {
	private String tag = "WebViewActivity";
	private WebView webview;
	private WebViewActivity instance;
	private Handler handler;

	// title
	private Button btn_back;
	private TextView title_txt;
	private Button btn_search;
	ProgressDialog pd;
	int progressStatus = 0;
	final int PROGRESS_DIALOG = 0x115;

	/**
	 * Holds the last tel: URL routed by the WebViewClient; the call confirmation reads it later,
	 * and the playback message also uses it.
	 */
	private String curPlayUrl;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		instance = this;
		// 去除activity的标题栏
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_webview);
		initMainViews();

		// Built on the main thread in onCreate, so messages run on the UI thread; the same handler
		// is passed on to BusinessUtil.playVideo.
		handler = new Handler() {

			@Override
			public void handleMessage(Message msg) {
				// download progress
				if (msg.what == 257) {
					// The percentage is done-over-total scaled to 100, so arg1 must be nonzero;
					// for example, arg1=2000 and arg2=500 gives 500*100/2000 = 25.
					progressStatus = msg.arg2 * 100 / msg.arg1;
					pd.setProgress(progressStatus);
					if (progressStatus >= 100) {
						pd.dismiss();
					}
				// download started
				} else if (msg.what == 258) {
					showDialog(PROGRESS_DIALOG);
				// ready to play
				} else if (msg.what == 261) {
					pd.dismiss();
					BusinessUtil.playVideo(instance, curPlayUrl, handler);
				// download succeeded
				} else if (msg.what == 260) {
					pd.dismiss();
					BusinessUtil.showMsgDialog(instance, "下载成功！");
				// download failed
				} else if (msg.what == 259) {
					pd.dismiss();
					BusinessUtil.showMsgDialog(instance, "下载失败！");
				// unknown error
				} else if (msg.what == 262) {
					pd.dismiss();
					BusinessUtil.showMsgDialog(instance, "未知错误，请重试！");
				}
			}
		};
	}

	private void initMainViews() {
		// back btn
		btn_back = (Button) this.findViewById(R.id.btn_back);
		btn_back.setVisibility(View.VISIBLE);
		btn_back.setOnClickListener(this);

		webview = (WebView) findViewById(R.id.webview);
		webview.getSettings().setJavaScriptEnabled(true);
		// WEBVIEW 支持缩放
		String supportzoom = StringUtil.StrTrim(getIntent().getStringExtra(
				"supportzoom"));
		// Any supportzoom value that does not trim to exactly "0" turns on zoom and single-column
		// layout. Only "0" reaches the branch that sets the title and search button from curpage;
		// other curpage values leave the title bar unchanged.
		if (!"0".equals(supportzoom)) {
			webview.getSettings().setSupportZoom(true);
			webview.getSettings().setDefaultZoom(WebSettings.ZoomDensity.FAR);
			webview.getSettings().setBuiltInZoomControls(true);
			WebSettings webSettings = webview.getSettings();
			webSettings
					.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
		} else {
			String curpage = StringUtil.StrTrim(getIntent().getStringExtra(
					"curpage"));
			if ("app".equals(curpage)) {
				title_txt = (TextView) this.findViewById(R.id.title_center_txt);
				title_txt.setText(R.string.menu_app);
				btn_search = (Button) this.findViewById(R.id.btn_search);
				btn_search.setVisibility(View.VISIBLE);
				btn_search.setOnClickListener(this);
			} else if ("bbs".equals(curpage)) {
				title_txt = (TextView) this.findViewById(R.id.title_center_txt);
				title_txt.setText(R.string.menu_bbs);
				btn_search = (Button) this.findViewById(R.id.btn_search);
				btn_search.setVisibility(View.VISIBLE);
				btn_search.setOnClickListener(this);
			}
		}

		String url = getIntent().getStringExtra("url");
		// A missing url extra becomes an empty string, which is then passed to loadUrl.
		if (url == null) {
			url = "";
		}

		webview.setWebViewClient(new HelloWebViewClient());
		webview.loadUrl(url);
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
		case R.id.btn_back: {
			Log.v(tag, "click btn_back");
			if (webview.canGoBack()) {
				webview.goBack();// goBack()表示返回WebView的上一页面
			} else {
				finish();
			}
			break;
		}
		case R.id.btn_search: {
			Intent searchIntent = new Intent(this, SearchActivity.class);
			startActivity(searchIntent);
			break;
		}
		default:
			break;
		}
	}

	// 设置回退
	// 覆盖Activity类的onKeyDown(int keyCoder,KeyEvent event)方法
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret = false;
		// Back walks the WebView history first and closes the activity only when there is nothing
		// to go back to. The back button works the same way.
		if ((keyCode == KeyEvent.KEYCODE_BACK)) {
			ret = true;
			if (webview.canGoBack()) {
				webview.goBack();// goBack()表示返回WebView的上一页面
			} else {
				finish();
			}
			return true;
		}
		// Keys other than Back return false, so the activity leaves them unhandled.
		return ret;
	}

	private class HelloWebViewClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// URLs containing "bike", ".gif" or ".png" go to the external browser. All others stay
			// in the app: .m3u8 streams go to the system player, tel: links to a confirm dialog,
			// and anything else loads in this WebView.
			if (url.indexOf("bike") == -1 && url.indexOf(".gif") == -1
					&& url.indexOf(".png") == -1) {
				if (url.indexOf(".m3u8") != -1) {
					BusinessUtil.playVideoBySysPlayer(instance, url);
				} else {
					if (url.startsWith("tel:")){
						// The number is stored here because the dialog answer arrives later in
						// onMyAlertDialogButtonClicked, which has no access to this url.
						curPlayUrl = url;
						AlertDialog.Builder aBuilder = new AlertDialog.Builder(WebViewActivity.this);
						AlertDialog alertDialog = aBuilder.create();
						MyAlertDialog myAlert = new MyAlertDialog(
								WebViewActivity.this, alertDialog);
						// Tag 2000 is the value onMyAlertDialogButtonClicked checks to tell this
						// call prompt apart.
						myAlert.setTag(2000);
						myAlert.setTitle("提示");
						myAlert.setButtons("确定,取消");
						myAlert.setMessage("是否拨打电话"+url.replaceAll("tel:", "")+"?");
						myAlert.setOnButtonClickedListener(WebViewActivity.this);
						alertDialog.show();
						alertDialog.setContentView(myAlert);
					}else{
						view.loadUrl(url);
					}
				}
			} else {
				Uri uri = Uri.parse(url);
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				startActivity(intent);// 启动自带浏览器

			}
			// Returning true for every URL stops the WebView from loading anything by itself;
			// in-app pages load only through the explicit view.loadUrl above.
			return true;
		}
	}

	@Override
	public void onMyAlertDialogButtonClicked(View v, AlertDialog alertDialog,
			int index) {
		// Button index follows the setButtons order: 0 is the first button (confirm), and 1 is
		// cancel.
		if (v.getTag() != null && (Integer) v.getTag() == 2000) {// 提示
			if (index == 1) {// 取消
				alertDialog.dismiss();
			} else if (index == 0) {// 确定
				alertDialog.dismiss();
				// ACTION_CALL places the call without a dialer screen, using the tel: URL saved
				// when the link was tapped.
				Intent intent = new Intent(Intent.ACTION_CALL,
						Uri.parse(curPlayUrl));
				startActivity(intent);
			}
		}
	}

}
