/*
 * Downloads one image over HTTP on a background thread, can save the raw bytes to a file, and
 * shows the decoded bitmap in an ImageView. start must run first: it copies the URL, cache
 * location, corner radius and scale size from the request into fields, tags the view with the URL
 * and executes the task. doInBackground buffers the body, passes a copy to doCache, and decodes
 * only while the view's tag still equals the URL. onPostExecute then rounds and scales the bitmap,
 * puts it in ImageHelper.imageCache and sets it if the view still wants this URL.
 */
package org.app.net.task;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Environment;
import android.view.View;
import android.widget.ImageView;

import com.javgame.simplehall.model.ImageHelper;
import com.javgame.simplehall.support.MyImageView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.lang.ref.WeakReference;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.app.net.object.ImageRequestObject;
import org.app.util.BitmapUtils;
import org.app.util.LogUtil;
import org.app.util.NetUtils;
import org.app.util.StreamUtils;

public class ImageTask extends AsyncTask<View, Void, Bitmap>{
	
	public final static String IMAGE_TASK_TAG = "ImageTask";

	/**
	 * Held weakly so a pending download does not keep a discarded view alive; get() returns null
	 * once the view is collected, and the instanceof checks in onPostExecute then fail.
	 */
	private WeakReference<View> imageViewReference = null;

	private String img_url = null;
	private String cacheFilePath = null; 
	private String cacheFileName = null; 
	
	private int roundCorner = 0; 
	private int scaleSize = 0; 
	
	
	private int timeout = 15000 * 2; //15s  *2  =30s
	
	private Context context = null; 
	
	/**
	 * Runs off the UI thread with the view that start passed to execute. It returns null on any
	 * HTTP, size or I/O failure, and also when the view was re-tagged, since the bytes are then
	 * only cached.
	 */
	@Override
	protected Bitmap doInBackground(View... v) {
		if (v[0] instanceof MyImageView){
			imageViewReference = new WeakReference<View>(v[0]);
		} else if(v[0] instanceof ImageView){
			imageViewReference = new WeakReference<View>(v[0]);
		}
		
		Bitmap bmp = null;
		if(img_url != null && !img_url.equals("") ){
			try {
				// Only the request is trimmed: img_url stays the URL that start set as the view's tag.
				HttpGet httpGet = new HttpGet(img_url.trim());
				
				HttpClient httpclient = NetUtils.getHttpClient(timeout);
				
				HttpResponse res = httpclient.execute(httpGet);
				// An error status carries an error page, not the image: nothing is cached or shown.
				if (res.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
					httpGet.abort();
					return null;
				}
				
				HttpEntity entity = res.getEntity();
				long length = entity.getContentLength();
				
				// getContentLength is -1 when the server sends no length, so such bodies are read
				// in full; a declared 1048576 bytes passes, 1048577 is refused.
				if( length > 1024*1024 ){
					LogUtil.w(IMAGE_TASK_TAG, "image length > 1024*1024 ,not download  "+img_url);
					httpGet.abort();
					return null;
				}
				
				InputStream instr = entity.getContent();
				byte[] buf = new byte[1024];
				int rcvlen = 0;
				ByteArrayOutputStream output = new ByteArrayOutputStream();
				try {
					while ((rcvlen = instr.read(buf)) != -1)
					{
						output.write(buf, 0, rcvlen);
					}
				} finally {
					instr.close();
				}
				output.close();
				byte[] data = output.toByteArray();

				// One byte array serves both the cache file and the decoder.
				doCache(new ByteArrayInputStream(data));
				
				// Another start call may have tagged this view with a newer URL while the request
				// ran; decoding is then skipped and no bitmap reaches onPostExecute.
				if(img_url.equals(v[0].getTag())){
					try{
						bmp = BitmapFactory.decodeByteArray(data, 0, data.length);
					}catch(OutOfMemoryError e){
						LogUtil.e(IMAGE_TASK_TAG, "  oom  execute gc");
						// After an OutOfMemoryError a garbage collection is requested and the
						// thread waits two seconds before one more decode attempt; a second
						// failure leaves bmp null.
						System.gc();
						Thread.sleep(2000);
						try{
							bmp = BitmapFactory.decodeByteArray(data, 0, data.length);
						}catch(OutOfMemoryError e1){
							
						}
					}
					
					if(bmp == null || bmp.getHeight() == 0 || bmp.getWidth() == 0){
						LogUtil.e(IMAGE_TASK_TAG, "  BitmapFactory.decodeByteArray error  "+img_url);
					}
					
				}else{
					LogUtil.d(IMAGE_TASK_TAG, "image is old and not need dispaly   "+img_url);
				}
			}catch (Exception e){
				e.printStackTrace();
				LogUtil.v(IMAGE_TASK_TAG, e.toString());
				return null;
			}
		}
		
		try{
			return bmp;
		}catch (Exception e){
			e.printStackTrace();
			LogUtil.v(IMAGE_TASK_TAG, e.toString());
			return null;
		}
	}
	
	/**
	 * Writes the stream to cacheFilePath/cacheFileName only when external storage is mounted and
	 * both parts are non-empty. The directory is not created here, so a missing one ends in a
	 * printed FileNotFoundException and no file; an existing file is overwritten.
	 */
	private void doCache(InputStream is){
		if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){
			LogUtil.d(IMAGE_TASK_TAG, "image is put in sdcard   "+img_url);
		}else{
			return;
		}
		if(cacheFilePath == null){
			return;
		}
		if(cacheFileName == null){
			return;
		}
		if("".equals(cacheFilePath)){
			return;
		}
		if("".equals(cacheFileName)){
			return;
		}
		byte[] buf = new byte[1024];
		FileOutputStream fos = null;
		int len = 0;
		try {
			fos = new FileOutputStream(new File(cacheFilePath + File.separator + cacheFileName));
				
			while( (len=is.read(buf)) != -1){
				fos.write(buf, 0, len);
			}
			fos.flush();
			is.close();
			fos.close();
			
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			StreamUtils.closeStream(fos);
		}
	}

	@Override
	protected void onPostExecute(Bitmap bmp) {
		if (bmp != null) {
			// Rounding happens before scaling, so roundCorner is measured in the downloaded
			// image's pixels.
			if(roundCorner > 0){
				bmp = BitmapUtils.getRoundedCornerBitmap(bmp, roundCorner);
			}
			if(scaleSize > 0){
				bmp = BitmapUtils.getScaleBmp(bmp, scaleSize, scaleSize);
			}
			if (imageViewReference != null && imageViewReference.get()instanceof MyImageView) {
			} else if (imageViewReference != null && imageViewReference.get()instanceof ImageView) {
				ImageHelper.imageCache.put(img_url, new SoftReference<Bitmap>(bmp));
				LogUtil.i(IMAGE_TASK_TAG, "cache put bitmap "+img_url);
				ImageView imageView = (ImageView) imageViewReference.get();
				if (isCurrentImageURL(img_url, imageView)) {
					imageView.setImageBitmap(bmp);
				}
				imageViewReference = null;
			}
		}
	}
	
	/**
	 * A view with no tag accepts any URL; otherwise the tag's string form must equal img_url
	 * exactly.
	 */
	private boolean isCurrentImageURL(String img_url, ImageView imageView) {
		Object tag = imageView.getTag();
		if (tag == null) {
			return true;
		} else {
			String url = tag.toString();
			return url.equals(img_url);
		}
	}
	
	/**
	 * An AsyncTask executes once, so each request needs a new ImageTask; a second start, or an
	 * executor that refuses the task, throws from execute and is only logged.
	 */
	public void start(View vImg, ImageRequestObject requestObject) { 
		this.img_url = requestObject.getUrl();
		this.cacheFilePath = requestObject.getSaveFileDir();
		this.cacheFileName = requestObject.getSaveFileName(); 
		this.roundCorner = requestObject.getRoundCorner();
		this.scaleSize = requestObject.getScaleSize();
		this.context = requestObject.getContext();
		
		vImg.setTag(this.img_url);
		
		LogUtil.d(IMAGE_TASK_TAG, " start iamge "+img_url);
		try{
			vImg.setDrawingCacheEnabled(true);
			this.execute(vImg);
		}catch(Exception e){
			e.printStackTrace();
			LogUtil.e("error", "DownLoad Rejected!    img url : " + img_url);
		}
	}
}
