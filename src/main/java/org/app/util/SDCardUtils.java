/*
 * True only when external storage is mounted with read and write access.
 */
package org.app.util;

import android.os.Environment;

public class SDCardUtils {

	public static boolean isSDCardAvaiable(){
		return Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED);
	}
}
