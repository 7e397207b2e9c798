package com.lorrazo.common.image;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Bitmaps for sharing: a screenshot of an activity, the app icon, and saving one as a PNG file.
 */
public class ImageUtils {

	/** Draws the activity's window content into a new bitmap; null when it has no size yet. */
	public static Bitmap takeScreenshot(Activity activity) {
		View view = activity.getWindow().getDecorView();
		// Before layout the view is 0 by 0, and createBitmap throws for a zero size.
		if (view.getWidth() <= 0 || view.getHeight() <= 0)
			return null;
		// 4 bytes a pixel: 1080 x 1920 takes about 8.3 MB.
		Bitmap bm = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bm));
		return bm;
	}

	public static Bitmap getAppIcon(Context context) {
		Drawable icon = context.getApplicationInfo().loadIcon(context.getPackageManager());
		// The intrinsic size is -1 for drawables without one; a minimum of 1 keeps createBitmap
		// valid.
		int w = Math.max(1, icon.getIntrinsicWidth()), h = Math.max(1, icon.getIntrinsicHeight());
		Bitmap bm = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		icon.setBounds(0, 0, w, h);
		icon.draw(new Canvas(bm));
		return bm;
	}

	/** Writes the bitmap as dir/fileName (PNG), making dir when needed; false when it fails. */
	public static boolean saveBitmap(Bitmap bm, String dir, String fileName) {
		File d = new File(dir);
		if (!d.exists() && !d.mkdirs())
			return false;
		try {
			FileOutputStream out = new FileOutputStream(new File(d, fileName));
			try {
				return bm.compress(Bitmap.CompressFormat.PNG, 100, out);
			} finally {
				// Closed even when compress throws. Any exception, including one from close, gives
				// false.
				out.close();
			}
		} catch (Exception e) {
			return false;
		}
	}
}
