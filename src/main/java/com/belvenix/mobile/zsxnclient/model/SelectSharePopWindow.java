package com.belvenix.mobile.zsxnclient.model;

import android.app.Activity;
import android.view.View.OnClickListener;

import com.belvenix.mobile.zsxnclient.R;

/**
 * Bottom popup offering to share to Sina Weibo or WeChat.
 */
public class SelectSharePopWindow extends BottomPopupWindow {
	/**
	 * The two ids belong to dialog_share; changing the layout means changing both ids with it.
	 */
	public SelectSharePopWindow(Activity context, OnClickListener itemsOnClick) {
		super(context, R.layout.dialog_share, itemsOnClick, R.id.btn_share_sina, R.id.btn_share_weixin);
	}
}
