/*
 * Loads a bitmap from a file on a background thread and shows it in a MyImageView. start stores
 * the directory, file name and target width, then executes with the view; doInBackground reads the
 * file through Reader, and onPostExecute scales it to scaleWidth when that is positive.
 */
package org.app.net.task;

import android.graphics.Bitmap;
import android.view.View;

import com.javgame.simplehall.support.MyImageView;

import org.app.io.Reader;
import org.app.util.BitmapUtils;
import org.app.util.LogUtil;

public class LocalImageTask extends CustomPoolAsyncTask2<View, Void, Bitmap>{
	
	private MyImageView myImageView = null;

	private String cacheFilePath = null; 
	private String cacheFileName = null; 
	private int scaleWidth = 0; 
	
	@Override
	protected Bitmap doInBackground(View... v) {
		if (v[0] instanceof MyImageView){
			myImageView = (MyImageView)v[0];
		}
		
		if(cacheFilePath == null || cacheFileName == null){
			return null;
		} else{ 
			return Reader.readBitmapFromSDCard(cacheFilePath, cacheFileName);
		}
	}
	
	@Override
	protected void onPostExecute(Bitmap bmp) {
		if (bmp != null) {
			if(scaleWidth > 0){
				bmp = BitmapUtils.getScaleBmpByWidth(bmp, scaleWidth);
			}
			if (myImageView != null) {
				myImageView.setImageBitmap(bmp);
			}else{
				if(bmp != null && !bmp.isRecycled()){
					bmp.recycle();
				}
			}
			myImageView = null;
		}
	}
	
	public void start(View vImg, String cacheFilePath, String cacheFileName, int scaleWidth) { 
		this.cacheFilePath = cacheFilePath;
		this.cacheFileName = cacheFileName;
		this.scaleWidth = scaleWidth;
		
		try{
			this.execute(vImg);
		}catch(Exception e){
			LogUtil.e("LocalImageTask", e.getMessage());
		}
	}

}
