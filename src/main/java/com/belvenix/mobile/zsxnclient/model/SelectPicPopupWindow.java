package com.belvenix.mobile.zsxnclient.model;

import android.app.Activity;
import android.view.View.OnClickListener;

import com.belvenix.mobile.zsxnclient.R;

/**
 * Bottom popup offering to take a photo or pick one from the gallery.
 */
public class SelectPicPopupWindow extends BottomPopupWindow {
	/**
	 * The two ids belong to dialog_photo; changing the layout means changing both ids with it.
	 */
	public SelectPicPopupWindow(Activity context, OnClickListener itemsOnClick) {
		super(context, R.layout.dialog_photo, itemsOnClick, R.id.btn_take_photo, R.id.btn_pick_photo);
	}
}
