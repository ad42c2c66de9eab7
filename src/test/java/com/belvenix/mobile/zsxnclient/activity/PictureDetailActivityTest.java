/*
 * Opens PictureDetailActivity for a picture story with categoryid 6 and works its ViewPager of
 * PhotoView pages. The title reads "(n/total)title" for the current page. The database is reset
 * before each test. Pages are found by their left offset after a layout pass, and loaded() from
 * PicturesActivityTest tells whether a page's picture has arrived. Stopping Portal makes picture
 * fetches fail so that the save-failure path can be reached; it is restarted in a finally block.
 */
package com.belvenix.mobile.zsxnclient.activity;

import static com.belvenix.mobile.zsxnclient.activity.ScreenTestBase.install;
import static com.belvenix.mobile.zsxnclient.activity.ScreenTestBase.popup;
import static com.belvenix.mobile.zsxnclient.activity.PicturesActivityTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.*;
import android.graphics.drawable.BitmapDrawable;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.view.*;
import android.widget.TextView;

import com.belvenix.mobile.gallery.PhotoView;
import com.belvenix.mobile.zsxnclient.PortalTestBase;
import com.belvenix.mobile.zsxnclient.R;
import com.belvenix.mobile.zsxnclient.model.BusinessUtil;

import org.junit.*;
import org.robolectric.*;
import org.robolectric.shadows.ShadowToast;

import portal.Portal;

public class PictureDetailActivityTest extends PortalTestBase {
	@Before
	public void setUp() {
		// Each test starts from a fresh database, so favourites from one test are not seen by the
		// next.
		LoginActivityTest.openDb();
	}

	private static PictureDetailActivity open(String id) {
		Intent i = new Intent().putExtra("programId", id).putExtra("categoryid", "6");
		return Robolectric.buildActivity(PictureDetailActivity.class, i).setup().get();
	}

	private static ViewPager pager(Activity a) {
		// The pager is the first child of the main layout.
		return (ViewPager) ((ViewGroup) a.findViewById(R.id.main)).getChildAt(0);
	}

	/** The page at pos, after a layout pass of the pager. */
	private static PhotoView page(Activity a, int pos) {
		// A layout pass is needed first, or every page's left edge would still be 0. Pages are
		// taken to be 600 pixels wide, so page 1 sits at left 600. A page not currently held by
		// the pager gives null.
		ViewPager p = pager(a);
		layout(p);
		for (int i = 0; i < p.getChildCount(); i++)
			if (p.getChildAt(i).getLeft() == pos * 600)
				return (PhotoView) p.getChildAt(i);
		return null;
	}

	/**
	 * Returns the latest toast, which may be left over from an earlier click if this one shows
	 * none.
	 */
	private static String click(Activity a, int id) {
		a.findViewById(id).performClick();
		return ShadowToast.getTextOfLatestToast();
	}

	/** Pages with "(n/total)title", save to the gallery, favourite on/off, share, comments, a tap hides and shows the bars. */
	@Test
	public void pagesSaveFavouriteShareCommentTap() throws Exception {
		final PictureDetailActivity a = open("301");
		final TextView title = a.findViewById(R.id.tv_Title);
		waitFor(() -> "(1/3)城市夜景".equals(title.getText().toString()));
		pager(a).setCurrentItem(1, false);
		// Moving to page 1 updates the title at once, to (2/3).
		assertEquals("(2/3)城市夜景", title.getText().toString());
		waitFor(() -> loaded(page(a, 1)));
		assertEquals("图片已保存", click(a, R.id.btn_download));
		// Saving inserts the picture into the external images store.
		assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, shadowOf(a.getContentResolver()).getInsertStatements().get(0).getUri());
		assertFalse(((BitmapDrawable) page(a, 1).getDrawable()).getBitmap().isRecycled()); // still shown
		assertEquals("收藏成功", click(a, R.id.btn_collect));
		assertTrue(BusinessUtil.hasCollect("301"));
		assertEquals("已取消收藏", click(a, R.id.btn_collect));
		assertFalse(BusinessUtil.hasCollect("301"));

		install("com.sina.weibo", Intent.ACTION_SEND, "image/*");
		popup(a, R.id.btn_share, R.id.btn_share_sina);
		Intent sent = shadowOf(a).getNextStartedActivity();
		assertEquals("com.sina.weibo", sent.getPackage());
		assertTrue(sent.getStringExtra(Intent.EXTRA_TEXT).endsWith("getnewspage.php?newsid=301&categoryid=6"));
		click(a, R.id.btn_comment);
		Intent comment = shadowOf(a).getNextStartedActivity();
		assertEquals(CommentActivity.class.getName(), comment.getComponent().getClassName());
		assertEquals("301", comment.getStringExtra("programId"));

		// A down and an up at the same point, 50 ms apart, count as a tap. The first tap hides the
		// button bar and the title, and the second shows them again.
		for (int visible : new int[] { View.INVISIBLE, View.VISIBLE }) {
			page(a, 1).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
			page(a, 1).dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, 10, 10, 0));
			assertEquals(visible, a.findViewById(R.id.ll_buttons).getVisibility());
			assertEquals(visible, a.findViewById(R.id.title).getVisibility());
		}
	}

	/** Saving when the picture can't be had or a story has none, sharing one without pictures; favourite only for a loaded story, its state read on opening. */
	@Test
	public void saveFailureAndFavouriteRules() throws Exception {
		final PictureDetailActivity a = open("301");
		waitFor(() -> loaded(page(a, 0)));
		pager(a).setCurrentItem(2, false); // page 0 leaves: its picture is freed and dropped from the cache
		// With the portal down, page 0's freed picture cannot be fetched again, so saving fails.
		Portal.stop();
		try {
			pager(a).setCurrentItem(0, false);
			assertEquals("图片保存失败", click(a, R.id.btn_download));
		} finally {
			// Restarts the portal even if an assert fails, so later tests can load pictures.
			Portal.start();
		}
		click(a, R.id.btn_collect);
		// A new screen for the same story reads the saved favourite on opening and shows the
		// favoured icon.
		assertEquals(R.drawable.btn_pic_toolbar_faved, shadowOf(open("301").findViewById(R.id.btn_collect).getBackground()).getCreatedFromResId());

		final PictureDetailActivity none = open("999");
		// Story 999 has no pictures; the pager still gets an adapter, but the title stays at its
		// loading text.
		waitFor(() -> pager(none).getAdapter() != null);
		ShadowToast.reset();
		// Nothing is loaded, so favouriting shows no toast and stores nothing.
		assertNull(click(none, R.id.btn_collect));
		assertFalse(BusinessUtil.hasCollect("999"));
		assertEquals("正在加载…", ((TextView) none.findViewById(R.id.tv_Title)).getText().toString());
		assertEquals("图片保存失败", click(none, R.id.btn_download)); // no picture to save or share
		// Sharing a story with no picture ends in the not-installed toast rather than a share
		// intent.
		popup(none, R.id.btn_share, R.id.btn_share_sina);
		assertEquals("您还没有安装新浪微博客户端！", ShadowToast.getTextOfLatestToast());
	}
}
