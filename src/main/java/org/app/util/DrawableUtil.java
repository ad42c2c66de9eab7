/*
 * Builds BitmapDrawables from a Bitmap, from a content or file URI read through the
 * ContentResolver, or from a network address read through NetUtils. The two loaders print the
 * exceptions they catch and return null instead of throwing.
 */
package org.app.util;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;

public class DrawableUtil {
	
	public static Drawable getFromBmp(Bitmap bmp){
		Drawable drawable = null;
		drawable = new BitmapDrawable(bmp);
		return drawable;
	}
	
	public static Drawable getFromLocalURI(Context context , Uri uri){
		Drawable drawable = null;
		ContentResolver cr = context.getContentResolver();
		InputStream inputStream = null;
		try {
			inputStream = cr.openInputStream(Uri.parse(uri.toString()));
			
			// decodeStream yields null for data it cannot decode, and the drawable is then built
			// around that null bitmap rather than being null itself.
			Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
			inputStream.close();
			drawable = getFromBmp(bitmap);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}finally{
			try {
				if(inputStream != null){
					inputStream.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return drawable;
	}
	
	public static Drawable getFromNetUri(String uriString){
		Drawable drawable = null;
		InputStream inputStream = null;
		try {
			inputStream = NetUtils.getInputStream(uriString);
			// Only MalformedURLException and IOException are caught here; the finally block still
			// closes the stream when decoding throws one of them.
			Bitmap bitmap = BitmapUtils.getNotScaledBitmap(inputStream);
			drawable = getFromBmp(bitmap);
			inputStream.close();
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}finally{
			try {
				if(inputStream != null){
					inputStream.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return drawable;
	}

}
