package com.belvenix.mobile.zsxnclient.activity;

import android.app.Activity;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.DisplayMetrics;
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
		if (path == null) {
			return;
		}
		// 按屏幕大小缩小采样，避免大照片占用过多内存
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, opts);
		DisplayMetrics dm = getResources().getDisplayMetrics();
		int max = Math.max(dm.widthPixels, dm.heightPixels);
		opts.inSampleSize = 1;
		while (Math.max(opts.outWidth, opts.outHeight) / (opts.inSampleSize * 2) >= max) {
			opts.inSampleSize *= 2;
		}
		opts.inJustDecodeBounds = false;
		((ImageView) findViewById(R.id.iv_image)).setImageBitmap(BitmapFactory.decodeFile(path, opts));
	}
}
