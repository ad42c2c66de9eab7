/*
 * Popup that slides up from the bottom with a dialog layout inflated from a resource id. Each id
 * in buttons gets the caller's click listener, btn_cancel closes the popup, and a touch released
 * above the pop_layout panel also closes it. The layout must contain views with ids btn_cancel and
 * pop_layout.
 */
package com.belvenix.mobile.zsxnclient.model;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.PopupWindow;

import com.belvenix.mobile.zsxnclient.R;

/**
 * Bottom popup of a dialog layout, after SelectFontPopWindow: its two choice buttons go to the caller's
 * listener, btn_cancel and taps outside the panel (pop_layout) close it.
 */
class BottomPopupWindow extends PopupWindow {
	private View mMenuView;

	/**
	 * Buttons lists the view ids in the layout that should report clicks to itemsOnClick.
	 */
	BottomPopupWindow(Activity context, int layout, OnClickListener itemsOnClick, int... buttons) {
		super(context);
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mMenuView = inflater.inflate(layout, null);
		mMenuView.findViewById(R.id.btn_cancel).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		// 设置按钮监听
		for (int id : buttons) {
			mMenuView.findViewById(id).setOnClickListener(itemsOnClick);
		}
		this.setContentView(mMenuView);
		// Full screen width, with the height set by the layout.
		this.setWidth(LayoutParams.FILL_PARENT);
		this.setHeight(LayoutParams.WRAP_CONTENT);
		this.setFocusable(true);
		this.setAnimationStyle(R.style.AnimBottom);
		// 半透明背景
		this.setBackgroundDrawable(new ColorDrawable(0xb0000000));
		// 点击选择框以外的区域时关闭弹出框
		mMenuView.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Top of the panel, in the inflated view's own coordinates, which match
				// event.getY() here.
				int height = mMenuView.findViewById(R.id.pop_layout).getTop();
				int y = (int) event.getY();
				if (event.getAction() == MotionEvent.ACTION_UP) {
					// Only the finger lifting above the panel closes it; a touch that starts
					// outside but ends on the panel keeps it open.
					if (y < height) {
						dismiss();
					}
				}
				// Every touch is consumed, so touches never pass through to views below.
				return true;
			}
		});
	}
}
