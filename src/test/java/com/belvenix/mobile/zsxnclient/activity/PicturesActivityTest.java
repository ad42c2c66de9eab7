/*
 * Drives the pictures screen against the portal from PortalTestBase and checks what the list shows
 * after each page load. Each test builds the activity, then polls with waitFor until items reports
 * the expected row count, because rows appear only once the screen's loads complete. items forces
 * a layout pass first so the ListView picks up adapter changes, and it leaves footer views out so
 * the loading row is not counted. Row texts are read from a freshly built adapter view rather than
 * from on-screen children.
 */
package com.belvenix.mobile.zsxnclient.activity;

import static com.belvenix.mobile.zsxnclient.activity.ScreenTestBase.scrollToEnd;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.*;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.*;

import com.belvenix.mobile.zsxnclient.PortalTestBase;
import com.belvenix.mobile.zsxnclient.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.*;

public class PicturesActivityTest extends PortalTestBase {
	/** The image has come: the loading placeholder is replaced. */
	static boolean loaded(ImageView v) {
		// True only for a BitmapDrawable that was not created from loading_thumb, so a null view,
		// a non-bitmap drawable or the placeholder all give false.
		return v != null && v.getDrawable() instanceof BitmapDrawable && shadowOf(v.getDrawable()).getCreatedFromResId() != R.drawable.loading_thumb;
	}

	private static String row(ListView lv, int i, int id) {
		// Builds row i with no recycled view, so its text comes from the adapter's data even when
		// the row is off screen.
		return ((TextView) lv.getAdapter().getView(i, null, lv).findViewById(id)).getText().toString();
	}

	/** A layout pass, as the screen makes at any frame. */
	static void layout(View v) {
		// Both dimensions are fixed at 600, so the measured size does not depend on the list's
		// content.
		int spec = View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY);
		// requestLayout comes first so that the following measure and layout rebuild the children
		// after adapter changes.
		v.requestLayout();
		v.measure(spec, spec);
		v.layout(0, 0, 600, 600);
	}

	private static int items(ListView lv) {
		layout(lv);
		// getCount includes footers, so five data rows plus the loading footer give 6 − 1 = 5.
		return lv.getCount() - lv.getFooterViewsCount();
	}

	/** Categories, the first page with counts and thumbnails, the next page on scroll, a category switch, a story opened. */
	@Test
	public void listPagesSwitchesAndOpens() throws Exception {
		PicturesActivity a = Robolectric.buildActivity(PicturesActivity.class).setup().get();
		final ListView lv = a.listView;
		waitFor(() -> items(lv) == 5);
		LinearLayout cats = a.findViewById(R.id.ll_category);
		assertEquals("风光", ((TextView) cats.getChildAt(1)).getText().toString());
		assertEquals("城市夜景", row(lv, 0, R.id.tv_title));
		assertEquals("3张", row(lv, 0, R.id.tv_picnum));
		final ImageView thumb = lv.getAdapter().getView(0, null, lv).findViewById(R.id.iv_preview1);
		waitFor(() -> loaded(thumb));
		// Scrolling to the end starts the next page and shows the loading toast at once.
		scrollToEnd(lv);
		assertEquals("正在加载…", ShadowToast.getTextOfLatestToast());
		// The second page adds one row, so the count becomes 5 + 1 = 6.
		waitFor(() -> items(lv) == 6);
		assertEquals("江边日出", row(lv, 5, R.id.tv_title));
		cats.getChildAt(1).performClick();
		waitFor(() -> items(lv) == 1);
		assertEquals("山间云海", row(lv, 0, R.id.tv_title));
		// The click starts the detail screen, and the story's program id and category id travel as
		// string extras.
		lv.performItemClick(null, 0, 0);
		Intent next = shadowOf(a).getNextStartedActivity();
		assertEquals(PictureDetailActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("311", next.getStringExtra("programId"));
		assertEquals("7", next.getStringExtra("categoryid"));
	}

	/** Back to a category shows its loaded pages from the cache; the last page asks no more; no network refuses a switch. */
	@Test
	public void cacheLastPageAndNoNetwork() throws Exception {
		PicturesActivity a = Robolectric.buildActivity(PicturesActivity.class).setup().get();
		final ListView lv = a.listView;
		waitFor(() -> items(lv) == 5);
		scrollToEnd(lv);
		// The footer drops to zero on the last page, so after this, another scroll to the end must
		// not toast.
		waitFor(() -> items(lv) == 6 && lv.getFooterViewsCount() == 0);
		// The reset clears the earlier toast, so the null below shows that none was raised.
		ShadowToast.reset();
		scrollToEnd(lv);
		assertNull(ShadowToast.getTextOfLatestToast());
		LinearLayout cats = a.findViewById(R.id.ll_category);
		cats.getChildAt(1).performClick();
		waitFor(() -> items(lv) == 1 && lv.getFooterViewsCount() == 0);
		cats.getChildAt(0).performClick();
		// Back on the first category, all six rows are present once no footer remains, with no
		// further scroll.
		waitFor(() -> lv.getFooterViewsCount() == 0);
		assertEquals(6, items(lv));
		// A null active network makes the screen treat the device as offline.
		shadowOf((ConnectivityManager) a.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		cats.getChildAt(1).performClick();
		assertEquals("网络不可用，请检查网络连接", ShadowToast.getTextOfLatestToast());
		// The refused click leaves the first category current.
		assertEquals("美图", a.curCategory.getTitle());
	}
}
