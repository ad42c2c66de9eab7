package com.belvenix.mobile.zsxnclient.model;

import android.content.Context;
import android.widget.TextView;

/**
 * Colour and size of the platform's notification title text, for custom notification views.
 */
public class NotifyTextStyle {

	/**
	 * A throwaway TextView styled as a notification title, used only to read back its colour and
	 * size.
	 */
	private static TextView titleView(Context context) {
		TextView tv = new TextView(context);
		tv.setTextAppearance(context, android.R.style.TextAppearance_StatusBar_EventContent_Title);
		return tv;
	}

	public static int getTextColor(Context context) {
		return titleView(context).getCurrentTextColor();
	}

	/** 字号，单位sp（RemoteViews的setTextSize按sp解释） */
	public static float getTextSize(Context context) {
		// getTextSize is in pixels; dividing by scaledDensity gives sp, e.g. 42px / 3.0 = 14sp.
		return titleView(context).getTextSize() / context.getResources().getDisplayMetrics().scaledDensity;
	}
}
