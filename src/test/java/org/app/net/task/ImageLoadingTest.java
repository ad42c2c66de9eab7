/*
 * Exercises ImageTask and LocalImageTask on real ImageViews with native graphics. A remote image
 * must be shown rounded and scaled, kept in the memory cache and saved in the folder. Oversized,
 * error and reused-view loads must show nothing, and saving needs a mounted card. A local file
 * must be shown only in a MyImageView. Every remote load goes through load(), which sets the same
 * corner radius and scale size.
 */
package org.app.net.task;

import static org.junit.Assert.*;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Environment;
import android.widget.ImageView;

import com.javgame.simplehall.model.ImageHelper;
import com.javgame.simplehall.support.MyImageView;

import java.io.File;
import java.io.FileOutputStream;

import org.app.ServerTestBase;
import org.app.net.object.ImageRequestObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageLoadingTest extends ServerTestBase {
	private final Context c = RuntimeEnvironment.getApplication();

	/** Native graphics sets up its JNI constants on the first file decode, unsafely when threads race to it: do it here. */
	@Before
	public void firstDecodeOnMainThread() throws Exception {
		// An empty file suffices: the decode returns null, and only its setup side effect matters.
		BitmapFactory.decodeFile(tmp.newFile().getPath());
	}

	private ImageTask load(ImageView v, String url, String fileName) throws Exception {
		ImageRequestObject r = new ImageRequestObject(url);
		r.setSaveFileDir(tmp.getRoot().getPath());
		r.setSaveFileName(fileName);
		// Corner radius 6 and scale size 30. The first test checks for a 30x30 result with a
		// transparent corner.
		r.setRoundCorner(6);
		r.setScaleSize(30);
		ImageTask t = new ImageTask();
		t.start(v, r);
		return t;
	}

	private File f(String name) {
		return new File(tmp.getRoot(), name);
	}

	private static Bitmap shown(ImageView v) {
		return v.getDrawable() == null ? null : ((BitmapDrawable) v.getDrawable()).getBitmap();
	}

	@Test
	public void imageTaskShowsRoundedScaledImageAndCachesIt() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		String url = url("/img?w=40&h=20");
		ImageView v = new ImageView(c), spaced = new ImageView(c);
		load(v, url, "a.png");
		// Spaces around the URL must be tolerated; the test waits for both views.
		load(spaced, " " + url + " ", "s.png");
		await(() -> v.getDrawable() != null && spaced.getDrawable() != null);
		Bitmap b = shown(v);
		// The 40x20 source becomes 30x30, so ImageTask fills the square size rather than keeping
		// the aspect ratio.
		assertEquals("30x30", b.getWidth() + "x" + b.getHeight());
		// Pixel (0,0) lies outside the rounded corner and must be transparent. The centre keeps
		// the source's red.
		assertEquals(0, Color.alpha(b.getPixel(0, 0)));
		assertEquals(Color.RED, b.getPixel(15, 15));
		// The memory cache must hold the very bitmap shown, and the saved file keeps the original
		// 40 px width.
		assertSame(b, ImageHelper.imageCache.get(url).get());
		assertEquals(40, BitmapFactory.decodeFile(f("a.png").getPath()).getWidth());
	}

	@Test
	public void imageTaskRefusesBigAndErrorPagesSkipsReusedViewAndCachesOnlyOnMountedCard() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ImageView big = new ImageView(c), reused = new ImageView(c), noCard = new ImageView(c), error = new ImageView(c);
		ImageTask t1 = load(big, url("/big"), "big"), t2 = load(reused, url("/img?wait&w=8&h=8"), "r.png");
		ImageTask t3 = load(error, url("/r?s=404&b=Not+Found"), "e.png");
		// A different tag, set while the request is held at GATE, marks the view as reused. The
		// task must then leave the view empty, yet still save r.png.
		reused.setTag("http://other.example/");
		GATE.release();
		// The test waits on task status because the failing loads never set a drawable.
		await(() -> t1.getStatus() == AsyncTask.Status.FINISHED && t2.getStatus() == AsyncTask.Status.FINISHED
				&& t3.getStatus() == AsyncTask.Status.FINISHED);
		assertNull(shown(big));
		assertFalse(f("big").exists());
		assertFalse(f("e.png").exists());
		assertNull(shown(reused));
		assertTrue(f("r.png").exists());
		// With the card unmounted, the image is still shown but n.png is not written.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		load(noCard, url("/img?w=8&h=8"), "n.png");
		await(() -> shown(noCard) != null);
		assertFalse(f("n.png").exists());
	}

	@Test
	public void localImageTaskShowsCachedFileOnlyInMyImageView() throws Exception {
		Bitmap src = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888);
		src.eraseColor(Color.BLUE);
		try (FileOutputStream out = new FileOutputStream(f("l.png"))) {
			src.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		String dir = tmp.getRoot().getPath();
		MyImageView mine = new MyImageView(c), missing = new MyImageView(c);
		ImageView plain = new ImageView(c);
		int[] done = { 0 };
		// Three jobs: a MyImageView with the file, a plain ImageView with the same file, and a
		// MyImageView with a missing file.
		for (Object[] job : new Object[][] { { mine, "l.png" }, { plain, "l.png" }, { missing, "none.png" } })
			new LocalImageTask() {
				@Override
				protected void onPostExecute(Bitmap bmp) {
					// The counter is bumped after the task's own post-execute step, so the wait
					// sees each view already updated.
					super.onPostExecute(bmp);
					done[0]++;
				}
			}.start((ImageView) job[0], dir, (String) job[1], 20);
		await(() -> done[0] == 3);
		Bitmap b = shown(mine);
		// 40x20 at size 20 gives 20x10. LocalImageTask keeps the aspect ratio, unlike ImageTask
		// above.
		assertEquals("20x10", b.getWidth() + "x" + b.getHeight());
		assertEquals(Color.BLUE, b.getPixel(10, 5));
		assertNull(shown(plain));
		assertNull(shown(missing));
	}
}
