/*
 * Shows a static about screen with a custom title bar. onCreate hides the system title and
 * inflates the layout, then initMainViews sets the title text and reveals the back button. A click
 * on that button, the only view handled in onClick, closes the screen.
 */
package com.belvenix.mobile.zsxnclient.activity;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.baidu.mobstat.StatActivity;
import com.belvenix.mobile.zsxnclient.R;

public class AboutActivity extends StatActivity implements OnClickListener
{
	
	private String tag="AboutActivity";
	private TextView title_txt;
	private Button btn_back;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// This must come before setContentView, because Android rejects window features requested
		// after content has been added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.aboutactivity);
		initMainViews();
	}

	private void initMainViews()
	{
		title_txt=(TextView)findViewById(R.id.title_center_txt);
		title_txt.setText(R.string.menu_about);
		btn_back=(Button)findViewById(R.id.btn_back);
		btn_back.setVisibility(View.VISIBLE);
		btn_back.setOnClickListener(this);
	}

	@Override
	public void onClick(View v)
	{
		switch(v.getId())
		{
			case R.id.btn_back:
			{
				Log.v(tag, "click btn_back");
				finish();
				break;
			}
		}

	}
	
}
