/*
 * Builds favourites with collect, which fills the same map fields the detail screens pass to
 * BusinessUtil.collectNews, then drives CollectActivity's list. The list shows the latest
 * favourite first, so rows 0 to 2 below are 301, 201 and 101. A click opens the detail screen
 * chosen by type, with next from ScreenTestBase checking the started class, and btn_search toggles
 * a delete mode.
 */
package com.belvenix.mobile.zsxnclient.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import com.belvenix.mobile.zsxnclient.R;
import com.belvenix.mobile.zsxnclient.model.BusinessUtil;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.HashMap;
import java.util.Map;

public class CollectActivityTest extends ScreenTestBase {
	/** Keeps a favourite as the detail screens do. */
	static void collect(String id, String categoryid, String type, String picnum, String categoryType) {
		Map<String, String> m = new HashMap<String, String>();
		m.put("id", id);
		m.put("categoryid", categoryid);
		m.put("type", type);
		m.put("title", "标题" + id);
		m.put("picnum", picnum);
		m.put("categoryType", categoryType);
		BusinessUtil.collectNews(m);
	}

	static View row(CollectActivity a, int i, int id) {
		// The view is built afresh from the adapter, so it reflects the adapter's state at the
		// time of the call.
		return a.listView.getAdapter().getView(i, null, a.listView).findViewById(id);
	}

	@Test
	public void listOpensByTypeAndDeleteModeRemovesOne() {
		collect("101", "1", "news", "0", null);
		collect("201", "3", "video", "0", "video");
		collect("301", "6", "picture", "3", null);
		CollectActivity a = Robolectric.buildActivity(CollectActivity.class).setup().get();
		assertEquals(3, a.listView.getAdapter().getCount());
		// A null view is enough, since the click is routed by position.
		a.listView.performItemClick(null, 0, 0);
		assertEquals("301", next(a, PictureDetailActivity.class).getStringExtra("programId"));
		a.listView.performItemClick(null, 1, 0);
		assertEquals("video", next(a, VideoDetailActivity.class).getStringExtra("categoryType"));
		a.listView.performItemClick(null, 2, 0);
		assertEquals("101", next(a, NewsDetailActivity.class).getStringExtra("programId"));

		a.findViewById(R.id.btn_search).performClick();
		View del = row(a, 1, R.id.btn_delupload);
		assertEquals(View.VISIBLE, del.getVisibility());
		del.performClick();
		assertEquals(2, a.listView.getAdapter().getCount());
		// Deleting the row also removes the favourite from storage.
		assertFalse(BusinessUtil.hasCollect("201"));
		a.findViewById(R.id.btn_search).performClick();
		// A second press leaves delete mode and hides the buttons again.
		assertEquals(View.GONE, row(a, 0, R.id.btn_delupload).getVisibility());
	}

	@Test
	public void aVideoWithPicturesOrAPictureStoryWithoutThemDoesNotOpen() {
		collect("102", "1", "video", "2", "news");
		collect("302", "6", "picture", "0", null);
		CollectActivity a = Robolectric.buildActivity(CollectActivity.class).setup().get();
		// Row 1 is 102, whose picnum of 2 shows the picture block.
		assertEquals(View.VISIBLE, row(a, 1, R.id.rlpic).getVisibility());
		a.listView.performItemClick(null, 0, 0);
		a.listView.performItemClick(null, 1, 0);
		// Neither row starts a screen: a video with pictures and a picture story with none are
		// both ignored.
		assertNull(shadowOf(a).getNextStartedActivity());
	}
}
