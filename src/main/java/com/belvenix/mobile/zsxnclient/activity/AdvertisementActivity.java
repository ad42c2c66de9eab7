/*
 * Shows a full-screen splash advertisement, then hands over to MainActivity. onCreate loads the ad
 * image. If one exists, it is shown and a Timer fires ADTimerTask after the configured number of
 * seconds; otherwise the task fires after 1 ms. The task cancels the timer, starts MainActivity
 * and finishes this screen, while onDestroy cancels the timer so leaving early stops the
 * hand-over.
 */
package com.belvenix.mobile.zsxnclient.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import com.belvenix.mobile.zsxnclient.R;
import com.belvenix.mobile.zsxnclient.common.MyProfile;
import com.belvenix.mobile.zsxnclient.model.BusinessUtil;

import java.util.Timer;
import java.util.TimerTask;

public class AdvertisementActivity extends Activity
{
	Timer timer;
	ImageView imageView;
	ADTimerTask timerTask;
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
	    setContentView(R.layout.activity_advertisement);
	    timer=new Timer();
	    timerTask=new ADTimerTask();
	    imageView=(ImageView)findViewById(R.id.imageView_ad);
		Drawable drawable_ad=BusinessUtil.getHomePageImg(BusinessUtil.adDir);
		if(drawable_ad!=null)
		{
			// 广告显示的秒数
			String duration=MyProfile.get_ad_duration(AdvertisementActivity.this);
			// Integer.valueOf throws NumberFormatException if the stored duration is not a whole
			// number; for example, "3" gives a 3000 ms delay.
			int time=Integer.valueOf(duration);
			imageView.setImageDrawable(drawable_ad);	
			// The repeat period has no effect, because run cancels the timer on its first firing.
			timer.schedule(timerTask, time*1000,time*1000);
		}
		else
		{
			timer.schedule(timerTask, 1,1);
		}
		
	}
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// Left before the delay ran out (Back): the main screen is not started after all.
		timer.cancel();
	}
	public class ADTimerTask extends TimerTask
	{
		@Override
		public void run()
		{
			timer.cancel();
			timerTask.cancel();
			Intent intent = new Intent(AdvertisementActivity.this, MainActivity.class);
			startActivity(intent);
			finish();
			overridePendingTransition(android.R.anim.fade_in,android.R.anim.fade_out);
		}
		
	}
}
