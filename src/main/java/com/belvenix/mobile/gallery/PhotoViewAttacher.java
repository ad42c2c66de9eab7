/*
 * Turns the raw touch stream of an ImageView into single-tap callbacks. The constructor installs
 * itself as the view's touch listener and feeds every event to a GestureDetector. A completed tap
 * reaches onViewTap, which passes the view and the tap's x and y to the listener when one is set.
 */
package com.belvenix.mobile.gallery;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

/**
 * Watches the touches on an ImageView and reports single taps, with their position in the view,
 * to an OnViewTapListener.
 */
public class PhotoViewAttacher implements View.OnTouchListener {

	public interface OnViewTapListener {
		void onViewTap(View view, float x, float y);
	}

	private final ImageView imageView;
	private final GestureDetector detector;
	private OnViewTapListener onViewTapListener;

	public PhotoViewAttacher(ImageView view) {
		imageView = view;
		detector = new GestureDetector(view.getContext(), new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				// Claiming ACTION_DOWN makes the view keep receiving the gesture; returning false
				// here would stop onSingleTapUp from ever firing.
				return true;
			}

			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				onViewTap(e.getX(), e.getY());
				return true;
			}
		});
		// This replaces any touch listener already set on the view.
		view.setOnTouchListener(this);
	}

	public void setOnViewTapListener(OnViewTapListener listener) {
		onViewTapListener = listener;
	}

	void onViewTap(float x, float y) {
		if (onViewTapListener != null)
			onViewTapListener.onViewTap(imageView, x, y);
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		return detector.onTouchEvent(event);
	}
}
