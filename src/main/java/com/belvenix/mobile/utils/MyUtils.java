package com.belvenix.mobile.utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.app.util.FileUtils;
import org.app.util.SDCardUtils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.util.Log;

public class MyUtils {
	private static final String TAG = "zsxnclient";

	public static int dip2px(Context context, float dp) {
		// Adding 0.5 rounds to the nearest pixel. For example, 3 dp at density 1.5 is 4.5, which
		// gives 5.
		return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
	}

	public static void showLog(String msg) {
		Log.i(TAG, msg);
	}

	/** SD卡是否已挂载 */
	public static boolean checkSdCardExists() {
		return SDCardUtils.isSDCardAvaiable();
	}

	/** Copies a file, making the target's folder when missing; false when it fails. */
	public static boolean copyFile(String from, String to) {
		File target = new File(to);
		target.getParentFile().mkdirs();
		try {
			FileUtils.copyFile(new File(from), target);
			return true;
		} catch (IOException e) {
			Log.e(TAG, "copyFile " + from, e);
			return false;
		}
	}

	/** Local image file as a bitmap, null when it cannot be read. */
	public static Bitmap loadBitmap(String path) {
		return path == null ? null : BitmapFactory.decodeFile(path);
	}

	/** Thumbnail of an image file: decoded at a reduced sample size, then cut to width x height from the middle. */
	public static Bitmap getImageThumbnail(String path, int width, int height, boolean crop) {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		// The first pass reads only the image size, no pixels, so that outWidth and outHeight can
		// set the sample size.
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, opts);
		opts.inJustDecodeBounds = false;
		// Uses the smaller of the two integer ratios, at least 1. A 4000x3000 image into 200x200
		// gives min(20, 15) = 15, which the decoder rounds down to a power of two, 8.
		opts.inSampleSize = Math.max(Math.min(opts.outWidth / width, opts.outHeight / height), 1);
		return extractThumbnail(BitmapFactory.decodeFile(path, opts), width, height);
	}

	/** The middle of the bitmap scaled to width x height; null for a null bitmap. */
	public static Bitmap extractThumbnail(Bitmap source, int width, int height) {
		return source == null ? null : ThumbnailUtils.extractThumbnail(source, width, height);
	}

	/** Saves the bitmap as JPEG file dir/name, making dir when missing; false when it fails. */
	public static boolean saveBitmap(Bitmap bitmap, String dir, String name) {
		if (bitmap == null)
			return false;
		File folder = new File(dir);
		folder.mkdirs();
		try (OutputStream out = new FileOutputStream(new File(folder, name))) {
			// Quality 90 of 100. try-with-resources closes the stream on every path.
			return bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		} catch (Exception e) {
			Log.e(TAG, "saveBitmap " + name, e);
			return false;
		}
	}
}
