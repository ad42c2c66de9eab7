/*
 * Walks the app from its launcher entry to MainActivity inside Robolectric with native graphics,
 * so the screenshots hold real drawn pixels. start finds the launcher activity through the package
 * manager and grants every permission the app requests. It then builds each screen with setup(),
 * which runs create, start and resume. Each next screen is the Intent the previous one started,
 * read from that activity's shadow. show prints visible texts through texts and draws the decor
 * view into a PNG; click and texts both search the view tree depth first.
 */
package com.belvenix.mobile.zsxnclient;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.belvenix.mobile.zsxnclient.activity.MainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start command (README): runs the app in the host as a person would, from the launcher to the
 * main screen, printing each screen's texts and writing its screenshot to target/screens.
 * Run with: mvn -B test -Dtest=StartApp
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends PortalTestBase {
	private final File dir = new File("target/screens");

	@Test
	public void start() throws Exception {
		String pkg = RuntimeEnvironment.getApplication().getPackageName();
		PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
		// Granting every permission listed in the manifest lets the app's permission checks pass
		// with no prompt on the way.
		Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(pm.getPackageInfo(pkg, PackageManager.GET_PERMISSIONS).requestedPermissions);
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(pkg);
		// The first matching launcher activity is used; get(0) throws if the manifest declares
		// none.
		String launcher = pm.queryIntentActivities(launch, 0).get(0).activityInfo.name;
		Activity splash = Robolectric.buildActivity(Class.forName(launcher).asSubclass(Activity.class), launch).setup().get();
		show("splash", splash.getWindow().getDecorView());

		// The prompt is handled only when the splash left a dialog that is still showing.
		Dialog prompt = ShadowDialog.getLatestDialog();
		if (prompt != null && prompt.isShowing()) {
			View decor = prompt.getWindow().getDecorView();
			show("player-prompt", decor);
			click(decor, "跳过");
		}
		Activity screen = splash;
		while (!(screen instanceof MainActivity)) {
			// A fresh local is taken for each round because the lambda below needs an effectively
			// final reference.
			Activity from = screen;
			waitFor(() -> Shadows.shadowOf(from).peekNextStartedActivity() != null);
			Intent next = Shadows.shadowOf(from).getNextStartedActivity();
			screen = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
			long settled = System.currentTimeMillis() + 3000;
			// Idling for 3 s of wall clock lets the new screen's posted work, loads and layout run
			// before the screenshot.
			waitFor(() -> System.currentTimeMillis() > settled);
			show(screen.getClass().getSimpleName(), screen.getWindow().getDecorView());
		}
	}

	private void show(String name, View root) throws Exception {
		System.out.println("== " + name);
		texts(root);
		// A decor view that has not been laid out has zero size, so a 480 by 800 bitmap is drawn
		// instead.
		int w = root.getWidth() > 0 ? root.getWidth() : 480, h = root.getHeight() > 0 ? root.getHeight() : 800;
		Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		dir.mkdirs();
		File png = new File(dir, name + ".png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("   screenshot " + png.getPath());
	}

	private static void texts(View v) {
		// A hidden view's whole subtree is skipped, children included.
		if (v.getVisibility() != View.VISIBLE)
			return;
		// getGlobalVisibleRect is false for a view that is clipped out or off screen, so only
		// texts a person could see are printed.
		if (v instanceof TextView && ((TextView) v).getText().length() > 0 && v.getGlobalVisibleRect(new Rect()))
			System.out.println("   " + ((TextView) v).getText());
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				texts(((ViewGroup) v).getChildAt(i));
	}

	private static boolean click(View v, String text) {
		// contentEquals compares against any CharSequence, so styled text matches by its
		// characters alone.
		if (v instanceof TextView && text.contentEquals(((TextView) v).getText()))
			return v.performClick();
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				if (click(((ViewGroup) v).getChildAt(i), text))
					return true;
		return false;
	}
}
