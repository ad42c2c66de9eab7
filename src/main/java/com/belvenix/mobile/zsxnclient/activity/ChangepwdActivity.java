/*
 * Lets the signed-in user change their password. onCreate builds the form and reads the username
 * from BusinessUtil. The change button trims both fields, rejects an empty new or old password
 * with a toast, then starts ChangePwdTask. The task calls WAPI.getChangePwdResult off the UI
 * thread and parses the reply into a map. Back on the UI thread, it shows success and closes the
 * screen when the code is "0", or shows the server's message otherwise.
 */
package com.belvenix.mobile.zsxnclient.activity;

import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mobstat.StatActivity;
import com.belvenix.mobile.utils.CommonUtil;
import com.belvenix.mobile.utils.MyUtils;
import com.belvenix.mobile.utils.StringUtil;
import com.belvenix.mobile.zsxnclient.R;
import com.belvenix.mobile.zsxnclient.model.BusinessUtil;
import com.belvenix.mobile.zsxnclient.model.WAPI;

import java.util.HashMap;

public class ChangepwdActivity extends StatActivity implements OnClickListener
{

	private String tag="ChangepwdActivity";
	private TextView title_txt;
	private Button btn_back,btn_cancel,btn_change;
	private EditText edt_oldpwd,edt_newpwd;
	/**
	 * These are set by doChangePwd just before the task starts, and are then read by
	 * ChangePwdTask's background thread.
	 */
	private String newpwd,oldpwd;
	private String username;
	private Toast toast;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.changpwdactivity);
		initMainViews();
		username=BusinessUtil.getUsername();
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		MyUtils.showLog("onDestroy");
	}

	private void initMainViews()
	{
		title_txt=(TextView)findViewById(R.id.title_center_txt);
		title_txt.setText(R.string.menu_changepwd);
		btn_back=(Button)findViewById(R.id.btn_back);
		btn_back.setVisibility(View.VISIBLE);
		btn_back.setOnClickListener(this);	
		btn_cancel=(Button)findViewById(R.id.btn_cancel);
		btn_cancel.setOnClickListener(this);
		btn_change=(Button)findViewById(R.id.btn_change);
		btn_change.setOnClickListener(this);
		edt_oldpwd=(EditText)findViewById(R.id.edt_oldpwd);
		edt_newpwd=(EditText)findViewById(R.id.edt_newpwd);
	}

	@Override
	public void onClick(View v)
	{
		Log.v(tag, "vid:"+v.getId());
		switch(v.getId())
		{
			case R.id.btn_back:
			// Cancel and the title-bar back button both simply close the screen without sending
			// anything.
			case R.id.btn_cancel:
			{
				Log.v(tag, "click btn_back");
				finish();
				break;
			}
			case R.id.btn_change:
			{
				Log.v(tag, "click btn_change");
				doChangePwd();
				break;
			}
		}

	}

	private void doChangePwd()
	{
		newpwd=StringUtil.StrTrim(edt_newpwd.getText().toString());
		oldpwd=StringUtil.StrTrim(edt_oldpwd.getText().toString());
		// The new password is checked first, so when both fields are empty only its message
		// appears.
		if("".equals(newpwd))
		{
			showToast(R.string.notnull_newpwd);
			return;
		}
		if("".equals(oldpwd))
		{
			showToast(R.string.notnull_oldpwd);
			return;
		}
		new ChangePwdTask().execute();
	}
	private void showToast(String msg)
	{
		toast=CommonUtil.getToastInstance(this, msg, -1);
		toast.show();	
	}
	
	private void showToast(int resid)
	{
		toast=CommonUtil.getToastInstance(this, getString(resid), -1);
		toast.show();	
	}
	private class ChangePwdTask extends AsyncTask<Object,Void,Void>
	{
		/**
		 * The map is filled in doInBackground and read in onPostExecute; AsyncTask runs these in
		 * that order, so it exists before it is read.
		 */
		private HashMap<String,String> map;	
		@Override
		protected Void doInBackground(Object... params)
		{
			map=new HashMap<String, String>();		
			String strResult=WAPI.getChangePwdResult(username,oldpwd,newpwd);
			WAPI.parse_ucenter_result(strResult, map);
			return null;
		}
		@Override
		protected void onPostExecute(Void result)
		{
			// Only code "0" counts as success. Any other value shows the message, and a default
			// failure text is used when the server sends none.
			String ret=StringUtil.StrTrim(map.get("code"));
			String msg=StringUtil.StrTrim(map.get("message"));
			if("".equals(msg)) msg="修改失败！";
			if("0".equals(ret))
			{
				showToast("修改密码成功！");
				finish();
			}
			else 
			{
				showToast(msg);
			}
		}
	}
}
