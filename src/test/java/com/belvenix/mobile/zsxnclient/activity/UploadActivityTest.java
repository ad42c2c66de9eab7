/*
 * Tests the upload list: the empty state, drafts inserted into the database, the row each draft
 * shows, opening a draft for editing, and deletion through edit mode or the context menu. The
 * public static helpers mount the card and reopen the database (freshStorage), copy a file from
 * the portal's data folder onto the card (file), and build and insert a one-file UploadInfo
 * (draft). Drafts are inserted straight through BusinessUtil, and the screen reloads its list when
 * the add screen's result is handed back.
 */
package com.belvenix.mobile.zsxnclient.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.belvenix.mobile.zsxnclient.PortalTestBase;
import com.belvenix.mobile.zsxnclient.R;
import com.belvenix.mobile.zsxnclient.model.BusinessUtil;
import com.belvenix.mobile.zsxnclient.model.FileItem;
import com.belvenix.mobile.zsxnclient.model.UploadInfo;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

public class UploadActivityTest extends PortalTestBase {
	/** SD card in, and the app's database singleton opened afresh for this test's files. */
	public static void freshStorage() {
		// Mounted storage lets both the screen and file() use the card.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		freshDb();
	}

	/** A real small file from the portal stand-in's data, copied to the upload folder (or to dir/name). */
	public static String file(String data, String name) throws Exception {
		// A name containing a slash is a path under the storage root; a bare name goes to the
		// upload folder, so 1.jpg becomes zsxn/upload/1.jpg.
		File f = new File(Environment.getExternalStorageDirectory(), (name.contains("/") ? "" : "zsxn/upload/") + name);
		f.getParentFile().mkdirs();
		// Files.copy without a replace option throws when the target already exists, so each name
		// must be new within a test.
		Files.copy(new File("stubs/portal/data/" + data).toPath(), f.toPath());
		return f.getPath();
	}

	/**
	 * Stores the values as given, puts the single FileItem into a mutable list, and returns the
	 * object after insertion, whose id the tests read later.
	 */
	public static UploadInfo draft(String title, String state, String type, String path, String thumb) {
		UploadInfo u = new UploadInfo();
		u.setTitle(title);
		u.setDescription("");
		u.setUserName("张三");
		u.setUserPhone("13800000000");
		u.setUpdatestate(state);
		FileItem f = new FileItem();
		f.setFiletype(type);
		f.setFilename(path);
		f.setThumbname(thumb);
		u.setFiles(new ArrayList<FileItem>(Arrays.asList(f)));
		BusinessUtil.insertUploadInfo(u);
		return u;
	}

	@Before
	public void setUp() {
		freshStorage();
	}

	private static View row(Activity a, int i) {
		// Idles first so the list has laid out its rows; getChildAt counts visible children, so i
		// is an on-screen position.
		ShadowLooper.idleMainLooper();
		return ((ListView) a.findViewById(R.id.listView)).getChildAt(i);
	}

	private static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	/** Empty screen, add opens AddFileActivity; the drafts it saves are listed and a row opens its own. */
	@Test
	public void listsDraftsAndOpensThem() throws Exception {
		UploadActivity a = Robolectric.buildActivity(UploadActivity.class).setup().get();
		// With no drafts, the message is shown and the list is hidden.
		assertEquals(View.VISIBLE, a.findViewById(R.id.tv_msg_upload).getVisibility());
		assertEquals(View.GONE, a.findViewById(R.id.listView).getVisibility());
		a.findViewById(R.id.btn_addlright).performClick();
		Intent add = shadowOf(a).getNextStartedActivity();
		assertEquals(AddFileActivity.class.getName(), add.getComponent().getClassName());
		// A new draft is started without an Id extra.
		assertNull(add.getStringExtra("Id"));

		// A photo draft (state 0, type 3) with a picture thumbnail, and an audio draft (state 1,
		// type 2) whose thumbnail is default.
		UploadInfo photo = draft("春游", "0", "3", file("pic1.jpg", "1.jpg"), file("pic1.jpg", "s_1.jpg"));
		draft("鸟鸣", "1", "2", file("clip.mp4", "2.amr"), "default");
		// Even a canceled result makes the screen reload its list.
		shadowOf(a).receiveResult(add, Activity.RESULT_CANCELED, null);
		assertEquals(View.GONE, a.findViewById(R.id.tv_msg_upload).getVisibility());
		View audio = row(a, 0), pic = row(a, 1); // newest first
		assertEquals("鸟鸣 已上传", text(audio, R.id.tv_title) + " " + text(audio, R.id.tv_uploadstate));
		// The publish time is shown as year-month-day hours:minutes:seconds.
		assertTrue(text(audio, R.id.tv_publishtime).matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
		// The audio row shows the built-in audio icon, not a thumbnail file.
		assertEquals(R.drawable.bl_item_audio, shadowOf(((ImageView) audio.findViewById(R.id.iv_thumb)).getDrawable()).getCreatedFromResId());
		assertEquals("春游 未上传", text(pic, R.id.tv_title) + " " + text(pic, R.id.tv_uploadstate));
		// The photo row shows the decoded thumbnail, 32 pixels wide.
		assertEquals(32, ((BitmapDrawable) ((ImageView) pic.findViewById(R.id.iv_thumb)).getDrawable()).getBitmap().getWidth());

		((ListView) a.findViewById(R.id.listView)).performItemClick(pic, 1, 1);
		Intent open = shadowOf(a).getNextStartedActivity();
		assertEquals(AddFileActivity.class.getName(), open.getComponent().getClassName());
		assertEquals("" + photo.getId(), open.getStringExtra("Id"));
	}

	/** Edit mode shows a delete button on each row; it and the context menu delete that draft only. */
	@Test
	public void deletesDrafts() throws Exception {
		// Three drafts are inserted in the order 甲, 乙, 丙, so newest-first puts 乙 at row 1.
		for (String t : new String[] { "甲", "乙", "丙" })
			draft(t, "0", "3", file("pic1.jpg", t + ".jpg"), file("pic1.jpg", "s_" + t + ".jpg"));
		UploadActivity a = Robolectric.buildActivity(UploadActivity.class).setup().get();
		a.findViewById(R.id.btn_editleft).performClick();
		assertEquals(View.VISIBLE, a.findViewById(R.id.btn_editdoneleft).getVisibility());
		// Deleting row 1 removes 乙 from the database, and 甲 moves up to row 1.
		row(a, 1).findViewById(R.id.btn_delupload).performClick();
		assertEquals("丙,甲", titles());
		assertEquals("甲", text(row(a, 1), R.id.tv_title));
		// Leaving edit mode hides the delete buttons again.
		a.findViewById(R.id.btn_editdoneleft).performClick();
		assertEquals(View.GONE, row(a, 0).findViewById(R.id.btn_delupload).getVisibility());

		// The first item of row 0's context menu deletes 丙, leaving only 甲 in both the database
		// and the list.
		a.openContextMenu(row(a, 0));
		ShadowAlertDialog menu = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals("确定删除", menu.getTitle().toString());
		menu.clickOnItem(0);
		ShadowLooper.idleMainLooper();
		assertEquals("甲", titles());
		assertEquals(1, ((ListView) a.findViewById(R.id.listView)).getAdapter().getCount());
	}

	/**
	 * Joins the titles with commas in the order loadUploadInfos returns them, newest first.
	 */
	private static String titles() {
		StringBuilder sb = new StringBuilder();
		for (UploadInfo u : BusinessUtil.loadUploadInfos())
			sb.append(sb.length() > 0 ? "," : "").append(u.getTitle());
		return sb.toString();
	}
}
