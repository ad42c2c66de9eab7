/*
 * Reads the device id, subscriber id, line number and SIM operator name through TelephonyManager,
 * fetching the service anew on each call.
 */
package org.app.util;

import android.content.Context;
import android.telephony.TelephonyManager;

public class DeviceUtils {
	
	public static String getIMEI(Context context){
		TelephonyManager teleManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
		// Appending "" turns a null result into the string "null", so none of these methods
		// returns null.
		return teleManager.getDeviceId()+"";
	}
	
	public static String getIMSI(Context context){
		TelephonyManager teleManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
		return teleManager.getSubscriberId()+"";
	}
	
	public static String getMSISDN(Context context){
		TelephonyManager teleManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
		return teleManager.getLine1Number()+"";
	}
	
	/**
	 * 获取运营商的名字  
	 * @param context
	 * @return
	 */
	public static String getSPN(Context context){
		TelephonyManager teleManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
		return teleManager.getSimOperatorName()+"";
	}

}
