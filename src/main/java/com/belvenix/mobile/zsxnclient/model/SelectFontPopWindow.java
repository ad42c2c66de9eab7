/*
 * Shows a full-width bottom popup with small, middle and big font buttons plus a cancel button,
 * and colours the button for the current size teal. The caller's click listener is attached only
 * to the three size buttons. Cancel and any release above the panel dismiss the popup from inside
 * this class, so callers handle size choices alone.
 */
package com.belvenix.mobile.zsxnclient.model;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.PopupWindow;

import com.belvenix.mobile.zsxnclient.R;

public class SelectFontPopWindow extends PopupWindow {
	private Button btn_small, btn_middle, btn_big, btn_cancel;
	private View mMenuView;

	public SelectFontPopWindow(Activity context, OnClickListener itemsOnClick,int fontsize) {
		super(context);
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mMenuView = inflater.inflate(R.layout.dialog_font, null);
		btn_small = (Button) mMenuView.findViewById(R.id.btn_small);
		btn_middle = (Button) mMenuView.findViewById(R.id.btn_middle);
		btn_big = (Button) mMenuView.findViewById(R.id.btn_big);
		btn_cancel = (Button) mMenuView.findViewById(R.id.btn_cancel);
		// fontsize -1 marks small and 1 marks big; any other value, such as 0 or 2, falls through
		// to marking middle.
		if(fontsize==-1){
			btn_small.setTextColor(Color.parseColor("#48D1CC"));
		}else if(fontsize==1){
			btn_big.setTextColor(Color.parseColor("#48D1CC"));
		}else{
			btn_middle.setTextColor(Color.parseColor("#48D1CC"));
		}
		// Cancel gets its own listener here instead of itemsOnClick, so the caller's listener
		// never sees a cancel click.
		btn_cancel.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		// 设置按钮监听
		 btn_small.setOnClickListener(itemsOnClick);
		// The same itemsOnClick listener serves all three size buttons, so the caller must tell
		// them apart by the clicked view's id.
		btn_middle.setOnClickListener(itemsOnClick);
		 btn_big.setOnClickListener(itemsOnClick);
		// 设置SelectPicPopupWindow的View
		this.setContentView(mMenuView);
		// 设置SelectPicPopupWindow弹出窗体的宽
		this.setWidth(LayoutParams.FILL_PARENT);
		// 设置SelectPicPopupWindow弹出窗体的高
		this.setHeight(LayoutParams.WRAP_CONTENT);
		// 设置SelectPicPopupWindow弹出窗体可点击
		this.setFocusable(true);
		// 设置SelectPicPopupWindow弹出窗体动画效果
		this.setAnimationStyle(R.style.AnimBottom);
		// 实例化一个ColorDrawable颜色为半透明
		ColorDrawable dw = new ColorDrawable(0xb0000000);
		// 设置SelectPicPopupWindow弹出窗体的背景
		this.setBackgroundDrawable(dw);
		// mMenuView添加OnTouchListener监听判断获取触屏位置如果在选择框外面则销毁弹出框
		mMenuView.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {

				// pop_layout's top is measured inside mMenuView, the same coordinate space as
				// event.getY() on this listener. For example, a panel top of 400 and a release at
				// y 250 counts as outside.
				int height = mMenuView.findViewById(R.id.pop_layout).getTop();
				int y = (int) event.getY();
				// Only ACTION_UP is checked, so the decision depends on where the finger lifts,
				// not where it first touched.
				if (event.getAction() == MotionEvent.ACTION_UP) {
					if (y < height) {
						dismiss();
					}
				}
				// Every touch reaching the root view is consumed, whether or not it dismissed the
				// popup.
				return true;
			}
		});

	}

}
