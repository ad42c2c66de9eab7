package org.app.io;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;

public class Reader {

	/**
	 * The bitmap cached as fileName in dirPath; null when the file is missing or cannot be decoded.
	 */
	public static Bitmap readBitmapFromSDCard(String dirPath, String fileName) {
		File file = new File(dirPath, fileName);
		// isFile rejects missing paths and directories; decodeFile returns null for data it cannot
		// decode.
		if (!file.isFile()) {
			return null;
		}
		return BitmapFactory.decodeFile(file.getPath());
	}
}
