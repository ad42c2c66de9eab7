/*
 * Drives AsyncImageLoader against the test server. One test loads a 64x64 noise PNG and checks the
 * callbacks, the cache file and the in-memory hit. The other checks that a body over 1 MiB and a
 * 500 error page both end with a null bitmap and no file. Native graphics mode makes the Bitmaps
 * really decode.
 */
package org.app.net.loader;

import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.app.ServerTestBase;
import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AsyncImageLoaderTest extends ServerTestBase {
	@Test
	public void loaderReportsProgressCachesAndServesFromMemory() throws Exception {
		String url = url("/img?noise&w=64&h=64");
		File cache = new File(tmp.getRoot(), "c.png");
		List<Integer> progress = new ArrayList<>();
		List<Object> loaded = new ArrayList<>();
		AsyncImageLoader.ImageCallback cb = new AsyncImageLoader.ImageCallback() {
			public void onProgressUpdate(int p, int id) {
				progress.add(p);
			}

			public void onImageLoaded(Bitmap bmp, String imageUrl, int id) {
				loaded.add(bmp);
				loaded.add(imageUrl);
				loaded.add(id);
			}
		};
		// The 5 given here comes back as the id in the callbacks.
		AsyncImageLoader loader = new AsyncImageLoader(5);
		// Nothing is cached yet, so the call returns null and the bitmap arrives through the
		// callback.
		assertNull(loader.loadImage(url, cache.getPath(), cb));
		await(() -> loaded.size() == 3);
		Bitmap b = (Bitmap) loaded.get(0);
		assertEquals(64, b.getWidth());
		assertEquals(url, loaded.get(1));
		assertEquals(5, loaded.get(2));
		// Progress must be reported more than once, end at 100 and never go down.
		assertTrue(progress.toString(), progress.size() > 1 && progress.get(progress.size() - 1) == 100);
		for (int i = 1; i < progress.size(); i++)
			assertTrue(progress.get(i - 1) <= progress.get(i));
		assertEquals(64, BitmapFactory.decodeFile(cache.getPath()).getHeight());
		// A repeat call must return the same Bitmap object at once, without the callback.
		assertSame(b, loader.loadImage(url, cache.getPath(), cb));
	}

	@Test
	public void loaderSkipsImagesOverOneMiBAndErrorPages() throws Exception {
		List<Object> got = new ArrayList<>();
		File cache = new File(tmp.getRoot(), "big"), error = new File(tmp.getRoot(), "e.png");
		AsyncImageLoader.ImageCallback cb = new AsyncImageLoader.ImageCallback() {
			public void onProgressUpdate(int p, int id) {
				got.add(p);
			}

			public void onImageLoaded(Bitmap bmp, String imageUrl, int id) {
				got.add(bmp == null ? "none" : bmp);
			}
		};
		new AsyncImageLoader(6).loadImage(url("/big"), cache.getPath(), cb);
		new AsyncImageLoader(7).loadImage(url("/r?s=500&b=Server+Error"), error.getPath(), cb);
		// The wait counts only "none" markers, because progress calls also land in got. The
		// equality that follows shows no progress was reported at all.
		await(() -> got.stream().filter("none"::equals).count() == 2);
		assertEquals(Arrays.asList("none", "none"), got);
		assertFalse(cache.exists() || error.exists());
	}
}
