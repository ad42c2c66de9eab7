package com.belvenix.mobile.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import org.app.util.StreamUtils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.os.Environment;
import android.util.Log;

public class MyUtils {
	private static final String TAG = "zsxnclient";

	public static int dip2px(Context context, float dp) {
		return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
	}

	public static void showLog(String msg) {
		Log.i(TAG, msg);
	}

	/** SD卡是否已挂载 */
	public static boolean checkSdCardExists() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/** Copies a file, making the target's folder when missing; false when it fails. */
	public static boolean copyFile(String from, String to) {
		File target = new File(to);
		target.getParentFile().mkdirs();
		try (InputStream in = new FileInputStream(from); OutputStream out = new FileOutputStream(target)) {
			StreamUtils.copy(in, out);
			return true;
		} catch (Exception e) {
			Log.e(TAG, "copyFile " + from, e);
			return false;
		}
	}

	/** Local image file as a bitmap, null when it cannot be read. */
	public static Bitmap loadBitmap(String path) {
		return path == null ? null : BitmapFactory.decodeFile(path);
	}

	/**
	 * Thumbnail of an image file: decoded at a reduced sample size, then cut to width x height
	 * from the middle when crop is true, or scaled to fit inside width x height keeping its
	 * proportions when false.
	 */
	public static Bitmap getImageThumbnail(String path, int width, int height, boolean crop) {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, opts);
		int scale = Math.min(opts.outWidth / width, opts.outHeight / height);
		opts.inJustDecodeBounds = false;
		opts.inSampleSize = Math.max(scale, 1);
		Bitmap bm = BitmapFactory.decodeFile(path, opts);
		if (bm == null || crop)
			return extractThumbnail(bm, width, height);
		float f = Math.min((float) width / bm.getWidth(), (float) height / bm.getHeight());
		return Bitmap.createScaledBitmap(bm, Math.max(1, (int) (bm.getWidth() * f)), Math.max(1, (int) (bm.getHeight() * f)), true);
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
			return bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		} catch (Exception e) {
			Log.e(TAG, "saveBitmap " + name, e);
			return false;
		}
	}
}
