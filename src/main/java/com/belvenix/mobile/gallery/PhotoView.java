/*
 * ImageView that creates its own PhotoViewAttacher when built, so tap detection is wired at
 * construction; setOnViewTapListener only forwards to that attacher.
 */
package com.belvenix.mobile.gallery;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * ImageView whose taps go to a PhotoViewAttacher.OnViewTapListener.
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
}
