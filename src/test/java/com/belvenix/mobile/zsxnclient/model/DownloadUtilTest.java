package com.belvenix.mobile.zsxnclient.model;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.database.Cursor;
import android.os.Environment;
import android.widget.TabHost;
import android.widget.TextView;

import com.belvenix.mobile.zsxnclient.PortalTestBase;
import com.belvenix.mobile.zsxnclient.R;
import com.belvenix.mobile.zsxnclient.activity.DownloadActivity;
import com.belvenix.mobile.zsxnclient.activity.MainActivity;
import com.belvenix.mobile.zsxnclient.common.ZsntDB;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import portal.Portal;

public class DownloadUtilTest extends PortalTestBase {
	public static final String CLIP = "http://www.tvportal.example/files/clip.mp4";

	/** As a new app process: the database opened afresh, the in-memory list empty, storage mounted. */
	public static void appStart() throws Exception {
		appStart(false);
	}

	/** The download folder (fixed when DownloadUtil loads, so shared by the tests) is emptied on a new device. */
	static void appStart(boolean sameDevice) throws Exception {
		// Without sameDevice, the files left by earlier tests are deleted.
		if (!sameDevice)
			for (File f : new File(DownloadUtil.calcSaveFilePath(CLIP)).getParentFile().listFiles())
				f.delete();
		freshDb();
		DownloadUtil.clearDownloadList();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	public static byte[] clip() throws Exception {
		return Files.readAllBytes(new File("stubs/portal/data/clip.mp4").toPath());
	}

	/** Queues clip.mp4 (the query tells tasks apart) as the video detail screen does: the row, then its thread. */
	public static DownloadInfo queue(int id, String query) {
		NewsInfo n = new NewsInfo();
		n.id = id;
		// The apostrophe in the title must survive the table; the restart test reads it back.
		n.title = "片'" + id;
		n.downurl = CLIP + query;
		assertTrue(DownloadUtil.addDownloadTask(n));
		// Size 0 and an empty save path, as for a task that has fetched nothing yet.
		DownloadUtil.startDownThread(RuntimeEnvironment.getApplication(), n.title, n.downurl, 0, "" + id, null, "", null);
		// The list is keyed by the id as a string.
		return DownloadUtil.downloadList.get("" + id);
	}

	/** Row of table downloadtask: status, currsize, savefilepath; null when none. */
	public static String row(String fileid) {
		Cursor c = ZsntDB.getInstance().query("select status,currsize,savefilepath from downloadtask where fileid=?", new String[] { fileid });
		// For example "3,6000,…/download/x.mp4" for a finished clip.
		String r = c.moveToFirst() ? c.getInt(0) + "," + c.getLong(1) + "," + c.getString(2) : null;
		c.close();
		return r;
	}

	/**
	 * Slow network between the app and the portal stand-in (the JVM proxy points here while open):
	 * an answer to a request with a Range stops after its first 1000 bytes until release(), and ends
	 * there (the connection closed) when cut is set.
	 */
	public static class SlowNet extends Thread implements AutoCloseable {
		/**
		 * Bound to loopback, on any free port.
		 */
		final ServerSocket ss = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
		final CountDownLatch go = new CountDownLatch(1);
		public final List<String> ranges = new CopyOnWriteArrayList<String>();
		public volatile boolean cut;

		public SlowNet() throws Exception {
			// A daemon thread, so it never keeps the JVM alive; its accept loop ends when close()
			// closes the socket.
			setDaemon(true);
			start();
			// The app's HTTP requests go to this relay until close() points them back at the
			// portal.
			System.setProperty("http.proxyPort", "" + ss.getLocalPort());
		}

		public void release() {
			go.countDown();
		}

		public void close() throws Exception {
			// Released first, so relays still holding an answer send the rest (or cut it) before
			// the port is switched back.
			release();
			System.setProperty("http.proxyPort", "" + Portal.httpPort());
			ss.close();
		}

		public void run() {
			try {
				while (true) {
					Socket s = ss.accept();
					new Thread(() -> relay(s)).start();
				}
			} catch (Exception e) {
			}
		}

		private void relay(Socket app) {
			try (Socket p = new Socket("127.0.0.1", Portal.httpPort())) {
				String head;
				// One connection can carry several requests in turn; null means the app closed it.
				while ((head = head(app.getInputStream())) != null) {
					String range = header(head, "range");
					if (range != null)
						ranges.add(range);
					p.getOutputStream().write(head.getBytes(StandardCharsets.ISO_8859_1));
					String rhead = head(p.getInputStream());
					String cl = header(rhead, "content-length");
					// The answer body is read by its Content-Length; without one it is taken as
					// empty.
					byte[] body = p.getInputStream().readNBytes(cl == null ? 0 : Integer.parseInt(cl));
					OutputStream o = app.getOutputStream();
					o.write(rhead.getBytes(StandardCharsets.ISO_8859_1));
					// Only answers to ranged requests are held; a 6000-byte body goes out as 1000
					// bytes, then 5000 after release().
					int first = range == null ? body.length : Math.min(1000, body.length);
					o.write(body, 0, first);
					o.flush();
					// Waits up to 10 s for release(); if cut is set, returning closes the app's
					// connection after those first bytes.
					if (first < body.length && go.await(10, TimeUnit.SECONDS)) {
						if (cut)
							return;
						o.write(body, first, body.length - first);
					}
					o.flush();
				}
			} catch (Exception e) {
			} finally {
				try {
					app.close();
				} catch (Exception e) {
				}
			}
		}

		private static String head(InputStream in) throws Exception {
			StringBuilder b = new StringBuilder();
			int c;
			// Reads one byte at a time up to the blank line; each byte becomes one char, so
			// ISO-8859-1 writes the head back unchanged.
			while (!b.toString().endsWith("\r\n\r\n")) {
				if ((c = in.read()) < 0)
					return null;
				b.append((char) c);
			}
			return b.toString();
		}

		private static String header(String head, String name) {
			// Case-insensitive and per line, so a header is found whatever the case of its name.
			Matcher m = Pattern.compile("(?im)^" + name + ":[ \\t]*([^\\r\\n]*)").matcher(head);
			return m.find() ? m.group(1) : null;
		}
	}

	@Before
	public void setUp() throws Exception {
		appStart();
	}

	/** A queued video downloads into the folder and moves to the finished tab. */
	@Test
	public void queuedVideoDownloadsAndMovesToFinishedTab() throws Exception {
		try (SlowNet net = new SlowNet()) {
			DownloadInfo d = queue(102, "");
			// Stopping at exactly 1000 shows the request carried a Range, since only ranged
			// answers are held.
			await(() -> d.currSize == 1000);
			DownloadActivity a = Robolectric.buildActivity(DownloadActivity.class).setup().get();
			assertEquals("下载任务(1)", tabText(a, 0));
			net.release();
			await(() -> d.status == 3 && tabText(a, 1).equals("已下载(1)") && tabText(a, 0).equals("下载任务(0)"));
			// The file is named by 32 lowercase hex characters plus .mp4, inside zsxn/download.
			assertTrue(d.saveFilePath.matches(".*/zsxn/download/[0-9a-f]{32}\\.mp4"));
			assertArrayEquals(clip(), Files.readAllBytes(new File(d.saveFilePath).toPath()));
			// clip.mp4 is 6000 bytes, so a finished row reads status 3 and size 6000.
			assertEquals("3,6000," + d.saveFilePath, row("102"));
		}
	}

	/** The list survives a restart (table downloadtask) and a task that was running carries on from its bytes. */
	@Test
	public void restartReadsListBackAndRunningTaskCarriesOn() throws Exception {
		DownloadInfo done = queue(102, "");
		await(() -> done.status == 3);
		try (SlowNet net = new SlowNet()) {
			// The query gives this task a url of its own.
			DownloadInfo run = queue(103, "?v=2");
			await(() -> run.currSize == 1000);
			run.status = 5; // the process ends: its thread writes nothing more
		}
		// The same device: the part file of task 103 is kept for the resume.
		appStart(true);
		try (SlowNet net = new SlowNet()) {
			net.release();
			// Creating the main screen reads the list back from the table and resumes unfinished
			// tasks.
			Robolectric.buildActivity(MainActivity.class).create();
			DownloadInfo a = DownloadUtil.downloadList.get("102"), b = DownloadUtil.downloadList.get("103");
			assertEquals("片'102", a.fileName);
			assertEquals(3, a.status);
			assertEquals(done.saveFilePath, a.saveFilePath);
			await(() -> b.status == 3);
			// Exactly one ranged request, from byte 1000, so the resume did not start over.
			assertEquals("[bytes=1000-6000]", net.ranges.toString());
			assertArrayEquals(clip(), Files.readAllBytes(new File(b.saveFilePath).toPath()));
			assertEquals("3,6000," + b.saveFilePath, row("103"));
		}
	}

	/** The answer ends before the whole file: the task fails instead of finishing, and continue fetches the rest. */
	@Test
	public void cutAnswerFailsAndContinueFetchesTheRest() throws Exception {
		DownloadInfo d;
		try (SlowNet net = new SlowNet()) {
			d = queue(102, "");
			await(() -> d.currSize == 1000);
			// Set before release(), so the answer stops at its first 1000 bytes.
			net.cut = true;
			net.release();
			await(() -> d.status == 4);
		}
		// Started again with the same save path and total size, the task fetches only what is
		// missing.
		assertTrue(DownloadUtil.startDownThread(RuntimeEnvironment.getApplication(), d.fileName, CLIP, d.totalSize, "102", null, d.saveFilePath, null));
		await(() -> d.status == 3);
		assertArrayEquals(clip(), Files.readAllBytes(new File(d.saveFilePath).toPath()));
	}

	/** startDownThread's refusals (no url, already running, no room without external storage) and a failed fetch. */
	@Test
	public void startRulesAndFailedFetch() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// An empty url is refused.
		assertFalse(DownloadUtil.startDownThread(app, "片", "", 0, "9", null, "", null));
		try (SlowNet net = new SlowNet()) {
			DownloadInfo d = queue(102, "");
			await(() -> d.currSize == 1000);
			// An id whose task is still running is refused with a toast naming it.
			assertFalse(DownloadUtil.startDownThread(app, d.fileName, CLIP, 6000, "102", null, d.saveFilePath, null));
			assertEquals("片'102:已在下载中！", ShadowToast.getTextOfLatestToast());
		}
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		// With external storage removed the data directory's free space is checked; 2560 blocks of
		// 4096 bytes are 10 MB.
		ShadowStatFs.registerStats(Environment.getDataDirectory(), 10000, 2560, 2560); // 10 MB free
		assertFalse(DownloadUtil.startDownThread(app, "片", CLIP + "?v=3", 6000, "104", null, "", null));
		assertEquals("当前可用存储空间不足，下载失败！", ShadowToast.getTextOfLatestToast());
		// A refused task is not added to the list.
		assertFalse(DownloadUtil.downloadList.containsKey("104"));
		// 40 more blocks (160 KB) are enough, so the room needed lies between these two sizes.
		ShadowStatFs.registerStats(Environment.getDataDirectory(), 10000, 2600, 2600); // 10 MB + 160 KB free
		assertTrue(DownloadUtil.startDownThread(app, "片", CLIP + "?v=3", 6000, "104", null, "", null));
		await(() -> DownloadUtil.downloadList.get("104").status == 3);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		NewsInfo n = new NewsInfo();
		n.id = 105;
		n.downurl = "http://www.tvportal.example/files/none.mp4";
		DownloadUtil.addDownloadTask(n);
		// With no file name the start toast shows the id instead.
		assertTrue(DownloadUtil.startDownThread(app, null, n.downurl, 0, "105", null, "", null));
		assertEquals("105：开始下载！", ShadowToast.getTextOfLatestToast());
		await(() -> DownloadUtil.downloadList.get("105").status == 4);
		// The failed fetch leaves status 0 in the table while the in-memory task shows 4.
		assertTrue(row("105").startsWith("0,"));
	}

	/** Text of tab tab1/tab2's indicator (Robolectric's TabHost keeps the indicators itself). */
	public static String tabText(DownloadActivity a, int i) {
		// Tabs are tagged tab1 and tab2 for i = 0 and 1.
		TabHost.TabSpec spec = shadowOf((TabHost) a.findViewById(android.R.id.tabhost)).getSpecByTag("tab" + (i + 1));
		return ((TextView) shadowOf(spec).getIndicatorAsView().findViewById(R.id.tv_tab)).getText().toString();
	}
}
