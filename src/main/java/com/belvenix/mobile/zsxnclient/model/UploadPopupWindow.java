package com.belvenix.mobile.zsxnclient.model;

import android.app.Activity;
import android.view.View.OnClickListener;

import com.belvenix.mobile.zsxnclient.R;

/**
 * Bottom popup offering to upload the draft now or keep it for later.
 */
public class UploadPopupWindow extends BottomPopupWindow {
	public UploadPopupWindow(Activity context, OnClickListener itemsOnClick) {
		super(context, R.layout.dialog_upload, itemsOnClick, R.id.btn_uploadnow, R.id.btn_savelocal);
	}
}
