/*
 * Drives DownloadActivity over downloads queued through DownloadUtilTest's helpers: queue starts
 * one by id and URL suffix, row reads its stored "status,size,path" line, and tabText reads a tab
 * label. Inside a SlowNet block, each test waits for the first 1000 bytes, acts, then calls
 * release to let the transfer go on; ranges holds the Range headers sent. The running tab and the
 * finished tab are two list fragments of a pager, reached through item.
 */
package com.belvenix.mobile.zsxnclient.activity;

import static com.belvenix.mobile.zsxnclient.activity.ScreenTestBase.install;
import static com.belvenix.mobile.zsxnclient.model.DownloadUtilTest.clip;
import static com.belvenix.mobile.zsxnclient.model.DownloadUtilTest.queue;
import static com.belvenix.mobile.zsxnclient.model.DownloadUtilTest.row;
import static com.belvenix.mobile.zsxnclient.model.DownloadUtilTest.tabText;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.belvenix.mobile.zsxnclient.PortalTestBase;
import com.belvenix.mobile.zsxnclient.R;
import com.belvenix.mobile.zsxnclient.model.DownloadInfo;
import com.belvenix.mobile.zsxnclient.model.DownloadUtil;
import com.belvenix.mobile.zsxnclient.model.DownloadUtilTest;
import com.belvenix.mobile.zsxnclient.model.DownloadUtilTest.SlowNet;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;

public class DownloadActivityTest extends PortalTestBase {
	@Before
	public void setUp() throws Exception {
		DownloadUtilTest.appStart();
	}

	/** Row i of tab 0 (running) or 1 (finished), as the list shows it now. */
	private static View item(DownloadActivity a, int tab, int i) {
		// The fragment's tag is the one a FragmentPagerAdapter gives each page:
		// "android:switcher:" plus the pager id and the tab index.
		ListView lv = ((ListFragment) a.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + tab)).getListView();
		lv.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		// Rows exist as children only after a layout, so the list is measured and laid out at 480
		// by 800 on each call to show current data.
		lv.layout(0, 0, 480, 800);
		return lv.getChildAt(i);
	}

	/** Tabs with counts; pause a running task, continue it from its bytes; it moves to the finished tab. */
	@Test
	public void pauseAndContinueFromItsBytes() throws Exception {
		try (SlowNet net = new SlowNet()) {
			DownloadInfo d = queue(102, "");
			await(() -> d.currSize == 1000);
			DownloadActivity a = Robolectric.buildActivity(DownloadActivity.class).setup().get();
			assertEquals("下载任务(1)", tabText(a, 0));
			assertEquals("已下载(0)", tabText(a, 1));
			item(a, 0, 0).findViewById(R.id.btn_pause).performClick();
			net.release();
			// Status 2 with 1000 bytes on disk means the task paused after what had arrived.
			await(() -> ("2,1000," + d.saveFilePath).equals(row("102")));
			assertEquals(1000, new File(d.saveFilePath).length());
			assertEquals("下载任务(1)", tabText(a, 0));
			// 1000 bytes of about 6000 is 16.7, shown as 16, so the percent is cut, not rounded.
			assertEquals("16%", ((TextView) item(a, 0, 0).findViewById(R.id.tv_percent)).getText().toString());
			// The same button resumes a paused task.
			item(a, 0, 0).findViewById(R.id.btn_pause).performClick();
			await(() -> d.status == 3 && tabText(a, 1).equals("已下载(1)") && tabText(a, 0).equals("下载任务(0)"));
			// The resumed request asks for the rest, starting at byte 1000.
			assertEquals("bytes=1000-6000", net.ranges.get(net.ranges.size() - 1));
			// The finished file equals the clip, so the resumed part was appended after the first
			// 1000 bytes.
			assertArrayEquals(clip(), Files.readAllBytes(new File(d.saveFilePath).toPath()));
		}
	}

	/** Delete mode shows the delete buttons; cancelling a running task and deleting a finished one removes file and row. */
	@Test
	public void deleteModeCancelsRunningAndDeletesFinished() throws Exception {
		DownloadInfo done = queue(102, "");
		// This task finishes before SlowNet opens, so it lands in the finished tab.
		await(() -> done.status == 3);
		try (SlowNet net = new SlowNet()) {
			// The "?v=2" suffix gives this task its own URL.
			DownloadInfo run = queue(103, "?v=2");
			await(() -> run.currSize == 1000);
			DownloadActivity a = Robolectric.buildActivity(DownloadActivity.class).setup().get();
			// Delete buttons stay hidden until btn_search turns delete mode on.
			assertEquals(View.GONE, item(a, 0, 0).findViewById(R.id.btn_cancel).getVisibility());
			a.findViewById(R.id.btn_search).performClick();
			assertEquals(View.VISIBLE, item(a, 1, 0).findViewById(R.id.btn_cancel).getVisibility());
			item(a, 0, 0).findViewById(R.id.btn_cancel).performClick();
			net.release();
			// Cancelling removes the partial file, the stored row and the downloadList entry.
			await(() -> tabText(a, 0).equals("下载任务(0)") && !new File(run.saveFilePath).exists() && row("103") == null
					&& !DownloadUtil.downloadList.containsKey("103"));
			item(a, 1, 0).findViewById(R.id.btn_cancel).performClick();
			await(() -> tabText(a, 1).equals("已下载(0)"));
			// Deleting a finished task removes its file and its stored row.
			assertFalse(new File(done.saveFilePath).exists());
			assertNull(row("102"));
		}
	}

	/** A finished row plays its file: with no player the screen tells so (262), else any video player, else the bundled one. */
	@Test
	public void finishedRowPlaysItsFile() throws Exception {
		DownloadInfo d = queue(102, "");
		await(() -> d.status == 3);
		DownloadActivity a = Robolectric.buildActivity(DownloadActivity.class).setup().get();
		item(a, 1, 0).findViewById(R.id.btn_play).performClick();
		await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		// With no video player installed, playing shows this error dialog.
		assertEquals("未知错误，请重试！", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		for (String pkg : new String[] { "org.example.videoplayer", "com.mxtech.videoplayer.ad" }) {
			install(pkg, Intent.ACTION_VIEW, "video/*");
			// A click on the row plays the file just as the play button does.
			item(a, 1, 0).findViewById(R.id.rl_item).performClick();
			Intent it = shadowOf(a).getNextStartedActivity();
			assertEquals(Uri.fromFile(new File(d.saveFilePath)), it.getData());
			// The package starting with com.mx is targeted by name; for any other player, the
			// Intent names no package.
			assertEquals(pkg.startsWith("com.mx") ? pkg : null, it.getPackage());
		}
	}
}
