/*
 * Renders a Drawable into a new ARGB_8888 bitmap and encodes a bitmap as PNG bytes; the two
 * helpers are independent of each other.
 */
package com.prilador.sdk;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;

import java.io.ByteArrayOutputStream;

public class PicUtils {

	public static Bitmap drawableToBitamp(Drawable drawable) {
		// A drawable with no intrinsic size reports -1 and createBitmap rejects sizes below 1, so
		// such a drawable is drawn into a 1x1 bitmap.
		Bitmap bitmap = Bitmap.createBitmap(Math.max(1, drawable.getIntrinsicWidth()), Math.max(1, drawable.getIntrinsicHeight()), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
		drawable.draw(canvas);
		return bitmap;
	}

	/** The bitmap as PNG bytes. */
	public static byte[] bitmap2Bytes(Bitmap bitmap) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// PNG is lossless, so the quality value 100 has no effect.
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		return out.toByteArray();
	}
}
