package com.belvenix.mobile.zsxnclient.model;

import android.app.Activity;
import android.view.View.OnClickListener;

import com.belvenix.mobile.zsxnclient.R;

/**
 * Bottom popup offering to record a video or pick one from the gallery.
 */
public class SelectVideoPopupWindow extends BottomPopupWindow {
	/**
	 * The two ids belong to dialog_video; changing the layout means changing both ids with it.
	 */
	public SelectVideoPopupWindow(Activity context, OnClickListener itemsOnClick) {
		super(context, R.layout.dialog_video, itemsOnClick, R.id.btn_take_video, R.id.btn_pick_video);
	}
}
