/*
 * Runs the registration form. The user name, password and email are trimmed and checked in turn,
 * and the first failing check shows its own toast. When every check passes, RegisterTask sends the
 * data on a background thread and reads the reply into a key/value map. A code of "0" saves the
 * user locally and returns the user name and login type "normal" to the caller with RESULT_OK. Any
 * other code shows the reply's message.
 */
package com.belvenix.mobile.zsxnclient.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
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
import com.belvenix.mobile.zsxnclient.model.WAPI;

import java.util.HashMap;

public class RegisterActivity extends StatActivity implements View.OnClickListener {
	private String tag = "LoginActivity";
	private TextView title_txt;
	private Button btn_back,btn_register;
	private RelativeLayout rl_titlebar;
	private EditText edt_username,edt_pwd,edt_email;
	private Toast toast;
	/**
	 * Filled on the UI thread by doRegister before RegisterTask starts, then read by the task's
	 * background step.
	 */
	private String username,password,email;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.registeractivity);
		initMainViews();
	}

	private void initMainViews() {
		rl_titlebar=(RelativeLayout)findViewById(R.id.title);
		rl_titlebar.setBackgroundColor(Color.parseColor("#F5F5F5"));
		
		title_txt = (TextView) findViewById(R.id.title_center_txt2);
		title_txt.setVisibility(View.VISIBLE);
		title_txt.setTextColor(Color.BLACK);
		title_txt.setText(R.string.menu_register);

		btn_back = (Button) findViewById(R.id.btn_back);
		btn_back.setBackgroundResource(R.drawable.btn_back1);
		btn_back.setVisibility(View.VISIBLE);
		btn_back.setOnClickListener(this);
		
		edt_username=(EditText)findViewById(R.id.edt_username);
		edt_pwd=(EditText)findViewById(R.id.edt_pwd);
		edt_email=(EditText)findViewById(R.id.edt_email);
		
		btn_register=(Button)findViewById(R.id.btn_bigregister);
		btn_register.setOnClickListener(this);
	}

	public void onClick(View v) {
		Log.v(tag, "vid:" + v.getId());
		switch (v.getId()) {
		case R.id.btn_bigregister:
			Log.v(tag, "click register");
			doRegister();
			break;
		case R.id.btn_back:
			Log.v(tag, "click btn_back");
			finish();
			break;
		}
	}

	 private void doRegister(){
		username = StringUtil.StrTrim(edt_username.getText().toString());
		password = StringUtil.StrTrim(edt_pwd.getText().toString());
		email = StringUtil.StrTrim(edt_email.getText().toString());
		
		// The checks run in order and stop at the first failure. An empty user name is reported
		// even when the other fields are also wrong.
		if ("".equals(username)) {
			showToast(R.string.notnull_username);
		} else if ("".equals(password)) {
			showToast(R.string.notnull_pwd);
		} else if ("".equals(email)) {
			showToast(R.string.notnull_email);
		} else if (!StringUtil.isEmail(email)) {
			showToast(R.string.notvalid_email);
		}else{
			new RegisterTask().execute();
		}
	}
	 
	private class RegisterTask extends AsyncTask<Object, Void, Void> {
		private HashMap<String,String> map;
		@Override
		protected Void doInBackground(Object... params) {
			// The map is created and filled in the background step. onPostExecute reads the same
			// map afterwards on the UI thread.
			map=new HashMap<String,String>();
			String content = WAPI.getRegisterResult(username,
					password,email);
			WAPI.parse_ucenter_result(content, map);
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// The reply's "code", "message" and "userid" values are trimmed before use.
			String ret=StringUtil.StrTrim(map.get("code"));
			String message=StringUtil.StrTrim(map.get("message"));
			String userid=StringUtil.StrTrim(map.get("userid"));
			String loginType="normal";
			// When the reply has no message text, a default failure message is shown.
			if("".equals(message))
				message="注册失败！";
			// Only a code of exactly "0" counts as success. The credentials are saved with login
			// type "normal", and the same type goes back to the caller.
			if ("0".equals(ret)) {
				BusinessUtil.saveUserInfo(username,password, userid,
						loginType);
				Intent data = new Intent();
				// 把返回数据存入Intent
				data.putExtra("username", username);
				data.putExtra("loginType", loginType);
				RegisterActivity.this.setResult(RESULT_OK, data);
				finish();
			} else {
				showToast(message);
			}
		}
	}
	 
	 /**
	  * The two overloads differ only in taking a resource id or ready text. Both keep the toast
	  * from CommonUtil.getToastInstance in the toast field.
	  */
	 private void showToast(int id) {   
	        toast = CommonUtil.getToastInstance(this, getString(id),
	        		-1);
	        toast.show();
	 }
	 
	 private void showToast(String s) {   
	        toast = CommonUtil.getToastInstance(this, s,
	        		-1);
	        toast.show();
	 }
}
