package cn.selritro.guanjia.main;

import android.content.Context;

import com.lorrazo.ba.ctact.CtWebFileLoader;

/**
 * Finds the local file of an ad image in the web file cache, or null when it is not downloaded.
 */
public class AdImageCache {

	public static String getCachedFile(Context context, String url) {
		if (url == null || url.length() == 0)
			return null;
		return CtWebFileLoader.loadFileOfUrlFromCache(url, CtWebFileLoader.TABLE_CT_FILE_CACHE);
	}
}
