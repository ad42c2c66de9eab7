/*
 * Checks the recording screen through the MediaRecorder shadow, reading the activity's private
 * recorder and uiHandle fields by reflection. The first test follows start, a 62-second clock and
 * stop. The second checks that an unmounted card blocks recording, and that leaving mid-recording
 * releases the recorder and leaves no clock message queued. The class runs under
 * RobolectricTestRunner directly and does not extend PortalTestBase.
 */
package com.belvenix.mobile.zsxnclient.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.media.MediaRecorder;
import android.os.Environment;
import android.os.Handler;
import android.view.View;
import android.widget.TextView;

import com.belvenix.mobile.zsxnclient.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class RecordActivityTest {
	/** Records to a file in the upload folder, the clock counts, stop returns the file's name. */
	@Test
	public void recordsClipAndReturnsItsName() {
		// Mounted storage lets the start button pass its card check.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		File dir = new File(Environment.getExternalStorageDirectory(), "zsxn/upload");
		dir.mkdirs(); // AddFileActivity, which starts this screen, makes the folder
		RecordActivity a = Robolectric.buildActivity(RecordActivity.class).setup().get();
		a.findViewById(R.id.btn_start).performClick();
		// The recorder is private, so it is read by reflection; its shadow exposes the state and
		// the output path.
		MediaRecorder recorder = ReflectionHelpers.getField(a, "recorder");
		ShadowMediaRecorder rec = shadowOf(recorder);
		assertEquals(ShadowMediaRecorder.STATE_RECORDING, rec.getState());
		File out = new File(rec.getOutputPath());
		// The clip is written directly into the upload folder, not into a subfolder.
		assertEquals(dir, out.getParentFile());
		assertTrue(out.getName().endsWith(".amr"));
		// Once recording starts, the start button is hidden.
		assertEquals(View.GONE, a.findViewById(R.id.btn_start).getVisibility());
		for (int i = 0; i < 62; i++) // one second at a time, as the clock ticks
			ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		// After 62 seconds the display shows 62 / 60 = 1 minute and 62 % 60 = 2 seconds, each
		// padded to two digits.
		assertEquals("01", ((TextView) a.findViewById(R.id.min)).getText().toString());
		assertEquals("02", ((TextView) a.findViewById(R.id.sec)).getText().toString());
		a.findViewById(R.id.btn_stop).performClick();
		// Stop releases the recorder, finishes with RESULT_OK and returns the file's absolute path
		// under audioname.
		assertEquals(ShadowMediaRecorder.STATE_RELEASED, rec.getState());
		assertTrue(a.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
		assertEquals(out.getAbsolutePath(), shadowOf(a).getResultIntent().getStringExtra("audioname"));
	}

	/** No SD card: told so and nothing records; leaving by the back key while recording frees the recorder and stops the clock. */
	@Test
	public void noCardThenBackWhileRecording() {
		// With storage unmounted, start only toasts, and the two buttons keep their starting
		// visibility.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		RecordActivity a = Robolectric.buildActivity(RecordActivity.class).setup().get();
		a.findViewById(R.id.btn_start).performClick();
		assertEquals("请插入SD卡", ShadowToast.getTextOfLatestToast());
		assertEquals(View.VISIBLE, a.findViewById(R.id.btn_start).getVisibility());
		assertEquals(View.GONE, a.findViewById(R.id.btn_stop).getVisibility());

		// A second activity is built with storage mounted and the folder present, so recording can
		// really start.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		new File(Environment.getExternalStorageDirectory(), "zsxn/upload").mkdirs();
		ActivityController<RecordActivity> c = Robolectric.buildActivity(RecordActivity.class).setup();
		c.get().findViewById(R.id.btn_start).performClick();
		ShadowMediaRecorder rec = shadowOf((MediaRecorder) ReflectionHelpers.getField(c.get(), "recorder"));
		// Back is pressed and the lifecycle is then driven to destroy. Afterwards the recorder
		// must be released and uiHandle must hold no message with what 1, which the test takes as
		// the clock having stopped.
		c.get().onBackPressed();
		c.pause().stop().destroy();
		assertEquals(ShadowMediaRecorder.STATE_RELEASED, rec.getState());
		assertFalse(ReflectionHelpers.<Handler>getField(c.get(), "uiHandle").hasMessages(1));
	}
}
