/*
 * Drives CommentActivity for one program in category 1 against the portal's comment lists. rows
 * unwraps the header/footer adapter so that counts cover comments only. The first page holds 5
 * comments, and reaching the end loads a sixth. Posting needs a login and non-blank text, and a
 * posted comment reloads the list with itself on top. For an unknown program, the portal's refusal
 * text is shown as the toast.
 */
package com.belvenix.mobile.zsxnclient.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.belvenix.mobile.zsxnclient.R;
import com.belvenix.mobile.zsxnclient.model.BusinessUtil;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class CommentActivityTest extends ScreenTestBase {
	static CommentActivity open(String id) {
		return Robolectric.buildActivity(CommentActivity.class,
				new Intent().putExtra("programId", id).putExtra("categoryid", "1")).setup().get();
	}

	static ListAdapter rows(CommentActivity a) {
		// The ListView wraps its adapter to add header and footer rows.
		return ((HeaderViewListAdapter) a.listView.getAdapter()).getWrappedAdapter();
	}

	static String text(CommentActivity a, int row, int id) {
		return ((TextView) rows(a).getView(row, null, a.listView).findViewById(id)).getText().toString();
	}

	static void post(CommentActivity a, String s) {
		((EditText) a.findViewById(R.id.edt_comment)).setText(s);
		a.findViewById(R.id.btn_comment).performClick();
	}

	@Test
	public void listPagesAndAPostNeedsLoginAndText() throws Exception {
		CommentActivity a = open("101");
		waitFor(() -> rows(a).getCount() == 5);
		assertEquals("孙八", text(a, 0, R.id.tv_username));
		// Scrolling to the end fetches the next page, which adds one row.
		scrollToEnd(a.listView);
		waitFor(() -> rows(a).getCount() == 6);

		post(a, "很好");
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("您还没有登录，现在登录？", shadowOf(d).getMessage().toString());
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
		next(a, LoginActivity.class);

		BusinessUtil.saveUserInfo("test", "123456", "1", "normal");
		post(a, "  ");
		assertEquals(a.getString(R.string.notnull_comment), ShadowToast.getTextOfLatestToast());
		post(a, "新闻很及时");
		// A successful post reloads the first page of 5 rows, with the new comment at row 0.
		waitFor(() -> rows(a).getCount() == 5 && "新闻很及时".equals(text(a, 0, R.id.tv_content)));
		assertEquals(a.getString(R.string.msg_comit), ShadowToast.getTextOfLatestToast());
		assertEquals("test", text(a, 0, R.id.tv_username));
	}

	@Test
	public void aRefusedPostShowsThePortalsMessage() throws Exception {
		BusinessUtil.saveUserInfo("test", "123456", "1", "normal");
		CommentActivity a = open("999");
		// Waiting for the footer to go means the list load is over before posting.
		waitFor(() -> a.listView.getFooterViewsCount() == 0);
		post(a, "有内容");
		waitFor(() -> "内容不存在".equals(ShadowToast.getTextOfLatestToast()));
	}
}
