/*
 * Exercises the attachment and upload screen against the portal with real views. A Media provider
 * registered under the "media" authority mints content Uris for file paths and resolves them back.
 * Camera and gallery results are therefore simulated by handing receiveResult an Intent that
 * carries one of its Uris. setUp resets storage, registers Media and builds a fresh
 * AddFileActivity in a. choose, record, picked and fill all act on that a, and open replaces it
 * with the screen for a saved draft. Dialog texts are read through message and polled with await
 * while an upload runs on another thread.
 */
package com.belvenix.mobile.zsxnclient.activity;

import static com.belvenix.mobile.zsxnclient.activity.UploadActivityTest.draft;
import static com.belvenix.mobile.zsxnclient.activity.UploadActivityTest.file;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Adapter;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.ImageView;

import com.belvenix.mobile.zsxnclient.PortalTestBase;
import com.belvenix.mobile.zsxnclient.R;
import com.belvenix.mobile.zsxnclient.model.BusinessUtil;
import com.belvenix.mobile.zsxnclient.model.UGCUpload;
import com.belvenix.mobile.zsxnclient.model.UploadInfo;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

public class AddFileActivityTest extends PortalTestBase {
	/** The platform's media store as far as the camera and pickers need it: content Uris of file paths. */
	public static class Media extends ContentProvider {
		/**
		 * Holds the path for each minted Uri; tests read it back to find where the camera was told
		 * to write.
		 */
		final Map<Uri, String> paths = new HashMap<Uri, String>();
		Uri add(String path) {
			// The index is the map size before the put, so Uris run .../file/0, .../file/1 and so
			// on, and adding the same path twice gives two different Uris.
			Uri u = Uri.parse("content://media/external/file/" + paths.size());
			paths.put(u, path);
			return u;
		}
		/**
		 * Any call is taken as a scan: method and extras are ignored, and the new Uri comes back
		 * under EXTRA_STREAM.
		 */
		public Bundle call(String method, String path, Bundle extras) { // MediaStore.scanFile
			Bundle b = new Bundle();
			b.putParcelable(Intent.EXTRA_STREAM, add(path));
			return b;
		}
		/**
		 * Projection, selection and order are ignored; the cursor always has one DATA row, which
		 * holds null for a Uri that was never added.
		 */
		public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
			MatrixCursor c = new MatrixCursor(new String[] { MediaStore.MediaColumns.DATA });
			c.addRow(new Object[] { paths.get(u) });
			return c;
		}
		public boolean onCreate() { return true; }
		public String getType(Uri u) { return null; }
		public Uri insert(Uri u, ContentValues v) { return null; }
		public int delete(Uri u, String s, String[] a) { return 0; }
		public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
	}

	private Media media;
	private AddFileActivity a;

	@Before
	public void setUp() {
		UploadActivityTest.freshStorage();
		new File(BusinessUtil.basepath).mkdirs(); // fixed when first loaded in this JVM
		// Content Uris with the media authority, including the ones Media mints, now resolve to
		// this instance.
		media = Robolectric.setupContentProvider(Media.class, "media");
		a = Robolectric.buildActivity(AddFileActivity.class).setup().get();
	}

	/**
	 * Returns an empty string when no alert has been shown, and "" + keeps a null message from
	 * throwing, so await can poll this freely.
	 */
	private static String message() {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		return d == null ? "" : "" + shadowOf(d).getMessage();
	}

	/** Clicks a button of the popup the click on button id opens; returns the Intent it starts. */
	private Intent choose(int id, int item) {
		ShadowSystemClock.advanceBy(Duration.ofSeconds(1)); // files are named by the time
		ScreenTestBase.popup(a, id, item);
		// Taking the started Intent removes it from the queue; it is null when the chosen item
		// starts nothing.
		return shadowOf(a).getNextStartedActivity();
	}

	private Intent record(String path) {
		a.findViewById(R.id.btn_ugc_audio).performClick();
		Intent rec = shadowOf(a).getNextStartedActivity();
		// The recorder reports its file under the "audioname" extra.
		shadowOf(a).receiveResult(rec, Activity.RESULT_OK, new Intent().putExtra("audioname", path));
		return rec;
	}

	private void fill(String title, String name, String phone) {
		int[] ids = { R.id.edt_title, R.id.edt_description, R.id.edt_linkman, R.id.edt_linkway };
		// The description is always the same; the two arrays pair title, description, contact name
		// and contact phone with their fields.
		String[] texts = { title, "春天的公园", name, phone };
		for (int i = 0; i < 4; i++)
			((EditText) a.findViewById(ids[i])).setText(texts[i]);
	}

	private void picked(Intent request, String path) {
		// Each pick mints a new Uri in Media for the path and returns it as the result's data.
		shadowOf(a).receiveResult(request, Activity.RESULT_OK, new Intent().setData(media.add(path)));
	}

	private AddFileActivity open(UploadInfo u) {
		return Robolectric.buildActivity(AddFileActivity.class, new Intent().putExtra("Id", "" + u.getId())).setup().get();
	}

	/** Take a photo, fill the draft, upload it now while logged in: progress, success, draft read-only. */
	@Test
	public void uploadsNewDraft() throws Exception {
		// Saved user info counts as being logged in for the upload.
		BusinessUtil.saveUserInfo("tester", "pw", "7", "normal");
		Intent cam = choose(R.id.btn_ugc_photo, R.id.btn_take_photo);
		// The camera Intent's output Uri was minted by Media, so its path is where the photo has
		// to be written before the result arrives.
		String out = media.paths.get(cam.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
		Files.copy(new File("stubs/portal/data/pic1.jpg").toPath(), new File(out).toPath(), StandardCopyOption.REPLACE_EXISTING);
		// The result carries no data; the photo is the file at the output path.
		shadowOf(a).receiveResult(cam, Activity.RESULT_OK, null);
		assertEquals(1, ((Gallery) a.findViewById(R.id.gallery)).getAdapter().getCount());
		fill("公园", "张三", "13800000000");
		choose(R.id.btn_add, R.id.btn_uploadnow);
		await(() -> "上传成功！".equals(message()));
		// Once the upload ends, the progress dialog's positive button reads "取消" and the bar
		// stands at 100.
		assertEquals("取消", a.pd.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
		assertEquals(100, a.pd.getProgress());
		UploadInfo saved = BusinessUtil.loadUploadInfos().get(0);
		// After a successful upload, the saved draft's updatestate is 1.
		assertEquals("公园 1", saved.getTitle() + " " + saved.getUpdatestate());
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling runs what the click posted, after which the screen is finishing.
		ShadowLooper.idleMainLooper();
		assertTrue(a.isFinishing());

		// Reopened, an uploaded draft is read-only: there is no add area, no add button, the
		// fields cannot take focus, and the thumbnails have no delete button.
		a = open(saved);
		assertEquals(View.GONE, a.findViewById(R.id.ll_ugc_addfile).getVisibility());
		assertEquals(View.INVISIBLE, a.findViewById(R.id.btn_add).getVisibility());
		assertFalse(a.findViewById(R.id.edt_title).isFocusable());
		Gallery g = (Gallery) a.findViewById(R.id.gallery);
		assertEquals(View.GONE, g.getAdapter().getView(0, null, g).findViewById(R.id.btn_delete).getVisibility());
	}

	/** Picked photo (copied), captured video (moved), picked video, recording; each thumbnail opens its file; delete. */
	@Test
	public void addsOpensAndDeletesAttachments() throws Exception {
		String picked = file("pic2.jpg", "DCIM/p.jpg"), shot = file("clip.mp4", "DCIM/v.mp4");
		String clip = file("clip.mp4", "DCIM/c.mp4"), audio = file("clip.mp4", "r.amr");
		Intent pick = choose(R.id.btn_ugc_photo, R.id.btn_pick_photo);
		picked(pick, picked);
		// The take-video request is answered like a pick, with a Uri of the shot file.
		picked(choose(R.id.btn_ugc_video, R.id.btn_take_video), shot);
		picked(choose(R.id.btn_ugc_video, R.id.btn_pick_video), clip);
		assertEquals(RecordActivity.class.getName(), record(audio).getComponent().getClassName());
		// A cancelled result, and below it a camera result with null or empty data, adds no
		// attachment, so the count stays at 4.
		shadowOf(a).receiveResult(pick, Activity.RESULT_CANCELED, null);
		Intent cam = choose(R.id.btn_ugc_video, R.id.btn_take_video); // a camera that returns no video
		shadowOf(a).receiveResult(cam, Activity.RESULT_OK, null);
		shadowOf(a).receiveResult(cam, Activity.RESULT_OK, new Intent());
		Gallery g = (Gallery) a.findViewById(R.id.gallery);
		Adapter ad = g.getAdapter();
		assertEquals(4, ad.getCount());
		// A picked photo is copied and its source stays, while a captured video is moved away from
		// its source.
		assertTrue(new File(picked).exists() && !new File(shot).exists());

		ScreenTestBase.install("org.example.player", Intent.ACTION_VIEW, "video/*");
		String up = Environment.getExternalStorageDirectory() + "/zsxn/upload/", opened = "";
		for (int i = 0; i < 4; i++) {
			ad.getView(i, null, g).findViewById(R.id.iv_thumb).performClick();
			Intent it = shadowOf(a).getNextStartedActivity();
			// The photo opens with an "imagepath" extra; the others carry their file as the
			// Intent's data.
			String f = it.getData() == null ? it.getStringExtra("imagepath") : it.getData().getPath();
			assertTrue(f, new File(f).exists());
			if (i == 0) // the picture screen shows it
				assertNotNull(((ImageView) Robolectric.buildActivity(ImageViewActivity.class, it).setup().get().findViewById(R.id.iv_image)).getDrawable());
			// Normalises the names: the upload folder becomes UP/ and a numeric file name becomes
			// N, so ".../zsxn/upload/123.jpg" with a null type reads "null UP/N.jpg;".
			opened += (it.getType() + " " + f).replace(up, "UP/").replaceAll("/\\d+\\.", "/N.") + ";";
		}
		// Only the picked video plays from where it was picked; the photo, the shot video and the
		// recording all play from the upload folder.
		assertEquals("null UP/N.jpg;video/* UP/N.mp4;video/* " + clip + ";audio/* UP/r.amr;", opened);

		ad.getView(0, null, g).findViewById(R.id.btn_delete).performClick();
		// Deleting row 0, the photo, leaves three rows, and the new first row, a video, shows its
		// play button.
		assertEquals(3, ad.getCount());
		assertEquals(View.VISIBLE, ad.getView(0, null, g).findViewById(R.id.btn_play).getVisibility());
	}

	/** Fields checked in order; no SD card; not logged in asks to log in; save for later keeps the draft. */
	@Test
	public void checksFieldsLoginAndSavesForLater() throws Exception {
		// Each row of fields fills one more required field, so the next check in order fires: a
		// title of one space counts as empty, and a full form with no file gets notnull_file.
		int[] refusals = { R.string.notnull_title, R.string.notnull_user_name, R.string.notnull_user_phone, R.string.notnull_file };
		String[][] fields = { { " ", "", "" }, { "公园", " ", "" }, { "公园", "张三", "" }, { "公园", "张三", "138" } };
		for (int i = 0; i < 4; i++) {
			fill(fields[i][0], fields[i][1], fields[i][2]);
			a.findViewById(R.id.btn_add).performClick();
			assertEquals(a.getString(refusals[i]), ShadowToast.getTextOfLatestToast());
		}
		// The recording supplies the file that the last check asked for.
		record(file("clip.mp4", "r.amr"));
		// With the card removed, the same press is refused; the card is mounted again afterwards
		// for the rest of the test.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		a.findViewById(R.id.btn_add).performClick();
		assertEquals(a.getString(R.string.msg_needSDCard), ShadowToast.getTextOfLatestToast());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);

		choose(R.id.btn_add, R.id.btn_uploadnow);
		assertEquals("您还没有登录，现在登录？", message());
		// Asking the user to log in saves nothing yet.
		assertTrue(BusinessUtil.loadUploadInfos() == null);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(LoginActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());

		choose(R.id.btn_add, R.id.btn_savelocal);
		assertTrue(a.isFinishing());
		UploadInfo saved = BusinessUtil.loadUploadInfos().get(0);
		// Saved for later, the draft keeps updatestate 0, and its single file, the recording, has
		// type 2.
		assertEquals("公园|138|0|2", saved.getTitle() + "|" + saved.getUserPhone() + "|" + saved.getUpdatestate() + "|"
				+ saved.getFiles().get(0).getFiletype());
	}

	/** A draft whose file is gone fails with a message; the cancel button stops a running upload. */
	@Test
	public void reportsFailureAndCancels() throws Exception {
		BusinessUtil.saveUserInfo("tester", "pw", "7", "normal");
		// Both file paths point nowhere, so the upload fails.
		UploadInfo lost = draft("丢失", "0", "3", "/nonexistent/x.jpg", "/nonexistent/s_x.jpg");
		a = open(lost);
		choose(R.id.btn_add, R.id.btn_uploadnow);
		await(() -> "上传失败！".equals(message()));
		// A failed upload leaves updatestate at 0.
		assertEquals("0", BusinessUtil.loadUploadInfoById(lost.getId()).getUpdatestate());

		File big = new File(Environment.getExternalStorageDirectory(), "zsxn/upload/big.amr");
		try (RandomAccessFile f = new RandomAccessFile(big, "rw")) {
			// 8 << 20 is 8,388,608 bytes, big enough that the upload is still running when cancel
			// is pressed.
			f.setLength(8 << 20);
		}
		UploadInfo large = draft("长录音", "0", "2", big.getPath(), "default");
		a = open(large);
		choose(R.id.btn_add, R.id.btn_uploadnow);
		ShadowLooper main = shadowOf(Looper.getMainLooper());
		// Running tasks one by one stops as soon as the progress dialog shows, before the upload's
		// later reports run; the loop gives up after 10 s.
		for (long end = System.nanoTime() + 10_000_000_000L; !a.pd.isShowing() && System.nanoTime() < end;) { // one task at a time
			if (main.isIdle())
				Thread.sleep(25);
			else
				main.runOneTask();
		}
		synchronized (Looper.getMainLooper().getQueue()) { // holds the upload thread at its next report
			a.pd.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			ShadowLooper.idleMainLooper();
		}
		// ugcUpload is read by reflection; its uploadThread is the one the cancel has to stop.
		UGCUpload ugc = ReflectionHelpers.getField(a, "ugcUpload");
		await(() -> !((Thread) ugc.uploadThread).isAlive());
		ShadowLooper.idleMainLooper();
		// After the cancel, neither the progress dialog nor the success message is showing, and
		// updatestate stays at 0.
		assertFalse(a.pd.isShowing() || "上传成功！".equals(message()));
		assertEquals("0", BusinessUtil.loadUploadInfoById(large.getId()).getUpdatestate());
	}
}
