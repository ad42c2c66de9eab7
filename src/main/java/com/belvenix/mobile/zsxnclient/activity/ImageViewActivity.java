/*
 * Shows a local image file whose path comes in the intent extra "imagepath", in a full-screen
 * window with no title bar.
 */
package com.belvenix.mobile.zsxnclient.activity;

import android.app.Activity;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.Window;
import android.widget.ImageView;

import com.belvenix.mobile.zsxnclient.R;

/**
 * 查看本地图片，路径由extra "imagepath"给出
 */
public class ImageViewActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.imageviewactivity);
		String path = getIntent().getStringExtra("imagepath");
		// Without a path the layout stays shown with no image set.
		if (path == null) {
			return;
		}
		((ImageView) findViewById(R.id.iv_image)).setImageBitmap(BitmapFactory.decodeFile(path));
	}
}
