package com.belvenix.mobile.zsxnclient.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.widget.AbsListView;
import android.widget.ListView;

import com.belvenix.mobile.zsxnclient.PortalTestBase;
import com.belvenix.mobile.zsxnclient.common.ZsntDB;
import com.belvenix.mobile.zsxnclient.model.DownloadUtil;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/** Steps shared by the screen tests: a fresh database, bounded waits, scrolling a list to its end. */
abstract class JobTest extends PortalTestBase {
	@Before
	public void freshDb() {
		ReflectionHelpers.setStaticField(ZsntDB.class, "myDBInstance", null);
		ZsntDB.getInstance().db_open(RuntimeEnvironment.getApplication());
		DownloadUtil.clearDownloadList();
	}

	@After
	public void closeDb() {
		ZsntDB.getInstance().db_close();
		ReflectionHelpers.setStaticField(ZsntDB.class, "myDBInstance", null);
	}

	/** Idles the main looper (its clock moving on, so frames are laid out) until ok holds, at most 10 s. */
	static void waitFor(BooleanSupplier ok) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		while (!ok.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
			Thread.sleep(20);
		}
	}

	/** Lays the list out at its last row and tells the screen scrolling stopped there. */
	static void scrollToEnd(ListView lv) throws InterruptedException {
		lv.setSelection(lv.getCount() - 1);
		waitFor(() -> !lv.isLayoutRequested());
		ReflectionHelpers.<AbsListView.OnScrollListener>getField(lv, "mOnScrollListener")
				.onScrollStateChanged(lv, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
	}

	/** The next screen a started, checked to be cls. */
	static Intent next(Activity a, Class<?> cls) {
		Intent i = shadowOf(a).getNextStartedActivity();
		assertEquals(cls.getName(), i.getComponent().getClassName());
		return i;
	}

	/** Makes an app of package pkg take intents of action with type (and data of the schemes). */
	static void install(String pkg, String action, String type, String... schemes) throws Exception {
		ComponentName cn = new ComponentName(pkg, pkg + ".Main");
		IntentFilter f = new IntentFilter(action);
		f.addDataType(type);
		for (String s : schemes)
			f.addDataScheme(s);
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(cn);
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(cn, f);
	}
}
