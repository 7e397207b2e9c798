package cn.selritro.guanjia.main;

import android.content.Context;

import com.lorrazo.ba.app.UserApp;
import com.lorrazo.ba.ctact.CtWebImageLoader;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The ad images the notice bar downloaded into the image cache, written out as files for the splash.
 */
public class AdImageCache {

	/** Returns the file of the cached image of url, or null when it is not downloaded yet. */
	public static String getCachedFile(Context context, String url) {
		if (url == null || url.length() == 0)
			return null;
		Object data = UserApp.getInstance().getDataWithParam(CtWebImageLoader.TABLE_CT_IMG_CACHE, UserApp.getCacheKey(url));
		if (!(data instanceof byte[]) || ((byte[]) data).length == 0)
			return null;
		// The name comes from the url's hash, so the same url overwrites its earlier file; a hash
		// of 255 gives "ad_ff".
		File file = new File(context.getCacheDir(), "ad_" + Integer.toHexString(url.hashCode()));
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write((byte[]) data);
		} catch (Exception e) {
			// A failed write gives null, the same answer as an image not yet downloaded.
			return null;
		}
		return file.getPath();
	}
}
