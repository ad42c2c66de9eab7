package org.app.net.loader;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.app.util.LogUtil;
import org.app.util.NetUtils;
import org.app.util.StreamUtils;

/**
 * 异步图片加载 </br>
 * 图片来源：内存缓存 -> 网络下载 主要逻辑如下： <br/>
 * 1.声明异步后存储图片URL,回调接口,UI更新handler <br/>
 * 2.如果图片已存在缓存中直接返回 <br/>
 * 3.如果不存在启动异步线程开始下载 <br/>
 * 
 */
public class AsyncImageLoader extends AsyncTask<String, Void, Bitmap> {

	/** debug 时的标示 */
	protected static final String TAG = "ImageLoader";

	/** 更新进度handler what */
	public static final int MSG_LOADING = 1001;

	/** 更新图片handler what */
	public static final int MSG_LOAD_FINISHED = 1002;

	/** 内存缓存 */
	private Map<String, SoftReference<Bitmap>> imageCache = null;

	/** 缓存图片URL */
	private String imageUrl = null;

	private String cachePath = null;

	/** UI更新handler */
	private Handler handler = null;

	public boolean is_update_progress = true;

	public int progress = 0;

	/** inner id to identify */
	private int id = 0;

	public AsyncImageLoader() {
		this.imageCache = new HashMap<String, SoftReference<Bitmap>>();
	}

	public AsyncImageLoader(int id) {
		this.imageCache = new HashMap<String, SoftReference<Bitmap>>();
		this.id = id;
	}

	/**
	 * 提供入口 </br>
	 * 加载图片,如果图片不存在缓存中启动异步加载 </br>
	 * 
	 * @param image_url
	 * @param cache_path
	 * @param imageCallback
	 * @return 缓存中的图片，未命中时返回null
	 */
	public Bitmap loadImage(String image_url, String cache_path, ImageCallback imageCallback) {
		// 获取图片URL
		this.imageUrl = image_url;
		this.cachePath = cache_path;

		// 判断是否已存在
		if (this.imageCache.containsKey(this.imageUrl)) {
			// 获取图片的软引用
			SoftReference<Bitmap> softReference = this.imageCache.get(this.imageUrl);
			// A cleared soft reference falls through to a fresh download rather than returning
			// null from the cache.
			if (softReference.get() != null) {
				return softReference.get();
			}
		}

		// 未存在则启动异步线程下载
		initHandler(imageUrl, imageCallback);
		// An AsyncTask runs only once, so each loader instance can start at most one download; a
		// second cache miss on it throws.
		this.execute(new String[] { this.imageUrl });

		return null;
	}

	/**
	 * Interrupts the download thread; onPostExecute then never runs, so no finished message is
	 * sent.
	 */
	public void destory() {
		this.cancel(true);
	}

	/**
	 * 初始化handler in UI
	 * 
	 * @param imageUrl
	 * @param imageCallback
	 */
	private void initHandler(final String imageUrl, final ImageCallback imageCallback) {
		// Created on the calling thread, so loadImage must be called from a thread with a Looper
		// for callbacks to reach the UI.
		this.handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case MSG_LOADING:
					// Progress arrives boxed as an Integer and is parsed back from its string
					// form.
					imageCallback.onProgressUpdate(Integer.parseInt(msg.obj.toString()), id);
					break;
				case MSG_LOAD_FINISHED:
					imageCallback.onImageLoaded((Bitmap) msg.obj, imageUrl, id);
					break;
				}
			}
		};
	}

	@Override
	protected Bitmap doInBackground(String... strings) {
		// 下载图片
		return fetchImage(strings[0]);
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	}

	@Override
	protected void onPostExecute(Bitmap bitmap) {
		// A null bitmap from a failed download is cached too, and it counts as a miss on the next
		// lookup.
		this.imageCache.put(this.imageUrl, new SoftReference<Bitmap>(bitmap));
		handler.sendMessage(handler.obtainMessage(MSG_LOAD_FINISHED, bitmap));

	}

	@Override
	protected void onCancelled() {
		super.onCancelled();
	}

	/**
	 * 将输入流写入缓存文件
	 * 
	 * @param is
	 */
	private void doCache(InputStream is) {
		// inputStream 复制到本地去
		if (cachePath != null && !cachePath.equals("")) {
			// The cache file is overwritten from the start; any read or write error leaves a
			// partial file.
			byte[] buf = new byte[1024];
			FileOutputStream outStream = null;
			try {
				outStream = new FileOutputStream(new File(cachePath));

				while (true) {
					int len = is.read(buf);
					if (len == -1) {
						break;
					}
					outStream.write(buf, 0, len);
				}
				outStream.flush();
				is.close();
				outStream.close();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				StreamUtils.closeStream(outStream);
			}
		}
	}

	/**
	 * 
	 * @param img_url
	 * @return
	 */
	private Bitmap fetchImage(String img_url) {
		Bitmap bmp = null;
		if (img_url == null || img_url.equals("")) {
			return bmp;
		}
		try {
			img_url = img_url.trim();

			HttpGet httpGet = new HttpGet(img_url);// 获取元素图片URI
			HttpClient client = NetUtils.getHttpClient(30 * 1000);// 获取默认客户端
			HttpResponse res = client.execute(httpGet); // 实例化代表服务器响应信息的res
			// An error status carries an error page, not the image: nothing is cached or decoded.
			if (res.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
				httpGet.abort();
				return bmp;
			}

			HttpEntity entity = res.getEntity();

			long length = entity.getContentLength();

			// Responses over 1048576 bytes (1 MiB) are skipped; an unknown length reports -1 and
			// passes this check.
			if (length <= 1048576) {
				InputStream is = entity.getContent();
				byte[] buf = new byte[1024];
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				float curent = 0;
				// download the file
				try {
					while (true) {
						int len = is.read(buf);
						if (len == -1) {
							break;
						}
						baos.write(buf, 0, len);
						curent += len;
						// Progress is only known for a declared length (-1 when there is none);
						// e.g. 512 of 1024 bytes gives 50.
						if (this.is_update_progress && length > 0) {
							progress = (int) (100 * curent / length);
							handler.sendMessage(handler.obtainMessage(MSG_LOADING, progress));
						}
					}
				} finally {
					is.close();
				}
				baos.close();
				byte[] bytes = baos.toByteArray();

				// inputStream 复制到本地去
				// The cache file is written from a copy of the bytes already in memory, so
				// decoding below still sees the full data.
				doCache(new ByteArrayInputStream(bytes));

				bmp = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);

			} else {
				LogUtil.w("AsyncImageLoader", "image length > 1024*1024 ,not download  " + img_url);
				httpGet.abort();
			}
		} catch (Exception e) {
			e.printStackTrace();
			LogUtil.v("AsyncImageLoader", e.toString());
		}
		return bmp;
	}

	/**
	 * 回调接口
	 * 
	 */
	public interface ImageCallback {
		void onProgressUpdate(int progress, int id);

		void onImageLoaded(Bitmap bitmap, String imageUrl, int id);
	}

	/**
	 * Skip loops until n bytes are gone or EOF, since one skip call may skip fewer than asked.
	 */
	public class FlushedInputStream extends FilterInputStream {
		public FlushedInputStream(InputStream inputStream) {
			super(inputStream);
		}

		@Override
		public long skip(long n) throws IOException {
			// 跳过指定的字节数
			long totalBytesSkipped = 0L;
			while (totalBytesSkipped < n) {
				long bytesSkipped = in.skip(n - totalBytesSkipped);
				// A zero skip may mean the stream is blocked rather than finished, so one byte is
				// read to tell EOF apart.
				if (bytesSkipped == 0L) {
					int b = read();
					if (b < 0) {
						break; // we reached EOF
					} else {
						// one byte was read
						bytesSkipped = 1;
					}
				}
				totalBytesSkipped += bytesSkipped;
			}
			return totalBytesSkipped;
		}
	}

}
