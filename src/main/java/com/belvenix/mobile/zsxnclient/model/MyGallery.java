/*
 * Gallery that takes over a touch gesture only when the drag is mostly horizontal, leaving other
 * drags to its child views.
 */
package com.belvenix.mobile.zsxnclient.model;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.Gallery;

public class MyGallery extends Gallery {

	private float gTouchStartX;

	private float gTouchStartY;

	public MyGallery(Context context) {
		super(context);
	}

	public MyGallery(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MyGallery(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * ACTION_DOWN is also fed to the Gallery's own onTouchEvent so it has its start point. A move
	 * is taken over when dx exceeds twice dy: dx 30, dy 10 gives 30 > 20.
	 */
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			gTouchStartX = ev.getX();
			gTouchStartY = ev.getY();
			super.onTouchEvent(ev);
			break;
		case MotionEvent.ACTION_MOVE:
			float touchDistancesX = Math.abs(ev.getX() - gTouchStartX);
			float touchDistancesY = Math.abs(ev.getY() - gTouchStartY);
			return !(touchDistancesX <= touchDistancesY * 2);
		}
		return false;
	}
}
