package org.app.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;

import java.io.InputStream;

public class BitmapUtils {

	/**
	 * Decodes the stream at its own pixel size, with no density scaling; null when it cannot be decoded.
	 */
	public static Bitmap getNotScaledBitmap(InputStream is) {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inScaled = false;
		return BitmapFactory.decodeStream(is, null, opts);
	}

	public static Bitmap getScaleBmp(Bitmap bmp, int width, int height) {
		return Bitmap.createScaledBitmap(bmp, width, height, true);
	}

	/**
	 * Scales to the given width, keeping the aspect ratio.
	 */
	public static Bitmap getScaleBmpByWidth(Bitmap bmp, int width) {
		// Height follows the width ratio, at least 1 because a size of 0 cannot be created: 1000×3
		// scaled to width 100 gives 3*100/1000 = 0, so 1.
		int height = Math.max(1, bmp.getHeight() * width / bmp.getWidth());
		return Bitmap.createScaledBitmap(bmp, width, height, true);
	}

	/**
	 * A copy of the bitmap with its corners rounded to the given radius in pixels.
	 */
	public static Bitmap getRoundedCornerBitmap(Bitmap bmp, int roundCorner) {
		// ARGB_8888 keeps an alpha channel, so the cut corners stay transparent.
		Bitmap output = Bitmap.createBitmap(bmp.getWidth(), bmp.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		Rect rect = new Rect(0, 0, bmp.getWidth(), bmp.getHeight());
		// The rounded rectangle is drawn first as the mask; the anti-aliasing softens its edge.
		canvas.drawRoundRect(new RectF(rect), roundCorner, roundCorner, paint);
		// SRC_IN keeps bitmap pixels only where the mask is already drawn, so this must follow the
		// mask.
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bmp, rect, rect, paint);
		return output;
	}
}
