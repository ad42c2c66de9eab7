/*
 * Polls a push endpoint forever, sending the last saved push time and the device ID, and waits 20
 * minutes between rounds. When the reply has code "0" and a non-empty message, it starts
 * LoadNewsDetail to fetch that item's detail and read its type. sendNotice then posts a
 * notification that opens the video or news detail screen. The saved push time advances to the
 * reply's msgtime only when a message is accepted. Any exception ends the loop and the thread.
 */
package com.belvenix.mobile.zsxnclient.push;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.belvenix.mobile.utils.CommonUtil;
import com.belvenix.mobile.utils.StringUtil;
import com.belvenix.mobile.zsxnclient.R;
import com.belvenix.mobile.zsxnclient.activity.NewsDetailActivity;
import com.belvenix.mobile.zsxnclient.activity.VideoDetailActivity;
import com.belvenix.mobile.zsxnclient.common.MyProfile;
import com.belvenix.mobile.zsxnclient.model.WAPI;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

public class NoticeThread extends Thread {

	/**
	 * 1,200,000 ms is 20 minutes, the wait used when no network is open.
	 */
	private final long SLEEPTIME = 1200000;
	
	/**
	 * Also 20 minutes: the pause after each poll on an open network, whether or not a message
	 * arrived.
	 */
	private final long NEXTNOTICETIME = 1200000;
	
	private Context context;
	
	/**
	 * Read once in the constructor and sent with every poll.
	 */
	String IMEI;
	
	public NoticeThread(Context context) {
		this.context = context;
		TelephonyManager tm = (TelephonyManager)this.context.getSystemService(Context.TELEPHONY_SERVICE);
		IMEI = tm.getDeviceId();
	}
	
	@Override
	public void run() {
		try {
			// Only an exception ends this loop, including an interrupt thrown by sleep.
			while (true) {
				if (CommonUtil.isOpenNetwork(context)) {
					String pushtime = MyProfile.get_pushtime_config(context);
					Log.v("pushtime:", pushtime);
					String scontent = WAPI.getPushInfoResult(URLEncoder.encode(pushtime), IMEI);
					HashMap<String, String> msgmap = new HashMap<String, String>();
					WAPI.parse_push_result(scontent, msgmap);
					String result = StringUtil.StrTrim(msgmap.get("code"));
					String msg = StringUtil.StrTrim(msgmap.get("message"));
					String newsid = StringUtil.StrTrim(msgmap.get("newsid"));
					String categoryid = StringUtil.StrTrim(msgmap.get("categoryid"));
					Log.v("msg:", msg);
					// If msgtime is empty, the stored push time is left unchanged below.
					pushtime = StringUtil.StrTrim(msgmap.get("msgtime"));

					if ("0".equals(result) && !"".equals(msg)) {
						// The argument order is newsid, categoryid, msg, matching the indices that
						// doInBackground reads.
						new LoadNewsDetail().execute(newsid,categoryid,msg);
						if(!"".equals(pushtime))
							MyProfile.save_pushtime_config(context, pushtime);
					}
					
					sleep(NEXTNOTICETIME);
				}else {
					CommonUtil.writeLog(
							"no net sleep 20 min");
					sleep(SLEEPTIME);				
				}				
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Returns without notifying if categoryid or newsid is null, empty or the literal "null". A
	 * type of "video" opens VideoDetailActivity, and any other type, null included, opens
	 * NewsDetailActivity.
	 */
	private void sendNotice(String msg,String categoryid,String newsid,String type){
		
		if(categoryid == null || categoryid.equals("") ||  categoryid.equals("null") )
			return ;
		if(newsid == null || newsid.equals("") ||  newsid.equals("null") )
			return ;
		
		String ns = Context.NOTIFICATION_SERVICE;
		NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(ns);

		int icon = R.drawable.ic_launcher;
		CharSequence tickerText = msg;
		long when = System.currentTimeMillis();

		Notification notification = new Notification(icon, tickerText, when);
		
		// Tapping the notification clears it, and posting it plays the default sound.
		notification.flags = Notification.FLAG_AUTO_CANCEL;
		notification.defaults = Notification.DEFAULT_SOUND;

		context.getPackageManager();
		CharSequence contentTitle = context.getString(R.string.app_name);
		CharSequence contentText = msg;
		
		
		  Intent notificationIntent = null; 
		  if("video".equals(type))
			  notificationIntent = new Intent(context, VideoDetailActivity.class);
		  else
			  notificationIntent = new Intent(context, NewsDetailActivity.class); 
		  
		  // the second setFlags replaces the first
		  notificationIntent.setFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
		  notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP); 
		  notificationIntent.putExtra("programId", newsid);
		  notificationIntent.putExtra("categoryid", categoryid);
		  notificationIntent.putExtra("categoryType", "news");
		  notificationIntent.putExtra("launch", "Notification");

		  try{
		  
		  // Request code 0 with FLAG_UPDATE_CURRENT means each new notice overwrites the extras of
		  // the same pending intent.
		  PendingIntent contentIntent = PendingIntent.getActivity(context, 0,notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		  
		  notification.setLatestEventInfo(context, contentTitle,contentText, contentIntent);
		  
		  // A fixed id makes each new notice replace the one still shown.
		  mNotificationManager.notify(2344580, notification); 
		  
		  }catch(Exception e){
		  Log.i("error",e.toString()); }
		 }
	
	private class LoadNewsDetail extends AsyncTask<Object, Void, Void> {
		String programid;
		String categoryid;
		Map<String, String> curNewsInfo;
		String msg;
		
		@Override
		protected Void doInBackground(Object... params) {
			// This runs on a background thread. The fields set here are read later in
			// onPostExecute.
			curNewsInfo = new HashMap<String, String>();
			programid = (String)params[0];
			categoryid = (String)params[1];
			msg = (String)params[2];
			
			String detailContent = WAPI.get_content_from_remote_url(
					"http://www.news-host.example/mc/getnewsdetail.php?newsid=" + programid + "&categoryid="+ categoryid);
			WAPI.parse_news_detail_content(detailContent, curNewsInfo);
			
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// If the detail holds no type, this is null and sendNotice falls back to the news
			// screen.
			String type = curNewsInfo.get("type");
			Log.i("服务返回","消息推送内容-programid="+programid+"-categoryid="+categoryid+"-msg="+msg+"-type="+type);
			sendNotice(msg, categoryid, programid, type);
		}

		
		
	}
}
