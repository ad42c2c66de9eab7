/*
 * Tests the video detail screen under Robolectric. open builds it from an Intent carrying
 * programId, categoryid and categoryType, then waits for the expected title. The first test drives
 * play, favourite, share, comment, save and a related item in sequence, checking each started
 * Intent and the shared state in BusinessUtil and DownloadUtil.downloadList. The second test
 * checks what the user is told when no player is installed and when a programme has no download
 * address.
 */
package com.belvenix.mobile.zsxnclient.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.belvenix.mobile.zsxnclient.R;
import com.belvenix.mobile.zsxnclient.model.BusinessUtil;
import com.belvenix.mobile.zsxnclient.model.CollectInfo;
import com.belvenix.mobile.zsxnclient.model.DownloadUtil;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

public class VideoDetailActivityTest extends ScreenTestBase {
	/**
	 * The title is polled rather than read once, so the test tolerates it being filled in after
	 * setup() returns.
	 */
	static VideoDetailActivity open(String id, String categoryid, String type, String title) throws Exception {
		VideoDetailActivity a = Robolectric.buildActivity(VideoDetailActivity.class, new Intent().putExtra("programId", id)
				.putExtra("categoryid", categoryid).putExtra("categoryType", type)).setup().get();
		TextView tv = a.findViewById(R.id.tv_title);
		waitFor(() -> title.equals(tv.getText().toString()));
		return a;
	}

	@Test
	public void detailPlaysSavesFavouritesSharesCommentsAndOpensRelated() throws Exception {
		VideoDetailActivity a = open("201", "3", "video", "欢乐周末第十期");
		assertTrue(((TextView) a.findViewById(R.id.tv_time_from)).getText().toString().endsWith("来源: 综艺频道"));
		assertEquals(View.VISIBLE, a.findViewById(R.id.fl_video).getVisibility());
		// The thumbnail is polled too, since its drawable may be set later than the text fields.
		waitFor(() -> ((ImageView) a.findViewById(R.id.iv_thumb)).getDrawable() != null);

		install("com.mxtech.videoplayer.ad", Intent.ACTION_VIEW, "video/*", "http");
		a.findViewById(R.id.fl_video).performClick();
		Intent play = shadowOf(a).getNextStartedActivity();
		assertEquals("com.mxtech.videoplayer.ad", play.getPackage());
		assertTrue(play.getDataString().endsWith("/files/clip.mp4"));

		a.findViewById(R.id.btn_collect).performClick();
		List<CollectInfo> list = new ArrayList<CollectInfo>();
		// The list is filled in place; its first entry must be the programme just saved, with type
		// and categoryType both "video".
		BusinessUtil.getAllColllect(list);
		assertEquals("video", list.get(0).type);
		assertEquals("video", list.get(0).categoryType);

		install("com.tencent.mm", Intent.ACTION_SEND, "image/*");
		popup(a, R.id.btn_share, R.id.btn_share_weixin);
		assertEquals("com.tencent.mm", shadowOf(a).getNextStartedActivity().getPackage());
		a.findViewById(R.id.btn_comment).performClick();
		assertEquals("201", next(a, CommentActivity.class).getStringExtra("programId"));

		a.findViewById(R.id.btn_save).performClick();
		// The save tap starts DownloadActivity asynchronously, so the test waits for it before
		// taking the next started activity.
		waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
		next(a, DownloadActivity.class);
		assertTrue(DownloadUtil.downloadList.containsKey("201"));
		// A second save of programme 201 must only show msg_download_repeat.
		a.findViewById(R.id.btn_save).performClick();
		waitFor(() -> a.getString(R.string.msg_download_repeat).equals(ShadowToast.getTextOfLatestToast()));
		// Waits until the queued entry's status leaves 1 before going on to the related items.
		waitFor(() -> DownloadUtil.downloadList.get("201").status != 1);

		// The first row of ll_relation holds three children; tapping the second (episode nine)
		// must open programme 202 and finish this screen.
		ViewGroup row = (ViewGroup) ((ViewGroup) a.findViewById(R.id.ll_relation)).getChildAt(0);
		assertEquals(3, row.getChildCount());
		assertEquals("欢乐周末第九期", ((TextView) row.getChildAt(1)).getText().toString());
		row.getChildAt(1).performClick();
		Intent rel = next(a, VideoDetailActivity.class);
		assertEquals("202", rel.getStringExtra("programId"));
		assertEquals("video", rel.getStringExtra("categoryType"));
		assertTrue(a.isFinishing());
	}

	@Test
	public void nothingToPlayOnAndNoDownloadAddressAreTold() throws Exception {
		VideoDetailActivity a = open("201", "3", "video", "欢乐周末第十期");
		// No player is installed in this test, so the play tap is expected to end in an alert
		// dialog.
		a.findViewById(R.id.fl_video).performClick();
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertEquals("未知错误，请重试！", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

		// News programme 101 has no download address, so save shows no_downloadurl as a toast.
		VideoDetailActivity b = open("101", "1", "news", "市政府召开年度工作会议");
		b.findViewById(R.id.btn_save).performClick();
		assertEquals(b.getString(R.string.no_downloadurl), ShadowToast.getTextOfLatestToast());
	}
}
