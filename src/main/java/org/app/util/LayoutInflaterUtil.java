/*
 * Makes each view inflated under the tag name TextView through an activity's LayoutInflater use a
 * typeface loaded from the app's assets. changeDefaultTextViewStytle loads the typeface into a
 * static field shared by all factories and installs CustomFactory on the activity's inflater,
 * which then builds those TextViews itself.
 */
package org.app.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

public class LayoutInflaterUtil {

	private static Typeface myTypeface;

	public static void changeDefaultTextViewStytle(Activity context) {

		LayoutInflater lif = LayoutInflater.from(context);
		LayoutInflater oldLif = lif.cloneInContext(context);
		//type可以替换为自己想要的
		myTypeface = Typeface
				.createFromAsset(context.getAssets(), "font1.jpg");

		CustomFactory customFactory = new CustomFactory(oldLif);
		// LayoutInflater allows only one setFactory per inflater, so a second call for the same
		// activity throws IllegalStateException.
		lif.setFactory(customFactory);

	}

	static class CustomFactory implements LayoutInflater.Factory {
		LayoutInflater.Factory iniFactory;
		LayoutInflater iniInflater;

		public CustomFactory(LayoutInflater.Factory factory) {
			iniFactory = factory;
		}

		public CustomFactory(LayoutInflater oldLif) {
			iniInflater = oldLif;
		}

		@Override
		public View onCreateView(String name, Context context, AttributeSet attrs) {
			try {
				System.out.println(" LayoutInflaterUtil name "+name);
				if ("TextView".equals(name)) {
					TextView view = new TextView(context, attrs);
					System.out.println(" LayoutInflaterUtil text "+view.getText());
					view.setTypeface(myTypeface);
					return view;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Returning null for any other tag lets the inflater create that view its usual way.
			return null;
		}

	}
}
