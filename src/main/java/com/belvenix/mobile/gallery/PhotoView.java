package com.belvenix.mobile.gallery;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * ImageView whose taps (touches, or a click) go to a PhotoViewAttacher.OnViewTapListener.
 */
public class PhotoView extends ImageView {
	private final PhotoViewAttacher attacher;

	public PhotoView(Context context) {
		this(context, null);
	}

	public PhotoView(Context context, AttributeSet attrs) {
		super(context, attrs);
		attacher = new PhotoViewAttacher(this);
	}

	public void setOnViewTapListener(PhotoViewAttacher.OnViewTapListener listener) {
		attacher.setOnViewTapListener(listener);
	}

	/** A click, such as from accessibility, counts as a tap in the middle of the view. */
	@Override
	public boolean performClick() {
		super.performClick();
		attacher.onViewTap(getWidth() / 2f, getHeight() / 2f);
		return true;
	}
}
