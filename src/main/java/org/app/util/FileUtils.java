/*
 * File-system helpers for existence checks, directory creation, copying and two kinds of recursive
 * deletion. deleteDirectory removes the given file or whole tree and stops at the first failure,
 * while deleteFile empties a directory, keeps going past failures and reports whether every
 * deletion worked.
 */
package org.app.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class FileUtils {

	public static boolean isFileExists(String pFilePath) {
		File f = new File(pFilePath);
		return f.exists();
	}

	/**
	 * The path is treated as a directory: when nothing exists there, mkdirs creates it with any
	 * missing parents; an existing file at that path is left alone.
	 */
	public static void checkFile(String pFilePath) {
		File filePath = new File(pFilePath);
		if (!filePath.exists()) {
			filePath.mkdirs();
		}
	}

	/**
	 * The source is opened before the try, so a missing source throws before pOut is touched; an
	 * existing pOut is truncated and overwritten.
	 */
	public static void copyFile(File pIn, File pOut) throws IOException {
		final FileInputStream fis = new FileInputStream(pIn);
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(pOut);
			StreamUtils.copy(fis, fos);
		} finally {
			StreamUtils.closeStream(fis);
			StreamUtils.closeStream(fos);
		}
	}

	/**
	 * Children go first, then the entry itself: for a directory holding sub/b.txt, b.txt is
	 * deleted, then sub, then the directory. The first false returns at once and leaves the
	 * remaining entries in place.
	 */
	public static boolean deleteDirectory(final File pFileOrDirectory) {
		if (pFileOrDirectory.isDirectory()){
			final String[] children = pFileOrDirectory.list();
			final int childrenCount = children.length;
			for (int i = 0; i < childrenCount; i++) {
				boolean success = deleteDirectory(new File(pFileOrDirectory, children[i]));
				if (!success) {
					LogUtil.i("FileUtils", "delete dir["+i+"] --- failed");
					return false;
				}else{
					LogUtil.i("FileUtils", "delete dir["+i+"] --- success");
				}
			}
		}
		return pFileOrDirectory.delete();
	}
	
	
	public static boolean deleteFile(File file) {
		boolean isSuccess = true;
	    if (file.isDirectory()){
	    	File[] childFiles = file.listFiles();
	    	// Each child is first emptied recursively (a file is deleted there), then a child left
	    	// over (an emptied directory) is deleted. The top directory itself is never removed.
	    	for (File childFile : childFiles) {
				if (childFile.exists()) {
					if(deleteFile(childFile)){
						LogUtil.i("FileUtils", "delete file"+file.toString()+"--- Success");
					} else {
						LogUtil.i("FileUtils", "delete file"+file.toString()+"--- failed");
						isSuccess = false;
					}
					if(!childFile.exists() || childFile.delete()){
						LogUtil.i("FileUtils", "delete file"+file.toString()+"--- Success");
					} else {
						LogUtil.i("FileUtils", "delete file"+file.toString()+"--- failed");
						isSuccess = false;
					}
				}
			}
	    }else{
	    	if (file.exists()) {
				if(file.delete()){
					LogUtil.i("FileUtils", "delete file"+file.toString()+"--- Success");
				} else {
					LogUtil.i("FileUtils", "delete file"+file.toString()+"--- failed");
					isSuccess = false;
				}
			}
	    }
	    return isSuccess;
	}
	
	
}
