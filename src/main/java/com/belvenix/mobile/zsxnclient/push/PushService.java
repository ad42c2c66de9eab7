/*
 * When created, this service starts one NoticeThread. onBind returns null, so the service is meant
 * to be started, not bound.
 */
package com.belvenix.mobile.zsxnclient.push;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

/**
 * 后台服务
 */
public class PushService extends Service {
	
	@Override  
    public IBinder onBind(Intent intent) {  
        return null;  
    }  
      
    @Override  
    public void onCreate() {  
        Log.i("service", "Service created.");  
        new NoticeThread(this).start();
    }  
}
