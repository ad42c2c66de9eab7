// Stand-in for the game-hall program's ImageHelper, for which org.app was written: the shared bitmap cache that
// ImageTask fills, by image URL.
package com.javgame.simplehall.model;

import android.graphics.Bitmap;

import java.lang.ref.SoftReference;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class ImageHelper {
	public static final Map<String, SoftReference<Bitmap>> imageCache = Collections
			.synchronizedMap(new HashMap<String, SoftReference<Bitmap>>());
}
