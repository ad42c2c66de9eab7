package com.belvenix.mobile.zsxnclient.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.belvenix.mobile.zsxnclient.PortalTestBase;
import com.belvenix.mobile.zsxnclient.common.ZsntDB;
import com.belvenix.mobile.zsxnclient.model.DownloadUtil;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** Steps shared by the screen tests: a fresh database, scrolling a list to its end, the next screen, fake apps, popups. */
abstract class ScreenTestBase extends PortalTestBase {
	/**
	 * Each test starts with a fresh database and an empty download list, so earlier tests leave no
	 * rows behind.
	 */
	@Before
	public void openDb() {
		freshDb();
		DownloadUtil.clearDownloadList();
	}

	@After
	public void closeDb() {
		// The singleton is nulled after closing. Otherwise the next getInstance would hand back
		// this closed database.
		ZsntDB.getInstance().db_close();
		ReflectionHelpers.setStaticField(ZsntDB.class, "myDBInstance", null);
	}

	/** Lays the list out at its last row and tells the screen scrolling stopped there. */
	static void scrollToEnd(ListView lv) throws InterruptedException {
		// setSelection only asks for a layout. Waiting for it means the idle event sees the last
		// row in place.
		lv.setSelection(lv.getCount() - 1);
		waitFor(() -> !lv.isLayoutRequested());
		// The screen's scroll listener is called directly with the idle state; no real fling
		// happens in these tests.
		ReflectionHelpers.<AbsListView.OnScrollListener>getField(lv, "mOnScrollListener")
				.onScrollStateChanged(lv, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
	}

	/** The next screen a started, checked to be cls. */
	static Intent next(Activity a, Class<?> cls) {
		Intent i = shadowOf(a).getNextStartedActivity();
		assertEquals(cls.getName(), i.getComponent().getClassName());
		return i;
	}

	/** The next screen a starts, waited for. */
	static Intent nextStarted(Activity a) throws InterruptedException {
		Intent[] it = new Intent[1];
		// getNextStartedActivity removes the intent it returns, so the one found is kept in the
		// array cell.
		waitFor(() -> (it[0] = shadowOf(a).getNextStartedActivity()) != null);
		return it[0];
	}

	/** The view under root showing text, or null. */
	static View find(View root, String text) {
		// Depth first: the root is checked before its children, and the first match wins.
		if (root instanceof TextView && text.equals(((TextView) root).getText().toString()))
			return root;
		for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
			View v = find(((ViewGroup) root).getChildAt(i), text);
			if (v != null)
				return v;
		}
		return null;
	}

	/** Makes an app of package pkg take intents of action with type (and data of the schemes). */
	static void install(String pkg, String action, String type, String... schemes) throws Exception {
		// The ".Main" activity name is made up; only the package and filter matter.
		ComponentName cn = new ComponentName(pkg, pkg + ".Main");
		IntentFilter f = new IntentFilter(action);
		f.addDataType(type);
		for (String s : schemes)
			f.addDataScheme(s);
		// The activity must exist before a filter can be added to it.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(cn);
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(cn, f);
	}

	/** A video player app that takes http and file videos. */
	static void installPlayer() throws Exception {
		install("org.player", Intent.ACTION_VIEW, "video/*", "http", "file");
	}

	/** Clicks button id of the popup that tapping opener in a showed. */
	static void popup(Activity a, int opener, int id) {
		a.findViewById(opener).performClick();
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(id).performClick();
	}
}
